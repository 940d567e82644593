/*
 * Shows the user's tasks in five tabs (today, later, completed, assigned to others, watching),
 * each with a label, a rolling counter and a sliding indicator above one shared list. selectTab
 * drives each switch: it recolours the labels, moves the indicator, then setupTabList rebinds the
 * list, the title-bar refresh button and the create button for the new tab, and updateListView
 * redraws it. The completed tab pages rows from the server into jobList through LoadTasksTask. The
 * other tabs read from the GroupDataService singleton, which the refresh requests fill before
 * calling updateListView. Tab counters are read from the same singleton 500 ms after
 * scheduleTabCountUpdate is called, and are animated by updateTabCount. Clicking a task opens an
 * ApplicationFormPanel over the root layout, and while it is open it receives the back key and
 * activity results.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BottomAlignPullToRefreshUISwipeTableView;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultContentTask;
import com.jalvenix.base.DefaultContentTask2;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SectionedAdapter;
import com.jalvenix.base.UnreadStatus;
import com.jalvenix.base.TaskListAdapter;
import com.jalvenix.base.TaskListAdapter.OnTaskClickListener;
import com.jalvenix.base.TaskListAdapter3;
import com.jalvenix.base.TaskListAdapter3.OnCountChangedListener;
import com.jalvenix.base.UserGroupListTask;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.RefreshFileIdResultContent;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.custom.VoiceInputDialog;
import com.jalvenix.custom.treeview.ApplicationFormPanel;
import com.jalvenix.custom.treeview.ApplicationFormPanel.PanelListener;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.view.ViewHelper;
import com.raldatra.TimeParser;

import static com.nineoldandroids.view.ViewPropertyAnimator.animate;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements PanelListener so the detail panel can report when it opens, closes and submits, which
 * is how the list learns about completed tasks.
 */
public class TaskActivity extends GroupsBaseActivity implements PanelListener {
	private LinearLayout leftButton;
	private RelativeLayout rightButton;
	/**
	 * List adapter for the completed tab only, rebuilt on each selection of that tab and fed from
	 * jobList.
	 */
	private TaskListAdapter sectionAdapter = null;
	/**
	 * Adapter for the four other tabs, rebuilt each time one of them is selected; it keeps the
	 * last one built while the completed tab is showing, so the event and result handlers that use
	 * it still have a target.
	 */
	private TaskListAdapter3 adapter;
	/**
	 * Tab whose list is shown, one of the TAB_ constants (1 to 5); onCreate seeds it from the
	 * intent before initViews calls selectTab.
	 */
	private int currentType = TAB_TODAY;
	private RelativeLayout alarmButton;
	/**
	 * Non-null while a completed-tab page load runs; loadTasksPage starts nothing while it is set,
	 * and onPostExecute clears it.
	 */
	private LoadTasksTask loadTasksTask = null;
	/**
	 * Completed-tab rows collected across pages, created the first time that tab is set up and
	 * kept across tab switches so loaded pages survive.
	 */
	private ArrayList<JobItemContent> jobList = null;
	private BottomAlignPullToRefreshUISwipeTableView listView;
	private LoadMoreFooter loadMoreFooter;
	private TextView feedNumText;
	/**
	 * One request object reused by both refreshTodayTasks and refreshTaskList, so a load started
	 * by either blocks the other until it ends.
	 */
	private UserGroupListTask refreshTodayRequest = null;
	private DefaultContentTask refreshWatchingRequest = null;
	private RelativeLayout bottomRoot;
	private LinearLayout createButton;
	private LinearLayout voiceButton;
	private RelativeLayout rootLayout;
	
	private ImageView failImage;
	private ImageView rotateImage;
	private TextView titleText;
	private LinearLayout tabRoot1;
	private LinearLayout tabRoot2;
	private LinearLayout tabRoot3;
	private LinearLayout tabRoot4;
	private LinearLayout tabRoot5;
	/**
	 * Previously selected tab, 0 before the first selectTab; the 0 case makes highlightTab skip
	 * un-highlighting and slideIndicator place the slider without animation.
	 */
	private int currentTab = 0;
	private LinearLayout indicatorSlider;
	private RelativeLayout indicatorTab;
	
	/**
	 * Label view per tab: index 0 to 4 for TAB_TODAY to TAB_WATCHING.
	 */
	private TextView[] typeTexts = new TextView[5];
	private int[] typeTextIds = new int[]{R.id.type_text_1,R.id.type_text_2,R.id.type_text_3,R.id.type_text_4,R.id.type_text_5};
	
	/**
	 * Two stacked counter views per tab: tab index i (0-based) owns entries 2*i and 2*i+1, and the
	 * Boolean tag true marks the one currently in view.
	 */
	private TextView[] flipperTexts = new TextView[10];
	private int[] flipperTextIds = new int[]{R.id.flipper_text_1,
			R.id.flipper_text_2,R.id.flipper_text_3,R.id.flipper_text_4,
			R.id.flipper_text_5,R.id.flipper_text_6,R.id.flipper_text_7,
			R.id.flipper_text_8,R.id.flipper_text_9,R.id.flipper_text_10};
	
