// Replacement for the UT device-id SDK: one stable random device id per install (kept in prefs when a context is given).
package com.ut.device;

import android.content.Context;

public class UTDevice {
    public static String getUtdid(Context context) {
        return com.ta.utdid2.device.UTDevice.getUtdid(context);
    }
}
