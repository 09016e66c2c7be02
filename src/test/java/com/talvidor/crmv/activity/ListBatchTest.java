package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 18: multi-select rows of a list, then delete, batch edit, batch transfer, batch approve. */
@RunWith(RobolectricTestRunner.class)
public class ListBatchTest {

	/** Picks an option from the option picker a select field opens. */
	static void choose(FormActivity form, String field, String option) {
		RecordUi.tapField(form, field);
		FieldEditActivity picker = RecordUi.next(FieldEditActivity.class);
		RecordUi.tapItem(picker.getWindow().getDecorView(), option);
		RecordUi.returnResult(form, picker);
	}

	@Test
	public void deleteEditAndTransferSelectedCustomers() throws Exception {
		String tag = "批量" + System.nanoTime() % 100000;
		JSONObject a = RecordUi.add("customer", new JSONObject().put("name", tag + "甲").put("level", 3).put("customerType", 1)
				.put("owner", new JSONObject().put("id", 1).put("name", "张三")));
		JSONObject b = RecordUi.add("customer", new JSONObject().put("name", tag + "乙").put("level", 3).put("customerType", 1)
				.put("owner", new JSONObject().put("id", 1).put("name", "张三")));
		JSONObject c = RecordUi.add("customer", new JSONObject().put("name", tag + "丙").put("level", 3).put("customerType", 1)
				.put("owner", new JSONObject().put("id", 1).put("name", "张三")));
		ListActivity list = RecordUi.openTile(TestSupport.signIn(), "客户");

		// Batch edit: pick two rows, set their level.
		RecordUi.tapOperation(list, R.id.list_toolbar, "批量修改");
		RecordUi.tapRow(list, tag + "甲");
		RecordUi.tapRow(list, tag + "乙");
		list.okBtn.performClick();
		FormActivity edit = RecordUi.next(FormActivity.class);
		choose(edit, "level", "重要");
		edit.findViewById(R.id.okbtn).performClick();
		TestSupport.tapInDialog("确定");
		TestSupport.idleUntil(edit::isFinishing);
		RecordUi.back(list, edit);
		assertEquals(1, a.getInt("level"));
		assertEquals(1, b.getInt("level"));
		assertEquals(3, c.getInt("level"));

		// Batch transfer: pick two rows; with no owner chosen the server refuses, then choose the new owner.
		RecordUi.tapOperation(list, R.id.list_toolbar, "转移");
		RecordUi.tapRow(list, tag + "乙");
		RecordUi.tapRow(list, tag + "丙");
		list.okBtn.performClick();
		FormActivity transfer = RecordUi.next(FormActivity.class);
		transfer.findViewById(R.id.okbtn).performClick();
		TestSupport.tapInDialog("确定");
		TestSupport.idleUntil(() -> "员工不能为空".equals(TestSupport.toast()));
		assertEquals("张三", b.getJSONObject("owner").getString("name"));
		RecordUi.tapField(transfer, "owner.name");
		SelectListActivity employees = RecordUi.next(SelectListActivity.class);
		RecordUi.waitLoaded(employees);
		RecordUi.tapRow(employees, "李四");
		RecordUi.returnResult(transfer, employees);
		transfer.findViewById(R.id.okbtn).performClick();
		TestSupport.tapInDialog("确定");
		TestSupport.idleUntil(transfer::isFinishing);
		RecordUi.back(list, transfer);
		assertEquals("张三", a.getJSONObject("owner").getString("name"));
		assertEquals("李四", b.getJSONObject("owner").getString("name"));
		assertEquals("李四", c.getJSONObject("owner").getString("name"));

		// Delete: pick two rows, confirm.
		RecordUi.tapOperation(list, R.id.list_toolbar, "删除");
		RecordUi.tapRow(list, tag + "甲");
		RecordUi.tapRow(list, tag + "丙");
		list.okBtn.performClick();
		TestSupport.tapInDialog("确定");
		TestSupport.idleUntil(() -> RecordUi.stored("customer", "name", tag + "甲") == null);
		assertNull(RecordUi.stored("customer", "name", tag + "丙"));
		RecordUi.waitRows(list, ListActivityTest.expected("customer", "name", r -> true, 10));
		assertEquals(b.toString(), RecordUi.stored("customer", "name", tag + "乙").toString());
	}

	@Test
	public void approveSelectedTasksTogether() throws Exception {
		String tag = "批审" + System.nanoTime() % 100000;
		JSONObject[] leaves = new JSONObject[2];
		JSONObject[] tasks = new JSONObject[2];
		for (int i = 0; i < 2; i++) {
			leaves[i] = RecordUi.add("leave_apply", new JSONObject().put("leaveType", 1).put("days", 1).put("reason", tag + i)
					.put("auditState", 1).put("owner", new JSONObject().put("id", 3).put("name", "王五")));
			tasks[i] = RecordUi.add("my_task_wf", new JSONObject().put("name", "部门经理审批").put("processDefName", "请假审批")
					.put("applyUserName", "王五").put("description", tag + "事假" + i).put("state", 1).put("taskType", 2)
					.put("assignee", new JSONObject().put("id", 1).put("name", "张三")).put("assigneeName", "张三")
					.put("module", new JSONObject().put("moduleId", "leave_apply")).put("objectId", leaves[i].get("id")));
			tasks[i].put("createTime", tasks[i].get("dateCreated"));
		}
		ListActivity list = RecordUi.openTile(TestSupport.signIn(), "我的审批");
		RecordUi.tapOperation(list, R.id.list_toolbar, "批量审核");
		RecordUi.tapRow(list, tag + "事假0");
		RecordUi.tapRow(list, tag + "事假1");
		list.okBtn.performClick();
		FormActivity audit = RecordUi.next(FormActivity.class);
		choose(audit, "isPass", "通过");
		((android.widget.EditText) audit.getfield().get("comment").findViewById(R.id.field_value)).setText("同意" + tag);
		audit.findViewById(R.id.okbtn).performClick();
		TestSupport.tapInDialog("确定");
		TestSupport.idleUntil(audit::isFinishing);
		for (int i = 0; i < 2; i++) {
			assertEquals(4, tasks[i].getInt("taskType"));
			assertEquals(2, leaves[i].getInt("auditState"));
		}
		RecordUi.back(list, audit);
		TestSupport.idleUntil(() -> RecordUi.rowOf(list, tag + "事假0") < 0 && RecordUi.rowOf(list, tag + "事假1") < 0);
	}
}
