/*
 * Robolectric tests of FormActivity driven through the app's own screens. They view a customer
 * with its operations and related-module tiles, and create a contract by working each kind of
 * field widget. They also edit stored contracts and check that validation refuses bad input.
 * Screens are reached through TestSupport by sign-in, tiles and rows, and sub-screen results are
 * handed back with giveBack before the fake server's records are compared. The static helpers
 * prepare input, and openToEdit is shared by the edit tests.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.talvidor.crmv.R;
import com.talvidor.crmv.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;

import com.xinlan.imageeditlibrary.editimage.EditImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Viewing a record with its operations and 360° view; creating and editing records through their forms. */
@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {

	/** The stored records of a module whose reference field points at the record with this id. */
	static List<JSONObject> referring(String module, String field, Object id) {
		// Filters on the nested reference's id compared as text, so a numeric id and its string
		// form match alike. Records whose field is missing or not an object are skipped.
		return TestSupport.records(module, r -> r.optJSONObject(field) != null
				&& String.valueOf(id).equals(r.optJSONObject(field).optString("id")));
	}

	@Test
	public void recordViewShowsFieldsOperationsAndRelatedModules() throws Exception {
		TestSupport.tapTile(TestSupport.signIn(), R.id.main_tab_work, "客户");
		ListActivity list = TestSupport.next(ListActivity.class);
		JSONObject customer = TestSupport.stored("customer", "name", "上海宏达机械有限公司");
		TestSupport.tapRow(list.mListView, customer.getString("name"));
		FormActivity form = TestSupport.next(FormActivity.class);
		View root = form.getWindow().getDecorView();
		// Waits for 重要 to appear before checking the other field texts.
		TestSupport.idleUntil(() -> TestSupport.findText(root, "重要") != null);
		TestSupport.text(root, "客户详情");
		TestSupport.text(root, customer.getString("name"));
		TestSupport.text(root, "正式客户");
		TestSupport.text(root, customer.getString("phone"));
		TestSupport.text(root, "张三");

		// containsAll tolerates extra operations and any order.
		assertTrue(TestSupport.operations(form).containsAll(Arrays.asList("编辑", "删除", "跟进", "签到", "签退", "拍照", "转移")));

		TestSupport.tapToolbar(form, form.getString(R.string.totalview));
		TotalActivity total = TestSupport.next(TotalActivity.class);
		View tiles = total.getWindow().getDecorView();
		Object id = customer.get("id");
		// The expected counts come from the stored data through referring, so the tile labels
		// follow whatever the server holds.
		String contacts = "联系人(" + referring("contact", "customer", id).size() + ")";
		// each tile's count comes in its own answer, in no fixed order
		for (String tile : new String[] {contacts, "跟进记录(" + referring("customer_follow", "customer", id).size() + ")",
				"销售机会(" + referring("sale_chance", "customer", id).size() + ")",
				"合同(" + referring("contract_order", "customer", id).size() + ")"}) {
			// The test waits for each tile on its own, so the tiles may fill in any order.
			TestSupport.idleUntil(() -> TestSupport.findText(tiles, tile) != null);
		}

		TestSupport.tapItem(tiles, contacts);
		ListActivity related = TestSupport.next(ListActivity.class);
		List<String> names = new ArrayList<>();
		for (JSONObject c : referring("contact", "customer", id)) {
			names.add(c.getString("name"));
		}
		// Waits until the related list shows exactly the names of the customer's contacts.
		TestSupport.waitRows(related, names);
		assertEquals("联系人", related.toolbarTitle.getText().toString());
	}

	/** Picks a day on the date field's wheel popup. */
	static void pickDate(FormActivity form, String field, int y, int m, int d) {
		// Takes the popup's first three NumberPickers as year, month and day in that order. The
		// month is passed as written, so 5 gives the stored date 2026-05-20 that a later check
		// expects.
		TestSupport.tapField(form, field);
		View popup = TestSupport.popup().getContentView();
		List<android.widget.NumberPicker> wheels = TestSupport.views(popup, android.widget.NumberPicker.class);
		wheels.get(0).setValue(y);
		wheels.get(1).setValue(m);
		wheels.get(2).setValue(d);
		TestSupport.text(popup, "确定").performClick();
	}

	/** Draws a stroke on a signature pad. */
	static void sign(View pad) {
		long t = android.os.SystemClock.uptimeMillis();
		// One down, ten moves and one up all share the same downTime. The moves step 15 px right
		// and 8 px down every 20 ms, from (20,20) to (170,100) at the tenth move; the up event
		// repeats that point at 300 ms.
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
		for (int i = 1; i <= 10; i++) {
			pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, 20 + 15 * i, 20 + 8 * i, 0));
		}
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, 170, 100, 0));
	}

	/** Taps a nine-photo grid's "+" cell (the last one). */
	static void plus(View grid) {
		// Settles before the tap so the grid has laid out its cells, and again after so the
		// click's work runs.
		TestSupport.settle(50);
		android.view.ViewGroup cells = (android.view.ViewGroup) grid;
		assertTrue("photo grid not laid out", cells.getChildCount() > 0);
		cells.getChildAt(cells.getChildCount() - 1).performClick();
		TestSupport.settle(50);
	}

	/** A small picture file, as the gallery or the camera leaves one. */
	static java.io.File picture(java.io.File file) throws java.io.IOException {
		// Creates any missing parent directories, then writes an 8x8 blue JPEG at quality 90. The
		// file name later shows up as the photo's orgName.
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
		// Fixes the phone's position, so the new form's location field fills with this address,
		// which is also checked as stored.
		TestSupport.placePhone(31.2304, 121.4737, "上海市黄浦区人民大道200号");
		// The suffix is at most five digits, which keeps this title apart from stored ones, since
		// contract titles must be unique.
		String title = "新建合同" + System.nanoTime() % 100000;
		JSONObject customer = TestSupport.stored("customer", "name", "北京远景科技有限公司");
		TestSupport.tapTile(TestSupport.signIn(), R.id.main_tab_work, "合同");
		ListActivity list = TestSupport.next(ListActivity.class);
		TestSupport.operate(list, "新增");
		FormActivity form = TestSupport.next(FormActivity.class);
		// The location field of a new form fills asynchronously, so the test waits for the address
		// text.
		TestSupport.idleUntil(() -> "上海市黄浦区人民大道200号".equals(
				((android.widget.TextView) form.getfield().get("location").findViewById(R.id.field_value)).getText().toString()));

		TestSupport.type(form, "title", title);
		TestSupport.type(form, "price", "44000");
		TestSupport.type(form, "num", "2");
		// the tax waits for the server's 税率 coefficient
		android.widget.TextView tax = form.getfield().get("tax").findViewById(R.id.field_value);
		// Waits until some tax value shows; the saved tax is checked later as 11440.
		TestSupport.idleUntil(() -> tax.getText().length() > 0);
		pickDate(form, "signDate", 2026, 5, 20);
		TestSupport.choose(form, "paidState", "部分回款");
		TestSupport.type(form, "remark", "分两期付款");

		TestSupport.tapField(form, "customer.name");
		TestSupport.pick(form, customer.getString("name"));

		TestSupport.tapField(form, "dept.name");
		TreeSelectListActivity depts = TestSupport.next(TreeSelectListActivity.class);
		View tree = depts.getWindow().getDecorView();
		TestSupport.idleUntil(() -> TestSupport.findText(tree, "总部") != null);
		// The 总部 row's first child is tapped to expand it, which reveals 销售部 beneath it.
		View top = (View) TestSupport.text(tree, "总部").getParent();
		((android.view.ViewGroup) top).getChildAt(0).performClick();
		TestSupport.idleUntil(() -> TestSupport.findText(tree, "销售部") != null);
		TestSupport.tapItem(tree, "销售部");
		TestSupport.giveBack(form, depts);

		TestSupport.tapField(form, "payTypes");
		MultiListActivity payTypes = TestSupport.next(MultiListActivity.class);
		TestSupport.tapItem(payTypes.getWindow().getDecorView(), "银行转账");
		TestSupport.tapItem(payTypes.getWindow().getDecorView(), "现金");
		// multiplebt confirms the multi-select; the two choices are saved as the codes 1,3.
		payTypes.findViewById(R.id.multiplebt).performClick();
		TestSupport.giveBack(form, payTypes);

		TestSupport.tapField(form, "participants.name");
		SelectListActivity people = TestSupport.next(SelectListActivity.class);
		TestSupport.tapRow(people.mListView, "张三");
		TestSupport.tapRow(people.mListView, "李四");
		// okBtn confirms both picked people, who are saved as a two-element participants array.
		people.okBtn.performClick();
		TestSupport.giveBack(form, people);

		TestSupport.tapField(form, "customerSign");
		SignatureActivity pad = TestSupport.next(SignatureActivity.class);
		sign(pad.findViewById(R.id.signature_pad));
		pad.findViewById(R.id.save_button).performClick();
		TestSupport.giveBack(form, pad);

		java.io.File photo = picture(new java.io.File(form.getExternalCacheDir(), "contract.jpg"));
		plus(form.getfield().get("photos").findViewById(R.id.field_value));
		// The picker's answer lists the file's path as its one selected photo, as if it had been
		// chosen in the gallery.
		TestSupport.answer(form, BGAPhotoPickerActivity.class,
				BGAPhotoPickerActivity.newIntent(form, null, 9, new ArrayList<>(Collections.singletonList(photo.getAbsolutePath())), false));

		// detail_add opens a nested FormActivity for a single line, whose OK hands the line back
		// to the contract form through giveBack.
		form.getfield().get("details").findViewById(R.id.detail_add).performClick();
		FormActivity line = TestSupport.next(FormActivity.class);
		TestSupport.type(line, "productName", "工业机器人");
		TestSupport.type(line, "num", "2");
		TestSupport.type(line, "price", "44000");
		line.findViewById(R.id.okbtn).performClick();
		TestSupport.giveBack(form, line);

		TestSupport.save(form);
		// Saving finishes the form; back then returns to the list, whose rows are checked last.
		TestSupport.idleUntil(form::isFinishing);
		TestSupport.back(list, form);

		JSONObject saved = TestSupport.stored("contract_order", "title", title);
		assertEquals(customer.get("id").toString(), saved.getJSONObject("customer").get("id").toString());
		// money is price times num, 44000 × 2 = 88000, and tax is 11440, which is 0.13 of that
		// amount.
		assertEquals(88000.0, saved.getDouble("money"), 0.001);
		assertEquals(11440.0, saved.getDouble("tax"), 0.001);
		assertTrue(saved.getString("signDate").startsWith("2026-05-20"));
		assertEquals(2, saved.getInt("paidState"));
		assertEquals("分两期付款", saved.getString("remark"));
		assertEquals("销售部", saved.getJSONObject("dept").getString("name"));
		// 银行转账 and 现金 are stored as the codes 1 and 3, joined by a comma.
		assertEquals("1,3", saved.getString("payTypes"));
		assertEquals(2, saved.getJSONArray("participants").length());
		assertEquals("上海市黄浦区人民大道200号", saved.getString("location"));
		assertEquals(31.2304, saved.getDouble("latitude"), 0.0001);
		// The signature is stored as a one-element array.
		assertEquals(1, saved.getJSONArray("customerSign").length());
		assertEquals("contract.jpg", saved.getJSONArray("photos").getJSONObject(0).getString("orgName"));
		// Lines link to their contract by its id in object_id, compared as text.
		List<JSONObject> lines = TestSupport.records("contract_order_detail", r -> saved.opt("id").toString().equals(r.optString("object_id")));
		assertEquals(1, lines.size());
		assertEquals("工业机器人", lines.get(0).getString("productName"));
		assertEquals(2.0, lines.get(0).getDouble("num"), 0.001);
		// The line's money is derived the same way: 2 × 44000 = 88000.
		assertEquals(88000.0, lines.get(0).getDouble("money"), 0.001);
		TestSupport.waitRows(list, ListActivityTest.expected("contract_order", "title", r -> true, 10));
		// The new contract shows first in the refreshed list.
		assertEquals(title, TestSupport.titles(list.mListView, "title").get(0));
	}

	@Test
	public void editContractMovesItsPlaceAndChangesALine() throws Exception {
		// The placed address is what the map tap below shows; the contract is then expected to
		// take the tapped point's coordinates along with it.
		TestSupport.placePhone(31.2304, 121.4737, "上海市徐汇区漕溪北路88号");
		JSONObject contract = TestSupport.stored("contract_order", "title", "宏达机械设备合同");
		FormActivity edit = openToEdit(contract.getString("title"));
		View details = edit.getfield().get("details");
		// The detail lines load after the form opens, so the test waits for the stored line's
		// text.
		TestSupport.idleUntil(() -> TestSupport.findText(details, "产品：数控机床") != null);

		TestSupport.type(edit, "money", "52000");
		TestSupport.choose(edit, "paidState", "已回款");

		edit.getfield().get("location").findViewById(R.id.locationfield_icon).performClick();
		MapActivity map = TestSupport.next(MapActivity.class);
		((com.baidu.mapapi.map.MapView) map.findViewById(R.id.map_mapview)).getMap().getOnMapClickListener()
				.onMapClick(new com.baidu.mapapi.model.LatLng(31.1920, 121.4370));
		// After the map tap, the search text shows the placed address.
		TestSupport.idleUntil(() -> "上海市徐汇区漕溪北路88号".equals(
				((android.widget.TextView) map.findViewById(R.id.map_searchtext)).getText().toString()));
		map.onBackPressed();
		// Leaving the map raises a dialog, and answering 是 carries the place back to the edit
		// form.
		TestSupport.tapInDialog("是");
		TestSupport.giveBack(edit, map);

		View item = TestSupport.findText(details, "产品：数控机床");
		// Climbs from the text view up to the enclosing DetailItem, the view that handles the
		// click.
		while (!(item instanceof com.talvidor.crmv.widget.DetailItem)) {
			item = (View) item.getParent();
		}
		item.performClick();
		FormActivity line = TestSupport.next(FormActivity.class);
		TestSupport.type(line, "num", "3");
		line.findViewById(R.id.okbtn).performClick();
		TestSupport.giveBack(edit, line);

		TestSupport.save(edit);
		TestSupport.idleUntil(edit::isFinishing);
		assertEquals(52000.0, contract.getDouble("money"), 0.001);
		// 已回款 is stored as paidState 3.
		assertEquals(3, contract.getInt("paidState"));
		assertEquals("上海市徐汇区漕溪北路88号", contract.getString("location"));
		assertEquals(31.1920, contract.getDouble("latitude"), 0.0001);
		assertEquals(121.4370, contract.getDouble("longtitude"), 0.0001);
		List<JSONObject> lines = TestSupport.records("contract_order_detail", r -> contract.opt("id").toString().equals(r.optString("object_id")));
		// Still one line: the edit changed the line in place rather than adding another.
		assertEquals(1, lines.size());
		assertEquals(3.0, lines.get(0).getDouble("num"), 0.001);
	}

	@Test
	public void contractWithoutAPlaceStaysWithoutOneWhenTheMapIsLeftUntapped() throws Exception {
		// Added with no location or coordinates at all.
		JSONObject contract = TestSupport.addRecord("contract_order", "{title:'无地点合同" + System.nanoTime() % 100000
				+ "',customer:{id:101,name:'上海宏达机械有限公司'},money:1000}");
		FormActivity edit = openToEdit(contract.getString("title"));
		View location = edit.getfield().get("location");
		location.findViewById(R.id.locationfield_icon).performClick();
		MapActivity map = TestSupport.next(MapActivity.class);
		map.onBackPressed();
		TestSupport.tapInDialog("是");
		TestSupport.giveBack(edit, map);
		// Backing out with 是 after no tap leaves the location text empty.
		assertEquals("", ((android.widget.TextView) location.findViewById(R.id.field_value)).getText().toString());
	}

	@Test
	public void storedLineMissingARequiredValueRefusesTheEdit() throws Exception {
		JSONObject contract = TestSupport.addRecord("contract_order", "{title:'旧明细合同" + System.nanoTime() % 100000
				+ "',customer:{id:101,name:'上海宏达机械有限公司'},money:1000}");
		// The line has a product name but no num.
		TestSupport.addRecord("contract_order_detail", "{productName:'旧备件',object_id:" + contract.get("id") + "}");
		FormActivity edit = openToEdit(contract.getString("title"));
		TestSupport.idleUntil(() -> TestSupport.findText(edit.getfield().get("details"), "产品：旧备件") != null);
		edit.findViewById(R.id.okbtn).performClick();
		// the line has no 数量: the server's check of the lines refuses it
		TestSupport.idleUntil(() -> "合同明细未通过验证,第0,项必填、唯一验证未通过！".equals(TestSupport.toast()));
		// After the refusal the form stays open for correction.
		assertTrue(!edit.isFinishing());
	}

	@Test
	public void backingOutOfThePhotoEditorKeepsTheStoredPhoto() throws Exception {
		JSONObject contract = TestSupport.addRecord("contract_order", "{title:'照片合同" + System.nanoTime() % 100000
				+ "',customer:{id:101,name:'上海宏达机械有限公司'},money:1000,photos:[{id:880001,name:'880001.jpg',orgName:'现场.jpg'}]}");
		FormActivity edit = openToEdit(contract.getString("title"));
		android.view.ViewGroup grid = edit.getfield().get("photos").findViewById(R.id.field_value);
		// More than one child means the stored photo is shown beside the "+" cell.
		TestSupport.idleUntil(() -> grid.getChildCount() > 1);
		grid.getChildAt(0).performClick();
		// Tapping the photo offers 编辑照片, which starts the image editor for a result.
		TestSupport.tapInDialog("编辑照片");
		// the user backs out of the editor: it answers RESULT_CANCELED
		android.content.Intent editor = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(EditImageActivity.class.getName(), editor.getComponent().getClassName());
		shadowOf(edit).receiveResult(editor, android.app.Activity.RESULT_CANCELED, null);
		TestSupport.save(edit);
		TestSupport.idleUntil(edit::isFinishing);
		// After saving, the photos array still holds exactly the stored photo under its id.
		assertEquals(1, contract.getJSONArray("photos").length());
		assertEquals("880001", contract.getJSONArray("photos").getJSONObject(0).getString("id"));
	}

	/** Signs in, opens the contract from the 合同 tile and taps 编辑: the edit form. */
	private static FormActivity openToEdit(String title) {
		// Looks the contract up by title inside the 合同 tile of the work tab.
		FormActivity view = TestSupport.openRecord(TestSupport.signIn(), R.id.main_tab_work, "合同", title);
		TestSupport.operate(view, "编辑");
		return TestSupport.next(FormActivity.class);
	}

	@Test
	public void requiredAndUniqueFieldsRefuseTheContract() throws Exception {
		TestSupport.tapTile(TestSupport.signIn(), R.id.main_tab_work, "合同");
		ListActivity list = TestSupport.next(ListActivity.class);
		// Counted first, so the end can show that no refused attempt created a contract.
		int before = TestSupport.server().records("contract_order").size();
		TestSupport.operate(list, "新增");
		FormActivity form = TestSupport.next(FormActivity.class);
		// With every field empty, the title is the first field reported.
		form.findViewById(R.id.okbtn).performClick();
		TestSupport.idleUntil(() -> "合同名称不能为空".equals(TestSupport.toast()));

		TestSupport.type(form, "title", "宏达机械设备合同");
		form.findViewById(R.id.okbtn).performClick();
		// A title that is already stored is refused, and the test waits for that toast.
		TestSupport.idleUntil(() -> "合同名称已存在".equals(TestSupport.toast()));

		TestSupport.type(form, "title", "另一份合同" + System.nanoTime() % 100000);
		form.findViewById(R.id.okbtn).performClick();
		// With a fresh title, the next missing required field reported is the customer.
		TestSupport.idleUntil(() -> "客户不能为空".equals(TestSupport.toast()));
		assertEquals(before, TestSupport.server().records("contract_order").size());
		assertTrue(!form.isFinishing());
	}
}
