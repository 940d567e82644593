// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: a notice about an intercom meeting. The stand-in holds video meetings only, so it sends none.
package com.yuntongxun.ecsdk.meeting.intercom;

public class ECInterPhoneMeetingMsg {
}
