// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: a member of a meeting.
package com.yuntongxun.ecsdk.meeting;

public class ECMeetingMember {
    public enum Type {
        SPONSOR, MEMBER
    }

    private String meetingNo;
    private String number;
    private Type type;
    private boolean mobile;

    public String getMeetingNo() {
        return meetingNo;
    }

    public void setMeetingNo(String meetingNo) {
        this.meetingNo = meetingNo;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public boolean isMobile() {
        return mobile;
    }

    public void setIsMobile(boolean mobile) {
        this.mobile = mobile;
    }
}
