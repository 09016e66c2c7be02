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

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

/** Browsing a module list: tabs, the filter popup, quick search, pull to refresh, the next page, pickers and picked orders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListActivityTest {

	/** The titles the server's list holds for a condition, newest first, at most limit of them. */
	static List<String> expected(String module, String titleField, Predicate<JSONObject> keep, int limit) {
		List<String> out = new ArrayList<>();
		for (JSONObject r : TestSupport.records(module, keep)) {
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
		View at = TestSupport.text(popup, section);
		ViewParent p = at.getParent();
		while (p instanceof ViewGroup && !hasGrid((ViewGroup) p)) {
			p = p.getParent();
		}
		assertTrue(option, TestSupport.tapItem((View) p, option));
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
		TestSupport.tapTile(TestSupport.signIn(), R.id.main_tab_work, "客户");
		ListActivity list = TestSupport.next(ListActivity.class);
		TestSupport.waitRows(list, expected("customer", "name", r -> true, 10));
		assertTrue("the list needs a second page", TestSupport.server().records("customer").size() > 10);

		// Pull to refresh shows what was stored meanwhile.
		String name = "刷新客户" + System.nanoTime();
		TestSupport.addRecord("customer", "{name:'" + name + "',customerType:1,level:2}");
		pull(list.mRefreshLayout);
		TestSupport.waitRows(list, expected("customer", "name", r -> true, 10));
		assertEquals(name, TestSupport.titles(list.mListView, "name").get(0));

		// The next page when the list is scrolled to its end.
		list.mListView.smoothScrollToPosition(list.mListView.getCount() - 1);
		TestSupport.waitRows(list, expected("customer", "name", r -> true, 20));

		// Tabs: 待跟进 keeps the customers to follow up today; 全部 brings every customer back.
		TestSupport.tab(list, "待跟进");
		TestSupport.waitRows(list, expected("customer", "name", r -> today(r, "nextFollowDate"), 10));
		TestSupport.tab(list, "全部");
		TestSupport.waitRows(list, expected("customer", "name", r -> true, 10));

		// The filter popup: an option of a select field and a date range together.
		list.btnFilter.performClick();
		View filter = TestSupport.popup().getContentView();
		tapFilter(filter, "客户等级", "重要");
		tapFilter(filter, "下次跟进", "今天");
		TestSupport.text(filter, "确定").performClick();
		TestSupport.waitRows(list, expected("customer", "name",
				r -> r.optInt("level") == 1 && today(r, "nextFollowDate"), 10));

		// Quick search within the filtered list, then a search that finds nothing shows the empty view.
		list.btnSearch.performClick();
		EditText search = TestSupport.popup().getContentView().findViewById(R.id.searchView);
		search.setText("上海");
		search.onEditorAction(3);
		TestSupport.waitRows(list, expected("customer", "name",
				r -> r.optInt("level") == 1 && today(r, "nextFollowDate") && r.optString("name").contains("上海"), 10));
		search.setText("没有这个客户");
		search.onEditorAction(3);
		TestSupport.waitRows(list, new ArrayList<>());
		assertEquals(View.VISIBLE, list.emptyView.getVisibility());
		assertTrue(TestSupport.text(list.emptyView, "暂无数据").isShown());
	}

	@Test
	public void switchingMenuEntriesRebuildsTheFilterRowsOnce() throws Exception {
		TestSupport.tapTile(TestSupport.signIn(), R.id.main_tab_work, "请假");
		ListActivity list = TestSupport.next(ListActivity.class);
		TestSupport.waitLoaded(list);
		assertEquals(3, list.popWindowLinear.getChildCount());
		// each entry of the title's popup brings its own filter rows, in place of the ones shown
		list.toolbarTitle.performClick();
		TestSupport.text(TestSupport.popup().getContentView(), "近期请假").performClick();
		assertEquals(1, list.popWindowLinear.getChildCount());
		list.toolbarTitle.performClick();
		TestSupport.text(TestSupport.popup().getContentView(), "全部请假").performClick();
		assertEquals(2, list.popWindowLinear.getChildCount());
		TestSupport.text(list.popWindowLinear, "审批状态");
	}

	@Test
	public void aClearedCustomerNoLongerNarrowsTheContactPicker() throws Exception {
		TestSupport.tapTile(TestSupport.signIn(), R.id.main_tab_work, "销售机会");
		ListActivity list = TestSupport.next(ListActivity.class);
		TestSupport.operate(list, "新增");
		FormActivity form = TestSupport.next(FormActivity.class);
		TestSupport.tapField(form, "customer.name");
		SelectListActivity customers = TestSupport.next(SelectListActivity.class);
		TestSupport.waitLoaded(customers);
		TestSupport.tapRow(customers.mListView, "北京远景科技有限公司");
		TestSupport.giveBack(form, customers);
		TestSupport.tapField(form, "contact.name");
		SelectListActivity contacts = TestSupport.next(SelectListActivity.class);
		assertTrue(new JSONObject(contacts.getIntent().getStringExtra("initSearchValues")).has("customer"));
		contacts.finish();
		TestSupport.back(form, contacts);

		// the customer emptied again: the contact picker lists every contact
		form.getfield().get("customer.name").findViewById(R.id.button_clear).performClick();
		TestSupport.tapField(form, "contact.name");
		String values = TestSupport.next(SelectListActivity.class).getIntent().getStringExtra("initSearchValues");
		assertTrue(values, values == null || !new JSONObject(values).has("customer"));
	}

	static boolean ownedByMe(JSONObject r) {
		return TestSupport.owner(r) == 1;
	}

	@Test
	public void pickerPickedOrdersAndPortalListsBrowseTheSameWay() throws Exception {
		MainActivity main = TestSupport.signIn();

		// A list opened from a cell of the home page's custom portal: this month's new customers.
		String month = new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date());
		TestSupport.tapTile(main, R.id.main_tab_home, "新增客户");
		ListActivity portal = TestSupport.next(ListActivity.class);
		TestSupport.waitLoaded(portal);
		assertEquals(expected("customer", "name", r -> r.optString("dateCreated").startsWith(month), 10),
				TestSupport.titles(portal.mListView, "name"));
		portal.finish();
		TestSupport.back(main, portal);

		// The picker of a form field: quick search, then the pick fills the field.
		TestSupport.tapTile(main, R.id.main_tab_work, "联系人");
		ListActivity contacts = TestSupport.next(ListActivity.class);
		TestSupport.operate(contacts, "新增");
		FormActivity form = TestSupport.next(FormActivity.class);
		TestSupport.tapField(form, "customer.name");
		SelectListActivity picker = TestSupport.next(SelectListActivity.class);
		TestSupport.waitLoaded(picker);
		Object unsearched = picker.getStore().datas;
		picker.btnSearch.performClick();
		EditText search = TestSupport.popup().getContentView().findViewById(R.id.searchView);
		search.setText("科技");
		search.onEditorAction(3);
		TestSupport.idleUntil(() -> picker.getStore().datas != unsearched);
		assertEquals(expected("customer", "name", r -> r.optString("name").contains("科技")
				|| r.optString("phone").contains("科技"), 10), TestSupport.titles(picker.mListView, "name"));
		TestSupport.tapRow(picker.mListView, "北京远景科技有限公司");
		TestSupport.giveBack(form, picker);
		TestSupport.text(form.getfield().get("customer.name"), "北京远景科技有限公司");
		form.finish();
		TestSupport.back(contacts, form);

		// My picked orders: install tasks, then repair tasks, both mine only.
		TestSupport.tapTile(main, R.id.main_tab_work, "我的工单");
		GetOrderListHActivity picked = TestSupport.next(GetOrderListHActivity.class);
		TestSupport.idleUntil(() -> picked.adapter != null && picked.adapter.list == picked.store.datas);
		assertEquals(expected("install_task", "subject", ListActivityTest::ownedByMe, 10),
				TestSupport.titles(picked.mListView, "subject"));
		picked.findViewById(R.id.radiobtn_repair).performClick();
		TestSupport.idleUntil(() -> picked.adapter != null && picked.adapter.list == picked.store.datas);
		assertEquals(expected("repair_task", "subject", ListActivityTest::ownedByMe, 10),
				TestSupport.titles(picked.mListView, "subject"));
	}
}
