/*
 * Lets the user type a new password twice and posts it to the URL that UrlUtil gives for
 * "reseted". The layout and both input fields are bound through xUtils ContentView and ViewInject
 * annotations. An empty or mismatched entry shows a message and sends nothing. A successful
 * response closes the screen, and an error shows the exception's message.
 */
package com.talvidor.crmv.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.UrlUtil;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/***
 * 修改密码
 *
 */
@ContentView(R.layout.activity_resetpassword)
public class ResetPasswordActivity extends BaseActivity {

    /**
     * Bound to R.id.newpassword by the ViewInject annotation; holds the first entry.
     */
    @ViewInject(R.id.newpassword)
    private EditText newpassword;

    /**
     * Holds the repeated entry, which must equal the first one before anything is sent.
     */
    @ViewInject(R.id.submitnewpassword)
    private EditText submitnewpassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Text class combined with the password variation masks the typed characters; the confirm
        // field gets the same setting.
        newpassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        submitnewpassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
    }

    @Override
    public boolean haActionBar() {
        return true;
    }

    /**
     * Only okbtn and backbtn are acted on; a view with any other id does nothing.
     */
    public void onButtonClick(View v) {
        if (v.getId() == R.id.okbtn) {
            final String pwd = newpassword.getText().toString();
            String pwdagain = submitnewpassword.getText().toString();

            // Only an exactly empty entry is rejected, so a password made of spaces passes this
            // check.
            if ("".equals(pwd)) {
                Global.showMessage(getString(R.string.passwordisempty));
                return;
            }
            // For example, "abc" and "abd" show the passwordsdifferent message and return before
            // any request is built.
            if (!pwd.equals(pwdagain)) {
                Global.showMessage(getString(R.string.passwordsdifferent));
                return;
            }

            String url = UrlUtil.getUrl("reseted");
            CommonRequestParams p = new CommonRequestParams(url);
            // The password goes in the request body, while isPhone goes in the query string.
            p.addBodyParameter("password", pwd);
            p.addQueryStringParameter("isPhone", "true");
            Callback.CommonCallback callback = new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // The response body is not read; any success simply closes the screen.
                    finish();
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Falls back to toString when the exception has no message, so the user always
                    // sees some text.
                    Global.showMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            };

            x.http().post(p, callback);

        } else if (v.getId() == R.id.backbtn) {
            finish();
        }
    }

}
