/*
 * Drives the security centre reached from the main toolbar. It covers a password change accepted
 * through a confirm dialog, the gesture switch that shows or hides the gesture row, and a gesture
 * set by drawing twice on the lock pad. Results are read from the test server's account and
 * employee records and from the app's settings. The @After step restores the password and clears
 * the gesture, because the tests change them and every sign-in uses the same account.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.util.Des;
import com.talvidor.crmv.widget.view.GestureLockViewGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The security centre: password change, gesture lock on and off, gesture setting. */
@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

	/** The seed's sales manager signs in for these tests; his password and gesture are put back after each. */
	@After
	public void restoreZhangsan() throws Exception {
		// JUnit runs this even after a failed assertion, so a half-finished change cannot leave
		// later sign-ins with a different password or gesture.
		TestSupport.server().account("13800000001").put("password", "123456");
		employee().put("isGesture", false).put("gesture", "");
	}

	@Test
	public void changePassword() throws Exception {
		ChangePasswordActivity change = openChangePassword(openSecurity(TestSupport.signIn()));
		// fill gives true only when a new confirm dialog came up and was accepted.
		assertTrue(fill(change, "123456", "abc123", "abc123"));
		TestSupport.idleUntil(change::isFinishing);
		assertEquals("操作成功", TestSupport.toast());
		assertEquals("abc123", TestSupport.server().account("13800000001").getString("password"));
	}

	@Test
	public void gestureLockOnSetAndOff() throws Exception {
		MainActivity main = TestSupport.signIn();
		PasswordActivity security = openSecurity(main);
		View row = security.findViewById(R.id.rv_change_gesture);
		assertEquals(View.GONE, row.getVisibility());
		security.findViewById(R.id.switch_button).performClick();
		assertEquals(View.VISIBLE, row.getVisibility());
		// The switch is saved to the server after the click; opt may give a Boolean or a string,
		// so both are compared through String.valueOf.
		TestSupport.idleUntil(() -> "true".equals(String.valueOf(employee().opt("isGesture"))));

		row.performClick();
		GestureActivity gesture = TestSupport.next(GestureActivity.class);
		assertEquals("设置手势", ((TextView) gesture.findViewById(R.id.toolbar_title)).getText().toString());
		GestureLockViewGroup pad = gesture.findViewById(R.id.gestureLockViewGroup);
		// The first drawing asks for a repeat; a second, identical drawing completes the setting
		// and closes the screen.
		SignInTest.draw(pad, 1, 5, 9, 6);
		assertEquals("请再次输入手势", warn(gesture));
		SignInTest.draw(pad, 1, 5, 9, 6);
		TestSupport.idleUntil(gesture::isFinishing);
		// The server holds an MD5 of 0485, which is the drawn cells 1, 5, 9, 6 each lowered by
		// one, while the local setting keeps the cells as drawn.
		assertEquals(Des.MD5("0485"), employee().getString("gesture"));
		assertEquals("[1,5,9,6]", Global.getSettingString("lockSecrect"));

		// the centre opened again shows the lock on, and one tap turns it off
		security.finish();
		// Opened again after finishing, the centre reads the lock state anew and shows the row.
		security = openSecurity(main);
		row = security.findViewById(R.id.rv_change_gesture);
		assertEquals(View.VISIBLE, row.getVisibility());
		security.findViewById(R.id.switch_button).performClick();
		assertEquals(View.GONE, row.getVisibility());
		TestSupport.idleUntil(() -> "false".equals(String.valueOf(employee().opt("isGesture"))));

		// and back from the password screen the lock is still off
		TestSupport.settle(300);
		// The settle lets the switch's save finish first; coming back from the password screen
		// must leave the row hidden.
		ChangePasswordActivity change = openChangePassword(security);
		change.finish();
		TestSupport.back(security, change);
		assertEquals("设置手势", ((TextView) security.findViewById(R.id.gesture_title)).getText().toString());
		assertEquals(View.GONE, row.getVisibility());
	}

	@Test
	public void refusedPasswordsAndGestures() throws Exception {
		PasswordActivity security = openSecurity(TestSupport.signIn());
		ChangePasswordActivity change = openChangePassword(security);
		// Mismatched new passwords are refused on the screen with no confirm dialog, so fill gives
		// false.
		assertFalse(fill(change, "123456", "abc123", "abc124"));
		assertEquals("密码设置不一致", TestSupport.toast());
		// A wrong old password still gets the confirm dialog; the server then refuses it, the
		// screen stays open and the stored password is unchanged.
		assertTrue(fill(change, "654321", "abc123", "abc123"));
		TestSupport.idleUntil(() -> "原密码错误".equals(TestSupport.toast()));
		assertFalse(change.isFinishing());
		assertEquals("123456", TestSupport.server().account("13800000001").getString("password"));
		change.finish();

		security.findViewById(R.id.switch_button).performClick();
		security.findViewById(R.id.rv_change_gesture).performClick();
		GestureActivity gesture = TestSupport.next(GestureActivity.class);
		GestureLockViewGroup pad = gesture.findViewById(R.id.gestureLockViewGroup);
		SignInTest.draw(pad, 1, 5, 9, 6);
		// A shorter second drawing does not match the first, so the setting is refused and the
		// server's gesture stays empty.
		SignInTest.draw(pad, 1, 5, 9);
		assertEquals("与初始设置的手势不一致", warn(gesture));
		assertFalse(gesture.isFinishing());
		assertEquals("", employee().getString("gesture"));
	}

	private static PasswordActivity openSecurity(MainActivity main) {
		TestSupport.tapToolbar(main, "安全中心");
		return TestSupport.next(PasswordActivity.class);
	}

	private static ChangePasswordActivity openChangePassword(PasswordActivity security) {
		security.findViewById(R.id.rv_change_password).performClick();
		return TestSupport.next(ChangePasswordActivity.class);
	}

	/** Types the old, new and repeated password and submits; confirms and says so if asked. */
	private static boolean fill(ChangePasswordActivity change, String old, String password, String again) {
		// The latest dialog before submitting; if the same one is still the latest afterwards, no
		// confirm dialog was opened.
		Dialog before = ShadowDialog.getLatestDialog();
		((EditText) change.findViewById(R.id.password_before)).setText(old);
		((EditText) change.findViewById(R.id.password_update)).setText(password);
		((EditText) change.findViewById(R.id.password_confirm)).setText(again);
		change.findViewById(R.id.okbtn).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		if (confirm == null || confirm == before) {
			return false;
		}
		TestSupport.findText(confirm.getWindow().getDecorView(), "确定").performClick();
		return true;
	}

	private static String warn(GestureActivity gesture) {
		return ((TextView) gesture.findViewById(R.id.warn_title)).getText().toString();
	}

	private static JSONObject employee() {
		return TestSupport.stored("employee", "id", 1);
	}
}
