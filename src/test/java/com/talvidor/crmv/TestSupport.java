package com.talvidor.crmv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.talvidor.crmv.activity.EditActivity;
import com.talvidor.crmv.activity.FieldEditActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.LaunchActivity;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.activity.LoginActivity;
import com.talvidor.crmv.activity.MainActivity;
import com.talvidor.crmv.activity.SelectListActivity;
import com.talvidor.crmv.bean.MenuBean;
import com.talvidor.crmv.widget.BaseField;
import com.talvidor.crmv.widget.BigatedField;
import com.talvidor.crmv.widget.view.OrderLinear;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import crmstub.CrmServer;

/**
 * Test helpers: the stand-in server and its records, the main looper, the screens the app opens, and a
 * user's taps on them (tiles, toolbars, operation menus, list rows, form fields, dialogs).
 */
public final class TestSupport {
	private static CrmServer server;
	/** The screens started through next in this test, to take them through their lifecycle. */
	private static final Map<Activity, ActivityController<?>> SCREENS = new IdentityHashMap<>();
	private static final AtomicLong IDS = new AtomicLong(900000);
	private static long lastRowTap;

	private TestSupport() {
	}

	/** The stand-in CRM server, started once per test JVM on a free port of 127.0.0.1. */
	public static synchronized CrmServer server() {
		if (server == null) {
			try {
				server = CrmServer.start(0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/** Runs the main looper (advancing its clock) until the condition holds: HTTP answers arrive on it. */
	public static void idleUntil(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not met in time");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (!done.getAsBoolean()) {
				sleep(10);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets pending work (and the requests it sends) settle for a while of real and looper time. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(20);
		}
	}

	/** Opens the app from the launcher, as a phone's home screen does. */
	public static void launch() {
		SCREENS.clear();
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(LaunchActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
	}

	/** Waits for the app to start an activity, and starts it the way the system would. */
	public static <T extends Activity> T next(Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type, started(type)).setup();
		SCREENS.put(controller.get(), controller);
		return controller.get();
	}

	/** A screen closed (finished): the one below it, paused while covered, comes back to the front. */
	public static void back(Activity parent, Activity child) {
		assertTrue("screen still open", child.isFinishing());
		ActivityController<?> below = SCREENS.get(parent);
		if (below != null) {
			below.pause().resume();
		}
		settle(50);
	}

	/** A finished screen hands its result back to the screen that started it for one, as the system does. */
	public static void giveBack(Activity parent, Activity child) {
		assertTrue("screen still open", child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		back(parent, child);
	}

	/** The screen of another app (not run here) that the app started for a result answers RESULT_OK with the data. */
	public static void answer(Activity parent, Class<? extends Activity> started, Intent data) {
		Activity other = Robolectric.buildActivity(started, started(started)).get();
		other.setResult(Activity.RESULT_OK, data);
		other.finish();
		giveBack(parent, other);
	}

	/** Opens the app from the launcher: with no saved login, LaunchActivity goes on to the login screen. */
	public static LoginActivity launchToLogin() {
		launch();
		return next(LoginActivity.class);
	}

	/** Signs in on the login screen's employee page, as a user types it, and returns the main screen. */
	public static MainActivity signIn(String email, String password) {
		LoginActivity login = launchToLogin();
		((EditText) login.findViewById(R.id.login_username)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_loginbtn).performClick();
		MainActivity main = next(MainActivity.class);
		// the login's module sync caches every module definition at once, when the last one arrives
		idleUntil(() -> !Global.getSettingString("WCB_MODULE_customer").isEmpty());
		return main;
	}

	/** Signs in as the seed's sales manager (zhangsan@example.com). */
	public static MainActivity signIn() {
		return signIn("zhangsan@example.com", "123456");
	}

	/**
	 * Taps a tab of the main screen (R.id.main_tab_home, main_tab_work or main_tab_support) and on it the
	 * cell or tile showing the title, once shown; the work tab's sections are opened in full first.
	 */
	public static void tapTile(MainActivity main, int tab, String title) {
		main.findViewById(tab).performClick();
		ViewPager pager = main.findViewById(R.id.main_viewpager);
		View page = main.getSupportFragmentManager().getFragments().get(pager.getCurrentItem()).getView();
		idleUntil(() -> {
			for (OrderLinear section : views(page, OrderLinear.class)) {
				// a section shows four tiles until its toggle opens it
				View toggle = section.findViewById(R.id.click);
				if (toggle.isShown() && ((AdapterView<?>) section.findViewById(R.id.gridview)).getCount() == 4) {
					toggle.performClick();
				}
			}
			return tapItem(page, title);
		});
	}

	/** Taps a tile (as tapTile), then the row of the list it opens (as tapRow): the record's screen. */
	public static FormActivity openRecord(MainActivity main, int tab, String title, Object row) {
		tapTile(main, tab, title);
		tapRow(next(ListActivity.class).findViewById(R.id.list_listview), row);
		return next(FormActivity.class);
	}

	/** Taps a toolbar item (or an overflow menu entry) of the screen by its title, once the menu has it. */
	public static void tapToolbar(Activity screen, String title) {
		MenuItemImpl[] item = {null};
		idleUntil(() -> (item[0] = toolbarItem(screen, title)) != null);
		assertTrue(title + " is hidden", item[0].isVisible());
		item[0].invoke();
		idleUntil(() -> true);
	}

	/** Opens the operation menu behind the toolbar's "更多" and taps the operation. */
	public static void operate(Activity screen, String operation) {
		assertTrue("no operation " + operation, tapItem(operationMenu(screen).getContentView(), operation));
		idleUntil(() -> true);
	}

	/** The titles of the operation menu behind the toolbar's "更多". */
	public static List<String> operations(Activity screen) {
		PopupWindow menu = operationMenu(screen);
		ListView list = menu.getContentView().findViewById(R.id.pop_list);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((MenuBean) list.getAdapter().getItem(i)).getTitle());
		}
		menu.dismiss();
		return titles;
	}

	/** Presses the menu key on a screen without an action bar and taps the options panel's item with this title. */
	public static void menuKey(Activity screen, String title) {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		MenuItemImpl item = item(menu, title);
		assertNotNull("options panel item " + title, item);
		item.invoke();
		idleUntil(() -> true);
	}

	/** The popup the screen showed last, as a user sees it on top. */
	public static PopupWindow popup() {
		settle(50);
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no popup shown", window);
		assertTrue("popup closed", window.isShowing());
		return window;
	}

	/** Taps the button or sheet item with this text on a dialog on screen (the newest that shows it). */
	public static void tapInDialog(String text) {
		TextView[] found = {null};
		try {
			idleUntil(() -> {
				List<Dialog> shown = ShadowDialog.getShownDialogs();
				for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
					if (shown.get(i).isShowing()) {
						found[0] = findText(shown.get(i).getWindow().getDecorView(), text);
					}
				}
				return found[0] != null;
			});
		} catch (AssertionError e) {
			throw new AssertionError("no dialog with " + text + "; last toast: " + toast());
		}
		found[0].performClick();
		settle(50);
	}

	/** The text of the latest toast, or "". */
	public static String toast() {
		CharSequence text = ShadowToast.getTextOfLatestToast();
		return text == null ? "" : text.toString();
	}

	/** Finds a visible TextView (or Button) whose text equals the given one. */
	public static TextView findText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The visible TextView showing the text, which must be there. */
	public static TextView text(View root, String text) {
		TextView found = findText(root, text);
		assertNotNull("not shown: " + text, found);
		return found;
	}

	/** Every visible view of a type under a root, in tree order. */
	public static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (root.getVisibility() != View.VISIBLE) {
			return found;
		}
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** Taps the item of the first shown AdapterView (grid or list) under root that shows the text. */
	public static boolean tapItem(View root, String text) {
		if (root instanceof AdapterView && root.isShown()) {
			AdapterView<?> items = (AdapterView<?>) root;
			for (int i = 0; items.getAdapter() != null && i < items.getCount(); i++) {
				if (findText(cell(items, i), text) != null) {
					items.performItemClick(cell(items, i), i, items.getItemIdAtPosition(i));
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

	/**
	 * The position of the first row of the record with this id (a number), or holding this text among its
	 * record's values, else among its shown texts; -1 if none.
	 */
	public static int rowOf(ListView list, Object row) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof JSONObject) {
				JSONObject record = (JSONObject) adapter.getItem(i);
				if (row instanceof Number ? record.optLong("id") == ((Number) row).longValue() : holds(record, row.toString())) {
					return i;
				}
			}
		}
		for (int i = 0; !(row instanceof Number) && adapter != null && i < adapter.getCount(); i++) {
			if (findText(cell(list, i), row.toString()) != null) {
				return i;
			}
		}
		return -1;
	}

	/** Waits for a list to show the row (a record's id, or a text it holds) and taps it, at a user's pace (lists ignore a second tap within a second). */
	public static void tapRow(ListView list, Object row) {
		idleUntil(() -> rowOf(list, row) >= 0);
		long wait = lastRowTap + 1100 - System.currentTimeMillis();
		if (wait > 0) {
			settle(wait);
		}
		lastRowTap = System.currentTimeMillis();
		int i = rowOf(list, row);
		list.performItemClick(cell(list, i), i, list.getItemIdAtPosition(i));
		idleUntil(() -> true);
	}

	/** The records a list shows (its header and footer rows left out). */
	public static List<JSONObject> rows(ListView list) {
		List<JSONObject> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof JSONObject) {
				rows.add((JSONObject) adapter.getItem(i));
			}
		}
		return rows;
	}

