package com.talvidor.crmv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.github.mikephil.charting.data.BarEntry;
import com.hyphenate.easeui.domain.EaseUser;
import com.talvidor.crmv.demo.DemoActivity;
import com.talvidor.crmv.model.ActionBarBtnModel;
import com.talvidor.crmv.model.SelectionModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.ModuleUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

/**
 * 全局变量与公共方法
 */
public final class Global {

	private Global() {
	}

	/**
	 * 服务器地址，默认值与 UrlUtil.serviceAddress、UrlHelper.serviceAddress 相同，三者一起修改
	 */
	public static String BASEURL = "http://203.0.113.10/";
	/**
	 * 文件地址，登录后由 fileUrl / HTTP_FILE_URL 设置，默认同 UrlHelper.fileAddress
	 */
	public static String FILEURL = "http://203.0.113.10/upload/";
	/**
	 * 外部存储根目录，WbwyApp.initDir 设置
	 */
	public static String ROOTDIRETORY;
	public static final String APP_PACKAGE = "com.talvidor.crmv";
	/**
	 * 名片识别 API Key
	 */
	public static final String CAMCARDAPIKEY = "CHANGEME";

	// 登录信息
	public static String TOKEN = "";
	public static JSONObject EMPLOYEE;
	public static long EMPLOYEE_ID;
	public static String EMPLOYEE_ENCODE = "";
	public static String EMPLOYEE_DEPTENCODE = "";
	/**
	 * 环信联系人，key 为环信用户名
	 */
	public static Map<String, EaseUser> USER = new HashMap<>();
	/**
	 * 登录失效（401）只跳转一次登录页
	 */
	public static boolean isLoginFirst = true;
	public static boolean isOutLogin = false;
	public static boolean CLOSE_MESSAGE = false;
	public static boolean IFSTARTLOCUS = false;

	// 设备信息
	public static String MAC_ADDRESS = "";
	public static String PHONE_MODEL = "";
	public static int PHONE_WIDTH;
	public static int PHONE_HEIGHT;

	// 呼叫中心
	public static String SIPADDRESS = "";
	public static String EXTEN = "";
	public static String EXTENPWD = "";
	public static String CALLPREFIX = "";
	public static boolean SIPFlAG = false;

	// 模块缓存
	public static Map<String, String> MODULESCONTRAL = new HashMap<>();
	public static List<String> MODULESLOCAL = new ArrayList<>();
	public static List<String> MODULESSERVICE = new ArrayList<>();
	public static Map<String, ViewModel> LOCVIEWSETS = new HashMap<>();
	public static Map<String, ActionBarBtnModel> ACTIONBARBTNS = new HashMap<>();
	public static JSONArray OPTIONS = new JSONArray();
	public static JSONArray MenuData_work = new JSONArray();
	public static JSONArray MenuData_support = new JSONArray();
	public static List<SelectionModel> ExpressCompany = new ArrayList<>();
	public static Map<Integer, String> ROLLCALL_STATE = new HashMap<>();
	public static Map<Integer, String> ROLLCALL_COMMENT = new HashMap<>();
	public static List<BarEntry> CHARTDATA_Y = new ArrayList<>();
	/**
	 * 工作总结当前的新增/查看视图后缀，默认日报
	 */
	public static String SUFFIX_WORKADD = "MAddday";
	public static String SUFFIX_WORKVIEW = "MViewday";

	// 日期格式
	public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	public static final SimpleDateFormat DATEFORMATDAY = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	public static final SimpleDateFormat DATEFORMATINDAY = new SimpleDateFormat("HH:mm", Locale.CHINA);
	public static final SimpleDateFormat TIMEFORMAT = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
	/**
	 * 服务器返回的时间格式（本地时区）
	 */
	public static final SimpleDateFormat UTCFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);

	private static final String SETTINGS = "WBWY";

	public static void showMessage(String msg) {
		Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 打开模块视图：先从本地缓存初始化模块，模块未知时去服务器取并返回 null
	 */
	public static Intent createIntent(String module, String viewId, Class<?> cls, Context context) {
		String moduleSet = getSettingString(ModuleUtil.MODULEKEY + module);
		if (moduleSet.length() > 0) {
			try {
				initModuleSet(new JSONObject(moduleSet), module);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!ModuleUtil.getModuleMap().containsKey(module)) {
			getModuleSet(module);
			showMessage(x.app().getString(R.string.unknowmodule));
			return null;
		}
		Intent intent = new Intent(context, cls);
		intent.putExtra("module", module);
		intent.putExtra("viewId", viewId);
		intent.putExtra("readOnly", viewId.endsWith("MView"));
		return intent;
	}

	public static String transformModule(String module) {
		return ModuleUtil.transformModule(module);
	}

	public static void initModuleSet(JSONObject result, String module) {
		ModuleUtil.initModuleSet(result, module);
	}

	/**
	 * 从服务器取单个模块（本地模块名）的定义，取完即写入缓存
	 */
	public static void getModuleSet(String module) {
		final SharedPreferences.Editor editor = getSettings().edit();
		ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>()) {
			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				super.afterExecute(r, t);
				editor.apply();
				shutdown();
			}
		};
		ModuleUtil.getModuleSet(ModuleUtil.transformModule(module), executor, editor);
	}

	public static void initSystemBar(Activity activity) {
		DemoActivity.initSystemBar(activity);
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static ProgressDialog showProgress(Activity activity) {
		return showProgress(activity, "请稍后...");
	}

	public static ProgressDialog showProgress(Activity activity, String msg) {
		return ProgressDialog.show(activity, null, msg);
	}

	/**
	 * 两点间距离（公里）
	 */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * 6378.137;
	}

	/**
	 * 设置联系人的首字母，用于通讯录分组
	 */
	public static void setUserHearder(String username, EaseUser user) {
		String letter = "#";
		if (username != null && username.length() > 0) {
			char c = Character.toUpperCase(username.charAt(0));
			if (c >= 'A' && c <= 'Z') {
				letter = String.valueOf(c);
			}
		}
		user.setInitialLetter(letter);
	}

	private static SharedPreferences getSettings() {
		return x.app().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
	}

	public static String getSettingString(String key) {
		return getSettings().getString(key.toUpperCase(), "");
	}

	public static void setSettingString(String key, String value) {
		getSettings().edit().putString(key.toUpperCase(), value).commit();
	}

	public static int getSettingInt(String key) {
		return getSettings().getInt(key.toUpperCase(), 0);
	}

	public static void setSettingInt(String key, int value) {
		getSettings().edit().putInt(key.toUpperCase(), value).commit();
	}

	public static boolean getSettingBoolean(String key) {
		return getSettings().getBoolean(key.toUpperCase(), false);
	}

	public static void setSettingBoolean(String key, boolean value) {
		getSettings().edit().putBoolean(key.toUpperCase(), value).commit();
	}
}
