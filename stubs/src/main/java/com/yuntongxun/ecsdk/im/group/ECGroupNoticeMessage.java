// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: a group notice. The
// stand-in carries no messages, so none is ever made.
package com.yuntongxun.ecsdk.im.group;

public class ECGroupNoticeMessage {
}
