/*
 * Lays out one record as a weighted column of text lines beside a delete text button. setValue
 * rebuilds the lines on each call: it looks up the view's fieldset in the module map held by
 * ModuleUtil and writes each field's label with its value formatted by ValueUtil, skipping
 * splitter fields. If any lookup step comes back empty, it falls back to the row's own keys.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 明细子表中的一行：按明细模块列表视图的字段逐行显示“标签：值”，右侧为删除按钮。
 * The owner sets the listeners of the row and of deleteBtn; in read-only mode deleteBtn is hidden.
 */
public class DetailItem extends LinearLayout {
    /**
     * Public so the owner can attach its delete handler; in read-only mode the button is GONE
     * rather than removed.
     */
    public View deleteBtn;
    private LinearLayout lines;
    private String module;
    private String viewId;

    public DetailItem(Context context, String module, String viewId, boolean readOnly) {
        super(context);
        this.module = module;
        this.viewId = viewId;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = Global.dip2px(context, 10);
        setPadding(pad, pad, pad, pad);
        setClickable(true);

        lines = new LinearLayout(context);
        lines.setOrientation(VERTICAL);
        // Width 0 with weight 1 lets the lines take all the width the delete button does not need.
        addView(lines, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        TextView delete = new TextView(context);
        delete.setText("删除");
        delete.setTextSize(14);
        delete.setTextColor(Color.RED);
        delete.setPadding(pad, pad, 0, pad);
        delete.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        addView(delete, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        deleteBtn = delete;
    }

    /**
     * Shows the row. Without a fieldset for the view, every plain top-level value but the id is
     * listed by key.
     */
    public void setValue(JSONObject row) {
        // Clearing first makes repeated calls replace the lines rather than add to them; a null
        // row leaves the item empty.
        lines.removeAllViews();
        if (row == null) {
            return;
        }
        JSONArray fieldset = getFieldset();
        if (fieldset != null) {
            for (int i = 0; i < fieldset.length(); i++) {
                JSONObject field = fieldset.optJSONObject(i);
                if (field == null || "splitter".equalsIgnoreCase(field.optString("xtype"))) {
                    continue;
                }
                String text = ValueUtil.dataTransformToString(row, field);
                addLine(field.optString("label"), text);
            }
        } else {
            Iterator<String> keys = row.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = row.opt(key);
                // Only the id key and nested objects or arrays are skipped; strings, numbers and
                // booleans are printed with String.valueOf, and a JSON null prints as null, which
                // addLine blanks.
                if ("id".equals(key) || value instanceof JSONObject || value instanceof JSONArray) {
                    continue;
                }
                addLine(key, String.valueOf(value));
            }
        }
    }

    private JSONArray getFieldset() {
        if (module == null || viewId == null || ModuleUtil.getModuleMap() == null) {
            return null;
        }
        ModuleModel moduleModel = ModuleUtil.getModuleMap().get(module);
        if (moduleModel == null || moduleModel.getView() == null) {
            return null;
        }
        // View ids are looked up in lower case, so the map's keys have to be lower case for a
        // match.
        ViewModel view = moduleModel.getView().get(viewId.toLowerCase());
        return view == null ? null : view.getFieldset();
    }

    private void addLine(String label, String value) {
        TextView line = new TextView(getContext());
        line.setTextSize(14);
        line.setTextColor(Color.DKGRAY);
        // Both a real null and the literal text null become an empty value after the colon.
        line.setText(label + "：" + (value == null || "null".equals(value) ? "" : value));
        lines.addView(line);
    }
}
