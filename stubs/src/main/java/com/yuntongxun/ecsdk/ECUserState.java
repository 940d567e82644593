// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: whether an account is
// online.
package com.yuntongxun.ecsdk;

public class ECUserState {
    private final boolean online;

    ECUserState(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }
}
