// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: a notice about a voice meeting. The stand-in holds video meetings only, so it sends none.
package com.yuntongxun.ecsdk.meeting.voice;

public class ECVoiceMeetingMsg {
}
