/*
 * Plays one advertisement video passed as a Serializable "INTENT_VIDEO_DATA" extra in a standard
 * player that fills the layout root and starts on its own. If the extra is missing, the screen
 * stays empty. Closing the activity releases every player.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.jalvenix.content.AdvertisementContent;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

public class VideoActivity extends GroupsBaseActivity {
    private AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent videoInfo;
    private RelativeLayout videoRoot;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        videoInfo = (AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent) getIntent().getSerializableExtra("INTENT_VIDEO_DATA");
        // No player is built without video data, so playVideo can assume videoInfo is set.
        if(videoInfo == null)return;
        playVideo();
    }

    private void playVideo(){
        videoRoot = (RelativeLayout) findViewById(R.id.video_root);
        JCVideoPlayer player = new JCVideoPlayerStandard(VideoActivity.this);
        videoRoot.addView(player, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        player.setUp(videoInfo.getVideo(), JCVideoPlayer.SCREEN_LAYOUT_NORMAL, videoInfo.getTitle());
        // Clears the manager's first-floor player before playback starts.
        JCVideoPlayerManager.setFirstFloor(null);
        // Simulating a tap on the start button makes playback begin without user input.
        player.startButton.performClick();
    }

    @Override
    public void onCurrentUserChanged(boolean changed) {

    }

    @Override
    protected void onDestroy() {
        // Releases all players before the view hierarchy is torn down.
        JCVideoPlayer.releaseAllVideos();
        super.onDestroy();
    }
}
