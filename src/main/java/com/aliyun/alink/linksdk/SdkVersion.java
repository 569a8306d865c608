/*
 * Holds fixed build details as constants; only the full version string is exposed.
 */
package com.aliyun.alink.linksdk;

public class SdkVersion {

    private static int    buildNumber = 49;
    private static String versionName = "0.2.1";

    private static String fullVersion = "0.2.1_49_201804261737";

    public static String getFullVersion() {
        return fullVersion;
    }
}
