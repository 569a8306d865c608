/*
 * Drives the gateway adding flow under Robolectric. The tips screen leads to the Wi-Fi
 * confirmation, which leads either to the pairing screen or to the hotspot discovery list, and a
 * joined gateway leads to the screen for adding a lock. Each screen is built from the Intent the
 * previous screen started, read through its shadow's getNextStartedActivity(), so that queue is
 * what links one step to the next. The IotCloud from GatewayRig.start() holds the devices the
 * asserts read, and the tests steer the screens by changing its network flag, pushes and lock
 * state. GatewayRig.stop() runs after each test.
 */
package com.dalviza.smartcloudlock.Activity.GatewayDevice;

import static com.dalviza.smartcloudlock.GatewayRig.click;
import static com.dalviza.smartcloudlock.GatewayRig.idle;
import static com.dalviza.smartcloudlock.GatewayRig.idleFor;
import static com.dalviza.smartcloudlock.GatewayRig.text;
import static com.dalviza.smartcloudlock.GatewayRig.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;
import com.dalviza.smartcloudlock.Activity.HotPointDiscoveryDeviceActivity;
import com.dalviza.smartcloudlock.Activity.MainActivity;
import com.dalviza.smartcloudlock.GatewayRig;
import com.dalviza.smartcloudlock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.cloud.IotCloud;

@RunWith(RobolectricTestRunner.class)
public class GatewayAddingTest {
    /**
     * The cloud the screens talk to in the current test; setUp assigns it from GatewayRig.start().
     */
    private IotCloud cloud;

    @Before
    public void setUp() {
        cloud = GatewayRig.start();
    }

    @After
    public void tearDown() {
        GatewayRig.stop();
    }

    /** The Wi-Fi confirmation, reached from the tips screen, with the phone on HomeWiFi. */
    private Activity confirmWifi(Activity tips, String password) {
        // The tips screen's next step starts the confirmation, and building that screen from
        // getNextStartedActivity() hands on the device name and model extras.
        click(tips, R.id.gatewayDevicePairingTipsActivity_nextStep);
        Activity confirm = Robolectric.buildActivity(GatewayDevicePairingConfirmWifiActivity.class,
                shadowOf(tips).getNextStartedActivity()).setup().get();
        // Next is tapped before any Wi-Fi connection exists, so every flow that uses this helper
        // also checks that the screen refuses with a toast asking to connect first.
        click(confirm, R.id.gatewayDevicePairingConfirmWifiActivity_nextStep);
        assertEquals("请先连接Wi-Fi", toast());

        // Shadows make the WifiManager report a connection to the cloud's default SSID, which the
        // screen is expected to show.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(IotCloud.DEFAULT_WIFI_SSID);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The screen learns of the connection from the network-state broadcast, so a CONNECTED
        // Wi-Fi NetworkInfo is sent as its extra. idle() then lets the receiver run before the
        // SSID field is read.
        confirm.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        idle();
        assertEquals(IotCloud.DEFAULT_WIFI_SSID, text(confirm, R.id.gatewayDevicePairingConfirmWifiActivity_wifiSsid));
        ((EditText) confirm.findViewById(R.id.gatewayDevicePairingConfirmWifiActivity_wifiPassword)).setText(password);
        return confirm;
    }

    /**
     * The tips screen for the gateway model, with the name and model extras that later screens
     * pass along in their Intents.
     */
    private Activity tips() {
        Intent i = new Intent().putExtra("deviceName", "智能网关").putExtra("deviceModel", IotCloud.GATEWAY_MODEL);
        return Robolectric.buildActivity(GatewayDevicePairingTipsActivity.class, i).setup().get();
    }

