/*
 * Signs in and checks the main screen's toolbar menu, logging out, and the return to the login
 * screen when the session is lost. The menu test taps each title and expects the activity at the
 * same index to open. It then logs out and checks that the chat user and push tags are cleared and
 * that the server starts rejecting the old token. The other two tests end the session in different
 * ways, on the server or through a chat disconnect, and expect LoginActivity with a toast.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.demo.DesignActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;

/** The main screen's menu opens its screens; log out, and the forced re-login when the session ends. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void menuOpensItsScreensAndLogsOut() throws Exception {
		MainActivity main = TestSupport.signIn();
		// titles and screens are parallel arrays, and index i pairs a menu title with the activity
		// it must open.
		String[] titles = {"消息", "通讯录", "安全中心", "设置", "签名设置", "关于", "意见反馈"};
		Class<?>[] screens = {MessageActivity.class, ContactListActivity.class, PasswordActivity.class,
				DesignActivity.class, AutographActivity.class, VersionMessageActivity.class, FeedbackActivity.class};
		for (int i = 0; i < titles.length; i++) {
			TestSupport.tapToolbar(main, titles[i]);
			TestSupport.next(screens[i].asSubclass(Activity.class));
		}

		// The token is saved before logging out so the server can be asked about it afterwards.
		String token = Global.TOKEN;
		TestSupport.tapToolbar(main, "退出登录");
		TestSupport.next(OutLoginActivity.class);
		assertTrue(main.isFinishing());
		assertNull(EMClient.getInstance().getCurrentUser());
		assertTrue(JPushInterface.getTags().isEmpty());
		// The server's logout can finish after the screen changes, so the 401 for the old token is
		// polled for.
		TestSupport.idleUntil(() -> status(token) == 401);

		// the app opened again stays on the login screen, its fields empty
		LoginActivity login = TestSupport.launchToLogin();
		assertEquals("", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
	}

	@Test
	public void expiredSessionSendsUserToLoginEveryTime() throws Exception {
		MainActivity main = TestSupport.signIn();
		// The second pass shows that the redirect still happens after the user has signed in
		// again.
		for (int i = 0; i < 2; i++) {
			// the session ends on the server (as when it times out), then the user sends feedback
			post("logout?authToken=" + Global.TOKEN);
			TestSupport.tapToolbar(main, "意见反馈");
			FeedbackActivity feedback = TestSupport.next(FeedbackActivity.class);
			((EditText) feedback.findViewById(R.id.feedback)).setText("列表加载慢");
			feedback.findViewById(R.id.okbtn).performClick();
			TestSupport.tapInDialog("确定");
			LoginActivity login = TestSupport.next(LoginActivity.class);
			assertTrue(ShadowToast.showedToast("登录状态失效,请重新登录"));
			// Clearing the toasts stops the next pass from passing on the toast left over from the
			// first one.
			ShadowToast.reset();
			login.findViewById(R.id.login_loginbtn).performClick();
			// main is replaced by the new MainActivity so the next pass taps the screen that is
			// really showing.
			main = TestSupport.next(MainActivity.class);
		}
	}

	@Test
	public void chatConflictSendsUserToLoginWithMessage() {
		TestSupport.signIn();
		EMClient.getInstance().notifyDisconnected(EMError.USER_LOGIN_ANOTHER_DEVICE);
		TestSupport.next(LoginActivity.class);
		assertEquals("帐号已在其他设备登录，请重新登录", TestSupport.toast());
	}

	/**
	 * Wraps checked exceptions so the call can sit inside the idleUntil lambda.
	 */
	private static int status(String token) {
		try {
			return SignInTest.status(TestSupport.server().getBaseUrl(), token);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends a POST with no body and fails the test unless the server answers 200.
	 */
	private static void post(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.server().getBaseUrl() + path).openConnection();
		c.setRequestMethod("POST");
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}
}
