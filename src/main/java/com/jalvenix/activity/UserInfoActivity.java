/*
 * Shows one group user's profile, passed in the intent, and then fills it in from two background
 * requests. One request loads the member's detail (title, id, phone, email) and the other loads
 * the task counts shared with that user. onCreate wires the views in initViews, starts both tasks
 * on NetTask.executor and sets the activity's group id to "p2p_" plus the user id. Each action row
 * is kept in visibleRows by setRowVisible and carries its divider view as its tag. refreshView
 * decides the phone, mail and customer rows, then updateCardBackgrounds styles the rows as one
 * card in list order.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.crm.CrmUserCustomerListActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.EmailSender;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.GroupProjectAndTaskCountContent;
import com.jalvenix.content.MemberInfoContent;
import com.jalvenix.content.MemberInfoContent.MemberDetailInfo;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.ImagePagerDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

/**
 * 用户资料展示页
 * <p/>
 * intent(Parcelable) key: INTENT_USER_INFO_KEY 用户基本数据
 */
public class UserInfoActivity extends GroupsBaseActivity {
    private RelativeLayout infoRoot; // 基本个人信息区域
    private CircleAvatar avatarView; // 头像
    private TextView nameHintText; // 姓名
    private TextView idText; // 用户编号
    private TextView organizationText; // 所在组织
    private TextView positionText; // 职位

    private LinearLayout titleLeftBtn;
    private LinearLayout titleRightBtn;
    private TextView titleText;


    private RelativeLayout sendMsgRoot; // 发送消息
    private RelativeLayout taskRoot; // 任务
    private RelativeLayout customerRoot; // 客户
    private RelativeLayout fileRoot; // 文件
    private RelativeLayout recordRoot; // 工作记录

    private TextView phoneText; // 联系电话

    private RelativeLayout phoneRoot;

    private TextView mailText;

    private RelativeLayout mailRoot;

    /**
     * Divider views; each is stored as the tag of its row in initViews, so updateCardBackgrounds
     * can reach it through getTag() and show or hide it.
     */
    private View taskLine;
    private View customerLine;
    private View fileLine;
    private View recordLine;
    private View sendMsgLine;
    private View phoneLine;
    private View mailLine;

    /**
     * Never null once initViews runs, because onCreate finishes early without it and
     * onActivityResult only replaces it with a non-null value.
     */
    private GroupUser groupUser; // 用户（从 intent 传入）

    /**
     * Stays null until MemberDetailTask succeeds or request 39 returns a detail, so the info-area
     * click can pass null to the settings screen.
     */
    private MemberDetailInfo memberDetail = null; // 用户详细信息（从服务器获取）

    /**
     * Counts are kept as the strings the server or the task list returns; they stay null until one
     * of those arrives and are handed on unparsed to openGroupTaskList.
     */
    private String taskCount = null;
    private String expireCount = null;
    private String completeCount = null;
    private TextView taskCountText;
    private TextView customerCountText;

