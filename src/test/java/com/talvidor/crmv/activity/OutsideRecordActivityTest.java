/*
 * Drives the field-visit screen against the test server. Each test places the phone and opens the
 * screen from the support tab. It then fills the customer and contact by answering the pickers the
 * rows open, types a remark, adds a photo and submits through the sign-on or sign-off dialog. The
 * stored outsite_record is looked up by its remark, and its action kind, links, location and
 * photos are checked. One test writes extra custom fields into the stored module setting before
 * the screen opens, so that the screen built afterwards shows them.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.Screenshots;
import com.talvidor.crmv.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Field visits signed on and off at a customer, with a remark and photos; the history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutsideRecordActivityTest {

	/** Opens the visit screen from the support tab, once the phone's position is shown. */
	private static OutsideRecordActivity open(MainActivity main) throws Exception {
		TestSupport.tapTile(main, R.id.main_tab_support, "外勤");
		OutsideRecordActivity screen = TestSupport.next(OutsideRecordActivity.class);
		TextView location = screen.findViewById(R.id.outside_location);
		// The location text fills in after the screen opens, from the placed position; returning
		// sooner would let a submit go out with no location.
		TestSupport.idleUntil(() -> location.getText().length() > 0);
		return screen;
	}

	/** Taps a row (客户, 联系人) and answers the picker list the app opens with the record. */
	private static void answerPicker(OutsideRecordActivity screen, int row, JSONObject record) {
		((ViewGroup) screen.findViewById(R.id.fieldsView)).getChildAt(row).performClick();
		// The picked record goes back as JSON text under data; row 0 is the customer row and row 1
		// the contact row in these tests.
		TestSupport.answer(screen, SelectListActivity.class, new Intent().putExtra("data", record.toString()));
	}

	@Test
	public void signOnAtACustomerWithRemarkAndPhoto() throws Exception {
		MainActivity main = TestSupport.signIn();
		// The address given here is the one later expected in the stored record's location.
		TestSupport.placePhone(31.2040, 121.5901, "上海市浦东新区张江路1号");
		OutsideRecordActivity screen = open(main);
		answerPicker(screen, 0, TestSupport.stored("customer", "id", 101));
		answerPicker(screen, 1, TestSupport.stored("contact", "id", 201));
		((EditText) screen.findViewById(R.id.et_moment_add_content)).setText("现场查看机床运行");

		// A small real file in the cache directory, so the picker can return an existing path; its
		// name is later checked at the end of the stored photo's orgName.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "visit.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
		}
		// Calls the photo grid's add-item callback directly, which opens the photo picker that the
		// next lines answer with the file's path.
		screen.onClickAddNinePhotoItem(null, null, 0, new ArrayList<String>());
		ArrayList<String> chosen = new ArrayList<>();
		chosen.add(photo.getAbsolutePath());
		TestSupport.answer(screen, BGAPhotoPickerActivity.class, new Intent().putStringArrayListExtra("EXTRA_SELECTED_IMAGES", chosen));
		Screenshots.save(screen, "outside_record");

		screen.findViewById(R.id.submit).performClick();
		// The submit button asks which action to take; 签到 stores actionKind 1, as asserted below,
		// while 签退 in the next test stores 2.
		TestSupport.tapInDialog("签到");
		// Waits for both the stored record and the screen closing, so the toast read below is the
		// one shown after saving.
		TestSupport.idleUntil(() -> TestSupport.stored("outsite_record", "remark", "现场查看机床运行") != null && screen.isFinishing());
		JSONObject v = TestSupport.stored("outsite_record", "remark", "现场查看机床运行");
		assertEquals(1, v.getInt("actionKind"));
		assertEquals(101, v.getJSONObject("customer").getLong("id"));
		assertEquals(201, v.getJSONObject("contact").getLong("id"));
		assertEquals("上海市浦东新区张江路1号", v.getString("location"));
		assertEquals(1, v.getJSONArray("photos").length());
		assertTrue(v.getJSONArray("photos").getJSONObject(0).getString("orgName").endsWith("visit.png"));
		assertEquals("签到成功", TestSupport.toast());
	}

	@Test
	public void signOffNeedsACustomerAndTheHistoryListsIt() throws Exception {
		MainActivity main = TestSupport.signIn();
		TestSupport.placePhone(39.9087, 116.3975, "北京市东城区东长安街1号");
		OutsideRecordActivity screen = open(main);
		((EditText) screen.findViewById(R.id.et_moment_add_content)).setText("报价沟通结束");
		// The count before submitting, to show that the refused sign-off stored nothing.
		int before = TestSupport.server().records("outsite_record").size();

		screen.findViewById(R.id.submit).performClick();
		TestSupport.tapInDialog("签退");
		// With no customer picked, the sign-off is refused with a required-field toast and the
		// server's count stays the same.
		TestSupport.idleUntil(() -> TestSupport.toast().equals("客户是必填字段"));
		assertEquals(before, TestSupport.server().records("outsite_record").size());

		answerPicker(screen, 0, TestSupport.stored("customer", "id", 102));
		screen.findViewById(R.id.submit).performClick();
		TestSupport.tapInDialog("签退");
		TestSupport.idleUntil(() -> TestSupport.stored("outsite_record", "remark", "报价沟通结束") != null);
		JSONObject v = TestSupport.stored("outsite_record", "remark", "报价沟通结束");
		assertEquals(2, v.getInt("actionKind"));
		assertEquals(102, v.getJSONObject("customer").getLong("id"));
		// No contact was picked, so the stored record has no contact object.
		assertNull(v.optJSONObject("contact"));

		// Lets the closed screen and its toast settle before the visit screen is opened a second
		// time from the main screen.
		TestSupport.settle(600);
		screen = open(main);
		screen.findViewById(R.id.outside_barhistory).performClick();
		ListActivity history = TestSupport.next(ListActivity.class);
		// The history list loads from the server, so the test waits until the new remark appears
		// anywhere in its window.
		TestSupport.idleUntil(() -> TestSupport.findText(history.getWindow().getDecorView(), "报价沟通结束") != null);
		Screenshots.save(history, "outside_record_history");
	}

	@Test
	public void customFieldsOfTheServerAreFilledAndSentWithTheVisit() throws Exception {
		MainActivity main = TestSupport.signIn();
		// 租户为外勤签到配置了自定义字段（model/phone 的 outsite_record 带 OutsiteRecordMCustomSignOn 视图）
		JSONObject def = new JSONObject(Global.getSettingString("WCB_MODULE_outsiteRecord"));
		def.getJSONArray("view").put(new JSONObject("{viewId:'OutsiteRecordMCustomSignOn',title:'签到',fieldset:["
				+ "{name:'visitType',label:'拜访方式',xtype:'selectField',required:true,"
				+ "options:[{value:'1',text:'上门拜访'},{value:'2',text:'电话拜访'}]},"
				+ "{name:'customer.name',label:'客户',xtype:'selectListField',required:true,moduleId:'customer',viewId:'customerSelectList'}]}"));
		Global.setSettingString("WCB_MODULE_outsiteRecord", def.toString());
		TestSupport.placePhone(22.5431, 114.0579, "深圳市福田区深南大道1号");
		OutsideRecordActivity screen = open(main);
		((EditText) screen.findViewById(R.id.et_moment_add_content)).setText("上门洽谈物流合同");

		screen.findViewById(R.id.submit).performClick();
		TestSupport.tapInDialog("签到");
		// visitType is required, so the first submit is refused with its label in the toast.
		TestSupport.idleUntil(() -> TestSupport.toast().equals("拜访方式是必填字段"));

		((ViewGroup) screen.findViewById(R.id.fieldsView)).getChildAt(0).performClick();
		// Row 0 is the custom select field, opened by the click above; answering its editor with
		// value 1 makes the row show that option's text and the record store visitType 1.
		TestSupport.answer(screen, FieldEditActivity.class, new Intent().putExtra("fieldValue", "1"));
		// Row 1 is the custom customer field, answered in the same way as the default customer
		// picker.
		answerPicker(screen, 1, TestSupport.stored("customer", "id", 105));
		assertNotNull(TestSupport.findText(screen.findViewById(R.id.fieldsView), "上门拜访"));
		screen.findViewById(R.id.submit).performClick();
		TestSupport.tapInDialog("签到");
		TestSupport.idleUntil(() -> TestSupport.stored("outsite_record", "remark", "上门洽谈物流合同") != null);
		JSONObject v = TestSupport.stored("outsite_record", "remark", "上门洽谈物流合同");
		assertEquals(1, v.getInt("actionKind"));
		assertEquals("1", v.getString("visitType"));
		assertEquals(105, v.getJSONObject("customer").getLong("id"));
		assertEquals("深圳市福田区深南大道1号", v.getString("location"));
	}

	@Test
	public void aCustomersPhotoOperationOpensItsPhotoList() throws Exception {
		MainActivity main = TestSupport.signIn();
		FormActivity record = TestSupport.openRecord(main, R.id.main_tab_support, "客户", "广州新华贸易公司");
		TestSupport.settle(300);
		// The 拍照 operation on a customer record opens a list with the outsiteRecordPhotoList view,
		// loaded with that customer's photos.
		TestSupport.operate(record, "拍照");
		ListActivity photos = TestSupport.next(ListActivity.class);
		assertEquals("outsiteRecordPhotoList", photos.getIntent().getStringExtra("viewId"));
		TestSupport.idleUntil(() -> TestSupport.findText(photos.getWindow().getDecorView(), "门店外观") != null);
		Screenshots.save(photos, "customer_photos");
	}
}
