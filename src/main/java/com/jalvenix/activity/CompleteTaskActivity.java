/*
 * Shows a paged, pull-to-refresh list of tasks under the title for completed tasks, and lets the
 * user act on each one. The list holds either the user's home tasks or those of one group or
 * private chat. TaskListLoader fetches pages of 20 on NetTask.executor and merges them into
 * jobList, which TaskListAdapter renders as text, voice or picture rows. A tap opens the task
 * detail with the full id list; a long press opens showTaskMenu, whose actions run submit tasks
 * and drop the task from jobList when they succeed. loadTask doubles as a lock so only one load
 * runs at a time, and onActivityResult marks tasks read when the detail screen returns.
 */
package com.jalvenix.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.GroupUserTask;
import com.jalvenix.base.JobSubmitTask;
import com.jalvenix.base.TaskSubmitTask;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;

import java.util.ArrayList;

public class CompleteTaskActivity extends GroupsBaseActivity {
	private LoadingView loadingView;
	private LinearLayout titleRightButton;
	private LinearLayout titleLeftButton;
	private PullToRefreshListView taskListView;
	private LoadMoreFooter loadMoreController = null;
	private TaskListAdapter taskAdapter;
	private TextView titleText;
	/**
	 * Row view types; getItemViewType returns only the first three, which keeps them within the
	 * 0–2 range that a getViewTypeCount of 3 allows.
	 */
	private static final int TYPE_TEXT = 0;
	private static final int TYPE_VOICE = 1;
	private static final int TYPE_PICTURE = 2;
	private static final int TYPE_OTHER = 3;

	/**
	 * LOAD_MODE_INITIAL is the first load behind the full-screen loading view. LOAD_MODE_REFRESH
	 * is pull-to-refresh and replaces the list. LOAD_MODE_MORE is load-more and appends.
	 */
	private static final int LOAD_MODE_INITIAL = 0;
	private static final int LOAD_MODE_REFRESH = 1;
	private static final int LOAD_MODE_MORE = 2;

	/**
	 * Tasks currently listed, in display order; the adapter, the loader, the menu actions and the
	 * detail launch all read or change this one list.
	 */
	private ArrayList<JobListContent.JobItemContent> jobList = new ArrayList<>();
	/**
	 * Running loader, or null when idle; refresh and load-more start a new load only when it is
	 * null, and the loader clears it when done.
	 */
	private TaskListLoader loadTask = null;
	/**
	 * Group or chat id from the intent; null or empty selects the user's home task list, and a
	 * "p2p_" prefix marks a private chat.
	 */
	private String groupId = null;

