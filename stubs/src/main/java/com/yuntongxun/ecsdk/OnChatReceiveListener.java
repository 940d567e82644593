// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: the instant-message
// callbacks. The stand-in carries calls and meetings only, so it never calls them.
package com.yuntongxun.ecsdk;

import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.util.List;

public interface OnChatReceiveListener {
    void OnReceivedMessage(ECMessage msg);

    void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage notice);

    void onReceiveMessageNotify(ECMessageNotify notify);

    void onOfflineMessageCount(int count);

    int onGetOfflineMessage();

    void onReceiveOfflineMessage(List<ECMessage> msgs);

    void onReceiveOfflineMessageCompletion();

    void onServicePersonVersion(int version);

    void onReceiveDeskMessage(ECMessage msg);

    void onSoftVersion(String version, int clientType);
}
