// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: the local camera's
// view in a video call. No video is captured, so choosing or switching the camera changes nothing.
package com.yuntongxun.ecsdk.voip.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class ECCaptureView extends SurfaceView {
    public ECCaptureView(Context context) {
        super(context);
    }

    public ECCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void switchCamera() {
    }

    public void selectCamera(int cameraIndex, int capabilityIndex) {
    }

    public void onResume() {
    }
}
