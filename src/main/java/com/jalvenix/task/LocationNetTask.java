/*
 * Submits a location check-in for a project with a memo. requestLocation asks LocationBase for the
 * device position, stores the address and coordinates in this task's fields, and then starts the
 * task, so buildContent sends whatever those fields hold at that moment.
 */
package com.jalvenix.task;

import com.jalvenix.base.LocationBase;
import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.GroupsBaseActivity;

public class LocationNetTask extends NetTask {

    private String projectId = "";
    private String memo = "";
    private String address = "";
    /**
     * Latitude and longitude stay 0 when no location arrives, so a check-in can go out with
     * coordinates 0,0 and an empty address.
     */
    private double latitude = 0;
    private double longitude = 0;

    public LocationNetTask(String projectId, String memo) {
        this.projectId = projectId;
        this.memo = memo;
    }

    @Override
    protected BaseContent buildContent() {
        // The third argument is always 60.
        return GroupApi.submitLocation(projectId, memo, 60, address, latitude, longitude);
    }

    public void requestLocation(GroupsBaseActivity activity) {
        new LocationBase(activity, true, true, false, new LocationBase.LocationCallback() {

            @Override
            public void onLocationResult(LocationBase.LocationContent content, boolean result) {
                if (content != null) {
                    address = content.getAddress();
                    latitude = content.getLatitude();
                    longitude = content.getLongitude();
                }
                // The task is started whether or not a location came back.
                executeTask();
            }
        });
    }
}
