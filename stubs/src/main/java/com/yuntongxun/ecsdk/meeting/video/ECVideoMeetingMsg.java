// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: a notice about a video meeting.
package com.yuntongxun.ecsdk.meeting.video;

public class ECVideoMeetingMsg {
    private final String meetingNo;

    public ECVideoMeetingMsg(String meetingNo) {
        this.meetingNo = meetingNo;
    }

    public String getMeetingNo() {
        return meetingNo;
    }
}
