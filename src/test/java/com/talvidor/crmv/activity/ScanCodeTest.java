/*
 * Feeds scan results to the app by answering the capture screen with a result extra. Scans start
 * from the scan tiles on two main tabs, from a list's scan operation, and from a barcode field on
 * a new device form. Each test then checks which list module opened, what it shows, which toast
 * came up, or what value the field saved.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.google.zxing.activity.CaptureActivity;
import com.talvidor.crmv.R;
import com.talvidor.crmv.Screenshots;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.widget.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A scanned code from the scan tiles, a list's scan menu and a barcode field. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanCodeTest {

	private static Intent scanned(String code) {
		// The code goes back under the result extra, as the capture screen's answer.
		return new Intent().putExtra("result", code);
	}

	private static boolean shows(ListActivity list, String text) {
		// True when any view in the list's window shows the text.
		return TestSupport.findText(list.getWindow().getDecorView(), text) != null;
	}

	@Test
	public void scanTileOpensTheTaskOfTheDevice() throws Exception {
		MainActivity main = TestSupport.signIn();
		TestSupport.tapTile(main, R.id.main_tab_support, "扫一扫");
		// On the support tab a device code opens the repair-task list for that device.
		TestSupport.answer(main, CaptureActivity.class, scanned("DEV-0001"));
		ListActivity list = TestSupport.next(ListActivity.class);
		assertEquals("repairTask", list.getIntent().getStringExtra("module"));
		TestSupport.idleUntil(() -> shows(list, "宏达机械数控机床维修"));
		Screenshots.save(list, "scan_repair_tasks");
	}

	@Test
	public void workTabScanFallsBackToMaintainTaskThenDeviceThenNone() throws Exception {
		MainActivity main = TestSupport.signIn();
		TestSupport.tapTile(main, R.id.main_tab_work, "扫一扫");
		TestSupport.answer(main, CaptureActivity.class, scanned("DEV-0002"));
		ListActivity maintain = TestSupport.next(ListActivity.class);
		// On the work tab DEV-0002 has a maintenance task, so the maintainTask list opens, showing
		// that device's task and not another device's.
		assertEquals("maintainTask", maintain.getIntent().getStringExtra("module"));
		TestSupport.idleUntil(() -> shows(maintain, "星辰电子空压机季度保养"));
		assertNull(TestSupport.findText(maintain.getWindow().getDecorView(), "宏达机械机床年度保养"));

		// Waits between scans so the previous list and toast have settled before the tile is
		// tapped again.
		TestSupport.settle(600);
		TestSupport.tapTile(main, R.id.main_tab_work, "扫一扫");
		TestSupport.answer(main, CaptureActivity.class, scanned("DEV-0003"));
		ListActivity devices = TestSupport.next(ListActivity.class);
		// For DEV-0003 the scan opens the device archive list instead.
		assertEquals("deviceArchive", devices.getIntent().getStringExtra("module"));
		TestSupport.idleUntil(() -> shows(devices, "SB-2024-003"));

		TestSupport.settle(600);
		TestSupport.tapTile(main, R.id.main_tab_work, "扫一扫");
		TestSupport.answer(main, CaptureActivity.class, scanned("DEV-9999"));
		// A code with neither a task nor a device gives a no-data toast instead of a list.
		TestSupport.idleUntil(() -> TestSupport.toast().equals("暂无数据"));
	}

	@Test
	public void listScanShowsTheScannedDeviceOrSaysItDoesNotExist() throws Exception {
		MainActivity main = TestSupport.signIn();
		TestSupport.tapTile(main, R.id.main_tab_support, "设备档案");
		ListActivity list = TestSupport.next(ListActivity.class);
		TestSupport.idleUntil(() -> shows(list, "SB-2023-001"));

		TestSupport.operate(list, "扫一扫");
		TestSupport.answer(list, CaptureActivity.class, scanned("DEV-0002"));
		// A scan on the list narrows it to the scanned device: the first device goes away and the
		// second stays.
		TestSupport.idleUntil(() -> !shows(list, "SB-2023-001"));
		assertNotNull(TestSupport.findText(list.getWindow().getDecorView(), "SB-2023-002"));

		TestSupport.operate(list, "扫一扫");
		TestSupport.answer(list, CaptureActivity.class, scanned("NO-SUCH"));
		// An unknown code leaves the list with a toast saying the device does not exist.
		TestSupport.idleUntil(() -> TestSupport.toast().equals("设备不存在"));
	}

	@Test
	public void barcodeFieldTakesTheScannedCode() throws Exception {
		MainActivity main = TestSupport.signIn();
		TestSupport.tapTile(main, R.id.main_tab_support, "设备档案");
		ListActivity list = TestSupport.next(ListActivity.class);
		TestSupport.operate(list, "新增");
		FormActivity form = TestSupport.next(FormActivity.class);

		// deviceNo is set first, so the saved record can be found by it.
		form.fieldset.fields.get("deviceNo").setValue("SB-SCAN-01");
		form.fieldset.fields.get("encyDeviceNo").performClick();
		// Tapping the field offers a dialog; its scan choice opens the capture screen answered on
		// the next line.
		TestSupport.tapInDialog("扫描条码");
		TestSupport.answer(form, CaptureActivity.class, scanned("DEV-0100"));
		// The field's text view already holds the scanned code before saving.
		assertEquals("DEV-0100", String.valueOf(((TextField) form.fieldset.fields.get("encyDeviceNo")).getValueField().getText()));

		TestSupport.save(form);
		TestSupport.idleUntil(() -> TestSupport.stored("device_archive", "deviceNo", "SB-SCAN-01") != null);
		assertEquals("DEV-0100", TestSupport.stored("device_archive", "deviceNo", "SB-SCAN-01").getString("encyDeviceNo"));
	}
}
