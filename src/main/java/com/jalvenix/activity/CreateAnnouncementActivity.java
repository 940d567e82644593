/*
 * Screen for composing a group announcement with a title, body, recipient groups, an urgent flag
 * and photo, file or voice attachments, then sending it. initViews wires the title bar, recipient
 * token view and bottom buttons; onCreate then builds the attachment list around the shared
 * VoiceMessageController and adds a placeholder token after a short delay. Recipients come back
 * through onActivityResult and are kept both as tokens and in selectedGroups, which
 * submitAnnouncement turns into group ids. Sending validates the fields, uploads any attachments
 * with FileUploadManager and only then publishes through GroupFileUploader, which finishes the
 * activity with RESULT_OK on success.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupFileUploader;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.EditTokenView;
import com.jalvenix.custom.VoiceInputDialog;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.FileUploadManager;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreateAnnouncementActivity extends GroupsBaseActivity
{
    private TextView titleLeftText;
    private TextView titleRightText;
    private LinearLayout titleLeftButton;
    private LinearLayout titleRightButton;
    private EditTokenView groupTokenView;
    private EditText titleEditText;
    private EditText contentEditText;
    /**
     * Created in onCreate and shared with attachmentManager; it is reloaded when the user changes
     * and stopped in onPause, so it must exist before either of those callbacks runs.
     */
    private VoiceMessageController pageHelper;
    private HorizontalScrollView attachmentScrollView;
    private LinearLayout attachmentContainer;
    private LinearLayout filesRoot;
    /**
     * Holds the pending attachments; its getFileItems list decides whether submitting uploads
     * first and whether leaving needs a discard prompt.
     */
    private AttachmentListView attachmentManager;
    private LinearLayout bottomRoot;
    private LinearLayout urgentRoot;
    private ImageView urgentIcon;
    private LinearLayout voiceRoot;
    private LinearLayout pictureRoot;
    private TextView urgentText;
    /**
     * Sent with the announcement; changed only by the urgent button and the warning dialog, each
     * of which also updates the icon and the text colour.
     */
    private boolean isUrgent = false;
    /**
     * Recipients actually sent: replaced wholesale by the chooser result and trimmed by
     * confirmRemoveGroup, independently of which tokens are displayed.
     */
    private ArrayList<GroupInfoContent.GroupInfo> selectedGroups = new ArrayList();
    /**
     * Target file for the camera shot; kept in the saved instance state so the result handler can
     * still find it if the activity is recreated while the camera app runs.
     */
    private String cameraImagePath = "";

    /**
     * Shows a single token standing for every group; its id and its tag's group id are both "全体",
     * which confirmRemoveGroup recognises as the signal to clear all recipients.
     */
    private void addAllGroupsToken()
    {
        EditTokenView.TokenItem item = new EditTokenView.TokenItem();
        item.setId("全体");
        item.setName("全体");
        GroupInfoContent.GroupInfo tag = new GroupInfoContent.GroupInfo();
        tag.setGroup_id("全体");
        tag.setGroup_name("全体");
        item.setTag(tag);
        groupTokenView.addToken(item);
    }

    /**
     * Adds a token with id DEFAULT_ID and no name or tag; it is added once after creation and
     * again after each rebuild or full clear of the token list.
     */
    private void addPlaceholderToken()
    {
        EditTokenView.TokenItem item = new EditTokenView.TokenItem();
        item.setId("DEFAULT_ID");
        groupTokenView.addToken(item);
    }

    /**
     * Type code "3" marks a generic file; "1" is used for photos and "2" for voice clips in this
     * class.
     */
    private void addFileAttachment(String filePath, String fileName)
    {
        FileItemContent item = new FileItemContent();
        item.setFile_path(filePath);
        item.setType("3");
        item.setFile_name(fileName);
        this.attachmentManager.add(item);
    }

    /**
     * Voice clips carry the length string reported by the voice dialog instead of a file name.
     */
    private void addVoiceAttachment(String filePath, String length)
    {
        FileItemContent item = new FileItemContent();
        item.setFile_path(filePath);
        item.setType("2");
        item.setLength(length);
        this.attachmentManager.add(item);
    }

    /**
     * Checks run in the order title, content, recipients and stop at the first empty one with a
     * toast; the text is not trimmed here, so a title of a single space counts as filled.
     */
    private void submitAnnouncement()
    {
        final String title = titleEditText.getText().toString();
        final String content = contentEditText.getText().toString();
        if (title.equals("")) {
            GroupsHelper.showToast("标题不能为空", 10);
        } else if (content.equals("")) {
            GroupsHelper.showToast("内容不能为空", 10);
        } else if (selectedGroups.isEmpty()) {
            GroupsHelper.showToast("接受者不能为空", 10);
        } else {
            // Ids come from selectedGroups rather than from the tokens, so even when only the "全体"
            // token is shown the real group ids are sent.
            List<String> groupIds = new ArrayList();
            for (GroupInfoContent.GroupInfo group : selectedGroups) {
                groupIds.add(group.getGroup_id());
            }
            // Attachments are uploaded first; the announcement is published once they are done
            if (!attachmentManager.getFileItems().isEmpty()) {
                // Publishing is started from onUploadSuccess, so a failed upload dismisses the
                // progress dialog and leaves the screen open for a retry with all input intact.
                new FileUploadManager(attachmentManager.getFileItems(), new FileUploadManager.UploadListener() {
                    @Override
                    public void onUploadStart() {
                        showSubmittingDialog();
                    }

                    @Override
                    public void onUploadSuccess(ArrayList<FileItemContent> uploadedFiles) {
                        publishAnnouncement(title, content, (ArrayList)groupIds, isUrgent, attachmentManager.getFileItems());
                    }

                    @Override
                    public void onUploadFailure() {
                        dismissProgressDialog();
                        GroupsHelper.showToast("附件上传失败，请重试", 10);
                    }
                }).startUpload();
                // Returning here keeps the direct publish below from also running while uploads
                // are in flight.
                return;
            }
            // With no attachments the announcement is published at once with an empty file list.
            publishAnnouncement(title, content, (ArrayList)groupIds, isUrgent, attachmentManager.getFileItems());
        }
    }

    /**
     * Returns true only when title and content are blank after trimming and no attachment is
     * pending, e.g. a title of three spaces and no files; otherwise it shows a discard prompt
     * whose confirm button finishes the activity, and returns false so the caller does nothing
     * itself.
     */
    private boolean confirmExit()
    {
        if (this.titleEditText.getText().toString().trim().equals("") && this.contentEditText.getText().toString().trim().equals("")) {
            if (attachmentManager.getFileItems().isEmpty()) {
                return true;
            }
        }
        DialogHelper.createTitledDialog(this, "确定放弃已编辑的内容?").setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                CreateAnnouncementActivity.this.finish();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {}
        }).create().show();
        return false;
    }

    /**
     * The callback drives the progress dialog: onStart shows it and onFinished dismisses it, while
     * onFailure only toasts and keeps the screen open; onSuccess sets RESULT_OK before finishing,
     * replacing the cancel result set in onCreate.
     */
    private void publishAnnouncement(String title, String content, ArrayList<String> groupIds, boolean isUrgent, ArrayList<FileItemContent> files)
    {
        new GroupFileUploader(title, content, groupIds, isUrgent, files, new GroupFileUploader.UploadCallback()
        {
            @Override
            public void onStart() {
                CreateAnnouncementActivity.this.showSubmittingDialog();
            }

            @Override
            public void onFinished() {
                CreateAnnouncementActivity.this.dismissProgressDialog();
            }

            @Override
            public void onFailure() {
                GroupsHelper.showToast("公告发布失败，请重试", 10);
            }

            @Override
            public void onSuccess() {
                GroupsHelper.showToast("公告发布成功", 10);
                CreateAnnouncementActivity.this.setResult(RESULT_OK);
                CreateAnnouncementActivity.this.finish();
            }
        }).upload();
    }

    /**
     * Looks up the views and attaches listeners; it must run after setContentView and before
     * attachmentManager is built, because that constructor is handed the scroll view and
     * containers found here.
     */
    private void initViews()
    {
        this.titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        this.titleLeftButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // On a blank draft confirmExit returns true and the activity finishes here;
                // otherwise the dialog it opened takes care of finishing.
                if (CreateAnnouncementActivity.this.confirmExit())
                {
                    CreateAnnouncementActivity.this.finish();
                }
            }
        });
        titleRightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
        titleRightButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                CreateAnnouncementActivity.this.submitAnnouncement();
            }
        });
        this.titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("新建公告");
        titleRightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("发送");
        this.groupTokenView = (EditTokenView)findViewById(R.id.create_announcement_group_root);
        this.groupTokenView.hideInput();
        this.groupTokenView.resetScrollHeight();
        this.groupTokenView.setTokenListener(new EditTokenView.TokenListener()
        {
            @Override
            public void onTokenDeleted(Object tag) {
                // Only tokens whose tag is a GroupInfo open the removal prompt; any other token
                // deletion is ignored.
                if ((tag instanceof GroupInfoContent.GroupInfo)) {
                    CreateAnnouncementActivity.this.confirmRemoveGroup((GroupInfoContent.GroupInfo)tag);
                }
            }

            @Override
            public void onTokenClicked(Object tag) {
                final GroupInfoContent.GroupInfo groupInfo = (GroupInfoContent.GroupInfo)tag;
                CreateAnnouncementActivity.this.confirmRemoveGroup(groupInfo);
            }

            @Override
            public void onDefaultTokenClicked() {
                ActivityLauncher.chooseOrganizationWithGroups(CreateAnnouncementActivity.this, selectedGroups);
            }

            @Override
            public void onTextChanged(String changedText) {}
        });
        this.titleEditText = (EditText)findViewById(R.id.create_announcement_title);
        this.contentEditText = (EditText)findViewById(R.id.create_announcement_content);
        this.attachmentScrollView = (HorizontalScrollView)findViewById(R.id.create_announcement_scrollview);
        // The attachment strip and the file list start hidden; both views are passed to
        // attachmentManager in onCreate.
        this.attachmentScrollView.setVisibility(View.GONE);
        this.attachmentContainer = (LinearLayout)findViewById(R.id.create_announcement_attachment);
        this.filesRoot = (LinearLayout)findViewById(R.id.create_announcement_files_root);
        this.filesRoot.setVisibility(View.GONE);
        this.bottomRoot = (LinearLayout)findViewById(R.id.create_announcement_bottom_root);
        this.urgentRoot = (LinearLayout)findViewById(R.id.create_announcement_ergent_root);
        // The listener reads urgentIcon and urgentText, which are looked up further down; that
        // works because it only runs on a click after initViews has returned.
        this.urgentRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // When already urgent, a click clears the flag and shows the disabled icon with
                // grey text; turning it on goes through the warning dialog unless the stored
                // setting has switched the warning off.
                if (isUrgent) {
                    isUrgent = !isUrgent;
                    if (isUrgent) {
                        CreateAnnouncementActivity.this.urgentIcon.setImageResource(R.drawable.icon_ergent_enable);
                        CreateAnnouncementActivity.this.urgentText.setTextColor(0xFFFF4E4E);
                    } else {
                        CreateAnnouncementActivity.this.urgentIcon.setImageResource(R.drawable.icon_ergent_disable);
                        CreateAnnouncementActivity.this.urgentText.setTextColor(0xFF999999);
                    }
                } else if (AppSettingsStore.isUrgentAnnouncementWarning()) {
                    // Warn before enabling unless the user chose not to be reminded
                    CreateAnnouncementActivity.this.showUrgentWarning();
                } else {
                    isUrgent = true;
                    CreateAnnouncementActivity.this.urgentIcon.setImageResource(R.drawable.icon_ergent_enable);
                    CreateAnnouncementActivity.this.urgentText.setTextColor(0xFFFF4E4E);
                }
            }
        });
        this.urgentText = (TextView)findViewById(R.id.create_announcement_ergent_text);
        this.voiceRoot = (LinearLayout)findViewById(R.id.create_announcement_voice_root);
        this.voiceRoot.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                CreateAnnouncementActivity.this.startVoiceRecord();
            }
        });
        this.pictureRoot = (LinearLayout)findViewById(R.id.create_announcement_picture_root);
        this.pictureRoot.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                CreateAnnouncementActivity.this.showAttachmentDialog();
            }
        });
        this.urgentIcon = (ImageView)findViewById(R.id.create_announcement_ergent_icon);
    }

    /**
     * Both buttons enable urgency with the same visual change; only "不再提醒" also clears the stored
     * setting so later enables skip this dialog. Closing the dialog any other way leaves the flag
     * off.
     */
    private void showUrgentWarning()
    {
        DialogHelper.createTitledDialog(this, "云帆协同提示").setMessage("紧急公告对于未及时阅读的成员,将会在未来24小时内持续提醒数次,可能会造成一定骚扰,谨慎使用").setPositiveButton("知道了", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isUrgent = true;
                CreateAnnouncementActivity.this.urgentIcon.setImageResource(R.drawable.icon_ergent_enable);
                CreateAnnouncementActivity.this.urgentText.setTextColor(0xFFFF4E4E);
            }
        }).setNegativeButton("不再提醒", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isUrgent = true;
                CreateAnnouncementActivity.this.urgentIcon.setImageResource(R.drawable.icon_ergent_enable);
                CreateAnnouncementActivity.this.urgentText.setTextColor(0xFFFF4E4E);
                AppSettingsStore.setUrgentAnnouncementWarning(false);
            }
        }).create().show();
    }

    /**
     * Each path becomes its own photo item of type "1"; an empty list adds nothing.
     */
    public void addPhotoAttachments(List<String> photos)
    {
        for (String photo : photos) {
            FileItemContent item = new FileItemContent();
            item.setFile_path(photo);
            item.setType("1");
            attachmentManager.add(item);
        }
    }

    /**
     * Groups whose id already has a token are skipped, so a repeated id in the chooser result
     * shows once while selectedGroups still receives both entries.
     */
    public void addGroupToken(GroupInfoContent.GroupInfo groupInfo)
    {
        if (!this.groupTokenView.hasToken(groupInfo.getGroup_id()))
        {
            EditTokenView.TokenItem item = new EditTokenView.TokenItem();
            item.setName(groupInfo.getGroup_name());
            item.setTag(groupInfo);
            item.setId(groupInfo.getGroup_id());
            this.groupTokenView.addToken(item);
        }
    }

    public void openAlbum()
    {
        ActivityLauncher.openPhotoSelectorDefault(this, false);
    }

    /**
     * Choices are matched by their text rather than by index, so "取消" matches no branch and only
     * dismisses the dialog.
     */
    public void showAttachmentDialog()
    {
        GroupsHelper.hideKeyboard(this, this.titleEditText);
        ArrayList<String> items = new ArrayList();
        items.add("相机");
        items.add("从相册选择");
        items.add("附件");
        items.add("取消");
        final CharSequence[] items2 = items.toArray(new CharSequence[items.size()]);
        DialogHelper.createTitledDialog(this, "").setItems(items2, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
                CharSequence menuText = items2[whichButton];
                if (menuText.equals("相机")) {
                    takePhoto();
                } else if (menuText.equals("从相册选择")) {
                    openAlbum();
                } else if (menuText.equals("附件"))
                {
                    ActivityLauncher.openFileChooser(CreateAnnouncementActivity.this);
                }
            }
        }).setTitle("请选择").create().show();
    }

    public void startVoiceRecord()
    {
        GroupsHelper.hideKeyboard(this, this.titleEditText);
        new VoiceInputDialog(this, false, new VoiceInputDialog.CommandListener()
        {
            public void onVoiceResult (String input, ArrayList<String> files, ArrayList<String> lengths)
            {
                // Recognised text is appended to the body with the caret moved to its end;
                // recorded clips are attached only in this case, each paired with the length found
                // at the same index, so an empty result attaches nothing.
                if (!input.equals(""))
                {
                    String contentText = contentEditText.getText().toString() + input;
                    contentEditText.setText(contentText);
                    contentEditText.setSelection(contentText.length());
                    for (String path : files) {
                        addVoiceAttachment(path, lengths.get(files.indexOf(path)));
                    }
                }
            }
        }).show();
    }

    /**
     * Confirming on the "全体" token clears every token and recipient and puts the placeholder back;
     * any other group loses only its token and the first matching entry in selectedGroups.
     */
    public void confirmRemoveGroup(final GroupInfoContent.GroupInfo groupInfo)
    {
        DialogHelper.createTitledDialog(this, "确定移除\"" + groupInfo.getGroup_name() + "\"?").setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (groupInfo.getGroup_id().equals("全体")) {
                    groupTokenView.clear();
                    addPlaceholderToken();
                    selectedGroups.clear();
                }
                else
                {
                    groupTokenView.removeToken(groupInfo.getGroup_id());
                    selectedGroups.remove(groupInfo);
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {}
        }).create().show();
    }

    @Override
    public void onCurrentUserChanged(boolean logined)
    {
        // Relies on pageHelper having been created in onCreate.
        this.pageHelper.loadCurrentUser();
    }

    public void takePhoto()
    {
        // The file name is the current time in milliseconds under imageDir; the path is stored
        // before launching so the result handler can read it back.
        cameraImagePath = GlobalDefine.imageDir + System.currentTimeMillis();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("output", Uri.fromFile(new File(cameraImagePath)));
        // Request code 8 is the one matched in onActivityResult to pick up the captured image.
        startActivityForResult(intent, 8);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results of every request are ignored.
        if ((requestCode == 8) && (resultCode == RESULT_OK))
        {
            // The captured file goes through saveTempUpload and is attached only when a non-empty
            // path comes back.
            String path = GroupsHelper.saveTempUpload(cameraImagePath);
            if ((path != null) && (!path.equals("")))
            {
                List<String> imagePaths = new ArrayList();
                imagePaths.add(path);
                addPhotoAttachments(imagePaths);
            }
        }
        else if ((requestCode == 11) && (resultCode == RESULT_OK))
        {
            // This branch expects the extras to carry a photo path list under "key_photos".
            List<String> imagePaths = (List)data.getExtras().getSerializable("key_photos");
            addPhotoAttachments(imagePaths);
        }
        else if ((requestCode == 31) && (resultCode == RESULT_OK))
        {
            // Chosen files that GroupsHelper.isImageFile accepts become photo items; anything else
            // is attached as a file together with its name; an empty or missing path adds nothing.
            String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
            if ((filePath != null) && (!filePath.equals("")))
            {
                if (GroupsHelper.isImageFile(filePath))
                {
                    List<String> photoPaths = new ArrayList();
                    photoPaths.add(filePath);
                    addPhotoAttachments(photoPaths);
                }
                else
                {
                    addFileAttachment(filePath, fileName);
                }
            }
        }
        else if ((requestCode == 36) && (resultCode == RESULT_OK))
        {
            ArrayList<GroupInfoContent.GroupInfo> validGroupInfos = (ArrayList)data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
            this.groupTokenView.clear();
            // Selecting every group is shown as the single "全体" token
            int groupCount = GroupDataService.getInstance().getHistoryChats().size();
            // Example: with 5 history chats and 5 groups returned only the "全体" token is shown;
            // with 3 returned, three group tokens are shown. Either way the placeholder is added
            // last.
            if (groupCount == validGroupInfos.size()) {
                addAllGroupsToken();
            } else {
                for (GroupInfoContent.GroupInfo info : validGroupInfos) {
                    addGroupToken(info);
                }
            }
            addPlaceholderToken();
            // selectedGroups is replaced by the full returned list, so the recipients match the
            // chooser even when the token row shows only "全体".
            selectedGroups.clear();
            selectedGroups.addAll(validGroupInfos);
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restores the camera target path so a camera result that arrives after recreation can
        // still be attached.
        if (savedInstanceState != null) {
            this.cameraImagePath = savedInstanceState.getString("camera_image_path", "");
        }
        setContentView(R.layout.activity_create_announcement);
        initViews();
        this.pageHelper = new VoiceMessageController(this);
        this.pageHelper.bindViews(null, null);
        // Built after initViews so the views it receives exist; deleting an attachment only
        // removes it from the manager, and per-file upload results are ignored here.
        this.attachmentManager = new AttachmentListView(this, Boolean.valueOf(true), this.attachmentScrollView, this.attachmentContainer, this.filesRoot, this.pageHelper, new AttachmentListView.AttachmentListener()
        {
            public void onDelete(Object tag)
            {
                CreateAnnouncementActivity.this.attachmentManager.remove(tag);
            }

            public void onUploadResult(Object tag, UploadFileResultContent result, String errorMsg) {}
        });
        // Focusing the title, showing the keyboard and adding the first placeholder token are
        // deferred by 300 ms after creation.
        this.titleEditText.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                GroupsHelper.focusAndShowKeyboard(CreateAnnouncementActivity.this, CreateAnnouncementActivity.this.titleEditText);
                CreateAnnouncementActivity.this.addPlaceholderToken();
            }
        }, 300L);
        // The default result is cancel; only a successful publish replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate under the same key.
        outState.putString("camera_image_path", this.cameraImagePath);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true swallows the back key while the discard dialog is up or being shown.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (!confirmExit())) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onPause()
    {
        super.onPause();
        // Stops the controller on every pause; it is the same instance the attachment list was
        // given.
        this.pageHelper.stopAll();
    }
}
