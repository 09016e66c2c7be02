/*
 * Handles launch-screen messages on the main looper: message 1 opens the login screen and closes
 * the launch screen, and any other what value is ignored.
 */
package com.talvidor.crmv.handler;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talvidor.crmv.activity.LaunchActivity;
import com.talvidor.crmv.activity.LoginActivity;

import java.lang.ref.WeakReference;

/**
 * 启动页消息：1 表示未能自动登录，打开登录页并关闭启动页
 */
public class LaunchActivityHandler extends Handler {

	private WeakReference<LaunchActivity> mActivity;

	public LaunchActivityHandler(LaunchActivity activity) {
		super(Looper.getMainLooper());
		mActivity = new WeakReference<>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		// The weak reference lets the activity be collected while messages wait; a collected or
		// finishing activity makes the message a no-op.
		LaunchActivity activity = mActivity.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (msg.what == 1) {
			activity.startActivity(new Intent(activity, LoginActivity.class));
			activity.finish();
		}
	}
}
