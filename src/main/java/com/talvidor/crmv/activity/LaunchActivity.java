/*
 * Entry screen that decides how to sign in and then opens MainActivity. A deep link URI carrying
 * userId, account and password is forwarded as extras to another package's launch intent, and this
 * activity ends. Otherwise the same keys are read from the intent extras. After a one-second delay
 * it sets the screen and device globals, then logs in either with the passed userId and account or
 * with credentials stored in settings, both through the "login" URL. The reply arrives in
 * onSuccess or onError with type 0. Success fills many Global fields, signs into the chat client
 * (EMClient), loads menus and starts MainActivity, while the failure paths here post message 1 to
 * LaunchActivityHandler.
 */
package com.talvidor.crmv.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.WbwyApp;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.handler.LaunchActivityHandler;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.QXConnectionListener;
import com.talvidor.crmv.store.AddressBookStore;
import com.talvidor.crmv.util.Des;
import com.talvidor.crmv.util.ExitAppUtils;
import com.talvidor.crmv.util.InitCustom;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.NetworkUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.x;
import org.yephone.YephoneDevice;

public class LaunchActivity extends Activity implements HttpCallbackListener {

	/**
	 * Set in onCreate before the delayed task is posted, and that task is the only place a login
	 * starts, so onError finds it set.
	 */
	private Handler handler;

