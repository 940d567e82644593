/*
 * Runs the screen for creating a task, or a copy of an existing task. The task has content and
 * rich text, image and file attachments, owners, followers, dates, repetition, priority,
 * visibility and an ordered list of sub-tasks. onCreate reads the starting state from the intent,
 * replaces null fields with empty values, settles the target scope and default owners, and then
 * builds the views. Child screens report back through onActivityResult, which updates the fields,
 * and onResume redraws everything from those fields through refreshAll. The target is held in
 * groupId, projectId and customerId, and getTargetType derives from them which branch the owner,
 * follower, visibility and sub-task logic takes. Submitting checks the content, then either queues
 * the task through OfflineTaskSyncTask or saves it online through JobSaver, and returns the target
 * ids to the caller under result code 6.
 */
package com.jalvenix.activity;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.DynamicListView;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.CreateAndModifyTask;
import com.jalvenix.base.CreateAndModifyTask.FileContent;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.GuideHelper;
import com.jalvenix.base.JobSaver;
import com.jalvenix.base.OfflineTaskSyncTask;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.custom.LineView;
import com.jalvenix.custom.TaskLevelDialog;
import com.jalvenix.custom.VoiceInputDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;
import com.solmevia.utility.AnalyticsEvents;
import com.raldatra.TimeParser;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CreateTaskActvityNew extends GroupsBaseActivity {

    public static final String ACTION_NOTIFY_CREATEJOB = "action.notify.createjob";
    /**
     * Root layout that reports whether the soft keyboard is open or closed. refreshPeopleList and
     * the listener registered in initViews read it to hide the owner avatar row while the user is
     * typing.
     */
    private KeyboardLayout keyboardLayout = null;
    private String workPlanId;
    private LinearLayout titleLeftButton;
    private LinearLayout titleRightButton;
    /**
     * contentEdit is the main content editor and richContentEdit the body editor. Pressing Enter
     * in the first moves focus to the second, and Delete in an empty second editor moves focus
     * back to the first.
     */
    private EditText contentEdit;
    private EditText richContentEdit;
    private HorizontalScrollView fileScrollView;
    private LinearLayout attachmentLayout;
    private LinearLayout filesRoot;
    /**
     * Created in onCreate after initViews, because it needs the footer views. It renders the
     * combined list built by refreshAttachmentList and reports deletions through the listener
     * given in onCreate.
     */
    private AttachmentListView attachmentManager = null;
    private ImageView addOwnerHintImage;
    private TextView addOwnerNumText;
    private HorizontalScrollView peopleScroll;
    private ImageView endDateIcon;
    private TextView endDateText;
    private ImageView repeatIcon;
    private TextView repeatText;
    private ListView subTaskList;
    /**
     * Created in onCreate and passed to attachmentManager. onPause calls stopAll on it and
     * onResume calls loadCurrentUser.
     */
    private VoiceMessageController lifecycleHelper;
    private TextView moreSettingButton;
    /**
     * Built on the first call to showMoreSettingPopup and reused afterwards. visibleRoot is
     * assigned only while it is built, so getPopupOffset must not run before the popup exists.
     */
    private PopupWindow morePopup;
    private View bottomFlag;
    private View visibleRoot;
    private TextView projectNameText;
    private LinearLayout endDateButton;
    private LinearLayout addOwnerButton;
    private LinearLayout subTaskButton;
    private LinearLayout chooseProjectRoot;
    private LineView topDivider;
    private LinearLayout peopleRoot;
    private LinearLayout bottomRoot;

    /**
     * Target group id. Empty means no group, a "p2p_" prefix marks a task aimed at another user,
     * and the "PRIVATE_JOB_ID" value that can arrive in the intent is turned into "" by
     * normalizeScope.
     */
    private String groupId = "";
    private String customerId = "";
    private String projectId = "";
    /**
     * Dates are kept as strings that date4j DateTime can parse, written in the "YYYY-MM-DD
     * hh:mm:ss" pattern. An empty string means the date is not set, and onCreate turns null into
     * "".
     */
    private String endDate = "";
    private String startDate = "";
    private String duration = "";
    /**
     * One of "3-very_important", "2-important" or "1-normal". showLevelPicker and updateLevelIcon
     * treat any other value as normal.
     */
    private String level = "1-normal";
    /**
     * An empty value means the task does not repeat. buildJobDetail derives is_cycle from it ("0"
     * or "1"), and submitJob refuses a repeating task that has no end date.
     */
    private String cycleType = "";
    private String cycleEndDate = "";
    private String jobId = "";
    private String content = "";
    private String contentRich = "";
    /**
     * Switched between "group_all" and "owner_only" by the switch in the more-settings popup.
     * buildJobDetail can still force "owner_only" depending on the target.
     */
    private String visibility = "group_all";
    /**
     * Created in onCreate when the intent gives none. Results with codes 3 and 48 can replace the
     * whole list object, so code must not hold on to an old reference to these lists.
     */
    private ArrayList<GroupUser> owners = null;
    private ArrayList<GroupUser> followers = null;
    /**
     * resources and resourceLengths are parallel lists: entry i of resourceLengths is the size
     * string for entry i of resources. Every add and remove changes both at the same index so they
     * stay the same length.
     */
    private ArrayList<String> resources = null;
    private ArrayList<String> resourceLengths = null;
    private ArrayList<String> noticeSet = null;
    /**
     * Non-image attachments. refreshAttachmentList shows them after the image resources, and
     * buildJobDetail sends them as GroupFileContent entries of type "files".
     */
    private ArrayList<FileContent> files = new ArrayList<FileContent>();
    private ArrayList<JobDetailContent> subTasks = null;
    /**
     * The sub-task open in the sub-task editor: a new draft from openSubTaskEditor or an existing
     * item from showSubTaskMenu. The result for request 49 replaces it in subTasks if it is still
     * there and otherwise appends the result.
     */
    private JobDetailContent editingSubTask = null;
    /**
     * When set, submitJob always queues the task offline, even with a network connection, and
     * saveOfflineAndFinish leaves GlobalDefine.offlineJobCreated alone.
     */
    private boolean fromHome = false;
    /**
     * True only when the intent carries a task to copy together with the copy flag. It turns off
     * normalizeScope and turns on the date shifting in shiftDates.
     */
    private boolean isCopy = false;
    private SubTaskAdapter subTaskAdapter = null;

    /**
     * When the guide overlay is dismissed, shows the bottom bar again and, after 300 ms, gives the
     * content editor focus and opens the keyboard.
     */
    GuideHelper.OnGuideDismissListener keyboardCallback2 = new GuideHelper.OnGuideDismissListener() {

        @Override
        public void onDismiss() {
            bottomRoot.setVisibility(View.VISIBLE);
            contentEdit.postDelayed(new Runnable() {

                @Override
                public void run() {

                    GroupsHelper.focusAndShowKeyboard(CreateTaskActvityNew.this, contentEdit);

                }
            }, 300);
        }
    };

    /**
     * Adjusts the target before the views exist; copies are left untouched. If the company setting
     * forbids private tasks, a p2p target, or no target with either no project or a private
     * project, becomes the user's own group, and the project, owners and sub-tasks are cleared.
     * Otherwise "PRIVATE_JOB_ID" becomes an empty group (a private task), and a completely empty
     * target becomes the user's own group. onCreate calls this after owners and subTasks are made
     * non-null, because both are cleared here.
     */
    private void normalizeScope() {
        if (!isCopy) {
            if (currentUser.getCom_info() != null && currentUser.getCom_info().getExt_config() != null
                    && currentUser.getCom_info().getExt_config().getDisable_create_private_job().equals("1")) {
                if (getTargetType().equals("another_user_id")) {
                    groupId = GroupsHelper.getGroupIdOfUser(currentUser.getId());
                    projectId = "";
                    owners.clear();
                    subTasks.clear();
                } else if (getTargetType().equals("")) {
                    if (projectId.equals("") || isPrivateProjectSelected()) {
                        groupId = GroupsHelper.getGroupIdOfUser(currentUser.getId());
                        projectId = "";
                        owners.clear();
                        subTasks.clear();
                    }
                }
            } else {
                if (groupId.equals("PRIVATE_JOB_ID")) {
                    groupId = "";
                } else if (groupId.equals("") && projectId.equals("") && customerId.equals("")) {
                    groupId = GroupsHelper.getGroupIdOfUser(currentUser.getId());
                    owners.clear();
                    subTasks.clear();
                }
            }
        }
    }

    /**
     * True only when there is no group, a project id is set, GroupDataService knows that project,
     * and the project's is_crossdep flag is the string "true". Owner, popup and visibility logic
     * all branch on this.
     */
    private boolean isCrossDepProjectSelected() {
        boolean flag = false;
        if (groupId.equals("") && !projectId.equals("")) {
            ProjectItemContent project = GroupDataService.getInstance().findProject(projectId);
            if (project != null && project.getIs_crossdep().equals("true")) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Uses the same precondition as isCrossDepProjectSelected (no group, project set), but tests
     * the project's private check instead. An unknown project id gives false.
     */
    private boolean isPrivateProjectSelected() {
        boolean flag = false;
        if (groupId.equals("") && !projectId.equals("")) {
            ProjectItemContent project = GroupDataService.getInstance().findProject(projectId);
            if (project != null && project.checkIsPrivateProject()) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Shown when isDeadlineValid fails. Confirming submits the task anyway through submitJob, and
     * cancelling only closes the dialog so the user can adjust the dates.
     */
    private void showDeadlineWarning() {
        String message = "任务截止时间晚于项目截止时间,是否确定创建任务?";

        Builder builder = DialogHelper.createTitledDialog(CreateTaskActvityNew.this, "");
        builder.setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitJob();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Marks the more-settings button as selected while the popup is visible; the popup's dismiss
     * listener clears that state again.
     */
    private void showMoreSettingPopup() {
        moreSettingButton.setSelected(true);
        // The popup and all its click handlers are built once. Later calls only show it again, so
        // everything inside reads the current field values at click time rather than copying them
        // here.
        if (morePopup == null) {
            View rootView = LayoutInflater.from(CreateTaskActvityNew.this).inflate(R.layout.dialog_more_setting_popup, null, false);
            morePopup = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            morePopup.setFocusable(true);
            morePopup.setOutsideTouchable(true);
            // An empty BitmapDrawable background lets outside touches and the back key dismiss the
            // PopupWindow on older Android versions, which works together with setOutsideTouchable
            // above.
            morePopup.setBackgroundDrawable(new BitmapDrawable());
            final ImageView levelImage = (ImageView) rootView.findViewById(R.id.create_job_level_image);
            final ImageView visibleImage = (ImageView) rootView.findViewById(R.id.task_visible_img);
            visibleRoot = rootView.findViewById(R.id.task_visible_root);
            updateLevelIcon(levelImage);
            rootView.findViewById(R.id.create_job_level_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLevelPicker(levelImage);
                }
            });

            rootView.findViewById(R.id.create_job_file_btn).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showAddAttachmentMenu();

                }
            });

            rootView.findViewById(R.id.create_job_voice_btn).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showVoiceInput();

                }
            });
            rootView.findViewById(R.id.create_job_repeat_btn).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openRepeatSettings();
                }
            });

            // For a customer target, opens the CRM picker with the current follower ids. For other
            // targets it opens the group user picker with the follower list, and a p2p target
            // passes an empty group so the picker is not limited to the "p2p_" pseudo-group. The
            // chosen followers come back under result code 48.
            rootView.findViewById(R.id.create_job_follows_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getTargetType().equals("customer_id")) {
                        ArrayList<String> userIds = new ArrayList<String>();
                        for (GroupUser user : followers) {
                            userIds.add(user.getUser_id());
                        }
                        ActivityLauncher.openCrmAddCustomerOwnerForCustomer(CreateTaskActvityNew.this, 3, customerId,
                                userIds);
                    } else {
                        String scopeGroupId = groupId;
                        if (getTargetType().equals("another_user_id")) {
                            scopeGroupId = "";
                        }
                        ActivityLauncher.openSelectGroupUserWithJob(CreateTaskActvityNew.this, 11, scopeGroupId, "", "", visibility,
                                "", "", "", "", "", "", "", "", followers);
                    }

                }
            });

            // Each tap flips between "group_all" and "owner_only" and redraws the switch. Whether
            // the switch is visible at all is decided by getPopupOffset.
            visibleImage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (visibility.equals("group_all")) {
                        visibility = "owner_only";
                    } else {
                        visibility = "group_all";
                    }
                    updateVisibleIcon(visibleImage);
                }
            });

            morePopup.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss() {
                    moreSettingButton.setSelected(false);
                }
            });

            // Places the pointer view under the middle of the more-settings button. For example,
            // with a screen 1080 px wide and a button 200 px wide the margin is 980 px minus
            // dpToPx(8). It uses the button width at first build, so the button must already be
            // laid out.
            View flagView = rootView.findViewById(R.id.dialog_more_setting_flag);
            int offsetLeft = GroupsHelper.getScreenWidth(CreateTaskActvityNew.this, 0) - moreSettingButton.getWidth() / 2;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) flagView.getLayoutParams();
            layoutParams.leftMargin = offsetLeft - GroupsHelper.dpToPx(8);
            flagView.setLayoutParams(layoutParams);
            updateVisibleIcon(visibleImage);
        }

        // The popup is raised above bottomFlag by 90 dp or 49 dp, the height chosen in
        // getPopupOffset depending on whether the visibility row is shown.
        morePopup.showAsDropDown(bottomFlag, 0, -GroupsHelper.dpToPx(getPopupOffset()));
    }

    /**
     * Also moves pending text into the editors: content and contentRich, filled by loadFromIntent
     * or the voice input, are written into the editors once and then reset to "", so later calls
     * leave the user's edits alone.
     */
    private void refreshAttachmentList() {
        if (content != null && !content.equals("")) {
            contentEdit.setText(content);
            contentEdit.setSelection(content.length());
            content = "";
        }

        if (contentRich != null && !contentRich.equals("")) {
            richContentEdit.setText(contentRich);

            contentRich = "";

        }

        // Rebuilds the attachment strip from scratch. Image path strings come first, then
        // FileContent items, and the onDelete listener in onCreate tells the two kinds apart with
        // instanceof.
        attachmentManager.clear();

        ArrayList<Object> combinedList = new ArrayList<Object>();
        if (resources != null) {
            combinedList.addAll(resources);
        }
        if (files != null) {
            combinedList.addAll(files);
        }
        attachmentManager.setItems(combinedList);

    }


    /**
     * Removes the first entry equal to the given file after confirmation and redraws. If the file
     * is no longer in the list, nothing happens.
     */
    public void confirmRemoveFile(final FileContent file) {
        Builder builder = DialogHelper.createTitledDialog(CreateTaskActvityNew.this, "确认移除?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int removeIndex = files.indexOf(file);
                if (removeIndex != -1) {
                    files.remove(removeIndex);
                    refreshAttachmentList();
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * Removes the resource and its size entry at the same index so the two parallel lists stay
     * aligned. If the path is not found (-1), nothing happens.
     */
    public void confirmRemoveResource(final String resource) {
        Builder builder = DialogHelper.createTitledDialog(CreateTaskActvityNew.this, "确认移除?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                int removeIndex = resources.indexOf(resource);
                if (removeIndex != -1) {
                    resources.remove(removeIndex);
                    resourceLengths.remove(removeIndex);
                    refreshAttachmentList();
                }

            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * A repeating task needs an end date, so with an empty endDate only a toast is shown.
     * Otherwise the repeat screen opens with the current type and end, and its result returns
     * under request code 75.
     */
    public void openRepeatSettings() {
        if (endDate.equals("")) {
            GroupsHelper.showToast("无期限任务不能设置循环", 10);
            return;
        }

        ActivityLauncher.openJobSetRepeat(CreateTaskActvityNew.this, "", cycleType, cycleEndDate);
    }

    /**
     * Moves dates in two modes. With rebuild set, a negative GroupsHelper.getDaysToDate result is
     * flipped and added in days to the start date, the end date if set, and each sub-task's
     * non-empty dates; for example -3 moves everything 3 days later. Without rebuild, only
     * sub-task dates move, by moveValue minutes. Empty dates are skipped in both modes.
     */
    private void shiftDates(int moveValue, boolean rebuild) {
        if (rebuild) {
            // This mode works only when startDate is set. A zero or positive day count leaves
            // every date as it is.
            if ((startDate != null && !startDate.equals(""))) {
                int diff = GroupsHelper.getDaysToDate(startDate);
                if (diff < 0) {

                    diff = -diff;
                    DateTime tempDate = new DateTime(startDate);
                    tempDate = tempDate.plusDays(diff);
                    startDate = tempDate.format("YYYY-MM-DD hh:mm:ss");
                    if (!(endDate == null || endDate.equals(""))) {
                        tempDate = new DateTime(endDate);
                        tempDate = tempDate.plusDays(diff);
                        endDate = tempDate.format("YYYY-MM-DD hh:mm:ss");
                    }

                    // shift the subtasks properly
                    if (subTasks != null && !subTasks.isEmpty()) {
                        for (JobDetailContent subJob : subTasks) {
                            if (!subJob.getStart_date().equals("")) {
                                DateTime subTempDate = new DateTime(subJob.getStart_date());
                                subTempDate = subTempDate.plusDays(diff);
                                subJob.setStart_date(subTempDate.format("YYYY-MM-DD hh:mm:ss"));
                            }
                            if (!subJob.getEnd_date().equals("")) {
                                DateTime subTempDate = new DateTime(subJob.getEnd_date());
                                subTempDate = subTempDate.plusDays(diff);
                                subJob.setEnd_date(subTempDate.format("YYYY-MM-DD hh:mm:ss"));
                            }
                        }
                    }
                }
            }
        } else {
            // A zero shift returns early. Otherwise moveValue is a count of minutes, passed as the
            // fifth argument (minutes) of date4j plus or minus; Spillover lets values roll past
            // the end of a month into the next one.
            if (moveValue == 0) {
                return;
            }
            // shift the subtasks properly
            if (subTasks != null && !subTasks.isEmpty()) {
                for (JobDetailContent subJob : subTasks) {

                    if (!subJob.getStart_date().equals("")) {
                        DateTime subTempDate = new DateTime(subJob.getStart_date());
                        if (moveValue < 0) {
                            // minus is given the absolute value so both directions use a positive
                            // amount. For example, moveValue -90 subtracts 90 minutes from each
                            // sub-task date.
                            subTempDate = subTempDate.minus(0, 0, 0, 0, -moveValue, 0, 0, DateTime.DayOverflow.Spillover);
                        } else {
                            subTempDate = subTempDate.plus(0, 0, 0, 0, moveValue, 0, 0, DateTime.DayOverflow.Spillover);
                        }
                        subJob.setStart_date(subTempDate.format("YYYY-MM-DD hh:mm:ss"));
                    }

                    if (!subJob.getEnd_date().equals("")) {
                        DateTime subTempDate = new DateTime(subJob.getEnd_date());
                        if (moveValue < 0) {
                            subTempDate = subTempDate.minus(0, 0, 0, 0, -moveValue, 0, 0, DateTime.DayOverflow.Spillover);
                        } else {
                            subTempDate = subTempDate.plus(0, 0, 0, 0, moveValue, 0, 0, DateTime.DayOverflow.Spillover);
                        }
                        subJob.setEnd_date(subTempDate.format("YYYY-MM-DD hh:mm:ss"));
                    }
                }
            }

        }

    }

    /**
     * Records each path with its size from GroupsHelper.getFileSize stored as a string, keeping
     * the two lists aligned, and then redraws the strip once after all paths are added.
     */
    public void addResources(List<String> photos) {

        for (String photo : photos) {
            this.resources.add(photo);
            this.resourceLengths.add("" + GroupsHelper.getFileSize(photo));
        }
        refreshAttachmentList();
    }

    /**
     * The chosen row is matched by its label text rather than its index. The camera, album picker
     * and file chooser report back through onActivityResult under request codes 8, 11 and 31, and
     * the cancel row only closes the dialog.
     */
    public void showAddAttachmentMenu() {
        hideKeyboards();
        ArrayList<CharSequence> photoOptions = new ArrayList<CharSequence>();
        photoOptions.add("相机");
        photoOptions.add("从相册选择");
        photoOptions.add("附件");
        photoOptions.add("取消");
        final CharSequence[] items = photoOptions.toArray(new CharSequence[photoOptions.size()]);

        Builder builder = DialogHelper.createTitledDialog(CreateTaskActvityNew.this, "");

        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CharSequence selected = items[which];
                if (selected.equals("相机")) {
                    takePhoto();
                } else if (selected.equals("从相册选择")) {

                    openAlbumPicker();

                } else if (selected.equals("附件")) {
                    ActivityLauncher.openFileChooser(CreateTaskActvityNew.this);
                }
            }
        });

        builder.setTitle("请选择").create().show();
    }

    /**
     * Only non-empty recognized text has an effect. It is appended to the current content, the
     * returned images and their sizes are appended to the parallel resource lists, and
     * refreshAttachmentList then writes the same text into the editor again and resets content.
     */
    public void showVoiceInput() {

        hideKeyboards();
        VoiceInputDialog voiceInputDialog = new VoiceInputDialog(CreateTaskActvityNew.this, false, new VoiceInputDialog.CommandListener() {
            @Override
            public void onVoiceResult(String voice, ArrayList<String> images, ArrayList<String> simgs) {
                if (!voice.equals("")) {
                    String contentTemp = contentEdit.getText().toString();
                    contentTemp = contentTemp + voice;
                    contentEdit.setText(contentTemp);
                    contentEdit.setSelection(contentTemp.length());
                    content=contentTemp;

                    resources.addAll(images);
                    resourceLengths.addAll(simgs);
                    refreshAttachmentList();
                    // If the spoken text contains a time, it becomes the start date and the end
                    // date is set one hour later (the fourth plus argument is hours); for example
                    // a start at 09:00 gives an end at 10:00.
                    String dateStamp = TimeParser.extractTime(CreateTaskActvityNew.this, voice);
                    if (!dateStamp.equals("")) {
                        startDate = dateStamp;
                        DateTime tempEndDate = new DateTime(dateStamp);
                        tempEndDate = tempEndDate.plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover);
                        endDate = tempEndDate.format("YYYY-MM-DD hh:mm:ss");
                        updateDateLabel();
                    }

                }
            }
        });
        voiceInputDialog.show();
    }

    /**
     * Maps the level to the dialog's row: very important is 0, important is 1, and anything else
     * is 2.
     */
    public void showLevelPicker(final ImageView levelImage) {
        int selectedIndex = 0;
        if (level.equals("3-very_important")) {
            selectedIndex = 0;
        } else if (level.equals("2-important")) {
            selectedIndex = 1;
        } else {
            selectedIndex = 2;
        }

        TaskLevelDialog levelDia = new TaskLevelDialog(this, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An index of 3 leaves the level unchanged. Index 0 or 1 sets a raised level, and
                // any other index resets it to "1-normal" before the icon is redrawn.
                if (which != 3) {
                    level = "1-normal";

                    if (which == 0) {
                        level = "3-very_important";
                    } else if (which == 1) {
                        level = "2-important";
                    }
                    updateLevelIcon(levelImage);
                }

            }
        });

        levelDia.showWithLevel(selectedIndex);
    }

    private void updateLevelIcon(ImageView levelImage) {
        if (level.equals("3-very_important")) {
            levelImage.setImageResource(R.drawable.icon_newtask_veryveryimportant);
        } else if (level.equals("2-important")) {
            levelImage.setImageResource(R.drawable.icon_newtask_veryimportant);
        } else {
            levelImage.setImageResource(R.drawable.icon_newtask_important);
        }
    }

    /**
     * Adds a 50 dp circular avatar with 2 dp padding to the owner row. Tapping it offers to remove
     * that owner. The image comes from the disk cache and falls back to the default avatar.
     */
    private void addOwner(final GroupUser user) {

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(GroupsHelper.dpToPx(50), GroupsHelper.dpToPx(50));
        ImageView avatar = new CircleAvatar(this);
        int padding = GroupsHelper.dpToPx(2);
        avatar.setPadding(padding, padding, padding, padding);
        avatar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showOwnerRemoveMenu(user);
            }
        });
        ImageLoader.getInstance().displayDisk(user.getAvatar(), avatar, DefaultBitmaps.getAvatarNull(), imageCache);
        layoutParams.topMargin = 0;
        peopleRoot.addView(avatar, layoutParams);
    }

    private String fromHtmlBreaks(String text) {
        if (text != null) {
            text = text.replace("<br/>", ">");
            text = text.replace("\r", "<br/>");
        }
        return text;
    }

    /**
     * Turns every line break into "<br/>". "\r\n" is replaced first so that a Windows-style break
     * becomes one tag, not two; for example "a\r\nb" gives "a<br/>b".
     */
    private String toHtmlBreaks(String text) {
        if (text != null) {
            text = text.replace("\r\n", "<br/>");
            text = text.replace("\n", "<br/>");
            text = text.replace("\r", "<br/>");
        }
        return text;
    }

    /**
     * Chooses how high the popup sits above bottomFlag and shows or hides its visibility row to
     * match. A cross-department project or any group target gives 90 dp with the row shown, and no
     * group gives 49 dp with the row hidden. visibleRoot must already exist.
     */
    private int getPopupOffset() {
        int offset;
        if (isCrossDepProjectSelected()) {
            offset = 90;
            visibleRoot.setVisibility(View.VISIBLE);
        } else if (groupId.equals("")) {
            offset = 49;
            visibleRoot.setVisibility(View.GONE);
        } else {
            offset = 90;
            visibleRoot.setVisibility(View.VISIBLE);
        }
        return offset;
    }

    /**
     * Checks customer, then project, then group. If a customer or project id is set but cannot be
     * found, the label keeps its previous text. With no group target, or with an unknown group,
     * the label shows the personal-task text.
     */
    private void updateTargetLabel() {
        if (!customerId.equals("")) {
            CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(customerId);
            if (customer != null) {
                projectNameText.setText("[客户]" + customer.getName());
            }
        } else if (!projectId.equals("")) {
            ProjectItemContent project = GroupDataService.getInstance().findProject(projectId);
            if (project != null) {
                projectNameText.setText("[项目]" + project.getTitle());
            }
        } else {
            if (!getTargetType().equals("from_group_id")) {
                projectNameText.setText("个人");
            } else {
                GroupInfo tempGroup = GroupDataService.getInstance().findGroupInfo(groupId);
                if (tempGroup == null) {
                    projectNameText.setText("个人");
                } else {
                    projectNameText.setText("[部门]" + tempGroup.getGroup_name());
                }
            }
        }
    }


    /**
     * Covers four cases: both dates empty hides the label and icon; only an end date shows "not
     * set - end"; only a start date shows "start - not set"; both show the range. Visibility is
     * reset to visible first so a hidden label reappears once a date is set.
     */
    private void updateDateLabel() {
        endDateText.setVisibility(View.VISIBLE);
        endDateIcon.setVisibility(View.VISIBLE);
        if (endDate.equals("") && startDate.equals("")) {
            endDateText.setVisibility(View.GONE);
            endDateIcon.setVisibility(View.GONE);
        } else if (!endDate.equals("") && startDate.equals("")) {
            endDateText.setText("未设定 - " + GroupsHelper.toMonthDayHourMinute(endDate));
        } else if (endDate.equals("") && !startDate.equals("")) {
            endDateText.setText(GroupsHelper.toMonthDayHourMinute(startDate) + " - 未设定");
        } else {
            endDateText.setText(GroupsHelper.toMonthDayHourMinute(startDate) + " - " + GroupsHelper.toMonthDayHourMinute(endDate));
        }

    }

    /**
     * An empty cycle hides the label and icon. A known cycle type shows its name, while an unknown
     * type leaves the text from the previous call.
     */
    private void updateRepeatLabel() {
        if (cycleType.equals("")) {
            repeatText.setText("不重复");
            repeatIcon.setImageResource(R.drawable.group_task_no_repeat);
            repeatText.setVisibility(View.GONE);
            repeatIcon.setVisibility(View.GONE);
        } else {
            repeatIcon.setImageResource(R.drawable.group_task_repeat);
            repeatText.setVisibility(View.VISIBLE);
            repeatIcon.setVisibility(View.VISIBLE);
            if (cycleType.equals("every_day")) {
                repeatText.setText("每天");
            } else if (cycleType.equals("every_workday")) {
                repeatText.setText("工作日");
            } else if (cycleType.equals("every_week")) {
                repeatText.setText("每周");
            } else if (cycleType.equals("every_month")) {
                repeatText.setText("每月");
            } else if (cycleType.equals("every_year")) {
                repeatText.setText("每年");
            }
        }
    }

    /**
     * The "disable" drawable stands for "group_all" and the "enable" drawable for "owner_only", so
     * the switch reads as on when the task is limited to its owners.
     */
    private void updateVisibleIcon(ImageView imageView) {
        if (visibility.equals("group_all")) {
            imageView.setImageResource(R.drawable.android_button_disable);
        } else {
            imageView.setImageResource(R.drawable.android_button_enable);
        }
    }

    /**
     * The divider under the header is shown only when there is at least one sub-task, and the
     * adapter then redraws the list from subTasks.
     */
    private void updateSubTaskList() {

        if (subTasks == null || subTasks.isEmpty()) {
            topDivider.setVisibility(View.GONE);
        } else {
            topDivider.setVisibility(View.VISIBLE);
        }

        subTaskAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws every owner avatar. The count label stops at 99, so 120 owners show "99". The row is
     * hidden when there are no owners or the keyboard is open, and shown when the keyboard is
     * closed; with an unknown keyboard state the row keeps its visibility.
     */
    private void refreshPeopleList() {
        peopleRoot.removeAllViews();
        int size = owners.size();
        addOwnerNumText.setText(size > 99 ? "99" : size + "");
        for (int i = 0; i < size; i++) {
            final GroupUser user = owners.get(i);
            addOwner(user);

        }

        // Any keyboard state other than open or closed leaves the row as it is.
        if (size == 0 || keyboardLayout.getKeyboardState() == KeyboardLayout.STATE_OPEN) {
            peopleScroll.setVisibility(View.GONE);
        } else if (keyboardLayout.getKeyboardState() == KeyboardLayout.STATE_CLOSED) {
            peopleScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For a p2p target, an empty new group is ignored and nothing changes. Otherwise the group
     * replaces the project and customer, and every sub-task gets the new group and loses its
     * customer. Owners are not changed here; callers follow with refreshOwners.
     */
    private void setGroupTarget(final String newGroupId) {

        if (getTargetType().equals("another_user_id")) {
            if (newGroupId.equals("")) {
                return;
            }
        }

        groupId = newGroupId;
        if (subTasks != null) {
            for (int i = 0; i < subTasks.size(); i++) {
                final JobDetailContent subJob = subTasks.get(i);
                subJob.setFrom_group_id(newGroupId);
                subJob.setCustomer_id("");
            }
        }
        projectId="";
        customerId="";

        // An open popup is closed and reopened so its height and visibility row match the new
        // target.
        if (morePopup != null && morePopup.isShowing()) {
            morePopup.dismiss();
            morePopup.showAsDropDown(bottomFlag, 0, -GroupsHelper.dpToPx(getPopupOffset()));
        }
        updateTargetLabel();
    }

    /**
     * Clears the customer but keeps the group, and copies the project id into every sub-task. A
     * null id is stored as given, so callers that read it from an intent pass whatever the intent
     * held.
     */
    private void setProjectTarget(final String projectId) {

        this.customerId = "";
        this.projectId = projectId;
        if (subTasks != null) {
            for (int i = 0; i < subTasks.size(); i++) {
                final JobDetailContent subJob = subTasks.get(i);
                subJob.setProject_id(this.projectId);
            }
        }
        updateTargetLabel();
    }

    /**
     * Makes the customer the only target: group and project are cleared, followers and owners are
     * emptied so refreshOwners can load the customer defaults, and each sub-task is moved to the
     * customer.
     */
    private void setCustomerTarget(final String customerId) {

        this.customerId = customerId;
        groupId = "";
        projectId = "";

        followers.clear();
        owners.clear();
        if (subTasks != null) {
            for (int i = 0; i < subTasks.size(); i++) {
                final JobDetailContent subJob = subTasks.get(i);
                subJob.setFrom_group_id("");
                subJob.setProject_id("");
                subJob.setCustomer_id(customerId);
            }
        }
        if (morePopup != null && morePopup.isShowing()) {
            morePopup.dismiss();
            morePopup.showAsDropDown(bottomFlag, 0, -GroupsHelper.dpToPx(getPopupOffset()));
        }
        updateTargetLabel();
    }

    /**
     * Fills owners from the current target. A customer target takes the customer's owners, and its
     * followers too when none were chosen. A p2p target takes the current user. A cross-department
     * project takes the current user if that user is an owner or member, otherwise the project
     * owners. A group the user belongs to, or an unknown group, takes the current user; otherwise
     * the group users with role 2 are taken.
     */
    private void loadDefaultOwners() {
        owners.clear();
        final UserProfile user = UserSession.getCurrentUser();
        if (getTargetType().equals("customer_id")) {
            owners.addAll(getCustomerOwnerUsers());
            if (followers.isEmpty()) {
                followers.addAll(getCustomerFollowerUsers());
            }
        } else {
            if (getTargetType().equals("another_user_id")) {
                GroupUser currentUser = new GroupUser();
                currentUser.setUser_id(user.getId());
                currentUser.setNickname(user.getNickname());
                currentUser.setAvatar(user.getAvatar());
                owners.add(currentUser);
            } else {
                // The cross-department branch returns early, so the group lookup below runs only
                // for group targets or ordinary projects.
                if (isCrossDepProjectSelected()) // 跨部门项目
                {
                    ProjectItemContent project = GroupDataService.getInstance().findProject(projectId);
                    if (project != null && project.getIs_crossdep().equals("true")) {

                        if (project.isOwner(user.getId()) || project.isMember(user.getId())) {
                            GroupUser currentUser = new GroupUser();
                            currentUser.setUser_id(user.getId());
                            currentUser.setNickname(user.getNickname());
                            currentUser.setAvatar(user.getAvatar());
                            owners.add(currentUser);
                        } else if (project.getOwner_uids() != null) {
                            for (String userId : project.getOwner_uids()) {
                                GroupUser groupUser = GroupDataService.getInstance().getUserById(userId);
                                if (groupUser != null) {
                                    owners.add(groupUser);
                                }
                            }
                        }

                        return;
                    }
                }

                // An unknown group (null) also gives the current user, which covers the case with
                // neither a group nor a project.
                GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(groupId);
                if (groupInfo == null || groupInfo.getUser(user.getId()) != null) {
                    GroupUser currentUser = new GroupUser();
                    currentUser.setUser_id(user.getId());
                    currentUser.setNickname(user.getNickname());
                    currentUser.setAvatar(user.getAvatar());
                    owners.add(currentUser);
                } else {
                    for (GroupUser guser : groupInfo.getGroup_users()) {
                        // Only users whose user_role equals 2 are added, so a group with none of
                        // them leaves owners empty.
                        if (guser.getUser_role() == 2) {
                            owners.add(guser);
                        }
                    }
                }
            }
        }
    }

    /**
     * If the current user manages the customer, the list holds only that user. Otherwise it holds
     * the customer's listed owners that GroupDataService can resolve. An unknown customer gives an
     * empty list.
     */
    private ArrayList<GroupUser> getCustomerOwnerUsers() {
        CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(customerId);
        final ArrayList<GroupUser> users = new ArrayList<GroupUser>();
        if (customer != null) {
            if (customer.isCustomerManager(currentUser.getId())) {
                GroupUser user = new GroupUser();
                user.setUser_id(currentUser.getId());
                user.setNickname(currentUser.getNickname());
                user.setAvatar(currentUser.getAvatar());
                users.add(user);

            } else {
                if (customer.getOwner_uids() != null) {
                    for (String managerId : customer.getOwner_uids()) {
                        GroupUser user = GroupDataService.getInstance().getUserById(managerId);
                        if (user != null) {
                            users.add(user);
                        }
                    }
                }
            }
        }

        return users;
    }

    /**
     * A manager of the customer gets no default followers (an empty list). A follower gets only
     * themselves, and anyone else gets the customer's resolvable follower users. An unknown
     * customer gives an empty list.
     */
    private ArrayList<GroupUser> getCustomerFollowerUsers() {
        CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(customerId);
        final ArrayList<GroupUser> users = new ArrayList<GroupUser>();
        if (customer != null) {
            if (customer.isCustomerManager(currentUser.getId())) {
                return users;
            }

            if (customer.isCustomerFollower(currentUser.getId())) {
                GroupUser user = new GroupUser();
                user.setUser_id(currentUser.getId());
                user.setNickname(currentUser.getNickname());
                user.setAvatar(currentUser.getAvatar());
                users.add(user);
            } else {
                if (customer.getFollower_uids() != null) {
                    for (String userId : customer.getFollower_uids()) {
                        GroupUser user = GroupDataService.getInstance().getUserById(userId);
                        if (user != null) {
                            users.add(user);
                        }
                    }
                }
            }
        }

        return users;
    }

    private void hideKeyboards() {
        GroupsHelper.hideKeyboard(this, contentEdit);
        GroupsHelper.hideKeyboard(this, richContentEdit);
    }

    /**
     * Finds the views, sets up the list with its header and footer, and registers all click, key,
     * text and keyboard listeners. It must run after setContentView and before attachmentManager
     * is created, which needs the footer views.
     */
    private void initViews() {
        bottomFlag = findViewById(R.id.create_job_bottom_flag);
        bottomRoot = (LinearLayout) findViewById(R.id.create_job_bottom_root);
        subTaskList = (ListView) findViewById(R.id.create_job_sub_list);
        keyboardLayout = (KeyboardLayout) findViewById(R.id.create_job_root);
        View headView = getLayoutInflater().inflate(R.layout.head_create_job, null);
        View footerView = getLayoutInflater().inflate(R.layout.foot_create_job, null);
        // The header and footer are list rows, so adapter positions seen by DynamicListView start
        // after the header at 1; SubTaskAdapter subtracts one for this.
        subTaskList.addHeaderView(headView);
        subTaskList.addFooterView(footerView);
        topDivider = (LineView) headView.findViewById(R.id.create_job_top_divider);
        chooseProjectRoot = (LinearLayout) headView.findViewById(R.id.chose_project_root);
        chooseProjectRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String scopeGroupId = groupId;
                if (getTargetType().equals("another_user_id")) {
                    scopeGroupId = "";
                }
                ActivityLauncher.openSearchProject(CreateTaskActvityNew.this, 8, scopeGroupId, "", "", visibility,
                        "", "", "", "", "", "", "1", projectId, owners,
                        currentUser.getId());
            }
        });
        projectNameText = (TextView) headView.findViewById(R.id.project_name);
        subTaskAdapter = new SubTaskAdapter();
        subTaskList.setAdapter(subTaskAdapter);


        // Posted 100 ms after the keyboard closes. It shows the add-owner hint and shows the owner
        // row only when owners exist; a keyboard-open event cancels it.
        final Runnable showPeopleRunnable = new Runnable() {

            @Override
            public void run() {

                addOwnerHintImage.setVisibility(View.VISIBLE);
                if (owners == null || owners.size() == 0) {
                    peopleScroll.setVisibility(View.GONE);
                } else {
                    peopleScroll.setVisibility(View.VISIBLE);
                }

            }
        };

        moreSettingButton = (TextView) findViewById(R.id.create_job_more_setting);
        moreSettingButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                showMoreSettingPopup();

            }
        });

        keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {

            @Override
            public void onKeyboardStateChanged(int state) {


                // Keyboard closed: the owner row appears after 100 ms and the popup closes. Keyboard
                // open: the pending show is cancelled and the row is hidden at once and again 100
                // ms later.
                if (state == KeyboardLayout.STATE_CLOSED) {
                    peopleScroll.postDelayed(showPeopleRunnable, 100);
                    if (morePopup != null && morePopup.isShowing()) {
                        morePopup.dismiss();
                    }
                } else if (state == KeyboardLayout.STATE_OPEN) {
                    keyboardLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            peopleScroll.setVisibility(View.GONE);
                        }
                    }, 100);
                    peopleScroll.removeCallbacks(showPeopleRunnable);
                    peopleScroll.setVisibility(View.GONE);
                    addOwnerHintImage.setVisibility(View.INVISIBLE);
                }

            }
        });

        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (confirmExit()) {
                    finish();
                }

            }
        });
        TextView titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("取消");

        TextView titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("确定");
        titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        // If the task end date is after the project end date, a confirmation dialog is shown
        // first; otherwise the task is submitted directly.
        titleRightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isDeadlineValid()) {
                    submitJob();
                } else {
                    showDeadlineWarning();
                }

            }
        });

        addOwnerHintImage = (ImageView) findViewById(R.id.create_job_add_owner_hint_img);
        addOwnerHintImage.setVisibility(View.INVISIBLE);
        addOwnerNumText = (TextView) findViewById(R.id.create_job_add_owner_num);
        peopleRoot = (LinearLayout) findViewById(R.id.create_job_people_root);
        peopleScroll = (HorizontalScrollView) findViewById(R.id.create_job_people_scroll);
        peopleScroll.setVisibility(View.INVISIBLE);
        filesRoot = (LinearLayout) footerView.findViewById(R.id.create_job_files_root);
        contentEdit = (EditText) headView.findViewById(R.id.create_job_content);

        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Looks for a time in the typed text on every change. A match sets the start date and
            // an end date one hour later, overwriting dates picked earlier.
            @Override
            public void afterTextChanged(Editable s) {
                String inText = s.toString();

                String dateStamp = TimeParser.extractTime(CreateTaskActvityNew.this, inText);
                if (!dateStamp.equals("")) {
                    startDate = dateStamp;
                    DateTime tempEndDate = new DateTime(dateStamp);
                    tempEndDate = tempEndDate.plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover);
                    endDate = tempEndDate.format("YYYY-MM-DD hh:mm:ss");
                    updateDateLabel();
                }

                // A trailing newline is removed and focus moves to the rich editor. setText runs
                // this watcher once more on text without the newline, so it does not loop.
                if (inText.endsWith("\n")) {
                    contentEdit.setText(inText.substring(0, inText.length() - 1));
                    GroupsHelper.focusAndShowKeyboard(CreateTaskActvityNew.this, richContentEdit);
                }

            }
        });

        richContentEdit = (EditText) headView.findViewById(R.id.create_job_content_rich);
        // Delete on an empty rich editor is consumed (returns true) and jumps back to the end of
        // the content editor. Every other key passes through.
        richContentEdit.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        String inText = richContentEdit.getText().toString();
                        if (inText.equals("")) {
                            GroupsHelper.focusAndShowKeyboard(CreateTaskActvityNew.this, contentEdit);
                            contentEdit.setSelection(contentEdit.getText().toString().length());
                            return true;
                        }
                    }
                }

                return false;

            }
        });

        fileScrollView = (HorizontalScrollView) footerView.findViewById(R.id.create_job_h_scrollview);
        fileScrollView.setVisibility(View.GONE);
        attachmentLayout = (LinearLayout) footerView.findViewById(R.id.create_job_attachment);


        endDateButton = (LinearLayout) findViewById(R.id.create_job_end_date_btn);
        endDateButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the time screen with the current end, start, duration and reminders. Its
                // result comes back with result code 2.
                ActivityLauncher.openSettingJobTime(CreateTaskActvityNew.this, "", endDate, startDate, duration, noticeSet,
                        "", true, true, false);
            }
        });

        addOwnerButton = (LinearLayout) findViewById(R.id.create_job_add_owner_btn);
        // A customer target uses the CRM picker with the current owner ids. A cross-department
        // project limits the choice to the project's job owners. Other targets use the group
        // picker, with no group scope for p2p. Owner results return with result code 3.
        addOwnerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getTargetType().equals("customer_id")) {
                    ArrayList<String> userIds = new ArrayList<String>();
                    for (GroupUser user : owners) {
                        userIds.add(user.getUser_id());
                    }
                    ActivityLauncher.openCrmAddCustomerOwnerForCustomer(CreateTaskActvityNew.this, 2, customerId, userIds);
                } else {
                    if (isCrossDepProjectSelected()) {
                        ProjectItemContent project = GroupDataService.getInstance().findProject(projectId);
                        ArrayList<String> userIds = new ArrayList<String>();
                        for (GroupUser user : owners) {
                            userIds.add(user.getUser_id());
                        }
                        ActivityLauncher.openCrmAddCustomerOwner(CreateTaskActvityNew.this, 5, project.getJobOwners(), userIds);
                    } else {
                        String scopeGroupId = groupId;
                        if (getTargetType().equals("another_user_id")) {
                            scopeGroupId = "";
                        }

                        ActivityLauncher.openSelectGroupUserWithJob(CreateTaskActvityNew.this, 5, scopeGroupId, "", "", visibility,
                                "", "", "", "", "", "", "", "", owners);
                    }
                }


            }
        });
        subTaskButton = (LinearLayout) findViewById(R.id.create_job_sub_task_btn);
        subTaskButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubTaskEditor();
            }
        });

        endDateIcon = (ImageView) findViewById(R.id.create_job_end_date_icon);
        endDateText = (TextView) findViewById(R.id.create_job_end_date);

        repeatIcon = (ImageView) findViewById(R.id.create_job_repeat_img);
        repeatText = (TextView) findViewById(R.id.create_job_repeat_text);


        LinearLayout endDateRoot = (LinearLayout) footerView.findViewById(R.id.create_job_end_date_root);
        endDateRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openSettingJobTime(CreateTaskActvityNew.this, "", endDate, startDate, duration, noticeSet,
                        "", true, true, false);
            }
        });
        LinearLayout repeatRoot = (LinearLayout) footerView.findViewById(R.id.create_job_repeat_root);
        repeatRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openRepeatSettings();
            }
        });
    }

    /**
     * The form counts as edited if either editor has text after trimming, or if there is at least
     * one resource, file or sub-task. Unedited forms return true so the caller can finish at once.
     * Edited forms show a discard dialog whose confirm button finishes the activity, and the
     * method returns false.
     */
    private boolean confirmExit() {
        boolean isEdited = true;
        if (contentEdit.getText().toString().trim().equals("") && richContentEdit.getText().toString().trim().equals("")) {
            if ((resources == null || resources.isEmpty()) && (files == null || files.isEmpty())
                    && (subTasks == null || subTasks.isEmpty())) {
                isEdited = false;
            }
        }
        if (isEdited) {
            Builder builder = DialogHelper.createTitledDialog(CreateTaskActvityNew.this, "确定放弃已编辑的内容?");

            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            Dialog dialog = builder.create();
            dialog.show();
        }
        return !isEdited;
    }


    /**
     * Removes the owner from the list and redraws the owner row. Sub-task owners are not changed
     * here.
     */
    public void showOwnerRemoveMenu(final GroupUser owner) {

        ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        items.add("从责任人中移除");
        items.add("取消");

        final CharSequence[] itemsArray = items.toArray(new CharSequence[items.size()]);

        Builder dialogBuilder = DialogHelper.createTitledDialog(this, "");
        dialogBuilder.setItems(itemsArray, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (itemsArray[which].equals("从责任人中移除")) {

                    owners.remove(owner);
                    refreshPeopleList();
                }
            }
        });

        Dialog layoutDialog = dialogBuilder.create();
        layoutDialog.show();
    }

    /**
     * Shows subTasks as rows between the list's header and footer and lets DynamicListView reorder
     * them with drag gestures.
     */
    public class SubTaskAdapter extends BaseAdapter implements DynamicListView.Swappable {
        public class SubTaskViewHolder {
            TextView content;
            RelativeLayout root;
        }

        @Override
        public int getCount() {
            return subTasks.size();
        }

        @Override
        public Object getItem(int position) {
            return subTasks.get(position);
        }

        /**
         * Uses the same header-adjusted positions as swapItems: position p maps to subTasks[p-1],
         * and the id is that item's hashCode. Position 0, or any position past the end, gives 0.
         */
        @Override
        public long getItemId(int position) {
            position--;
            if (position >= 0 && position < getCount()) {
                return getItem(position).hashCode();
            } else {
                return 0;
            }
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Reuses the holder stored in the row tag. Each bind sets a new click listener that opens
         * the edit or delete menu for that row's sub-task.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            SubTaskViewHolder holder = null;
            if (view == null) {
                holder = new SubTaskViewHolder();
                view = getLayoutInflater().inflate(R.layout.attachment_create_job_subjob_item_new, null);
                holder.content = (TextView) view.findViewById(R.id.sub_task_content);
                holder.root = (RelativeLayout) view.findViewById(R.id.sub_task_root);
                view.setTag(holder);
            } else {
                holder = (SubTaskViewHolder) view.getTag();
            }

            final JobDetailContent item = (JobDetailContent) getItem(position);
            holder.content.setText(GroupsHelper.getSubTaskText(item));
            holder.root.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSubTaskMenu(item);
                }
            });

            GroupsHelper.adjustItemLayout(holder.content, holder.root);
            return view;
        }

        // Positions are list positions; the header view takes position 0.
        @Override
        public void swapItems(int firstPosition, int secondPosition) {
            firstPosition--;
            secondPosition--;
            if (firstPosition >= 0 && firstPosition < getCount() && secondPosition >= 0 && secondPosition < getCount()) {
                JobDetailContent tempJob = subTasks.get(firstPosition);
                subTasks.set(firstPosition, subTasks.get(secondPosition));
                subTasks.set(secondPosition, tempJob);
            }
        }
    }

    /**
     * Checks the deadline only when a known project has an end date. In that case a task without
     * an end date is invalid, and a task ending after the project is invalid; for example a
     * project ending at 18:00 and a task ending at 18:30 on the same day fails. A date that cannot
     * be parsed leaves the result valid.
     */
    private boolean isDeadlineValid() {
        boolean valid = true;
        if (!projectId.equals("")) {
            ProjectItemContent project = GroupDataService.getInstance().findProject(projectId);
            if (project != null && !project.getDate_end().equals("")) {
                if (endDate.equals("")) {
                    valid = false;
                } else {
                    try {
                        DateTime taskEnd = new DateTime(endDate);
                        DateTime projectEnd = new DateTime(project.getDate_end());
                        valid = !taskEnd.gt(projectEnd);
                    } catch (Exception c) {
                        c.printStackTrace();
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Copies the form into a new task record. content and contentRich must already hold the editor
     * text, which submitJob arranges. The target field set depends on getTargetType, and p2p or
     * empty targets store the id with the "p2p_" prefix removed. Attachments are passed as the
     * resource lists and converted files.
     */
    private JobDetailContent buildJobDetail(String newJobId) {
        JobDetailContent job = new JobDetailContent();
        job.setAvatar(currentUser.getAvatar());
        job.setContent(content);
        job.setContent_rich(toHtmlBreaks(contentRich));
        job.setCreated("");
        job.setCycle_type(cycleType);
        job.setCycle_end(cycleEndDate);
        job.setEnd_date(endDate);
        job.setStart_date(startDate);
        job.setSchedule_duration(duration);
        job.setEnd_minutes("");
        job.setFeeds(null);
        job.setProject_id(projectId);
        if (workPlanId != null) {
            job.setWorkplan_id(workPlanId);
        }
        if (getTargetType().equals("from_group_id")) {
            job.setFrom_group_id(groupId);
            job.setFrom_group_name("");
        } else if (getTargetType().equals("customer_id")) {
            job.setCustomer_id(customerId);
        } else {
            job.setP2p_another_uid(getP2pAnotherUid());
        }
        job.setVisible(visibility);

        // Without a group, the task is forced to "owner_only" unless a cross-department project is
        // selected, in which case the chosen visibility stays.
        if (job.getFrom_group_id().equals("")) {
            if (job.getProject_id().equals("")) {
                job.setVisible("owner_only");
            } else {
                if (!isCrossDepProjectSelected()) {
                    job.setVisible("owner_only");
                }
            }
        }

        job.setId(newJobId);
        if (cycleType.equals("")) {
            job.setIs_cycle("0");
        } else {
            job.setIs_cycle("1");
        }
        job.setLevel(level);
        job.setModified("");
        job.setNickname(currentUser.getNickname());
        job.setOwners(owners);
        job.setNotice_set(noticeSet);
        job.setProject_id(projectId);
        job.setProject_title("");
        job.setStatu("2-normal");
        job.setUser_id(currentUser.getId());
        ArrayList<String> followerIds = new ArrayList<String>();
        for (GroupUser user : followers) {
            followerIds.add(user.getUser_id());
        }
        job.setFollowers(followerIds);

        final ArrayList<GroupFileContent> groupFiles = new ArrayList<GroupFileContent>();
        for (int i = 0; i < files.size(); i++) {
            GroupFileContent groupFile = new GroupFileContent();
            groupFile.setFile_url(files.get(i).getUrl());
            groupFile.setTitle(files.get(i).getTitle());
            groupFile.setType("files");
            groupFiles.add(groupFile);
        }
        job.setResource(resources);
        job.setResource_length(resourceLengths);
        job.setFiles(groupFiles);

        // Every sub-task is given the parent's final customer, group, project and visibility
        // before being attached, so sub-tasks always share the parent's target.
        for (JobDetailContent subJob : subTasks) {
            subJob.setCustomer_id(job.getCustomer_id());
            subJob.setFrom_group_id(job.getFrom_group_id());
            subJob.setProject_id(job.getProject_id());
            subJob.setVisible(job.getVisible());
        }
        job.setSubtasks(subTasks);

        return job;
    }

    /**
     * Queues the task under the id "offline" followed by the current time in milliseconds, sets
     * result 6 with the target ids, and records them as the last-used target. submitJob finishes
     * the activity right after this returns.
     */
    private void saveOfflineAndFinish() {
        OfflineTaskSyncTask.addJob(CreateTaskActvityNew.this, buildJobDetail("offline" + System.currentTimeMillis()));
        if (!fromHome) {
            GlobalDefine.offlineJobCreated = true;
        }

        Intent intent = new Intent();
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
        setResult(6, intent);
        GlobalDefine.lastCreateTaskGroupId = groupId;
        GlobalDefine.lastCreateTaskProjectId = projectId;
        GlobalDefine.lastCreateTaskCustomerId = customerId;
    }

    /**
     * Refuses to submit when the content is blank and there are no image resources, or when a
     * repeating task has no end date; each case shows a toast. Otherwise it captures the editor
     * text into content and contentRich, which buildJobDetail reads, and hides the keyboard.
     */
    private void submitJob() {
        if (contentEdit.getText().toString().trim().equals("")) {
            if (resources == null || resources.isEmpty()) {
                GroupsHelper.showToast("任务内容不能为空", 10);
                return;
            }
        }
        if (!cycleType.equals("")) {
            if (this.endDate.equals("")) {
                GroupsHelper.showToast("循环任务不能无期限", 10);
                return;
            }
        }
        content = contentEdit.getText().toString();
        contentRich = richContentEdit.getText().toString();
        hideKeyboards();

        final List<FileContent> allFiles = new ArrayList<CreateAndModifyTask.FileContent>();
        for (int i = 0; i < resources.size(); i++) {
            allFiles.add(new FileContent(resources.get(i), resourceLengths.get(i)));
        }

        allFiles.addAll(files);

        ArrayList<String> ownerIds = new ArrayList<String>();
        ArrayList<String> followerIds = new ArrayList<String>();
        for (GroupUser user : owners) {
            ownerIds.add(user.getUser_id());
        }
        for (GroupUser user : followers) {
            followerIds.add(user.getUser_id());
        }
        // With no network, or when opened from home, the task is queued for later sync instead of
        // being sent.
        if (!GroupsHelper.isNetworkConnected(this) || fromHome) {
            saveOfflineAndFinish();
            IKanApplication.finishActivityDelayed(this);
        } else {
            final ProgressDialog progressDialog = ProgressDialogs.createTitledProgressDialog(CreateTaskActvityNew.this, "提交中...");
            progressDialog.setCancelable(false);

            // The online save sends a task with an empty id. The progress dialog is opened and
            // closed by the save callbacks, and cannot be cancelled by the user.
            final JobDetailContent newJob = buildJobDetail("");
            final JobSaver saver = new JobSaver(newJob, getTargetType(), new JobSaver.SaveListener() {

                @Override
                public void onSaveStart() {
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                }

                @Override
                public void onSaveEnd() {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                }

                @Override
                public void onSaveFailed() {
                    GroupsHelper.showToast("创建任务失败", 10);
                }

                // After the server returns the task, a second record is built with the real id and
                // stored locally. The new task is added to GroupDataService and returned as a
                // Parcelable with result 6, and then the activity finishes.
                @Override
                public void onItemSaved(JobItemContent createdJob) {
                    OfflineTaskSyncTask.saveTaskLocally(buildJobDetail(createdJob.getId()));
                    GroupDataService.getInstance().addJob(createdJob);
                    GlobalDefine.lastCreateTaskGroupId = groupId;
                    GlobalDefine.lastCreateTaskProjectId = projectId;
                    GlobalDefine.lastCreateTaskCustomerId = customerId;

                    Intent intent = new Intent();
                    intent.putExtra("INTENT_JOB_LIST_KEY", (Parcelable) createdJob);
                    intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
                    intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
                    intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
                    setResult(6, intent);
                    GroupsHelper.onJobCreated(createdJob.getId());
                    IKanApplication.finishActivityDelayed(CreateTaskActvityNew.this);
                    AnalyticsEvents.onEvent(CreateTaskActvityNew.this, "CREATE_TASK");
                }
            }, false);
            saver.startSave();
        }


    }

    /**
     * Starts a new sub-task draft that inherits the parent's target, project, visibility, dates,
     * duration and owners and does not repeat. The editor returns it under request code 49.
     */
    private void openSubTaskEditor() {
        editingSubTask = new JobDetailContent();
        if (getTargetType().equals("customer_id")) {
            editingSubTask.setCustomer_id(customerId);
        } else if (getTargetType().equals("from_group_id")) {
            editingSubTask.setFrom_group_id(groupId);
            editingSubTask.setFrom_group_name("");
        } else {
            editingSubTask.setP2p_another_uid(getP2pAnotherUid());
        }
        editingSubTask.setProject_id(projectId);
        editingSubTask.setVisible(visibility);
        editingSubTask.setCycle_type("");
        editingSubTask.setIs_cycle("");
        editingSubTask.setStart_date(startDate);
        editingSubTask.setEnd_date(endDate);
        editingSubTask.setSchedule_duration(duration);
        editingSubTask.setCustomer_id(customerId);
        editingSubTask.setOwners(owners);

        hideKeyboards();
        ActivityLauncher.openCreateSubTask(CreateTaskActvityNew.this, null, editingSubTask);
    }

    /**
     * Edit reopens the editor on this sub-task so that request 49 replaces it in place. Delete
     * removes it and redraws the list.
     */
    public void showSubTaskMenu(final JobDetailContent subTask) {
        ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        items.add("编辑子任务");
        items.add("删除");
        items.add("取消");

        final CharSequence[] itemsArray = items.toArray(new CharSequence[items.size()]);

        Builder dialogBuilder = DialogHelper.createTitledDialog(this, "");
        dialogBuilder.setItems(itemsArray, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CharSequence selectedText = itemsArray[which];
                if (selectedText.equals("编辑子任务")) {
                    editingSubTask = subTask;
                    ActivityLauncher.openCreateSubTask(CreateTaskActvityNew.this, null, editingSubTask);
                } else if (selectedText.equals("删除")) {
                    subTasks.remove(subTask);
                    updateSubTaskList();
                }
            }
        });

        Dialog layoutDialog = dialogBuilder.create();
        layoutDialog.show();
    }

    /**
     * Path the camera writes into. onSaveInstanceState keeps it so the result for request 8 can
     * still find the file if the activity is recreated while the camera is open.
     */
    private String cameraPhotoPath = "";

    /**
     * The file name is the current time in milliseconds under GlobalDefine.imageDir. The camera is
     * asked to write there through EXTRA_OUTPUT, and request code 8 handles the result.
     */
    public void takePhoto() {
        cameraPhotoPath = GlobalDefine.imageDir + System.currentTimeMillis();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        Uri imageUri = Uri.fromFile(new File(cameraPhotoPath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, 8);
    }

    public void openAlbumPicker() {
        ActivityLauncher.openPhotoSelectorDefault(CreateTaskActvityNew.this, false);
    }

    @Override
    public void onCurrentUserChanged(boolean dataChanged) {
        refreshAll();
        GroupsHelper.focusAndShowKeyboard(CreateTaskActvityNew.this, contentEdit);
    }

    /**
     * Result codes 2, 3 and 48 are checked first, whatever the request code. The remaining
     * branches need RESULT_OK together with a specific request code. Changes made here are drawn
     * by refreshAll in onResume, which Android calls after this method.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2) {

            // The old start date is kept so a copied task can move its sub-tasks by the same
            // amount as the parent's start.
            String oldDate = startDate;
            endDate = data.getStringExtra("INTENT_JOB_END_TIME_KEY");
            noticeSet = data.getStringArrayListExtra("INTENT_JOB_REMIND_KEY");
            startDate = data.getStringExtra("INTENT_JOB_START_TIME_KEY");
            duration = data.getStringExtra("INTENT_JOB_LAST_TIME_KEY");
            Log.v("mStartDate", startDate);
            Log.v("mOldDate", oldDate);
            if (!(oldDate == null || oldDate.equals(""))) {

                if (!(startDate == null || startDate.equals(""))) {
                    if (!oldDate.equals(startDate)) {

                        // The shift is computed in whole minutes. A start moved from 09:00 to
                        // 11:30 gives 9000 seconds, so 150 minutes. Leftover seconds are cut off,
                        // so 90 seconds becomes 1 minute.
                        if (isCopy) {
                            SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            DateTime newD = new DateTime(startDate);
                            DateTime oldD = new DateTime(oldDate);
                            double diff = (newD.getMilliseconds(TimeZone.getDefault()) - oldD.getMilliseconds(TimeZone.getDefault())) * 0.001;
                            int moveValue = (int) diff;
                            moveValue /= 60;
                            shiftDates(moveValue, false);
                        }
                    }
                }
            }
            updateDateLabel();
        } else if (resultCode == 3) {
            // The owner list is replaced only when the extra is present. The returned visibility
            // is used only when it is non-empty.
            final ArrayList<GroupUser> ownerUsers = data.getParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY");
            if (ownerUsers != null) {
                owners = ownerUsers;
                refreshPeopleList();
            }

            jobId = data.getStringExtra("INTENT_JOB_ID_KEY");
            String DataVisible = data.getStringExtra("INTENT_JOB_VISIBLE_KEY");
            if (!(DataVisible == null || DataVisible.equals(""))) {
                visibility = DataVisible;
            }
        } else if (resultCode == 48) {
            // A missing followers extra leaves the current followers as they are.
            final ArrayList<GroupUser> troops = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
            if (troops != null) {
                followers = troops;
            }
        } else if (requestCode == 8 && resultCode == RESULT_OK) {
            // 收到拍照的通知
            String imgPath = GroupsHelper.saveTempUpload(cameraPhotoPath);
            // The camera file is passed through GroupsHelper.saveTempUpload, and only a non-empty
            // returned path is added as an image resource.
            if (imgPath != null && !imgPath.equals("")) {
                List<String> photos = new ArrayList<String>();
                photos.add(imgPath);
                addResources(photos);
            }
        } else if (requestCode == 11 && resultCode == RESULT_OK) {
            // The album picker returns its paths as a Serializable list under "key_photos".
            Bundle bundle = data.getExtras();
            List<String> photos = (List<String>) bundle.getSerializable("key_photos");
            addResources(photos);
        } else if (requestCode == 31 && resultCode == RESULT_OK) {
            // Chosen image files join the image resources. Other files become FileContent entries
            // of type "files" with size "0" and the chosen name.
            String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String fileTitle = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
            if (filePath != null && !filePath.equals("")) {
                if (GroupsHelper.isImageFile(filePath)) {
                    List<String> photos = new ArrayList<String>();
                    photos.add(filePath);
                    addResources(photos);
                } else {
                    FileContent fileContent = new FileContent(filePath, "0");
                    fileContent.setType("files");
                    fileContent.setTitle(fileTitle);
                    files.add(fileContent);
                    refreshAttachmentList();
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == 33) {
            // Selects the project and drops the customer, then keeps the owners that are still
            // valid for the new target.
            final ProjectItemContent project = data.getParcelableExtra("INTENT_PROJECT_DETAIL_KEY");
            projectId = project.getId();
            customerId = "";
            updateTargetLabel();
            refreshOwners();
        } else if (resultCode == RESULT_OK && requestCode == 36) {
            String selectedGroupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
            String selectedProjectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
            setGroupTarget(selectedGroupId);
            setProjectTarget(selectedProjectId);
            refreshOwners();
        } else if (requestCode == 44 && resultCode == RESULT_OK) {
            String selectedProjectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
            setProjectTarget(selectedProjectId);
            refreshOwners();
        } else if (requestCode == 49 && resultCode == RESULT_OK) {
            // The returned sub-task replaces the one being edited if it is still in the list, and
            // is appended otherwise. editingSubTask is cleared in both cases, and a continue flag
            // immediately opens a new draft.
            final JobDetailContent job = (JobDetailContent) data.getSerializableExtra("INTENT_JOB_JSON_KEY");
            if (job != null) {
                int index = subTasks.indexOf(editingSubTask);
                if (index != -1) {
                    subTasks.set(index, job);
                } else {
                    subTasks.add(job);
                }
            }

            editingSubTask = null;
            updateSubTaskList();
            boolean continueCreate = data.getBooleanExtra("INTENT_CONTINUE_CREATE_SUBTASK_KEY", false);
            if (continueCreate) {
                openSubTaskEditor();
            }
        } else if (requestCode == 61 && resultCode == RESULT_OK) {
            String selectedCustomerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
            setCustomerTarget(selectedCustomerId);
            refreshOwners();
        } else if (requestCode == 75 && resultCode == RESULT_OK) {
            cycleType = data.getStringExtra("INTENT_JOB_CYCLE_TYPE_KEY");
            cycleEndDate = data.getStringExtra("INTENT_JOB_CYCLE_END_KEY");
            updateRepeatLabel();
        } else if (requestCode == 89 && resultCode == RESULT_OK) {
            String selectedCustomerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
            String selectedGroupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
            String selectedProjectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
            // Applied in order customer, group, project. A non-null group replaces the customer,
            // and a null group clears only groupId.
            if (selectedCustomerId != null) {
                setCustomerTarget(selectedCustomerId);
            }
            if (selectedGroupId != null) {
                setGroupTarget(selectedGroupId);
            } else {
                groupId = "";
            }
            if (selectedProjectId != null) {
                setProjectTarget(selectedProjectId);
            }
            refreshOwners();
        }

    }

    /**
     * Keeps only those previous owners that still belong to the new target: managers of the
     * customer, members or owners of a cross-department project, or users of the group. A p2p
     * target always uses the current user. If no one remains, loadDefaultOwners refills the list.
     * Each sub-task then gets its own new list holding the same owners.
     */
    private void refreshOwners() {
        ArrayList<GroupUser> prevOwners = new ArrayList<GroupUser>();
        prevOwners.addAll(owners);
        owners.clear();
        UserProfile user = UserSession.getCurrentUser();
        if (getTargetType().equals("customer_id")) {
            CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(customerId);
            if (customer != null) {
                for (GroupUser prevUser : prevOwners) {
                    if (customer.isCustomerManager(prevUser.getUser_id())) {
                        owners.add(prevUser);
                    }
                }
            }
        } else {
            if (getTargetType().equals("another_user_id")) {
                GroupUser currentUser = new GroupUser();
                currentUser.setUser_id(user.getId());
                currentUser.setNickname(user.getNickname());
                currentUser.setAvatar(user.getAvatar());
                owners.add(currentUser);
            } else {
                if (isCrossDepProjectSelected()) // 跨部门项目
                {
                    ProjectItemContent project = GroupDataService.getInstance().findProject(projectId);
                    if (project != null && project.getIs_crossdep().equals("true")) {

                        for (GroupUser prevUser : prevOwners) {
                            if (project.isMember(prevUser.getUser_id()) || project.isOwner(prevUser.getUser_id())) {
                                owners.add(prevUser);
                            }
                        }
                    }
                } else {
                    GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(groupId);
                    if (groupInfo != null) {
                        for (GroupUser prevUser : prevOwners) {
                            if (groupInfo.getUser(prevUser.getUser_id()) != null) {
                                owners.add(prevUser);
                            }
                        }
                    }
                }
            }
        }

        if (owners.isEmpty()) {
            loadDefaultOwners();
        }

        // Each sub-task gets a new list rather than the owners list itself, so later changes to
        // owners do not reach sub-tasks until the next refresh.
        for (JobDetailContent subJob : subTasks) {
            subJob.setOwners(new ArrayList<GroupUser>());
            subJob.getOwners().addAll(owners);
        }
    }

    /**
     * Redraws every part of the form from the fields: attachments, owners, target, dates,
     * repetition and sub-tasks. It runs in onResume and when the current user changes.
     */
    private void refreshAll() {
        refreshAttachmentList();
        refreshPeopleList();
        updateTargetLabel();
        updateDateLabel();
        updateRepeatLabel();
        updateSubTaskList();
    }

    /**
     * Only the camera file path needs saving here, because it must outlive a recreation while the
     * camera app is in front.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("camera_photo_path", cameraPhotoPath);
    }

    /**
     * The order of steps matters. The intent is read first, then null fields become empty so
     * normalizeScope and loadDefaultOwners can clear and fill lists, and only then are the views
     * built, followed by the attachment manager that depends on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cameraPhotoPath = savedInstanceState.getString("camera_photo_path", "");
        }

        loadFromIntent();

        if (groupId == null) {
            groupId = "";
        }
        if (projectId == null) {
            projectId = "";
        }
        if (resources == null) {
            resources = new ArrayList<String>();
        }
        if (resourceLengths == null) {
            resourceLengths = new ArrayList<String>();
        }
        if (content == null) {
            content = "";
        }
        if (contentRich == null) {
            contentRich = "";
        }
        if (endDate == null) {
            endDate = "";
        }
        if (startDate == null) {
            startDate = "";
        }
        if (subTasks == null) {
            subTasks = new ArrayList<JobDetailContent>();
        }
        if (owners == null) {
            owners = new ArrayList<GroupUser>();
        }
        if (followers == null) {
            followers = new ArrayList<GroupUser>();
        }
        if (noticeSet == null) {
            noticeSet = new ArrayList<String>();
        }
        // The scope is fixed before default owners are loaded, because normalizeScope may change
        // the target and empty owners.
        normalizeScope();
        if (owners.isEmpty()) {
            loadDefaultOwners();
        }
        setContentView(R.layout.activity_create_job_new);
        initViews();
        lifecycleHelper = new VoiceMessageController(this);
        lifecycleHelper.bindViews(null, null);
        // Deletions from the strip remove the matching entry: a String from resources, together
        // with its size entry, or a FileContent from files. Upload results are ignored.
        attachmentManager = new AttachmentListView(this, true, fileScrollView, attachmentLayout, filesRoot, lifecycleHelper, new AttachmentListView.AttachmentListener() {

            @Override
            public void onUploadResult(final Object file, final UploadFileResultContent fileResult, final String fileItemRand) {

            }

            @Override
            public void onDelete(final Object filePath) {
                if (filePath instanceof String) {
                    int removeIndex = resources.indexOf(filePath);
                    if (removeIndex != -1) {
                        resources.remove(removeIndex);
                        resourceLengths.remove(removeIndex);
                        refreshAttachmentList();
                    }

                } else if (filePath instanceof FileContent) {
                    int removeIndex = files.indexOf(filePath);
                    if (removeIndex != -1) {
                        files.remove(removeIndex);
                        refreshAttachmentList();
                    }
                }
            }
        });

        // Focus and the keyboard are requested 300 ms after creation instead of at once.
        contentEdit.postDelayed(new Runnable() {

            @Override
            public void run() {

                GroupsHelper.focusAndShowKeyboard(CreateTaskActvityNew.this, contentEdit);

            }
        }, 300);

    }

    /**
     * Back is consumed when confirmExit returns false, which keeps the activity open while the
     * discard dialog decides.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!confirmExit()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleHelper.stopAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAll();
        lifecycleHelper.loadCurrentUser();
    }

    /**
     * Removes only the first "p2p_" from the group id; for example "p2p_42" gives "42". A group id
     * without the prefix is returned unchanged.
     */
    public String getP2pAnotherUid() {
        return groupId.replaceFirst("p2p_", "");
    }

    /**
     * Derives the target type from the ids: a customer always wins, then a group beginning with
     * "p2p_" gives "another_user_id" and any other group gives "from_group_id". With neither set
     * the result is "", which covers project-only and private tasks.
     */
    public String getTargetType() {
        if (customerId != null && !customerId.equals("")) {
            return "customer_id";
        } else if (groupId != null && !groupId.equals("")) {
            if (groupId.startsWith("p2p_")) {
                return "another_user_id";
            } else {
                return "from_group_id";
            }
        }
        return "";
    }

    /**
     * Reads the starting state from the intent. A copied task supplies the target, content,
     * attachments, followers, dates, level, repetition, sub-tasks and owners; otherwise only the
     * target and times are read. Any customer, project or group unknown to GroupDataService is
     * dropped, and so is a group in which the current user has no parent role.
     */
    public void loadFromIntent() {
        workPlanId = getIntent().getStringExtra("INTENT_WORK_PLAN_ID");
        String jobCopyJSON = getIntent().getStringExtra("INTENT_JOB_COPY_KEY");
        JobDetailContent jobDetail = (JobDetailContent) GroupApi.parseJson(jobCopyJSON, JobDetailContent.class);
        if (jobDetail != null) {
            groupId = jobDetail.getFrom_group_id();
            customerId = jobDetail.getCustomer_id();
            projectId = jobDetail.getProject_id();
            content = jobDetail.getContent();

            contentRich = GroupsHelper.htmlToText(jobDetail.getContent_rich());
            resources = jobDetail.getResource();
            resourceLengths = jobDetail.getResource_length();
            if (jobDetail.getFiles() != null) {
                for (GroupFileContent fileDesc : jobDetail.getFiles()) {
                    FileContent fileToUpload = new FileContent(fileDesc.getFile_url(), "");
                    fileToUpload.setTitle(fileDesc.getTitle());
                    files.add(fileToUpload);
                }
            }
            if (jobDetail.getFollowers() != null && !jobDetail.getFollowers().isEmpty()) {
                followers = new ArrayList<GroupUser>();
                for (String followerId : jobDetail.getFollowers()) {
                    GroupUser follower = GroupDataService.getInstance().getUserById(followerId);
                    if (follower != null) {
                        followers.add(follower);
                    }
                }
            }
            endDate = jobDetail.getEnd_date();
            startDate = jobDetail.getStart_date();
            level = jobDetail.getLevel();
            cycleType = jobDetail.getCycle_type();
            // The cycle type is kept only when the source task is marked as repeating with
            // is_cycle "1".
            if (!jobDetail.getIs_cycle().equals("1")) {
                cycleType = "";
            }
            subTasks = jobDetail.getSubtasks();
            owners = jobDetail.getOwners();
            fromHome = getIntent().getBooleanExtra("INTENT_FROM_HOME_KEY", false);
            isCopy = getIntent().getBooleanExtra("INTENT_JOB_IS_COPY_KEY", false);
            // Copies are moved so their start is not in the past, by the day count from
            // getDaysToDate; see shiftDates.
            if (isCopy) {
                shiftDates(0, true);
            }
        } else {
            groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
            projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
            fromHome = getIntent().getBooleanExtra("INTENT_FROM_HOME_KEY", false);

            endDate = getIntent().getStringExtra("INTENT_JOB_END_TIME_KEY");
            startDate = getIntent().getStringExtra("INTENT_JOB_START_TIME_KEY");
            duration = getIntent().getStringExtra("INTENT_JOB_LAST_TIME_KEY");
            customerId = getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
        }
        // Null customer and project ids become "". Ids that GroupDataService cannot find are
        // cleared, so later code can treat any non-empty id as known.
        if (customerId == null) {
            customerId = "";
        } else {
            if (!customerId.equals("")) {
                CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(customerId);
                if (customer == null) {
                    customerId = "";
                }
            }
        }
        if (projectId == null) {
            projectId = "";
        } else {
            if (!projectId.equals("")) {
                ProjectItemContent project = GroupDataService.getInstance().findProject(projectId);
                if (project == null) {
                    projectId = "";
                }
            }
        }
        if (groupId == null) {
            groupId = "";
        } else {
            // "PRIVATE_JOB_ID" skips the group check, so normalizeScope can still see it and turn
            // it into a private task.
            if (!groupId.equals("") && !groupId.equals("PRIVATE_JOB_ID")) {
                GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(groupId);
                if (groupInfo == null) {
                    groupId = "";
                } else {
                    if (groupInfo.getParentUserRole(currentUser.getId(), true) == null) {
                        groupId = "";
                    }
                }
            }
        }
    }

}
