/*
 * Lets the user pick several records from a list screen and keeps the picks in a JSON array. init
 * reads the module, view id and link flag from params, then wires the clear button and a tap that
 * calls toSelect. toSelect registers this field as the activity's toSetField and starts
 * SelectListActivity for a result in multi-select mode. setValue changes only the displayed text
 * and setValueArray only the picks. getValue returns either the array or, for link fields, a
 * bracketed comma-joined string, and getValueType reports the matching type.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.SelectListActivity;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ValueUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectListMultiField extends BaseField {
	private String viewId;
	private String module;
	private TextView valueField;
	/**
	 * Holds the picks; reset, the clear button and setValueArray each assign a new array rather
	 * than emptying this one, so a reference taken earlier keeps the old picks.
	 */
	public JSONArray valueArray = new JSONArray();
	private ImageView clear;
	/**
	 * When true, getValue joins the picks into one string and getValueType reports a string
	 * instead of a JSON array.
	 */
	public boolean isLink = false;
	public String preservebField = "";

	public SelectListMultiField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectListMultiField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SelectListMultiField(FormActivity context, JSONObject param, boolean readOnly) {
		super(context, param, readOnly);
		init();
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Drops the text and the picks but leaves visibility and label layout unchanged.
	 */
	public void reset() {
		valueField.setText("");
		valueArray = new JSONArray();
	}

	public void init() {
		if (params.has("moduleId")) {
			try {
				module = params.getString("moduleId");
				module = Global.transformModule(module);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (params.has("viewId")) {
			try {
				viewId = params.getString("viewId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		isLink = JsonUtil.getBoolean(params, "isLink");
		preservebField = JsonUtil.getString(params, "preservebField");

		valueField = (TextView) findViewById(R.id.field_value);
		clear = (ImageView) findViewById(R.id.button_clear);
		clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collapses to the empty look: the value line is hidden and the label returns to
				// 16sp with 12dp top padding, the reverse of setValue's 14sp with no padding.
				valueField.setVisibility(View.GONE);
				labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				int i = Global.dip2px(activity, 12);
				labelView.setPadding(0, i, 0, 0);
				valueField.setText("");
				valueArray = new JSONArray();
				clear.setVisibility(View.GONE);
			}
		});
		if (!readOnly) {
			// Installed only for fields editable at build time; the inner isReadOnly check repeats
			// the test at tap time.
			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!isReadOnly()) {
						toSelect();
					}
				}
			});
		}
		setReadOnly(readOnly);
		ImageView select = (ImageView) findViewById(R.id.select);
		if (isReadOnly()) {
			select.setVisibility(View.GONE);
		}
	}

	protected void toSelect() {
		// Both module and view id must be non-null and non-empty, otherwise a short toast with the
		// field label is shown and nothing launches.
		if (module == null || "".equals(module) || viewId == null || "".equals(viewId)) {
			Toast.makeText(activity, getLabel() + "视图未配置", Toast.LENGTH_SHORT).show();
			return;
		}
		// Marks this field as the target for the result of the launch below.
		activity.toSetField = this;
		Intent intent = null;
		if (!TextUtils.isEmpty(viewId)) {
			intent = Global.createIntent(module, viewId, SelectListActivity.class, activity);
		}
		if (intent == null) {
			intent = Global.createIntent(module, viewId, SelectListActivity.class, activity);
			if (intent == null) {
				Toast.makeText(activity, getLabel() + "视图未配置", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// The multi_selectlist extra and the RC_MULTI_SELECTLIST request code mark this as a
		// multi-pick request.
		intent.putExtra("multi_selectlist", true);
		activity.startActivityForResult(intent, FormActivity.RC_MULTI_SELECTLIST);
	}

	/**
	 * An empty value leaves the current display untouched; anything else is shown through string
	 * concatenation, so a JSONArray appears as its JSON text.
	 */
	public void setValue(Object value) {
		if (!ValueUtil.isEmpty(value)) {
			valueField.setVisibility(View.VISIBLE);
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			labelView.setPadding(0, 0, 0, 0);
			valueField.setText("" + value);
		}
	}

	public void setValueArray(JSONArray array) {
		valueArray = array;
	}

	/**
	 * With isLink and picks ["a","b"], the loop builds "[a],[b]"; with no picks it returns "".
	 * forSave does not change the result.
	 */
	public Object getValue(boolean forSave) {
		if (isLink) {
			String dbvalues = "";
			for (int i = 0; i < valueArray.length(); i++) {
				if (!dbvalues.isEmpty()) {
					dbvalues += ",";
				}
				dbvalues += "[" + valueArray.optString(i) + "]";
			}
			return dbvalues;
		} else {
			return valueArray;
		}
	}

	@Override
	public boolean validate() {
		if (isRequired()) {
			// Emptiness is judged on the same form getValue returns, a string for link fields and
			// the array otherwise.
			if (ValueUtil.isEmpty(getValue(true))) {
				Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
				return false;
			}
		}
		return true;
	}

	@Override
	public int getRes() {
		// The layout must supply the field_value, button_clear and select views that init looks
		// up.
		return R.layout.widget_selectlistfield;
	}

	@Override
	public int getValueType() {
		return isLink?VALUETYPEOFSTRING:VALUETYPEOFJSONARRAY;
	}

}
