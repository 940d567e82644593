/*
 * Shows one target's tasks on two pages, pending and completed, with a tab indicator kept in step
 * with a ViewPager. The target comes from the intent as a prefixed string (project_, customer_,
 * workplan_, p2p_, or a bare group id), and that prefix picks how counts are fetched, how new
 * tasks are created and what voice input fills in. doingCount and completeCount are shared state:
 * the network paths, the customer-only setters and the intent all write them, and updateTabTitles
 * renders them into the tab labels. The bound fragments call the public show/hide image methods
 * with a page position, and returning screens trigger refreshes through onActivityResult.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.GroupCompleteTaskFragment;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.activity.fragment.TaskListFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CreateProjectContent;
import com.jalvenix.content.GroupProjectAndTaskCountContent;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.custom.VoiceInputDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.FlagSetTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.raldatra.TimeParser;
import com.jalvenix.service.GroupDataService;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

public class GroupTaskListActivity extends GroupsBaseActivity {
	
	/**
	 * Page order: index 0 is pending and 1 is done. Positions are resolved with indexOf on this
	 * list, so it must match the fragment class order added in initPager.
	 */
	private ArrayList<String> tabNames = new ArrayList<String>();
	
	/**
	 * Tab labels. onTabChanged also uses them as match keys, because the displayed title may carry
	 * a " (n)" count suffix.
	 */
	public static final String PENDING_TAB = "待处理";
	public static final String DONE_TAB = "已完成";
	
	private IndicateTabView indicateTab;
	
	private ViewPager pager;
	
	private TabPagerAdapter pagerAdapter;
	
	/**
	 * Prefixed target string whose prefix selects every branch below. It must be non-null, since
	 * startsWith is called on it without a check.
	 */
	private String jobTarget;
	
	private String workPlanId;
	
	private RelativeLayout bottomRoot;
	
	private LinearLayout titleLeftBtn;
	private TextView titleLeftText;
	
	private RelativeLayout titleRightBtn;
	private ImageView titleRightFailImage;
	private ImageView titleRightRotateImage;
	
	private RelativeLayout titleRightBtn2;
	private ImageView titleRightFailImage2;
	private ImageView titleRightRotateImage2;
	
	private LinearLayout bottomCreate;
	private LinearLayout bottomVoice;
	
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
	
	/**
	 * Null means the counts are unknown, and while either one is null updateTabTitles shows the
	 * bare labels.
	 */
	private String doingCount = null;
	private String completeCount = null;
	
	private String groupId = "";
	
	private boolean showCompletedTab = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_task_list);
		
		jobTarget = getIntent().getStringExtra("INTENT_JOB_TARGET_KEY");
		workPlanId = getIntent().getStringExtra("INTENT_WORK_PLAN_ID");
		
		showCompletedTab = getIntent().getBooleanExtra("INTENT_JOB_TAB_KEY", false);
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		
		// Counts passed in by the caller let the titles show numbers before any fetch finishes.
		doingCount = getIntent().getStringExtra("INTENT_JOB_COUNT_KEY");
		completeCount = getIntent().getStringExtra("INTENT_JOB_COMPLETE_KEY");
		
		// initViews must run before initPager, because the pager's page-selected callback touches
		// indicateTab and both title buttons. refreshCounts comes last so a fetch result always
		// finds the views in place.
		initViews();
		
		initPager();
		refreshCounts();
		
		// The default result is cancelled. A successful project count fetch later overwrites it
		// with 5, which tells the caller that counts changed.
		setResult(RESULT_CANCELED);
	}
	
	private void initViews() {
		
		LinearLayout lineView = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
		// The null check lets layouts without this divider still work.
		if (lineView != null) {
			lineView.setVisibility(View.INVISIBLE);
		}
		
		titleLeftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("任务");
		
		TextView leftSubText = (TextView)findViewById(R.id.groups_titlebar_left_sub_text);
		leftSubText.setVisibility(View.GONE);
		
		titleRightBtn = (RelativeLayout)findViewById(R.id.groups_titlebar_right_btn);
		titleRightBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This refresh button acts only when the pending list fragment is current.
				// onPageSelected shows it only on that page.
				TabBaseFragment curFragment = pagerAdapter.getCurrentFragment();
				if (curFragment instanceof TaskListFragment) {
					refreshCounts();
					((TaskListFragment)curFragment).loadTasks();
				}
				
			}
		});
		
		titleRightFailImage = (ImageView)findViewById(R.id.groups_titlebar_right_fail_image);
		titleRightFailImage.setVisibility(View.INVISIBLE);
		titleRightRotateImage = (ImageView)findViewById(R.id.groups_titlebar_right_rotate_image);
		
		titleRightBtn2 = (RelativeLayout)findViewById(R.id.groups_titlebar_right_btn2);
		titleRightBtn2.setVisibility(View.INVISIBLE);
		titleRightBtn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This is the done page's counterpart. It reloads counts and forces the completed
				// list to reload.
				TabBaseFragment curFragment = pagerAdapter.getCurrentFragment();
				if (curFragment instanceof GroupCompleteTaskFragment) {
					refreshCounts();
					((GroupCompleteTaskFragment)curFragment).loadTasks(true);
				}
				
			}
		});
		
		titleRightFailImage2 = (ImageView)findViewById(R.id.groups_titlebar_right_fail_image2);
		titleRightFailImage2.setVisibility(View.INVISIBLE);
		titleRightRotateImage2 = (ImageView)findViewById(R.id.groups_titlebar_right_rotate_image2);
		
		tabNames.add(PENDING_TAB);
		tabNames.add(DONE_TAB);
		
		indicateTab = (IndicateTabView)findViewById(R.id.task_indicate_tab);
		indicateTab.addTabs(tabNames);
		indicateTab.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
			
			@Override
			public void onTabChanged(String text) {
				
				// The tab text may include a count, e.g. PENDING_TAB + " (3)", so contains rather
				// than equals maps it back to index 0.
				for (int i = 0; i < tabNames.size(); i++) {
					if (text.contains(tabNames.get(i))) {
						selectTab(i);
						break;
					}
				}
				
			}
		});
		
		pager = (ViewPager)findViewById(R.id.task_page);
		
		bottomRoot = (RelativeLayout)findViewById(R.id.bottom_root);
		
		bottomCreate = (LinearLayout) findViewById(R.id.bottom_create);
		bottomCreate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Creation goes ahead only when the helper returns true.
				if (GroupsHelper.showProfessionalUpgradeDialog(GroupTaskListActivity.this, null)) {

					
					// The ids passed depend on the target. Customer passes only the customer id.
					// Project passes the group id and the stripped project id, so "project_42"
					// gives "42". Work plan uses the default start and end times and the plan id,
					// launched from topActivity. Anything else passes jobTarget as the group id.
					if (isCustomerTarget()) {
						ActivityLauncher.openCreateTaskWithIds(GroupTaskListActivity.this, "", "", getCustomerId(), false);
					}
					else {
						if (isProjectTarget()) {
							ActivityLauncher.openCreateTaskWithIds(GroupTaskListActivity.this, groupId, getProjectId(), "", false);
						}
						else {
							if (isWorkPlanTarget()) {
								ActivityLauncher.openCreateTaskWithPlan(GroupsBaseActivity.topActivity, GroupsHelper.getDefaultTaskStartTime(), GroupsHelper.getDefaultTaskEndTime(), workPlanId);
							}
							else {
								ActivityLauncher.openCreateTaskWithIds(GroupTaskListActivity.this, jobTarget, "", "", false);
							}
						}
					}
				}
				
			}
		});
		
		bottomVoice = (LinearLayout) findViewById(R.id.bottom_voice);
		bottomVoice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (GroupsHelper.showProfessionalUpgradeDialog(GroupTaskListActivity.this, null)) {
					showVoiceInput();
				}
			}
		});
		
		// If the intent supplied both counts, the titles show them at once.
		updateTabTitles();
		
		if (showCompletedTab) {
			// Opening on the completed page moves the indicator without animation. initPager then
			// selects pager page 1 to match.
			indicateTab.selectTabWithoutAnimation(DONE_TAB);
		}
		
	}
	
	private String getCustomerId() {
		// replaceFirst takes a regex, but the prefix has no metacharacters, so it simply drops the
		// first occurrence: "customer_17" becomes "17". It is called only after isCustomerTarget
		// succeeds.
		return jobTarget.replaceFirst("customer_", "");
	}
	
	private String getProjectId() {
		return jobTarget.replaceFirst("project_", "");
	}
	
	private boolean isProjectTarget() {
		if (jobTarget.startsWith("project_")) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private boolean isCustomerTarget() {
		if (jobTarget.startsWith("customer_")) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private boolean isWorkPlanTarget() {
		if (jobTarget.startsWith("workplan_")) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public RelativeLayout getBottomRoot() {
		return bottomRoot;
	}
	
	public String getCompleteCount() {
		return completeCount;
	}
	
	public String getGroupId() {
		return groupId;
	}
	
	public String getDoingCount() {
		return doingCount;
	}
	
	/**
	 * Project targets fetch through FlagSetTask. Customer targets fetch nothing, because their
	 * counts arrive from fragments through setDoingCount and setCompleteCount. All other targets
	 * run LoadTaskCountTask on the shared NetTask executor.
	 */
	public void refreshCounts() {
		if (isProjectTarget()) {
			NetTask getTask = new FlagSetTask(getProjectId(), true);
			getTask.setListener(new TaskListener() {
				
				@Override
				public void onStart() {
					
				}
				
				@Override
				public void onResult(BaseContent result) {
					// Counts change only on a successful response; failures leave the old titles
					// in place.
					if (GroupsHelper.checkResponse(result, GroupTaskListActivity.this,
							false)) {
						CreateProjectContent content = (CreateProjectContent)result;
						doingCount = content.getData().getDoingCount();
						completeCount = content.getData().getComplete_count();
						
						// The cached project entry gets the new complete and total counts, and is
						// merged back so data held by GroupDataService matches.
						ProjectListContent.ProjectItemContent item = GroupDataService.getInstance().findProject(getProjectId());
						if (item != null) {
							item.setComplete_count(content.getData().getComplete_count());
							item.setTotal_count(content.getData().getTotal_count());
							
							ArrayList<ProjectListContent.ProjectItemContent> list2 = new ArrayList<ProjectListContent.ProjectItemContent>();
							list2.add(item);
							GroupDataService.getInstance().mergeProjects(list2);
						}
						
						updateTabTitles();
						// Result 5 is also one of the codes onActivityResult treats as a reason to
						// refresh.
						setResult(5);
						
					}
					
				}
			});
			getTask.executeTask();
		}
		else if (!isCustomerTarget()){

			
			new LoadTaskCountTask().executeOnExecutor(NetTask.executor);
		}
	}
	
	public String getWorkPlanId() {
		return workPlanId;
	}
	
	public void initPager() {
		// Class order sets page positions and must match tabNames: the pending list first, the
		// completed list second.
		fragmentClasses.add(TaskListFragment.class);
		fragmentClasses.add(GroupCompleteTaskFragment.class);
		
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
		pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {
			
			@Override
			public TabBaseFragment createFragment(int position) {
				return null;
			}

			@Override
			public void onFragmentInstantiated(TabBaseFragment f, int position) {
				// Each fragment, once instantiated, is bound to this activity, the target string,
				// its own position and the adapter.
				f.bind(GroupTaskListActivity.this, jobTarget, position, pagerAdapter);
			}

			@Override
			public void onPageSelected(int position) {
				// This keeps the indicator in step with swipes. Exactly one refresh button is
				// visible at a time, and each is tied to the fragment type of its page.
				indicateTab.selectTab(tabNames.get(position));
				
				if (pagerAdapter.getCurrentPage() == tabNames.indexOf(PENDING_TAB)) {
					titleRightBtn.setVisibility(View.VISIBLE);
					titleRightBtn2.setVisibility(View.INVISIBLE);
				}
				else {
					titleRightBtn.setVisibility(View.INVISIBLE);
					titleRightBtn2.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
		// The page items are set before the adapter is attached. The initial page follows
		// showCompletedTab, where 1 is the done page.
		pagerAdapter.setPageItems(fragmentClasses);
		pager.setAdapter(pagerAdapter);
		if (showCompletedTab) {
			pagerAdapter.selectPage(1);
		}
		else {
			pagerAdapter.selectPage(0);
		}
		
	}
	
	public void selectTab(int position) {
		// Returns early when the indicator already shows that position, so the pager is not moved
		// for a tab that is already current.
		if (position == indicateTab.getCurSelectTab()) {
			return;
		}
		pager.setCurrentItem(position, true);
	}
	
	public void setCompleteCount(int size) {
		// Only customer targets take counts from fragments; other targets ignore these calls
		// because their counts come from the network. A size of 4 becomes "4".
		if (isCustomerTarget()) {
			completeCount = "" + size;
			updateTabTitles();
		}
	}
	
	public void setDoingCount(int size) {
		if (isCustomerTarget()) {
			doingCount = "" + size;
			updateTabTitles();
		}
	}
	
	public void showVoiceInput() {
		
		VoiceInputDialog dialog = new VoiceInputDialog(GroupTaskListActivity.this, false, new VoiceInputDialog.CommandListener() {
			
			@Override
			public void onVoiceResult(String command, ArrayList<String> sounds,
					ArrayList<String> soundLenghs) {
				// An empty command is ignored. Otherwise the sound path and length lists are
				// copied into new lists before they are attached to the task detail.
				if (!command.equals("")) {
					
					ArrayList<String> fixedSounds = new ArrayList<String>();
					fixedSounds.addAll(sounds);
					
					ArrayList<String> fixedSoundLenghs = new ArrayList<String>();
					fixedSoundLenghs.addAll(soundLenghs);
					
					// An empty result means no time was found, and then no dates are set.
					String dateText = TimeParser.extractTime(GroupTaskListActivity.this, command);
								
					JobDetailResultContent.JobDetailContent jobDetail = new JobDetailResultContent.JobDetailContent();
					// This mirrors the create button's target branching, except work plans fall to
					// the last branch and send jobTarget as from_group_id.
					if (isCustomerTarget()) {
						jobDetail.setCustomer_id(getCustomerId());
					}
					else {
						if (isProjectTarget()) {
							jobDetail.setFrom_group_id(groupId);
							jobDetail.setProject_id(getProjectId());
						}
						else {
							jobDetail.setFrom_group_id(jobTarget);
						}
					}
					
					jobDetail.setContent(command);
					jobDetail.setResource(fixedSounds);
					jobDetail.setResource_length(fixedSoundLenghs);
					
					if (!dateText.equals("")) {
						jobDetail.setStart_date(dateText);
						// The end is one hour after the start, and Spillover rolls past midnight
						// into the next day, so a 23:30 start ends at 00:30.
						jobDetail.setEnd_date(new DateTime(dateText).plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover).format("YYYY-MM-DD hh:mm:ss"));
					}
					
					ActivityLauncher.openCreateTaskFromDetail(GroupTaskListActivity.this, jobDetail, false);
				}
				
			}
		});
		dialog.show();
	}
	
	public void showFailImage(int position) {
		// Any position other than the pending index is treated as the done page. This method stops
		// that page's spinner and shows its failure icon.
		if (position == tabNames.indexOf(PENDING_TAB)) {
			titleRightFailImage.setVisibility(View.VISIBLE);
			titleRightRotateImage.clearAnimation();
			
		}
		else {
			titleRightFailImage2.setVisibility(View.VISIBLE);
			titleRightRotateImage2.clearAnimation();
		}
	}
	
	public void showRotateImage(int position) {
		if (position == tabNames.indexOf(PENDING_TAB)) {
			titleRightFailImage.setVisibility(View.INVISIBLE);
			// The spinner starts only when none is running, so repeated calls do not restart the
			// rotation.
			if (titleRightRotateImage.getAnimation() == null) {
				startRotateAni(titleRightRotateImage);
			}

		}
		else {
			titleRightFailImage2.setVisibility(View.INVISIBLE);
			if (titleRightRotateImage2.getAnimation() == null) {
				startRotateAni(titleRightRotateImage2);
			}
		}
	}
	
	public void hideRotateImage(int position) {
		if (position == tabNames.indexOf(PENDING_TAB)) {
			titleRightFailImage.setVisibility(View.INVISIBLE);
			titleRightRotateImage.clearAnimation();
		}
		else {
			titleRightFailImage2.setVisibility(View.INVISIBLE);
			titleRightRotateImage2.clearAnimation();
			
		}
	}
	
	public void updateTabTitles() {
		
		// If either count is unknown, both tabs show plain labels. With doing "3" and complete "7"
		// they read PENDING_TAB + " (3)" and DONE_TAB + " (7)".
		if (doingCount == null || completeCount == null) {
			indicateTab.setTabTitle(tabNames.indexOf(DONE_TAB), DONE_TAB);
			indicateTab.setTabTitle(tabNames.indexOf(PENDING_TAB), PENDING_TAB);
		}
		else {
			indicateTab.setTabTitle(tabNames.indexOf(DONE_TAB), 
					DONE_TAB + " (" + completeCount + ")");
			indicateTab.setTabTitle(tabNames.indexOf(PENDING_TAB), 
					PENDING_TAB + " (" + doingCount + ")");
		
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any of these result codes refreshes the counts and reloads both pages. Code 5 is also
		// what this activity sets after a project count fetch.
		if (resultCode == 5 ||
				resultCode == 6 ||
				resultCode == 3 ||
				resultCode == 51) {

			refreshCounts();
			
			// getFragment may return a fragment of another type or none; the instanceof checks
			// skip those cases.
			TabBaseFragment frag = pagerAdapter.getFragment(tabNames.indexOf(PENDING_TAB));
			if (frag instanceof TaskListFragment) {
				((TaskListFragment)frag).loadTasks();
			}
			
			TabBaseFragment frag2 = pagerAdapter.getFragment(tabNames.indexOf(DONE_TAB));
			if (frag2 instanceof GroupCompleteTaskFragment) {
				((GroupCompleteTaskFragment)frag2).loadTasks(true);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onCurrentUserChanged(boolean loginSuccess) {
		
	}
	
	public void startRotateAni(View view) {
		// Rotates a full turn counter-clockwise (0 to -360) around the view's centre, one second
		// per turn at constant speed, and repeats until clearAnimation is called.
		RotateAnimation ra = new RotateAnimation(0, -360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(1000);
        ra.setRepeatCount(Animation.INFINITE);
        ra.setInterpolator(new LinearInterpolator());
        ra.setRepeatMode(Animation.RESTART);
        view.startAnimation(ra);
	}
	
	public class LoadTaskCountTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Written on the background thread in doInBackground and read on the main thread in
		 * onPostExecute.
		 */
		GroupProjectAndTaskCountContent result = null;

		@Override
		protected Void doInBackground(Void... params) {
			// p2p targets query by the current user plus the uid left after stripping the prefix.
			// Work plans use the workPlanId extra, not jobTarget. Every other target sends
			// jobTarget whole as the group id.
			if (jobTarget.startsWith("p2p_")) {
				
				result = GroupApi.getTaskCountByP2PUid(GroupsBaseActivity.currentUser.getId(), GroupsBaseActivity.currentUser.getToken(), 
						jobTarget.replaceFirst("p2p_", ""));
			}
			else if (jobTarget.startsWith("workplan_")) {
				result = GroupApi.getWorkPlanTaskCount(workPlanId);
			}
			else {
				
				result = GroupApi.getGroupProjectAndTaskCount(GroupsBaseActivity.currentUser.getId(), GroupsBaseActivity.currentUser.getToken(), 
						jobTarget);		
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			
			// Counts update only when the response passes the check and carries data.
			if (GroupsHelper.checkResponse(result, GroupTaskListActivity.this,
					false) && result.getData() != null) {
				
				doingCount = result.getData().getTask_count();
				completeCount = result.getData().getComplete_count();
				
				// 工作计划需要扣除掉这个
				if (jobTarget.startsWith("workplan_")) {
					// For work plans the completed count is subtracted from the task count:
					// task_count "10" and complete_count "4" give "6". Unparsable values count as
					// 0.
					doingCount = "" + ((GroupsHelper.parseIntOr(doingCount, 0)) 
							- ((GroupsHelper.parseIntOr(completeCount, 0))));
				}
				
				updateTabTitles();

			}
		}

	}
	

}