	/** A field's value of each record a list shows, in list order. */
	public static List<String> titles(ListView list, String field) {
		List<String> out = new ArrayList<>();
		for (JSONObject row : rows(list)) {
			out.add(row.optString(field));
		}
		return out;
	}

	/** Waits until the list screen's first answer is bound (the empty view is attached then). */
	public static void waitLoaded(ListActivity list) {
		ListView rows = list.findViewById(R.id.list_listview);
		idleUntil(() -> rows.getEmptyView() != null);
	}

	/** Waits until the list screen shows exactly these record titles (its view's first field), in this order. */
	public static void waitRows(ListActivity list, List<String> titles) {
		ListView rows = list.findViewById(R.id.list_listview);
		String field = list.getViewSet().getFieldset().optJSONObject(0).optString("name");
		try {
			idleUntil(() -> titles(rows, field).equals(titles));
		} catch (AssertionError e) {
			throw new AssertionError("rows " + titles(rows, field) + ", expected " + titles);
		}
	}

	/** Shows a list's tab strip and taps the tab with this text; waits for the list to load that tab. */
	public static void tab(ListActivity list, String text) {
		list.findViewById(R.id.radiobtn_all).performClick();
		PopupWindow tabs = popup();
		Object shown = list.getStore().datas;
		text(tabs.getContentView(), text).performClick();
		tabs.dismiss();
		idleUntil(() -> list.getStore().datas != shown);
	}

