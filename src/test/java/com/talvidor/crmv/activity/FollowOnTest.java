/*
 * Drives the app under Robolectric through operations on a record's form that open a second
 * FormActivity for a follow-on record. Each flow fills and saves that second form, then checks the
 * record the fake server stored. Each test seeds its source records with TestSupport.addRecord and
 * signs in once. It then reuses the returned MainActivity to open every source record by tab, tile
 * label and id. Every save goes through the created helper, which needs the module's record count
 * read just before the save. Some assertions read server-side changes straight from the objects
 * addRecord returned, such as a detail's yzazrwnum and a contract's money.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.widget.DetailField;
import com.talvidor.crmv.widget.SelectListField;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Follow-on records created from a record's operations, each pre-filled with that record. */
@RunWith(RobolectricTestRunner.class)
public class FollowOnTest {

	/** The module's newest record, once its count grew past the one before. */
	private static JSONObject created(String module, int before) {
		// Blocks until the module's stored list is longer than before, so before must be read
		// ahead of the save or the wait can end on an old record. Taking the last element relies
		// on new records being appended at the end: with before 3, it waits for size 4 and returns
		// index 3.
		TestSupport.idleUntil(() -> TestSupport.server().records(module).size() > before);
		List<JSONObject> records = TestSupport.server().records(module);
		return records.get(records.size() - 1);
	}

	@Test
	public void followUpIncomeRevisitAndFeedbackFromTheirRecords() throws Exception {
		// One source record per group of operations: a customer for 跟进, a contract with paidState
		// 1 for both 回款 and 回访, and a repair task for 反馈.
		JSONObject customer = TestSupport.addRecord("customer", "{name:'跟进测试客户',owner:{id:1,name:'张三'},dateCreated:'2099-04-01T09:00:00'}");
		JSONObject contract = TestSupport.addRecord("contract_order", "{title:'回款测试合同',customer:{id:101,name:'上海宏达机械有限公司'},"
				+ "money:50000,paidState:1,owner:{id:1,name:'张三'},signDate:'2099-04-01T09:00:00',dateCreated:'2099-04-01T09:00:00'}");
		JSONObject repair = TestSupport.addRecord("repair_task", "{subject:'反馈测试维修',taskState:6,owner:{id:1,name:'张三'},"
				+ "expectDate:'2099-04-01T09:00:00'}");
		// A single sign-in serves all four flows, and each openRecord below starts again from this
		// same main activity.
		MainActivity main = TestSupport.signIn();

		FormActivity form = TestSupport.openRecord(main, R.id.main_tab_support, "客户", customer.getLong("id"));
		TestSupport.operate(form, "跟进");
		// TestSupport.next yields the FormActivity that the operation started. The follow-up
		// arrives pre-filled, so its customer select field already shows the customer's name
		// before anything is typed.
		FormActivity follow = TestSupport.next(FormActivity.class);
		assertEquals("跟进测试客户", ((SelectListField) follow.fieldset.fields.get("customer.name")).getValueText());
		TestSupport.type(follow, "content", "电话沟通采购计划");
		// Counted right before saving so that created can tell the new follow-up from the records
		// already stored.
		int before = TestSupport.server().records("customer_follow").size();
		TestSupport.save(follow);
		JSONObject followUp = created("customer_follow", before);
		// The link back to the customer is stored as a nested object carrying the customer's id.
		assertEquals(customer.getLong("id"), followUp.getJSONObject("customer").getLong("id"));
		assertEquals("电话沟通采购计划", followUp.getString("content"));

		form = TestSupport.openRecord(main, R.id.main_tab_support, "合同", contract.getLong("id"));
		TestSupport.operate(form, "回款");
		FormActivity income = TestSupport.next(FormActivity.class);
		// Tapping OK with the amount still blank is refused with a toast, so money is required
		// before any income record can exist.
		income.findViewById(R.id.okbtn).performClick();
		assertEquals("回款金额不能为空", TestSupport.toast());
		TestSupport.type(income, "money", "20000");
		before = TestSupport.server().records("contract_order_income").size();
		TestSupport.save(income);
		JSONObject paid = created("contract_order_income", before);
		assertEquals(contract.getLong("id"), paid.getJSONObject("contractOrder").getLong("id"));
		// The typed text 20000 is stored as a number and compared with zero tolerance.
		assertEquals(20000, paid.getDouble("money"), 0);

		// 回访 runs on the same contract form that 回款 used, so that form must stay usable after one
		// follow-on has been saved from it.
		TestSupport.operate(form, "回访");
		FormActivity revisit = TestSupport.next(FormActivity.class);
		TestSupport.choose(revisit, "satisfaction", "满意");
		TestSupport.type(revisit, "content", "设备运行正常");
		before = TestSupport.server().records("customer_revisit").size();
		TestSupport.save(revisit);
		JSONObject visit = created("customer_revisit", before);
		assertEquals(contract.getLong("id"), visit.getJSONObject("contractOrder").getLong("id"));
		// Choosing the 满意 option stores satisfaction as the number 1.
		assertEquals(1, visit.getInt("satisfaction"));

		form = TestSupport.openRecord(main, R.id.main_tab_support, "维修任务", repair.getLong("id"));
		TestSupport.operate(form, "反馈");
		FormActivity feedback = TestSupport.next(FormActivity.class);
		TestSupport.type(feedback, "content", "配件已到，明日更换");
		before = TestSupport.server().records("repair_task_feed_back").size();
		TestSupport.save(feedback);
		JSONObject note = created("repair_task_feed_back", before);
		// The feedback note links to its repair task through the nested repairTask id.
		assertEquals(repair.getLong("id"), note.getJSONObject("repairTask").getLong("id"));
	}

