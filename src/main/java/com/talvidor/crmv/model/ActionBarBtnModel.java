/*
 * Holds the settings of one action-bar button: the operation it runs, its label and icon resource,
 * an optional callback, and display flags for priority, always-show and hidden. The constructor
 * fixes the four core values. Every other field is filled in afterwards through setters. Code that
 * reads the module, view or mobile fields must therefore cope with null until they are set.
 */
package com.talvidor.crmv.model;

import com.talvidor.crmv.listener.ActionBarBtnCallback;

/**
 * ActionBar按钮模型
 */
public class ActionBarBtnModel {
	/**
	 * 所属模块
	 */
	private String module;
	/**
	 * 视图ID
	 */
	private String viewId;
	/**
	 * 实际执行的操作名称
	 */
	private String operation;
	/**
	 * 按钮显示文本
	 */
	private String text;
	/**
	 * 按钮显示图标
	 */
	private int res;
	/**
	 * 操作回调接口,只对移动端自定义操作按钮
	 */
	private ActionBarBtnCallback callback;
	/**
	 * 按钮的优先级：ActionItem.SHOW_AS_ACTION_ALWAYS(总是显示);
	 * 　　　　　　　　　ActionItem.SHOW_AS_ACTION_IF_ROOM(当且仅当有空间显示);
	 * 　　　　　　　　　ActionItem.SHOW_AS_ACTION_WITH_TEXT(显示文字)
	 */
	private int showAsAction = 0;
	/**
	 * 按钮是否始终显示
	 */
	private boolean showAways = false;
	/**
	 * 按钮是否为隐藏按钮
	 */
	private boolean isHidden = false;
	/**
	 * Both start as null, because the constructor never sets them; only setMobileModuleId and
	 * setMobileVw do.
	 */
	private String MobileModuleId,mobileVw;

	/**
	 * Takes only the operation, text, icon resource and callback, and the callback may be null.
	 * showAsAction stays 0 and both flags stay false until their setters are called.
	 */
	public ActionBarBtnModel(String operation, String text, int res,
			ActionBarBtnCallback callback) {
		super();
		this.operation = operation;
		this.text = text;
		this.res = res;
		this.callback = callback;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getRes() {
		return res;
	}

	public void setRes(int res) {
		this.res = res;
	}

	public ActionBarBtnCallback getCallback() {
		return callback;
	}

	public void setCallback(ActionBarBtnCallback callback) {
		this.callback = callback;
	}

	public int getShowAsAction() {
		return showAsAction;
	}

	public void setShowAsAction(int showAsAction) {
		this.showAsAction = showAsAction;
	}

	public boolean isShowAways() {
		return showAways;
	}

	public void setShowAways(boolean showAways) {
		this.showAways = showAways;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setIsHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	public String getMobileModuleId() {
		return MobileModuleId;
	}

	public void setMobileModuleId(String mobileModuleId) {
		MobileModuleId = mobileModuleId;
	}

	public String getMobileVw() {
		return mobileVw;
	}

	public void setMobileVw(String mobileVw) {
		this.mobileVw = mobileVw;
	}

}
