/*
 * Clears locally cached data and then reports it to the server: buildContent deletes the download,
 * audio, image and file directories and the current user's directory, and only then calls
 * GroupApi.cleanSuccessFeedback with the stored userId and token.
 */
package com.jalvenix.task;

import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;

public class CacheClearingNetTask extends NetTask {

    String userId;
    String token;

    public CacheClearingNetTask(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    @Override
    protected BaseContent buildContent() {
        // The deletions are finished before the feedback call, and their outcome is not checked.
        GroupsHelper.deleteDirectory(GlobalDefine.downloadDir);
        GroupsHelper.deleteDirectory(GlobalDefine.audioDir);
        GroupsHelper.deleteDirectory(GlobalDefine.imageDir);
        GroupsHelper.deleteDirectory(GlobalDefine.fileDir);
        GroupsHelper.deleteDirectory(GroupDataService.getInstance().getUserDir());
        return GroupApi.cleanSuccessFeedback(userId, token);
    }
}
