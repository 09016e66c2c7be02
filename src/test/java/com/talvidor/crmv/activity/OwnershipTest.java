/*
 * Changes record owners through the operation menus of forms, then checks the result on the test
 * server. The JSON objects that addRecord returns are read again after each operation, so they
 * show what the server stored. One test covers a transfer inside a maintenance team, the
 * allocation of an unassigned install task, the transfer of an owned task, and a customer moved on
 * its own transfer form. The other takes one public-pool customer through apply, audit, recover,
 * department allocation, department transfer and allocation to an employee. Each step depends on
 * the state the previous one left.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A record's owner changed from its operation menu — tasks, customers and the public pool. */
@RunWith(RobolectricTestRunner.class)
public class OwnershipTest {

	@Test
	public void transferToTeamMemberOrEmployeeAndAllocateFromRecords() throws Exception {
		// Four records: a team task owned by employee 1, an unassigned install task, an install
		// task owned by employee 1, and a customer owned by employee 1.
		JSONObject teamTask = TestSupport.addRecord("maintain_task", "{subject:'维保转派测试',taskState:3,owner:{id:1,name:'张三'},"
				+ "remaintainTeam:{id:1,name:'维保一组'},expectDate:'2099-03-01T09:00:00'}");
		JSONObject open = TestSupport.addRecord("install_task", "{subject:'派单测试',taskState:1,expectDate:'2099-03-02T09:00:00'}");
		JSONObject mine = TestSupport.addRecord("install_task", "{subject:'转派测试',taskState:3,owner:{id:1,name:'张三'},"
				+ "expectDate:'2099-03-03T09:00:00'}");
		JSONObject customer = TestSupport.addRecord("customer", "{name:'转移测试客户',owner:{id:1,name:'张三'},"
				+ "dateCreated:'2099-03-01T09:00:00'}");
		MainActivity main = TestSupport.signIn();

		// a task of a maintenance team goes to a member of that team
		FormActivity form = TestSupport.openRecord(main, R.id.main_tab_support, "保养任务", teamTask.getLong("id"));
		TestSupport.operate(form, "转派");
		SelectListActivity members = TestSupport.next(SelectListActivity.class);
		ListView rows = members.findViewById(R.id.list_listview);
		TestSupport.idleUntil(() -> TestSupport.rows(rows).size() > 0);
		List<Long> ids = new ArrayList<>();
		for (JSONObject row : TestSupport.rows(rows)) {
			ids.add(row.getLong("id"));
		}
		// Only members of the task's team are offered: 2101 and 2102 appear, 2103 does not.
		assertTrue(ids.containsAll(Arrays.asList(2101L, 2102L)));
		assertFalse(ids.contains(2103L));
		TestSupport.tapRow(members.mListView, 2101);
		// Hands the member picker's selection back to the form, which then performs the transfer
		// and closes.
		TestSupport.giveBack(form, members);
		TestSupport.idleUntil(form::isFinishing);
		assertEquals("转移成功", TestSupport.toast());
		// The member row tapped had id 2101, yet the stored owner is employee 2, and taskState has
		// gone from 3 to 2.
		assertEquals(2, teamTask.getJSONObject("owner").getLong("id"));
		assertEquals(2, teamTask.getInt("taskState"));

		// an unassigned install task is allocated, an own one transferred to an employee
		TestSupport.tapTile(main, R.id.main_tab_support, "安装任务");
		ListActivity list = TestSupport.next(ListActivity.class);
		TestSupport.tapRow(list.mListView, open.getLong("id"));
		form = TestSupport.next(FormActivity.class);
		TestSupport.operate(form, "派单");
		// After picking 2 the unassigned task has owner 2, taskState 2 and an allocateDate it did
		// not have before.
		TestSupport.pick(form, 2);
		TestSupport.idleUntil(form::isFinishing);
		assertEquals("派单成功", TestSupport.toast());
		assertEquals(2, open.getJSONObject("owner").getLong("id"));
		assertEquals(2, open.getInt("taskState"));
		assertTrue(open.has("allocateDate"));

		// The install-task list is still open under the finished form, so the second task is
		// opened from the same list.
		TestSupport.tapRow(list.mListView, mine.getLong("id"));
		form = TestSupport.next(FormActivity.class);
		TestSupport.operate(form, "转派");
		TestSupport.pick(form, 3);
		TestSupport.idleUntil(form::isFinishing);
		assertEquals(3, mine.getJSONObject("owner").getLong("id"));

		// a customer is transferred on its own transfer form
		form = TestSupport.openRecord(main, R.id.main_tab_support, "客户", customer.getLong("id"));
		TestSupport.operate(form, "转移");
		FormActivity transfer = TestSupport.next(FormActivity.class);
		// Saving with no employee is refused with a toast and leaves the transfer form open.
		transfer.findViewById(R.id.okbtn).performClick();
		assertEquals("员工不能为空", TestSupport.toast());
		// The owner field opens the employee picker that pick answers with 3.
		transfer.fieldset.fields.get("owner.name").performClick();
		TestSupport.pick(transfer, 3);
		TestSupport.save(transfer);
		TestSupport.idleUntil(transfer::isFinishing);
		assertEquals(3, customer.getJSONObject("owner").getLong("id"));
	}

