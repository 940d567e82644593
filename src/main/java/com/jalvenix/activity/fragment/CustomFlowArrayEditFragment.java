/*
 * Shows one approver block's form items for editing and sends saves to the host activity. bindData
 * stores the host and module, then initData reads the fragment arguments, decides which items the
 * user may edit, fills a default group on new records and keeps deep copies of the prepared items.
 * onCreateView builds the voice controller, hides the button bar by mode and hands the shared item
 * list to ShenpiCustomItemBuilder, which renders it into the scroll view. bindData must run before
 * onCreateView, because the view code reads the activity, module, flags and item list that it
 * sets.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalvenix.activity.CustomFlowArrayEditActivity;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.ShenpiCustomItemBuilder;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CustomFlowArrayEditFragment extends TouchFragment{
	private GroupsBaseActivity activity = null;
	
	private LinearLayout contentRoot = null;
	private LinearLayout buttonRoot = null;
	private Button createBtn;
	private Button nextBtn;
	private ScrollView scrollView;
	
	/**
	 * Block whose items are edited, taken from the arguments; when null or without a content list,
	 * no items are shown.
	 */
	private ExcelAppModuleContent.ExcelAppApproverItem excelItem = null;
	private ShenpiCustomItemBuilder itemEditor = null;
	/**
	 * Holds the same objects as the block's content list, not copies, so editability flags and
	 * default group values set in initData are what the builder shows and edits.
	 */
	private ArrayList<ShenpiCustomItemContent> contents = new ArrayList<ShenpiCustomItemContent>();
	/**
	 * Deep copies taken after the flags and defaults were applied, so they record the items as
	 * they stood when loaded.
	 */
	private ArrayList<ShenpiCustomItemContent> contentsCopy = new ArrayList<ShenpiCustomItemContent>();
	private VoiceMessageController pageController;
	
	private ApplicationConfigContent.ApplicationConfigItem appConfig = null;
	private ExcelAppModuleContent appModule = null;
	private String appId;
	private int itemIndex;
	private String itemKey;
	private String action;
	private boolean specialMode;
	private boolean typeMode;
	@Override
	public void bindData(Activity parent, Object item, int position) {
		activity = (GroupsBaseActivity) parent;
		appModule = (ExcelAppModuleContent) item;
		
		initData();
	}
	
	private void initData(){
		// Cleared first so a second bindData does not append the same items twice.
		contents.clear();
		contentsCopy.clear();

		Bundle bundle = this.getArguments();
		excelItem = (ExcelAppModuleContent.ExcelAppApproverItem) bundle.getSerializable("INTENT_EXCEL_ITEM_CONTENT");
		appId     = bundle.getString("INTENT_EXCEL_APP_ID");
		itemIndex = bundle.getInt("INTENT_EXCEL_ITEM_INDEX");
		itemKey   = bundle.getString("INTENT_EXCEL_ITEM_KEY");
		action    = bundle.getString("INTENT_EXCEL_ACTION");
		// Missing flags read as false; specialMode hides the buttons and, like typeMode, can grant
		// authority on a block other than the current one.
		specialMode    = bundle.getBoolean("INTENT_EXCEL_SPECIAL_KEY",false);
		typeMode    = bundle.getBoolean("INTENT_EXCEL_TYPE__KEY",false);
		
		ExcelAppModuleContent.ExcelAppApproverItem block = null;
		if(appModule != null){
			appConfig = AppSettingsStore.findIflowAppById(appModule.getApp_id());
			// Block that contains itemKey; its key is compared with the module's current position
			// below.
			block = appModule.findBlockBySubItemId(itemKey);
		}
		
		if(appModule != null && excelItem != null && excelItem.getExcel_content_list() != null ){
			boolean hasAuth = false;
			// Authority rule: a module with an empty id is a new record, so everything is
			// editable; when this block is the current position, only a current approver has
			// authority; otherwise only specialMode or typeMode grant it. A user on the current
			// block who is not an approver gets no authority even in specialMode.
			if (appModule.getId().equals(""))
				hasAuth = true;
			else if (appModule.getCurr_pos().equals(block.getExcel_key()))
				hasAuth = excelItem.isCurApprover(GroupsBaseActivity.currentUser.getId());
			else
				if(specialMode || typeMode)
					hasAuth = true;
			
			for(ShenpiCustomItemContent itemContent:excelItem.getExcel_content_list()){
				boolean editable = false;
				// An item is editable if the user has block authority or the item itself allows
				// editing at the current position; it is read-only only when both fail.
				if (!hasAuth && !itemContent.isEditable(appModule.getCurr_pos())) {
					editable = false;
				}else{
					editable = true;
				}
				contents.add(itemContent);
				itemContent.setCan_edit(editable);
				
				//新建时若创建者只属于一个群组，直接默认选中
				if (appModule.getId().equals("") && editable &&
					itemContent.getValue().getType().equals("15") &&
					itemContent.getValue_ref4logic() !=null &&
					itemContent.getValue_ref4logic().getLogic().equals("creator.groups.ids") &&
					itemContent.getValue().getValue_name().equals("")) {
					ArrayList<GroupInfoContent.GroupInfo> beans = GroupDataService.getInstance().getCompanyGroupInfo().getBelongGroups(GroupsBaseActivity.currentUser.getId());
					// Fills the group only when exactly one group is found; none or several leave
					// the field empty for the user to choose.
					if (beans != null && beans.size() == 1 ) {
						itemContent.getValue().setValue_name(beans.get(0).getGroup_name());
						itemContent.getValue().setValue(beans.get(0).getGroup_id());
					}
				}
			}
		}else if(excelItem != null && excelItem.getExcel_content_list() != null){
			//默认都可编辑
			for(ShenpiCustomItemContent itemContent:excelItem.getExcel_content_list()){
				itemContent.setCan_edit(true);
				contents.add(itemContent);
			}
		}
		
		for(ShenpiCustomItemContent itemContent:contents){
			// Copies are taken after the loop above, so they include the editability flags and any
			// default group.
			contentsCopy.add((ShenpiCustomItemContent) itemContent.deepCopy());
		}
	}

	@Override
	public void bindItem(Object item) {
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		pageController.loadCurrentUser();
	}

	/**
	 * Clears the old rows before the builder adds them again, otherwise every reload would
	 * duplicate the form; needs onCreateView to have set both fields.
	 */
	public void reload() {
		contentRoot.removeAllViews();
		itemEditor.buildItems();
	}
	
	@Override
	public void setRefreshing(boolean refresh) {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_custom_flow_array_edit,container,false);
		// Created here rather than in bindData, so onResume relies on the view having been built
		// first.
		pageController = new VoiceMessageController(activity);
		pageController.bindViews(savedInstanceState, v.findViewById(R.id.root));
		LinearLayout btnRoot = (LinearLayout) v.findViewById(R.id.btn_root);
		if (specialMode) {
			btnRoot.setVisibility(View.GONE);
		}
		contentRoot = (LinearLayout) v.findViewById(R.id.content_root);
		scrollView = (ScrollView) v.findViewById(R.id.scroll);
		
		buttonRoot = (LinearLayout) v.findViewById(R.id.btn_root);
		createBtn = (Button) v.findViewById(R.id.create_btn);
		createBtn.setText("保存");
		createBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saving only works inside CustomFlowArrayEditActivity; other hosts ignore the
				// tap. This button passes false, while the save-and-continue button passes true.
				if (activity instanceof CustomFlowArrayEditActivity) {
					((CustomFlowArrayEditActivity)activity).submitEdit(false);
				}
			}
		});
		
		nextBtn = (Button) v.findViewById(R.id.next_btn);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (activity instanceof CustomFlowArrayEditActivity) {
					((CustomFlowArrayEditActivity)activity).submitEdit(true);
				}
			}
		});
		nextBtn.setText("保存并继续添加");
		
		// An existing record keeps the buttons only in typeMode; a new one (empty id) always shows
		// them unless specialMode hid them above.
		if(appModule != null){
			if(!appModule.getId().equals("") && !typeMode)
				buttonRoot.setVisibility(View.GONE);
		}
		
		// The builder gets the same contents list, so its edits change the objects that submitEdit
		// reads through the host; the change listener does nothing here.
		this.itemEditor = new ShenpiCustomItemBuilder(activity, appId, appModule, contents, pageController, contentRoot,scrollView,new ShenpiCustomItemBuilder.OnContentChangedListener() {
			
			@Override
			public void onContentChanged(ShenpiCustomItemContent itemContent) {
			}
		}, 0);
		
		reload();
		return v;
	}
	
	@Override
	public void handleTouch(MotionEvent event) {
		// Touches go to the builder's voice input, which exists only after onCreateView.
		itemEditor.onVoiceTouch(event);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of pickers started from the form go to the builder so it can fill the matching
		// item.
		itemEditor.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void clearState() {
		
	}
	
}
