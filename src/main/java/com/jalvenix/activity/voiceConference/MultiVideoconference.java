/*
 * Runs a multi-party video meeting on the ECDevice meeting SDK. A sponsor creates the meeting
 * directly; an invitee sees the caller, rejects the ringing call and then joins by meeting id.
 * Either way, a successful create or join ends in onMeetingJoined. That method queries the member
 * list and places everyone on seats: seat 1 is the main view held in speakerAccount, seat 2 is the
 * current user, and seats 3 to 6 come from the sorted availableSeats pool. After that, join, exit,
 * remove and delete messages arrive through the listener set in setMeetingListener and keep
 * memberSeats, members and the seat views in step. onCreate must create memberSeats before
 * initMeeting, because the seat methods lock on that map.
 */
package com.jalvenix.activity.voiceConference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.YunTongXunManager;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.yuntongxun.ecsdk.CameraInfo;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMeetingManager;
import com.yuntongxun.ecsdk.OnMeetingListener;
import com.yuntongxun.ecsdk.VideoRatio;
import com.yuntongxun.ecsdk.meeting.ECMeeting;
import com.yuntongxun.ecsdk.meeting.ECMeetingMember;
import com.yuntongxun.ecsdk.meeting.ECVideoMeetingMember;
import com.yuntongxun.ecsdk.meeting.intercom.ECInterPhoneMeetingMsg;
import com.yuntongxun.ecsdk.meeting.video.ECVideoMeetingDeleteMsg;
import com.yuntongxun.ecsdk.meeting.video.ECVideoMeetingExitMsg;
import com.yuntongxun.ecsdk.meeting.video.ECVideoMeetingJoinMsg;
import com.yuntongxun.ecsdk.meeting.video.ECVideoMeetingMsg;
import com.yuntongxun.ecsdk.meeting.video.ECVideoMeetingRejectMsg;
import com.yuntongxun.ecsdk.meeting.video.ECVideoMeetingRemoveMemberMsg;
import com.yuntongxun.ecsdk.meeting.video.ECVideoMeetingVideoFrameActionMsg;
import com.yuntongxun.ecsdk.meeting.voice.ECVoiceMeetingMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for its own buttons and for seat taps in CCPMulitVideoUI; a tapped
 * seat is turned into an account and opens the member menu.
 */
public class MultiVideoconference extends GroupsBaseActivity implements View.OnClickListener, CCPMulitVideoUI.OnVideoUIItemClickListener {


    /**
     * 日志标签
     */
    protected static final String TAG = "MultiVideoconference";
    private final int primaryIndex = 0;
    private final int secondaryIndex = 1;
    /**
     * Maps each seated account other than the seat-1 speaker to its seat number, including the
     * current user at seat 2. It is also the lock for all seat bookkeeping. It is created in
     * onCreate and cleared and nulled in onDestroy; assignSeats returns early when it is null.
     */
    public HashMap<String, Integer> memberSeats;
    /**
     * 主叫对应的号码
     */
    private String creatorAccount;
    private String creatorNickname = null;
    private ImageButton addPeopleButton;
    private TextView noticeTips, videoCallTips;
    private CircleAvatar videoAvatar;
    private ImageButton muteControl;
    private ImageButton cameraControl;
    private RelativeLayout outVideoSubmitLayout;
    private RelativeLayout acceptLayout;
    /**
     * 当前静音或是非静音状态
     */
    private boolean muted = false;
    /**
     * 当前通电话唯一标识
     */
    private String callId;
    /**
     *     是否为主叫 ，或是被邀请人
     */
    private boolean sponsor = false;
    /**
     * Set only by onMeetingJoined; onKeyDown lets the back key leave the meeting only after this
     * is true.
     */
    private boolean meetingJoined = false;
    private String meetingId;
    /**
     * Account shown in seat 1. Null or empty means the main view is free, and join handling then
     * gives the next new member seat 1 before drawing from the pool.
     */
    private String speakerAccount;
    private Chronometer chronometer;
    private CCPMulitVideoUI videoUi;
    private RelativeLayout videoStopLayout;    //挂断视频
    private RelativeLayout videoLayout;
    private RelativeLayout callingLayout;


    /**
     * Capability index found for camera index 1 in initMeeting; onResume passes it to selectCamera
     * while frontCameraActive is true.
     */
    @Deprecated
    private int frontCameraCaps = 0;
    /**
     * Capability index found for camera index 0; onResume uses it when the back camera is active.
     */
    private int backCameraCaps = 0;
    /**
     * Flipped by the camera button so that onResume reopens whichever camera was last chosen.
     */
    private boolean frontCameraActive = true;
    /**
     * Pool of free side seats, filled with 3..6 by resetSeats and kept ascending by recycleSeat,
     * so pollAvailableSeat always hands out the lowest free seat. Access goes through synchronized
     * methods on the activity, not through the memberSeats lock.
     */
    ArrayList<Integer> availableSeats = new ArrayList<>();
    /**
     * Stays null until the first successful member query in onMeetingJoined; until then addMember
     * records seats but appends nothing, and inviteMembers falls back to the creator alone.
     */
    private List<MultiVideoMember> members = null;
    /**
     * Registered in initViews and unregistered in onDestroy. Only a logout broadcast whose "msg"
     * extra is "exit" acts: it leaves the meeting and shows the signed-in-elsewhere toast.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.group.yuntongxun.logout.SENDBROADCAST")) {
                String mMessage = intent.getStringExtra("msg");
                if (mMessage != null && mMessage.equals("exit")) {
                    leaveMeeting();
                    GroupsHelper.showToast("该帐号已在其他设备登录", 10);
                }
            }

        }
    };
    /**
     * Message 0 is the create timeout posted by createMeeting: it shows a failure and leaves.
     * Message 1 is posted by rejectCallAndJoinMeeting after the ringing call is rejected, and joins
     * the meeting whose id came with the intent.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                int what = msg.what;
                if (what == 0) {
                    GroupsHelper.showToast("创建会议失败", 10);
                    leaveMeeting();
                } else if (what == 1) {
                    // Joins the meeting whose id came with the intent, with an empty password. On
                    // code 200 it sets up the same state as a successful create, except that the
                    // add-people button stays disabled for invitees; any other code finishes the
                    // screen.
                    ECDevice.getECMeetingManager().joinMeetingByType(meetingId, "", ECMeetingManager.ECMeetingType.MEETING_MULTI_VIDEO, new ECMeetingManager.OnCreateOrJoinMeetingListener() {
                        @Override
                        public void onCreateOrJoinMeeting(ECError error, String meetingNo) {
                            if (error.errorCode == 200) {
                                dismissProgressDialog();
                                ECDevice.getECVoIPSetupManager().enableLoudSpeaker(true);
                                onMeetingJoined(error, meetingNo);
                                enableControls();
                                chronometer.start();
                            } else {
                                GroupsHelper.showToast("加入会议失败", 10);
                                finish();
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Builds the preselection for the member picker. Every current member that GroupDataService
     * knows is listed, and only the sponsor's id also goes into selectedKeys. Before the member
     * list exists, only the creator is listed, in both lists. The button is disabled while the
     * lists are built and enabled again after the picker is launched with request code 32.
     */
    private void inviteMembers() {
        this.addPeopleButton.setEnabled(false);
        ArrayList<GroupInfoContent.GroupUser> selectedUsers = new ArrayList();
        ArrayList<String> selectedKeys = new ArrayList();
        if (members != null) {
            for (MultiVideoMember member : members) {
                if (member != null) {
                    GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(member.getNumber());
                    if (user != null) {
                        if (member.getType() == ECMeetingMember.Type.SPONSOR) {
                            selectedKeys.add(user.getUser_id());
                        }
                        selectedUsers.add(user);
                    }
                }
            }
        } else {
            GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(creatorAccount);
            if (user != null) {
                selectedUsers.add(user);
                selectedKeys.add(user.getUser_id());
            }
        }
        ActivityLauncher.selectGroupUsersWithMeeting(MultiVideoconference.this, 32, "", selectedUsers, selectedKeys);
        this.addPeopleButton.setEnabled(true);

    }

