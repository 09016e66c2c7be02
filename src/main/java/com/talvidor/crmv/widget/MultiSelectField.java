/*
 * A form field that shows the chosen options as labels joined by "、" and submits them as input
 * values joined by commas. Options come either from the field params via ValueUtil.getItems or,
 * when isSubmitItemArray is set, from an asynchronous GET whose "data" array fills the list later.
 * A tap sends the list and the current text to MultiListActivity for a result, after pointing
 * activity.toSetField at this field. setValue maps input values to labels, and getValue maps the
 * shown labels back, so both only resolve entries already in the list.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.MultiListActivity;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.model.MultiSelectionModel;
import com.talvidor.crmv.util.ValueUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class MultiSelectField extends BaseField {

    private List<MultiSelectionModel> list = new ArrayList<MultiSelectionModel>();
    private TextView valueField;

    public MultiSelectField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MultiSelectField(final FormActivity activity, JSONObject params,
                            boolean isReadOnly, boolean isSubmitItemArray) {
        super(activity, params, isReadOnly);
        // Must be assigned before init, which reads it to choose the option source.
        this.isSubmitItemArray = isSubmitItemArray;
        init();
    }

    private void init() {
        valueField = (TextView) findViewById(R.id.field_value);
        // Consumes every touch on the row and forwards ACTION_UP to the text view's click
        // handling, so a tap anywhere opens the picker unless the field is read-only.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((!isReadOnly()) && (event.getAction() == MotionEvent.ACTION_UP)) {
                    valueField.performClick();
                }
                return true;
            }

        });

        if(!isSubmitItemArray) {
            list = ValueUtil.getItems(getParams());
        } else {

            CommonRequestParams params = new CommonRequestParams(Global.BASEURL
                    + "customer/searchTransferObj");

            // Runs asynchronously: until onSuccess adds the entries, the list is empty or partial,
            // so setValue and getValue find fewer matches. Errors and cancellation are ignored.
            x.http().get(params, new Callback.CommonCallback<String>() {

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onFinished() {
                }

                @Override
                public void onSuccess(String result) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(result);
                        JSONArray arr = json.getJSONArray("data");
                        // Each element of "data" becomes one MultiSelectionModel, appended in the
                        // server's order.
                        for(int i = 0; i < arr.length(); i ++) {
                            JSONObject dept = arr.getJSONObject(i);
                            MultiSelectionModel model = new MultiSelectionModel(dept);
                            list.add(model);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        valueField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before the picker starts so the RC_MULTISELECTFIELD result can be tied
                // to this field.
                activity.toSetField = MultiSelectField.this;
                Intent intent = new Intent(activity, MultiListActivity.class);
                String data = getValueField().getText().toString();
                intent.putExtra("list", (Serializable) list);
                // The picker receives the current label text, which holds the selection shown so
                // far.
                intent.putExtra("data", data);
                intent.putExtra("name", getLabel());
                activity.startActivityForResult(intent, FormActivity.RC_MULTISELECTFIELD);
            }
        });

        setReadOnly(isReadOnly());
        ImageView select = (ImageView) findViewById(R.id.select);
        if (isReadOnly()) {
            select.setVisibility(View.GONE);
        }
    }

    @Override
    public void reset() {
        getValueField();
    }

    public TextView getValueField() {
        return valueField;
    }

    public void setValueField(TextView valueField) {
        this.valueField = valueField;
    }

    @Override
    public Object getValue(boolean getHiddenValue) {
        // Each shown label is looked up in the list, and its input value is appended. For example,
        // the text "A、B" with A→1 and B→2 gives "1,2". Labels not in the list add nothing, and
        // empty text gives "" unless some option has an empty label.
        StringBuilder name = new StringBuilder();
        String []arr = getValueField().getText().toString().split("、");
        for(int j = 0; j < arr.length; j ++) {
            String value = arr[j];
            for (int i = 0; i < list.size(); i++) {
                MultiSelectionModel model = list.get(i);
                if(model.getBoxLabel().equals(value)) {
                    String stValue = model.getInputValue();

                    if(j == arr.length - 1) {
                        name.append(stValue);
                    } else {
                        name.append(stValue).append(",");
                    }
                }
            }
        }
        return name.toString();
    }

    public String getValueText() {
        return getValueField().getText().toString();
    }

    @Override
    public void setValue(Object val) {
        // An empty value shows params "defValue" as the text only in views whose id contains
        // "madd". Otherwise the value view is hidden and the label grows to 16sp with 12dp top
        // padding.
        if (ValueUtil.isEmpty(val)) {
            if(params.has("defValue") && activity.getViewId().toLowerCase().contains("madd")) {
                try {
                    valueField.setVisibility(View.VISIBLE);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    labelView.setPadding(0, 0, 0, 0);
                    // The default is shown as given, so getValue later treats it as labels to map
                    // back.
                    getValueField().setText(params.getString("defValue"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                valueField.setVisibility(View.GONE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                int padding12 = Global.dip2px(activity, 12);
                labelView.setPadding(0, padding12, 0, 0);
                getValueField().setText("");
            }
        } else if (val != null) {
            StringBuffer buffer = new StringBuffer();
            // Only String values are mapped; other non-empty types leave the field unchanged.
            if (val instanceof String) {
                // Output follows the input order, for example "2,1" with A→1 and B→2 gives "B、A";
                // unknown values add no label.
                String[] arr = ((String) val).split(",");
                for(int j = 0; j < arr.length; j ++) {
                    String v = arr[j];
                    for(int i = 0; i < list.size(); i ++) {
                        MultiSelectionModel model = list.get(i);
                        if(model.getInputValue().equals(v)) {
                            if(j == arr.length - 1) {
                                buffer.append(model.getBoxLabel());
                            } else {
                                buffer.append(model.getBoxLabel()).append("、");
                            }
                        }
                    }
                }
                // A mapped value restores the compact 14sp label with no padding and shows the
                // value view.
                valueField.setVisibility(View.VISIBLE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                labelView.setPadding(0, 0, 0, 0);
                getValueField().setText(buffer.toString());
            }
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Does nothing until valueField exists. The text view is never focusable, so taps reach
        // its click listener instead of starting an edit.
        if (getValueField() != null) {
            getValueField().setFocusable(false);
            getValueField().setFocusableInTouchMode(false);
            this.readOnly = readOnly;
            if (readOnly) {
                getValueField().setEnabled(false);
            } else {
                getValueField().setEnabled(true);
            }
        }
    }

    @Override
    public boolean validate() {
        // Uses the mapped value, so shown labels that match no option count as empty.
        if(isRequired() && "".equals(getValue(true).toString())) {
            Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
            return false;
        }
        return true;
    }

    public List<MultiSelectionModel> getList() {
        return list;
    }


    @Override
    public int getRes() {
        return R.layout.widget_multiselectfield;
    }

    @Override
    public int getValueType() {
        return VALUETYPEOFSTRING;
    }
}
