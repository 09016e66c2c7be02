/*
 * Covers the call centre. Its missed, incoming and outgoing tabs are compared with the signed-in
 * user's own server records. It also covers the dial pad, outgoing and incoming SIP calls through
 * CallActivity, the company prefix on long numbers, and the tab pages kept after the activity is
 * recreated. YephoneDevice is read and driven directly for mute, speaker, hang-up and incoming
 * calls. ownNumbers and fragment are package-level helpers that CallNumberTest uses too.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.fragment.CallFragment;
import com.talvidor.crmv.fragment.CallInFragment;
import com.talvidor.crmv.fragment.CallOutFragment;
import com.talvidor.crmv.fragment.MissCallFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.yephone.YephoneDevice;

import crmstub.CrmServer;

/** The call centre tile, its call records and the dial pad, and SIP calls out and in through CallActivity. */
@RunWith(RobolectricTestRunner.class)
public class CenterCallActivityTest {

	@Test
	public void callTileListsCallsOpensOneAndDialsThroughTheCallScreen() {
		MainActivity main = TestSupport.signIn();
		TestSupport.tapTile(main, R.id.main_tab_support, "呼叫中心");
		CenterCallActivity center = TestSupport.next(CenterCallActivity.class);

		// The missed calls shown first are the signed-in user's own records of the server.
		List<String> missed = ownNumbers("callMiss", "callingNumber");
		ListView missList = list(center, MissCallFragment.class);
		// Waiting until the counts match means the list has loaded from the server before a row is
		// read.
		TestSupport.idleUntil(() -> missList.getAdapter().getCount() == missed.size());
		assertTrue(missed.contains(title(missList, 0)));

		center.findViewById(R.id.centercall_secondbutton).performClick();
		List<String> in = ownNumbers("callIn", "callingNumber");
		ListView inList = list(center, CallInFragment.class);
		// The incoming and outgoing pages appear only after their tab switch, so their adapter may
		// still be null when the page is first found.
		TestSupport.idleUntil(() -> inList.getAdapter() != null && inList.getAdapter().getCount() == in.size());
		assertTrue(in.contains(title(inList, 0)));

		center.findViewById(R.id.centercall_thirdbutton).performClick();
		List<String> out = ownNumbers("callOut", "calledNumber");
		ListView outList = list(center, CallOutFragment.class);
		TestSupport.idleUntil(() -> outList.getAdapter() != null && outList.getAdapter().getCount() == out.size());
		assertTrue(out.contains(title(outList, 0)));

		// A tap on a missed call opens its record.
		String number = title(missList, 0);
		// A real row view is passed with the click, and the tap opens that call's record, which
		// must show the number.
		missList.performItemClick(missList.getAdapter().getView(0, null, missList), 0, 0);
		FormActivity record = TestSupport.next(FormActivity.class);
		assertNotNull(TestSupport.findText(record.getWindow().getDecorView(), number));

		// The dial pad: 8, 0, 0, 1 and the call button open the call screen for that number.
		center.findViewById(R.id.centercall_forthbutton).performClick();
		View pad = fragment(center, CallFragment.class).getView();
		GridView keys = pad.findViewById(R.id.centercall_call_grid);
		TextView field = pad.findViewById(R.id.centercall_call_text);
		pad.findViewById(R.id.centercall_call_button).performClick();
		// The call button with an empty field is refused with a toast.
		assertEquals("号码不能为空", TestSupport.toast());
		// Positions 7, 10 and 0 are the keys 8, 0 and 1, as the field text 8001 confirms.
		for (int position : new int[] {7, 10, 10, 0}) {
			keys.performItemClick(null, position, 0);
		}
		assertEquals("8001", field.getText().toString());
		pad.findViewById(R.id.centercall_call_button).performClick();
		CallActivity call = TestSupport.next(CallActivity.class);
		assertEquals("8001", ((TextView) call.findViewById(R.id.sip)).getText().toString());
		// The callin panel stays hidden on an outgoing call. The incoming test shows it is also
		// hidden once a call is answered.
		assertEquals(View.GONE, call.findViewById(R.id.callin).getVisibility());

		// The remote side answers: the timer runs.
		TextView time = call.findViewById(R.id.time);
		// The timer text starts with "00：", using a full-width colon, once the call is connected.
		TestSupport.idleUntil(() -> time.getText().toString().startsWith("00："));
		// Mute and speaker are toggles, so each is compared with its state before the tap rather
		// than with a fixed value.
		boolean muted = YephoneDevice.isMuteMic();
		call.findViewById(R.id.jingyin).performClick();
		assertEquals(!muted, YephoneDevice.isMuteMic());
		boolean speaker = YephoneDevice.isOpenSpeaker(call);
		call.findViewById(R.id.mianti).performClick();
		assertEquals(!speaker, YephoneDevice.isOpenSpeaker(call));
		call.findViewById(R.id.hangUp_call).performClick();
		assertTrue(call.isFinishing());
		// Hanging up finishes the screen and clears the SIP target.
		assertNull(YephoneDevice.getCallInsip());

		// Back on the pad, with the number erased, the call button recalls the last number dialled.
		for (int i = 0; i < 4; i++) {
			pad.findViewById(R.id.centercall_call_image).performClick();
		}
		assertEquals("", field.getText().toString());
		// With an empty field, the call button fills in the last number dialled instead of
		// refusing.
		pad.findViewById(R.id.centercall_call_button).performClick();
		assertEquals("8001", field.getText().toString());
	}

