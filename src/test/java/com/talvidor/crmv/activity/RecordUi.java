package com.talvidor.crmv.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import crmstub.CrmServer;

/** Taps shared by the record tests (jobs 15–18): tiles, list rows, menus, popups and screen results. */
final class RecordUi {
	private RecordUi() {
	}

	/** Opens a tile of the main screen's work tab and returns the list it starts. */
	static ListActivity openTile(MainActivity main, String title) {
		main.findViewById(R.id.main_tab_work).performClick();
		TestSupport.idleUntil(() -> tapItem(main.getWindow().getDecorView(), title));
		ListActivity list = TestSupport.next(ListActivity.class);
		waitLoaded(list);
		return list;
	}

	/** Taps the item of an AdapterView (grid or list) under root that shows the text. */
	static boolean tapItem(View root, String text) {
		if (root instanceof AdapterView && root.isShown()) {
			AdapterView<?> av = (AdapterView<?>) root;
			for (int i = 0; i < av.getChildCount(); i++) {
				if (TestSupport.findText(av.getChildAt(i), text) != null) {
					int pos = av.getFirstVisiblePosition() + i;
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

	/** Taps the list row showing the text. */
	static void tapRow(ListActivity list, String text) {
		ListView lv = list.mListView;
		TestSupport.idleUntil(() -> rowTitles(list).contains(text));
		lv.setSelection(lv.getHeaderViewsCount() + rowTitles(list).indexOf(text));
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
		TestSupport.settle(50);
	}

	/** Taps a form field (the row a user taps to change it). */
	static void tapField(FormActivity form, String name) {
		BaseField field = form.getfield().get(name);
		assertNotNull("no field " + name, field);
		field.performClick();
	}

	/** Types text into the full-screen editor a text or number field opens, and confirms it. */
	static void typeInto(FormActivity form, String name, String text) {
		tapField(form, name);
		EditActivity editor = TestSupport.next(EditActivity.class);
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

	static CrmServer server() {
		return TestSupport.server();
	}

	static TextView text(View root, String text) {
		TextView found = TestSupport.findText(root, text);
		assertNotNull("not shown: " + text, found);
		return found;
	}
}
