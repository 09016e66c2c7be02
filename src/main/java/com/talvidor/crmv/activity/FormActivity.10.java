package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.MenuBean;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.CardField;
import com.talvidor.crmv.widget.FieldSet;
import com.talvidor.crmv.widget.PhotoFieldL;
import com.talvidor.crmv.widget.SignField;
import com.talvidor.crmv.widget.view.AlertDialog;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_form)
public class FormActivity extends AppCompatActivity implements
		PhotoFieldL.OnFinishedUploadListener, HttpCallbackListener, SignField.OnFinishedUploadListener, CardField.OnFinishedUploadListener {

	@ViewInject(R.id.form_fieldset)
	public FieldSet fieldset;

	private PhotoFieldL photoField;
	@ViewInject(R.id.form_scrollview)
	private ScrollView scroll;
	private ArrayList<MenuBean> menuItem;
	private boolean containsDatamodify;
	protected JSONObject data;
	private JSONObject initSearchValues;
	protected boolean readOnly;


	/**
	 * Evaluates a tree of the form {"num1", "num2", "operation"}. Each operand is either a nested
	 * tree or a key looked up in opdata. A missing or non-numeric key counts as 0, and so does a
	 * tree missing any of the three keys or using an operation other than + - * /. For example,
	 * {"num1":"price","num2":"qty","operation":"*"} with price 2.5 and qty 4 gives 10.0. Division
	 * follows double rules, so dividing by 0 gives Infinity or NaN, not an exception.
	 */
	private double calculateDetail(JSONObject condition, JSONObject opdata) {
		double d = 0;
		if (condition.has("num1") && condition.has("num2")
				&& condition.has("operation")) {
			try {
				double num1;
				double num2;
				String operation;
				// A nested object is evaluated first, against the same opdata.
				if (condition.get("num1") instanceof JSONObject) {
					num1 = calculateDetail(condition.getJSONObject("num1"),
							opdata);
				} else {
					if (opdata.has(condition.getString("num1"))) {
						try {
							num1 = opdata.getDouble(condition.getString("num1"));
						} catch (NumberFormatException e) {
							num1 = 0;
							e.printStackTrace();
						} catch (JSONException e) {
							num1 = 0;
							e.printStackTrace();
						}
					} else {
						num1 = 0;
					}
				}
				if (condition.get("num2") instanceof JSONObject) {
					num2 = calculateDetail(condition.getJSONObject("num2"),
							opdata);
				} else {
					if (opdata.has(condition.getString("num2"))) {
						try {
							num2 = opdata.getDouble(condition.getString("num2"));
						} catch (NumberFormatException e) {
							num2 = 0;
							e.printStackTrace();
						} catch (JSONException e) {
							num2 = 0;
							e.printStackTrace();
						}
					} else {
						num2 = 0;
					}
				}
				operation = condition.getString("operation");
				if ("+".equals(operation)) {
					d = num1 + num2;
				} else if ("-".equals(operation)) {
					d = num1 - num2;
				} else if ("*".equals(operation)) {
					d = num1 * num2;
				} else if ("/".equals(operation)) {
					d = num1 / num2;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return d;
	}

	@Override
	public void onBackPressed() {
		if (readOnly) {
			finish();
		}
		// Closes any open photo-upload progress dialog so it does not stay over the confirm
		// dialog.
		if (photoField != null && photoField.progressDialog != null
				&& photoField.progressDialog.isShowing()) {
			photoField.progressDialog.dismiss();
		}
		beforeFinish();
	}

	/**
	 * Posting defers the scroll to a later pass of this thread's message queue, so it runs after
	 * work already queued, such as layout. The Handler binds to the calling thread's looper, so
	 * this must be called from the UI thread.
	 */
	public void scrollTo(final int y) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				scroll.scrollTo(0, y);
			}
		});
	}

	/**
	 * A read-only form closes at once. An editable form asks for confirmation first, and
	 * cancelling leaves the form open.
	 */
	private void beforeFinish() {
		if (readOnly) {
			finish();
			return;
		}
		new AlertDialog(this).builder()
				.setMsg(getString(R.string.back_pop_content))
				.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					}
				})
				.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				}).show();

	}

	private int taskTypeId;

	/**
	 * Builds the operations menu. The first four items are always added. The data-modify item is
	 * added only when containsDatamodify is set, and the edit item only when isAllowModifyForm is
	 * set.
	 */
	private void setSecondOperations() {
		menuItem = new ArrayList<>();
		// This Intent is shared by every audit click. putExtra overwrites the previous values, so
		// repeated clicks do not pile up extras.
		final Intent finalIntent = new Intent(this, FormActivity.class);
		MenuBean bean = new MenuBean();
		bean.setTitle(getString(R.string.audit));
		bean.setIconRes(R.mipmap.form_operation_complete_task);
		bean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
			@Override
			public void onItemClick() {
				CommonRequestParams requestParams = new CommonRequestParams(UrlUtil.getUrl("myTaskWF/fetchAuditCondition"));
				requestParams.addQueryStringParameter("taskId", taskTypeId + "");
				x.http().post(requestParams, new Callback.CommonCallback<String>() {
					@Override
					public void onSuccess(String s) {
						try {
							JSONObject jsonObject = new JSONObject(s);
							// Must run before the launch: it writes the server's options into the
							// cached myTaskWFMComplete fieldset that the next form reads.
							getTaskTypeData(jsonObject);
							finalIntent.putExtra("module", "myTaskWF");
							finalIntent.putExtra("viewId", "myTaskWFMComplete");
							finalIntent.putExtra(
									"submiturl",
									UrlUtil.getUrl("myTaskWF/completeTask"));
							finalIntent.putExtra("data", jsonObject.toString());
							// initSearchValues must be set before this item is used, because
							// toString() is called on it.
							finalIntent.putExtra("initSearchValues", initSearchValues.toString());
							finalIntent.putExtra("id", taskTypeId);
							finalIntent.putExtra("readOnly", false);
							startActivityForResult(finalIntent, 23);

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onError(Throwable throwable, boolean b) {

					}

					@Override
					public void onCancelled(Callback.CancelledException e) {

					}

					@Override
					public void onFinished() {

					}
				});

			}
		});
		menuItem.add(bean);

		// Items 2 and 3 open the same employee picker, which excludes the current employee. They
		// differ only in request code, 11 or 12, which tells the two results apart.
		MenuBean bean2 = new MenuBean();
		bean2.setTitle(getString(R.string.came));
		bean2.setIconRes(R.mipmap.form_operation_join_check_task);
		bean2.setOnItemClickListener(new MenuBean.OnItemClickListener() {
			@Override
			public void onItemClick() {
				Intent intent = Global.createIntent("employee",
						"employeeSelectList", SelectListActivity.class,
						FormActivity.this);
				if (intent == null)
					return;
				intent.putExtra("initSearchValues",
						"{\"isExcludeEmp\":true}");
				startActivityForResult(intent, 11);
			}
		});
		menuItem.add(bean2);
		MenuBean bean3 = new MenuBean();
		bean3.setTitle(getString(R.string.complaint));
		bean3.setIconRes(R.mipmap.form_operation_transfer_handle_task);
		bean3.setOnItemClickListener(new MenuBean.OnItemClickListener() {
			@Override
			public void onItemClick() {
				Intent intent = Global.createIntent("employee",
						"employeeSelectList", SelectListActivity.class,
						FormActivity.this);
				if (intent == null)
					return;
				intent.putExtra("initSearchValues",
						"{\"isExcludeEmp\":true}");
				startActivityForResult(intent, 12);
			}
		});
		menuItem.add(bean3);
		MenuBean bean4 = new MenuBean();
		bean4.setTitle(getString(R.string.claim_cancle));
		bean4.setIconRes(R.mipmap.form_operation_cancle_claim_task);
		bean4.setOnItemClickListener(new MenuBean.OnItemClickListener() {
			@Override
			public void onItemClick() {
				CommonRequestParams requestParams = new CommonRequestParams(UrlUtil.getUrl("myTaskWF/unClaimTasks"));
				requestParams.addQueryStringParameter("taskIds", taskTypeId + "");
				x.http().post(requestParams, new Callback.CommonCallback<String>() {
					@Override
					public void onSuccess(String s) {
						// The form closes only when the server accepts the unclaim. Failures leave
						// it open without a message.
						finish();
					}

					@Override
					public void onError(Throwable throwable, boolean b) {

					}

					@Override
					public void onCancelled(Callback.CancelledException e) {

					}

					@Override
					public void onFinished() {

					}
				});

			}
		});
		menuItem.add(bean4);

		if (containsDatamodify) {
			MenuBean bean5 = new MenuBean();
			bean5.setTitle(getString(R.string.claim_check));
			menuItem.add(bean5);
			bean5.setOnItemClickListener(new MenuBean.OnItemClickListener() {
				@Override
				public void onItemClick() {
					// Loads the record by objectId through the store for its module and opens that
					// module's MView with the first loaded row. If no store exists for the module,
					// nothing happens.
					if (data.has("module")) {
						try {
							final String moduleId = data.getJSONObject("module")
									.getString("moduleId");
							final BaseStore store = StoreUtil.getStore(Global
									.transformModule(moduleId));
							if (store == null) {
								return;
							}
							if (data.has("objectId")) {
								store.loadById(data.getInt("objectId") + "", new OnStoreLoadListener() {
									@Override
									public void onLoaded(boolean success) {
										if (success) {
											JSONObject object = new JSONObject();
											try {
												// If the store returned no rows, the view opens with
												// an empty object.
												object = store.datas
														.getJSONObject(0);
											} catch (JSONException e1) {
												e1.printStackTrace();
											}
											Intent intent = Global
													.createIntent(
															Global.transformModule(moduleId),
															Global.transformModule(moduleId)
																	+ "MView",
															FormActivity.class,
															FormActivity.this);
											if (intent == null)
												return;

											intent.putExtra("data",
													object.toString());
											startActivity(intent);
										}

									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}

		if (isAllowModifyForm) {
			MenuBean bean6 = new MenuBean();
			bean6.setTitle(getString(R.string.claim_update));
			bean6.setOnItemClickListener(new MenuBean.OnItemClickListener() {
				@Override
				public void onItemClick() {
					// Records that carry a module reference go through data-modify. The server
					// picks the mobile view, and the submission goes to dataModify/insert instead
					// of the module's own update.
					if (data.has("module")) {
						try {
							final String moduleId = data.getJSONObject("module")
									.getString("moduleId");
							CommonRequestParams requestParams = new CommonRequestParams(UrlUtil.getUrl("dataModify/getViewId"));
							requestParams.addQueryStringParameter("moduleId", moduleId);
							requestParams.addQueryStringParameter("clientType", "mobile");
							x.http().post(requestParams, new Callback.CommonCallback<String>() {
								@Override
								public void onSuccess(String s) {
									try {
										JSONObject jsonObject = new JSONObject(s);
										String viewId = jsonObject.getString("viewId");
										Intent intent = Global
												.createIntent(
														ModuleUtil
																.transformModule(moduleId),
														viewId
														,
														FormActivity.class,
														FormActivity.this);
										if (intent == null)
											return;

										Intent intent2 = Global.createIntent(
												"dataModify", "dataModifyMAdd",
												FormActivity.class,
												FormActivity.this);
										if (intent2 == null)
											return;
										intent.putExtra("submiturl",
												Global.BASEURL
														+ "dataModify/insert");
										intent.putExtra("isdatamodify", true);
										if (data.has("id")) {
											String dataModifyId = null;
											try {
												dataModifyId = data
														.getString("objectId");
												intent.putExtra("datamodifyid",
														dataModifyId);
											} catch (JSONException e1) {
												e1.printStackTrace();
											}

										}

										// Turns the stored conditions into form data. For a
										// selectListField whose label equals the condition's
										// fieldText, the value is stored as {id, name}; otherwise
										// it is stored as the plain currentValue. Every condition
										// is written again on each pass over the fieldset, so the
										// entry kept for a fieldName is the one written on the
										// last pass.
										if (data.has("conditions")) {
											String dataModifyString = data
													.getString("conditions");
											JSONArray dataModifyArray = new JSONArray(
													dataModifyString);
											JSONArray fieldsetArray = ((ViewModel) ((ModuleModel) ModuleUtil
													.getModuleMap()
													.get(ModuleUtil.transformModule(moduleId)))
													.getView()
													.get(viewId.toLowerCase()))
													.getFieldset();
											JSONObject modifyData = new JSONObject();
											for (int i = 0; i < fieldsetArray.length(); i++) {
												JSONObject fieldObject = fieldsetArray
														.getJSONObject(i);
												String xtype = fieldObject
														.getString("xtype");

												String label = "";
												if (xtype
														.equals("selectListField")) {
													label = fieldObject
															.getString("label");
												}
												for (int j = 0; j < dataModifyArray
														.length(); j++) {
													JSONObject dataModifyObject = dataModifyArray
															.getJSONObject(j);
													String fieldName = dataModifyObject
															.getString("fieldName");
													String fieldText = dataModifyObject
															.getString("fieldText");
													String currentValue = dataModifyObject
															.getString("currentValue");
													String currentText = dataModifyObject
															.getString("currentText");

													if (!ValueUtil.isEmpty(label)
															&& fieldText
															.equals(label)) {
														JSONObject data1 = new JSONObject();
														data1.put("id",
																currentValue);
														data1.put("name",
																currentText);
														modifyData.put(fieldName,
																data1);
													} else {
														modifyData.put(fieldName,
																currentValue);
													}
												}

											}
											intent.putExtra("data",
													modifyData.toString());
											intent.putExtra(
													"datamodifydata",
													modifyData
															.toString());
										}
										startActivity(intent);
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}

								@Override
								public void onError(Throwable throwable, boolean b) {

								}

								@Override
								public void onCancelled(Callback.CancelledException e) {

								}

								@Override
								public void onFinished() {

								}
							});

						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						// Records without a module reference are edited directly in the module's
						// MEdit view and submitted to module/update.
						Intent intent = Global.createIntent(module, module
										+ "MEdit", FormActivity.class,
								FormActivity.this);
						if (intent == null)
							return;
						intent.putExtra("data", data.toString());
						intent.putExtra("submiturl", Global.BASEURL + module + "/update");
						intent.putExtra("readOnly", false);
						startActivity(intent);
					}
				}
			});
			menuItem.add(bean6);

		}
	}


	private String module;
	private boolean isAllowModifyForm;

	/**
	 * Fills the option lists of the first two fields of the myTaskWFMComplete view. Index 0 is
	 * assumed to be the condition field and index 1 the rollback-task field. Each list starts with
	 * a blank entry at index 0. For example, condition [["a","A"],["b","B"]] becomes options
	 * [blank, {a,A}, {b,B}].
	 */
	private void getTaskTypeData(JSONObject jsonObject) {
		try {
			JSONArray conditionArray = jsonObject.getJSONArray("condition");
			JSONArray taskArray = jsonObject.getJSONArray("rollBackUserTasks");
			JSONArray conditionOptions = new JSONArray();
			JSONObject option = new JSONObject();//添加一个空
			option.put("text", "");//显示给用户，汉字
			option.put("value", "");//真实值
			conditionOptions.put(0, option);

			JSONArray taskOptions = new JSONArray();
			JSONObject taskOption = new JSONObject();//添加一个空
			taskOption.put("text", "");//显示给用户，汉字
			taskOption.put("value", "");//真实值
			taskOptions.put(0, taskOption);

			JSONArray fieldsetArray = (((ViewModel) ((ModuleModel) ModuleUtil
					.getModuleMap().get("myTaskWF")).getView()
					.get("myTaskWFMComplete".toLowerCase())).getFieldset());
			JSONObject conditionField = fieldsetArray.getJSONObject(0);
			JSONObject taskField = fieldsetArray.getJSONObject(1);
			if (conditionArray.length() > 0) {
				for (int i = 0; i < conditionArray.length(); i++) {
					JSONObject summeryItem = new JSONObject();
					JSONArray summeryOption = (JSONArray) conditionArray.get(i);
					// Rows that are not exactly [value, text] are skipped. Because later rows
					// still go to index i+1, JSONArray.put pads the skipped slot with null.
					if (2 == summeryOption.length()) {
						summeryItem.put("value", (String) summeryOption.get(0));
						summeryItem.put("text", (String) summeryOption.get(1));
						conditionOptions.put(i + 1, summeryItem);
					}
				}
			}
			conditionField.put("options", conditionOptions);
			// Links the condition field to the rollBackActivityId field, so choosing a condition
			// affects that field.
			JSONArray fieldFilters = new JSONArray();
			JSONObject fieldFilter = new JSONObject();
			fieldFilter.put("linkageField", "rollBackActivityId");
			fieldFilter.put("mode", "3");
			fieldFilter.put("value", "fixedRollBack" + "_" + "回退");
			fieldFilters.put(0, fieldFilter);
			conditionField.put("fieldFilters", fieldFilters);

			if (taskArray.length() > 0) {
				for (int i = 0; i < taskArray.length(); i++) {
					JSONObject summeryItem = new JSONObject();
					JSONArray summeryOption = (JSONArray) taskArray.get(i);
					if (2 == summeryOption.length()) {
						summeryItem.put("value", (String) summeryOption.get(0));
						summeryItem.put("text", (String) summeryOption.get(1));
						taskOptions.put(i + 1, summeryItem);
					}
				}
			}
			taskField.put("options", taskOptions);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Counts the user options that have at least one complete detail comparing false. Comparison
	 * stops at the first false detail. Options with no complete details, or that throw while being
	 * read, are not counted. Returns true only when every option was counted, so an empty array
	 * also returns true.
	 */
	public boolean hasUserOption(JSONArray dataModifyArray2, JSONObject curObject) {
		int falseSize = 0;
		for (int i = 0; i < dataModifyArray2.length(); i++) {
			try {
				JSONObject userOptionObject = dataModifyArray2.getJSONObject(i);
				String userOptionName = userOptionObject.getString("name");
				if (userOptionObject.has("userOptConditionDetail")) {
					JSONArray detailArray = userOptionObject.getJSONArray("userOptConditionDetail");
					for (int j = 0; j < detailArray.length(); j++) {
						JSONObject detailJsonObject = detailArray.getJSONObject(j);
						if (detailJsonObject.has("fieldName") && detailJsonObject.has("operator") && detailJsonObject.has("value") && detailJsonObject.has("dbType")) {
							String fieldName = detailJsonObject.getString("fieldName");
							String operator = detailJsonObject.getString("operator");
							String value = detailJsonObject.getString("value");
							String dbType = detailJsonObject.getString("dbType");
							Object fieldValue = ValueUtil.dateFromJSON(curObject, fieldName);
							boolean result = compare(operator, value, fieldValue, dbType, detailJsonObject);
							if (!result) {
								falseSize++;
								break;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (falseSize >= dataModifyArray2.length()) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Evaluates one condition detail against a field value. A non-empty emptyType overrides
	 * everything else: 1 means "field is empty", 2 means "field is not empty", and any other
	 * number gives false. A non-numeric emptyType throws NumberFormatException.
	 */
	protected boolean compare(String operator, String value, Object fieldValue, String dbType, JSONObject jsonObject) {
		String fieldType = "";
		if (jsonObject.has("emptyType")) {
			try {
				fieldType = jsonObject.getString("emptyType");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!ValueUtil.isEmpty(fieldType)) {
			switch (Integer.parseInt(fieldType)) {
				case 1:
					if (ValueUtil.isEmpty(fieldValue)) {
						return true;
					}
					return false;
				case 2:
					if (!ValueUtil.isEmpty(fieldValue)) {
						return true;
					}
					return false;
			}
			return false;
		}
		if (fieldValue instanceof JSONObject) {
			// "me" means the logged-in employee. For a single relation, the related record's id is
			// compared with Global.EMPLOYEE_ID.
			if (value.equals("me")) {
				try {
					Boolean isMulti = jsonObject.getBoolean("toMany");
					if (!isMulti) {
						long login = Global.EMPLOYEE_ID;
						return ValueUtil.evalExpression(Long.parseLong(((JSONObject) fieldValue).getString("id")), login, operator);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (fieldValue instanceof JSONArray) {
			if (value.equals("me")) {
				try {
					Boolean isMulti = jsonObject.getBoolean("toMany");
					if (isMulti) {
						long login = Global.EMPLOYEE_ID;
						List<String> keys = new ArrayList<String>();
						for (int i = 0; i < ((JSONArray) fieldValue).length(); i++) {
							String id = ((JSONArray) fieldValue).getJSONObject(i).getString("id");
							keys.add(id);
						}
						if (operator.equals("in") || operator.equals("==")) {
							for (int i = 0; i < keys.size(); i++) {
								if (keys.get(i).equals(value)) {
									return true;
								}
							}
						} else if (operator.equals("notin") || operator.equals("!=")) {
							int count = 0;
							for (int i = 0; i < keys.size(); i++) {
								if (!keys.get(i).equals(value)) {
									count++;
								}

							}
							if (count == keys.size()) {
								return true;
							}
						}
						return ValueUtil.evalExpression(Long.parseLong(((JSONObject) fieldValue).getString("id")), login, operator);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {//单select combox，string
			if (ValueUtil.isEmpty(fieldValue)) {
				return false;
			}

			// The stored field value is parsed with Global.UTCFORMAT and the condition value with
			// a local pattern, and the two times are compared in epoch milliseconds. A parse
			// failure gives false.
			if (dbType.equals("java.util.Date")) {//条件值是时间
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.CHINA);
				Date startDate;
				try {
					startDate = simpleDateFormat.parse(value);
					Date fieldDate = Global.UTCFORMAT.parse((String) fieldValue);
					return ValueUtil.evalExpression(fieldDate.getTime(), startDate.getTime(), operator);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				String[] valueStrings;
				// A comma-separated value is a list, and items are not trimmed. For example, with
				// "1,2,3" and field value 2, "in" is true and "notin" is false.
				if (value.contains(",")) {
					valueStrings = value.split(",");
				} else {
					valueStrings = new String[]{value};
				}
				if (operator.equals("in")) {
					for (int i = 0; i < valueStrings.length; i++) {
						if (valueStrings[i].equals(String.valueOf(fieldValue))) {
							return true;
						}
					}
				} else if (operator.equals("notin")) {
					// "notin" is true only when no list item equals the field value's string form.
					int count = 0;
					for (int i = 0; i < valueStrings.length; i++) {
						if (!valueStrings[i].equals(String.valueOf(fieldValue))) {
							count++;
						}

					}
					if (count == valueStrings.length) {
						return true;
					}
				} else {
					// Any other operator is a string comparison, and an empty condition value
					// always gives false.
					if (fieldValue == null || TextUtils.isEmpty(value))
						return false;
					return ValueUtil.compareString(fieldValue.toString(),
							value.toString(), operator);
				}
			}
		}
		return false;
	}

}
