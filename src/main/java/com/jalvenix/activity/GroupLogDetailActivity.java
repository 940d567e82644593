/*
 * Shows one group's daily log for one date and lets the user switch dates, praise the log and
 * comment on it. selectDate picks the date, defaulting to today. It binds from logCache when that
 * still holds the date, and otherwise calls loadLog, whose result is cached and bound only if it
 * is still for currentDate. bindLog spreads the shared logDetail over the counters, the praise
 * state, the comment panel and the list adapter. inputPanel is non-null from showCommentPanel
 * until the panel's hide callback reports false, and back presses, incoming comment events and
 * activity results are routed to it while it is set.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.CommentChatPanel;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.adapter.LogDetailAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserLogDetailContent;
import com.jalvenix.content.UserLogDetailContent.UserLogDetailWrapper;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.TimeListDialog;
import com.jalvenix.task.ContactUpdateTask;
import com.jalvenix.task.CustomerFlagUpdateTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.nineoldandroids.view.ViewPropertyAnimator;

import hirondelle.date4j.DateTime;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * 日志详细
 * 
 */
public class GroupLogDetailActivity extends GroupsBaseActivity {
	
	public static final String NOTIFY_ACTION = "action.notify.grouplog";

	private RelativeLayout		rootLayout;
	private RelativeLayout		contentLayout;
	
	private RelativeLayout		dayDateRoot;
	private TextView			titleCenterText;

	private LoadingView			loadingView;
	private ListView			logList;
	private CircleAvatar		avatarView;
	private TextView			nameText;
	private TextView			groupText;

	private LinearLayout		commentButton;
	private TextView			commentNumText;
	
	private ImageView			zanImage;
	private LinearLayout 		zanButton;

	private TextView			contentText;

	private ContactUpdateTask	loadTask;
	private LogDetailAdapter	logAdapter;
	private TimeListDialog		datePickerDialog;

	private String							groupId;
	private DateTime						currentDate;

	private UserLogDetailWrapper			logDetail;
	/**
	 * Keyed by the date formatted as "YYYY-MM-DD". The soft references let the runtime reclaim
	 * entries under memory pressure, and selectDate then treats them as misses and reloads.
	 */
	private HashMap<String, SoftReference<UserLogDetailWrapper>> logCache	= new HashMap<String, SoftReference<UserLogDetailWrapper>>();
	/**
	 * Null while no comment panel is open. showCommentPanel uses it as a guard against opening a
	 * second panel.
	 */
	private CommentChatPanel						inputPanel = null;
	
	/**
	 * Read from the intent and consumed once: the first bindLog that finds no panel open clears it
	 * and opens the comment panel automatically.
	 */
	private boolean openFromFeed = false;

