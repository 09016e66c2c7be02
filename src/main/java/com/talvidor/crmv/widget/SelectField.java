/*
 * Implements a single-choice form field that shows the chosen option's text and opens
 * FieldEditActivity so the user can pick an option. Options come from a cached data dictionary,
 * the global express-company list, or the field's own params. They are kept in three shared
 * structures: list holds the options offered to the picker, tempStore holds the full option set,
 * and tempMap maps each option value to its model. Choosing a value goes through
 * selectedFieldValue, which updates the label layout and then narrows linked and child select
 * fields. It also writes zero-padded codes into text-field rules, shows, hides or disables other
 * fields by linkage mode, and can evaluate formulas whose results are written into target fields.
 * Formulas holding [[...]] coefficients fetch each value over HTTP and are evaluated only once
 * every response for that formula has arrived.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FieldEditActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.bean.RuleBean;
import com.talvidor.crmv.bean.SelectBean;
import com.talvidor.crmv.bean.SumTargetBean;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.model.LinkageMode;
import com.talvidor.crmv.model.SelectionModel;
import com.talvidor.crmv.util.CompareUtils;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.HttpManager;
import org.xutils.common.Callback;
import org.xutils.x;

public class SelectField extends BaseField {
	private ImageView clear;
	private TextView valueField;
	/**
	 * Current selection. Null means nothing is selected, and getValue then returns "".
	 */
	private SelectionModel selectedModel;
	/**
	 * Options offered to the picker. Linked and parent fields replace its contents through
	 * setData, so it can be narrower than tempStore.
	 */
	private List<SelectionModel> list = new ArrayList<SelectionModel>();
	/**
	 * Fields hidden by a mode-1 linkage rule. Each later selection first makes every field in it
	 * visible again, before the new value's rules are applied.
	 */
	private List<BaseField> hideField = new ArrayList<BaseField>();
	/**
	 * Fields shown by a mode-3 linkage rule. The next selection hides them again before applying
	 * its own rules.
	 */
	private List<BaseField> seeField = new ArrayList<BaseField>();
	/**
	 * Name of the field that every LinkageMode in listLink narrows. setLinkField overwrites it, so
	 * the last call decides the target.
	 */
	private String linkName;
	/**
	 * Full option set. setData(true, ...) restores list from it, and parent fields read it through
	 * getTempData to filter options by pid.
	 */
	private List<SelectionModel> tempStore = new ArrayList<SelectionModel>();
	/**
	 * Lookup from option value to model, built from tempStore. If two options share a value, the
	 * later one replaces the earlier in the map.
	 */
	private Map<String, SelectionModel> tempMap = new HashMap<>();
	private List<LinkageMode> listLink = new ArrayList<LinkageMode>();
	/**
	 * Value a linked field tries to keep when a linkage without a default narrows its options.
	 */
	private int selectValue = 0;
	private String selectionValue;
	private String pid;
	/**
	 * Counts how many formulas have finished during one selectCaculate run. The wait dialog is
	 * hidden when this count reaches the number of formulas.
	 */
	private int coefficientindex = 0;
	/**
	 * Created on first use and reused by later calculations.
	 */
	private WaitDialog dialog;

	private final static int UPDATE_LIST = 2;

	public SelectField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SelectField(FormActivity form, JSONObject params, boolean isReadOnly, boolean isManyViewEdit) {
		super(form, params, isReadOnly);
		// The flag is stored before init() runs, because init reads it to decide whether to wire
		// the many-view button.
		this.isManyViewEdit = isManyViewEdit;
		init();
	}

	@Override
	public int getRes() {
		return R.layout.widget_selectfield;
	}

	private void init() {

		valueField = (TextView) findViewById(R.id.field_value);
		clear = (ImageView) findViewById(R.id.button_clear);
		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passing null takes the empty branch of selectedFieldValue, which returns early,
				// so no linkage, encoding or formula step runs on clear.
				SelectField.this.selectedFieldValue(null, false);
			}
		});

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP opens the picker. Returning true below consumes every touch
				// event, read-only or not.
				if (!isReadOnly()) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						Intent intent = new Intent(activity, FieldEditActivity.class);
						intent.putExtra("fieldLabel", label);
						intent.putExtra("fieldName", name);
						intent.putExtra("fieldType", "selectfield");
						ArrayList<String> tempOptions = new ArrayList<>();
						// Options whose value is null or empty are left out, and each remaining
						// option is passed as its JSON string.
						for (SelectionModel selectionModel : list) {
							if (selectionModel.getValue() != null && !selectionModel.getValue().isEmpty()) {
								tempOptions.add(selectionModel.getJson().toString());
							}
						}
						intent.putStringArrayListExtra("fieldOptions", tempOptions);
						activity.startActivityForResult(intent, FormActivity.RC_SELECTFIELD_SELECTED);
						// startActivityForResult returns at once and the result arrives later, so
						// this field is recorded on the activity before any result can be
						// delivered.
						activity.toSetField = SelectField.this;
					}
				}
				return true;
			}
		});

		// The option sources are checked in this order: a data-dictionary id (taken from the
		// global cache or from params), then the express-company list, then plain params.
		if (params.has("isCacheClient") && params.has("dataDictId")) {
			// run() is called directly on the anonymous Runnable, so the body executes
			// synchronously on the calling thread.
			new Runnable() {

				@Override
				public void run() {
					try {
						boolean isCacheClient = params.getBoolean("isCacheClient");
						int dataDictId = params.getInt("dataDictId");
						// In the cached case, the first Global.OPTIONS entry with a matching
						// dataDictId supplies the options, and the loop stops there even if that
						// entry has no data. list, tempStore and tempMap all receive the same
						// model objects.
						if (isCacheClient) {
							JSONObject json;
							int length = Global.OPTIONS.length();
							for (int i = 0; i < length; i++) {
								json = Global.OPTIONS.getJSONObject(i);
								if (json.has("dataDictId")) {
									if (json.getInt("dataDictId") == dataDictId) {
										if (json.has("data")) {
											JSONArray jsonArray = json.getJSONArray("data");
											for (int j = 0; j < jsonArray.length(); j++) {
												SelectionModel selectionModel = new SelectionModel(
														jsonArray.getJSONObject(j));
												list.add(selectionModel);
												tempStore.add(selectionModel);
												tempMap.put(selectionModel.getValue(), selectionModel);
											}
										}
										break;
									}
								}
							}
						} else {
							// tempStore falls back to the plain options when no temp store is
							// configured, so selected values can still be resolved through
							// tempMap.
							tempStore = ValueUtil.getTempStore(getParams());
							if (tempStore.size() < 1) {
								tempStore = ValueUtil.getOptions(getParams());
							}
							list = ValueUtil.getOptions(getParams());
							for (SelectionModel selectionModel : tempStore) {
								tempMap.put(selectionModel.getValue(), selectionModel);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.run();
		} else if (params.has("isExpressCompany")) {
			// 快递公司
			list.addAll(Global.ExpressCompany);
			tempStore.addAll(Global.ExpressCompany);
			for (SelectionModel selectionModel : tempStore) {
				tempMap.put(selectionModel.getValue(), selectionModel);
			}
		} else {
			tempStore = ValueUtil.getTempStore(getParams());
			if (tempStore.size() < 1) {
				tempStore = ValueUtil.getOptions(getParams());
			}
			list = ValueUtil.getOptions(getParams());
			for (SelectionModel selectionModel : tempStore) {
				tempMap.put(selectionModel.getValue(), selectionModel);
			}
		}

		// setReadOnly below only stores the flag, so the read-only view changes are applied
		// separately here.
		setReadOnly(readOnly);
		ImageView pulldown = (ImageView) this.findViewById(R.id.select);

		if (isReadOnly()) {
			pulldown.setVisibility(GONE);
			clear.setVisibility(GONE);
			valueField.setClickable(false);
		}

		if (isManyViewEdit) {
			manyViewButton = (TextView) findViewById(R.id.field_item_button);
			// The many-view toggle button is hidden for required fields. Each click flips
			// isManyViewButtonClicked and swaps the button's background and text color.
			if (required)
				manyViewButton.setVisibility(GONE);
			else
				manyViewButton.setVisibility(View.VISIBLE);

			manyViewButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (isManyViewButtonClicked == false) {
						manyViewButton.setBackgroundResource(R.drawable.btn_select);
						manyViewButton.setTextColor(Color.rgb(252, 134, 99));
					} else {
						manyViewButton.setBackgroundResource(R.drawable.btn_manager);
						manyViewButton.setTextColor(Color.rgb(0, 0, 0));
					}
					isManyViewButtonClicked = !isManyViewButtonClicked;
				}
			});
		}
	}

	/**
	 * Builds every formula from the "formula" JSON array by substituting each parameter token,
	 * then hands the finished expression to caculateAndSetValueFinal for Rhino evaluation.
	 * calculateTargetSelf acts as a one-shot guard. When a formula has just written to this field,
	 * the flag is reset and this call returns, so the write does not start another calculation.
	 */
	private void selectCaculate(String value) {
		if (calculateTargetSelf == true) {
			calculateTargetSelf = false;
			return;
		}
		String hsm;

		final String pk = value;

		try {
			coefficientindex = 0;
			hsm = this.params.getString("formula");
			final ScriptEngine jse = new ScriptEngineManager().getEngineByName("rhino");

			final JSONArray formulaArr = new JSONArray(hsm);
			if (formulaArr.length() > 0) {
				// The wait dialog is shown at most once per run, at the first formula that needs
				// coefficient requests.
				boolean isShowDialog = true;
				for (int i = 0; i < formulaArr.length(); i++) {

					final JSONObject json = formulaArr.getJSONObject(i);
					String formularReal = json.getString("formula");
					final List<String> formulaParams = ValueUtil.splitString(json.getString("formulaParams"));

					Map<String, BaseField> fields = activity.getfield();

					int j;
					String str = "";
					for (j = 0; j < formulaParams.size(); ++j) {
						Object value_;
						String formulaParam = formulaParams.get(j);
						// "$" tokens take their value from the activity's detail-number map, and a
						// token missing from the map becomes "0".
						if (formulaParam.contains("$")) {
							Map<String, Double> detailNumer = activity.getDetailNumerMap();
							if (detailNumer != null && detailNumer.containsKey(formulaParam)) {
								value_ = detailNumer.get(formulaParam);
								formularReal = formularReal.replace(formulaParam, String.valueOf(value_));
							} else {
								formularReal = formularReal.replace(formulaParam, "0");
							}

						} else if (formulaParam.contains("+")) {
							double value1 = 0;
							formulaParam = formulaParam.replace("+", "");
							BaseField c = null;
							if (formulaParam.equals(this.params.getString("name"))) {
								value_ = pk;
							} else {
								c = fields.get(formulaParam);
								if (c == null) {
									return;
								}
								value_ = c.getValue(true);
							}
							Map<String, Double> detailPercentValue = activity.getDetailPercentValue();
							if (detailPercentValue != null && detailPercentValue.containsKey(formulaParams.get(j))) {
								value1 = (double) detailPercentValue.get(formulaParams.get(j));
							}

							if (!ValueUtil.isEmpty(value_))
								value1 += Double.valueOf(value_.toString());

							if (value1 != 0) {
								formularReal = formularReal.replace(formulaParams.get(j), String.valueOf(value1));
							} else {
								formularReal = formularReal.replace(formulaParams.get(j), "0");
							}

						} else if (formulaParams.get(j).startsWith("@")) {
							String s;
							BaseField linkedField = fields.get(formulaParams.get(j).replace("@", ""));
							if (linkedField == null) {
								str = formularReal = formularReal.replaceAll(formulaParams.get(j), "0");
								continue;
							}
							Object o = linkedField.getValue(false);
							if (o == null) {
								str = formularReal = formularReal.replaceAll(formulaParams.get(j), "0");
								continue;
							} else {
								s = o.toString();
							}
							if (s.isEmpty()) {
								str = formularReal = formularReal.replaceAll(formulaParams.get(j), "0");
								continue;
							}
							String s1 = ValueUtil.getSelectFieldPid(linkedField.params, s);
							if (s1 == null || s1.isEmpty()) {
								str = formularReal = formularReal.replaceAll(formulaParams.get(j), "0");
								continue;
							} else {
								formularReal = formularReal.replaceAll(formulaParams.get(j), s1);
							}
						} else {
							// Any other token is a plain field name and is replaced by that
							// field's trimmed value. This field's own name uses the newly selected
							// value. A missing field or an empty value ends the whole calculation.
							BaseField c = null;
							if (formulaParam.equals(this.params.getString("name"))) {
								value_ = pk;
							} else {
								c = fields.get(formulaParam);
								if (c == null) {
									return;
								}
								value_ = c.getValue(true);
							}

							if (ValueUtil.isEmpty(String.valueOf(value_))) {
								formulaParams.get(j).replace(formulaParam, "0");
								return;
							} else {
								formularReal = formularReal.replace(formulaParam, String.valueOf(value_).trim());
							}
						}
						// str holds the latest substituted expression. If there are no parameters,
						// it stays "", and caculateAndSetValueFinal returns immediately on an
						// empty formula.
						str = formularReal;
					}

					// Text between "[[" and "]]" is a coefficient query sent to the server.
					// Example: "a*[[(k1)]]+b" splits into "a*" and "(k1)]]+b". The second piece
					// yields searchParams "k1" once the parentheses are stripped. ht then maps 0
					// to "a*", 1 to the server value and "VALUE1" to "+b", and these are rebuilt
					// as "a*" + value + "+b".
					if (str.contains("[[") && str.contains("]]")) {
						final String[] strings = str.split("\\[\\["); // 左中括号的转义

						final Hashtable ht = new Hashtable();
						ht.put(0, strings[0]);
						// Collects the index of each finished request, and 0 marks a failure,
						// since real indexes start at 1.
						final Vector<Integer> vector = new Vector<Integer>();

						final Map<String, BaseField> fieldMap = fields;

						String url = Global.BASEURL + "coefficient/getCoefficientValue";
						if (isShowDialog) {
							isShowDialog = false;
							if (dialog == null) {
								dialog = new WaitDialog(activity, "请稍后...");
							}
							activity.showWaitDialog(dialog);
						}
						for (int k = 1; k < strings.length; ++k) {
							final int n = k;
							final String[] split = strings[k].split("\\]\\]");
							String params = split[0].replace("(", "").replace(")", "");
							CommonRequestParams requestParams = new CommonRequestParams(url);
							requestParams.addQueryStringParameter("searchParams", params);
							HttpManager http = x.http();

							http.get(requestParams, new Callback.CommonCallback<String>() {

								@Override
								public void onSuccess(String result) {
									try {
										// Responses can arrive in any order, so the expression is
										// reassembled only when the vector has one entry per
										// request. The response must be JSON with a "value" key.
										vector.add(n);
										JSONObject resultJson = new JSONObject(result);
										Object value = resultJson.get("value");
										ht.put(n, value);
										if (split.length > 1) {
											ht.put("VALUE" + n, split[1]);
										}
										Log.e("size", vector.size() + "");
										if (vector.size() == strings.length - 1) {
											StringBuilder buffer = new StringBuilder();
											coefficientindex++;
											if (coefficientindex == formulaArr.length()) {
												activity.hideWaitDialog(dialog);
											}
											for (int m = 0; m < strings.length; ++m) {
												buffer.append(ht.get(m));
												if (ht.containsKey("VALUE" + m)) {
													buffer.append(ht.get("VALUE" + m));
												}
											}
											// If any request for this formula failed, the
											// expression is never evaluated.
											if (!vector.contains(0)) {
												caculateAndSetValueFinal(jse,
														json, formulaParams, fieldMap,
														buffer.toString());
											}
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onError(Throwable ex, boolean isOnCallback) {
									// A failed request still counts toward completion, so the
									// dialog can be hidden even when the formula is dropped.
									vector.add(0);
									if (vector.size() == strings.length - 1) {
										coefficientindex++;
										if (coefficientindex == formulaArr.length()) {
											activity.hideWaitDialog(dialog);
										}
									}
								}

								@Override
								public void onCancelled(Callback.CancelledException cex) {
								}

								@Override
								public void onFinished() {

								}
							});
						}

					} else {
						// A formula without coefficients is counted and evaluated immediately.
						coefficientindex++;
						caculateAndSetValueFinal(jse, json, formulaParams,
								fields, str);
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Evaluates the expression with the script engine and writes the trimmed result into every
	 * target listed in "formulaTargetField". An entry with isSum also passes a SumTargetBean to
	 * the activity. Any exception is caught and printed, which leaves the targets that were not
	 * yet written unchanged.
	 */
	private void caculateAndSetValueFinal(ScriptEngine jse, JSONObject json,
			List<String> formulaParams, Map<String, BaseField> fieldMap,
			String formula) {

		try {

			Log.e("formular2", formula);
			if (formula.equals("")) {
				return;
			}

			Object value = jse.eval(formula);
			value = String.valueOf(value).trim();
			String formulaTargetField = json.getString("formulaTargetField");
			JSONArray tempArr = new JSONArray(formulaTargetField);

			for (int i = 0; i < tempArr.length(); i++) {
				JSONObject temp = tempArr.getJSONObject(i);

				String tempStr = temp.getString("formulaTargetField");

				BaseField vf = fieldMap.get(tempStr);

				boolean isCapital = temp.getBoolean("isCapital");

				boolean isSum = false;
				if (temp.has("isSum")) {
					isSum = temp.getBoolean("isSum");
				}
				if (isSum) {
					SumTargetBean bean = new SumTargetBean();
					bean.setCapital(isCapital);
					bean.setFormulaTargetField(tempStr);
					bean.setAfterSumTargetField(temp
							.getString("afterSumTargetField"));
					activity.setFormula(bean);
				}

				for (int j = 0; j < formulaParams.size(); j++) {

					// A target that is also one of the formula's parameters gets its
					// calculateTargetSelf flag set, so the setValue below does not start that
					// field's own calculation.
					if (formulaParams.get(j).equals(tempStr)) {

						vf.calculateTargetSelf = true;

					}
				}

				if (vf instanceof NumField) {
					String format = ((NumField) vf).getFormat();
					if (!TextUtils.isEmpty(format)) {
						// Example: format "0.00" turns a result of "3.14159" into "3.14". A result
						// that cannot be parsed as a double throws and is caught by the outer
						// handler.
						DecimalFormat format1 = new DecimalFormat(format);

						vf.setValue(format1.format(Double.parseDouble(value
								.toString())));
					} else {
						vf.setValue(value);
					}

				} else {
					if (vf != null) {
						try {
							vf.setValue(value);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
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
	public Object getValue(boolean containsHidden) {
		// Returns "" when there is no selection. The containsHidden argument is not used.
		if (selectedModel == null || selectedModel.getValue() == null) {
			return "";
		}
		return selectedModel.getValue();
	}

	/**
	 * 获取选中项文字
	 */
	public String getValueText() {
		if (selectedModel == null) {
			return "";
		}
		return selectedModel.getText();
	}

	@Override
	public void setValue(Object text) {
		// For empty input, defValue applies only while the activity is adding a record. Otherwise
		// the value row collapses and the selection clears, without any linkage step.
		if (ValueUtil.isEmpty(text)) {
			if (this.params.has("defValue") && activity.isAdd) {
				selectedFieldValue(JsonUtil.getString(params, "defValue"), true);
			} else {
				valueField.setVisibility(View.GONE);
				labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				final int margin = Global.dip2px(activity, 12);
				labelView.setPadding(0, margin, 0, 0);
				selectedModel = null;
			}
		} else {
			selectedFieldValue(String.valueOf(text), true);
		}
	}

	/**
	 * 为该字段选择value对应的选项
	 */
	public void selectedFieldValue(String value, boolean isCallLike) {
		// Clearing resets the label and returns early, so dependent fields keep their current
		// state.
		if (ValueUtil.isEmpty(value)) {
			valueField.setVisibility(View.GONE);
			clear.setVisibility(View.GONE);
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			final int margin = Global.dip2px(activity, 12);
			labelView.setPadding(0, margin, 0, 0);
			selectedModel = null;
			return;
		}
		if (tempMap.get(value) != null) {
			SelectionModel model = tempMap.get(value);
			valueField.setVisibility(View.VISIBLE);
			if (!readOnly) {
				clear.setVisibility(View.VISIBLE);
			}
			// With a value shown, the label shrinks to 14sp with no padding. The empty state uses
			// 16sp and a 12dp top padding.
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			labelView.setPadding(0, 0, 0, 0);
			selectedModel = model;
			valueField.setText(model.getText());
		}
		if (!readOnly || activity.isAdd) {
			int size = listLink.size();
			if (size > 0) {
				// Each valueRange entry is a [value, text] pair. The first mode whose
				// linkageValueId matches the value narrows the linked field and stops the loop.
				// Example: id 5, range [["1","A"],["2","B"]] and defValue "2" give options A and B
				// with "2" selected. A defValue of "0" clears the linked field instead.
				for (int i = 0; i < size; i++) {
					LinkageMode mode = listLink.get(i);
					int linkageValueId = mode.getLinkageValueId();
					String defValue = mode.getDefValue();
					List<List<String>> valueRange = mode.getValueRange();
					int range = valueRange.size();
					List<SelectionModel> rangeList = new ArrayList<>();
					for (int z = 0; z < range; z++) {
						List<String> list = valueRange.get(z);
						JSONObject json = new JSONObject();
						JsonUtil.putObject(json, "text", list.get(1));
						JsonUtil.putObject(json, "value", list.get(0));
						rangeList.add(new SelectionModel(json));
					}
					SelectField field = (SelectField) (activity.fieldset.fields.get(linkName));
					if (value.equals(String.valueOf(linkageValueId))) {
						int candidateValue = field.getSelectValue();
						if (!ValueUtil.isEmpty(defValue)) {
							if (Integer.parseInt(defValue) != 0) {
								field.setData(false, rangeList);
								field.selectedFieldValue(defValue, false);
								break;
							} else {
								field.setData(false, rangeList);
								field.selectedFieldValue(null, false);
								break;
							}
						} else {
							field.setData(false, rangeList);
							// With no default, the linked field keeps its selectValue if that
							// value is in the narrowed list, and is cleared otherwise.
							List<SelectionModel> listData = field.getListData();

							boolean isContain = false;
							for (int j = 0; j < listData.size(); j++) {
								String value2 = listData.get(j).getValue();
								if (value2.equals(String.valueOf(candidateValue))) {
									field.setValue(candidateValue);
									isContain = true;
									break;
								}
							}
							if (!isContain) {
								field.selectedFieldValue(null, false);
							}

							break;
						}
					} else {
						// A mode that does not match restores the linked field's full option set,
						// because setData(true, ...) ignores its list argument.
						field.setData(true, tempStore);
					}
				}
			}

			try {
				if (!isReadOnly()) {
					// Each child select field is narrowed to its tempStore options whose pid
					// equals this value. A child value missing from the narrowed list is cleared
					// only when isCallLike is false. setValue passes true, so loaded values are
					// kept.
					if (params.has("childFieldNames")) {
						JSONArray childFieldNames = params.getJSONArray("childFieldNames");
						Map<String, BaseField> fieldSet = activity.fieldset.fields;
						for (int i = 0; i < childFieldNames.length(); i++) {
							List<SelectionModel> childList = new ArrayList<>();
							BaseField baseField = fieldSet.get(childFieldNames.getString(i));
							if (baseField instanceof SelectField) {
								List<SelectionModel> tempData = ((SelectField) baseField).getTempData();
								for (int j = 0; j < tempData.size(); j++) {
									SelectionModel selectionModel = tempData.get(j);
									String pid = selectionModel.getPid();

									if (!ValueUtil.isEmpty(pid) && !ValueUtil.isEmpty(value)) {
										if (pid.equals(value)) {
											childList.add(selectionModel);
										}
									}
								}
								List<SelectionModel> listData = ((SelectField) baseField).getListData();
								String string = String.valueOf(baseField.getValue(false));
								((SelectField) baseField).setData(false, childList);
								boolean isContain = false;
								for (int m = 0; m < childList.size(); m++) {
									String value2 = childList.get(m).getValue();
									if (value2.equals(string)) {
										isContain = true;
										break;
									}
								}
								if (!isContain) {
									if (!isCallLike) {
										baseField.setValue(null);
									}
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Map<String, BaseField> fieldSet = activity.getfield();
		for (Map.Entry<String, BaseField> field : fieldSet.entrySet()) {
			BaseField baseField = field.getValue();
			if (baseField instanceof TextField) {
				// The "encodes" map gives a code for this value, which replaces the rule at
				// position index - 1 in each text field. Codes shorter than multistageLength are
				// left-padded with zeros: length 3 and code "7" give "007". A value missing from
				// encodes throws and is caught.
				if (params.has("encodes")) {
					try {
						int index = params.getInt("index");
						int multistageLength = params.getInt("multistageLength");
						if (((TextField) baseField).getRuleList() != null) {
							if (((TextField) baseField).getRuleList().size() > index - 1) {
								RuleBean ruleBean = ((TextField) baseField)
										.getRuleList().get(index - 1);
								String string = params.getJSONObject("encodes")
										.getString(value);
								int length = string.length();
								if (length > 0) {
									try {
										if (length < multistageLength) {
											StringBuilder builder = new StringBuilder();
											for (int k = 0; k < multistageLength
													- length; k++) {
												builder.append("0");
											}
											ruleBean.setCode(builder
													.append(string).toString());
										} else {
											ruleBean.setCode(string);
										}
										List<RuleBean> ruleList = ((TextField) baseField)
												.getRuleList();
										List<RuleBean> newRuleList = new ArrayList<>();
										// The rule list is rebuilt, swapping in the updated bean
										// wherever a rule's own index equals index.
										for (int k = 0; k < ruleList.size(); k++) {
											RuleBean ruleBean2 = ruleList.get(k);
											if (index == ruleBean2.getIndex()) {
												newRuleList.add(ruleBean);
											} else {
												newRuleList.add(ruleBean2);
											}
										}
										((TextField) baseField)
												.setRuleValue(newRuleList);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// The previous selection's linkage effects are undone first: hidden fields are shown and
		// shown fields are hidden. Mode-2 fields are then re-enabled below.
		if (hideField.size() > 0) {
			for (int i = 0; i < hideField.size(); i++) {
				BaseField linkedField = hideField.get(i);
				linkedField.setIsSee(true);
				linkedField.setVisibility(View.VISIBLE);
			}
		}
		if (seeField.size() > 0) {
			for (int i = 0; i < seeField.size(); i++) {
				BaseField field2 = seeField.get(i);
				field2.setVisibility(View.GONE);
			}
		}

		List<SelectBean> pList = getLinkage();
		for (SelectBean para : pList) {
			int mode = para.getMode();
			String linkedFieldName = para.getLinkageField();
			if (2 == mode) {
				if (fieldSet.containsKey(linkedFieldName)) {
					BaseField linkedField = fieldSet.get(linkedFieldName);
					linkedField.setEnabled(true);
				}
			}
		}

		// Rules whose value matches are then applied. Mode 1 hides the field unless it starts
		// hidden, mode 2 disables it, and mode 3 shows it.
		for (int i = 0; i < pList.size(); i++) {
			if (value.equals(pList.get(i).getValue())) {
				int mode = pList.get(i).getMode();
				String linkedFieldName = pList.get(i).getLinkageField();
				if (fieldSet.containsKey(linkedFieldName)) {
					BaseField linkedField = fieldSet.get(linkedFieldName);
					if (1 == mode) {
						if (!linkedField.getInitHidden()) {
							linkedField.setIsSee(false);
							linkedField.setVisibility(View.GONE);
							hideField.add(linkedField);
						}
					} else if (2 == mode) {
						linkedField.setEnabled(false);
					} else if (3 == mode) {
						linkedField.setIsSee(true);
						linkedField.setVisibility(View.VISIBLE);
						seeField.add(linkedField);
					}
				}
			}
		}

		if (!ValueUtil.isEmpty(value)) {
			try {

				if (params.has("formula")) {
					// Formulas run only when "jisuan" is true. If that key is missing, getBoolean
					// throws, the exception is caught, and nothing is calculated.
					if (params.getBoolean("jisuan")) {
						selectCaculate(value);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getValueType() {
		return VALUETYPEOFINTEGER;
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public boolean validate() {
		// A required field fails when no option is selected, because getValue then returns "".
		if (isRequired() && "".equals(getValue(true).toString())) {
			Global.showMessage(getLabel()
					+ getContext().getString(R.string.donotbeempty));
			return false;
		}
		// Each entry of "bitianCondition" is checked by CompareUtils. Any condition that holds
		// makes an empty value invalid. If the JSON is malformed, the exception is caught and
		// validation passes.
		if (params.has("bitianCondition")) {
			try {
				String string = params.getString("bitianCondition");
				JSONArray jsonArray = new JSONArray(string);
				CompareUtils compareUtils = CompareUtils.getInstance();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					boolean requiredCondition = compareUtils
							.isRequiredCondition(json, this.activity);
					if (requiredCondition) {
						if (ValueUtil.isEmpty(getValue(true).toString())) {
							Global.showMessage(getLabel()
									+ getContext().getString(
											R.string.donotbeempty));
							return false;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Modes accumulate, but all of them act on the single field named by the latest call.
	 */
	public void setLinkField(String name, LinkageMode mode) {
		listLink.add(mode);
		linkName = name;
	}

	/**
	 * With isTemp true, list is refilled from this field's own tempStore and the list argument is
	 * ignored.
	 */
	public void setData(boolean isTemp, List<SelectionModel> list) {
		if (isTemp) {
			this.list.clear();
			this.list.addAll(tempStore);
		} else {
			this.list.clear();
			this.list.addAll(list);
		}

	}

	/**
	 * Returns the internal list itself, so a later setData changes what any caller already holds.
	 */
	public List<SelectionModel> getListData() {
		return this.list;
	}

	public List<SelectionModel> getTempData() {
		return this.tempStore;
	}

	public void setSelectionValue(String selectionValue) {
		this.selectionValue = selectionValue;
	}

	public String getSelectionValue() {
		return selectionValue;
	}

	public void setSelectValue(int selectValue) {
		this.selectValue = selectValue;
	}

	public int getSelectValue() {
		return selectValue;
	}

}
