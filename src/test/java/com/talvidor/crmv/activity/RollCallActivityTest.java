/*
 * Opens a course's roll call from its form, sets a state and a remark on trainee rows in the list,
 * and submits. It then checks the stored trainee and course records. Rows are found by name and
 * scrolled into view first, because the ListView only has child views for the rows it shows.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.Screenshots;
import com.talvidor.crmv.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A course record's roll call saves each trainee's state and remark. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RollCallActivityTest {

	/** The row of a trainee, scrolled into view. */
	private static View row(RollCallActivity screen, String trainee) {
		ListView list = screen.mListView;
		// Adapter views are built off-screen only to read the names; a match selects that position
		// and waits so the list lays it out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView shown = list.getAdapter().getView(i, null, list).findViewById(R.id.rollcall_name);
			if (trainee.equals(shown.getText().toString())) {
				list.setSelection(i);
				TestSupport.settle(200);
			}
		}
		// Only attached children are the rows whose clicks reach the screen, so the match is
		// returned from them; null if the name is still not shown after scrolling.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.rollcall_name);
			if (trainee.equals(name.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void callOperationSavesEachTraineesStateAndRemark() throws Exception {
		MainActivity main = TestSupport.signIn();
		FormActivity course = TestSupport.openRecord(main, R.id.main_tab_support, "课程", "设备操作培训");
		TestSupport.settle(300);
		TestSupport.operate(course, "点名");
		RollCallActivity call = TestSupport.next(RollCallActivity.class);
		TestSupport.idleUntil(() -> call.mListView.getChildCount() > 0);
		// The rollcall_name found on the whole screen shows the course name.
		assertEquals("设备操作培训", ((TextView) call.findViewById(R.id.rollcall_name)).getText().toString());

		// 王芳：缺勤，备注
		View wang = row(call, "王芳");
		// rollcall_down opens the row's list of states, and picking one updates the row's state
		// text at once.
		wang.findViewById(R.id.rollcall_down).performClick();
		ListView states = wang.findViewById(R.id.rollcall_listview);
		TestSupport.tapRow(states, "缺勤");
		assertEquals("缺勤", ((TextView) wang.findViewById(R.id.rollcall_state)).getText().toString());
		// The down arrow opens the remark editor and the up arrow closes it again, keeping what
		// was typed.
		wang.findViewById(R.id.rollcall_downarrow).performClick();
		((EditText) wang.findViewById(R.id.rollcall_downarrow_linear_edit)).setText("家中有事");
		wang.findViewById(R.id.rollcall_uparrow).performClick();
		// 再展开看一眼备注，收起
		wang.findViewById(R.id.rollcall_downarrow).performClick();
		// Opening and closing once more must not lose the remark, which is checked in the stored
		// record below.
		wang.findViewById(R.id.rollcall_uparrow).performClick();
		// 李强：迟到
		View li = row(call, "李强");
		li.findViewById(R.id.rollcall_down).performClick();
		TestSupport.tapRow((ListView) li.findViewById(R.id.rollcall_listview), "迟到");
		Screenshots.save(call, "rollcall");

		call.findViewById(R.id.okbtn).performClick();
		TestSupport.idleUntil(call::isFinishing);
		// The trainee marked 缺勤 gets attendState 2 and the remark, 1203 marked 迟到 gets 4,
		// untouched 1201 keeps 1, and the course detail gets callState 2.
		JSONObject wangFang = TestSupport.stored("course_detail_trainee", "id", 1202);
		assertEquals(2, wangFang.getInt("attendState"));
		assertEquals("家中有事", wangFang.getString("remark"));
		assertEquals(4, TestSupport.stored("course_detail_trainee", "id", 1203).getInt("attendState"));
		assertEquals(1, TestSupport.stored("course_detail_trainee", "id", 1201).getInt("attendState"));
		assertEquals(2, TestSupport.stored("course_detail", "id", 1151).getInt("callState"));
	}
}
