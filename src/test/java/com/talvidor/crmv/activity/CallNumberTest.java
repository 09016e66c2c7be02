/*
 * Checks the two places that offer to call a number: the read-only phone field on a missed call's
 * record, and the about screen's contact-us item. Each shows a dialog. The test drives three
 * paths: cancel, confirm while CALL_PHONE is denied, and confirm once it is granted.
 * assertAskedToCall and assertCall check what Robolectric recorded as started activities and
 * permission requests.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.fragment.MissCallFragment;
import com.talvidor.crmv.widget.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A record's read-only phone field and the about screen's "contact us" ask, then call. */
@RunWith(RobolectricTestRunner.class)
public class CallNumberTest {

	@Test
	public void phoneFieldAndContactUsAskThenStartTheCall() {
		MainActivity main = TestSupport.signIn();
		TestSupport.tapTile(main, R.id.main_tab_support, "呼叫中心");
		CenterCallActivity center = TestSupport.next(CenterCallActivity.class);
		ListView missed = CenterCallActivityTest.fragment(center, MissCallFragment.class).getView()
				.findViewById(R.id.centercall_listview);
		TestSupport.idleUntil(() -> missed.getAdapter().getCount() > 0);
		missed.performItemClick(null, 0, 0);
		FormActivity record = TestSupport.next(FormActivity.class);
		// The record shows one of the user's missed-call numbers, and the first of them found as
		// text on the form is the one to call.
		String number = CenterCallActivityTest.ownNumbers("callMiss", "callingNumber").stream()
				.filter(n -> TestSupport.findText(record.getWindow().getDecorView(), n) != null).findFirst().get();
		View field = TestSupport.findText(record.getWindow().getDecorView(), number);
		// Walks up from the matching text view to the enclosing TextField, the view that takes the
		// click.
		while (!(field instanceof TextField)) {
			field = (View) field.getParent();
		}

		// Cancelling the ask places no call; confirming it, before the call permission is
		// granted, asks for it and places no call; once granted, it starts the phone's call intent.
		field.performClick();
		TestSupport.tapInDialog("取消");
		// Cancelling leaves no started activity queued.
		assertNull(shadowOf(record).getNextStartedActivity());
		field.performClick();
		TestSupport.tapInDialog("拨打电话");
		assertAskedToCall(record);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		field.performClick();
		TestSupport.tapInDialog("拨打电话");
		assertCall(record, "tel:" + number);

		// Denies the permission again so that the about screen's ask starts from the ungranted
		// state.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
		TestSupport.tapToolbar(main, "关于");
		VersionMessageActivity about = TestSupport.next(VersionMessageActivity.class);
		about.findViewById(R.id.contact_us).performClick();
		TestSupport.tapInDialog("拨打电话");
		assertAskedToCall(about);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		about.findViewById(R.id.contact_us).performClick();
		TestSupport.tapInDialog("拨打电话");
		assertCall(about, "tel:4000000000");
	}

	private static void assertAskedToCall(Activity from) {
		// the permission ask comes up instead of the call
		assertNotEquals(Intent.ACTION_CALL, shadowOf(from).getNextStartedActivity().getAction());
		// The first permission in the most recent request must be CALL_PHONE.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(from).getLastRequestedPermission().requestedPermissions[0]);
	}

	private static void assertCall(Activity from, String uri) {
		// The next started intent must be ACTION_CALL, with the tel: URI built from the number.
		Intent call = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(uri, call.getDataString());
	}
}
