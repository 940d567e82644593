// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: the caller's name and
// number sent with an outgoing call. The stand-in's other side does not read them.
package com.yuntongxun.ecsdk;

public class VoIPCallUserInfo {
    public void setNickName(String nickName) {
    }

    public void setPhoneNumber(String phoneNumber) {
    }
}
