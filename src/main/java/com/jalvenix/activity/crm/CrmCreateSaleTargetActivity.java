/*
 * Screen for creating or editing a sales target, where an empty target id means a new one.
 * onCreate reads an optional target passed in the intent, copies it into the id lists, dates and
 * id through loadSaleTarget, wires the views in initViews, then fills them through
 * refreshAllViews; that order matters because the title bar text in initViews depends on the id
 * set by loadSaleTarget. The owner choice (a group or a single user), the follower ids and the
 * start and end calendars are shared by the click handlers, onActivityResult and saveSaleTarget.
 * Saving checks each field, builds a request and submits it, and on success returns the server's
 * target as the activity result and closes.
 */
package com.jalvenix.activity.crm;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.SaleTargetContent;
import com.jalvenix.content.SaleTargetDetailContent;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.SaleTargetSubmitTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.AnalyticsEvents;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CrmCreateSaleTargetActivity extends GroupsBaseActivity {
    private TextView ownerText;
    private RelativeLayout ownerRoot;
    private EditText moneyEdit;
    private LinearLayout startTimeRoot;
    private TextView startTimeText;
    private LinearLayout endTimeRoot;
    private TextView endTimeText;
    private EditText nameEdit;
    private RelativeLayout watcherRoot;
    private TextView watcherText;

    /**
     * Null means no date chosen yet; saveSaleTarget refuses to submit while either is null.
     */
    private GregorianCalendar startTime = null;
    private GregorianCalendar endTime = null;

    /**
     * Only for display; the request and the loaded target use the full date-time pattern on the
     * next line.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Stays empty for a new target; loadSaleTarget sets it for an edit, and the title bar text,
     * the submit task and the success toast all branch on it being empty.
     */
    private String saleTargetId = "";
    private ArrayList<String> followerIds = new ArrayList<>();
    private ArrayList<String> groupIds = new ArrayList<>();
    /**
     * Holds at most one id in practice: owner selection clears both this list and groupIds before
     * adding, so only one of the two is filled at a time.
     */
    private ArrayList<String> ownerIds = new ArrayList<>();
    private SaleTargetContent saleTarget = null;

    private void initViews() {
        ownerRoot = (RelativeLayout)findViewById(R.id.owner_root);
        ownerRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preselects the current owner in the chooser, taking the first group id if any,
                // otherwise the first user id; an id that the data service cannot resolve is left
                // out and the list is passed empty.
                ArrayList<Parcelable> participants = new ArrayList<>();
                if (groupIds.size() > 0) {
                    GroupInfoContent.GroupInfo item = GroupDataService.getInstance().findGroupInfo(groupIds.get(0));
                    if (item != null)
                        participants.add(item);
                } else if (ownerIds.size() > 0) {
                    GroupInfoContent.GroupUser item = GroupDataService.getInstance().getUserById(ownerIds.get(0));
                    if (item != null)
                        participants.add(item);
                }

                ActivityLauncher.chooseOrganizationForGroup(CrmCreateSaleTargetActivity.this, 18, "", participants);
            }
        });
        ownerText = (TextView)findViewById(R.id.owner_text);

        moneyEdit = (EditText)findViewById(R.id.money_edit);
        moneyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting from the Editable below calls this watcher again with the shortened
                // text, which then passes the check and stops, so there is no loop.
                String text = s.toString();

                // keep at most two decimal places
                int pos = text.indexOf(".");
                // The test is pos >= 0, so text that starts with "." is trimmed too.
                if (pos >= 0) {
                    // Counts the digits after the dot, e.g. "12.345": pos 2, length 6, remain 3,
                    // so characters from index 5 are deleted, leaving "12.34".
                    int remain = text.length() - pos - 1;
                    if (remain > 2) {
                        s.delete(pos + 3, text.length());
                    }
                }
            }
        });
        startTimeRoot = (LinearLayout)findViewById(R.id.start_time_root);
        startTimeRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(true);
            }
        });
        startTimeText = (TextView)findViewById(R.id.start_time_text);
        endTimeRoot = (LinearLayout)findViewById(R.id.end_time_root);
        endTimeRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(false);
            }
        });
        endTimeText = (TextView)findViewById(R.id.end_time_text);
        nameEdit = (EditText)findViewById(R.id.name_edit);
        watcherRoot = (RelativeLayout)findViewById(R.id.watcher_root);
        watcherRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openCrmAddCustomerOwnerForCustomer(CrmCreateSaleTargetActivity.this, 4, saleTargetId, followerIds);
            }
        });
        watcherText = (TextView)findViewById(R.id.watcher_text);

        LinearLayout left_btn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView left_text = (TextView) findViewById(R.id.groups_titlebar_left_text);
        // saleTargetId is already set here because onCreate calls loadSaleTarget first; the titles
        // read "new sales target" and "edit sales target".
        if (saleTargetId.equals("")) {
            left_text.setText("新销售目标");
        } else {
            left_text.setText("编辑销售目标");
        }

        LinearLayout right_btn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        right_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSaleTarget();
            }
        });

        TextView right_text = (TextView) findViewById(R.id.groups_titlebar_right_text);
        right_text.setText("保存");
    }

    /**
     * Copies the incoming target into the editable state; a null target leaves every field at its
     * default, which is how a new target starts.
     */
    private void loadSaleTarget() {
        if (saleTarget != null) {
            if (saleTarget.getFollower_uids() != null) {
                // addAll appends rather than replacing, so this relies on being called once, while
                // the lists are still empty.
                followerIds.addAll(saleTarget.getFollower_uids());
            }

            if (saleTarget.getOwner_uids() != null) {
                ownerIds.addAll(saleTarget.getOwner_uids());
            }

            if (saleTarget.getGroup_ids() != null) {
                groupIds.addAll(saleTarget.getGroup_ids());
            }

            saleTargetId = saleTarget.getId();

            // A null or empty date clears the calendar; a date that fails to parse is only logged
            // and leaves the calendar as it was, which is null on first load.
            if (saleTarget.getDate_start() != null && saleTarget.getDate_start().equals("") == false) {
                try {
                    Date targetStartDate = dateTimeFormat.parse(saleTarget.getDate_start());
                    startTime = new GregorianCalendar();
                    startTime.setTime(targetStartDate);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            } else {
                startTime = null;
            }

            if (saleTarget.getDate_end() != null && saleTarget.getDate_end().equals("") == false) {
                try {
                    Date targetEndDate = dateTimeFormat.parse(saleTarget.getDate_end());
                    endTime = new GregorianCalendar();
                    endTime.setTime(targetEndDate);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            } else {
                endTime = null;
            }
        }
    }

    private void showDatePicker(final boolean isStart) {
        final DateTimePicker dateTimePicker = new DateTimePicker(this);
        // Opens the picker on the date already chosen for this field, or today when none is set.
        GregorianCalendar selectedDate = isStart ? startTime : endTime;
        int year, month, day;
        if (selectedDate == null) {
            GregorianCalendar today = new GregorianCalendar();
            year = today.get(Calendar.YEAR);
            // Calendar months run 0 to 11, so one is added here and taken away again in the call
            // below, which therefore receives Calendar's zero-based month.
            month = today.get(Calendar.MONTH) + 1;
            day = today.get(Calendar.DAY_OF_MONTH);
        } else {
            year = selectedDate.get(Calendar.YEAR);
            month = selectedDate.get(Calendar.MONTH) + 1;
            day = selectedDate.get(Calendar.DAY_OF_MONTH);
        }
        dateTimePicker.initDateTimeWheels(year, month - 1, day);

        DialogHelper.createTitledDialog(this, "选择时间")
                .setView(dateTimePicker.getRootView())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int year = dateTimePicker.getYear();
                        int month = dateTimePicker.getMonth();
                        int day = dateTimePicker.getDay();

                        // The picker's month is treated as one-based and shifted back, so the
                        // stored calendar is midnight of the chosen day.
                        GregorianCalendar newDate = new GregorianCalendar(year, month - 1, day);
                        if (isStart) {
                            // The chosen date is kept as a calendar for validation and shown in
                            // year-month-day form right away, without a full refresh.
                            startTime = new GregorianCalendar(year, month - 1, day, 0, 0);
                            startTimeText.setText(dateFormat.format(startTime.getTime()));
                        } else {
                            endTime = new GregorianCalendar(year, month - 1, day, 0, 0);
                            endTimeText.setText(dateFormat.format(endTime.getTime()));
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Shows the first group's name as the owner when a group is chosen, otherwise the first user's
     * nickname; if the id cannot be resolved the previous text is kept, and with no owner at all
     * the text is cleared.
     */
    private void refreshSelectionText() {
        watcherText.setText(GroupsHelper.getUserNames(followerIds));

        if (groupIds.isEmpty() == false) {
            GroupInfoContent.GroupInfo info = GroupDataService.getInstance().findGroupInfo(groupIds.get(0));
            if (info != null)
                ownerText.setText(info.getGroup_name());
        } else if (ownerIds.isEmpty() == false) {
            GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(ownerIds.get(0));
            if (user != null)
                ownerText.setText(user.getNickname());
        } else {
            ownerText.setText("");
        }

        if (followerIds.isEmpty() == false) {
            watcherText.setText(GroupsHelper.getUserNames(followerIds));
        } else {
            watcherText.setText("");
        }
    }

    /**
     * Fills every field from the current state; the amount and name are copied only when a target
     * was passed in, so a new target keeps empty inputs.
     */
    private void refreshAllViews() {
        if (startTime != null) {
            startTimeText.setText(dateFormat.format(startTime.getTime()));
        } else {
            startTimeText.setText("");
        }

        if (endTime != null) {
            endTimeText.setText(dateFormat.format(endTime.getTime()));
        } else {
            endTimeText.setText("");
        }

        if (saleTarget != null) {
            moneyEdit.setText(saleTarget.getSum_target());
            nameEdit.setText(saleTarget.getTitle());
        }

        refreshSelectionText();
    }

    /**
     * Validates in a fixed order and stops at the first failure with a toast: name, owner, amount
     * present, amount not negative, start date, end date, then start not after end.
     */
    private void saveSaleTarget() {
        String name = nameEdit.getText().toString().trim();
        if (name.equals("")) {
            GroupsHelper.showToast("请输入目标名称", 10);
            return;
        }

        if (groupIds.isEmpty() && ownerIds.isEmpty()) {
            GroupsHelper.showToast("请选择执行者", 10);
            return;
        }

        String sum = moneyEdit.getText().toString().trim();
        if (sum.equals("")) {
            GroupsHelper.showToast("请输入目标额度", 10);
            return;
        }

        // Only a negative parsed amount is rejected here.
        if (GroupsHelper.parseFloatOr(sum, 0f) < 0) {
            GroupsHelper.showToast("目标额度不合法", 10);
            return;
        }

        if (startTime == null) {
            GroupsHelper.showToast("请选择开始时间", 10);
            return;
        }

        if (endTime == null) {
            GroupsHelper.showToast("请选择截止时间", 10);
            return;
        }

        // Equal times are allowed, so a target may start and end on the same day; picked dates are
        // always midnight, while loaded dates may carry a time of day.
        if (startTime.getTimeInMillis() > endTime.getTimeInMillis()) {
            GroupsHelper.showToast("开始时间不能晚于截止时间", 10);
            return;
        }

        SaleTargetContent request = new SaleTargetContent();
        request.setTitle(name);
        // The request receives the activity's own list objects rather than copies.
        request.setFollower_uids(followerIds);
        request.setGroup_ids(groupIds);
        request.setOwner_uids(ownerIds);
        request.setSum_target(sum);
        // Dates go to the server in the full date-time pattern, so a picked day becomes that day
        // followed by 00:00:00.
        request.setDate_start(dateTimeFormat.format(startTime.getTime()));
        request.setDate_end(dateTimeFormat.format(endTime.getTime()));

        // An empty id makes the task submit a new target; a non-empty id submits an edit of that
        // target.
        NetTask task = new SaleTargetSubmitTask(saleTargetId, request);
        task.setListener(new TaskListener() {
            @Override
            public void onStart() {
                showSubmittingDialog();
            }

            @Override
            public void onResult(BaseContent result) {
                dismissProgressDialog();

                if (GroupsHelper.checkResponse(result, CrmCreateSaleTargetActivity.this, false)) {
                    SaleTargetDetailContent content = (SaleTargetDetailContent)result;
                    // The result intent is set only when the response carries target data, yet the
                    // screen still closes on any response that passes checkResponse.
                    if (content != null && content.getData() != null) {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_CRM_SALE_TARGET_CONTENT_KEY", content.getData());
                        setResult(RESULT_OK, intent);
                    }

                    if (saleTargetId.equals("")) {
                        GroupsHelper.showToast("创建成功", 10);
                        // The creation analytics event is logged only for new targets, not for
                        // edits.
                        AnalyticsEvents.onEvent(CrmCreateSaleTargetActivity.this, "CREATE_SALE_TARGET");
                    } else {
                        GroupsHelper.showToast("编辑成功", 10);
                    }
                    finish();
                } else {
                    GroupsHelper.showToast("操作失败", 10);
                }
            }
        });
        task.executeTask();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 56 replaces the whole follower list with the ids returned in the intent.
        if (requestCode == 36 && resultCode == 56) {
            followerIds.clear();
            followerIds.addAll(data.getStringArrayListExtra("INTENT_SALE_TARGET_FOLLOWERS_KEY"));
            refreshSelectionText();
        } else if (requestCode == 36 && resultCode == RESULT_OK) {
            // the owner is either a group or a single user
            String groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
            // A non-empty group id replaces any earlier owner, whether group or user, with this
            // group.
            if (groupId != null && groupId.equals("") == false) {
                groupIds.clear();
                ownerIds.clear();
                groupIds.add(groupId);
            }

            String userId = data.getStringExtra("INTENT_USER_ID_KEY");
            // A non-empty user id is checked after the group id, so if both arrive the user wins
            // and the owner becomes that single user.
            if (userId != null && userId.equals("") == false) {
                groupIds.clear();
                ownerIds.clear();
                ownerIds.add(userId);
            }

            refreshSelectionText();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_create_target);

        saleTarget = (SaleTargetContent)this.getIntent().getSerializableExtra("INTENT_CRM_SALE_TARGET_CONTENT_KEY");
        loadSaleTarget();
        initViews();
        refreshAllViews();
    }

    @Override
    public void onCurrentUserChanged(boolean isTokenChanged) {

    }
}
