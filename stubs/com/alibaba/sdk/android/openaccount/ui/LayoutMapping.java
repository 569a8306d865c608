// Sign-in stand-in: OpenAccount's layout override table (screen class -> app layout id).
package com.alibaba.sdk.android.openaccount.ui;

import java.util.HashMap;
import java.util.Map;

public class LayoutMapping {
    private static final Map<Class<?>, Integer> layouts = new HashMap<>();

    public static synchronized void put(Class<?> screen, int layoutId) {
        layouts.put(screen, layoutId);
    }

    public static synchronized Integer get(Class<?> screen) {
        return layouts.get(screen);
    }
}