	@Test
	public void publicPoolApplyAuditRecoverAllocateAndDepartmentTransfer() throws Exception {
		// One pooled customer with customerState 1 and deptAllocateState 1; its id is reused later
		// to reopen it as a department customer.
		JSONObject pooled = TestSupport.addRecord("public_customer", "{name:'公海流转测试客户',customerState:1,deptAllocateState:1,"
				+ "dateCreated:'2099-03-01T09:00:00'}");
		long id = pooled.getLong("id");
		MainActivity main = TestSupport.signIn();
		FormActivity form = TestSupport.openRecord(main, R.id.main_tab_support, "公海客户", id);

		TestSupport.operate(form, "申请");
		// Applying sets owner 1 and moves customerState from 1 to 2.
		TestSupport.idleUntil(() -> "申请成功".equals(TestSupport.toast()));
		assertEquals(2, pooled.getInt("customerState"));
		assertEquals(1, pooled.getJSONObject("owner").getLong("id"));

		// Each operation reloads the form; waiting for the new state keeps the next operation from
		// running on the old data.
		refreshed(form, 2);
		TestSupport.operate(form, "审核申请");
		TestSupport.tapInDialog("是");
		TestSupport.idleUntil(() -> "审核申请成功".equals(TestSupport.toast()));
		assertEquals(3, pooled.getInt("customerState"));

		// a customer already taken cannot be applied for again
		refreshed(form, 3);
		// At state 3 the refusal toast is already there when the call returns, so it is asserted
		// without waiting.
		TestSupport.operate(form, "申请");
		assertEquals("不符合申请条件", TestSupport.toast());

		// Recovering removes the owner, keeps the previous owner 1 as recoverOwner and sets
		// customerState 4.
		TestSupport.operate(form, "回收");
		TestSupport.idleUntil(() -> "回收成功".equals(TestSupport.toast()));
		assertEquals(4, pooled.getInt("customerState"));
		assertFalse(pooled.has("owner"));
		assertEquals(1, pooled.getJSONObject("recoverOwner").getLong("id"));

		// with the department pool on, the public pool allocates to a department
		refreshed(form, 4);
		TestSupport.operate(form, "分配");
		// Allocating from the public pool to department 3 sets deptAllocateState 3 and the dept
		// link to 3.
		TestSupport.pick(form, 3);
		TestSupport.idleUntil(() -> "分配成功".equals(TestSupport.toast()));
		assertEquals(3, pooled.getInt("deptAllocateState"));
		assertEquals(3, pooled.getJSONObject("dept").getLong("id"));

		// The same id, opened this time under the department-customer tile.
		form = TestSupport.openRecord(main, R.id.main_tab_support, "部门客户", id);
		TestSupport.operate(form, "转移部门");
		TestSupport.pick(form, 2);
		TestSupport.idleUntil(() -> "转移部门成功".equals(TestSupport.toast()));
		assertEquals(2, pooled.getJSONObject("dept").getLong("id"));

		// the department allocates to an employee; one it was recovered from lately is asked about first
		TestSupport.operate(form, "分配");
		TestSupport.pick(form, 1);
		// Employee 1 is the recoverOwner set above, which is why a 确认 dialog comes up; after it
		// the owner is 1 and customerState is 3 again.
		TestSupport.tapInDialog("确认");
		TestSupport.idleUntil(() -> "分配成功".equals(TestSupport.toast()));
		assertEquals(3, pooled.getInt("customerState"));
		assertEquals(1, pooled.getJSONObject("owner").getLong("id"));
	}

	/** Waits for a pool form to show the customer state it reloaded after an operation. */
	private static void refreshed(FormActivity form, int state) {
		// form.data may still be null while the first load runs, and optInt gives 0 when the field
		// is missing, so the wait just goes on in both cases.
		TestSupport.idleUntil(() -> form.data != null && form.data.optInt("customerState") == state);
	}
}
