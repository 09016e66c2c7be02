/*
 * Runs a demo login that picks a demo account from a server-supplied list and then signs in
 * through the normal login endpoint. The data flow is: initData fills the spinner from a
 * phone-list request and sets userId when a row is picked. The login button posts userId to a
 * test-platform endpoint and parses the userId, account and password it returns. It then posts
 * those to the login endpoint and copies the employee profile into Global. After that, loginEM
 * signs in to the chat client, and initMainViewData opens MainActivity and fetches menu and
 * file-URL settings.
 */
package com.talvidor.crmv.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.WbwyApp;
import com.talvidor.crmv.activity.LoginActivity;
import com.talvidor.crmv.activity.MainActivity;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.common.Constant;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.QXConnectionListener;
import com.talvidor.crmv.store.AddressBookStore;
import com.talvidor.crmv.util.ExitAppUtils;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.niceSpinner.NiceSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The layout comes from this annotation, and the views below are filled by x.view().inject in
 * onCreate, not by findViewById.
 */
@ContentView(R.layout.activity_demologin)
public class DemoLoginActivity extends AppCompatActivity {

    /**
     * Request code handed to CommonHttpCallback.getCallback for the second, real login request.
     */
    public static final int LoginCode = 111;

    @ViewInject(R.id.toolbar)
    private Toolbar toolBar;

    @ViewInject(R.id.demo_spinner)
    private NiceSpinner mSpinner;

    /**
     * Spinner labels in server order; an index into this list is the spinner position used by
     * chooseUserId.
     */
    public List<String> data = new ArrayList<>();

    @ViewInject(R.id.demologin_loginbtn)
    private Button button;

    /**
     * Maps each spinner label to its loginEdition value from the phone-list response.
     */
    private Map<String, String> map = new HashMap<>();
    /**
     * Filled in step with data, one entry per JSON element, so data and list share the same index
     * for a given label.
     */
    private List<Map<String, String>> list = new ArrayList<>();

