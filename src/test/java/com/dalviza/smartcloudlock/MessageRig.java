package com.dalviza.smartcloudlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Looper;

import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.aliyun.alink.business.login.AlinkLoginBusiness;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import standin.cloud.IotCloud;

/** Shared set-up of the Message tab and push tests: user 10001 signed in, with a bound gateway that carries a lock. */
public final class MessageRig {
    /**
     * The user id that gateways are bound to and messages are addressed to.
     */
    public static final String USER = "10001";

    public static IotCloud.Device signInWithGateway() {
        IotCloud cloud = IotCloud.get();
        // The reset comes first, so each test starts with an empty cloud and an empty request log.
        cloud.reset();
        OpenAccountSDK.getService(OpenAccountService.class).login(AppRun.PHONE, AppRun.PASSWORD);
        AlinkLoginBusiness.getInstance().login(null, null);
        settle();
        // Tests expect 客厅网关 as the row title whenever the gateway has no nickname.
        IotCloud.Device gateway = cloud.seedDevice(IotCloud.GATEWAY_MODEL, "A0B1C2D3E4F7", "SN01", "客厅网关");
        cloud.bind(gateway.uuid, USER);
        cloud.attachLock(gateway.uuid, "5C0000000001");
        return gateway;
    }

    /** Runs posted work, layout passes and animations. */
    public static void settle() {
        // The clock moves forward one second. Work posted with a longer delay still waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Robolectric reports the app's process as IMPORTANCE_FOREGROUND whatever its activities do; tests set it. */
    public static void setAppImportance(int importance) {
        // The entry carries the app's package name, so a lookup of the app's own process finds it.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = RuntimeEnvironment.getApplication().getPackageName();
        info.importance = importance;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE);
        // Replaces the whole process list with this single entry.
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }
}
