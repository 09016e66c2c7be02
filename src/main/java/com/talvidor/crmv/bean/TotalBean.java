/*
 * Holds one summary entry: a title, a count and a module id, which TotalGridAdapter uses to build
 * a cell label and pick its icon. It also keeps view ids, rule strings, initial values, extra
 * params and operation ids, stored as plain strings or a JSONArray.
 */
package com.talvidor.crmv.bean;

import org.json.JSONArray;

public class TotalBean {
	private String title;//标题
	/**
	 * Defaults to 0, so an unset count shows as "(0)" in the grid label.
	 */
	private int num;//数量
	/**
	 * TotalGridAdapter calls toLowerCase on this, so it must be set before a bean reaches the
	 * grid.
	 */
	private String moduleId;//模块id
	private String operationId;//右上角的按钮
	/**
	 * Not initialised, so getOperationIds returns null until setOperationIds is called.
	 */
	private JSONArray operationIds;//新建按钮集合
	private String initValues;//新建初始值
	private String extraParams;// 跳转参数extraParams

	private String listViewId;//查看数字跳转到
	private String mobileViewId;//查看数字跳转到
	private String childPerigonViewId;//查看数字跳转到



	private String rule;//新建按钮的隐藏规则

	private String btnDisabledRule;


	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}

	public String getModuleId() {
		return moduleId;
	}
	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}
	public void setInitValues(String initValues) {
		this.initValues = initValues;
	}
	public String getInitValues() {
		return initValues;
	}
	public void setExtraParams(String extraParams) {
		this.extraParams = extraParams;
	}
	public String getExtraParams() {
		return extraParams;
	}
	public void setRule(String rule) {
		this.rule = rule;
	}
	public String getRule() {
		return rule;
	}

	public String getListViewId() {
		return listViewId;
	}

	public void setListViewId(String listViewId) {
		this.listViewId = listViewId;
	}

	public String getMobileViewId() {
		return mobileViewId;
	}

	public void setMobileViewId(String mobileViewId) {
		this.mobileViewId = mobileViewId;
	}

	public String getChildPerigonViewId() {
		return childPerigonViewId;
	}

	public void setChildPerigonViewId(String childPerigonViewId) {
		this.childPerigonViewId = childPerigonViewId;
	}

	public JSONArray getOperationIds() {
		return operationIds;
	}

	public void setOperationIds(JSONArray operationIds) {
		this.operationIds = operationIds;
	}

	public String getBtnDisabledRule() {
		return btnDisabledRule;
	}

	public void setBtnDisabledRule(String btnDisabledRule) {
		this.btnDisabledRule = btnDisabledRule;
	}
}
