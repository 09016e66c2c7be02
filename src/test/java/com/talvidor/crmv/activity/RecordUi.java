package com.talvidor.crmv.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.widget.BaseField;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import crmstub.CrmServer;

/** Taps shared by the record tests (jobs 15–18): tiles, list rows, menus, popups and screen results. */
final class RecordUi {
	private RecordUi() {
	}

	private static final Map<Activity, ActivityController<?>> CONTROLLERS = new IdentityHashMap<>();
	private static final Deque<Activity> SHOWN = new ArrayDeque<>();

	/** Opens a tile of the main screen's work tab and returns the list it starts. */
	static ListActivity openTile(MainActivity main, String title) {
		CONTROLLERS.clear();
		SHOWN.clear();
		main.findViewById(R.id.main_tab_work).performClick();
		TestSupport.idleUntil(() -> tapItem(main.getWindow().getDecorView(), title));
		ListActivity list = next(ListActivity.class);
		waitLoaded(list);
		return list;
	}

	/**
	 * Waits for the app to start an activity and starts it as the system would: the screen below is
	 * paused, the new one created and resumed.
	 */
	static <T extends Activity> T next(Class<T> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] seen = new Intent[1];
		TestSupport.idleUntil(() -> {
			Intent intent = seen[0] != null ? seen[0] : shadowOf(app).getNextStartedActivity();
			while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
				intent = shadowOf(app).getNextStartedActivity();
			}
			seen[0] = intent;
			return intent != null;
		});
		if (!SHOWN.isEmpty()) {
			CONTROLLERS.get(SHOWN.peek()).pause();
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, seen[0]).setup();
		CONTROLLERS.put(controller.get(), controller);
		SHOWN.push(controller.get());
		return controller.get();
	}

	/** A screen closed (finished): the one below it comes back to the front. */
	static void back(Activity parent, Activity child) {
		assertTrue("screen still open", child.isFinishing());
		SHOWN.remove(child);
		if (CONTROLLERS.containsKey(parent)) {
			CONTROLLERS.get(parent).resume();
		}
		TestSupport.settle(50);
	}

	/** Taps the item of an AdapterView (grid or list) under root that shows the text. */
	static boolean tapItem(View root, String text) {
		if (root instanceof AdapterView && root.isShown()) {
			AdapterView<?> av = (AdapterView<?>) root;
			for (int i = 0; i < av.getChildCount(); i++) {
				if (TestSupport.findText(av.getChildAt(i), text) != null) {
					int pos = av.getPositionForView(av.getChildAt(i));
					av.performItemClick(av.getChildAt(i), pos, av.getItemIdAtPosition(pos));
					return true;
				}
			}
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (tapItem(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Waits until the list screen's first answer is bound (the empty view is attached then). */
	static void waitLoaded(ListActivity list) {
		TestSupport.idleUntil(() -> list.mListView.getEmptyView() != null);
	}

	/** Waits until the list shows exactly these record titles, in this order. */
	static void waitRows(ListActivity list, List<String> titles) {
		try {
			TestSupport.idleUntil(() -> rowTitles(list).equals(titles));
		} catch (AssertionError e) {
			throw new AssertionError("rows " + rowTitles(list) + ", expected " + titles);
		}
	}

	/** The first shown text of each row (the record's title), in list order. */
	static List<String> rowTitles(ListActivity list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.adapter.list.length(); i++) {
			out.add(list.adapter.list.optJSONObject(i).optString(list.getViewSet().getFieldset().optJSONObject(0).optString("name")));
		}
		return out;
	}

	/** The index of the first row holding the text as one of its values (-1 if none). */
	static int rowOf(ListActivity list, String text) {
		for (int i = 0; list.adapter != null && i < list.adapter.list.length(); i++) {
			JSONObject row = list.adapter.list.optJSONObject(i);
			for (java.util.Iterator<String> it = row.keys(); it.hasNext(); ) {
				if (text.equals(row.optString(it.next()))) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Scrolls to the list row showing the text and taps it. */
	static void tapRow(ListActivity list, String text) {
		ListView lv = list.mListView;
		TestSupport.idleUntil(() -> rowOf(list, text) >= 0);
		lv.setSelection(lv.getHeaderViewsCount() + rowOf(list, text));
		TestSupport.settle(100);
		TestSupport.idleUntil(() -> tapItem(lv, text));
	}

	/** The popup the screen showed last, as a user sees it on top. */
	static View popup() {
		TestSupport.settle(50);
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no popup shown", window);
		assertTrue("popup closed", window.isShowing());
		return window.getContentView();
	}

	/** Opens the toolbar's "更多" button and returns the operation menu it pops up. */
	static View operations(Activity screen, int toolbarId) {
		tapAction(screen, toolbarId, screen.getString(R.string.menu));
		return popup();
	}

	/** Taps an entry of the operation menu behind the toolbar's "更多" button. */
	static void tapOperation(Activity screen, int toolbarId, String operation) {
		assertTrue("no operation " + operation, tapItem(operations(screen, toolbarId), operation));
		TestSupport.settle(100);
	}

	/** Taps a toolbar action shown by its title (e.g. 全景视图). */
	static void tapAction(Activity screen, int toolbarId, String title) {
		Menu menu = ((Toolbar) screen.findViewById(toolbarId)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
				return;
			}
		}
		throw new AssertionError("no action " + title);
	}

	/** Hands a finished screen's result back to the screen that started it for a result. */
	static void returnResult(Activity parent, Activity child) {
		assertTrue("screen still open", child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		back(parent, child);
	}

	/** Taps a form field (the row a user taps to change it). */
	static void tapField(FormActivity form, String name) {
		BaseField field = form.getfield().get(name);
		assertNotNull("no field " + name, field);
		tap(field);
	}

	/** A finger's tap on a view: down and up in its middle (views react to either the touch or the click). */
	static void tap(View view) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		TestSupport.settle(50);
	}

	/** Types text into the full-screen editor a text or number field opens, and confirms it. */
	static void typeInto(FormActivity form, String name, String text) {
		tapField(form, name);
		EditActivity editor = next(EditActivity.class);
		((TextView) editor.findViewById(R.id.edit_content)).setText(text);
		editor.findViewById(R.id.okbtn).performClick();
		returnResult(form, editor);
	}

	/** The stored record of a module whose field has the value (null if none). */
	static JSONObject stored(String module, String field, String value) {
		for (JSONObject r : new ArrayList<>(server().records(module))) {
			if (value.equals(r.optString(field))) {
				return r;
			}
		}
		return null;
	}

	/** A record stored by another user meanwhile, created now (the test's own fixture). */
	static JSONObject add(String module, JSONObject record) throws Exception {
		record.put("dateCreated", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date()));
		return RecordOps.addRecord(module, record.toString());
	}

	static CrmServer server() {
		return TestSupport.server();
	}

	static TextView text(View root, String text) {
		TextView found = TestSupport.findText(root, text);
		assertNotNull("not shown: " + text, found);
		return found;
	}

	/** Taps on a nine-photo grid. */
	static final class RecyclerTap {
		private RecyclerTap() {
		}

		/** Taps the grid's "+" cell (the last one). */
		static void plus(View grid) {
			TestSupport.settle(50);
			ViewGroup g = (ViewGroup) grid;
			assertTrue("photo grid not laid out", g.getChildCount() > 0);
			g.getChildAt(g.getChildCount() - 1).performClick();
			TestSupport.settle(50);
		}
	}
}
