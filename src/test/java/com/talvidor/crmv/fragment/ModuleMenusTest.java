/*
 * Checks the main screen's menu tiles against the ROUTES table. Each ROUTES row maps a moduleId to
 * the activity a tap must start and the module and viewId extras it must carry. A moduleId missing
 * from the table must start nothing and toast the unknown-module text. The first test walks every
 * 应用 tile, then the work tab's second section and the banner's second picture. The second test
 * turns collapsing off through the isShinkWork setting before sign-in and checks that all work
 * entries are shown.
 */
package com.talvidor.crmv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.activity.MainActivity;
import com.talvidor.crmv.activity.WebViewActivity;
import com.talvidor.crmv.widget.view.OrderLinear;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The work and support tabs open each tile's screen; a tile of an undefined module says so. */
@RunWith(RobolectricTestRunner.class)
public class ModuleMenusTest {

	/** moduleId → started screen, module, viewId (null: the screen takes no module). */
	private static final String[][] ROUTES = {
			{"customer", "activity.ListActivity", "customer", "customermlist"},
			{"contact", "activity.ListActivity", "contact", "contactmlist"},
			{"customer_follow", "activity.ListActivity", "customerFollow", "customerfollowmlist"},
			{"sale_chance", "activity.ListActivity", "saleChance", "saleChancemlist"},
			{"sale_chance_follow", "activity.ListActivity", "saleChanceFollow", "saleChanceFollowmlist"},
			{"contract_order", "activity.ListActivity", "contractOrder", "contractordermlist"},
			{"finance_income", "activity.ListActivity", "financeIncome", "financeincomemlist"},
			{"scan_card", "com.intsig.openapilib.CaptureCardActivity", null, null},
			{"my_pick", "activity.GetOrderListHActivity", "installTask", "installTaskmlist"},
			{"install_task", "activity.ListActivity", "installTask", "installtaskmlist"},
			{"repair_task", "activity.ListActivity", "repairTask", "repairtaskmlist"},
			{"maintain_task", "activity.ListActivity", "maintainTask", "maintaintaskmlist"},
			{"device_archive", "activity.ListActivity", "deviceArchive", "devicearchivemlist"},
			{"customer_appraise", "activity.ListActivity", "customerAppraise", "customerappraisemlist"},
			{"express_order", "activity.ListActivity", "expressOrder", "expressOrderMlist"},
			{"scan", "com.google.zxing.activity.CaptureActivity", null, null},
			{"my_task_wf", "activity.ListActivity", "myTaskWF", "myTaskWfMlist"},
			{"schedule", "activity.ScheduleActivity", null, null},
			{"attendance_data", "activity.AttendenceActivity", null, null},
			{"outsite_record", "activity.OutsideRecordActivity", null, null},
			{"leave_apply", "activity.ListActivity", "leaveApply", "leaveApplymlist"},
			{"plan_summary", "activity.ListActivity", "planSummary", "plansummarymlistday"},
			{"knowledge", "activity.ListActivity", "knowledge", "knowledgemlist"},
			{"bulletin", "activity.ListActivity", "bulletin", "bulletinmlist"},
			{"employee", "activity.ListActivity", "employee", "employeemlist"},
			{"course_detail", "activity.ListActivity", "courseDetail", "courseDetailMlist"},
			{"call", "activity.CenterCallActivity", null, null},
			{"public_customer", "activity.ListActivity", "publicCustomer", "publicCustomerMlist"},
			{"dept_customer", "activity.ListActivity", "deptCustomer", "deptCustomerMlist"},
			{"install_order", "activity.ListActivity", "installOrder", "installordermlist"},
			{"business_trip_apply", "activity.ListActivity", "businessTripApply", "businessTripApplymlist"},
			{"review", "activity.ListActivity", "review", "reviewMlist"},
	};

	@Test
	public void tilesOpenTheirScreensAndTheBannerItsPage() throws Exception {
		MainActivity main = TestSupport.signIn();
		Application app = RuntimeEnvironment.getApplication();
		// Index the table by moduleId so each tile finds its route in one lookup; a repeated
		// moduleId would keep only the last row.
		Map<String, String[]> routes = new HashMap<>();
		for (String[] route : ROUTES) {
			routes.put(route[0], route);
		}
		// Drain the started-activity queue so that the first read inside the loop returns the
		// tile's own intent and not one left by sign-in.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// drop what the sign-in started
		}

