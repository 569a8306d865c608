package com.dalviza.smartcloudlock.Activity.BluetoothDevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.aliyun.alink.LinkSDK;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.dalviza.smartcloudlock.AppRun;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.dalviza.smartcloudlock.widget.PopupWindowFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.cloud.IotCloud;
import standin.lock.BluetoothLock;

/** Shared set-up of the Bluetooth lock tests: a user bound to the lock in the cloud, the lock in range with the user's app key. */
class BleTestRig {
    static final String MAC = "C0:11:22:33:44:55";
    // fingerprint, password, card, bluetooth; rtc, battery, passageway, anti-thief, temp password; en+zh
    static final byte[] CAPABILITY = {0x27, (byte) 0xB6, 0x00, (byte) 0xC0};
    final IotCloud cloud = IotCloud.get();
    final IotCloud.Device device;
    final BluetoothLock lock;
    final BluetoothLock.User admin;
    final String userId;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ActivityController<?> main;

    BleTestRig() {
        // Order matters: reset and SDK init first, then the device and its binding, then the lock
        // with its capability and an admin APP user.
        cloud.reset();
        LinkSDK.init(RuntimeEnvironment.getApplication());
        device = cloud.seedDevice(IotCloud.BLUETOOTH_MODEL, MAC, null, "蓝牙门锁");
        userId = cloud.account(AppRun.PHONE).userId;
        cloud.bind(device.uuid, userId);
        lock = BluetoothLock.start(MAC);
        lock.setCapability(CAPABILITY);
        admin = lock.addUser(BluetoothLock.APP, true, null);
        // The app's key for the lock is read from this private data, so it must be the same key
        // hex the lock holds.
        cloud.setPrivateData(device.uuid, userId, admin.getKeyHex());
    }

    BleTestRig signIn(String loginId, String password) {
        // Any existing session is logged out first, so the new login decides which user is used.
        if (AlinkLoginBusiness.getInstance().isLogin()) {
            AlinkLoginBusiness.getInstance().logout(Robolectric.setupActivity(Activity.class), null);
            idle();
        }
        OpenAccountSDK.getService(OpenAccountService.class).login(loginId, password);
        AlinkLoginBusiness.getInstance().login(Robolectric.setupActivity(Activity.class), null);
        idle();
        return this;
    }

    /** Runs the main looper, letting the app's timer threads (broadcasts, retries) post their work. */
    static void idle() {
        // 15 rounds of 10 ms, about 150 ms, give the timer threads time to post their work before
        // the looper runs again.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Wrapped unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    BluetoothDeviceMainActivity open() {
        Gateway gateway = new Gateway();
        gateway.setUuid(device.uuid);
        gateway.setMac(MAC);
        gateway.setModel(IotCloud.BLUETOOTH_MODEL);
        gateway.setDisplayName("蓝牙门锁");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothDeviceMainActivity.class);
        intent.putExtra("gateway", gateway);
        BluetoothDeviceMainActivity a = start(BluetoothDeviceMainActivity.class, intent);
        // opened keeps the newest screen first, so index 0 right after start is the main screen.
        main = opened.get(0);
        return a;
    }

    /** The main screen goes to the background and comes back (as behind the key screens). */
    void leaveAndReturnToMain() {
        // A full lifecycle round trip, so the work the screen does on restart and resume runs
        // again.
        main.pause().stop().restart().start().resume();
        idle();
    }

    /** Starts the screen that the given one asked for last. */
    Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(classOf(intent), intent);
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> classOf(Intent intent) {
        try {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the screen as the intent says (e.g. the one the previous screen asked for). */
    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        // Added at the front to keep the newest-first order that close() relies on.
        opened.add(0, c);
        idle();
        return c.get();
    }

    /** Closes every screen this rig opened, newest first (the main screen drops the link). */
    void close() {
        // Newest first, so the main screen closes last, after the screens started from it.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        opened.clear();
        idle();
    }

    static View popup() throws Exception {
        // The popup sits in a private field of the factory singleton and is read by reflection;
        // null when none was shown.
        Field f = PopupWindowFactory.class.getDeclaredField("popupWindow");
        f.setAccessible(true);
        PopupWindow w = (PopupWindow) f.get(PopupWindowFactory.getInstance());
        return w == null ? null : w.getContentView();
    }

    static String dialogMessage() {
        // Throws when no alert dialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Clicks the positive button of the newest dialog of any kind, then lets the result run.
     */
    static void confirmDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
