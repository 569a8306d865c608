// Replacement for the utdid SDK: one stable random device id per install (kept in prefs when a context is given).
package com.ta.utdid2.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UTDevice {
    private static String utdid;

    public static synchronized String getUtdid(Context context) {
        if (utdid == null && context != null) {
            SharedPreferences sp = context.getSharedPreferences("utdid", Context.MODE_PRIVATE);
            utdid = sp.getString("utdid", null);
            if (utdid == null) {
                utdid = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
                sp.edit().putString("utdid", utdid).apply();
            }
        }
        if (utdid == null) {
            utdid = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        }
        return utdid;
    }
}
