// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: members joined a video meeting.
package com.yuntongxun.ecsdk.meeting.video;

public class ECVideoMeetingJoinMsg extends ECVideoMeetingMsg {
    private final String[] whos;
    private final boolean mobile;
    private String ip;
    private int port;
    private boolean publish = true;

    public ECVideoMeetingJoinMsg(String meetingNo, String[] whos, boolean mobile) {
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

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public boolean isPublish() {
        return publish;
    }
}
