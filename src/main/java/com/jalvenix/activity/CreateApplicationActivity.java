/*
 * Hosts the form for creating one approval application, choosing the form fragment from a type
 * code passed in the launching intent ("1" to "8", where "8" is a configurable template). onCreate
 * reads the intent extras, then runs initViews, setupFragment and bindData in that order, because
 * the later steps write into views that initViews looks up. The fragment builds the form and calls
 * back into submitWithUpload, which uploads any attachments first and then hands everything to
 * DescribePublisher. Approvers live in the AddApproverView and follower ids in followerUids, and
 * fragments read both through the public getters. Picker results come back through
 * onActivityResult; codes the activity does not handle itself are forwarded to the fragment.
 */
package com.jalvenix.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.jalvenix.activity.fragment.ApplicationConfigFragment;
import com.jalvenix.activity.fragment.CreateApplicationCustomFragment;
import com.jalvenix.activity.fragment.CreateApplicationOutworkFragment;
import com.jalvenix.activity.fragment.CreateApplicationWorkFragment;
import com.jalvenix.activity.fragment.CreateLeaveApplicationFragment;
import com.jalvenix.activity.fragment.CreateProcurementFragment;
import com.jalvenix.activity.fragment.CreateTravelApplicationFragment;
import com.jalvenix.activity.fragment.DataFragment;
import com.jalvenix.activity.fragment.ReimbursementFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DescribePublisher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.GroupLauncher;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.ApplicationContent.ApplicationWrapper;
import com.jalvenix.content.ApplicationContent.ApproverItem;
import com.jalvenix.content.ApplicationContent.ItemData;
import com.jalvenix.content.ApplicationContent.ItemsData;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.SettingApplicationListContent.ApproverItemContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.AddApproverView;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.FileUploadManager;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CreateApplicationActivity extends GroupsBaseActivity {
    /**
     * Holds the ordered approver chain; getApproverIdList reads from it and onActivityResult adds
     * to or replaces entries in it.
     */
    private AddApproverView approverView;
    private TextView tipHint;

    private LinearLayout titleBarLeftButton;
    private LinearLayout titleBarRightButton;
    private TextView titleBarLeftText;
    private TextView titleBarRightText;
    private KeyboardLayout keyboardLayout;
    private TextView askManagerText;
    /**
     * The current form fragment, created by setupFragment; canLeave casts it to the concrete class
     * matching applicationType, so the two must stay in step.
     */
    private DataFragment fragment;
    private ScrollView scrollView;
    /**
     * Replaced in onCreate by the intent extra; the string codes here are matched by equals in
     * canLeave, setupFragment and onCreate.
     */
    private String applicationType = "1";
    /**
     * Existing application data used to prefill the form; it stays null when the intent carries
     * none, and bindData then falls back to the default approvers for the type.
     */
    private ApplicationWrapper applicationWrapper = null;
    private String templateId = "";
    private String templateName = "";
    ArrayList<ShenpiCustomItemContent> customItems = new ArrayList<>();
    private RelativeLayout followerRoot;
    private TextView followerText;
    /**
     * Initialised by bindData and then reused by reference, so the clear-and-refill in
     * onActivityResult also changes the list that getFollowerUids handed out.
     */
    private ArrayList<String> followerUids;
    /**
     * Created in onCreate before setupFragment, because the type "8" fragment receives it in its
     * init call.
     */
    private VoiceMessageController layoutHelper;

    /**
     * Turns configured approver entries into users for the approver view. An entry with a
     * non-empty user id is looked up and dropped if the lookup returns null. An entry with an
     * empty id but a non-empty hint becomes a placeholder user carrying only the hint as nickname.
     * Example: entries [id "u1" found, id "" hint "Dept head", id "u9" not found] yield two users,
     * so the view is marked as preset with a count of 2.
     */
    private void showApprovers(ArrayList<ApproverItemContent> approvers) {
        if (approvers == null) return;
        ArrayList<GroupUser> users = new ArrayList<>();
        for (int i = 0; i < approvers.size(); i++) {
            if(!approvers.get(i).getUser_id().equals("")){
                Log.v("getUser_id", approvers.get(i).getUser_id());
                GroupUser groupUser = GroupDataService.getInstance().getUserById(approvers.get(i).getUser_id());
                if(groupUser != null) users.add(groupUser);
            }else if(!approvers.get(i).getHint().equals("")){
                GroupUser user = new GroupUser();
                user.setNickname(approvers.get(i).getHint());
                users.add(user);
            }
        }

        // The view is switched into preset mode only when at least one user resolved; otherwise it
        // keeps its default empty state.
        if (!users.isEmpty()) {
            approverView.setSettedNum(users.size());
            approverView.setSetted(true);
            approverView.showAddAboveButton();

            for (GroupUser user : users) {
                approverView.appendApprover(user);
            }
        }
    }

    public interface TypeSelectListener {
        void onSelected(String id);

        void onDismiss();
    }

    @Override
    public void onCurrentUserChanged(boolean hasAuth) {
    }

    /**
     * Resolves follower ids to users for the picker, silently skipping ids the data service cannot
     * find; a null list gives an empty result.
     */
    private ArrayList<GroupUser> buildUserList(ArrayList<String> uids) {
        ArrayList<GroupUser> users = new ArrayList<>();
        if (uids != null) {
            for (String uid : uids) {
                GroupUser user = GroupDataService.getInstance().getUserById(uid);
                if (user != null) {
                    users.add(user);
                }
            }
        }
        return users;
    }

    /**
     * Despite its name, leave becomes true when the current form has content, and in that case a
     * discard confirmation is shown and the method returns false so the caller does not close yet.
     * The dialog's confirm button then calls finish itself. Returns true, letting the caller
     * finish at once, when the form is empty or the type code matches none of the eight branches.
     */
    private boolean canLeave() {
        boolean leave = true;
        if (applicationType.equals("1")) {
            if (!((CreateLeaveApplicationFragment) fragment).hasInput()) {
                leave = false;
            }
        } else if (applicationType.equals("4")) {
            if (!((CreateApplicationOutworkFragment) fragment).hasUnsavedContent()) {
                leave = false;
            }
        } else if (applicationType.equals("6")) {
            if (!((CreateProcurementFragment) fragment).hasContent()) {
                leave = false;
            }
        } else if (applicationType.equals("5")) {
            if (!((ReimbursementFragment) fragment).hasUnsavedData()) {
                leave = false;
            }
        } else if (applicationType.equals("3")) {
            if (!((CreateTravelApplicationFragment) fragment).hasUnsavedInput()) {
                leave = false;
            }
        } else if (applicationType.equals("2")) {
            if (!((CreateApplicationWorkFragment) fragment).hasContent()) {
                leave = false;
            }
        } else if (applicationType.equals("7")) {
            if (!((CreateApplicationCustomFragment) fragment).hasContent()) {
                leave = false;
            }
        } else if (applicationType.equals("8")) {
            if (!((ApplicationConfigFragment) fragment).hasAnyValue()) {
                leave = false;
            }
        } else {
            leave = false;
        }

        // Shown dialog is asynchronous: returning false here only defers closing to the dialog
        // buttons, where cancel does nothing.
        if (leave) {
            DialogHelper.createTitledDialog(this, "确定放弃已编辑的内容?").setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).create().show();

            return false;
        }

        return true;
    }

    private void initViews() {
        approverView = (AddApproverView) findViewById(R.id.setting_add_approver);
        // All three picker entry points pass the current approver chain as Parcelables with
        // request code 13; the string argument is empty when adding and holds the tapped position
        // when editing.
        approverView.setApproverListener(new AddApproverView.ApproverListener() {
            @Override
            public void onAddAboveApprover() {
                ArrayList<GroupUser> list = approverView.getApproverList();
                ArrayList<Parcelable> parcels = new ArrayList<>(list.size());
                for (int i = 0; i < list.size(); i++) {
                    parcels.add(list.get(i));
                }
                ActivityLauncher.chooseOrganizationForGroup(CreateApplicationActivity.this, 13, "", parcels);
            }

            @Override
            public void onApproverClick(GroupUser user) {
                ArrayList<GroupUser> list = approverView.getApproverList();
                ArrayList<Parcelable> parcels = new ArrayList<>(list.size());
                int index = 0;
                for (int i = 0; i < list.size(); i++) {
                    parcels.add(list.get(i));
                    // Matches by reference, not equals; if the tapped user is not found, index
                    // stays 0. Example: tapping the third entry sends "2".
                    if (user == list.get(i)) {
                        index = i;
                    }
                }
                ActivityLauncher.chooseOrganizationForGroup(CreateApplicationActivity.this, 13, "" + index, parcels);
            }

            @Override
            public void onAddApprover() {
                ArrayList<GroupUser> list = approverView.getApproverList();
                ArrayList<Parcelable> parcels = new ArrayList<>(list.size());
                for (int i = 0; i < list.size(); i++) {
                    parcels.add(list.get(i));
                }
                ActivityLauncher.chooseOrganizationForGroup(CreateApplicationActivity.this, 13, "", parcels);
            }

            @Override
            public void onApproverRemoved() {
                refreshScroll();
            }
        });
        tipHint = (TextView) findViewById(R.id.tip_hint);

        titleBarLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // canLeave returns true only when nothing needs confirming; otherwise it has
                // already shown the discard dialog.
                if (canLeave()) {
                    finish();
                }
            }
        });

        titleBarRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);

        titleBarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);

        titleBarRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleBarRightText.setText("确定");

        keyboardLayout = (KeyboardLayout) findViewById(R.id.create_job_root);

        askManagerText = (TextView) findViewById(R.id.setting_ask_manager);
        askManagerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a chat with the company managers plus the current user. The current
                // user's id is removed once and appended at the end, so a size above 1 means at
                // least one other id remains. Example: managers [a, me] become [a, me] and a chat
                // opens; managers [me] become [me] and nothing happens.
                ArrayList<String> uids = new ArrayList<String>();
                if (currentUser.getCom_info().getManagers() != null) {
                    uids.addAll(currentUser.getCom_info().getManagers());
                }
                uids.remove(currentUser.getId());
                uids.add(currentUser.getId());
                if (uids.size() > 1) {
                    ArrayList<GroupUser> recipientArray = new ArrayList<>();
                    for (String id : uids) {
                        GroupUser u = GroupDataService.getInstance().getUserById(id);
                        if (u != null) {
                            recipientArray.add(u);
                        }
                    }

                    // Checked again after lookup because ids that do not resolve to users are
                    // dropped, which can leave only the current user.
                    if (recipientArray.size() > 1) {
                        GroupLauncher.openChatWith(CreateApplicationActivity.this, recipientArray);
                    }
                }
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scroll);

        followerRoot = (RelativeLayout) findViewById(R.id.application_follower_root);
        followerRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the user picker with request code 28, preselecting the current followers.
                ActivityLauncher.selectGroupUsersWithComponent(CreateApplicationActivity.this, 28, "", buildUserList(followerUids));
            }
        });
        followerText = (TextView) findViewById(R.id.application_follower);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Approver picker result: only the first entry of each list is used. With no old list the
        // new user is appended; otherwise the old user is swapped for the new one, unless the new
        // user's approver hint status is "1", in which case nothing changes.
        if (requestCode == 36 && resultCode == 52) {
            ArrayList<GroupUser> new_list = data.getParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY");
            ArrayList<GroupUser> old_list = data.getParcelableArrayListExtra("INTENT_APPROVER_OLD_LIST_KEY");
            if (new_list != null && !new_list.isEmpty()) {
                if (old_list == null || old_list.isEmpty()) {
                    if (!new_list.isEmpty()) {
                        approverView.addApprover(new_list.get(0));
                    }
                } else {
                    if (!old_list.isEmpty()) {
                        if(new_list.get(0).getApproverHintStatus().equals("1"))return;
                        approverView.replaceApprover(old_list.get(0), new_list.get(0));
                    }
                }
            }
        } else if (requestCode == 36 && resultCode == 58) {
            // Follower picker result replaces the whole follower list in place with the returned
            // users' ids and refreshes the displayed names; followerUids must already exist, which
            // bindData guarantees.
            ArrayList<GroupUser> users = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
            followerUids.clear();
            for (GroupUser user : users) {
                followerUids.add(user.getUser_id());
            }
            followerText.setText(GroupsHelper.getUserNames(followerUids));
        } else {
            // Any other result belongs to the fragment, for example its own attachment or field
            // pickers.
            if(fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    /**
     * Fills followers and approvers from the prefill data. Approvers come from aprs_info when
     * present, else from custom_shen_pi_ren, else from the default approvers the data service
     * holds for this type.
     */
    public void bindData() {
        if (applicationWrapper != null && applicationWrapper.getFollower_uids() != null) {
            followerUids = applicationWrapper.getFollower_uids();
        } else {
            followerUids = new ArrayList<>();
        }
        followerText.setText(GroupsHelper.getUserNames(followerUids));

        if (applicationWrapper != null && applicationWrapper.getAprs_info() != null) {
            // Only the first approver of each strictly higher level is added; entries whose level
            // is not above the highest seen are skipped. Example: levels "1","1","2" add the first
            // and third users. A level that fails to parse counts as 0 and is never added. The
            // level advances even when the user lookup fails.
            int level = 0;
            for (ApproverItem approverItem : applicationWrapper.getAprs_info()) {
                int thisLevel = GroupsHelper.parseIntOr(approverItem.getLevel(), 0);
                if (thisLevel > level) {
                    GroupUser user = GroupDataService.getInstance().getUserById(approverItem.getUser_id());
                    if (user != null) {
                        approverView.addApprover(user);
                    }
                    level = thisLevel;
                }
            }
        } else if (applicationWrapper != null && applicationWrapper.getCustom_shen_pi_ren() != null) {
            ArrayList<ApproverItemContent> arrayList = applicationWrapper.getCustom_shen_pi_ren();
            showApprovers(arrayList);
        } else {
            showApprovers(GroupDataService.getInstance().getApplicationApprovers(applicationType));
        }
    }

    /**
     * Creates the fragment for the type code, sets the title text, and binds the prefill data
     * before the fragment is attached. Type "8" uses the template name as title and gets the voice
     * helper and scroll view through init instead of bindData.
     */
    public void setupFragment() {
        if (applicationType.equals("1")) {
            titleBarLeftText.setText("请假");

            fragment = new CreateLeaveApplicationFragment();
            ((CreateLeaveApplicationFragment) fragment).bindData(CreateApplicationActivity.this, applicationWrapper, 0);
        } else if (applicationType.equals("4")) {
            titleBarLeftText.setText("外勤");

            fragment = new CreateApplicationOutworkFragment();
            ((CreateApplicationOutworkFragment) fragment).bindData(CreateApplicationActivity.this, applicationWrapper, 0);
        } else if (applicationType.equals("6")) {
            titleBarLeftText.setText("采购");

            fragment = new CreateProcurementFragment();
            ((CreateProcurementFragment) fragment).bindData(CreateApplicationActivity.this, applicationWrapper, 0);
        } else if (applicationType.equals("5")) {
            titleBarLeftText.setText("报销");

            fragment = new ReimbursementFragment();
            ((ReimbursementFragment) fragment).bindData(CreateApplicationActivity.this, applicationWrapper, 0);
        } else if (applicationType.equals("3")) {
            titleBarLeftText.setText("出差");

            fragment = new CreateTravelApplicationFragment();
            ((CreateTravelApplicationFragment) fragment).bindData(CreateApplicationActivity.this, applicationWrapper, 0);
        } else if (applicationType.equals("2")) {
            titleBarLeftText.setText("加班");

            fragment = new CreateApplicationWorkFragment();
            ((CreateApplicationWorkFragment) fragment).bindData(CreateApplicationActivity.this, applicationWrapper, 0);
        } else if (applicationType.equals("7")) {
            titleBarLeftText.setText("自定义");

            fragment = new CreateApplicationCustomFragment();
            ((CreateApplicationCustomFragment) fragment).bindData(CreateApplicationActivity.this, applicationWrapper, 0);
        } else if (applicationType.equals("8")) {
            titleBarLeftText.setText(templateName);

            fragment = new ApplicationConfigFragment();
            ((ApplicationConfigFragment) fragment).init(CreateApplicationActivity.this, applicationWrapper,layoutHelper, scrollView,0);
        }

        // An unrecognised code leaves fragment null, so nothing is attached and the title text is
        // left unchanged.
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.application_root, fragment);
            fragmentTransaction.commit();
        }
    }

    public void refreshScroll(){
        // postInvalidate schedules a redraw and can be called from any thread.
        scrollView.postInvalidate();
    }

    /**
     * 设置标题栏右边按钮点击事件
     *
     * @param listener 监听器
     */
    public void setRightButtonListener(View.OnClickListener listener) {
        titleBarRightButton.setOnClickListener(listener);
    }

    /**
     * 设置键盘监听器
     *
     * @param listener 监听器
     */
    public void setKeyboardStateListener(KeyboardLayout.OnKeyboardStateListener listener) {
        keyboardLayout.setOnkbdStateListener(listener);
    }

    /**
     * Shows a single-choice dialog and reports the chosen label string, not its index, to the
     * listener; the dismiss listener is attached after show and still fires when the dialog
     * closes.
     */
    public void showTypeDialog(final String[] array, final TypeSelectListener listener) {
        Dialog dialog = DialogHelper.createTitledDialog(this, "请选择类型").setItems(array,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onSelected(array[which]);
                        }
                    }
                }).create();
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_application);

        // Both intent extras and the template fields arrive here; templateId and templateName are
        // only read back through the getters and the type "8" title.
        applicationType = getIntent().getStringExtra("INTENT_APPLICATION_TYPE_KEY");
        applicationWrapper = (ApplicationWrapper) getIntent().getSerializableExtra("INTENT_APPLICATION_DATA_KEY");
        templateId = getIntent().getStringExtra("INTENT_APPLICATION_TEMPLATE_ID_KEY");
        templateName = getIntent().getStringExtra("INTENT_APPLICATION_TEMPLATE_NAME_KEY");
        layoutHelper = new VoiceMessageController(this);
        layoutHelper.bindViews(savedInstanceState, findViewById(R.id.root));

        // Order matters: views must exist before setupFragment sets the title, and bindData writes
        // into the approver and follower views.
        initViews();
        setupFragment();
        bindData();

        // 自定义模板的审批人由管理员设置时，隐藏审批人设置并显示提示
        if (applicationType.equals("8") && applicationWrapper != null && applicationWrapper.ApprIsManagerSetting()) {
            approverView.setVisibility(View.GONE);
            tipHint.setVisibility(View.VISIBLE);
        }else{
            approverView.setVisibility(View.VISIBLE);
            tipHint.setVisibility(View.GONE);
        }
        // Default result is cancelled; only a successful publish replaces it with 53.
        setResult(RESULT_CANCELED);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed while the discard dialog is pending, so the activity stays open until
        // the user answers it.
        if (keyCode == KeyEvent.KEYCODE_BACK && !canLeave()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 提交申请
     */
    public void submitWithUpload(String applicationTitle,
                                 ItemData params,
                                 ArrayList<ItemsData> items,
                                 ArrayList<String> apprIds,
                                 ArrayList<String> notificationUids,
                                 String needManagerId,
                                 String preDaysApply,
                                 final ArrayList<FileItemContent> allFiles) {
        // With attachments, the upload runs first and the application is submitted only after it
        // succeeds; a failure dismisses the progress dialog, shows a retry toast and submits
        // nothing.
        if (!allFiles.isEmpty()) {
            FileUploadManager manager = new FileUploadManager(allFiles,
                    new FileUploadManager.UploadListener() {
                        @Override
                        public void onUploadStart() {
                            showSubmittingDialog();
                        }

                        @Override
                        public void onUploadSuccess(ArrayList<FileItemContent> files) {
                            // Passes along the same allFiles list the method received; the files
                            // argument of this callback is not used here.
                            submitApplication(applicationTitle, params, items, apprIds, notificationUids, needManagerId, preDaysApply, allFiles);
                        }

                        @Override
                        public void onUploadFailure() {
                            dismissProgressDialog();
                            GroupsHelper.showToast("附件上传失败，请重试", 10);
                        }
                    });
            manager.startUpload();
        } else {
            submitApplication(applicationTitle, params, items, apprIds, notificationUids, needManagerId, preDaysApply, allFiles);
        }
    }

    /**
     * Serialises the form data to JSON strings and publishes them. A null params or items becomes
     * an empty string, and both are written through EmptyValueFilter, while the approver and
     * notification id lists are written unfiltered.
     */
    public void submitApplication(String applicationTitle,
                                  ItemData params,
                                  ArrayList<ItemsData> items,
                                  ArrayList<String> apprIds,
                                  ArrayList<String> notificationUids,
                                  String needManagerId,
                                  String preDaysApply,
                                  final ArrayList<FileItemContent> allFiles) {
        String paramsStr = "";
        if (params == null) {
            paramsStr = "";
        } else {
            paramsStr = JSON.toJSONString(params, new GroupsHelper.EmptyValueFilter());
        }

        String itemsStr = "";
        if (items != null) {
            itemsStr = JSON.toJSONString(items, new GroupsHelper.EmptyValueFilter());
        }

        String apprIdsStr = JSON.toJSONString(apprIds);
        String notificationUidsStr = JSON.toJSONString(notificationUids);
        // The callbacks drive the UI: onStart shows the submitting dialog, onFinished dismisses
        // it, and onSuccess sets result 53 and closes the screen so the caller can refresh.
        DescribePublisher publisher = new DescribePublisher(applicationTitle,
                paramsStr,
                itemsStr,
                apprIdsStr,
                notificationUidsStr,
                needManagerId,
                preDaysApply,
                allFiles,
                new DescribePublisher.PublishCallback() {
                    @Override
                    public void onStart() {
                        showSubmittingDialog();
                    }

                    @Override
                    public void onFinished() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailure() {
                        GroupsHelper.showToast("创建失败", 10);
                    }

                    @Override
                    public void onSuccess() {
                        GroupsHelper.showToast("创建成功", 10);
                        setResult(53);
                        finish();
                    }
                });
        publisher.publish();
    }

    public String getApplicationType() {
        return applicationType;
    }

    /**
     * Reads the chain from the view in display order, which is the order submitted as approvers.
     */
    public ArrayList<String> getApproverIdList() {
        return approverView.getApproverIdList();
    }

    /**
     * Returns the live list, not a copy, so callers see later picker changes.
     */
    public ArrayList<String> getFollowerUids() {
        return followerUids;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTemplateName() {
        return templateName;
    }
}
