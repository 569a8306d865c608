/*
 * Drives the third tab of MainActivity's bottom bar under Robolectric and checks each of its rows:
 * the signed-out and signed-in account layouts, the version label, the update prompt at launch and
 * on demand, the About and Service screens, and the device list that needs a login. Every test
 * launches through AppRun, selects the tab with meTab, clicks a row, then drains the main looper
 * with AppRun.idle before asserting, because clicks and cloud replies are posted work. After a
 * sign-in or sign-out the controller is paused and resumed so the tab gets an onResume before its
 * labels are read again.
 */
package com.dalviza.smartcloudlock.Fragment;

import static com.dalviza.smartcloudlock.AppRun.PASSWORD;
import static com.dalviza.smartcloudlock.AppRun.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.openaccount.ui.ui.LoginActivity;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.dalviza.smartcloudlock.Activity.AboutActivity;
import com.dalviza.smartcloudlock.Activity.DeviceActivity;
import com.dalviza.smartcloudlock.Activity.MainActivity;
import com.dalviza.smartcloudlock.Activity.ServiceActivity;
import com.dalviza.smartcloudlock.AppRun;
import com.dalviza.smartcloudlock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.IotCloud;
import standin.update.UpdateService;

/** Me tab: account, update check, About, Service, My devices. */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

    /**
     * Resets the shared AppRun state before every test; the first test relies on starting signed
     * out.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.freshStandIns();
    }

    /**
     * Selects tab index 2 on the already launched activity and idles so the tab's fragment is
     * attached and laid out before its views are looked up; the same activity is returned for
     * chaining.
     */
    private static MainActivity meTab(ActivityController<MainActivity> controller) {
        MainActivity main = controller.get();
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(2);
        AppRun.idle();
        return main;
    }

    /**
     * Throws ClassCastException if the id is not a TextView and NullPointerException if the id is
     * not in the current layout.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void meTabShowsTheAccountOrTheLoginLayoutAndTheVersion() {
        ActivityController<MainActivity> controller = AppRun.launch();
        MainActivity main = meTab(controller);
        // Signed out, the login layout is INVISIBLE rather than GONE, and the version label shows
        // 1.0.
        assertEquals(View.VISIBLE, main.findViewById(R.id.mineFragment_notLogin).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mineFragment_login).getVisibility());
        assertEquals("1.0", text(main, R.id.mineFragment_versionCode));

        main.findViewById(R.id.mineFragment_loginNow).performClick();
        AppRun.idle();
        // The login row starts LoginActivity; AppRun.next builds it and signIn fills it, giving an
        // account with a phone but no name, shown as 未命名.
        AppRun.signIn(AppRun.next(main, LoginActivity.class), "13900000000", "654321");
        controller.pause().resume();
        AppRun.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.mineFragment_login).getVisibility());
        assertEquals("未命名", text(main, R.id.mineFragment_userName));
        assertEquals("13900000000", text(main, R.id.mineFragment_userPhone));

        // Signs out through the login business object directly, then signs in as the shared PHONE
        // account named 测试用户, so the labels must follow a change of account on the next resume.
        AlinkLoginBusiness.getInstance().logout(main, null);
        AppRun.idle();
        AppRun.loggedIn(PHONE, PASSWORD);
        controller.pause().resume();
        AppRun.idle();
        assertEquals("测试用户", text(main, R.id.mineFragment_userName));
        assertEquals(PHONE, text(main, R.id.mineFragment_userPhone));
    }

    @Test
    public void updateCheckPromptsAtLaunchAndAnswersTheMeTabRow() {
        // Version 9.9 is published for the app's package before launch, so the launch check finds
        // it newer than 1.0 and shows a dialog joining the version line and the notes with a
        // newline.
        UpdateService.publish("com.dalviza.smartcloudlock", "9.9", "http://update.example/lock.apk", "修复问题");
        ActivityController<MainActivity> controller = AppRun.launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("最新版本：9.9\n修复问题", shadowOf(prompt).getMessage().toString());
        // The positive button hands the published address to an ACTION_VIEW intent started from
        // the main activity.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        Intent download = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://update.example/lock.apk", download.getDataString());

        // The app's own version is no update: the next launch says nothing, the row says so.
        UpdateService.publish("com.dalviza.smartcloudlock", "1.0", "http://update.example/lock.apk", "");
        controller = AppRun.launch();
        // No toast, and the latest dialog is still the earlier prompt, so the second launch showed
        // nothing; the row click below gives the up-to-date toast.
        assertNull(ShadowToast.getLatestToast());
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        MainActivity main = meTab(controller);
        main.findViewById(R.id.mineFragment_checkUpdate).performClick();
        AppRun.idle();
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheWebsite() {
        // The About page repeats the version label, and its website row starts an ACTION_VIEW
        // intent at a fixed address.
        MainActivity main = meTab(AppRun.launch());
        main.findViewById(R.id.mineFragment_about).performClick();
        AboutActivity about = AppRun.next(main, AboutActivity.class);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.aboutActivity_versionCode)).getText().toString());
        about.findViewById(R.id.aboutActivity_companyWebsite).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.vendor.example/", web.getDataString());
    }

    @Test
    public void serviceRowOpensTheServicePage() {
        MainActivity main = meTab(AppRun.launch());
        main.findViewById(R.id.mineFragment_service).performClick();
        ServiceActivity service = AppRun.next(main, ServiceActivity.class);
        assertEquals("服务", ((TextView) service.findViewById(R.id.top_title)).getText().toString());
    }

    @Test
    public void myDevicesNeedsLoginThenListsTheBoundDevices() {
        // A gateway is bound to PHONE before launch, but nobody is signed in, so the device row
        // toasts 请先登录 and starts no activity.
        IotCloud.Device bound = AppRun.bound(PHONE, IotCloud.GATEWAY_MODEL, "A0B1C2D30004", "客厅网关");
        MainActivity main = meTab(AppRun.launch());
        main.findViewById(R.id.mineFragment_device).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        AppRun.loggedIn(PHONE, PASSWORD);
        main.findViewById(R.id.mineFragment_device).performClick();
        // After login the same click starts DeviceActivity; it is built from that intent, set up
        // and idled so the list request returns and row 0 shows the gateway's name.
        ActivityController<DeviceActivity> devices = Robolectric.buildActivity(DeviceActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        AppRun.idle();
        ListView list = devices.get().findViewById(R.id.deviceActivity_deviceList);
        assertEquals("客厅网关", AppRun.rowText(list, 0, R.id.bonded_gateway_listView_gateway_name));

        // Unbound elsewhere: back on the page the list is empty.
        bound.users.clear();
        // The stop/restart/resume cycle makes the page fetch again; with no users left on the
        // device the list ends with no adapter at all, not an empty one.
        devices.pause().stop().restart().start().resume();
        AppRun.idle();
        assertNull(list.getAdapter());
    }
}