    /**
     * Wipes the last frame left on a seat surface after its member has moved away, by painting the
     * whole canvas in CLEAR mode.
     */
    private void clearSurface(SurfaceView surfaceView) {
        if (surfaceView == null)
            return;

        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        Canvas canvas = surfaceView.getHolder()
                .lockCanvas();

        // lockCanvas returns null while the surface is not ready, and then nothing can be drawn or
        // posted.
        if (canvas == null) {
            return;
        }
        canvas.drawPaint(paint);
        // Resetting the mode only touches this local Paint; the canvas is already cleared.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        surfaceView.getHolder()
                .unlockCanvasAndPost(canvas);
        surfaceView.invalidate();


    }

    /**
     * 创建视频会议
     */
    private void createMeeting() {
        // A null parameter set means no meeting can be created, so the screen closes at once.
        ECMeetingManager.ECCreateMeetingParams params = GroupsHelper.createMeetingParams("Samplecorp", "", true, true, null);
        if (params == null) {
            finish();
            return;
        }


        // Failsafe: if the create callback does not come within 10000 ms, message 0 ends the
        // screen. Any callback removes the message.
        handler.sendEmptyMessageDelayed(0, 10000);
        // Any callback first removes message 0, so the 10000 ms failsafe cannot close a screen
        // that already has a result.
        ECDevice.getECMeetingManager().createMultiMeetingByType(params, ECMeetingManager.ECMeetingType.MEETING_MULTI_VIDEO, new ECMeetingManager.OnCreateOrJoinMeetingListener() {
            @Override
            public void onCreateOrJoinMeeting(ECError error, String meetingNo) {
                int errorCode = error.errorCode;
                handler.removeMessages(0);
                if (errorCode == 200) {
                    // Only the sponsor path enables add-people here; onMeetingJoined then stores
                    // the same meeting number and loads the members.
                    meetingId = meetingNo;
                    addPeopleButton.setEnabled(true);
                    ECDevice.getECVoIPSetupManager().enableLoudSpeaker(true);
                    enableControls();
                    onMeetingJoined(error, meetingNo);
                    chronometer.start();
                    return;
                }
                // Error 171139 gets the same other-device login toast as the logout broadcast;
                // every other failure gets the create-failed toast. Both paths finish without
                // calling exitMeeting.
                if (errorCode == 171139) {
                    GroupsHelper.showToast("该帐号已在其他设备登录", 10);
                    finish();
                } else {
                    GroupsHelper.showToast("创建会议失败", 10);
                    finish();
                }
            }
        });
    }

    /**
     * Rebinds a member's video to another surface, but only while that member's video is currently
     * requested (isSelected). A meeting id of 8 characters or fewer, such as "12345678", makes it
     * do nothing.
     */
    private void resetVideoWindow(SurfaceView surfaceView, MultiVideoMember member) {

        if (null == member || meetingId.length() <= 8) {
            return;
        }
        String account = meetingId.substring(meetingId.length() - 8, meetingId.length());

        if (member.isSelected()) {
            ECDevice.getECMeetingManager().resetVideoMeetingWindow(member.getNumber(), surfaceView);

        }

    }

    /**
     * Flips a member's video subscription. An unrequested member gets a request into the seat's
     * surface, addressed by the member's ip and port, and the callback sets the selected flag. A
     * requested member gets a cancel. A non-zero return from cancel leaves selected true; a zero
     * return clears it at once, and the callback later sets it again from the result. A meeting id
     * of 8 characters or fewer makes it do nothing.
     */
    private void toggleMemberVideo(final Integer seat, final MultiVideoMember member) {
        if (member == null || meetingId.length() <= 8) {
            return;
        }

        if (!member.isSelected()) {
            SurfaceView view = this.videoUi.getSurfaceView(seat, false);
            ECDevice.getECMeetingManager().requestMemberVideoInVideoMeeting(this.meetingId, "", member.getNumber(), view, member.getIp(), member.getPort(), new ECMeetingManager.OnMemberVideoFrameChangedListener() {
                public void onMemberVideoFrameChanged(boolean requested, ECError error, String meetingNo, String memberNo) {
                    onVideoFrameChanged(member, requested, error, memberNo);
                }
            });
            return;
        }

        if (ECDevice.getECMeetingManager().cancelRequestMemberVideoInVideoMeeting(this.meetingId, "", member.getNumber(), new ECMeetingManager.OnMemberVideoFrameChangedListener() {
            public void onMemberVideoFrameChanged(boolean requested, ECError error, String meetingNo, String memberNo) {
                onVideoFrameChanged(member, requested, error, memberNo);
            }
        }) != 0) {
            return;
        }
        member.setSelected(false);

    }