		// 应用 tab: every tile
		AdapterView<?> support = main.findViewById(R.id.myGridView);
		// The grid fills only after the menu arrives, so wait for at least one tile.
		TestSupport.idleUntil(() -> support.getCount() > 0);
		for (int i = 0; i < support.getCount(); i++) {
			// Position i is read from Global.MenuData_support, so this relies on the grid showing
			// the entries in that array's order.
			JSONObject tile = Global.MenuData_support.getJSONObject(i);
			support.performItemClick(support.getAdapter().getView(i, null, support), i, i);
			// Run the main looper's posted work so a start request from the click is recorded
			// before the queue is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedActivity();
			String[] route = routes.get(tile.getString("moduleId"));
			// A tile whose moduleId has no row must start nothing; a started intent here would
			// fail the assertNull below.
			if (route == null) {
				// a module the server doesn't define
				assertNull(tile.toString(), started);
				assertEquals(main.getString(R.string.unknowmodule), ShadowToast.getTextOfLatestToast());
				continue;
			}
			assertNotNull(tile.toString(), started);
			// Names beginning with "activity." are relative to the app package, so
			// "activity.ListActivity" becomes "com.talvidor.crmv.activity.ListActivity"; the
			// scanner classes from other libraries are already full names.
			String screen = route[1].startsWith("activity.") ? "com.talvidor.crmv." + route[1] : route[1];
			assertEquals(tile.toString(), screen, started.getComponent().getClassName());
			// For screens that take no module both expected extras are null, so their intents must
			// carry no module or viewId.
			assertEquals(tile.toString(), route[2], started.getStringExtra("module"));
			assertEquals(tile.toString(), route[3], started.getStringExtra("viewId"));
			if (route[2] != null) {
				// the list screen opens on the module's definition
				Class<? extends Activity> type = Class.forName(screen).asSubclass(Activity.class);
				// Create the started screen from the very intent the tile built; finishing during
				// create fails the check.
				assertFalse(tile.toString(), Robolectric.buildActivity(type, started).create().get().isFinishing());
			}
		}

		// 工作 tab: sections in their order, four tiles until a section is opened
		LinearLayout sections = main.findViewById(R.id.order_content);
		// Three sections are expected, and index 1 is the one checked below.
		assertEquals(3, sections.getChildCount());
		OrderLinear service = (OrderLinear) sections.getChildAt(1);
		assertEquals("服务管理", ((TextView) service.findViewById(R.id.name)).getText().toString());
		AdapterView<?> serviceGrid = service.findViewById(R.id.gridview);
		// Collapsed by default, the section shows four tiles until its toggle is tapped.
		assertEquals(4, serviceGrid.getCount());
		service.findViewById(R.id.click).performClick();
		int inSection = 0;
		// A work entry belongs to this section when its group1 ends with ",服务管理", so seven such
		// entries mean the expanded grid must show seven cells.
		for (int i = 0; i < Global.MenuData_work.length(); i++) {
			inSection += Global.MenuData_work.getJSONObject(i).optString("group1").endsWith(",服务管理") ? 1 : 0;
		}
		assertEquals(inSection, serviceGrid.getCount());
		TestSupport.tapItem(serviceGrid, "扫一扫");
		// The scan tile starts its screen for a result under OrderLinear.RC_SCAN, not through a
		// plain start.
		assertEquals(OrderLinear.RC_SCAN, shadowOf(main).getNextStartedActivityForResult().requestCode);
		Thread.sleep(550); // OrderLinear ignores a second tap within 500 ms
		TestSupport.tapItem(serviceGrid, "我的工单");
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals("installTask", pick.getStringExtra("module"));
		// The pick tile opens installTask in pick mode, and the myConfirm flag inside
		// initSearchValues must be true.
		assertEquals(true, pick.getBooleanExtra("ispick", false));
		assertEquals(true, new JSONObject(pick.getStringExtra("initSearchValues")).getBoolean("myConfirm"));

		// the banner's second picture opens its page
		ViewPager banner = (ViewPager) ((ViewGroup) main.findViewById(R.id.is_gallery)).getChildAt(0);
		// The pager gets its adapter and pages only after the banner loads, so wait until a second
		// page exists.
		TestSupport.idleUntil(() -> banner.getAdapter() != null && banner.getChildCount() > 1);
		banner.getChildAt(1).performClick();
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals("com.talvidor.crmv.activity.WebViewActivity", web.getComponent().getClassName());
		// The expected URL joins the server base URL and the picture path "upload/banner2.png"
		// with no separator added.
		assertEquals(TestSupport.server().getBaseUrl() + "upload/banner2.png", web.getStringExtra("url"));
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		// The web screen must load exactly the URL it was given in its intent.
		assertEquals(web.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void workSectionsShowEveryTileWhenMenusAreNotCollapsed() {
		// Written before signIn so that the main screen reads it while building the work tab.
		Global.setSettingBoolean("isShinkWork", false);
		MainActivity main = TestSupport.signIn();
		LinearLayout sections = main.findViewById(R.id.order_content);
		TestSupport.idleUntil(() -> sections.getChildCount() > 0);
		int shown = 0;
		for (int i = 0; i < sections.getChildCount(); i++) {
			OrderLinear section = (OrderLinear) sections.getChildAt(i);
			shown += ((AdapterView<?>) section.findViewById(R.id.gridview)).getCount();
			// With collapsing off, no section shows its toggle.
			assertEquals(View.GONE, section.findViewById(R.id.click).getVisibility());
		}
		// The cell total over all sections must equal the number of work menu entries.
		assertEquals(Global.MenuData_work.length(), shown);
	}
}
