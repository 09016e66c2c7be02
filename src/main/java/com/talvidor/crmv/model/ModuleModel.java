/*
 * Gathers what is known about one module: keyed JSON entries, fields, dictionary fields,
 * operations, views and menus, an optional drill-down module, and search-range settings. Each map
 * starts empty and non-null. The getters return the live maps, so callers can fill a module by
 * adding entries to them rather than through setters.
 */
package com.talvidor.crmv.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 模块模型
 */
public class ModuleModel  extends JsonModel{
	/**
	 * ID
	 */
	private String id;
	/**
	 * Keeps insertion order, as do dictFields, operation and menu. fields and view are plain
	 * HashMaps, so iterating them gives no set order.
	 */
	private Map<String, JSONArray> mohu = new LinkedHashMap<String, JSONArray>();
	// 字段
	private Map<String, JSONObject> fields = new HashMap<String, JSONObject>();
	// 字典字段
	private Map<String, JSONObject> dictFields = new LinkedHashMap<String, JSONObject>();
	// 操作
	private Map<String, OperationModel> operation = new LinkedHashMap<String, OperationModel>();
	// 视图
	private Map<String, ViewModel> view = new HashMap<String, ViewModel>();
	// 菜单
	private Map<String, MenuModel> menu = new LinkedHashMap<String, MenuModel>();
	/**
	 * 钻取模块
	 */
	private ModuleModel detailModule;

	/**
	 * Nothing here sets this field or the ones below automatically; they stay null, or false for
	 * isHistoryVerses, until their setters run.
	 */
	private String initConditions;
	private Object empUpperAndLowerFields;
	private String relEmpRangeSearchFieldName, empRangeFieldName;
	private boolean isHistoryVerses;
	/**
	 * Typed as Object here, unlike the boolean fields of the same names in MenuModel. Their
	 * getters return whatever was stored, whether a Boolean, another value or null.
	 */
	private Object isViewAllDeptData, onlySearchOwner, isExcludeEmp;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Map<String, JSONArray> getMohu() {
		return mohu;
	}

	/**
	 * Replaces the whole map, and every map setter here does the same. Passing null makes the
	 * matching getter return null instead of an empty map.
	 */
	public void setMohu(Map<String, JSONArray> mohu) {
		this.mohu = mohu;
	}

	public Map<String, JSONObject> getFields() {
		return fields;
	}

	public void setFields(Map<String, JSONObject> fields) {
		this.fields = fields;
	}

	public Map<String, OperationModel> getOperation() {
		return operation;
	}

	public void setOperation(Map<String, OperationModel> operation) {
		this.operation = operation;
	}

	public Map<String, ViewModel> getView() {
		return view;
	}

	public void setView(Map<String, ViewModel> view) {
		this.view = view;
	}

	public ModuleModel getDetailModule() {
		return detailModule;
	}

	/**
	 * Links another ModuleModel as this module's drill-down; the field is null until this setter
	 * is called.
	 */
	public void setDetailModule(ModuleModel detailModule) {
		this.detailModule = detailModule;
	}

	public Map<String, JSONObject> getDictFields() {
		return dictFields;
	}

	public void setDictFields(Map<String, JSONObject> dictFields) {
		this.dictFields = dictFields;
	}

	public void setMenu(Map<String, MenuModel> menu) {
		this.menu = menu;
	}

	public Map<String, MenuModel> getMenu() {
		return menu;
	}

	public void setInitConditions(String initConditions) {
		this.initConditions = initConditions;
	}

	public String getInitConditions() {
		return this.initConditions;
	}

	public void setIsExcludeEmp(Object isExcludeEmp) {
		this.isExcludeEmp = isExcludeEmp;
	}

	/**
	 * Returns the stored Object, so callers must cast or compare it themselves. It is null until
	 * setIsExcludeEmp runs.
	 */
	public Object isExcludeEmp() {
		return this.isExcludeEmp;
	}

	public void setIsViewAllDeptData(Object isViewAllDeptData) {
		this.isViewAllDeptData = isViewAllDeptData;
	}

	public Object isViewAllDeptData() {
		return this.isViewAllDeptData;
	}

	public void setOnlySearchOwner(Object onlySearchOwner) {
		this.onlySearchOwner = onlySearchOwner;
	}

	public Object isOnlySearchOwner() {
		return this.onlySearchOwner;
	}

	public void setEmpUpperAndLowerFields(Object empUpperAndLowerFields) {
		this.empUpperAndLowerFields = empUpperAndLowerFields;
	}

	public Object getEmpUpperAndLowerFields() {
		return this.empUpperAndLowerFields;
	}

	public void setRelEmpRangeSearchFieldName(String relEmpRangeSearchFieldName) {
		this.relEmpRangeSearchFieldName = relEmpRangeSearchFieldName;
	}

	public String getRelEmpRangeSearchFieldName() {
		return this.relEmpRangeSearchFieldName;
	}

	public void setEmpRangeFieldName(String empRangeFieldName) {
		this.empRangeFieldName = empRangeFieldName;
	}

	public String getEmpRangeFieldName() {
		return this.empRangeFieldName;
	}

	public boolean getIsHistoryVerses() {
		return this.isHistoryVerses;
	}

	public void setIsHistoryVerses(boolean isHistoryVerses) {
		this.isHistoryVerses = isHistoryVerses;
	}

}
