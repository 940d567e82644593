/*
 * Shows one approval application, fetched by the id passed in the intent, and lets the current
 * user act on it. onCreate binds the views and starts LoadDetailTask, which fetches the record off
 * the main thread; refreshAll then fills in the header, description, approver chain, the
 * type-specific detail fragment or plain content, the followers and the menu button. Approve,
 * reject, transfer and recall go through SubmitApproveTask, which on success edits the in-memory
 * application and redraws it rather than reloading. Delete, unfollow and PDF export use NetTask
 * listeners instead. All of these share the application field, which is null until the load
 * succeeds, and new comments arrive through either the chat panel or shouldIgnoreEvent.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.jalvenix.activity.fragment.ApplicationConfigFragment;
import com.jalvenix.activity.fragment.ApplicationDetailTravelFragment;
import com.jalvenix.activity.fragment.ApplicationLeaveFragment;
import com.jalvenix.activity.fragment.ApplicationOutworkFragment;
import com.jalvenix.activity.fragment.ApplicationProcurementFragment;
import com.jalvenix.activity.fragment.DataFragment;
import com.jalvenix.activity.fragment.ReimbursementDetailFragment;
import com.jalvenix.activity.fragment.WorkTimeFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.CommentChatPanel;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.FileOpener;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.ApplicaitonPdfContent;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.jalvenix.custom.ApproverDetailView;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.DropDownMenu;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.KeyQueryTask;
import com.jalvenix.task.KeyedFetchTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.jalvenix.task.TwoStringNetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

/**
 * Relies on inherited members such as currentUser, imageCache, showSubmittingDialog and
 * dismissProgressDialog, which are used below without being declared here.
 */
public class ApplicationDetailActivity extends GroupsBaseActivity {

    public static final String ACTION_NOTIFY_APPLICATION = "action.notify.application";

    private ApproverDetailView approverView;
    private TextView          titleText;

    /**
     * Null until LoadDetailTask succeeds. Most methods below read it without a null check, so they
     * assume the load has already finished.
     */
    private ApplicationContent.ApplicationWrapper application = null;
    /**
     * Read once from the intent in onCreate. It is the key for every server call here and for
     * clearing notices, both raw and with the "flow_" prefix.
     */
    private String                                applicationId;
    /**
     * Set together with selectedApprover when a transfer starts. Both survive the trip to the
     * member picker and are read in onActivityResult to build the transfer request with action
     * "3".
     */
    private String                                pendingRemark;
    private ApplicationContent.ApproverItem       selectedApprover;

    private LinearLayout                      leftButton;
    private LinearLayout                      rightButton;
    private ApplicationSettingItemView        detailSettingItem;
    private AttachmentListView                attachmentHelper               = null;
    private HorizontalScrollView              attachmentScroll;
    private LinearLayout                      attachmentLayout;
    private LinearLayout                      filesRoot;
    private CircleAvatar                      approverAvatar;
    private TextView                          approverTitle;
    private TextView                          approverTime;
    private ImageView                         stateImage;
    private LoadingView                       loadingView;
    private RelativeLayout                    baseInfoRoot;
    private LinearLayout                      followerRoot;
    private RelativeLayout                    followerNameRoot;
    private TextView                          followerCountText;
    private TextView                          followerText;
    private ScrollView                        scrollRoot;
    private RelativeLayout                    bottomBar;
    /**
     * Copied from the loaded application before refreshAll runs. It picks the title format, the
     * detail fragment, and whether showContent is called directly.
     */
    private String                            flowType;
    /**
     * Replaced on each showDetailFragment call. It is null for type "7", which shows no fragment.
     */
    private DataFragment detailFragment;
    private TextView                             feedCountText;
    private CommentChatPanel                     commentPanel;
    private RelativeLayout                       topRoot;
    private RelativeLayout                       contentRoot;
    /**
     * Built in onCreate before the load starts, because showDetailFragment hands it to the type
     * "8" fragment.
     */
    private VoiceMessageController               pageHelper;

    /**
     * Comes from the intent and is read after a successful load. It is cleared before opening the
     * panel, so the panel is opened automatically only once.
     */
    private boolean openCommentsOnLoad = false;

