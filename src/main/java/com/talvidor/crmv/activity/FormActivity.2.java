package com.talvidor.crmv.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.BaseField;
import com.talvidor.crmv.widget.BigatedField;
import com.talvidor.crmv.widget.CardField;
import com.talvidor.crmv.widget.CityField;
import com.talvidor.crmv.widget.DateField;
import com.talvidor.crmv.widget.DetailField;
import com.talvidor.crmv.widget.FieldSet;
import com.talvidor.crmv.widget.LocationField;
import com.talvidor.crmv.widget.MultiSelectField;
import com.talvidor.crmv.widget.NumField;
import com.talvidor.crmv.widget.PhotoFieldL;
import com.talvidor.crmv.widget.SelectField;
import com.talvidor.crmv.widget.SelectListField;
import com.talvidor.crmv.widget.SelectListMultiField;
import com.talvidor.crmv.widget.SelectListMultiTextField;
import com.talvidor.crmv.widget.SelectListTextField;
import com.talvidor.crmv.widget.SignField;
import com.talvidor.crmv.widget.SplitterField;
import com.talvidor.crmv.widget.TextField;
import com.talvidor.crmv.widget.ToggleField;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_form)
public class FormActivity extends AppCompatActivity implements
		PhotoFieldL.OnFinishedUploadListener, HttpCallbackListener,
		SignField.OnFinishedUploadListener,
		CardField.OnFinishedUploadListener {

	@ViewInject(R.id.form_fieldset)
	public FieldSet fieldset;// 字段容器对象

	/**
	 * City fields looked up by groupIndex when pairing a province with its city.
	 */
	private Map<String, BaseField> cityField;

	private LocationField isLocationField;
	/**
	 * Passed to every widget built in createField.
	 */
	protected boolean readOnly;// 是否只读模式

	private boolean isCard;
	private boolean hasDetail;
	/**
	 * 是否是转明细
	 */
	private boolean isTransDetail;
	private String module;
	private String viewId;
	protected JSONObject data;
	public boolean isAdd;

	/**
	 * 是否是在批量修改页面
	 */
	private boolean isManyEdit;

	private boolean isSubmitItemArray;


	/**
	 * Builds the widget for one field config. A missing or unreadable "xtype" falls back to a text
	 * field, and an unknown xtype returns null. Every match is on the lowercased xtype except
	 * provinceCityField, which must match in exact case.
	 */
	private BaseField createField(JSONObject obj) {
		BaseField result = null;
		String xtype = "textfield";
		if (obj.has("xtype")) {
			try {
				xtype = obj.getString("xtype");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		/**
		 * 文本框与隐藏域采用同一组件
		 */
		if ("textfield".equals(xtype.toLowerCase())
				|| "passwordfield".equals(xtype.toLowerCase())
				|| "emailfield".equals(xtype.toLowerCase())
				|| "phonefield".equals(xtype.toLowerCase())
				|| "hiddenfield".equals(xtype.toLowerCase())) {
			result = new TextField(this, obj, readOnly, isManyEdit);
			if (obj.has("regexType")) {
				try {
					int regexType = obj.getInt("regexType");
					result.setRegexType(regexType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// 是否掩码
			if (obj.has("isFillShield")) {
				try {
					result.setIsFillShield(obj
							.getBoolean("isFillShield"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (obj.has("isShield")) {
				try {
					result.setIsShield(obj.getBoolean("isShield"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if ("numberfield".equals(xtype.toLowerCase())) {
			// 数字输入框
			result = new NumField(this, obj, readOnly, isManyEdit);
			if (obj.has("formula")) {
				try {
					result.setFormula(obj.getJSONArray("formula"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (obj.has("regexType")) {
				try {
					int regexType = obj.getInt("regexType");
					result.setRegexType(regexType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// In transfer-to-detail mode the record's "num" caps every number field. This needs
			// data to be non-null.
			if (isTransDetail && data.has("num")) {
				double max;
				try {
					max = data.getDouble("num");
					((NumField) result).setMaxValue(max);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if ("selectfield".equals(xtype.toLowerCase())) {
			result = new SelectField(this, obj, readOnly, isManyEdit);
			if (obj.has("initHidden")) {
				// The key's presence alone hides the field, whatever its value.
				result.setVisibility(View.GONE);
				result.setIsSee(false);
			}
			if (obj.has("formula")) {
				try {
					result.setFormula(obj
							.getJSONArray("formula"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} else if ("timefield".equals(xtype.toLowerCase())
				|| "datefield".equals(xtype.toLowerCase())
				|| "datetimefield".equals(xtype.toLowerCase())) {
			result = new DateField(this, obj, readOnly, fieldset, isManyEdit);
			if (obj.has("range")) {
				try {
					result.setRange(obj.getJSONArray("range"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			try {
				result.setFieldName(obj.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if ("photopanel".equals(xtype.toLowerCase())) {
			// 照片
			result = new PhotoFieldL(this, obj, readOnly);
		} else if ("cardfield".equals(xtype.toLowerCase())) {
			// 名片扫描图片组件
			result = new CardField(this, obj, readOnly);
		} else if ("selectlistfield".equals(xtype.toLowerCase())
				|| "selectlisttreefield".equals(xtype.toLowerCase())) {
			result = new SelectListField(this, obj, readOnly, isManyEdit);
			if (obj.has("paramName")) {
				try {
					result
							.setParamName(obj.getString("paramName"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (obj.has("extraCondition")) {
				try {
					String extraCondition = obj
							.getString("extraCondition");
					((SelectListField) result).setExtraCondition(extraCondition);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if ("selectlisttreefield".equals(xtype.toLowerCase())) {
				((SelectListField) result).setIsTreeField(true);
			}
		} else if (("gridfield").equals(xtype.toLowerCase())
				|("grid").equals(xtype.toLowerCase())) {
			result = new DetailField(this, obj, readOnly, module);
			if (obj.has("formula")) {
				try {
					result.setFormula(obj
							.getJSONArray("formula"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if ("locationfield".equals(xtype.toLowerCase())) {
			// 位置感应
			result = new LocationField(this, obj, readOnly);
			// Only the last location field built is kept here.
			isLocationField = (LocationField) result;
		} else if ("multiselectfield".equals(xtype.toLowerCase())) {
			result = new MultiSelectField(this, obj, readOnly, isSubmitItemArray);
		} else if ("togglefield".equals(xtype.toLowerCase())) {
			result = new ToggleField(this, obj, readOnly);
		} else if ("textareafield".equals(xtype.toLowerCase())) {
			result = new TextField(this, obj, readOnly, isManyEdit);
		} else if ("textbigareafield".equals(xtype.toLowerCase())) {
			// 文本域
			result = new BigatedField(this, obj, readOnly);
		} else if ("signfield".equals(xtype.toLowerCase())) {
			// 手写签名组件
			result = new SignField(this, obj, readOnly);
		}else if("provinceCityField".equals(xtype)){
			//省市联动
			result= new CityField(this, obj, readOnly);
		} else if ("splitter".equals(xtype.toLowerCase())) {
			result = new SplitterField(this, obj, readOnly);
			if (obj.has("name")) {
				try {
					// A splitter shows its label as its value only when named "start".
					if (obj.getString("name").equals("start")) {
						if (obj.has("label")) {
							result.setValue(obj.getString("label"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if ("selectlisttextfield".equals(xtype.toLowerCase())) {
			result = new SelectListTextField(this, obj, readOnly);
		} else if ("selectlistmultifield".equals(xtype.toLowerCase())) {
			result = new SelectListMultiField(this, obj, readOnly);
		} else if ("selectlistmultitextfield".equals(xtype.toLowerCase())) {
			result = new SelectListMultiTextField(this, obj, readOnly);
		}

		// Callers must handle null for an unmatched xtype.
		return result;
	}

	/**
	 * Fills every field from one record. Select-list keys have the form "prefix.sub", and the
	 * value is read under the prefix.
	 */
	public void setValues(JSONObject obj) {
		for (String key : fieldset.fields.keySet()) {
			if (fieldset.fields.get(key) instanceof SelectListField && key.contains(".")) {
				JSONObject object=null;
				// In saleChanceFollow, customer and contact are read from the nested saleChance
				// object, not the top level. If either lookup throws, the field keeps its current
				// value.
				if("saleChanceFollow".equals(this.module) &&"saleChance".equals(key.split("\\.")[0]) ){
					if(!ValueUtil.isEmpty(ValueUtil.dateFromJSON(obj, key.split("\\.")[0])))
						fieldset.fields.get(key).setValue(ValueUtil.dateFromJSON(obj, key.split("\\.")[0]));
				}else if("saleChanceFollow".equals(this.module) &&"customer".equals(key.split("\\.")[0]) ){
					try {
						if(obj.has("saleChance") &&!ValueUtil.isEmpty(obj.getJSONObject("saleChance").getJSONObject("customer"))){
							object=obj.getJSONObject("saleChance").getJSONObject("customer");
							fieldset.fields.get(key).setValue(object);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else if("saleChanceFollow".equals(this.module) &&"contact".equals(key.split("\\.")[0]) ){
					try {
						if(obj.has("saleChance")){
							object=obj.getJSONObject("saleChance").getJSONObject("contact");
							fieldset.fields.get(key).setValue(object);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				BaseField baseField = fieldset.fields.get(key);
				boolean defaultval = ((SelectListField) baseField)
						.getDefaultFillVal();
				// For owner.name with both cover and default fill set, the current employee
				// replaces the record value and the rest of the loop is skipped. If
				// Global.EMPLOYEE lacks name or id, the exception is only logged and the normal
				// fill below still runs.
				if (baseField.isCoverRecordVal && defaultval && key.equals("owner.name")) {
					try {
						JSONObject objt = new JSONObject();
						objt.put("name", Global.EMPLOYEE.getString("name"));
						objt.put("id", Global.EMPLOYEE.getInt("id"));
						baseField.setValue(objt);
						linkedMethod("owner.name", baseField, objt);
						continue;
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				} else if (baseField.isCoverRecordVal) {
					// A cover field without the owner default is cleared and gets no record value
					// or linkage.
					baseField.setValue(null);
					continue;
				}
				
				if(!ValueUtil.isEmpty(ValueUtil.dateFromJSON(obj, key.split("\\.")[0])))
					fieldset.fields.get(key).setValue(ValueUtil.dateFromJSON(obj, key.split("\\.")[0]));
				
				// Add mode, either viewId ending in "madd" in any case or isAdd. This runs after
				// the record value is applied, so it can overwrite it with the current employee.
				// linkedMethod always gets "owner.name" here, whatever the key.
				if (viewId.toLowerCase().endsWith("MAdd".toLowerCase()) || isAdd) {
					try {
						String type = ((SelectListField) baseField).getMoudle();
						
						boolean val = ((SelectListField) baseField).getDefaultFillVal();
						if (null != type && type.equals("employee") && !val) {
							JSONObject objt = new JSONObject();
							objt.put("name", Global.EMPLOYEE.getString("name"));
							objt.put("id", Global.EMPLOYEE.getInt("id"));
							baseField.setValue(objt);
							linkedMethod("owner.name", baseField, objt);
						}
						// pullDetail names a detail tab to fill from this field's record object.
						if (baseField.getParams().has("pullDetail")) {
							String tabRef = baseField.getParams().getString("pullDetail");
			
							Object vt =  ValueUtil.dateFromJSON(obj,key.split("\\.")[0]);
							
							JSONObject r = new JSONObject();
							if(!ValueUtil.isEmpty(vt)){
								// The cast means a non-empty value must be a JSONObject; an empty
								// one sends an empty object to the detail tab.
								r = (JSONObject) vt;
							}
							setDetailData(tabRef,r);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				
				Object valt =  ValueUtil.dateFromJSON(obj,key.split("\\.")[0]);
				
				// With && binding tighter than ||, this reads (valt is a JSONObject) || object !=
				// null. An object picked up from the nested saleChance record wins over the
				// top-level value for linkedMethod.
				if(valt != null && valt instanceof JSONObject || object != null){
					if(object == null){
						object = (JSONObject) valt;
					}
					linkedMethod(key, baseField,object);
				}
			} else if(fieldset.fields.get(key) instanceof LocationField) {
				// Location and detail fields receive the whole record, not one key.
				fieldset.fields.get(key).setValue(obj);
			} else if(fieldset.fields.get(key) instanceof DetailField){
				fieldset.fields.get(key).setValue(obj);
			} else if (fieldset.fields.get(key) instanceof CityField) {
				// Province and city come from the "province" and "city" keys. The province list is
				// re-selected only when the value differs from the current province.
				String province = "";
				int value = 0;
				if (obj.has("province")){
					try {
						province = obj.getString("province");
						if(!ValueUtil.isEmpty(province)) {
							String[] array = ((CityField) fieldset.fields.get(key)).stringArray1;
							for (int i = 0; i < array.length; i++) {
								if (array[i].equals(province)) {
									if (!province.equals(((CityField) fieldset.fields.get(key)).getProvince())) {
										((CityField) fieldset.fields.get(key)).valueField.setSelection(i);
									}
									// value ends as the last matching province index, or 0 when
									// none matches.
									value = i;
								}
							}
						}
						String city = "";
						if (obj.has("city")){
							city = obj.getString("city");
							if(!ValueUtil.isEmpty(city)) {
								String[] cityArray = getCityArray(province);
								for (int i = 0; i < cityArray.length; i++) {
									if (cityArray[i].equals(city)) {
										((CityField) fieldset.fields.get(key)).setCitySelection(i);
										if (province.equals(((CityField) fieldset.fields.get(key)).getProvince())) {
											((CityField) fieldset.fields.get(key)).valueField.setSelection(value);
										}
									}
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Second pass for cities. The field's own key holds the province. The city comes
				// from any cityField entry sharing its groupIndex. A missing value turns into the
				// text "null" and matches no entry.
				if (obj.has(key)){
					province = String.valueOf(ValueUtil.dateFromJSON(obj,key));
					String[] array = ((CityField)fieldset.fields.get(key)).stringArray1;
					value = 0;
					for(int i=0;i<array.length;i++){
						if (array[i].equals(province)){
							if(!province.equals(((CityField) fieldset.fields.get(key)).getProvince())) {
								((CityField) fieldset.fields.get(key)).valueField.setSelection(i);
							}
							value=i;
						}
					}
					JSONObject param=fieldset.fields.get(key).getParams();
					if (param.has("groupIndex")){
						try {
							String groupIndex=param.get("groupIndex").toString();
							for (String cityKey: cityField.keySet()) {
								BaseField baseField=cityField.get(cityKey);
								if (baseField.getParams().has("groupIndex")&&baseField.getParams().get("groupIndex").toString().equals(groupIndex)){
									String v= String.valueOf(ValueUtil.dateFromJSON(obj,cityKey));
									if(!ValueUtil.isEmpty(v)){
										String[] cityArray=getCityArray(province);
										for (int i=0;i<cityArray.length;i++){
											if (cityArray[i].equals(v)){
												((CityField) fieldset.fields.get(key)).setCitySelection(i);
												if (province.equals(((CityField) fieldset.fields.get(key)).getProvince())){
													((CityField)fieldset.fields.get(key)).valueField.setSelection(value);}
											}

										}
									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}


			}else if(fieldset.fields.get(key) instanceof CardField){
			    // In card mode the value is read from the "card" key instead of the field's own
			    // key.
			    if(isCard){
			    	fieldset.fields.get(key).setValue(ValueUtil.dateFromJSON(obj, "card"));
				}else{
					fieldset.fields.get(key).setValue(ValueUtil.dateFromJSON(obj, key));
				}
			} else{
						BaseField baseField = fieldset.fields.get(key);
						// Cover fields take defValue first, then the current date for
						// isCurrentDate, and only then the record value.
						if (baseField.isCoverRecordVal) {
							JSONObject params = baseField.getParams();
							if (params.has("defValue")) {
								try {
									baseField.setValue(params.get("defValue"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else if (params.has("isCurrentDate")) {
								baseField.setValue(new Date());
							} else {
								fieldset.fields.get(key).setValue(
										ValueUtil.dateFromJSON(obj, key));
							}
						} else {
							fieldset.fields.get(key).setValue(ValueUtil.dateFromJSON(obj, key));
						}


				if (baseField instanceof NumField) {
					// isSelfMax 中列出的字段以自身的值作为最大值
					if(obj.has("isSelfMax")){
						try {
							JSONArray ary = obj.getJSONArray("isSelfMax");
							for(int i=0; i<ary.length(); i++){
								if(key.equals(ary.getString(i))) {
									// The own value is parsed as an int, so "12" works but "12.5"
									// throws NumberFormatException, which the JSONException
									// handler does not catch.
									String num = String.valueOf(ValueUtil.dateFromJSON(obj, key));
									((NumField) baseField).setMaxValue(Integer.parseInt(num));
									((NumField) baseField).setType(1);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
		     	  }
		       }
	    
			// This sits inside the field loop, so selectDetail runs once per field when hasDetail
			// is set.
			if(hasDetail){
				selectDetail();
			}
		}
	}

}
