// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: an invited member declined. The stand-in's members never decline, so it sends none.
package com.yuntongxun.ecsdk.meeting.video;

public class ECVideoMeetingRejectMsg extends ECVideoMeetingMsg {
    public ECVideoMeetingRejectMsg(String meetingNo) {
        super(meetingNo);
    }
}
