/*
 * Walks an install task through its operation menu. A task is received, then departure, arrival,
 * sign-on and sign-off each save a visit form, and it ends in completion. Each step is checked
 * against the task's taskState and the server's outsite_record list. It also checks that tasks
 * owned by someone else offer only reassignment. The transport track shows a toast when there are
 * no points and opens a map when points exist.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.widget.LocationField;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A field-service order from its operation menu, received, worked on site and completed. */
@RunWith(RobolectricTestRunner.class)
public class FieldServiceTest {

	/**
	 * JSON template for an install task in state 2, owned by user id 1, for customer 101. %s is
	 * the subject and %d the last digit of the day, so 9 gives expectDate 2099-01-09.
	 */
	private static final String TASK = "{subject:'%s',taskState:2,owner:{id:1,name:'张三'},expectDate:'2099-01-0%dT09:00:00',"
			+ "customer:{id:101,name:'上海宏达机械有限公司'},installAddress:'上海市浦东新区张江路1号'}";

	@Test
	public void receiveDepartReachSignOnSignOffAndCompleteAnInstallTask() throws Exception {
		JSONObject task = TestSupport.addRecord("install_task", String.format(TASK, "外勤测试安装", 9));
		long id = task.getLong("id");
		// The phone is placed before sign-in so that the visit forms' location fields fill from
		// this address.
		TestSupport.placePhone(31.2304, 121.4737, "上海市浦东新区世纪大道100号");
		MainActivity main = TestSupport.signIn();
		TestSupport.tapTile(main, R.id.main_tab_support, "安装任务");
		ListActivity list = TestSupport.next(ListActivity.class);

		TestSupport.tapRow(list.mListView, id);
		FormActivity form = TestSupport.next(FormActivity.class);
		TestSupport.operate(form, "接单");
		TestSupport.idleUntil(form::isFinishing);
		assertEquals("接单成功", TestSupport.toast());
		// Rereading the task object sees the server's change, and receiving moves the state from 2
		// to 3.
		assertEquals(3, task.getInt("taskState"));

		TestSupport.tapRow(list.mListView, id);
		form = TestSupport.next(FormActivity.class);
		List<String> ops = TestSupport.operations(form);
		assertFalse(ops.contains("接单"));
		// Each step lists the operation, the taskState after saving and the actionKind of the new
		// outsite_record. For example, 出发 moves the state to 4 and writes kind 3.
		String[][] steps = {{"出发", "4", "3"}, {"到达", "5", "4"}, {"签到", "6", "1"}, {"签退", "7", "2"}};
		for (String[] step : steps) {
			int before = TestSupport.server().records("outsite_record").size();
			TestSupport.operate(form, step[0]);
			FormActivity visit = TestSupport.next(FormActivity.class);
			assertEquals(step[0], ((android.widget.TextView) visit.findViewById(R.id.form_tittle)).getText().toString());
			LocationField where = (LocationField) visit.fieldset.fields.get("location");
			// The location field fills asynchronously, and waiting for it means the saved record
			// carries the placed address.
			TestSupport.idleUntil(() -> where.getValueField().getText().toString().contains("世纪大道"));
			TestSupport.type(visit, "remark", step[0] + "备注");
			TestSupport.save(visit);
			TestSupport.idleUntil(visit::isFinishing);
			assertEquals(step[1], String.valueOf(task.getInt("taskState")));
			List<JSONObject> records = TestSupport.server().records("outsite_record");
			assertEquals(before + 1, records.size());
			// The newest outsite_record is taken as the one that this step wrote.
			JSONObject record = records.get(records.size() - 1);
			assertEquals(step[2], record.getString("actionKind"));
			assertEquals(id, record.getJSONObject("installTask").getLong("id"));
			assertEquals("上海市浦东新区世纪大道100号", record.getString("location"));
			assertEquals(step[0] + "备注", record.getString("remark"));
		}

		TestSupport.operate(form, "完工");
		FormActivity complete = TestSupport.next(FormActivity.class);
		complete.findViewById(R.id.okbtn).performClick();
		// An empty completion remark is refused with a toast.
		assertEquals("完工说明不能为空", TestSupport.toast());
		TestSupport.type(complete, "completeRemark", "设备安装调试完成");
		TestSupport.save(complete);
		TestSupport.idleUntil(complete::isFinishing);
		// Completing sets the state to 8 and stores the remark on the task.
		assertEquals(8, task.getInt("taskState"));
		assertEquals("设备安装调试完成", task.getString("completeRemark"));
	}

