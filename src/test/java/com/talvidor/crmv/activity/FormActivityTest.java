package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 16 and 17: view a record with its operations and 360° view; create and edit records. */
@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {

	static int count(String module, String field, Object id) {
		int n = 0;
		for (JSONObject r : new ArrayList<>(RecordUi.server().records(module))) {
			JSONObject ref = r.optJSONObject(field);
			if (ref != null && String.valueOf(id).equals(ref.optString("id"))) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void recordViewShowsFieldsOperationsAndRelatedModules() throws Exception {
		ListActivity list = RecordUi.openTile(TestSupport.signIn(), "客户");
		JSONObject customer = RecordUi.stored("customer", "name", "上海宏达机械有限公司");
		RecordUi.tapRow(list, customer.getString("name"));
		FormActivity form = RecordUi.next(FormActivity.class);
		View root = form.getWindow().getDecorView();
		TestSupport.idleUntil(() -> TestSupport.findText(root, "重要") != null);
		RecordUi.text(root, "客户详情");
		RecordUi.text(root, customer.getString("name"));
		RecordUi.text(root, "正式客户");
		RecordUi.text(root, customer.getString("phone"));
		RecordUi.text(root, "张三");

		View menu = RecordUi.operations(form, R.id.form_toolbar);
		for (String op : new String[] {"编辑", "删除", "跟进", "签到", "签退", "拍照", "转移"}) {
			RecordUi.text(menu, op);
		}

		RecordUi.tapAction(form, R.id.form_toolbar, form.getString(R.string.totalview));
		TotalActivity total = RecordUi.next(TotalActivity.class);
		View tiles = total.getWindow().getDecorView();
		Object id = customer.get("id");
		String contacts = "联系人(" + count("contact", "customer", id) + ")";
		// each tile's count comes in its own answer, in no fixed order
		for (String tile : new String[] {contacts, "跟进记录(" + count("customer_follow", "customer", id) + ")",
				"销售机会(" + count("sale_chance", "customer", id) + ")", "合同(" + count("contract_order", "customer", id) + ")"}) {
			try {
				TestSupport.idleUntil(() -> TestSupport.findText(tiles, tile) != null);
			} catch (AssertionError e) {
				RecordUi.text(tiles, tile);
			}
		}

		RecordUi.tapItem(tiles, contacts);
		ListActivity related = RecordUi.next(ListActivity.class);
		List<String> names = new ArrayList<>();
		for (JSONObject c : ListActivityTest.rows("contact", r -> r.optJSONObject("customer") != null
				&& String.valueOf(id).equals(r.optJSONObject("customer").optString("id")))) {
			names.add(c.getString("name"));
		}
		RecordUi.waitRows(related, names);
		assertEquals("联系人", related.toolbarTitle.getText().toString());
	}

	/** The device's position and its address, as the phone's location service and geocoder give them. */
	static void placeDevice(double lat, double lng, String address) {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE);
		android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
		android.location.Address a = new android.location.Address(java.util.Locale.CHINA);
		a.setAddressLine(0, address);
		a.setLatitude(lat);
		a.setLongitude(lng);
		shadowOf(com.baidu.mapapi.SDKInitializer.getGeocoder()).setFromLocation(java.util.Collections.singletonList(a));
	}

	/** Picks a day on the date field's wheel popup. */
	static void pickDate(FormActivity form, String field, int y, int m, int d) {
		RecordUi.tapField(form, field);
		View popup = RecordUi.popup();
		List<android.widget.NumberPicker> wheels = new ArrayList<>();
		collect(popup, android.widget.NumberPicker.class, wheels);
		wheels.get(0).setValue(y);
		wheels.get(1).setValue(m);
		wheels.get(2).setValue(d);
		RecordUi.text(popup, "确定").performClick();
	}

	static <T extends View> void collect(View root, Class<T> type, List<T> out) {
		if (type.isInstance(root)) {
			out.add(type.cast(root));
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				collect(((android.view.ViewGroup) root).getChildAt(i), type, out);
			}
		}
	}

	/** Draws a stroke on a signature pad. */
	static void sign(View pad) {
		long t = android.os.SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
		for (int i = 1; i <= 10; i++) {
			pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, 20 + 15 * i, 20 + 8 * i, 0));
		}
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, 170, 100, 0));
	}

	/** A small picture file, as the gallery or the camera leaves one. */
	static java.io.File picture(java.io.File file) throws java.io.IOException {
		file.getParentFile().mkdirs();
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		bmp.eraseColor(android.graphics.Color.BLUE);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	@Test
	public void createContractThroughItsFieldWidgets() throws Exception {
		placeDevice(31.2304, 121.4737, "上海市黄浦区人民大道200号");
		String title = "新建合同" + System.nanoTime() % 100000;
		JSONObject customer = RecordUi.stored("customer", "name", "北京远景科技有限公司");
		ListActivity list = RecordUi.openTile(TestSupport.signIn(), "合同");
		RecordUi.tapOperation(list, R.id.list_toolbar, "新增");
		FormActivity form = RecordUi.next(FormActivity.class);
		TestSupport.idleUntil(() -> "上海市黄浦区人民大道200号".equals(
				((android.widget.TextView) form.getfield().get("location").findViewById(R.id.field_value)).getText().toString()));

		RecordUi.typeInto(form, "title", title);
		RecordUi.typeInto(form, "price", "44000");
		RecordUi.typeInto(form, "num", "2");
		// the tax waits for the server's 税率 coefficient
		android.widget.TextView tax = form.getfield().get("tax").findViewById(R.id.field_value);
		TestSupport.idleUntil(() -> tax.getText().length() > 0);
		pickDate(form, "signDate", 2026, 5, 20);
		ListBatchTest.choose(form, "paidState", "部分回款");
		RecordUi.typeInto(form, "remark", "分两期付款");

		RecordUi.tapField(form, "customer.name");
		SelectListActivity customers = RecordUi.next(SelectListActivity.class);
		RecordUi.tapRow(customers, customer.getString("name"));
		RecordUi.returnResult(form, customers);

		RecordUi.tapField(form, "dept.name");
		TreeSelectListActivity depts = RecordUi.next(TreeSelectListActivity.class);
		View tree = depts.getWindow().getDecorView();
		TestSupport.idleUntil(() -> TestSupport.findText(tree, "总部") != null);
		View top = (View) RecordUi.text(tree, "总部").getParent();
		((android.view.ViewGroup) top).getChildAt(0).performClick();
		TestSupport.idleUntil(() -> TestSupport.findText(tree, "销售部") != null);
		RecordUi.tapItem(tree, "销售部");
		RecordUi.returnResult(form, depts);

		RecordUi.tapField(form, "payTypes");
		MultiListActivity payTypes = RecordUi.next(MultiListActivity.class);
		RecordUi.tapItem(payTypes.getWindow().getDecorView(), "银行转账");
		RecordUi.tapItem(payTypes.getWindow().getDecorView(), "现金");
		payTypes.findViewById(R.id.multiplebt).performClick();
		RecordUi.returnResult(form, payTypes);

		RecordUi.tapField(form, "participants.name");
		SelectListActivity people = RecordUi.next(SelectListActivity.class);
		RecordUi.tapRow(people, "张三");
		RecordUi.tapRow(people, "李四");
		people.okBtn.performClick();
		RecordUi.returnResult(form, people);

		RecordUi.tapField(form, "customerSign");
		SignatureActivity pad = RecordUi.next(SignatureActivity.class);
		sign(pad.findViewById(R.id.signature_pad));
		pad.findViewById(R.id.save_button).performClick();
		RecordUi.returnResult(form, pad);

		RecordUi.RecyclerTap.plus(form.getfield().get("photos").findViewById(R.id.field_value));
		Intent pick = shadowOf(form).getNextStartedActivity();
		java.io.File photo = picture(new java.io.File(form.getExternalCacheDir(), "contract.jpg"));
		shadowOf(form).receiveResult(pick, android.app.Activity.RESULT_OK, cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity
				.newIntent(form, null, 9, new ArrayList<>(java.util.Collections.singletonList(photo.getAbsolutePath())), false));

		form.getfield().get("details").findViewById(R.id.detail_add).performClick();
		FormActivity line = RecordUi.next(FormActivity.class);
		RecordUi.typeInto(line, "productName", "工业机器人");
		RecordUi.typeInto(line, "num", "2");
		RecordUi.typeInto(line, "price", "44000");
		line.findViewById(R.id.okbtn).performClick();
		RecordUi.returnResult(form, line);

		form.findViewById(R.id.okbtn).performClick();
		TestSupport.tapInDialog("确定");
		TestSupport.idleUntil(form::isFinishing);
		RecordUi.back(list, form);

		JSONObject saved = RecordUi.stored("contract_order", "title", title);
		assertEquals(customer.get("id").toString(), saved.getJSONObject("customer").get("id").toString());
		assertEquals(88000.0, saved.getDouble("money"), 0.001);
		assertEquals(11440.0, saved.getDouble("tax"), 0.001);
		assertTrue(saved.getString("signDate").startsWith("2026-05-20"));
		assertEquals(2, saved.getInt("paidState"));
		assertEquals("分两期付款", saved.getString("remark"));
		assertEquals("销售部", saved.getJSONObject("dept").getString("name"));
		assertEquals("1,3", saved.getString("payTypes"));
		assertEquals(2, saved.getJSONArray("participants").length());
		assertEquals("上海市黄浦区人民大道200号", saved.getString("location"));
		assertEquals(31.2304, saved.getDouble("latitude"), 0.0001);
		assertEquals(1, saved.getJSONArray("customerSign").length());
		assertEquals("contract.jpg", saved.getJSONArray("photos").getJSONObject(0).getString("orgName"));
		List<JSONObject> lines = ListActivityTest.rows("contract_order_detail", r -> saved.opt("id").toString().equals(r.optString("object_id")));
		assertEquals(1, lines.size());
		assertEquals("工业机器人", lines.get(0).getString("productName"));
		assertEquals(2.0, lines.get(0).getDouble("num"), 0.001);
		assertEquals(88000.0, lines.get(0).getDouble("money"), 0.001);
		RecordUi.waitRows(list, ListActivityTest.expected("contract_order", "title", r -> true, 10));
		assertEquals(title, RecordUi.rowTitles(list).get(0));
	}

	@Test
	public void editContractMovesItsPlaceAndChangesALine() throws Exception {
		placeDevice(31.2304, 121.4737, "上海市徐汇区漕溪北路88号");
		JSONObject contract = RecordUi.stored("contract_order", "title", "宏达机械设备合同");
		ListActivity list = RecordUi.openTile(TestSupport.signIn(), "合同");
		RecordUi.tapRow(list, contract.getString("title"));
		FormActivity view = RecordUi.next(FormActivity.class);
		RecordUi.tapOperation(view, R.id.form_toolbar, "编辑");
		FormActivity edit = RecordUi.next(FormActivity.class);
		View details = edit.getfield().get("details");
		TestSupport.idleUntil(() -> TestSupport.findText(details, "产品：数控机床") != null);

		RecordUi.typeInto(edit, "money", "52000");
		ListBatchTest.choose(edit, "paidState", "已回款");

		edit.getfield().get("location").findViewById(R.id.locationfield_icon).performClick();
		MapActivity map = RecordUi.next(MapActivity.class);
		((com.baidu.mapapi.map.MapView) map.findViewById(R.id.map_mapview)).getMap().getOnMapClickListener()
				.onMapClick(new com.baidu.mapapi.model.LatLng(31.1920, 121.4370));
		TestSupport.idleUntil(() -> "上海市徐汇区漕溪北路88号".equals(
				((android.widget.TextView) map.findViewById(R.id.map_searchtext)).getText().toString()));
		map.onBackPressed();
		TestSupport.tapInDialog("是");
		RecordUi.returnResult(edit, map);

		View item = TestSupport.findText(details, "产品：数控机床");
		while (!(item instanceof com.talvidor.crmv.widget.DetailItem)) {
			item = (View) item.getParent();
		}
		item.performClick();
		FormActivity line = RecordUi.next(FormActivity.class);
		RecordUi.typeInto(line, "num", "3");
		line.findViewById(R.id.okbtn).performClick();
		RecordUi.returnResult(edit, line);

		edit.findViewById(R.id.okbtn).performClick();
		TestSupport.tapInDialog("确定");
		TestSupport.idleUntil(edit::isFinishing);
		assertEquals(52000.0, contract.getDouble("money"), 0.001);
		assertEquals(3, contract.getInt("paidState"));
		assertEquals("上海市徐汇区漕溪北路88号", contract.getString("location"));
		assertEquals(31.1920, contract.getDouble("latitude"), 0.0001);
		assertEquals(121.4370, contract.getDouble("longtitude"), 0.0001);
		List<JSONObject> lines = ListActivityTest.rows("contract_order_detail", r -> contract.opt("id").toString().equals(r.optString("object_id")));
		assertEquals(1, lines.size());
		assertEquals(3.0, lines.get(0).getDouble("num"), 0.001);
	}

	@Test
	public void storedLineMissingARequiredValueRefusesTheEdit() throws Exception {
		JSONObject contract = RecordUi.add("contract_order", new JSONObject().put("title", "旧明细合同" + System.nanoTime() % 100000)
				.put("customer", new JSONObject().put("id", 101).put("name", "上海宏达机械有限公司")).put("money", 1000.0));
		RecordOps.addRecord("contract_order_detail", "{productName:'旧备件',object_id:" + contract.get("id") + "}");
		ListActivity list = RecordUi.openTile(TestSupport.signIn(), "合同");
		RecordUi.tapRow(list, contract.getString("title"));
		FormActivity view = RecordUi.next(FormActivity.class);
		RecordUi.tapOperation(view, R.id.form_toolbar, "编辑");
		FormActivity edit = RecordUi.next(FormActivity.class);
		TestSupport.idleUntil(() -> TestSupport.findText(edit.getfield().get("details"), "产品：旧备件") != null);
		edit.findViewById(R.id.okbtn).performClick();
		// the line has no 数量: the server's check of the lines refuses it
		TestSupport.idleUntil(() -> "合同明细未通过验证,第0,项必填、唯一验证未通过！".equals(TestSupport.toast()));
		assertTrue(!edit.isFinishing());
	}

	@Test
	public void requiredAndUniqueFieldsRefuseTheContract() throws Exception {
		ListActivity list = RecordUi.openTile(TestSupport.signIn(), "合同");
		int before = RecordUi.server().records("contract_order").size();
		RecordUi.tapOperation(list, R.id.list_toolbar, "新增");
		FormActivity form = RecordUi.next(FormActivity.class);
		form.findViewById(R.id.okbtn).performClick();
		TestSupport.idleUntil(() -> "合同名称不能为空".equals(TestSupport.toast()));

		RecordUi.typeInto(form, "title", "宏达机械设备合同");
		form.findViewById(R.id.okbtn).performClick();
		TestSupport.idleUntil(() -> "合同名称已存在".equals(TestSupport.toast()));

		RecordUi.typeInto(form, "title", "另一份合同" + System.nanoTime() % 100000);
		form.findViewById(R.id.okbtn).performClick();
		TestSupport.idleUntil(() -> "客户不能为空".equals(TestSupport.toast()));
		assertEquals(before, RecordUi.server().records("contract_order").size());
		assertTrue(!form.isFinishing());
	}
}
