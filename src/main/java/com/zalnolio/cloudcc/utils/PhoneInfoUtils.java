/*
 * Static helpers that read phone and network details from TelephonyManager and
 * ConnectivityManager. Each returns early on a null context, and most also handle a missing
 * service. They signal a missing value differently: null, the string "null", or 0.
 */
package com.zalnolio.cloudcc.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * @ClassName: PhoneInfoUtils
 * @Description: 获取Phone指定信息
 */
@SuppressLint("NewApi") public class PhoneInfoUtils {

    /**
     * 获取手机唯一标识.
     */
    public static String getDeviceId(Context context) {
        if (context == null) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        // A missing id becomes the string "null", which StringUtils.isEmpty treats as empty.
        return tm.getDeviceId() == null ? "null" : tm.getDeviceId();
    }

    /**
     * 获取手机网络类型.
     * 0 无网络, 1 未知, 2 wifi, 3 其他网络, 4 2G, 5 3G
     */
    public static int getNetworkType(Context context) {
        if (context == null) {
            return 0;
        }
        ConnectivityManager mConnectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        int networkType = 0;
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        // No active network, or one not yet connected, gives 0.
        if (info == null || !info.isConnected()) {
            return networkType;
        }

        int subType = 0, type = info.getType();
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
                subType = info.getSubtype();
                // EDGE, GPRS, CDMA and 1xRTT map to 4, and UMTS, the HSPA family and EVDO map to
                // 5. Any other subtype, such as LTE, falls through to 1.
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        networkType = 4;
                        break;

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        networkType = 5;
                        break;

                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        networkType = 1;
                        break;
                }
                break;

            case ConnectivityManager.TYPE_WIFI:
                networkType = 2;
                break;

            // Any connected type other than mobile or Wi-Fi, for example Ethernet, gives 3.
            default:
                networkType = 3;
                break;
        }
        return networkType;
    }

    /**
     * 获取电话类型..
     */
    public static int getPhoneType(Context context) {
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                return telephonyManager.getPhoneType();
            }
        }
        // 0 equals TelephonyManager.PHONE_TYPE_NONE, so a null context or missing service reads as
        // a device with no phone radio.
        return 0;
    }

    /**
     * 获取设备sim卡号.
     */
    public static String getLine1Number(Context context) {
        if (context == null) {
            return null;
        }

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        return tm.getLine1Number();
    }

    /**
     * 获取运营商名字.
     */
    public static String getSimOperatorName(Context context) {
        if (context == null) {
            return "null";
        }
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "null";
        }

        // The name is read only when the SIM is ready: the SIM operator name first, then the
        // network operator name. If both are empty it returns "null", but a SIM that is not ready
        // returns a real null.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String operatorName = tm.getSimOperatorName();
            if (TextUtils.isEmpty(operatorName)) {
                operatorName = tm.getNetworkOperatorName();
            }
            return TextUtils.isEmpty(operatorName) ? "null" : operatorName;
        } else {
            return null;
        }
    }

}
