/*
 * Base class that gives subclasses a shared JSONObject of parameters, null until setParams is
 * called.
 */
package com.talvidor.crmv.model;

import org.json.JSONObject;

/**
 * JSON模型节点
 */
public class JsonModel {
	/**
	 * 参数
	 */
	protected JSONObject params;

	public JSONObject getParams() {
		return params;
	}

	public void setParams(JSONObject params) {
		this.params = params;
	}
	
	
}
