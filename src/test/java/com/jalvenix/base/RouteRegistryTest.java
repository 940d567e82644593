package com.jalvenix.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.jalvenix.activity.CompanyCheckInActivity;
import com.jalvenix.activity.CreateApplicationActivity;
import com.jalvenix.activity.ExplainActivity;
import com.jalvenix.activity.GroupTaskListActivity;
import com.jalvenix.activity.JobDetaiActivity;
import com.jalvenix.activity.TaskActivity;
import com.jalvenix.activity.UserLogDetailActivity;
import com.valmedor.www.GroupsBaseActivity;

import hirondelle.date4j.DateTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import testsupport.SignedIn;

/**
 * The routes that the application registers open their screens over the top activity.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteRegistryTest {
	@Rule public SignedIn signedIn = new SignedIn();
	private final GroupsBaseActivity top = Robolectric.buildActivity(ExplainActivity.class).setup().get();

	private Intent open(String url, Class<?> screen) {
		assertTrue(Router.getInstance().open(url));
		Intent intent = shadowOf(top).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertNotNull(top.getPackageManager().resolveActivity(intent, 0));
		return intent;
	}

	@Test
	public void routesOpenTheirScreensWithTheirParameters() {
		assertSame(top, GroupsBaseActivity.topActivity);
		assertEquals(Arrays.asList("12"), open("app://task/detail/12", JobDetaiActivity.class).getStringArrayListExtra("INTENT_JOB_LIST_KEY"));
		assertEquals("project_7", open("taks/list/0/0/7", GroupTaskListActivity.class).getStringExtra("INTENT_JOB_TARGET_KEY"));
		assertEquals("customer_3", open("taks/list/5/3/0", GroupTaskListActivity.class).getStringExtra("INTENT_JOB_TARGET_KEY"));
		assertEquals("5", open("taks/list/5/0/0", GroupTaskListActivity.class).getStringExtra("INTENT_JOB_TARGET_KEY"));
		open("taks/list", TaskActivity.class);
		Intent log = open("log/detail/u1/0/2026-01-02", UserLogDetailActivity.class);
		assertEquals("u1", log.getStringExtra("INTENT_ANOTHER_USER_ID_KEY"));
		assertEquals(new DateTime("2026-01-02"), log.getSerializableExtra("INTENT_DATETIME_KEY"));
		open("kaoqin/list", CompanyCheckInActivity.class);
	}

	@Test
	public void unknownUrlOpensNothing() {
		assertFalse(Router.getInstance().open("task/unknown/12"));
		assertFalse(Router.getInstance().open("task/detail"));
		assertNull(shadowOf(top).getNextStartedActivity());
	}

	@Test
	public void createApplicationRouteBringsATemplateTheAppHasNotKeptYet() {
		String id = signedIn.server.store("flow_type", JSON.parseObject("{name:'Trip',flow_type:'8',value:{flow_tname:'Trip'}}")).getString("id");
		assertTrue(Router.getInstance().open("shenpi/create/8/" + id));
		Intent intent = SignedIn.nextStarted();
		assertEquals(CreateApplicationActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Trip", intent.getStringExtra("INTENT_APPLICATION_TEMPLATE_NAME_KEY"));
		assertNotNull(intent.getSerializableExtra("INTENT_APPLICATION_DATA_KEY"));
	}
}