	/**
	 * Builds the menu from the user's relation to the task. A responsible user sees the
	 * complete/uncomplete and remove-self entries. A responsible user with a non-zero role, or the
	 * task's creator, also sees delete. Anyone else gets no menu at all.
	 */
	private void showTaskMenu(final JobItemContent item)
	{
		final ArrayList<String> items = new ArrayList<>();

		// owner is the current user's entry among the task's responsible users, or null if they
		// are not one.
		final GroupUser owner = item.findOwner(currentUser.getId());// 负责人
		if (owner == null)
		{
			// Neither responsible nor creator: return without showing anything.
			if (!currentUser.getId().equals(item.getUser_id()))
				return;
		}
		if(owner != null)

		{
			// A task already completed by this user offers only "mark as not complete"; otherwise
			// "completed" and "remove myself" are offered.
			if (owner.getStatu().equals("5-complete"))
				items.add("标记为未完成");
			else
			{
				items.add("已完成");
				items.add("把自己从责任人中移除");
			}
		}
		
		if((owner != null && owner.getUser_role() != 0) || currentUser.getId().equals(item.getUser_id()))
			items.add("删除此任务");
		
		// Cancel is always last; choosing it matches no branch below and only closes the dialog.
		items.add("取消");

		final CharSequence[] items2 = items.toArray(new CharSequence[items.size()]);

		Dialog alertDialog = DialogHelper.createTitledDialog(CompleteTaskActivity.this, "").setItems(items2, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The chosen label is compared with the literal texts added above, so the labels
				// here and in the list must stay identical.
				CharSequence text = items2[which];
				if (text.equals("已完成")) {
					(new TaskSubmitTask(CompleteTaskActivity.this, "5-complete", owner, "", item.getId(), "", new TaskSubmitTask.TaskSubmitListener(){

						@Override
						public void onStart()
						{

						}

						@Override
						public void onFinished(GroupUser owner,
								boolean success)
						{
							if(success)
							{
								// A successful status change takes the task off this list locally
								// instead of reloading it.
								jobList.remove(item);
								taskAdapter.notifyDataSetChanged();
							}
						}
					})).executeOnExecutor(NetTask.executor);
				} else if (text.equals("删除此任务")) {
					JobSubmitTask jobSubmitTask = new JobSubmitTask(CompleteTaskActivity.this, item.getId(),item.getIs_cycle(), new JobSubmitTask.ResultCallback() {
                        @Override
                        public void onResult(String result, boolean success) {
                            if(success)
                            {
                                jobList.remove(item);
                                taskAdapter.notifyDataSetChanged();
                            }
                        }
                    });
					jobSubmitTask.executeOnExecutor(NetTask.executor);

				} else if (text.equals("标记为未完成")) {
					(new TaskSubmitTask(CompleteTaskActivity.this, "6-not_complete", owner, "", item.getId(), "", new TaskSubmitTask.TaskSubmitListener(){

						@Override
						public void onStart()
						{

						}

						@Override
						public void onFinished(GroupUser owner,
								boolean success)
						{
							if(success)
							{
								jobList.remove(item);
								taskAdapter.notifyDataSetChanged();
							}
						}
					})).executeOnExecutor(NetTask.executor);
				} else if (text.equals("把自己从责任人中移除")) {
					(new GroupUserTask(CompleteTaskActivity.this, owner,item.getId(), item.getIs_cycle(), new GroupUserTask.ResultListener() {
						@Override
						public void onResult(GroupUser owner, boolean success)
						{
							if(success)
							{
								jobList.remove(item);
								taskAdapter.notifyDataSetChanged();
							}
						}
					})).executeOnExecutor(NetTask.executor);
				}
			}
		}).create();

		alertDialog.show();
	}
	
	/**
	 * Adapter over jobList with one layout per view type; each inflated row keeps a TaskViewHolder
	 * in its tag so recycled rows skip the view lookups.
	 */
	public class TaskListAdapter extends KeyedMapAdapter {

		/**
		 * Fills the parts all row types share, and wires a tap to the detail screen and a long
		 * press to the menu for this item.
		 */
		private void bindCommonViews(final TaskViewHolder holder,
				final JobItemContent item) {
			holder.finishButtonLayout.setVisibility(View.GONE);
			holder.rootLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openTaskDetail(item.getId());
				}
			});
			holder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showTaskMenu(item);
					// Returning true consumes the long press.
					return true;
				}
			});

			holder.priorityIcon.setImageResource(GroupsHelper
					.getPriorityIcon(item.getLevel()));
			holder.timeText.setText(item.getEnd_date_normal());
			// Expired tasks get one date color and all other tasks the second one.
			if (item.isJobExired())
				holder.timeText.setTextColor(0xFFF24F53);
			else
				holder.timeText.setTextColor(0xFFCDCDCD);
			holder.memberText.setText(joinOwnerNames(item.getFrom_group_id(),
					item.getOwners()));

			// The info row is made invisible, still taking up its space, only when both the date
			// text and the owner text are empty.
			if (holder.timeText.getText().toString().equals("")
					&& holder.memberText.getText().toString().equals("")) {
				holder.infoLayout.setVisibility(View.INVISIBLE);
			} else {
				holder.infoLayout.setVisibility(View.VISIBLE);
			}
		}

		public void findCommonViews(TaskViewHolder holder, View view) {
			holder.rootLayout = (RelativeLayout) view
					.findViewById(R.id.task_root);
			holder.priorityIcon = (ImageView) view
					.findViewById(R.id.task_priority_icon);
			holder.timeText = (TextView) view.findViewById(R.id.task_time);
			holder.memberText = (TextView) view.findViewById(R.id.task_member);
			holder.finishButtonLayout = (RelativeLayout) view
					.findViewById(R.id.task_finish_btn);
			holder.infoLayout = (RelativeLayout) view
					.findViewById(R.id.task_info_root);
		}

		public View getPictureView(int key, View view) {
			TaskViewHolder holder;
			if (view == null) {
				holder = new TaskViewHolder();
				view = getLayoutInflater().inflate(
						R.layout.task_pic_listarray, null);
				findCommonViews(holder, view);
				holder.pictureIcon = (ImageView) view
						.findViewById(R.id.task_pic);
				view.setTag(holder);
			} else {
				holder = (TaskViewHolder) view.getTag();
			}

			JobItemContent item = (JobItemContent) getItem(key);
			put(holder, item);
			bindCommonViews(holder, item);

			// Picture rows are produced only when the task has at least one resource, so index 0
			// exists here; that first resource is loaded as the picture.
			String resUrl = item.getResource().get(0);
			ImageLoader.getInstance().displayDisk(resUrl,
					holder.pictureIcon, DefaultBitmaps.getTransparent(),
					imageCache);
			
			return view;
		}

		public View getTextView(int key, View view) {
			TaskViewHolder holder;
			if (view == null) {
				holder = new TaskViewHolder();
				view = getLayoutInflater().inflate(R.layout.task_text_listarry,
						null);
				findCommonViews(holder, view);
				holder.contentText = (TextView) view
						.findViewById(R.id.task_content);
				view.setTag(holder);
			} else {
				holder = (TaskViewHolder) view.getTag();
			}

			JobItemContent item = (JobItemContent) getItem(key);
			put(holder, item);
			bindCommonViews(holder, item);

			holder.contentText.setText(item.getContent());

			return view;
		}

		/**
		 * Voice rows show only the shared views; the voice icon is looked up but no data is bound
		 * to it here.
		 */
		public View getVoiceView(int key, View view) {
			TaskViewHolder holder;
			if (view == null) {
				holder = new TaskViewHolder();
				view = getLayoutInflater().inflate(
						R.layout.task_voice_listarray, null);
				findCommonViews(holder, view);
				holder.voiceIcon = (ImageView) view
						.findViewById(R.id.task_voice_icon);
				view.setTag(holder);
			} else {
				holder = (TaskViewHolder) view.getTag();
			}

			JobItemContent item = (JobItemContent) getItem(key);
			put(holder, item);
			bindCommonViews(holder, item);

			return view;
		}

		@Override
		public int getCount() {
			if (jobList == null)
				return 0;
			return jobList.size();
		}

		@Override
		public Object getItem(int key) {
			// An empty list yields null rather than an index error.
			if (jobList == null || jobList.isEmpty())
				return null;
			return jobList.get(key);
		}

		@Override
		public long getItemId(int key) {
			return 0;
		}

		/**
		 * Non-empty content always gives a text row. Otherwise a task without resources is also
		 * text, one whose first resource is audio is voice, and anything else is picture.
		 */
		@Override
		public int getItemViewType(int key) {
			JobItemContent item = (JobItemContent) getItem(key);

			if (!item.getContent().equals("")) {
				return TYPE_TEXT;
			} else if (item.getResource() == null
					|| item.getResource().isEmpty()) {
				return TYPE_TEXT;
			} else if (GroupsHelper
					.isAudioFile(item.getResource().get(0))) {
				return TYPE_VOICE;
			}

			return TYPE_PICTURE;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		/**
		 * getItemViewType yields only the three types handled here, so the closing null return is
		 * not reached through it.
		 */
		@Override
		public View getView(int key, View view, ViewGroup parent) {
			// 设置可见数据显示
			int type = getItemViewType(key);
			if (type == TYPE_TEXT) {
				return getTextView(key, view);
			} else if (type == TYPE_VOICE) {
				return getVoiceView(key, view);
			} else if (type == TYPE_PICTURE) {
				return getPictureView(key, view);
			}
			return null;
		}
		
		/**
		 * Joins owner nicknames with commas and appends the "responsible" suffix after the last
		 * one; e.g. owners A and B give "A,B负责". No owners give an empty string.
		 */
		public String joinOwnerNames(String chatId, ArrayList<GroupUser> owners) {
			if (owners == null || owners.isEmpty())
				return "";

			StringBuilder result = new StringBuilder();

			for (int i = 0; i < owners.size(); i++) {
				GroupUser user = owners.get(i);
				result.append(user.getNickname());
				if (i < owners.size() - 1) {
					result.append(",");
				} else {
					result.append("负责");
				}
			}

			return result.toString();
		}
	}
	
	/**
	 * Views of one row; the common fields are filled for every type, while contentText,
	 * pictureIcon and voiceIcon are each filled only for their own layout.
	 */
	public class TaskViewHolder {
		RelativeLayout rootLayout;
		RelativeLayout finishButtonLayout;
		RelativeLayout infoLayout;
		ImageView priorityIcon;
		TextView memberText;
		TextView timeText;

		TextView contentText;
		ImageView pictureIcon;

		ImageView voiceIcon;
	}

	/**
	 * 加载数据的loader
	 */
	public class TaskListLoader extends AsyncTask<Void, Void, Void> {
		private JobListContent result = null;
		/**
		 * Page number starting at 1; each page holds up to 20 tasks.
		 */
		private int page = 1;

		private int loadMode = LOAD_MODE_INITIAL;

		TaskListLoader(int page, int mode) {
			this.page = page;
			this.loadMode = mode;
		}

		@Override
		protected void onPreExecute() {
			// Only the initial load hides the list behind the loading view; a refresh relies on
			// the pull-to-refresh view's own indicator, and load-more relies on the footer.
			if (loadMode == LOAD_MODE_INITIAL) {
				loadingView.setVisibility(View.VISIBLE);
				taskListView.setVisibility(View.INVISIBLE);
			} else if (loadMode == LOAD_MODE_MORE) {
				loadMoreController.showLoading();
			}

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Without a group id the user's home tasks are fetched; otherwise the id is sent
			// without its "p2p_" prefix, along with whether it is a group chat.
			if (groupId == null || groupId.equals("")) {
				result = GroupApi.getHomeTasksByUserId(currentUser.getId(),
						currentUser.getToken(), 20, page, true, false,false);
			} else {
				result = GroupApi.fetchTasksByGroupOrP2P(currentUser.getId(),
						currentUser.getToken(), getGroupIdWithoutPrefix(), page,
						20, isGroupChat(), false, false,false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			if (loadMode == LOAD_MODE_INITIAL) {
				loadingView.setVisibility(View.INVISIBLE);
				taskListView.setVisibility(View.VISIBLE);
			}

			// On a failed or empty reply the list is left as it was. The refresh is stopped, or
			// the footer returns to its load-more state, so the user can try again, and loadTask
			// is cleared to allow that.
			if (!GroupsHelper.checkResponse(result, CompleteTaskActivity.this,
					false) || result.getData() == null) {
				if (loadMode == LOAD_MODE_REFRESH) {
					taskListView.stopRefresh();
				} else if (loadMode == LOAD_MODE_MORE)
					loadMoreController.showLoadMore();
				
				loadTask = null;
				
				super.onPostExecute(aVoid);
				return;
			}

			if (loadMode == LOAD_MODE_REFRESH) {
				// A refresh replaces the list, and old tasks are cleared only after a good reply
				// has arrived.
				jobList.clear();
			}

			if (loadMode != LOAD_MODE_MORE)
				taskListView.finishRefresh();

			// Tasks removed through the menu also leave the server's list, so a load-more page can
			// repeat tasks already shown; those are skipped.
			ArrayList<String> listedIds = new ArrayList<>();
			for (JobListContent.JobItemContent job : jobList)
				listedIds.add(job.getId());
			for (JobListContent.JobItemContent job : result.getData())
				if (!listedIds.contains(job.getId()))
					jobList.add(job);
			taskAdapter.notifyDataSetChanged();

			// A page shorter than 20 means the server has no more, so the footer goes idle; a full
			// page keeps load-more on offer.
			if (result.getData().size() < 20) {
				loadMoreController.showIdle();
			} else {
				loadMoreController.showLoadMore();
			}

			super.onPostExecute(aVoid);

			// Cleared last so a new load can start only after this one has finished updating the
			// list.
			loadTask = null;
		}
	}
	
	@Override
	public void onCurrentUserChanged(boolean isLoginSucceed) {
		// A user change only redraws the rows; the list is not reloaded.
		taskAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 21 carries the detail screen's list of read job ids; each id marks the
		// first listed task with that id as read ("1").
		if (requestCode == 21) {
			ArrayList<String> JodIdList = data
					.getStringArrayListExtra("INTENT_READ_JOB_DETAIL_LIST_KEY");

			for (int i = 0; i < JodIdList.size(); i++) {
				String id = JodIdList.get(i);
				for (int j = 0; j < jobList.size(); j++) {
					JobListContent.JobItemContent item = jobList.get(j);
					if (id.equals(item.getId())) {
						item.setIs_read("1");
						break;
					}
				}
			}

		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_task);

		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");

		initViews();
		// First load of page 1, shown behind the loading view.
		loadTask = new TaskListLoader(1, LOAD_MODE_INITIAL);
		loadTask.executeOnExecutor(NetTask.executor);
	}
	
	
	
	public void initViews() {
		loadingView = (LoadingView) findViewById(R.id.wait_loading);

		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("已完成");
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setVisibility(View.INVISIBLE);

		taskListView = (PullToRefreshListView) findViewById(R.id.complete_task_list);
		loadMoreController = new LoadMoreFooter(this, taskListView,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (loadTask == null) {
							// Next page comes from the number of listed tasks. E.g. 40 tasks ask
							// for page 3, while 39 after one removal ask for page 2 again; the
							// loader skips the repeats that page brings.
							int loadPage = jobList.size() / 20 + 1;
							loadTask = new TaskListLoader(loadPage, LOAD_MODE_MORE);
							loadTask.executeOnExecutor(NetTask.executor);
						}
					}
				});
		taskListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Ignored while any load is running.
				if (loadTask == null) {
					loadTask = new TaskListLoader(1, LOAD_MODE_REFRESH);
					loadTask.executeOnExecutor(NetTask.executor);
				}
			}
		});

		taskAdapter = new TaskListAdapter();
		taskListView.setAdapter(taskAdapter);
	}
	
	/**
	 * replaceFirst takes a regular expression and removes the first "p2p_" found; e.g. "p2p_42"
	 * gives "42", and a group id without it is returned unchanged.
	 */
	public String getGroupIdWithoutPrefix() {
		return groupId.replaceFirst("p2p_", "");
	}

	/**
	 * An id starting with "p2p_" is a private chat and everything else counts as a group. groupId
	 * must be non-null, which doInBackground checks before calling.
	 */
	public boolean isGroupChat() {
		if (groupId.startsWith("p2p_"))
			return false;
		else
			return true;
	}
	
	/**
	 * Collects the ids of all listed tasks and the position of jobId among them, then opens the
	 * detail screen with both; an id not in the list opens nothing.
	 */
	public void openTaskDetail(String jobId)
	{
		ArrayList<String> idList = new ArrayList<String>();

		int readIndex = -1;
		for (int i = 0; i < jobList.size(); i++) {
			idList.add(jobList.get(i).getId());
			if (jobList.get(i).getId().equals(jobId))
				readIndex = i;
		}
		if(readIndex != -1)
		{
			ActivityLauncher.openJobDetailWithIndex(this, currentUser.getNickname(), readIndex, idList);
		}		
	}
}
