/*
 * Shows a group's projects in two swipeable tabs, in-progress and archived, and keeps each tab
 * title labelled with its project count. onCreate reads the group id, the two filter flags and any
 * starting counts from the launching intent, then builds the tab strip and title bar, then wires a
 * ViewPager whose fragments get the same group id and filters. ProjectCountTask fetches counts off
 * the main thread, stores them in projectCount and archiveCount, relabels the tabs and copies the
 * counts into the activity result. The tab strip and the pager are kept in step through the
 * tab-changed listener and the adapter's onPageSelected callback.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.ArchivedProjectListFragment;
import com.jalvenix.activity.fragment.ProjectListFragment;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupProjectAndTaskCountContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class GroupProjectListActivity extends GroupsBaseActivity {

	private static final String inProgressLabel = "进行中";
	private static final String archivedLabel = "已归档";

	/**
	 * List order is page order and must match fragmentClasses, in-progress first and archived
	 * second; indexOf lookups depend on each label appearing once.
	 */
	private ArrayList<String> tabTitles = new ArrayList<String>();

	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
	private ViewPager viewPager;

	private LinearLayout leftButton;
	private TextView titleLeftText;
	private IndicateTabView tabView;

	private LinearLayout rightButton;
	private TextView titleRightText;

	private String groupId;

	private TabPagerAdapter pagerAdapter;

	private boolean transGroup = false;
	private boolean favoritesOnly = false;
	/**
	 * Null means no count is known yet, so the tab shows its bare label.
	 */
	private String projectCount = null;
	private  String archiveCount = null;

	@Override
	public void onCurrentUserChanged(boolean tokenExpired) {
	}

	/**
	 * Runs after each successful count fetch, so the caller gets the latest counts even when the
	 * user leaves with back; until then the result stays RESULT_CANCELED from onCreate.
	 */
	private void returnCounts() {
		Intent data = new Intent();
		data.putExtra("INTENT_PROJECT_COUNT_KEY", projectCount);
		data.putExtra("INTENT_PROJECT_ARCHIVE_KEY", archiveCount);
		setResult(RESULT_OK, data);
	}

	/**
	 * A projectCount of "5" gives the in-progress label followed by " (5)", while null gives the
	 * label alone. tabTitles must already be filled, or indexOf returns -1.
	 */
	private void refreshTabTitles() {
		if (projectCount == null) {
			tabView.setTabTitle(tabTitles.indexOf(inProgressLabel), inProgressLabel);
		} else {
			tabView.setTabTitle(tabTitles.indexOf(inProgressLabel), inProgressLabel + " (" + projectCount + ")");
		}

		if (archiveCount == null) {
			tabView.setTabTitle(tabTitles.indexOf(archivedLabel), archivedLabel);
		} else {
			tabView.setTabTitle(tabTitles.indexOf(archivedLabel), archivedLabel + " (" + archiveCount + ")");
		}
	}

	private void initViews() {
		LinearLayout bottomDivider = (LinearLayout)findViewById(R.id.groups_titlebar_bottom_divider);
		if (bottomDivider != null) {
			bottomDivider.setVisibility(View.INVISIBLE);
		}

		// Must be filled before addTabs and refreshTabTitles, which both read this list.
		tabTitles.add(inProgressLabel);
		tabTitles.add(archivedLabel);

		tabView = (IndicateTabView)findViewById(R.id.project_indicate_tab);
		tabView.addTabs(tabTitles);
		tabView.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {

			@Override
			public void onTabChanged(String object) {
				// Uses contains rather than equals because a displayed title may carry a count
				// suffix; "label (5)" still contains "label". The first matching title wins.
				for (int i=0;i<tabTitles.size();i++) {
					if (object.contains(tabTitles.get(i))) {
						selectPage(i);
						break;
					}
				}
			}
		});

		viewPager = (ViewPager)findViewById(R.id.project_page);

		leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text); 
		titleLeftText.setText("项目");

		rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new-project dialog opens only when showProfessionalUpgradeDialog returns
				// true.
				if (GroupsHelper.showProfessionalUpgradeDialog(GroupProjectListActivity.this, null)) {
					showProjectTypeDialog();
				}
			}
		});
		titleRightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("新建项目");

		refreshTabTitles();
	}

	public void showProjectTypeDialog(){
		final ArrayList<String>items = new ArrayList<String>();
		items.add("跨部门项目");
		items.add("部门内项目");
		items.add("取消");
		CharSequence[] itemsArray = items.toArray(new CharSequence[items.size()]);
		AlertDialog.Builder alert = DialogHelper.createTitledDialog(this, "");
		alert.setItems(itemsArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Reads the tapped item by index from the same list that built the array, so the
				// text comparisons below line up; the last item only dismisses the dialog.
				CharSequence selection = items.get(which);
				if(selection.equals("部门内项目")){
					// The in-department choice passes this group's id with false, while the
					// cross-department choice passes an empty group id with true.
					ActivityLauncher.openCreateProject(GroupProjectListActivity.this, groupId, false);
				}else if(selection.equals("跨部门项目")){
					ActivityLauncher.openCreateProject(GroupProjectListActivity.this, "", true);
				}
			}
		});
		alert.setTitle("请选择");
		alert.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes first re-fetch the counts. Code 34 then tells both tab fragments to
		// finish refreshing; code 33 touches only the in-progress fragment, and only when the
		// result carries a project. The instanceof checks also skip a null fragment. Other results
		// are ignored.
		if (requestCode == 34
				&& resultCode == RESULT_OK) {
			new ProjectCountTask().executeOnExecutor(NetTask.executor);
			//刷新进行中
			TabBaseFragment inProgressFragment = pagerAdapter
					.getFragment(tabTitles.indexOf(inProgressLabel));
			if (inProgressFragment instanceof ProjectListFragment) {
				ProjectListFragment fragment = (ProjectListFragment) inProgressFragment;
				fragment.finishRefresh();
			}
			//刷新归档
			TabBaseFragment archivedFragment = pagerAdapter
					.getFragment(tabTitles.indexOf(archivedLabel));
			if (archivedFragment instanceof ArchivedProjectListFragment ) {
				ArchivedProjectListFragment fragment = (ArchivedProjectListFragment) archivedFragment;
				fragment.stopRefreshing();
			}
		} else if (requestCode == 33
				&& resultCode == RESULT_OK) {
			new ProjectCountTask().executeOnExecutor(NetTask.executor);

			ProjectListContent.ProjectItemContent project = (ProjectListContent.ProjectItemContent) data
					.getParcelableExtra("INTENT_PROJECT_DETAIL_KEY");

			// 刷新进行中
			TabBaseFragment inProgressFragment = pagerAdapter
					.getFragment(tabTitles.indexOf(inProgressLabel));

			if (inProgressFragment instanceof ProjectListFragment
					&& project != null) {
				ProjectListFragment fragment = (ProjectListFragment) inProgressFragment;
				fragment.finishRefresh();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_project_list);
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		transGroup= getIntent().getBooleanExtra("INTENT_PROJECT_TRANS_GROUP_KEY", false);
		favoritesOnly = getIntent().getBooleanExtra("INTENT_PROJECT_FAV_KEY",
				false);
		projectCount  = getIntent().getStringExtra ("INTENT_PROJECT_COUNT_KEY");
		archiveCount = getIntent().getStringExtra ("INTENT_PROJECT_ARCHIVE_KEY");
		// initViews must run first: it fills tabTitles and tabView, which the pager's
		// onPageSelected callback reads. The count task starts last so its result relabels tabs
		// that already exist.
		initViews();
		setupViewPager();
		new ProjectCountTask().executeOnExecutor(NetTask.executor);
		// Stays the result unless a later count fetch replaces it through returnCounts.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void setupViewPager() {
		// Registered in the same order as tabTitles so the page at position i matches title i.
		fragmentClasses.add(ProjectListFragment.class);
		fragmentClasses.add(ArchivedProjectListFragment.class);

		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),
				viewPager);
		pagerAdapter
				.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {

					@Override
					public TabBaseFragment createFragment(int position) {
						return null;
					}

					@Override
					public void onFragmentInstantiated(TabBaseFragment fragment, int position) {
						// Each fragment gets the group id, its position and the adapter, then the
						// filter flags for its type, so both tabs list the same subset the counts
						// are fetched for.
						fragment.bind(GroupProjectListActivity.this, groupId, position, pagerAdapter);
						if (fragment instanceof ProjectListFragment) {
							((ProjectListFragment)fragment).setFilter(transGroup, favoritesOnly);
						}
						else if (fragment instanceof ArchivedProjectListFragment) {
							((ArchivedProjectListFragment)fragment).setFilters(transGroup, favoritesOnly);
						}
					}

					@Override
					public void onPageSelected(int position) {
						// Moves the tab highlight when the user swipes between pages.
						tabView.selectTab(tabTitles.get(position));
					}
				});

		pagerAdapter.setPageItems(fragmentClasses);
		viewPager.setAdapter(pagerAdapter);
		pagerAdapter.selectPage(0);
	}
	
	public void selectPage(int pageIndex) {
		// Skips the scroll when the requested page is already the selected tab.
		if (pageIndex == tabView.getCurSelectTab()) return;
		
		viewPager.setCurrentItem(pageIndex, true);
	}
	
	/**
	 * Lets other code push a new archived count; 3 becomes "3" and the tabs are relabelled. It
	 * does not update the activity result.
	 */
	public void setArchiveCount (int count) {
		archiveCount = "" + count;
		refreshTabTitles();
	}

	/**
	 * The result field carries the response from doInBackground on a worker thread to
	 * onPostExecute on the main thread.
	 */
	public class ProjectCountTask extends AsyncTask<Void, Void, Void> {

		GroupProjectAndTaskCountContent result = null;
		@Override
		protected Void doInBackground(Void... params) {
			// favoritesOnly takes precedence over transGroup. Without either, an empty groupId
			// requests counts without a group id.
			if(favoritesOnly){
				result = GroupApi.getFavProjectCount();
			}else if(transGroup){
				result = GroupApi.getCrossDepProjectAndTaskCount(currentUser.getId(), currentUser.getToken());
			}else{
				if (groupId.equals("")) {
					result = GroupApi.getProjectAndTaskCount(currentUser.getId(), currentUser.getToken());
				}
				else {
					result = GroupApi.getGroupProjectAndTaskCount(currentUser.getId(), currentUser.getToken(), groupId);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			// Stops without touching counts or titles when checkResponse reports a failed
			// response.
			if (!GroupsHelper.checkResponse(result, GroupProjectListActivity.this, false))
				return;

			// When the response has no data, the previous counts and tab titles are kept.
			if (result.getData() != null) {
				projectCount = result.getData().getProject_count();
				archiveCount = result.getData().getArchive_count();
				
				returnCounts();
				refreshTabTitles();
			}
		}
	}
}
