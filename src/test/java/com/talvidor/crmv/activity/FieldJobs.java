package com.talvidor.crmv.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.baidu.mapapi.SDKInitializer;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.bean.MenuBean;
import com.talvidor.crmv.widget.MyGridView;
import com.talvidor.crmv.widget.view.OrderLinear;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;

/** Helpers of the field-job tests (scan, card, attendance, visits, schedule, roll call). */
final class FieldJobs {
	private FieldJobs() {
	}

	/** Puts the phone at a point: the GPS provider's fix, and the address the geocoder gives for it. */
	static void placePhone(double latitude, double longitude, String address) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, address);
		shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Collections.singletonList(a));
		LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
	}

	/** Taps the tile of a menu module on the main screen's work tab (an OrderLinear group, opened in full). */
	static void tapWorkTile(MainActivity main, String moduleId) throws JSONException {
		TestSupport.idleUntil(() -> !views(main.getWindow().getDecorView(), OrderLinear.class).isEmpty());
		for (OrderLinear group : views(main.getWindow().getDecorView(), OrderLinear.class)) {
			MyGridView grid = group.findViewById(R.id.gridview);
			for (int pass = 0; pass < 2; pass++) {
				JSONArray data = group.adapter.getData();
				for (int i = 0; i < data.length(); i++) {
					if (moduleId.equals(data.getJSONObject(i).getString("moduleId"))) {
						grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
						return;
					}
				}
				// 折叠时先展开全部
				group.findViewById(R.id.click).performClick();
			}
		}
		throw new AssertionError("no tile " + moduleId);
	}

	/** Taps a toolbar item by its title, as a user taps the icon (its click listener runs). */
	static void tapToolbar(Activity activity, String title) {
		for (Toolbar toolbar : views(activity.getWindow().getDecorView(), Toolbar.class)) {
			Menu menu = toolbar.getMenu();
			for (int i = 0; i < menu.size(); i++) {
				if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
					((MenuItemImpl) menu.getItem(i)).invoke();
					return;
				}
			}
		}
		throw new AssertionError("no toolbar item " + title);
	}

	/** Taps an entry of the popup menu (PopupMenu) on screen. */
	static void tapPopup(String title) {
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			ListView list = root.findViewById(R.id.pop_list);
			if (list != null && root.isShown()) {
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					if (title.equals(((MenuBean) list.getAdapter().getItem(i)).getTitle())) {
						list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
						return;
					}
				}
			}
		}
		throw new AssertionError("no popup entry " + title);
	}

	/** Taps a text (a button or row) on the topmost window showing it: popups and dialogs over the screen. */
	static void tapWindowText(String text) {
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View found = windows.get(i).isShown() ? TestSupport.findText(windows.get(i), text) : null;
			if (found != null) {
				found.performClick();
				return;
			}
		}
		throw new AssertionError("no " + text + " on screen");
	}

	/** Taps the row of a list that shows the text (header rows included in the positions). */
	static void tapRow(ListView list, String text) {
		TestSupport.idleUntil(() -> row(list, text) >= 0);
		int i = row(list, text);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	private static int row(ListView list, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (TestSupport.findText(list.getAdapter().getView(i, null, list), text) != null) {
				return i;
			}
		}
		return -1;
	}

	/** Every view of a type under a root. */
	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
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

	/** Answers the activity's request for the started activity of the given class with RESULT_OK and data. */
	static void answer(Activity activity, Class<?> started, Intent data) {
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (request != null && !started.getName().equals(request.getComponent().getClassName())) {
			request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (request == null) {
			throw new AssertionError(started.getSimpleName() + " was not started");
		}
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
	}
}
