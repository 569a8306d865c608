/*
 * Reads the installed version name and checks it against the latest release reported by
 * UpdateService. When that release is newer, it offers a dialog that opens the release's download
 * link. checkUpdate reads the current version first; the callback then compares the two with
 * compareVersion, which splits on dots and reads each segment's leading digits through parsePart.
 * A failed version lookup gives an empty current version, which compares as a single 0 segment.
 */
package com.dalviza.smartcloudlock.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.dalviza.smartcloudlock.R;

import standin.update.UpdateService;

/**
 * 软件版本与检查更新
 */
public class VersionUtils {

    /**
     * @return 当前软件的版本名称，取不到时返回""
     */
    public static String getVersionName(Activity activity) {
        try {
            // Flags 0 asks for no extra package details; only versionName is used.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 向更新服务查询最新版本，比当前版本新时弹框提示更新；
     * 已是最新版本时，只有用户主动检查才提示
     * @param activity 当前界面
     * @param isUserAsked 是否为用户主动检查
     */
    public static void checkUpdate(final Activity activity, final boolean isUserAsked) {
        // Read before the query so the callback can compare against it.
        final String currentVersion = getVersionName(activity);
        UpdateService.queryLatest(activity.getPackageName(), new UpdateService.Callback() {
            @Override
            public void onLatest(final UpdateService.Release latest) {
                // The answer may arrive after the screen has started closing; then neither the
                // dialog nor the toast is shown.
                if (activity.isFinishing()) {
                    return;
                }
                // A null release is handled like one that is not newer: the user sees a toast only
                // if they asked.
                if (latest != null && compareVersion(latest.versionName, currentVersion) > 0) {
                    String message = activity.getString(R.string.update_new_version, latest.versionName);
                    // Release notes go on a new line, and only when they are not empty.
                    if (latest.notes != null && !latest.notes.equals("")) {
                        message = message + "\n" + latest.notes;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.update_found)
                            .setMessage(message)
                            .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the download link with ACTION_VIEW in whatever app
                                    // handles it.
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(latest.downloadUrl)));
                                }
                            })
                            .setNegativeButton(R.string.update_later, null)
                            .show();
                } else if (isUserAsked) {
                    // Automatic checks stay silent when nothing is newer.
                    Toast.makeText(activity, R.string.update_is_latest, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 比较两个以"."分隔的版本号，逐段按数字比较，缺少的段按0计
     * @return 大于0表示version1较新，等于0表示相同，小于0表示version2较新
     */
    private static int compareVersion(String version1, String version2) {
        // split takes a regex, so the dot is escaped.
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        // Example: "1.2" against "1.2.1" compares 0 with 1 in the third segment and returns -1;
        // "1.10" against "1.9" returns 1, because segments compare as numbers, not as text.
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int part1 = i < parts1.length ? parsePart(parts1[i]) : 0;
            int part2 = i < parts2.length ? parsePart(parts2[i]) : 0;
            if (part1 != part2) {
                return part1 - part2;
            }
        }
        return 0;
    }

    private static int parsePart(String part) {
        // Drops everything from the first non-digit onward: "3-beta" gives 3, and "rc1" gives an
        // empty string, read as 0.
        String digits = part.replaceAll("\\D.*$", "");
        return digits.equals("") ? 0 : Integer.parseInt(digits);
    }
}