    /**
     * Resolves the submitter through the group cache. If the user is missing, it uses the stored
     * nickname with a departed marker, or a deleted-user label when that nickname is empty. Type
     * "7" gives the name plus the item title in brackets, type "8" uses the template name, and
     * other types use GroupsHelper's type name. For example, type "8" with name A and template T
     * gives A的T申请.
     */
    private String buildTitle() {
        GroupInfoContent.GroupUser userInfo = GroupDataService.getInstance().getUserById(application.getFlow_uid());
        String userName = "";
        if (userInfo != null) {
            userName = userInfo.getNickname();
        }
        else {
            if (!application.getFlow_nickname().equals("")) {
                userName = application.getFlow_nickname() + "(已离职)";
            }
            else {
                userName = "已删除用户";
            }
        }

        StringBuilder sb = new StringBuilder();
        if (flowType.equals("7")) {
            sb.append(userName + "[" + application.getItem().getTitle() + "]");
        } else if (flowType.equals("8")) {
            sb.append(userName);
            sb.append("的");
            sb.append(application.getFlow_tname());
            sb.append("申请");
        } else {
            sb.append(userName);
            sb.append("的");
            sb.append(GroupsHelper.getFlowTypeName(flowType));
            sb.append("申请");
        }

        return sb.toString();
    }

