package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.jalvenix.activity.crm.CrmOrganizationActivity;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;

import testsupport.SignedIn;

/**
 * The edition and CRM module hold until the end of their payed_time day and not a day longer;
 * an organization that never paid has neither. The company's dates are kept by the server.
 */
@RunWith(RobolectricTestRunner.class)
public class EditionValidityTest {
	@Rule public SignedIn signedIn = new SignedIn(false);

	private static String day(int days) {
		return LocalDate.now().plusDays(days).toString();
	}

	/** The server's company pays the edition and CRM module until these days; the user signs in anew. */
	private void payedUntil(String edition, String crm) {
		signedIn.company.put("payed_time", edition);
		signedIn.company.getJSONObject("module_crm").put("payed_time", crm);
		signedIn.signIn();
		// The company sync hands screens a department tree; the stand-in server's sync sends none.
		GroupDataService.getInstance().setCompanyGroupInfo(new GroupInfo());
	}

	private static String crmPayState() {
		CrmFunctionIntroActivity intro = Robolectric.buildActivity(CrmFunctionIntroActivity.class).setup().get();
		return ((TextView) intro.findViewById(R.id.crm_pay_state)).getText().toString();
	}

	@Test
	public void crmModuleHoldsThroughItsPayedDay() {
		signedIn.register();
		payedUntil(day(1), day(1));
		assertEquals("有效期至: " + day(1), crmPayState());
		payedUntil(day(1), day(0));
		assertEquals("有效期至: " + day(0), crmPayState());
		assertTrue(GroupsHelper.isCrmValid());
		payedUntil(day(1), day(-1));
		assertEquals("已到期", crmPayState());
		assertFalse(GroupsHelper.isCrmValid());
		payedUntil(day(1), "");
		assertEquals("免费试用14天", crmPayState());
		assertFalse(GroupsHelper.isCrmValid());
		// A manager of an organization without CRM finds the CRM team behind the lock overlay.
		CrmOrganizationActivity team = Robolectric.buildActivity(CrmOrganizationActivity.class).setup().get();
		Button open = (Button) team.getWindow().getDecorView().findViewById(R.id.contact_manager_btn);
		assertEquals("开通CRM模块", open.getText().toString());
	}

	@Test
	public void appraisalIsGatedOnceTheEditionHasLapsed() {
		signedIn.register();
		payedUntil(day(0), day(-1));
		Robolectric.buildActivity(UserExecutionActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(GroupsHelper.isProfessionalValid());
		for (String edition : new String[] { day(-1), "" }) {
			payedUntil(edition, day(-1));
			Robolectric.buildActivity(UserExecutionActivity.class).setup();
			AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("执行力是付费应用，付费后立刻解锁使用", shadowOf(gate).getMessage().toString());
			gate.dismiss();
			assertFalse(GroupsHelper.isProfessionalValid());
		}
	}

	@Test
	public void membersStopAtThePaidLevel() {
		signedIn.register();
		signedIn.company.put("payed_level", "6-20");
		signedIn.company.put("person_num", "19");
		signedIn.signIn();
		assertFalse(GroupsHelper.isCompanyPaid());
		signedIn.company.put("person_num", "20");
		signedIn.signIn();
		assertTrue(GroupsHelper.isCompanyPaid());
	}
}
