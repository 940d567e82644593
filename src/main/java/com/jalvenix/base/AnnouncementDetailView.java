/*
 * Fills an announcement detail screen from an AnnouncementDetailWrapper. bind writes the body, the
 * title, an author-and-time line and an audience line, then passes the files to an
 * AttachmentListView with pictures and voice first. The constructor looks up every child view once
 * and builds one VoiceMessageController, which it gives to the list view. resumeAttachments and
 * pauseAttachments reach only that shared controller. A long press on the root view copies the
 * body text to the clipboard.
 */
package com.jalvenix.base;

import android.content.Context;
import android.graphics.Color;
import android.text.util.Linkify;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.content.AnnouncementDetailContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

public class AnnouncementDetailView {

    private GroupsBaseActivity activity;
    private LinearLayout fileContainer;
    private VoiceMessageController attachmentHandler;
    private LinearLayout attachmentLayout;
    private Context context;
    private TextView contentView,titleView,targetView,sourceView;
    private HorizontalScrollView scrollView;
    private AttachmentListView attachmentPresenter;

    public AnnouncementDetailView(GroupsBaseActivity activity, View view){
        this.activity = activity;
        this.fileContainer = (LinearLayout) view.findViewById(R.id.announcement_file_layout);
        this.attachmentLayout = (LinearLayout) view.findViewById(R.id.announcement_attachment);
        this.scrollView = (HorizontalScrollView) view.findViewById(R.id.announcement_scrollview);
        titleView = (TextView)view.findViewById(R.id.announcement_title);
        targetView = (TextView)view.findViewById(R.id.announcement_target);
        this.sourceView = (TextView) view.findViewById(R.id.announcement_source);
        contentView = (TextView) view.findViewById(R.id.announcement_content);
        context = this.activity;
        attachmentHandler = new VoiceMessageController(activity);
        attachmentHandler.bindViews(null,null);
        // Both callbacks given to the list view are empty, so delete and upload-result events from
        // the attachments have no effect here.
        attachmentPresenter = new AttachmentListView(this.activity, false, scrollView, attachmentLayout, fileContainer, attachmentHandler, new AttachmentListView.AttachmentListener() {
            @Override
            public void onDelete(Object obj) {

            }

            @Override
            public void onUploadResult(Object obj, UploadFileResultContent resultContent, String type) {

            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                GroupsHelper.copyToClipboard(context,contentView.getText().toString(),"公告正文复制成功");
                // Returning false leaves the long press unconsumed, so the framework still treats
                // it as unhandled after the copy.
                return false;
            }
        });
    }
    /**
     * Counterpart of pauseAttachments: this calls loadCurrentUser and that calls stopAll, both on
     * the controller shared with the attachment list.
     */
    public void resumeAttachments(){
        attachmentHandler.loadCurrentUser();
    }

    public void pauseAttachments(){
        attachmentHandler.stopAll();
    }

    // The messages of the dialog that hosts this view: a tip or a notice is a short toast, a
    // warning a long one, and a result an alert to confirm when doubleCheck is set.
    public void showTip(String message){
        GroupsHelper.showToast(message, 10);
    }

    public void showNotice(String message){
        GroupsHelper.showToast(message, 10);
    }

    public void showWarning(String message){
        GroupsHelper.showToast(message, android.widget.Toast.LENGTH_LONG);
    }

    public void showResult(String message, boolean doubleCheck){
        if(doubleCheck)
            GroupsHelper.showAlert(activity, message);
        else
            GroupsHelper.showToast(message, 10);
    }
    public void setContent(String content){
        contentView.setText(content);
        // Linkify must run after setText, because setText replaces the text and drops any link
        // spans added earlier.
        Linkify.addLinks(contentView,Linkify.WEB_URLS);
    }
    /**
     * Every field is rewritten from the wrapper on each call, and the attachment list is cleared
     * before it is refilled, so rebinding the same view does not pile up old data.
     */
    public void bind(AnnouncementDetailContent.AnnouncementDetailWrapper wrapper){
        setContent(wrapper.getContent());
        setTitle(wrapper.getTitle(),wrapper.getIs_urgent() == 1);
        // Starts from the nickname stored on the announcement plus a fixed suffix. If
        // GroupDataService still knows the author id, the current nickname replaces it and the
        // suffix is dropped.
        String sourceTxt = wrapper.getAuthor_nickname() + "(已离职)";
        GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(wrapper.getAuthor_user_id());
        if(user != null){
            sourceTxt = user.getNickname();
        }
        DateTime issue_time = new DateTime(wrapper.getIssue_time());
        DateTime now = DateTime.now(TimeZone.getDefault());
        // Compares years in the device's default time zone. An issue time in the current year
        // prints as month-day hour:minute, and one from an earlier year also prints the year
        // first.
        if(issue_time.getYear().equals(now.getYear())){
            sourceTxt += "发布于"+issue_time.format("MM-DD hh:mm");
        }
        else{
            sourceTxt += "发布于"+issue_time.format("YYYY-MM-DD hh:mm");
        }
        setSource(sourceTxt);
        ArrayList<String> group_ids = wrapper.getGroup_ids();
        StringBuffer sb = new StringBuffer();
        // A list holding only "all" gives the whole-company text. Otherwise group names are joined
        // with full-width commas, and unknown ids show a placeholder; for example, three ids give
        // two separators.
        if(group_ids.size() == 1 && group_ids.get(0).equals("all")){
            sb.append("全体");
        }
        else{
            for(int i =0;i < group_ids.size();i++){
                GroupInfoContent.GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(group_ids.get(i));

                sb.append(groupInfo != null ? groupInfo.getGroup_name() : "已删除部门");
                if(i < group_ids.size() - 1){
                    sb.append("，");
                }
            }
        }
        setTarget(sb.toString());
        ArrayList<FileItemContent> files = wrapper.getFiles();

        // 图片和语音排在其他附件之前
        ArrayList<FileItemContent> voice_files = new ArrayList<FileItemContent>();
        ArrayList<FileItemContent> other_files = new ArrayList<FileItemContent>();
        // Pictures (by show type) and voice files (by type) go first, then everything else. Each
        // bucket keeps the order the files came in.
        for(FileItemContent file : files){
            if(file.getShowType().equals("pic") || file.getType().equals("voice")){
                voice_files.add(file);
            }
            else{
                other_files.add(file);
            }
        }
        attachmentPresenter.clear();
        ArrayList<FileItemContent> showFiles = new ArrayList<FileItemContent>();
        showFiles.addAll(voice_files);
        showFiles.addAll(other_files);

        attachmentPresenter.setItems(showFiles);
    }
    public void setSource(String content){
        sourceView.setText(content);
    }
    public void setTarget(String content){
        targetView.setText(content);
    }
    public void setTitle(String content,boolean isUrgent){
        titleView.setText(content);
        if(isUrgent){
            titleView.setTextColor(Color.parseColor("#FFFF4E4E"));
        }
    }
}
