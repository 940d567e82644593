/*
 * A form for creating an out-of-office work application with a destination, start and end
 * date-times chosen in dialogs, a description, and attachments from the camera, an album or a file
 * chooser. The hosting CreateApplicationActivity supplies the approvers, followers, application
 * type, keyboard hook and right-button hook, and it performs the submission. bindData stores the
 * activity and an optional existing application. onCreateView builds the views, and setRefreshing
 * then prefills them through fillData when an application was given. The chosen times live in two
 * GregorianCalendar fields, which submit validates and formats. hasUnsavedContent also reads these
 * fields.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.jalvenix.activity.CreateApplicationActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.custom.KeyboardLayout;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressWarnings("deprecation")
public class CreateApplicationOutworkFragment extends DataFragment{

    private HorizontalScrollView attachmentScrollView = null;
    private LinearLayout attachmentLayout = null;
    private LinearLayout attachmentFilesRoot = null;
    private LinearLayout addFileButton = null;
    private CreateApplicationActivity    activity = null;
    /**
     * Holds the attachment list that submit sends and that hasUnsavedContent checks. Its delete
     * callback removes the item from this same list.
     */
    private AttachmentListView attachmentUploader = null;

    private ApplicationSettingItemView destinationItem = null;

    private ApplicationSettingItemView startDateItem = null;
    private ApplicationSettingItemView endDateItem = null;
    private ApplicationSettingItemView detailItem = null;

    private int requestIndex = 0;
    private LayoutInflater inflater = null;

    private ApplicationContent.ApplicationWrapper wrapper = null;
    /**
     * Set by takePhoto before the camera starts and read when request 8 returns. It is saved in
     * onSaveInstanceState, so a recreated fragment still knows where the photo was written.
     */
    private String cameraFilePath = "";
    /**
     * Null means no time has been chosen yet. submit rejects a null value, and hasUnsavedContent
     * treats a non-null value as an edit. The value is set by the picker dialog or by fillData.
     */
    private GregorianCalendar startDate = null;
    private GregorianCalendar endDate = null;

    private void initViews(View view)
    {
        destinationItem = (ApplicationSettingItemView) view.findViewById(R.id.setting_days);
        destinationItem.bind(1, "目的地", new ApplicationSettingItemView.ActionListener() {

            @Override
            public void onAction() {
            }
        });
        destinationItem.setTextLines(2);
        // The destination takes the width computed for two-row items, while both date items below
        // use the narrow fixed width.
        setItemWidth(destinationItem, true);
        startDateItem = (ApplicationSettingItemView) view.findViewById(R.id.setting_start_date);
        startDateItem.bind(0, "开始", new ApplicationSettingItemView.ActionListener() {

            @Override
            public void onAction() {
                showDatePicker(true);
            }
        });
        setItemWidth(startDateItem, false);
        endDateItem = (ApplicationSettingItemView) view.findViewById(R.id.setting_end_date);
        endDateItem.bind(0, "结束", new ApplicationSettingItemView.ActionListener() {

            @Override
            public void onAction() {
                showDatePicker(false);
            }
        });
        setItemWidth(endDateItem, false);
        detailItem = (ApplicationSettingItemView) view.findViewById(R.id.setting_detail);
        detailItem.bind(1, "说明", new ApplicationSettingItemView.ActionListener() {

            @Override
            public void onAction() {

            }
        });

        attachmentScrollView = (HorizontalScrollView) view.findViewById(R.id.create_announcement_scrollview);
        attachmentScrollView.setVisibility(View.GONE);
        attachmentLayout = (LinearLayout) view.findViewById(R.id.create_announcement_attachment);
        attachmentFilesRoot = (LinearLayout) view.findViewById(R.id.create_announcement_files_root);
        attachmentFilesRoot.setVisibility(View.GONE);

        attachmentUploader = new AttachmentListView(activity, true,
                attachmentScrollView, attachmentLayout,
                attachmentFilesRoot, null, new AttachmentListView.AttachmentListener() {

                    @Override
                    public void onUploadResult(Object item, UploadFileResultContent result,
                            String errMsg) {

                    }

                    @Override
                    public void onDelete(Object item) {
                        // Removing the item from the uploader keeps it out of getFileItems, so it
                        // is not submitted.
                        attachmentUploader.remove(item);

                    }
                });

        addFileButton = (LinearLayout) view.findViewById(R.id.setting_add_file);
        addFileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAttachmentDialog();
            }
        });
        // Refreshes the destination and description items after the soft keyboard closes.
        final Runnable scrollRun = new Runnable() {

            @Override
            public void run() {
                refreshTextLines();
            }
        };
        activity.setKeyboardStateListener(new KeyboardLayout.OnKeyboardStateListener() {

            @Override
            public void onKeyboardStateChanged(int state) {
                switch(state)
                {
                    // Only the closed state is handled. The refresh is posted with a 100 ms delay
                    // through the scroll view rather than run inside the callback.
                    case KeyboardLayout.STATE_CLOSED:
                        attachmentScrollView.postDelayed(scrollRun, 100);
                        break;
                }
            }
        });
        // The host's right button is the submit action for this form.
        activity.setRightButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });

    }

    /**
     * Two-row items get GroupsHelper.getScreenWidth(activity, 188), and all other items get a
     * fixed 94 dp converted to pixels. The view's parent must give LinearLayout params for the
     * cast to succeed.
     */
    @SuppressWarnings("deprecation")
	private void setItemWidth(View view, boolean twoRow) {
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) view.getLayoutParams();
        int width = 0;
        if(twoRow) {
            width = GroupsHelper.getScreenWidth(activity, 188);
        }
        else {
            width = GroupsHelper.dpToPx(94.0F);
        }
        llp.width = width;
        view.setLayoutParams(llp);
    }

    /**
     * Seeds the picker with the stored time, or with the current time when none is stored.
     * Calendar months are zero-based, so the month is raised by one and then lowered again for
     * initDateTimeWheelsFull. For March, Calendar.MONTH is 2, month becomes 3, and the wheels
     * receive 2.
     */
    private void showDatePicker(final boolean isStart) {
        GregorianCalendar date = isStart ? startDate : endDate;
        int year = 0, month = 0, day = 0, hour = 0, minute = 0;
        if(date == null) {
            date = new GregorianCalendar();
            year = date.get(Calendar.YEAR);
            month = date.get(Calendar.MONTH) + 1;
            day = date.get(Calendar.DAY_OF_MONTH);
            hour = date.get(Calendar.HOUR_OF_DAY);
            minute = date.get(Calendar.MINUTE);
        }
        else {
            year = date.get(Calendar.YEAR);
            month = date.get(Calendar.MONTH) + 1;
            day = date.get(Calendar.DAY_OF_MONTH);
            hour = date.get(Calendar.HOUR_OF_DAY);
            minute = date.get(Calendar.MINUTE);
        }
        final DateTimePicker picker = new DateTimePicker(activity);
        picker.initDateTimeWheelsFull(year, month-1, day, hour, minute);
        final AlertDialog dialog = DialogHelper.createTitledDialog(activity, "选择时间")
                .setView(picker.getRootView())
                .setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The code treats getMonth as one-based: for March it returns 3, which
                        // becomes 2 in the GregorianCalendar below. Seconds are left at zero.
                        int monthOfYear = picker.getMonth();
                        int dayOfMonth   = picker.getDay();
                        int h  = picker.getHour();
                        int m    = picker.getMinute();
                        int y        = picker.getYear();
                        GregorianCalendar date = new GregorianCalendar(y, monthOfYear-1, dayOfMonth, h, m);
                        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                        if(isStart) {
                            startDate = date;
                            // The date and time are shown on two lines, in yyyy-MM-dd and HH:mm
                            // format. Only confirming with the positive button stores a new time;
                            // cancelling leaves the field as it was.
                            startDateItem.setTextContent(format.format(date.getTime()) + "\n" + timeFormat.format(date.getTime()));
                        }
                        else {
                            endDate = date;
                            endDateItem.setTextContent(format.format(date.getTime()) + "\n" + timeFormat.format(date.getTime()));
                        }
                    }
                })
                .setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
        // Registered after show, so the dialog title follows each wheel change. The line below
        // sets the initial title.
        picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(int y, int monthOfYear, int dayOfMonth,
                    int h, int m) {
                dialog.setTitle(picker.getDateTimeString());
            }
        });
        dialog.setTitle(picker.getDateTimeString());
        // Runs on any dismissal, whether by confirm or cancel, so both date items redraw their
        // text.
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                refreshDateLines();
            }
        });
    }

    private void refreshTextLines() {
        destinationItem.refresh();
        detailItem.refresh();
    }

    private void refreshDateLines()  {
        startDateItem.refresh();
        endDateItem.refresh();
    }

    /**
     * A chosen non-image file becomes an item of type "3" with a name. Images added through
     * addFiles use type "1" and carry no name.
     */
    private void addFileItem(String filePath, String fileName)
    {
        FileItemContent file = new FileItemContent();
        file.setFile_path(filePath);
        file.setType("3");
        file.setFile_name(fileName);
        attachmentUploader.add(file);
    }

    /**
     * The checks run in a fixed order: destination not empty, start chosen, end chosen, end after
     * start, at least one approver. The first failure shows a toast and stops. Followers and the
     * description may be empty. Both times are sent as yyyy-MM-dd HH:mm:ss, and picker times
     * always end in :00.
     */
    private void submit()
    {
        String detail = detailItem.getTextContent();
        String start = "";
        String end = "";
        String destination = destinationItem.getTextContent();
        if(destination.equals("")) {
            GroupsHelper.showToast("请输目的地", 10);
            return;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if(startDate != null) {
            start = format.format(startDate.getTime());
        }
        else {
            GroupsHelper.showToast("请选择开始时间", 10);
            return;
        }

        if(endDate != null) {
            end = format.format(endDate.getTime());
        }
        else {
            GroupsHelper.showToast("请选择结束时间", 10);
            return;
        }

        // after is strict, so an end equal to the start is rejected.
        if(!endDate.after(startDate)) {
            GroupsHelper.showToast("结束必须晚于开始时间时间", 10);
            return;
        }

        ArrayList<String> approvers = activity.getApproverIdList();
        if(approvers.isEmpty()) {
            GroupsHelper.showToast("请选择审批人", 10);
            return;
        }
        ArrayList<String> followers = activity.getFollowerUids();

        ApplicationContent.ItemData data = new ApplicationContent.ItemData();
        data.setStime(start);
        data.setEtime(end);
        data.setDstloc(destination);
        activity.submitWithUpload(activity.getApplicationType(), data, null, approvers, followers, detail, "", attachmentUploader.getFileItems());
    }

    public void pickFromAlbum()
    {
        ActivityLauncher.openPhotoSelectorDefault(activity, false);
    }

    /**
     * Needs the views from initViews. The description and attachments are filled only when a
     * description object exists. The start and end strings are parsed with date4j DateTime, whose
     * months run from 1 to 12, so one is subtracted for GregorianCalendar. The display text comes
     * from GroupsHelper.splitDateTime, and the items are then refreshed.
     */
    public void fillData(ApplicationContent.ApplicationWrapper wrap)
    {
        if(wrap.getDesc() != null) {
            detailItem.setTextContent(wrap.getDesc().getContent());
            ArrayList<FileItemContent> files = wrap.getDesc().getAttachments();
            attachmentUploader.setFileItems(files);
        }
        destinationItem.setTextContent(wrap.getItem().getDstloc());

        DateTime d = new DateTime(wrap.getItem().getStime());
        startDate = new GregorianCalendar(d.getYear(), d.getMonth()-1, d.getDay(), d.getHour(), d.getMinute(), d.getSecond());
        d = new DateTime(wrap.getItem().getEtime());
        endDate = new GregorianCalendar(d.getYear(), d.getMonth()-1, d.getDay(), d.getHour(), d.getMinute(), d.getSecond());
        startDateItem.setTextContent(GroupsHelper.splitDateTime(wrap.getItem().getStime()));
        endDateItem.setTextContent(GroupsHelper.splitDateTime(wrap.getItem().getEtime()));

        refreshTextLines();
        refreshDateLines();
    }

    /**
     * The click handler matches the chosen entry by its label text. The last entry matches no
     * branch, so it only closes the dialog.
     */
    public void showAttachmentDialog()
    {
        final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        CharSequence camera = "相机";
        items.add(camera);
        CharSequence album = "从相册选择";
        items.add(album);
        items.add("附件");
        items.add("取消");

        CharSequence[] temp = new CharSequence[items.size()];
        final CharSequence[] items2 = items.toArray(temp);//创建item

        //创建对话框
        AlertDialog dlg = DialogHelper.createTitledDialog(activity, "")
                .setItems(items2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        CharSequence selected = items2[which];
                        if(selected.equals("相机"))
                        {
                            takePhoto();
                        }
                        else if(selected.equals("从相册选择"))
                        {
                            pickFromAlbum();
                        }
                        else if(selected.equals("附件"))
                        {
                            ActivityLauncher.openFileChooser(activity);
                        }
                    }
                })
                .setTitle("请选择").create();
        dlg.show();
    }

    public void takePhoto()
    {
        // The photo path is the image directory plus the current time in milliseconds, with no
        // extension.
        cameraFilePath = GlobalDefine.imageDir + System.currentTimeMillis();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraFilePath)));
        // Request code 8 is matched in onActivityResult to pick up the photo at cameraFilePath.
        startActivityForResult(intent, 8);
    }

    /**
     * Only stores its arguments; the views are filled later through setRefreshing.
     */
    @Override
    public void bindData(Activity activity, Object data, int index) {
        this.activity = (CreateApplicationActivity) activity;
        this.requestIndex = index;
        this.wrapper = (ApplicationContent.ApplicationWrapper) data;

    }

    /**
     * Prefills the form only when bindData supplied an existing application. With no application
     * this is a no-op.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        if(wrapper != null) {
            fillData(wrapper);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored in every branch.
        if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
            // The camera file goes through GroupsHelper.saveTempUpload. Only a non-null, non-empty
            // returned path is added as an image.
            String saveFilePath = GroupsHelper.saveTempUpload(cameraFilePath);
            if(saveFilePath != null && !saveFilePath.equals("")) {
                ArrayList<String> filePaths = new ArrayList<String>();
                filePaths.add(saveFilePath);
                addFiles(filePaths);
            }
        }
        else if(requestCode == 11 && resultCode == Activity.RESULT_OK) {

            // A request 11 result carries the selected photo paths as a serializable list under
            // key_photos.
            Bundle bundle = data.getExtras();
            List<String> filePaths = (List<String>) bundle.getSerializable("key_photos");
            addFiles(filePaths);
        }
        else if(requestCode == 31 && resultCode == Activity.RESULT_OK) {

            // For request 31, image files go through addFiles as type "1", and any other file
            // keeps its name through addFileItem. An empty path adds nothing.
            String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
            if(filePath != null && !filePath.equals("")) {
                boolean fileIsImage = GroupsHelper.isImageFile(filePath);
                if(fileIsImage)
                {
                    ArrayList<String> filePaths = new ArrayList<String>();
                    filePaths.add(filePath);
                    addFiles(filePaths);
                }
                else {
                    addFileItem(filePath, fileName);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        this.inflater = inflater;
        // Restores the camera path so a photo taken while the fragment was recreated can still be
        // found.
        if(savedInstanceState != null && savedInstanceState.getString("camera_file_path") != null) {
            cameraFilePath = savedInstanceState.getString("camera_file_path");
        }
        View view = inflater.inflate(R.layout.page_create_application_outwork, container, false);

        initViews(view);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("camera_file_path", cameraFilePath);
    }

    /**
     * Each path becomes its own image item of type "1", in list order. An empty list adds nothing.
     */
    public void addFiles(List<String> fileList)
    {
        for (String file : fileList) {
            FileItemContent f = new FileItemContent();
            f.setFile_path(file);
            f.setType("1");
            attachmentUploader.add(f);
        }
    }

    /**
     * True as soon as any input is present: a description, an attachment, an approver, a
     * destination, or either time. Followers are not checked.
     */
    public boolean hasUnsavedContent()
    {
        if(!detailItem.getTextContent().equals(""))
            return true;
        if(!attachmentUploader.getFileItems().isEmpty())
            return true;
        if(!activity.getApproverIdList().isEmpty())
            return true;
        if(!destinationItem.getTextContent().equals(""))
            return true;
        if(startDate != null)
            return true;
        if(endDate != null)
            return true;
        return false;
    }
}
