/*
 * Each helper opens the preferences once from the activity it is given and reuses them for its
 * reads and writes. The pattern is stored as the given string under one key, and null means remove
 * it.
 */
package com.dalviza.smartcloudlock.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 手势密码的存取（私有SharedPreferences "PatternPasswordInfo"，与是否验证手势、剩余验证次数放在一起）
 */
public class PatternHelper {
    private static final String PREFERENCES_NAME = "PatternPasswordInfo";
    private static final String KEY_PATTERN_PASSWORD = "PatternPassword";

    private final SharedPreferences sharedPreferences;

    public PatternHelper(Activity activity) {
        sharedPreferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return 保存的手势密码，没有时返回null
     */
    public String getFromStorage() {
        return sharedPreferences.getString(KEY_PATTERN_PASSWORD, null);
    }

    /**
     * 保存手势密码，传入null则清除
     */
    public void saveToStorage(String patternPassword) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (patternPassword == null) {
            // Removing the key, rather than storing null, makes getFromStorage return null again,
            // the same as if no pattern had ever been set.
            editor.remove(KEY_PATTERN_PASSWORD);
        } else {
            editor.putString(KEY_PATTERN_PASSWORD, patternPassword);
        }
        // commit writes synchronously, so a verification made right after saving already sees the
        // new pattern.
        editor.commit();
    }
}
