/*
 * Opens a multi-select list screen configured by a JSON popupCfg parameter and keeps the result as
 * plain text. init wires the clear button and a tap that calls toSelect. toSelect parses popupCfg,
 * records its valueField and registers this field as the activity's toSetField. It then builds two
 * extras for SelectListActivity: initSearchValues from parent-form data, other select-list fields
 * and fixed params, and searchCondition from the rule array. The field's value is the text it
 * shows, so getValueType reports a string and validate accepts anything.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.SelectListActivity;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectListMultiTextField extends BaseField {
	private String viewId;
	private TextView valueField;
	private ImageView clear;
	private String selectValueField;
	/**
	 * Holds popupCfg's valueField, set by toSelect and read through getValueField.
	 */
	private String finalValueField;
	private String extraValues;
	private String hiddenNameValue;
	private String hiddenName;

	public SelectListMultiTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectListMultiTextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SelectListMultiTextField(FormActivity context, JSONObject param, boolean readOnly) {
		super(context, param, readOnly);
		init();
	}

	public void init() {
		valueField = (TextView) findViewById(R.id.field_value);
		clear = (ImageView) findViewById(R.id.button_clear);
		clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing empties only the shown text, which is also this field's value.
				valueField.setVisibility(View.GONE);
				labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				int i = Global.dip2px(activity, 12);
				labelView.setPadding(0, i, 0, 0);
				valueField.setText("");
				clear.setVisibility(View.GONE);
			}
		});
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
		setReadOnly(readOnly);
		ImageView select = (ImageView) findViewById(R.id.select);
		if (isReadOnly()) {
			select.setVisibility(View.GONE);
		}
	}

	public void toSelect() {
		// Without popupCfg an error message is shown instead of launching.
		if (params.has("popupCfg")) {
			try {
				// Each getString throws when its key is absent, and the outer catch then skips the
				// whole launch, so every key must be present even if empty.
				String popupCfg = params.getString("popupCfg");
				JSONObject popupCfgObj = new JSONObject(popupCfg);
				String valueField = popupCfgObj.getString("valueField");
				String paramViewId = popupCfgObj.getString("paramViewId");
				String moduleId = popupCfgObj.getString("moduleId");
				String finalParams = popupCfgObj.getString("finalParams");
				String formSearchConditions = popupCfgObj.getString("formSearchConditions");
				String searchConditions = popupCfgObj.getString("searchConditions");
				String rule = popupCfgObj.getString("rule");
				// Recorded before the module and view check, so it is set even when no list opens.
				setValueField(valueField);
				JSONObject parentForm = new JSONObject();
				// 针对子表单做特殊处理
				if (!ValueUtil.isEmpty(moduleId) && !ValueUtil.isEmpty(paramViewId)) {
					// Set before the intent exists; a null intent returns without any message.
					activity.toSetField = this;
					Intent intent = Global.createIntent(ModuleUtil.transformModule(moduleId), paramViewId, SelectListActivity.class, activity);
					if (intent == null) {
						return;
					}
					try {
						// dataInParentForm must be JSON object text; if parsing fails, parentForm
						// stays empty and formSearchConditions add nothing.
						parentForm = new JSONObject(activity.dataInParentForm);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// 处理传递搜索条件
					Log.e("ggg", parentForm.toString());
					// Receives searchCondition only when rule is non-empty and every entry parses.
					JSONObject tempObj = new JSONObject();
					try {
						if (!ValueUtil.isEmpty(rule)) {
							// Each rule entry needs name, value, operation, paramField and dbType;
							// e.g.
							// {name:"status",operation:"eq",value:"1",paramField:"",dbType:"int"}
							// becomes
							// {searchFieldName:"status",searchFieldOperation:"eq",searchFieldValue:"1",dbType:"int"}.
							JSONArray array = new JSONArray(rule);
							JSONArray searchArray = new JSONArray();
							for (int i = 0; i < array.length(); i++) {
								JSONObject json = array.getJSONObject(i);
								String name = json.getString("name");
								String value = json.getString("value");
								String operation = json.getString("operation");
								String paramField = json.getString("paramField");
								String dbType = json.getString("dbType");
								JSONObject itemObject = new JSONObject();
								itemObject.put("searchFieldName", name);
								itemObject.put("searchFieldOperation", operation);
								if (ValueUtil.isEmpty(paramField)) {
									itemObject.put("searchFieldValue", value);
								} else {
									// A non-empty paramField uses that form field's saved value
									// instead of the literal; if no such field exists,
									// searchFieldValue is left out.
									BaseField field = activity.getfield().get(paramField);
									if (field != null) {
										itemObject.put("searchFieldValue", field.getValue(true));
									}
								}
								itemObject.put("dbType", dbType);
								searchArray.put(itemObject);
							}
							tempObj.put("searchCondition", searchArray);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// Collects initSearchValues; the three sections run in order and put
					// overwrites, so finalParams wins over the others for the same key.
					JSONObject jsonObject = new JSONObject();
					try {
						// 表单基础搜索
						if (!ValueUtil.isEmpty(formSearchConditions)) {
							// Entries look like "deptId:dept.id": values[0] is "dept", and if
							// parentForm.dept is an object its id is stored under deptId; text
							// after the dot is not used. A missing id throws and skips the launch.
							String[] conditions = formSearchConditions.split(";");
							for (int i = 0; i < conditions.length; i++) {
								// The -1 limit keeps a trailing empty part, so "key:" gives an
								// empty pair[1] that is skipped.
								String[] pair = conditions[i].split(":", -1);
								if (!ValueUtil.isEmpty(pair[0])) {
									if (!ValueUtil.isEmpty(pair[1])) {
										String[] values = pair[1].split("\\.");
										if (parentForm.has(values[0])) {
											Object obj = parentForm.get(values[0]);
											if (obj instanceof JSONObject) {
												String t = ((JSONObject) obj).getString("id");
												jsonObject.put(pair[0], t);
											}
										}
									}
								}
							}
						}
						if (!ValueUtil.isEmpty(searchConditions)) {
							// 表单字段作为搜索条件
							String[] conditions = searchConditions.split(";");
							// Every SelectListField or SelectListMultiField, in activity.fieldName
							// order, whose name contains values[0] puts its saved value under
							// pair[0]; with several matches the last one wins.
							Map<String, BaseField> fields = activity.getfield();
							for (int i = 0; i < conditions.length; i++) {
								String[] pair = conditions[i].split(":", -1);
								if (!ValueUtil.isEmpty(pair[0])) {
									if (!ValueUtil.isEmpty(pair[1])) {
										String[] values = pair[1].split("\\.");
										List<String> fieldName = activity.fieldName;
										for (int j = 0; j < fieldName.size(); j++) {
											BaseField baseField = fields.get(fieldName.get(j));
											if (baseField instanceof SelectListField || baseField instanceof SelectListMultiField) {
												if (baseField.getName().contains(values[0])) {
													jsonObject.put(pair[0], baseField.getValue(true));
												}
											}
										}
									}
								}
							}
						}
						if (!ValueUtil.isEmpty(finalParams)) {
							// 固定字段配置
							String[] finalFields = finalParams.split(";");
							for (int i = 0; i < finalFields.length; i++) {
								String[] values = finalFields[i].split(":", -1);
								if (!ValueUtil.isEmpty(values[0])) {
									if (!ValueUtil.isEmpty(values[1])) {
										jsonObject.put(values[0], values[1]);
									}
								}
							}
						}
						// Extras and launch sit inside this try, so a JSONException in any section
						// above aborts the launch with no message.
						String searchField = jsonObject.toString();
						intent.putExtra("initSearchValues", searchField);
						intent.putExtra("searchCondition", tempObj.toString());
						intent.putExtra("multi_selectlist", true);
						activity.startActivityForResult(intent, FormActivity.RC_MULTI_SELECTTEXTLIST);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// Reached when moduleId or paramViewId is empty.
					Toast.makeText(activity, getLabel() + "视图未配置", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Global.showMessage("视图条件配置错误");
		}
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void reset() {
		valueField.setText("");
	}

	public Object getValue(boolean forSave) {
		// Returns the displayed text, so a defValue shown by setValue counts as the value.
		return valueField.getText().toString();
	}

	public void setValue(Object value) {
		if (ValueUtil.isEmpty(value)) {
			// 显示默认值
			if (params.has("defValue") && activity.isAdd) {
				try {
					valueField.setVisibility(View.VISIBLE);
					labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					labelView.setPadding(0, 0, 0, 0);
					valueField.setText(params.getString("defValue"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				valueField.setVisibility(View.GONE);
				labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				int i = Global.dip2px(activity, 12);
				labelView.setPadding(0, i, 0, 0);
				valueField.setText("");
			}
		} else {
			valueField.setVisibility(View.VISIBLE);
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			labelView.setPadding(0, 0, 0, 0);
			valueField.setText(value.toString());
		}
	}

	public String getValueField() {
		return finalValueField;
	}

	public void setValueField(String valueField) {
		this.finalValueField = valueField;
	}

	@Override
	public int getRes() {
		return R.layout.widget_selectlistfield;
	}

	@Override
	public int getValueType() {

		return VALUETYPEOFSTRING;
	}

	@Override
	public boolean validate() {
		// Always passes, so this field does no required check.
		return true;
	}

}
