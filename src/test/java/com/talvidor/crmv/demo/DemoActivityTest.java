/*
 * Drives the demo sign-in through Robolectric, where each test opens the demo screen from the
 * login screen's test link and then fills account and password through login(). The @Before step
 * writes the test server's base URL into the wbwy_demo_service setting, so every request of the
 * demo flow reaches that server. One test picks the second entry of a two-entry spinner and must
 * reach the main screen. The other checks the toasts for an empty account and for a wrong
 * password.
 */
package com.talvidor.crmv.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListPopupWindow;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.activity.MainActivity;
import com.talvidor.crmv.widget.niceSpinner.NiceSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The demo system, its fixed addresses pointed at the stand-in by the setting wbwy_demo_service. */
@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {

	@Before
	public void demoHostIsTheStandIn() {
		Global.setSettingString("wbwy_demo_service", TestSupport.server().getBaseUrl());
	}

	@Test
	public void pickedEditionSignsInToMainScreen() throws Exception {
		DemoActivity demo = openDemo();
		login(demo, "13800000000", "123456");
		DemoLoginActivity editions = TestSupport.next(DemoLoginActivity.class);
		NiceSpinner spinner = editions.findViewById(R.id.demo_spinner);
		// The spinner fills from a server reply, so the test waits until it shows text before
		// opening its list.
		TestSupport.idleUntil(() -> spinner.getText().length() > 0);
		spinner.performClick();
		ListPopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
		assertEquals(2, list.getListView().getAdapter().getCount());
		shadowOf(list.getListView()).performItemClick(1);
		// The spinner text may carry more after a space, so only its first word is compared.
		assertEquals("服务版", spinner.getText().toString().trim().split(" ")[0]);
		editions.findViewById(R.id.demologin_loginbtn).performClick();
		TestSupport.next(MainActivity.class);
		// the seed's demo engineer account belongs to employee 孙七
		assertEquals("孙七", Global.EMPLOYEE.getString("name"));
	}

	@Test
	public void refusedDemoLoginSaysWhy() {
		DemoActivity demo = openDemo();
		login(demo, "", "123456");
		// An empty account is rejected without a request, so the toast is read at once, with no
		// waiting.
		assertEquals("请输入账号", TestSupport.toast());
		login(demo, "13800000000", "000000");
		// A wrong password is refused by the server, so the toast appears only after the reply and
		// must be polled for.
		TestSupport.idleUntil(() -> "用户名或密码错误".equals(TestSupport.toast()));
		// A refused login must leave the demo screen open for another try.
		assertFalse(demo.isFinishing());
	}

	private static DemoActivity openDemo() {
		TestSupport.launchToLogin().findViewById(R.id.test_tv).performClick();
		return TestSupport.next(DemoActivity.class);
	}

	private static void login(DemoActivity demo, String account, String password) {
		((EditText) demo.findViewById(R.id.demo_login_username)).setText(account);
		((EditText) demo.findViewById(R.id.demo_login_password)).setText(password);
		demo.findViewById(R.id.login_loginbtn).performClick();
	}
}
