/*
 * Checks the home tab's chart page against sums and counts taken directly from the test server's
 * records: the targets bar chart, the sales trend line, the funnel, and the ranking on a second
 * main screen. chartTab switches to the chart page and waits for its panel column. y reads one
 * point of a chart's first data set and gives NaN when that point is missing, so idleUntil can
 * poll until a chart holds the expected figure. sum totals a money field over records whose date
 * starts with a period prefix.
 */
package com.talvidor.crmv.main;

import static com.talvidor.crmv.main.HomeDashboardTest.panel;
import static com.talvidor.crmv.main.HomeDashboardTest.rows;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.activity.MainActivity;
import com.talvidor.crmv.widget.FunnelTwoView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home tab's chart toggle shows the stand-in's figures; the pickers change them and a funnel stage opens its list. */
@RunWith(RobolectricTestRunner.class)
public class ManagementChartsTest {

	@Test
	public void chartsShowTheRecordsFiguresAndFollowTheirPickers() {
		MainActivity main = TestSupport.signIn();
		ViewGroup charts = chartTab(main);
		// Year and year-month prefixes built with Locale.ROOT, so they match the record dates
		// whatever the device locale.
		String year = new SimpleDateFormat("yyyy", Locale.ROOT).format(Calendar.getInstance().getTime());
		String month = new SimpleDateFormat("yyyy-MM", Locale.ROOT).format(Calendar.getInstance().getTime());

		// 目标业绩, 今年: twelve months of targets against this year's signed contracts and payments
		ManagerWorkRelativeLayout work = panel(charts, ManagerWorkRelativeLayout.class);
		// Open the period picker, choose 今年, and confirm so the bars are fetched for this year.
		work.findViewById(R.id.fl_tv).performClick();
		PopupWindow workPop = TestSupport.popup();
		TestSupport.tapItem(workPop.getContentView().findViewById(R.id.pop_gridf), "今年");
		workPop.getContentView().findViewById(R.id.manager_ok).performClick();
		BarChart aims = work.findViewById(R.id.chart);
		float signed = sum("contract_order", "signDate", year, "money");
		float paid = sum("finance_income", "flowDate", year, "money");
		// Points 1 and 3 must equal the signed and paid totals; y gives NaN before data arrives,
		// and NaN equals nothing, so the wait goes on until the chart holds them.
		TestSupport.idleUntil(() -> y(aims, 1) == signed && y(aims, 3) == paid);
		assertEquals(year + "年", ((TextView) work.findViewById(R.id.main_tittletime)).getText().toString());

		// 销售趋势: 回款额 puts this month's payments on this month's point
		ManagerLineChartRelativeLayout trend = panel(charts, ManagerLineChartRelativeLayout.class);
		LineChart line = trend.findViewById(R.id.linechart);
		// The line chart has to hold data before its picker is used.
		TestSupport.idleUntil(() -> line.getData() != null);
		trend.findViewById(R.id.fl_tv).performClick();
		PopupWindow trendPop = TestSupport.popup();
		TestSupport.tapItem(trendPop.getContentView().findViewById(R.id.pop_grid_third), "回款额");
		trendPop.getContentView().findViewById(R.id.manager_ok).performClick();
		// Calendar.MONTH is zero-based, so January is point 0 and December point 11.
		int thisMonth = Calendar.getInstance().get(Calendar.MONTH);
		float paidThisMonth = sum("finance_income", "flowDate", month, "money");
		TestSupport.idleUntil(() -> y(line, thisMonth) == paidThisMonth);

		// 销售漏斗: the third stage (方案报价) opens my sales chances in that stage
		FunnelTwoView funnel = panel(charts, ManagerFunelRelativeLayout.class).findViewById(R.id.funnelview2);
		// Wait until the funnel is laid out taller than 100 dp, so a touch can land inside its
		// stages.
		TestSupport.idleUntil(() -> funnel.getHeight() > Global.dip2px(main, 100));
		// Two and a half 40 dp steps below the top padding hit the middle of the third stage; at 2
		// px per dp that is padding plus 200 px.
		float stageY = funnel.getPaddingTop() + Global.dip2px(main, 40) * 2.5f;
		// A lone ACTION_UP at the funnel's horizontal centre is the touch expected to open the
		// stage's list.
		funnel.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, funnel.getWidth() / 2f, stageY, 0));
		ListActivity chances = TestSupport.next(ListActivity.class);
		assertEquals("方案报价", ((TextView) chances.findViewById(R.id.toolbar_title)).getText().toString());
		long mine = TestSupport.server().records("sale_chance").stream()
				.filter(c -> c.optInt("followPhase") == 3 && TestSupport.owner(c) == Global.EMPLOYEE_ID).count();
		TestSupport.idleUntil(() -> rows(chances) == mine);
	}

	@Test
	public void rankingShowsSalesPeopleEvenAfterTheTargetsWereLoaded() {
		// The targets panel keeps its figures for later main screens; the ranking must not draw them.
		MainActivity main = TestSupport.signIn();
		ManagerWorkRelativeLayout work = panel(chartTab(main), ManagerWorkRelativeLayout.class);
		// The first main screen must hold target data before a second one is launched.
		TestSupport.idleUntil(() -> ((BarChart) work.findViewById(R.id.chart)).getData() != null);

		TestSupport.launch();
		MainActivity again = TestSupport.next(MainActivity.class);
		BarChart ranking = panel(chartTab(again), BarChartRelative.class).findViewById(R.id.chart);
		String month = new SimpleDateFormat("yyyy-MM", Locale.ROOT).format(Calendar.getInstance().getTime());
		// Every employee starts at zero so that people with no contract this month still count as
		// ranking entries.
		Map<String, Float> sold = new HashMap<>();
		for (JSONObject e : TestSupport.server().records("employee")) {
			sold.put(e.optString("name"), 0f);
		}
		for (JSONObject c : TestSupport.server().records("contract_order")) {
			if (c.optString("signDate").startsWith(month) && c.optJSONObject("owner") != null) {
				// Adds this month's contract money to the owner's total by name; two employees
				// with the same name would share one total.
				sold.merge(c.optJSONObject("owner").optString("name"), (float) c.optDouble("money", 0), Float::sum);
			}
		}
		// Wait until the ranking has one entry per employee name.
		TestSupport.idleUntil(() -> ranking.getData() != null && ranking.getData().getEntryCount() == sold.size());
		String first = ranking.getXAxis().getValueFormatter().getFormattedValue(0, ranking.getXAxis());
		// The first bar must belong to the person named first on the x axis and carry the largest
		// total, so the ranking runs highest first.
		assertEquals(sold.get(first), y(ranking, 0), 0f);
		assertEquals(sold.values().stream().max(Float::compare).get(), y(ranking, 0), 0f);
	}

	/** Switches the home tab to 图表 and returns the chart page's panel column. */
	static ViewGroup chartTab(MainActivity main) {
		main.findViewById(R.id.fragment_main_chart).performClick();
		// The home fragment is taken as the first fragment of the main screen's manager.
		Fragment home = main.getSupportFragmentManager().getFragments().get(0);
		// The chart child fragment, its view, and its panel column all appear later, so each is
		// checked before the next is read.
		TestSupport.idleUntil(() -> home.getChildFragmentManager().findFragmentByTag("chart") != null
				&& home.getChildFragmentManager().findFragmentByTag("chart").getView() != null
				&& ((ViewGroup) home.getChildFragmentManager().findFragmentByTag("chart").getView().findViewById(R.id.content)).getChildCount() > 0);
		return home.getChildFragmentManager().findFragmentByTag("chart").getView().findViewById(R.id.content);
	}

	static float y(Chart<?> chart, int index) {
		// Gives NaN when the chart has no data or the index is past the first data set's last
		// entry.
		return chart.getData() == null || chart.getData().getDataSetByIndex(0).getEntryCount() <= index ? Float.NaN
				: chart.getData().getDataSetByIndex(0).getEntryForIndex(index).getY();
	}

	/** Sum of a money field over the records whose date field starts with the period text (yyyy or yyyy-MM). */
	static float sum(String module, String dateField, String period, String field) {
		float total = 0;
		for (JSONObject r : TestSupport.server().records(module)) {
			if (r.optString(dateField).startsWith(period)) {
				// A record without the field adds zero.
				total += (float) r.optDouble(field, 0);
			}
		}
		return total;
	}
}
