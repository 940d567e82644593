/*
 * Searches by keyword for one page, using the id and token of the user signed in when the request
 * is built.
 */
package com.jalvenix.task;

import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;

public class UserIdNetTask extends NetTask {

    private String keyword;
    private int pageIndex;

    public UserIdNetTask(int pageIndex, String keyword) {
        this.pageIndex = pageIndex;
        this.keyword = keyword;
    }

    @Override
    protected BaseContent buildContent() {
        // The user is read at build time, not at construction; with no user signed in no search is
        // made and null is returned.
        UserProfile user = UserSession.getCurrentUser();
        if (user != null)
            return GroupApi.searchByKeyword(user.getId(), user.getToken(), keyword, pageIndex);
        return null;
    }
}
