/*
 * Verifies a mobile number with an image captcha and an SMS code, for a password reset when
 * verifyType is 0 or for registration otherwise. onButtonClick dispatches on the clicked view's
 * id. The next button and the get-code button each run a chain of nested GET requests. First the
 * number is checked (for a reset it must exist, for registration it must be unused), then the
 * image captcha is validated, and only then is the final request sent: resetpwd or registerAuth
 * with all three fields, or getverify to send the SMS code. Each step goes on only if the previous
 * reply reports success; otherwise that reply's "msg" is shown, and a successful getverify starts
 * a 60-second countdown that onDestroy stops.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_verifymobile)
public class VerifyMobileActivity extends BaseActivity {

    @ViewInject(R.id.mobile)
    private EditText mobile;
    @ViewInject(R.id.captcha)
    private EditText captcha;
    @ViewInject(R.id.verify)
    private EditText verify;
    @ViewInject(R.id.image_captcha)
    private ImageView image_captcha;
    @ViewInject(R.id.getverify)
    private Button getverify;
    /**
     * Seconds left in the resend countdown; the worker thread decrements it and the handler reads
     * it to build the button label.
     */
    private int count;
    /**
     * Created in startCount with no Looper argument, so it runs on the thread that called
     * startCount; the button is only changed through it.
     */
    private Handler handler;
    /**
     * Kept so that onDestroy can interrupt a countdown that is still running.
     */
    private Thread countThread;
    // 0找回密码 1注册
    private int verifyType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0, the reset flow, when the caller passes no value.
        verifyType = getIntent().getIntExtra("verifyType", 0);
        // Loads the first captcha image as soon as the screen opens.
        refreshCaptcha();
    }

    public void onButtonClick(View v) {
        // Next button: all three fields must be filled before anything is sent.
        if (v.getId() == R.id.okbtn) {
            // 点击下一步按钮
            final String m = mobile.getText().toString(); // 手机号
            String c = captcha.getText().toString(); // 图形验证码
            String ver = verify.getText().toString(); // 验证码
            // Fields are checked in order and only the first empty one is reported; a value made
            // only of spaces counts as empty.
            if ("".equals(m.trim())) {
                Global.showMessage(getString(R.string.phonenumberisempty));
                return;
            }
            if ("".equals(c.trim())) {
                Global.showMessage(getString(R.string.captchaisempty));
                return;
            }
            if ("".equals(ver.trim())) {
                Global.showMessage(getString(R.string.verifyisempty));
                return;
            }

            // 验证手机号是否存在
            CommonRequestParams params = new CommonRequestParams(
                    UrlUtil.getUrl(verifyType == 0 ? "mobileIsExist"
                            : "uniqueMobile"));
            // For a reset the request goes to mobileIsExist, for registration to uniqueMobile;
            // either replies with a boolean "success" that gates the next step.
            params.addQueryStringParameter("param", m.trim());
            params.addQueryStringParameter("name", "mobile");
            params.addQueryStringParameter("isPhone", "true");

            // Errors, cancellation and completion are ignored here and in the nested calls, so a
            // network failure at any step shows nothing and the user can tap again.
            x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {

                @Override
                public void onCancelled(CancelledException arg0) {

                }

                @Override
                public void onError(Throwable arg0, boolean arg1) {

                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(String arg0) {
                    try {
                        JSONObject jobj = new JSONObject(arg0);
                        // A reply without "success", or a failed reply without "msg", throws
                        // JSONException, which is only logged.
                        if (jobj.getBoolean("success")) {
                            CommonRequestParams params1 = new CommonRequestParams(
                                    UrlUtil.getUrl("captchaValidate"));
                            // The captcha is read from the field again when this reply arrives,
                            // untrimmed, so it can differ from the value checked before the
                            // request.
                            String c1 = captcha.getText().toString();
                            params1.addQueryStringParameter("name", "captcha");
                            params1.addQueryStringParameter("param", c1);
                            params1.addQueryStringParameter("isPhone", "true");
                            x.http().get(params1, new org.xutils.common.Callback.CommonCallback<String>() {

                                @Override
                                public void onCancelled(CancelledException arg0) {

                                }

                                @Override
                                public void onError(Throwable arg0, boolean arg1) {

                                }

                                @Override
                                public void onFinished() {

                                }

                                @Override
                                public void onSuccess(String arg0) {
                                    try {
                                        JSONObject jobj = new JSONObject(arg0);
                                        String status = jobj.getString("status");
                                        // captchaValidate answers with a "status" string, and only
                                        // "y" counts as a pass.
                                        if ("y".equals(status)) {
                                            // 验证码正确，则发送数据到后台验证验证码是否正确
                                            final String m = mobile.getText().toString(); // 手机号
                                            String c = captcha.getText().toString(); // 图形验证码
                                            String ver = verify.getText().toString(); // 验证码
                                            // A reset goes to resetpwd and registration to
                                            // registerAuth; mobile, captcha and code are all sent
                                            // trimmed.
                                            CommonRequestParams param = new CommonRequestParams(UrlUtil.getUrl(verifyType == 0 ? "resetpwd"
                                                    : "registerAuth"));
                                            param.addQueryStringParameter("mobile", m.trim());
                                            param.addQueryStringParameter("captcha", c.trim());
                                            param.addQueryStringParameter("verify", ver.trim()); // 验证码
                                            param.addQueryStringParameter("isPhone", "true");
                                            x.http().get(param, new org.xutils.common.Callback.CommonCallback<String>() {

                                                @Override
                                                public void onCancelled(CancelledException arg0) {

                                                }

                                                @Override
                                                public void onError(Throwable arg0, boolean arg1) {

                                                }

                                                @Override
                                                public void onFinished() {

                                                }

                                                @Override
                                                public void onSuccess(String arg0) {
                                                    try {
                                                        JSONObject obj = new JSONObject(arg0);
                                                        // For a verifyType other than 0 or 1 neither branch
                                                        // runs and the reply is dropped.
                                                        if (verifyType == 0) {
                                                            // 找回密码
                                                            if (obj.getBoolean("success")) {
                                                                // A successful reset check opens
                                                                // ResetPasswordActivity and closes this screen, so
                                                                // Back does not return here.
                                                                Intent intent = new Intent(VerifyMobileActivity.this, ResetPasswordActivity.class);
                                                                startActivity(intent);
                                                                finish();
                                                            } else {
                                                                // The server's msg is shown and the user stays on
                                                                // this screen to try again.
                                                                Global.showMessage(obj
                                                                        .getString("msg"));
                                                            }
                                                        } else if (verifyType == 1) {
                                                            // 用户注册
                                                            if (obj.getBoolean("success")) {
                                                                // Registration also goes on to ResetPasswordActivity
                                                                // on success.
                                                                Intent intent = new Intent(VerifyMobileActivity.this, ResetPasswordActivity.class);
                                                                startActivity(intent);
                                                                finish();
                                                            } else {
                                                                Global.showMessage(obj
                                                                        .getString("msg"));
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            // On a captcha mismatch the server's message is shown;
                                            // the image is not refreshed automatically.
                                            Global.showMessage(jobj
                                                    .getString("msg"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // Shown when the number check fails, using the server's own message.
                            Global.showMessage(jobj.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (v.getId() == R.id.image_captcha) {
            // 点击刷新验证码
            refreshCaptcha();
        } else if (v.getId() == R.id.backbtn) {
            finish();
        } else if (v.getId() == R.id.getverify) {
            // 获取验证码
            final String m = mobile.getText().toString(); // 手机号
            String c = captcha.getText().toString(); // 图形验证码
            if ("".equals(m.trim())) {
                Global.showMessage(getString(R.string.phonenumberisempty));
                return;
            }
            if ("".equals(c.trim())) {
                Global.showMessage(getString(R.string.captchaisempty));
                return;
            }
            // 验证手机号是否存在
            CommonRequestParams params = new CommonRequestParams(
                    UrlUtil.getUrl(verifyType == 0 ? "mobileIsExist"
                            : "uniqueMobile"));
            params.addQueryStringParameter("param", m.trim());
            params.addQueryStringParameter("name", "mobile");
            params.addQueryStringParameter("isPhone", "true");
            x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {

                @Override
                public void onCancelled(CancelledException arg0) {

                }

                @Override
                public void onError(Throwable arg0, boolean arg1) {

                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(String arg0) {
                    try {
                        JSONObject jobj = new JSONObject(arg0);
                        if (jobj.getBoolean("success")) {
                            CommonRequestParams params1 = new CommonRequestParams(
                                    UrlUtil.getUrl("captchaValidate"));
                            String c1 = captcha.getText().toString();
                            params1.addQueryStringParameter("name", "captcha");
                            params1.addQueryStringParameter("param", c1);
                            params1.addQueryStringParameter("isPhone", "true");
                            x.http().get(params1, new org.xutils.common.Callback.CommonCallback<String>() {

                                @Override
                                public void onCancelled(CancelledException arg0) {

                                }

                                @Override
                                public void onError(Throwable arg0, boolean arg1) {

                                }

                                @Override
                                public void onFinished() {

                                }

                                @Override
                                public void onSuccess(String arg0) {
                                    try {
                                        JSONObject jobj = new JSONObject(arg0);
                                        String status = jobj.getString("status");
                                        if ("y".equals(status)) {
                                            // 获取验证码
                                            final String m = mobile.getText().toString(); // 手机号
                                            // Only the mobile number is sent; the captcha is not
                                            // repeated in this request.
                                            CommonRequestParams param = new CommonRequestParams(
                                                    UrlUtil.getUrl("getverify"));
                                            param.addQueryStringParameter("mobile", m.trim());
                                            // Only the listener's onSuccess acts, by starting the
                                            // countdown; an error leaves the button enabled for
                                            // another try.
                                            x.http().get(param, new CommonHttpCallback(
                                                    new HttpCallbackListener() {

                                                        @Override
                                                        public void onSuccess(JSONObject obj,
                                                                              int totalCount,
                                                                              String rights) {
                                                            // Started only once the SMS request succeeds, so a
                                                            // failed request does not lock the button.
                                                            startCount();
                                                        }

                                                        @Override
                                                        public void onError(int errorNo,
                                                                            String strMsg) {
                                                        }

                                                        @Override
                                                        public void onCancelled(
                                                                org.xutils.common.Callback.CancelledException cex) {

                                                        }

                                                        @Override
                                                        public void onFinished() {

                                                        }
                                                    }, 0));
                                        } else {
                                            Global.showMessage(jobj
                                                    .getString("msg"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            Global.showMessage(jobj.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void refreshCaptcha() {
        // Appends the current time and a random value so each call uses a new URL, which stops the
        // image loader from reusing a cached picture. The two are joined as text, not added: a
        // time of 1000 and a random value of 0.25 give "?math=1000250.0".
        x.image().bind(image_captcha,
                UrlUtil.getUrl("captcha") + "?math=" + System.currentTimeMillis()
                        + Math.random() * 1000);
    }

    private void startCount() {
        // The button is disabled first, which stops a second countdown from starting while this
        // one runs.
        count = 60;
        getverify.setEnabled(false);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The message content is ignored; each message redraws the label from the current
                // count, so a count of 59 shows as the getverify text followed by "(59秒)".
                getverify.setText(getString(R.string.getverify) + "(" + count
                        + "秒)");
            }
        };

        // Runs off the handler's thread so that sleeping does not block the UI; views change only
        // through handler.
        countThread = new Thread() {
            @Override
            public void run() {
                // Each pass sleeps 1 s, decrements and then posts. The label therefore shows 59
                // down to 0, and an interrupt ends the countdown.
                while (count > 0) {
                    try {
                        Thread.sleep(1000); //休眠1秒钟
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    count--;
                    handler.sendEmptyMessage(0);

                }
                // 按钮只能在主线程中更新
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getverify.setEnabled(true);
                        getverify.setText(getString(R.string.getverify));
                    }
                });
                super.run();
            }

        };
        countThread.start();

    }

    @Override
    protected void onDestroy() {
        // Interrupting wakes the sleeping thread, which then returns at once.
        if (countThread != null) {
            countThread.interrupt();
        }
        if (handler != null) {
            // Passing null removes every pending label update and the button-restore runnable, so
            // none of them reaches the views after destruction.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean haActionBar() {
        return true;
    }
}
