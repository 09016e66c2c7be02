/*
 * Signs in, then builds three screens straight from intents with Robolectric and checks that each
 * starts without finishing and shows what its extras ask for. The image screen should open a pager
 * at the given index. The two order lists, opened for an install-task module, should show their
 * tab bars. Each screen is checked as soon as setup returns, except the first order list, whose
 * tab selection is waited for.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screens nothing in the code opens: each is declared and opens from an intent with its extras. */
@RunWith(RobolectricTestRunner.class)
public class OrphanScreensTest {

	@Test
	public void imageOrderAndToDoOrderScreensOpenFromTheirIntents() throws Exception {
		TestSupport.signIn();
		// Two image entries on the test server's upload path; with index 1 the pager must hold 2
		// pages and open on the second.
		String images = new JSONArray()
				.put(new JSONObject().put("name", TestSupport.server().getBaseUrl() + "upload/a.png"))
				.put(new JSONObject().put("name", TestSupport.server().getBaseUrl() + "upload/b.png")).toString();
		ImageActivity image = Robolectric.buildActivity(ImageActivity.class,
				intent(ImageActivity.class).putExtra("data", images).putExtra("index", 1)).setup().get();
		ViewPager pager = image.findViewById(R.id.image_viewpager);
		assertFalse(image.isFinishing());
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		GetOrderListActivity orders = Robolectric.buildActivity(GetOrderListActivity.class,
				intent(GetOrderListActivity.class).putExtra("module", "installTask").putExtra("viewId", "installTaskMList"))
				.setup().get();
		assertFalse(orders.isFinishing());
		assertEquals(View.VISIBLE, orders.findViewById(R.id.tabbar_order).getVisibility());
		// Either tab counts; the test only needs one of the two radio buttons to be checked once
		// the screen has settled.
		TestSupport.idleUntil(() -> ((RadioButton) orders.findViewById(R.id.radiobtn_install)).isChecked()
				|| ((RadioButton) orders.findViewById(R.id.radiobtn_repair)).isChecked());

		ToDoOrderListActivity todo = Robolectric.buildActivity(ToDoOrderListActivity.class,
				intent(ToDoOrderListActivity.class).putExtra("module", "installTask").putExtra("viewId", "installTaskMList"))
				.setup().get();
		assertFalse(todo.isFinishing());
		RadioGroup tabs = todo.listPopGroup;
		assertEquals(3, tabs.getChildCount());
		// With three tabs built, the first one is the one checked.
		assertEquals(tabs.getChildAt(0).getId(), tabs.getCheckedRadioButtonId());
	}

	/**
	 * An explicit intent on the test application, to which each test adds the screen's own extras.
	 */
	private static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}
}
