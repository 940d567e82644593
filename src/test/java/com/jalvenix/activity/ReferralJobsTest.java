package com.jalvenix.activity;

import static com.jalvenix.activity.ProfileJobsTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.UserSession;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.SignedIn;

/**
 * Job 64: the user joins the referral plan from the Mine tab, shares the own link and asks for the
 * commission that the referred companies' payments earned.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralJobsTest {
	@Rule public SignedIn signedIn = new SignedIn();

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void job64JoinShareAndAskForTheCommission() throws Exception {
		String me = UserSession.getCurrentUser().getId();
		// Companies that registered through the user's link, as the server keeps them.
		signedIn.server.store("company", new JSONObject().fluentPut("company_name", "Paying Co").fluentPut("promoter_uid", me).fluentPut("payed_time", "2030-01-01").fluentPut("promo_fee", "90"));
		signedIn.server.store("company", new JSONObject().fluentPut("company_name", "Free Co").fluentPut("promoter_uid", me).fluentPut("payed_time", ""));

		ProfileJobsTest.mineTab().findViewById(R.id.more_recommend_root).performClick();
		TuiGuangActivity plan = open(TuiGuangActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> plan.findViewById(R.id.tuiguang_root).getVisibility() == View.VISIBLE);
		String link = text(plan.getWindow().getDecorView(), R.id.tuiguang_link);
		assertTrue(link, link.startsWith(signedIn.server.url() + "promo/"));
		plan.findViewById(R.id.tuiguang_join_btn).performClick();
		TuiGuangProtocolActivity protocol = open(TuiGuangProtocolActivity.class, SignedIn.nextStarted());
		protocol.findViewById(R.id.groups_titlebar_right_btn).performClick();
		assertEquals(link, UserSession.getTuiguangLink());

		// The share screen keeps the same link and sends it in a text message.
		TuiGuangShareActivity share = open(TuiGuangShareActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> signedIn.server.records("promo").size() == 1 && link.equals(text(share.getWindow().getDecorView(), R.id.tuiguang_link)));
		share.findViewById(R.id.tuiguang_ems_btn).performClick();
		Intent sms = SignedIn.nextStarted();
		assertTrue(sms.getStringExtra("sms_body").endsWith(link));

		share.findViewById(R.id.tuiguang_share_query_btn).performClick();
		TuiGuangQueryActivity query = open(TuiGuangQueryActivity.class, SignedIn.nextStarted());
		View head = query.getWindow().getDecorView();
		SignedIn.runUntil(() -> text(head, R.id.head_tuiguang_query_fee).equals("待返还：90元"));
		assertEquals("新注册组织: 2|未付费: 1|已付费: 1", text(head, R.id.head_tuiguang_query_total) + "|" + text(head, R.id.head_tuiguang_query_no_pay_num)
				+ "|" + text(head, R.id.head_tuiguang_query_pay_num));
		head.findViewById(R.id.head_tuiguang_query_fee_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog account = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) account.findViewById(R.id.dialog_edit)).setText("tester@alipay.example");
		((EditText) account.findViewById(R.id.dialog_edit2)).setText(" tester@alipay.example ");
		account.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SignedIn.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != account && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("提交成功,我们会尽快为你完成转账,请注意查收", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		JSONObject asked = signedIn.server.records("promo_fee").get(0);
		assertEquals("alipay|tester@alipay.example|90", asked.getString("trans_type") + "|" + asked.getString("alipay_passport") + "|" + asked.getString("pay_fee"));

		// Once asked for, nothing is left to ask for, and the request shows in the list.
		TuiGuangQueryActivity again = open(TuiGuangQueryActivity.class, new Intent(query, TuiGuangQueryActivity.class));
		View head2 = again.getWindow().getDecorView();
		SignedIn.runUntil(() -> text(head2, R.id.head_tuiguang_query_fee).equals("待返还：0元"));
		assertFalse(head2.findViewById(R.id.head_tuiguang_query_fee_btn).isEnabled());
		android.widget.ListView list = again.findViewById(R.id.list);
		assertEquals("支付宝 t***@alipay.example (处理中)", text(list.getAdapter().getView(1, null, list), R.id.query_detail));
	}
}
