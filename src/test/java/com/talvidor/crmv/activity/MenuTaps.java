package com.talvidor.crmv.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import org.json.JSONException;

/** Taps on the main screen (its options menu, the support tab's tiles) and on the open dialog. */
public final class MenuTaps {

	private MenuTaps() {
	}

	/** Picks the main screen's options menu item with this title, as a user taps it in the overflow. */
	public static void menu(MainActivity main, String title) {
		Menu menu = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) {
				assertTrue(title + " is hidden", item.isVisible());
				((MenuBuilder) menu).performItemAction(item, 0);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Taps the support tab's tile of this menu module, once the menu has arrived. */
	public static void supportTile(MainActivity main, String moduleId) {
		SupportFragment support = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof SupportFragment) {
				support = (SupportFragment) f;
			}
		}
		assertNotNull(support);
		GridView grid = support.getView().findViewById(R.id.myGridView);
		int[] position = {-1};
		TestSupport.idleUntil(() -> {
			for (int i = 0; i < Global.MenuData_support.length() && i < grid.getAdapter().getCount(); i++) {
				try {
					if (moduleId.equals(Global.MenuData_support.getJSONObject(i).getString("moduleId"))) {
						position[0] = i;
					}
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
			return position[0] >= 0;
		});
		grid.performItemClick(null, position[0], 0);
	}

}
