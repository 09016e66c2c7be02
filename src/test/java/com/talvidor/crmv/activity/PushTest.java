/*
 * Checks the push setup made at application start, then that signing in hands the employee's
 * jpushAlias and jpushTag from the server to JPushInterface, and that logging out clears both.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

/** Push is set up at start, a login gives it the server's alias and tags, a log-out clears them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void loginSetsThePushAliasAndTagsAndLogoutClearsThem() throws Exception {
		// Notification builder 1 must carry the app's push icon before anyone signs in.
		assertEquals(R.drawable.jpush_notification_icon, JPushInterface.getPushNotificationBuilder(1).statusBarDrawable);
		// a phone that was never signed in has no alias
		JPushInterface.setAlias(RuntimeEnvironment.getApplication(), 0, null);
		JPushInterface.setTags(RuntimeEnvironment.getApplication(), 0, null);

		MainActivity main = TestSupport.signIn();
		String alias = Global.EMPLOYEE.getString("jpushAlias");
		JSONArray tagArray = Global.EMPLOYEE.getJSONArray("jpushTag");
		// Tags are compared as a set, so their order in the JSON array does not matter.
		Set<String> tags = new HashSet<>();
		for (int i = 0; i < tagArray.length(); i++) {
			tags.add(tagArray.getString(i));
		}
		assertFalse(alias.isEmpty());
		assertFalse(tags.isEmpty());
		assertEquals(alias, JPushInterface.getAlias());
		assertEquals(tags, JPushInterface.getTags());

		TestSupport.tapToolbar(main, main.getString(R.string.main_menu_logout));
		TestSupport.next(OutLoginActivity.class);
		// After logout the alias reads back as an empty string and the tags as an empty set.
		assertEquals("", JPushInterface.getAlias());
		assertTrue(JPushInterface.getTags().isEmpty());
	}
}
