// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: notification options.
// No messages are carried, so nothing is notified.
package com.yuntongxun.ecsdk;

public class ECNotifyOptions {
    public void setNewMsgNotify(boolean newMsgNotify) {
    }
}
