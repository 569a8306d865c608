package com.dalviza.smartcloudlock.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.update.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class VersionUtilsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void clearReleases() {
        UpdateService.clear();
    }

    private void check(boolean userAsked) {
        VersionUtils.checkUpdate(activity, userAsked);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void upToDateIsToldOnlyWhenTheUserAsked() {
        String current = VersionUtils.getVersionName(activity);
        assertTrue(current, current.matches("\\d+(\\.\\d+)*"));
        UpdateService.publish(activity.getPackageName(), current, "http://update.example/a.apk", "");
        check(false);
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        check(true);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerVersionIsOfferedAndUpdateOpensTheDownload() {
        String newer = VersionUtils.getVersionName(activity) + ".1";
        UpdateService.publish(activity.getPackageName(), newer, "http://update.example/b.apk", "修复问题");
        check(false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("最新版本：" + newer + "\n修复问题", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://update.example/b.apk", opened.getDataString());
    }
}
