// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: the local camera's
// view in a video call. No video is captured; the view keeps which camera it would show.
package com.yuntongxun.ecsdk.voip.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class ECCaptureView extends SurfaceView {
    private int cameraIndex = 1;

    public ECCaptureView(Context context) {
        super(context);
    }

    public ECCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void switchCamera() {
        cameraIndex = 1 - cameraIndex;
    }

    public void selectCamera(int cameraIndex, int capabilityIndex) {
        this.cameraIndex = cameraIndex;
    }

    public void onResume() {
    }
}
