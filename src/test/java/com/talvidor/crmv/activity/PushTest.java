package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

/** Issue 10, job 14: push is set up at start, a login gives it the server's alias and tags, a log-out clears them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void loginSetsThePushAliasAndTagsAndLogoutClearsThem() throws Exception {
		assertEquals(R.drawable.jpush_notification_icon, JPushInterface.getPushNotificationBuilder(1).statusBarDrawable);
		// a phone that was never signed in has no alias
		JPushInterface.setAlias(RuntimeEnvironment.getApplication(), 0, null);
		JPushInterface.setTags(RuntimeEnvironment.getApplication(), 0, null);

		MainActivity main = TestSupport.signIn();
		String alias = Global.EMPLOYEE.getString("jpushAlias");
		JSONArray tagArray = Global.EMPLOYEE.getJSONArray("jpushTag");
		Set<String> tags = new HashSet<>();
		for (int i = 0; i < tagArray.length(); i++) {
			tags.add(tagArray.getString(i));
		}
		assertFalse(alias.isEmpty());
		assertFalse(tags.isEmpty());
		assertEquals(alias, JPushInterface.getAlias());
		assertEquals(tags, JPushInterface.getTags());

		MenuBuilder menu = (MenuBuilder) ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu();
		MenuItem logout = null;
		for (int i = 0; i < menu.size(); i++) {
			if (main.getString(R.string.main_menu_logout).contentEquals(menu.getItem(i).getTitle())) {
				logout = menu.getItem(i);
			}
		}
		menu.performItemAction(logout, 0);
		TestSupport.next(OutLoginActivity.class);
		assertEquals("", JPushInterface.getAlias());
		assertTrue(JPushInterface.getTags().isEmpty());
	}
}
