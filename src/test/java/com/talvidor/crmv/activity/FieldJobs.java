package com.talvidor.crmv.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;

import com.baidu.mapapi.SDKInitializer;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the field-job tests (scan, card, attendance, visits, schedule, roll call). */
final class FieldJobs {
	private FieldJobs() {
	}

	/** Taps the tile of a menu module on the main screen's support tab (its grid of Global.MenuData_support). */
	static void tapSupportTile(MainActivity main, String moduleId) throws JSONException {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof SupportFragment) {
				GridView grid = f.getView().findViewById(R.id.myGridView);
				for (int i = 0; i < Global.MenuData_support.length(); i++) {
					if (moduleId.equals(Global.MenuData_support.getJSONObject(i).getString("moduleId"))) {
						grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
						return;
					}
				}
			}
		}
		throw new AssertionError("no tile " + moduleId);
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

	/** Taps a button of the latest dialog by its text. */
	static void tapInDialog(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View button = TestSupport.findText(dialog.getWindow().getDecorView(), text);
		if (button == null) {
			throw new AssertionError("no " + text + " in the dialog");
		}
		button.performClick();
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
