// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: the account a device
// logs in with.
package com.yuntongxun.ecsdk;

import android.text.TextUtils;

public class ECInitParams {
    public enum LoginAuthType {
        NORMAL_AUTH
    }

    public enum LoginMode {
        FORCE_LOGIN
    }

    private String userid;
    private String appKey;
    private String token;
    private LoginAuthType authType;
    private LoginMode mode;

    private ECInitParams() {
    }

    public static ECInitParams createParams() {
        return new ECInitParams();
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUserid() {
        return userid;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAuthType(LoginAuthType authType) {
        this.authType = authType;
    }

    public void setMode(LoginMode mode) {
        this.mode = mode;
    }

    /** A login needs the account, the application's key and token, and how to log in. */
    public boolean validate() {
        return !TextUtils.isEmpty(userid) && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(token)
                && authType != null && mode != null;
    }
}
