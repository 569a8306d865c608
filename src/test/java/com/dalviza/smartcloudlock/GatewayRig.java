/*
 * Helpers for tests that need a signed-in user and a gateway: start resets the IotCloud singleton,
 * signs in through both login services and creates a NotificationService, gateway seeds and binds
 * a device, open builds the intent a gateway screen receives, and the rest wrap looper, view,
 * popup and toast access. Call start before gateway and stop after each test, since the service
 * controller sits in a static field shared across tests.
 */
package com.dalviza.smartcloudlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.dalviza.smartcloudlock.Service.NotificationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.cloud.IotCloud;

/** Shared set-up of the device-adding and gateway-lock tests: sign-in, push relay, a gateway with its lock. */
public final class GatewayRig {
    /**
     * MAC passed to gateway when a lock should be paired.
     */
    public static final String LOCK_MAC = "5CCF7F000001";
    /**
     * Controller made by start; static, so each start needs a matching stop.
     */
    private static ServiceController<NotificationService> relay;

    private GatewayRig() {
    }

    /** Fresh cloud, user 13800000000 signed in (OpenAccount + Alink), pushes relayed as broadcasts. */
    public static IotCloud start() {
        IotCloud cloud = IotCloud.get();
        cloud.reset();
        OpenAccountSDK.getService(OpenAccountService.class).login(AppRun.PHONE, AppRun.PASSWORD);
        AlinkLoginBusiness.getInstance().login(null, null);
        // Lets the login callbacks run before the service is created.
        idle();
        // Only create() is run; no start command is sent.
        relay = Robolectric.buildService(NotificationService.class).create();
        return cloud;
    }

    /** Ends the push relay (LocalBroadcastManager outlives the test's application). */
    public static void stop() {
        // The null check lets stop run when start never did, and clearing the field makes a second
        // stop do nothing.
        if (relay != null) relay.destroy();
        relay = null;
    }

    /** A gateway bound to the signed-in user (its manager), with a lock paired when lockMac is given. */
    public static IotCloud.Device gateway(IotCloud cloud, String lockMac) {
        // The display name is null here; the device is bound to user 10001, and a lock is attached
        // only for a non-null MAC.
        IotCloud.Device d = cloud.seedDevice(IotCloud.GATEWAY_MODEL, "A0B1C2D3E400", "SN01", null);
        cloud.bind(d.uuid, "10001");
        if (lockMac != null) cloud.attachLock(d.uuid, lockMac);
        return d;
    }

    /** The "gateway" extra as the Home list hands it on. */
    public static Intent open(Class<? extends Activity> screen, IotCloud.Device d) {
        Gateway g = new Gateway();
        g.setUuid(d.uuid);
        g.setDisplayName(d.displayName);
        g.setMac(d.mac);
        g.setSn(d.sn);
        g.setModel(d.model);
        // The online state is always "on" here, whatever the seeded device holds.
        g.setOnlineState("on");
        // Package and class name form an explicit component so Robolectric can build the screen
        // from this intent.
        return new Intent(Intent.ACTION_VIEW).setClassName("com.dalviza.smartcloudlock", screen.getName())
                .putExtra("gateway", g);
    }

    public static void idle() {
        // Runs tasks due now without moving the clock; idleFor also advances the clock so delayed
        // posts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public static PopupWindow popup() {
        // Latest popup shown in the application, or null if none.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
