/*
 * Shows the details of one custom flow record. onCreate reads the app id, record id and an
 * auto-open flag from the intent, looks up the app's config (with a toast and finish if none
 * exists), builds the views, picks a content fragment by flow type and starts the network load.
 * When the load succeeds, the record is bound into the fragment and the comment panel. The panel
 * is created lazily, either from the bottom bar or once after loading. Matching chat events go
 * into the open panel or are appended to the loaded comment list, and the count label is kept in
 * step. Results from child screens either replace the record while keeping its comments, close
 * this screen, or go to the panel.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.jalvenix.activity.fragment.CustomFlowDetailFragment;
import com.jalvenix.activity.fragment.CustomFlowDetailFragment2;
import com.jalvenix.activity.fragment.ReadConfirmFlowFragment;
import com.jalvenix.activity.fragment.TouchFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.CommentChatPanel;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelDetailContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.DropDownMenu;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.StringArgNetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

public class CustomFlowDetailActivity extends GroupsBaseActivity {
	public static final String ACTION_NOTIFY_CUSTOM_FLOW_DETAIL = "action.notify.customflowdetail";
	
	private String appId = "";
	private String excelId = "";
	private LinearLayout fragmentRoot = null;
	private LinearLayout leftBtn = null;
	private LinearLayout rightBtn = null;
	private TextView titleText = null;
	private ExcelAppModuleContent detailContent = null;
	private ArrayList<ShenpiCustomItemContent> customItems = new ArrayList<ShenpiCustomItemContent>();
	private boolean pendingFlag = false;
	private boolean loadedFlag = false;
	private RelativeLayout bottomBar = null;
	private TextView feedNumText = null;
	/**
	 * Created in onCreate with no views bound; it is stopped in onPause and reloads the current
	 * user when the user changes.
	 */
	public VoiceMessageController helper = null;
	private RelativeLayout contentLayout = null;
	private RelativeLayout topRoot = null;
	ApplicationConfigContent.ApplicationConfigItem flowConfig = null;
	/**
	 * Cleared just before the panel is opened after loading, so this flag opens the panel at most
	 * once.
	 */
	private boolean openPanelOnLoad = false;  //加载完成以后自动打开底部评论框
	private RelativeLayout contentRoot = null;  //中间内容部分
	private LoadingView loadingView = null;  //等待
	
	/**
	 * Set by initFragment according to the flow type; it receives the record through bindItem
	 * after the load and after an edit result.
	 */
	private TouchFragment contentFragment = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_custom_flow_detail);
		
		appId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
		excelId = getIntent().getStringExtra("INTENT_EXCEL_ID");
		openPanelOnLoad = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
		
		// A null config means the app is no longer listed. The return stops onCreate before any
		// view, fragment or network work, because all of them read flowConfig.
		flowConfig = AppSettingsStore.findIflowAppById(appId);
		if(flowConfig == null)
		{
			ResponseUtils.showToast("此应用已被移除", 10);
			finish();
			return;
		}
		
		// Order matters: initViews reads flowConfig for the title, and the load listener below
		// uses loadingView and contentRoot, which are only looked up here.
		initViews();
		
		helper = new VoiceMessageController(this);
		helper.bindViews(null, null);
		
		// Must run before loadDetail, because a successful result calls contentFragment.bindItem.
		initFragment();
		
		loadDetail();
	}
	
	private void initViews()
	{
		fragmentRoot = (LinearLayout)findViewById(R.id.frgment_root);
		
		leftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		
		rightBtn = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				showMoreMenu();
			}
		});
		
		//只有创建者才可以编辑
		rightBtn.setVisibility(View.GONE);
		
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText(flowConfig.getName());
		
		feedNumText = (TextView)findViewById(R.id.excel_detail_bottom_feed_num);
		
		bottomBar = (RelativeLayout)findViewById(R.id.excel_detail_bottom);
		bottomBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openBottomPanel();
			}
		});
		
		topRoot = (RelativeLayout)findViewById(R.id.top_root);
		contentLayout = (RelativeLayout)findViewById(R.id.excel_detail_content);
		
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		contentRoot = (RelativeLayout)findViewById(R.id.excel_content_root);
	}

	
	
	private void loadDetail()
	{
		// Loads the record by its id. onStart shows the spinner in place of the content. On a
		// failed check the activity finishes, so the screen never stays open without a record.
		NetTask task = new StringArgNetTask(excelId);
		task.setListener(new TaskListener()
		{
			@Override
			public void onStart() {
				
				loadingView.setVisibility(View.VISIBLE);
				contentRoot.setVisibility(View.GONE);
			}
			
			@Override
			public void onResult(BaseContent result) {
				
				if(ResponseUtils.checkResponse(result, CustomFlowDetailActivity.this, false))
				{
					loadingView.setVisibility(View.GONE);
					contentRoot.setVisibility(View.VISIBLE);
					ExcelDetailContent ecContent = (ExcelDetailContent)result;
					detailContent = ecContent.getData();
					
					contentFragment.bindItem(detailContent);
					
					// openBottomPanel refuses to build a panel while detailContent is null, so the
					// auto-open request can only be honoured here, once the record has been set.
					if(bottomPanel != null)
					{
						bottomPanel.setContentSource(detailContent);
					}
					else
					{
						if(openPanelOnLoad)
						{
							openPanelOnLoad = false;
							openBottomPanel();
						}
					}

					
					//我发起的 && 状态为"2" 才可以编辑
					if(detailContent.getUser_id().equals(currentUser.getId())
						&& detailContent.getStatus().equals("2"))
					{
						rightBtn.setVisibility(View.VISIBLE);
					}
					
					// Refreshes the counter from the comments that arrived with the record.
					updateFeedNum();
				}
				else
				{
					finish();
				}
			}
		});
		
		task.executeTask();
	}
	
	private void initFragment()
	{
		// Flow type "FLOW_APP_TYPE_SHOUWEN" uses the read-confirm fragment, "FLOW_APP_TYPE_BAOGAO"
		// uses CustomFlowDetailFragment2, and any other type uses CustomFlowDetailFragment.
		if(flowConfig.getiFlowType().equals("FLOW_APP_TYPE_SHOUWEN"))
		{
			contentFragment = new ReadConfirmFlowFragment();
		}
		else if(flowConfig.getiFlowType().equals("FLOW_APP_TYPE_BAOGAO"))
		{
			contentFragment = new CustomFlowDetailFragment2();
		}
		else
		{
			contentFragment = new CustomFlowDetailFragment();
		}
		// Bound with a null item here; the record is supplied later through bindItem when
		// loadDetail succeeds.
		contentFragment.bindData(this, null, 0);
		
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.frgment_root, contentFragment);
		t.commit();
	}
	
	private void showMoreMenu()
	{
		ArrayList<String> items = new ArrayList<String>();
		items.add("重新提交");
		
		if(items.isEmpty())
			return;
		
		// The menu is anchored at the title bar's right button. Picking its item opens the create
		// screen for this app with the loaded record passed in.
		new DropDownMenu(CustomFlowDetailActivity.this, items,  new DropDownMenu.OnItemPickedListener() {
			
			@Override
			public void onItemPicked(Object item) {
				
				if(((String)item).equals("重新提交"))
				{
					ActivityLauncher.openCreateCustomFlow(CustomFlowDetailActivity.this, appId, detailContent);
				}
			}
		}).show(rightBtn);
	}
	
	/**
	 * Non-null while a comment panel exists. Back-key handling, result forwarding and comment
	 * routing all check it.
	 */
	private CommentChatPanel bottomPanel = null;
	private void openBottomPanel()
	{
		// Prevents a second panel from being created while one exists, and prevents any panel
		// before the record has loaded.
		if(bottomPanel == null && detailContent != null)
		{
			bottomPanel = new CommentChatPanel(CustomFlowDetailActivity.this, topRoot, detailContent, new CommentChatPanel.ChatPanelListener() {

				@Override
				public void onPanelHideStateChanged(boolean hidden) {

					// A false value drops the panel reference, so the next tap builds a new one,
					// and refreshes the counter. A true value scales the content back to full
					// size.
					if(!hidden)
					{
						bottomPanel = null;
						updateFeedNum();
					}
					else {
						
						ViewPropertyAnimator.animate(contentLayout).setDuration(300L).scaleX(1.0f).scaleY(1.0f);
					}
				}

				@Override
				public void onPanelShowStateChanged(boolean shown) {
					
					if(shown)
					{
						// Shrinks the content to 95% over 300 ms while the panel is shown.
						ViewPropertyAnimator.animate(contentLayout).setDuration(300L).scaleX(0.95f).scaleY(0.95f);
					}
				}
			});
			bottomPanel.showChatPanel(true);
		}
	}
	
	
	private void updateFeedNum()
	{
		// The count is the size of the comment list, or 0 when the list is null. For example, 3
		// comments set the label to "3".
		int feedNum = detailContent.getComments() != null ? detailContent.getComments().size() : 0;
		
		feedNumText.setText(feedNum + "");
	}
	
	public void showDeleteConfirm()
    {
    	DialogHelper.createTitledDialog(CustomFlowDetailActivity.this, "确定删除?").setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).create().show();
    }
	
	@Override
	public void onCurrentUserChanged(boolean isSwitch) {
		helper.loadCurrentUser();
	}
	
	@Override
	public boolean shouldIgnoreEvent(Object data) {
		// Only group chat events qualify. The last path segment of the identify id must equal this
		// record's id, the type must be the app's notice type, and msg_type must be the app's
		// comment type, "pic" or "voice". Every other path returns false.
		if(data instanceof GroupChatContent)
		{
			GroupChatContent content = (GroupChatContent)data;
			if((content != null)&&
					excelId.equals(ResponseUtils.getSegmentFromName(content.getParams().getIdentify_id())))
			{
				if(content.getType().equals(flowConfig.getIflowAppNoticeType())
						&& (content.getParams().getMsg_type().equals(flowConfig.getIflowAppCommentType())
								|| content.getParams().getMsg_type().equals("pic")
								|| content.getParams().getMsg_type().equals("voice")))
				{
					
					GroupChatContent commentContent = (GroupChatContent) content.deepClone();
		            //处理评论内容
		        	if(bottomPanel != null)
		        	{
		        		// While the panel is open, it handles the comment and decides the return
		        		// value.
		        		return bottomPanel.onCommentReceived(commentContent);
		        	}
		        	else
		        	{
		        		if(detailContent != null)
		        		{
		        			ArrayList<CustomerCommentsItemContent> items = detailContent.getComments();
		        			// A null list is created and attached to the record, so updateFeedNum
		        			// counts the new item.
		        			if(items == null)
		        			{
		        				items = new ArrayList<CustomerCommentsItemContent>();
		        				detailContent.setComments(items);
		        			}
		        			
		        			// A non-empty msg_data replaces the content before conversion; an
		        			// empty one keeps the existing content.
		        			if(!commentContent.getParams().getMsg_data().equals(""))
		        			{
		        				commentContent.setContent(commentContent.getParams().getMsg_data());
		        			}
		        			
		        			CustomerCommentsItemContent item = CommentChatPanel.toCustomerComment(commentContent);
		        			items.add(item);
		        			
		        			updateFeedNum();
		        		}
		        	}
				}
				
			}
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result 63 keeps the current comment list, replaces the record with the one in the extra,
		// rebinds it, passes 63 on to the caller and re-checks the edit button. This branch can
		// show the button but never hides it.
		if(resultCode == 63)
		{
			//更新内容
			ArrayList<CustomerCommentsItemContent> comments = detailContent.getComments();
			
			detailContent = (ExcelAppModuleContent)data.getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
			detailContent.setComments(comments);
			contentFragment.bindItem(detailContent);
			
			setResult(63);
			
			if(detailContent.getUser_id().equals(currentUser.getId())
					&& detailContent.getStatus().equals("2"))
			{
				rightBtn.setVisibility(View.VISIBLE);
			}
		}
		else if(resultCode == 67)
		{
			//返回列表页刷新
			setResult(63);
			finish();
		}
		else
		{
			if(bottomPanel != null)
			{
				// Any other result is forwarded to the panel if one is open; otherwise it is
				// dropped.
				bottomPanel.handleActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back closes an open comment panel and consumes the key instead of leaving the activity.
		if(bottomPanel != null && keyCode == KeyEvent.KEYCODE_BACK)
		{
			bottomPanel.hideChatPanel(true);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		helper.stopAll();
	}
}
