package com.talvidor.crmv.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.PopupWindow;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A record's share operation asks friend or moments and hands the message to the WeChat SDK. */
@RunWith(RobolectricTestRunner.class)
public class WechatShareTest {

	@Test
	public void shareOperationBuildsTheMessageAndReachesTheWechatSdk() throws Exception {
		MainActivity main = TestSupport.signIn();
		TestSupport.tapTile(main, R.id.main_tab_support, "课程");
		ListActivity list = TestSupport.next(ListActivity.class);
		TestSupport.idleUntil(() -> !TestSupport.rows(list.mListView).isEmpty());
		TestSupport.tapRow(list.mListView, TestSupport.rows(list.mListView).get(0).get("id"));
		FormActivity record = TestSupport.next(FormActivity.class);
		TestSupport.operate(record, "分享");

		ShadowLog.clear();
		PopupWindow target = TestSupport.popup();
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
