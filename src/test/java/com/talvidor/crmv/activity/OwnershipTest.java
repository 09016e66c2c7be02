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

/** Job 19: a record's owner changed from its operation menu — tasks, customers and the public pool. */
@RunWith(RobolectricTestRunner.class)
public class OwnershipTest {

	@Test
	public void transferToTeamMemberOrEmployeeAndAllocateFromRecords() throws Exception {
		JSONObject teamTask = RecordOps.addRecord("maintain_task", "{subject:'维保转派测试',taskState:3,owner:{id:1,name:'张三'},"
				+ "remaintainTeam:{id:1,name:'维保一组'},expectDate:'2099-03-01T09:00:00'}");
		JSONObject open = RecordOps.addRecord("install_task", "{subject:'派单测试',taskState:1,expectDate:'2099-03-02T09:00:00'}");
		JSONObject mine = RecordOps.addRecord("install_task", "{subject:'转派测试',taskState:3,owner:{id:1,name:'张三'},"
				+ "expectDate:'2099-03-03T09:00:00'}");
		JSONObject customer = RecordOps.addRecord("customer", "{name:'转移测试客户',owner:{id:1,name:'张三'},"
				+ "dateCreated:'2099-03-01T09:00:00'}");
		MainActivity main = TestSupport.signIn();

		// a task of a maintenance team goes to a member of that team
		ListActivity list = RecordOps.openTile(main, "保养任务", ListActivity.class);
		RecordOps.tapRow(list, teamTask.getLong("id"));
		FormActivity form = TestSupport.next(FormActivity.class);
		RecordOps.operate(form, "转派");
		SelectListActivity members = TestSupport.next(SelectListActivity.class);
		ListView rows = members.findViewById(R.id.list_listview);
		TestSupport.idleUntil(() -> RecordOps.rows(rows).size() > 0);
		List<Long> ids = new ArrayList<>();
		for (JSONObject row : RecordOps.rows(rows)) {
			ids.add(row.getLong("id"));
		}
		assertTrue(ids.containsAll(Arrays.asList(2101L, 2102L)));
		assertFalse(ids.contains(2103L));
		RecordOps.tapRow(members, 2101);
		RecordOps.giveBack(form, members);
		TestSupport.idleUntil(form::isFinishing);
		assertEquals("转移成功", TestSupport.toast());
		assertEquals(2, teamTask.getJSONObject("owner").getLong("id"));
		assertEquals(2, teamTask.getInt("taskState"));

		// an unassigned install task is allocated, an own one transferred to an employee
		list = RecordOps.openTile(main, "安装任务", ListActivity.class);
		RecordOps.tapRow(list, open.getLong("id"));
		form = TestSupport.next(FormActivity.class);
		RecordOps.operate(form, "派单");
		RecordOps.pick(form, 2);
		TestSupport.idleUntil(form::isFinishing);
		assertEquals("派单成功", TestSupport.toast());
		assertEquals(2, open.getJSONObject("owner").getLong("id"));
		assertEquals(2, open.getInt("taskState"));
		assertTrue(open.has("allocateDate"));

		RecordOps.tapRow(list, mine.getLong("id"));
		form = TestSupport.next(FormActivity.class);
		RecordOps.operate(form, "转派");
		RecordOps.pick(form, 3);
		TestSupport.idleUntil(form::isFinishing);
		assertEquals(3, mine.getJSONObject("owner").getLong("id"));

		// a customer is transferred on its own transfer form
		list = RecordOps.openTile(main, "客户", ListActivity.class);
		RecordOps.tapRow(list, customer.getLong("id"));
		form = TestSupport.next(FormActivity.class);
		RecordOps.operate(form, "转移");
		FormActivity transfer = TestSupport.next(FormActivity.class);
		transfer.findViewById(R.id.okbtn).performClick();
		assertEquals("员工不能为空", TestSupport.toast());
		transfer.fieldset.fields.get("owner.name").performClick();
		RecordOps.pick(transfer, 3);
		RecordOps.save(transfer);
		TestSupport.idleUntil(transfer::isFinishing);
		assertEquals(3, customer.getJSONObject("owner").getLong("id"));
	}

	@Test
	public void publicPoolApplyAuditRecoverAllocateAndDepartmentTransfer() throws Exception {
		JSONObject pooled = RecordOps.addRecord("public_customer", "{name:'公海流转测试客户',customerState:1,deptAllocateState:1,"
				+ "dateCreated:'2099-03-01T09:00:00'}");
		long id = pooled.getLong("id");
		MainActivity main = TestSupport.signIn();
		ListActivity list = RecordOps.openTile(main, "公海客户", ListActivity.class);
		RecordOps.tapRow(list, id);
		FormActivity form = TestSupport.next(FormActivity.class);

		RecordOps.operate(form, "申请");
		TestSupport.idleUntil(() -> "申请成功".equals(TestSupport.toast()));
		assertEquals(2, pooled.getInt("customerState"));
		assertEquals(1, pooled.getJSONObject("owner").getLong("id"));

		refreshed(form, 2);
		RecordOps.operate(form, "审核申请");
		TestSupport.tapInDialog("是");
		TestSupport.idleUntil(() -> "审核申请成功".equals(TestSupport.toast()));
		assertEquals(3, pooled.getInt("customerState"));

		// a customer already taken cannot be applied for again
		refreshed(form, 3);
		RecordOps.operate(form, "申请");
		assertEquals("不符合申请条件", TestSupport.toast());

		RecordOps.operate(form, "回收");
		TestSupport.idleUntil(() -> "回收成功".equals(TestSupport.toast()));
		assertEquals(4, pooled.getInt("customerState"));
		assertFalse(pooled.has("owner"));
		assertEquals(1, pooled.getJSONObject("recoverOwner").getLong("id"));

		// with the department pool on, the public pool allocates to a department
		refreshed(form, 4);
		RecordOps.operate(form, "分配");
		RecordOps.pick(form, 3);
		TestSupport.idleUntil(() -> "分配成功".equals(TestSupport.toast()));
		assertEquals(3, pooled.getInt("deptAllocateState"));
		assertEquals(3, pooled.getJSONObject("dept").getLong("id"));

		list = RecordOps.openTile(main, "部门客户", ListActivity.class);
		RecordOps.tapRow(list, id);
		form = TestSupport.next(FormActivity.class);
		RecordOps.operate(form, "转移部门");
		RecordOps.pick(form, 2);
		TestSupport.idleUntil(() -> "转移部门成功".equals(TestSupport.toast()));
		assertEquals(2, pooled.getJSONObject("dept").getLong("id"));

		// the department allocates to an employee; one it was recovered from lately is asked about first
		RecordOps.operate(form, "分配");
		RecordOps.pick(form, 1);
		TestSupport.tapInDialog("确认");
		TestSupport.idleUntil(() -> "分配成功".equals(TestSupport.toast()));
		assertEquals(3, pooled.getInt("customerState"));
		assertEquals(1, pooled.getJSONObject("owner").getLong("id"));
	}

	/** Waits for a pool form to show the customer state it reloaded after an operation. */
	private static void refreshed(FormActivity form, int state) {
		TestSupport.idleUntil(() -> form.data != null && form.data.optInt("customerState") == state);
	}
}
