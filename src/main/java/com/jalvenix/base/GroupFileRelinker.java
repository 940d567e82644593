/*
 * Asks the server for a fresh download id for one group file and writes that id back into the file
 * object passed in. refreshDownloadId does nothing for a null file; otherwise it runs a RelinkTask
 * on NetTask.executor. The task shows a non-cancelable progress dialog, calls
 * GroupApi.reNewDownloadId with the current user's id and token in the background, and then closes
 * the dialog. If the response passes checkResponse, it stores the new id with setDownload_id and
 * shows a toast.
 */
package com.jalvenix.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.RefreshFileIdResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;

public class GroupFileRelinker {

    private GroupFileListContent.GroupFileContent file = null;
    private Context context;

    public GroupFileRelinker(Context context, GroupFileListContent.GroupFileContent file) {
        this.file = file;
        this.context = context;
    }

    public void refreshDownloadId() {
        if(file!=null) {
            RelinkTask task = new RelinkTask();
            task.executeOnExecutor(NetTask.executor);
        }
    }

    public class RelinkTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        /**
         * Written on the background thread and read in onPostExecute; it stays null when no user
         * is signed in.
         */
        private RefreshFileIdResultContent result;

        @Override
        protected Void doInBackground(Void... params) {

            UserProfile currentUser = SessionManager.getCurrentUser();

            // With no current user, the request is skipped and the null result goes to
            // checkResponse as is.
            if(currentUser!=null) {
                result = GroupApi.reNewDownloadId(currentUser.getId(), currentUser.getToken(), file.getId());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);
            // The dialog is closed before the response is checked, so it goes away on failure too.
            progressDialog.cancel();
            if(GroupsHelper.checkResponse(result, null, false)) {
                file.setDownload_id(result.getData());
                GroupsHelper.showToast("重置文件下载链接成功", 10);
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialogs.createTitledProgressDialog(context, "提交中...");
            // Because the dialog is not cancelable, the user cannot interact with the screen until
            // onPostExecute runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }
}
