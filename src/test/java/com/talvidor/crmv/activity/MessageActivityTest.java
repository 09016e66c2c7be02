/*
 * Checks the messages screen against notify records that each test adds to the test server. It
 * covers the unread badge, tapping a message to open the record it refers to, and searching and
 * filtering by type. Every row added goes through add, which records it in the added list. After
 * each test, removeAdded takes those rows back out of the server's lists. The checks work out the
 * expected rows from the server's records and compare them with row views built from the list's
 * adapter.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The messages list, open what they refer to, get marked read; the unread count follows. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

	/** Rows this test added to the stand-in, taken out again afterwards. */
	private final List<JSONObject[]> added = new ArrayList<>();

	/**
	 * Each entry pairs a holder for the module name with the stored row, and the row is removed
	 * from that module's records list.
	 */
	@After
	public void removeAdded() {
		for (JSONObject[] row : added) {
			TestSupport.server().records(row[0].optString("module")).remove(row[1]);
		}
	}

	@Test
	public void unreadTileListsUnreadMessagesAndOneOpensItsRecordAndIsRead() throws Exception {
		JSONObject message = message("跟进提醒（测试）", "customer", 101L, 2);
		MainActivity main = TestSupport.signIn();
		TextView badge = main.findViewById(R.id.main_unread);
		// The badge must show the count of unread messages owned by the same employee that
		// message() assigns them to.
		TestSupport.idleUntil(() -> badge.getText().toString().equals(String.valueOf(unread())));

		// 今日待办 → 未读消息: only unread messages are listed
		LinearLayout content = main.findViewById(R.id.content);
		// The home portal fills its grid after loading, so the test waits for the first card's
		// grid to have items before tapping.
		TestSupport.idleUntil(() -> content.getChildCount() > 0
				&& ((AdapterView<?>) content.getChildAt(0).findViewById(R.id.main_grid)).getCount() > 0);
		AdapterView<?> todo = content.getChildAt(0).findViewById(R.id.main_grid);
		TestSupport.tapItem(todo, "未读消息");
		MessageActivity messages = TestSupport.next(MessageActivity.class);
		// The list shows one page of at most 10 rows: with 14 unread it shows 10, with 3 it shows
		// 3.
		long shown = Math.min(10, unread());
		ListView list = messages.findViewById(R.id.list_listview);
		TestSupport.idleUntil(() -> rowViews(list).size() == shown);
		for (View row : rowViews(list)) {
			assertEquals("未读", ((TextView) row.findViewById(R.id.message_item_flag)).getText().toString());
		}

		// the message opens the customer it is about and is read from then on
		int unreadBefore = (int) unread();
		TestSupport.tapRow(list, "跟进提醒（测试）");
		FormActivity form = TestSupport.next(FormActivity.class);
		assertEquals("customer", form.getIntent().getStringExtra("module"));
		assertEquals("customerMView", form.getIntent().getStringExtra("viewId"));
		assertEquals(101, new JSONObject(form.getIntent().getStringExtra("data")).getInt("id"));
		TestSupport.idleUntil(() -> message.optBoolean("isRead"));

		// back on the main screen the count has gone down by one
		InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
		TestSupport.idleUntil(() -> badge.getText().toString().equals(String.valueOf(unreadBefore - 1)));
	}

	@Test
	public void aTaskMessageOpensTheTaskAHandledOneSaysSoAndANoticeOpensItself() throws Exception {
		JSONObject pending = task(2);
		JSONObject handled = task(4);
		// The pending task has taskType 2 and the handled one has taskType 4, so the same kind of
		// message leads two different ways.
		JSONObject toPending = message("待审批（测试）", "my_task_wf", pending.getLong("id"), 1);
		JSONObject toHandled = message("已处理（测试）", "my_task_wf", handled.getLong("id"), 1);
		// With no module the message refers to no record and opens as a notify form of its own.
		JSONObject notice = message("停机通知（测试）", null, null, 3);
		MainActivity main = TestSupport.signIn();
		main.findViewById(R.id.main_unread).performClick();
		MessageActivity messages = TestSupport.next(MessageActivity.class);
		ListView list = messages.findViewById(R.id.list_listview);

		TestSupport.tapRow(list, "待审批（测试）");
		FormActivity task = TestSupport.next(FormActivity.class);
		// The form gets module "leaveApply" and its view id, even though the task's module is
		// "leave_apply".
		assertEquals("leaveApply", task.getIntent().getStringExtra("module"));
		assertEquals("leaveApplyMView", task.getIntent().getStringExtra("viewId"));
		assertTrue(task.getIntent().getBooleanExtra("readOnly", false));
		assertEquals(2, task.getIntent().getIntExtra("taskType", 0));
		TestSupport.idleUntil(() -> toPending.optBoolean("isRead"));

		TestSupport.tapRow(list, "已处理（测试）");
		TestSupport.idleUntil(() -> toHandled.optBoolean("isRead"));
		assertEquals("该消息已被处理", ShadowToast.getTextOfLatestToast());
		// A handled task only shows the toast, and no activity is started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		TestSupport.tapRow(list, "停机通知（测试）");
		FormActivity own = TestSupport.next(FormActivity.class);
		assertEquals("notify", own.getIntent().getStringExtra("module"));
		assertEquals("停机通知（测试）", new JSONObject(own.getIntent().getStringExtra("data")).getString("subject"));
		TestSupport.idleUntil(() -> notice.optBoolean("isRead"));
	}

	@Test
	public void searchAndTypeFilterNarrowTheList() throws Exception {
		message("机房停电通知（测试）", null, null, 3);
		message("拜访提醒（测试）", "customer", 102L, 2);
		MainActivity main = TestSupport.signIn();
		main.findViewById(R.id.main_unread).performClick();
		MessageActivity messages = TestSupport.next(MessageActivity.class);
		ListView list = messages.findViewById(R.id.list_listview);
		TestSupport.idleUntil(() -> !rowViews(list).isEmpty());

		TestSupport.findText(messages.getWindow().getDecorView(), "搜索").performClick();
		EditText search = TestSupport.popup().getContentView().findViewById(R.id.searchView);
		search.setText("停电");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestSupport.idleUntil(() -> subjects(list).equals(List.of("机房停电通知（测试）")));

		search.setText("");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Clearing the search and searching again brings back the other messages, which the type
		// filter then narrows.
		TestSupport.idleUntil(() -> subjects(list).contains("拜访提醒（测试）"));
		TestSupport.findText(messages.getWindow().getDecorView(), "筛选").performClick();
		PopupWindow filter = TestSupport.popup();
		LinearLayout fields = filter.getContentView().findViewById(R.id.list_linear);
		// The filter popup's first row must be the message type field.
		assertEquals("消息类型", ((TextView) fields.getChildAt(0).findViewById(R.id.list_tittle)).getText().toString());
		TestSupport.tapItem(fields.getChildAt(0).findViewById(R.id.list_pop_grids), "提醒");
		filter.getContentView().findViewById(R.id.manager_ok).performClick();
		// The expected rows are messages of notifyType 2 owned by the signed-in employee,
		// Global.EMPLOYEE_ID.
		List<String> reminders = new ArrayList<>();
		for (JSONObject n : TestSupport.server().records("notify")) {
			if (n.optInt("notifyType") == 2 && TestSupport.owner(n) == Global.EMPLOYEE_ID) {
				reminders.add(n.optString("subject"));
			}
		}
		// Only the first page of at most 10 is shown, so the size is checked against that and
		// membership with containsAll, not the order.
		TestSupport.idleUntil(() -> subjects(list).size() == Math.min(10, reminders.size()));
		assertTrue(reminders.containsAll(subjects(list)));
		assertFalse(subjects(list).contains("机房停电通知（测试）"));
	}

	/** A message for 张三, kept in the stand-in for this test only. */
	private JSONObject message(String subject, String module, Long objectId, int type) throws Exception {
		// Every message starts unread and is owned by the employee found by name, so it counts
		// toward unread().
		JSONObject n = new JSONObject().put("subject", subject).put("content", subject)
				.put("isRead", false).put("notifyType", type)
				.put("owner", new JSONObject().put("id", employee("张三")).put("name", "张三"));
		// A module and objectId are set only when a module is given, which is what turns the
		// message into a link to a record.
		if (module != null) {
			n.put("module", new JSONObject().put("moduleId", module)).put("objectId", objectId);
		}
		return add("notify", n);
	}

	/** A leave approval task of someone else (taskType 2 pending, 4 handled). */
	private JSONObject task(int taskType) throws Exception {
		// A handled task (taskType 4) gets state 2 and any other gets 1. objectId is the id of the
		// first leave_apply record, so that module needs at least one record.
		JSONObject t = new JSONObject().put("name", "部门经理审批").put("processDefName", "请假审批")
				.put("taskType", taskType).put("state", taskType == 4 ? 2 : 1).put("module", new JSONObject().put("moduleId", "leave_apply"))
				.put("objectId", TestSupport.server().records("leave_apply").get(0).getLong("id"))
				.put("assignee", new JSONObject().put("id", employee("孙七")).put("name", "孙七"));
		return add("my_task_wf", t);
	}

	/**
	 * addRecord returns the stored row, which is both kept for removal and returned, so later
	 * checks can read fields the app changes.
	 */
	private JSONObject add(String module, JSONObject row) throws Exception {
		JSONObject stored = TestSupport.addRecord(module, row.toString());
		added.add(new JSONObject[]{new JSONObject().put("module", module), stored});
		return stored;
	}

	private static long employee(String name) {
		return TestSupport.stored("employee", "name", name).optLong("id");
	}

	/**
	 * Counts notify records that are not read and whose owner is the employee found by name.
	 */
	private static long unread() {
		long me = employee("张三");
		return TestSupport.records("notify", n -> !n.optBoolean("isRead") && TestSupport.owner(n) == me).size();
	}

	/** The message rows a list shows, as drawn (its header and footer rows left out). */
	private static List<View> rowViews(ListView list) {
		List<View> rows = new ArrayList<>();
		// Walks only adapter positions between the header and footer rows, and none if there is no
		// adapter yet; e.g. 1 header, 12 items and 1 footer give positions 1 to 10. getView gets
		// no view to reuse.
		for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/**
	 * Reads each row's title view, in list order.
	 */
	private static List<String> subjects(ListView list) {
		List<String> subjects = new ArrayList<>();
		for (View row : rowViews(list)) {
			subjects.add(((TextView) row.findViewById(R.id.message_item_tittle)).getText().toString());
		}
		return subjects;
	}
}
