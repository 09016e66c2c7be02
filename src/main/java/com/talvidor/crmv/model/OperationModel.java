/*
 * Describes one operation a module offers, built from a JSON entry: its ID, text, type, submit
 * URL, target module and mobile view, confirmation text, field to update, conditions and several
 * behaviour flags. The constructor reads most values through JsonUtil and reads the user condition
 * array directly. module, iconCls and hasCondition are not read from JSON and stay null or false
 * until their setters are called.
 */
package com.talvidor.crmv.model;

import com.talvidor.crmv.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 操作模型
 */
public class OperationModel extends JsonModel implements Serializable {
	/**
	 * All of these except iconCls are filled by the constructor from JSON keys of the same names.
	 */
	private String id, text, optType, iconCls, mobileVw, moduleId , 
	confirmText, updateField, initConditions,  optRecords , submitUrl;
	/**
	 * 操作所属的模块
	 */
	private String module;
	/**
	 * hasCondition: 是否有自定义条件
	 */
	private boolean hasCondition,enableMobile, autodisabled, showWin,auto, isCustom;
	/**
	 * 操作的自定义条件
	 */
	private JSONArray userOptConditions = new JSONArray();
	
	/**
	 * hasCondition is not set here even when userOptConditions holds entries, so only callers keep
	 * the two in step. The params field inherited from JsonModel is also not set, so getParams
	 * returns null unless setParams is called.
	 */
	public OperationModel(JSONObject params) {
		this.id = JsonUtil.getString(params, "id");
		this.text = JsonUtil.getString(params, "text");
		this.enableMobile = JsonUtil.getBoolean(params, "enableMobile");
		this.optType = JsonUtil.getString(params, "optType");
		this.submitUrl = JsonUtil.getString(params, "submitUrl");
		this.moduleId = JsonUtil.getString(params, "moduleId");
		this.mobileVw = JsonUtil.getString(params, "mobileVw");
		this.confirmText = JsonUtil.getString(params, "confirmText");
		this.updateField = JsonUtil.getString(params, "updateField");
		this.initConditions = JsonUtil.getString(params, "initConditions");
		this.showWin = JsonUtil.getBoolean(params, "showWin");
		this.auto = JsonUtil.getBoolean(params, "auto");
		this.isCustom = JsonUtil.getBoolean(params, "isCustom");
		this.optRecords = JsonUtil.getString(params, "optRecords");
		this.autodisabled = JsonUtil.getBoolean(params, "autodisabled");
		// userOptConditions already holds an empty JSONArray, and getJSONArray throws
		// JSONException when the key is absent or not an array. The catch therefore keeps that
		// empty default instead of failing construction.
		try {
			this.userOptConditions = params.getJSONArray("userOptConditions");
		} catch (JSONException e) {

		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getModule() {
		return module;
	}

	/**
	 * module is separate from moduleId: moduleId comes from the JSON, while module is only ever
	 * set through this setter.
	 */
	public void setModule(String module) {
		this.module = module;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isHasCondition() {
		return hasCondition;
	}

	public void setHasCondition(boolean hasCondition) {
		this.hasCondition = hasCondition;
	}

	/**
	 * Returns the stored array itself, so changes made through it alter this operation's
	 * conditions.
	 */
	public JSONArray getUserOptConditions() {
		return userOptConditions;
	}

	public void setUserOptConditions(JSONArray userOptConditions) {
		this.userOptConditions = userOptConditions;
	}

	public boolean getEnableMobile() {
		return enableMobile;
	}

	public void setEnableMobile(boolean enableMobile) {
		this.enableMobile = enableMobile;
	}

	public String getOptType() {
		return optType;
	}

	public void setOptType(String optType) {
		this.optType = optType;
	}

	public String getIconCls() {
		return iconCls;
	}

	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}

	public String getMobileVw() {
		return mobileVw;
	}

	public void setMobileVw(String mobileVw) {
		this.mobileVw = mobileVw;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getSubmitUrl() {
		return submitUrl;
	}

	public void setSubmitUrl(String submitUrl) {
		this.submitUrl = submitUrl;
	}

	public String getConfirmText() {
		return confirmText;
	}

	public void setConfirmText(String confirmText) {
		this.confirmText = confirmText;
	}

	public String getUpdateField() {
		return updateField;
	}

	public void setUpdateField(String updateField) {
		this.updateField = updateField;
	}

	public String getInitConditions() {
		return initConditions;
	}

	public void setInitConditions(String initConditions) {
		this.initConditions = initConditions;
	}

	public String getOptRecords() {
		return optRecords;
	}

	public void setOptRecords(String optRecords) {
		this.optRecords = optRecords;
	}

	public boolean isAutodisabled() {
		return autodisabled;
	}

	public void setAutodisabled(boolean autodisabled) {
		this.autodisabled = autodisabled;
	}

	public boolean isCustom() {
		return isCustom;
	}

	public void setIsCustom(boolean isCustom) {
		this.isCustom = isCustom;
	}

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public boolean isShowWin() {
		return showWin;
	}

	public void setShowWin(boolean showWin) {
		this.showWin = showWin;
	}
}