    /**
     * Every user- or broadcast-driven leave goes through exit, which exits the SDK meeting and
     * finishes the activity.
     */
    private void leaveMeeting() {
        exit(this.sponsor);
    }

    /**
     * Called only after a create or join succeeds; it makes the mute and camera buttons clickable
     * and forces an unmuted start through initMuteState.
     */
    private void enableControls() {
        this.muteControl.setClickable(true);
        this.cameraControl.setClickable(true);
        initMuteState();
    }

    /**
     * Seat 1 resolves to speakerAccount; any other seat is found by a linear scan of the map
     * values. Example: with {me:2, b:3}, seat 3 gives "b" and seat 5 gives null.
     */
    private String getAccountBySeat(Integer seatno) {
        synchronized (this.memberSeats) {
            if (seatno == 1) {
                return speakerAccount;
            } else {
                for (Map.Entry<String, Integer> entry : memberSeats.entrySet()) {
                    if ((int) seatno == entry.getValue()) {
                        return entry.getKey();
                    }
                }
                return null;
            }

        }

    }

    /**
     * Fills the invitation screen with the caller's nickname and avatar, falling back to "未知用户"
     * when the account or user record is missing. The stored creatorAccount later decides whether
     * the member menu offers removal.
     */
    private void showCreator(String CreatorAccount) {
        creatorAccount = CreatorAccount;
        videoCallTips.setVisibility(View.VISIBLE);

        if (creatorAccount != null) {
            videoAvatar.setBorder(-1, 4);
            GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(creatorAccount);
            if (user != null) {
                creatorNickname = user.getNickname();
                videoCallTips.setText(creatorNickname);
                ImageLoader.getInstance().displayDisk(user.getAvatar(), videoAvatar, DefaultBitmaps.getAvatarNull(), imageCache);
            } else {
                videoCallTips.setText("未知用户");
            }
        } else {
            videoCallTips.setText("未知用户");
        }
        noticeTips.setText("邀请您进行多人视频");

    }

    /**
     * Invitee path: shows the ringing screen, then lists every multi-video meeting and passes the
     * creator of each one whose number equals meetingId to showCreator. On an error code or a null
     * list, the default layout stays.
     */
    private void loadMeetingInfo() {
        showCallingLayout();
        ECDevice.getECMeetingManager().listAllMultiMeetingsByType("", ECMeetingManager.ECMeetingType.MEETING_MULTI_VIDEO, new ECMeetingManager.OnListAllMeetingsListener<ECMeeting>() {
            @Override
            public void onListAllMeetings(ECError error, List<ECMeeting> list) {
                if (error.errorCode == 200) {
                    if (list == null) {
                        return;
                    }
                    for (ECMeeting meeting : list) {
                        if (meeting != null && meeting.getMeetingNo().equals(MultiVideoconference.this.meetingId)) {
                            showCreator(meeting.getCreator());
                        }
                    }
                }
            }
        });


    }

