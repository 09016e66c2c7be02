/*
 * Feeds vCards to the app as the result of the card-capture activity and follows where each one
 * leads. From the card tile it opens a new customer form. From the customer list it opens a list
 * of similar customers and then a new contact form for the picked one. From a record's operation
 * menu it opens a customer form filled from the card. Saved forms are checked field by field
 * against the record the server stores.
 */
package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.intsig.openapilib.CaptureCardActivity;
import com.talvidor.crmv.R;
import com.talvidor.crmv.Screenshots;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.widget.TextField;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A business card's vCard leads to a similar customer or to a new customer or contact form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardScanTest {

	/** What the card app returns for a card: its vCard under result_vcf. */
	private static Intent card(String company, String name, String mobile, String address) {
		String vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nORG;WORK:" + company + "\r\nTEL;CELL:" + mobile
				+ "\r\nEMAIL;WORK:" + mobile + "@example.com\r\nTITLE:销售经理\r\nADR;WORK:;;" + address + ";;;;\r\nEND:VCARD\r\n";
		return new Intent().putExtra("result_vcf", vcf);
	}

	private static String text(FormActivity form, String field) {
		// Reads a field's displayed text by key. The field must be a TextField or the cast fails.
		return ((TextField) form.fieldset.fields.get(field)).getValueField().getText().toString();
	}

	@Test
	public void cardTileOpensANewCustomerFormFilledFromTheCard() throws Exception {
		MainActivity main = TestSupport.signIn();
		TestSupport.tapTile(main, R.id.main_tab_support, "名片扫描");
		TestSupport.answer(main, CaptureCardActivity.class, card("上海新锐科技有限公司", "孙经理", "13900000011", "上海市徐汇区漕溪北路1号"));
		FormActivity form = TestSupport.next(FormActivity.class);
		// customerMAdd is the form id for adding a customer.
		assertEquals("customerMAdd", form.getViewId());
		assertEquals("上海新锐科技有限公司", text(form, "name"));
		assertEquals("上海市徐汇区漕溪北路1号", text(form, "address"));
		Screenshots.save(form, "card_customer_form");

		TestSupport.save(form);
		TestSupport.idleUntil(() -> TestSupport.stored("customer", "name", "上海新锐科技有限公司") != null);
		JSONObject customer = TestSupport.stored("customer", "name", "上海新锐科技有限公司");
		assertEquals("上海市徐汇区漕溪北路1号", customer.getString("address"));
		assertEquals("13900000011", customer.getString("mobile"));
		assertEquals("13900000011@example.com", customer.getString("email"));
		assertEquals("孙经理", customer.getString("contactName"));
		// The card's FN is stored as contactName and its TITLE as appellAtion.
		assertEquals("销售经理", customer.getString("appellAtion"));
		// the form sends its owner blank: the new customer stays the signed-in user's
		assertEquals(1, TestSupport.owner(customer));
	}

	@Test
	public void cardNameWithASpaceAndEmailWithExtAreStoredUnchanged() throws Exception {
		MainActivity main = TestSupport.signIn();
		TestSupport.tapTile(main, R.id.main_tab_support, "名片扫描");
		// The name has a space and the mobile is grouped with spaces. The stored mobile loses the
		// spaces, while the name and the email keep theirs.
		String vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Anna Lee\r\nORG;WORK:杭州耐特科技有限公司\r\nTEL;CELL:139 0000 0014"
				+ "\r\nEMAIL;WORK:sales@nextech.com\r\nEND:VCARD\r\n";
		TestSupport.answer(main, CaptureCardActivity.class, new Intent().putExtra("result_vcf", vcf));
		FormActivity form = TestSupport.next(FormActivity.class);
		TestSupport.save(form);
		TestSupport.idleUntil(() -> TestSupport.stored("customer", "name", "杭州耐特科技有限公司") != null);
		JSONObject customer = TestSupport.stored("customer", "name", "杭州耐特科技有限公司");
		assertEquals("Anna Lee", customer.getString("contactName"));
		assertEquals("sales@nextech.com", customer.getString("email"));
		assertEquals("13900000014", customer.getString("mobile"));
	}

	@Test
	public void customerListCardWithASimilarCustomerAddsAContactToIt() throws Exception {
		MainActivity main = TestSupport.signIn();
		TestSupport.tapTile(main, R.id.main_tab_support, "客户");
		ListActivity list = TestSupport.next(ListActivity.class);
		TestSupport.operate(list, "扫一扫");
		TestSupport.answer(list, CaptureCardActivity.class, card("宏达机械", "钱工", "13900000012", "上海市浦东新区张江路1号"));

		// A short company name leads to the similar-customers screen rather than straight to a
		// form, and the matching customer row is tapped there.
		SweepActivity similar = TestSupport.next(SweepActivity.class);
		TestSupport.tapRow(similar.mListView, "上海宏达机械有限公司");
		Screenshots.save(similar, "card_similar_customers");
		// The row tap opens a popup, and its add-contact item opens a contact form named from the
		// card.
		TestSupport.text(TestSupport.popup().getContentView(), "新增联系人").performClick();
		FormActivity form = TestSupport.next(FormActivity.class);
		assertEquals("contactMAdd", form.getViewId());
		assertEquals("钱工", text(form, "name"));

		TestSupport.save(form);
		TestSupport.idleUntil(() -> TestSupport.stored("contact", "name", "钱工") != null);
		JSONObject contact = TestSupport.stored("contact", "name", "钱工");
		// The contact is linked to the picked customer, id 101. The card's TEL, EMAIL and TITLE
		// land in mobile1, email1 and appellAtion.
		assertEquals(101, contact.getJSONObject("customer").getLong("id"));
		assertEquals("13900000012", contact.getString("mobile1"));
		assertEquals("13900000012@example.com", contact.getString("email1"));
		assertEquals("销售经理", contact.getString("appellAtion"));
	}

	@Test
	public void recordCamcardOperationReachesTheCardsForm() throws Exception {
		MainActivity main = TestSupport.signIn();
		FormActivity record = TestSupport.openRecord(main, R.id.main_tab_support, "客户", "北京远景科技有限公司");
		TestSupport.settle(300);
		TestSupport.operate(record, "扫名片");
		TestSupport.answer(record, CaptureCardActivity.class, card("苏州新能源有限公司", "郑总", "13900000013", "苏州市工业园区星湖街1号"));
		FormActivity form = TestSupport.next(FormActivity.class);
		assertEquals("customerMAdd", form.getViewId());
		// isCard marks the form as one filled from a card rather than opened blank.
		assertTrue(form.isCard());
		assertEquals("苏州新能源有限公司", text(form, "name"));
	}
}
