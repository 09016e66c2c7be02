/*
 * Signs in, opens the about screen from the toolbar's "关于" item, and checks its version line and
 * action bar title against the installed package's versionName.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The about screen from the main menu shows the app's version. */
@RunWith(RobolectricTestRunner.class)
public class VersionMessageActivityTest {

	@Test
	public void aboutShowsTheInstalledVersion() throws Exception {
		MainActivity main = TestSupport.signIn();
		TestSupport.tapToolbar(main, "关于");
		VersionMessageActivity about = TestSupport.next(VersionMessageActivity.class);
		String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		// An empty name would let the text check pass with only the prefix, so it is ruled out
		// first.
		assertFalse(version.isEmpty());
		assertEquals("当前版本：" + version,
				((TextView) about.findViewById(R.id.aboutus_versiontext)).getText().toString());
		assertEquals("版本信息", about.getActionBar().getTitle().toString());
	}
}
