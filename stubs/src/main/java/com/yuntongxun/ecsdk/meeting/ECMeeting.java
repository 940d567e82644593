// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: a meeting room.
package com.yuntongxun.ecsdk.meeting;

public class ECMeeting {
    private final String meetingNo;
    private final String creator;
    private final String name;

    public ECMeeting(String meetingNo, String creator, String name) {
        this.meetingNo = meetingNo;
        this.creator = creator;
        this.name = name;
    }

    public String getMeetingNo() {
        return meetingNo;
    }

    public String getCreator() {
        return creator;
    }

    public String getName() {
        return name;
    }
}
