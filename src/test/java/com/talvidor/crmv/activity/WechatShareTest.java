package com.talvidor.crmv.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 32: a record's share operation asks friend or moments and hands the message to the WeChat SDK. */
@RunWith(RobolectricTestRunner.class)
public class WechatShareTest {

	@Test
	public void shareOperationBuildsTheMessageAndReachesTheWechatSdk() throws Exception {
		MainActivity main = TestSupport.signIn();
		MenuTaps.supportTile(main, "course_detail");
		ListActivity list = TestSupport.next(ListActivity.class);
		ListView rows = list.findViewById(R.id.list_listview);
		TestSupport.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getHeaderViewsCount());
		rows.performItemClick(null, rows.getHeaderViewsCount(), rows.getAdapter().getItemId(rows.getHeaderViewsCount()));
		FormActivity record = TestSupport.next(FormActivity.class);

		Menu menu = ((Toolbar) record.findViewById(R.id.form_toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if ("更多".equals(String.valueOf(menu.getItem(i).getTitle()))) {
				((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
			}
		}
		PopupWindow operations = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) operations.getContentView().findViewById(R.id.pop_list);
		int share = -1;
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (TestSupport.findText(items.getAdapter().getView(i, null, items), "分享") != null) {
				share = i;
			}
		}
		items.performItemClick(null, share, 0);
		shadowOf(Looper.getMainLooper()).idle();

		ShadowLog.clear();
		PopupWindow target = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(TestSupport.findText(target.getContentView(), "朋友圈"));
		target.getContentView().findViewById(R.id.share_friend).performClick();
		assertFalse(target.isShowing());
		// The message is built from the record (its name and id) and sent: the SDK turns it down,
		// as no WeChat app is installed here.
		JSONObject data = new JSONObject(record.getIntent().getStringExtra("data"));
		assertTrue(logged("title", data.optString("name")));
		assertTrue(logged("webpageUrl", "&course=" + data.optInt("id") + ":::"));
		assertTrue(logged("MicroMsg.SDK.WXApiImplV10", "sendReq failed"));
	}

	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