    /**
     * Places queried members on seats: the current user always gets 2, the sponsor gets 1, and
     * everyone else takes the next pooled seat. When the pool is empty, the member gets seat 1 if
     * no speaker is set yet; otherwise the loop returns and the rest of the list stays unseated.
     * Example: sponsor, self and five others give 1, 2, 3, 4, 5, 6, and the fifth other ends the
     * loop. Video is requested for everyone except the current user.
     */
    private void assignSeats(List<MultiVideoMember> members) {

        if (null == memberSeats) {
            return;
        }
        synchronized (memberSeats) {

            Integer seatno;
            for (MultiVideoMember member : members) {
                if (currentUser.getId().equals(member.getNumber())) {
                    seatno = 2;
                } else {
                    if (member.getType() == ECMeetingMember.Type.SPONSOR) {
                        seatno = 1;
                    } else {
                        seatno = pollAvailableSeat();
                    }
                }
                if (seatno == null) {
                    if (!TextUtils.isEmpty(speakerAccount)) {
                        return;
                    }
                    seatno = 1;
                }

                putSeat(member.getNumber(), seatno);
                // The Runnable captures a final copy of the seat. View binding is posted to the UI
                // thread because this runs inside an SDK callback.
                final Integer finalSeat = seatno;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindSeatView(finalSeat, member);
                    }
                });
                if (!currentUser.getId().equals(member.getNumber())) {
                    toggleMemberVideo(seatno, member);
                }
            }
        }

    }

    /**
     * icon_voice_n marks the muted state and icon_voice_p the unmuted one.
     */
    private void updateMuteIcon() {
        if (muted) {
            muteControl.setImageResource(R.drawable.icon_voice_n);
        } else {
            muteControl.setImageResource(R.drawable.icon_voice_p);
        }
    }

    /**
     * Finds the views and wires the click handlers. The mute, camera and add-people controls start
     * disabled until a meeting is ready. The logout receiver is registered last, after chronometer
     * is set, so onDestroy treats a non-null chronometer as the sign that registration happened.
     */
    private void initViews() {
        noticeTips = (TextView) findViewById(R.id.notice_tips);
        videoAvatar = (CircleAvatar) findViewById(R.id.video_avatar);
        videoCallTips = (TextView) findViewById(R.id.video_call_tips);
        videoUi = (CCPMulitVideoUI) findViewById(R.id.video_ui);
        videoUi.setOnVideoUIItemClickListener(this);
        cameraControl = (ImageButton) findViewById(R.id.camera_control);
        muteControl = (ImageButton) findViewById(R.id.mute_control);
        cameraControl.setOnClickListener(this);
        muteControl.setOnClickListener(this);
        outVideoSubmitLayout = (RelativeLayout) findViewById(R.id.out_video_c_submit);
        outVideoSubmitLayout.setOnClickListener(this);
        acceptLayout = (RelativeLayout) findViewById(R.id.accept_btn);
        acceptLayout.setOnClickListener(this);
        addPeopleButton = (ImageButton) findViewById(R.id.add_people);
        addPeopleButton.setOnClickListener(this);
        callingLayout = (RelativeLayout) findViewById(R.id.calling_layout);
        videoLayout = (RelativeLayout) findViewById(R.id.video_layout);
        chronometer = (Chronometer) findViewById(R.id.chronometer);
        // The base is fixed when the screen opens, but counting starts only on create or join
        // success, so the shown time includes the ringing or creating period.
        chronometer.setBase(SystemClock.elapsedRealtime());
        videoStopLayout = (RelativeLayout) findViewById(R.id.video_stop);
        videoStopLayout.setOnClickListener(this);
        this.cameraControl.setClickable(false);
        this.addPeopleButton.setEnabled(false);
        this.muteControl.setClickable(false);
        IntentFilter logoutFilter = new IntentFilter("com.group.yuntongxun.logout.SENDBROADCAST");
        registerReceiver(logoutReceiver, logoutFilter);
    }

    /**
     * A missing INTENT_IS_INVITED_KEY defaults to true, which takes the invitee path. The camera
     * probe reads caps from the array slot whose position equals each camera's index: index 1
     * feeds frontCameraCaps and index 0 feeds backCameraCaps. Seats are reset and the meeting
     * listener is set after either path has started.
     */
    private void initMeeting(Bundle savedInstanceState) {
        GroupsHelper.setTranslucentStatus(this);

        callId = getIntent().getStringExtra("INTENT_CALL_ID_KEY");
        boolean flag = getIntent().getBooleanExtra(GlobalDefine.INTENT_IS_INVITED_KEY, true);
        if (!ECDevice.isInitialized() || ECDevice.getECMeetingManager() == null) {
            finish();
            return;
        }
        CameraInfo[] cameraInfos = ECDevice.getECVoIPSetupManager().getCameraInfos();
        if (cameraInfos != null) {
            for (int i = 0; i < cameraInfos.length; i++) {
                if (cameraInfos[i].index == 1) {
                    frontCameraCaps = CallMediaUtils.findCapabilityIndex(cameraInfos[cameraInfos[i].index].caps, 0x18c00);
                }
                if (cameraInfos[i].index == 0) {
                    backCameraCaps = CallMediaUtils.findCapabilityIndex(cameraInfos[cameraInfos[i].index].caps, 0x18c00);
                }
            }
        }

        // Invitee: add-people stays disabled, the meeting id comes from the intent, and the caller
        // screen loads. Sponsor: the current user is the creator and the video layout shows at
        // once while the meeting is created.
        if (flag) {
            sponsor = false;
            this.addPeopleButton.setEnabled(false);
            this.meetingId = getIntent().getStringExtra("INTENT_CONF_ID_KEY");
            if (this.meetingId == null) {
                finish();
            }
            loadMeetingInfo();
        } else {
            sponsor = true;
            creatorAccount = currentUser.getId();
            showVideoLayout();
            createMeeting();
        }

        resetSeats();
        setMeetingListener();
        ECDevice.getECVoIPSetupManager().setVideoView(this.videoUi.getMainSurfaceView(),null);
        ECDevice.getECVoIPSetupManager().enableLoudSpeaker(true);
    }

    /**
     * Diffs the picker result against the current members. A picked user who is not a member is
     * invited, and a member who was not picked is removed. Example: members {a, b} and picks {b,
     * c} give an invite for c and a removal for a. The invite call is made even when the
     * new-invite array has length 0.
     */
    private void onInviteResult(ArrayList<GroupInfoContent.GroupUser> selectedUsers) {
        if (selectedUsers != null) {
            ArrayList<String> newInvites = new ArrayList();
            ArrayList<String> removedMembers = new ArrayList();
            ArrayList<MultiVideoMember> tempMembers = new ArrayList();
            if (members != null) {
                tempMembers.addAll(members);
            }
            for (GroupInfoContent.GroupUser user : selectedUsers) {
                boolean found = false;
                for (MultiVideoMember member : tempMembers) {
                    if (member.getNumber().equals(user.getUser_id())) {
                        found = true;
                    }
                }
                if (!found) {
                    newInvites.add(user.getUser_id());
                }

            }
            if (members != null) {
                for (ECMeetingMember member : members) {
                    boolean isPresent = false;
                    if (member != null) {
                        for (GroupInfoContent.GroupUser user : selectedUsers) {
                            if (user.getUser_id().equals(member.getNumber())) {
                                isPresent = true;
                            }
                        }
                    }
                    if (!isPresent) {
                        removedMembers.add(member.getNumber());
                    }
                }
            }
            for (String member : removedMembers) {
                removeMemberFromMeeting(member);
            }
            String[] invites = new String[newInvites.size()];
            newInvites.toArray(invites);
            GroupsHelper.inviteMembersToMeeting(meetingId, invites, false);
        }
    }

    /**
     * Only memberSeats is checked, so the seat-1 speaker, who lives only in speakerAccount, is not
     * found here. An empty or null account counts as absent.
     */
    private boolean isMemberPresent(String account) {
        synchronized (memberSeats) {
            if (TextUtils.isEmpty(account)) {
                return false;
            }
            if (this.memberSeats.containsKey(account)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Accept path: rejects the ringing VoIP call with code 175603, shows the progress dialog, and
     * 2500 ms later message 1 joins the meeting. That join's success path dismisses the dialog.
     */
    private void rejectCallAndJoinMeeting() {
        showVideoLayout();
        showSubmittingDialog();
        ECDevice.getECVoIPCallManager().rejectCall(callId, 175603);
        handler.sendEmptyMessageDelayed(1, 2500);
    }

    /**
     * Moves the member in a seat to the main view. With the main view empty, the member leaves
     * memberSeats, the old seat returns to the pool and its view and surface are blanked, and the
     * member is bound to seat 1. With another speaker, the two swap. Example: speaker a and b at
     * seat 4 become speaker b and a at seat 4. Tapping the current speaker changes nothing.
     */
    private void switchToMainView(int seat) {
        String mCurrentSpeakerAccount = getAccountBySeat(seat);
        if (TextUtils.isEmpty(mCurrentSpeakerAccount)) {
            return;
        }
        MultiVideoMember member = this.findMember(mCurrentSpeakerAccount);
        if (member == null) {
            return;
        }
        if (TextUtils.isEmpty(this.speakerAccount)) {
            releaseSeat(this.removeSeat(mCurrentSpeakerAccount));
            this.videoUi.bindMember(1, member);
            resetVideoWindow(videoUi.getMainSurfaceView(), member);
            clearSurface(this.videoUi.getSurfaceView(seat, true));
            this.speakerAccount = member.getNumber();
            return;
        }
        if ((!TextUtils.isEmpty(this.speakerAccount)) && (!this.speakerAccount.equals(mCurrentSpeakerAccount))) {
            String lastPrimarySpeaker = this.speakerAccount;
            this.speakerAccount = mCurrentSpeakerAccount;
            resetVideoWindow(this.videoUi.getSurfaceView(1, false), member);
            this.removeSeat(this.speakerAccount);
            MultiVideoMember lastSpeakerMember = this.findMember(lastPrimarySpeaker);
            this.videoUi.bindMember(seat, lastSpeakerMember);
            this.resetVideoWindow(this.videoUi.getSurfaceView(seat, false), lastSpeakerMember);
            this.putSeat(lastPrimarySpeaker, seat);
            return;
        }


    }

    /**
     * Forces unmute, then reads the status back from the SDK so the icon shows the real state;
     * exceptions are only logged.
     */
    private void initMuteState() {
        try {
            ECDevice.getECVoIPSetupManager().setMute(false);
            this.muted = ECDevice.getECVoIPSetupManager().getMuteStatus();
            updateMuteIcon();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * On code 200, selected equals the requested action: true after a request, false after a
     * cancel. On failure it is set to the opposite, which restores the state before the attempt,
     * and the toast names which action failed.
     */
    private void onVideoFrameChanged(MultiVideoMember member, boolean flag, ECError error, String mSelf) {
        if (error.errorCode == 200) {
            member.setSelected(flag);
            return;
        }
        member.setSelected(!flag);
        String result;
        if (flag) {
            result = "视频图像请求失败";
        } else {
            result = "视频图像取消失败";
        }
        GroupsHelper.showToast(result, 10);

    }

    /**
     * Handles a member leaving: shows the toast, drops the seat record and the list entry, returns
     * the seat to the pool and blanks its view. The speaker has no map entry, so removeSeat gives
     * null for them and the speaker branch empties seat 1 instead.
     */
    private void removeMember(final String account, final boolean isMgr) {
        showMemberLeftTip(account, isMgr);
        Integer seat = removeSeat(account);
        removeMemberFromList(account);
        releaseSeat(seat);
        if (speakerAccount != null && speakerAccount.equals(account)) {
            speakerAccount = null;
            videoUi.bindMember(1, null);
        }

    }

    /**
     * Null seats, such as the speaker's, are ignored; other seats go back to the pool and their
     * view is unbound.
     */
    private void releaseSeat(Integer seat) {
        if (seat != null) {
            recycleSeat(seat);
            bindSeatView(seat, null);
        }
    }

    /**
     * Removes only the first member with a matching number.
     */
    private void removeMemberFromList(String account) {
        if (members == null) {
            return;
        }
        MultiVideoMember member = null;
        for (MultiVideoMember m : members) {
            if (m != null && m.getNumber().equals(account)) {
                member = m;
                break;
            }
        }
        if (member != null) {
            members.remove(member);
        }
    }

    /**
     * Asks the server to remove whoever sits in a seat. Mobile members were stored with an "m"
     * prefix by join handling, so the 'm' characters are removed before the call and the mobile
     * flag is sent. A failure only shows a toast; local state changes when the remove message
     * arrives.
     */
    private void removeMemberBySeat(int seat) {
        final String account = getAccountBySeat(seat);
        ECVideoMeetingMember member = findMember(account);

        final boolean isMobile = member == null ? false : member.isMobile();
        String accountPrefixed = account;
        if (isMobile && account != null) {
            accountPrefixed = account.replace("m", "");
        }
        if (!TextUtils.isEmpty(accountPrefixed)) {
            ECDevice.getECMeetingManager().removeMemberFromMultiMeetingByType(ECMeetingManager.ECMeetingType.MEETING_MULTI_VIDEO, meetingId, accountPrefixed, isMobile, new ECMeetingManager.OnRemoveMemberFromMeetingListener() {
                @Override
                public void onRemoveMemberFromMeeting(ECError error, String meetingNo) {
                    if (error.errorCode != 200) {
                        GroupsHelper.showToast("移除成员失败", 10);
                    }
                }
            });
        }

    }

    /**
     * Used by the invite diff; the account is sent as stored, with the mobile flag always false.
     */
    private void removeMemberFromMeeting(String account) {
        if (account != null) {
            ECDevice.getECMeetingManager().removeMemberFromMultiMeetingByType(ECMeetingManager.ECMeetingType.MEETING_MULTI_VIDEO, meetingId, account, false, new ECMeetingManager.OnRemoveMemberFromMeetingListener() {
                @Override
                public void onRemoveMemberFromMeeting(ECError error, String meetingNo) {
                    if (error.errorCode != 200) {
                        GroupsHelper.showToast("移除成员失败", 10);
                    }
                }
            });
        }
    }

    /**
     * Voice and interphone messages are ignored. Video meeting messages go to onVideoMeetingMsg,
     * and ratio changes go to onMemberVideoRatioChanged with width and height passed as its
     * videoIndex and position parameters.
     */
    private void setMeetingListener() {
        if (ECDevice.getECMeetingManager() != null) {
            ECDevice.getECMeetingManager().setOnMeetingListener(new OnMeetingListener() {
                public void onReceiveVoiceMeetingMsg(ECVoiceMeetingMsg msg) {
                }

                @Override
                public void onReceiveInterPhoneMeetingMsg(ECInterPhoneMeetingMsg ecInterPhoneMeetingMsg) {

                }
                public void onReceiveVideoMeetingMsg(ECVideoMeetingMsg meetingMsg) {
                    onVideoMeetingMsg(meetingMsg);
                }

                @Override
                public void onVideoRatioChanged(VideoRatio videoRatio) {
                    onMemberVideoRatioChanged(videoRatio.getAccount(), videoRatio.getWidth(), videoRatio.getHeight());

                }

            });
        }
    }

    /**
     * The button is disabled for the duration of the call, and the new state is read back from the
     * SDK rather than assumed to have flipped.
     */
    private void toggleMute() {
        this.muteControl.setEnabled(false);
        try {
            ECDevice.getECVoIPSetupManager().setMute(!this.muted);
            this.muted = ECDevice.getECVoIPSetupManager().getMuteStatus();
            updateMuteIcon();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.muteControl.setEnabled(true);

    }

    private void bindSeatView(Integer seat, MultiVideoMember member) {
        this.videoUi.bindMember(seat, member);

    }

    /**
     * Shows the ringing screen. On KitKat and later it moves fitsSystemWindows and clipToPadding
     * to the visible layout, which goes with the translucent status bar set in initMeeting.
     */
    private void showCallingLayout() {
        this.callingLayout.setVisibility(View.VISIBLE);
        this.videoLayout.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.videoLayout.setFitsSystemWindows(false);
            this.videoLayout.setClipToPadding(false);
            this.callingLayout.setFitsSystemWindows(true);
            this.callingLayout.setClipToPadding(true);
        }

    }

    /**
     * The toast is the user's nickname, or "未知用户", followed by "被移出会议" for a manager removal or
     * "退出会议" for a voluntary exit.
     */
    private void showMemberLeftTip(String account, boolean isMgr) {
        String tip = null;
        String name = "未知用户";
        if (account != null) {
            GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(account);
            if (user != null) {
                name = user.getNickname();
            }
        }
        if (isMgr) {
            tip = "被移出会议";
        } else {
            tip = "退出会议";
        }
        tip = name + tip;
        GroupsHelper.showToast(tip, 10);

    }

    /**
     * Mirror of showCallingLayout: the video layout becomes visible and takes the system-window
     * insets.
     */
    private void showVideoLayout() {
        callingLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            videoLayout.setFitsSystemWindows(true);
            videoLayout.setClipToPadding(true);
            callingLayout.setFitsSystemWindows(false);
            callingLayout.setClipToPadding(false);
        }
    }

    public void exit(boolean sponsor) {

        ECDevice.getECMeetingManager().exitMeeting(ECMeetingManager.ECMeetingType.MEETING_MULTI_VIDEO);
        finish();

    }

    /**
     * Returns the lowest free side seat, since the pool is kept sorted, or null when all four are
     * taken. It shares the activity lock with resetSeats and recycleSeat.
     */
    public synchronized Integer pollAvailableSeat() {
        if (availableSeats.isEmpty()) {
            return null;
        }
        return availableSeats.remove(0);
    }

    /**
     * Returns null for a null account, a null list, or no match.
     */
    public MultiVideoMember findMember(String account) {
        if (members == null) {
            return null;
        }
        MultiVideoMember mem = null;
        for (MultiVideoMember m : members) {
            if (m != null && account != null && account.equals(m.getNumber())) {
                mem = m;
                break;
            }
        }
        return mem;
    }

    /**
     * Handles SDK meeting messages one at a time under a class-wide lock. Messages arrive only
     * after meetingId is known and only for this meeting. Join, exit, remove and delete each
     * change seats or end the screen. Frame-action messages change nothing, and reject messages go
     * to onMeetingRejected. Exceptions are printed and swallowed.
     */
    protected void onVideoMeetingMsg(final ECVideoMeetingMsg meetingMsg) {
        synchronized (MultiVideoconference.class) {
            try {
                if (TextUtils.isEmpty(this.meetingId)) {
                    return;
                }
                if (meetingMsg == null || !this.meetingId.equals(meetingMsg.getMeetingNo())) {
                    return;
                }
                String[] exitedMembers;
                if (meetingMsg instanceof ECVideoMeetingJoinMsg) {
                    ECVideoMeetingJoinMsg videoMeetingJoinMeetingMsg = (ECVideoMeetingJoinMsg) meetingMsg;
                    if (videoMeetingJoinMeetingMsg.getWhos() == null) {
                        return;
                    }
                    String[] joiners = videoMeetingJoinMeetingMsg
                            .getWhos();
                    // A join that carries more than one account switches straight to the video
                    // layout.
                    if (joiners.length > 1) {
                        this.videoLayout.setVisibility(View.VISIBLE);
                        this.callingLayout.setVisibility(View.GONE);
                    }
                    int j = joiners.length;
                    for (int i = 0; i < j; i++) {
                        String joiner = joiners[i];
                        if (videoMeetingJoinMeetingMsg.isMobile()) {
                            joiner = "m" + joiner;
                        }
                        // Mobile joiners are keyed with an "m" prefix so they can be matched by
                        // exit and remove messages. The current user and already-seated accounts
                        // are skipped. When no seat is left, this joiner and the rest of the
                        // message are dropped.
                        if ((!isMemberPresent(joiner)) && (!currentUser.getId().equals(joiner))) {
                            Integer seat = null;
                            if (TextUtils.isEmpty(speakerAccount)) {
                                seat = 1;
                            } else {
                                seat = pollAvailableSeat();
                            }
                            if (seat == null) {
                                return;
                            }

                            MultiVideoMember member = new MultiVideoMember();
                            member.setNumber(joiner);
                            member.setIp(videoMeetingJoinMeetingMsg.getIp());
                            member.setPort(videoMeetingJoinMeetingMsg.getPort());
                            member.setIsMobile(videoMeetingJoinMeetingMsg.isMobile());
                            member.setPublish(videoMeetingJoinMeetingMsg.isPublish());
                            addMember(member, seat);
                            bindSeatView(seat, member);
                            toggleMemberVideo(seat, member);
                        }
                    }
                    return;
                }

                // Each account that left, with the same "m" prefix for mobile members, is removed
                // as a voluntary exit.
                if (meetingMsg instanceof ECVideoMeetingExitMsg) {
                    ECVideoMeetingExitMsg videoMeetingExitMeetingMsg = (ECVideoMeetingExitMsg) meetingMsg;
                    if (videoMeetingExitMeetingMsg.getWhos() == null) {
                        return;
                    }
                    exitedMembers = videoMeetingExitMeetingMsg.getWhos();
                    int j = exitedMembers.length;
                    int i = 0;
                    while (i < j) {
                        String account = exitedMembers[i];
                        if (videoMeetingExitMeetingMsg.isMobile()) {
                            account = "m" + account;
                        }
                        removeMember(account, false);
                        i++;
                    }
                    return;
                }

                // A delete for this meeting closes the screen for everyone; only invitees see the
                // dissolved-by-creator toast.
                if (meetingMsg instanceof ECVideoMeetingDeleteMsg) {
                    ECVideoMeetingDeleteMsg videoMeetingDeleteMeetingMsg = (ECVideoMeetingDeleteMsg) meetingMsg;
                    if (videoMeetingDeleteMeetingMsg.getMeetingNo() == null) {
                        return;
                    }
                    if (videoMeetingDeleteMeetingMsg.getMeetingNo().equals(this.meetingId)) {
                        if (!this.sponsor) {
                            GroupsHelper.showToast("该视频会议已被创建者解散", 10);
                        }
                        finish();
                    }
                    return;
                }

                // A non-mobile removal of the current user closes the screen with a toast. Any
                // other removal drops that member as a manager removal, with the "m" prefix when
                // mobile.
                if (meetingMsg instanceof ECVideoMeetingRemoveMemberMsg) {
                    ECVideoMeetingRemoveMemberMsg videoMeetingRemoveMemberMeetingMsg = (ECVideoMeetingRemoveMemberMsg) meetingMsg;
                    if (videoMeetingRemoveMemberMeetingMsg.getWho() == null) {
                        return;
                    }
                    if (this.currentUser.getId().equals(videoMeetingRemoveMemberMeetingMsg.getWho()) && (!videoMeetingRemoveMemberMeetingMsg.isMobile()) ) {
                        GroupsHelper.showToast("你已被管理员移出会议", 10);
                        finish();
                        return;
                    }
                    if (videoMeetingRemoveMemberMeetingMsg.isMobile()) {
                        removeMember("m" + videoMeetingRemoveMemberMeetingMsg.getWho(), true);
                        return;
                    }
                    removeMember(videoMeetingRemoveMemberMeetingMsg.getWho(), true);
                    return;
                }

                if (meetingMsg instanceof ECVideoMeetingVideoFrameActionMsg) {
                    ECVideoMeetingVideoFrameActionMsg frameActionMeetingMsg = (ECVideoMeetingVideoFrameActionMsg) meetingMsg;
                    if (frameActionMeetingMsg.getMember() != null && frameActionMeetingMsg.getMember().equals(currentUser.getId())) {
                        return;
                    }
                }

                if (meetingMsg instanceof ECVideoMeetingRejectMsg) {
                    onMeetingRejected((ECVideoMeetingRejectMsg) meetingMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Ignores accounts with no seat, then stores the reported values on the member.
     */
    protected void onMemberVideoRatioChanged(String account, int videoIndex, int position) {
        if (TextUtils.isEmpty(account)) {
            return;
        }
        Integer seat = getSeatOf(account);
        if (seat == null) {
            return;
        }
        MultiVideoMember member = findMember(account);
        if (member != null) {
            member.setVideoIndex(videoIndex);
            member.setPosition(position);
        }

    }

    /**
     * Refills the pool to 3, 4, 5, 6 in ascending order.
     */
    public synchronized void resetSeats() {
        this.availableSeats.clear();
        this.availableSeats.add(Integer.valueOf(3));
        this.availableSeats.add(Integer.valueOf(4));
        this.availableSeats.add(Integer.valueOf(5));
        this.availableSeats.add(Integer.valueOf(6));

    }

    public boolean isMemberMapEmpty() {
        synchronized (memberSeats) {
            return this.memberSeats.isEmpty();
        }
    }

    /**
     * Returns a side seat to the pool. Seats 1 and 2 never enter it, because they are fixed to the
     * speaker and the current user, and the pool never grows beyond four entries. It is re-sorted
     * after each add. Example: [4, 6] plus 3 gives [3, 4, 6].
     */
    public synchronized void recycleSeat(Integer seat) {
        if (this.availableSeats.size() > 4) {
            return;
        } else if (seat.intValue() <= 2) {
            return;
        } else {
            this.availableSeats.add(seat);
            Collections.sort(this.availableSeats, new Comparator<Integer>() {
                public int compare(Integer first, Integer second) {
                    return first.compareTo(second);
                }
            });
        }
    }

    /**
     * The seat is always recorded; the member is appended only once the list exists.
     */
    public void addMember(MultiVideoMember member, Integer seatno) {
        synchronized (memberSeats) {
            putSeat(member.getNumber(), seatno);
            if (members != null) {
                members.add(member);
            }
        }

    }

    /**
     * Seat 1 goes to speakerAccount and replaces any earlier speaker without reseating them; every
     * other seat goes into the map. Example: putSeat("b", 1) makes b the speaker and leaves the
     * map unchanged.
     */
    public void putSeat(String account, Integer seat) {
        synchronized (memberSeats) {
            if (seat == 1) {
                this.speakerAccount = account;
            } else {
                memberSeats.put(account, seat);
            }
        }

    }

    /**
     * Checks the map first, then the speaker for seat 1. The account must not be null, because
     * account.equals is called; onMemberVideoRatioChanged checks this before calling.
     */
    public Integer getSeatOf(String account) {
        synchronized (memberSeats) {
            Integer seat = null;
            if (!memberSeats.containsKey(account) && !account.equals(speakerAccount)) {
                return null;
            }
            if (memberSeats.containsKey(account)) {
                seat = this.memberSeats.get(account);
            } else if (account.equals(speakerAccount)) {
                seat = 1;
            }
            return seat;
        }
    }

    /**
     * Records the joined state, enables the controls and reads the mute status, then queries the
     * members. On code 200 it empties the member list. With a non-empty result it also clears the
     * map and speaker, refills the pool, wraps each ECVideoMeetingMember in a MultiVideoMember and
     * seats them. An empty result leaves the seats as they were.
     */
    protected void onMeetingJoined(ECError error, String meetingId) {
        meetingJoined = true;
        this.meetingId = meetingId;
        videoStopLayout.setEnabled(true);
        cameraControl.setEnabled(true);
        muteControl.setEnabled(true);
        muted = ECDevice.getECVoIPSetupManager().getMuteStatus();
        updateMuteIcon();
        ECDevice.getECMeetingManager().queryMeetingMembersByType(this.meetingId, ECMeetingManager.ECMeetingType.MEETING_MULTI_VIDEO, new ECMeetingManager.OnQueryMeetingMembersListener() {
            @Override
            public void onQueryMeetingMembers(ECError error, List list) {
                if (error.errorCode == 200) {
                    if (members == null) {
                        members = new ArrayList<MultiVideoMember>();
                    }
                    members.clear();
                    if (list != null && list.size() > 0) {
                        if (memberSeats != null) {
                            synchronized (memberSeats) {
                                memberSeats.clear();
                                speakerAccount = null;
                            }
                        }
                        resetSeats();
                        Iterator<ECVideoMeetingMember> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            MultiVideoMember member = new MultiVideoMember(iterator.next());
                            members.add(member);
                        }
                        assignSeats(members);
                    }
                }
            }
        });
    }

    /**
     * Returns the seat the account held, or null, including for the seat-1 speaker, who is not in
     * the map.
     */
    public Integer removeSeat(String account) {
        synchronized (this.memberSeats) {
            return this.memberSeats.remove(account);
        }
    }

    /**
     * Only request code 36 with result code 3 is handled; its selected users arrive under
     * INTENT_JOB_OWNERS_KEY and go through the invite diff.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 36) {
            if (resultCode != 3) {
                return;
            }

            if (data != null) {
                onInviteResult(data.getParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY"));
            }
        }
    }

    /**
     * out_video_c_submit declines the invitation: it rejects the ringing call and closes without
     * joining. The camera button switches the capture camera and flips frontCameraActive, so
     * onResume reopens the same camera.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mute_control:
                toggleMute();
                break;
            case R.id.camera_control:
                cameraControl.setEnabled(false);
                if (videoUi != null) {
                    videoUi.switchCamera();
                    frontCameraActive = !frontCameraActive;
                }
                cameraControl.setEnabled(true);
                break;
            case R.id.out_video_c_submit:
                ECDevice.getECVoIPCallManager().rejectCall(callId, 175603);
                finish();
                break;
            case R.id.accept_btn:
                rejectCallAndJoinMeeting();
                break;
            case R.id.add_people:
                inviteMembers();
                break;
            case R.id.video_stop:
                videoStopLayout.setEnabled(false);
                leaveMeeting();
                videoStopLayout.setEnabled(true);
                break;
        }
    }

    /**
     * memberSeats is created before the SDK check so that its lock exists before any seat method
     * runs in initMeeting. The capture view is handed to setVideoView once initMeeting has started
     * the create or join.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mulit_video_conference);
        memberSeats = new HashMap<String, Integer>();
        if (!ECDevice.isInitialized() || ECDevice.getECVoIPSetupManager() == null) {
            finish();
            return;
        }
        initViews();
        initMeeting(savedInstanceState);

        ECDevice.getECVoIPSetupManager().setVideoView(this.videoUi.getCaptureView());
    }

    /**
     * Stops the timer, clears YunTongXunManager.callScreenOpen, drops the seat map and the video
     * UI, resets the meeting flags and turns the loudspeaker off. The receiver is unregistered
     * only when initViews ran, which is shown by a non-null chronometer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (chronometer != null) {
            chronometer.stop();
        }
        YunTongXunManager.callScreenOpen = false;
        if (memberSeats != null) {
            memberSeats.clear();
            memberSeats = null;
        }

        if (videoUi != null) {
            videoUi.release();
            videoUi = null;
        }

        meetingId = null;
        muted = false;
        sponsor = false;
        meetingJoined = false;
        if (ECDevice.getECVoIPSetupManager() != null) {
            ECDevice.getECVoIPSetupManager().enableLoudSpeaker(false);
        }
        if (chronometer != null) {
            unregisterReceiver(logoutReceiver);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed; it leaves the meeting only once
        // joined, and before that it is ignored.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (this.meetingJoined) {
                leaveMeeting();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * releaseLocks pairs with acquireLocks in onResume.
     */
    protected void onPause() {
        super.onPause();
        releaseLocks();
    }

    /**
     * Reopens the camera that was last active, using the capability index found for it in
     * initMeeting.
     */
    protected void onResume() {
        super.onResume();
        if (this.frontCameraActive) {
            this.videoUi.selectCamera(this.frontCameraCaps, true);
        } else {
            this.videoUi.selectCamera(this.backCameraCaps, false);
        }
        acquireLocks();

    }

    @Override
    public void onVideoUIItemClick(int seat) {
        showMemberMenu(getAccountBySeat(seat),seat);
    }
    /**
     * No menu opens for the current user or for an empty seat. The switch option is hidden for
     * seat 1. The remove option is made visible only when the current user is the creator;
     * otherwise it keeps its layout visibility. The separator is made invisible when both options
     * are gone.
     */
    public void showMemberMenu(String account, final int seat) {
        if (currentUser.getId().equals(account)) {
            return;
        }
        GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(account);
        final String name = user == null ? "未知用户" : user.getNickname();

        if (account == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(MultiVideoconference.this);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.meeting_dialog_layout, null);
        final Dialog dialog = new AlertDialog.Builder(MultiVideoconference.this).create();
        dialog.show();
        dialog.getWindow().setContentView(layout);
        TextView nameTv = (TextView) layout.findViewById(R.id.name);
        TextView switchTv = (TextView) layout.findViewById(R.id.large);
        TextView removeTv = (TextView) layout.findViewById(R.id.remove);

        final View line = layout.findViewById(R.id.line);
        if (seat == 1) {
            switchTv.setVisibility(View.GONE);
        }
        if (currentUser.getId().equals(creatorAccount)) {
            removeTv.setVisibility(View.VISIBLE);
        }
        if (switchTv.getVisibility() == View.GONE && removeTv.getVisibility() == View.GONE) {
            line.setVisibility(View.INVISIBLE);
        } else {
            line.setVisibility(View.VISIBLE);
        }
        nameTv.setText(name);
        switchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switchToMainView(seat);
                dialog.dismiss();
            }
        });
        removeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeMemberBySeat(seat);
                dialog.dismiss();
            }
        });

    }

    private void onMeetingRejected(ECVideoMeetingRejectMsg msg) {

    }

    @Override
    public void onCurrentUserChanged(boolean isTmpAccount) {

    }
}