	/**
	 * Counter container per tab, looked up from numTextIds in initViews.
	 */
	private RelativeLayout[] numLayouts = new RelativeLayout[5];
	private int[] numTextIds = new int[]{R.id.num_text_1,R.id.num_text_2,R.id.num_text_3,
			R.id.num_text_4,R.id.num_text_5};
	public static final String ACTION_NOTIFY_TASK_LIST = "action.notify.task_list";
	/**
	 * Tab constants are 1-based, so arrays are indexed with tab - 1 and the indicator margin is
	 * (tab - 1) slider widths.
	 */
	public static final int TAB_TODAY = 1;
	public static final int TAB_LATER = 2;
	public static final int TAB_COMPLETED = 3;
	public static final int TAB_ASSIGNED = 4;
	public static final int TAB_WATCHING = 5;

	/**
	 * Each buildStatTexts call appends five "count\nlabel" strings, one per tab in tab order.
	 */
	private ArrayList<String> statTexts = new ArrayList<String>();
	/**
	 * Non-null while a task detail panel is shown; onPanelClosed clears it only when closedByUser
	 * is false.
	 */
	private ApplicationFormPanel detailPopup = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task); 
		currentType = getIntent().getIntExtra("INTENT_TYPE_KEY",
				TAB_TODAY);
		initViews();
		updateListView();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a detail panel is shown, back hides the panel and consumes the key, so the
		// activity does not finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (detailPopup != null) {
				detailPopup.hidePanel(true);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	private void initViews() {
		LinearLayout divider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
		if (divider != null) {
			divider.setVisibility(View.INVISIBLE);
		}
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rightButton = (RelativeLayout) findViewById(R.id.groups_titlebar_right_btn);
		alarmButton = (RelativeLayout) findViewById(R.id.groups_titlebar_alarm_btn);
		alarmButton.setVisibility(View.GONE);
		feedNumText = (TextView) findViewById(R.id.task_feed_num);
		rootLayout = (RelativeLayout) findViewById(R.id.task_root);
		
		indicatorSlider = (LinearLayout) findViewById(R.id.task_indicate_slider);
		LayoutParams layoutParams = (LayoutParams) indicatorSlider.getLayoutParams();
		// Each tab takes one fifth of the screen width; slideIndicator positions the slider in
		// multiples of this width.
		layoutParams.width = GroupsHelper.getScreenWidth(this, 0) / 5;
		indicatorSlider.setLayoutParams(layoutParams);
		indicatorTab = (RelativeLayout) findViewById(R.id.task_indicate_tab);
		
		/* 标题文字 */
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("任务");
		
		tabRoot1 = (LinearLayout) findViewById(R.id.click_root_1);
		tabRoot1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectTab(TAB_TODAY);
			}
		});
		tabRoot2 = (LinearLayout) findViewById(R.id.click_root_2);
		tabRoot2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectTab(TAB_LATER);
			}
		});
		tabRoot3 = (LinearLayout) findViewById(R.id.click_root_3);
		tabRoot3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectTab(TAB_COMPLETED);
			}
		});
		tabRoot4 = (LinearLayout) findViewById(R.id.click_root_4);
		tabRoot4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectTab(TAB_ASSIGNED);
			}
		});
		tabRoot5 = (LinearLayout) findViewById(R.id.click_root_5);
		tabRoot5.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectTab(TAB_WATCHING);
			}
		});
		
		
		// The view arrays must be filled before setTabCounter and selectTab below, which index
		// into them.
		for (int i = 0; i < numLayouts.length; i++) {
			numLayouts[i] = (RelativeLayout) findViewById(numTextIds[i]);
		}
		for (int i = 0; i < flipperTexts.length; i++) {
			flipperTexts[i] = (TextView) findViewById(flipperTextIds[i]);
		}
		for (int i = 0; i < typeTextIds.length; i++) {
			typeTexts[i] = (TextView) findViewById(typeTextIds[i]);
		}
		/* 初始化计数 */
		setTabCounter(0, 20, 0);
		setTabCounter(1, 20, 0);
		setTabCounter(2, 20, 0);
		setTabCounter(3, 20, 0);
		setTabCounter(4, 20, 0);
		
		// Real counts come from GroupDataService 500 ms later and roll up from 0.
		scheduleTabCountUpdate();
		
		failImage = (ImageView) findViewById(R.id.groups_titlebar_right_fail_image);
		failImage.setVisibility(View.INVISIBLE);
		rotateImage = (ImageView) findViewById(R.id.groups_titlebar_right_rotate_image);
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		
		TextView subText = (TextView) findViewById(R.id.groups_titlebar_left_sub_text);
		subText.setVisibility(View.GONE);
		
		listView = (BottomAlignPullToRefreshUISwipeTableView) findViewById(R.id.task_list);
		bottomRoot = (RelativeLayout) findViewById(R.id.bottom_root);
		createButton = (LinearLayout) findViewById(R.id.bottom_create);
		voiceButton = (LinearLayout) findViewById(R.id.bottom_voice);
		voiceButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Voice creation opens only when the upgrade dialog check returns true.
				if(GroupsHelper.showProfessionalUpgradeDialog(TaskActivity.this, null))
					createTask();
			}
		});
		bottomRoot.setVisibility(View.VISIBLE);
		// Hands the bottom bar to the list view, which is shown here before the tab setup below
		// may hide it.
		listView.setBottomView(bottomRoot);
		// currentTab is still 0 here, so the first selection highlights and places the indicator
		// without animation.
		selectTab(currentType);
		setupTabList();
	}
	
	/**
	 * tabIndex is 0-based; both stacked views get the same value, the front one is tagged as
	 * visible and the back one is shifted up by its own height so updateTabCount can roll it in
	 * later.
	 */
	private void setTabCounter(int tabIndex, int size, int value){
		TextView textView = flipperTexts[tabIndex * 2];
		textView.setText("" + value);
		textView.setTag(true);
		textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		
		TextView backTextView = flipperTexts[tabIndex * 2 + 1];
		backTextView.setTag(false);
		backTextView.setText("" + value);
		backTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		backTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		
		// Size 46 is the only size painted blue; any other size is dark grey, e.g.
		// setTabCounter(0, 20, 0) sets entries 0 and 1 to grey "0".
		if(size == 46){
			textView.setTextColor(0xFF3BA9FF);
			backTextView.setTextColor(0xFF3BA9FF);
		} else{
			textView.setTextColor(0xFF3D3D3D);
			backTextView.setTextColor(0xFF3D3D3D);
		}
		
		ViewHelper.setTranslationY(backTextView, - backTextView.getHeight());
	}
	
	protected void selectTab(int tabIndex){
		// Both calls read the old tab from currentTab, so they must run before it is overwritten
		// below.
		highlightTab(currentTab ,tabIndex);
		slideIndicator(currentTab, tabIndex);
		currentTab = tabIndex;
		currentType = tabIndex;
		// Rebinds the list, buttons and adapter for the new tab before updateListView redraws it.
		setupTabList();
		updateListView();
	}
	
	private void slideIndicator(final int current, final int next){
		// First selection: the margin is set directly, e.g. next = 3 with a 216-px slider gives
		// leftMargin 432.
		if(current == 0){
			LayoutParams layoutParams = (LayoutParams) indicatorSlider.getLayoutParams();
			layoutParams.leftMargin = (next - 1) * layoutParams.width  ;
			indicatorSlider.setLayoutParams(layoutParams);
		} else{
			LayoutParams layoutParams = (LayoutParams) indicatorSlider.getLayoutParams();
			layoutParams.leftMargin = (next - 1) * layoutParams.width  ;
			indicatorSlider.setLayoutParams(layoutParams);
			// The final margin is set first, then the animation starts one tab-distance back and
			// moves to 0, e.g. current 2, next 4, width 216: margin 648, animation starts at -432,
			// so the slider seems to glide from 216 to 648 in 300 ms.
			TranslateAnimation animation = new TranslateAnimation(-layoutParams.width * (next - current),0,0,0);
			animation.setDuration(300);
			indicatorSlider.startAnimation(animation);
		}
	}
	
	private void highlightTab(int current ,int next){
		// Tests the field rather than the current parameter; selectTab passes the field's value,
		// so both agree there.
		if(currentTab == 0){
			typeTexts[next - 1].setTextColor(0xFF3BA9FF);
			
			flipperTexts[(next - 1) * 2].setTextColor(0xFF3BA9FF);
			flipperTexts[(next - 1) * 2 + 1].setTextColor(0xFF3BA9FF);
		}else{
			// Old tab: grey label and black counters; the new tab then gets a blue label and blue
			// counters.
			typeTexts[current - 1].setTextColor(0xFF9D9D9D);
			
			flipperTexts[(current - 1) * 2].setTextColor(0xFF000000);
			flipperTexts[(current - 1) * 2 + 1].setTextColor(0xFF000000);
			
			typeTexts[next - 1].setTextColor(0xFF3BA9FF);
			
			flipperTexts[(next - 1) * 2].setTextColor(0xFF3BA9FF);
			flipperTexts[(next - 1) * 2 + 1].setTextColor(0xFF3BA9FF);
		} 
	}
	
	private void setupTabList(){
		// Resets list settings first so that the completed tab's white background, disabled swipe
		// and pull, and hidden bottom bar do not carry over to the next tab.
		applyListConfig();
		switch (currentType) {
		case TAB_TODAY:
			listView.setPullToRefresh(true);
			rightButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					refreshTaskList(true);
				}
			});
			createButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only the today tab opens creation with the default start and end times; the
					// other tabs pass empty times.
					if(GroupsHelper.showProfessionalUpgradeDialog(TaskActivity.this, null))
						ActivityLauncher.openCreateTaskWithTimes(TaskActivity.this, SmartCoverActivity.sourceGroupId, SmartCoverActivity.sourceProjectId, SmartCoverActivity.sourceCustomerId, GroupsHelper.getDefaultTaskStartTime(), GroupsHelper.getDefaultTaskEndTime(), true);
				}
			});
			adapter = new TaskListAdapter3(this,
					currentType, listView, itemClickListener);
			// Any count change reported by the adapter reschedules the delayed counter refresh for
			// all five tabs.
			adapter.setListener(new OnCountChangedListener() {
				@Override
				public void onCountChanged(int num) {
					scheduleTabCountUpdate();
				}
			});
			listView.setAdapter(adapter);
			listView.setSectionClass(SectionedAdapter.Section.class);
			// manage the expanded state
			listView.setSwipeListViewListener(adapter);
			// Pulling does not reload: the refresh indicator is closed at once and the gesture
			// opens task creation if the upgrade check passes.
			listView.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					listView.finishRefreshing();
					if(GroupsHelper.showProfessionalUpgradeDialog(TaskActivity.this, null))
						ActivityLauncher.openCreateTaskWithTimes(TaskActivity.this, SmartCoverActivity.sourceGroupId, SmartCoverActivity.sourceProjectId, SmartCoverActivity.sourceCustomerId, GroupsHelper.getDefaultTaskStartTime(), GroupsHelper.getDefaultTaskEndTime(), true);
				}
			});
			break;
		case TAB_LATER:
			listView.setPullToRefresh(true);
			rightButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					refreshTaskList(true);
				}
			});
			createButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(GroupsHelper.showProfessionalUpgradeDialog(TaskActivity.this, null))
						ActivityLauncher.openCreateTaskWithTimes(TaskActivity.this, SmartCoverActivity.sourceGroupId, SmartCoverActivity.sourceProjectId, SmartCoverActivity.sourceCustomerId, "", "", true);
				}
			});
			adapter = new TaskListAdapter3(this,
					currentType, listView, itemClickListener);
			adapter.setListener(new OnCountChangedListener() {
				@Override
				public void onCountChanged(int num) {
					scheduleTabCountUpdate();
				}
			});
			listView.setAdapter(adapter);
			// manage the expanded state
			listView.setSwipeListViewListener(adapter);
			listView.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					listView.finishRefreshing();
					if(GroupsHelper.showProfessionalUpgradeDialog(TaskActivity.this, null))
						ActivityLauncher.openCreateTaskWithTimes(TaskActivity.this, SmartCoverActivity.sourceGroupId, SmartCoverActivity.sourceProjectId, SmartCoverActivity.sourceCustomerId, "", "", true);
				}
			});
			break;
		// Completed tab: the title-bar button reloads page 1 and the footer loads the next page.
		case TAB_COMPLETED:
			listView.setBackgroundResource(R.color.white);
			listView.setPullToRefresh(true);
			if(loadMoreFooter == null){
				loadMoreFooter = new LoadMoreFooter(this, listView, new OnClickListener() {

					@Override
					public void onClick(View v) {
						loadTasksPage(false);
					}
				});
			}
			rightButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					loadTasksPage(true);
				}
			});
			createButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(GroupsHelper.showProfessionalUpgradeDialog(TaskActivity.this, null))
						ActivityLauncher.openCreateTaskWithTimes(TaskActivity.this, SmartCoverActivity.sourceGroupId, SmartCoverActivity.sourceProjectId, SmartCoverActivity.sourceCustomerId, "", "", true);
				}
			});
			// A fresh footer bound to this list is created on each selection of this tab.
			loadMoreFooter = new LoadMoreFooter(TaskActivity.this, listView, new OnClickListener() {

				@Override
				public void onClick(View v) {
					loadTasksPage(false);
				}
			});
			if(jobList == null)
				jobList = new ArrayList<JobItemContent>();
			// Clicking a completed task only removes it from jobList and redraws the adapter;
			// nothing here tells the server.
			sectionAdapter = new TaskListAdapter(this, new OnTaskClickListener() {
				@Override
				public void onTaskClick(JobItemContent item) {
					jobList.remove(item);
					sectionAdapter.setTasks(jobList);					
				}
			});
			sectionAdapter.setTasks(jobList);
			listView.setAdapter(sectionAdapter);
			listView.setSectionClass(SectionedAdapter.Section.class);
			// No swipe, no pull and no bottom bar on this tab; applyListConfig restores all three
			// on the next selection.
			listView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
			listView.disablePullToRefresh();
			bottomRoot.setVisibility(View.GONE);
			break;
		case TAB_ASSIGNED:
			listView.setPullToRefresh(true);
			rightButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					refreshTaskList(true);
				}
			});
			createButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(GroupsHelper.showProfessionalUpgradeDialog(TaskActivity.this, null))
						ActivityLauncher.openCreateTaskWithTimes(TaskActivity.this, SmartCoverActivity.sourceGroupId, SmartCoverActivity.sourceProjectId, SmartCoverActivity.sourceCustomerId, "", "", true);
				}
			});
			adapter = new TaskListAdapter3(this, 
					currentType, listView, itemClickListener);
			adapter.setListener(new OnCountChangedListener() {
				@Override
				public void onCountChanged(int num) {
					scheduleTabCountUpdate();
				}
			});
			listView.setAdapter(adapter);
			// Unlike the today and later tabs, this tab turns swiping off and registers no swipe
			// listener.
			listView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
			listView.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					listView.finishRefreshing();
					if(GroupsHelper.showProfessionalUpgradeDialog(TaskActivity.this, null))
						ActivityLauncher.openCreateTaskWithTimes(TaskActivity.this, SmartCoverActivity.sourceGroupId, SmartCoverActivity.sourceProjectId, SmartCoverActivity.sourceCustomerId, "", "", true);
				}
			});
			break;
		case TAB_WATCHING:
			listView.setPullToRefresh(true);
			// The watching tab refreshes through its own request, which saves followed tasks
			// instead of today's tasks.
			rightButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					refreshWatchingTasks(true);
				}
			});
			createButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(GroupsHelper.showProfessionalUpgradeDialog(TaskActivity.this, null))
						ActivityLauncher.openCreateTaskWithTimes(TaskActivity.this, SmartCoverActivity.sourceGroupId, SmartCoverActivity.sourceProjectId, SmartCoverActivity.sourceCustomerId, "", "", true);
				}
			});
			adapter = new TaskListAdapter3(this, 
					currentType, listView, itemClickListener);
			adapter.setListener(new OnCountChangedListener() {
				@Override
				public void onCountChanged(int num) {
					scheduleTabCountUpdate();
				}
			});
			listView.setAdapter(adapter);
			listView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
			listView.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					listView.finishRefreshing();
					if(GroupsHelper.showProfessionalUpgradeDialog(TaskActivity.this, null))
						ActivityLauncher.openCreateTaskWithTimes(TaskActivity.this, SmartCoverActivity.sourceGroupId, SmartCoverActivity.sourceProjectId, SmartCoverActivity.sourceCustomerId, "", "", true);
				}
			});
			break;
		}
	}
	
	/**
	 * Default list state shared by all tabs; the footer goes idle so a "load more" prompt from the
	 * completed tab does not linger.
	 */
	private void applyListConfig(){
		if(loadMoreFooter != null){
			loadMoreFooter.showIdle();
		}
		listView.setSwipeMode(SwipeListView.SWIPE_MODE_BOTH);
		listView.setPullToRefresh(true);
		bottomRoot.setVisibility(View.VISIBLE);
		listView.setBackgroundColor(0xFFEEEEEE);
	}
	
	private void loadTasksPage(boolean forcePage1){
		// Only one page load at a time; a call while one is running is dropped.
		if(loadTasksTask==null){
			int page = 1;
			if(!forcePage1)
				page = 1+jobList.size()/20;
			// forcePage1 is passed as the task's append flag, which is true only for reloads from
			// page 1.
			loadTasksTask = new LoadTasksTask(page, forcePage1);
			loadTasksTask.executeOnExecutor(NetTask.executor);
		}
	}
	
	private void refreshWatchingCount(){
		// A new request is built on each call, so overlapping calls are not merged; failures are
		// silent because checkResponse gets no context.
		NetTask request = new DefaultContentTask();
		request.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onResult(BaseContent result) {
				JobListContent ret = (JobListContent) result;
				if(GroupsHelper.checkResponse(result, null, false)){
					GroupDataService.getInstance().saveFollowedTasks(ret.getData());
					// Watching is tab index 4, so its counter is set straight from the size of the
					// returned list.
					updateTabCount(4, ret.getData().size());
				}
			}
		});
		request.executeTask();
	}
	
	private void refreshWatchingTasks(final boolean showToast){
		if(refreshWatchingRequest == null)
			refreshWatchingRequest = new DefaultContentTask();
		// A call that arrives while the shared request is loading is ignored, and its showToast
		// value is lost.
		if(!refreshWatchingRequest.isLoading()){
			refreshWatchingRequest.setListener(new TaskListener() {
				
				@Override
				public void onStart() {
					// showToast selects a manual refresh: the spinner, fail icon and toasts appear
					// only then, and silent calls change only the data.
					if(showToast){
						startRotateAni(rotateImage);
						failImage.setVisibility(View.INVISIBLE);
					}
				}
				
				@Override
				public void onResult(BaseContent result) {
					rotateImage.clearAnimation();
					JobListContent ret = (JobListContent) result;
					if(!GroupsHelper.checkResponse(result, TaskActivity.this, false) || ret.getData()==null){
						if(showToast){
							failImage.setVisibility(View.VISIBLE);
							GroupsHelper.showToast("刷新失败，请检查网络或重试", 10);
						}
					}else{
						if(showToast){
							GroupsHelper.showToast("刷新成功", 10);
						}
						// Followed tasks are saved to the singleton before updateListView, which
						// is what the watching adapter redraws from.
						GroupDataService.getInstance().saveFollowedTasks(ret.getData());
						updateListView();
					}
				}
			});
			refreshWatchingRequest.executeTask();
		}
	}
	
	/* 两个叠放的数字视图翻动切换到新计数 */
	private void updateTabCount(int typeIndex, int newCount){
		// Counters hold at most four digits, so larger values show as 9999.
		if(newCount > 9999)
			newCount = 9999;
		TextView backTextView;
		TextView textView = flipperTexts[typeIndex * 2];
		TextView oldTextView = flipperTexts[typeIndex * 2 + 1];
		int currentCount = 0;
		// Normalises the pair so that textView is the one now in view and backTextView is the
		// hidden one, whichever order the tags are in.
		if((Boolean) textView.getTag()){
			currentCount = GroupsHelper.parseIntOr(textView.getText().toString(), 0);
			backTextView = oldTextView;
		}else{
			currentCount = GroupsHelper.parseIntOr(oldTextView.getText().toString(), 0);
			backTextView = textView;
			TextView temp = textView;
			textView = oldTextView;
			oldTextView = temp;
		}
		// An unchanged count starts no animation and leaves the tags as they are.
		if(currentCount == newCount)
			return;
		// Tags are swapped before animating so the next call treats the incoming view as the
		// visible one.
		textView.setTag(false);
		backTextView.setTag(true);
		backTextView.setText("" + newCount);
		// A decrease rolls down: the new number drops in from above while the old one drops out
		// below, e.g. 5 to 3; an increase rolls the other way.
		if(newCount < currentCount){
			ViewHelper.setTranslationY(backTextView, - backTextView.getHeight());
			animate(backTextView).translationY(0).setDuration(300).setListener(new AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
			animate(textView).translationY(textView.getHeight()).setDuration(300);
		}
		else{
			ViewHelper.setTranslationY(backTextView, backTextView.getHeight());
			animate(backTextView).translationY(0).setDuration(300).setListener(new AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
			animate(textView).translationY(- textView.getHeight()).setDuration(300);
		}
	}

	private void buildStatTexts() {
		statTexts.add(GroupDataService.getInstance().getTodayJobs().size() + "\n今日待办");
		statTexts.add(GroupDataService.getInstance().getLaterJobs().size() + "\n以后");
		// Completed uses the stored count rather than a list size, because that tab pages its rows
		// from the server.
		statTexts.add(GroupDataService.getInstance().getCompletedCount() + "\n已完成");
		statTexts.add(GroupDataService.getInstance().getJobsAssignedToOthers().size() + "\n分给别人");
		statTexts.add(GroupDataService.getInstance().getFollowedJobs().size() + "\n关注");
	}
	
	private void scheduleTabCountUpdate(){
		// Posted on a view so it runs on the UI thread after 500 ms, reading whatever
		// GroupDataService holds at that moment.
		indicatorTab.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				int todayCount = GroupDataService.getInstance().getTodayJobs().size();
				// The today counter is capped at 99, e.g. 150 shows 99; the other tabs are capped
				// only at 9999 by updateTabCount.
				if(todayCount >= 100)
					todayCount = 99;
				updateTabCount(0, todayCount);
				updateTabCount(1, GroupDataService.getInstance().getLaterJobs().size());
				updateTabCount(2, GroupDataService.getInstance().getCompletedCount());
				updateTabCount(3, GroupDataService.getInstance().getJobsAssignedToOthers().size());
				updateTabCount(4, GroupDataService.getInstance().getFollowedJobs().size());
			}
		}, 500);
	}

	private void showTaskDetailPopup(JobItemContent job) {
		// Only one panel at a time; clicks while one is shown are ignored.
		if (detailPopup == null) {
			detailPopup = new ApplicationFormPanel(this, rootLayout,
					job.getJobDoneTemplateId(), job, this);
			detailPopup.showPanel(true);
		}
	}

	public void createTask(){
		new VoiceInputDialog(this, false, new VoiceInputDialog.CommandListener() {

			@Override
			public void onVoiceResult(String text,
					ArrayList<String> ourl_list,
					ArrayList<String> length_list) {
				// Empty voice text creates nothing; the URL and length lists are copied into new
				// lists before they are attached to the draft.
				if(!text.equals("")){
					ArrayList<String> urls = new ArrayList<String>();
					urls.addAll(ourl_list);
					ArrayList<String> lenghts = new ArrayList<String>();
					lenghts.addAll(length_list);
					String time = TimeParser.extractTime(TaskActivity.this, text);
					JobDetailContent newJobContent = new JobDetailContent();
					newJobContent.setContent(text);
					newJobContent.setResource(urls);
					newJobContent.setResource_length(lenghts);
					newJobContent.setFrom_group_id(SmartCoverActivity.sourceGroupId);
					newJobContent.setProject_id(SmartCoverActivity.sourceProjectId);
					newJobContent.setCustomer_id(SmartCoverActivity.sourceCustomerId);
					// A time found in the text sets the start and an end one hour later, with
					// overflow spilling into the next day, e.g. 09:30:00 ends 10:30:00 and
					// 23:30:00 ends 00:30:00 the next day.
					if(!time.equals("")){
						newJobContent.setStart_date(time);
						newJobContent.setEnd_date(new DateTime(time).plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover).format("YYYY-MM-DD hh:mm:ss"));
					}else{
						// With no time in the text, only the today tab fills in default dates;
						// other tabs open the draft without dates.
						if(currentType == TAB_TODAY){
							newJobContent.setEnd_date(GroupsHelper.getDefaultTaskEndTime());
							newJobContent.setStart_date(GroupsHelper.getDefaultTaskStartTime());
						}
					}
					
					ActivityLauncher.openCreateTaskFromDetail(TaskActivity.this, newJobContent, true);
				}
			}
		}).show();
	}

	/*
	 * 点击列表中的item
	 */
	private OnJobItemClickListener itemClickListener = new OnJobItemClickListener() {

		// Given to each TaskListAdapter3; a clicked job opens the detail panel.
		@Override
		public void onJobItemClick(JobItemContent job) {
			showTaskDetailPopup(job);
		}
	};

	/**
	 * Callback the task adapters use to report which job was clicked.
	 */
	public interface OnJobItemClickListener {
		public void onJobItemClick(JobItemContent job);
	}

	@Override
	public void onCurrentUserChanged(boolean guestChanged) {

		// The watching tab refetches without a toast.
		if(currentType == TAB_WATCHING)
			refreshWatchingTasks(false);
		// The feed badge and counters are refreshed on every call; the three fetches below run
		// only when the global flag is set.
		updateFeedBadge();
		scheduleTabCountUpdate();
		if (GlobalDefine.needRefreshTasks) {
			// The flag is cleared before the requests start, so later calls do not repeat them.
			GlobalDefine.needRefreshTasks = false;
			refreshTodayTasks();
			refreshCompletedCount();
			refreshWatchingCount();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void handleEvent(int eventType, Object params) {
		super.handleEvent(eventType, params);
		// Event 0 carries a map of task ids; the offline id is replaced by the online one in the
		// adapter currently held.
		if(eventType == 0 && params instanceof HashMap){
			HashMap<String, String> param = (HashMap<String, String>)params;
			String offlineId = param.get("offlineTaskId");
			String onlineId = param.get("onlineTaskId");
			if(adapter !=null)
				adapter.replaceTaskId(offlineId, onlineId);
		}
		else if(eventType == 6)
			updateListView();
		else if (eventType == 9) {
			updateFeedBadge();
		}
	}

	public void updateFeedBadge() {
		// Unread feed tasks set the badge: hidden at 0, shown as a number up to 99, and "99+"
		// above, e.g. 120 shows "99+".
		int pending = UnreadStatus
				.getUnreadCount("TYPE_FEED_TASK");
		if (pending > 0) {
			feedNumText.setVisibility(View.VISIBLE);
		} else {
			feedNumText.setVisibility(View.INVISIBLE);
		}
		if (pending > 99) {
			feedNumText.setText("99+");
		} else {
			feedNumText.setText(pending + "");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// While a detail panel is shown, every result goes to it and none of the handling below
		// runs.
		if(detailPopup!=null){
			detailPopup.onActivityResult(requestCode, resultCode, data);
		}else{
			if(requestCode == 22 && resultCode == 6){
				GlobalDefine.lastCreateTaskGroupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
				// An empty group id is stored as "PRIVATE_JOB_ID" before the last-used group,
				// project and customer are remembered.
				if(GlobalDefine.lastCreateTaskGroupId.equals(""))
					GlobalDefine.lastCreateTaskGroupId = "PRIVATE_JOB_ID";
				GlobalDefine.lastCreateTaskProjectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
				GlobalDefine.lastCreateTaskCustomerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
				SmartCoverActivity.rememberLastCreateTask();
			}
			if(resultCode == 5 || resultCode == 3 || resultCode == 6)
				updateListView();
			else if(resultCode == 51){
				updateListView();
				if(currentType==TAB_COMPLETED)
					loadTasksPage(true);
				else if(currentType==TAB_WATCHING)
					refreshWatchingTasks(false);
				else
					refreshTaskList(false);
			}
			else if(resultCode == 2){
				// Result 2 updates the start, end and reminder times of one job in the adapter by
				// its id.
				String time = data.getStringExtra("INTENT_JOB_END_TIME_KEY");
				String startTime = data.getStringExtra("INTENT_JOB_START_TIME_KEY");
				ArrayList<String> remindList = data.getStringArrayListExtra("INTENT_JOB_REMIND_KEY");
				String jobId = data.getStringExtra("INTENT_JOB_ID_KEY");
				if(adapter !=null)
					adapter.updateTaskDates(jobId, startTime, time, remindList);
			}
		}
	}

	@Override
	public void onPanelClosed(boolean closedByUser) {
		// The reference is dropped and the list redrawn only for closes not made by the user.
		if(!closedByUser){
			detailPopup = null;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPanelOpened(boolean closedByUser) {
		
	}
	
	@Override
	public void onSubmitted(String result, Object job) {
		// The panel's job object must be a JobItemContent; the adapter marks it completed with the
		// submitted result.
		JobItemContent jobItem = (JobItemContent) job;
		// 更新列表
		adapter.completeTask(jobItem, result);
	}
	public void refreshTodayTasks() {		
		// One request object is reused. It is built only the first time, and each call that finds
		// it idle restarts it with its own listener, so calls during a load are ignored.
		if(refreshTodayRequest == null)
			refreshTodayRequest = new UserGroupListTask();
		if(!refreshTodayRequest.isLoading()){
			refreshTodayRequest.setListener(new TaskListener() {
				@Override
				public void onStart() {}	
	
				@Override
				public void onResult(BaseContent result) {
					JobListContent ret = (JobListContent) result;
					// Only a valid response with data is saved; failures change nothing and show
					// nothing, as no spinner was started.
					if(GroupsHelper.checkResponse(result, TaskActivity.this, false) && ret.getData()!=null){
						GroupDataService.getInstance().saveTodayTasks(ret.getData());
						scheduleTabCountUpdate();
						updateListView();
					}
				}
			});
			refreshTodayRequest.executeTask();
		}
	}
	
	public void refreshTaskList(final boolean showToast) {
		if(refreshTodayRequest == null)
			refreshTodayRequest = new UserGroupListTask();
		if(!refreshTodayRequest.isLoading()){
			// Same shared request as refreshTodayTasks, but with UI feedback when showToast is
			// true.
			refreshTodayRequest.setListener(new TaskListener() {
				@Override
				public void onStart() {
					if(showToast){
						startRotateAni(rotateImage);
						failImage.setVisibility(View.INVISIBLE);
					}
				}	
	
				@Override
				public void onResult(BaseContent result) {
					JobListContent ret = (JobListContent) result;
					// The spinner is stopped whatever the outcome, and the fail icon is shown only
					// on a manual refresh that fails.
					rotateImage.clearAnimation();
					if(!GroupsHelper.checkResponse(result, TaskActivity.this, false) || ret.getData()==null){
						if(showToast){
							failImage.setVisibility(View.VISIBLE);
							GroupsHelper.showToast("刷新失败，请检查网络或重试", 10);
						}
					}else{
						if(showToast){
							GroupsHelper.showToast("刷新成功", 10);
						}
						GroupDataService.getInstance().saveTodayTasks(ret.getData());
						updateListView();
					}
				}
			});
			refreshTodayRequest.executeTask();
		}
	}

	public void updateListView() {
		// Completed tab: an empty list triggers a page 1 load, and a list that is a whole number
		// of pages offers "load more", e.g. 40 rows shows the prompt and 35 rows does not.
		if(currentType == TAB_COMPLETED){
			if(jobList.isEmpty())
				loadTasksPage(true);
			else if(jobList.size()%20 == 0)
				loadMoreFooter.showLoadMore();
		}else{
			adapter.notifyDataSetChanged();
		}
		buildStatTexts();
	}
	
	/**
	 * Loads one page of 20 server tasks on the network executor into jobList; the pre and post
	 * steps run on the UI thread and update the spinner and footer.
	 */
	public class LoadTasksTask extends AsyncTask<Void, Void, Void>{
		private JobListContent result = null;
		private int page=1;
		private boolean append = false;
		LoadTasksTask(int page, boolean append){
			this.page = page;
			this.append = append;
		}
		@Override
		protected Void doInBackground(Void... params) {

			// Runs off the UI thread with the current user's id and token; a failure is left to
			// checkResponse in onPostExecute.
			result= GroupApi.getHomeTasksByUserId(currentUser.getId(), currentUser.getToken()
					,20, page,true,false,false);
			return null;
		}
		@Override
		protected void onPostExecute(Void param) {
			// Cleared first so a new page load can start even if the rest of this handler fails.
			loadTasksTask = null;
			rotateImage.clearAnimation();
			if (GroupsHelper.checkResponse(result, TaskActivity.this, false) && result.getData()!=null) {
				// Page 1 replaces the list; the success toast appears only if there were rows
				// before, so the first load is quiet.
				if(page == 1){
					if(!jobList.isEmpty())
						GroupsHelper.showToast("刷新成功", 10);
					jobList.clear();
				}
				if(currentType == TAB_COMPLETED){
					// A short page is the last one: the footer goes idle, and on a reload from
					// page 1 the row count is the total, e.g. 12 rows sets the completed count and
					// counter to 12.
					if(result.getData().size()<20){
						if(append){
							GroupDataService.getInstance().saveCompletedCount(result.getData().size());
							updateTabCount(2, result.getData().size());
						}
						loadMoreFooter.showIdle();
					}
					else
						loadMoreFooter.showLoadMore();
				}
				jobList.addAll(result.getData());
				sectionAdapter.setTasks(jobList);
			} else {
				// On failure, page 1 shows the fail icon and a toast, while a later page puts
				// "load more" back so the user can retry.
				if(currentType == TAB_COMPLETED){
					if(page == 1){
						failImage.setVisibility(View.VISIBLE);
						GroupsHelper.showToast("刷新失败，请检查网络或重试", 10);
					}else if(page > 1)
						loadMoreFooter.showLoadMore();
				}
			}
			super.onPostExecute(param);
		}
		@Override
		protected void onPreExecute() {
			// Page 1 spins the title-bar icon; later pages show loading in the footer instead.
			if(page == 1){
				startRotateAni(rotateImage);
				failImage.setVisibility(View.INVISIBLE);
			}
			else if(page > 1)
				loadMoreFooter.showLoading();
			super.onPreExecute();
		}
	}
	
	public void refreshCompletedCount(){
		// Fetches the completed total on its own; the response data is a string parsed with 0 as
		// the fallback, then saved and shown on tab index 2.
		NetTask request = new DefaultContentTask2();
		request.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onResult(BaseContent result) {
				RefreshFileIdResultContent ret = (RefreshFileIdResultContent) result;
				if(GroupsHelper.checkResponse(ret, null, false)){
					int count = GroupsHelper.parseIntOr(ret.getData(), 0);
					GroupDataService.getInstance().saveCompletedCount(count);
					updateTabCount(2, count);
				}
			}
		});
		request.executeTask();
	}
	
	public void startRotateAni(View view) {
		// One counter-clockwise turn about the view's centre each second, repeated at constant
		// speed until a result handler calls clearAnimation.
		Animation rotateAnimation = new RotateAnimation((float) 0,
				-360f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(1000);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatMode(Animation.RESTART);
		view.startAnimation(rotateAnimation);
	}
	
}
