/*
 * Shows a changing list of attachments in two places: a horizontal strip of image and voice tiles,
 * and a vertical list of file rows. Every call to add, remove, clear, setItems or setFileItems
 * rebuilds all child views. Items may be FileItemContent, FileContent, GroupFileContent or a plain
 * String path, and refreshViews maps each one to a show type of pic, voice or files. A delete
 * button only passes the confirmed item to AttachmentListener.onDelete, so the listener must call
 * remove to change the list. Voice tiles are driven by the VoiceMessageController, whose callbacks
 * on this object move each tile between idle, loading and playing.
 */
package com.jalvenix.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvenix.base.CreateAndModifyTask.FileContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ImagePagerDialog;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class AttachmentListView implements UploadCallback {

    private GroupsBaseActivity activity;
    private VoiceMessageController controller = null;

    private HorizontalScrollView picScroll = null;
    private LinearLayout picLayout = null;
    private LinearLayout fileLayout = null;

    private AttachmentListener listener = null;
    private boolean deletable = false;

    /**
     * Items of mixed types are kept in insertion order, which is also the order of the tiles and
     * rows; refreshViews reads this list on every change.
     */
    private ArrayList<Object> attachments = new ArrayList<Object>();

    /**
     * deletable is unboxed here, so it must not be null. Registering this object as the
     * controller's listener is what routes playback callbacks back to the voice tiles. Only
     * picScroll is hidden at this point; nothing else is drawn until the first mutator call.
     */
    public AttachmentListView(GroupsBaseActivity activity,
                              Boolean deletable,
                              HorizontalScrollView picScroll,
                              LinearLayout picLayout,
                              LinearLayout fileLayout,
                              VoiceMessageController controller,
                              AttachmentListener listener) {
        this.activity = activity;
        this.deletable = deletable;
        this.picScroll = picScroll;
        this.picLayout = picLayout;
        this.fileLayout = fileLayout;
        this.controller = controller;
        if (controller != null) {
            controller.setListener(this);
        }
        this.listener = listener;
        this.picScroll.setVisibility(View.GONE);
    }

    /**
     * True when at least one item would be drawn as a file row: a FileItemContent of show type
     * files, or any FileContent or GroupFileContent. These checks mirror the type mapping in
     * refreshViews, so the two must change together.
     */
    private boolean hasFileItems() {
        for (Object object : attachments) {
            if (object instanceof FileItemContent) {
                FileItemContent item = (FileItemContent) object;
                if (item.getShowType().equals("files")) {
                    return true;
                }
            } else if (object instanceof GroupFileListContent.GroupFileContent) {
                return true;
            } else if (object instanceof FileContent) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some item would go in the picture strip: a FileItemContent of type pic or voice,
     * or any String, which refreshViews always turns into a pic or voice tile.
     */
    private boolean hasPicItems() {
        for (Object object : attachments) {
            if (object instanceof FileItemContent) {
                FileItemContent item = (FileItemContent) object;
                if (item.getShowType().equals("pic") || item.getShowType().equals("voice")) {
                    return true;
                }
            } else if (object instanceof String) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only forwards the item to listener.onDelete after the positive button. The attachment list
     * is not touched here, and the negative button just closes the dialog.
     */
    private void confirmDelete(final Object object) {
        DialogHelper.createTitledDialog(this.activity, "确认移除文件?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onDelete(object);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * Rebuilds both containers from scratch on every call, so per-tile state, such as a playing
     * voice tile, goes back to its initial form.
     */
    private void refreshViews() {

        //如果目前无附件，什么都不显示
        if (attachments.isEmpty()) {
            this.picScroll.setVisibility(View.GONE);
            this.fileLayout.setVisibility(View.GONE);
        } else {
            //如果有图片或语音，显示picScroll
            if (hasPicItems()) {
                this.picScroll.setVisibility(View.VISIBLE);
            } else {
                this.picScroll.setVisibility(View.GONE);
            }

            //如果有文件附件，显示fileLayout
            //show file if exist
            if (hasFileItems()) {
                this.fileLayout.setVisibility(View.VISIBLE);
            } else {
                this.fileLayout.setVisibility(View.GONE);
            }

            //清空即有的附件布局(以下重新布局)
            this.picLayout.removeAllViews();
            this.fileLayout.removeAllViews();
            // paths and dialog are shared by every image tile built in this pass, so tapping any
            // image opens the pager over all images in list order.
            ArrayList<String> paths = new ArrayList<String>();
            ImagePagerDialog dialog = new ImagePagerDialog(this.activity);

            for (final Object object : attachments) {
                // Items of any other type keep these empty values and match no branch below, so
                // they get no view.
                String showType = "";
                String url = "";
                String filename = "";
                String fileId = "";

                if (object instanceof FileItemContent) {
                    FileItemContent item = (FileItemContent) object;

                    showType = item.getShowType();

                    // A remote URL is used ahead of a local path. If both are empty, url stays
                    // empty.
                    if (!item.getFile_url().equals("")) {
                        url = item.getFile_url();
                    } else if (!item.getFile_path().equals("")) {
                        url = item.getFile_path();
                    }

                    fileId = item.getFile_id();
                    filename = item.getFile_name();
                } else if (object instanceof FileContent) {
                    FileContent attachment = (FileContent) object;

                    showType = "files";
                    url = attachment.getUrl();
                    fileId = attachment.getTag();
                    filename = attachment.getTitle();
                } else if (object instanceof GroupFileListContent.GroupFileContent) {
                    GroupFileListContent.GroupFileContent item = (GroupFileListContent.GroupFileContent) object;
                    showType = "files";
                    url = item.getFile_url();
                    fileId = item.getId();
                    filename = item.getTitle();
                } else if (object instanceof String) {
                    // A String is treated as a path. One ending in amr, such as rec.amr, becomes a
                    // voice tile; any other becomes a picture tile.
                    url = (String) object;
                    showType = "pic";
                    if (url.endsWith("amr")) {
                        showType = "voice";
                    }
                }

                View view = null;

                if (showType.equals("voice") || showType.equals("pic")) {
                    if (showType.equals("voice")) {
                        view = createVoiceView(url);
                    } else if (showType.equals("pic")) {
                        view = createImageView(paths, url, dialog); /*  返回图片浏览view */
                    }
                    // The same delete button id is looked up in both the voice layout and the
                    // image layout.
                    ImageView anotherDeleteBtn = (ImageView) view.findViewById(R.id.attachment_delete_btn);

                    if (this.deletable) {
                        anotherDeleteBtn.setVisibility(View.VISIBLE);
                        anotherDeleteBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                confirmDelete(object);
                            }
                        });
                    } else {
                        anotherDeleteBtn.setVisibility(View.GONE);
                    }

                    // Picture and voice tiles are 82dp square with 5dp between them. File rows
                    // below wrap their width, are 47dp tall, and have 5dp top and right margins.
                    LayoutParams lp = new LinearLayout.LayoutParams(
                            GroupsHelper.dpToPx(82), GroupsHelper.dpToPx(82));
                    lp.rightMargin = GroupsHelper.dpToPx(5);
                    this.picLayout.addView(view, lp);
                } else if (showType.equals("files")) {
                    /* 返回文件浏览view */
                    view = createFileView(url, filename, fileId, object);

                    LayoutParams lp = new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            GroupsHelper.dpToPx(47));
                    lp.topMargin = GroupsHelper.dpToPx(5);
                    lp.rightMargin = GroupsHelper.dpToPx(5);

                    this.fileLayout.addView(view, lp);
                }
            }
        }
    }

    /**
     * 返回文件浏览view
     */
    private View createFileView(final String url2, final String title, final String tag, final Object item) {
        // Builds one file row with title text, an icon that GlobalDefine.getFileIconRes picks from
        // the path, and a delete button shown only when deletable. Tapping an http URL passes url,
        // title and tag to the activity's file action dialog. Any other path is opened through
        // FileIntentFactory, and nothing happens if that gives no intent.
        View view;
        view = this.activity.getLayoutInflater().inflate(R.layout.attachment_create_job_file_item, null);
        ImageView imgView = (ImageView) view.findViewById(R.id.file_type_icon);
        View deleteBtn = view.findViewById(R.id.file_delete_btn);
        if (this.deletable) {
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirmDelete(item);
                }
            });
        } else {
            deleteBtn.setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (GroupsHelper.isHttpUrl(url2)) {
                    activity.showFileActionDialog(url2, title, tag);
                } else {
                    Intent intent = FileIntentFactory.createOpenIntent(url2);
                    if (intent != null) {
                        activity.startActivity(intent);
                    }
                }
            }
        });

        TextView fileView = ((TextView) view.findViewById(R.id.file_title));
        fileView.setText(title);
        imgView.setImageResource(GlobalDefine.getFileIconRes(url2));
        return view;
    }

    /**
     * 展示图片
     * @param paths
     * @param url2
     * @param dialog
     */
    private View createImageView(final ArrayList<String> paths, final String url2, final ImagePagerDialog dialog) {
        // Remote images load a thumbnail URL through the disk cache, and local paths load through
        // the memory cache. In both cases the path without the suffix is appended to paths, so its
        // index matches the tile's position among the images.
        View view = this.activity.getLayoutInflater().inflate(R.layout.attachment_create_job_img_item, null);
        final ImageView imageView = (ImageView) view.findViewById(R.id.attachment_image);
        //图片存在url
        if (GroupsHelper.isHttpUrl(url2)) {
            ImageLoader.getInstance()
                    .displayDisk(GroupsHelper.appendThumbnailSuffix(url2), imageView, null, activity.imageCache);

            paths.add(url2);
        } else {
            //或者是本地路径
            ImageLoader.getInstance().displayMemory(url2, imageView, null, activity.imageCache);
            paths.add(url2);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //如果图片符合显示条件，点击图片显示完整大图
                if (imageView.getDrawable() != null) {
                    if (GroupsHelper.isHttpUrl(url2)) { //网络图片
                        dialog.showImages(paths, paths.indexOf(url2));
                    } else { //本地图片
                        dialog.showImages(paths, paths.indexOf(url2));
                    }
                }
            }
        });
        return view;
    }

    private View createVoiceView(String url) {
        // Each voice tile carries a VoiceItemHolder as its view tag. The controller passes that
        // same holder back as the tag in its callbacks, which is how a callback finds its tile.
        VoiceItemHolder holder = new VoiceItemHolder();

        View view = this.activity.getLayoutInflater().inflate(R.layout.attachment_create_job_voice_item, null);
        holder.root = view;
        holder.icon = (ImageView) view.findViewById(R.id.attachment_voice_icon);
        holder.playingIcon = (ImageView) view.findViewById(R.id.attachment_voice_playing_icon);
        holder.loadingBar = (ProgressBar) view.findViewById(R.id.attachment_voice_loading);

        holder.path = url;
        holder.state = 0;

        this.applyVoiceState(holder);

        view.setTag(holder);
        return view;
    }

    /**
     * Shows exactly one of the idle icon, the playing icon or the loading bar. Only the idle state
     * keeps the click listener, so a tile cannot be tapped again while it loads or plays. The
     * playing icon's drawable must be an AnimationDrawable; it is started in state 2 and stopped
     * in the idle state.
     */
    private void applyVoiceState(VoiceItemHolder holder) {
        if (holder.state == 1) {
            holder.icon.setVisibility(View.INVISIBLE);
            holder.playingIcon.setVisibility(View.INVISIBLE);
            holder.loadingBar.setVisibility(View.VISIBLE);
            holder.root.setOnClickListener(null);
        } else if (holder.state == 2) {
            holder.icon.setVisibility(View.INVISIBLE);
            holder.playingIcon.setVisibility(View.VISIBLE);
            holder.loadingBar.setVisibility(View.INVISIBLE);
            holder.root.setOnClickListener(null);

            AnimationDrawable animationDrawable = (AnimationDrawable) holder.playingIcon.getDrawable();
            if (!animationDrawable.isRunning()) {
                animationDrawable.start();
            }
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.playingIcon.setVisibility(View.INVISIBLE);
            holder.loadingBar.setVisibility(View.INVISIBLE);
            holder.root.setOnClickListener(itemClickListener);

            AnimationDrawable animationDrawable = (AnimationDrawable) holder.playingIcon.getDrawable();
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
        }
    }

    /**
     * Reads the holder from the tapped view's tag and asks the controller to play its path. With
     * no controller, taps do nothing.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            VoiceItemHolder holder = (VoiceItemHolder) v.getTag();
            //录音控制器方法
            if (controller != null) {
                controller.playRemote(holder.path, holder);
            }
        }
    };

    @Override
    public Object startUpload(String uploadUrl, int channelId, int uploadId) {
        return null;
    }

    @Override
    public void onRecordingStopped(Object tag) {

    }

    /**
     * Controller callbacks drive the voice icon: onDownloadStarted shows loading, onPlaybackStarted
     * shows playing, and onPlaybackStopped and onPlaybackFailed return to idle.
     */
    @Override
    public void onPlaybackStarted(Object tag) {
        VoiceItemHolder holder = (VoiceItemHolder) tag;
        holder.state = 2;
        this.applyVoiceState(holder);
    }

    @Override
    public void onProgress(Object tag, int progress) {

    }

    @Override
    public void onFailure(Object tag) {

    }

    @Override
    public void onPlaybackStopped(Object tag) {
        VoiceItemHolder holder = (VoiceItemHolder) tag;
        holder.state = 0;
        this.applyVoiceState(holder);
    }

    //录音上传完成回调
    @Override
    public void onUploadResult(Object tag, UploadFileResultContent result, String task_id) {
        // Forwarded unchanged when a listener is set; task_id arrives in the listener's third
        // parameter.
        if (this.listener != null) {
            this.listener.onUploadResult(tag, result, task_id);
        }
    }

    @Override
    public void onPlaybackFailed(Object tag) {
        VoiceItemHolder holder = (VoiceItemHolder) tag;
        holder.state = 0;
        this.applyVoiceState(holder);
    }

    @Override
    public void onSuccess(Object tag) {
    }

    //录音重试方法
    @Override
    public void onDownloadStarted(Object tag) {
        VoiceItemHolder holder = (VoiceItemHolder) tag;
        holder.state = 1;
        this.applyVoiceState(holder);
    }

    @Override
    public void onError(Object tag) {

    }

    /**
     * Each mutator changes the list and then rebuilds all views. remove drops the first equal item
     * and does nothing if none matches.
     */
    public void add(Object object) {
        this.attachments.add(object);
        this.refreshViews();
    }

    public void remove(Object object) {
        this.attachments.remove(object);
        this.refreshViews();
    }

    public void clear() {
        this.attachments.clear();
        this.refreshViews();
    }

    /**
     * A null list just leaves the view empty. Both setters replace the whole content rather than
     * appending to it.
     */
    public void setItems(ArrayList<?> objects) {
        this.attachments.clear();
        if (objects != null) {
            this.attachments.addAll(objects);
        }
        this.refreshViews();
    }

    public void setFileItems(ArrayList<FileItemContent> fileItems) {
        this.attachments.clear();
        if (fileItems != null) {
            this.attachments.addAll(fileItems);
        }
        this.refreshViews();
    }

    /**
     * Returns a new list holding only the FileItemContent items; Strings, FileContent and
     * GroupFileContent are left out.
     */
    public ArrayList<FileItemContent> getFileItems() {
        ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
        for (Object object : this.attachments) {
            if (object instanceof FileItemContent) {
                fileItems.add((FileItemContent) object);
            }
        }
        return fileItems;
    }

    public void setListener(AttachmentListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect on the next rebuild; existing delete buttons keep their visibility until then.
     */
    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public static interface AttachmentListener {
        public void onDelete(Object object);

        public void onUploadResult(Object tag, UploadFileResultContent result, String path);
    }

    /**
     * Per-tile voice state: root is the tappable tile, path is what the controller plays, and
     * state is 0 for idle, 1 for loading and 2 for playing.
     */
    public static class VoiceItemHolder {
        public View root;
        public ImageView icon;
        public ImageView playingIcon;
        public ProgressBar loadingBar;
        public String path;
        public int state;
    }
}
