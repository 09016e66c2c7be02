/*
 * Sends feedback from the main menu and checks that the server stores it under the signed-in user.
 * An empty text is refused with no confirmation and no record.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Feedback from the main menu is sent to userFeedback/insert; an empty text is refused. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	@Test
	public void feedbackIsStoredAndAnEmptyTextIsRefused() {
		MainActivity main = TestSupport.signIn();
		TestSupport.tapToolbar(main, "意见反馈");
		FeedbackActivity feedback = TestSupport.next(FeedbackActivity.class);
		int before = TestSupport.server().records("userFeedback").size();

		// With no text the send button asks nothing and sends nothing.
		feedback.findViewById(R.id.okbtn).performClick();
		// The confirmation dialog would be the latest dialog. The check accepts no dialog, a
		// hidden dialog, or a dialog without the confirmation text.
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown == null || !shown.isShowing()
				|| TestSupport.findText(shown.getWindow().getDecorView(), "确定提交吗？") == null);
		assertEquals(before, TestSupport.server().records("userFeedback").size());

		// nanoTime makes the text unique, so the stored record can be told apart from earlier
		// feedback.
		String text = "希望增加按客户筛选跟进记录 " + System.nanoTime();
		((EditText) feedback.findViewById(R.id.feedback)).setText(text);
		feedback.findViewById(R.id.okbtn).performClick();
		TestSupport.tapInDialog("确定");
		TestSupport.idleUntil(feedback::isFinishing);
		assertEquals("操作成功", TestSupport.toast());
		List<JSONObject> records = TestSupport.records("userFeedback", r -> true);
		// Exactly one record is added, and the one whose content matches must be owned by user id
		// 1.
		assertEquals(before + 1, records.size());
		JSONObject saved = null;
		for (JSONObject record : records) {
			if (text.equals(record.optString("content"))) {
				saved = record;
			}
		}
		assertFalse(saved == null);
		assertEquals(1, saved.optJSONObject("owner").optLong("id"));
	}

}
