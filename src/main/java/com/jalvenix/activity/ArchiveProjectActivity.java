/*
 * Lists the projects returned by GroupApi.getProjectList as a sectioned pull-to-refresh list, with
 * one section per group id. Every load goes through LoadProjectsTask, whose mode decides which
 * loading state is shown and whether the shared projects list is cleared or appended to.
 * loadProjectsTask is non-null while a load runs, and the pull and load-more handlers start
 * nothing until it is cleared. After each successful load, groupProjectsByGroup rebuilds every
 * section of ProjectAdapter from the whole projects list. Tapping a row opens the project detail,
 * and a RESULT_OK return from it starts a pull refresh.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SectionedAdapter;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.PullToRefreshUITableView;
import com.jalvenix.custom.RoundAvatar;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ArchiveProjectActivity extends GroupsBaseActivity {

	private LinearLayout leftButton;
	private TextView titleLeftText;

	private PullToRefreshUITableView projectListView;

	private RelativeLayout completeProjectRoot;
	private LinearLayout noProjectHint;
	
	/**
	 * Every project fetched so far. Sections are rebuilt from this whole list, not from the latest
	 * response alone.
	 */
	private ArrayList<ProjectItemContent> projects = new ArrayList<ProjectItemContent>();

	private ProjectAdapter projectAdapter = null;
	
	private LoadingView loadingView = null;
	
	/**
	 * Modes choose the UI handling in onPreExecute and onPostExecute, and whether projects is
	 * cleared before the new items are added.
	 */
	private static final int LOAD_TYPE_INITIAL = 0;
	private static final int LOAD_TYPE_REFRESH = 1;
	private static final int LOAD_TYPE_LOAD_MORE = 2;

	private LoadMoreFooter loadMoreController = null;
	private int currentPage = 1;

	/**
	 * Passed unchanged as the loadType argument of GroupApi.getProjectList. They share values with
	 * LOAD_TYPE_REFRESH and LOAD_TYPE_LOAD_MORE, but they serve the request, not the UI.
	 */
	private static final int LOAD_TYPE_PULL = 1;
	private static final int LOAD_TYPE_MORE_PAGE = 2;
	
	/**
	 * Set while a load runs and cleared in onPostExecute. It is the only guard against overlapping
	 * loads.
	 */
	private LoadProjectsTask loadProjectsTask = null;
	
	/**
	 * INVISIBLE rather than GONE keeps the hint's space in the layout when projects exist.
	 */
	private void updateEmptyHint(){
		if(projects.size() == 0){
			noProjectHint.setVisibility(View.VISIBLE);
		}else{
			noProjectHint.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// A RESULT_OK result from the opened screen triggers a pull refresh. Any other result leaves the
		// list as it is.
		if(requestCode == 34){
			if(resultCode == RESULT_OK){
				projectListView.startRefresh();
			}
			
			return;
		}
		
	}

	@Override
	public void onCurrentUserChanged(boolean isCurrentUser){
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_archive_project);

		initViews();		
		
		loadProjectsTask = new LoadProjectsTask(LOAD_TYPE_PULL, LOAD_TYPE_INITIAL);
		loadProjectsTask.executeOnExecutor(NetTask.executor);

	}

	public void initViews() {
		completeProjectRoot = (RelativeLayout)findViewById(R.id.complete_project_root);
		
		noProjectHint = (LinearLayout)findViewById(R.id.no_project_hint_root);
		// Hidden until a load succeeds, so the hint does not show before any data has arrived.
		noProjectHint.setVisibility(View.INVISIBLE);
		
		leftButton = (LinearLayout) this
				.findViewById(R.id.groups_titlebar_left_btn);

		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArchiveProjectActivity.this.finish();
			}
		});
		titleLeftText = (TextView) this
				.findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("归档项目");

		projectListView = (PullToRefreshUITableView) findViewById(R.id.project_list);
		
		projectListView.setOnRefreshListener(new PullToRefreshUITableView.TableRefreshListener(){

			@Override
			public void onRefresh() {
				
				// A pull made while a load is running starts no new task.
				if(loadProjectsTask == null){
					loadProjectsTask = new LoadProjectsTask(LOAD_TYPE_PULL, LOAD_TYPE_REFRESH);
					loadProjectsTask.executeOnExecutor(NetTask.executor);
				}
			}
		});
		
		// The footer's click starts a load-more under the same single-task rule as the pull
		// refresh.
		loadMoreController = new LoadMoreFooter(this, this.projectListView, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(loadProjectsTask == null){
					loadProjectsTask = new LoadProjectsTask(LOAD_TYPE_MORE_PAGE, LOAD_TYPE_LOAD_MORE);
					loadProjectsTask.executeOnExecutor(NetTask.executor);
				}
			}
		});
		
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		
		projectAdapter = new ProjectAdapter();
		this.projectListView.setAdapter(projectAdapter);
		this.projectListView.setSectionClass(SectionedAdapter.Section.class);
	
	}
	
	/**
	 * Buckets projects by getFrom_group_id. Buckets are created up front for each group the
	 * current user belongs to and for the empty id. A project from any other group id gets a
	 * bucket of its own. Empty buckets are skipped. Because the map is a HashMap, the section
	 * order follows its iteration order, not the order of groups or projects. For example,
	 * projects from g1, g1 and "" give two sections: g1 with two rows and "" with one.
	 */
	public void groupProjectsByGroup(ArrayList<ProjectItemContent> projects){
		//先按企业或集团分组
		HashMap<String, ArrayList<ProjectItemContent>> group_projects = new HashMap<String, ArrayList<ProjectItemContent>>();

		GroupInfo companyGroup = GroupDataService.getInstance().getCompanyGroupInfo();
		ArrayList<GroupInfo> groups = companyGroup.getBelongGroups(currentUser.getId());

		for(GroupInfo group : groups){
			ArrayList<ProjectItemContent> pros = new ArrayList<ProjectItemContent>();
			group_projects.put(group.getGroup_id(), pros);
		}

		//个人项目
		group_projects.put("", new ArrayList<ProjectItemContent>());

		for(ProjectItemContent project : projects){
			String group_id = project.getFrom_group_id();

			if(group_projects.containsKey(group_id)){
				group_projects.get(group_id).add(project);
			}else{
				ArrayList<ProjectItemContent> pros = new ArrayList<ProjectItemContent>();
				pros.add(project);

				group_projects.put(group_id, pros);
			}
		}

		// Existing sections are dropped first so that each call rebuilds the whole list.
		projectAdapter.clearSections();
		projectListView.clearCache();
		for(Map.Entry<String, ArrayList<ProjectItemContent>> entry : group_projects.entrySet()){
			//添加section
			if(!entry.getValue().isEmpty()){
				projectAdapter.addSection(entry.getKey(), entry.getValue(), null);	
			}
		}
		// Clearing the map removes only its entries. The lists already passed to addSection are
		// untouched.
		group_projects.clear();
		projectAdapter.notifyDataSetChanged();
	}
	
	public class ProjectAdapter extends SectionedAdapter{

		/**
		 * Section headers and project rows inflate different layouts, so two view types are
		 * declared. Every project row reports type 1.
		 */
		@Override
		public int getViewTypeCount(){
			return 2;
		}
		
		@Override
		public int getChildViewType(Object child){
			return 1;
		}

		@Override
		public View getChildView(int index, View view){
			return getProjectItemView(index, view);
		}

		/**
		 * Binds a header whose title is a group id. The empty id shows a fixed label with the
		 * current user's avatar. A known id shows that group's name and picture. An id
		 * GroupDataService cannot find shows a blank name with the avatar hidden.
		 */
		@Override
		public View getSectionView(int index, View view) {

			ProjectViewHolder holder = null;
			Section section = (Section)getItem(index);

			if(view == null){
				view = getLayoutInflater().inflate( R.layout.home_project_section_header, null);
				holder = new ProjectViewHolder();
				
				holder.groupAvatar = (RoundAvatar)view.findViewById(R.id.group_img);
				holder.collectImage = (ImageView)view.findViewById(R.id.collect_img);
				holder.arrowImage = (ImageView)view.findViewById(R.id.arrow_img);
				holder.groupName = (TextView)view.findViewById(R.id.group_name);
				holder.progressRoot = (LinearLayout)view.findViewById(R.id.project_progress_root);
				holder.progressRoot.setVisibility(View.GONE);
				
				view.setTag(holder);
			}else{
				holder = (ProjectViewHolder)view.getTag();
			}

			// Visibility is reset on every bind because a recycled header may have had its avatar
			// hidden by an unknown group.
			holder.groupAvatar.setVisibility(View.VISIBLE);
			holder.arrowImage.setVisibility(View.VISIBLE);
			holder.collectImage.setVisibility(View.INVISIBLE);

			view.setClickable(true);
			if(section.getTitle().equals("")){
				holder.groupName.setText("个人");
				ImageLoader.getInstance().displayDisk(currentUser.getAvatar(), holder.groupAvatar, 
						DefaultBitmaps.getAvatarNull(), imageCache);
			}else {
				GroupInfo group = GroupDataService.getInstance().findGroupInfo(section.getTitle());

				if(group != null){
					holder.groupName.setText(group.getGroup_name());
					ImageLoader.getInstance().displayDisk(group.getGroup_pic(), holder.groupAvatar, 
							DefaultBitmaps.getGroupDefaultHead(), imageCache);
				}else{
					holder.groupName.setText("");
					holder.groupAvatar.setVisibility(View.INVISIBLE);
				}
			}

			return view;
		}

		public View getProjectItemView(int index, View view){
			ProjectViewHolder holder = null;

			if(view == null){
				view = getLayoutInflater().inflate( R.layout.home_project_listarray, null);
				holder = new ProjectViewHolder();

				holder.projectRoot = (RelativeLayout)view.findViewById(R.id.project_root);
				holder.collectRoot = (LinearLayout)view.findViewById(R.id.project_collect_root);
				holder.collectIcon = (ImageView)view.findViewById(R.id.project_collect_icon);
				holder.progressText = (TextView)view.findViewById(R.id.project_progress_text);
				holder.projectName = (TextView)view.findViewById(R.id.project_name);
				holder.bottomFade = (LinearLayout)view.findViewById(R.id.project_bottom_fade);
				holder.bottomDivider = (LinearLayout)view.findViewById(R.id.project_bottom_divider);
				
				holder.collectRoot.setVisibility(View.GONE);
				// Set once at inflation, since the padding is the same for every row.
				holder.projectName.setPadding(GroupsHelper.dpToPx(36),  0,  0,  0);
				holder.bottomDivider.setPadding(GroupsHelper.dpToPx(26), 0, 0, 0);
				view.setTag(holder);
			}else{
				holder = (ProjectViewHolder)view.getTag();
			}

			final ProjectItemContent project = (ProjectItemContent)getItem(index);
			holder.projectName.setText(project.getTitle());
			
			// The listener is replaced on each bind so that a recycled row opens the project it
			// now shows. The project is stored in GroupDataService before the detail screen is
			// opened by id.
			holder.projectRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GroupDataService.getInstance().addProject(project);
					
					ActivityLauncher.openProjectDetail(ArchiveProjectActivity.this, project.getId());
				}
			});

			// The last row of a section shows the fade instead of the divider.
			if(isLastInSection(index, project)){
				holder.bottomFade.setVisibility(View.VISIBLE);
				holder.bottomDivider.setVisibility(View.GONE);
			}else{
				holder.bottomFade.setVisibility(View.GONE);
				holder.bottomDivider.setVisibility(View.VISIBLE);
			}
			
			holder.progressText.setText("已归档");

			return view;
		}

		/**
		 * One holder type serves both headers and project rows. Each view fills only the fields of
		 * its own layout.
		 */
		public class ProjectViewHolder{
			RelativeLayout projectRoot;
			LinearLayout collectRoot;
			ImageView collectIcon;
			TextView progressText;
			TextView projectName;
			LinearLayout bottomFade;
			LinearLayout bottomDivider;

			RoundAvatar groupAvatar;
			ImageView collectImage;
			ImageView arrowImage;
			TextView groupName;
			
			LinearLayout progressRoot;
			TextView progressLabel;
		}

		/**
		 * Finds the item's place in its section with indexOf, which matches by equals and takes
		 * the first match. In a section of three items, the third has index 2, which equals total
		 * - 1, so it counts as last. An item that is not found gives -1, which counts as last only
		 * when the section's list is empty.
		 */
		public boolean isLastInSection(int position, Object item){
			Section section = getSectionForPosition(position);
			if(section != null && section.getItems() != null){
				int total = section.getItems().size();

				int index = section.getItems().indexOf(item);				

				if(index == total - 1){
					return true;
				}
			}	
			return false;
		}

	}

	/**
	 * loadType goes to the request and mode to the UI handling. The response is kept in result for
	 * onPostExecute.
	 */
	public class LoadProjectsTask extends AsyncTask<Void, Void, Void>{

		private ProjectListContent result = null;
		
		private int loadType = LOAD_TYPE_PULL;
		private int mode = LOAD_TYPE_INITIAL;
		
		LoadProjectsTask(int loadType, int mode){
			this.loadType = loadType;
			this.mode= mode;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The other arguments are the same for every load. Only loadType differs between a
			// pull and a load-more.
			result = GroupApi.getProjectList(currentUser.getId(), currentUser.getToken(), loadType, "", 1000, false);
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The initial load hides the list behind the loading view, and a load-more puts the
			// footer into its loading state. A refresh changes nothing here.
			if(mode == LOAD_TYPE_INITIAL){
				loadingView.setVisibility(View.VISIBLE);
				completeProjectRoot.setVisibility(View.INVISIBLE);
			}else if(mode == LOAD_TYPE_LOAD_MORE){
				loadMoreController.showLoading();
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so that a new pull or load-more can start whatever the outcome.
			loadProjectsTask = null;
			
			// The initial load restores the list's visibility on both success and failure.
			if(mode == LOAD_TYPE_INITIAL){
				loadingView.setVisibility(View.INVISIBLE);
				completeProjectRoot.setVisibility(View.VISIBLE);
			}

			// Success needs both an accepted response and non-null data. Refresh and initial loads
			// replace projects, while a load-more appends the fetched items to those already held.
			if(GroupsHelper.checkResponse(this.result, ArchiveProjectActivity.this, false) && this.result.getData() != null){
				if(mode == LOAD_TYPE_REFRESH || mode == LOAD_TYPE_INITIAL){
					projects.clear();
				}

				// Only loads started by a pull end the refresh indicator. A load-more leaves it
				// alone.
				if(mode != LOAD_TYPE_LOAD_MORE){
					projectListView.setRefreshDone();
				}

				projects.addAll(this.result.getData());

				loadMoreController.showIdle();

				groupProjectsByGroup(projects);

				updateEmptyHint();
			}else{
				// On failure, a refresh cancels the pull state and a load-more restores the
				// footer's load-more state. A failed initial load keeps the current list and hint.
				if(mode == LOAD_TYPE_REFRESH){
					projectListView.cancelRefresh();
				}else if(mode == LOAD_TYPE_LOAD_MORE){
					loadMoreController.showLoadMore();
				}

			}
			super.onPostExecute(result);
		}
		
	}
}
