// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: multi-party video
// meetings. The meetings live here in the process; invited members are played by the stand-in and
// join at once. No media is carried.
package com.yuntongxun.ecsdk;

import android.view.SurfaceView;

import com.yuntongxun.ecsdk.meeting.ECMeeting;
import com.yuntongxun.ecsdk.meeting.ECMeetingMember;
import com.yuntongxun.ecsdk.meeting.ECVideoMeetingMember;
import com.yuntongxun.ecsdk.meeting.video.ECVideoMeetingDeleteMsg;
import com.yuntongxun.ecsdk.meeting.video.ECVideoMeetingExitMsg;
import com.yuntongxun.ecsdk.meeting.video.ECVideoMeetingJoinMsg;
import com.yuntongxun.ecsdk.meeting.video.ECVideoMeetingMsg;
import com.yuntongxun.ecsdk.meeting.video.ECVideoMeetingRemoveMemberMsg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ECMeetingManager {
    public enum ECMeetingType {
        MEETING_MULTI_VIDEO
    }

    public static class ECCreateMeetingParams {
        private String meetingName;
        private String meetingPwd;
        private boolean autoClose;
        private boolean autoJoin;

        public static class Builder {
            private final ECCreateMeetingParams params = new ECCreateMeetingParams();

            public Builder setMeetingName(String name) {
                params.meetingName = name;
                return this;
            }

            public Builder setMeetingPwd(String pwd) {
                params.meetingPwd = pwd;
                return this;
            }

            public Builder setIsAutoClose(boolean autoClose) {
                params.autoClose = autoClose;
                return this;
            }

            public Builder setIsAutoJoin(boolean autoJoin) {
                params.autoJoin = autoJoin;
                return this;
            }

            /** No sound is carried, so the voice mode is not kept. */
            public Builder setVoiceMod(String voiceMod) {
                return this;
            }

            public ECCreateMeetingParams create() {
                return params;
            }
        }
    }

    public interface OnCreateOrJoinMeetingListener {
        void onCreateOrJoinMeeting(ECError error, String meetingNo);
    }

    public interface OnListAllMeetingsListener<T> {
        void onListAllMeetings(ECError error, List<T> meetings);
    }

    public interface OnQueryMeetingMembersListener<T> {
        void onQueryMeetingMembers(ECError error, List<T> members);
    }

    public interface OnRemoveMemberFromMeetingListener {
        void onRemoveMemberFromMeeting(ECError error, String meetingNo);
    }

    public interface OnInviteMembersJoinToMeetingListener {
        void onInviteMembersJoinToMeeting(ECError error, String meetingNo);
    }

    public interface OnMemberVideoFrameChangedListener {
        void onMemberVideoFrameChanged(boolean requested, ECError error, String meetingNo, String member);
    }

    /** Error codes: no such meeting, wrong password, not a member. */
    static final int ERROR_NO_MEETING = 707002;
    static final int ERROR_PASSWORD = 707003;
    static final int ERROR_NOT_MEMBER = 707004;

    private static class Room {
        ECMeeting meeting;
        String password;
        boolean autoClose;
        final List<ECVideoMeetingMember> members = new ArrayList<ECVideoMeetingMember>();
    }

    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    private OnMeetingListener meetingListener;
    private String joinedMeetingNo;
    private long lastMeetingNo = 810000000000L;

    ECMeetingManager() {
    }

    public void setOnMeetingListener(OnMeetingListener listener) {
        meetingListener = listener;
    }

    public void createMultiMeetingByType(ECCreateMeetingParams params, ECMeetingType type,
                                         OnCreateOrJoinMeetingListener listener) {
        String self = ECDevice.getUserId();
        if (self == null) {
            answer(listener, ECDevice.ERROR_NOT_INITIALIZED, null);
            return;
        }
        Room room = new Room();
        String meetingNo = String.valueOf(++lastMeetingNo);
        room.meeting = new ECMeeting(meetingNo, self, params.meetingName);
        room.password = params.meetingPwd == null ? "" : params.meetingPwd;
        room.autoClose = params.autoClose;
        rooms.put(meetingNo, room);
        // the creator is in the meeting at once when it asked to join it
        if (params.autoJoin) {
            addMember(room, self, ECMeetingMember.Type.SPONSOR);
            joinedMeetingNo = meetingNo;
        }
        answer(listener, 200, meetingNo);
    }

    public void joinMeetingByType(String meetingNo, String password, ECMeetingType type,
                                  OnCreateOrJoinMeetingListener listener) {
        Room room = rooms.get(meetingNo);
        String self = ECDevice.getUserId();
        if (room == null || self == null) {
            answer(listener, ERROR_NO_MEETING, meetingNo);
            return;
        }
        if (room.password.length() > 0 && !room.password.equals(password)) {
            answer(listener, ERROR_PASSWORD, meetingNo);
            return;
        }
        if (findMember(room, self) == null) {
            addMember(room, self, self.equals(room.meeting.getCreator())
                    ? ECMeetingMember.Type.SPONSOR : ECMeetingMember.Type.MEMBER);
        }
        joinedMeetingNo = meetingNo;
        answer(listener, 200, meetingNo);
    }

    public void listAllMultiMeetingsByType(String keywords, ECMeetingType type,
                                           final OnListAllMeetingsListener<ECMeeting> listener) {
        final List<ECMeeting> found = new ArrayList<ECMeeting>();
        for (Room room : rooms.values()) {
            String name = room.meeting.getName();
            if (keywords == null || keywords.length() == 0 || (name != null && name.contains(keywords))) {
                found.add(room.meeting);
            }
        }
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                listener.onListAllMeetings(new ECError(200), found);
            }
        });
    }

    public void queryMeetingMembersByType(String meetingNo, ECMeetingType type,
                                          final OnQueryMeetingMembersListener<ECVideoMeetingMember> listener) {
        Room room = rooms.get(meetingNo);
        final ECError error = new ECError(room == null ? ERROR_NO_MEETING : 200);
        final List<ECVideoMeetingMember> members = room == null ? null
                : new ArrayList<ECVideoMeetingMember>(room.members);
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryMeetingMembers(error, members);
            }
        });
    }

    /** Each invited account joins the meeting, and the members in it hear of the joining. */
    public void inviteMembersJoinToMeeting(String meetingNo, String[] accounts, boolean isSpeak,
                                           final OnInviteMembersJoinToMeetingListener listener) {
        final Room room = rooms.get(meetingNo);
        if (room != null && accounts != null) {
            List<String> joined = new ArrayList<String>();
            for (String account : accounts) {
                if (account != null && account.length() > 0 && findMember(room, account) == null) {
                    addMember(room, account, ECMeetingMember.Type.MEMBER);
                    joined.add(account);
                }
            }
            if (!joined.isEmpty()) {
                notice(new ECVideoMeetingJoinMsg(meetingNo, joined.toArray(new String[0]), false));
            }
        }
        if (listener != null) {
            final ECError error = new ECError(room == null ? ERROR_NO_MEETING : 200);
            final String no = meetingNo;
            ECDevice.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInviteMembersJoinToMeeting(error, no);
                }
            });
        }
    }

    public void removeMemberFromMultiMeetingByType(ECMeetingType type, String meetingNo, String account,
                                                   boolean isMobile, final OnRemoveMemberFromMeetingListener listener) {
        final Room room = rooms.get(meetingNo);
        ECVideoMeetingMember member = room == null ? null : findMember(room, account);
        final ECError error;
        if (room == null) {
            error = new ECError(ERROR_NO_MEETING);
        } else if (member == null) {
            error = new ECError(ERROR_NOT_MEMBER);
        } else {
            room.members.remove(member);
            notice(new ECVideoMeetingRemoveMemberMsg(meetingNo, account, isMobile));
            error = new ECError(200);
        }
        final String no = meetingNo;
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoveMemberFromMeeting(error, no);
            }
        });
    }

    /** Leaves the meeting this device is in; a meeting that closes itself goes once its creator leaves. */
    public void exitMeeting(ECMeetingType type) {
        Room room = joinedMeetingNo == null ? null : rooms.get(joinedMeetingNo);
        String self = ECDevice.getUserId();
        joinedMeetingNo = null;
        if (room == null) {
            return;
        }
        ECVideoMeetingMember member = findMember(room, self);
        if (member != null) {
            room.members.remove(member);
        }
        String meetingNo = room.meeting.getMeetingNo();
        if (room.autoClose && room.meeting.getCreator().equals(self)) {
            rooms.remove(meetingNo);
            notice(new ECVideoMeetingDeleteMsg(meetingNo));
        } else if (self != null) {
            notice(new ECVideoMeetingExitMsg(meetingNo, new String[] {self}, false));
        }
    }

    public int requestMemberVideoInVideoMeeting(String meetingNo, String password, String member, SurfaceView view,
                                                String ip, int port, OnMemberVideoFrameChangedListener listener) {
        return videoFrame(true, meetingNo, member, listener);
    }

    public int cancelRequestMemberVideoInVideoMeeting(String meetingNo, String password, String member,
                                                      OnMemberVideoFrameChangedListener listener) {
        return videoFrame(false, meetingNo, member, listener);
    }

    public void resetVideoMeetingWindow(String member, SurfaceView view) {
    }

    /** No video is carried: a request for a member of the meeting is granted and nothing is shown. */
    private int videoFrame(final boolean requested, final String meetingNo, final String member,
                           final OnMemberVideoFrameChangedListener listener) {
        Room room = rooms.get(meetingNo);
        final ECError error = new ECError(room != null && findMember(room, member) != null ? 200 : ERROR_NOT_MEMBER);
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                listener.onMemberVideoFrameChanged(requested, error, meetingNo, member);
            }
        });
        return 0;
    }

    private void addMember(Room room, String account, ECMeetingMember.Type type) {
        ECVideoMeetingMember member = new ECVideoMeetingMember();
        member.setMeetingNo(room.meeting.getMeetingNo());
        member.setNumber(account);
        member.setType(type);
        room.members.add(member);
    }

    private ECVideoMeetingMember findMember(Room room, String account) {
        for (ECVideoMeetingMember member : room.members) {
            if (member.getNumber().equals(account)) {
                return member;
            }
        }
        return null;
    }

    private void answer(final OnCreateOrJoinMeetingListener listener, int code, final String meetingNo) {
        final ECError error = new ECError(code);
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                listener.onCreateOrJoinMeeting(error, meetingNo);
            }
        });
    }

    private void notice(final ECVideoMeetingMsg msg) {
        final OnMeetingListener listener = meetingListener;
        if (listener == null) {
            return;
        }
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                listener.onReceiveVideoMeetingMsg(msg);
            }
        });
    }
}
