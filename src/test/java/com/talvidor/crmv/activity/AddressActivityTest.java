/*
 * Drives the address screen, opened from the login screen, against local CrmServer stubs. A
 * reachable address is saved as the wbwy_service setting, added to the history list and used by
 * the next login. An unreachable address is refused and the screen stays open, while a history row
 * can be picked instead. Both tests reach the screen through openAddress.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.db.RecordsDao;

import crmstub.CrmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Choosing the server on the address screen. */
@RunWith(RobolectricTestRunner.class)
public class AddressActivityTest {

	@Test
	public void chosenServerTakesTheNextLogin() throws Exception {
		// A second server on a free port lets the test tell which server the next login reaches.
		// It is stopped in finally so a failed assertion does not leave it running.
		CrmServer other = CrmServer.start(0);
		try {
			LoginActivity login = TestSupport.launchToLogin();
			AddressActivity address = openAddress(login);
			((EditText) address.findViewById(R.id.service_address)).setText("127.0.0.1:" + other.getPort());
			address.findViewById(R.id.okbtn).performClick();
			// Waiting until the screen finishes lets the address check complete before the toast,
			// the setting and the history are read.
			TestSupport.idleUntil(address::isFinishing);
			assertEquals("服务地址可用", TestSupport.toast());
			assertEquals(other.getBaseUrl(), Global.getSettingString("wbwy_service"));
			assertTrue(new RecordsDao(address).getRecordsList().contains(other.getBaseUrl()));

			((EditText) login.findViewById(R.id.login_username)).setText("zhangsan@example.com");
			((EditText) login.findViewById(R.id.login_password)).setText("123456");
			login.findViewById(R.id.login_loginbtn).performClick();
			TestSupport.next(MainActivity.class);
			// The new token is accepted by the chosen server (200) and rejected by the default one
			// (401), so the login went only to the new address.
			assertEquals(200, SignInTest.status(other.getBaseUrl(), Global.TOKEN));
			assertEquals(401, SignInTest.status(TestSupport.server().getBaseUrl(), Global.TOKEN));
		} finally {
			other.stop();
		}
	}

	@Test
	public void unusableAddressIsRefusedAndHistoryEntryCanBePicked() {
		String base = TestSupport.server().getBaseUrl();
		// Seeds the history with the default server's address so there is a row to pick later.
		new RecordsDao(RuntimeEnvironment.getApplication()).addRecords(base);
		AddressActivity address = openAddress(TestSupport.launchToLogin());
		((EditText) address.findViewById(R.id.service_address)).setText("127.0.0.1:1");
		address.findViewById(R.id.okbtn).performClick();
		TestSupport.idleUntil(() -> "服务地址不可用".equals(TestSupport.toast()));
		assertFalse(address.isFinishing());
		// A refused address leaves the stored service address as it was and has_userid false.
		assertEquals(base, Global.getSettingString("wbwy_service"));
		assertFalse(Global.getSettingBoolean("has_userid"));

		address.findViewById(R.id.clear_btn).performClick();
		ListView history = address.findViewById(R.id.search_records_lv);
		// After the clear button the history list has two rows, with the seeded address at
		// position 1.
		assertEquals(2, history.getAdapter().getCount());
		assertEquals(base, history.getAdapter().getItem(1));
		shadowOf(history).performItemClick(1);
		TestSupport.idleUntil(address::isFinishing);
		assertEquals("服务地址可用", TestSupport.toast());
		assertEquals(base, Global.getSettingString("wbwy_service"));
		// Picking the row runs the same check, and on success it also sets has_userid to true.
		assertTrue(Global.getSettingBoolean("has_userid"));
	}

	/**
	 * Taps the login screen's set-service button and returns the address screen that it starts.
	 */
	private static AddressActivity openAddress(LoginActivity login) {
		login.findViewById(R.id.login_set_service_button).performClick();
		return TestSupport.next(AddressActivity.class);
	}
}
