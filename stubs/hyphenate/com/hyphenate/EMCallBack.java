/*
 * Stand-in for the Hyphenate chat SDK's EMCallBack: the outcome of an asynchronous call such as
 * EMClient.login.
 */
package com.hyphenate;

public interface EMCallBack {

    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
