package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.util.Des;
import com.talvidor.crmv.widget.view.GestureLockViewGroup;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing in: a saved login at launch, the two login pages, the gesture unlock, a link from another app. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void savedLoginSignsInAtLaunch() throws Exception {
		// Cleared first, so the 200 below can only come from a token that this launch obtained.
		Global.TOKEN = "";
		saveLogin("zhangsan@example.com", "123456");
		TestSupport.launch();
		TestSupport.next(MainActivity.class);
		assertEquals("张三", Global.EMPLOYEE.getString("name"));
		assertEquals(200, status(TestSupport.server().getBaseUrl(), Global.TOKEN));
		assertPasswordKeptOutOfTheLog();
	}

	@Test
	public void wrongSavedPasswordLandsOnLoginWithServerMessage() throws Exception {
		// a phone that has not granted reading its state: launch and login screen go on without a device id
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		saveLogin("zhangsan@example.com", "wrong");
		TestSupport.launch();
		LoginActivity login = TestSupport.next(LoginActivity.class);
		// The toast carries the server's refusal text, and the username field is filled again from
		// the saved login.
		assertEquals("用户名或密码错误", TestSupport.toast());
		assertEquals("zhangsan@example.com", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
	}

	@Test
	public void companyPagePicksCompanyAndSignsIn() throws Exception {
		Global.setSettingBoolean("has_userid", true);
		LoginActivity login = TestSupport.launchToLogin();
		((ViewPager) login.findViewById(R.id.login_viewpager)).setCurrentItem(1);
		// The company login is page 1. Its fields are looked up from that page's root because page
		// 0 uses the same ids, such as login_username.
		View page = page(login.findViewById(R.id.login_account));
		EditText userId = page.findViewById(R.id.login_username);
		// the company list icon at the right end of the field
		long t = SystemClock.uptimeMillis();
		// Only a release is dispatched, at the field's last pixel column and one pixel below its
		// top.
		userId.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, userId.getWidth() - 1, 1, 0));
		UserIdActivity picker = TestSupport.next(UserIdActivity.class);
		ListView list = picker.findViewById(R.id.userid_lv);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() > 0);
		shadowOf(list).performItemClick(0);
		// Choosing a row finishes the picker with a result.
		assertTrue(picker.isFinishing());
		// Robolectric does not pass a finished activity's result back to its caller, so the
		// picker's result intent is delivered to the login screen here.
		shadowOf(login).receiveResult(new Intent(login, UserIdActivity.class), Activity.RESULT_OK,
				shadowOf(picker).getResultIntent());
		assertEquals("crm01", userId.getText().toString());

		((EditText) page.findViewById(R.id.login_account)).setText("lisi");
		((EditText) page.findViewById(R.id.login_password)).setText("123456");
		page.findViewById(R.id.login_loginbtn).performClick();
		TestSupport.next(MainActivity.class);
		assertEquals("李四", Global.EMPLOYEE.getString("name"));
	}

	@Test
	public void refusedLoginSaysWhyAndStays() {
		LoginActivity login = TestSupport.launchToLogin();
		EditText name = login.findViewById(R.id.login_username);
		EditText password = login.findViewById(R.id.login_password);
		// An empty username and a wrong password must both get the same refusal.
		String[][] tries = {{"", "123456"}, {"zhangsan@example.com", "654321"}};
		for (String[] t : tries) {
			name.setText(t[0]);
			password.setText(t[1]);
			login.findViewById(R.id.login_loginbtn).performClick();
			TestSupport.idleUntil(() -> !TestSupport.toast().isEmpty());
			assertEquals("用户名或密码错误", TestSupport.toast());
			assertFalse(login.isFinishing());
			// Nothing was started, so the refusal kept the user on the login screen.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			// Clears the toast so that the next try's wait cannot be met by this try's message.
			org.robolectric.shadows.ShadowToast.reset();
		}
		assertPasswordKeptOutOfTheLog();
	}

	/** A password goes in the request's body, never in its address, which servers and proxies log. */
	private static void assertPasswordKeptOutOfTheLog() {
		// Each logged request target is checked, and a failure message shows the offending one.
		for (String target : TestSupport.server().accessLog()) {
			assertFalse(target, target.contains("password"));
		}
	}

	@Test
	public void gestureUnlockAfterLogin() {
		LoginActivity login = TestSupport.launchToLogin();
		((EditText) login.findViewById(R.id.login_username)).setText("wangwu@example.com");
		((EditText) login.findViewById(R.id.login_password)).setText("123456");
		login.findViewById(R.id.login_loginbtn).performClick();
		LoginGestureActivity gesture = TestSupport.next(LoginGestureActivity.class);
		GestureLockViewGroup pad = gesture.findViewById(R.id.login_gesture_lock);
		draw(pad, 1, 2, 3);
		// A three-cell stroke is refused with a warning, and the screen stays open.
		assertEquals("手势错误，请重新输入", ((TextView) gesture.findViewById(R.id.login_gesture_warn)).getText().toString());
		assertFalse(gesture.isFinishing());
		// the seed's gesture: MD5 of "0124678", cell ids less one
		draw(pad, 1, 2, 3, 5, 7, 8, 9);
		assertTrue(gesture.isFinishing());
		TestSupport.next(MainActivity.class);
	}

	@Test
	public void linkFromAnotherAppSignsIn() throws Exception {
		// Reset first, so the assertion below proves the link set it.
		Global.isOutLogin = false;
		Application app = RuntimeEnvironment.getApplication();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("crmv://login?userId=crm01&account=lisi&password=123456"));
		// The component is whatever activity the manifest resolves for the crmv link, so resolving
		// fails unless the link is declared there.
		view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		Robolectric.buildActivity(LaunchActivity.class, view).setup();
		TestSupport.next(LaunchActivity.class);
		TestSupport.next(MainActivity.class);
		assertTrue(Global.isOutLogin);
		assertEquals("李四", Global.EMPLOYEE.getString("name"));
		// The credentials in the link produced a token the server accepts.
		assertEquals(200, status(TestSupport.server().getBaseUrl(), Global.TOKEN));
	}

	/** Saves an employee-page login the way the login screen does. */
	static void saveLogin(String email, String password) throws Exception {
		// Page 0 is the employee login page, which the launch reads back together with the two
		// encrypted values.
		Global.setSettingInt("wbwy_currentpage", 0);
		Global.setSettingString("wbwy_username", Des.enCrypto(email, "talvidor"));
		Global.setSettingString("wbwy_password", Des.enCrypto(password, "talvidor"));
	}

	/** The HTTP status of an authenticated call to a stand-in server with this token. */
	static int status(String baseUrl, String token) throws Exception {
		// The token is sent as the authToken query parameter.
		URL url = new URL(baseUrl + "notify/getUnreadNum?authToken=" + token);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try {
			// getResponseCode makes the request; the connection is released whether or not it
			// throws.
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	/** Draws a gesture through the pad's cells (numbered 1-9 by rows) with one finger. */
	static void draw(GestureLockViewGroup pad, int... cells) {
		// The cells form a 3 by 3 grid over the pad's shorter side. On a 300 by 360 pad a cell is
		// 100, so cell 5 is touched at (150, 150) and cell 9 at (250, 250).
		float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
		// All events share one timestamp.
		long t = SystemClock.uptimeMillis();
		float x = 0;
		float y = 0;
		for (int i = 0; i < cells.length; i++) {
			x = ((cells[i] - 1) % 3 + 0.5f) * cell;
			y = ((cells[i] - 1) / 3 + 0.5f) * cell;
			// The first cell is a press and the rest are moves, so the finger stays down along the
			// whole path.
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// The lift comes at the last cell's point; with no cells it is a lone release at (0, 0).
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static View page(View field) {
		View v = field;
		// The field must sit inside a ViewPager page; the loop climbs to the ancestor directly
		// under the pager.
		while (!(v.getParent() instanceof ViewPager)) {
			v = (View) v.getParent();
		}
		return v;
	}
}
