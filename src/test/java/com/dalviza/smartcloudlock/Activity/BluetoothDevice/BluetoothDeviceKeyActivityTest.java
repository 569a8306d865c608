/*
 * Drives the lock's key screen through the rig and checks three places together after each action:
 * the lock's users, the cloud's Keys1 entry and the list's adapter. setUp adds a fingerprint key
 * with admin right to the lock and signs in. It then opens the main screen, moves on to the key
 * screen, and sends the main screen to the background and back, so every test also covers that
 * return. tearDown closes the rig after each test.
 */
package com.dalviza.smartcloudlock.Activity.BluetoothDevice;

import static com.dalviza.smartcloudlock.Activity.BluetoothDevice.BleTestRig.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalviza.smartcloudlock.AppRun;
import com.dalviza.smartcloudlock.Model.QualariaKey;
import com.dalviza.smartcloudlock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.lock.BluetoothLock;

/** The key screens over the main screen, with the lock and the cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceKeyActivityTest {
    private BleTestRig rig;
    /**
     * The fingerprint added in setUp; with the rig's admin key it makes up the two keys the list
     * starts with.
     */
    private BluetoothLock.User finger;
    /**
     * The key screen opened in setUp, still used after the return to the main screen.
     */
    private BluetoothDeviceKeyActivity keys;

    @Before
    public void setUp() {
        rig = new BleTestRig();
        finger = rig.lock.addUser(BluetoothLock.FINGERPRINT, true, null);
        BluetoothDeviceMainActivity main = rig.signIn(AppRun.PHONE, AppRun.PASSWORD).open();
        main.findViewById(R.id.bluetoothDeviceActivity_keyManage).performClick();
        keys = (BluetoothDeviceKeyActivity) rig.next(main);
        rig.leaveAndReturnToMain();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Looked up again on each call, so a list refreshed after a sync is the one checked.
     */
    private ListView list() {
        return keys.findViewById(R.id.bluetoothDeviceKeyActivity_keyList);
    }

    /**
     * The cloud keeps the keys as entries joined by '+', each starting 'id,type,admin flag,name'.
     * In these tests a fingerprint has type 1, a password 2 and a card 3.
     */
    private String cloudKeys() {
        return rig.cloud.privateData(rig.device.uuid, "Keys1");
    }

    /**
     * Clicks one of the key screen's add buttons and returns the activity that click started.
     */
    private Activity add(int button) {
        keys.findViewById(button).performClick();
        return rig.next(keys);
    }

    @Test
    public void listsTheLocksKeys() {
        // The rig's admin key and the fingerprint from setUp.
        assertEquals(2, list().getAdapter().getCount());

        // A kind of key with no icon of its own, drawn into the fingerprint's row, shows none of it.
        rig.lock.addUser(BluetoothLock.APP, false, null);
        // Going to the background and back refreshes the list, which now holds three keys.
        rig.leaveAndReturnToMain();
        ListView list = list();
        assertEquals(3, list.getAdapter().getCount());
        View row = null;
        String fingerprintName = null;
        // The indices run over the list twice. Whatever order the adapter uses, the fingerprint
        // row is built first, and an app key found after it, wrapping round if needed, is drawn
        // into that same recycled view.
        for (int i : new int[]{0, 1, 2, 0, 1, 2}) {
            int type = ((QualariaKey) list.getAdapter().getItem(i)).getKeyType();
            if (type == BluetoothLock.FINGERPRINT && row == null) {
                row = list.getAdapter().getView(i, null, list);
                fingerprintName = ((TextView) row.findViewById(R.id.bluetoothDeviceKeyList_keyName)).getText().toString();
            } else if (type == BluetoothLock.APP && row != null) {
                row = list.getAdapter().getView(i, row, list);
                break;
            }
        }
        // The recycled row must show the app key's own name and no leftover icon background.
        assertNotEquals(fingerprintName, ((TextView) row.findViewById(R.id.bluetoothDeviceKeyList_keyName)).getText().toString());
        assertNull(row.findViewById(R.id.bluetoothDeviceKeyList_icon).getBackground());
    }

    @Test
    public void addsAFingerprintEnrolledAtTheLock() {
        Activity add = add(R.id.bluetoothDeviceKeyActivity_addFingerprint);
        ((EditText) add.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_nameEditText)).setText("爸爸");
        // Tapping the enroll tips starts enrollment on the lock; idle lets the request reach it
        // before a finger is presented.
        add.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_enrollTips).performClick();
        idle();
        // The first touch only brings the prompt to enroll again; two more complete it, and the
        // add screen saves and closes.
        rig.lock.presentKey();
        idle();
        assertEquals("请再录入指纹...", ShadowToast.getTextOfLatestToast());
        rig.lock.presentKey();
        rig.lock.presentKey();
        idle();
        assertEquals("保存指纹成功", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        assertEquals(3, rig.lock.getUsers().size());
        // The new key is the lock's third user, after the admin and the fingerprint.
        int id = rig.lock.getUsers().get(2).id;
        // once only, though the main screen went to the background and came back
        assertEquals(cloudKeys(), 2, cloudKeys().split("\\+").length - 1);
        // The new entry follows a '+' and carries type 1, admin flag 0 and the typed name.
        assertTrue(cloudKeys(), cloudKeys().contains("+" + id + ",1,0,爸爸,"));
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void addsAPasswordKeyThatTheNextSyncListsOnce() {
        Activity add = add(R.id.bluetoothDeviceKeyActivity_addPassword);
        ((EditText) add.findViewById(R.id.bluetoothDeviceAddPasswordFragment_nameEditText)).setText("保姆");
        ((EditText) add.findViewById(R.id.bluetoothDeviceAddPasswordFragment_newPasswordEditText)).setText("246810");
        ((EditText) add.findViewById(R.id.bluetoothDeviceAddPasswordFragment_confirmPasswordEditText)).setText("246811");
        // The confirm field differs from the new password (246811 against 246810), so saving is
        // refused with a toast.
        add.findViewById(R.id.bluetoothDeviceAddPasswordFragment_saveButton).performClick();
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.bluetoothDeviceAddPasswordFragment_confirmPasswordEditText)).setText("246810");
        // With both fields equal the save goes to the lock; idle lets the lock's reply and the
        // cloud upload finish.
        add.findViewById(R.id.bluetoothDeviceAddPasswordFragment_saveButton).performClick();
        idle();
        assertEquals("保存密码成功", ShadowToast.getTextOfLatestToast());
        assertEquals("246810", rig.lock.getUsers().get(2).getPassword());
        assertTrue(cloudKeys(), cloudKeys().contains(",2,0,保姆"));
        // The return to the main screen syncs again; the list and the cloud must still hold three
        // keys.
        rig.leaveAndReturnToMain();
        assertEquals(3, list().getAdapter().getCount());
        // split drops a trailing empty part, so three entries give three parts and the count 2
        // shows the new key was not stored twice.
        assertEquals(cloudKeys(), 2, cloudKeys().split("\\+").length - 1);
    }

    @Test
    public void addsACardKey() {
        Activity add = add(R.id.bluetoothDeviceKeyActivity_addRFIC);
        ((EditText) add.findViewById(R.id.bluetoothDeviceAddRFICFragment_nameEditText)).setText("门卡");
        // Saving a card waits at the lock; presenting a card once completes it.
        add.findViewById(R.id.bluetoothDeviceAddRFICFragment_saveButton).performClick();
        idle();
        rig.lock.presentKey();
        idle();
        assertEquals("保存感应卡成功", ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothLock.RFIC, rig.lock.getUsers().get(2).keyType);
        assertTrue(cloudKeys(), cloudKeys().contains(",3,0,门卡"));
    }

    @Test
    public void changesAKeysNameAndAdminRight() {
        // Row 1 is the fingerprint from setUp; clicking it opens the modify dialog.
        shadowOf(list()).performItemClick(1);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.bluetoothDeviceModifyKey_name)).setText("妈妈");
        // The fingerprint was added as admin, so clicking the manager option removes the right;
        // the lock and the cloud entry then show flag 0.
        d.findViewById(R.id.bluetoothDeviceModifyKey_manager).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(keys.getString(R.string.bluetoothdevice_key_modify_success), ShadowToast.getTextOfLatestToast());
        assertFalse(rig.lock.getUser(finger.id).isAdmin());
        assertTrue(cloudKeys(), cloudKeys().contains(finger.id + ",1,0,妈妈"));
    }

    @Test
    public void deletesAKeyOnTheLock() {
        // The listener is called directly for row 1, the fingerprint, with no view; confirming
        // deletes it from the lock.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 1, 1);
        BleTestRig.confirmDialog();
        assertEquals(keys.getString(R.string.bluetoothdevice_key_delete_success), ShadowToast.getTextOfLatestToast());
        assertNull(rig.lock.getUser(finger.id));
        // Only the admin key is left.
        assertEquals(1, list().getAdapter().getCount());
        assertFalse(cloudKeys(), cloudKeys().contains(finger.id + ",1,"));
    }
}
