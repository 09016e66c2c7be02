/*
 * Drives VerifyMobileActivity from the login screen's forgot-password and register buttons against
 * the CrmServer, which supplies the current captcha and the SMS code sent to a mobile. verify
 * types the mobile and captcha and requests the code. It waits until the request button is
 * disabled, then enters the code; newPassword completes the flow on ResetPasswordActivity. The
 * refusal test checks that a wrong captcha and a wrong SMS code each get their own toast.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recovering a forgotten password and registering (then signing in), by mobile, captcha and SMS code. */
@RunWith(RobolectricTestRunner.class)
public class VerifyMobileActivityTest {

	@Test
	public void forgottenPasswordIsReset() throws Exception {
		// The account returned is the server's own record, so the new password can be read from it
		// directly.
		JSONObject account = TestSupport.server().account("13800000002");
		String old = account.getString("password");
		try {
			VerifyMobileActivity verify = open(R.id.login_forget_password_button);
			verify(verify, "13800000002");
			newPassword("abc123");
			assertEquals("abc123", account.getString("password"));
		} finally {
			// The old password is put back even if the test fails, so later tests that sign in
			// with it keep working.
			account.put("password", old);
		}
	}

	@Test
	public void registerVerifiesNewMobile() throws Exception {
		VerifyMobileActivity verify = open(R.id.login_register_button);
		// A mobile without an account yet, so the flow registers it.
		verify(verify, "13900000009");
		newPassword("abc123");
		assertEquals("abc123", TestSupport.server().account("13900000009").getString("password"));
		// the new account signs in on the employee page with its mobile
		TestSupport.signIn("13900000009", "abc123");
		assertEquals("13900000009", Global.EMPLOYEE.getString("mobile"));
	}

	@Test
	public void wrongCaptchaOrSmsCodeIsRefused() {
		VerifyMobileActivity verify = open(R.id.login_forget_password_button);
		waitForCaptcha(verify);
		((EditText) verify.findViewById(R.id.mobile)).setText("13800000001");
		((EditText) verify.findViewById(R.id.captcha)).setText("abcd");
		verify.findViewById(R.id.getverify).performClick();
		TestSupport.idleUntil(() -> "验证码错误".equals(TestSupport.toast()));
		// A refused captcha leaves the request button enabled for another try.
		assertTrue(verify.findViewById(R.id.getverify).isEnabled());

		((EditText) verify.findViewById(R.id.captcha)).setText(TestSupport.server().captchaCode());
		verify.findViewById(R.id.getverify).performClick();
		// The button being disabled is the sign that the SMS code was requested.
		TestSupport.idleUntil(() -> !verify.findViewById(R.id.getverify).isEnabled());
		((EditText) verify.findViewById(R.id.verify)).setText("abcdef");
		verify.findViewById(R.id.okbtn).performClick();
		TestSupport.idleUntil(() -> "短信验证码错误".equals(TestSupport.toast()));
		// A wrong SMS code keeps the screen open and starts nothing.
		assertFalse(verify.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static VerifyMobileActivity open(int button) {
		TestSupport.launchToLogin().findViewById(button).performClick();
		return TestSupport.next(VerifyMobileActivity.class);
	}

	private static void waitForCaptcha(VerifyMobileActivity verify) {
		ImageView image = verify.findViewById(R.id.image_captcha);
		// shown once loaded (until then the loader keeps its own placeholder drawable there)
		TestSupport.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
	}

	/** Types the mobile and the captcha read off the image, asks for the SMS code, types it and goes on. */
	private static void verify(VerifyMobileActivity verify, String mobile) {
		waitForCaptcha(verify);
		((EditText) verify.findViewById(R.id.mobile)).setText(mobile);
		((EditText) verify.findViewById(R.id.captcha)).setText(TestSupport.server().captchaCode());
		verify.findViewById(R.id.getverify).performClick();
		// Waiting here makes sure the code was sent before it is read back from the server.
		TestSupport.idleUntil(() -> !verify.findViewById(R.id.getverify).isEnabled());
		((EditText) verify.findViewById(R.id.verify)).setText(TestSupport.server().smsCode(mobile));
		verify.findViewById(R.id.okbtn).performClick();
	}

	private static void newPassword(String password) {
		ResetPasswordActivity reset = TestSupport.next(ResetPasswordActivity.class);
		((EditText) reset.findViewById(R.id.newpassword)).setText(password);
		((EditText) reset.findViewById(R.id.submitnewpassword)).setText(password);
		reset.findViewById(R.id.okbtn).performClick();
		TestSupport.idleUntil(reset::isFinishing);
	}
}
