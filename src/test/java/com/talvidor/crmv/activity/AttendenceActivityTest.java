/*
 * Exercises the attendance screen with the phone placed at a chosen distance from the company
 * point. Near the point, morning sign-on and sign-off both succeed and fill a single server row.
 * The map screen then shows the distance and the history list shows today's date. Far from the
 * point, sign-on is refused without any server write. Sign-off before sign-on is refused at once.
 * morningRows picks the server rows that the first test compares.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.Screenshots;
import com.talvidor.crmv.TestSupport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import crmstub.CrmServer;

/** Attendance sign-on and sign-off at the company point, the distance screen and the history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttendenceActivityTest {

	/** The rows of today's morning that the server keeps for zhangsan. */
	private static List<JSONObject> morningRows(CrmServer server) {
		// A row is kept only if it matches all three: signPeriod 1, owner id 1 and a signDate that
		// starts with today's date in yyyy-MM-dd form, taken in the default time zone.
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject r : server.records("attendance_data")) {
			if (r.optInt("signPeriod") == 1 && r.optJSONObject("owner").optLong("id") == 1
					&& r.optString("signDate").startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
				rows.add(r);
			}
		}
		return rows;
	}

	@Test
	public void signOnAndOffNearTheCompanyThenHistory() throws Exception {
		CrmServer server = TestSupport.server();
		MainActivity main = TestSupport.signIn();
		// 公司点 31.2304/121.4737，允许 500 米；手机在约 100 米外
		TestSupport.placePhone(31.2313, 121.4737, "上海市浦东新区世纪大道88号");
		TestSupport.tapTile(main, R.id.main_tab_support, "考勤");
		AttendenceActivity screen = TestSupport.next(AttendenceActivity.class);
		// Lets the new screen's pending work run before the first tap.
		TestSupport.settle(300);

		screen.findViewById(R.id.attendence_towork_morning).performClick();
		// Each punch asks for confirmation. The state changes only after the server answers, so
		// the test waits for the matching _ok label to become visible.
		TestSupport.tapInDialog("确定");
		TextView onTime = screen.findViewById(R.id.attendence_towork_morning_ok);
		TestSupport.idleUntil(() -> onTime.getVisibility() == View.VISIBLE);
		assertTrue(onTime.getText().toString().startsWith("已打卡"));
		assertEquals(View.GONE, screen.findViewById(R.id.attendence_towork_morning).getVisibility());

		screen.findViewById(R.id.attendence_offwork_morning).performClick();
		TestSupport.tapInDialog("确定");
		TextView offTime = screen.findViewById(R.id.attendence_offwork_morning_ok);
		TestSupport.idleUntil(() -> offTime.getVisibility() == View.VISIBLE);

		List<JSONObject> rows = morningRows(server);
		// Sign-on and sign-off in the same period fill one row rather than adding a second, so
		// that row holds both signOnDate and signOutDate.
		assertEquals(1, rows.size());
		JSONObject row = rows.get(0);
		assertTrue(row.has("signOnDate") && row.has("signOutDate"));
		assertEquals("上海市浦东新区世纪大道88号", row.getString("signLocation"));
		Screenshots.save(screen, "attendance");

		// 查看定位：距离公司点的偏差
		screen.findViewById(R.id.location_click).performClick();
		SignAndQuitActivity map = TestSupport.next(SignAndQuitActivity.class);
		// The map screen shows the company point's address, not the phone's. It shows the offset
		// of 0.0009 degrees of latitude, about 100 m, as "100m".
		assertEquals("上海市浦东新区世纪大道100号", ((TextView) map.findViewById(R.id.sign_address)).getText().toString());
		assertEquals("100m", ((TextView) map.findViewById(R.id.location_error)).getText().toString());
		Screenshots.save(map, "attendance_map");

		screen.findViewById(R.id.attendence_barhistory).performClick();
		ListActivity history = TestSupport.next(ListActivity.class);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		TestSupport.idleUntil(() -> TestSupport.findText(history.getWindow().getDecorView(), today) != null);
		Screenshots.save(history, "attendance_history");
	}

	@Test
	public void tooFarOrNotSignedOnIsRefused() throws Exception {
		CrmServer server = TestSupport.server();
		MainActivity main = TestSupport.signIn();
		int before = server.records("attendance_data").size();
		// 约 2 公里外
		TestSupport.placePhone(31.2484, 121.4737, "上海市静安区");
		TestSupport.tapTile(main, R.id.main_tab_support, "考勤");
		AttendenceActivity screen = TestSupport.next(AttendenceActivity.class);
		TestSupport.settle(300);

		// Sign-off before sign-on is refused with no confirmation dialog, so the toast is read
		// without waiting.
		screen.findViewById(R.id.attendence_offwork_afternoon).performClick();
		assertEquals("还没有上班打卡，不能下班打卡", TestSupport.toast());

		screen.findViewById(R.id.attendence_towork_afternoon).performClick();
		TestSupport.tapInDialog("确定");
		TestSupport.idleUntil(() -> TestSupport.toast().equals("不在考勤范围内，不能打卡"));
		TestSupport.settle(300);
		// After the range refusal the latest dialog must be the progress dialog, and it must no
		// longer be showing.
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof ProgressDialog);
		assertFalse("progress dialog left showing", spinner.isShowing());
		// No row is written, and the sign-on button stays visible for another try.
		assertEquals(before, server.records("attendance_data").size());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.attendence_towork_afternoon).getVisibility());
	}
}
