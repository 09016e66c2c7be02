/*
 * Demo-login screen that prefills stored demo credentials, checks the input and posts it to the
 * demo login endpoint chosen by Constant.demoUrl. On success it writes the demo server address
 * into the app's shared service address holders and opens DemoLoginActivity. The credentials are
 * saved through Des into the settings before the request is sent, so they are kept even when login
 * fails. A separate text view places a phone call once CALL_PHONE permission is granted.
 */
package com.talvidor.crmv.demo;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.common.Constant;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.Des;
import com.talvidor.crmv.util.ExitAppUtils;
import com.talvidor.crmv.util.UrlUtil;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(value = R.layout.layout_demo)
public class DemoActivity extends AppCompatActivity {
    @ViewInject(R.id.test_tv)
    private TextView call;
    public static final String phoneNumber = "4000000000";
    @ViewInject(R.id.demo_toolbar)
    private Toolbar toolBar;
    @ViewInject(R.id.demo_login_username)
    private EditText userName;
    @ViewInject(R.id.demo_login_password)
    private EditText passWord;
    @ViewInject(R.id.login_loginbtn)
    private Button loginBtn;
    private ProgressDialog progressDialog;

    /**
     * 打开登录页面
     */
    public static void getInstance(Activity context) {
        context.startActivity(new Intent(context, DemoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 状态栏设置
        initSystemBar(this);
        // 注入view
        x.view().inject(this);

        // Paired with delActivity in onDestroy, so the activity stays registered for its whole
        // lifetime.
        ExitAppUtils.getInstance().addActivity(this);

        // Must come after x.view().inject, which fills the @ViewInject fields these methods use;
        // before it they are null.
        initViews();

        initListener();
    }

    /**
     * Works on any Activity passed in and touches only that activity's window; the translucent
     * flag applies only from API 19 onward, while the tint setup runs on every version.
     */
    public static void initSystemBar(Activity context) {
        if (Build.VERSION.SDK_INT >= 19) {
            Window mWindow = context.getWindow();
            WindowManager.LayoutParams mLayoutParams = mWindow.getAttributes();
            // 状态栏半透明
            mLayoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            mWindow.setAttributes(mLayoutParams);
        }

        /**-----------------修改状态栏颜色------------------**/
        SystemBarTintManager tintManager = new SystemBarTintManager(context);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        // 使用颜色资源
        tintManager.setStatusBarTintResource(R.color.gray_bg_primary);
    }

    private void initViews() {
        // 设置toolbar
        setSupportActionBar(toolBar);
        // Non-null here because setSupportActionBar was just given the injected toolbar; the up
        // arrow it enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            String name = Global.getSettingString("wbwy_demo_username");
            Log.e("settingString", name);
            // Both fields are filled only when a stored user name exists, and the password is
            // decrypted without a check of its own; any failure is caught, leaving the remaining
            // fields as they were.
            if (!TextUtils.isEmpty(name)) {
                userName.setText(Des.deCrypto(Global.getSettingString("wbwy_demo_username"), "CHANGEME"));
                passWord.setText(Des.deCrypto(Global.getSettingString("wbwy_demo_password"), "CHANGEME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen, and the return value still comes from super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initListener() {
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //用intent启动拨打电话，未授权时先申请 CALL_PHONE
                if (ActivityCompat.checkSelfPermission(DemoActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // Returns without placing the call, so the user has to tap again once
                    // permission is granted; request code 1 identifies this request.
                    ActivityCompat.requestPermissions(DemoActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                    return;
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_CALL);
                // ACTION_CALL places the call directly instead of opening the dialer, which is why
                // the permission check comes first.
                intent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            }
        });
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = userName.getText().toString();
                String word = passWord.getText().toString();
                // The name is checked before the password, so each tap shows at most one message.
                if (TextUtils.isEmpty(name)) {
                    Global.showMessage("请输入账号");
                } else if (TextUtils.isEmpty(word)) {
                    Global.showMessage("请输入密码");
                } else {
                    // A new dialog is made on each tap, and only onSuccess and onError below
                    // dismiss it.
                    progressDialog = new ProgressDialog(DemoActivity.this);
                    progressDialog.setMessage("正在登陆...");
                    progressDialog.show();
                    CommonRequestParams params = new CommonRequestParams(Constant.demoUrl(Constant.DEMO_LOGIN_URL));
                    // The user id and flags go in the query string and the password in the POST
                    // body; CommonRequestParams also adds authToken when a token is stored.
                    params.addQueryStringParameter("userId", name);
                    params.addBodyParameter("password", word);
                    params.addQueryStringParameter("loginKind", "2");
                    params.addQueryStringParameter("clentType", "android");
                    params.addQueryStringParameter("macAddress", Global.MAC_ADDRESS);
                    params.addQueryStringParameter("phoneModel", Global.PHONE_MODEL); // 设备型号

                    try {
                        // Runs before the request, so a failed login still overwrites the stored
                        // credentials; an encryption failure just skips saving.
                        Global.setSettingString("wbwy_demo_username", Des.enCrypto(name, "CHANGEME"));
                        Global.setSettingString("wbwy_demo_password", Des.enCrypto(word, "CHANGEME"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    x.http().post(params, new CommonHttpCallback(new HttpCallbackListener() {
                        @Override
                        public void onSuccess(JSONObject object, int resultCode, String result) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // The same demo base address is written to Global, UrlUtil and
                            // UrlHelper before moving on; with no wbwy_demo_service setting it is
                            // DEMO_URL unchanged.
                            Global.BASEURL = Constant.demoUrl(Constant.DEMO_URL);
                            UrlUtil.serviceAddress = Global.BASEURL;
                            UrlHelper.INSTANCE.setServiceAddress(Global.BASEURL);
                            DemoLoginActivity.getInstance(DemoActivity.this);
                        }

                        @Override
                        public void onError(int resultCode, String result) {
                            // Only closes the dialog, because CommonHttpCallback has already
                            // toasted any server message from a parseable reply.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                        // Cancel and finish do nothing here, so the dialog is closed only in
                        // onSuccess and onError.
                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    }, 0));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the entry added by addActivity in onCreate.
        ExitAppUtils.getInstance().delActivity(this);
    }
}
