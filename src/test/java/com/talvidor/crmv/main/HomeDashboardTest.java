/*
 * Checks the home tab's dashboard panels against records counted directly on the test server. The
 * helpers find a panel by its view class (grid also waits for it to appear), read the figure shown
 * above a label (value), count a list screen's rows (rows), and count a module's matching records
 * (count). The first test compares the 今日待办 and portal figures and opens each tile's list. The
 * second changes the period and department pickers, waits for the refresh dialog to close, and
 * compares again. ManagementChartsTest reuses panel and rows.
 */
package com.talvidor.crmv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home tab's work panels count the stand-in's records, their pickers change the figures, and a tile opens its list. */
@RunWith(RobolectricTestRunner.class)
public class HomeDashboardTest {

	@Test
	public void panelsShowCountsOfTheRecordsAndTilesOpenTheirFilteredLists() {
		MainActivity main = TestSupport.signIn();
		LinearLayout content = main.findViewById(R.id.content);
		AdapterView<?> todo = grid(content, TodayTodo.class, R.id.main_grid);
		AdapterView<?> portal = grid(content, CustomUserPortal.class, R.id.main_grid);
		// Both panels fill from server replies, so wait until each grid has cells.
		TestSupport.idleUntil(() -> todo.getCount() > 0 && portal.getCount() > 0);

		long me = Global.EMPLOYEE_ID;
		// Unread notifications owned by the signed-in employee; the tile must show this exact
		// count.
		long unread = count("notify", n -> !n.optBoolean("isRead") && TestSupport.owner(n) == me);
		assertEquals(String.valueOf(unread), value(todo, "未读消息"));

		// 今日待办: each tile's list holds as many records as the tile says (each has its own filter)
		for (String tile : new String[]{"待跟进客户", "待跟进机会", "未回款合同", "未处理漏接", "待领任务", "公告", "安装任务", "维修任务", "今日保养"}) {
			// The figure is read before the tap, while the home screen is still the shown
			// activity.
			String due = value(todo, tile);
			TestSupport.tapItem(todo, tile);
			ListActivity list = TestSupport.next(ListActivity.class);
			// A list shows at most ten rows, so a tile showing 25 expects ten rows and one showing
			// 3 expects three.
			TestSupport.idleUntil(() -> rows(list) == Math.min(10, Integer.parseInt(due)));
		}

		// 业务统计 "新增客户" (this month): its list comes from the portal's own statistics
		String month = new SimpleDateFormat("yyyy-MM", Locale.ROOT).format(Calendar.getInstance().getTime());
		// Counting by prefix works only because record dates are stored as text that begins with
		// yyyy-MM.
		long newThisMonth = count("customer", c -> c.optString("dateCreated").startsWith(month));
		assertEquals(String.valueOf(newThisMonth), value(portal, "新增客户"));
		TestSupport.tapItem(portal, "新增客户");
		ListActivity portalList = TestSupport.next(ListActivity.class);
		// The customPortal extra marks this list as built from the portal's statistics rather than
		// a tile filter.
		assertTrue(portalList.getIntent().getBooleanExtra("customPortal", false));
		TestSupport.idleUntil(() -> rows(portalList) == Math.min(10, newThisMonth));
	}

	@Test
	public void periodAndDepartmentPickersChangeTheFigures() {
		MainActivity main = TestSupport.signIn();
		LinearLayout content = main.findViewById(R.id.content);
		AdapterView<?> brief = grid(content, WorkBrief.class, R.id.main_grid2);
		AdapterView<?> stat = grid(content, ThisMonthStat.class, R.id.main_grid3);
		TestSupport.idleUntil(() -> brief.getCount() > 0 && stat.getCount() > 0);

		// 本月统计: each figure counts this month's records of its module by that module's own date field,
		// and its list shows those records
		String month = new SimpleDateFormat("yyyy-MM", Locale.ROOT).format(Calendar.getInstance().getTime());
		// Each row is the tile label, the module, and the date field that decides whether a record
		// falls in this month.
		String[][] stats = {{"新增客户", "customer", "dateCreated"}, {"预计成交机会", "sale_chance", "foreseeDate"},
				{"签约合同", "contract_order", "signDate"}, {"客户跟进", "customer_follow", "dateCreated"}};
		for (String[] tile : stats) {
			long stored = count(tile[1], r -> r.optString(tile[2]).startsWith(month));
			assertEquals(tile[0], String.valueOf(stored), value(stat, tile[0]));
			TestSupport.tapItem(stat, tile[0]);
			ListActivity list = TestSupport.next(ListActivity.class);
			// waitLoaded lets the row count be checked once and exactly, instead of polled.
			TestSupport.waitLoaded(list);
			assertEquals(tile[0], Math.min(10, stored), rows(list));
		}

		// 工作简报: 去年 counts the customers created last year
		String lastYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1);
		// Records whose dateCreated begins with last year's number, for example "2023" when the
		// clock reads 2024.
		long createdLastYear = count("customer", c -> c.optString("dateCreated").startsWith(lastYear));
		panel(content, WorkBrief.class).findViewById(R.id.fl_tv).performClick();
		PopupWindow briefPop = TestSupport.popup();
		TestSupport.tapItem(briefPop.getContentView().findViewById(R.id.pop_grids), "去年");
		briefPop.getContentView().findViewById(R.id.manager_ok).performClick();
		// the figures are fetched again under a "正在刷新" dialog
		Dialog briefRefresh = ShadowDialog.getLatestDialog();
		TestSupport.idleUntil(() -> !briefRefresh.isShowing());
		assertEquals(String.valueOf(createdLastYear), value(brief, "新增客户"));
		TestSupport.tapItem(brief, "新增客户");
		ListActivity lastYears = TestSupport.next(ListActivity.class);
		TestSupport.waitLoaded(lastYears);
		assertEquals(Math.min(10, createdLastYear), rows(lastYears));
		// reopening the picker and pressing OK without tapping a period keeps 去年
		TextView briefPeriod = panel(content, WorkBrief.class).findViewById(R.id.fl_tv);
		// Reopening the picker and pressing OK with no tap must keep the earlier choice rather
		// than fall back to a default.
		briefPeriod.performClick();
		TestSupport.popup().getContentView().findViewById(R.id.manager_ok).performClick();
		Dialog briefAgain = ShadowDialog.getLatestDialog();
		TestSupport.idleUntil(() -> !briefAgain.isShowing());
		assertEquals(String.valueOf(createdLastYear), value(brief, "新增客户"));
		assertEquals("去年", briefPeriod.getText().toString());

