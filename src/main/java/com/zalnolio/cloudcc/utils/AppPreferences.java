/*
 * Stores a few app settings in one private SharedPreferences file named by prefsName: the
 * screenshot scheme, the provider OS type and an auto-register flag. Each method returns early on
 * a null context and opens the file afresh on every call. The save methods write with commit,
 * which blocks until the value is stored. isAutoRegister reads the flag back.
 */
package com.zalnolio.cloudcc.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    /** SharedPreferences prefsName */
    private String prefsName = "CloudCCApp_Info";

    /** SharedPreferences serverIp */
    private String serverIp = "server_ip";

    /** SharedPreferences brokerIp */
    private String brokerIp = "broker_ip";

    /** SharedPreferences providers */
    private String providers = "providers";

    /** SharedPreferences provider */
    private String provider = "provider";

    /** SharedPreferences screenshotScheme */
    private String screenshotScheme = "screenshot_scheme";

    /** SharedPreferences companyId */
    private String companyId = "company_id";

    /**
     * Like the fields above, these hold preference key names, not values.
     */
    private String providerOsType = "provider_os_type";

    private String remoteImSupport = "remote_im_support";

    private String graphicScaleSupport = "graphic_scale_support";

    private String autoRegister = "auto_register";

    public void saveScreenshotScheme(Context context, int value) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putInt(screenshotScheme, value).commit();
        }
    }

    public void saveAutoRegister(Context context, boolean auto) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putBoolean(autoRegister, auto).commit();
        }
    }

    public void saveProviderOsType(Context context, int value) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putInt(providerOsType, value).commit();
        }
    }

    /**
     * A null context or unavailable preferences give true, while a flag that was never saved gives
     * false, so the answer depends on which case occurs.
     */
    public boolean isAutoRegister(Context context) {
        if (context == null) {
            return true;
        }
        SharedPreferences sp = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean(autoRegister, false);
        }
        return true;
    }

}
