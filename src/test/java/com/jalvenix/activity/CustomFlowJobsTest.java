package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.UserSession;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppGrid;
import testsupport.SignedIn;

/**
 * Job 44: custom process flows started, handled step by step and read-confirmed, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomFlowJobsTest {
	@Rule public SignedIn signedIn = new SignedIn(false);

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A flow app of the company as its admin made it: the starter's reason, then the approver's step. */
	private void flowApp(String id, String name, String type, String approver) {
		signedIn.server.store("app_config", JSON.parseObject("{app_id:'" + id + "',show_id:'" + id + "',name:'" + name + "',type:'6',list:'iflow_list',iflow_type:'" + type + "',excel_app:{user_list:["
				+ "{excel_key:'start',excel_user_type:'1',excel_content_list:[{key:'reason',name:'Reason',is_option:'0',value:{type:'1'}}]},"
				+ "{excel_key:'ok',excel_user_type:'2',approver_type:'1',title:'Manager',excel_user_ids:['" + approver + "'],actions:['1','2']}]}}"));
	}

	/**
	 * The company's flow apps are there before the user signs in, and the app loads them with the
	 * company's sync: a trip and an incoming document that the user approves or reads, and a
	 * purchase whose handling steps the server sets.
	 */
	@Before
	public void flowApps() {
		signedIn.register();
		String me = signedIn.server.records("user").get(0).getString("id");
		flowApp("trip", "Trip", "", me);
		flowApp("doc", "Document", "FLOW_APP_TYPE_SHOUWEN", me);
		signedIn.server.store("app_config", JSON.parseObject("{app_id:'buy',show_id:'buy',name:'Purchase',list:'iflow_list',excel_app:{iflow_blocks:'dynic_append',user_list:["
				+ "{excel_key:'start',excel_user_type:'1',excel_content_list:[{key:'goods',name:'Goods',is_option:'0',value:{type:'1'}}]}]}}"));
		signedIn.signIn();
	}

	@Test
	public void job44StartAFlowAndItsApproverPassesIt() throws Exception {
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		AppGrid.tile(AppGrid.open(tabs), "自建应用", "Trip").performClick();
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

		CustomFlowEditActivity handle = handleFromPendingList(flows, "trip");
		((EditText) handle.findViewById(R.id.edit)).setText("Go");
		handle.findViewById(R.id.btn_1).performClick();
		SignedIn.runUntil(handle::isFinishing);
		assertEquals("1", flow.getString("status"));
		assertEquals("Go", flow.getJSONArray("user_list").getJSONObject(1).getJSONArray("aprs_info").getJSONObject(0).getJSONArray("rets").getJSONObject(0).getString("descr"));
	}

	/** A flow of the app as CreateCustomFlowActivity posts it, with the approver's step waiting. */
	private JSONObject startedFlow(String app) {
		GroupApi.storeIflowData(app, "[{excel_key:'start',excel_user_type:'1',excel_user_ids:['" + UserSession.getUserId() + "'],excel_content_list:[{key:'reason',name:'Reason',"
				+ "value:{type:'1',value:'Fair',value_name:'Fair'}}]},{excel_key:'ok',excel_user_type:'2',approver_type:'1',title:'Manager',excel_user_ids:['"
				+ UserSession.getUserId() + "'],actions:['1','2']}]");
		return signedIn.server.records("excel").get(signedIn.server.records("excel").size() - 1);
	}

	/** The handler screen of the first flow of the user's pending list, opened from the flow's operation. */
	private static CustomFlowEditActivity handleFromPendingList(Activity from, String app) {
		CustomFlowDetailActivity detail = openFromPendingList(from, app);
		SignedIn.runUntil(() -> detail.findViewById(R.id.operate_btn) != null);
		detail.findViewById(R.id.operate_btn).performClick();
		return open(CustomFlowEditActivity.class, SignedIn.nextStarted());
	}

	private static CustomFlowDetailActivity openFromPendingList(Activity from, String app) {
		ActivityLauncher.openCustomFlowList(from, app);
		CustomFlowListActivity pending = open(CustomFlowListActivity.class, SignedIn.nextStarted());
		ListView list = (ListView) pending.findViewById(R.id.promotion_list);
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		SignedIn.runUntil(() -> rows.getCount() == 1);
		rows.getView(0, null, list).findViewById(R.id.flipper_root).performClick();
		return open(CustomFlowDetailActivity.class, SignedIn.nextStarted());
	}

	@Test
	public void purchaseTakesTheHandlingStepsTheServerSetsForIt() {
		signedIn.server.store("flow_template", JSON.parseObject("{app_id:'buy',user_list:[{excel_key:'block_cgz',excel_user_type:'2',approver_type:'1',title:'Buyer',"
				+ "excel_user_ids:['" + UserSession.getUserId() + "'],actions:['1']}]}"));
		ActivityLauncher.openCreateCustomFlow(Robolectric.buildActivity(Activity.class).get(), "buy", null);
		CreateCustomFlowActivity create = open(CreateCustomFlowActivity.class, SignedIn.nextStarted());
		ViewGroup form = (ViewGroup) create.findViewById(R.id.content_root);
		((EditText) form.getChildAt(0).findViewById(R.id.setting_edit)).setText("Paper");
		create.findViewById(R.id.create_btn).performClick();
		Intent purchaseIntent = SignedIn.nextStarted();
		CreateCustomPurchaseFlowActivity purchase = open(CreateCustomPurchaseFlowActivity.class, purchaseIntent);
		purchase.findViewById(R.id.next_btn).performClick();
		SignedIn.runUntil(purchase::isFinishing);
		JSONObject flow = signedIn.server.records("excel").get(0);
		assertEquals("Paper", flow.getJSONArray("user_list").getJSONObject(0).getJSONArray("excel_content_list").getJSONObject(0).getJSONObject("value").getString("value"));
		assertEquals("block_cgz", flow.getString("curr_pos"));
		shadowOf(create).receiveResult(purchaseIntent, shadowOf(purchase).getResultCode(), null);
		assertTrue(create.isFinishing());
	}

	@Test
	public void rejectingEndsTheFlowAndAnIncomingDocumentIsReadConfirmed() {
		JSONObject flow = startedFlow("trip");
		CustomFlowEditActivity handle = handleFromPendingList(Robolectric.buildActivity(Activity.class).get(), "trip");
		assertEquals("驳回", ((TextView) handle.findViewById(R.id.btn_2)).getText().toString());
		handle.findViewById(R.id.btn_2).performClick();
		SignedIn.runUntil(handle::isFinishing);
		assertEquals("2", flow.getString("status"));
		assertEquals("ok", flow.getString("curr_pos"));

		JSONObject incoming = startedFlow("doc");
		CustomFlowDetailActivity document = openFromPendingList(handle, "doc");
		SignedIn.runUntil(() -> document.findViewById(R.id.handle_btn) != null && document.findViewById(R.id.handle_btn).getVisibility() == View.VISIBLE);
		document.findViewById(R.id.handle_btn).performClick();
		SignedIn.runUntil(document::isFinishing);
		assertEquals("true", incoming.getString("readConfirm"));
		assertTrue(incoming.getJSONObject("read_info").getJSONArray("done_uids").contains(UserSession.getUserId()));
	}
}