	@Test
	public void fareClaimFromATripAndInstallTaskFromAnOrderDetail() throws Exception {
		// The trip carries fare 1200. The detail line below has num 4 with yzazrwnum 1 already
		// turned into tasks, which leaves 3 still to convert.
		JSONObject trip = TestSupport.addRecord("business_trip_apply", "{destination:'南京',reason:'设备验收',fare:1200,"
				+ "owner:{id:1,name:'张三'},startDate:'2099-04-02T08:00:00',dateCreated:'2099-04-02T08:00:00'}");
		JSONObject order = TestSupport.addRecord("install_order", "{subject:'明细转任务测试订单',customer:{id:101,name:'上海宏达机械有限公司'},"
				+ "owner:{id:1,name:'张三'},dateCreated:'2099-04-02T08:00:00'}");
		// The detail belongs to the order through an installOrder object holding the order's id.
		JSONObject detail = TestSupport.addRecord("install_order_detail", "{installOrder:{id:" + order.getLong("id")
				+ "},product:'KT-9 空压机',num:4,yzazrwnum:1}");
		MainActivity main = TestSupport.signIn();

		FormActivity form = TestSupport.openRecord(main, R.id.main_tab_support, "出差申请", trip.getLong("id"));
		TestSupport.operate(form, "生成报销单");
		FormActivity claim = TestSupport.next(FormActivity.class);
		// The claim form arrives with one detail row already filled, namely the trip itself.
		assertEquals(1, ((JSONArray) ((DetailField) claim.fieldset.fields.get("detail")).getValue(false)).length());
		TestSupport.type(claim, "subject", "南京出差报销");
		TestSupport.type(claim, "money", "1180");
		int before = TestSupport.server().records("fare_claims").size();
		TestSupport.save(claim);
		JSONObject fare = created("fare_claims", before);
		assertEquals("南京出差报销", fare.getString("subject"));
		// The saved claim's first detail entry carries the trip's id, tying the claim back to its
		// trip.
		assertEquals(trip.getLong("id"), fare.getJSONArray("detail").getJSONObject(0).getLong("id"));

		FormActivity orderView = TestSupport.openRecord(main, R.id.main_tab_support, "安装订单", order.getLong("id"));
		DetailField lines = (DetailField) orderView.fieldset.fields.get("detail");
		LinearLayout rows = lines.findViewById(R.id.detail_list);
		// The order's detail list fills asynchronously. The test waits until both the row view and
		// the field's value hold the single line before tapping it.
		TestSupport.idleUntil(() -> rows.getChildCount() == 1 && ((JSONArray) lines.getValue(false)).length() == 1);
		// Tapping the row opens the detail's own form, which is where 生成安装任务 is offered.
		rows.getChildAt(0).performClick();
		FormActivity detailView = TestSupport.next(FormActivity.class);
		TestSupport.operate(detailView, "生成安装任务");
		FormActivity task = TestSupport.next(FormActivity.class);
		// built again from its intent, as after the phone is turned: the same fields, no second 数量
		ActivityController<FormActivity> turned = Robolectric.buildActivity(FormActivity.class, task.getIntent()).setup();
		assertEquals(task.fieldset.getChildCount(), turned.get().fieldset.getChildCount());
		// The recreated copy is torn down, so only the original task form takes part in the steps
		// that follow.
		turned.pause().stop().destroy();
		assertEquals("KT-9 空压机", task.fieldset.fields.get("subject").getValue(true));
		// num defaults to what is still left to convert: 4 minus the 1 already done gives 3.
		assertEquals("3", task.fieldset.fields.get("num").getValue(true).toString());
		// more than the detail still has to turn into tasks is refused
		TestSupport.type(task, "num", "5");
		TestSupport.save(task);
		// The test waits for the refusal toast instead of reading it at once.
		TestSupport.idleUntil(() -> "数量超过未转任务的数量".equals(TestSupport.toast()));
		// 2 lies within the 3 that are left, so this save goes through.
		TestSupport.type(task, "num", "2");
		before = TestSupport.server().records("install_task").size();
		TestSupport.save(task);
		JSONObject installTask = created("install_task", before);
		assertEquals(detail.getLong("id"), installTask.getJSONObject("installOrderDetail").getLong("id"));
		assertEquals("KT-9 空压机", installTask.getString("subject"));
		// The detail's converted count grows by the saved 2: 1 + 2 = 3.
		assertEquals(3, detail.getInt("yzazrwnum"));
	}

