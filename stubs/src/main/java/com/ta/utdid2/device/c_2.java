// Stand-in for the UTDID device-id SDK (com.ta.utdid2.device), which no registry serves:
// a random id made once per app install and kept in the app's preferences.
package com.ta.utdid2.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class c_2 {
    public static synchronized String a(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("utdid", Context.MODE_PRIVATE);
        String id = prefs.getString("utdid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("utdid", id).commit();
        }
        return id;
    }
}
