package com.jalvenix.task;

import android.os.AsyncTask;

import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;

/**
 * Tells the server that the signed-in user opened a document of a shared folder. Nothing waits
 * for the answer.
 */
public class FolderFileTask extends AsyncTask<Void, Void, Void> {

    private String fileId;

    public FolderFileTask(String fileId) {
        this.fileId = fileId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserProfile user = UserSession.getCurrentUser();
        if (user != null)
            GroupApi.addFileVisit(user.getId(), user.getToken(), fileId);
        return null;
    }
}
