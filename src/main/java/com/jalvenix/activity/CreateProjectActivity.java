/*
 * Builds the screen for creating or editing a project: name, description, group or
 * cross-department member, owner and follower lists, start and end dates, and a form of custom
 * extension items. onCreate reads the intent. initViews then binds the views, fillFromProject
 * copies an existing project into fields and loads the custom form, and setupSelectors wires the
 * user pickers according to isCrossDep. Picker results come back through onActivityResult, which
 * rewrites the uid lists and group id held in fields. submitProject validates the inputs, uploads
 * any attached files first, and then runs CreateProjectTask, which sends everything through
 * GroupApi.createProject and publishes the saved project as the activity result.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ShenpiCustomItemBuilder;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.CreateProjectContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.FileUploadManager;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Shared state lives in fields: the uid lists, groupId, projectId and the two calendars are
 * written by the pickers and read by CreateProjectTask when it submits.
 */
public class CreateProjectActivity extends GroupsBaseActivity {

    /**
     * True only when the intent carried a project to edit; it decides whether a successful submit
     * also opens the project detail page.
     */
    private boolean isEditing;
    /**
     * Bound to the root view in onCreate before the form is built, then handed to
     * ShenpiCustomItemBuilder.
     */
    private VoiceMessageController pageHelper;

    // views
    private ScrollView scrollView;
    private LinearLayout contentContainer;

    private LinearLayout titleLeftButton;
    private TextView titleText;
    private LinearLayout titleRightButton;
    private TextView titleRightText;
    private RelativeLayout groupRoot;
    private EditText descEdit;
    private EditText nameEdit;
    private TextView groupNameText;
    private RelativeLayout memberRoot;
    private RelativeLayout ownerRoot;
    private RelativeLayout followerRoot;
    private RelativeLayout startRoot;
    private RelativeLayout endRoot;
    private TextView memberText;
    private TextView ownerText;
    private TextView followerText;
    private TextView startText;
    private TextView endText;
    private LinearLayout groupArrow;
    private RelativeLayout customerRoot;
    private TextView customerText;
    /**
     * Records which list the last single-group picker was opened for, because the member and owner
     * rows launch with the same request code; onActivityResult reads it to decide which list to
     * replace.
     */
    private boolean isPickingMembers;

    // data
    private ArrayList<String> ownerUids = new ArrayList<String>();
    private String groupId = "";
    /**
     * Empty for a new project; fillFromProject sets it when editing, and both the group row and
     * the upload-failure message branch on whether it is empty.
     */
    private String projectId = "";
    /**
     * Null means no date was chosen; CreateProjectTask then sends an empty string for that bound.
     */
    private GregorianCalendar startDate;
    private GregorianCalendar endDate;
    /**
     * dateFormat is for display in the date rows; dateTimeFormat is the full pattern used to parse
     * stored dates and to build the request.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ProjectItemContent projectDetail;
    private ArrayList<CustomerItemContent> selectedCustomers;

    private ShenpiCustomItemBuilder shenpiForm;
    private ArrayList<ShenpiCustomItemContent> shenpiItems;
    /**
     * When editing, fillFromProject replaces these lists with the project's own list objects, so
     * later clear and add calls change projectDetail's lists as well.
     */
    private ArrayList<String> memberUids = new ArrayList<String>();
    private ArrayList<String> followerUids = new ArrayList<String>();
    /**
     * Chooses the picker layout in setupSelectors and whether submitProject requires members and
     * an owner; it is read from the intent, then overridden by the edited project's flag.
     */
    private boolean isCrossDep;
    /**
     * Deep clone taken in onCreate before any edits, so matchesExtInfo can compare current form
     * values with the values the project had when opened.
     */
    private ProjectItemContent originalProject = new ProjectItemContent();

    /**
     * Joins customer names with commas, writing a fixed placeholder for an entry whose name is
     * null, then strips the trailing comma. For names A, null and C the result is A, the
     * placeholder and C separated by commas; a null or empty list gives an empty string.
     */
    public static String joinCustomerNames(ArrayList<CustomerItemContent> selected) {
        StringBuilder sb = new StringBuilder();

        if (selected != null && !selected.isEmpty()) {
            for (final CustomerItemContent content : selected) {
                if (!content.equals("")) {
                    if (content.getName() != null) {
                        sb.append(content.getName() + ",");
                    } else {
                        sb.append("已删除用户" + ",");

                    }
                }
            }
            // Only reached after at least one append, and every append ends with a comma, so the
            // removed character is always that trailing comma.
            if (sb.length() > 0) {
                sb.replace(sb.length() - 1, sb.length(), "");
            }
        }
        return sb.toString();
    }

