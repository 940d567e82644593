/*
 * Shows one work plan fetched by id and lets the user change it in place: its status, summary,
 * action rows, linked tasks, sub-plans, comments, or the whole plan. onCreate reads the intent
 * extras and then initViews, which starts LoadPlanTask; its result goes through bindPlan, which
 * fills every view and sets which edit controls the current user sees. Edits come back through
 * onActivityResult or the pickers and go to the server through the AsyncTask classes at the end.
 * Each successful update task calls bindPlan again with the returned data. The `plan` field holds
 * the last bound plan and is shared by all of these paths.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.CommentChatPanel;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.WorkPlanContent;
import com.jalvenix.content.WorkPlanContent.PlanAction;
import com.jalvenix.content.WorkPlanDataContent;
import com.jalvenix.custom.ApprovalFilterDialog;
import com.jalvenix.custom.DropDownMenu;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Iterator;

public class PlanDetailActivity extends GroupsBaseActivity implements CommentChatPanel.ChatPanelListener {

	/**
	 * Not read anywhere in this class.
	 */
	public static final String ACTION_WORK_PLAN_DETAIL = "action.notify.workPlanDetail";
	/**
	 * The TYPE_ constants serve two purposes. They are the field name sent to
	 * GroupApi.changeWorkPlanField, and they are the type handed to the text-edit screen, which
	 * returns it as INTENT_PROJECT_TYPE.
	 */
	public static final String TYPE_ACTIONS = "actions";
	public static final String TYPE_SUMMARY = "summary";
	public static final String TYPE_STATUS = "status";

	private RelativeLayout topRoot;
	private RelativeLayout headRoot;
	private RelativeLayout taskRoot;
	private RelativeLayout basicRoot;
	private RelativeLayout bottomBar;

	private LoadingView loadView;
	private ScrollView scrollView;
	private ImageView addActionButton;
	private ImageView secondaryAddButton;
	private RelativeLayout addTaskButton;
	private RelativeLayout addSummaryButton;

	private TextView titleLeftText;
	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private LinearLayout titleRightButton2;
	private ImageView titleRightImage;
	private ImageView titleRightImage2;
	private TextView taskCountText;
	private LinearLayout titleDivider;

	private TextView planTitleText;
	private TextView planTimeText;
	private TextView planStatusText;
	private TextView actionContentText;

	private TextView ownerText;
	private LinearLayout ownerArrow;
	private RelativeLayout ownerRoot;

	private TextView memberText;
	private LinearLayout memberArrow;
	private RelativeLayout memberRoot;

	private TextView followerText;
	private LinearLayout followerArrow;
	private RelativeLayout followerRoot;

	private TextView groupText;
	private LinearLayout groupArrow;
	private RelativeLayout groupRoot;

	private TextView descText;
	private TextView fileText;
	private TextView fileNoHintText;
	private LinearLayout attachmentBar;
	private HorizontalScrollView attachmentScroll;
	private LinearLayout filesContainer;
	private AttachmentListView attachmentManager;

	private RelativeLayout fileRoot;

	private LinearLayout actionContainer;
	private RelativeLayout actionRoot;
	private TextView summaryLabel;
	private TextView summaryText;
	private RelativeLayout summaryRoot;

	private TextView feedLabelText;
	private TextView feedCountText;
	private TextView createTimeText;

	/**
	 * Last plan passed to bindPlan. It stays null until LoadPlanTask succeeds, and several
	 * handlers dereference it without checking.
	 */
	private WorkPlanContent plan;
	/**
	 * Taken from the INTENT_WORK_PLAN_ID extra. Every server call in this class uses this id, not
	 * plan.getId().
	 */
	private String planId;

	/**
	 * Set from the INTENT_WORK_PLAN_Feed extra. bindPlan checks it at the end of each call to
	 * decide whether to open the comment panel.
	 */
	private boolean openCommentsOnStart;

	/**
	 * Non-null only while a comment panel exists. While it is set, back presses and activity
	 * results go to the panel.
	 */
	private CommentChatPanel commentPanel;

	private RelativeLayout rootLayout;

	/**
	 * Builds the coloured label for an action row. Codes "0" to "3" map to 进行中, 已完成, 未完成 and 已取消;
	 * a colon is added only when there is a remark. For example, ("1", "ok") gives "已完成:" in
	 * #4488ff followed by "ok". Any other code returns null, which leaves the row's status text
	 * blank.
	 */
	public static Spanned formatStatusLabel(String status, String remark) {

		if (status.equals("0")) {
			String statusLabel = "进行中";
			if (!TextUtils.isEmpty(remark)) {
				statusLabel = "进行中:";
			}
			return Html.fromHtml("<font color=#33bb33>" + statusLabel + "</font>" + remark);
		} else if (status.equals("1")) {
			String statusLabel = "已完成";
			if (!TextUtils.isEmpty(remark)) {
				statusLabel = "已完成:";
			}
			return Html.fromHtml("<font color=#4488ff>" + statusLabel + "</font>" + remark);
		} else if (status.equals("2")) {
			String statusLabel = "未完成";
			if (!TextUtils.isEmpty(remark)) {
				statusLabel = "未完成:";
			}
			return Html.fromHtml("<font color=#ff5544>" + statusLabel + "</font>" + remark);
		} else if (status.equals("3")) {
			String statusLabel = "已取消";
			if (!TextUtils.isEmpty(remark)) {
				statusLabel = "已取消:";
			}
			return Html.fromHtml("<font color=#999999>" + statusLabel + "</font>" + remark);
		}
		return null;
	}

	/**
	 * Rebuilds the action list from the rows on screen rather than from `plan`. Each row's status
	 * is the tag set by addActionView, and its remark is the status text with the matching label
	 * stripped. For example, tag "1" with text "已完成:checked" gives remark "checked". Rows added
	 * locally but not yet saved are included.
	 */
	private ArrayList<PlanAction> getPlanAction() {
		ArrayList<PlanAction> actions = new ArrayList<>();
		for (int i = 0; i < actionContainer.getChildCount(); i++) {
			View actionView = actionContainer.getChildAt(i);
			TextView actionText = (TextView) actionView.findViewById(R.id.action_content);
			TextView statusText = (TextView) actionView.findViewById(R.id.status_text);
			PlanAction action = new PlanAction();
			String remark = statusText.getText().toString();
			// Only the label that belongs to the row's own tag is removed, so the same words
			// elsewhere in another status's remark are kept.
			if (actionText.getTag().toString().equals("0")) {
				action.setStatus("0");
				remark = remark.replace("进行中:", "").replace("进行中", "");
			} else if (actionText.getTag().toString().equals("1")) {
				action.setStatus("1");
				remark = remark.replace("已完成:", "").replace("已完成", "");
			} else if (actionText.getTag().toString().equals("2")) {
				action.setStatus("2");
				remark = remark.replace("未完成:", "").replace("未完成", "");
			} else if (actionText.getTag().toString().equals("3")) {
				action.setStatus("3");
				remark = remark.replace("已取消:", "").replace("已取消", "");
			}
			action.setContent(actionText.getText().toString());
			action.setRemark(remark);
			actions.add(action);
		}
		return actions;
	}

	/**
	 * Resolves each id through the GroupDataService singleton. Ids with no matching user are
	 * skipped, and a null list gives an empty result.
	 */
	private ArrayList<GroupUser> getUsersById(ArrayList<String> idList) {
		ArrayList<GroupUser> users = new ArrayList<GroupUser>();
		if (idList != null) {
			for (String string : idList) {
				GroupUser user = GroupDataService.getInstance().getUserById(string);
				if (user != null)
					users.add(user);
			}
		}
		return users;
	}

	private void initViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.root);

		topRoot = (RelativeLayout) findViewById(R.id.top_root);

		loadView = (LoadingView) findViewById(R.id.load_view);
		// The loader stays visible until LoadPlanTask.onPostExecute hides it.
		loadView.setVisibility(View.VISIBLE);

		// Starting the load before the remaining views are looked up is safe: onPostExecute runs
		// on the main thread, so it cannot run until onCreate has returned and every field below
		// has been set.
		new LoadPlanTask(planId).execute();

		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("计划详情");

		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeWithResult();
			}
		});

		titleRightImage = (ImageView) findViewById(R.id.groups_titlebar_right_image);
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightImage.setImageResource(R.drawable.com_edit_white_btn);

		titleRightImage2 = (ImageView) findViewById(R.id.groups_titlebar_right_image2);
		secondaryAddButton = (ImageView) findViewById(R.id.rd_btn);

		titleRightImage2.setImageResource(R.drawable.com_add_btn_white);
		titleRightButton2 = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn2);
		titleDivider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
		// The title bar's bottom divider is hidden on this screen.
		titleDivider.setVisibility(View.GONE);

		planTitleText = (TextView) findViewById(R.id.plan_title);
		planTimeText = (TextView) findViewById(R.id.plan_time);
		planStatusText = (TextView) findViewById(R.id.plan_status);
		actionContentText = (TextView) findViewById(R.id.plan_action_content);

		headRoot = (RelativeLayout) findViewById(R.id.head_root);
		addSummaryButton = (RelativeLayout) findViewById(R.id.add_summ_btn);

		ownerText = (TextView) findViewById(R.id.plan_owner);
		ownerArrow = (LinearLayout) findViewById(R.id.plan_owner_arrow);
		ownerRoot = (RelativeLayout) findViewById(R.id.plan_owner_root);

		memberText = (TextView) findViewById(R.id.plan_member);
		memberArrow = (LinearLayout) findViewById(R.id.plan_member_arrow);
		memberRoot = (RelativeLayout) findViewById(R.id.plan_member_root);

		followerText = (TextView) findViewById(R.id.plan_follower);
		followerArrow = (LinearLayout) findViewById(R.id.plan_follower_arrow);
		followerRoot = (RelativeLayout) findViewById(R.id.plan_follower_root);

		groupText = (TextView) findViewById(R.id.plan_group);
		groupArrow = (LinearLayout) findViewById(R.id.plan_group_arrow);
		groupRoot = (RelativeLayout) findViewById(R.id.plan_group_root);

		descText = (TextView) findViewById(R.id.plan_desc_content);
		fileText = (TextView) findViewById(R.id.plan_file_text);

		attachmentBar = (LinearLayout) findViewById(R.id.head_job_detail_attachment);
		attachmentScroll = (HorizontalScrollView) findViewById(R.id.head_job_detail_h_scrollview);
		filesContainer = (LinearLayout) findViewById(R.id.head_job_detail_files_root);
		fileRoot = (RelativeLayout) findViewById(R.id.plan_file_root);
		actionContainer = (LinearLayout) findViewById(R.id.plan_action_child);
		actionRoot = (RelativeLayout) findViewById(R.id.action_root);
		summaryLabel = (TextView) findViewById(R.id.plan_summ_text);
		summaryText = (TextView) findViewById(R.id.plan_summ_content);
		summaryRoot = (RelativeLayout) findViewById(R.id.plan_summ_root);

		basicRoot = (RelativeLayout) findViewById(R.id.basic_root);
		taskRoot = (RelativeLayout) findViewById(R.id.task_root);
		scrollView = (ScrollView) findViewById(R.id.scroll_view);

		feedCountText = (TextView) findViewById(R.id.job_detail_bottom_feed_num);
		feedLabelText = (TextView) findViewById(R.id.textView1);

		createTimeText = (TextView) findViewById(R.id.create_text);
		bottomBar = (RelativeLayout) findViewById(R.id.job_detail_bottom);
		addActionButton = (ImageView) findViewById(R.id.add_action_btn);
		fileNoHintText = (TextView) findViewById(R.id.file_no_hint);
		taskCountText = (TextView) findViewById(R.id.plan_task_content);
		addTaskButton = (RelativeLayout) findViewById(R.id.add_task_btn);
		// Wraps the existing attachment scroll, bar and container views. bindPlan feeds it the
		// plan's files.
		attachmentManager = new AttachmentListView(this, false, attachmentScroll, attachmentBar, filesContainer, null,
				null);
		attachmentManager.setListener(new AttachmentListView.AttachmentListener() {
			@Override
			public void onDelete(Object deletedItem) {
				// Deleting only removes the item from the displayed list; no request is sent to
				// the server.
				attachmentManager.remove(deletedItem);
			}

			@Override
			public void onUploadResult(Object item, UploadFileResultContent result, String path) {
			}

		});
	}

	/**
	 * The picked item is compared against the label strings, so these labels must match the ones
	 * bindPlan puts into optionList.
	 */
	private void showEditMenu(ArrayList<String> optionList, final WorkPlanContent plan) {
		final DropDownMenu menu = new DropDownMenu(this, optionList, true, new DropDownMenu.OnItemPickedListener() {

			@Override
			public void onItemPicked(Object pickedItem) {
				String editMode = (String) pickedItem;
				if (editMode.equals("编辑")) {
					ActivityLauncher.openCreateWorkplanWithData(topActivity, plan, "编辑计划");
				} else if (editMode.equals("删除")) {
					new DeletePlanTask().execute();
				}

			}
		});
		menu.show(titleRightButton);
	}

	private void showComments(final WorkPlanContent plan) {
		// Both checks matter: an open panel is never created twice, and a plan without a comment
		// list gets no panel.
		if (commentPanel == null && plan.getComments() != null) {
			commentPanel = new CommentChatPanel(this, topRoot, plan, this);
			commentPanel.showChatPanel(true);
		}
	}

	/**
	 * Clears every row before adding the new ones, so calling it twice with the same list does not
	 * duplicate rows. If the list is null or empty, the placeholder text is shown instead.
	 */
	private void showActions(ArrayList<PlanAction> actions) {
		actionContainer.removeAllViews();
		if (actions != null && !actions.isEmpty()) {
			for (PlanAction action : actions) {
				addActionView(action);
			}
			actionContentText.setVisibility(View.GONE);
		} else {
			actionContentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Converts the status code sent by showStatusPicker back into the text shown in
	 * planStatusText: "" gives 进行中, "1" gives 未完成, and anything else gives 已完成. These codes differ
	 * from the action codes used by formatStatusLabel.
	 */
	private String statusToText(String status) {
		if (status.equals("")) {
			return "进行中";
		} else if (status.equals("1")) {
			return "未完成";
		}
		return "已完成";
	}

	/**
	 * Called after load, after every successful update, after edit results, and when the comment
	 * panel hides. It rebinds every view and listener from `plan`, so click handlers always
	 * capture the latest object.
	 */
	private void bindPlan(final WorkPlanContent plan) {
		if (plan == null) {
			return;
		}
		this.plan = plan;
		planTitleText.setText(plan.getPlan_name());

		// The label depends on the time type: year, month, week or quarter; any other type shows
		// 自定义. The formatted range follows in brackets.
		String title = "自定义";
		if (plan.getTime().getType().equals("year")) {
			title = "年计划";
		} else if (plan.getTime().getType().equals("month")) {
			title = "月计划";
		} else if (plan.getTime().getType().equals("week")) {
			title = "周计划";
		} else if (plan.getTime().getType().equals("quarter")) {
			title = "季计划";
		}
		planTimeText.setText(title
				+ "("
				+ CreateWorkplanActivity
				.formatTimeRange(plan.getTime(), null, null) + ")");

		planStatusText.setText(plan.getStatus_str());

		ownerText.setText(GroupsHelper.getUserNames(plan.getOwner_uids()));
		// The arrow on each member row appears only when the list is non-empty, hinting that the
		// row opens a list.
		if (plan.getOwner_uids().size() > 0) {
			ownerArrow.setVisibility(View.VISIBLE);
		} else {
			ownerArrow.setVisibility(View.GONE);
		}
		followerText.setText(GroupsHelper.getUserNames(plan.getFollower_uids()));
		if (plan.getFollower_uids().size() > 0) {
			followerArrow.setVisibility(View.VISIBLE);
		} else {
			followerArrow.setVisibility(View.GONE);
		}
		memberText.setText(GroupsHelper.getUserNames(plan.getMember_uids()));
		if (plan.getMember_uids().size() > 0) {
			memberArrow.setVisibility(View.VISIBLE);
		} else {
			memberArrow.setVisibility(View.GONE);
		}
		groupText.setText(GroupsHelper.getGroupNames(plan.getGroup_ids()));
		descText.setText(plan.getDesc());
		// A description tap is wired only when there is text. The dialog shows the full text with
		// clickable links.
		if (!TextUtils.isEmpty(plan.getDesc())) {
			descText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDescription(plan.getDesc());
				}
			});
		}
		taskCountText.setText("已关联" + plan.getTask_count() + "个任务->");
		taskCountText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The task list receives incomplete and completed counts. For example, task_count
				// "5" with task_complete_count "2" opens it with "3" and "2". Unparsable counts
				// fall back to 0.
				int incompleteCount = GroupsHelper.parseIntOr(plan.getTask_count(), 0)
						- GroupsHelper.parseIntOr(plan.getTask_complete_count(), 0);
				ActivityLauncher.openGroupTaskListWithPlan(topActivity, "workplan_" + currentUser.getId(), planId,
						"" + incompleteCount, plan.getTask_complete_count());
			}
		});

		// The file section is shown only when the plan has at least one file.
		attachmentManager.setFileItems(plan.getFiles());
		if (plan.getFiles() != null && !plan.getFiles().isEmpty()) {
			fileRoot.setVisibility(View.VISIBLE);
		} else {
			fileRoot.setVisibility(View.GONE);
		}

		showActions(plan.getActions());

		summaryText.setText(plan.getSummary());

		// The badge is capped. For example, 120 comments shows "99".
		feedCountText.setText(plan.getComments().size() > 99 ? "99" : "" + plan.getComments().size());
		createTimeText.setText(plan.getNickname() + "创建于" + plan.getCreated());

		// 成员点击
		ownerRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openMemberList(PlanDetailActivity.this, plan.getOwner_uids(), "计划负责人");
			}
		});
		memberRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openMemberList(PlanDetailActivity.this, plan.getMember_uids(), "计划成员");
			}
		});

		followerRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openMemberList(PlanDetailActivity.this, plan.getFollower_uids(), "计划关注人");
			}
		});

		bottomBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showComments(plan);
			}
		});

		titleRightButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openCreateWorkplanWithParent(topActivity, planId, "新增子计划");
			}
		});

		// Only the creator gets the menu with 删除. An owner who did not create the plan goes
		// straight to the edit screen.
		titleRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<String> dropOptions = new ArrayList<String>();
				dropOptions.add("编辑");
				if (plan.getUser_id().equals(currentUser.getId())) {
					dropOptions.add("删除");
					showEditMenu(dropOptions, plan);
				} else {
					ActivityLauncher.openCreateWorkplanWithData(topActivity, plan, "编辑计划");
				}
			}
		});
		// Only the creator or an owner can change status, edit the summary, or see the edit button
		// and the extra add button.
		if (plan.getUser_id().equals(currentUser.getId())
				|| plan.getOwner_uids().contains(currentUser.getId())) {
			planStatusText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showStatusPicker(plan.getStatus_str());
				}
			});

			summaryText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.openMailSignatureEdit(topActivity, TYPE_SUMMARY, plan.getSummary(), "编辑总结");
				}
			});
			addSummaryButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					summaryText.performClick();
				}
			});
			addSummaryButton.setVisibility(View.VISIBLE);
			titleRightButton.setVisibility(View.VISIBLE);
			secondaryAddButton.setVisibility(View.VISIBLE);
		} else {
			titleRightButton.setVisibility(View.GONE);
			secondaryAddButton.setVisibility(View.GONE);
			addSummaryButton.setVisibility(View.GONE);
		}
		// Members and users in any of the plan's groups can also add tasks, actions and sub-plans.
		if (plan.getUser_id().equals(currentUser.getId())
				|| plan.getOwner_uids().contains(currentUser.getId())
				|| plan.getMember_uids().contains(currentUser.getId())
				|| GroupDataService.getInstance().isUserInGroups(currentUser.getId(), plan.getGroup_ids())) {
			addTaskButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showAddTaskDialog();
				}
			});
			addActionButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 拆解 行动
					ActivityLauncher.openMailSignatureEdit(topActivity, TYPE_ACTIONS, "", "新增行动拆解");
				}
			});
			addTaskButton.setVisibility(View.VISIBLE);
			titleRightButton2.setVisibility(View.VISIBLE);
			// The sub-plan button is hidden once the plan has more than three parent ids. For
			// example, a plan with four ancestors cannot get another level.
			if (plan.getParent_ids().size() > 3) {
				titleRightButton2.setVisibility(View.GONE);
			}
			addActionButton.setVisibility(View.VISIBLE);
		} else {
			addActionButton.setVisibility(View.GONE);
			addTaskButton.setVisibility(View.GONE);
			titleRightButton2.setVisibility(View.GONE);
		}
		// This runs on every bind. showComments does nothing while a panel already exists.
		if (openCommentsOnStart) {
			showComments(plan);
		}
	}

	/**
	 * Appends one row to actionContainer and stores the action's status code as the text view's
	 * tag, which getPlanAction reads back.
	 */
	public void addActionView(PlanAction action) {
		View actionView = getLayoutInflater().inflate(R.layout.listarray_action_item, null);
		RelativeLayout itemRoot = (RelativeLayout) actionView.findViewById(R.id.item_root);
		TextView actionText = (TextView) actionView.findViewById(R.id.action_content);
		TextView statusText = (TextView) actionView.findViewById(R.id.status_text);
		// The row's position is captured before the row is added, so it equals its index in the
		// container. The edit screen returns it as INTENT_WORK_PLAN_ACTION_INDEX.
		final int index = actionContainer.getChildCount();
		if (action != null) {
			if (action.getStatus().equals("0")) {
				actionText.setTag("0");
			} else if (action.getStatus().equals("1")) {
				actionText.setTag("1");
			} else if (action.getStatus().equals("2")) {
				actionText.setTag("2");
			} else if (action.getStatus().equals("3")) {
				actionText.setTag("3");
			}
			actionText.setText(action.getContent());
			statusText.setText(formatStatusLabel(action.getStatus(), action.getRemark()));
		}
		ImageView delete = (ImageView) actionView.findViewById(R.id.action_delete);
		// Only the creator or an owner can open a row for editing. The delete icon is wired for
		// everyone who sees the row.
		if (plan.getUser_id().equals(currentUser.getId()) || plan.getOwner_uids().contains(currentUser.getId())) {
			itemRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.openPlanActionEdit(topActivity, action, index);
				}
			});
		}
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The remaining rows are sent as the plan's actions.
				actionContainer.removeView(actionView);
				submitUpdate(TYPE_ACTIONS, getPlanAction(), null);
			}
		});
		actionContainer.addView(actionView);
	}

	/**
	 * Allows only one update through this path at a time; UpdatePlanTask clears updateTask when it
	 * finishes. If a request is already running, the new value is not sent, and the previous
	 * action list, when given, is put back on screen.
	 */
	public void submitUpdate(String type, Object value, Object previousValue) {
		if (updateTask == null) {
			updateTask = new UpdatePlanTask(type, value, previousValue);
			updateTask.execute();
		} else {
			restoreActions(previousValue);
		}
	}

	@SuppressWarnings("unchecked")
	private void restoreActions(Object previousActions) {
		if (previousActions != null) {
			plan.getActions().clear();
			plan.getActions().addAll((ArrayList<PlanAction>) previousActions);
			showActions(plan.getActions());
		}
	}

	/**
	 * Result code 79 tells the caller the plan changed. It is set only when planChanged was raised
	 * by an edit result; otherwise no result is set.
	 */
	public void closeWithResult() {
		if (planChanged) {
			Intent intent = new Intent();
			PlanDetailActivity.this.setResult(79, intent);
		}
		finish();
	}

	public void showAddTaskDialog() {
		ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		items.add("创建任务");
		items.add("从任务列表中添加");
		items.add("取消");
		// The tapped label is compared against these same strings, so the texts must stay in step.
		// 取消 falls through and only closes the dialog.
		final CharSequence[] ites = items.toArray(new CharSequence[items.size()]);
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "");
		builder.setItems(ites, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence menuitem = ites[item];
				if (menuitem.equals("创建任务")) {
					ActivityLauncher.openCreateTaskWithPlan(topActivity, GroupsHelper.getDefaultTaskStartTime(),
							GroupsHelper.getDefaultTaskEndTime(), planId);
				} else if (menuitem.equals("从任务列表中添加")) {
					ActivityLauncher.openChooseTaskItems(topActivity);
				}
			}
		}).setTitle("请选择").create().show();
	}

	/**
	 * Lists the three plan statuses minus the one matching the given text, so the user picks only
	 * a different status.
	 */
	public void showStatusPicker(String status) {
		ArrayList<ShenpiCustomItemContent> notifyItems = new ArrayList<ShenpiCustomItemContent>();

		ShenpiCustomItemContent item2 = new ShenpiCustomItemContent();
		item2.setName("未完成");

		ShenpiCustomItemContent item1 = new ShenpiCustomItemContent();
		item1.setName("进行中");

		ShenpiCustomItemContent item0 = new ShenpiCustomItemContent();
		item0.setName("已完成");

		notifyItems.add(item2);
		notifyItems.add(item1);
		notifyItems.add(item0);

		// 移除 当前状态
		for (Iterator<ShenpiCustomItemContent> iterator = notifyItems.iterator(); iterator.hasNext();) {
			ShenpiCustomItemContent item = iterator.next();
			if (item.getName().equals(status)) {
				iterator.remove();
			}
		}

		final ApprovalFilterDialog filterDialog = new ApprovalFilterDialog(topActivity, notifyItems);
		filterDialog.setItemSelectListener(new ApprovalFilterDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(ShenpiCustomItemContent item) {
				// This repeats the check against what is currently displayed, in case the label
				// changed after the dialog opened.
				if (item.getName().equals(planStatusText.getText().toString())) {
					return;
				} else {
					// 进行中 keeps the empty code. statusToText maps these codes back to labels when
					// the update succeeds.
					String status = "";
					if (item.getName().equals("未完成")) {
						status = "1";
					} else if (item.getName().equals("已完成")) {
						status = "2";
					}
					// This bypasses submitUpdate, so updateTask is not set and the single-update
					// guard does not apply to status changes.
					new UpdatePlanTask(PlanDetailActivity.TYPE_STATUS, status, null).execute();
				}
			}
		});
		filterDialog.show();
	}

	public void showDescription(String desc) {
		TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER);
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "计划描述");
		textView.setText(desc);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		// Black text is forced only on versions for which DialogHelper reports Honeycomb or later.
		if (DialogHelper.isHoneycombOrLater()) {
			textView.setTextColor(Color.BLACK);
		}
		textView.setPadding(GroupsHelper.dpToPx(15), GroupsHelper.dpToPx(10), GroupsHelper.dpToPx(15),
				GroupsHelper.dpToPx(20));
		builder.setView(textView);
		// The button has no action of its own; pressing it just closes the dialog.
		builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	@Override
	public boolean shouldIgnoreEvent(Object event) {
		if (event instanceof GroupChatContent) {
			GroupChatContent item = (GroupChatContent) event;
			if (item != null && plan != null && plan.getId().equals(item.getParams().getItem_id())
					&& item.getParams().getMsg_type().equals("workplan_comment")) {
				// Works on a deep clone, so changing its content does not alter the event object
				// other receivers see.
				GroupChatContent tmp = (GroupChatContent) item.deepClone();
				if (commentPanel != null) {
					return commentPanel.onCommentReceived(tmp);
				} else if (plan != null) {
					ArrayList<CustomerCommentsItemContent> feeds = plan.getComments();
					// When the message carries msg_data, that text replaces the content before
					// conversion.
					if (!tmp.getParams().getMsg_data().equals("")) {
						tmp.setContent(tmp.getParams().getMsg_data());
					}
					feeds.add(CommentChatPanel.toCustomerComment(tmp));
					feedCountText.setText(feeds.size() > 99 ? "99" : "" + feeds.size());
				}
			}
		}
		return false;
	}

	@Override
	public void onPanelHideStateChanged(boolean isHidden) {
		if (!isHidden) {
			commentPanel = null;
		} else {
			// This reverses the 0.95 scale applied when the panel is shown; both animations last
			// 300 ms.
			ViewPropertyAnimator.animate(rootLayout).setDuration(300).scaleX(1.0f).scaleY(1.0f);
			bindPlan(plan);
		}
	}

	@Override
	public void onPanelShowStateChanged(boolean isShown) {
		if (isShown) {
			ViewPropertyAnimator.animate(rootLayout).setDuration(300).scaleX(0.95f).scaleY(0.95f);
		}
	}

	@Override
	public void onCurrentUserChanged(boolean show) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (commentPanel != null) {
			commentPanel.handleActivityResult(requestCode, resultCode, data);
		} else if (requestCode == 98 && data != null) {
			ArrayList<String> taskArray = data.getStringArrayListExtra("INTENT_WORK_PLAN_TASKS");
			// Chosen task ids are linked with an empty target type. AddTasksTask then adds their
			// count to the displayed total.
			new AddTasksTask("", taskArray).execute();
		} else if (requestCode == 99 && data != null) {
			WorkPlanContent plan = (WorkPlanContent) data.getSerializableExtra("INTENT_WORK_PLAN_DATA");
			if (plan != null) {
				bindPlan(plan);
			}
		} else if (resultCode == 6 && data != null) {
			// Adds one to the stored count, so "3" becomes "4", without asking the server again.
			int count = GroupsHelper.parseIntOr(plan.getTask_count(), 0) + 1;
			plan.setTask_count("" + count);
			taskCountText.setText("已关联" + count + "个任务->");
		} else if (requestCode == 81 && data != null) {
			String content = data.getStringExtra("INTENT_EDIT_CONTENT");
			String projectType = data.getStringExtra("INTENT_PROJECT_TYPE");
			// A new action starts with status "0" and is shown first. The full row list, including
			// it, is then sent. With no previous list, nothing is rolled back if the request
			// fails.
			if (projectType.equals(TYPE_ACTIONS)) {
				PlanAction action = new PlanAction();
				action.setContent(content);
				action.setStatus("0");
				addActionView(action);
				submitUpdate(TYPE_ACTIONS, getPlanAction(), null);
			} else if (projectType.equals(TYPE_SUMMARY)) {
				submitUpdate(TYPE_SUMMARY, content, null);
			}
		} else if (requestCode == 79 && data != null) {
			WorkPlanContent plan = (WorkPlanContent) data.getSerializableExtra("INTENT_WORK_PLAN_DATA");
			if (plan != null) {
				// Only a non-null plan extra marks the plan changed; closeWithResult then reports
				// 79.
				planChanged = true;
			}
		} else if (requestCode == 80 && data != null) {
			PlanAction action = (PlanAction) data.getSerializableExtra("INTENT_WORK_PLAN_ACTION");
			int index = data.getIntExtra("INTENT_WORK_PLAN_ACTION_INDEX", 0);
			if (action != null) {
				// The rows are read before the replacement so a failed request can put them back.
				// bindPlan redraws the rows from plan before the update is sent.
				ArrayList<PlanAction> preActions = getPlanAction();
				plan.getActions().set(index, action);
				bindPlan(plan);
				submitUpdate(TYPE_ACTIONS, plan.getActions(), preActions);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_detail);
		Intent intent = getIntent();
		// These must be read before initViews, because initViews immediately starts LoadPlanTask
		// with planId.
		planId = intent.getStringExtra("INTENT_WORK_PLAN_ID");
		openCommentsOnStart = intent.getBooleanExtra("INTENT_WORK_PLAN_Feed", false);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With a panel open, the back press only hides the panel and is consumed. Without one,
			// the activity finishes and the event still reaches super.
			if (commentPanel != null) {
				commentPanel.hideChatPanel(true);
				return true;
			} else {
				closeWithResult();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Fetches the plan once in the background, then binds it or leaves the screen.
	 */
	private class LoadPlanTask extends AsyncTask<Object, Object, Object> {

		private String planId;
		private WorkPlanDataContent result;

		public LoadPlanTask(String planId) {
			this.planId = planId;
		}

		@Override
		protected Object doInBackground(Object... params) {
			result = GroupApi.getWorkPlanDetail(planId, "0");
			return null;
		}

		@Override
		protected void onPostExecute(Object object) {
			super.onPostExecute(object);
			loadView.setVisibility(View.GONE);
			// When the error code is ERROR_BE_DELETED or ERROR_NO_AUTHORITY, the activity closes
			// without a toast; any other failure, including a null result, shows a toast and keeps
			// the empty screen.
			if (GroupsHelper.checkResponse(result, topActivity, false)) {
				bindPlan(result.getData());
			} else {
				if (result != null && result.getErrorcode().equals("ERROR_BE_DELETED")) {
					finish();
				} else if (result != null && result.getErrorcode().equals("ERROR_NO_AUTHORITY")) {
					finish();
				} else {
					GroupsHelper.showToast("获取信息失败", 10);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Sends one field change. previousActions is the list to restore if the request fails.
	 */
	private class UpdatePlanTask extends AsyncTask<Object, Object, Object> {

		private WorkPlanDataContent result;
		private String type;
		private Object value;
		private Object previousActions;

		public UpdatePlanTask(String type, Object value, Object previousActions) {
			this.type = type;
			this.value = value;
			this.previousActions = previousActions;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Actions go to the server as a fastjson array; summary and status values are sent as
			// plain strings.
			String actions = "";
			if (type.equals(TYPE_ACTIONS)) {
				actions = JSON.toJSONString(value);
			} else {
				actions = (String) value;
			}
			result = GroupApi.changeWorkPlanField(planId, type, actions);
			return null;
		}

		@Override
		protected void onPostExecute(Object object) {
			super.onPostExecute(object);
			topActivity.dismissProgressDialog();
			if (GroupsHelper.checkResponse(result, topActivity, false)) {
				if (type.equals(TYPE_ACTIONS)) {
					// A successful action update redraws from the submitted list. bindPlan then
					// redraws again from the returned data.
					showActions((ArrayList<PlanAction>) value);
				} else if (type.equals(TYPE_STATUS)) {
					// The returned plan's status text is overwritten from the code that was sent,
					// so the label matches the user's choice.
					result.getData().setStatus_str(statusToText((String) value));
				}
				// Files are copied from the current plan onto the returned data before binding, so
				// the attachment list keeps what was already shown.
				result.getData().setFiles(plan.getFiles());
				bindPlan(result.getData());

			} else {
				GroupsHelper.showToast("提交失败", 10);
				if (type.equals(TYPE_ACTIONS)) {
					restoreActions(previousActions);
				}
			}
			// This is cleared on both outcomes; if it were not, every later submitUpdate would
			// only roll back.
			updateTask = null;
		}

		@Override
		protected void onPreExecute() {
			topActivity.showSubmittingDialog();
			super.onPreExecute();
		}
	}

	/**
	 * The running update started by submitUpdate, or null when none is running.
	 */
	private UpdatePlanTask updateTask;

	/**
	 * Set only by an edit result carrying a plan; closeWithResult reads it.
	 */
	private boolean planChanged;

	/**
	 * Deletes the plan. On success, it returns result 77 with INTENT_WORK_PLAN_DELETE set and
	 * closes the screen.
	 */
	private class DeletePlanTask extends AsyncTask<Object, Object, Object> {

		private BaseContent result;

		@Override
		protected Object doInBackground(Object... params) {
			result = GroupApi.deleteWorkPlanItem(planId);
			return null;
		}

		@Override
		protected void onPostExecute(Object object) {
			super.onPostExecute(object);
			topActivity.dismissProgressDialog();
			if (GroupsHelper.checkResponse(result, topActivity, false)) {
				GroupsHelper.showToast("删除成功", 10);
				Intent intent = new Intent();
				intent.putExtra("INTENT_WORK_PLAN_DELETE", true);
				PlanDetailActivity.this.setResult(77, intent);
				PlanDetailActivity.this.finish();
			} else {
				GroupsHelper.showToast("删除失败", 10);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			topActivity.showProgressDialog("请稍候");
		}
	}

	/**
	 * Links the chosen task ids to the plan in one request, sending the ids as a JSON array.
	 */
	private class AddTasksTask extends AsyncTask<Object, Object, Object> {

		private BaseContent result;
		private ArrayList<String> taskIds;
		private String targetType;

		public AddTasksTask(String targetType, ArrayList<String> taskIds) {
			this.taskIds = taskIds;
			this.targetType = targetType;
		}

		@Override
		protected Object doInBackground(Object... params) {
			result = GroupApi.addOrRemoveTasksToWorkPlan(planId, targetType, JSON.toJSONString(taskIds));
			return null;
		}

		@Override
		protected void onPostExecute(Object object) {
			super.onPostExecute(object);
			topActivity.dismissProgressDialog();
			if (GroupsHelper.checkResponse(result, topActivity, false)) {
				GroupsHelper.showToast("添加成功", 10);
				// The chosen ids are added to the stored count, so a later add counts on from it.
				int count = GroupsHelper.parseIntOr(plan.getTask_count(), 0) + taskIds.size();
				plan.setTask_count("" + count);
				taskCountText.setText("已关联" + count + "个任务->");
			} else {
				GroupsHelper.showToast("添加失败", 10);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			topActivity.showProgressDialog("请稍候");
		}
	}

}
