package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.UserSession;
import com.jalvenix.custom.CustomTencentWebView;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import testsupport.AppGrid;
import testsupport.SignedIn;

/**
 * Job 45: a hybrid (H5) app page in WebAppActivity. The host's web view runs no script, so the
 * test plays the page: it calls the "NativeInterface" bridge as the page's script would, and reads
 * what the app hands back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppJobsTest {
	@Rule public SignedIn signedIn = new SignedIn(false);

	@Test
	public void job45HybridPageAsksForADateOpensAColleagueTakesACommentAndCloses() throws Exception {
		// The company's H5 app, there before the user signs in; its tile on the app grid opens it.
		signedIn.register();
		signedIn.server.store("app_config", new JSONObject().fluentPut("app_id", "trips").fluentPut("name", "Trips").fluentPut("type", "1")
				.fluentPut("list", "web_app_list").fluentPut("app_url", signedIn.server.url() + "apps/trips.html"));
		signedIn.signIn();
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		AppGrid.tile(AppGrid.open(tabs), "自建应用", "Trips").performClick();
		Intent pageIntent = SignedIn.nextStarted();
		assertEquals(WebAppActivity.class.getName(), pageIntent.getComponent().getClassName());
		WebAppActivity page = Robolectric.buildActivity(WebAppActivity.class, pageIntent).setup().get();
		WebView view = (WebView) ((CustomTencentWebView) page.findViewById(R.id.webView1)).getView();
		assertEquals(signedIn.server.url() + "apps/trips.html", shadowOf(view).getLastLoadedUrl());
		assertEquals(UserSession.getUserId(), shadowOf(view).getLastAdditionalHttpHeaders().get("USER-ID"));
		WebAppActivity.NativeInterface bridge = (WebAppActivity.NativeInterface) shadowOf(view).getJavascriptInterface("NativeInterface");

		bridge.hybridCallMobileWithData("{type:'valueChoose',cus_item:{key:'day',name:'Day',value:{type:'5'}}}");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:NativeMobileModule.getPhoneDataCallBack("));
		assertTrue(shadowOf(view).getLastLoadedUrl().contains("\\\"value\\\":\\\"" + today + " 00:00\\\""));

		bridge.gotoAppView("taskDetail", "{id:'42'}");
		shadowOf(Looper.getMainLooper()).idle();
		Intent task = shadowOf(page).getNextStartedActivity();
		assertEquals(JobDetaiActivity.class.getName(), task.getComponent().getClassName());

		bridge.hybridCallMobileWithData("{type:'updateDetail',comment_item:{id:'trip-7',module:'trip'}}");
		bridge.hybridCallMobileWithData("{type:'showComments'}");
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) page.findViewById(R.id.groups_chat_edittext)).setText("Booked");
		page.findViewById(R.id.groups_chat_send_btn).performClick();
		SignedIn.runUntil(() -> !signedIn.server.records("comment").isEmpty());
		assertEquals("trip-7 trip Booked", signedIn.server.records("comment").get(0).getString("target_id") + " "
				+ signedIn.server.records("comment").get(0).getString("module") + " " + signedIn.server.records("comment").get(0).getString("content"));

		bridge.closeWebView("{refresh:1}");
		assertTrue(page.isFinishing());
		assertEquals("{refresh:1}", shadowOf(page).getResultIntent().getStringExtra("INTENT_WEB_APP_REFRESH_KEY"));
	}
}
