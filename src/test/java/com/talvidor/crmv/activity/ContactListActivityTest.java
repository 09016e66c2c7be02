/*
 * Opens the address book from the main toolbar and checks it lists every employee except the
 * signed-in user. It then chats with a picked colleague and sends one message. It also sends the
 * chat SDK's incoming-call broadcast and checks the toast that the app shows for it.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import crmstub.CrmServer;

/** The address book (oneself left out), a chat with a picked colleague, an incoming chat call. */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {

	@Test
	public void contactsLeaveOneselfOutAndAPickedColleagueOpensTheChat() {
		MainActivity main = TestSupport.signIn();
		TestSupport.tapToolbar(main, "通讯录");
		ContactListActivity contacts = TestSupport.next(ContactListActivity.class);

		List<String> colleagues = new ArrayList<>();
		CrmServer server = TestSupport.server();
		// The expected names are every employee whose qxuid differs from the signed-in user's,
		// read under the server's lock.
		synchronized (server) {
			for (JSONObject employee : server.records("employee")) {
				if (!"crm01_zhangsan".equals(employee.optString("qxuid"))) {
					colleagues.add(employee.optString("name"));
				}
			}
		}
		ListView list = TestSupport.views(contacts.getWindow().getDecorView(), ListView.class).get(0);
		// The list fills asynchronously, and its size must reach the colleague count.
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == colleagues.size());
		View root = contacts.getWindow().getDecorView();
		assertTrue(TestSupport.findText(root, "张三") == null);
		int lisi = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row view is a TextView holding a name, and every name must be one of the
			// expected colleagues.
			String name = ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
			assertTrue(colleagues.contains(name));
			if ("李四".equals(name)) {
				lisi = i;
			}
		}

		list.performItemClick(null, lisi, 0);
		ChatActivity chat = TestSupport.next(ChatActivity.class);
		TestSupport.idleUntil(() -> TestSupport.findText(chat.getWindow().getDecorView(), "发送") != null);
		View chatRoot = chat.getWindow().getDecorView();
		assertNotNull(TestSupport.findText(chatRoot, "李四"));
		TestSupport.views(chatRoot, EditText.class).get(0).setText("明天上午开会");
		TestSupport.findText(chatRoot, "发送").performClick();
		ListView messages = TestSupport.views(chatRoot, ListView.class).get(0);
		// Sending adds one message, rendered as a "我：" prefix followed by the text.
		assertEquals(1, messages.getAdapter().getCount());
		assertEquals("我：明天上午开会", String.valueOf(messages.getAdapter().getItem(0)));

		// A colleague's chat call comes in as the chat SDK's broadcast, which the app's CallReceiver takes.
		Intent incoming = new Intent(EMClient.getInstance().callManager().getIncomingCallBroadcastAction());
		incoming.putExtra("from", "crm01_lisi");
		incoming.putExtra("type", "voice");
		RuntimeEnvironment.getApplication().sendBroadcast(incoming);
		// The toast names the caller's id. For type voice it says voice call and never video.
		TestSupport.idleUntil(() -> TestSupport.toast().contains("crm01_lisi"));
		assertFalse(TestSupport.toast().contains("视频"));
		assertTrue(TestSupport.toast().contains("语音通话"));
	}
}
