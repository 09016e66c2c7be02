/*
 * Sends the user to the login screen when the chat connection drops because the account was
 * removed or logged in on another device; any other disconnect code is ignored.
 */
package com.talvidor.crmv.listener;

import android.content.Context;
import android.content.Intent;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.talvidor.crmv.activity.LoginActivity;

/**
 * 环信连接监听：帐号被移除或在其他设备登录时回到登录页
 */
public class QXConnectionListener implements EMConnectionListener {

	private Context context;

	public QXConnectionListener(Context context) {
		// Only the application context is held, so no screen is kept alive; this is why the intent
		// needs FLAG_ACTIVITY_NEW_TASK.
		this.context = context.getApplicationContext();
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected(int error) {
		String text;
		if (error == EMError.USER_REMOVED) {
			text = "帐号已被移除，请重新登录";
		} else if (error == EMError.USER_LOGIN_ANOTHER_DEVICE) {
			text = "帐号已在其他设备登录，请重新登录";
		} else {
			return;
		}
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra("errortext", text);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
}
