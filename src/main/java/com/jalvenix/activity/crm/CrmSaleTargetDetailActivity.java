/*
 * Shows one sales target's detail screen, read by the id passed in the intent. An IdQueryTask
 * loads the target into targetContent, and refreshViews then renders the people, the money bar,
 * the time bar and the comment count. While the comment panel is open (detailPanel non-null), it
 * takes incoming notice events, activity results and the back key. Otherwise this activity handles
 * them against targetContent itself. The title-bar menu follows or unfollows, edits, deletes or
 * copies the target; the follow and delete changes go through network tasks and set RESULT_OK for
 * the caller.
 */
package com.jalvenix.activity.crm;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CommentChatPanel;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.SaleTargetContent;
import com.jalvenix.content.SaleTargetDetailContent;
import com.jalvenix.custom.DropDownMenu;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.IdQueryTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.SaleTargetSubmitTask;
import com.jalvenix.task.SimpleKeyTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.nineoldandroids.view.ViewPropertyAnimator;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

public class CrmSaleTargetDetailActivity extends GroupsBaseActivity {
	public static final String NOTIFY_ACTION = "action.notify.saleTarget";
	private LinearLayout titlebarLeftButton;
	private TextView titlebarLeftText;
	private LinearLayout titlebarRightButton;
	private RelativeLayout topRoot, targetDetailContent;

	/**
	 * Stays null until the detail query succeeds. Its comment list is the one updateFeedNum counts
	 * and incoming comments are appended to.
	 */
	private SaleTargetContent targetContent = null;
	/**
	 * Non-null only while the comment panel exists; the panel's hide callback sets it back to
	 * null, which returns event and result handling to this activity.
	 */
	private CommentChatPanel detailPanel;
	
	private RelativeLayout targetRoot,jobDetailBottom;
	private LoadingView waitLoading;
	private TextView targetTitle,ownerText,followerText,creatorText,estimateMoneyText,estimateTimeText,feedNumText,moneyFinishText,moneyUnfinishText,moneyRatioText,timeFinishText,timeUnfinishText,timeRatioText;
	private LinearLayout moneyRoot,timeFinishRoot,timeUnfinishRoot,timeRatioRoot,moneyFinishRoot,moneyUnfinishRoot,moneyRatioRoot;
	private String targetId = "";
	/**
	 * Read once from the intent and cleared after it opens the panel, so only the first successful
	 * load opens the comments.
	 */
	private boolean openFeedOnLoad = false;

