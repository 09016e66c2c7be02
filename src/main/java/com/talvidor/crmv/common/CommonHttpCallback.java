/*
 * Adapts xUtils string responses to the app's HttpCallbackListener. Each reply becomes either a
 * success carrying the parsed JSON or an error, and both are tagged with the resultCode given at
 * construction so one listener can tell several requests apart. A reply counts as success only
 * when its JSON has a true "success" field; otherwise a toast shows the server's message before
 * the listener's onError runs. An HTTP 401 transport failure can also send the user to
 * LoginActivity, guarded by the shared flag Global.isLoginFirst, while cancel and finish events
 * pass straight through.
 */
package com.talvidor.crmv.common;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.activity.LoginActivity;
import com.talvidor.crmv.listener.HttpCallbackListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.x;

public class CommonHttpCallback implements Callback.CommonCallback<String> {
    private final String TAG = "CommonHttpCallback";
    private HttpCallbackListener mHttpCallbackListener;
    private int resultCode;

    public CommonHttpCallback(HttpCallbackListener httpCallbackListener, int resultCode) {
        this.mHttpCallbackListener = httpCallbackListener;
        this.resultCode = resultCode;
    }

    /**
     * Static factory that does exactly what the constructor does.
     */
    public static CommonHttpCallback getCallback(HttpCallbackListener httpCallbackListener, int resultCode) {
        return new CommonHttpCallback(httpCallbackListener, resultCode);
    }

    @Override
    public void onSuccess(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // A missing or false "success" both count as failure; for example
            // {"success":false,"msg":"x"} toasts "x" and then calls onError with the raw text.
            if (json.has("success") && json.getBoolean("success")) {
                mHttpCallbackListener.onSuccess(json, resultCode, result);
            } else {
                // The first field found among msg, errors and errMsg supplies the toast text, and
                // a fixed fallback text is shown when none is present.
                if (json.has("msg")) {
                    Toast.makeText(x.app(), json.getString("msg"), Toast.LENGTH_SHORT).show();
                } else if (json.has("errors")) {
                    Toast.makeText(x.app(), json.get("errors").toString(), Toast.LENGTH_SHORT).show();
                } else if (json.has("errMsg")) {
                    Toast.makeText(x.app(), json.get("errMsg").toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(x.app(), "网络请求失败", Toast.LENGTH_SHORT).show();
                }
                mHttpCallbackListener.onError(resultCode, result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mHttpCallbackListener.onError(resultCode, result);
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        if (ex instanceof HttpException) {
            HttpException httpException = (HttpException) ex;
            int errorCode = httpException.getCode();
            // Redirects only while Global.isLoginFirst is true and then clears it, so further 401
            // replies skip the redirect while the flag stays false.
            if (errorCode == 401 && Global.isLoginFirst) {
                Global.showMessage("登录状态失效,请重新登录");
                // 用户未登陆则去登陆
                Intent intent = new Intent(x.app(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                x.app().startActivity(intent);
                Global.isLoginFirst = false;
            }
        } else {
            Log.d(TAG, "onError" + ex.getMessage());
        }
        // Every transport failure reaches the listener with an empty result string, after any
        // redirect.
        mHttpCallbackListener.onError(resultCode, "");
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        mHttpCallbackListener.onCancelled(cex);
    }

    @Override
    public void onFinished() {
        mHttpCallbackListener.onFinished();
    }
}
