/*
 * Tests the tracking screen KuaiDiActivity, opened from the courierNumber field of the stored
 * express record 1751. From the read-only view the screen lists tracking rows and closes on back
 * without a dialog. From the edit form, back asks for confirmation and the number returns into the
 * field. The second test shows the lookup depends on expressCompany: another company gives an
 * empty list with the empty view shown, and a cleared company stops the screen from opening.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.widget.BaseField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A parcel's tracking rows from the courier-number field of an express order. */
@RunWith(RobolectricTestRunner.class)
public class KuaiDiActivityTest {

	@Test
	public void courierNumberFieldShowsTrackingRowsAndAnEditedFormTakesTheNumberBack() throws Exception {
		MainActivity main = TestSupport.signIn();
		FormActivity view = TestSupport.openRecord(main, R.id.main_tab_support, "快递", 1751);

		view.fieldset.fields.get("courierNumber").performClick();
		KuaiDiActivity parcel = TestSupport.next(KuaiDiActivity.class);
		ListView rows = parcel.findViewById(R.id.lv_kuaidi);
		// The rows load asynchronously; this record's number has four of them.
		TestSupport.idleUntil(() -> rows.getAdapter().getCount() == 4);
		// Row 0 is built straight from the adapter and holds the signed-for event with its time.
		View first = rows.getAdapter().getView(0, null, rows);
		assertTrue(((TextView) first.findViewById(R.id.adapter_kuaidi_content)).getText().toString().contains("快件已签收"));
		assertTrue(((TextView) first.findViewById(R.id.adapter_kuaidi_time)).getText().toString().endsWith(" 09:12:00"));
		// the form is read-only: back leaves at once, without offering to save the number
		int dialogs = ShadowDialog.getShownDialogs().size();
		parcel.onBackPressed();
		assertTrue(parcel.isFinishing());
		// No new dialog was shown.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		TestSupport.operate(view, "编辑");
		FormActivity edit = TestSupport.next(FormActivity.class);
		edit.fieldset.fields.get("courierNumber").performClick();
		KuaiDiActivity again = TestSupport.next(KuaiDiActivity.class);
		ListView rows2 = again.findViewById(R.id.lv_kuaidi);
		TestSupport.idleUntil(() -> rows2.getAdapter().getCount() == 4);
		again.onBackPressed();
		// From the edit form back asks first; 确定 confirms and returns the number to the field.
		TestSupport.tapInDialog("确定");
		assertTrue(again.isFinishing());
		TestSupport.giveBack(edit, again);
		assertEquals("SF1234567890", edit.fieldset.fields.get("courierNumber").getValue(true));
	}

	@Test
	public void anotherCompanyOrNoCompanyFindsNoParcel() throws Exception {
		MainActivity main = TestSupport.signIn();
		FormActivity view = TestSupport.openRecord(main, R.id.main_tab_support, "快递", 1751);
		TestSupport.operate(view, "编辑");
		FormActivity edit = TestSupport.next(FormActivity.class);
		BaseField company = edit.fieldset.fields.get("expressCompany");

		// the number is asked of the company picked: another company never carried it
		TestSupport.choose(edit, "expressCompany", "圆通速递");
		// The chosen company is stored as its code yuantong.
		assertEquals("yuantong", company.getValue(true).toString());
		edit.fieldset.fields.get("courierNumber").performClick();
		KuaiDiActivity parcel = TestSupport.next(KuaiDiActivity.class);
		ListView rows = parcel.findViewById(R.id.lv_kuaidi);
		// A fixed wait, since an empty answer leaves no count change to wait for.
		TestSupport.settle(500);
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals(View.VISIBLE, rows.getEmptyView().getVisibility());
		parcel.finish();

		// with the company cleared, the courier number opens nothing
		company.findViewById(R.id.button_clear).performClick();
		// button_clear empties the company value.
		assertEquals("", company.getValue(true).toString());
		edit.fieldset.fields.get("courierNumber").performClick();
		TestSupport.settle(300);
		android.content.Intent started;
		// Drains every activity started since, checking that none of them is the tracking screen.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			assertFalse(KuaiDiActivity.class.getName().equals(started.getComponent().getClassName()));
		}
		assertNotNull(edit);
	}
}