	/**
	 * Acts only on chat events whose identify_id segment equals targetId, whose type is
	 * "salestarget_notice" and whose msg_type is a target comment, picture or voice. The open
	 * panel's answer decides whether the event is ignored. Without a panel, the comment is stored
	 * on targetContent and false is returned; every other event also returns false.
	 */
	@Override
	public boolean shouldIgnoreEvent(Object msg) {

		if (msg instanceof GroupChatContent) {
			GroupChatContent content = (GroupChatContent) msg;
			if (content != null) {
				if (targetId.equals(GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id()))) {
					if (content.getType().equals("salestarget_notice") && ((content.getParams().getMsg_type().equals("salestarget_comment")) || (content.getParams().getMsg_type().equals("pic") || (content.getParams().getMsg_type().equals("voice"))))) {
						// Works on a deep clone, so setting content below leaves the dispatched
						// message as it was.
						GroupChatContent temp = (GroupChatContent) content.deepClone();
						if (detailPanel != null) {
							return detailPanel.onCommentReceived(temp);
						} else {
							if (targetContent != null) {
								ArrayList<CustomerCommentsItemContent> commentsList = targetContent.getComments();
								// A target loaded with no comments has a null list, so one is
								// created and attached before the first live comment is added.
								if (commentsList == null) {
									commentsList = new ArrayList<CustomerCommentsItemContent>();
									targetContent.setComments(commentsList);
								}
								// A non-empty msg_data replaces the message content, so the
								// converted comment carries that text.
								if (!temp.getParams().getMsg_data().equals("")) {
									temp.setContent(temp.getParams().getMsg_data());
								}
								commentsList.add(CommentChatPanel.toCustomerComment(temp));
								
								updateFeedNum();
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * While the comment panel is open, it receives every result and the edit result below is not
	 * handled.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (detailPanel != null) {
			detailPanel.handleActivityResult(requestCode, resultCode, data);
		} else {
			// Request 73 with RESULT_OK returns the edited target. The returned object
			// has no comments of its own, so the loaded comments are carried over.
			if (requestCode == 73 && resultCode == RESULT_OK) {
				SaleTargetContent content = (SaleTargetContent) data.getSerializableExtra("INTENT_CRM_SALE_TARGET_CONTENT_KEY");
				if(content!=null && content.getId().equals(targetId)){
					content.setComments(targetContent.getComments());
					targetContent = content;
					refreshViews(); 
				}
				// RESULT_OK is set even when the returned target is null or has another id, so the
				// caller still sees a change.
				setResult(RESULT_OK);
			}
		}
	}

	@Override
	public void onCurrentUserChanged(boolean isChatting) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// With the panel open, back closes the panel instead of leaving the screen.
		if (detailPanel != null && keyCode == KeyEvent.KEYCODE_BACK) {
			detailPanel.hideChatPanel(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_sale_target_detail);

		targetId = getIntent().getStringExtra("INTENT_CRM_SALE_TARGET_ID_KEY");
		openFeedOnLoad = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
		// Views must exist before loading, because the task callbacks show, hide and fill them.
		initView();

		loadTargetDetail();
	}

	// 初始化控件
	private void initView() {
		topRoot = (RelativeLayout) findViewById(R.id.top_root);
		targetDetailContent = (RelativeLayout) findViewById(R.id.target_detail_content);

		titlebarRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titlebarRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMoreMenu();
			}
		});
		// Hidden until the detail has loaded, so the menu, which reads targetContent, cannot open
		// while it is null.
		titlebarRightButton.setVisibility(View.INVISIBLE);

		titlebarLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titlebarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titlebarLeftText.setText("销售目标");
		
		targetTitle = (TextView) findViewById(R.id.target_title);
		estimateMoneyText = (TextView) findViewById(R.id.target_estimate_money);
		
		moneyRoot = (LinearLayout) findViewById(R.id.target_money_root);
		moneyRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the opportunity list scoped to this target with TYPE_OTHER.
				ActivityLauncher.openCrmSalesOpportunityList(CrmSaleTargetDetailActivity.this, targetId, CrmSalesOpportunityListActivity.TYPE_OTHER);
			}
		});
		moneyFinishRoot = (LinearLayout) findViewById(R.id.target_money_finish_root);
		moneyFinishText = (TextView) findViewById(R.id.target_money_finish_text);
		// The finish and unfinish labels stay hidden until animateProgress reaches its end value
		// and finds the segment wide enough.
		moneyFinishText.setVisibility(View.GONE);
		moneyUnfinishRoot = (LinearLayout) findViewById(R.id.target_money_unfinish_root);
		moneyUnfinishText = (TextView) findViewById(R.id.target_money_unfinish_text);
		moneyUnfinishText.setVisibility(View.GONE);
		moneyRatioRoot = (LinearLayout) findViewById(R.id.target_money_ratio_root);
		moneyRatioText = (TextView) findViewById(R.id.target_money_ratio_text);
		
		estimateTimeText = (TextView) findViewById(R.id.target_estimate_time);
		timeFinishRoot = (LinearLayout) findViewById(R.id.target_time_finish_root);
		timeFinishText = (TextView) findViewById(R.id.target_time_finish_text);
		timeFinishText.setVisibility(View.GONE);
		timeUnfinishRoot = (LinearLayout) findViewById(R.id.target_time_unfinish_root);
		timeUnfinishText = (TextView) findViewById(R.id.target_time_unfinish_text);
		timeUnfinishText.setVisibility(View.GONE);
		timeRatioRoot = (LinearLayout) findViewById(R.id.target_time_ratio_root);
		timeRatioText = (TextView) findViewById(R.id.target_time_ratio_text);
		
		ownerText = (TextView) findViewById(R.id.target_owner_text);
		followerText = (TextView) findViewById(R.id.target_follower_text);
		creatorText = (TextView) findViewById(R.id.target_creator_text);

		waitLoading = (LoadingView) findViewById(R.id.wait_loading);
		targetRoot = (RelativeLayout) findViewById(R.id.target_root);
		
