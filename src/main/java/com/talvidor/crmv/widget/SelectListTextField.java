/*
 * Implements a form field whose text value is picked from a list on another screen. When the field
 * is editable, a tap reads the JSON "popupCfg" from its params. It then finds the condition entry
 * whose relationValue list contains the current value of another form field, and starts
 * SelectListActivity for a result with search extras built from that entry. Before starting it,
 * the field copies the entry's valueField, hiddenName and extraValues onto itself and stores
 * itself as activity.toSetField. setValue and the clear button switch the row between a filled
 * look (value shown, smaller label) and an empty look (value hidden, larger padded label).
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.SelectListActivity;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectListTextField extends BaseField {

	/**
	 * Set from the chosen condition entry's "valueField" in toSelectListField and exposed by
	 * getSelectValueField; it is not the valueField TextView below.
	 */
	private String selectValueField;

	/**
	 * hiddenName and extraValues are copied from the chosen condition entry, while hiddenNameValue
	 * is only set from outside through setHiddenNameValue.
	 */
	private String hiddenName;
	private String hiddenNameValue;
	private String extraValues;

	private TextView valueField;

	private String viewId;

	private ImageView clear;

	public SelectListTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectListTextField(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Only this constructor runs init, which finds the child views by id and attaches the
	 * listeners.
	 */
	public SelectListTextField(FormActivity activity, JSONObject params,
			boolean isReadOnly) {
		super(activity, params, isReadOnly);
		init();
	}

	public void init() {
		valueField = (TextView) this.findViewById(R.id.field_value);

		clear = (ImageView) this.findViewById(R.id.button_clear);
		// Puts the row into its empty look: value hidden, label at 16sp with 12dp top padding.
		// These are the same steps setValue takes for an empty value with no default.
		clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				valueField.setVisibility(GONE);
				// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the label is set to 16sp.
				labelView.setTextSize(2, 16);
				int padding = Global.dip2px(activity, 12f);
				labelView.setPadding(0, padding, 0, 0);

				valueField.setText("");
				clear.setVisibility(GONE);
			}
		});

		// The row listener is attached only if the field starts editable. The inner isReadOnly
		// check also blocks selection if setReadOnly(true) is called later.
		if (!readOnly) {
			this.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isReadOnly()) {
						toSelect();
					}
				}
			});
		}

		this.setReadOnly(readOnly);

		ImageView arrow = (ImageView) this.findViewById(R.id.select);
		// The select arrow's visibility is decided only here, once, from the read-only flag.
		if (isReadOnly()) {
			arrow.setVisibility(GONE);
		}
	}


	/**
	 * Chooses the condition entry from popupCfg. Example: relationField "type" with conditions
	 * [{"relationValue":["1","2"],...}] and the form's type field holding 2. Its string "2" equals
	 * the second element, so that entry is passed to toSelectListField. Both popupCfg and
	 * conditions are read as strings and parsed again on every tap.
	 */
	public void toSelect() {
		if (params.has("popupCfg")) {
			try {
				String cfg = params.getString("popupCfg");
				JSONObject popupCfgObj = new JSONObject(cfg);
				String relationField = popupCfgObj.getString("relationField");
				// The other field is looked up by name through activity.getfield(). Matching
				// compares toString of both sides, so a numeric 2 and the string "2" match.
				Object relationValue = activity.getfield().get(relationField).getValue(false);
				String conditions = popupCfgObj.getString("conditions");
				JSONArray jsonArray = new JSONArray(conditions);
				if (!ValueUtil.isEmpty(relationValue)){
					// flag stays true when no entry's relationValue array contains the value.
					// Entries whose relationValue is not a JSON array never match.
					boolean flag = true;
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject optJSONObject = jsonArray.getJSONObject(i);
						Object relationValue1 = optJSONObject.get("relationValue");
						if (relationValue1 instanceof JSONArray) {
							JSONArray jsonArray2 = (JSONArray) relationValue1;
							for (int j = 0; j < jsonArray2.length(); j++) {
								if (jsonArray2.get(j).toString().equals(relationValue.toString())) {
									toSelectListField(optJSONObject);
									flag = false;
								}
							}
						}
					}
					// An empty relation value or no matching entry shows a toast of the field
					// label followed by an error text.
					if (flag){
						Toast.makeText(activity,getLabel()+"配置错误", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(activity, getLabel()+"配置错误", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				// A missing key or malformed JSON in popupCfg only prints the stack trace, and the
				// user sees nothing.
				e.printStackTrace();
			}
		}else {
			Global.showMessage("视图条件配置错误");
		}
	}

	/**
	 * moduleId, paramViewId, hiddenName, valueField, extraCondition and extraValues are read with
	 * getString, which throws when a key is absent. The outer catch then drops the tap.
	 * finalParams is read through JsonUtil.getString instead, and its result has isEmpty called on
	 * it.
	 */
	public void toSelectListField(JSONObject optJSONObject){
		try {
			String moduleId = optJSONObject.getString("moduleId");
			String paramViewId = optJSONObject.getString("paramViewId");
			String hiddenName = optJSONObject.getString("hiddenName");
			String valueField = optJSONObject.getString("valueField");
			String finalParams = JsonUtil.getString(optJSONObject, "finalParams");
			String extraCondition = optJSONObject.getString("extraCondition");
			String extraValues = optJSONObject.getString("extraValues");
			// These setters and toSetField run before the intent is built, so they stay set even
			// when no intent is created and nothing is started.
			setExtraValues(extraValues);
			setSelectValueField(valueField);
			setHiddenName(hiddenName);
			activity.toSetField = this;
			String path = ModuleUtil.transformModule(moduleId);
			Intent intent = Global.createIntent(path, paramViewId, SelectListActivity.class, activity);
			// A null intent from Global.createIntent ends the tap with a toast of the label plus
			// an error text.
			if (intent == null) {
				Toast.makeText(activity, getLabel()+"视图未配置", Toast.LENGTH_SHORT).show();
				return;
			}
			// finalParams holds key:value pairs split on ';' and then ':'. Example:
			// "status:1;owner:me" gives {"status":"1","owner":"me"}. Pieces such as "a:b:c" or "x"
			// have the wrong number of parts and are skipped, and if none survive, no
			// initSearchValues extra is added.
			if (!finalParams.isEmpty()){
				JSONObject jsob = new JSONObject();
				String[] split = finalParams.split(";");
				for (int i = 0; i < split.length; i++) {
					String s = split[i];
					String[] split2 = s.split(":");
					if (split2.length == 2){
						jsob.put(split2[0], split2[1]);
					}
				}
				Iterator<String> iterator = jsob.keys();
				if (iterator.hasNext()){
					intent.putExtra("initSearchValues", jsob.toString());
				}
			}
			// Each extraCondition entry is renamed into the search-condition shape: fieldName
			// becomes searchFieldName, operator becomes searchFieldOperation, userFieldValue
			// becomes searchFieldValue, and startDate and endDate get a FieldValue suffix. The
			// text keys and dbType keep their names, and all nine keys are required in each entry.
			if (!ValueUtil.isEmpty(extraCondition)){
				try {
					JSONArray jsonArray = new JSONArray(extraCondition);
					JSONArray jsonArray2 = new JSONArray();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject optJSONObject2 = jsonArray.getJSONObject(i);
						JSONObject jsonObject = new JSONObject();
						String fieldName = optJSONObject2.getString("fieldName");
						String fieldNameText = optJSONObject2.getString("fieldNameText");
						String operator = optJSONObject2.getString("operator");
						String operatorText = optJSONObject2.getString("operatorText");
						String userFieldValue = optJSONObject2.getString("userFieldValue");
						String userFieldTextValue = optJSONObject2.getString("userFieldTextValue");
						String dbType = optJSONObject2.getString("dbType");
						String startDate = optJSONObject2.getString("startDate");
						String endDate = optJSONObject2.getString("endDate");
						jsonObject.put("searchFieldName", fieldName);
						jsonObject.put("fieldNameText", fieldNameText);
						jsonObject.put("searchFieldOperation", operator);
						jsonObject.put("operatorText", operatorText);
						jsonObject.put("searchFieldValue", userFieldValue);
						jsonObject.put("userFieldTextValue", userFieldTextValue);
						jsonObject.put("dbType", dbType);
						jsonObject.put("startDateFieldValue", startDate);
						jsonObject.put("endDateFieldValue", endDate);
						jsonArray2.put(jsonObject);
					}
					intent.putExtra("searchConditionExtra", jsonArray2.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			activity.startActivityForResult(intent, FormActivity.RC_SELECTLISTTEXT);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getRes() {
		return R.layout.widget_selectlistfield;
	}

	@Override
	public void reset() {
		valueField.setText("");
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public boolean validate() {
		return true;
	}

	@Override
	public Object getValue(boolean isPost) {
		return valueField.getText().toString();
	}

	@Override
	public void setValue(Object value) {
		if (ValueUtil.isEmpty(value)) {
			if (params.has("defValue") && activity.isAdd) {
				try {
					valueField.setVisibility(VISIBLE);
					labelView.setTextSize(2, 14);
					labelView.setPadding(0, 0, 0, 0);
					valueField.setText(params.getString("defValue"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				valueField.setVisibility(GONE);
				labelView.setTextSize(2, 16);
				int padding = Global.dip2px(activity, 12f);
				labelView.setPadding(0, padding, 0, 0);
				valueField.setText("");
			}
		} else {
			valueField.setVisibility(VISIBLE);
			labelView.setTextSize(2, 14);
			labelView.setPadding(0, 0, 0, 0);
			valueField.setText(value.toString());
		}
	}

	@Override
	public int getValueType() {
		return VALUETYPEOFSTRING;
	}

	public void setExtraValues(String extraValues) {
		this.extraValues = extraValues;
	}

	public String getExtraValues() {
		return extraValues;
	}

	public void setHiddenName(String hiddenName) {
		this.hiddenName = hiddenName;
	}

	public void setHiddenNameValue(String hiddenName) {
		this.hiddenNameValue = hiddenName;
	}

	public String getHiddenName() {
		return hiddenName;
	}

	public String getHiddenNameValue() {
		return hiddenNameValue;
	}

	public void setSelectValueField(String selectValueField) {
		this.selectValueField = selectValueField;
	}

	public String getSelectValueField() {
		return selectValueField;
	}

}
