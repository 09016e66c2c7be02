/*
 * Lazily created singleton that sends GET requests with each map entry as a query parameter and
 * passes either the response body or a bare failure to XCallBack. Cancellation and finish are not
 * passed on.
 */
package com.talvidor.crmv.util;

import com.talvidor.crmv.common.CommonRequestParams;

import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.x;

/**
 * xUtils GET 请求的简单封装
 */
public class Xutils {

    private static Xutils instance;

    private Xutils() {
    }

    /**
     * synchronized keeps two threads from creating separate instances on first use.
     */
    public static synchronized Xutils getInstance() {
        if (instance == null) {
            instance = new Xutils();
        }
        return instance;
    }

    public void get(String url, Map<String, String> params, final XCallBack callback) {
        CommonRequestParams requestParams = new CommonRequestParams(url);
        // A null map sends the bare URL.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestParams.addQueryStringParameter(entry.getKey(), entry.getValue());
            }
        }
        x.http().get(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onResponse(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The exception is only printed; the caller learns that the request failed but not
                // why.
                ex.printStackTrace();
                callback.onError();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    public interface XCallBack {

        void onResponse(String result);

        void onError();
    }
}
