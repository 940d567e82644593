// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: a message notice. The
// stand-in carries no messages, so none is ever made.
package com.yuntongxun.ecsdk.im;

public class ECMessageNotify {
}
