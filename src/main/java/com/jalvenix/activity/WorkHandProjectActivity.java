/*
 * Lists the projects of a handover item named by an intent extra. onCreate reads the extras and
 * sets up the title bar and a pull-to-refresh list; each refresh runs a ProjectLoadTask whose
 * result replaces the projects field and attaches a new ProjectListAdapter. Tapping a row records
 * its index and opens project detail; tapping the star runs a FavoriteTask that updates the row
 * item and the cached copy in GroupDataService. onActivityResult swaps the returned project into
 * the remembered row.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ProjectFavOrUnFavContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.WorkHandOverContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;

import java.util.ArrayList;

public class WorkHandProjectActivity extends GroupsBaseActivity {

	private LinearLayout leftBtnLayout;
	private TextView leftTitleText;
	private LinearLayout rightBtnLayout;
	private TextView rightTitleText;
	
	private PullToRefreshListView listView;
	/**
	 * The adapter reads the activity's projects field directly, so replacing that list and
	 * notifying or re-attaching the adapter is enough to redraw.
	 */
	private ProjectListAdapter adapter;
	private ProjectLoadTask loadTask;
	
	private String projectType;
	private String projectItemId;
	
	private ArrayList<ProjectItemContent> projects;
	/**
	 * Index of the row whose detail screen was last opened; onActivityResult writes the returned
	 * project back at this position.
	 */
	private int selectedIndex;
	
	private class ProjectListAdapter extends BaseAdapter{
		private int normalType = 0;
        private int archivedType = 1;
        
		/**
		 * Returns 0 when is_archive is the empty string and 1 for any other value, including "0".
		 */
		public int getRowType(int position) {
            final ProjectItemContent project = (ProjectItemContent) getItem(position);
            if (project.getIs_archive().equals("")) {
                return normalType;
            } else {
                return archivedType;
            }
        }
		
		@Override
		public int getCount() {
			// projects is null until the first successful load, so the list shows no rows before
			// then.
			if (projects == null)
				return 0;
			
			return projects.size();
		}

		@Override
		public Object getItem(int position) {
			return projects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = null;
			// A new row inflates its layout once and caches its child views in a holder stored as
			// the view's tag. A recycled row reuses that holder, so every visibility set below is
			// set in both branches.
			if (convertView == null) {
				convertView = topActivity.getLayoutInflater().inflate(R.layout.listarray_group_project_list, null);
				holder = new ItemViewHolder();
				holder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.project_root);
				holder.collectLayout = (LinearLayout)convertView.findViewById(R.id.project_collect_root);
				holder.collectIcon = (ImageView)convertView.findViewById(R.id.project_collect_icon);
				holder.progressText = (TextView)convertView.findViewById(R.id.project_progress_text);
				holder.nameText = (TextView)convertView.findViewById(R.id.project_name);
				holder.percentText = (TextView)convertView.findViewById(R.id.project_progress_percent);
				holder.numText = (TextView)convertView.findViewById(R.id.project_num_text);
				holder.groupNameText = (TextView)convertView.findViewById(R.id.group_name);
				convertView.setTag(holder);
			}else{
				holder = (ItemViewHolder)convertView.getTag();
			}
			
			final ProjectItemContent item = (ProjectItemContent)getItem(position);
			holder.nameText.setText(item.getTitle());
			// Listeners are replaced on every bind, so a recycled row always acts on the item now
			// shown.
			holder.rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectedIndex = position;
					ActivityLauncher.openProjectDetail(topActivity, item.getId());
				}
			});
			holder.collectLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The toggle depends only on the current flag: "1" requests unfavorite
					// (false), and any other value requests favorite.
					boolean isFav = item.getIs_fav().equals("1");
					new FavoriteTask(item,!isFav).executeOnExecutor(NetTask.executor);
				}
			});
			if (item.getIs_fav().equals("1")) {
				holder.collectIcon.setImageResource(R.drawable.icon_has_collect);
			}else {
				holder.collectIcon.setImageResource(R.drawable.icon_not_collect);
			}
			// Any is_archive other than "0" counts as archived. An archived row hides the star,
			// percent and count and shows "已归档" in the progress field.
			if (!item.getIs_archive().equals("0")) {
				// 项目已归档
				holder.collectLayout.setVisibility(View.GONE);
                holder.percentText.setVisibility(View.GONE);
                holder.numText.setVisibility(View.GONE);
                holder.progressText.setText("已归档");
			}else {
				holder.collectLayout.setVisibility(View.VISIBLE);
				// The progress text falls back to 0 when the value cannot be parsed. The count
				// shows complete over total, so 3 of 10 reads "3/10".
				int progress = GroupsHelper.parseIntOr(item.getProgress(), 0);
                holder
                        .progressText
                        .setText(""
                                + progress);
                holder.percentText.setVisibility(View.VISIBLE);
                holder.numText.setVisibility(View.VISIBLE);
                holder.numText.setText(item.getComplete_count() + "/"
                        + item.getTotal_count());
			}
			// project status
	        String groupText = "";
	        // The status line is built as HTML: a cross-department owner in grey when is_crossdep
	        // is "true", then "延期" in red or "未开始" in grey. If neither applies, the line is
	        // hidden.
	        if (item.getIs_crossdep().equals("true")) {
	            groupText = groupText
	                    + "<font color=#AAAAAA>" + item.getOwnerString() + "&nbsp&nbsp</font>";
	        }
	        if (item.getProjectStatusText().equals("延期")) {
	            groupText = groupText
	                    + "<font color=#FE6363>" + "延期" + "</font>";
	        } else if (item.getProjectStatusText().equals("未开始")) {
	            groupText = groupText
	                    + "<font color=#AAAAAA>" + "未开始" + "</font>";
	        }
	        if (groupText.equals("")) {
	            holder.groupNameText.setVisibility(View.GONE);
	        } else {
	            holder.groupNameText.setVisibility(View.VISIBLE);
	            holder.groupNameText.setText(Html.fromHtml(groupText));
	        }
	        
			return convertView;
		}
		
	}
	
	/**
	 * Before the request it shows a non-cancelable progress dialog. In the background it calls the
	 * favorite API with the current user's id and token. Afterwards it closes the dialog and, on a
	 * successful response, updates the flags, persists the cache and refreshes the list.
	 */
	public class FavoriteTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog = null;
		private ProjectFavOrUnFavContent result = null;
		private ProjectItemContent project = null;
		private boolean favorite;
		
		FavoriteTask(ProjectItemContent content,boolean favorite){
			project = content;
			this.favorite = favorite;
		}
		@Override
		protected Void doInBackground(Void... params) {
			UserProfile currentUser = UserSession.getCurrentUser();
			result = GroupApi.favOrUnFavProject(currentUser.getId(), currentUser.getToken(), project.getId(), this.favorite);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.cancel();
			// When checkResponse returns false, neither copy of the project is changed, so the
			// star keeps its old state.
			if (GroupsHelper.checkResponse(this.result, topActivity, false)) {
				// The cached copy is looked up by id and may be absent; every write to it is
				// guarded by the null check.
				ProjectItemContent pro = GroupDataService.getInstance().findProject(project.getId());
				if (this.favorite) {
					project.setIs_fav("1");
					if (pro != null)
						pro.setIs_fav("1");
				}else {
					project.setIs_fav("0");
					if (pro != null)
						pro.setIs_fav("0");
				}
				// fav_created comes from the response data, which may be null even on success.
				if (this.result.getData() != null && pro != null) {
	                pro.setFav_created(this.result
	                        .getData().getFav_created());
	            }
				
				if (pro != null) {
					// 本地化收藏值
					pro.setIs_fav(project.getIs_fav());
					// Saving the whole cached project list is what persists the changed flag for
					// later screens.
					ArrayList<ProjectItemContent> projects = GroupDataService.getInstance().getProjects();
					GroupDataService.getInstance().saveProjects(projects);
				}
				
				// The row item was changed in place, so notifying the adapter redraws its star.
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.createTitledProgressDialog(
					topActivity, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
	}
	
	private class ProjectLoadTask extends NetTask{

		@Override
		protected BaseContent buildContent() {
			// Fetches handover data for projectItemId with the "project" type; the result reaches
			// the listener set in loadProjects.
			return GroupApi.listWorkHandOverData(projectItemId, "project");
		}	
	}
	
	public class ItemViewHolder{
		RelativeLayout rootLayout;
		LinearLayout collectLayout;
		ImageView collectIcon;
		TextView progressText;
		TextView nameText;
		TextView groupNameText;
		TextView percentText;
		TextView numText;
	}
	
	private void initViews() {
		leftBtnLayout = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftBtnLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		leftTitleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		leftTitleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        leftTitleText.setText("交接项目");
		rightBtnLayout = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightTitleText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		rightTitleText.setText("");
		
		listView = (PullToRefreshListView)findViewById(R.id.work_hand_over_listview);
		// The refresh listener is attached before refresh() is called on the next lines.
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadProjects();
			}
			
		});
		listView.refresh();
	}

	@Override
	public void onCurrentUserChanged(boolean changed) {

	}

	private void loadProjects() {
		// Each refresh builds a new task and listener; earlier tasks are not cancelled here.
		loadTask = new ProjectLoadTask();
		loadTask.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onResult(BaseContent result) {
				// finishRefresh runs first so the refresh indicator stops even when the response
				// fails. projects is replaced only when the check passes and data is non-null;
				// otherwise the previous list stays.
				listView.finishRefresh();
				WorkHandOverContent data = (WorkHandOverContent)result;
				if (GroupsHelper.checkResponse(data, WorkHandProjectActivity.this, false) && data.getData() != null) {
					ArrayList<ProjectItemContent> projectList = data.getData().getProjects();
					
					// A fresh list replaces the old one instead of appending, so a reload drops
					// stale rows; null projects leave an empty list.
					projects = new ArrayList<ProjectItemContent>();
					if (data.getData().getProjects() !=null ) {
						projects.addAll(data.getData().getProjects());
					}
				}
				// A new adapter is attached on every result, including failures, so the list is
				// rebuilt from whatever projects holds.
				adapter =new ProjectListAdapter();
				listView.setAdapter(adapter);
			}
		});
		loadTask.executeTask();
	}
	
	@Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Only request code 34 with result code 72 is handled. The returned project replaces the
        // one at selectedIndex, so the row keeps its position.
        if (reqCode == 34) {

            if (resultCode == 72) {
                ProjectItemContent project = (ProjectItemContent) data
                        .getSerializableExtra("INTENT_PROJECT_WORKHAND_KEY");
                
                this.projects.remove(selectedIndex);
				this.projects.add(selectedIndex, project);
                adapter.notifyDataSetChanged();
            }
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_hand_over);
		// Both extras are read before initViews, because the refresh it starts uses projectItemId.
		projectType = this.getIntent().getStringExtra("INTENT_PROJECT_TYPE");
		projectItemId = this.getIntent().getStringExtra("INTENT_PROJECT_ITEM_ID");
		initViews();
	}

}