    @Test
    public void wifiPairingFailsOnAWrongPasswordAfterTheTimeOutThenJoinsAndOffersTheLock() {
        Activity tips = tips();
        Activity confirm = confirmWifi(tips, "wrongpass");
        // With the wrong password the pairing screen opens and stays in its waiting state.
        click(confirm, R.id.gatewayDevicePairingConfirmWifiActivity_nextStep);
        Activity pairing = Robolectric.buildActivity(GatewayDevicePairingActivity.class,
                shadowOf(confirm).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("正在配网,请耐心等待...", text(pairing, R.id.gatewayDevicePairingActivity_statusText));
        // Another device's status report without CmdSDS is no join.
        EventDispatcher.getInstance().dispatchPush("{\"method\":\"open.callback.unify.deviceStatusChange\",\"params\":{\"uuid\":\"other\","
                + "\"data\":{\"onlineState\":{\"value\":\"on\",\"when\":\"1700000000000\"}}}}");
        idle();
        assertEquals("正在配网,请耐心等待...", text(pairing, R.id.gatewayDevicePairingActivity_statusText));
        // After 60 000 ms of looper time with no join, the screen gives up: the status turns to
        // failure and the restart control becomes visible.
        idleFor(60_000);
        assertEquals("设备入网失败", text(pairing, R.id.gatewayDevicePairingActivity_statusText));
        assertEquals(View.VISIBLE, pairing.findViewById(R.id.gatewayDevicePairingActivity_restart).getVisibility());
        // Finishing the failed pairing screen leaves the confirmation open, so the retry reuses
        // that same activity with only the password changed.
        pairing.finish();

        ((EditText) confirm.findViewById(R.id.gatewayDevicePairingConfirmWifiActivity_wifiPassword)).setText(IotCloud.DEFAULT_WIFI_PASSWORD);
        // With the default password the new pairing screen reaches success as soon as the looper
        // idles, without waiting for the time-out.
        click(confirm, R.id.gatewayDevicePairingConfirmWifiActivity_nextStep);
        pairing = Robolectric.buildActivity(GatewayDevicePairingActivity.class,
                shadowOf(confirm).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("恭喜您,添加设备入网成功", text(pairing, R.id.gatewayDevicePairingActivity_statusText));
        // The joined gateway is the cloud's first device and is bound to user 10001.
        IotCloud.Device joined = cloud.devices().get(0);
        assertEquals("A0B1C2D3E4F5", joined.mac);
        assertTrue(joined.users.contains("10001"));
        // On success the pairing screen starts the add-lock screen with the new gateway's uuid,
        // and the pairing, confirmation and tips screens all finish.
        Intent addLock = shadowOf(pairing).getNextStartedActivity();
        assertEquals(GatewayDeviceAddSubDeviceActivity.class.getName(), addLock.getComponent().getClassName());
        assertEquals(joined.uuid, addLock.getStringExtra("uuid"));
        assertTrue(pairing.isFinishing() && confirm.isFinishing() && tips.isFinishing());
        // The password that worked is kept in the DefaultWifiInfo preferences under
        // DefaultWifiPassword.
        assertEquals(IotCloud.DEFAULT_WIFI_PASSWORD, pairing.getSharedPreferences("DefaultWifiInfo", 0).getString("DefaultWifiPassword", null));
    }

    @Test
    public void aPairingScreenLookedAwayFromAndBackTakesTheBindOnce() {
        Intent i = new Intent().putExtra("wifiSsid", IotCloud.DEFAULT_WIFI_SSID).putExtra("wifiPassword", "wrongpass")
                .putExtra("deviceModel", IotCloud.GATEWAY_MODEL);
        ActivityController<GatewayDevicePairingActivity> pairing = Robolectric.buildActivity(GatewayDevicePairingActivity.class, i).setup();
        // Taking the screen through pause, stop, restart, start and resume must not leave a second
        // handler behind. One bind push then starts the add-lock screen once, and the second poll
        // returns null.
        pairing.pause().stop().restart().start().resume();
        // A BIND push for user 10001 on a gateway from GatewayRig.gateway is the join event the
        // pairing screen is waiting for.
        cloud.pushBindChange(GatewayRig.gateway(cloud, null).uuid, "10001", "BIND");
        idle();
        assertEquals(GatewayDeviceAddSubDeviceActivity.class.getName(), shadowOf(pairing.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(pairing.get()).getNextStartedActivity());
    }

    @Test
    public void aGatewayInHotspotModeIsListedAndJoinsAtThePairingScreen() {
        Activity confirm = confirmWifi(tips(), IotCloud.DEFAULT_WIFI_PASSWORD);
        // The hotspot button opens discovery instead of pairing and passes on the confirmed SSID.
        click(confirm, R.id.gatewayDevicePairingConfirmWifiActivity_hotPoint);
        Intent i = shadowOf(confirm).getNextStartedActivity();
        assertEquals(IotCloud.DEFAULT_WIFI_SSID, i.getStringExtra("wifiSsid"));
        Activity hot = Robolectric.buildActivity(HotPointDiscoveryDeviceActivity.class, i).setup().get();
        idle();
        ListView list = hot.findViewById(R.id.hot_point_discovery_device_activity_listView);
        // One gateway is listed. Tapping it binds nothing yet, so the cloud stays empty until the
        // pairing screen runs.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        assertTrue(cloud.devices().isEmpty());
        Intent next = shadowOf(hot).getNextStartedActivity();
        assertEquals(IotCloud.GATEWAY_MODEL, next.getStringExtra("deviceModel"));
        // The pairing screen built from discovery's Intent joins the listed gateway, and discovery
        // finishes.
        Activity pairing = Robolectric.buildActivity(GatewayDevicePairingActivity.class, next).setup().get();
        idle();
        assertEquals("恭喜您,添加设备入网成功", text(pairing, R.id.gatewayDevicePairingActivity_statusText));
        IotCloud.Device joined = cloud.devices().get(0);
        assertEquals("A0B1C2D3E4F6", joined.mac);
        assertTrue(joined.users.contains("10001"));
        assertTrue(hot.isFinishing());
    }

    @Test
    public void addingALockShowsSuccessOnTheGatewaysReportOrFailureAfter15s() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        IotCloud.Device gw = GatewayRig.gateway(cloud, null);
        Activity add = Robolectric.buildActivity(GatewayDeviceAddSubDeviceActivity.class,
                new Intent().putExtra("uuid", gw.uuid)).setup().get();

        // With the network off the connect command cannot be sent, so only a failure toast appears
        // and no popup opens.
        cloud.setNetworkAvailable(false);
        click(add, R.id.gatewayDeviceAddSubDeviceActivity_startConnect);
        assertEquals("发送连接命令失败", toast());
        assertNull(GatewayRig.popup());
        cloud.setNetworkAvailable(true);

        // With the lock out of range the popup stays on page 0 until the time-out, then turns to
        // page 2.
        gw.lockInRange = false;
        click(add, R.id.gatewayDeviceAddSubDeviceActivity_startConnect);
        PopupWindow popup = GatewayRig.popup();
        ViewFlipper pages = popup.getContentView().findViewById(R.id.popup_add_subdevice_pages);
        assertEquals(0, pages.getDisplayedChild());
        // This wait uses wall-clock time rather than looper time; 15 300 ms goes 300 ms past the
        // 15 s limit.
        Thread.sleep(15_300);
        idle();
        assertEquals(2, pages.getDisplayedChild());

        gw.lockInRange = true;
        // Reconnecting with the lock in range leads to page 1, and the cloud's SubDeviceList then
        // holds the lock's MAC. The popup is read again through GatewayRig.popup() rather than
        // reusing the old ViewFlipper.
        popup.getContentView().findViewById(R.id.popup_add_subdevice_reconnect).performClick();
        idle();
        pages = GatewayRig.popup().getContentView().findViewById(R.id.popup_add_subdevice_pages);
        assertEquals(1, pages.getDisplayedChild());
        assertEquals(gw.lockMac, cloud.device(gw.uuid).attr("SubDeviceList"));

        // Two taps before the first answer: the success stays, no earlier time-out turns it.
        Activity again = Robolectric.buildActivity(GatewayDeviceAddSubDeviceActivity.class,
                new Intent().putExtra("uuid", GatewayRig.gateway(cloud, null).uuid)).setup().get();
        // One tap goes through performClick directly and the other through the click helper, so
        // both commands are sent before the first answer.
        again.findViewById(R.id.gatewayDeviceAddSubDeviceActivity_startConnect).performClick();
        click(again, R.id.gatewayDeviceAddSubDeviceActivity_startConnect);
        pages = GatewayRig.popup().getContentView().findViewById(R.id.popup_add_subdevice_pages);
        assertEquals(1, pages.getDisplayedChild());
        // Waiting past 15 s again shows that the earlier tap's time-out does not replace the
        // success page.
        Thread.sleep(15_300);
        idle();
        assertEquals(1, pages.getDisplayedChild());
    }
}
