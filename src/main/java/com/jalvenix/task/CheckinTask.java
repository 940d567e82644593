package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.net.GroupApi;

/**
 * Submits one check-in. The answer is a CheckinContent holding the server's copy of the item.
 */
public class CheckinTask extends NetTask {

    private CheckinListContent.CheckinItemContent checkin;

    public CheckinTask(CheckinListContent.CheckinItemContent checkin) {
        this.checkin = checkin;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.submitCheckin(user == null ? "" : user.getId(), user == null ? "" : user.getToken(), checkin);
    }
}
