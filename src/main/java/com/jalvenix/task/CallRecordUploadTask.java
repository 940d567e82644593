package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Creates a work record for a customer: its text, the attached file ids as a JSON array, and
 * where it was written. An empty groupId files it as the user's own record.
 */
public class CallRecordUploadTask extends NetTask {

    private String groupId;
    private String customerId;
    private String content;
    private String fileIds;
    private String locationName;
    private String longitude;
    private String latitude;

    public CallRecordUploadTask(String groupId, String customerId, String content, String fileIds,
            String locationName, String longitude, String latitude) {
        this.groupId = groupId;
        this.customerId = customerId;
        this.content = content;
        this.fileIds = fileIds;
        this.locationName = locationName;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.createWorkRecord(user == null ? "" : user.getId(), user == null ? "" : user.getToken(),
                groupId, customerId, content, fileIds, locationName, longitude, latitude);
    }
}
