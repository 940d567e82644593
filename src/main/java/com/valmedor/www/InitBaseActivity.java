package com.valmedor.www;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;

/**
 * Base for the launch screen. It plays the fade-in and sends step messages to handler, which the
 * subclass creates.
 */
public class InitBaseActivity extends GroupsBaseActivity {

    LinearLayout initLoginRoot;

    Handler handler;
    public boolean initFinished = false;
    int stepCount = 0;

    private void bindLoginViews() {
        initLoginRoot = (LinearLayout) findViewById(R.id.init_login_root);
    }

    @Override
    public void onCurrentUserChanged(boolean isNeedLoadNewPage) {
        sendStepMessage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init);
        bindLoginViews();
        playFadeInAnimation();

        GlobalDefine.createLocalDirs();
    }

    /**
     * Fires only while stepCount is at most 1 and adds 2. From 0 it sends what=2, and from 1 it
     * sends 3. Later calls do nothing.
     */
    void sendStepMessage() {
        if (stepCount <= 1) {
            stepCount += 2;
            final Message msg = new Message();
            msg.what = stepCount;
            msg.setTarget(handler);
            msg.sendToTarget();
        }
    }

    void playFadeInAnimation() {
        final AlphaAnimation alpha = new AlphaAnimation(0.1f, 1f);
        alpha.setDuration(1500);
        RelativeLayout initRoot = (RelativeLayout) findViewById(R.id.init_root);

        initRoot.startAnimation(alpha);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                // The network check only warns; the launch continues either way.
                if (!GroupsHelper.isNetworkConnected(InitBaseActivity.this)) {
                    GroupsHelper.showToast("网络连接错误,请检查网络", 10);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end of the fade-in counts as one step. The message is sent only if the
                // subclass has already created handler.
                stepCount++;
                if (handler != null) {
                    final Message msg = new Message();
                    msg.what = stepCount;
                    msg.setTarget(handler);
                    msg.sendToTarget();
                }
            }
        });
    }
}
