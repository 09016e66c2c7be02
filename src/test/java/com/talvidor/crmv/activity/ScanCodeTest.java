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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import crmstub.CrmServer;

/** Job 23: a scanned code from the scan tiles, a list's scan menu and a barcode field. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanCodeTest {

	private static Intent scanned(String code) {
		return new Intent().putExtra("result", code);
	}

	private static boolean shows(ListActivity list, String text) {
		return TestSupport.findText(list.getWindow().getDecorView(), text) != null;
	}

	@Test
	public void scanTileOpensTheTaskOfTheDevice() throws Exception {
		MainActivity main = TestSupport.signIn();
		MenuTaps.supportTile(main, "scan");
		FieldJobs.answer(main, CaptureActivity.class, scanned("DEV-0001"));
		ListActivity list = TestSupport.next(ListActivity.class);
		assertEquals("repairTask", list.getIntent().getStringExtra("module"));
		TestSupport.idleUntil(() -> shows(list, "宏达机械数控机床维修"));
		Screenshots.save(list, "scan_repair_tasks");
	}

	@Test
	public void workTabScanFallsBackToMaintainTaskThenDeviceThenNone() throws Exception {
		MainActivity main = TestSupport.signIn();
		FieldJobs.tapWorkTile(main, "scan");
		FieldJobs.answer(main, CaptureActivity.class, scanned("DEV-0002"));
		ListActivity maintain = TestSupport.next(ListActivity.class);
		assertEquals("maintainTask", maintain.getIntent().getStringExtra("module"));
		TestSupport.idleUntil(() -> shows(maintain, "星辰电子空压机季度保养"));
		assertNull(TestSupport.findText(maintain.getWindow().getDecorView(), "宏达机械机床年度保养"));

		TestSupport.settle(600);
		FieldJobs.tapWorkTile(main, "scan");
		FieldJobs.answer(main, CaptureActivity.class, scanned("DEV-0003"));
		ListActivity devices = TestSupport.next(ListActivity.class);
		assertEquals("deviceArchive", devices.getIntent().getStringExtra("module"));
		TestSupport.idleUntil(() -> shows(devices, "SB-2024-003"));

		TestSupport.settle(600);
		FieldJobs.tapWorkTile(main, "scan");
		FieldJobs.answer(main, CaptureActivity.class, scanned("DEV-9999"));
		TestSupport.idleUntil(() -> TestSupport.toast().equals("暂无数据"));
	}

	@Test
	public void listScanShowsTheScannedDeviceOrSaysItDoesNotExist() throws Exception {
		MainActivity main = TestSupport.signIn();
		MenuTaps.supportTile(main, "device_archive");
		ListActivity list = TestSupport.next(ListActivity.class);
		TestSupport.idleUntil(() -> shows(list, "SB-2023-001"));

		FieldJobs.tapToolbar(list, "更多");
		FieldJobs.tapPopup("扫一扫");
		FieldJobs.answer(list, CaptureActivity.class, scanned("DEV-0002"));
		TestSupport.idleUntil(() -> !shows(list, "SB-2023-001"));
		assertNotNull(TestSupport.findText(list.getWindow().getDecorView(), "SB-2023-002"));

		FieldJobs.tapToolbar(list, "更多");
		FieldJobs.tapPopup("扫一扫");
		FieldJobs.answer(list, CaptureActivity.class, scanned("NO-SUCH"));
		TestSupport.idleUntil(() -> TestSupport.toast().equals("设备不存在"));
	}

	@Test
	public void barcodeFieldTakesTheScannedCode() throws Exception {
		CrmServer server = TestSupport.server();
		MainActivity main = TestSupport.signIn();
		MenuTaps.supportTile(main, "device_archive");
		ListActivity list = TestSupport.next(ListActivity.class);
		FieldJobs.tapToolbar(list, "更多");
		FieldJobs.tapPopup("新增");
		FormActivity form = TestSupport.next(FormActivity.class);

		form.fieldset.fields.get("deviceNo").setValue("SB-SCAN-01");
		form.fieldset.fields.get("encyDeviceNo").performClick();
		TestSupport.tapInDialog("扫描条码");
		FieldJobs.answer(form, CaptureActivity.class, scanned("DEV-0100"));
		assertEquals("DEV-0100", String.valueOf(((TextField) form.fieldset.fields.get("encyDeviceNo")).getValueField().getText()));

		form.findViewById(R.id.okbtn).performClick();
		TestSupport.tapInDialog("确定");
		TestSupport.idleUntil(() -> {
			for (JSONObject r : server.records("device_archive")) {
				if ("SB-SCAN-01".equals(r.optString("deviceNo"))) {
					return "DEV-0100".equals(r.optString("encyDeviceNo"));
				}
			}
			return false;
		});
	}
}
