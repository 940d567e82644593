package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.UserSession;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.SignedIn;

/**
 * Job 44: custom process flows started, handled step by step and read-confirmed, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomFlowJobsTest {
	@Rule public SignedIn signedIn = new SignedIn();

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The company's flow app as its admin made it: the starter's reason, then the approver's step. */
	private void flowApp(String approver) {
		signedIn.server.store("app_config", JSON.parseObject("{app_id:'trip',show_id:'trip',name:'Trip',list:'iflow_list',excel_app:{user_list:["
				+ "{excel_key:'start',excel_user_type:'1',excel_content_list:[{key:'reason',name:'Reason',is_option:'0',value:{type:'1'}}]},"
				+ "{excel_key:'ok',excel_user_type:'2',approver_type:'1',title:'Manager',excel_user_ids:['" + approver + "'],actions:['1','2']}]}}"));
		GroupDataService.getInstance().loadAppConfig(null).executeTask();
		SignedIn.runUntil(() -> AppSettingsStore.findIflowAppById("trip") != null);
	}

	@Test
	public void job44StartAFlowAndItsApproverPassesIt() {
		flowApp(UserSession.getUserId());
		ActivityLauncher.openCustomFlowList(Robolectric.buildActivity(Activity.class).get(), "trip");
		CustomFlowListActivity flows = open(CustomFlowListActivity.class, SignedIn.nextStarted());
		flows.findViewById(R.id.groups_titlebar_right_btn).performClick();
		CreateCustomFlowActivity create = open(CreateCustomFlowActivity.class, SignedIn.nextStarted());
		ViewGroup form = (ViewGroup) create.findViewById(R.id.content_root);
		((EditText) form.getChildAt(0).findViewById(R.id.setting_edit)).setText("Fair in Lyon");
		create.findViewById(R.id.create_btn).performClick();
		SignedIn.runUntil(create::isFinishing);
		JSONObject flow = signedIn.server.records("excel").get(0);
		assertEquals("ok", flow.getString("curr_pos"));
		assertEquals("0", flow.getString("status"));

		ActivityLauncher.openCustomFlowList(flows, "trip");
		CustomFlowListActivity pending = open(CustomFlowListActivity.class, SignedIn.nextStarted());
		ListView list = (ListView) pending.findViewById(R.id.promotion_list);
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		SignedIn.runUntil(() -> rows.getCount() == 1);
		rows.getView(0, null, list).findViewById(R.id.flipper_root).performClick();
		CustomFlowDetailActivity detail = open(CustomFlowDetailActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> detail.findViewById(R.id.operate_btn) != null);
		detail.findViewById(R.id.operate_btn).performClick();
		CustomFlowEditActivity handle = open(CustomFlowEditActivity.class, SignedIn.nextStarted());
		((EditText) handle.findViewById(R.id.edit)).setText("Go");
		handle.findViewById(R.id.btn_1).performClick();
		SignedIn.runUntil(handle::isFinishing);
		assertEquals("1", flow.getString("status"));
		assertEquals("Go", flow.getJSONArray("user_list").getJSONObject(1).getJSONArray("aprs_info").getJSONObject(0).getJSONArray("rets").getJSONObject(0).getString("descr"));
	}
}