	@Test
	public void onlyMyPendingTasksCanBeReceivedOrRefused() throws Exception {
		JSONObject mine = TestSupport.addRecord("install_task", String.format(TASK, "拒单测试安装", 8));
		// The same template, with the owner swapped to user id 2.
		JSONObject others = TestSupport.addRecord("install_task", String.format(TASK, "他人待接安装", 7)
				.replace("{id:1,name:'张三'}", "{id:2,name:'李四'}"));
		MainActivity main = TestSupport.signIn();
		TestSupport.tapTile(main, R.id.main_tab_support, "安装任务");
		ListActivity list = TestSupport.next(ListActivity.class);

		TestSupport.tapRow(list.mListView, others.getLong("id"));
		FormActivity form = TestSupport.next(FormActivity.class);
		List<String> ops = TestSupport.operations(form);
		assertFalse(ops.contains("接单"));
		assertFalse(ops.contains("拒单"));
		// For a task owned by someone else, reassignment is offered but receiving and refusing are
		// not.
		assertTrue(ops.contains("转派"));
		form.finish();

		TestSupport.tapRow(list.mListView, mine.getLong("id"));
		form = TestSupport.next(FormActivity.class);
		TestSupport.operate(form, "拒单");
		TestSupport.idleUntil(form::isFinishing);
		assertEquals("拒单成功", TestSupport.toast());
		// Refusing sets the state to 9.
		assertEquals(9, mine.getInt("taskState"));
	}

	@Test
	public void transportTrackShowsTheRecordedPointsOnTheMap() throws Exception {
		JSONObject task = TestSupport.addRecord("install_task", String.format(TASK, "运输轨迹测试", 6));
		long id = task.getLong("id");
		MainActivity main = TestSupport.signIn();
		FormActivity form = TestSupport.openRecord(main, R.id.main_tab_support, "安装任务", id);
		TestSupport.operate(form, "运输轨迹");
		// With no track points, the operation only shows a toast.
		TestSupport.idleUntil(() -> "无记录".equals(TestSupport.toast()));

		// Two track points for the task, added in time order.
		TestSupport.addRecord("transport_locus", "{installTask:{id:" + id + "},location:'上海市闵行区莘庄',locusState:4,"
				+ "longtitude:121.385,latitude:31.111,dateCreated:'2099-01-06T08:30:00'}");
		TestSupport.addRecord("transport_locus", "{installTask:{id:" + id + "},location:'上海市徐汇区漕河泾',locusState:4,"
				+ "longtitude:121.401,latitude:31.170,dateCreated:'2099-01-06T09:10:00'}");
		TestSupport.operate(form, "运输轨迹");
		MapActivity map = TestSupport.next(MapActivity.class);
		assertEquals("运输轨迹", map.getActionBar().getTitle().toString());
		BaiduMap shown = TestSupport.views(map.getWindow().getDecorView(), MapView.class).get(0).getMap();
		// The map holds three overlays for the two points. Its info window shows the first point's
		// location and its time, with the T replaced by a space.
		assertEquals(3, shown.getOverlays().size());
		assertEquals("上海市闵行区莘庄\n2099-01-06 08:30:00",
				((android.widget.TextView) shown.getInfoWindow().getView()).getText().toString());
	}
}
