/*
 * Application subclass that sets up app-wide services at process start. It initializes the map
 * SDK, xUtils, JPush with a custom notification icon, EaseUI chat and call receiving, external
 * storage folders, the saved service address and the crash handler, in that order. A static
 * instance lets other code reach the application after onCreate has run.
 */
package com.talvidor.crmv;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;
import com.talvidor.crmv.easeui.CallReceiver;
import com.talvidor.crmv.handler.CrashHandler;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.listener.QXConnectionListener;
import com.talvidor.crmv.util.UrlUtil;

import java.io.File;
import java.io.IOException;

import org.xutils.x;

public class WbwyApp extends MultiDexApplication {

	/**
	 * Assigned in onCreate; until then getInstance returns null.
	 */
	private static WbwyApp instance;
	private CallReceiver callReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		SDKInitializer.initialize(getApplicationContext());

		x.Ext.init(this);
		x.Ext.setDebug(false);

		JPushInterface.setDebugMode(true); // 设置开启日志,发布时请关闭日志
		JPushInterface.init(this); // 初始化 JPush

		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(
				this);
		builder.statusBarDrawable = R.drawable.jpush_notification_icon;
		// Builder id 1 binds this status bar icon to notifications that name that builder id.
		JPushInterface
				.setPushNotificationBuilder(
						1,
						builder);
		// 环信
		initEM(this);

		initDir();

		// A missing or empty setting keeps the default Global.BASEURL; otherwise all three holders
		// get the same address so every request uses one server.
		String BASEURL = Global.getSettingString("wbwy_service");
		if (BASEURL != null && !"".equals(BASEURL)) {
			Global.BASEURL = BASEURL;
			UrlUtil.serviceAddress = Global.BASEURL;
			UrlHelper.INSTANCE.setServiceAddress(BASEURL);
		}

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
	}

	/**
	 * QX监听器
	 */
	public static QXConnectionListener mQXConnectionListener;

	public void initEM(Context context) {
		EMOptions options = new EMOptions();
		// Invitations are not auto-accepted and the client does not log in by itself.
		options.setAcceptInvitationAlways(false);
		options.setAutoLogin(false);
		EaseUI.getInstance().init(context, options);

		EaseUI.getInstance().setUserProfileProvider(new EaseUI.EaseUserProfileProvider() {
			@Override
			public EaseUser getUser(String username) {
				return Global.USER.get(username);
			}
		});

		// 初始化
		if (EaseUI.getInstance().init(context, options)) {
			IntentFilter callFilter = new IntentFilter(EMClient.getInstance().callManager().getIncomingCallBroadcastAction());
			// Reuses an existing receiver object if initEM is called again.
			if(callReceiver == null){
				callReceiver = new CallReceiver();
			}

			//注册通话广播接收者
			context.registerReceiver(callReceiver, callFilter);
		}

		// Detaches a stored listener from the chat client; the static field itself keeps its
		// value.
		if (mQXConnectionListener != null) {
			EMClient.getInstance().removeConnectionListener(mQXConnectionListener);
		}
	}

	/**
	 * 初始化目录
	 */
	private void initDir() {
		File file, file2, file3, file4;

		try {
			// If resolving the canonical path throws, the catch below lets startup continue
			// without Global.ROOTDIRETORY being set.
			String rootdiretory = Environment.getExternalStorageDirectory().getCanonicalFile().getPath();
			Global.ROOTDIRETORY = rootdiretory;
			file = new File(rootdiretory + "/crmv");
			Log.e("dir",rootdiretory);
			// mkdir makes one level only, so the crmv root is created before its DOWNLOADS,
			// .SOUNDS and IMAGES children.
			if (!file.exists()) {
				file.mkdir();
			}

			file2 = new File(rootdiretory + "/crmv/DOWNLOADS");
			if (!file2.exists()) {
				file2.mkdir();
			}

			file3 = new File(rootdiretory + "/crmv/.SOUNDS");
			if (!file3.exists()) {
				file3.mkdir();
			}

			file4 = new File(rootdiretory + "/crmv/IMAGES");
			if (!file4.exists()) {
				file4.mkdir();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static WbwyApp getInstance() {
		return instance;
	}

}
