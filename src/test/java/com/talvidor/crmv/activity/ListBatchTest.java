/*
 * Adds customer, leave and task records to the test server, drives the list screen's batch modes
 * and then checks the changed records. Each batch follows the same order: choose the mode with
 * operate, tap rows to select them, press okBtn to open a FormActivity for the whole selection,
 * then save or confirm. The checks read the objects addRecord returned, so they rely on those
 * objects showing the server's later changes. Rows are found by a per-run tag in their text, and a
 * row left unselected is checked to stay unchanged.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Multi-selected rows of a list deleted, edited, transferred or approved together. */
@RunWith(RobolectricTestRunner.class)
public class ListBatchTest {

	@Test
	public void deleteEditAndTransferSelectedCustomers() throws Exception {
		// The tag keeps at most five digits of the clock, e.g. 123456789 % 100000 gives 56789,
		// which is enough to tell this run's rows apart from older ones.
		String tag = "批量" + System.nanoTime() % 100000;
		// All three customers start at level 3 under owner id 1, so each later step can show which
		// rows it changed.
		JSONObject a = TestSupport.addRecord("customer", "{name:'" + tag + "甲',level:3,customerType:1,owner:{id:1,name:'张三'}}");
		JSONObject b = TestSupport.addRecord("customer", "{name:'" + tag + "乙',level:3,customerType:1,owner:{id:1,name:'张三'}}");
		JSONObject c = TestSupport.addRecord("customer", "{name:'" + tag + "丙',level:3,customerType:1,owner:{id:1,name:'张三'}}");
		TestSupport.tapTile(TestSupport.signIn(), R.id.main_tab_work, "客户");
		ListActivity list = TestSupport.next(ListActivity.class);

		// Batch edit: pick two rows, set their level.
		TestSupport.operate(list, "批量修改");
		TestSupport.tapRow(list.mListView, tag + "甲");
		TestSupport.tapRow(list.mListView, tag + "乙");
		// okBtn hands the two selected rows to a single edit form rather than opening one form per
		// row.
		list.okBtn.performClick();
		FormActivity edit = TestSupport.next(FormActivity.class);
		TestSupport.choose(edit, "level", "重要");
		TestSupport.save(edit);
		// Waiting for the form to finish means the save has reached the server before the levels
		// are read.
		TestSupport.idleUntil(edit::isFinishing);
		TestSupport.back(list, edit);
		assertEquals(1, a.getInt("level"));
		assertEquals(1, b.getInt("level"));
		// Only the two tapped rows are edited; the third keeps level 3.
		assertEquals(3, c.getInt("level"));

		// Batch transfer: pick two rows; with no owner chosen the server refuses, then choose the new owner.
		TestSupport.operate(list, "转移");
		TestSupport.tapRow(list.mListView, tag + "乙");
		TestSupport.tapRow(list.mListView, tag + "丙");
		list.okBtn.performClick();
		FormActivity transfer = TestSupport.next(FormActivity.class);
		TestSupport.save(transfer);
		// Saving with no owner chosen must fail with this toast, and the owner check below shows
		// the refused save changed nothing.
		TestSupport.idleUntil(() -> "员工不能为空".equals(TestSupport.toast()));
		assertEquals("张三", b.getJSONObject("owner").getString("name"));
		TestSupport.tapField(transfer, "owner.name");
		TestSupport.pick(transfer, "李四");
		TestSupport.save(transfer);
		TestSupport.idleUntil(transfer::isFinishing);
		TestSupport.back(list, transfer);
		// The first customer was not picked for the transfer, so it keeps its owner.
		assertEquals("张三", a.getJSONObject("owner").getString("name"));
		assertEquals("李四", b.getJSONObject("owner").getString("name"));
		assertEquals("李四", c.getJSONObject("owner").getString("name"));

		// Delete: pick two rows, confirm.
		TestSupport.operate(list, "删除");
		TestSupport.tapRow(list.mListView, tag + "甲");
		TestSupport.tapRow(list.mListView, tag + "丙");
		list.okBtn.performClick();
		TestSupport.tapInDialog("确定");
		// The delete is polled for because it lands only after the confirm dialog's request
		// returns.
		TestSupport.idleUntil(() -> TestSupport.stored("customer", "name", tag + "甲") == null);
		assertNull(TestSupport.stored("customer", "name", tag + "丙"));
		TestSupport.waitRows(list, ListActivityTest.expected("customer", "name", r -> true, 10));
		// The kept customer's stored record must match its JSON text exactly, so the delete
		// touched no field of it.
		assertEquals(b.toString(), TestSupport.stored("customer", "name", tag + "乙").toString());
	}

	@Test
	public void approveSelectedTasksTogether() throws Exception {
		String tag = "批审" + System.nanoTime() % 100000;
		JSONObject[] leaves = new JSONObject[2];
		JSONObject[] tasks = new JSONObject[2];
		for (int i = 0; i < 2; i++) {
			leaves[i] = TestSupport.addRecord("leave_apply", "{leaveType:1,days:1,reason:'" + tag + i
					+ "',auditState:1,owner:{id:3,name:'王五'}}");
			tasks[i] = TestSupport.addRecord("my_task_wf", "{name:'部门经理审批',processDefName:'请假审批',applyUserName:'王五',"
					+ "description:'" + tag + "事假" + i + "',state:1,taskType:2,assignee:{id:1,name:'张三'},assigneeName:'张三',"
					+ "module:{moduleId:'leave_apply'},objectId:" + leaves[i].get("id") + "}");
			// Each task gets a createTime copied from the dateCreated the server filled in when
			// the task was added.
			tasks[i].put("createTime", tasks[i].get("dateCreated"));
		}
		TestSupport.tapTile(TestSupport.signIn(), R.id.main_tab_work, "我的审批");
		ListActivity list = TestSupport.next(ListActivity.class);
		TestSupport.operate(list, "批量审核");
		TestSupport.tapRow(list.mListView, tag + "事假0");
		TestSupport.tapRow(list.mListView, tag + "事假1");
		list.okBtn.performClick();
		FormActivity audit = TestSupport.next(FormActivity.class);
		TestSupport.choose(audit, "isPass", "通过");
		TestSupport.type(audit, "comment", "同意" + tag);
		TestSupport.save(audit);
		TestSupport.idleUntil(audit::isFinishing);
		for (int i = 0; i < 2; i++) {
			// Approval moves each task from taskType 2 to 4 and each leave from auditState 1 to 2.
			assertEquals(4, tasks[i].getInt("taskType"));
			assertEquals(2, leaves[i].getInt("auditState"));
		}
		TestSupport.back(list, audit);
		// rowOf gives a negative index for a subject it cannot find, so this waits until both
		// approved tasks have left the list.
		TestSupport.idleUntil(() -> TestSupport.rowOf(list.mListView, tag + "事假0") < 0
				&& TestSupport.rowOf(list.mListView, tag + "事假1") < 0);
	}
}
