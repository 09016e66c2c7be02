package com.talvidor.crmv.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.activity.MainActivity;
import com.talvidor.crmv.fragment.OrderFragment;
import com.talvidor.crmv.widget.view.OrderLinear;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings from the main menu: clear the cache, collapse the work menu, auto update. */
@RunWith(RobolectricTestRunner.class)
public class DesignActivityTest {

	@Test
	public void clearCacheCollapseWorkMenuAndAutoUpdateAreKept() {
		MainActivity main = TestSupport.signIn();
		TestSupport.idleUntil(() -> !"".equals(Global.getSettingString("WCB_MODULE_VERSION")));
		// Collapsed by default: the first work section (more than four entries) shows four and the toggle.
		OrderLinear section = firstSection(main);
		assertEquals(4, ((GridView) section.findViewById(R.id.gridview)).getAdapter().getCount());
		assertEquals(View.VISIBLE, section.findViewById(R.id.click).getVisibility());

		TestSupport.tapToolbar(main, "设置");
		DesignActivity design = TestSupport.next(DesignActivity.class);
		design.findViewById(R.id.design_rv).performClick();
		TestSupport.tapInDialog("确定");
		TestSupport.idleUntil(() -> "缓存清除成功".equals(TestSupport.toast()));
		assertEquals("", Global.getSettingString("WCB_MODULE_VERSION"));
		assertEquals("0kb", ((TextView) design.findViewById(R.id.textsize)).getText().toString());

		CheckBox collapse = design.findViewById(R.id.checkbox);
		CheckBox update = design.findViewById(R.id.checkbox_update);
		assertTrue(collapse.isChecked());
		assertTrue(update.isChecked());
		collapse.performClick();
		update.performClick();

		// Both are kept: settings opened again show them, and the next main screen's work tab
		// shows every entry with no toggle.
		DesignActivity again = Robolectric.buildActivity(DesignActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.checkbox)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.checkbox_update)).isChecked());
		OrderLinear expanded = firstSection(Robolectric.buildActivity(MainActivity.class).setup().get());
		int entries = ((GridView) expanded.findViewById(R.id.gridview)).getAdapter().getCount();
		assertNotEquals(4, entries);
		assertEquals(View.GONE, expanded.findViewById(R.id.click).getVisibility());
	}

	/** The work tab's first section, once the work menu has arrived. */
	private static OrderLinear firstSection(MainActivity main) {
		ViewGroup[] content = new ViewGroup[1];
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof OrderFragment) {
				content[0] = f.getView().findViewById(R.id.order_content);
			}
		}
		TestSupport.idleUntil(() -> !TestSupport.views(content[0], OrderLinear.class).isEmpty());
		return TestSupport.views(content[0], OrderLinear.class).get(0);
	}
}
