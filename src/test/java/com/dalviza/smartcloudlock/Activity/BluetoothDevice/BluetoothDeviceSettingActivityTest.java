/*
 * Opens the lock's settings screen from the signed-in main screen and checks switching options,
 * removing the lock and sharing it. The cloud's SHAREDEVICELIST pairs each sharer's account id
 * with that account's key id on the lock as 'account,key+'. After the main screen opens, keys of
 * listed accounts that are no longer bound are removed from the lock and from the list. Deleting a
 * shared key on the key screen also unbinds its account, unless the list can't be read. setUp
 * gives each test a new rig and tearDown closes it.
 */
package com.dalviza.smartcloudlock.Activity.BluetoothDevice;

import static com.dalviza.smartcloudlock.Activity.BluetoothDevice.BleTestRig.idle;
import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dalviza.smartcloudlock.AppRun;
import com.dalviza.smartcloudlock.Model.QualariaKey;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import standin.lock.BluetoothLock;

/** The lock's settings, removing and sharing it, and what follows a share. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceSettingActivityTest {
    private BleTestRig rig;

    @Before
    public void setUp() {
        rig = new BleTestRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Returns the settings screen started by the main screen's settings button.
     */
    private BluetoothDeviceSettingActivity openSetting() {
        BluetoothDeviceMainActivity main = rig.signIn(AppRun.PHONE, AppRun.PASSWORD).open();
        main.findViewById(R.id.bluetoothDeviceActivity_setting).performClick();
        idle(); // the lock may answer the main screen's options query before this screen listens
        return (BluetoothDeviceSettingActivity) rig.next(main);
    }

    @Test
    public void readsAndSetsTheLocksOptions() {
        BluetoothDeviceSettingActivity setting = openSetting();
        Switch passageway = setting.findViewById(R.id.bluetoothDeviceSettingActivity_passageway);
        // The switch is enabled once the lock's options are read, and it starts off.
        assertTrue(passageway.isEnabled());
        assertFalse(passageway.isChecked());
        passageway.performClick();
        idle();
        assertEquals(setting.getString(R.string.bluetoothdevice_setting_options_success), ShadowToast.getTextOfLatestToast());
        // Turning the passageway switch on sets bit 0 of the lock's first option byte.
        assertEquals(1, rig.lock.getOptions()[0] & 0x01);
        assertTrue(passageway.isChecked());
    }

    @Test
    public void removesTheLock() {
        BluetoothDeviceSettingActivity setting = openSetting();
        setting.findViewById(R.id.bluetoothDeviceSettingActivity_deleteLayout).performClick();
        BleTestRig.confirmDialog();
        // Removal clears the lock's users, unbinds every account and empties the device's private
        // data, then closes the screen.
        assertTrue(rig.lock.getUsers().isEmpty());
        assertTrue(rig.device.users.isEmpty());
        assertTrue(rig.device.privateData.isEmpty());
        assertEquals(setting.getString(R.string.bluetoothdevice_setting_delete_success), ShadowToast.getTextOfLatestToast());
        assertTrue(setting.isFinishing());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void sharesTheLockWithAnotherAccount() throws Exception {
        BluetoothDeviceSettingActivity setting = openSetting();
        setting.findViewById(R.id.bluetoothDeviceSettingActivity_shareLayout).performClick();
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The QR keys are read from the cloud's private qrKeys map; the share just made is its
        // only entry, so that key is the code to scan.
        Field qr = rig.cloud.getClass().getDeclaredField("qrKeys");
        qr.setAccessible(true);
        String qrKey = ((Map<String, String>) qr.get(rig.cloud)).keySet().iterator().next();
        // The owner's session is closed before the second account signs in on the same rig.
        rig.close();

        // the other account scans the code, which binds the lock to it, and opens the lock
        rig.signIn("13900000000", "654321");
        ALinkRequestManager.requestUserScanQR(qrKey, new ALinkRequestManager.RequestCallBack() {
            public void onSuccess(Object object) {
            }

            public void onFailed(TransitoryRequest request, AError error) {
            }
        });
        idle();
        BluetoothDeviceMainActivity main = rig.open();
        assertEquals(main.getString(R.string.connected), ((TextView) main.findViewById(R.id.bluetoothDeviceActivity_lockOnlineStateText)).getText().toString());
        // The guest's key is the lock's second user, a Bluetooth key. Its hex is stored under the
        // guest account id 10002, and the share list pairs that account with the key id.
        BluetoothLock.User guest = rig.lock.getUsers().get(1);
        assertEquals(BluetoothLock.BLUETOOTH, guest.keyType);
        assertEquals(guest.getKeyHex(), rig.cloud.privateData(rig.device.uuid, "10002"));
        assertEquals("10002," + guest.id + "+", rig.cloud.privateData(rig.device.uuid, "SHAREDEVICELIST"));
        // The guest can unlock with that key.
        main.findViewById(R.id.bluetoothDeviceActivity_unlock).performClick();
        idle();
        assertEquals(1, rig.lock.getUnlockCount());
    }

    /** Two shares: 10002 still bound, 10003 gone. */
    private BluetoothLock.User[] shares() {
        // Both keys exist on the lock but only account 10002 is bound, so the 10003 entry belongs
        // to an account no longer sharing.
        BluetoothLock.User kept = rig.lock.addUser(BluetoothLock.BLUETOOTH, false, null);
        BluetoothLock.User gone = rig.lock.addUser(BluetoothLock.BLUETOOTH, false, null);
        rig.cloud.bind(rig.device.uuid, "10002");
        rig.cloud.setPrivateData(rig.device.uuid, "SHAREDEVICELIST", "10002," + kept.id + "+10003," + gone.id + "+");
        return new BluetoothLock.User[]{kept, gone};
    }

    @Test
    public void dropsTheKeysOfUsersNoLongerSharing() {
        BluetoothLock.User[] shares = shares();
        rig.signIn(AppRun.PHONE, AppRun.PASSWORD).open();
        // The checks come after 2.2 seconds and an idle.
        BleTestRig.sleep(2200);
        idle();
        assertNotNull(rig.lock.getUser(shares[0].id));
        assertNull(rig.lock.getUser(shares[1].id));
        // Only the bound account's pair remains in the list.
        assertEquals("10002," + shares[0].id + "+", rig.cloud.privateData(rig.device.uuid, "SHAREDEVICELIST"));
    }

    @Test
    public void dropsTheKeyOfTheLastSharerWhoLeft() {
        BluetoothLock.User gone = rig.lock.addUser(BluetoothLock.BLUETOOTH, false, null);
        rig.cloud.setPrivateData(rig.device.uuid, "SHAREDEVICELIST", "10003," + gone.id + "+");
        rig.signIn(AppRun.PHONE, AppRun.PASSWORD).open();
        BleTestRig.sleep(2200);
        idle();
        assertNull(rig.lock.getUser(gone.id));
        // With no sharer left, the list is stored as an empty string.
        assertEquals("", rig.cloud.privateData(rig.device.uuid, "SHAREDEVICELIST"));
    }

    @Test
    public void revokingAShareUnbindsTheAccount() {
        BluetoothLock.User kept = shares()[0];
        BluetoothDeviceKeyActivity keys = revoke(kept);
        assertEquals(keys.getString(R.string.bluetoothdevice_key_delete_success), ShadowToast.getTextOfLatestToast());
        assertNull(rig.lock.getUser(kept.id));
        // Deleting the shared key also unbinds its account.
        assertFalse(rig.device.users.contains("10002"));
    }

    @Test
    public void aShareKeyIsDeletedEvenWhenTheShareListCouldNotBeRead() {
        BluetoothLock.User shared = shares()[0];
        // With the share list unreadable, the key is still removed from the lock, but account
        // 10002 stays bound.
        rig.cloud.slowReply("app.core.device.privatedata.retrieve", "SHAREDEVICELIST", -1);
        revoke(shared);
        assertNull(rig.lock.getUser(shared.id));
        assertTrue(rig.device.users.contains("10002"));
    }

    /** Deletes the user's key on the key screen, opened from the signed-in owner's main screen. */
    private BluetoothDeviceKeyActivity revoke(BluetoothLock.User user) {
        BluetoothDeviceMainActivity main = rig.signIn(AppRun.PHONE, AppRun.PASSWORD).open();
        main.findViewById(R.id.bluetoothDeviceActivity_keyManage).performClick();
        BluetoothDeviceKeyActivity keys = (BluetoothDeviceKeyActivity) rig.next(main);
        ListView list = keys.findViewById(R.id.bluetoothDeviceKeyActivity_keyList);
        // Finds the row whose key index equals the user's id; the last match wins, and row stays
        // -1 if none matches.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((QualariaKey) list.getAdapter().getItem(i)).getKeyIndex() == user.id) row = i;
        }
        // The listener is called directly, with no view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        BleTestRig.confirmDialog();
        return keys;
    }
}
