package com.talvidor.crmv.listener;

import org.json.JSONObject;

/**
 * 遍历 JSONArray，返回 true 时停止
 */
public interface OnJSONArrayEachListener {

	boolean onEach(JSONObject item, int index);
}
