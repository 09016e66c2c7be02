/*
 * Signs in through the launcher and the login screen, then checks that the main screen's pager has
 * three pages and that the fragment manager holds MainFragmentH, OrderFragment and
 * SupportFragment.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.fragment.OrderFragment;
import com.talvidor.crmv.main.MainFragmentH;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts from the launcher, the login screen opens, a login reaches the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherThenLoginReachesMainScreenWithThreeTabs() {
		MainActivity main = TestSupport.signIn();
		ViewPager pager = main.findViewById(R.id.main_viewpager);
		assertNotNull(pager);
		assertEquals(3, pager.getAdapter().getCount());
		List<Class<?>> hosted = new ArrayList<>();
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			hosted.add(fragment.getClass());
		}
		// List equality checks the fragment classes and also their order in the manager.
		assertEquals(Arrays.asList(MainFragmentH.class, OrderFragment.class, SupportFragment.class), hosted);
	}
}
