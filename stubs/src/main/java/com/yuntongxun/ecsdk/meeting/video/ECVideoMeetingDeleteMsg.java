// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: a video meeting was closed.
package com.yuntongxun.ecsdk.meeting.video;

public class ECVideoMeetingDeleteMsg extends ECVideoMeetingMsg {
    public ECVideoMeetingDeleteMsg(String meetingNo) {
        super(meetingNo);
    }
}