    /**
     * True when the current user submitted the application or appears anywhere in the approver
     * list, whatever that approver's status. The follower row uses it to decide between editing
     * and plain viewing.
     */
    private boolean isOwnerOrApprover(){
        if ( application.getFlow_uid().equals(GroupsBaseActivity.currentUser.getId())){
            return true;
        }

        if ( application.getAprs_info() != null ){
            for ( ApplicationContent.ApproverItem apr : application.getAprs_info() ){
                if ( apr.getUser_id().equals(GroupsBaseActivity.currentUser.getId()) ){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * False when the flow id or the follower list is missing. Otherwise it is a linear search of
     * follower_uids for the current user's id.
     */
    private boolean isFollower(){
        if ( application.getFlow_id() == null || application.getFollower_uids() == null ){
            return false;
        }

        for ( String follower : application.getFollower_uids() ){
            if ( follower.equals(GroupsBaseActivity.currentUser.getId()) ){
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a successful transfer locally. The new item gets status "0", the previous approver's
     * level and a from-user link, while the previous approver is marked "3" with the remark,
     * target and current time. The search compares by identity, so preApprover must be the object
     * stored in the list. For example, if A in [A, B] is transferred to C, the list becomes [A, C,
     * B] and C becomes the current approver.
     */
    private void insertNextApprover(ApplicationContent.ApproverItem preApprover, String nextUid, String remark) {

        ApplicationContent.ApproverItem newItem = new ApplicationContent.ApproverItem();
        newItem.setUser_id(nextUid);
        newItem.setStatus("0");
        newItem.setLevel(preApprover.getLevel());
        newItem.setFrom_user_id(preApprover.getUser_id());

        preApprover.setStatus("3");
        preApprover.setTo_user_id(nextUid);
        preApprover.setDesc(remark);
        preApprover.setDtime(GroupsHelper.getCurrentDateTime());

        for (int i = 0; i < application.getAprs_info().size(); i++) {
            if (preApprover == application.getAprs_info().get(i)) {
                application.getAprs_info().add(i + 1, newItem);
                application.setCur_apr_uid(nextUid);
                approverView.setApprovers(application.getAprs_info(),
                        application.getCur_apr_uid(),
                        application.getFlow_status());
                // Stops after the first match, so only one item is inserted even if the list were
                // scanned further.
                break;
            }
        }
    }

    /**
     * Must run before LoadDetailTask starts, because that task's onPreExecute touches loadingView,
     * scrollRoot and bottomBar.
     */
    private void initViews() {
        approverView = (ApproverDetailView) findViewById(R.id.approver_view);
        approverView.setApproverOperateListener(new ApproverDetailView.ApproverOperateListener() {

            @Override
            public void transfer(ApplicationContent.ApproverItem approverItem, String remark) {
                // The picker returns asynchronously, so the remark and approver are kept in fields
                // until onActivityResult reads them.
                pendingRemark = remark;
                selectedApprover = approverItem;
                ArrayList<Parcelable> group = new ArrayList<>();
                // The list passed to the picker holds at most the current user, and it is empty
                // when the cache has no entry for them.
                GroupInfoContent.GroupUser curUser = GroupDataService.getInstance().getUserById(currentUser.getId());
                if (curUser != null)
                    group.add(curUser);
                ActivityLauncher.chooseOrganizationForGroup(ApplicationDetailActivity.this, 13, "", group);
            }

            @Override
            public void agree(ApplicationContent.ApproverItem apr, String remark) {
                // Agree and decline share the confirm dialog; only the action code differs, "1" or
                // "2".
                showApproveConfirm(apr, remark, "1");
            }

            @Override
            public void decline(ApplicationContent.ApproverItem apr, String remark) {
                showApproveConfirm(apr, remark, "2");
            }

        });

        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setVisibility(View.GONE);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showMoreMenu();
            }

        });

        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("申请");

        detailSettingItem = (ApplicationSettingItemView) findViewById(R.id.setting_detail);
        // The listener does nothing and disable() follows, so the description row only displays
        // text.
        detailSettingItem.bind(1, "说明", new ApplicationSettingItemView.ActionListener() {

            @Override
            public void onAction() {

            }
        });
        detailSettingItem.disable();

        attachmentScroll = (HorizontalScrollView) findViewById(R.id.create_announcement_scrollview);
        attachmentScroll.setVisibility(View.GONE);
        attachmentLayout = (LinearLayout) findViewById(R.id.create_announcement_attachment);

        filesRoot  = (LinearLayout) findViewById(R.id.create_announcement_files_root);
        filesRoot.setVisibility(View.GONE);
        // Shares the scroll, layout and files views found just above. refreshDescription later
        // gives it the attachment items.
        attachmentHelper = new AttachmentListView(this, false, attachmentScroll, attachmentLayout,filesRoot, null, null);

        approverAvatar = (CircleAvatar) findViewById(R.id.approver_avatar);
        approverTitle = (TextView) findViewById(R.id.approver_title);
        approverTime = (TextView) findViewById(R.id.approver_time);

        stateImage = (ImageView) findViewById(R.id.application_state_img);
        // Kept hidden until refreshHeader picks an image for status "1", "2" or "5".
        stateImage.setVisibility(View.GONE);

        loadingView = (LoadingView) findViewById(R.id.wait_loading);
        scrollRoot = (ScrollView) findViewById(R.id.scroll_root);


        baseInfoRoot = (RelativeLayout) findViewById(R.id.approver_base_info_root);
        // A long press copies the serial number. It does nothing before the load or when the
        // number is empty, and it always returns true so the press is consumed.
        baseInfoRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (application != null) {
                    String serialNo = application.getFlow_no();
                    if (serialNo.equals(""))
                        return true;
                    GroupsHelper.copyToClipboard(ApplicationDetailActivity.this, serialNo, "流水号复制成功");
                }
                return true;
            }
        });

        followerRoot = (LinearLayout) findViewById(R.id.application_follower_root);
        followerNameRoot = (RelativeLayout) findViewById(R.id.application_follower_name_root);
        followerNameRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submitter or an approver gets the follower picker, seeded with the followers
                // the cache can resolve. Anyone else only sees the member list, and the tap is
                // ignored when there are no followers.
                if (isOwnerOrApprover()){
                    ActivityLauncher.selectGroupUsersWithComponent(ApplicationDetailActivity.this,
                            28,
                            application.getFlow_id(),toGroupUsers(application.getFollower_uids()));
                }
                else{
                    if (application.getFollower_uids() == null || application.getFollower_uids().isEmpty()) {
                        return;
                    }
                    ActivityLauncher.openMemberList(ApplicationDetailActivity.this, application.getFollower_uids(), "关注人");
                }
            }
        });
        followerCountText = (TextView) findViewById(R.id.application_follower_count_text);
        followerText = (TextView) findViewById(R.id.application_follower);

        bottomBar = (RelativeLayout) findViewById(R.id.application_detail_bottom);
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the bottom bar opens the comment panel. openCommentPanel
                // ignores the tap if a panel already exists.
                openCommentPanel();
            }
        });
        feedCountText = (TextView) findViewById(R.id.application_detail_bottom_feed_num);
        topRoot = (RelativeLayout) findViewById(R.id.top_root);
        contentRoot = (RelativeLayout) findViewById(R.id.application_detail_content);
    }

    /**
     * Looks up each id in the cache and drops ids it cannot find, so the result may be shorter
     * than the input. A null input gives an empty list.
     */
    private ArrayList<GroupInfoContent.GroupUser> toGroupUsers(ArrayList<String> followers){
        ArrayList<GroupInfoContent.GroupUser> followerUsers = new ArrayList<>();
        if ( followers != null ){
            for ( String follower : followers ){
                GroupInfoContent.GroupUser followerUser = GroupDataService.getInstance().getUserById(follower);
                if ( followerUser != null ){
                    followerUsers.add(followerUser);
                }
            }
        }

        return followerUsers;
    }

    /**
     * Only reachable through the menu when isFollower is true, so follower_uids is non-null here.
     * The server gets the flow id and the reduced list as a JSON array.
     */
    private void unfollow(){
        final ArrayList<String> newFollowers = new ArrayList<String>();
        newFollowers.addAll(application.getFollower_uids());
        // remove(Object) drops only the first entry equal to the current user's id.
        newFollowers.remove(GroupsBaseActivity.currentUser.getId());

        NetTask task = new TwoStringNetTask(application.getFlow_id(),
                JSON.toJSONString(newFollowers));

        task.setListener(new TaskListener() {
            @Override
            public void onStart() {
                showSubmittingDialog();
            }

            @Override
            public void onResult(BaseContent c) {
                dismissProgressDialog();
                if ( GroupsHelper.checkResponse(c,ApplicationDetailActivity.this,false) ){
                    // The local list changes only after the server accepts it, so a failed request
                    // leaves the display as it was.
                    application.setFollower_uids(newFollowers);
                    refreshFollowers();
                    refreshRightButton();
                }
            }
        });

        task.executeTask();
    }

    /**
     * Keeps at most one panel. The listener scales contentRoot down to 0.95 while the panel shows
     * and back to 1.0 when it hides.
     */
    private void openCommentPanel() {
        if (commentPanel == null) {
            commentPanel = new CommentChatPanel(this, topRoot, application, new CommentChatPanel.ChatPanelListener() {
                @Override
                public void onPanelHideStateChanged(boolean hide) {
                    if (hide == false) {
                        // When the callback reports false, the reference is dropped so the next
                        // tap builds a new panel, and the count is refreshed from application's
                        // comment list.
                        commentPanel = null;
                        refreshCommentCount();
                    }
                    else {
                        ViewPropertyAnimator.animate(contentRoot).setDuration(300L).scaleX(1.0f).scaleY(1.0f);
                    }
                }

                @Override
                public void onPanelShowStateChanged(boolean show) {
                    if (show == true)
                        ViewPropertyAnimator.animate(contentRoot).setDuration(300L).scaleX(0.95f).scaleY(0.95f);
                }
            });
            commentPanel.showChatPanel(true);
        }
    }
    /**
     * Sends action "5" with an empty remark and no next approver.
     */
    private void showRecallConfirm() {
        DialogHelper.createTitledDialog(this, "确定撤回申请?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A new empty ApproverItem is passed because SubmitApproveTask always reads an
                // approver id. The "5" branch of onPostExecute never touches that item.
                new SubmitApproveTask(new ApplicationContent.ApproverItem(),
                        "5",
                        "",
                        "").executeOnExecutor(NetTask.executor);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    /**
     * On success both notice keys for this id are cleared, result 53 is set and the activity
     * closes. On failure only a toast is shown.
     */
    private void showDeleteConfirm() {
        DialogHelper.createTitledDialog(this, "确定删除申请?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NetTask task = new KeyedFetchTask(applicationId);

                task.setListener(new TaskListener() {
                    @Override
                    public void onStart() {
                        showSubmittingDialog();
                    }

                    @Override
                    public void onResult(BaseContent c) {
                        dismissProgressDialog();
                        if (GroupsHelper.checkResponse(c, ApplicationDetailActivity.this, false)) {
                            GroupDataService.getInstance().clearNotice(applicationId);
                            GroupDataService.getInstance().clearNotice("flow_" + applicationId);
                            GroupsHelper.showToast("操作成功", 10);
                            setResult(53);
                            finish();
                        } else {
                            GroupsHelper.showToast("操作失败", 10);
                        }
                    }
                });

                task.executeTask();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    /**
     * Confirming calls unfollow; cancelling does nothing.
     */
    private void showUnfollowConfirm(){
        DialogHelper.createTitledDialog(this, "是否确认不在关注此申请单?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unfollow();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    /**
     * Builds the menu from the status. The submitter gets resubmit for "2", delete and resubmit
     * for "5", and recall for "0". Anyone gets PDF export when the status is "1", and followers
     * get unfollow. For example, a follower who is not the submitter, viewing an approved
     * application, sees export and unfollow.
     */
    private void showMoreMenu() {

        ArrayList<String> actions = new ArrayList<>();
        if (application.getFlow_uid().equals(currentUser.getId())){
            if ( application.getFlow_status().equals("2") ){
                actions.add("重新提交");
            }
            else if (application.getFlow_status().equals("5")){
                actions.add("删除");
                actions.add("重新提交");
            }
            else if (application.getFlow_status().equals("0")){
                actions.add("撤回");
            }
        }

        if (application.getFlow_status().equals("1"))
            actions.add("保存为PDF");

        if (isFollower())
            actions.add("取消关注");
        new DropDownMenu(this, actions, new DropDownMenu.OnItemPickedListener() {

                    @Override
                    public void onItemPicked(Object item) {
                        final String action = (String) item;

                        if (action.equals("删除")) {
                            showDeleteConfirm();
                        } else if (action.equals("重新提交")) {
                            // Resubmitting stops early if the upgrade dialog returns false.
                            if (!GroupsHelper.showProfessionalUpgradeDialog(ApplicationDetailActivity.this, ""))
                                return;

                            //判空
                            if (!application.getFlow_tid().equals("")) {
                                // A non-empty template id must still exist among the cached
                                // approval configs. An empty id skips this check.
                                if (GroupDataService.getInstance().findShenpiConfigById(application.getFlow_tid()) == null) {
                                    GroupsHelper.showToast("模板已被删除", 10);
                                    return;
                                }
                            }

                            // Opens the create screen with the old application's type, template
                            // and data so it can be resubmitted.
                            ActivityLauncher.openCreateApplicationWithTemplate(ApplicationDetailActivity.this,
                                    application.getFlow_type(),
                                    application.getFlow_tid(),
                                    application.getFlow_tname(),
                                    application);
                        } else if (action.equals("撤回")) {
                            showRecallConfirm();
                        } else if (action.equals("保存为PDF")) {
                            // Asks the server for a PDF of this application by id.
                            NetTask task = new KeyQueryTask(applicationId);
                            task.setListener(new TaskListener() {
                                @Override
                                public void onStart() {
                                    showSubmittingDialog();
                                }

                                @Override
                                public void onResult(BaseContent c) {
                                    dismissProgressDialog();
                                    if (GroupsHelper.checkResponse(c, ApplicationDetailActivity.this, false)) {
                                        GroupsHelper.showToast("保存成功", 10);
                                        ApplicaitonPdfContent pdfContent = (ApplicaitonPdfContent) c;
                                        // Saves the returned file URL under the same text as the
                                        // header title.
                                        FileOpener.getInstance().saveAs(pdfContent.getData().getFile_url(), buildTitle());
                                    } else {
                                        GroupsHelper.showToast("保存失败", 10);
                                    }
                                }
                            });

                            task.executeTask();
                        }else if (action.equals("取消关注")){
                            showUnfollowConfirm();
                        }
                    }
                }

        ).show(rightButton);

    }

    /**
     * The avatar is loaded only when the submitter is in the cache; otherwise the view keeps what
     * it had. This method can make the right button visible but never hides it, so
     * refreshRightButton has the final say.
     */
    private void refreshHeader() {

        GroupInfoContent.GroupUser userInfo = GroupDataService.getInstance().getUserById(application.getFlow_uid());
        if (userInfo != null) {
            ImageLoader.getInstance().displayDisk(userInfo.getAvatar(), approverAvatar, DefaultBitmaps.getAvatarNull(), imageCache);
        }

        approverTitle.setText(buildTitle());
        approverTime.setText(GroupsHelper.formatDateSmart(application.getFlow_stime())
                + " 流水号:"
                + application.getFlow_no());
        // "1", "2" and "5" each show their own badge. Any other status hides it, including "0"
        // while approval is pending.
        if (application.getFlow_status().equals("1")) {
            stateImage.setVisibility(View.VISIBLE);
            stateImage.setImageResource(R.drawable.pass);
        } else if (application.getFlow_status().equals("2")) {
            stateImage.setVisibility(View.VISIBLE);
            stateImage.setImageResource(R.drawable.reject);
        } else if (application.getFlow_status().equals("5")) {
            stateImage.setVisibility(View.VISIBLE);
            stateImage.setImageResource(R.drawable.recall);
        } else {
            stateImage.setVisibility(View.GONE);
        }

        if ( application.getFlow_uid().equals(currentUser.getId()) ){
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null comment list counts as zero.
     */
    private void refreshCommentCount() {
        int commentCount = 0;
        if (application.getComments() != null)
            commentCount = application.getComments().size();

        feedCountText.setText("" + commentCount);
    }

    /**
     * An empty description hides the row. The attachments are set either way.
     */
    private void refreshDescription() {
        if (application.getDesc().getContent().equals(""))
            detailSettingItem.setVisibility(View.GONE);
        else
            detailSettingItem.setTextContent(application.getDesc().getContent());

        attachmentHelper.setFileItems(application.getDesc().getAttachments());
    }

    private void refreshFollowers(){
        // Null and empty lists both show the plain label with the no-followers text.
        if ( application.getFollower_uids() == null || application.getFollower_uids().isEmpty()){
            followerCountText.setText("关注人");
            followerText.setText("无");
        }
        else{
            followerCountText.setText("关注人" + " (" + application.getFollower_uids().size() + ")");
            followerText.setText(GroupsHelper.getUserNames(application.getFollower_uids()));
        }
    }

    /**
     * Visible for the submitter, for an approved application, or for a follower; hidden in every
     * other case.
     */
    private void refreshRightButton(){
        if ( application.getFlow_uid().equals(currentUser.getId()) || application.getFlow_status()
                .equals("1") || isFollower() ) {
            rightButton.setVisibility(View.VISIBLE);
        }
        else {
            rightButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only type "7" reveals the content here through showContent. Every other type adds a detail
     * fragment instead.
     */
    private void refreshAll() {
        // refreshRightButton runs after refreshHeader, so its visibility rule is the one that
        // sticks.
        refreshDescription();
        refreshHeader();

        approverView.setApprovers(application.getAprs_info(),
                application.getCur_apr_uid(),
                application.getFlow_status());
        if (!flowType.equals("7")) {
            showDetailFragment();
        } else {
            showContent();
        }

        refreshFollowers();
        refreshRightButton();
    }

    /**
     * Each of types "1" to "6" and "8" builds its own fragment and binds the application. Type "8"
     * also receives pageHelper. Any exception, such as one from a fragment or the transaction, is
     * caught and printed, so the activity stays open.
     */
    public void showDetailFragment() {
        try {
            if (flowType.equals("1")) {
                detailFragment = new ApplicationLeaveFragment();
                detailFragment.bindData(this, application, 0);
            } else if (flowType.equals("4")) {
                detailFragment = new ApplicationOutworkFragment();
                detailFragment.bindData(this, application, 0);
            } else if (flowType.equals("6")) {
                detailFragment = new ApplicationProcurementFragment();
                detailFragment.bindData(this, application, 0);
            }  else if (flowType.equals("5")) {
                detailFragment = new ReimbursementDetailFragment();
                detailFragment.bindData(this, application, 0);
            } else if (flowType.equals("3")) {
                detailFragment = new ApplicationDetailTravelFragment();
                detailFragment.bindData(this, application, 0);
            } else if (flowType.equals("2")) {
                detailFragment = new WorkTimeFragment();
                detailFragment.bindData(this, application, 0);
            }  else if (flowType.equals("8")) {
                detailFragment = new ApplicationConfigFragment();
                ((ApplicationConfigFragment) detailFragment).bindDataWithListener(this,application,pageHelper,0);
            }

            FragmentTransaction fm = getSupportFragmentManager()
                    .beginTransaction();
            // replace swaps out any fragment already in application_root, so repeated calls leave
            // a single detail fragment.
            fm.replace(R.id.application_root, detailFragment);
            fm.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean shouldIgnoreEvent(Object event) {
        // Only chat events whose identify id segment equals applicationId are handled here. Every
        // other event falls through to return false.
        if (event instanceof GroupChatContent) {

            GroupChatContent cc = (GroupChatContent) event;
            if (cc != null && applicationId.equals(GroupsHelper.getSegmentFromName(cc.getParams().getIdentify_id()))) {

                // Only flow notices of type comment, picture or voice count as new comments.
                if (cc.getType().equals("flow_notice")) {
                    if (cc.getParams().getMsg_type().equals("flow_comment") || cc.getParams()
                            .getMsg_type()
                            .equals("pic") || cc.getParams().getMsg_type().equals("voice")) {
                        GroupChatContent newEvent = (GroupChatContent) cc.deepClone();
                        if (commentPanel != null) {
                            // With the panel open, the panel decides the return value and keeps
                            // its own comment list.
                            return commentPanel.onCommentReceived(newEvent);
                        }
                        else {
                            // With no panel open, the comment is appended to application's list so
                            // the count and a later panel include it. Events arriving before the
                            // load are dropped.
                            if (application != null) {
                                ArrayList<CustomerCommentsItemContent> commentList = application.getComments();
                                if (commentList == null) {
                                    commentList = new ArrayList<CustomerCommentsItemContent>();
                                    application.setComments(commentList);
                                }
                                // A non-empty msg_data replaces the content before the event is
                                // turned into a comment.
                                if (!newEvent.getParams().getMsg_data().equals(""))
                                    newEvent.setContent(newEvent.getParams().getMsg_data());
                                commentList.add(CommentChatPanel.toCustomerComment(newEvent));
                                refreshCommentCount();
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    // action "1" agrees, "2" rejects
    public void showApproveConfirm(final ApplicationContent.ApproverItem approverItem,
                   final String remark, final String action) {
        // Any action other than "1" or "2" leaves the dialog title empty.
        String hint = "";
        if ( action.equals("1") ){
            hint = "确定同意申请?";
        }
        else if (action.equals("2")){
            hint = "确定驳回申请?";
        }

        DialogHelper.createTitledDialog(this, hint)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The next approver is empty because only a transfer ("3") needs one.
                new SubmitApproveTask(approverItem, action, remark, "").executeOnExecutor(NetTask.executor);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    /**
     * Reverses what LoadDetailTask's onPreExecute hid. refreshAll calls it itself only for type
     * "7".
     */
    public void showContent() {
        loadingView.setVisibility(View.INVISIBLE);
        scrollRoot.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    public class LoadDetailTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled on the background thread and read in onPostExecute, which runs after
         * doInBackground returns.
         */
        ApplicationContent responseJson;

        @Override
        protected Void doInBackground(Void... params) {

            responseJson = GroupApi.getFlowDetail(
                    GroupsBaseActivity.currentUser.getId(),
                    GroupsBaseActivity.currentUser.getToken(), applicationId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A failed check closes the activity, because the rest of the screen needs application
            // to be set.
            if (GroupsHelper.checkResponse(responseJson, ApplicationDetailActivity.this, false)) {
                GroupDataService.getInstance().clearNotice("flow_" + applicationId);
                application = responseJson.getData();
                // flowType must be set before refreshAll, because every refresh branches on it.
                flowType = application.getFlow_type();
                refreshAll();
                refreshCommentCount();
                // An already open panel is pointed at the new data instead of being reopened.
                if (commentPanel != null) {
                    commentPanel.setContentSource(application);
                }
                else if (openCommentsOnLoad) {
                    openCommentsOnLoad = false;
                    openCommentPanel();
                }
            }
            else {
                finish();
            }
        }

        @Override
        protected void onPreExecute() {

            // Only the loading view shows while the request runs.
            loadingView.setVisibility(View.VISIBLE);
            scrollRoot.setVisibility(View.INVISIBLE);
            bottomBar.setVisibility(View.INVISIBLE);
            super.onPreExecute();
        }

    }

    /**
     * Carries one approval action: "1" agree, "2" reject, "3" transfer to nextApr, "5" recall. On
     * success it edits the loaded application locally instead of reloading it.
     */
    public class SubmitApproveTask extends AsyncTask<Void, Void, Void> {
        ApplicationContent.ApproverItem approverItem;
        String action;
        String nextApr;
        String remark;
        BaseContent c;
        ProgressDialog progressDialog;

        SubmitApproveTask(ApplicationContent.ApproverItem approver, String action, String remark, String nextApr) {
            this.approverItem = approver;
            this.action = action;
            this.remark = remark;
            this.nextApr = nextApr;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Sends the approver's apr id, so even a recall needs a non-null item.
            c = GroupApi.submitApproval(
                    currentUser.getId(),
                    currentUser.getToken(),
                    applicationId,
                    action,
                    nextApr,
                    remark,
                    approverItem.getApr_id());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // progressDialog was created in onPreExecute, so it always exists here. It is
            // dismissed before the result is handled.
            progressDialog.cancel();

            if (GroupsHelper.checkResponse(c, ApplicationDetailActivity.this, false)) {

                if ( action.equals("3")){
                    insertNextApprover(approverItem,nextApr,remark);
                }
                else if ( action.equals("2") ){
                    approverItem.setStatus(action);
                    approverItem.setDesc(remark);
                    approverItem.setDtime(GroupsHelper.getCurrentDateTime());

                    application.setFlow_status(action);
                    approverView.setApprovers(application.getAprs_info(),
                            application.getCur_apr_uid(),
                            application.getFlow_status());

                    refreshHeader();
                }
                else if ( action.equals("1") ){
                    approverItem.setStatus(action);
                    approverItem.setDesc(remark);
                    approverItem.setDtime(GroupsHelper.getCurrentDateTime());

                    // If the item is last in the list, the whole application becomes "1".
                    // Otherwise the next item becomes current. For example, with 3 approvers,
                    // agreeing at index 2 approves the flow, while agreeing at index 0 hands over
                    // to index 1.
                    int totalApprovers = application.getAprs_info().size();
                    int index = application.getAprs_info().indexOf(approverItem);

                    if ( index == totalApprovers - 1){
                        application.setFlow_status(action);
                    }
                    else{
                        ApplicationContent.ApproverItem nextApr = application.getAprs_info().get(index+1);
                        application.setCur_apr_uid(nextApr.getUser_id());
                    }

                    approverView.setApprovers(application.getAprs_info(),
                            application.getCur_apr_uid(),
                            application.getFlow_status());
                    refreshHeader();
                }
                else if (action.equals("5")){
                    // A recall sets the status to "5" and also clears the "flow_" notice. The "2"
                    // and "1" branches clear only the raw id.
                    application.setFlow_status(action);
                    approverView.setApprovers(application.getAprs_info(),
                            application.getCur_apr_uid(),
                            application.getFlow_status());
                    refreshHeader();

                    GroupDataService.getInstance().clearNotice("flow_" + applicationId);
                }
                
                // Every successful action clears the raw-id notice and sets result 53. Unlike
                // delete, the activity stays open.
                GroupDataService.getInstance().clearNotice(applicationId);
                GroupsHelper.showToast("操作成功", 10);
                setResult(53);
            } else {
                GroupsHelper.showToast("操作失败", 10);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogUtils.createTitledProgressDialog(ApplicationDetailActivity.this, "提交中...");
            // Not cancellable, so the user can't interact with the screen while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }


    @Override
    public void onCurrentUserChanged(boolean anonymous) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the first chosen user becomes the transfer target, and an empty choice sends
        // nothing.
        if (requestCode == 36
                && resultCode == 52) {

            ArrayList<GroupInfoContent.GroupUser> approvers = data
                    .getParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY");
            if (approvers.isEmpty())
                return;
            new SubmitApproveTask(selectedApprover,
                    "3",
                    pendingRemark,
                    approvers.get(0).getUser_id()).executeOnExecutor(NetTask.executor);
        } else if (resultCode == 53) {

            // Whatever the request code, a result of 53 is passed on as this activity's own
            // result.
            setResult(53);
        } else if (requestCode == 36 && resultCode == 58){
            // Builds the new follower ids from the picker's users before checking whether
            // application is loaded.
            ArrayList<GroupInfoContent.GroupUser> newFollowers = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
            ArrayList<String> followers = new ArrayList<String>();
            for ( GroupInfoContent.GroupUser newFollower : newFollowers ){
                followers.add(newFollower.getUser_id());
            }

            if ( application == null )
                return;

            application.setFollower_uids(followers);
            refreshFollowers();
            refreshRightButton();
        } else if ( commentPanel != null ){
            // Results not handled above go to the comment panel, if one is open.
            commentPanel.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_detail);

        // Missing intent extras give a null id and false, so a caller must supply the application
        // id.
        applicationId = getIntent().getStringExtra(
                "INTENT_APPLICATION_ID_KEY");

        openCommentsOnLoad = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY",false);

        // Bound before initViews and before the load, because the type "8" fragment receives this
        // controller.
        pageHelper = new VoiceMessageController(this);
        pageHelper.bindViews(savedInstanceState,findViewById(R.id.root));

        initViews();
        // Runs on NetTask's shared executor, like every other task in this activity.
        new LoadDetailTask().executeOnExecutor(NetTask.executor);
        // The result stays RESULT_CANCELED until an action succeeds.
        setResult(RESULT_CANCELED);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open comment panel instead of leaving the screen.
        if (commentPanel != null && keyCode == KeyEvent.KEYCODE_BACK) {
            commentPanel.hideChatPanel(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

     @Override
    protected void onPause() {
        super.onPause();
    }

}
