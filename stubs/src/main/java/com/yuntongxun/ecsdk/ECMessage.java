// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: an instant message. The
// stand-in carries no messages, so none is ever made.
package com.yuntongxun.ecsdk;

public class ECMessage {
}
