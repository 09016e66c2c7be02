package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

/** Job 15: browse a module list — tabs, the filter popup, quick search, pull to refresh, the next page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListActivityTest {

	/** The server's records of a module that meet a condition, newest first. */
	static List<JSONObject> rows(String module, Predicate<JSONObject> keep) {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject r : new ArrayList<>(RecordUi.server().records(module))) {
			if (keep.test(r)) {
				rows.add(r);
			}
		}
		rows.sort(Comparator.comparing((JSONObject r) -> r.optString("dateCreated")).reversed());
		return rows;
	}

	/** The titles the server's list holds for a condition, newest first, at most limit of them. */
	static List<String> expected(String module, String titleField, Predicate<JSONObject> keep, int limit) {
		List<String> out = new ArrayList<>();
		for (JSONObject r : rows(module, keep)) {
			if (out.size() < limit) {
				out.add(r.optString(titleField));
			}
		}
		return out;
	}

	static boolean today(JSONObject r, String field) {
		return r.optString(field).startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
	}

	/** Taps an option in one section (titled) of the filter popup. */
	static void tapFilter(View popup, String section, String option) {
		View at = RecordUi.text(popup, section);
		ViewParent p = at.getParent();
		while (p instanceof ViewGroup && !hasGrid((ViewGroup) p)) {
			p = p.getParent();
		}
		assertTrue(option, RecordUi.tapItem((View) p, option));
	}

	private static boolean hasGrid(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			if (g.getChildAt(i) instanceof AdapterView) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A downward pull on the list, as a finger drags it. The layout tells its listener once its spinner
	 * animation has been drawn to the end, so the screen must have been opened with views really drawn.
	 */
	static void pull(SwipeRefreshLayout layout) {
		drag(layout);
		TestSupport.idleUntil(() -> !layout.isRefreshing());
	}

	/** Views really drawn (and their animations run) for the screens opened after this call. */
	static void drawForReal(boolean on) {
		ShadowView.setUseRealViewAnimations(on);
		ShadowView.setUseRealDrawTraversals(on);
	}

	@After
	public void drawAsUsual() {
		drawForReal(false);
	}

	static void drag(View layout) {
		long t = SystemClock.uptimeMillis();
		float x = layout.getWidth() / 2f;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
		for (int y = 40; y <= 420; y += 20) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 420, 0));
	}

	@Test
	public void customerListTabsFilterSearchRefreshAndNextPage() throws Exception {
		drawForReal(true);
		ListActivity list = RecordUi.openTile(TestSupport.signIn(), "客户");
		RecordUi.waitRows(list, expected("customer", "name", r -> true, 10));
		assertTrue("the list needs a second page", RecordUi.server().records("customer").size() > 10);

		// Pull to refresh shows what was stored meanwhile.
		String name = "刷新客户" + System.nanoTime();
		RecordUi.server().records("customer").add(new JSONObject().put("id", System.nanoTime() % 1000000 + 500000)
				.put("name", name).put("customerType", 1).put("level", 2)
				.put("dateCreated", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date())));
		pull(list.mRefreshLayout);
		RecordUi.waitRows(list, expected("customer", "name", r -> true, 10));
		assertEquals(name, RecordUi.rowTitles(list).get(0));

		// The next page when the list is scrolled to its end.
		list.mListView.smoothScrollToPosition(list.mListView.getCount() - 1);
		RecordUi.waitRows(list, expected("customer", "name", r -> true, 20));

		// Tabs: 待跟进 keeps the customers to follow up today; 全部 brings every customer back.
		list.btnAll.performClick();
		RecordUi.text(RecordUi.popup(), "待跟进").performClick();
		RecordUi.waitRows(list, expected("customer", "name", r -> today(r, "nextFollowDate"), 10));
		list.btnAll.performClick();
		RecordUi.text(RecordUi.popup(), "全部").performClick();
		RecordUi.waitRows(list, expected("customer", "name", r -> true, 10));

		// The filter popup: an option of a select field and a date range together.
		list.btnFilter.performClick();
		View filter = RecordUi.popup();
		tapFilter(filter, "客户等级", "重要");
		tapFilter(filter, "下次跟进", "今天");
		RecordUi.text(filter, "确定").performClick();
		RecordUi.waitRows(list, expected("customer", "name",
				r -> r.optInt("level") == 1 && today(r, "nextFollowDate"), 10));

		// Quick search within the filtered list, then a search that finds nothing shows the empty view.
		list.btnSearch.performClick();
		EditText search = RecordUi.popup().findViewById(R.id.searchView);
		search.setText("上海");
		search.onEditorAction(3);
		RecordUi.waitRows(list, expected("customer", "name",
				r -> r.optInt("level") == 1 && today(r, "nextFollowDate") && r.optString("name").contains("上海"), 10));
		search.setText("没有这个客户");
		search.onEditorAction(3);
		RecordUi.waitRows(list, new ArrayList<>());
		assertEquals(View.VISIBLE, list.emptyView.getVisibility());
		assertTrue(((TextView) RecordUi.text(list.emptyView, "暂无数据")).isShown());
	}

	static List<String> titles(android.widget.BaseAdapter adapter, String field) {
		List<String> out = new ArrayList<>();
		org.json.JSONArray rows = ((com.talvidor.crmv.adapter.ListAdapter) adapter).list;
		for (int i = 0; rows != null && i < rows.length(); i++) {
			out.add(rows.optJSONObject(i).optString(field));
		}
		return out;
	}

	static boolean ownedByMe(JSONObject r) {
		return r.optJSONObject("owner") != null && r.optJSONObject("owner").optInt("id") == 1;
	}

	@Test
	public void pickerPickedOrdersAndPortalListsBrowseTheSameWay() throws Exception {
		MainActivity main = TestSupport.signIn();

		// A list opened from a cell of the home page's custom portal: this month's new customers.
		String month = new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date());
		TestSupport.idleUntil(() -> RecordUi.tapItem(main.getWindow().getDecorView(), "新增客户"));
		ListActivity portal = RecordUi.next(ListActivity.class);
		RecordUi.waitRows(portal, expected("customer", "name", r -> r.optString("dateCreated").startsWith(month), 10));
		portal.finish();
		RecordUi.back(main, portal);

		// The picker of a form field: quick search, then the pick fills the field.
		ListActivity contacts = RecordUi.openTile(main, "联系人");
		RecordUi.tapOperation(contacts, R.id.list_toolbar, "新增");
		FormActivity form = RecordUi.next(FormActivity.class);
		RecordUi.tapField(form, "customer.name");
		SelectListActivity picker = RecordUi.next(SelectListActivity.class);
		RecordUi.waitLoaded(picker);
		picker.btnSearch.performClick();
		EditText search = RecordUi.popup().findViewById(R.id.searchView);
		search.setText("科技");
		search.onEditorAction(3);
		RecordUi.waitRows(picker, expected("customer", "name", r -> r.optString("name").contains("科技")
				|| r.optString("phone").contains("科技"), 10));
		RecordUi.tapRow(picker, "北京远景科技有限公司");
		RecordUi.returnResult(form, picker);
		RecordUi.text(form.getfield().get("customer.name"), "北京远景科技有限公司");
		form.finish();
		RecordUi.back(contacts, form);

		// My picked orders: install tasks, then repair tasks, both mine only.
		main.findViewById(R.id.main_tab_work).performClick();
		TestSupport.idleUntil(() -> RecordUi.tapItem(main.getWindow().getDecorView(), "我的工单"));
		GetOrderListHActivity picked = RecordUi.next(GetOrderListHActivity.class);
		TestSupport.idleUntil(() -> picked.adapter != null && titles(picked.adapter, "subject")
				.equals(expected("install_task", "subject", ListActivityTest::ownedByMe, 10)));
		picked.findViewById(R.id.radiobtn_repair).performClick();
		TestSupport.idleUntil(() -> picked.adapter != null && titles(picked.adapter, "subject")
				.equals(expected("repair_task", "subject", ListActivityTest::ownedByMe, 10)));
	}
}
