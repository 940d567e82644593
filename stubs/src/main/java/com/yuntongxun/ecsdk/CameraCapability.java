// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: one capture size of a
// camera.
package com.yuntongxun.ecsdk;

public class CameraCapability {
    public int index;
    public int width;
    public int height;
}
