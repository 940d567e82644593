/*
 * Shows a paged list of history feed entries for one module, whose key arrives as an intent extra.
 * An empty key means the general history view. onCreate reads the key, and initViews picks the
 * title and clears that module's pending notification counts; then loadFeed(1) fetches the first
 * page. Further pages of 20 are appended through the load-more footer. The title-bar menu can mark
 * all entries read or clear them. Each network task converts "iflowⅡ" keys with
 * ResponseUtils.toIflow2ModuleKey, and each success also clears the matching notices in
 * GroupDataService.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.SectionedAdapter;
import com.jalvenix.base.adapter.HistoryFeedAdapter;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.HistoryFeedListContent;
import com.jalvenix.content.HistoryFeedListContent.HistoryFeedItem;
import com.jalvenix.custom.DropDownMenu;
import com.jalvenix.custom.DropDownMenu.OnItemPickedListener;
import com.jalvenix.custom.EmptyListHintView;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.UITableView;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.service.GroupNotificationManager;
import com.jalvenix.task.FilteredFetchTask;
import com.jalvenix.task.FlaggedNetTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class HistoryFeedActivity extends GroupsBaseActivity{
	
	public final static String ACTION_NOTIFY_HISTORY_FEED 	= "action.notify.historyfeed";
	
	private TextView titleText;
	
	private UITableView tableView;
	private HistoryFeedAdapter feedAdapter;
	
	private LinearLayout rightButton;
	private LinearLayout leftButton;
	
	private LoadingView loadingView;
	private LoadMoreFooter loadMoreHelper;
	private EmptyListHintView emptyHint;
	
	/**
	 * Holds the running page request and is reset to null when its result arrives.
	 */
	private FilteredFetchTask feedTask = null;
	
	/**
	 * Module key shared by every request and by the title logic; onCreate turns a missing extra
	 * into the empty string.
	 */
	private String feedModule = "";
	
	private DropDownMenu moreMenu;
	
	private void initViews() {
		tableView = (UITableView) findViewById(R.id.feed_list);
		tableView.setSectionClass(SectionedAdapter.Section.class);
		
		loadMoreHelper = new LoadMoreFooter(this, tableView, new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Derives the next page from how many items are loaded, assuming full pages of 20.
				// For example, 40 loaded items give 40 / 20 + 1 = 3.
				int page = feedAdapter.getItemCount() / 20 + 1;
				loadFeed(page);
			}
		});

		feedAdapter = new HistoryFeedAdapter(this, feedModule);
		feedAdapter.setClickListener(new HistoryFeedAdapter.OnItemClickListener() {
			
			@Override
			public void onItemClick(HistoryFeedItem item) {
				// Only unread entries ("0") trigger a server call; tapping an already read entry
				// does nothing here.
				if (item.getIs_read().equals("0")) {
					markItemRead(item);
				} 
			}
		});
		tableView.setAdapter(feedAdapter);
		
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		// The menu button stays hidden until the first result arrives. The empty-key history mode
		// keeps it invisible for good, because onResult only shows it for a non-empty key.
		rightButton.setVisibility(View.GONE);
		// Default title, kept when no branch below matches or when an app lookup returns null.
		titleText.setText("动态");
				
		// Picks the title per module key and clears that module's unread counters in
		// GroupNotificationManager. Branch order matters for the prefix tests: a key starting with
		// "iflowⅡ" also starts with "iflow", so its branch has to come first.
		if (feedModule.equals("")) {
			titleText.setText("历史记录");
			rightButton.setVisibility(View.INVISIBLE);
		}
		else if (feedModule.equals("an")) {
			titleText.setText("公告动态");
			GroupNotificationManager.getInstance().clearAnnouncements();
		}
		else if (feedModule.equals("flow")) {
			titleText.setText("申请动态");
		}
		else if (feedModule.equals("task")) {
			titleText.setText("任务动态");
			GroupNotificationManager.getInstance().clearTasks();
		}
		else if (feedModule.equals("ai")) {
			titleText.setText("公司动态");
		}
		else if (feedModule.equals("workrecord")) {
			titleText.setText("工作记录动态");
			GroupNotificationManager.getInstance().clearWorkRecords();
		}
		else if (feedModule.equals("workhandover")) {
			titleText.setText("工作交接动态");
			GroupNotificationManager.getInstance().clearWorkHandovers();
		}
		else if (feedModule.equals("workplan")) {
			titleText.setText("工作计划动态");
			GroupNotificationManager.getInstance().clearWorkPlans();
		}
		else if (feedModule.equals("customer")) {
			titleText.setText("客户动态");
			GroupNotificationManager.getInstance().clearCustomers();
		}
		else if (feedModule.equals("dailylog")) {
			titleText.setText("日报动态");
			GroupNotificationManager.getInstance().clearDailylogs();
		}
		else if (feedModule.equals("salechance")) {
			titleText.setText("销售机会动态");
			GroupNotificationManager.getInstance().clearSaleTargets();
		}
		else if (feedModule.equals("salestarget")) {
			titleText.setText("销售目标动态");
			GroupNotificationManager.getInstance().clearSaleTargets();
		}
		else if (feedModule.equals("project")) {
			titleText.setText("项目动态");
			GroupNotificationManager.getInstance().clearProjects();
		}
		else if (feedModule.startsWith("tableapp")) {
			// The show id is the key with the prefix removed, e.g. "tableapp12" gives "12".
			ApplicationConfigItem item = AppSettingsStore.findTableAppByShowId(feedModule.replace("tableapp", ""));
			if (item != null) {
				titleText.setText(item.getName() + "动态");
				GroupNotificationManager.getInstance().removeTableAppGroup(item.getApp_id());
			}
		}
		else if (feedModule.startsWith("iflowⅡ")) {
			ApplicationConfigItem item = AppSettingsStore.findIflow2AppByShowId(feedModule.replace("iflowⅡ", ""));
			if (item != null) {
				titleText.setText(item.getName() + "动态");
				GroupNotificationManager.getInstance().removeIflow2Group(item.getApp_id());
			}
		}
		else if (feedModule.startsWith("hybrid")) {
			// Hybrid apps are looked up and cleared by the whole module key, not by a stripped id.
			ApplicationConfigItem item = AppSettingsStore.findHybridAppByModule(feedModule);
			if (item != null) {
				titleText.setText(item.getName() + "动态");
				GroupNotificationManager.getInstance().removeHybridAppGroup(feedModule);
			}
		}
		else if (feedModule.startsWith("iflow")) {
			ApplicationConfigItem item = AppSettingsStore.findIflowAppByShowId(feedModule.replace("iflow", ""));
			if (item != null) {
				titleText.setText(item.getName() + "动态");
				GroupNotificationManager.getInstance().removeIflowGroup(item.getApp_id());
			}
		}
		else if (feedModule.startsWith("iflowⅡ")) {
			ApplicationConfigItem item = AppSettingsStore.findIflow2AppByShowId(feedModule.replace("iflowⅡ", ""));
			if (item != null) {
				titleText.setText(item.getName() + "动态");
				GroupNotificationManager.getInstance().removeIflow2Group(item.getApp_id());
			}
		}
		else if (feedModule.equals("tuishiben")) {
			titleText.setText("系统动态");
			GroupNotificationManager.getInstance().clearSystemNotices();
		}
		else if (feedModule.equals(GlobalDefine.systemName)) {
			titleText.setText("系统任务");
			GroupNotificationManager.getInstance().clearSystemNotices();
		}
		
		
		
		emptyHint = (EmptyListHintView) findViewById(R.id.empty_hint);
		
		// The listener is attached even when the button is invisible; it only becomes reachable
		// once onResult makes the button visible.
		rightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMoreMenu();
			}
		});
		
	}
	
	private void loadFeed(final int page) {
		
		// iflowⅡ keys are converted to the form the server expects; every other key is sent as is.
		if (feedModule.startsWith("iflowⅡ")) {
			feedTask = new FilteredFetchTask(ResponseUtils.toIflow2ModuleKey(feedModule), page);
		}
		else
			feedTask = new FilteredFetchTask(feedModule, page);
		feedTask.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				// The first page hides the list behind the full-screen loading view, while later
				// pages only show the footer spinner.
				if (page == 1) {
					tableView.setVisibility(View.INVISIBLE);
					emptyHint.hide();
					loadingView.setVisibility(View.VISIBLE);
				} else {
					loadMoreHelper.showLoading();
				}
			}
			
			@Override
			public void onResult(BaseContent result) {
				feedTask = null;
				
				loadingView.setVisibility(View.INVISIBLE);
				
				tableView.setVisibility(View.VISIBLE);
				// Reveals the menu only outside the empty-key history mode.
				if (!feedModule.equals(""))
					rightButton.setVisibility(View.VISIBLE);
				
				if (ResponseUtils.checkResponse(result, HistoryFeedActivity.this, false)) {
					HistoryFeedListContent content = (HistoryFeedListContent) result;
					int size = content.getData().size();
					// An empty first page shows the empty hint. An empty later page falls to the
					// else branch, appends nothing and, since 0 < 20, sets the footer idle.
					if (size == 0 && page == 1) {
						emptyHint.show();
						loadMoreHelper.showIdle();
					} else {
										
						feedAdapter.appendItems(content.getData());
						// A short page means the server has no more items; a full page of 20
						// leaves the load-more footer active.
						if (size < 20) {
							loadMoreHelper.showIdle();
						} else {
							loadMoreHelper.showLoadMore();
						}
					}
				} else {
					// After a failed later page the footer goes back to load more so the user can
					// retry. A failed first page leaves an empty list with no hint.
					if (page != 1) {
						loadMoreHelper.showLoadMore();
					}
				}
			}
		});
		feedTask.executeTask();
	}
		
	/**
	 * 显示清空消息对话框
	 */
	public void showClearDialog() {
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "确定清空所有消息?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearAllMessages();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	public void showMoreMenu() {
		ArrayList<String> itemList = new ArrayList<String>();
		itemList.add("全部标记为已读");
		itemList.add("清空消息");
		// The menu is built once and reused; the item list built here is only used on that first
		// call.
		if (moreMenu == null) {
			moreMenu = new DropDownMenu(HistoryFeedActivity.this, itemList, new OnItemPickedListener() {
				
				@Override
				public void onItemPicked(Object item) {
					String select = (String) item;
					// Chooses the action by comparing the label text, so these strings must match
					// the labels added above.
					if (select.equals("全部标记为已读"))
						markAllAsRead();
					else if (select.equals("清空消息"))
						showClearDialog();
				}
			});
		}
		moreMenu.show(rightButton);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_history_feed);
		
		feedModule = getIntent().getStringExtra("INTENT_FEED_MODULE_KEY");
		// A missing extra selects the general history mode.
		if (feedModule == null)
			feedModule = "";
		initViews();
		
		loadFeed(1);
	}
	
	/**
	 * 清空所有消息
	 */
	public void clearAllMessages() {
		// Skips the request when nothing is listed.
		if (feedAdapter.getItemCount() == 0)
			return;
		
		NetTask task = null;
		if (feedModule.startsWith("iflowⅡ")) {
			task = new FlaggedNetTask(ResponseUtils.toIflow2ModuleKey(feedModule));
		}
		else
			task = new FlaggedNetTask(feedModule);
			task.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				// Shows a blocking progress dialog until the result arrives.
				showSubmittingDialog();
			}
			
			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				if (ResponseUtils.checkResponse(result, HistoryFeedActivity.this, false)) {
					// On success the local list is emptied, the footer stops offering more and the
					// empty hint appears. Notices are then cleared for every id starting with the
					// module key.
					feedAdapter.clearItems();
					
					loadMoreHelper.showIdle();
					emptyHint.show();
					GroupDataService.getInstance().clearNoticesByPrefix(feedModule);
				}
			}
		});
		task.executeTask();
	}
	
	/**
	 * 标记所有消息为已读
	 */
	public void markAllAsRead() {
		
		if (feedAdapter.getItemCount() == 0)
			return;
		
		NetTask task = null;
		
		if (feedModule.startsWith("iflowⅡ")) {
			// An empty identify id together with "all" asks the server to mark every entry in the
			// module read.
			task = new FlaggedNetTask("", "all", ResponseUtils.toIflow2ModuleKey(feedModule));
		}
		else
			task = new FlaggedNetTask("", "all", feedModule);
		
		task.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				showSubmittingDialog();
			}
			
			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				if (ResponseUtils.checkResponse(result, HistoryFeedActivity.this, false)) {
					// Only the local list and the stored notices change; the list is not reloaded.
					feedAdapter.markAllRead();
					GroupDataService.getInstance().clearNoticesByPrefix(feedModule);
				}
			}
		});
		task.executeTask();
	}
	
	/**
	 * 标记一个条目为已读
	 */
	public void markItemRead(final HistoryFeedItem item) {
		NetTask task = new FlaggedNetTask(item.getParams().getIdentify_id(), item.getFeed_id(),
				feedModule.startsWith("iflowⅡ") ? ResponseUtils.toIflow2ModuleKey(feedModule) : feedModule);
		task.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				// Marks the entry read locally as soon as the task starts, before the server
				// answers. A failed response is only reported and is not rolled back.
				item.setIs_read("1");
				feedAdapter.notifyDataSetChanged();
				GroupDataService.getInstance().clearNotice(item.getParams().getIdentify_id());
			}
			
			@Override
			public void onResult(BaseContent result) {
				ResponseUtils.checkResponse(result, HistoryFeedActivity.this, false);
			}
		});
		task.executeTask();
	}

	@Override
	public void onCurrentUserChanged(boolean companuSwitched) {
		
	}
	

}
