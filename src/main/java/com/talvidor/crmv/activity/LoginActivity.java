/*
 * Runs the login screen, which offers two paged forms: one sends a username as the email
 * parameter, the other a user id plus an account. onClick saves the typed credentials encrypted in
 * settings and posts them to the login endpoint. onSuccess copies session, SIP, file-server and
 * gesture values from the reply into Global, signs in to the Hyphenate chat client and registers
 * JPush alias and tags. Whether the chat login succeeds or fails, the contacts are loaded and
 * initMainViewData fetches menus and config before opening the gesture screen or MainActivity.
 * Saved credentials are decrypted back into the forms on create, and onResume blanks any form
 * whose saved key is empty.
 */
package com.talvidor.crmv.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.WbwyApp;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.demo.DemoActivity;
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
import com.talvidor.crmv.widget.IndicatorView;
import com.talvidor.crmv.widget.WaitDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;
import org.yephone.YephoneDevice;

/**
 * The xUtils ContentView annotation sets the layout only once x.view().inject runs in onCreate,
 * and that same call fills the ViewInject fields.
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends Activity implements HttpCallbackListener, View.OnClickListener {
	public static final String TAG = "LoginActivity";

	/**
	 * Request code handed to CommonHttpCallback for the login post and matched in onSuccess, which
	 * handles no other code.
	 */
	public static final int LoginCode = 1;

	@ViewInject(R.id.login_viewpager)
	private ViewPager mViewPager;

	@ViewInject(R.id.login_indicatorview)
	private IndicatorView indicatorView;

	/**
	 * Pages in pager order: index 0 is the username form and index 1 is the user-id form. The
	 * adapter, the saved wbwy_currentpage and the branches in onClick all depend on this order.
	 */
	private List<View> views = new ArrayList<View>();

	private EditText username;
	private EditText password1;

	private EditText userId;
	private EditText account;
	private EditText password2;

	/**
	 * Raw gesture values copied from the login reply, each only when its key is present.
	 * initMainViewData uses them to choose between the gesture screen and MainActivity. A key
	 * missing from the reply leaves the field null, or with the value from an earlier login on
	 * this instance.
	 */
	private Object isGesture;
	private Object gesture;
	private Object gestureInterval;

	/**
	 * Time of the last back press in milliseconds, with zero meaning none yet. onBackPressed uses
	 * it for its two-second double-press exit.
	 */
	private long backKeyDownTime = 0;

	/**
	 * A new dialog is created on each login click. It is dismissed in onError, on a JSON failure
	 * in onSuccess, and in onStop.
	 */
	private WaitDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before init and before any use of mViewPager or indicatorView, because it sets
		// the content view and fills the injected fields.
		x.view().inject(this);

		// Puts the screen size, device UUID and model into Global. The login request later sends
		// the last two as macAddress and phoneModel.
		init();

		// 初始化yephone
		if (!YephoneDevice.isinitSdk()) {
			YephoneDevice.initSdk(this);
		}

		// Registered so that onBackPressed can finish every tracked activity. onDestroy removes it
		// again.
		ExitAppUtils.getInstance().addActivity(this);

		InitCustom.initOperationCustom();
		InitCustom.initViewCustom();

		Global.initSystemBar(this);

		ActionBar mActionBar = getActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(false);
			mActionBar.setHomeButtonEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.hide();
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		// 同事账号登陆
		View v_1 = inflater.inflate(R.layout.login_1, null);
		username = (EditText) v_1.findViewById(R.id.login_username);
		password1 = (EditText) v_1.findViewById(R.id.login_password);
		Button btn = (Button) v_1.findViewById(R.id.login_loginbtn);
		btn.setOnClickListener(this);
		views.add(v_1);

		// 其他账号登陆
		View v_2 = inflater.inflate(R.layout.login_2, null);
		userId = (EditText) v_2.findViewById(R.id.login_username);
		account = (EditText) v_2.findViewById(R.id.login_account);
		password2 = (EditText) v_2.findViewById(R.id.login_password);
		btn = (Button) v_2.findViewById(R.id.login_loginbtn);
		btn.setOnClickListener(this);
		views.add(v_2);

		// Each page view serves as its own key object, so isViewFromObject is an identity check.
		// destroyItem only detaches the view, and the views list still holds it for the next
		// instantiateItem.
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				View view = views.get(position);
				((ViewPager) container).removeView(view);
				view = null;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});

		indicatorView.setViewPager(mViewPager);

		// Refills the first form with the values saved at the last login, decrypted with the same
		// key that onClick passes to enCrypto. A decryption failure is only logged and leaves the
		// fields as inflated.
		try {
			if (!TextUtils.isEmpty(Global.getSettingString("wbwy_username"))) {
				username.setText(Des.deCrypto(
						Global.getSettingString("wbwy_username"), "talvidor"));
				password1.setText(Des.deCrypto(
						Global.getSettingString("wbwy_password"), "talvidor"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The second form is refilled only when the saved user id is non-empty. Its account and
		// password are restored along with it.
		try {
			if (!TextUtils.isEmpty(Global.getSettingString("wbwy_userid"))) {
				userId.setText(Des.deCrypto(
						Global.getSettingString("wbwy_userid"), "talvidor"));
				account.setText(Des.deCrypto(
						Global.getSettingString("wbwy_account"), "talvidor"));
				password2.setText(Des.deCrypto(
						Global.getSettingString("wbwy_password2"), "talvidor"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reopens the page that onClick stored at the last login attempt.
		mViewPager.setCurrentItem(Global.getSettingInt("wbwy_currentpage"));

		// A caller can pass an errortext extra to have that message shown when this screen opens.
		String message = getIntent().getStringExtra("errortext");

		if (message != null && !"".equals(message)) {
			Global.showMessage(message);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 belongs to the UserIdActivity launch made from the user-id field's icon
		// in onResume. The chosen id replaces the field's text.
		if (resultCode == RESULT_OK && requestCode == 100) {
			String companyId = data.getStringExtra("UserId");
			userId.setText(companyId);
		}
	}

	@Override
	public void onClick(View v) {
		// 判断网络
		if (!NetworkUtil.isNetworkConnected(x.app())) {
			Global.showMessage(x.app().getString(R.string.nonetwork));
			return;
		}

		// The buttons on both pages share the id login_loginbtn, so the branch below identifies
		// the form by the pager's current item, not by the clicked view.
		switch (v.getId()) {
		case R.id.login_loginbtn:
			progressDialog = new WaitDialog(LoginActivity.this, "正在登陆");

			progressDialog.show();
			try {
				// 设置登录的item
				Global.setSettingInt("wbwy_currentpage",
						mViewPager.getCurrentItem());

				if (mViewPager.getCurrentItem() == 0) {
					// 判断之前的账号密码是否相同
					try {
						// If the typed username or password differs from the decrypted saved pair,
						// the module version and every cached module entry are blanked. This keeps
						// no module data cached for the previous account. Each key is WCB_MODULE_
						// plus the transformed module name, upper-cased, in the WBWY preferences.
						if (Global.getSettingString("wbwy_username") != null) {
							String oldName = Des.deCrypto(
									Global.getSettingString("wbwy_username"),
									"talvidor");
							String oldPass = Des.deCrypto(
									Global.getSettingString("wbwy_password"),
									"talvidor");
							if (oldName != null && oldPass != null) {
								if (!username.getText().toString()
										.equals(oldName)
										|| !password1.getText().toString()
												.equals(oldPass)) {
									Global.setSettingString(
											"WCB_MODULE_VERSION", "");
									// 清除模块缓存
									List<String> types = Global.MODULESSERVICE;
									final int count = types.size();
									for (int i = 0; i < count; i++) {
										String module = types.get(i);
										String key = ("WCB_MODULE_" + Global
												.transformModule(module))
												.toUpperCase();
										x.app()
												.getSharedPreferences("WBWY", 0)
												.edit().putString(key, "")
												.apply();
									}
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// 设置登录的密码
					Global.setSettingString(
							"wbwy_username",
							Des.enCrypto(username.getText().toString(),
									"talvidor"));
					Global.setSettingString(
							"wbwy_password",
							Des.enCrypto(password1.getText().toString(),
									"talvidor"));

					// Only the password goes in the request body. The identity and device fields
					// go in the query string.
					CommonRequestParams params = new CommonRequestParams(
							UrlUtil.getUrl("login"), true);
					params.addQueryStringParameter("email", username.getText()
							.toString());
					params.addBodyParameter("password", password1
							.getText().toString());
					params.addQueryStringParameter("loginKind", "2");
					params.addQueryStringParameter("clentType", "android");
					params.addQueryStringParameter("macAddress",
							Global.MAC_ADDRESS);
					params.addQueryStringParameter("phoneModel",
							Global.PHONE_MODEL);
					// The reply comes back to this activity's onSuccess or onError with request
					// code LoginCode.
					x.http().post(params,
							CommonHttpCallback.getCallback(this, LoginCode));
				} else if (mViewPager.getCurrentItem() == 1) {
					// 判断之前的账号密码是否相同
					try {
						// Applies the same module-cache reset as the first form, but compares the
						// user id, account and password triple.
						if (Global.getSettingString("wbwy_userid") != null) {
							String olduserId = Des.deCrypto(
									Global.getSettingString("wbwy_userid"),
									"talvidor");
							String oldaccount = Des.deCrypto(
									Global.getSettingString("wbwy_account"),
									"talvidor");
							String oldpassword2 = Des.deCrypto(Global
									.getSettingString("wbwy_password2"),
									"talvidor");
							if (!userId.getText().toString().equals(olduserId)
									|| !account.getText().toString()
											.equals(oldaccount)
									|| !password2.getText().toString()
											.equals(oldpassword2)) {
								Global.setSettingString("WCB_MODULE_VERSION",
										"");
								// 清除模块缓存
								List<String> types = Global.MODULESSERVICE;
								final int count = types.size();
								for (int i = 0; i < count; i++) {
									String module = types.get(i);
									String key = ("WCB_MODULE_" + Global
											.transformModule(module))
											.toUpperCase();
									x.app().getSharedPreferences("WBWY", 0)
											.edit().putString(key, "").apply();
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// 设置登录的密码
					Global.setSettingString(
							"wbwy_userid",
							Des.enCrypto(userId.getText().toString(), "talvidor"));
					Global.setSettingString(
							"wbwy_account",
							Des.enCrypto(account.getText().toString(),
									"talvidor"));
					Global.setSettingString(
							"wbwy_password2",
							Des.enCrypto(password2.getText().toString(),
									"talvidor"));

					// Same request as the first form, except that userId and account replace the
					// email parameter.
					CommonRequestParams params = new CommonRequestParams(
							UrlUtil.getUrl("login"), true);
					params.addQueryStringParameter("userId", userId.getText()
							.toString());
					params.addQueryStringParameter("account", account.getText()
							.toString());
					params.addBodyParameter("password", password2
							.getText().toString());
					params.addQueryStringParameter("loginKind", "2");
					params.addQueryStringParameter("clentType", "android");
					params.addQueryStringParameter("macAddress",
							Global.MAC_ADDRESS);
					params.addQueryStringParameter("phoneModel",
							Global.PHONE_MODEL);
					x.http().post(params,
							CommonHttpCallback.getCallback(this, LoginCode));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case R.id.test_tv:
			DemoActivity.getInstance(this);
			break;
		default:
			break;
		}
	}

	/**
	 * Set when the login reply carries a fileUrl object. initMainViewData then skips its separate
	 * config request for HTTP_FILE_URL.
	 */
	private boolean hasFileUrl = false;

	@Override
	public void onSuccess(JSONObject result, int requestCode, String message) {
		Log.e(TAG, "onSuccess: " + requestCode);
		switch (requestCode) {
		case LoginCode:
			try {
				if (result.getJSONObject("data").has("fileUrl")) {
					hasFileUrl = true;

					JSONObject obj = result.getJSONObject("data").getJSONObject(
							"fileUrl");
					String httpFileUrl = obj.getString("HTTP_FILE_URL");
					String localHttpFileUrl = obj
							.getString("LOCAL_HTTP_FILE_URL");

					if (!ValueUtil.isEmpty(localHttpFileUrl)) {
						if (!(localHttpFileUrl.startsWith("http://")) && !localHttpFileUrl.startsWith("https://")) {
							localHttpFileUrl = "http://" + localHttpFileUrl;
						}
						if (!(localHttpFileUrl.endsWith("/"))) {
							localHttpFileUrl = localHttpFileUrl + "/";
						}
						if (localHttpFileUrl.contains(Global.BASEURL)) {
							Global.FILEURL = localHttpFileUrl;
						} else {
							Global.FILEURL = httpFileUrl;
							if (!Global.FILEURL.endsWith("/")) {
								Global.FILEURL = Global.FILEURL + "/";
							}
						}
					} else {
						Global.FILEURL = httpFileUrl;
						if (!Global.FILEURL.endsWith("/")) {
							Global.FILEURL = Global.FILEURL + "/";
						}
					}
					Log.e("fileUrl", Global.FILEURL);
				}
				// 读取手势密码设置
				if (result.getJSONObject("data").has("isGesture")) {
					isGesture = result.getJSONObject("data").get("isGesture");
				}
				if (result.getJSONObject("data").has("gesture")) {
					gesture = result.getJSONObject("data").get("gesture");
				}
				if (result.getJSONObject("data").has("gestureInterval")) {
					gestureInterval = result.getJSONObject("data").get(
							"gestureInterval");
				}

				// Fields read with getString, getLong or getBoolean and no has() check are
				// required. If any is missing, a JSONException jumps to the catch, which hides the
				// dialog and shows a failure message, leaving Global partly updated.
				JSONObject data = result.getJSONObject("data");
				// 登陆极光推送
				String juserId = data.getString("jpushAlias");
				JSONArray jTageArray = data.getJSONArray("jpushTag");
				Global.SIPADDRESS = data.getString("sipAddress");
				Global.EXTEN = data.getString("exten");
				Global.EXTENPWD = data.getString("extenPwd");
				Global.SIPFlAG = data.getBoolean("sipFlag");
				Global.CALLPREFIX = data.getString("callprefix");
				Global.EMPLOYEE_ID = data.getLong("id");
				// EMPLOYEE is the same object as data, so the timeDelay added below goes into both
				// it and the saved EMPLOYEE setting. timeDelay is serverTime minus the local clock
				// at receipt: a serverTime of 1000500 against a local 1000000 gives 500.
				Global.EMPLOYEE = data;

				if (data.has("authToken")) {
					Global.TOKEN = data.getString("authToken");
				}
				// 登录后再次失效时，同样回到登录页
				Global.isLoginFirst = true;
				// 判断是否启动定位模块
				Global.IFSTARTLOCUS = data.getBoolean("isLocus");

				// Chat messaging is marked closed when either chat credential is empty.
				Object hxuid = data.get("qxuid");
				Object hxpwd = data.get("qxpwd");
				if (ValueUtil.isEmpty(hxuid) || ValueUtil.isEmpty(hxpwd)) {
					Global.CLOSE_MESSAGE = true;
				} else {
					Global.CLOSE_MESSAGE = false;
				}

				if (data.has("employeeEncode")) {
					Global.EMPLOYEE_ENCODE = data.getString("employeeEncode");
				}

				if (data.has("deptEncode")) {
					Global.EMPLOYEE_DEPTENCODE = data.getString("deptEncode");
				}

				// 计算服务器时间与本地时间差
				Global.EMPLOYEE.put("timeDelay", Global.EMPLOYEE.getLong("serverTime")
						- System.currentTimeMillis());
				
				// 保存个人信息
				Global.setSettingString("EMPLOYEE", Global.EMPLOYEE.toString());
				// 登陆环信的聊天
				loginEM(result.getJSONObject("data").getString("qxuid"), result
						.getJSONObject("data").getString("qxpwd"));
				// The chat login is asynchronous, and JPush registration runs right after it
				// without waiting for its result.
				initJpush(juserId, jTageArray, getApplicationContext());
			} catch (JSONException e) {
				e.printStackTrace();
				hideDialog(progressDialog);
				Global.showMessage("登陆失败");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onError(int requestCode, String message) {
		// Only dismisses the dialog. No message is shown for a failed login request.
		progressDialog.dismiss();
	}

	/**
	 * 极光推送初始化
	 */
	public static void initJpush(String juserId, JSONArray jTageArray,
			Context mContext) {
		// jpush
		Set<String> set = new HashSet<String>();
		// Tags are gathered into a set, so duplicates collapse. An entry that can't be read as a
		// string is logged and skipped.
		for (int j = 0; j < jTageArray.length(); j++) {
			try {
				set.add(jTageArray.getString(j));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		JPushInterface.setAlias(mContext, 1001, juserId);
		JPushInterface.setTags(mContext, 1002, set);
	}

	/**
	 * 环信登陆
	 */
	public void loginEM(String uId, String pwd) {
		// Both callbacks run the same steps: load groups and conversations, fetch contacts, then
		// swap in a fresh connection listener. The contacts callback stores Global.USER and calls
		// initMainViewData, so navigation continues even when the chat login fails.
		EMClient.getInstance().login(uId, pwd, new EMCallBack() {
			// 回调
			@Override
			public void onSuccess() {
				Log.d("main", "登陆聊天服务器成功！");
				EMClient.getInstance().groupManager().loadAllGroups();
				EMClient.getInstance().chatManager().loadAllConversations();

				AddressBookStore addressBookStore = new AddressBookStore();

				addressBookStore
						.getContacts(new AddressBookStore.OnContactCallback() {
							@Override
							public void callback(Map<String, EaseUser> users) {
								Global.USER = users;
								initMainViewData();
							}
						});

				// Removing the old listener first keeps a single QXConnectionListener registered
				// across repeated logins.
				if (WbwyApp.mQXConnectionListener != null) EMClient.getInstance().removeConnectionListener(WbwyApp.mQXConnectionListener);
				WbwyApp.mQXConnectionListener = new QXConnectionListener(
						getApplicationContext());

				EMClient.getInstance().addConnectionListener(
						WbwyApp.mQXConnectionListener);
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
				Log.d("main", "登陆聊天服务器失败！");
				EMClient.getInstance().groupManager().loadAllGroups();
				EMClient.getInstance().chatManager().loadAllConversations();

				AddressBookStore addressBookStore = new AddressBookStore();

				addressBookStore
						.getContacts(new AddressBookStore.OnContactCallback() {
							@Override
							public void callback(Map<String, EaseUser> users) {
								Global.USER = users;
								initMainViewData();
							}
						});

				if (WbwyApp.mQXConnectionListener != null) EMClient.getInstance().removeConnectionListener(WbwyApp.mQXConnectionListener);
				WbwyApp.mQXConnectionListener = new QXConnectionListener(
						getApplicationContext());

				EMClient.getInstance().addConnectionListener(
						WbwyApp.mQXConnectionListener);
			}
		});
	}

	private void initMainViewData() {
		// 获取工作栏菜单项
		CommonRequestParams params = new CommonRequestParams(
				UrlUtil.getUrl("menuWork"));
		// Both menu requests are queued at BG_TOP priority. Their results land in Global whenever
		// they arrive, and navigation below doesn't wait for them.
		params.setPriority(Priority.BG_TOP);
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				try {
					// A reply that isn't a JSON array is only logged, and the previous menu data
					// stays in place.
					Global.MenuData_work = new JSONArray(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
			}

			@Override
			public void onFinished() {
			}
		});

		// 获取支持栏菜单项
		params = new CommonRequestParams(UrlUtil.getUrl("menuSupport"));
		params.setPriority(Priority.BG_TOP);
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				try {
					Global.MenuData_support = new JSONArray(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
			}

			@Override
			public void onFinished() {
			}
		});

		ModuleUtil.initModules();

		// Only when the login reply had no fileUrl is the file URL looked up among the config
		// params.
		if (!hasFileUrl) {
			// 获取配置参数
			params = new CommonRequestParams(
					UrlUtil.getUrl("base/getConfigParams"));
			x.http().post(params, new Callback.CommonCallback<String>() {

				@Override
				public void onSuccess(String result) {
					try {
						JSONArray obj = new JSONArray(result);
						for (int i = 0; i < obj.length(); i++) {
							// Scans every entry for paramName HTTP_FILE_URL. Unlike onSuccess, it
							// appends the slash without checking for an existing one.
							if ("HTTP_FILE_URL".equals(obj.getJSONObject(i)
									.getString("paramName"))) {
								Global.FILEURL = obj.getJSONObject(i)
										.getString("paramValue") + "/";
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onCancelled(CancelledException cex) {
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
				}

				@Override
				public void onFinished() {
				}
			});
		}

		// The gesture screen opens only when gesture and isGesture are both non-empty and
		// isGesture prints as "true", which holds for both a boolean true and the string "true".
		// Every other case goes to MainActivity.
		if (!ValueUtil.isEmpty(gesture) && !ValueUtil.isEmpty(isGesture)) {
			if (isGesture.toString().equals("true")) {
				toGesture();
			} else {
				toMain();
			}
		} else {
			toMain();
		}
	}

	/**
	 * Unlike toMain, this keeps the login activity open beneath the gesture screen.
	 */
	private void toGesture() {
		Intent intent = new Intent(this, LoginGestureActivity.class);
		intent.putExtra("answer", gesture.toString());
		startActivity(intent);
	}

	private void toMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * verifyType 0 opens VerifyMobileActivity for a forgotten password and 1 opens it for
	 * registration. The settings button opens AddressActivity.
	 */
	public void onButtonClick(View view) {
		switch (view.getId()) {
		case R.id.login_forget_password_button: // 忘记密码
		{
			Intent intent = new Intent(this, VerifyMobileActivity.class);
			intent.putExtra("verifyType", 0);
			startActivity(intent);
		}
			break;
		case R.id.login_register_button: // 注册
		{
			Intent intent = new Intent(this, VerifyMobileActivity.class);
			intent.putExtra("verifyType", 1);
			startActivity(intent);
		}
			break;
		case R.id.login_set_service_button: // 设置
			Intent intent = new Intent(this, AddressActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	public void init() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (dm != null) {
			Global.PHONE_WIDTH = dm.widthPixels;
			Global.PHONE_HEIGHT = dm.heightPixels;
		} else {
			Global.PHONE_WIDTH = 600;
			Global.PHONE_HEIGHT = 800;
		}

		// MAC_ADDRESS receives the UUID string from getUUID, which the login request sends as
		// macAddress.
		Global.MAC_ADDRESS = getUUID();

		Global.PHONE_MODEL = Build.MODEL;
	}

	private String getUUID() {
		final TelephonyManager tm = (TelephonyManager) this
				.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		String tmDevice;
		try {
			tmDevice = "" + tm.getDeviceId();
		} catch (SecurityException e) {
			// Without READ_PHONE_STATE there is no device id; the UUID is built as for a phone that reports none.
			tmDevice = "null";
		}
		final String androidId = ""
				+ Settings.Secure.getString(
						getContentResolver(),
						Settings.Secure.ANDROID_ID);
		// The UUID's high 64 bits come from the ANDROID_ID hash and its low 64 bits from the
		// device-id hash, each an int widened to long with sign extension. A null value becomes
		// the text "null" through concatenation, which gives a fixed hash instead of an exception.
		UUID deviceUuid = new UUID(androidId.hashCode(), tmDevice.hashCode());
		return deviceUuid.toString();
	}

	/**
	 * Tolerates a null dialog. Any exception from dismiss is only logged, since it can be called
	 * from onStop as well as from onSuccess.
	 */
	public void hideDialog(WaitDialog dialog) {
		try {
			if (null != dialog && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// A first press, or one more than 2000 ms after the last, only shows a toast and records
		// the time. A second press within 2000 ms finishes every activity tracked by ExitAppUtils
		// and then this one. Presses at 0 and 1500 ms exit, while presses at 0 and 2500 ms only
		// re-arm.
		if (backKeyDownTime == 0
				|| System.currentTimeMillis() - backKeyDownTime > 2000) {
			Toast.makeText(this, "再次点击关闭", Toast.LENGTH_SHORT).show();
			backKeyDownTime = System.currentTimeMillis();
		} else {
			backKeyDownTime = System.currentTimeMillis();
			List<Activity> activitys = ExitAppUtils.getInstance()
					.getmActivityList();
			for (Activity activity : activitys) {
				activity.finish();
			}
			LoginActivity.this.finish();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();

		// The company-list icon is added only when the has_userid setting is true. Otherwise any
		// earlier icon is removed.
		if (Global.getSettingBoolean("has_userid")) {
			Drawable drawable = getResources().getDrawable(
					R.mipmap.login_companylist);
			// A drawable set with setCompoundDrawables has no size of its own, so explicit
			// 42-pixel bounds are needed.
			drawable.setBounds(0, 0, 42, 42);
			userId.setCompoundDrawables(null, null, drawable, null);
			userId.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Drawable drawable = userId.getCompoundDrawables()[2];
					// 如果右边没有图片，不再处理
					if (drawable == null)
						return false;
					// 如果不是抬起事件，不再处理
					if (event.getAction() != MotionEvent.ACTION_UP)
						return false;
					// A tap counts as hitting the icon when its x falls in the rightmost drawable
					// width plus right padding. With a width of 600, padding of 20 and a drawable
					// of 42, that means x above 538. Returning false lets the EditText still
					// handle the touch.
					if (event.getX() > userId.getWidth()
							- userId.getPaddingRight()
							- drawable.getIntrinsicWidth()) {
						Intent intent = new Intent(LoginActivity.this, UserIdActivity.class);
						startActivityForResult(intent, 100);
					}
					return false;
				}
			});
		} else {
			userId.setCompoundDrawables(null, null, null, null);
		}

		try {
			// Blanks a form whose saved key is now empty, for example after returning from another
			// screen that cleared the setting.
			if (TextUtils.isEmpty(Global.getSettingString("wbwy_username"))) {
				username.setText("");
				password1.setText("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (TextUtils.isEmpty(Global.getSettingString("wbwy_userid"))) {
				userId.setText("");
				account.setText("");
				password2.setText("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Hides the wait dialog so it doesn't stay up after this activity leaves the screen, such
		// as when toMain or toGesture starts another one.
		hideDialog(progressDialog);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes this activity from the tracking list that onBackPressed finishes.
		ExitAppUtils.getInstance().delActivity(this);
	}

	@Override
	public void onCancelled(Callback.CancelledException cex) {
	}

	@Override
	public void onFinished() {
	}

	/**
	 * Applies a default Configuration on every call, so values such as font scale go back to their
	 * defaults (fontScale 1) whatever the system settings. Every resource lookup passes through
	 * here, including getDrawable in onResume.
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

}
