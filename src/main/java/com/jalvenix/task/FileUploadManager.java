/*
 * Uploads a batch of file items in two phases on a background AsyncTask and reports the outcome to
 * a listener. First each item without a file_url is uploaded and updated in place with its server
 * url, dimensions and size, and its local file is renamed or copied to a cache path built from
 * that url. Then every item still without a file_id is sent in one batchCreateFiles request, and
 * the returned ids are matched back to items by url. The listener gets onUploadStart before any
 * work, then onUploadSuccess or onUploadFailure at the end.
 */
package com.jalvenix.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UploadServerFileContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

/**
 * 文件批量上传管理器
 *
 */
public class FileUploadManager {

    public interface UploadListener {
        public void onUploadStart();

        public void onUploadSuccess(ArrayList<FileItemContent> files);

        public void onUploadFailure();
    }

    /**
     * The caller's list, changed in place; the same list object is passed to onUploadSuccess.
     */
    private ArrayList<FileItemContent> files;
    private UploadListener listener;
    /**
     * Captured once at construction, so later session changes do not affect this upload.
     */
    private UserProfile userProfile;
    /**
     * Passed to GroupApi.uploadFile for each upload; it stays null unless setHandler is called
     * before startUpload.
     */
    private Handler handler;

    public class UploadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.onUploadStart();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            UploadFileResultContent uploadFileResultContent;
            int i;
            // Items that already have a file_url are skipped, so running again after a partial
            // failure uploads only the remaining files.
            for (i = 0; i < files.size(); i++) {
                FileItemContent temp = files.get(i);
                if (temp.getFile_url().equals("")) {
                    uploadFileResultContent = GroupApi.uploadFile(temp.getShowType(), temp.getFile_path(), handler);// 上传失败
                    // The first failed upload stops the whole batch; items uploaded before it keep
                    // their new urls.
                    if (uploadFileResultContent == null
                            || !uploadFileResultContent.getResult().equals("TRUE")
                            || uploadFileResultContent.getData() == null)
                        return false;
                    temp.setFile_url(uploadFileResultContent.getData().getUrl());
                    // Height and width are stored as strings built from the server's values.
                    temp.setHeight(uploadFileResultContent.getData().getHeight() + "");
                    temp.setWidth(uploadFileResultContent.getData().getWidth() + "");
                    temp.setSize(uploadFileResultContent.getData().getSize());

                    // Runs only for newly uploaded items and only after their fields are set from
                    // the response.
                    saveUploadedFile(temp.getType(), temp.getFile_path(), uploadFileResultContent.getData().getUrl());
                }
            }

            // 批量获取文件Id
            ArrayList<FileItemContent> requestFiles = new ArrayList<FileItemContent>();
            // Reached only when every upload succeeded, so each item collected here has a file_url
            // for the matching below.
            for (i = 0; i < files.size(); i++) {
                FileItemContent temp = files.get(i);
                if (temp.getFile_id().equals("")) {
                    requestFiles.add(temp);
                }
            }
            if (!requestFiles.isEmpty()) {
                // One request covers all items without an id, serialized with EmptyValueFilter.
                UploadServerFileContent uploadServerFileContent = GroupApi.batchCreateFiles(
                        userProfile.getId(),
                        userProfile.getToken(), JSON.toJSONString(requestFiles, new GroupsHelper.EmptyValueFilter()));
                if (uploadServerFileContent == null
                        || !uploadServerFileContent.getResult().equals("TRUE")
                        || uploadServerFileContent.getData() == null) {
                    return false;
                }
                // Ids are matched by file_url, not by position, so the server's entries may come
                // in any order.
                applyServerFileIds(uploadServerFileContent.getData());
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                listener.onUploadSuccess(files);
            } else {
                listener.onUploadFailure();
            }
        }
    }

    /**
     * listener must be non-null: onPreExecute and onPostExecute call it without a check.
     */
    public FileUploadManager(ArrayList<FileItemContent> files, UploadListener listener) {
        this.files = files;
        this.listener = listener;
        this.userProfile = UserSession.getCurrentUser();
    }

    public void startUpload() {
        // Each call starts a new UploadTask on the shared NetTask executor, and every such task
        // works on the same files list.
        new UploadTask().executeOnExecutor(NetTask.executor);
    }

    /**
     * 设置获取数据处理Handler
     * @param handler
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * 将服务端返回的file_id填充
     */
    private void applyServerFileIds(ArrayList<UploadServerFileContent.UploadServerFileResultContent> serverFiles) {
        for (UploadServerFileContent.UploadServerFileResultContent serverFile: serverFiles) {
            for (FileItemContent item: files) {
                // Each server entry fills only the first item with an equal url. Example: items A
                // and B both with url u and one entry for u give A the id while B keeps an empty
                // file_id.
                if (serverFile.getFile_url().equals(item.getFile_url())) {
                    item.setFile_id(serverFile.getFile_id());
                    break;
                }
            }
        }
    }

    /**
     * 上传成功后按服务器地址保存本地文件
     * @param filePath
     * @param fileServerUrl
     */
    private void saveUploadedFile(String type, String filePath, String fileServerUrl) {
        // Types "1" and "2" rename the local file to a cache path derived from the server url,
        // type "3" copies it instead, and any other type leaves it where it is.
        if (type.equals("1")) {
            GroupsHelper.renameFile(filePath, GroupsHelper.getCachePathTruncated(fileServerUrl));
        } else if (type.equals("2")) {
            GroupsHelper.renameFile(filePath, GroupsHelper.getVoiceCachePath(fileServerUrl));
        } else if (type.equals("3")) {
            GroupsHelper.copyFileSafe(filePath, GroupsHelper.buildCachePath(fileServerUrl));
        }
    }
}