	/**
	 * Must run before selectDate, because binding and task callbacks write into the views found
	 * here.
	 */
	private void initViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.user_log_detail_root);
		contentLayout = (RelativeLayout) findViewById(R.id.user_log_detail_content);

		LinearLayout leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout centerButton = (LinearLayout) findViewById(R.id.groups_titlebar_center_btn);
		centerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		dayDateRoot = (RelativeLayout) findViewById(R.id.user_day_date_root);
		titleCenterText = (TextView) findViewById(R.id.groups_titlebar_center_text);

		logList = (ListView) findViewById(R.id.log_list);

		// Header and footer are added before setAdapter, which ListView requires on older platform
		// releases. They are inflated with a null parent because the list itself owns their
		// layout.
		View headView = getLayoutInflater().inflate(R.layout.head_log_detail, null);
		avatarView = (CircleAvatar) headView.findViewById(R.id.avatar);
		nameText = (TextView) headView.findViewById(R.id.name);
		groupText = (TextView) headView.findViewById(R.id.group);
		logList.addHeaderView(headView);
		
		View footView = getLayoutInflater().inflate(R.layout.foot_log_detail, null);
		// The footer text holds the names from the log's evaluations, filled by updateZanState.
		contentText = (TextView) footView.findViewById(R.id.content);
		logList.addFooterView(footView);

		logAdapter = new LogDetailAdapter(this);
		logList.setAdapter(logAdapter);

		zanImage = (ImageView) findViewById(R.id.record_zan_img);
		zanButton = (LinearLayout) findViewById(R.id.record_zan_btn);
		commentNumText = (TextView) findViewById(R.id.record_comment_num_text);
		commentButton = (LinearLayout) findViewById(R.id.record_comment_btn);
		commentButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCommentPanel();
			}
		});
		
	}

	/**
	 * Any earlier task is cancelled first, so loadTask only ever tracks the most recent request.
	 */
	private void loadLog(final String date) {
		if (loadTask != null) {
			loadTask.cancelTask();
			loadTask = null;
		}
		loadTask = new ContactUpdateTask("", groupId, date);
		loadTask.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				loadingView.setVisibility(View.VISIBLE);
				dayDateRoot.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onResult(BaseContent _content) {
				loadingView.setVisibility(View.INVISIBLE);
				dayDateRoot.setVisibility(View.VISIBLE);

				// On a failed response nothing is cached, so selecting the same date again retries
				// the request.
				if (!GroupsHelper.checkResponse(_content, GroupLogDetailActivity.this, false)) {
					return;
				}
				
				UserLogDetailContent content = (UserLogDetailContent) _content;
				UserLogDetailWrapper thisLogDetail = content.getData();
				// The user may switch dates while a request runs. For example, if a request for
				// day A returns after day B was chosen, A's data is cached but not shown.
				if (currentDate.format("YYYY-MM-DD").equals(date)) {
					bindLog(thisLogDetail);
				}
				logCache.put(date, new SoftReference<UserLogDetailWrapper>(thisLogDetail));
				
				// Clears the notice whose key combines this group id and the loaded date.
				GroupDataService.getInstance().clearNotice("dailylog_group_" + groupId + "_" + date);
			}
		});
		loadTask.executeTask();
	}

	/**
	 * logDetail is assigned first because updateZanState and updateCommentCount read the field.
	 * The group id and date are stamped onto the wrapper so the comment panel can tell which log
	 * it targets. The list is then refilled and scrolled back to the top.
	 */
	private void bindLog(UserLogDetailWrapper thisLogDetail) {
		logDetail = thisLogDetail;
		updateZanState();
		logDetail.setGroup_id(groupId);
		logDetail.setDate(currentDate.format("YYYY-MM-DD"));
		updateCommentCount();
		// An open panel is pointed at the newly bound log. Otherwise a pending openFromFeed
		// request opens the panel once.
		if (inputPanel != null) {
			inputPanel.setContentSource(logDetail);
		} else if (openFromFeed) {
			openFromFeed = false;
			showCommentPanel();
		}
		
		logAdapter.setData(logDetail.getProject_info(), logDetail.getWr_list());
		logList.setSelection(0);
	}
	
	/**
	 * Joins the names of every group the user belongs to with commas, e.g. groups "A" and "B" give
	 * "A,B". The target text is left unchanged when company info is absent or the list is null or
	 * empty.
	 */
	public static void showBelongGroups(TextView _target, GroupUser _user) {
		GroupInfo groupInfo = GroupDataService.getInstance().getCompanyGroupInfo();
		if (groupInfo == null) {
			return;
		}
		ArrayList<GroupInfo> list = groupInfo.getBelongGroups(_user.getUser_id());
		if (list == null || list.isEmpty()) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			sb.append(list.get(i).getGroup_name());
			if (i != list.size() -1) {
				sb.append(",");
			}
		}
		
		_target.setText(sb.toString());
	}

	/**
	 * A null day means today in the device's default time zone. A cache hit binds synchronously,
	 * while a miss starts a network load. The title is updated in both cases.
	 */
	private void selectDate(DateTime _day) {
		if (_day == null) {
			_day = DateTime.today(TimeZone.getDefault());
		}
		currentDate = _day;
		String key = currentDate.format("YYYY-MM-DD");
		
		SoftReference<UserLogDetailWrapper> sr = logCache.get(key);
		// A reference whose value has been cleared counts as a miss.
		if (sr == null || sr.get() == null) {
			loadLog(key);
		} else {
			bindLog(sr.get());
		}
		updateTitleDate();
	}

	private void showDatePicker() {
		// Offers the company calendar dates with currentDate preselected, and routes the chosen
		// day through selectDate. The field is set back to null on dismiss.
		datePickerDialog = new TimeListDialog(this, GroupsHelper.getCompanyCalendarDates(), currentDate, true, new TimeListDialog.OnTimeSelectedListener() {

			@Override
			public void onTimeSelected(DateTime zDate) {
				selectDate(zDate);
			}
		});
		// Moves the dialog down by 50 dp, converted to pixels for the device density.
		datePickerDialog.setOffsetY(GroupsHelper.dpToPx(50f));
		datePickerDialog.show();
		datePickerDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				datePickerDialog = null;
			}
		});
	}

	/**
	 * Does nothing if a panel is already open. logDetail can still be null when the load has not
	 * finished, in which case bindLog later hands the log to the panel through setContentSource.
	 */
	private void showCommentPanel() {
		if (inputPanel != null) {
			return;
		}
		
		if (logDetail != null) {
			logDetail.setGroup_id(groupId);
			logDetail.setDate(currentDate.format("YYYY-MM-DD"));
		}
		
		inputPanel = new CommentChatPanel(this, rootLayout, logDetail, new CommentChatPanel.ChatPanelListener() {
			@Override
			public void onPanelHideStateChanged(boolean _hide) {
				// A false value clears inputPanel so the panel can be opened again, and refreshes
				// the count with comments added through the panel. A true value scales the content
				// back to full size.
				if (_hide == false) {
					inputPanel = null;
					updateCommentCount();
				} else {
					ViewPropertyAnimator.animate(contentLayout).setDuration(300).scaleX(1f).scaleY(1f);
				}
			}
			
			@Override
			public void onPanelShowStateChanged(boolean _show) {
				if (_show == true) {
					// While the panel shows, the content behind it shrinks to 95% over 300 ms.
					ViewPropertyAnimator.animate(contentLayout).setDuration(300).scaleX(0.95f).scaleY(0.95f);
				}
			}
		});
		inputPanel.showChatPanel(true);
	}

	/**
	 * Capped at 99, so a log with 150 comments shows "99". A missing log or comment list shows 0.
	 */
	private void updateCommentCount() {
		int commentCount = 0;
		if (logDetail != null && logDetail.getComments() != null) {
			commentCount = logDetail.getComments().size();
			commentCount = Math.min(commentCount, 99);
		}
		commentNumText.setText("" + commentCount);
	}

	private void loadGroupHeader() {
		// If the group is not found, the header keeps its inflated defaults. Otherwise it shows
		// the group's picture and name and hides the secondary line.
		GroupInfo info = GroupDataService.getInstance().findGroupInfo(groupId);
		if (info == null) {
			return;
		}
		
		ImageLoader.getInstance().displayDisk(info.getGroup_pic(), avatarView, DefaultBitmaps.getGroupDefaultHead(), imageCache);
		nameText.setText(info.getGroup_name());
		groupText.setVisibility(View.GONE);
	}

	private void updateTitleDate() {
		// Month and day are not zero-padded, e.g. month 3, day 7 gives "3-7" followed by two
		// spaces and the weekday name.
		titleCenterText.setText(currentDate.getMonth() + "-" + currentDate.getDay() + "  " + GroupsHelper.getWeekdayName(currentDate.getWeekDay()));
	}
	
	/**
	 * Requires logDetail to be non-null. The click listener is replaced on every call so that the
	 * next tap sends the opposite state: if the current user is already in evaluations, a tap
	 * sends false.
	 */
	private void updateZanState() {
		if (logDetail.getEvaluations() == null || logDetail.getEvaluations().isEmpty()) {
			contentText.setText("");
		} else {
			String names = GroupsHelper.getUserNames(logDetail.getEvaluations());
			contentText.setText(names + "点了赞");
		}
		
		if (logDetail.isEvaluate(currentUser.getId())) {
			zanImage.setImageResource(R.drawable.ic_good_press);
				
			zanButton.setOnClickListener(new OnClickListener() {
					
				@Override
				public void onClick(View v) {
					togglePraise(false);
				}
			});
		} else {
			zanImage.setImageResource(R.drawable.ic_good);
				
			zanButton.setOnClickListener(new OnClickListener() {
					
				@Override
				public void onClick(View v) {
					togglePraise(true);
				}
			});
		}
	}
	
	/**
	 * The server is called first. The local evaluations list changes only after a successful
	 * response, and the UI is redrawn from it afterwards.
	 */
	private void togglePraise(final boolean praise) {
		NetTask task = new CustomerFlagUpdateTask(currentDate.format("YYYY-MM-DD"), praise, "", groupId);
		task.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				showSubmittingDialog();
			}
			
			@Override
			public void onResult(BaseContent _content) {
				dismissProgressDialog();
				if (!GroupsHelper.checkResponse(_content, GroupLogDetailActivity.this, false)) {
					return;
				}

				// The list is created when absent so that the add below has something to append
				// to.
				if (logDetail.getEvaluations() == null) {
					logDetail.setEvaluations(new ArrayList<String>());
				}
				
				if (praise) {
					logDetail.getEvaluations().add(currentUser.getId());
				} else {
					logDetail.getEvaluations().remove(currentUser.getId());
				}
				updateZanState();
			}
		});
		task.executeTask();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_or_group_log_detail);

		// The DateTime extra may be absent, in which case selectDate falls back to today.
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		openFromFeed = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
		
		DateTime day = (DateTime) getIntent().getSerializableExtra("INTENT_DATETIME_KEY");
		
		// Views must exist before the header is filled and before selectDate binds data into them.
		initViews();
		loadGroupHeader();
		selectDate(day);
	}
	
	@Override
	public void onCurrentUserChanged(boolean _changed) {
		
	}
	
	@Override
	public boolean shouldIgnoreEvent(Object _event) {
		if (_event instanceof GroupChatContent) {
			GroupChatContent chatContent = (GroupChatContent) _event;
			// The event's identify_id must carry this group's id segment and the same day as
			// currentDate. Otherwise the event passes through untouched.
			if (chatContent == null || !groupId.equals(GroupsHelper.getSegmentFromName(chatContent.getParams().getIdentify_id()))) {
				return false;
			}
			
			DateTime day = GroupsHelper.parseDateTimeFromName(chatContent.getParams().getIdentify_id());
			if (!currentDate.isSameDayAs(day)) {
				return false;
			}

			if (chatContent.getType().equals("dailylog_notice")) {
				if (chatContent.getParams().getMsg_type().equals("dailylog_comment")
						|| chatContent.getParams().getMsg_type().equals("pic")
						|| chatContent.getParams().getMsg_type().equals("voice")) {
					// The copy is modified below, which leaves the received event object
					// unchanged.
					GroupChatContent c = (GroupChatContent) chatContent.deepClone();
					if (inputPanel != null) {
						return inputPanel.onCommentReceived(c);
					} else if (logDetail != null) {
						ArrayList<CustomerCommentsItemContent> list = logDetail.getComments();
						if (list == null) {
							list = new ArrayList<CustomerCommentsItemContent>();
							logDetail.setComments(list);
						}
						// A non-empty msg_data replaces the content before the event is converted
						// into a comment item.
						if (!c.getParams().getMsg_data().equals("")) {
							c.setContent(c.getParams().getMsg_data());
						}
						CustomerCommentsItemContent item = CommentChatPanel.toCustomerComment(c);
						list.add(item);
						updateCommentCount();
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press closes an open comment panel instead of leaving the activity.
		if (inputPanel != null && keyCode == KeyEvent.KEYCODE_BACK) {
			inputPanel.hideChatPanel(true);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For result code 57, the first work record with the returned id is removed and wr_sum is
		// decremented, e.g. "5" becomes "4". An unparsable sum counts as 0, giving "-1". The loop
		// breaks right after the removal, and the log is then rebound.
		if (resultCode == 57) {
			String recordID = data.getStringExtra("INTENT_RECORD_ID_KEY");
			if (logDetail != null && logDetail.getWr_list() != null) {
				for (int i = 0; i < logDetail.getWr_list().size(); i++) {
					UserLogDetailContent.LogItemContent item = logDetail.getWr_list().get(i);
					if (item.getId().equals(recordID)) {
						logDetail.getWr_list().remove(i);
						int worksum = GroupsHelper.parseIntOr(logDetail.getWr_sum(), 0);
						worksum = worksum - 1;
						logDetail.setWr_sum("" + worksum);
						bindLog(logDetail);
						break;
					}
				}
			}
		} else {
			// Every other result goes to the comment panel when one is open.
			if (inputPanel != null) {
				inputPanel.handleActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
