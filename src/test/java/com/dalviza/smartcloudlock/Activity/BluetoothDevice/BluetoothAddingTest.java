/*
 * Walks a user through adding a Bluetooth lock, from the product list to a completed binding,
 * using GatewayRig's cloud and two BluetoothLock instances in range. One lock already has an
 * administrator, so picking it must fail and leave the list usable; the other lock is free and
 * ends up paired. Once the free lock is chosen, the test checks the cloud device, its user, the
 * stored key and that both screens finish. tearDown stops both locks and the rig so they do not
 * outlive the test.
 */
package com.dalviza.smartcloudlock.Activity.BluetoothDevice;

import static com.dalviza.smartcloudlock.GatewayRig.click;
import static com.dalviza.smartcloudlock.GatewayRig.idle;
import static com.dalviza.smartcloudlock.GatewayRig.idleFor;
import static com.dalviza.smartcloudlock.GatewayRig.text;
import static com.dalviza.smartcloudlock.GatewayRig.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalviza.smartcloudlock.Activity.DeviceListActivity;
import com.dalviza.smartcloudlock.GatewayRig;
import com.dalviza.smartcloudlock.R;
import com.qualaria.ynblelib.clj.data.BleDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.IotCloud;
import standin.lock.BluetoothLock;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAddingTest {
    private static final String MAC = "C4:7F:51:00:00:01";
    private BluetoothLock lock;
    private BluetoothLock taken;

    @After
    public void tearDown() {
        if (lock != null) lock.stop();
        if (taken != null) taken.stop();
        GatewayRig.stop();
    }

    @Test
    public void aBluetoothLockIsFoundPairedRegisteredBoundAndItsKeyStored() {
        IotCloud cloud = GatewayRig.start();
        lock = BluetoothLock.start(MAC);
        taken = BluetoothLock.start("C4:7F:51:00:00:02");
        // Giving the second lock an admin app user up front makes it the one that must refuse.
        taken.addUser(BluetoothLock.APP, true, null);
        Activity products = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        idle();
        ListView list = products.findViewById(R.id.listView_device);
        // The entry at position 1 opens the Bluetooth tips screen, whose requested intent is
        // started next.
        list.getAdapter().getView(1, null, list).performClick();
        Activity tips = Robolectric.buildActivity(BluetoothDeviceConnectTipsActivity.class,
                shadowOf(products).getNextStartedActivity()).setup().get();
        click(tips, R.id.bluetoothDevicePairingTipsActivity_nextStep);
        Intent next = shadowOf(tips).getNextStartedActivity();
        assertEquals(IotCloud.BLUETOOTH_MODEL, next.getStringExtra("deviceModel"));

        Activity scan = Robolectric.buildActivity(ScanAndConnectBluetoothDeviceActivity.class, next).setup().get();
        // Lets 10 500 ms pass so the scan has ended before the status text and the list are read.
        idleFor(10_500);
        assertEquals("请选择要添加的门锁", text(scan, R.id.scanAndConnectBluetoothDeviceActivity_statusText));
        ListView found = scan.findViewById(R.id.scanAndConnectBluetoothDeviceActivity_deviceList);
        assertEquals(2, found.getAdapter().getCount());
        // Scan order is not fixed, so the free lock's index comes from its MAC: if item 0 has MAC,
        // free is 0 and the taken lock is item 1, otherwise the reverse.
        int free = ((BleDevice) found.getAdapter().getItem(0)).getMac().equals(MAC) ? 0 : 1;

        // A lock that already has an administrator refuses; the user can pick another one.
        found.performItemClick(found.getAdapter().getView(1 - free, null, found), 1 - free, 0);
        idle();
        assertEquals("验证通过,但不是管理员,请用管理员身份验证", text(scan, R.id.scanAndConnectBluetoothDeviceActivity_statusText));
        assertTrue(found.isEnabled());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scanAndConnectBluetoothDeviceActivity_restart).getVisibility());

        found.performItemClick(found.getAdapter().getView(free, null, found), free, 0);
        idle();

        assertEquals("添加门锁成功", toast());
        // Registration leaves exactly this one device in the cloud, with the Bluetooth model.
        IotCloud.Device added = cloud.devices().get(0);
        assertEquals(IotCloud.BLUETOOTH_MODEL, added.model);
        assertTrue(added.users.contains("10001"));
        BluetoothLock.User admin = lock.getUsers().get(0);
        assertTrue(admin.isAdmin());
        // The admin key the lock created is stored both as the user's private data and as the
        // PairingKey attribute, so both must equal it.
        assertEquals(admin.getKeyHex(), added.privateData.get("10001"));
        assertEquals(admin.getKeyHex(), added.attr("PairingKey"));
        // On success, both the scan screen and the product list finish.
        assertTrue(scan.isFinishing());
        assertTrue(products.isFinishing());
    }
}
