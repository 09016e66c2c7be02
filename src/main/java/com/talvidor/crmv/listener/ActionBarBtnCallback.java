/*
 * Receives a custom action button press with the record data, the button and its activity.
 */
package com.talvidor.crmv.listener;

import android.app.Activity;

import com.talvidor.crmv.model.ActionBarBtnModel;

import org.json.JSONObject;

/**
 * 自定义操作按钮的点击回调
 */
public interface ActionBarBtnCallback {

	void callback(JSONObject data, ActionBarBtnModel btn, Activity activity);
}
