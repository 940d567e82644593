/*
 * Shows one project's details and lets the user favorite it, open its files, tasks, apps, settings
 * and progress page, and post feedback in a slide-up panel. onCreate reads the project id and a
 * feed flag from the intent and takes any cached copy from GroupDataService; initViews then wires
 * the views and starts loadProject, whose result is deep-cloned into projectItem, merged into the
 * local store and drawn by bindProjectData. projectItem is the copy bound to the views and handed
 * back to the caller, while projectData is the fresh server object whose comment list feeds the
 * badge and the CommentChatPanel. Incoming project notices go through shouldIgnoreEvent, and
 * results from child screens trigger a rebind and reload, forward a result, or finish.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.CommentChatPanel;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CreateProjectContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.ProjectFavOrUnFavContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.custom.CircleProgressBar;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.TaskListener;
import com.jalvenix.task.ProjectItemNetTask;
import com.jalvenix.task.FlagSetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;
import com.nineoldandroids.view.ViewPropertyAnimator;

import hirondelle.date4j.DateTime;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class ProjectDetailActivity extends GroupsBaseActivity{
	
	public static final String NOTIFY_ACTION = "action.notify.projectDetail";
	//标题栏
	private LinearLayout titlebarLeftBtn, titlebarRightBtn;
	private TextView titlebarLeftText;
	//快速反馈面板
	private CommentChatPanel popupView = null;

	//项目id
	private String projectId = "";
	
	//外部是否要求本页面直接打开项目feed窗口
	private boolean openFeedOnBack = false;
	
	/**
	 * projectItem may come from the local cache before any load finishes and has its comments
	 * cleared after a load; projectData stays null until the first successful load, so the comment
	 * badge and the progress animation wait for it.
	 */
	private ProjectItemContent projectItem = null,projectData = null;
	/**
	 * Non-null only while a load is running; onCurrentUserChanged relies on this to avoid closing
	 * the screen while a load could still bring the project back.
	 */
	private FlagSetTask loadTask = null;
	private RelativeLayout detailRoot, detailContent;
	private RelativeLayout bindConfigAppRoot;
	private TextView nameText, ownerText, explainText,configAppNum;
	// 底部反馈栏内容
	private RelativeLayout bottomLayout;
	private TextView bottomFeedNum, doingTaskNumText;
	
	private RelativeLayout progressRoot, timeRoot;
	private CircleProgressBar progressBar;
	private TextView progressText, timeStartText, timeEndText;
	private TextView spendTimeText;
	
	//假进度相关
	private int targetProgress, lastProgress, currentProgress;
	
	private LinearLayout explainRoot;
	private RelativeLayout fileRoot;
	private RelativeLayout doingTaskRoot, addTaskRoot;
	private LoadingView loadingView;
	private TextView fileNumText;
	private RelativeLayout scrollRoot;
	private ImageView favImg; 
	/**
	 * Every lookup needs the layout set by onCreate first; the method ends by drawing the badge
	 * and starting the first load, so the click handlers exist before any project data does.
	 */
	private void initViews() {
		favImg = (ImageView) findViewById(R.id.project_fav_img);
		favImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleFavorite();
			}
		});
		detailRoot = (RelativeLayout) findViewById(R.id.project_detail_root);
		detailContent = (RelativeLayout) findViewById(R.id.project_detail_content);
		titlebarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titlebarLeftText.setText("项目");
		titlebarLeftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnWithProject();
			}
		});
		
		titlebarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titlebarRightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The settings screen receives only the id, not the loaded item.
				ActivityLauncher.openProjectSettings(ProjectDetailActivity.this, projectId);
			}
		});
		
		scrollRoot = (RelativeLayout) findViewById(R.id.scroll_root);
		explainRoot = (LinearLayout) findViewById(R.id.project_detail_explain_root);
		explainRoot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showExplainDialog(projectItem.getContent());
			}
		});
		nameText = (TextView) findViewById(R.id.project_detail_name_text);
		ownerText = (TextView) findViewById(R.id.project_detail_owner_text);
		explainText = (TextView) findViewById(R.id.project_detail_explain_text);
		
		doingTaskNumText = (TextView) findViewById(R.id.project_detail_doing_task_num);
		bindConfigAppRoot = (RelativeLayout) findViewById(R.id.project_detail_bind_config_app_root);
		
		configAppNum = (TextView) findViewById(R.id.config_app_num);

		bottomLayout = (RelativeLayout) findViewById(R.id.project_detail_bottom);
		bottomFeedNum = (TextView) findViewById(R.id.project_detail_bottom_feed_num);
		doingTaskRoot = (RelativeLayout) findViewById(R.id.project_detail_doing_task_root);
		
		fileNumText = (TextView) findViewById(R.id.project_detail_file_num);
		fileRoot = (RelativeLayout) findViewById(R.id.project_detail_file_root);
		fileRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The folder descriptor is keyed by the project id and marked with the project
				// folder type, so the file list opens this project's folder.
				VisitFileGroupListContent.VisitFileGroupContent content = new VisitFileGroupListContent.VisitFileGroupContent();
				content.setFolder_name(projectItem.getTitle());
				content.setFolder_special(GlobalDefine.projectFolderType);
				content.setId(projectId);
				ActivityLauncher.openGroupFilePicList(ProjectDetailActivity.this, content);
			}
		});
		
		doingTaskRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The task list is scoped by "project_" plus the project id and gets the doing and
				// complete counts of the current item.
				ActivityLauncher.openGroupTaskListWithTab(ProjectDetailActivity.this, projectItem.getFrom_group_id(), "project_" + projectItem.getId(), projectItem.getDoingCount(), projectItem.getComplete_count(), false);
				
			}
		});
		
		bindConfigAppRoot = (RelativeLayout)findViewById(R.id.project_detail_bind_config_app_root);
		bindConfigAppRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hands over the current app list and the item's edit right, so the picker
				// reflects what this user may change.
				ActivityLauncher.openAddConfigApp(ProjectDetailActivity.this, projectItem.getTable_apps(), projectId, false, projectItem.checkEditRight(), AddConfigAppActivity.TYPE_PROJECT);
			}
		});
		
		addTaskRoot = (RelativeLayout) findViewById(R.id.project_detail_add_task_root);
		addTaskRoot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Guards the case where nothing was cached and the first load has not finished
				// yet.
				if(projectItem == null)
					return;

                // The create-task screen opens only when showProfessionalUpgradeDialog returns
                // true.
                if(GroupsHelper.showProfessionalUpgradeDialog(ProjectDetailActivity.this, null))
                    ActivityLauncher.openCreateTaskWithIds(ProjectDetailActivity.this, projectItem.getFrom_group_id(), projectItem.getId(), "", false);
			}
		});
		
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		
		progressRoot = (RelativeLayout) findViewById(R.id.project_detail_progress_root);
		progressRoot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing opens when there is no current user; otherwise the user id, token,
				// company id and project id are appended as path segments in that order.
				UserProfile profile = SessionManager.getCurrentUser();
				if(profile != null ){
					String baseUrl = "https://oa.company.example/webapp/gantt";
					baseUrl += "/" + profile.getId();
					baseUrl += "/" + profile.getToken();
					baseUrl += "/" + SessionManager.getCompanyId();
					baseUrl += "/" + projectId;
					
					ActivityLauncher.openWebApp(ProjectDetailActivity.this, baseUrl, "项目进度");
				}
			}
		});
		bottomLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPopupWindow();
			}
		});
		
		timeRoot = (RelativeLayout) findViewById(R.id.project_detail_time_root);
		progressBar = (CircleProgressBar) findViewById(R.id.project_detail_progress_bar);
		progressText = (TextView) findViewById(R.id.project_detail_progress_text);
		timeStartText = (TextView) findViewById(R.id.project_detail_time_start);
		timeEndText = (TextView) findViewById(R.id.project_detail_time_end);
		spendTimeText = (TextView) findViewById(R.id.project_detail_spend_time_text);
		// Two ARGB colors for the ring's gradient; the loading callback does nothing.
		progressBar.setColorScheme(0xff7735ff, 0xff1ed1ff);
		progressBar.setLoadingCallBack(new CircleProgressBar.LoadingCallBack() {
			
			@Override
			public void onLoading(View view) {	}
		});
		
		// At this point projectData is still null, so the badge starts at 0.
		updateCommentCount();
		
		loadProject();
	}
	
	/**
	 * Sends the opposite of the current is_fav state ("1" means favorite) and, on success, updates
	 * both projectItem and the cached project, swaps the icon, copies fav_created from the reply
	 * and saves the whole cached list.
	 */
	private void toggleFavorite(){
		if(null != projectItem){
			// Captured before the request so the callback knows which direction was asked for,
			// independent of later changes to projectItem.
			final boolean wasFav = projectItem.getIs_fav().equals("1");
			ProjectItemNetTask task = new ProjectItemNetTask(projectItem, !wasFav);
			task.setListener(new TaskListener() {
				@Override
				public void onResult(BaseContent content) {
					dismissProgressDialog();
						if (GroupsHelper.checkResponse(content, ProjectDetailActivity.this, false)) {
							ProjectItemContent local = GroupDataService
									.getInstance().findProject(projectItem.getId());
							
							// Tells the calling screen that something changed, even if the user
							// leaves afterwards via the back button or title bar.
							setResult(Activity.RESULT_OK);
							
							if(!wasFav){
								projectItem.setIs_fav("1");
								if(local != null) local.setIs_fav("1");
								favImg.setBackgroundResource(R.drawable.icon_has_collect);
							}else{
								projectItem.setIs_fav("0");
								if(local != null) local.setIs_fav("0");
								favImg.setBackgroundResource(R.drawable.icon_not_collect);
							}
							
							// The cast relies on ProjectItemNetTask answering with a
							// ProjectFavOrUnFavContent.
							ProjectFavOrUnFavContent pcontent = (ProjectFavOrUnFavContent)content;
							if(pcontent.getData() != null && local != null){
								local.setFav_created(pcontent.getData().getFav_created());
							}
							
							// Writing the whole project list back is what persists the changed
							// cached entry.
							if(local != null){
								local.setIs_fav(projectItem.getIs_fav());
								ArrayList<ProjectListContent.ProjectItemContent> localProjects = GroupDataService.getInstance().getProjects();
								GroupDataService.getInstance().saveProjects(localProjects);
							}
						}
					}
				@Override
				public void onStart() {
					showSubmittingDialog();
					
				}
			});
			task.executeTask();
		}
	}

	/**
	 * A second call while a load is in flight cancels it and starts a fresh task, so the cancelled
	 * run's answer can't stand in for the new one; loadTask goes back to null when a result
	 * arrives.
	 */
	private void loadProject() {
		if (loadTask != null) {
			loadTask.cancelTask();
		}
		loadTask = new FlagSetTask(projectId, false);
		loadTask.setListener(new TaskListener() {
			@Override
			public void onResult(BaseContent content) {
				loadTask = null;
				// A failed or empty response closes the screen only when nothing is displayed yet;
				// with a cached or earlier item the screen keeps it.
				if (GroupsHelper.checkResponse(content, ProjectDetailActivity.this, false)) {
					CreateProjectContent pcontent = (CreateProjectContent) content;
					if(pcontent.getData() != null){
						loadingView.setVisibility(View.GONE);
						scrollRoot.setVisibility(View.VISIBLE);
						ProjectItemContent loadedProject = pcontent.getData();
						// Cloning lets projectItem lose its comments while projectData keeps the
						// full list for the badge and the panel.
						projectItem = (ProjectItemContent) loadedProject
								.deepClone();
						if(projectItem.getComments() != null){
							projectItem.getComments().clear();
						}
						//本地保存一份
						ArrayList<ProjectListContent.ProjectItemContent> tempList = new ArrayList<ProjectListContent.ProjectItemContent>();
						// The comment-free clone is what gets merged into the local store.
						tempList.add(projectItem);
						GroupDataService.getInstance().mergeProjects(tempList);
						//自动删除项目草稿 
						GroupDataService
								.getInstance().clearNotice(
										"project_" + projectId);
						
						projectData = pcontent.getData();
						bindProjectData();

						// An open panel is pointed at the fresh object; otherwise the feed flag
						// opens the panel once and is reset so later reloads don't reopen it.
						if(popupView != null){
							popupView.setContentSource(projectData);
						}else if(openFeedOnBack){
							//此处自动打开项目反馈页面
							openFeedOnBack = false;
							showPopupWindow();
						}
					} else if (projectItem == null) {
						IKanApplication.finishActivityDelayed(ProjectDetailActivity.this);
					}
				} else if (projectItem == null) {
					IKanApplication.finishActivityDelayed(ProjectDetailActivity.this);
				}
			}
			@Override
			public void onStart() {
				// The spinner replaces the content only when nothing is cached, so reloads over a
				// drawn project leave the screen in place.
				if (projectItem == null) {
					loadingView.setVisibility(View.VISIBLE);
					scrollRoot.setVisibility(View.GONE);
				}
			}
		});
		loadTask.executeTask();
	}
	
	/**
	 * Animates the ring from currentProgress up to targetProgress in steps of 2 every 10 ms,
	 * clamping the last step; for a target of 7 it draws 0, 2, 4, 6, 7 and then stops.
	 */
	Handler progressHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			progressBar.setProgress(currentProgress);
			
			if(currentProgress >= targetProgress)
				return;
			
			currentProgress = currentProgress + 2;
			if(currentProgress > targetProgress){
				currentProgress = targetProgress;
			}
			progressHandler.sendEmptyMessageDelayed(0, 10);
		};
	};
	
	//返回上一页面并带回项目
	private void returnWithProject(){
		// projectItem may still be null here; the caller receives it under
		// INTENT_PROJECT_WORKHAND_KEY with result code 72.
		Intent data = new Intent();
		data.putExtra("INTENT_PROJECT_WORKHAND_KEY", (Serializable) projectItem);
		setResult(72,data);
		finish();
	}
	
	//显示快速反馈面板
	private void showPopupWindow(){
		
		// Only one panel exists at a time; when it reports itself hidden, the field is cleared and
		// the badge is recounted from projectData.
		if(popupView == null) {
			popupView = new CommentChatPanel(this, detailRoot,projectData, new CommentChatPanel.ChatPanelListener() {
				@Override
				public void onPanelShowStateChanged(boolean expand) {
					if(expand) {
						// Shrinks the detail content to 95% over 300 ms while the panel is
						// expanded; the hide callback with true restores full scale.
						ViewPropertyAnimator.animate(detailContent).setDuration(300L).scaleX(0.95F).scaleY(0.95F);
					}
				}

				@Override
				public void onPanelHideStateChanged(boolean show) {
					if(!show) {
						popupView = null;
						updateCommentCount();
					}else{
						ViewPropertyAnimator.animate(detailContent).setDuration(300L).scaleX(1f).scaleY(1f);
					}
				}
			});

			popupView.showChatPanel(true);
		}
	}
	
	/**
	 * Counts projectData's comments rather than projectItem's, because the latter are cleared
	 * after each load; the number is capped at 99, so 150 comments show "99".
	 */
	private void updateCommentCount(){
		int num = 0; 
		
		ProjectItemContent content = projectData;
		if(content != null && content.getComments() != null){
			num = content.getComments().size();
			num = Math.min(num, 99);
		}
		bottomFeedNum.setText(num + "");
	}
	
	/**
	 * With no projectItem only the badge is refreshed; otherwise every section is redrawn from
	 * projectItem.
	 */
	private void bindProjectData() {
		if (projectItem != null) {
			if(projectItem.getIs_fav().equals("1")){
				favImg.setBackgroundResource(R.drawable.icon_has_collect);
			}else{
				favImg.setBackgroundResource(R.drawable.icon_not_collect);
			}

			// An empty description shows a placeholder at 20dip, centered; real text is shown at
			// 14dip.
			if (projectItem.getContent().equals("")) {
				
				explainText.setText("无");

				
				explainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				explainText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				
			} else {
				explainText.setText(projectItem.getContent());
				
				
				
				explainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				
				GroupsHelper.measureTextWidth(projectItem.getContent(), 14);
			}
			
			int complete_count = GroupsHelper.parseIntOr(
					projectItem.getComplete_count(), 0);
			int total_task = GroupsHelper
					.parseIntOr(projectItem.getTotal_count(), 0);
			
			int doing_task = GroupsHelper
					.parseIntOr(projectItem.getDoingCount(), 0);
			// The task line shows completed over doing plus completed; with 3 complete and 5 doing
			// it reads "3/8".
			int total = doing_task + complete_count;
			
			doingTaskNumText.setText(complete_count + "/" + total);
			
			if(projectItem != null && projectItem.getTable_apps() != null){
				configAppNum.setText(projectItem.getTable_apps().size() +  "" );
			}
			
			nameText.setText(projectItem.getTitle());
			
			// Cross-department projects ("true") show the owner string, projects without a group
			// id show the personal label, the rest show the group name.
			if (projectItem.getIs_crossdep().equals("true")) {
				ownerText.setText(projectItem.getProjectOwnerString());
			} else if (projectItem.getFrom_group_id().equals("")) {
				ownerText.setText("个人");
			} else {
				ownerText.setText(projectItem.getFrom_group_name());
			}
			
			targetProgress = GroupsHelper
					.parseIntOr(projectItem.getProgress(), 0);
			progressText.setText("" + targetProgress);
			
			// The ring animates only after a load, only for a nonzero target, and only when the
			// target differs from the last animated value, so rebinding the same progress doesn't
			// replay it.
			if(projectData != null){
				if(targetProgress != 0 && lastProgress != targetProgress)
				{
					lastProgress = targetProgress;
					currentProgress = 0;
					progressHandler.sendEmptyMessage(0);
				}
			}
			
			// The total time is divided by 60 and formatted to one decimal with US symbols so the
			// separator is a dot, then a trailing ".0" is dropped: 90 gives "1.5", 120 gives "2".
			double spendTime = GroupsHelper
					.parseDoubleOr(projectItem.getTotal_time(),0);
			spendTime = spendTime / 60;
			String timeString = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)).format(spendTime);
			if(timeString.endsWith(".0")){
				timeString = timeString.substring(0,timeString.length()-2);
			}
			
			spendTimeText.setText("已用时：" + timeString + "小时");
			
			// With both dates empty the whole row becomes invisible but keeps its space; otherwise
			// each date is shown or hidden on its own.
			if(projectItem.getDate_start().equals("") && projectItem.getDate_end().equals("")){
				timeRoot.setVisibility(View.INVISIBLE);
			}else{
				timeRoot.setVisibility(View.VISIBLE);
				if(!projectItem.getDate_start().equals("")) {
					timeStartText.setVisibility(View.VISIBLE);
					// A date that date4j can't parse or format leaves that label empty instead of
					// failing the bind.
					try {
						DateTime date = new DateTime(projectItem.getDate_start());
						timeStartText.setText(date.format("YYYY-MM-DD"));
					}catch (Exception e) {
						timeStartText.setText("");
					}
				}else{
					timeStartText.setVisibility(View.INVISIBLE);
				}
				if(!projectItem.getDate_end().equals("")) {
					timeEndText.setVisibility(View.VISIBLE);
					try {
						DateTime date = new DateTime(projectItem.getDate_end());
						timeEndText.setText(date.format("YYYY-MM-DD"));
					}catch (Exception e) {
						timeEndText.setText("");
					}
				}else{
					timeEndText.setVisibility(View.INVISIBLE);
				}
			}
			// An empty file count is shown as "0".
			if(projectItem.getFile_count().equals("")){
				fileNumText.setText("0");
			}else{
				fileNumText.setText(projectItem.getFile_count());
			}
		}
		
		updateCommentCount();
		
	}
	
	public void showExplainDialog(String title){
		// The check uses projectItem's content, not the argument, and returns without a dialog
		// when it is empty.
		if (projectItem.getContent().equals("")) {
			return;
		}
		
		TextView contentView = new TextView(this);
		// Lets links inside the description be tapped.
		contentView.setMovementMethod(LinkMovementMethod.getInstance());
		
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this,"项目说明");
		contentView.setText(title);
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		// Black text is forced only on Honeycomb or later.
		if (DialogHelper.isHoneycombOrLater()) {
			contentView
					.setTextColor(Color.BLACK);
		}

		contentView.setPadding(GroupsHelper.dpToPx(15 + 0), GroupsHelper.dpToPx(10 + 0), GroupsHelper.dpToPx(15 + 0), GroupsHelper.dpToPx(20 + 0));

		builder.setView(contentView);
		
		// The listener is empty; the dialog's default button handling closes it.
		builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_detail);
		projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
		openFeedOnBack = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY",false);
		
		// The cached copy is not drawn here, but it keeps the content visible during the first
		// load and keeps the screen open if that load fails.
		projectItem = GroupDataService.getInstance()
				.findProject(projectId);
		initViews();
	}

    @Override
    public void onCurrentUserChanged(boolean changed) {
        projectItem = GroupDataService.getInstance().findProject(projectId);
        bindProjectData();
        if (loadTask == null && projectItem == null) {
            finish();
        }
    }

	@Override
	public boolean shouldIgnoreEvent(Object event) {
		if(event instanceof GroupChatContent){
			GroupChatContent notice = (GroupChatContent) event;
			if(notice != null && projectId.equals(GroupsHelper.getSegmentFromName(notice.getParams().getIdentify_id())) && notice.getType().equals("project_notice")){
				//通知
				if(notice.getParams().getMsg_type().equals("project_comment") || notice.getParams().getMsg_type().equals("pic") || notice.getParams().getMsg_type().equals("voice")){
					// Works on a clone so the changes below don't touch the shared event object.
					GroupChatContent innermsg = (GroupChatContent) notice.deepClone();
					
					if(popupView != null){
						//如果弹出了面板，交给面板处理
						return popupView.onCommentReceived(innermsg);
					}
					
					ProjectItemContent pcontent = projectData;
					if(pcontent != null){
						ArrayList<CustomerCommentsItemContent> commentList = pcontent.getComments();
						if(commentList == null){
							commentList = new ArrayList<CustomerCommentsItemContent>();
							pcontent.setComments(commentList);
						}
						
						// A non-empty msg_data replaces the content before the notice is turned
						// into a comment.
						if(!innermsg.getParams().getMsg_data().equals("")){
							innermsg.setContent(innermsg.getParams().getMsg_data());
						}
						
						// The comment is added to projectData, creating its list if needed, so the
						// badge count grows without a reload.
						commentList.add(CommentChatPanel.toCustomerComment(innermsg));
						
						updateCommentCount();
					}
				}
			}
		}
		
		return false;
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == 51){
			setResult(Activity.RESULT_OK);
			finish();
		} else if (requestCode != 34 && requestCode != 46 && requestCode != 22) {
			if(popupView != null){
				popupView.handleActivityResult(requestCode, resultCode, data);
				return;
			}
			// A refresh redraws from the current item at once, then reloads and tells the caller
			// something changed.
			if (requestCode == GlobalDefine.FRAG4 && resultCode == GlobalDefine.FRAG5){
				//刷新项目详情
				if (loadTask != null)
					loadTask.cancelTask();
				bindProjectData();
				loadProject();
				setResult(Activity.RESULT_OK);
			} else if (resultCode == 69 && requestCode == 92)
			{
				//选中的app界面返回，列表更新
				ArrayList result = (ArrayList)data.getSerializableExtra("PROJECT_CONFIG_RESULT_TO_DETAIL");
				// The returned list replaces the item's app list, after the old one is emptied,
				// and the screen is redrawn.
				if (projectItem == null)
					return;
				if (projectItem.getTable_apps() != null)
					projectItem.getTable_apps().clear();
				projectItem.setTable_apps(result);
				bindProjectData();
			}
		} else if (resultCode == 5 || resultCode == 6 || resultCode == 3 || resultCode == Activity.RESULT_OK){
			//需要刷新ui,计时时间可能会有变化
			if (loadTask != null)
				loadTask.cancelTask();
			bindProjectData();
			loadProject();
			setResult(Activity.RESULT_OK);
			SmartCoverActivity.rememberLastCreateTask();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open panel and is consumed; otherwise the current item is returned
		// to the caller before the default handling runs.
		if(popupView != null && keyCode == KeyEvent.KEYCODE_BACK){
			popupView.hideChatPanel(true);
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_BACK){
			returnWithProject();
		}
		return super.onKeyDown(keyCode, event);
	}
}
