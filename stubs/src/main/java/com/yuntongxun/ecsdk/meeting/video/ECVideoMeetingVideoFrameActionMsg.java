// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: a member started or stopped its video. The stand-in carries no video, so it sends none.
package com.yuntongxun.ecsdk.meeting.video;

public class ECVideoMeetingVideoFrameActionMsg extends ECVideoMeetingMsg {
    private final String member;

    public ECVideoMeetingVideoFrameActionMsg(String meetingNo, String member) {
        super(meetingNo);
        this.member = member;
    }

    public String getMember() {
        return member;
    }
}
