/*
 * Drives the schedule screen through Robolectric against the CrmServer seed data, for signed-in
 * owner 1 unless the test picks another owner. days reads the server's schedule records for the
 * current month to get the expected calendar marks. marks reads the day numbers the CalendarView
 * holds as scheme dates, and listed checks the list under the calendar for a subject. Loading is
 * asynchronous, so each step waits with TestSupport.idleUntil before asserting. The tests cover
 * the month's marks and today's list, tapping another day, adding a schedule through a form,
 * switching to summaries and back, and searching for another owner.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.TextView;

import com.calendarview.Calendar;
import com.calendarview.CalendarView;
import com.talvidor.crmv.R;
import com.talvidor.crmv.Screenshots;
import com.talvidor.crmv.TestSupport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import crmstub.CrmServer;

/** The schedule calendar, a picked day's list, summaries, another owner, adding a schedule. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleActivityTest {

	/**
	 * Used as a prefix of the records' date strings: a date is in this month when its first seven
	 * characters equal the formatted current month.
	 */
	private static final SimpleDateFormat MONTH = new SimpleDateFormat("yyyy-MM");
	/**
	 * Gives no leading zero, so the text matches a calendar cell label, for example 7 rather than
	 * 07.
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("d");

	/** Days of this month on which an owner's schedules (or only those with a summary) start or end. */
	private static Set<Integer> days(CrmServer server, long owner, boolean summariesOnly) {
		// Read from the clock on each call, so the expected days follow whatever month the test
		// runs in.
		String month = MONTH.format(new Date());
		Set<Integer> days = new HashSet<>();
		for (JSONObject r : server.records("schedule")) {
			// A record of another owner is skipped; with summariesOnly, so is one whose summary is
			// empty or absent.
			if (r.optJSONObject("owner").optLong("id") != owner || summariesOnly && r.optString("summary").isEmpty()) {
				continue;
			}
			// Both ends count. A schedule that starts last month and ends this month marks only
			// its end day; one inside the month marks its start and end days, and the set drops a
			// repeat.
			for (String k : new String[] {"planStartDate", "planEndDate"}) {
				if (r.optString(k).startsWith(month)) {
					// Characters 8 and 9 are the day of month: a value whose day part is "07"
					// parses to 7.
					days.add(Integer.parseInt(r.optString(k).substring(8, 10)));
				}
			}
		}
		return days;
	}

	private static Set<Integer> marks(ScheduleActivity screen) {
		Set<Integer> days = new HashSet<>();
		// Only day numbers are kept, so comparing with days cannot tell one month from another.
		for (Calendar c : ((CalendarView) screen.findViewById(R.id.calendarView)).getSchemeDate()) {
			days.add(c.getDay());
		}
		return days;
	}

	/** Taps a day of the shown month. */
	private static void tapDay(ScheduleActivity screen, int day) {
		// Finds the view inside the calendar whose text is the day number and clicks it.
		TestSupport.findText(screen.findViewById(R.id.calendarView), String.valueOf(day)).performClick();
	}

	private static boolean listed(ScheduleActivity screen, String subject) {
		ListView list = screen.findViewById(R.id.list_mark);
		// A hidden list counts as listing nothing. Each row is built fresh through getView, so
		// rows that are off screen are checked too.
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
			if (TestSupport.findText(list.getAdapter().getView(i, null, list), subject) != null) {
				return true;
			}
		}
		return false;
	}

	private static ScheduleActivity open(MainActivity main) throws Exception {
		// The schedule screen is reached from a tile on the support tab; next returns the activity
		// that tap started.
		TestSupport.tapTile(main, R.id.main_tab_support, "日程安排");
		return TestSupport.next(ScheduleActivity.class);
	}

	/** A seed schedule of zhangsan (951 today, 952 tomorrow, 953 yesterday) that falls in this month. */
	private static JSONObject inThisMonth(CrmServer server, long... ids) throws Exception {
		for (long id : ids) {
			for (JSONObject r : server.records("schedule")) {
				// Ids are tried in the order given, and the first whose start date is in the
				// current month wins. With one seed record tomorrow and one yesterday, at least
				// one of them shares today's month.
				if (r.getLong("id") == id && r.getString("planStartDate").startsWith(MONTH.format(new Date()))) {
					return r;
				}
			}
		}
		throw new AssertionError("none in this month");
	}

	@Test
	public void calendarMarksTheMonthListsAPickedDayAndAddsASchedule() throws Exception {
		CrmServer server = TestSupport.server();
		MainActivity main = TestSupport.signIn();
		ScheduleActivity screen = open(main);
		// Marks arrive only after the schedules load; comparing earlier would see an empty set.
		TestSupport.idleUntil(() -> !marks(screen).isEmpty());
		// Exact equality, so an extra mark or a missing one fails.
		assertEquals(days(server, 1, false), marks(screen));
		assertTrue(listed(screen, "拜访宏达机械"));
		// Today's list holds only the signed-in owner's schedules; "设备巡检" shows up in the search
		// test once another owner is picked.
		assertTrue(!listed(screen, "设备巡检"));

		JSONObject other = inThisMonth(server, 952, 953);
		// That schedule starts on a day other than today, so tapping its day must replace today's
		// list.
		tapDay(screen, Integer.parseInt(other.getString("planStartDate").substring(8, 10)));
		TestSupport.idleUntil(() -> listed(screen, other.optString("subject")));
		assertTrue(!listed(screen, "拜访宏达机械"));
		Screenshots.save(screen, "schedule");

		TestSupport.tapToolbar(screen, "新增");
		FormActivity form = TestSupport.next(FormActivity.class);
		assertEquals("scheduleMAdd", form.getViewId());
		// Taken before the form opens, so the later tap hits the day the schedule was added on.
		Date start = new Date();
		form.fieldset.fields.get("subject").setValue("客户回访电话");
		// the date wheels open on today; the hour and minute wheels are turned to 15:30 and 16:30
		for (String[] time : new String[][] {{"planStartDate", "15"}, {"planEndDate", "16"}}) {
			TestSupport.tapField(form, time[0]);
			View popup = TestSupport.popup().getContentView();
			List<NumberPicker> wheels = TestSupport.views(popup, NumberPicker.class);
			wheels.get(3).setValue(Integer.parseInt(time[1]));
			wheels.get(4).setValue(30);
			TestSupport.text(popup, "确定").performClick();
		}
		TestSupport.save(form);
		// The save reaches the server asynchronously; the record is then looked up by its subject.
		TestSupport.idleUntil(() -> TestSupport.stored("schedule", "subject", "客户回访电话") != null);
		JSONObject added = TestSupport.stored("schedule", "subject", "客户回访电话");
		// The form does not set an owner here, yet the record belongs to the signed-in owner, id
		// 1.
		assertEquals(1, TestSupport.owner(added));
		// The seconds are zero because only the hour and minute wheels were turned.
		assertTrue(added.getString("planStartDate").endsWith("T15:30:00"));
		assertTrue(added.getString("planEndDate").endsWith("T16:30:00"));
		// 回到日历，点今天：新日程列在当天
		tapDay(screen, Integer.parseInt(DAY.format(start)));
		TestSupport.idleUntil(() -> listed(screen, "客户回访电话"));
	}

	@Test
	public void summariesThenBackToSchedules() throws Exception {
		CrmServer server = TestSupport.server();
		MainActivity main = TestSupport.signIn();
		ScheduleActivity screen = open(main);
		TextView title = screen.findViewById(R.id.toolbar_title);
		assertEquals("日程安排", title.getText().toString());
		TestSupport.idleUntil(() -> !marks(screen).isEmpty());

		title.performClick();
		TestSupport.text(TestSupport.popup().getContentView(), "日程总结").performClick();
		// In summary mode only the days of schedules that have a summary stay marked.
		TestSupport.idleUntil(() -> marks(screen).equals(days(server, 1, true)));
		assertTrue(!listed(screen, "拜访宏达机械"));

		title.performClick();
		TestSupport.text(TestSupport.popup().getContentView(), "日程安排").performClick();
		// Picking "日程安排" again restores the full set of marks and today's list.
		TestSupport.idleUntil(() -> marks(screen).equals(days(server, 1, false)));
		assertTrue(listed(screen, "拜访宏达机械"));
	}

	@Test
	public void searchAnotherOwnerShowsTheirSchedules() throws Exception {
		MainActivity main = TestSupport.signIn();
		ScheduleActivity screen = open(main);
		TestSupport.idleUntil(() -> listed(screen, "拜访宏达机械"));

		TestSupport.tapToolbar(screen, "搜索");
		ListView owners = screen.findViewById(R.id.owner_list);
		// Waits until more than one owner is loaded, so the later count of 1 shows the query
		// filtered the list.
		TestSupport.idleUntil(() -> owners.getAdapter() != null && owners.getAdapter().getCount() > 1);
		((SearchView) screen.findViewById(R.id.owner_search_view)).setQuery("李", true);
		// The query "李" leaves one owner, and that row must not be the signed-in one.
		TestSupport.idleUntil(() -> owners.getAdapter().getCount() == 1);
		assertNull(TestSupport.findText(owners.getAdapter().getView(0, null, owners), "张三"));
		Screenshots.save(screen, "schedule_owner_search");
		TestSupport.tapRow(owners, "李四");
		// Picking an owner brings the schedule view back into sight.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.schedule_main).getVisibility());
		TestSupport.idleUntil(() -> listed(screen, "设备巡检"));
		// The list now shows the picked owner's schedules instead of owner 1's.
		assertTrue(!listed(screen, "拜访宏达机械"));
	}
}