		// 本月统计: the 服务部 department (with its sub-departments) counts only its people's customers
		Set<Long> depts = new HashSet<>();
		for (JSONObject d : TestSupport.server().records("dept")) {
			// A department counts when it is named 服务部 or its direct parent is, so only one level
			// of sub-departments is included; a missing parent compares as "".
			if (d.optString("name").equals("服务部") || "服务部".equals(d.optJSONObject("parent") == null ? "" : d.optJSONObject("parent").optString("name"))) {
				depts.add(d.optLong("id"));
			}
		}
		Set<Long> people = new HashSet<>();
		for (JSONObject e : TestSupport.server().records("employee")) {
			// Employees with no dept object are skipped.
			if (e.optJSONObject("dept") != null && depts.contains(e.optJSONObject("dept").optLong("id"))) {
				people.add(e.optLong("id"));
			}
		}
		// Only this month's customers whose owner is one of those people are counted.
		long deptCustomers = count("customer", c -> c.optString("dateCreated").startsWith(month) && people.contains(TestSupport.owner(c)));
		panel(content, ThisMonthStat.class).findViewById(R.id.month_fl_tv).performClick();
		PopupWindow statPop = TestSupport.popup();
		AdapterView<?> deptGrid = statPop.getContentView().findViewById(R.id.pop_grids);
		// The department list fills from the server, so wait for it before tapping.
		TestSupport.idleUntil(() -> deptGrid.getCount() > 0);
		TestSupport.tapItem(deptGrid, "服务部");
		statPop.getContentView().findViewById(R.id.manager_ok).performClick();
		Dialog statRefresh = ShadowDialog.getLatestDialog();
		TestSupport.idleUntil(() -> !statRefresh.isShowing());
		assertEquals(String.valueOf(deptCustomers), value(stat, "新增客户"));
	}

	static long count(String module, Predicate<JSONObject> which) {
		// Counts the module's records that pass the filter.
		return TestSupport.records(module, which).size();
	}

	static <T extends View> T panel(ViewGroup content, Class<T> type) {
		List<T> panels = TestSupport.views(content, type);
		// Fails with the panel's class name when the content holds no view of that type.
		assertFalse("no panel " + type.getSimpleName(), panels.isEmpty());
		return panels.get(0);
	}

	static AdapterView<?> grid(ViewGroup content, Class<? extends View> type, int gridId) {
		// Panels are added after sign-in, so wait until one of the type exists before reading its
		// grid.
		TestSupport.idleUntil(() -> !TestSupport.views(content, type).isEmpty());
		return panel(content, type).findViewById(gridId);
	}

	/** The figure a grid cell shows above the given label. */
	static String value(AdapterView<?> grid, String label) {
		for (int i = 0; i < grid.getCount(); i++) {
			// Each cell is built fresh from the adapter, so labels are found even for cells not
			// laid out on screen.
			View cell = grid.getAdapter().getView(i, null, grid);
			if (TestSupport.findText(cell, label) != null) {
				// The figure sits in tv_head of the same cell as the label.
				return ((TextView) cell.findViewById(R.id.tv_head)).getText().toString();
			}
		}
		// A missing label fails the test instead of returning a value.
		throw new AssertionError("no cell " + label);
	}

	/** The records a list screen shows. */
	static int rows(ListActivity list) {
		// Counts the row views inside list_listview.
		return TestSupport.rows(list.findViewById(R.id.list_listview)).size();
	}
}
