package com.jalvenix.activity;

import static com.jalvenix.activity.ProfileJobsTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import testsupport.SignedIn;

/**
 * Job 63: paying for the edition or the CRM module. The price levels are what the company's staff
 * keep on the server; the payment services can't be had, so Alipay and WeChat Pay answer unpaid
 * and the edition stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
	@Rule public SignedIn signedIn = new SignedIn(false);

	/** A price level of the module: a year and two years (the latter shown in red). */
	private void level(String module, String level, String year, String twoYears) {
		JSONArray prices = new JSONArray();
		prices.add(new JSONObject().fluentPut("days", "365").fluentPut("hint", "1年").fluentPut("real_price", year).fluentPut("display_price", year + "0").fluentPut("is_red", "0"));
		prices.add(new JSONObject().fluentPut("days", "730").fluentPut("hint", "2年").fluentPut("real_price", twoYears).fluentPut("display_price", twoYears + "0").fluentPut("is_red", "1"));
		signedIn.server.store("pay_level", new JSONObject().fluentPut("payment_module", module).fluentPut("level", level).fluentPut("price", prices));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The payment screen once its price levels are loaded. */
	private static PaymentActivity payment(Intent intent) {
		PaymentActivity payment = open(PaymentActivity.class, intent);
		SignedIn.runUntil(() -> payment.findViewById(R.id.payment_root).getVisibility() == View.VISIBLE);
		return payment;
	}

	/** Picks the duration in the time dialog. */
	private static void chooseTime(PaymentActivity payment, int option) {
		payment.findViewById(R.id.choose_time_root).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.choose_time_root)).getChildAt(option).performClick();
	}

	@Test
	public void job63LapsedEditionIsOrderedAndStaysUnpaidWhenAlipayAndWechatAnswerUnpaid() {
		signedIn.register();
		String yesterday = LocalDate.now().minusDays(1).toString();
		signedIn.company.put("payed_time", yesterday);
		signedIn.company.getJSONObject("module_crm").put("payed_time", yesterday);
		signedIn.signIn();
		level("", "6-20", "1000", "1800");
		level("crm", "6-20", "500", "900");

		// The appraisal tile is gated; the manager goes on to pay.
		GroupsBaseActivity top = Robolectric.buildActivity(SmartCoverActivity.class).get();
		ApplicationConfigItem tile = new ApplicationConfigItem();
		tile.setName("执行力");
		GroupDataService.getInstance().onAppItemClick(top, tile);
		open(UserExecutionActivity.class, shadowOf(top).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PaymentActivity payment = payment(SignedIn.nextStarted());
		assertEquals("专业版续费", text(payment, R.id.groups_titlebar_left_text));
		((EditText) payment.findViewById(R.id.payment_number_edit)).setText("8");
		assertEquals("6-20人", text(payment, R.id.choose_people_text));
		assertEquals("1800元", text(payment, R.id.pay_text));
		chooseTime(payment, 0);
		assertEquals("1年", text(payment, R.id.choose_time_text));
		assertEquals("1000元", text(payment, R.id.pay_text));
		payment.findViewById(R.id.confirm_pay_btn).performClick();

		Intent choosing = SignedIn.nextStarted();
		JSONObject order = signedIn.server.records("pay_order").get(0);
		assertEquals("6-20|365|1000", order.getString("level") + "|" + order.getString("days") + "|" + order.getJSONObject("data").getString("pay_amount"));
		assertEquals(order.getString("order_no"), choosing.getStringExtra("INTENT_PAYMENT_ORDER_KEY"));
		assertEquals("1000", choosing.getStringExtra("INTENT_PAYMENT_PRICE_KEY"));
		ChoosePaymentActivity choose = open(ChoosePaymentActivity.class, choosing);
		choose.findViewById(R.id.payment_alipay).performClick();
		SignedIn.runUntil(() -> "支付宝支付不可用，未支付".equals(ShadowToast.getTextOfLatestToast()));
		choose.findViewById(R.id.payment_wechat).performClick();
		SignedIn.runUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(choose.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(choose).getResultCode());

		// Still unpaid: the organization's page says so after signing in again.
		signedIn.signIn();
		assertFalse(GroupsHelper.isProfessionalValid());
		OrganizationManageActivity manage = Robolectric.buildActivity(OrganizationManageActivity.class).setup().get();
		assertEquals("已到期", text(manage, R.id.organization_pay_state));
	}

	@Test
	public void priceFollowsThePeopleCountAndKeepsTheChosenTimeAcrossLevels() {
		signedIn.register();
		signedIn.signIn();
		level("", "6-20", "1000", "1800");
		level("", "21-50", "2000", "3600");
		level("crm", "1-10", "500", "900");
		OrganizationManageActivity manage = Robolectric.buildActivity(OrganizationManageActivity.class).setup().get();

		// The CRM module's renewal knows only the CRM levels.
		manage.findViewById(R.id.organization_crm_pay_btn).performClick();
		PaymentActivity crm = payment(SignedIn.nextStarted());
		assertEquals("CRM续费", text(crm, R.id.groups_titlebar_left_text));
		((EditText) crm.findViewById(R.id.payment_number_edit)).setText("3");
		assertEquals("1-10人|900元", text(crm, R.id.choose_people_text) + "|" + text(crm, R.id.pay_text));

		manage.findViewById(R.id.organization_pay_btn).performClick();
		PaymentActivity edition = payment(SignedIn.nextStarted());
		EditText count = edition.findViewById(R.id.payment_number_edit);
		count.setText("3");
		assertEquals("免费使用", text(edition, R.id.confirm_pay_text));
		edition.findViewById(R.id.confirm_pay_btn).performClick();
		assertNull(shadowOf(edition).getNextStartedActivity());
		count.setText("8");
		chooseTime(edition, 0);
		count.setText("30");
		assertEquals("21-50人|1年|2000元", text(edition, R.id.choose_people_text) + "|" + text(edition, R.id.choose_time_text) + "|" + text(edition, R.id.pay_text));
		// Past every level the price is agreed with the support staff, whose chat the button opens.
		count.setText("2000");
		assertEquals("面议|联系星云客服", text(edition, R.id.pay_text) + "|" + text(edition, R.id.confirm_pay_text));
		edition.findViewById(R.id.confirm_pay_btn).performClick();
		assertEquals(ChatActivity.class.getName(), SignedIn.nextStarted().getComponent().getClassName());
		// A level that the server no longer holds makes no order, and no payment page opens.
		count.setText("8");
		signedIn.server.removeIf("pay_level", level -> true);
		edition.findViewById(R.id.confirm_pay_btn).performClick();
		SignedIn.runUntil(() -> "订单生成失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(edition).getNextStartedActivity());
		assertTrue(signedIn.server.records("pay_order").isEmpty());
	}
}