	@Test
	public void aTurnedCallCentreKeepsOnePageOfEachTabAndShowsOnlyTheCurrentOne() {
		TestSupport.signIn();
		ActivityController<CenterCallActivity> controller = Robolectric.buildActivity(CenterCallActivity.class).setup();
		// The incoming tab is selected before the recreation, so it is the tab that must come back
		// as current.
		controller.get().findViewById(R.id.centercall_secondbutton).performClick();
		// the phone is turned on the incoming calls tab: the screen is made anew from its saved state
		CenterCallActivity center = controller.recreate().get();
		TestSupport.settle(100);
		List<String> pages = new ArrayList<>();
		List<String> shown = new ArrayList<>();
		for (Fragment f : center.getFragmentManager().getFragments()) {
			pages.add(f.getClass().getSimpleName());
			if (!f.isHidden()) {
				shown.add(f.getClass().getSimpleName());
			}
		}
		// Only the pages visited before the turn exist afterwards, each exactly once and in the
		// order they were added. Of these, only the current page is not hidden.
		assertEquals(Arrays.asList("MissCallFragment", "CallInFragment"), pages);
		assertEquals(Arrays.asList("CallInFragment"), shown);
	}

	@Test
	public void longNumbersAreDialledWithTheCompanyPrefix() {
		TestSupport.signIn();
		String prefix = Global.CALLPREFIX;
		// CALLPREFIX is a static field, so it is saved and restored in finally to keep it from
		// leaking into other tests.
		Global.CALLPREFIX = "9";
		try {
			CallActivity call = Robolectric.buildActivity(CallActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), CallActivity.class).putExtra("phone", "13800001111")).setup().get();
			assertEquals("13800001111", ((TextView) call.findViewById(R.id.sip)).getText().toString());
			// The 11-digit number is dialled with prefix 9, giving 913800001111, while the screen
			// shows it without the prefix. The 4-digit 8001 below is dialled as it is.
			assertEquals("913800001111", YephoneDevice.getCallInsip());
			call.findViewById(R.id.hangUp_call).performClick();

			Robolectric.buildActivity(CallActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), CallActivity.class).putExtra("phone", "8001")).setup();
			assertEquals("8001", YephoneDevice.getCallInsip());
			// The second screen is never hung up through its button, so the SIP call is ended
			// directly.
			YephoneDevice.hangUp();
		} finally {
			Global.CALLPREFIX = prefix;
		}
	}

	@Test
	public void anIncomingCallOpensTheCallScreenToAnswerOrDecline() {
		TestSupport.signIn();
		// The other end calls: the SIP library opens the call screen with the caller.
		YephoneDevice.incomingCall("8002");
		CallActivity call = TestSupport.next(CallActivity.class);
		assertEquals("8002", ((TextView) call.findViewById(R.id.callinsip)).getText().toString());
		call.findViewById(R.id.answer_call).performClick();
		TextView time = call.findViewById(R.id.time);
		TestSupport.idleUntil(() -> time.getText().toString().startsWith("00："));
		assertEquals(View.GONE, call.findViewById(R.id.callin).getVisibility());
		call.findViewById(R.id.hangUp_call).performClick();

		YephoneDevice.incomingCall("8003");
		call = TestSupport.next(CallActivity.class);
		// Declining finishes the screen and leaves no call.
		call.findViewById(R.id.decline_call).performClick();
		assertTrue(call.isFinishing());
		assertNull(YephoneDevice.getCallInsip());
	}

	/** The server's records of a call module owned by the signed-in user (张三, id 1): their numbers. */
	static List<String> ownNumbers(String module, String field) {
		// Collects the given field of every record in the module whose owner id is 1, in server
		// order, and skips records that have no owner. It reads while holding the server's lock.
		List<String> numbers = new ArrayList<>();
		CrmServer server = TestSupport.server();
		synchronized (server) {
			for (JSONObject record : server.records(module)) {
				JSONObject owner = record.optJSONObject("owner");
				if (owner != null && owner.optLong("id") == 1) {
					numbers.add(record.optString(field));
				}
			}
		}
		return numbers;
	}

	/** The page of this type, once the tab switch has committed it. */
	static Fragment fragment(CenterCallActivity center, Class<? extends Fragment> type) {
		// Waits until a fragment of the type is present and returns the first one. The
		// AssertionError is reached only if no such fragment is found after the wait.
		TestSupport.idleUntil(() -> center.getFragmentManager().getFragments().stream().anyMatch(type::isInstance));
		for (Fragment f : center.getFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static ListView list(CenterCallActivity center, Class<? extends Fragment> type) {
		return fragment(center, type).getView().findViewById(R.id.centercall_listview);
	}

	private static String title(ListView list, int position) {
		// Builds a fresh row view for the position through the adapter and reads its title, so the
		// row need not be laid out on screen.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.listitem_title)).getText().toString();
	}
}
