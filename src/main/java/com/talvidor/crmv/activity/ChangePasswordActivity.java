/*
 * Lets a user change a password. Three fields are checked locally, then a confirmation dialog
 * appears, and only its positive button posts the request. The employee id comes from the long
 * intent extra "data" read at startup and is sent with the old and new passwords.
 * CommonHttpCallback, built with this activity and request code 0, reports back through the
 * HttpCallbackListener methods below. On success the screen closes; on failure the OK button is
 * enabled again so the user can retry.
 */
package com.talvidor.crmv.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.NetworkUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.WaitDialog;
import com.talvidor.crmv.widget.view.AlertDialog;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener,HttpCallbackListener{


    private EditText passwordBefore;
    private EditText passwordUpdate;
    private EditText passwordConfirm;
    private TextView okText;
    private WaitDialog waitDialog;
    /**
     * Sent as "id"; it is -1 when the starting intent has no "data" extra, and is then sent as the
     * string "-1".
     */
    private long extraData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_change_password);
        initViews();
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.edit_main);
        okText = (TextView) findViewById(R.id.okbtn);
        TextView backText = (TextView) findViewById(R.id.backbtn);
        passwordBefore = (EditText)findViewById(R.id.password_before);
        passwordUpdate = (EditText)findViewById(R.id.password_update);
        passwordConfirm = (EditText)findViewById(R.id.password_confirm);
        okText.setOnClickListener(this);
        backText.setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= 19) {
            linearLayout.setPadding(0, Global.dip2px(getApplicationContext(), 19), 0, 0);
        }
        if (getActionBar() != null)
            getActionBar().hide();
        extraData = getIntent().getLongExtra("data",-1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.talvidor.crmv.R.id.backbtn:
                finish();
                break;
            case com.talvidor.crmv.R.id.okbtn:
                InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mInputMethodManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
                submit();
                break;
        }

    }

    private void submit(){
        // Connectivity is checked before the fields, so with no network the user sees only the
        // no-network message even if fields are empty.
        if (!NetworkUtil.isNetworkConnected(x.app())) {
            Global.showMessage(x.app().getString(R.string.nonetwork));
            return;
        }
        String url = Global.BASEURL + "employee/modifyPassword";
        final CommonRequestParams params = new CommonRequestParams(url);
        params.addBodyParameter("moduleId", "employee");
        // Parameters are added while validation runs; an early return drops the half-built params
        // object and nothing is sent.
        params.addBodyParameter("id", extraData+"");
        final String beforePwd = passwordBefore.getText().toString();
        if(ValueUtil.isEmpty(beforePwd)){
            Toast.makeText(ChangePasswordActivity.this,"请输入原密码",Toast.LENGTH_SHORT).show();
            return;
        }else{
            params.addBodyParameter("oldPassword", beforePwd);
        }

        String pwd = passwordUpdate.getText().toString();
        String confirmPwd = passwordConfirm.getText().toString();
        // Checks run in a fixed order and stop at the first failure: empty new password, then
        // empty confirmation, then mismatch. For example, "abc" and "abd" are both non-empty, so
        // the mismatch toast is shown and no request is made.
        if(ValueUtil.isEmpty(pwd) || ValueUtil.isEmpty(confirmPwd) || !pwd.equals(confirmPwd)){
            if(ValueUtil.isEmpty(pwd)){
                Toast.makeText(ChangePasswordActivity.this,"请输入密码",Toast.LENGTH_SHORT).show();
                return;
            }else if(ValueUtil.isEmpty(confirmPwd)){
                Toast.makeText(ChangePasswordActivity.this,"请确认输入密码",Toast.LENGTH_SHORT).show();
                return;
            }else if(!pwd.equals(confirmPwd)){
                Toast.makeText(ChangePasswordActivity.this,"密码设置不一致",Toast.LENGTH_SHORT).show();
                return;
            }
        }else{
            params.addBodyParameter("newPassword", pwd);
            params.addBodyParameter("confirmNewPassword", confirmPwd);
        }


        // Nothing is posted until the user confirms; the negative button's handler does nothing
        // itself.
        new AlertDialog(ChangePasswordActivity.this)
                .builder()
                .setMsg(getString(R.string.form_submit))
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        waitDialog = new WaitDialog(ChangePasswordActivity.this, "请稍后...");
                        waitDialog.show();
                        x.http().post(params, new CommonHttpCallback(ChangePasswordActivity.this, 0));
                        // Disabling OK after posting blocks a second request while this one is
                        // pending; onError enables it again.
                        okText.setClickable(false);
                    }
                }).show();
    }

    @Override
    public void onSuccess(JSONObject result, int what, String extra) {
        if (waitDialog != null && waitDialog.isShowing())
            waitDialog.dismiss();
        Toast.makeText(ChangePasswordActivity.this,"操作成功",Toast.LENGTH_SHORT).show();
        // The OK button is not re-enabled on success because the activity finishes.
        finish();
    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onError(int what, String msg) {
        if (waitDialog != null && waitDialog.isShowing())
            waitDialog.dismiss();
        okText.setClickable(true);
        // A generic failure message is shown only when msg is empty; this method shows nothing for
        // a non-empty msg.
        if (ValueUtil.isEmpty(msg))
            Global.showMessage("网络请求失败");
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {

    }
}