	/** Taps a form field (the row a user taps to change it). */
	public static void tapField(FormActivity form, String name) {
		BaseField field = form.getfield().get(name);
		assertNotNull("no field " + name, field);
		tap(field);
	}

	/** A finger's tap on a view: down and up in its middle (views react to either the touch or the click). */
	public static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle(50);
	}

	/** Types a field's value as a user does: in place in a large text field, else on the editor its tap opens. */
	public static void type(FormActivity form, String field, String text) {
		if (form.getfield().get(field) instanceof BigatedField) {
			((EditText) form.getfield().get(field).findViewById(R.id.field_value)).setText(text);
			return;
		}
		tapField(form, field);
		EditActivity editor = next(EditActivity.class);
		((TextView) editor.findViewById(R.id.edit_content)).setText(text);
		editor.findViewById(R.id.okbtn).performClick();
		giveBack(form, editor);
	}

	/** Picks a select field's option on the option screen its tap opens. */
	public static void choose(FormActivity form, String field, String option) {
		tapField(form, field);
		FieldEditActivity options = next(FieldEditActivity.class);
		idleUntil(() -> tapItem(options.getWindow().getDecorView(), option));
		giveBack(form, options);
	}

	/** Waits for the picker list the screen opened, taps the row (a record's id, or a text it holds) and hands the pick back. */
	public static void pick(Activity screen, Object row) {
		SelectListActivity picker = next(SelectListActivity.class);
		tapRow(picker.findViewById(R.id.list_listview), row);
		idleUntil(picker::isFinishing);
		giveBack(screen, picker);
	}

	/** Saves a form: its OK button, then 确定 on the confirmation. */
	public static void save(FormActivity form) {
		form.findViewById(R.id.okbtn).performClick();
		tapInDialog("确定");
	}

	/** Puts the phone at a point: the GPS provider's fix, and the address the geocoder gives for it. */
	public static void placePhone(double latitude, double longitude, String address) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, address);
		a.setLatitude(latitude);
		a.setLongitude(longitude);
		shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Collections.singletonList(a));
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		shadowOf(manager).simulateLocation(fix);
	}

	/** A record of the test's own in the stand-in's store (ids apart from the server's own), created now unless it says when. */
	public static JSONObject addRecord(String module, String json) throws Exception {
		JSONObject record = new JSONObject(json).put("id", IDS.incrementAndGet());
		if (!record.has("dateCreated")) {
			record.put("dateCreated", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date()));
		}
		synchronized (server()) {
			server().records(module).add(record);
		}
		return record;
	}

	/** The stored records of a module that meet a condition, newest first. */
	public static List<JSONObject> records(String module, Predicate<JSONObject> keep) {
		List<JSONObject> out = new ArrayList<>();
		synchronized (server()) {
			for (JSONObject r : server().records(module)) {
				if (keep.test(r)) {
					out.add(r);
				}
			}
		}
		out.sort(Comparator.comparing((JSONObject r) -> r.optString("dateCreated")).reversed());
		return out;
	}

	/** The stored record of a module whose field has the value (an id, a name), or null. */
	public static JSONObject stored(String module, String field, Object value) {
		List<JSONObject> found = records(module, r -> String.valueOf(value).equals(r.optString(field)));
		return found.isEmpty() ? null : found.get(0);
	}

	/** The id of a record's owner, or -1. */
	public static long owner(JSONObject record) {
		JSONObject owner = record.optJSONObject("owner");
		return owner == null ? -1 : owner.optLong("id");
	}

	/** Waits for the app to start an activity of the type: the intent it started it with. */
	private static Intent started(Class<? extends Activity> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] seen = new Intent[1];
		idleUntil(() -> {
			Intent intent = seen[0] != null ? seen[0] : shadowOf(app).getNextStartedActivity();
			while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
				intent = shadowOf(app).getNextStartedActivity();
			}
			seen[0] = intent;
			return intent != null;
		});
		return seen[0];
	}

	private static boolean holds(JSONObject record, String text) {
		for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
			if (text.equals(record.optString(keys.next()))) {
				return true;
			}
		}
		return false;
	}

	/** The view of an adapter position: the laid-out one, else one the adapter makes for it. */
	private static View cell(AdapterView<?> items, int position) {
		View child = items.getChildAt(position - items.getFirstVisiblePosition());
		return child != null ? child : items.getAdapter().getView(position, null, items);
	}

	private static PopupWindow operationMenu(Activity screen) {
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		tapToolbar(screen, screen.getString(R.string.menu));
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("no operation menu shown", menu != null && menu != before && menu.isShowing());
		return menu;
	}

	private static MenuItemImpl toolbarItem(Activity screen, String title) {
		for (Toolbar toolbar : views(screen.getWindow().getDecorView(), Toolbar.class)) {
			MenuItemImpl found = item(toolbar.getMenu(), title);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static MenuItemImpl item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				return (MenuItemImpl) menu.getItem(i);
			}
		}
		return null;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
