/*
 * Shows a flow record read-only: its user items, the current progress, a read-receipt count for
 * published documents and the operation panel. bindData keeps the host activity, onCreateView
 * keeps the inflater and the content container, and bindItem, which needs both, sets the module,
 * looks up its app config, picks the items to show and calls rebuildPanels. rebuildPanels clears
 * the container and appends, in order, the item list, the progress row, the optional receipt row
 * and the operations. findApproverIds and findGroupIds choose fixed block and item keys by flow
 * type and return the id list stored in the matching item.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvenix.activity.CustomFlowDetailActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.ApplicationItemListBuilder;
import com.jalvenix.base.ExcelOperationPanel;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CustomFlowDetailFragment extends TouchFragment {
	
	/**
	 * Host activity; its helper is passed to the item list builder.
	 */
	private CustomFlowDetailActivity activity;
	private LinearLayout contentRoot;
	private ExcelOperationPanel approvalPanel;
	private ApplicationItemListBuilder flowPanel;
	/**
	 * Refilled by collectUsers on every bindItem and passed to ApplicationItemListBuilder.
	 */
	private ArrayList<ShenpiCustomItemContent> shownItems = new ArrayList<ShenpiCustomItemContent>();
	
	private ApplicationConfigContent.ApplicationConfigItem appConfig;
	private ExcelAppModuleContent appModule = null;
	private LayoutInflater inflater;
	
	/**
	 * Adds a receipt row that reads "signed/total". For example, 2 users still signing and 3 done
	 * gives "3/5". Nothing is added when the module has no read info or when both lists are empty,
	 * and null lists count as empty.
	 */
	private void addReceiptRow(final String iFlowType) {
		ExcelAppModuleContent.ReadInfo readInfo = appModule.getRead_info();
		if (readInfo == null) {
			return;
		}
		View v = inflater.inflate(R.layout.listarray_config_application_normal_item,null);
		ApplicationCustomerSettingItemView settingItem = (ApplicationCustomerSettingItemView) v.findViewById(R.id.application_item);
		ImageView arrowImage = (ImageView)v.findViewById(R.id.application_arrow);
		// Hidden first and shown again only when the row is added and made clickable.
		arrowImage.setVisibility(View.GONE);

		settingItem.bind(0, "已确认收文", "", "1");
		
		ArrayList<String> signings = readInfo.getSigning_uids();
		if (signings == null)
			signings = new ArrayList<String>();
		ArrayList<String> dones = readInfo.getDone_uids();
		if (dones == null)
			dones = new ArrayList<String>();
		ArrayList<String> users = findGroupIds(iFlowType);
		if (users == null)
			users = new ArrayList<String>();
		
		int total = signings.size() + dones.size();
		int signed = dones.size();
		if(total != 0){
			contentRoot.addView(v);
			// Final copies so the click listener can use the done ids and group ids.
			final ArrayList<String> uidsList = dones;
			final ArrayList<String> groupsList = users;
			settingItem.setTextContent(signed + "/" + total);
			settingItem.refreshView();
			RelativeLayout root = (RelativeLayout) v.findViewById(R.id.setting_root);
			arrowImage.setVisibility(View.VISIBLE);
			root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Approver ids are looked up when the row is tapped, not when it is built.
						ArrayList<String> approveList = findApproverIds(iFlowType);
						ActivityLauncher.openMemberListWithSelection(activity, uidsList,groupsList,approveList,"已确认收文");
					}
				});
			}

	}

	/**
	 * Adds a "current progress" row for the block at the current position; nothing is added when
	 * that block is not found.
	 */
	private void addProgressRow() {
		ExcelAppModuleContent.ExcelAppApproverItem block = appModule.findBlockById(appModule.getCurr_pos());
		if (block == null)
			return;
		
		View v = inflater.inflate(com.valmedor.www.R.layout.listarray_config_application_normal_item,null);
		ApplicationCustomerSettingItemView settingItem = (ApplicationCustomerSettingItemView) v.findViewById(R.id.application_item);
		ImageView arrowImage = (ImageView)v.findViewById(R.id.application_arrow);		
		contentRoot.addView(v);
		arrowImage.setVisibility(View.GONE);
		settingItem.bind(0, "当前进度", "", "1");
		// Five status codes have fixed labels; any other status shows the block's own title.
		if(block.getStatus().equals("10")){
			settingItem.setTextContent("已归档");
		}else if(block.getStatus().equals("7")){
			settingItem.setTextContent("已发布");
		}else if(block.getStatus().equals("1")){
			settingItem.setTextContent("已通过");
		}else if(block.getStatus().equals("2")){
			settingItem.setTextContent("已驳回");
		}else if(block.getStatus().equals("4")){
			settingItem.setTextContent("已终止");
		}else{
			settingItem.setTextContent(block.getTitle());
		}
		settingItem.refreshView();
		
		RelativeLayout root = (RelativeLayout) v.findViewById(R.id.setting_root);
		arrowImage.setVisibility(View.VISIBLE);
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping opens the progress list for the whole module.
				ActivityLauncher.openCustomFlowProgressList(activity, appModule);
			}
		});
	}
	
	private void findContentRoot(View v) {
		contentRoot = (LinearLayout) v.findViewById(R.id.content_root);
	}
	
	/**
	 * Returns the value list of the first item with the type's item key inside a block with the
	 * type's block key, scanning blocks in order; returns null when nothing matches, and the
	 * callers treat null as empty.
	 */
	private ArrayList<String> findApproverIds(String iFlowType){
		String blockId = "";
		String itemId = "";
		// Only the two document flow types set keys; any other type keeps both keys empty.
		if (iFlowType.equals("FLOW_APP_TYPE_FAWEN")) {
			blockId = "block_132";
			itemId = "item_398";
		}else if(iFlowType.equals("FLOW_APP_TYPE_WENJIAN")){
			blockId = "block_go2publish";
			itemId = "item_members";
		}
		
		if (appModule != null && appModule.getUser_list() != null && !appModule.getUser_list().isEmpty()) {
			for (ExcelAppModuleContent.ExcelAppApproverItem block:appModule.getUser_list()) {
				if (block != null && block.getExcel_key().equals(blockId)) {

					for (ShenpiCustomItemContent item:block.getExcel_content_list()) {
						if (item == null || item.getKey() == null || !item.getKey().equals(itemId) || item.getValue() == null)
							continue;
						return item.getValue().getValues();
					}
				}
				
			}
		}
	
		return null;
	}

	/**
	 * Same search as findApproverIds but with the group item's key, so the two return different
	 * lists from the same block.
	 */
	private ArrayList<String> findGroupIds(String iFlowType){
		String blockId = "";
		String itemId = "";
		if (iFlowType.equals("FLOW_APP_TYPE_FAWEN")) {
			blockId = "block_132";
			itemId = "item_396";
		}else if(iFlowType.equals("FLOW_APP_TYPE_WENJIAN")){
			blockId = "block_go2publish";
			itemId = "item_groups";
		}
		
		if (appModule != null && appModule.getUser_list() != null && !appModule.getUser_list().isEmpty()) {
			for (ExcelAppModuleContent.ExcelAppApproverItem block:appModule.getUser_list()) {
				if (block != null && block.getExcel_key().equals(blockId)) {

					for (ShenpiCustomItemContent item:block.getExcel_content_list()) {
						if (item == null || item.getKey() == null || !item.getKey().equals(itemId) || item.getValue() == null)
							continue;
						return item.getValue().getValues();
					}
				}
				
			}
		}
	
		return null;
	}
	
	/* collect the items of the first block whose user type is "1" */
	private void collectUsers() {
		// Looked up before the loop; it decides below whether the extra item is shown.
		ExcelAppModuleContent.ExcelAppApproverItem block = appModule.findBlockById(appModule.getCurr_pos());
		
		shownItems.clear();
		if (appModule.getUser_list() != null) {
			for (ExcelAppModuleContent.ExcelAppApproverItem content : appModule.getUser_list()) {
				if (content == null || !content.getExcel_user_type().equals("1"))
					continue;
				if (content.getExcel_content_list() != null) {
					for (ShenpiCustomItemContent item :content.getExcel_content_list()) {
						shownItems.add(item);
						// For the FAWEN type, the item keyed item_397 is inserted right after
						// item_381. It is shown when it has attached files, or when the current
						// block key is block_ttbh; && binds before ||, so either condition is
						// enough.
						if (appConfig.getiFlowType().equals("FLOW_APP_TYPE_FAWEN") && item.getKey().equals("item_381")) {
							ShenpiCustomItemContent mode = appModule.getValueInExcelData("item_397", null);
							if (mode == null)
								continue;
							if(mode.getValue().getFiles() != null && !mode.getValue().getFiles().isEmpty() || block != null && block.getExcel_key().equals("block_ttbh"))
								shownItems.add(mode);
						}
						
					}
				}
				
				// Stops after the first block of user type "1", whether or not it had content.
				break;
			}
		}
	}

	private void refreshProgress() {
		// Created once and reused across rebuilds; showOperations runs on every rebuild.
		if (approvalPanel == null)
			approvalPanel = new ExcelOperationPanel(activity, contentRoot, GroupsHelper.dpToPx(20.0f));
		approvalPanel.showOperations(appModule);
	}
	
	private void rebuildPanels() {
		// Cleared so a repeated bindItem replaces the rows instead of stacking them.
		contentRoot.removeAllViews();
		
		flowPanel = new ApplicationItemListBuilder(activity, appModule == null ? "" : appModule.getApp_id(), appModule, shownItems, this.activity.helper, contentRoot);
		
		flowPanel.buildItems();
		
		addProgressRow();
		
		// 发文、文件类型已发布时展示已确认收文
		if((appConfig.getiFlowType().equals("FLOW_APP_TYPE_FAWEN") || (appConfig.getiFlowType().equals("FLOW_APP_TYPE_WENJIAN"))) && appModule.getStatus().equals("7")){
			addReceiptRow(appConfig.getiFlowType());
		}
		
		refreshProgress();
	}
	
	@Override
	public void handleTouch(MotionEvent event) {
		
	}
	
	@Override
	public void bindData(Activity parent, Object item, int position) {
		activity = (CustomFlowDetailActivity) parent;
	}

	@Override
	public void bindItem(Object item) {
		// Needs onCreateView to have run, because rebuildPanels uses the inflater and the content
		// container.
		appModule = (ExcelAppModuleContent) item;
		appConfig = AppSettingsStore.findIflowAppById(appModule.getApp_id());
		collectUsers();
		
		rebuildPanels();	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.fragment_custom_flow_detail,container,false);
		findContentRoot(v);
		return v;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setRefreshing(boolean refresh) {
		
	}

	@Override
	public void clearState() {
		
	}

}
