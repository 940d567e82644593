/*
 * Shows one user's work log for one chosen day: a header with avatar, name and summary text, a
 * list of work records, a footer with likes and hidden-record count, and a comment button. setDate
 * picks the day and either binds a softly cached detail or fetches it with ContactUpdateTask. The
 * result flows through bindUserInfo and bindLogDetail, which refresh the like, hidden-count,
 * comment, header and list views. The fields logDetail and currentDate are shared by nearly every
 * helper, so initViews must run before setDate, and a detail must be bound before like or comment
 * actions read it. Incoming chat events and activity results change logDetail in place and refresh
 * only the views they touch.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CommentChatPanel;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.adapter.UserLogAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserLogDetailContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.LineView;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.TimeListDialog;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.ContactUpdateTask;
import com.jalvenix.task.CustomerFlagUpdateTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.nineoldandroids.view.ViewPropertyAnimator;

import hirondelle.date4j.DateTime;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class UserLogDetailActivity extends GroupsBaseActivity
{	
	public static final String ACTION_USER_LOG_NOTIFY="action.notify.userlog";
	
	private RelativeLayout rootLayout;
	private RelativeLayout contentLayout;

	private ListView logListView;
	private LoadingView loadingView;
	private RelativeLayout dayDateRoot;
	private TextView titleText;
	
	private CircleAvatar avatarView;
	private TextView nameText;
	private TextView evaluationText;
	private ImageView zanImage;
	private LinearLayout zanButton;
	private LinearLayout commentButton;
	private TextView commentCountText;
	private TextView invisibleCountText;
	private RelativeLayout invisibleRoot;
	private TextView headCommentText;
	private RelativeLayout headCommentRoot;
	
	private TimeListDialog datePickerDialog;
	
	private UserLogAdapter logAdapter;
	
	private DateTime currentDate;
	
    /**
     * Detail for currentDate that is on screen; null until the first bind. Helpers read this field
     * rather than a parameter.
     */
    private UserLogDetailContent.UserLogDetailWrapper logDetail;
    private ContactUpdateTask logDetailTask;
    /**
     * Keyed by date strings in "YYYY-MM-DD" form. Soft references let the collector drop entries
     * under memory pressure, so a lookup is a hit only when both the reference and its referent
     * are non-null.
     */
    private HashMap<String, SoftReference<UserLogDetailContent.UserLogDetailWrapper>> detailCache =
            new HashMap<String, SoftReference<UserLogDetailContent.UserLogDetailWrapper>>();
    /**
     * Non-null only while the comment panel is open; the panel's hide callback sets it back to
     * null.
     */
    private CommentChatPanel logDetailPanel;
	
	private String userId;
	/**
	 * One-shot flag from the launching intent: the first bind that sees it opens the comment panel
	 * and clears it.
	 */
	private boolean openedFromFeed = false;

	private String contentText = "";
	
	/**
	 * One LineView per ruled line under the header summary; the view at index i sits about (i + 1)
	 * text line heights from the top.
	 */
	ArrayList<View> dividerLines = new ArrayList<View>();

    @Override
    public void onCurrentUserChanged(boolean isAnotherUserLogin) {
    }

	private void setDate(DateTime dateTime)
	{
		// An absent or null date falls back to today in the device's default time zone.
		if(dateTime == null)
			dateTime = DateTime.today(TimeZone.getDefault());
		
		currentDate = dateTime;
	    // The same key format is passed to the request and compared in its callback, so all three
	    // must stay in step.
	    String cacheKey = dateTime.format("YYYY-MM-DD");
	    SoftReference<UserLogDetailContent.UserLogDetailWrapper> cachedRef = detailCache.get(cacheKey);
	    // A hit binds at once with no loading indicator; a miss leaves the previous day's data on
	    // screen until the request returns.
	    if (cachedRef != null && cachedRef.get() != null) {
	        bindLogDetail(cachedRef.get());
	    } else {
	    	requestLogDetail(cacheKey);
	    }
	    
		// The title changes right away, even while the new day's data is still loading.
		updateTitle();
	}
	
	
	/**
	 * 评价
	 */
	private void toggleEvaluation(final boolean is)
	{
		// Sends a like (is true) or unlike (is false) for currentDate and the viewed user. On
		// success it changes the evaluations list locally instead of fetching the detail again.
		NetTask flagUpdate = 
			new CustomerFlagUpdateTask(currentDate.format("YYYY-MM-DD"), is, this.userId, "");
		
		flagUpdate.setListener(new TaskListener() {

			@Override
			public void onStart() 
			{
				showSubmittingDialog();
			}
			
			@Override
			public void onResult(BaseContent result) 
			{
				dismissProgressDialog();
				
				if(GroupsHelper.checkResponse(result, UserLogDetailActivity.this, false))
				{
					// Evaluations can be null in the bound data, so an empty list is created
					// before add or remove.
					if(logDetail.getEvaluations() == null)
					{
						logDetail.setEvaluations(new ArrayList<String>());
					}
					
					if(is)
					{
						logDetail.getEvaluations().add(currentUser.getId());
					}else
					{
						// remove(Object) drops only the first matching id; if the id is absent the
						// list is unchanged.
						logDetail.getEvaluations().remove(currentUser.getId());
					}
					
					updateEvaluation();
				}
			}
		});
		
		flagUpdate.executeTask();
	}
	
	private void initViews()
	{
	    // Assigns every view field that the bind helpers use, so it must run before setDate.
	    rootLayout = findViewById(R.id.user_log_detail_root);
	    contentLayout = findViewById(R.id.user_log_detail_content);
		LinearLayout titleLeftButton = findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		LinearLayout calendarBtn = findViewById(R.id.groups_titlebar_center_btn);
		calendarBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				showDatePicker();
			}
		});
		
		loadingView = findViewById(R.id.wait_loading);
		dayDateRoot = findViewById(R.id.user_day_date_root);
		titleText = findViewById(R.id.groups_titlebar_center_text);
		logListView = findViewById(R.id.log_list);
		
		View headerView = getLayoutInflater().inflate(R.layout.head_user_log_detail, null);
		avatarView = headerView.findViewById(R.id.avatar);
		nameText = headerView.findViewById(R.id.name);
		headCommentText = headerView.findViewById(R.id.head_user_comment);
		headCommentRoot = headerView.findViewById(R.id.head_user_comment_root);
		// Header and footer are added before setAdapter, matching the order older ListView
		// versions require.
		logListView.addHeaderView(headerView);
		
		View footerView = getLayoutInflater().inflate(R.layout.foot_log_detail, null);
		evaluationText = footerView.findViewById(R.id.content);
        invisibleCountText = footerView.findViewById(R.id.invisible_count);
        invisibleRoot = footerView.findViewById(R.id.invisible_root);
		logListView.addFooterView(footerView);
		logAdapter = new UserLogAdapter(this);
		logListView.setAdapter(logAdapter);

		zanImage = findViewById(R.id.record_zan_img);
		zanButton = findViewById(R.id.record_zan_btn);
		commentCountText = findViewById(R.id.record_comment_num_text);
		commentButton = findViewById(R.id.record_comment_btn);
		
		commentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				openCommentPanel();
			}
		});
	}
	
	/* 日志详情请求 */
    private void requestLogDetail(final String cacheKey)
    {
        // Only one detail request stays live. A quicker click to another day cancels the previous
        // request.
        if (logDetailTask != null){
            logDetailTask.cancelTask();
            logDetailTask = null;
        }
        
        // The cache key also serves as the date argument of the request.
        logDetailTask = new ContactUpdateTask(this.userId,"",cacheKey);
        logDetailTask.setListener(new TaskListener() {

            @Override
            public void onStart() {
                loadingView.setVisibility(View.VISIBLE);
                dayDateRoot.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onResult(BaseContent result) {
                loadingView.setVisibility(View.INVISIBLE);
                dayDateRoot.setVisibility(View.VISIBLE);
                
                // The user info is bound whatever the day. The detail is bound only if the user
                // has not switched days while the request was in flight, but it is still cached so
                // returning to that day is instant.
                if (GroupsHelper.checkResponse(result, UserLogDetailActivity.this, false)) {
                	UserLogDetailContent.UserLogDetailWrapper detailWrapper = ((UserLogDetailContent)result).getData();
                	bindUserInfo(detailWrapper);
                    if (currentDate.format("YYYY-MM-DD").equals(cacheKey)) {
                        bindLogDetail(detailWrapper);
                    }
                    detailCache.put(cacheKey, new SoftReference<UserLogDetailContent.UserLogDetailWrapper>(detailWrapper));

                    // Clears the pending notice named "dailylog_user_" plus user id and date,
                    // since this log has now been viewed.
                    GroupDataService.getInstance().clearNotice("dailylog_user_" + userId + '_' + cacheKey);
                }
            }
        });
        logDetailTask.executeTask();
    }
    
    private String getDisplayContent(){
    	// Returns the server's summary text when it is non-empty. Otherwise it builds a sentence
    	// from wr_sum, so a wr_sum of "3" yields a line counting three records, and "0" is used
    	// when no detail is bound.
    	contentText = this.logDetail.getContent();
    	if(!contentText.equals("")){
    		return contentText;
    	}
    	
    	UserLogDetailContent.UserLogDetailWrapper logDetail = this.logDetail;
        String wr_sum = "0";
        if (logDetail != null) {
            wr_sum = logDetail.getWr_sum();
        }

    	return "我今天有" + wr_sum + "条工作记录";
    }
    
    private void bindLogDetail(UserLogDetailContent.UserLogDetailWrapper logDetail) {
        // The field is assigned first because every helper below reads this.logDetail. User id and
        // date are then stamped on it so the comment panel and editor know which log it is.
        this.logDetail = logDetail;
        updateEvaluation();
        
        updateInvisibleCount(logDetail);

        this.logDetail.setUser_id(userId);
        this.logDetail.setDate(currentDate.format("YYYY-MM-DD"));

        updateCommentCount();
        bindComment();
        // An open panel is repointed at the new day's detail. Otherwise a launch from the feed
        // opens the panel once, after the data exists.
        if (logDetailPanel != null) {
            logDetailPanel.setContentSource(this.logDetail);
        } else if (openedFromFeed) {
            openedFromFeed = false;
            openCommentPanel();
        }
        logAdapter.setLogs(this.logDetail.getWr_list());
        // Scrolls back to the header so a new day always starts at the top.
        logListView.setSelection(0);
    }

    /**
     * Writes the comma-joined names of the groups the user belongs to, for example "A,B,C" for
     * three groups, with no trailing comma. It leaves the view's text untouched when there is no
     * company info or no groups.
     */
    public static void showBelongGroups(TextView groupSummaryView, GroupInfoContent.GroupUser fUser) {
        GroupInfoContent.GroupInfo groupInfo = GroupDataService.getInstance().getCompanyGroupInfo();
        if (groupInfo != null) {
            ArrayList<GroupInfoContent.GroupInfo> groups = groupInfo.getBelongGroups(
                    fUser.getUser_id());
            if (groups != null && !groups.isEmpty()) {
                StringBuilder groupNames = new StringBuilder();
                for (int i = 0; i < groups.size(); ++i) {
                    groupNames.append(groups.get(i).getGroup_name());
                    if (i != (groups.size() - 1)) {
                        groupNames.append(",");
                    }
                }
                groupSummaryView.setText(groupNames.toString());
            }
        }
    }
	
	private void showDatePicker()
    {
        // Offers the company calendar dates with currentDate preselected. A choice goes through
        // setDate, so the cache and request logic apply to it too.
        datePickerDialog = new TimeListDialog(this, GroupsHelper.getCompanyCalendarDates(), currentDate, true, new TimeListDialog.OnTimeSelectedListener() {
            @Override
            public void onTimeSelected(DateTime dateTime) {
                setDate(dateTime);
            }
        });
        datePickerDialog.setOffsetY(GroupsHelper.dpToPx(50.0F));
        datePickerDialog.show();
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Drops the reference so a dismissed dialog is not kept alive.
                datePickerDialog = null;
            }
        });
    }
	
	private void openCommentPanel() {
	    // Does nothing while a panel already exists. Before the panel is built, the current detail
	    // is stamped with user and date so comments sent from it reach this log.
	    if (logDetailPanel == null) {
            if (logDetail != null) {
                this.logDetail.setUser_id(userId);
                this.logDetail.setDate(currentDate.format("YYYY-MM-DD"));
            }
            logDetailPanel = new CommentChatPanel(this, rootLayout, 
                    logDetail, new CommentChatPanel.ChatPanelListener() {

                @Override
                public void onPanelHideStateChanged(boolean shown) {
                    // The hide callback with true scales the content back to full size. With false
                    // the panel is gone: the reference is cleared and the count refreshed from
                    // comments added meanwhile.
                    if (shown) {
                        ViewPropertyAnimator.animate(contentLayout).setDuration(300).scaleX(1f).scaleY(1f);
                    } else {
                        logDetailPanel = null;
                        updateCommentCount();
                    }
                }

                @Override
                public void onPanelShowStateChanged(boolean shown) {
                    if (shown) {
                        // Shrinks the content to 95% while the panel shows, over 300 ms.
                        ViewPropertyAnimator.animate(contentLayout).setDuration(300).scaleX(0.95f).scaleY(0.95f);
                    }
                }
            });
            logDetailPanel.showChatPanel(true);
        }
    }

    private void updateDividerLines(int newLineCount) {

        // Always keeps at least 3 ruled lines, even for one line of text. Missing lines are
        // appended with topMargin = (index + 1) * lineHeight - 6dp; with a 40px line height, the
        // third line sits at 120px minus 6dp.
        int singleLineHeight = headCommentText.getLineHeight();
        int existCount = dividerLines.size();
        newLineCount = newLineCount < 3  ? 3 : newLineCount;
        if (existCount < newLineCount) {
            int difCount = (newLineCount - existCount);
            for (int i = 0; i < difCount; ++i) {
                LineView lineView = new LineView(this, 0xffEEEEEE);
                RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, GroupsHelper.dpToPx(1.0F));
                lineParams.topMargin = ((dividerLines.size() + 1) *
                        singleLineHeight) - GroupsHelper.dpToPx(6.0F);
                headCommentRoot.addView(lineView, lineParams);
                dividerLines.add(lineView);
            }
        } else if (existCount > newLineCount) {
            // Removal starts at child index newLineCount + 1, so the lines are expected to follow
            // exactly one other child in headCommentRoot. For example, going from 5 lines to 3
            // removes two views at child index 4 and list entries 4 and 3.
            headCommentRoot.removeViews(newLineCount + 1, existCount - newLineCount);
            for (int i = existCount - 1; i > newLineCount - 1; --i) {
                dividerLines.remove(i);
            }
        }
    }

    private void updateCommentCount() {
	    int count = 0;
	    if (logDetail != null && logDetail.getComments() != null) {
	        // Caps the shown count at 99, so 120 comments display as "99".
	        count = Math.min(logDetail.getComments().size(), 99);
	    }
        commentCountText.setText(count + "");
    }

    private void bindUserInfo(UserLogDetailContent.UserLogDetailWrapper detailWrapper){
    	// Prefers the locally known contact, which also supplies the avatar. Next comes the
    	// nickname in the response, and last a deleted-user placeholder. Only the first branch
    	// sets the avatar, so the other two leave the previous image in place.
    	GroupInfoContent.GroupUser fUser = GroupDataService.getInstance().getUserById(userId);
    	if(fUser!=null){
    		ImageLoader.getInstance().displayDisk(fUser.getAvatar(), avatarView, DefaultBitmaps.getAvatarNull(),imageCache);
            nameText.setText(fUser.getNickname());
    	} else if(detailWrapper!=null && !TextUtils.isEmpty(detailWrapper.getNickname())) {
    		nameText.setText(detailWrapper.getNickname());
    	} else {
    		nameText.setText("已删除用户");
    	}
    }
    
    private void updateInvisibleCount(UserLogDetailContent.UserLogDetailWrapper logDetailWrapper) {

    	// Records the user may not see equal the total minus those returned: a wr_sum of "5" with
    	// 3 listed shows 2 hidden. An unparseable total counts as 0, which hides the row.
    	int wr_sum = GroupsHelper.parseIntOr(logDetailWrapper.getWr_sum(), 0);
    	int showWr = logDetailWrapper.getWr_list().size();
        int invisibleCount = wr_sum - showWr;
        if (invisibleCount > 0) {
            invisibleRoot.setVisibility(View.VISIBLE);
            invisibleCountText.setText(invisibleCount + "条无权限查看工作记录");
        } else {
            invisibleRoot.setVisibility(View.GONE);
        }
    }
	
	private void bindComment(){
        // Posted because the line count is only correct after layout of the text set below. The
        // Runnable runs after that layout and sizes the ruled lines to the new text.
        headCommentText.post(new Runnable() {
            @Override
            public void run() {
                updateDividerLines(headCommentText.getLineCount());
            }
        });
		String mText = getDisplayContent();
		// The log's owner sees the summary with a grey hint and can tap it to open the editor with
		// the text and followers. Other viewers get a no-op listener that replaces any earlier
		// edit listener.
		if(userId.equals(currentUser.getId())){
			String tmp = "<font color=#333333>"+mText+"</font><font color=#B7B7B7>(点击修改)</font>";
			Spanned htmlText =Html.fromHtml(tmp);
			headCommentText.setText(htmlText);
			headCommentRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openAppraiseEdit(UserLogDetailActivity.this, currentDate , mText,logDetail.getFollowers());
				}
			});
		}else{
			headCommentText.setText(mText);
			headCommentRoot.setOnClickListener(new GroupsHelper.NoopClickListener());
		}
	}
	
	private void updateTitle() {
		// Month and day are not zero-padded, followed by two spaces and the weekday name.
		titleText.setText(currentDate.getMonth() + "-" + currentDate.getDay() + "  " + GroupsHelper.getWeekdayName(currentDate.getWeekDay().intValue()));
	}
	
	private void updateEvaluation()
	{
		// Lists everyone who liked, or clears the text when no one has.
		if(logDetail.getEvaluations()!=null && !logDetail.getEvaluations().isEmpty())
		{
			String evalText = GroupsHelper.getUserNames(logDetail.getEvaluations()) + "点了赞";
			evaluationText.setText(evalText);
		}else
		{
			evaluationText.setText("");
		}
		
		// The listener is rebound on each refresh, so the next tap always sends the opposite of
		// the current state.
		if(logDetail.isEvaluate(currentUser.getId()))
		{
			zanImage.setImageResource(R.drawable.ic_good_press);
			zanButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					toggleEvaluation(false);
				}
			});
		}else
		{
			zanImage.setImageResource(R.drawable.ic_good);
			zanButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					toggleEvaluation(true);
				}
			});
		}
	}

	@Override
	public boolean shouldIgnoreEvent(Object obj) {
	    // Handles only chat events whose identify id names this user and currentDate. Events for
	    // other days or users fall through to return false.
	    if (obj instanceof GroupChatContent) {
	        GroupChatContent chatContent = (GroupChatContent) obj;
	        if (chatContent != null && userId.equals(GroupsHelper.getSegmentFromName(chatContent.getParams().getIdentify_id()))) {
                DateTime dateTime = GroupsHelper.parseDateTimeFromName(chatContent.getParams().getIdentify_id());
                if (!currentDate.isSameDayAs(dateTime)) {
                    return false;
                }
                if (chatContent.getType().equals("dailylog_notice")
                        && (chatContent.getParams().getMsg_type().equals("dailylog_comment")
                                || chatContent.getParams().getMsg_type().equals("pic")
                                || chatContent.getParams().getMsg_type().equals("voice"))) {
                    // A deep copy is mutated and stored so the original event object stays
                    // unchanged.
                    GroupChatContent clone = (GroupChatContent) chatContent.deepClone();

                    // While the panel is open, the panel takes the comment and its return value
                    // decides the result.
                    if (logDetailPanel != null) {
                        return logDetailPanel.onCommentReceived(clone);
                    }

                    UserLogDetailContent.UserLogDetailWrapper detailWrapper = logDetail;
                    if (detailWrapper != null) {
                        ArrayList<CustomerCommentsItemContent> comments = detailWrapper.getComments();
                        if (comments == null) {
                            comments = new ArrayList<CustomerCommentsItemContent>();
                            detailWrapper.setComments(comments);
                        }
                        // A non-empty msg_data replaces the content before conversion to a
                        // comment.
                        if (!clone.getParams().getMsg_data().equals("")) {
                            clone.setContent(clone.getParams().getMsg_data());
                        }
                        // With no panel open, the comment is appended to the bound detail and only
                        // the count badge is refreshed.
                        comments.add(CommentChatPanel.toCustomerComment(clone));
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
        // Result code 57 carries a work record id. The matching record is removed, wr_sum drops by
        // one ("4" becomes "3"), and the whole detail is bound again so the list and hidden count
        // agree.
        if (resultCode == 57) {
            String workId = data.getStringExtra("INTENT_RECORD_ID_KEY");
            UserLogDetailContent.UserLogDetailWrapper detailWrapper = this.logDetail;
            if (detailWrapper != null && detailWrapper.getWr_list() != null) {
                for (int i = 0; i < this.logDetail.getWr_list().size(); ++i) {
                    if (this.logDetail.getWr_list().get(i).getId().equals(workId)) {
                        this.logDetail.getWr_list().remove(i);

                        int originCount = GroupsHelper.parseIntOr(logDetail.getWr_sum(), 0);
                        originCount = originCount - 1;
                        logDetail.setWr_sum(originCount + "");

                        bindLogDetail(this.logDetail);
                        break;
                    }
                }
            }
        } else if (requestCode == 40 && resultCode == RESULT_OK) {
            String content = data.getStringExtra("INTENT_COMMENT_CONTENT_KEY");
            @SuppressWarnings("unchecked")
            ArrayList<String> followers = (ArrayList<String>)data.getSerializableExtra("INTENT_FOLLWER_UIDS_KEY");
            this.logDetail.setContent(content);
            this.logDetail.setFollowers(followers);
            bindComment();
        } else {
            if (logDetailPanel != null) {
                logDetailPanel.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_or_group_log_detail);
		// The date extra may be absent, in which case setDate falls back to today.
		userId = getIntent().getStringExtra("INTENT_ANOTHER_USER_ID_KEY");
        openedFromFeed = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
		DateTime date = (DateTime)getIntent().getSerializableExtra("INTENT_DATETIME_KEY");
		
		// Views must exist before setDate binds data into them.
		initViews();
		setDate(date);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open comment panel and consumes the key; a further press takes the normal
        // path.
        if (logDetailPanel != null && keyCode == KeyEvent.KEYCODE_BACK) {
            logDetailPanel.hideChatPanel(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
