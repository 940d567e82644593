// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: a member was removed from a video meeting.
package com.yuntongxun.ecsdk.meeting.video;

public class ECVideoMeetingRemoveMemberMsg extends ECVideoMeetingMsg {
    private final String who;
    private final boolean mobile;

    public ECVideoMeetingRemoveMemberMsg(String meetingNo, String who, boolean mobile) {
        super(meetingNo);
        this.who = who;
        this.mobile = mobile;
    }

    public String getWho() {
        return who;
    }

    public boolean isMobile() {
        return mobile;
    }
}
