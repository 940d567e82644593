// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: notification options.
package com.yuntongxun.ecsdk;

public class ECNotifyOptions {
    private boolean newMsgNotify = true;

    public void setNewMsgNotify(boolean newMsgNotify) {
        this.newMsgNotify = newMsgNotify;
    }
}