    /**
     * Joins uids with a pipe and no trailing separator: [u1, u2, u3] becomes u1|u2|u3, and an
     * empty list becomes an empty string. The list must not be null.
     */
    private String joinUserIds(ArrayList<String> arrs) {
        StringBuilder sb = new StringBuilder();
        for (String str : arrs) {
            if (sb.length() <= 0) {
                sb.append(str);
            } else {
                sb.append("|" + str);
            }
        }
        return sb.toString();
    }

    /**
     * Runs when the title bar confirm button is pressed. Checks run in order, and a failure
     * returns without submitting: name present, name width at most 20, members and an owner for
     * cross-department projects, end not before start, then each custom form item.
     */
    private void submitProject() {
        // check data
        ArrayList<ShenpiCustomItemContent> items = new ArrayList<>();
        ArrayList<FileItemContent> fileItems = new ArrayList<>();
        final String name = nameEdit.getText().toString().trim();
        final String desc = descEdit.getText().toString().trim();

        if (name.equals("")) {
            GroupsHelper.showToast("请输入项目名称", 10);
            return;
        }
        // The limit applies to the width GroupsHelper reports, not to name.length().
        if (GroupsHelper.getStringDisplayWidth(name) > 20) {
            GroupsHelper.showToast("项目名称过长,请不要超过20个汉字或40个英文字符", 10);
            return;
        }

        if (isCrossDep) {
            if (memberUids.isEmpty()) {
                GroupsHelper.showToast("请选择项目成员", 10);
                return;
            }
            if (ownerUids.isEmpty()) {
                GroupsHelper.showToast("请指定项目负责人", 10);
                return;
            }
        }

        // Either date may be unset, and the order check applies only when both are chosen. Equal
        // dates pass because before() is strict.
        if (startDate != null && endDate != null) {
            if (endDate.before(startDate)) {
                GroupsHelper.showToast("截止时间不能早于启动时间", 10);
                return;
            }
        }

        // Each child of contentContainer carries its item as the view tag. The loop returns at the
        // first item validateItem rejects, with no toast from this method.
        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            final View itemView = contentContainer.getChildAt(i);
            ShenpiCustomItemContent item = (ShenpiCustomItemContent) itemView.getTag();
            if (!ShenpiCustomItemBuilder.validateItem(item)) {
                return;
            }
            items.add(item);

            // Files from every file-type item are gathered so they can be uploaded in one batch
            // before the project request.
            if (ShenpiCustomItemBuilder.isFileType(item)) {
                if (item.getValue().getFiles() != null) {
                    fileItems.addAll(item.getValue().getFiles());
                }
            }
        }

