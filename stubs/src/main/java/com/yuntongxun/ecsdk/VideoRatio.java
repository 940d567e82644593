// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: the size of a remote
// video stream. The stand-in carries no media, so it never reports one.
package com.yuntongxun.ecsdk;

public class VideoRatio {
    private String account;
    private int width;
    private int height;

    public String getAccount() {
        return account;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