	/**
	 * Filled from intent extras by dealOutSideApp. An empty userId selects login with stored
	 * credentials.
	 */
	private String userId;
	private String account;
	private String password;
	/**
	 * Set by onSuccess when the login reply carries fileUrl. initMainViewData then skips the
	 * config request.
	 */
	private boolean hasFileUrl = false;
	/**
	 * Becomes true after dealUriOut forwarded the deep link. onCreate then finishes at once.
	 */
	private boolean startApp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dealUriOut();
		if(startApp) {
			finish();
			return;
		}
		dealOutSideApp();
		// When the activity was only brought to the front of an existing task, this instance ends
		// before any layout or login work.
		if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
			finish();
			return;
		}
		setContentView(R.layout.activity_launch);
		ExitAppUtils.getInstance().addActivity(this);
		Global.initSystemBar(this);
		handler = new LaunchActivityHandler(LaunchActivity.this);
		// After one second on the main thread, this runs SDK and custom setup, then login. A login
		// method that returns true has a request in flight, and its callback continues the flow.
		// False falls through to message 1.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!YephoneDevice.isinitSdk()) {
					YephoneDevice.initSdk(LaunchActivity.this);
				}
				InitCustom.initOperationCustom();
				InitCustom.initViewCustom();
				init();
				if(ValueUtil.isEmpty(userId)) {
					if (login())
						return;
				} else {
					// isOutLogin is set before outlogin runs, even if the network check then
					// fails.
					Global.isOutLogin = true;
					if(outlogin())
						return;
				}

				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}, 1000);
	}

	/**
	 * Logs in with the extras passed in. Returns false without network (after showing a message)
	 * or if building or posting the request throws. Needs init to have set MAC_ADDRESS and
	 * PHONE_MODEL first.
	 */
	private boolean outlogin(){
		if(!NetworkUtil.isNetworkConnected(this)){
			Global.showMessage(getString(R.string.nonetwork));
			return false;
		}
		try {
			CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("login"));
			params.addQueryStringParameter("userId", userId);
			params.addQueryStringParameter("account", account);
			params.addBodyParameter("password", password);

			// Same parameters as stored-credential mode 1. The reply is handled under callback
			// type 0.
			params.addQueryStringParameter("loginKind", "2");
			//手机自行标识
			params.addQueryStringParameter("clentType", "android");


			params.addQueryStringParameter("macAddress", Global.MAC_ADDRESS);
			params.addQueryStringParameter("phoneModel", Global.PHONE_MODEL);

			x.http().post(params, CommonHttpCallback.getCallback(LaunchActivity.this, 0));

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Only intents with a data URI act here. Query parameters missing from the URI become null
	 * extras. The "code" parameter is read but its value is not used.
	 */
	private void dealUriOut(){
		Intent intent = getIntent();
		if(intent!=null) {
			Uri data = intent.getData();
			if(data==null){
				return;
			}
			String userId = data.getQueryParameter("userId");
			String account = data.getQueryParameter("account");
			String password = data.getQueryParameter("password");
			data.getQueryParameter("code");
			PackageManager manager = this.getPackageManager();
			// If the package is not installed, only a toast shows and startApp stays false, so
			// onCreate continues with the normal flow.
			if(checkPackInfo("com.talvidor.crmv")) {
				Intent localIntent = manager.getLaunchIntentForPackage("com.talvidor.crmv");
				localIntent.putExtra("userId", userId);
				localIntent.putExtra("account", account);
				localIntent.putExtra("password", password);
				startActivity(localIntent);
				startApp = true;
			}else {
				Toast.makeText(this, "没有安装CRM", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Returns true only when getPackageInfo succeeds. A not-found name is logged and reported as
	 * false.
	 */
	private boolean checkPackInfo(String packname) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(packname, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	private void dealOutSideApp(){
		Intent intent = getIntent();
		if(intent!=null) {
			userId = intent.getStringExtra("userId");
			account = intent.getStringExtra("account");
			password = intent.getStringExtra("password");
		}
	}

	private void init() {
		// 获取分辨率
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (dm != null) {
			Global.PHONE_WIDTH = dm.widthPixels;
			Global.PHONE_HEIGHT = dm.heightPixels;
		} else {
			Global.PHONE_WIDTH = 600;
			Global.PHONE_HEIGHT = 800;
		}
		// The value from getUUID, not a hardware address, is what gets sent as macAddress.
		Global.MAC_ADDRESS = getUUID();
		Global.PHONE_MODEL = Build.MODEL;
	}

	private String getUUID(){
		final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice;
		final String androidId;
		try {
			tmDevice = "" + tm.getDeviceId();
		} catch (SecurityException e) {
			// Without READ_PHONE_STATE there is no device id; the UUID is built as for a phone that reports none.
			tmDevice = "null";
		}
		androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Each 32-bit hash code is widened to a long with sign extension. For example, an
		// androidId hash of -1 makes the text start "ffffffff-ffff-ffff", and a hash of 1 makes it
		// start "00000000-0000-0001".
		UUID deviceUuid = new UUID(androidId.hashCode(), tmDevice.hashCode());
		return deviceUuid.toString();
	}


	/**
	 * The stored mode in setting wbwy_currentpage picks the credentials. Mode 0 uses an email and
	 * password, mode 1 uses userId, account and a second password, and any other value returns
	 * false. Each stored value passes through Des.deCrypto first.
	 */
	private boolean login() {
		if(!NetworkUtil.isNetworkConnected(this)){
			Global.showMessage(getString(R.string.nonetwork));
			return false;
		}
		try {

			int type = Global.getSettingInt("wbwy_currentpage");

			if (0 == type) {
				String username = Des.deCrypto(Global.getSettingString("wbwy_username"), "talvidor");
				String password = Des.deCrypto(Global.getSettingString("wbwy_password"), "talvidor");
				// An empty decrypted username or password skips the request, so onCreate posts
				// message 1.
				if ("".equals(username) || "".equals(password)) {
					return false;
				}

				CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("login"));
				params.addQueryStringParameter("email", username);
				params.addBodyParameter("password", password);

				params.addQueryStringParameter("loginKind", "2");
				//手机自行标识
				params.addQueryStringParameter("clentType", "android");

				params.addQueryStringParameter("macAddress", Global.MAC_ADDRESS);
				params.addQueryStringParameter("phoneModel", Global.PHONE_MODEL);

				x.http().post(params, CommonHttpCallback.getCallback(LaunchActivity.this, 0));
				return true;
			}
			if (1 == type) {
				String userId = Des.deCrypto(Global.getSettingString("wbwy_userid"), "talvidor");
				String account = Des.deCrypto(Global.getSettingString("wbwy_account"), "talvidor");
				String password = Des.deCrypto(Global.getSettingString("wbwy_password2"), "talvidor");

				CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("login"));
				params.addQueryStringParameter("userId", userId);
				params.addQueryStringParameter("account", account);
				params.addBodyParameter("password", password);

				params.addQueryStringParameter("loginKind", "2");
				//手机自行标识
				params.addQueryStringParameter("clentType", "android");

				params.addQueryStringParameter("macAddress", Global.MAC_ADDRESS);
				params.addQueryStringParameter("phoneModel", Global.PHONE_MODEL);

				x.http().post(params, CommonHttpCallback.getCallback(LaunchActivity.this, 0));
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onSuccess(JSONObject jsonObject, int type, String error) {
		// Only callback type 0, used by both login requests, is handled. Other types are ignored.
		if (type == 0) {
			try {
				if (jsonObject.getJSONObject("data").has("fileUrl")) {
					hasFileUrl = true;
					JSONObject tmpsd = jsonObject.getJSONObject("data")
							.getJSONObject("fileUrl");
					String urlv = tmpsd.getString("HTTP_FILE_URL");
					String localUrl = tmpsd.getString("LOCAL_HTTP_FILE_URL");
					if (!ValueUtil.isEmpty(localUrl)) {
						if (!localUrl.startsWith("http://") && !localUrl.startsWith("https://")) {
							localUrl = "http://" + localUrl;
						}
						if (!localUrl.endsWith("/")) {
							localUrl = localUrl + "/";
						}
						if (localUrl.contains(Global.BASEURL)) {
							Global.FILEURL = localUrl;
						} else {
							Global.FILEURL = urlv;
							if (!Global.FILEURL.endsWith("/")) {
								Global.FILEURL = Global.FILEURL + "/";
							}
						}
					} else {
						Global.FILEURL = urlv;
						if (!Global.FILEURL.endsWith("/")) {
							Global.FILEURL = Global.FILEURL + "/";
						}
					}
				}
				// getString throws JSONException when qxuid or qxpwd is missing. The catch below
				// then routes the failure to onError, before the later fields are set.
				loginEM(jsonObject.getJSONObject("data").getString("qxuid"),
						jsonObject.getJSONObject("data").getString("qxpwd"));
				// initMainViewData ends by calling toMain, which starts MainActivity and finishes
				// this activity. Both calls return immediately, so the assignments below still run
				// in this call. A JSONException after this point reaches onError after
				// MainActivity has already been started.
				initMainViewData();
				JSONObject jsonData = jsonObject.getJSONObject("data");
				String jpushId = jsonData.getString("jpushAlias");
				JSONArray tags = jsonData.getJSONArray("jpushTag");

				Global.SIPADDRESS = jsonData.getString("sipAddress");
				Global.EXTEN = jsonData.getString("exten");
				Global.EXTENPWD = jsonData.getString("extenPwd");
				Global.SIPFlAG = jsonData.getBoolean("sipFlag");
				Global.CALLPREFIX = jsonData.getString("callprefix");

				Global.EMPLOYEE_ID = jsonData.getLong("id");
				// EMPLOYEE is the same object as jsonData, so the timeDelay put below is visible
				// through both.
				Global.EMPLOYEE = jsonData;
				if (jsonData.has("authToken")) {
					Global.TOKEN = jsonData.getString("authToken");
				}

				Global.IFSTARTLOCUS = jsonData.getBoolean("isLocus");
				Object qxuidv = jsonData.get("qxuid");
				Object qxpwdv = jsonData.get("qxpwd");

				// CLOSE_MESSAGE becomes true when either chat credential is empty according to
				// ValueUtil.isEmpty.
				if(ValueUtil.isEmpty(qxuidv)||ValueUtil.isEmpty(qxpwdv)){
					Global.CLOSE_MESSAGE = true;
				}else{
					Global.CLOSE_MESSAGE = false;
				}

				//当前登录人加密的id
				if(jsonData.has("employeeEncode")) {
					Global.EMPLOYEE_ENCODE = jsonData.getString("employeeEncode");
				}
				//加密的当前登录人部门id
				if(jsonData.has("deptEncode")) {
					Global.EMPLOYEE_DEPTENCODE = jsonData.getString("deptEncode");
				}
				// timeDelay is server time minus device time in milliseconds. For example,
				// serverTime 1,000,500 against a device clock of 1,000,000 stores 500. getLong
				// throws if serverTime is missing.
				Global.EMPLOYEE.put("timeDelay", Global.EMPLOYEE.getLong("serverTime") - System.currentTimeMillis());

				// Persisted as text under the setting "EMPLOYEE", including timeDelay.
				Global.setSettingString("EMPLOYEE", Global.EMPLOYEE
						.toString());

				LoginActivity.initJpush(jpushId, tags, getApplicationContext());
			} catch (JSONException e) {
				e.printStackTrace();
				// A parse failure is treated the same as a request error.
				onError(type, "");
			}
		}
	}

	@Override
	public void onError(int type, String error) {
		// The only reaction to a failure here is message 1 for LaunchActivityHandler.
		Message message = new Message();
		message.what = 1;
		handler.sendMessage(message);
	}

	/**
	 * Both outcomes of the chat login run the same steps: load groups and conversations, fetch
	 * contacts into Global.USER asynchronously, and replace the app-wide connection listener.
	 */
	public void loginEM(String account, String password) {
		//环信登陆
		EMClient.getInstance().login(account, password, new EMCallBack() {//回调
			@Override
			public void onSuccess() {
				Log.d("main", "登陆聊天服务器成功！");
				//处理离线消息
				EMClient.getInstance().groupManager().loadAllGroups();
				EMClient.getInstance().chatManager().loadAllConversations();
				//获取联系人并保存起来
				new AddressBookStore().getContacts(new AddressBookStore.OnContactCallback() {
					@Override
					public void callback(Map<String, EaseUser> hashMap) {
						Global.USER = hashMap;
					}
				});

				// Removing the previous listener before registering a new one keeps this code from
				// stacking listeners when login runs again.
				if (WbwyApp.mQXConnectionListener != null) EMClient.getInstance().removeConnectionListener(WbwyApp.mQXConnectionListener);
				WbwyApp.mQXConnectionListener =new QXConnectionListener(LaunchActivity.this.getApplicationContext());

				// 注册一个监听连接状态的listener
				EMClient.getInstance().addConnectionListener(WbwyApp.mQXConnectionListener);
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
				Log.d("main", "登陆聊天服务器失败！");
				//处理离线消息
				EMClient.getInstance().groupManager().loadAllGroups();
				EMClient.getInstance().chatManager().loadAllConversations();
				//获取联系人并保存起来
				new AddressBookStore().getContacts(new AddressBookStore.OnContactCallback() {
					@Override
					public void callback(Map<String, EaseUser> hashMap) {
						Global.USER = hashMap;
					}
				});

				if (WbwyApp.mQXConnectionListener != null) EMClient.getInstance().removeConnectionListener(WbwyApp.mQXConnectionListener);
				WbwyApp.mQXConnectionListener =new QXConnectionListener(LaunchActivity.this.getApplicationContext());

				// 注册一个监听连接状态的listener
				EMClient.getInstance().addConnectionListener(WbwyApp.mQXConnectionListener);
			}
		});
	}

	// 获取主列表中的数据
	private void initMainViewData() {
		// 工作列表数据
		CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("menuWork"));
		// The menu requests run at BG_TOP priority and store their arrays only when they return,
		// which may be after MainActivity has started. Failures leave the earlier Global values in
		// place.
		params.setPriority(Priority.BG_TOP);
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					Global.MenuData_work = new JSONArray(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});
		// 支持数据
		CommonRequestParams params1 = new CommonRequestParams(UrlUtil.getUrl("menuSupport"));
		params1.setPriority(Priority.BG_TOP);
		x.http().post(params1, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					Global.MenuData_support = new JSONArray(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
			}

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onFinished() {
			}
		});

		ModuleUtil.initModules();

		if (!hasFileUrl) {
			CommonRequestParams configParams = new CommonRequestParams(UrlUtil.getUrl("base/getConfigParams"));
			x.http().post(configParams, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String result) {
					try {
						JSONArray configArray = new JSONArray(result);
						for(int i=0;i<configArray.length();i++){
							if("HTTP_FILE_URL".equals(configArray.getJSONObject(i).getString("paramName"))){
								Global.FILEURL = configArray.getJSONObject(i).getString("paramValue")+"/";
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onCancelled(CancelledException ex) {

				}
				
				@Override
				public void onError(Throwable arg0, boolean arg1) {
					
				}
				
				@Override
				public void onFinished() {
					
				}
			});
		}

		// Called without waiting for any of the requests above.
		toMain();
	}

	private void toMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling super, so Activity's default key-down handling is skipped
		// for every key.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("LaunchActivity", "LaunchActivity");
		// Matches addActivity in onCreate. Instances that finished early in onCreate were never
		// added.
		ExitAppUtils.getInstance().delActivity(this);
	}

	/**
	 * The cancel and finish callbacks of HttpCallbackListener have no work to do here.
	 */
	@Override
	public void onCancelled(Callback.CancelledException cex) {

	}

	@Override
	public void onFinished() {

	}
}
