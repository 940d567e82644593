// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: members left a video meeting.
package com.yuntongxun.ecsdk.meeting.video;

public class ECVideoMeetingExitMsg extends ECVideoMeetingMsg {
    private final String[] whos;
    private final boolean mobile;

    public ECVideoMeetingExitMsg(String meetingNo, String[] whos, boolean mobile) {
        super(meetingNo);
        this.whos = whos;
        this.mobile = mobile;
    }

    public String[] getWhos() {
        return whos;
    }

    public boolean isMobile() {
        return mobile;
    }
}