		jobDetailBottom = (RelativeLayout) findViewById(R.id.job_detail_bottom);
		jobDetailBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCommentPanel();
			}
		});
		feedNumText = (TextView) findViewById(R.id.job_detail_bottom_feed_num);
	}

	/**
	 * onStart swaps the content for a spinner. Success fills the views, clears this target's
	 * notice and may open the comments. Every failure closes the screen; only the no-authority and
	 * deleted error codes also clear the notice first.
	 */
	private void loadTargetDetail() {
		NetTask task = new IdQueryTask(targetId);
		task.setListener(new TaskListener() {

			@Override
			public void onStart() {
				targetRoot.setVisibility(View.GONE);
				waitLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onResult(BaseContent content) {
				if (GroupsHelper.checkResponse(content, CrmSaleTargetDetailActivity.this, false)) {
					targetRoot.setVisibility(View.VISIBLE);
					waitLoading.setVisibility(View.GONE);
					titlebarRightButton.setVisibility(View.VISIBLE);

					SaleTargetDetailContent result = (SaleTargetDetailContent) content;
					targetContent = result.getData();
					refreshViews();
					if (openFeedOnLoad) {
						// Cleared before opening, so a later successful result does not reopen the
						// panel.
						openFeedOnLoad = false;
						showCommentPanel();
					}
					GroupDataService.getInstance().clearNotice("salestarget_"+targetId);
				} else {
					if(content!=null && content.getErrorcode().equals("ERROR_NO_AUTHORITY")){
						GroupDataService.getInstance().clearNotice("salestarget_"+targetId);
						finish();
					}else if(content!=null && content.getErrorcode().equals("ERROR_BE_DELETED")){
						GroupDataService.getInstance().clearNotice("salestarget_"+targetId);
						finish();
					}else{
						finish();
					}
					
				}
			}
		});
		task.executeTask();
	}
	
	/**
	 * Animates one bar whose full width is 50dp. The Handler starts at 0 and raises msg.what by 2
	 * every 20ms, or by 1 when one short, until it reaches progress capped at 100. For 7 it shows
	 * 0, 2, 4, 6, 7. Each step sets the finished bar to msg.what percent of the width and moves
	 * the ratio label to follow its end.
	 */
	private void animateProgress(final int progress,final LinearLayout finishRoot,final LinearLayout unfinishRoot,final TextView finishText,final TextView unfinishText,final LinearLayout ratioRoot,final TextView ratioText){
		// 水平ProgressBar的最大宽度
		final int progressBarWidth = GroupsHelper.dipToPx(this, 50);
		// The bar stops at 100 but the final text shows the raw value, so 150 fills the bar and
		// reads "150%". A negative value matches neither branch at step 0, so the bar stays empty,
		// reads "0%" and no labels appear.
		final int progressRatio = progress > 100 ? 100 : progress;
		// 传递消息的Handler
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) finishRoot.getLayoutParams();
				params.width = (msg.what*progressBarWidth/100);
				finishRoot.setLayoutParams(params);
				LinearLayout.LayoutParams ratioParams = (LinearLayout.LayoutParams) ratioRoot.getLayoutParams();
				// The label's left margin is bar width plus 25dp minus 16dp, e.g. 10dp further
				// right than the bar's end... rather, 9dp: it sits 25dp-16dp = 9dp past the bar's
				// end.
				ratioParams.leftMargin = params.width+GroupsHelper.dpToPx(25.0F)-GroupsHelper.dpToPx(16.0F);
				ratioRoot.setLayoutParams(ratioParams);
				ratioText.setText(msg.what+"%");
				if (msg.what < progressRatio) {
					if(progressRatio-msg.what>1){
						msg.what = msg.what+2;
						sendEmptyMessageDelayed(msg.what,20);
					}else if(progressRatio-msg.what==1){
						msg.what = msg.what+1;
						sendEmptyMessageDelayed(msg.what,20);
					}
				}else if(msg.what == progressRatio){
					// A label shows only when its segment is at least 30 percent. At 0, only the
					// unfinished label appears; at 100, only the finished one.
					if(progressRatio>=30){
						finishText.setVisibility(View.VISIBLE);
					}
					if((100-progressRatio)>=30){
						unfinishText.setVisibility(View.VISIBLE);
					}
					ratioText.setText(progress+"%");
				}
			}
		};
		// Handler开始传递消息
		handler.sendEmptyMessage(0);
	}

	// 关注
	private void changeFollow(final boolean isFollow) {

		// Edits a clone and submits it without comments; targetContent only takes the new follower
		// list once the server accepts it. On failure the screen keeps its old state.
		final SaleTargetContent targetBackup = (SaleTargetContent) targetContent.clone();
		targetBackup.setComments(null);
		if (targetBackup.getFollower_uids() == null) {
			targetBackup.setFollower_uids(new ArrayList<String>());
		}
		if (isFollow) {
			// The menu offers follow only when the user is not a follower, which keeps the id from
			// being added twice.
			targetBackup.getFollower_uids().add(GroupsBaseActivity.currentUser.getId());
		} else {
			// Removes the first occurrence of the current user's id.
			targetBackup.getFollower_uids().remove(GroupsBaseActivity.currentUser.getId());
		}

		NetTask task = new SaleTargetSubmitTask(targetId, targetBackup);
		task.setListener(new TaskListener() {

			@Override
			public void onStart() {
				showSubmittingDialog();
			}

			@Override
			public void onResult(BaseContent content) {
				dismissProgressDialog();
				if (GroupsHelper.checkResponse(content, CrmSaleTargetDetailActivity.this, false)) {
					targetContent.setFollower_uids(targetBackup.getFollower_uids());
					showTargetInfo();
					setResult(RESULT_OK);

					// 操作成功提示
					if (isFollow) {
						GroupsHelper.showTopToast("关注成功", 10);
					} else {
						GroupsHelper.showTopToast("取消关注成功", 10);
						// Unfollowing closes the screen after the toast; following stays on it.
						finish();
					}
				}
			}
		});
		task.executeTask();
	}

	// 初始化数据
	private void showTargetInfo() {
		targetTitle.setText(targetContent.getTitle());
		// The follower line is hidden when the list is null or empty.
		if(targetContent.getFollower_uids()!=null && !targetContent.getFollower_uids().isEmpty()){
			followerText.setVisibility(View.VISIBLE);
			followerText.setText("关注人:" + GroupsHelper.getUserNames(targetContent.getFollower_uids()));
		}else{
			followerText.setVisibility(View.GONE);
		}
		
		// A group executor takes precedence over user owners and only the first entry of either
		// list is shown. If the lookup finds nothing, ownerText keeps whatever it showed before.
		if(targetContent.getGroup_ids()!=null && !targetContent.getGroup_ids().isEmpty()){
			GroupInfoContent.GroupInfo info = GroupDataService.getInstance().findGroupInfo(targetContent.getGroup_ids().get(0));
			if(info!=null){
				ownerText.setText("执行人:" + info.getGroup_name());
			}
		}else if(targetContent.getOwner_uids()!=null && !targetContent.getOwner_uids().isEmpty()){
			GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(targetContent.getOwner_uids().get(0));
			if(user!=null){
				ownerText.setText("执行人:" + user.getNickname());
			}
		}
		
		// 创建人
		GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(targetContent.getCreator_uid());
		if (user != null) {
			creatorText.setText("创建人:" + user.getNickname());
		} else {
			// A creator no longer found by id is shown by stored nickname marked as departed, or
			// as a removed member when that nickname is empty.
			creatorText.setText(!targetContent.getCreator_nickname().equals("") ? ("创建人" + targetContent.getCreator_nickname() + "(已离职)") : "创建人:被移除成员");
		}
	}
	
	// 初始化feed数量
	private void updateFeedNum() {
		// Counts the comments held in targetContent; a null list counts as 0.
		int feedNum = 0;
		if (targetContent.getComments() != null) {
			feedNum = targetContent.getComments().size();
		}
		feedNumText.setText(feedNum + "");
	}

	// 初始化金额
	private void showMoneyProgress() {
		String sumTarget = targetContent.getSum_target();
		// Unparseable sums count as 0.
		double sumTargetDou = GroupsHelper.parseDoubleOr(sumTarget, 0);
		String sumReal = targetContent.getSum_real();
		double sumRealDou = GroupsHelper.parseDoubleOr(sumReal, 0);
		double unfinishMoneyDou = sumTargetDou - sumRealDou;
		// Overachievement leaves 0 remaining, never a negative amount.
		if(unfinishMoneyDou<0){
			unfinishMoneyDou = 0;
		}
		// The bar uses the percent field from the server, not a ratio computed from the two sums.
		int ratio = GroupsHelper.parseIntOr(targetContent.getPercent(), 0);
		
		String sumTargetText = GroupsHelper.formatNumber(""+sumTargetDou, 2);
		String sumRealText = GroupsHelper.formatNumber(""+sumRealDou, 2);
		String unfinishMoneyText = GroupsHelper.formatNumber(""+unfinishMoneyDou, 2);
		// Amounts of 100000 or more are shown in 万 units, 10000 each, so 250000 shows as 25 with
		// the 万 suffix. A target at that size also switches the remaining amount to 万 units:
		// target 120000 with 50000 done shows 7 with the suffix.
		if(sumTargetDou>=100000){
			sumTargetText = GroupsHelper.formatNumber(""+(sumTargetDou/10000.0), 2)+"万";
			unfinishMoneyText = GroupsHelper.formatNumber(""+(unfinishMoneyDou/10000.0), 2)+"万";
		}
		if(sumRealDou>=100000){
			sumRealText = GroupsHelper.formatNumber(""+(sumRealDou/10000.0), 2)+"万";
		}
		if(unfinishMoneyDou>=100000){
			unfinishMoneyText = GroupsHelper.formatNumber(""+(unfinishMoneyDou/10000.0), 2)+"万";
		}
		
		moneyFinishText.setText(sumRealText);
		moneyFinishText.setVisibility(View.GONE);
		
		moneyUnfinishText.setText(unfinishMoneyText);
		moneyUnfinishText.setVisibility(View.GONE);
		
		estimateMoneyText.setText("目标: "+sumTargetText);
		
		animateProgress(ratio, moneyFinishRoot, moneyUnfinishRoot,moneyFinishText,moneyUnfinishText ,moneyRatioRoot, moneyRatioText);
	}

	// 初始化时间
	private void showTimeProgress() {
		// Progress in days, counting both ends. A target from the 1st to the 10th has 10 days; on
		// the 4th, 3 have passed, giving 30 percent. Days passed are capped at the total once the
		// end is past.
		DateTime startDay = new DateTime(targetContent.getDate_start());
		DateTime endDay = new DateTime(targetContent.getDate_end());
		DateTime currentDay = DateTime.now(TimeZone.getDefault());
		int totalDays = startDay.numDaysFrom(endDay)+1;
		int finishDays = startDay.numDaysFrom(currentDay);
		if(finishDays>totalDays){
			finishDays = totalDays;
		}
		int progress = 0;
		// A one-day target viewed on its start day measures progress in hours instead, e.g. hour
		// 12 gives 50 percent, 12 hours done and 12 left.
		if(totalDays==1 && finishDays==0){
			progress = currentDay.getHour()*100/24;
			timeFinishText.setText(currentDay.getHour()+"小时");
			timeUnfinishText.setText((24-currentDay.getHour())+"小时");
		}else if(totalDays==0){
			
		}else{
			timeFinishText.setText(finishDays+"天");
			// Before or on the start day, progress stays 0 and the whole span is shown as
			// remaining.
			if(finishDays>0){
				timeUnfinishText.setText((totalDays-finishDays)+"天");
				progress = finishDays*100/totalDays;
			}else{
				timeUnfinishText.setText(totalDays+"天");
			}
		}
		timeFinishText.setVisibility(View.GONE);
		timeUnfinishText.setVisibility(View.GONE);
		estimateTimeText.setText("时间: "+GroupsHelper.toDateOnly(targetContent.getDate_start())+"~"+GroupsHelper.toDateOnly(targetContent.getDate_end()));
		animateProgress(progress>100?100:progress, timeFinishRoot, timeUnfinishRoot,timeFinishText,timeUnfinishText ,timeRatioRoot, timeRatioText);
	}

	/**
	 * Used after the first load and after an edit result. It redraws every section, restarting
	 * both bar animations from 0.
	 */
	private void refreshViews() {
		showTargetInfo();
		showMoneyProgress();
		showTimeProgress();
		updateFeedNum();
	}

	// 复制目标
	private void copyTarget() {
		// The copy drops comments, id, owners and groups before opening the create screen, so only
		// the target's remaining fields carry over.
		SaleTargetContent copyTarget = (SaleTargetContent) targetContent.clone();
		copyTarget.setComments(null);
		copyTarget.setId("");
		copyTarget.setOwner_uids(null);
		copyTarget.setGroup_ids(null);
		ActivityLauncher.openCrmCreateSaleTarget(this, copyTarget);
	}

	/**
	 * The items depend on whether the user follows the target and whether they created it; edit
	 * and delete appear only for the creator. The picked handler matches these same strings, so a
	 * label changed in one place must change in the other.
	 */
	private void showMoreMenu() {
		ArrayList<String> mlist = new ArrayList<String>();
		if(targetContent.isFollower(currentUser.getId())){
			mlist.add("取消关注此目标");
		}else{
			mlist.add("关注此目标");
		}
		if(targetContent.getCreator_uid().equals(currentUser.getId())){
			mlist.add("编辑目标");
		}
		if(targetContent.getCreator_uid().equals(currentUser.getId())){
			mlist.add("删除");
		}
		mlist.add("复制目标");
		DropDownMenu menu = new DropDownMenu(this,mlist, new DropDownMenu.OnItemPickedListener() {
			@Override
			public void onItemPicked(Object item) {
				String itemName = (String) item;
				if(itemName.equals("取消关注此目标")){
					changeFollow(false);
				}else if(itemName.equals("关注此目标")){
					changeFollow(true);
				}else if(itemName.equals("编辑目标")){
					ActivityLauncher.openCrmCreateSaleTarget(CrmSaleTargetDetailActivity.this, targetContent);
				}else if(itemName.equals("删除")){
					showDeleteDialog();
				}else if(itemName.equals("复制目标")){
					// Copying proceeds only when showCrmExpireDialog returns true.
					if (GroupsHelper.showCrmExpireDialog(CrmSaleTargetDetailActivity.this, "")) {
						copyTarget();
					}
				}
			}
			
		});
		menu.show(titlebarRightButton);
	}

	// 评论
	// 点击“回应”
	private void showCommentPanel() {
		// Only one panel exists at a time; a second tap while it is open does nothing.
		if (detailPanel == null) {
			detailPanel = new CommentChatPanel(this, topRoot, targetContent, new CommentChatPanel.ChatPanelListener() {
				@Override
				public void onPanelHideStateChanged(boolean isShowing) {
					if (!isShowing) {
						// Dropping the reference lets events and results come back here, and the
						// count is refreshed from targetContent after the panel session.
						detailPanel = null;
						updateFeedNum();
					} else {
						ViewPropertyAnimator.animate(targetDetailContent).setDuration(300).scaleX(1).scaleY(1);
					}
				}

				@Override
				public void onPanelShowStateChanged(boolean isShowing) {
					if (isShowing) {
						// The detail behind the panel shrinks to 95 percent while it shows and
						// returns to full size when it starts hiding.
						ViewPropertyAnimator.animate(targetDetailContent).setDuration(300).scaleX(0.95f).scaleY(0.95f);
					}
				}
			});
			detailPanel.showChatPanel(true);
		}

	}

	// 删除
	public void showDeleteDialog() {
		// Only the confirm button deletes; cancel just closes the dialog.
		DialogHelper.createTitledDialog(this, "确定删除销售目标?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteTarget();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create().show();
	}

	/**
	 * Deletes by target id. On success it clears this target's notice, sets RESULT_OK and closes
	 * the screen. On failure the progress dialog is dismissed and the screen stays open.
	 */
	private void deleteTarget() {
		NetTask task = new SimpleKeyTask(targetId);
		task.setListener(new TaskListener() {

			@Override
			public void onStart() {
				showSubmittingDialog();
			}

			@Override
			public void onResult(BaseContent content) {
				dismissProgressDialog();
				if (GroupsHelper.checkResponse(content, CrmSaleTargetDetailActivity.this, false)) {
					GroupDataService.getInstance().clearNotice("salestarget_"+targetId);
					
					GroupsHelper.showTopToast("删除成功", 10);
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		task.executeTask();
	}
}
