/*
 * Checks the device-list screen. The main screen's add button opens it and it lists the products
 * that can be added. Tapping one starts pairing with that product's model, and a JoinSuccess
 * broadcast closes the screen. Scanning a shared device's QR code binds that device to account
 * 10001 and closes the screen. GatewayRig.start gives each test a fresh cloud, and stop ends it.
 */
package com.dalviza.smartcloudlock.Activity;

import static com.dalviza.smartcloudlock.GatewayRig.idle;
import static com.dalviza.smartcloudlock.GatewayRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.dalviza.smartcloudlock.Activity.GatewayDevice.GatewayDevicePairingTipsActivity;
import com.dalviza.smartcloudlock.GatewayRig;
import com.dalviza.smartcloudlock.R;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.IotCloud;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private IotCloud cloud;

    @Before
    public void setUp() {
        cloud = GatewayRig.start();
    }

    @After
    public void tearDown() {
        GatewayRig.stop();
    }

    @Test
    public void listsTheAddableProductsLeavesOutLegacyModelsAndClosesOnJoin() {
        // A legacy lock model is seeded next to the products already present, yet the list still
        // shows only two.
        cloud.seedProduct("QUALARIA_SECURITY_SMARTDOOR_ALOCK01", "旧门锁", null, null, false);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GatewayRig.click(home, R.id.imageView_addDevice);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), open.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(DeviceListActivity.class, open).setup().get();
        idle();
        ListView list = a.findViewById(R.id.listView_device);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("智能网关", text(list.getAdapter().getView(0, null, list), R.id.device_list_device_name));
        assertEquals("蓝牙门锁", text(list.getAdapter().getView(1, null, list), R.id.device_list_device_name));

        // Tapping the gateway row opens the pairing tips, with the gateway model as deviceModel.
        list.getAdapter().getView(0, null, list).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GatewayDevicePairingTipsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(IotCloud.GATEWAY_MODEL, next.getStringExtra("deviceModel"));

        a.sendBroadcast(new Intent("JoinSuccess"));
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void scanningASharedDevicesQrCodeBindsItAndCloses() {
        // A gateway bound only to account 10002, to be shared by QR code.
        IotCloud.Device shared = cloud.seedDevice(IotCloud.GATEWAY_MODEL, "A0B1C2D3E401", "SN02", null);
        cloud.bind(shared.uuid, "10002");
        Activity a = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        idle();

        GatewayRig.click(a, R.id.deviceListActivity_scanQR);
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        // A cancelled scan does nothing.
        shadowOf(a).receiveResult(scan, Activity.RESULT_CANCELED, new Intent());
        idle();
        assertFalse(a.isFinishing());

        // saveQr gives the code for the shared device; returned as SCAN_RESULT, it binds the
        // device to account 10001 and closes the screen.
        Intent result = new Intent().putExtra("SCAN_RESULT", cloud.saveQr(shared.uuid));
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, result);
        idle();
        assertTrue(cloud.device(shared.uuid).users.contains("10001"));
        assertTrue(a.isFinishing());
    }
}
