package com.valmedor.www;

import android.app.Activity;

import com.jalvenix.base.ActivityDataLoader;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.custom.SuperToast;
import com.jalvenix.service.GroupDataService;

/**
 * Every exit path resets AppSettingsStore.loaded; startApp sets it again on the next launch.
 */
public class AppExitHelper {

    /**
     * 仅退出到登录界面
     */
    public static void  logout(Activity activity){
        AppSettingsStore.loaded = false;
        ActivityLauncher.openInitActivityQuit(activity);
        com.jalvenix.custom.SuperToast.cancelAll();
        ActivityDataLoader.resetFlags();
    }

    /**
     * 完全退出
     */
    public static void logoutAndStopService(Activity activity){
        // Also stops the TCP client, which logout leaves running.
        GroupDataService.getInstance().stopTcpClient();
        AppSettingsStore.loaded = false;

        ActivityLauncher.openInitActivityQuit(activity);
        com.jalvenix.custom.SuperToast.cancelAll();
        ActivityDataLoader.resetFlags();
    }

    /**
     * 直接退出程序
     */
    public static void exitProcess(){
        AppSettingsStore.loaded = false;
        GroupDataService.getInstance().stopTcpClient();
        // killProcess ends the process at once, so the flag reset and client stop must come before
        // it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