    /**
     * Static launcher; callers pass their own Activity as the Context that starts this screen.
     */
    public static void getInstance(Activity activity) {
        activity.startActivity(new Intent(activity, DemoLoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DemoActivity.initSystemBar(this);
        // Must run before initViews, because toolBar, mSpinner and button stay null until
        // injection fills them.
        x.view().inject(this);
        // Registers with ExitAppUtils so an app-wide exit can finish this screen; onDestroy
        // removes it again.
        ExitAppUtils.getInstance().addActivity(this);
        initViews();
        initData();
        initListener();
    }

    private void initViews() {
        setSupportActionBar(toolBar);
        // The title is hidden and the up arrow is enabled; a tap on the arrow reaches
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Loads the demo account list asynchronously and wires the spinner; the selection listener is
     * attached before any data arrives.
     */
    private void initData() {
        CommonRequestParams params = new CommonRequestParams(Constant.demoUrl("http://demo.example/loginMatch/phoneList"));
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // Each element must carry string fields label and loginEdition; a missing
                    // field throws JSONException, which ends the loop and skips attachDataSource.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String label = jsonObject.getString("label");
                        String loginEdition = jsonObject.getString("loginEdition");
                        map.put(label, loginEdition);
                        list.add(map);
                        data.add(label);
                    }
                    // The spinner gets the label list only after the whole array parsed without
                    // error.
                    mSpinner.attachDataSource(data);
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
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes data, and the same position indexes list, so the label found
                // here is the key chooseUserId looks up.
                String account = data.get(position);
                chooseUserId(account, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Stores the loginEdition for the chosen label in userId, which the login button then sends.
     */
    private void chooseUserId(String account, int position) {
        userId = list.get(position).get(account);
    }

    /**
     * Sent as loginEdition until the spinner reports a selection that replaces it.
     */
    private String userId = "kht2";
    /**
     * Set when the login response already carries a fileUrl block; initMainViewData then skips its
     * own config request for the file URL.
     */
    private boolean hasFileUrl = false;

    /**
     * The click starts two chained posts: the test-platform call turns userId into credentials,
     * and its success handler makes the real login call.
     */
    private void initListener() {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonRequestParams params = new CommonRequestParams(Constant.demoUrl("http://demo.example/user/loginTestPlatform"));
                params.addQueryStringParameter("loginRole", "manager");
                // Carries the loginEdition picked in the spinner, or the default in userId if
                // nothing was picked.
                params.addQueryStringParameter("loginEdition", userId);
                x.http().post(params, new CommonHttpCallback(new HttpCallbackListener() {
                    @Override
                    public void onSuccess(JSONObject result, int records, String msg) {
                        // These shadow the field userId; all three stay null if msg is not JSON or
                        // a key is missing, and the login request below is still sent.
                        String userId = null, account = null, password = null;
                        try {
                            JSONObject jsonObject = new JSONObject(msg);
                            String data = jsonObject.getString("data");
                            // Expects msg's data field as "key=value" pairs joined by "&". For
                            // example, "userId=7&account=a&password=p" yields userId "7", account
                            // "a" and password "p".
                            String[] arrays = data.split("&");
                            for (int i = 0; i < arrays.length; i++) {
                                // A pair without "=" gives a one-element array, so array[1]
                                // throws; the catch below skips just that pair.
                                String[] array = arrays[i].split("=");
                                try {
                                    String key = array[0];
                                    if (key.equals("userId")) {
                                        userId = array[1];
                                    } else if (key.equals("account")) {
                                        account = array[1];
                                    } else if (key.equals("password")) {
                                        password = array[1];
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Real login: password goes in the body while the other fields go in the
                        // query string, with device data from Global.
                        CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("login"));
                        params.addQueryStringParameter("userId", userId);
                        params.addQueryStringParameter("account", account);
                        params.addBodyParameter("password", password);
                        params.addQueryStringParameter("loginKind", "2");
                        params.addQueryStringParameter("clentType", "android");
                        params.addQueryStringParameter("macAddress", Global.MAC_ADDRESS);
                        params.addQueryStringParameter("phoneModel", Global.PHONE_MODEL);
                        // This response handler fills Global with the employee session before any
                        // chat login or navigation happens.
                        x.http().post(params, CommonHttpCallback.getCallback(new HttpCallbackListener() {
                            @Override
                            public void onSuccess(JSONObject result, int records, String msg) {
                                try {
                                    // When fileUrl is present, it picks Global.FILEURL from
                                    // LOCAL_HTTP_FILE_URL or HTTP_FILE_URL and always ends it with
                                    // "/".
                                    if (result.getJSONObject("data").has("fileUrl")) {
                                        hasFileUrl = true;
                                        JSONObject fileUrlResult = result.getJSONObject("data").getJSONObject("fileUrl");
                                        String url = fileUrlResult.getString("HTTP_FILE_URL");
                                        String localUrl = fileUrlResult.getString("LOCAL_HTTP_FILE_URL");
                                        if (!ValueUtil.isEmpty(localUrl)) {
                                            if (!localUrl.startsWith("http://") && !localUrl.startsWith("https://")) {
                                                localUrl = "http://" + localUrl;
                                            }
                                            if (!localUrl.endsWith("/")) {
                                                localUrl += "/";
                                            }
                                            // The local address is used only if it contains
                                            // Global.BASEURL; otherwise the public HTTP_FILE_URL
                                            // is used.
                                            if (localUrl.contains(Global.BASEURL)) {
                                                Global.FILEURL = localUrl;
                                            } else {
                                                Global.FILEURL = url;
                                                if (!Global.FILEURL.endsWith("/")) {
                                                    Global.FILEURL += "/";
                                                }
                                            }
                                        } else {
                                            Global.FILEURL = url;
                                            if (!Global.FILEURL.endsWith("/")) {
                                                Global.FILEURL += "/";
                                            }
                                        }
                                    }
                                    // jpushAlias, jpushTag, sipAddress, exten, extenPwd, sipFlag,
                                    // callprefix, id and serverTime are read with getters that
                                    // throw if missing. A throw skips the remaining steps,
                                    // including the chat login.
                                    String aliasString = result.getJSONObject("data").getString("jpushAlias");
                                    JSONArray tagsJsonArray = result.getJSONObject("data").getJSONArray("jpushTag");
                                    Global.SIPADDRESS = result.getJSONObject("data").getString("sipAddress");
                                    Global.EXTEN = result.getJSONObject("data").getString("exten");
                                    Global.EXTENPWD = result.getJSONObject("data").getString("extenPwd");
                                    Global.SIPFlAG = result.getJSONObject("data").getBoolean("sipFlag");
                                    Global.CALLPREFIX = result.getJSONObject("data").getString("callprefix");
                                    Global.EMPLOYEE_ID = result.getJSONObject("data").getLong("id");
                                    Global.EMPLOYEE = result.getJSONObject("data");
                                    if (result.getJSONObject("data").has("employeeEncode")) {
                                        Global.EMPLOYEE_ENCODE = result.getJSONObject("data").getString("employeeEncode");
                                    }
                                    if (result.getJSONObject("data").has("deptEncode")) {
                                        Global.EMPLOYEE_DEPTENCODE = result.getJSONObject("data").getString("deptEncode");
                                    }
                                    // Stores the server-minus-device clock offset in milliseconds.
                                    // For example, serverTime 1000 ms ahead of the device clock
                                    // gives timeDelay 1000.
                                    Global.EMPLOYEE.put("timeDelay", Global.EMPLOYEE.getLong("serverTime") - System.currentTimeMillis());
                                    // Persists the full employee JSON, timeDelay included, through
                                    // Global's settings.
                                    Global.setSettingString("EMPLOYEE", Global.EMPLOYEE.toString());
                                    if (result.getJSONObject("data").has("authToken")) {
                                        //记录token
                                        Global.TOKEN = result.getJSONObject("data").getString("authToken");
                                    }
                                    // Push registration reuses LoginActivity's helper with the
                                    // alias and tags from this response.
                                    LoginActivity.initJpush(aliasString, tagsJsonArray, getApplicationContext());

                                    // Chat login runs last, after Global holds the employee data
                                    // that later screens read.
                                    loginEM("123", "456");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(int result, String ex) {
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException cex) {

                            }

                            @Override
                            public void onFinished() {

                            }
                        }, LoginCode));
                    }

                    @Override
                    public void onError(int result, String ex) {
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                }, 112));
            }
        });
    }


    /**
     * The up arrow enabled in initViews closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 登录环信服务器
     *
     * @param username
     * @param password
     */
    public void loginEM(String username, String password) {
        /* 环信登录 */
        EMClient.getInstance().login(username, password, new EMCallBack() {// 回调
            // On success or failure alike, both callbacks load groups and conversations, fetch
            // contacts and then open the main screen. So a failed chat login does not block entry.
            @Override
            public void onSuccess() {
                Log.d("main", "登陆聊天服务器成功！");
                /* 环信方法(动态刷新)begin */
                EMClient.getInstance().groupManager().loadAllGroups();
                EMClient.getInstance().chatManager().loadAllConversations();
                // Contacts arrive asynchronously; initMainViewData, and with it navigation, waits
                // for this callback.
                new AddressBookStore().getContacts(new AddressBookStore.OnContactCallback() {
                    @Override
                    public void callback(Map<String, EaseUser> map) {
                        Global.USER = map;
                        initMainViewData();
                    }
                });


                // Removes any listener left from an earlier login before adding a new one, so only
                // one QXConnectionListener stays registered through WbwyApp.
                if (WbwyApp.mQXConnectionListener != null) EMClient.getInstance().removeConnectionListener(WbwyApp.mQXConnectionListener);
                WbwyApp.mQXConnectionListener = new QXConnectionListener(getApplicationContext());// 连接环信监听(动态刷新)
                EMClient.getInstance().addConnectionListener(WbwyApp.mQXConnectionListener);
                /* 环信方法end */
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            // Same steps as onSuccess; only the log line differs.
            @Override
            public void onError(int code, String message) {
                Log.d("main", "登陆聊天服务器失败！");
                /* 环信方法(动态刷新)begin */
                EMClient.getInstance().groupManager().loadAllGroups();
                EMClient.getInstance().chatManager().loadAllConversations();
                new AddressBookStore().getContacts(new AddressBookStore.OnContactCallback() {
                    @Override
                    public void callback(Map<String, EaseUser> map) {
                        Global.USER = map;

                        initMainViewData();
                    }
                });

                if (WbwyApp.mQXConnectionListener != null) EMClient.getInstance().removeConnectionListener(WbwyApp.mQXConnectionListener);
                WbwyApp.mQXConnectionListener = new QXConnectionListener(getApplicationContext());// 连接环信监听(动态刷新)
                EMClient.getInstance().addConnectionListener(WbwyApp.mQXConnectionListener);

                /* 环信方法end */
            }
        });
    }

    /**
     * 进入主界面并初始化菜单数据
     */
    private void initMainViewData() {
        // Navigates first; the requests below finish after this activity is finished and write
        // only to Global, not to this screen.
        toMain();

        /*工作菜单*/
        CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("menuWork"));
        // BG_TOP raises these menu requests in xUtils' background priority order.
        params.setPriority(Priority.BG_TOP);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // A response that is not a JSON array leaves Global.MenuData_work unchanged.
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

        /*支援菜单*/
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

        // Module setup runs right after the menu requests are queued, without waiting for them.
        ModuleUtil.initModules();

        // Only when the login response had no fileUrl block is the file URL taken from the
        // server's config parameters.
        if(!hasFileUrl) {
            CommonRequestParams paramsUrl = new CommonRequestParams(UrlUtil.getUrl("base/getConfigParams"));
            x.http().post(paramsUrl, new Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONArray array = new JSONArray(result);
                        for (int i = 0; i < array.length(); i ++ ) {
                            // Scans each config entry; every entry named HTTP_FILE_URL overwrites
                            // Global.FILEURL, so the last match wins, with "/" appended.
                            if ("HTTP_FILE_URL".equals(array.getJSONObject(i).getString("paramName")))
                                Global.FILEURL = array.getJSONObject(i).getString("paramValue") + "/";
                        }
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
        }
    }

    /**
     * finish() removes this screen from the back stack, so Back from MainActivity does not return
     * to the demo login.
     */
    private void toMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the addActivity call made in onCreate.
        ExitAppUtils.getInstance().delActivity(this);
    }
}
