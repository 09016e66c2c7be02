/*
 * Wraps one menu entry from JSON: its ID, title, employee-range and ownership flags, rule, mobile
 * view settings, permission operation IDs and dictionary fields. The constructor copies scalar
 * values through JsonUtil and takes the two arrays straight from the JSONObject. After
 * construction every value can be read or replaced through getters and setters.
 */
package com.talvidor.crmv.model;

import com.talvidor.crmv.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能菜单模型
 */
public class MenuModel extends JsonModel {
	/**
	 * initConditions is not among the keys the constructor reads, so it stays null until
	 * setInitConditions runs. The other four are filled from JSON keys of the same names.
	 */
	private String initConditions,
	empUpperAndLowerFields , relEmpRangeSearchFieldName , empRangeFieldName, fixedParams;

	/**
	 * 菜单ID
	 */
	private int id;
	/**
	 * 菜单名
	 */
	private String title;

	/**
	 * 是否过滤员工模块
	 */
	private boolean isExcludeEmp;
	
	/**
	 * Both are filled from boolean keys of the same names in the menu JSON.
	 */
	private boolean isViewAllDeptData,onlySearchOwner;

	/**
	 * 规则
	 */
	private String rule;

	private String mobileViewId, mobileViewView;
	/**
	 * 权限OPTID
	 */
	private JSONArray operationIds = new JSONArray();
	/**
	 * Also starts empty. The constructor fills it from the JSON key dictFields, which is spelled
	 * differently from the field.
	 */
	private JSONArray dicFields = new JSONArray();
	
	private String perigonView;

	/**
	 * Runs after the field initializers, so operationIds and dicFields already hold empty arrays
	 * by the time the array reads below execute.
	 */
	public MenuModel(JSONObject menuJson) {
		this.id = JsonUtil.getInt(menuJson, "id");
		this.title = JsonUtil.getString(menuJson, "title");
		this.isExcludeEmp = JsonUtil.getBoolean(menuJson, "isExcludeEmp");
		this.isViewAllDeptData = JsonUtil.getBoolean(menuJson, "isViewAllDeptData");
		this.onlySearchOwner = JsonUtil.getBoolean(menuJson, "onlySearchOwner");
		this.empUpperAndLowerFields = JsonUtil.getString(menuJson, "empUpperAndLowerFields");
		this.relEmpRangeSearchFieldName = JsonUtil.getString(menuJson, "relEmpRangeSearchFieldName");
		this.empRangeFieldName = JsonUtil.getString(menuJson, "empRangeFieldName");
		this.fixedParams = JsonUtil.getString(menuJson, "fixedParams");
		this.rule = JsonUtil.getString(menuJson, "rule");
		this.mobileViewId = JsonUtil.getString(menuJson, "mobileViewId");
		this.mobileViewView = JsonUtil.getString(menuJson, "mobileViewView");
		this.perigonView = JsonUtil.getString(menuJson, "perigonView");
		try {
			// Each array is read in its own try, so a missing or non-array key leaves only that
			// array at its empty default.
			this.operationIds = menuJson.getJSONArray("operationIds");
		} catch (JSONException e) {

		}
		try {
			// org.json's getJSONArray throws JSONException when dictFields is absent or holds a
			// non-array value. In that case dicFields stays empty and construction still
			// completes.
			this.dicFields = menuJson.getJSONArray("dictFields");
		} catch (JSONException e) {

		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isExcludeEmp() {
		return isExcludeEmp;
	}

	public void setIsExcludeEmp(boolean isExcludeEmp) {
		this.isExcludeEmp = isExcludeEmp;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	public String getMobileViewId() {
		return mobileViewId;
	}

	public void setMobileViewId(String mobileViewId) {
		this.mobileViewId = mobileViewId;
	}

	public String getMobileViewView() {
		return mobileViewView;
	}

	public void setMobileViewView(String mobileViewView) {
		this.mobileViewView = mobileViewView;
	}

	/**
	 * Returns the stored array itself, so changes the caller makes to it show up in this menu.
	 */
	public JSONArray getOperationIds() {
		return operationIds;
	}

	public void setOperationIds(JSONArray operationIds) {
		this.operationIds = operationIds;
	}

	public JSONArray getDicFields() {
		return dicFields;
	}

	/**
	 * This setter pairs with getDicFields; there is no getDictFields method.
	 */
	public void setDictFields(JSONArray dicFields) {
		this.dicFields = dicFields;
	}

	public String getPerigonView() {
		return perigonView;
	}

	public void setPerigonView(String perigonView) {
		this.perigonView = perigonView;
	}

	public String getInitConditions() {
		return initConditions;
	}

	public void setInitConditions(String initConditions) {
		this.initConditions = initConditions;
	}

	/**
	 * Named with get rather than is, unlike isOnlySearchOwner and isExcludeEmp.
	 */
	public boolean getIsViewAllDeptData() {
		return isViewAllDeptData;
	}

	public void setIsViewAllDeptData(boolean isViewAllDeptData) {
		this.isViewAllDeptData = isViewAllDeptData;
	}

	public boolean isOnlySearchOwner() {
		return onlySearchOwner;
	}

	public void setOnlySearchOwner(boolean onlySearchOwner) {
		this.onlySearchOwner = onlySearchOwner;
	}

	public String getEmpUpperAndLowerFields() {
		return empUpperAndLowerFields;
	}

	public void setEmpUpperAndLowerFields(String empUpperAndLowerFields) {
		this.empUpperAndLowerFields = empUpperAndLowerFields;
	}

	public void setRelEmpRangeSearchFieldName(String relEmpRangeSearchFieldName) {
		this.relEmpRangeSearchFieldName = relEmpRangeSearchFieldName;
	}

	public String getRelEmpRangeSearchFieldName() {
		return relEmpRangeSearchFieldName;
	}

	public void setEmpRangeFieldName(String empRangeFieldName) {
		this.empRangeFieldName = empRangeFieldName;
	}

	public String getEmpRangeFieldName() {
		return empRangeFieldName;
	}

	public String getFixedParams() {
		return fixedParams;
	}

	public void setFixedParams(String fixedParams) {
		this.fixedParams = fixedParams;
	}

}
