package com.jalvenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CommentChatPanel;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.OfflineTaskSyncTask;
import com.jalvenix.base.TaskSubmitTask;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.custom.GroupChooserDialog;
import com.jalvenix.custom.TaskCompleter;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

/**
 * Task detail. It pages over the task ids in INTENT_JOB_LIST_KEY from INTENT_JOB_INDEX_KEY and works
 * on the shown task: complete it, edit the text, change owners (also WeChat or QQ friends invited as
 * owners), followers, dates, repeat, group or project (the screens and dialogs that do those save the
 * change), and comment. Going back returns
 * INTENT_READ_JOB_DETAIL_LIST_KEY (the ids shown); after a change the result is 5 with the task
 * under PROJECT_ITEM_CONTENT.
 */
public class JobDetaiActivity extends GroupsBaseActivity implements CommentChatPanel.ChatPanelListener {

	private ArrayList<String> jobIds;
	private int index;
	private final ArrayList<String> readIds = new ArrayList<String>();
	private JobDetailContent job;
	private boolean changed = false;
	private boolean openComments;
	private CommentChatPanel commentPanel;

	private ViewGroup rootLayout;
	private TextView contentText, statusText, groupText, projectText, ownerText, inviteText, followerText, timeText,
			repeatText, completeButton, commentButton, prevButton, nextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_detail);
		jobIds = getIntent().getStringArrayListExtra("INTENT_JOB_LIST_KEY");
		if (jobIds == null) {
			jobIds = new ArrayList<String>();
		}
		index = getIntent().getIntExtra("INTENT_JOB_INDEX_KEY", 0);
		openComments = getIntent().getBooleanExtra("INTENT_JOB_TO_FEED_KEY", false);
		initViews();
		if (index < 0 || index >= jobIds.size()) {
			finish();
			return;
		}
		loadJob();
	}

	private void initViews() {
		rootLayout = (ViewGroup) findViewById(R.id.job_detail_root);
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String groupName = getIntent().getStringExtra("INTENT_GROUP_NAME_KEY");
		((TextView) findViewById(R.id.groups_titlebar_left_text))
				.setText(groupName == null || groupName.equals("") ? "任务详情" : groupName);

		contentText = (TextView) findViewById(R.id.job_content);
		statusText = (TextView) findViewById(R.id.job_status);
		groupText = (TextView) findViewById(R.id.job_group);
		projectText = (TextView) findViewById(R.id.job_project);
		ownerText = (TextView) findViewById(R.id.job_owners);
		inviteText = (TextView) findViewById(R.id.job_invite);
		followerText = (TextView) findViewById(R.id.job_followers);
		timeText = (TextView) findViewById(R.id.job_time);
		repeatText = (TextView) findViewById(R.id.job_repeat);
		completeButton = (TextView) findViewById(R.id.job_complete_btn);
		commentButton = (TextView) findViewById(R.id.job_comment_btn);
		prevButton = (TextView) findViewById(R.id.job_prev_btn);
		nextButton = (TextView) findViewById(R.id.job_next_btn);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (job != null) {
					onItemClick(v.getId());
				}
			}
		};
		for (TextView view : new TextView[] {contentText, groupText, projectText, ownerText, inviteText, followerText, timeText,
				repeatText, completeButton, commentButton}) {
			view.setOnClickListener(listener);
		}
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showJobAt(index - 1);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showJobAt(index + 1);
			}
		});
	}

	private void onItemClick(int id) {
		String jobId = job.getId();
		if (id == R.id.job_content) {
			ActivityLauncher.openJobEdit(this, jobId, job.getContent(), job.getIs_cycle(), job.getResource(),
					job.getResource_length(), job.getFrom_group_id(), job.getP2p_another_uid(), job.getContent_rich(),
					job.getUser_id().equals(currentUser.getId()) || job.isOwner(currentUser.getId()));
		} else if (id == R.id.job_owners) {
			ActivityLauncher.openSelectGroupUserWithJob(this, 5, job.getFrom_group_id(), jobId, job.getIs_cycle(),
					job.getVisible(), "", "", "", "", "", "", "", "", job.getOwners());
		} else if (id == R.id.job_invite) {
			ActivityLauncher.openJobAddMember(this, job.getFrom_group_id(), jobId, job.getContent(), job.getIs_cycle(), job.getOwners());
		} else if (id == R.id.job_followers) {
			ActivityLauncher.openSelectGroupUserWithJob(this, 11, job.getFrom_group_id(), jobId, job.getIs_cycle(),
					job.getVisible(), "", "", "", "", "", "", "", "", getFollowers());
		} else if (id == R.id.job_time) {
			GroupUser me = job.findOwner(currentUser.getId());
			ActivityLauncher.openSettingJobTime(this, jobId, job.getEnd_date(), job.getStart_date(),
					job.getSchedule_duration(), job.getNotice_set(), job.getIs_cycle(), true, me != null,
					me != null && !me.getStatu().equals("5-complete"));
		} else if (id == R.id.job_repeat) {
			ActivityLauncher.openJobSetRepeat(this, jobId, job.getCycle_type(), job.getCycle_end());
		} else if (id == R.id.job_group) {
			GroupChooserDialog.createGroupChooser(this, jobId, job.getIs_cycle(), "", job.getOwners(), "",
					new GroupChooserDialog.GroupChooseCallback() {
						@Override
						public void onGroupChosen(String groupId) {
							changed = true;
							loadJob();
						}
					}).show();
		} else if (id == R.id.job_project) {
			ActivityLauncher.openChooseProject(this, jobId, job.getFrom_group_id(), job.getProject_id(), job.getIs_cycle(),
					false, job.getOwners());
		} else if (id == R.id.job_complete_btn) {
			completeJob();
		} else if (id == R.id.job_comment_btn) {
			showComments();
		}
	}

	private ArrayList<GroupUser> getFollowers() {
		ArrayList<GroupUser> users = new ArrayList<GroupUser>();
		if (job.getFollowers() != null) {
			for (String uid : job.getFollowers()) {
				GroupUser user = GroupDataService.getInstance().getUserById(uid);
				if (user != null) {
					users.add(user);
				}
			}
		}
		return users;
	}

	private void completeJob() {
		GroupUser me = job.findOwner(currentUser.getId());
		if (me == null) {
			return;
		}
		new TaskCompleter(this, job.getId(), me, "", new TaskSubmitTask.TaskSubmitListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onFinished(GroupUser user, boolean isOk) {
				if (isOk) {
					changed = true;
					loadJob();
				}
			}
		}).complete();
	}

	private void showComments() {
		if (commentPanel == null) {
			commentPanel = new CommentChatPanel(this, rootLayout, job, this);
			commentPanel.showChatPanel(true);
		}
	}

	private void showJobAt(int position) {
		if (position < 0 || position >= jobIds.size() || commentPanel != null) {
			return;
		}
		index = position;
		job = null;
		loadJob();
	}

	private void loadJob() {
		new LoadJobTask(jobIds.get(index)).executeOnExecutor(NetTask.executor);
	}

	private void bindJob() {
		if (!readIds.contains(job.getId())) {
			readIds.add(job.getId());
		}
		contentText.setText(job.getContent());
		statusText.setText(job.isJobComplete() ? "已完成" : job.isJobExired() ? "已逾期" : "进行中");

		GroupInfo group = GroupDataService.getInstance().findGroupInfo(job.getFrom_group_id());
		groupText.setText("所属：" + (group != null ? group.getGroup_name() : job.getFrom_group_name()));
		// The invite screen lists the members of the task's group, so a task of no group known here offers no invite.
		inviteText.setVisibility(group != null ? View.VISIBLE : View.GONE);
		projectText.setText("项目：" + (job.getProject_title().equals("") ? "无" : job.getProject_title()));

		StringBuilder owners = new StringBuilder();
		if (job.getOwners() != null) {
			for (GroupUser owner : job.getOwners()) {
				owners.append(owners.length() == 0 ? "" : "，").append(owner.getNickname())
						.append(owner.getStatu().equals("5-complete") ? "(已完成)" : "");
			}
		}
		ownerText.setText("负责人：" + owners);
		StringBuilder followers = new StringBuilder();
		for (GroupUser follower : getFollowers()) {
			followers.append(followers.length() == 0 ? "" : "，").append(follower.getNickname());
		}
		followerText.setText("关注人：" + followers);

		timeText.setText("时间：" + job.getStart_date() + " ~ " + (job.getEnd_date().equals("") ? "无期限" : job.getEnd_date()));
		repeatText.setText("重复：" + JobSetRepeatActivity.cycleName(job.getIs_cycle().equals("1") ? job.getCycle_type() : ""));

		GroupUser me = job.findOwner(currentUser.getId());
		completeButton.setVisibility(me != null && !me.getStatu().equals("5-complete") ? View.VISIBLE : View.GONE);
		int comments = job.getFeeds() == null ? 0 : job.getFeeds().size();
		commentButton.setText("评论(" + comments + ")");
		prevButton.setVisibility(index > 0 ? View.VISIBLE : View.INVISIBLE);
		nextButton.setVisibility(index < jobIds.size() - 1 ? View.VISIBLE : View.INVISIBLE);

		if (openComments) {
			openComments = false;
			showComments();
		}
	}

	@Override
	public void finish() {
		Intent data = new Intent();
		data.putStringArrayListExtra("INTENT_READ_JOB_DETAIL_LIST_KEY", readIds);
		if (changed && job != null) {
			data.putExtra("PROJECT_ITEM_CONTENT", job);
			setResult(5, data);
		} else {
			setResult(RESULT_OK, data);
		}
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && commentPanel != null) {
			commentPanel.hideChatPanel(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (commentPanel != null) {
			commentPanel.handleActivityResult(requestCode, resultCode, data);
		} else if (resultCode != RESULT_CANCELED && job != null) {
			// Edit (19), owners, invited owners and followers (36), dates (18), project (44) and repeat (75) have
			// been saved by the screen that returns; show the task as the server has it now.
			changed = true;
			loadJob();
		}
	}

	@Override
	public boolean shouldIgnoreEvent(Object event) {
		if (event instanceof GroupChatContent && job != null) {
			GroupChatContent item = (GroupChatContent) event;
			if (job.getId().equals(item.getTask_id()) && item.getParams() != null
					&& item.getParams().getMsg_type().equals("task_comment")) {
				GroupChatContent comment = (GroupChatContent) item.deepClone();
				if (commentPanel != null) {
					return commentPanel.onCommentReceived(comment);
				}
				if (job.getFeeds() == null) {
					job.setFeeds(new ArrayList<GroupChatContent>());
				}
				job.getFeeds().add(comment);
				commentButton.setText("评论(" + job.getFeeds().size() + ")");
			}
		}
		return false;
	}

	@Override
	public void onPanelShowStateChanged(boolean animated) {
	}

	@Override
	public void onPanelHideStateChanged(boolean isHidden) {
		if (!isHidden) {
			commentPanel = null;
		} else if (job != null) {
			bindJob();
		}
	}

	@Override
	public void onCurrentUserChanged(boolean changed) {
	}

	private class LoadJobTask extends AsyncTask<Void, Void, JobDetailResultContent> {

		private final String jobId;

		LoadJobTask(String jobId) {
			this.jobId = jobId;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog("加载中...");
		}

		@Override
		protected JobDetailResultContent doInBackground(Void... params) {
			// Tasks created offline exist only in the local cache until they are synced.
			if (!jobId.startsWith("offline") && GroupsHelper.isNetworkConnected(JobDetaiActivity.this)) {
				JobDetailResultContent result = GroupApi.getTaskByTaskId(currentUser.getId(), currentUser.getToken(), jobId);
				if (result != null && result.getData() != null) {
					OfflineTaskSyncTask.saveTaskLocally(result.getData());
					return result;
				}
			}
			String cached = GroupDataService.getInstance().getCachedString(OfflineTaskSyncTask.buildTaskUrl(jobId));
			return cached == null ? null : (JobDetailResultContent) GroupApi.parseJson(cached, JobDetailResultContent.class);
		}

		@Override
		protected void onPostExecute(JobDetailResultContent result) {
			dismissProgressDialog();
			if (result != null && result.getData() != null) {
				job = result.getData();
				bindJob();
			} else if (job == null) {
				GroupsHelper.showToast("任务不存在或已被删除", 10);
			}
		}
	}
}