    /**
     * Rows in the order they were made visible, which is the top-to-bottom order the card styling
     * uses; a row hidden and shown again is appended at the end.
     */
    private ArrayList<View> visibleRows = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_info);
        // Without the user extra there is nothing to show, so the activity closes before any view
        // or task touches groupUser.
        groupUser = getIntent().getParcelableExtra("INTENT_USER_INFO_KEY");
        if (groupUser == null) {
            finish();
            return;
        }

        initViews();
        // Both requests run on the shared executor and may finish in either order; each one
        // updates only its own views and fields.
        new MemberDetailTask().executeOnExecutor(NetTask.executor);
        new TaskCountTask().executeOnExecutor(NetTask.executor);
        // The same "p2p_" id is used below for the task list and the file list of this user.
        this.setGroupId("p2p_" + groupUser.getUser_id());
    }

    public void initViews() {
        this.taskLine = findViewById(R.id.user_task_root_line);
        this.customerLine = findViewById(R.id.user_customer_root_line);
        this.fileLine = findViewById(R.id.user_file_root_line);
        this.recordLine = findViewById(R.id.user_record_root_line);
        this.sendMsgLine = findViewById(R.id.user_send_msg_root_line);
        this.phoneLine = findViewById(R.id.user_phone_root_line);
        this.mailLine = findViewById(R.id.user_mail_root_line);

        this.infoRoot = (RelativeLayout) findViewById(R.id.user_info_view);

        final ImageView rigth_info = (ImageView) findViewById(R.id.rigth_info_btn);

        titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        // The right title-bar button is never used on this page.
        titleRightBtn.setVisibility(View.GONE);

        //是否只可以查看不可编辑
        if (groupUser.getUser_id().equals("52396ae0f5b787a72000000c")) {
            // For this one fixed user id the arrow is hidden and no click handler is attached, so
            // the info area does nothing when tapped.
            rigth_info.setVisibility(View.GONE);
        } else {
            // The settings screen gets memberDetail as it is now, so a tap before MemberDetailTask
            // finishes sends null.
            infoRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openUserDetailSettings(UserInfoActivity.this, groupUser, memberDetail, false);
                }
            });

        }

        titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText(groupUser.getNickname());

        nameHintText = (TextView) findViewById(R.id.user_name_hint);
        nameHintText.setText(groupUser.getNickname());

        positionText = (TextView) findViewById(R.id.user_position);
        organizationText = (TextView) findViewById(R.id.user_organization);

        idText = (TextView) findViewById(R.id.user_id);

        avatarView = (CircleAvatar) findViewById(R.id.user_avatar);

        // Loads the avatar through the disk cache and shows the default bitmap meanwhile;
        // refreshView loads it again in case groupUser changed.
        ImageLoader.getInstance().displayDisk(groupUser.getAvatar(),
                avatarView, DefaultBitmaps.getAvatarNull(), imageCache);

        sendMsgRoot = (RelativeLayout) findViewById(R.id.user_send_msg_root);
        // Each row's tag is its divider; updateCardBackgrounds casts the tag to View, so every row
        // passed to setRowVisible needs one.
        sendMsgRoot.setTag(sendMsgLine);

        sendMsgRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the one-to-one chat with this user; no file is attached, so the trailing
                // arguments are null and an empty string.
                ActivityLauncher.shareFileToP2pChat(UserInfoActivity.this, groupUser.getUser_id(),
                        groupUser.getNickname(), groupUser.getAvatar(), null, "");
            }
        });

        taskRoot = (RelativeLayout) findViewById(R.id.user_task_root);
        taskRoot.setTag(taskLine);

        taskRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes whatever counts are known at click time, which are null if TaskCountTask
                // has not finished and no result from request 46 has arrived.
                ActivityLauncher.openGroupTaskList(UserInfoActivity.this, "p2p_" + groupUser.getUser_id(),
                        taskCount, completeCount);
            }
        });

        taskCountText = (TextView) findViewById(R.id.setting_groups_task_num);

        fileRoot = (RelativeLayout) findViewById(R.id.user_file_root);
        fileRoot.setTag(fileLine);

        fileRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityLauncher.openGroupFilePicListById(UserInfoActivity.this, "p2p_" + groupUser.getUser_id());
            }
        });

        recordRoot = (RelativeLayout) findViewById(R.id.user_record_root);
        recordRoot.setTag(recordLine);

        recordRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityLauncher.openCrmWorkRecordList(UserInfoActivity.this, 1,
                        groupUser.getUser_id());
            }
        });

        customerRoot = (RelativeLayout) findViewById(R.id.user_customer_root);
        customerRoot.setTag(customerLine);

        customerRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityLauncher.openCrmUserCustomerList(UserInfoActivity.this, groupUser.getUser_id(), CrmUserCustomerListActivity.CUSTOMER_OPERATE_TYPE_3);
            }
        });

        phoneText = (TextView) findViewById(R.id.user_phone_text);
        phoneRoot = (RelativeLayout) findViewById(R.id.user_phone_root);
        phoneRoot.setTag(phoneLine);
        // setRowVisible below makes this row visible again; refreshView hides it once the detail
        // shows an empty phone number.
        phoneRoot.setVisibility(View.GONE);

        mailText = (TextView) findViewById(R.id.user_mail_text);
        mailRoot = (RelativeLayout) findViewById(R.id.user_mail_root);
        mailRoot.setTag(mailLine);
        // Same as the phone row: made visible below and hidden by refreshView when the email is
        // empty.
        mailRoot.setVisibility(View.GONE);

        customerCountText = (TextView) findViewById(R.id.setting_groups_customer_num);

        // Registering the rows in this order fixes the card order: task, customer, file, record,
        // send message, phone, mail. Backgrounds are not applied until refreshView calls
        // updateCardBackgrounds.
        setRowVisible(taskRoot, true);
        setRowVisible(customerRoot, true);
        setRowVisible(fileRoot, true);
        setRowVisible(recordRoot, true);
        setRowVisible(sendMsgRoot, true);
        setRowVisible(phoneRoot, true);
        setRowVisible(mailRoot, true);

        if (currentUser.getId().equals(groupUser.getUser_id())) {
            // 是自己，没有发送消息的功能。
            sendMsgRoot.setVisibility(View.GONE);
            setRowVisible(sendMsgRoot, false);

            // Sharing files with oneself is also hidden; both rows leave visibleRows so the card
            // ends are computed without them.
            fileRoot.setVisibility(View.GONE);
            setRowVisible(fileRoot, false);
        }
    }

    @Override
    public void onCurrentUserChanged(boolean success) {
        // Any change to the logged-in user recomputes every row that depends on the current user
        // or the member detail.
        refreshView();
    }

    @Override
    public boolean shouldIgnoreEvent(Object event) {
        // Group membership is checked on every event check, before the base class decides whether
        // to ignore the event.
        checkGroupMembership();
        return super.shouldIgnoreEvent(event);
    }

    /**
     * Joins the names of every group the user belongs to inside the company group, with commas and
     * no spaces; for example "Sales" and "Ops" give "Sales,Ops". With no company group or no
     * groups, the view keeps its previous text.
     */
    public static void showBelongGroups(TextView orgView, GroupUser user) {
        GroupInfo companyGroup = GroupDataService.getInstance().getCompanyGroupInfo();
        if (null != companyGroup) {
            ArrayList<GroupInfo> belongGroups = companyGroup.getBelongGroups(user.getUser_id());
            if (null != belongGroups && !belongGroups.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < belongGroups.size(); i++) {
                    sb.append(belongGroups.get(i).getGroup_name());
                    if (i != belongGroups.size() - 1) {
                        sb.append(",");
                    }
                }
                orgView.setText(sb.toString());
            }
        }
    }

    /**
     * Keeps visibility and visibleRows in step: showing adds the row once, never twice, and hiding
     * removes it, so list order reflects the order rows were shown.
     */
    private void setRowVisible(View row, boolean visible) {
        if (visible) {
            row.setVisibility(View.VISIBLE);
            if (!this.visibleRows.contains(row)) {
                this.visibleRows.add(row);
            }
        } else {
            row.setVisibility(View.GONE);
            if (this.visibleRows.contains(row)) {
                this.visibleRows.remove(row);
            }
        }
    }

    /**
     * Only reachable from the phone row, whose handler refreshView sets only when memberDetail has
     * a non-empty phone number, so memberDetail is non-null here.
     */
    private void showContactDialog() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("拨打电话");
        list.add("发送短信");
        list.add("复制");
        list.add("取消");

        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
        AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // Items are matched by their label text; the cancel item matches nothing and only
                // dismisses the dialog.
                CharSequence text = items[item];
                if (text.equals("拨打电话")) {
                    // ACTION_CALL dials at once rather than opening the dialer, which needs the
                    // call-phone permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                            + memberDetail.getPhoneno()));
                    startActivity(intent);
                } else if (text.equals("发送短信")) {
                    Uri uri = Uri.parse("smsto:" + memberDetail.getPhoneno());
                    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                    // Opens the messaging app addressed to the number with an empty body.
                    it.putExtra("sms_body", "");
                    startActivity(it);
                } else if (text.equals("复制")) {
                    // Copies the number as shown in phoneText, which refreshView set from the same
                    // memberDetail.
                    GroupsHelper
                            .copyToClipboard(GroupsBaseActivity.topActivity, phoneText.getText()
                                    .toString(), "号码复制成功");
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void sendEmail() {
        // Only reachable from the mail row, whose handler is set only when memberDetail has a
        // non-empty email.
        EmailSender sender = new EmailSender(this, memberDetail.getNickname(), memberDetail.getEmail());
        sender.startSend();
    }

    private void refreshView() {
        // Phone and mail rows depend on the fetched detail; until it arrives they keep the state
        // set in initViews.
        if (memberDetail != null) {
            positionText.setText(memberDetail.getTitle());
            idText.setText(memberDetail.getTuishiben_id());
            // An empty phone number hides the row; otherwise the number is shown and tapping opens
            // the contact dialog.
            if (!memberDetail.getPhoneno().equals("")) {
                phoneText.setText(memberDetail.getPhoneno());
                setRowVisible(phoneRoot, true);

                phoneRoot.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showContactDialog();
                    }
                });
            } else {
                phoneRoot.setVisibility(View.GONE);
                setRowVisible(phoneRoot, false);
            }

            if (!memberDetail.getEmail().equals("")) {
                mailText.setText(memberDetail.getEmail());
                setRowVisible(mailRoot, true);

                mailRoot.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendEmail();
                    }
                });
            } else {
                mailRoot.setVisibility(View.GONE);
                setRowVisible(mailRoot, false);
            }

        }

        // Name and avatar come from groupUser, not memberDetail, so a nickname changed on the
        // server updates only the cache until a new groupUser arrives.
        nameHintText.setText(groupUser.getNickname());
        titleText.setText(groupUser.getNickname());

        ImageLoader.getInstance().displayDisk(groupUser.getAvatar(),
                avatarView, DefaultBitmaps.getAvatarNull(), imageCache);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePagerDialog photoPager = new ImagePagerDialog(GroupsBaseActivity.topActivity);
                ArrayList<String> urls = new ArrayList<String>();
                // The pager gets a single URL, the avatar with GroupsHelper's normal suffix, and
                // opens at index 0.
                urls.add(GroupsHelper.appendNormalSuffix(groupUser.getAvatar()));
                photoPager.showImages(urls, 0);
            }
        });

        showBelongGroups(organizationText, groupUser);

        // The customer row is hidden first and shown again only when the current user is in some
        // group and is either viewing themselves or viewing a user who is also in some group.
        customerRoot.setVisibility(View.GONE);
        setRowVisible(customerRoot, false);
        customerCountText.setText("");
        if (GroupDataService.getInstance().hasUserInAnyGroup(currentUser.getId())) {
            if (currentUser.getId().equals(groupUser.getUser_id())) {
                setRowVisible(customerRoot, true);
                // The number in brackets is how many groups the viewed user belongs to; for
                // example 3 groups give "(3)".
                customerCountText.setText("(" + GroupDataService.getInstance().getUserBelongGroups(groupUser.getUser_id()).size() + ")");
            } else if (GroupDataService.getInstance().hasUserInAnyGroup(groupUser.getUser_id())) {
                setRowVisible(customerRoot, true);
                customerCountText.setText("(" + GroupDataService.getInstance().getUserBelongGroups(groupUser.getUser_id()).size() + ")");
            }
        }

        // Runs last so the card backgrounds match the final visibility of every row.
        this.updateCardBackgrounds();
    }

    public class MemberDetailTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        private MemberInfoContent detail;

        @Override
        protected Void doInBackground(Void... params) {
            // With no logged-in user or an empty id no request is sent and detail stays null. The
            // request uses the current user's id, token and company id plus the viewed user's id.
            if (currentUser != null && !"".equals(currentUser.getId())) {
                detail = GroupApi.getCompanyUserInfo(currentUser.getId(),
                        currentUser.getToken(), currentUser.getCom_info()
                                .getId(), groupUser.getUser_id());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // No context is passed to checkResponse here, and a failed check leaves the page as it
            // was.
            if (!GroupsHelper.checkResponse(detail, null, false)) {
                return;
            }

            if (detail.getData() != null) {
                // memberDetail is set before refreshView, since refreshView reads it for the
                // phone, mail and id rows.
                memberDetail = detail.getData();
                refreshView();

                // If the server's avatar or nickname differs from the one passed in, the copy
                // cached by GroupDataService is updated for that user id.
                if (!memberDetail.getAvatar().equals(groupUser.getAvatar())) {
                    GroupDataService.getInstance().updateCachedAvatar(memberDetail.getUser_id(), memberDetail.getAvatar());
                }
                if (!memberDetail.getNickname().equals(groupUser.getNickname())) {
                    GroupDataService.getInstance().updateCachedNickname(memberDetail.getUser_id(), memberDetail.getNickname());
                }
                idText.setText(memberDetail.getTuishiben_id());
            }
        }
    }

    public class TaskCountTask extends AsyncTask<Void, Void, Void> {
        GroupProjectAndTaskCountContent countData = null;

        @Override
        protected Void doInBackground(Void... params) {
            countData = GroupApi.getTaskCountByP2PUid(currentUser.getId(),
                    currentUser.getToken(), groupUser.getUser_id());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Unlike the detail task, this check gets the activity as context.
            if (!GroupsHelper.checkResponse(countData, UserInfoActivity.this, false)) {
                return;
            }
            if (countData.getData() == null) {
                return;
            }
            taskCount = countData.getData().getTask_count();
            completeCount = countData.getData().getComplete_count();
            expireCount = countData.getData().getExpire_count();
            taskCountText.setText("(" + taskCount + ")");

            // Counts that are missing or not numbers count as 0.
            int total = GroupsHelper.parseIntOr(taskCount, 0);
            int expire = GroupsHelper.parseIntOr(expireCount, 0);

            // Example: task_count "5" and expire_count "2" give notExpire 3 and the label "(2+3)",
            // with 2 in red and the rest in grey.
            int notExpire = total - expire;

            // With no expired tasks the plain "(total)" label set above stays.
            if (expire == 0) {
                taskCountText.setText("(" + taskCount + ")");
            } else {
                Spanned text;
                if (notExpire > 0) {
                    text = Html.fromHtml("<font color=#555555>(</font><font color=#EA6363>"
                            + expire
                            + "</font><font color=#555555>+"
                            + notExpire + ")</font>");
                } else {
                    // Every task expired, for example "2" of "2": only "(2)" is shown, with the
                    // number in red.
                    text = Html.fromHtml("<font color=#555555>(</font><font color=#EA6363>"
                            + expire
                            + "</font><font color=#555555>)</font>");
                }

                taskCountText.setText(text);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 39 returns an updated detail and user; each one replaces the field only when
        // present, and the views change on the next refreshView.
        if (requestCode == 39 && resultCode == Activity.RESULT_OK) {
            MemberDetailInfo detailInfo = data.getParcelableExtra("INTENT_USER_DETAIL_INFO_KEY");
            // This local has the same name as the field and hides it, so the field is set through
            // this.groupUser.
            GroupUser groupUser = data.getParcelableExtra("INTENT_USER_INFO_KEY");

            if (null != detailInfo) {
                this.memberDetail = detailInfo;
            }
            if (null != groupUser) {
                this.groupUser = groupUser;
            }
        } else if (requestCode == 46
                && resultCode == Activity.RESULT_OK && null != data) {
            // Request 46 returns new totals; the label is reset to plain "(n)" without the expired
            // split, and expireCount keeps its old value.
            taskCount = data.getStringExtra("INTENT_JOB_COUNT_KEY");
            completeCount = data.getStringExtra("INTENT_JOB_COMPLETE_KEY");
            taskCountText.setText("(" + taskCount + ")");
        }
    }

    // 按可见行的数量设置卡片的首、中、尾背景及分隔线
    private void updateCardBackgrounds() {
        if (this.visibleRows != null) {
            // A single row gets the full card background and its divider is hidden. With more
            // rows, the first is the top, the last is the bottom with its divider hidden, and
            // those between are middles. With no rows nothing changes.
            if (this.visibleRows.size() == 1) {
                this.visibleRows.get(0).setBackgroundResource(R.drawable.listselect_common_effect_card);
                // Padding is reset to 0 after each background change so that padding from the
                // drawable does not shift the row's content.
                this.visibleRows.get(0).setPadding(0, 0, 0, 0);
                ((View) this.visibleRows.get(0).getTag()).setVisibility(View.INVISIBLE);
            } else if (this.visibleRows.size() > 1) {
                this.visibleRows.get(0).setBackgroundResource(R.drawable.listselect_common_effect_card_top);
                this.visibleRows.get(0).setPadding(0, 0, 0, 0);
                ((View) this.visibleRows.get(0).getTag()).setVisibility(View.VISIBLE);

                // Example with five rows: index 0 is top, 1 to 3 are middle, 4 is bottom.
                // INVISIBLE keeps the divider's space, unlike GONE.
                this.visibleRows.get(this.visibleRows.size() - 1).setBackgroundResource(R.drawable.listselect_common_effect_card_bottom);
                this.visibleRows.get(this.visibleRows.size() - 1).setPadding(0, 0, 0, 0);
                ((View) this.visibleRows.get(this.visibleRows.size() - 1).getTag()).setVisibility(View.INVISIBLE);
                for (int i = 1; i < this.visibleRows.size() - 1; i++) {
                    this.visibleRows.get(i).setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
                    this.visibleRows.get(i).setPadding(0, 0, 0, 0);
                    ((View) this.visibleRows.get(i).getTag()).setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