        GroupsHelper.hideKeyboard(this, nameEdit);
        GroupsHelper.hideKeyboard(this, descEdit);
        // With files present, the project request waits for the upload: it is started only from
        // onUploadSuccess, so a failed upload never sends the project.
        if (!fileItems.isEmpty()) {
            // 有文件要上传
            FileUploadManager mgr = new FileUploadManager(fileItems, new FileUploadManager.UploadListener() {
                @Override
                public void onUploadStart() {
                    showSubmittingDialog();
                }

                @Override
                public void onUploadSuccess(ArrayList<FileItemContent> fileItems) {
                    // Once the upload succeeds, the request runs exactly as in the no-file path
                    // below, with the same items.
                    new CreateProjectTask(name, desc, groupId, items).executeOnExecutor(NetTask.executor);
                }

                @Override
                public void onUploadFailure() {
                    dismissProgressDialog();
                    // projectId selects between the create and edit messages; it is empty for a
                    // new project.
                    if (projectId == null || projectId.equals("")) {
                        GroupsHelper.showToast("创建失败", 10);
                    } else {
                        GroupsHelper.showToast("修改失败", 10);
                    }
                }
            });
            mgr.startUpload();
        } else {
            new CreateProjectTask(name, desc, groupId, items).executeOnExecutor(NetTask.executor);
        }
    }

    /**
     * Resolves uids to cached GroupUser objects to preselect in the picker. Uids with no cached
     * user are dropped, and null input gives an empty list.
     */
    private ArrayList<GroupUser> findGroupUsers(ArrayList<String> list) {
        ArrayList<GroupUser> gusers = new ArrayList<>();
        if (list != null) {
            for (String uid : list) {
                GroupUser u = GroupDataService.getInstance().getUserById(uid);
                if (u != null) {
                    gusers.add(u);
                }
            }
        }
        return gusers;
    }

    /**
     * Only acts when a project was passed in: it switches the title to edit mode, hides the group
     * arrow, and copies the lists, dates, cross-department flag, group and id into fields. It
     * always ends by loading the custom form, for new projects too.
     */
    private void fillFromProject() {
        if (projectDetail != null) {
            groupArrow.setVisibility(View.GONE);
            titleText.setText("修改项目");
            // Null lists are replaced on the project itself, so the fields and projectDetail then
            // share the same list objects.
            if (projectDetail.getOwner_uids() == null) {
                projectDetail.setOwner_uids(new ArrayList<String>());
            }
            ownerUids = projectDetail.getOwner_uids();

            if (projectDetail.getMember_uids() == null) {
                projectDetail.setMember_uids(new ArrayList<String>());
            }
            memberUids = projectDetail.getMember_uids();

            if (projectDetail.getFollower_uids() == null) {
                projectDetail.setFollower_uids(new ArrayList<String>());
            }
            followerUids = projectDetail.getFollower_uids();

            // Stored dates use the full date-time pattern and are shown as date only. On a parse
            // failure the field stays null and the row text is not set, so the date counts as
            // unset. getDate_start must not be null here.
            if (!projectDetail.getDate_start().equals("")) {
                Date date;
                try {
                    date = dateTimeFormat.parse(projectDetail.getDate_start());
                    startDate = new GregorianCalendar();
                    startDate.setTime(date);
                    startText.setText(dateFormat.format(startDate.getTime()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    startDate = null;
                }
            }
            if (!projectDetail.getDate_end().equals("")) {
                Date date;
                try {
                    date = dateTimeFormat.parse(projectDetail.getDate_end());
                    endDate = new GregorianCalendar();
                    endDate.setTime(date);
                    endText.setText(dateFormat.format(endDate.getTime()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    endDate = null;
                }
            }

            // The flag arrives as a string, and only the exact value true enables cross-department
            // mode.
            isCrossDep = projectDetail.getIs_crossdep().equals("true");
            groupId = projectDetail.getFrom_group_id();
            projectId = projectDetail.getId();
        }

        loadShenpiItems();
    }

    /**
     * Fetches the project's custom item definitions, marks each non-null one editable, and when
     * editing fills them with the project's stored values before building the form.
     */
    private void loadShenpiItems() {
        shenpiItems = GroupDataService.getInstance().getProjectCustomItems();
        if (shenpiItems != null) {
            for (ShenpiCustomItemContent shenpiItem : shenpiItems) {
                if (shenpiItem != null) {
                    shenpiItem.setCan_edit(true);
                }
            }
        }
        if (projectDetail != null) {
            if (projectDetail.getExt_info() != null && shenpiItems != null) {
                // 如果是修改,则给当前项目扩展值赋值
                for (ShenpiCustomItemContent e1 : projectDetail.getExt_info()) {
                    // Items are matched by key. For each stored item with a value, the value,
                    // files, value name and values are copied onto every definition with the same
                    // key. Stored items whose key no definition has are ignored.
                    for (ShenpiCustomItemContent e2 : shenpiItems) {
                        if (e1.getKey().equals(e2.getKey())) {
                            if (e1.getValue() != null) {
                                e2.getValue().setValue(e1.getValue().getValue());
                                e2.getValue().setFiles(e1.getValue().getFiles());
                                e2.getValue().setValue_name(e1.getValue().getValue_name());
                                e2.getValue().setValues(e1.getValue().getValues());
                            }
                        }
                    }
                }
            }
        }

        // The form is rebuilt from scratch, and old item views are removed so submitProject does
        // not read their tags. With no definitions the container is left as it was.
        if (shenpiItems != null && !shenpiItems.isEmpty()) {
            if (contentContainer.getChildCount() > 0) {
                contentContainer.removeAllViews();
            }

            showShenpiForm();
        }

    }

    /**
     * Opens a date-only picker seeded from the chosen bound, or from today when that bound is
     * unset. Confirming stores a new calendar at midnight and updates the row text; cancelling
     * changes nothing.
     */
    private void showDatePicker(final boolean isStartDate) {
        final DateTimePicker datePicker = new DateTimePicker(this);
        int year, month, day;
        GregorianCalendar calendar = isStartDate ? startDate : endDate;
        if (calendar == null) {
            calendar = new GregorianCalendar();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        // month was raised by one above, so the wheels receive Calendar's zero-based month again:
        // index 2 becomes 3 and then 2.
        datePicker.initDateTimeWheels(year, month - 1, day);
        AlertDialog.Builder dlg_builder = DialogHelper.createTitledDialog(this, "选择时间");

        dlg_builder.setView(datePicker.getRootView());
        dlg_builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int year = datePicker.getYear();
                int month = datePicker.getMonth();
                int date = datePicker.getDay();
                if (isStartDate) {
                    // The picker's month is treated as one-based and lowered by one for
                    // GregorianCalendar. Hours and minutes are zero, so CreateProjectTask later
                    // sends the day with a 00:00:00 time.
                    startDate = new GregorianCalendar(year, month - 1, date, 0, 0);
                    startText.setText(dateFormat.format(startDate.getTime()));
                } else {
                    endDate = new GregorianCalendar(year, month - 1, date, 0, 0);
                    endText.setText(dateFormat.format(endDate.getTime()));
                }
            }
        });
        dlg_builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        dlg_builder.show();
    }

    /**
     * Shows the group's name and the member and owner rows when groupId resolves to cached group
     * info; otherwise it shows the personal label and hides both rows.
     */
    private void refreshGroupInfo() {
        GroupInfo gi = GroupDataService.getInstance().findGroupInfo(groupId);
        if (gi == null) {
            groupNameText.setText("个人");
            memberRoot.setVisibility(View.GONE);
            ownerRoot.setVisibility(View.GONE);
        } else {
            groupNameText.setText(gi.getGroup_name());
            memberRoot.setVisibility(View.VISIBLE);
            ownerRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after each list change so the three rows show the current names.
     */
    private void refreshUserTexts() {
        memberText.setText(GroupsHelper.getUserNames(memberUids));
        ownerText.setText(GroupsHelper.getUserNames(ownerUids));
        followerText.setText(GroupsHelper.getUserNames(followerUids));
    }

    private void setupSelectors() {
        refreshUserTexts();

        // For a single-group project, the follower row is hidden and the member and owner pickers
        // offer only the users of groupId. For a cross-department project, the group row is
        // hidden and each of the three rows opens its own picker with a separate request code,
        // preselecting the current users.
        if (!isCrossDep) {
            followerRoot.setVisibility(View.GONE);
            refreshGroupInfo();

            // The picker is offered the ids of the group's users, with memberUids as the current
            // selection.
            memberRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupInfo gi = GroupDataService.getInstance().findGroupInfo(groupId);
                    final ArrayList<String> users = new ArrayList<>();
                    if (gi != null) {
                        final ArrayList<GroupUser> gusers = gi.getGroup_users();
                        if (gusers != null && !gusers.isEmpty()) {
                            for (GroupUser gu : gusers) {
                                if (gu != null) {
                                    users.add(gu.getUser_id());
                                }
                            }
                        }
                    }

                    ActivityLauncher.openCrmAddCustomerOwnerForResult(topActivity, 6, users, memberUids, -1);
                    // Set right after launching; the result arrives later, so the flag is in place
                    // when onActivityResult reads it.
                    isPickingMembers = true;
                }
            });

            ownerRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupInfo gi = GroupDataService.getInstance().findGroupInfo(groupId);
                    final ArrayList<String> users = new ArrayList<>();
                    if (gi != null) {
                        final ArrayList<GroupUser> gusers = gi.getGroup_users();
                        if (gusers != null && !gusers.isEmpty()) {
                            for (GroupUser gu : gusers) {
                                if (gu != null) {
                                    users.add(gu.getUser_id());
                                }
                            }
                        }
                    }
                    ActivityLauncher.openCrmAddCustomerOwnerForResult(topActivity, 6, users, ownerUids, -1);
                    isPickingMembers = false;
                }
            });
        } else {
            groupRoot.setVisibility(View.GONE);

            followerRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each cross-department row uses its own request code (22, 23 or 24) and
                    // preselects the users resolved by findGroupUsers.
                    ActivityLauncher.selectGroupUsersWithComponent(CreateProjectActivity.this, 22, "", findGroupUsers(followerUids));
                }
            });

            memberRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.selectGroupUsersWithComponent(CreateProjectActivity.this, 24, "", findGroupUsers(memberUids));
                }
            });

            ownerRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.selectGroupUsersWithComponent(CreateProjectActivity.this, 23, "", findGroupUsers(ownerUids));
                }
            });
        }

        // Name and description are filled here rather than in fillFromProject; both methods run
        // after initViews has bound the edits.
        if (projectDetail != null) {
            descEdit.setText(projectDetail.getContent());
            nameEdit.setText(projectDetail.getTitle());
        }
    }

    /**
     * Builds the custom item views into contentContainer. The builder is kept because
     * onActivityResult forwards unmatched results to it.
     */
    private void showShenpiForm() {
        shenpiForm = new ShenpiCustomItemBuilder(topActivity, "申请", null, shenpiItems, pageHelper, contentContainer, scrollView, new ShenpiCustomItemBuilder.OnContentChangedListener() {
            @Override
            public void onContentChanged(ShenpiCustomItemContent item) {}
        }, 0);
        shenpiForm.buildItems();
    }

    /**
     * Finds the snapshot item with the same key and returns isValueChanged for it. It returns
     * false when no stored item has that key, so a new key counts as unchanged.
     */
    public boolean matchesExtInfo(ShenpiCustomItemContent e2) {
        for (ShenpiCustomItemContent e1 : originalProject.getExt_info()) {
            if (e1.getKey().equals(e2.getKey())) {
                return ShenpiCustomItemBuilder.isValueChanged(e2, e1);
            }
        }
        return false;
    }

    @Override
    public void onCurrentUserChanged(boolean isLogined) {}

    /**
     * Binds the views and sets the click handlers. It must run before fillFromProject and
     * setupSelectors, which write into these views.
     */
    public void initViews() {
        scrollView = (ScrollView) findViewById(R.id.scrollView1);
        contentContainer = (LinearLayout) findViewById(R.id.content_root);

        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("新建项目");

        titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleRightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProject();
            }
        });
        groupRoot = (RelativeLayout) findViewById(R.id.create_project_group_root);
        groupRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group can only be chosen while creating. For an edited project the row does
                // nothing, and its arrow is hidden in fillFromProject.
                if (projectId.equals("")) {
                    ActivityLauncher.chooseOrganizationForGroup(CreateProjectActivity.this, 9, "", null);
                }
            }
        });
        groupArrow = (LinearLayout) findViewById(R.id.create_project_group_arrow);

        titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("确定");

        descEdit = (EditText) findViewById(R.id.project_desc_edit);
        descEdit.addTextChangedListener(new TextWatcher() {

            private CharSequence temp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The length checked in afterTextChanged comes from the sequence saved here.
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Over 1000 characters, the text is cut to the first 1000 and the cursor moves to
                // the end; pasting text that brings the total to 1050 deletes the last 50
                // characters.
                if (temp.length() > 1000) {
                    GroupsHelper.showToast("项目说明不能超过1000个字", 10);
                    s.delete(1000, s.length());
                    int selection = s.length();

                    descEdit.setText(s);
                    descEdit.setSelection(selection);
                }
            }
        });

        nameEdit = (EditText) findViewById(R.id.project_name_edit);
        groupNameText = (TextView) findViewById(R.id.create_project_group_name);

        memberRoot = (RelativeLayout) findViewById(R.id.create_project_member_root);
        ownerRoot = (RelativeLayout) findViewById(R.id.create_project_owner_root);
        followerRoot = (RelativeLayout) findViewById(R.id.create_project_follower_root);
        memberText = (TextView) findViewById(R.id.create_project_member_text);
        ownerText = (TextView) findViewById(R.id.create_project_owner_text);
        followerText = (TextView) findViewById(R.id.create_project_follower_text);

        startRoot = (RelativeLayout) findViewById(R.id.create_project_start_root);
        startRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(true);
            }
        });
        endRoot = (RelativeLayout) findViewById(R.id.create_project_end_root);
        endRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(false);
            }
        });

        startText = (TextView) findViewById(R.id.create_project_start_text);
        endText = (TextView) findViewById(R.id.create_project_end_text);

        // customer
        customerRoot = (RelativeLayout) findViewById(R.id.select_project_customer_root);
        // The customer row starts hidden, and nothing in this class shows it again.
        customerRoot.setVisibility(View.GONE);
        customerText = (TextView) findViewById(R.id.select_project_customer_text);

    }

    /**
     * Parses a full date-time string and returns its date part. As a side effect it replaces the
     * startDate field: with the parsed moment on success, or with the current time when parsing
     * fails, in which case it returns an empty string.
     */
    public String formatDate(String start) {
        Date startDate = null;
        try {
            startDate = dateTimeFormat.parse(start);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        this.startDate = new GregorianCalendar();
        if (startDate != null && !startDate.equals("")) {
            this.startDate.setTime(startDate);
            return dateFormat.format(this.startDate.getTime());
        } else {
            return "";
        }
    }

    /**
     * Null names leave the text unchanged.
     */
    public void setCustomerText(String names) {
        if (names != null) {
            customerText.setText(names);
        }
    }

    /**
     * Dispatches on the request and result code pair. A group choice sets groupId and refreshes
     * the group row. Follower, owner and member results replace the matching uid list, and
     * customer results set the customer text and clear groupId. The owner picker result fills
     * members or owners according to isPickingMembers. Any other pair goes to the custom form, if
     * it was built.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 选择群组
        if (requestCode == 32 && resultCode == RESULT_OK) {
            // An absent extra makes groupId null here.
            this.groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
            refreshGroupInfo();
        } else if (requestCode == 36 && resultCode == RESULT_OK) {
            this.groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
            refreshGroupInfo();
        } else if (requestCode == 36 && resultCode == 58) {
            ArrayList<GroupUser> gusers = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
            // Lists are cleared and refilled in place rather than replaced, so an edited project's
            // own lists, which these fields may share, change too. The extra must be present,
            // since the loop reads it without a null check.
            followerUids.clear();
            for (GroupUser gu : gusers) {
                followerUids.add(gu.getUser_id());
            }
            refreshUserTexts();
        } else if (requestCode == 36 && resultCode == 59) {
            ArrayList<GroupUser> gusers = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
            ownerUids.clear();
            for (GroupUser gu : gusers) {
                ownerUids.add(gu.getUser_id());
            }
            refreshUserTexts();
        } else if (requestCode == 36 && resultCode == 60) {
            ArrayList<GroupUser> gusers = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
            memberUids.clear();
            for (GroupUser gu : gusers) {
                memberUids.add(gu.getUser_id());
            }
            refreshUserTexts();
        } else if (requestCode == 61 && resultCode == 68) {
            selectedCustomers = (ArrayList<CustomerItemContent>) data.getSerializableExtra("INTENT_CUSTOME_MULTICHOICE_MEMBER_KEY");
            setCustomerText(joinCustomerNames(selectedCustomers));
            groupId = "";
        } else if (requestCode == 97 && resultCode == 3) {
            // Only this branch allows a missing list; it then returns with the lists untouched.
            ArrayList<GroupUser> gusers = (ArrayList<GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
            if (gusers == null) {
                return;
            }
            if (isPickingMembers) {
                memberUids.clear();
                for (GroupUser gu : gusers) {
                    memberUids.add(gu.getUser_id());
                }
            } else {
                ownerUids.clear();
                for (GroupUser gu : gusers) {
                    ownerUids.add(gu.getUser_id());
                }
                refreshUserTexts();
            }
            refreshUserTexts();
        } else if (shenpiForm != null) {
            shenpiForm.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Order matters: intent data is read first, then initViews binds the views. fillFromProject
     * may then override isCrossDep and groupId from the edited project, and only after that does
     * setupSelectors choose the picker layout from them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_project);

        this.groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        this.projectDetail = getIntent().getParcelableExtra("INTENT_PROJECT_DETAIL_KEY");
        if (this.projectDetail != null) {
            isEditing = true;
            // The snapshot is taken before fillFromProject and loadShenpiItems start changing
            // projectDetail and its lists.
            this.originalProject = (ProjectItemContent) this.projectDetail.deepClone();
        }

        isCrossDep = getIntent().getBooleanExtra("INTENT_PROJECT_TRANS_GROUP_KEY", false);

        // Null becomes "" so the equals() calls on groupId can be made without a null check.
        if (groupId == null)
            groupId = "";
        // a new project without a group falls back to the current user's group
        if (!isCrossDep) {
            if (groupId.equals("") && projectDetail == null) {
                groupId = GroupsHelper.getGroupIdOfUser(GroupsBaseActivity.currentUser.getId());
            }
        }

        pageHelper = new VoiceMessageController(CreateProjectActivity.this);
        pageHelper.bindViews(savedInstanceState, findViewById(R.id.root));
        initViews();
        fillFromProject();
        setupSelectors();

        // Leaving without a successful submit reports RESULT_CANCELED; CreateProjectTask replaces
        // it with RESULT_OK and the saved project.
        setResult(RESULT_CANCELED);
    }

    /**
     * Sends the project in one request and handles the reply on the main thread. Constructor
     * arguments carry the name, description, group and form items. The dates, project id and uid
     * lists are read from the activity's fields when doInBackground runs.
     */
    public class CreateProjectTask extends AsyncTask<Void, Void, Void> {

        private String projectName;
        private String projectDesc;
        private String groupIdArg;
        private ArrayList<ShenpiCustomItemContent> extInfoItems;
        private ProgressDialog progressDialog = null;
        private CreateProjectContent result;

        public CreateProjectTask(String projectName, String projectDesc, String groupId, ArrayList<ShenpiCustomItemContent> items) {
            this.projectName = projectName;
            this.projectDesc = projectDesc;
            this.groupIdArg = groupId;
            this.extInfoItems = items;
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user cannot dismiss it while the request runs; onPostExecute
            // cancels it.
            progressDialog = DialogUtils.createTitledProgressDialog(CreateProjectActivity.this, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An unset bound goes out as an empty string. A set one uses the full pattern, so a
            // picked day is sent with time 00:00:00.
            String start = "";
            String end = "";
            if (startDate != null) {
                start = dateTimeFormat.format(startDate.getTime());
            }
            if (endDate != null) {
                end = dateTimeFormat.format(endDate.getTime());
            }
            // The same call serves create and edit, with projectId passed as-is (empty for a new
            // project). Owners, members and followers go as pipe-joined uids, and the form items
            // as a fastjson string.
            result = GroupApi.createProject(projectId, currentUser.getId(), currentUser.getToken(), groupIdArg, projectName, projectDesc, start, end, joinUserIds(ownerUids), joinUserIds(memberUids), joinUserIds(followerUids), JSON.toJSONString(extInfoItems));
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            progressDialog.cancel();
            // A reply that fails checkResponse or has no data counts as failure, and the screen
            // stays open so the user can submit again.
            if (!GroupsHelper.checkResponse(result, CreateProjectActivity.this, false) || result.getData() == null) {
                GroupsHelper.showToast("操作失败", 10);
            } else {
                ArrayList<ProjectItemContent> projects = new ArrayList<ProjectItemContent>();
                projects.add(result.getData());
                // The returned project is merged into the shared cache before the result is set,
                // so screens reading GroupDataService see the saved state.
                GroupDataService.getInstance().mergeProjects(projects);
                // The result intent is set only when the returned project has a non-empty id.
                if (result.getData() != null && !result.getData().getId().equals("")) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_PROJECT_DETAIL_KEY", (Parcelable) result.getData());
                    setResult(RESULT_OK, intent);
                }
                GroupsHelper.showToast("操作成功", 10);
                // Both paths finish the screen after a delay; a new project first also opens its
                // detail page.
                if (isEditing) {// 修改项目
                    IKanApplication.finishActivityDelayed(CreateProjectActivity.this);
                } else {// 新建项目
                    ActivityLauncher.openProjectDetail(topActivity, result.getData().getId());
                    IKanApplication.finishActivityDelayed(CreateProjectActivity.this);
                }
            }
            super.onPostExecute(res);
        }

    }
}
