// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: a camera of the device
// and its capture sizes.
package com.yuntongxun.ecsdk;

public class CameraInfo {
    public int index;
    public CameraCapability[] caps;
}
