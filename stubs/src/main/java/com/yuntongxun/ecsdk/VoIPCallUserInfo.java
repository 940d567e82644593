// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: the caller's name and
// number sent with an outgoing call.
package com.yuntongxun.ecsdk;

public class VoIPCallUserInfo {
    private String nickName;
    private String phoneNumber;

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
