package com.talvidor.crmv.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.bean.MenuBean;
import com.talvidor.crmv.widget.BigatedField;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/** Test helpers of jobs 19–22: a tile of the main screen, a list row, a record's operation menu, dialogs. */
final class RecordOps {
	private RecordOps() {
	}

	/** Taps the main screen's support tile with this title and returns the screen it opens. */
	static <T extends android.app.Activity> T openTile(MainActivity main, String title, Class<T> type) throws Exception {
		GridView grid = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof SupportFragment) {
				grid = find(f.getView(), GridView.class);
			}
		}
		assertNotNull("support grid", grid);
		JSONArray menu = Global.MenuData_support;
		for (int i = 0; i < menu.length(); i++) {
			if (title.equals(menu.getJSONObject(i).getString("title"))) {
				grid.performItemClick(null, i, i);
				return TestSupport.next(type);
			}
		}
		throw new AssertionError("no tile " + title);
	}

	private static long lastTap;

	/** Waits for a list to show the record with this id, then taps its row. */
	static void tapRow(ListActivity list, long id) {
		ListView view = list.findViewById(R.id.list_listview);
		int[] at = {-1};
		TestSupport.idleUntil(() -> (at[0] = position(view, id)) >= 0);
		// a user's taps are more than the list's one-second guard against double taps apart
		long wait = lastTap + 1100 - System.currentTimeMillis();
		if (wait > 0) {
			TestSupport.settle(wait);
			at[0] = position(view, id);
		}
		lastTap = System.currentTimeMillis();
		view.performItemClick(null, at[0], view.getItemIdAtPosition(at[0]));
	}

	/** The records a list shows. */
	static List<JSONObject> rows(ListView view) {
		List<JSONObject> rows = new ArrayList<>();
		ListAdapter adapter = view.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof JSONObject) {
				rows.add((JSONObject) adapter.getItem(i));
			}
		}
		return rows;
	}

	/** The list position showing the record with this id, or -1. */
	static int position(ListView view, long id) {
		ListAdapter adapter = view.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof JSONObject && ((JSONObject) item).optLong("id") == id) {
				return i;
			}
		}
		return -1;
	}

	/** The titles of a record form's operation menu (the toolbar's 更多), once the menu is built. */
	static List<String> operations(FormActivity form) {
		PopupWindow popup = openMenu(form);
		List<String> titles = new ArrayList<>();
		ListView list = popup.getContentView().findViewById(R.id.pop_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((MenuBean) list.getAdapter().getItem(i)).getTitle());
		}
		popup.dismiss();
		return titles;
	}

	/** Opens a record form's operation menu and taps the operation with this title. */
	static void operate(FormActivity form, String title) {
		tapPopup(openMenu(form), title);
	}

	/** Taps a toolbar item of a record form by its title. */
	static void toolbarItem(FormActivity form, String title) {
		toolbarItem(form.findViewById(R.id.form_toolbar), title);
	}

	/** Taps a toolbar item by its title. */
	static void toolbarItem(Toolbar toolbar, String title) {
		MenuItemImpl[] item = {null};
		TestSupport.idleUntil(() -> (item[0] = item(toolbar.getMenu(), title)) != null);
		item[0].invoke();
		TestSupport.idleUntil(() -> true);
	}

	/** Presses the menu key on a screen without an action bar and taps the options panel's item with this title. */
	static void menuKey(android.app.Activity activity, String title) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		MenuItemImpl item = item(menu, title);
		assertNotNull("options panel item " + title, item);
		item.invoke();
		TestSupport.idleUntil(() -> true);
	}

	/** Shows a list's tab strip and taps the tab with this text; the list then loads that tab. */
	static void tab(ListActivity list, String text) {
		list.findViewById(R.id.radiobtn_all).performClick();
		PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Object shown = list.store.datas;
		TestSupport.findText(popup.getContentView(), text).performClick();
		popup.dismiss();
		TestSupport.idleUntil(() -> list.store.datas != shown);
	}

	private static void tapPopup(PopupWindow popup, String title) {
		ListView list = popup.getContentView().findViewById(R.id.pop_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(((MenuBean) list.getAdapter().getItem(i)).getTitle())) {
				list.performItemClick(null, i, i);
				TestSupport.idleUntil(() -> true);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static PopupWindow openMenu(FormActivity form) {
		return openMenu(form.findViewById(R.id.form_toolbar));
	}

	private static PopupWindow openMenu(Toolbar toolbar) {
		PopupWindow before = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		toolbarItem(toolbar, toolbar.getContext().getString(R.string.menu));
		PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("menu shown", popup != null && popup != before && popup.isShowing());
		return popup;
	}

	private static MenuItemImpl item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				return (MenuItemImpl) menu.getItem(i);
			}
		}
		return null;
	}

	/** Waits for a picker list (SelectListActivity) to show the record, taps it and hands the pick back. */
	static void pick(android.app.Activity form, long id) {
		SelectListActivity select = TestSupport.next(SelectListActivity.class);
		tapRow(select, id);
		TestSupport.idleUntil(() -> select.isFinishing());
		giveBack(form, select);
	}

	/** Hands a finished screen's result to the screen that started it for a result, as the system does. */
	static void giveBack(android.app.Activity parent, android.app.Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		TestSupport.idleUntil(() -> true);
	}

	/** Types a text field's value as a user does: tap the field, write in the editor, confirm. */
	static void type(FormActivity form, String field, String text) {
		form.fieldset.fields.get(field).performClick();
		if (form.fieldset.fields.get(field) instanceof BigatedField) {
			((EditText) form.fieldset.fields.get(field).findViewById(R.id.field_value)).setText(text);
			return;
		}
		EditActivity edit = TestSupport.next(EditActivity.class);
		((EditText) edit.findViewById(R.id.edit_content)).setText(text);
		edit.findViewById(R.id.okbtn).performClick();
		giveBack(form, edit);
	}

	/** Picks a select field's option as a user does: touch the field, tap the option on the option screen. */
	static void choose(FormActivity form, String field, String option) {
		View widget = form.fieldset.fields.get(field);
		long now = android.os.SystemClock.uptimeMillis();
		widget.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		widget.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		FieldEditActivity options = TestSupport.next(FieldEditActivity.class);
		ListView list = find(options.getWindow().getDecorView(), ListView.class);
		int[] at = {-1};
		TestSupport.idleUntil(() -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				if (String.valueOf(list.getAdapter().getItem(i)).contains("=" + option)) {
					at[0] = i;
				}
			}
			return at[0] >= 0;
		});
		list.performItemClick(null, at[0], at[0]);
		giveBack(form, options);
	}

	/** Saves a form: its OK button, then 确定 on the confirmation. */
	static void save(FormActivity form) {
		form.findViewById(R.id.okbtn).performClick();
		TestSupport.tapInDialog("确定");
	}

	private static final AtomicLong IDS = new AtomicLong(900000);

	/** A record of the test's own in the stand-in's store (ids apart from the server's own). */
	static JSONObject addRecord(String module, String json) throws Exception {
		JSONObject rec = new JSONObject(json).put("id", IDS.incrementAndGet());
		synchronized (TestSupport.server()) {
			TestSupport.server().records(module).add(rec);
		}
		return rec;
	}

	/** The stored record of a module by id, or null. */
	static JSONObject stored(String module, long id) {
		synchronized (TestSupport.server()) {
			for (JSONObject r : TestSupport.server().records(module)) {
				if (r.optLong("id") == id) {
					return r;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <V extends View> V find(View root, Class<V> type) {
		if (type.isInstance(root)) {
			return (V) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V v = find(((ViewGroup) root).getChildAt(i), type);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}
}
