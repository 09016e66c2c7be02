/*
 * Tests the workflow tasks under 我的审批 against the CrmServer. task seeds a leave application of
 * user 3 together with a my_task_wf task that points to it through objectId. The records addRecord
 * returns are the server's own, so assertions read state changes from them directly after UI
 * actions. The tests audit a task with a roll-back, edit a leave through 修改单据, and claim, unclaim,
 * jointly review and hand over tasks, checking which list tab each one lands in.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Workflow tasks of 我的审批, from their lists by task type through a task's operation menu. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowTaskTest {

	/** A leave application of 王五 waiting at a task: type 1 claimable, 2 with an assignee. */
	private static JSONObject task(String reason, int taskType, int assignee) throws Exception {
		// reason is pasted between single quotes, so it must not contain one.
		JSONObject leave = TestSupport.addRecord("leave_apply", "{leaveType:1,days:1,reason:'" + reason
				+ "',auditState:1,owner:{id:3,name:'王五'},startDate:'2099-02-01T09:00:00',endDate:'2099-02-01T18:00:00'}");
		// An assignee above 0 adds assignee and assigneeName; 0 adds neither, which suits an
		// unclaimed type 1 task.
		return TestSupport.addRecord("my_task_wf", "{name:'部门经理审批',processDefName:'请假审批',applyUserName:'王五',"
				+ "description:'" + reason + "',state:1,taskType:" + taskType + ",createTime:'2099-02-01T08:00:00',"
				+ "startTime:'2099-02-01T08:00:00',module:{moduleId:'leave_apply'},objectId:" + leave.getLong("id")
				+ (assignee > 0 ? ",assignee:{id:" + assignee + "},assigneeName:'张三'" : "") + "}");
	}

	private static JSONObject leaveOf(JSONObject task) throws Exception {
		return TestSupport.stored("leave_apply", "id", task.getLong("objectId"));
	}

	@Test
	public void approveWithOpinionAndRollBackNodeThenFindItInHistory() throws Exception {
		// A type 2 task already assigned to signed-in user 1, with one earlier opinion attached to
		// it by taskId.
		JSONObject task = task("回退测试事假", 2, 1);
		long id = task.getLong("id");
		TestSupport.addRecord("comment", "{taskId:" + id + ",userName:'李四',auditResult:'同意',auditTime:'2099-02-01T08:30:00',"
				+ "priority:'普通',fullMessage:'组长已同意'}");
		MainActivity main = TestSupport.signIn();
		TestSupport.tapTile(main, R.id.main_tab_support, "我的审批");
		ListActivity list = TestSupport.next(ListActivity.class);
		TestSupport.tapRow(list.mListView, id);
		FormActivity form = TestSupport.next(FormActivity.class);
		// the leave node allows changing the form (修改单据)
		assertEquals(Arrays.asList("审核", "会审", "转办", "取消认领", "修改单据"), TestSupport.operations(form));

		TestSupport.operate(form, "审核");
		FormActivity audit = TestSupport.next(FormActivity.class);
		// the editable audit form has no action bar: its options panel opens with the menu key
		TestSupport.menuKey(audit, "审核意见列表");
		ListActivity opinions = TestSupport.next(ListActivity.class);
		ListView rows = opinions.findViewById(R.id.list_listview);
		TestSupport.idleUntil(() -> TestSupport.rows(rows).size() > 0);
		// Exactly the one seeded opinion is listed.
		assertEquals(1, TestSupport.rows(rows).size());
		assertEquals("组长已同意", TestSupport.rows(rows).get(0).getString("fullMessage"));
		// Closing the list returns to the audit form.
		opinions.finish();

		View node = audit.fieldset.fields.get("rollBackActivityId");
		// The roll-back node field stays hidden until 回退 is chosen.
		assertFalse(node.isShown());
		TestSupport.choose(audit, "audit_result_", "回退");
		assertTrue(node.isShown());
		TestSupport.type(audit, "comment", "请补充病假证明");
		TestSupport.save(audit);
		// Saving a roll-back without a node is refused, and the task keeps type 2.
		TestSupport.idleUntil(() -> "请选择回退节点".equals(TestSupport.toast()));
		assertEquals(2, task.getInt("taskType"));

		TestSupport.choose(audit, "rollBackActivityId", "申请人");
		TestSupport.save(audit);
		TestSupport.idleUntil(audit::isFinishing);
		assertEquals("操作成功", TestSupport.toast());
		// The audit's result is handed back to the task form here, and that form then finishes.
		TestSupport.giveBack(form, audit);
		assertTrue(form.isFinishing());
		// A rolled-back task becomes type 4 with node "apply", and its leave's auditState drops to
		// 0.
		assertEquals(4, task.getInt("taskType"));
		assertEquals("回退", task.getString("auditResult"));
		assertEquals("apply", task.getString("rollBackActivityId"));
		assertEquals(0, leaveOf(task).getInt("auditState"));
		JSONObject opinion = null;
		// The last matching opinion is kept. If none matches, opinion stays null and the getString
		// below throws NullPointerException.
		for (JSONObject c : TestSupport.server().records("comment")) {
			if (c.optLong("taskId") == id && "回退".equals(c.optString("auditResult"))) {
				opinion = c;
			}
		}
		assertEquals("请补充病假证明", opinion.getString("fullMessage"));

		// The handled task is then found under the 已逾期 tab, showing its result.
		TestSupport.tab(list, "已逾期");
		TestSupport.tapRow(list.mListView, id);
		FormActivity done = TestSupport.next(FormActivity.class);
		assertEquals("回退", done.fieldset.fields.get("auditResult").getValue(true).toString());
	}

	@Test
	public void leaveMadeInItsFormKeepsItsDatesThroughModifyForm() throws Exception {
		// The leave is found later by its reason, so a suffix from 0 to 99999 keeps it apart from
		// records of earlier runs.
		String reason = "表单事假" + System.nanoTime() % 100000;
		MainActivity main = TestSupport.signIn();
		TestSupport.tapTile(main, R.id.main_tab_support, "请假");
		TestSupport.operate(TestSupport.next(ListActivity.class), "新增");
		FormActivity add = TestSupport.next(FormActivity.class);
		TestSupport.choose(add, "leaveType", "事假");
		// Months are 1-based here: month 8 gives an end date in month 08, as the check below
		// shows.
		FormActivityTest.pickDate(add, "startDate", 2027, 8, 4);
		FormActivityTest.pickDate(add, "endDate", 2027, 8, 5);
		TestSupport.type(add, "days", "1");
		TestSupport.type(add, "reason", reason);
		TestSupport.save(add);
		TestSupport.idleUntil(add::isFinishing);
		JSONObject leave = TestSupport.stored("leave_apply", "reason", reason);
		assertTrue(leave.optString("endDate").startsWith("2027-08-05"));

		// the signed-in user approves leaves: 修改单据 at the task opens the application with both dates
		JSONObject task = TestSupport.stored("my_task_wf", "objectId", leave.getLong("id"));
		TestSupport.tapTile(main, R.id.main_tab_support, "我的审批");
		TestSupport.tapRow(TestSupport.next(ListActivity.class).mListView, task.getLong("id"));
		TestSupport.operate(TestSupport.next(FormActivity.class), "修改单据");
		FormActivity change = TestSupport.next(FormActivity.class);
		// 修改单据 opens the edit view of the existing leave.
		assertEquals("leaveApplyMEdit", change.getViewId());
		TestSupport.type(change, "reason", reason + "改");
		TestSupport.save(change);
		TestSupport.idleUntil(change::isFinishing);
		// The edit saves into the same record, and the end date is kept.
		assertEquals(reason + "改", leave.getString("reason"));
		assertTrue(leave.getString("endDate").startsWith("2027-08-05"));
	}

	@Test
	public void claimUnclaimAndDelegateBothWays() throws Exception {
		JSONObject open = task("认领测试事假", 1, 0);
		JSONObject joint = task("会审测试事假", 2, 1);
		JSONObject handOver = task("转办测试事假", 2, 1);
		MainActivity main = TestSupport.signIn();
		TestSupport.tapTile(main, R.id.main_tab_support, "我的审批");
		ListActivity list = TestSupport.next(ListActivity.class);

		TestSupport.tab(list, "待领任务");
		TestSupport.tapRow(list.mListView, open.getLong("id"));
		FormActivity form = TestSupport.next(FormActivity.class);
		// An unclaimed task offers only claiming.
		assertEquals(Arrays.asList("认领"), TestSupport.operations(form));
		TestSupport.operate(form, "认领");
		TestSupport.idleUntil(form::isFinishing);
		// Claiming assigns the task to user 1 and makes it type 2, which lists it under 待审任务.
		assertEquals(2, open.getInt("taskType"));
		assertEquals(1, open.getJSONObject("assignee").getLong("id"));

		TestSupport.tab(list, "待审任务");
		TestSupport.tapRow(list.mListView, open.getLong("id"));
		form = TestSupport.next(FormActivity.class);
		TestSupport.operate(form, "取消认领");
		TestSupport.idleUntil(form::isFinishing);
		// Unclaiming restores type 1 and removes the assignee key entirely.
		assertEquals(1, open.getInt("taskType"));
		assertFalse(open.has("assignee"));

		// The list is still on the 待审任务 tab, where both assigned tasks appear.
		TestSupport.tapRow(list.mListView, joint.getLong("id"));
		form = TestSupport.next(FormActivity.class);
		TestSupport.operate(form, "会审");
		// Picks user 2 in the chooser, as the assignee check below confirms.
		TestSupport.pick(form, 2);
		TestSupport.idleUntil(form::isFinishing);
		assertEquals("会审成功", TestSupport.toast());
		assertEquals(2, joint.getJSONObject("assignee").getLong("id"));
		// Joint review is stored as delegateType "1" and hand-over as "2".
		assertEquals("1", joint.getString("delegateType"));

		TestSupport.tapRow(list.mListView, handOver.getLong("id"));
		form = TestSupport.next(FormActivity.class);
		TestSupport.operate(form, "转办");
		TestSupport.pick(form, 4);
		TestSupport.idleUntil(form::isFinishing);
		assertEquals("转办成功", TestSupport.toast());
		assertEquals(4, handOver.getJSONObject("assignee").getLong("id"));
		assertEquals("2", handOver.getString("delegateType"));

		TestSupport.tab(list, "已派任务");
		ListView rows = list.findViewById(R.id.list_listview);
		// Both delegated tasks must appear under 已派任务; a row counts as present once rowOf returns
		// an index of 0 or more.
		TestSupport.idleUntil(() -> TestSupport.rowOf(rows, joint.optLong("id")) >= 0
				&& TestSupport.rowOf(rows, handOver.optLong("id")) >= 0);
	}
}
