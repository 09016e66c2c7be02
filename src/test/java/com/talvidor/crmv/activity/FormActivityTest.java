package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;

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
		TestSupport.idleUntil(() -> TestSupport.findText(tiles, contacts) != null);
		RecordUi.text(tiles, "跟进记录(" + count("customer_follow", "customer", id) + ")");
		RecordUi.text(tiles, "销售机会(" + count("sale_chance", "customer", id) + ")");
		RecordUi.text(tiles, "合同(" + count("contract_order", "customer", id) + ")");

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
}