	@Test
	public void reviewOpensItsLinkedRecordAndADataChangeAppliesOnceApproved() throws Exception {
		JSONObject bulletin = TestSupport.addRecord("bulletin", "{subject:'评论测试公告',kind:1,content:'下周一消防演练',"
				+ "owner:{id:4,name:'赵六'},dateCreated:'2099-04-03T09:00:00'}");
		JSONObject contract = TestSupport.addRecord("contract_order", "{title:'变更测试合同',customer:{id:101,name:'上海宏达机械有限公司'},"
				+ "money:30000,paidState:1,owner:{id:1,name:'张三'},signDate:'2099-04-03T09:00:00',dateCreated:'2099-04-03T09:00:00'}");
		MainActivity main = TestSupport.signIn();

		FormActivity form = TestSupport.openRecord(main, R.id.main_tab_support, "公告", bulletin.getLong("id"));
		TestSupport.operate(form, "评论");
		FormActivity comment = TestSupport.next(FormActivity.class);
		TestSupport.type(comment, "reviewContent", "已通知部门同事");
		int before = TestSupport.server().records("review").size();
		TestSupport.save(comment);
		JSONObject review = created("review", before);
		// A review points at its source generically: linkId holds the bulletin's id and
		// module.moduleId names the module it belongs to.
		assertEquals(bulletin.getLong("id"), review.getLong("linkId"));
		assertEquals("bulletin", review.getJSONObject("module").getString("moduleId"));

		form = TestSupport.openRecord(main, R.id.main_tab_support, "评论", review.getLong("id"));
		TestSupport.operate(form, "查看原文");
		FormActivity linked = TestSupport.next(FormActivity.class);
		// 查看原文 opens the linked bulletin in the bulletinMView view, showing that bulletin's own
		// subject.
		assertEquals("bulletinMView", linked.getViewId());
		assertEquals("评论测试公告", linked.fieldset.fields.get("subject").getValue(true));

		form = TestSupport.openRecord(main, R.id.main_tab_support, "合同", contract.getLong("id"));
		TestSupport.operate(form, "数据变更");
		FormActivity change = TestSupport.next(FormActivity.class);
		// built again from its intent, as after the phone is turned: the change fields only once
		ActivityController<FormActivity> turned = Robolectric.buildActivity(FormActivity.class, change.getIntent()).setup();
		assertEquals(change.fieldset.getChildCount(), turned.get().fieldset.getChildCount());
		turned.pause().stop().destroy();
		TestSupport.type(change, "money", "36000");
		// OK is tapped while the reason is still empty, to make validation run.
		change.findViewById(R.id.okbtn).performClick();
		// the contract's title is unique: the form asks the server first, then validates the rest
		TestSupport.idleUntil(() -> "变更原因不能为空".equals(TestSupport.toast()));
		TestSupport.type(change, "reason", "追加两台设备");
		before = TestSupport.server().records("data_modify").size();
		TestSupport.save(change);
		JSONObject request = created("data_modify", before);
		assertEquals("contract_order", request.getString("dataModifyModuleId"));
		assertEquals(contract.getLong("id"), request.getLong("objectId"));
		// conditions is JSON text holding the changed field's new value as a string, so it is
		// checked by substring.
		assertTrue(request.getString("conditions").contains("\"currentValue\":\"36000\""));
		// The request starts at auditState 1, and the contract's money stays 30000: nothing is
		// applied before approval.
		assertEquals(1, request.getInt("auditState"));
		assertEquals(30000, contract.getDouble("money"), 0);

		// approved, the change reaches the contract
		JSONObject task = TestSupport.stored("my_task_wf", "objectId", request.getLong("id"));
		form = TestSupport.openRecord(main, R.id.main_tab_support, "我的审批", task.getLong("id"));
		assertEquals("dataModifyMView", form.getViewId());
		TestSupport.operate(form, "审核");
		FormActivity audit = TestSupport.next(FormActivity.class);
		// audit_result_ is the field key of the approval choice on the audit form.
		TestSupport.choose(audit, "audit_result_", "同意");
		TestSupport.save(audit);
		// The audit form finishing marks the save as done; only after that are the request and the
		// contract checked.
		TestSupport.idleUntil(audit::isFinishing);
		// Approval moves auditState from 1 to 2 and the contract's money from 30000 to 36000.
		assertEquals(2, request.getInt("auditState"));
		assertEquals(36000, contract.getDouble("money"), 0);
	}
}
