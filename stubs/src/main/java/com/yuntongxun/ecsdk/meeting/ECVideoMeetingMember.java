// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: a member of a video meeting and where its video is published.
package com.yuntongxun.ecsdk.meeting;

public class ECVideoMeetingMember extends ECMeetingMember {
    private String ip;
    private int port;
    private boolean publish = true;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isPublish() {
        return publish;
    }
}
