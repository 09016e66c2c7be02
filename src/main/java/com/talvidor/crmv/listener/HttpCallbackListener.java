/*
 * Result hooks for one network request, told apart by requestCode: success with parsed JSON, error
 * text, cancellation and a finish call.
 */
package com.talvidor.crmv.listener;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 网络请求回调（由 CommonHttpCallback 调用）
 */
public interface HttpCallbackListener {

	/**
	 * 服务器返回 success 为 true
	 */
	void onSuccess(JSONObject json, int requestCode, String result);

	void onError(int requestCode, String result);

	void onCancelled(Callback.CancelledException cex);

	void onFinished();
}
