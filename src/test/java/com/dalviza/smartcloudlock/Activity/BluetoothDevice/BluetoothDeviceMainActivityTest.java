/*
 * Opens the lock's main screen through the rig and checks how it works with the lock and the
 * cloud. The checks cover connection and authentication, the dialogs for a missing login, pairing
 * key or authority, battery and capability, key sync, history upload and paging, unlocking,
 * renaming and temporary passwords. Each test builds its own rig, often changing the lock or the
 * cloud before signing in, and tearDown closes it. One test calls the cloud key-list methods
 * directly, delaying or failing the Keys1 reply to show that a two-chunk list is read and stored
 * only as a whole.
 */
package com.dalviza.smartcloudlock.Activity.BluetoothDevice;

import static com.dalviza.smartcloudlock.Activity.BluetoothDevice.BleTestRig.idle;
import static com.dalviza.smartcloudlock.Activity.BluetoothDevice.BleTestRig.popup;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dalviza.smartcloudlock.AppRun;
import com.dalviza.smartcloudlock.GatewayRig;
import com.dalviza.smartcloudlock.Model.BluetoothDeviceKey;
import com.dalviza.smartcloudlock.Model.QualariaKey;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import standin.lock.BluetoothLock;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceMainActivityTest {
    private BleTestRig rig;

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Signs in with the app's default account and opens the main screen.
     */
    private BluetoothDeviceMainActivity openSignedIn() {
        return rig.signIn(AppRun.PHONE, AppRun.PASSWORD).open();
    }

    /**
     * Reads a string from the application, for dialogs checked without an activity at hand.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(BluetoothDeviceMainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void connectsAndAuthenticatesWithTheUsersKey() {
        rig = new BleTestRig();
        BluetoothDeviceMainActivity a = openSignedIn();
        assertEquals(a.getString(R.string.connected), text(a, R.id.bluetoothDeviceActivity_lockOnlineStateText));
        assertTrue(rig.lock.isConnected());

        // Stopping the lock drops the link; idle lets the screen report it as disconnected.
        rig.lock.stop();
        idle();
        assertEquals(a.getString(R.string.disconnect), text(a, R.id.bluetoothDeviceActivity_lockOnlineStateText));
    }

    @Test
    public void showsTheDialogsOfAMissingLoginPairingKeyOrAuthority() {
        // One rig is opened three times, each closed before the next. Every pass adds one
        // condition: first no sign-in, then a sign-in with the device's users cleared, then a
        // fresh binding with a pairing key that fails authentication.
        rig = new BleTestRig();
        rig.open();
        assertEquals(str(R.string.login_lose_efficacy), BleTestRig.dialogMessage());
        rig.close();

        rig.signIn(AppRun.PHONE, AppRun.PASSWORD);
        rig.device.users.clear();
        rig.open();
        assertEquals(str(R.string.get_pairing_info_fail), BleTestRig.dialogMessage());
        rig.close();

        rig.cloud.bind(rig.device.uuid, rig.userId);
        // The user's pairing key is kept in private data under the user id; the lock does not
        // accept this one.
        rig.cloud.setPrivateData(rig.device.uuid, rig.userId, "00112233445566778899aabbccddeeff");
        BluetoothDeviceMainActivity a = rig.open();
        assertEquals(a.getString(R.string.auth_fail), BleTestRig.dialogMessage());
        // Confirming the authority dialog closes the screen.
        BleTestRig.confirmDialog();
        assertTrue(a.isFinishing());
    }

    @Test
    public void showsTheBatteryAndKeepsTheCapabilityInTheCloud() {
        rig = new BleTestRig();
        rig.lock.setBattery(42);
        BluetoothDeviceMainActivity a = openSignedIn();
        // Battery 42 is shown both as text and as the progress value.
        assertEquals(a.getString(R.string.battery) + ":42%", text(a, R.id.bluetoothDeviceActivity_lockPowerText));
        assertEquals(42, ((ProgressBar) a.findViewById(R.id.bluetoothDeviceActivity_lockPowerProgress)).getProgress());
        // The lock's capability bytes are stored in the cloud as hex under Capability, and the
        // device status is queried.
        assertEquals(QualariaUtils.bytesToHexString(BleTestRig.CAPABILITY), rig.cloud.privateData(rig.device.uuid, "Capability"));
        assertTrue(rig.cloud.requests().contains("mtop.openalink.app.core.device.get.status"));
    }

    @Test
    public void syncsTheLocksKeysIntoTheCloud() {
        rig = new BleTestRig();
        BluetoothLock.User finger = rig.lock.addUser(BluetoothLock.FINGERPRINT, false, null);
        openSignedIn();
        // KeysInfo holds the number of chunks; both keys fit in Keys1.
        assertEquals("1", rig.cloud.privateData(rig.device.uuid, "KeysInfo"));
        String keys = rig.cloud.privateData(rig.device.uuid, "Keys1");
        // The admin key has type 7 and admin flag 1, the fingerprint type 1 and flag 0.
        assertTrue(keys, keys.contains(rig.admin.id + ",7,1") && keys.contains(finger.id + ",1,0"));
    }

    @Test
    public void keyListsInTwoChunksAreReadAndStoredWholeOrFailOnce() {
        rig = new BleTestRig().signIn(AppRun.PHONE, AppRun.PASSWORD);
        String uuid = rig.device.uuid;
        // Keys1 holds ids 1 to 100 and Keys2 holds id 101, so a whole read gives 101 keys.
        StringBuilder keys1 = new StringBuilder("1,2,0,,0,0");
        for (int id = 2; id <= 100; id++) keys1.append("+").append(id).append(",2,0,,0,0");
        List<String> said = new ArrayList<>();
        // Keeps the keys from the last successful read, so the store that follows writes the same
        // list back.
        List<?>[] read = new List<?>[1];
        // One pair per key model, each a read and then a store; both pairs must behave alike.
        Runnable[][] kinds = {{
                () -> ALinkRequestManager.getQualariaKeysFromCloud(uuid, new ALinkRequestManager.GetQualariaKeysFromCloudCallback() {
                    public void onFail() { said.add("fail"); }
                    public void onSuccess(List<QualariaKey> keys) { said.add(keys.size() + " keys"); read[0] = keys; }
                }),
                () -> ALinkRequestManager.putQualariaKeysToCloud((List<QualariaKey>) read[0], uuid, new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                    public void onSuccess() { said.add("stored"); }
                    public void onFail() { said.add("fail"); }
                })}, {
                () -> ALinkRequestManager.getBluetoothDeviceKeysFromCloud(uuid, new ALinkRequestManager.GetBluetoothDeviceKeysFromCloudCallback() {
                    public void onFail() { said.add("fail"); }
                    public void onSuccess(List<BluetoothDeviceKey> keys) { said.add(keys.size() + " keys"); read[0] = keys; }
                }),
                () -> ALinkRequestManager.putBluetoothDeviceKeysToCloud((List<BluetoothDeviceKey>) read[0], uuid, new ALinkRequestManager.PutBluetoothDeviceKeysToCloudCallback() {
                    public void onSuccess() { said.add("stored"); }
                    public void onFail() { said.add("fail"); }
                })}};
        for (Runnable[] kind : kinds) {
            // Each pair starts from the same two chunks in the cloud.
            rig.cloud.setPrivateData(uuid, "KeysInfo", "2");
            rig.cloud.setPrivateData(uuid, "Keys1", keys1.toString());
            rig.cloud.setPrivateData(uuid, "Keys2", "101,2,0,,0,0");
            // A read waits for both chunks. Nothing is said until the delayed Keys1 reply arrives,
            // and then 101 keys come in one call.
            assertEquals("[] 2, then [101 keys] 2", run(kind[0], "retrieve", 1000, said));
            // When Keys1 fails, the read reports one failure at once and nothing more later;
            // KeysInfo stays 2.
            assertEquals("[fail] 2, then [fail] 2", run(kind[0], "retrieve", -1, said));
            // KeysInfo is set to 0 before each store so its rewrite can be seen.
            rig.cloud.setPrivateData(uuid, "KeysInfo", "0");
            // read[0] still holds the 101 keys, because the failed read never reached onSuccess.
            // KeysInfo becomes 2 only after the delayed Keys1 write is done.
            assertEquals("[] 0, then [stored] 2", run(kind[1], "backup", 1000, said));
            rig.cloud.setPrivateData(uuid, "KeysInfo", "0");
            // A failed Keys1 write reports one failure and leaves KeysInfo at 0.
            assertEquals("[fail] 0, then [fail] 0", run(kind[1], "backup", -1, said));
        }
    }

    /** Runs a key-list call while the reply for Keys1 comes a second late (or fails: -1); what was said and KeysInfo, then after that second. */
    private String run(Runnable call, String method, long late, List<String> said) {
        said.clear();
        rig.cloud.slowReply("app.core.device.privatedata." + method, "Keys1", late);
        call.run();
        // idle runs only what is due now, so the first snapshot is taken while the Keys1 reply is
        // still held back.
        idle();
        String first = said + " " + rig.cloud.privateData(rig.device.uuid, "KeysInfo");
        // Moving one second on lets a delayed reply arrive.
        GatewayRig.idleFor(1000);
        // The delay is cleared so the next run starts without it.
        rig.cloud.slowReply("app.core.device.privatedata." + method, "Keys1", 0);
        return first + ", then " + said + " " + rig.cloud.privateData(rig.device.uuid, "KeysInfo");
    }

    @Test
    public void uploadsTheLocksHistoryAndShowsItInTheLog() {
        rig = new BleTestRig();
        BluetoothLock.User finger = rig.lock.addUser(BluetoothLock.FINGERPRINT, false, null);
        rig.lock.openWith(finger.id);
        BluetoothDeviceMainActivity a = openSignedIn();
        // The lock's history, including the opening with the fingerprint, is posted to the cloud.
        // The second entry starts with '2,0,', the fingerprint's id and key type 1.
        assertTrue(rig.cloud.requests().contains("mtop.openalink.app.device.data.post"));
        assertEquals(2, rig.cloud.logs(rig.device.uuid).size());
        assertTrue(rig.cloud.logs(rig.device.uuid).get(1).getString("value").startsWith("2,0," + finger.id + ",1,"));
        // After 2.1 seconds and an idle, the log list shows both cloud entries.
        BleTestRig.sleep(2100);
        idle();
        assertEquals(2, ((ListView) a.findViewById(R.id.bluetoothDeviceActivity_log)).getAdapter().getCount());
    }

    @Test
    public void historyThatCouldNotBeUploadedGoesUpWithTheNextUpload() {
        rig = new BleTestRig();
        BluetoothLock.User finger = rig.lock.addUser(BluetoothLock.FINGERPRINT, false, null);
        rig.lock.openWith(finger.id);
        // The history post fails, so the cloud holds no logs after opening.
        rig.cloud.slowReply("app.device.data.post", null, -1);
        BluetoothDeviceMainActivity a = openSignedIn();
        assertTrue(rig.cloud.logs(rig.device.uuid).isEmpty());
        rig.cloud.slowReply("app.device.data.post", null, 0);
        // Once posting works, an unlock uploads again, and the earlier fingerprint record goes up
        // with it.
        a.findViewById(R.id.bluetoothDeviceActivity_unlock).performClick();
        idle();
        assertTrue(rig.cloud.logs(rig.device.uuid).stream().anyMatch(e -> e.getString("value").startsWith("2,0," + finger.id + ",1,")));
    }

    @Test
    public void pagesThroughTheLog() throws Exception {
        rig = new BleTestRig();
        // The lock is stopped so that only the 60 entries seeded in the cloud make up the log.
        rig.lock.stop();
        for (int i = 0; i < 60; i++) {
            JSONObject e = new JSONObject();
            e.put("uuid", rig.device.uuid);
            e.put("value", "2,0,1,1,,2026-01-01 00:00:00");
            // Each entry gets a distinct time within the last minute, one millisecond apart.
            e.put("when", String.valueOf(System.currentTimeMillis() - 60000 + i));
            rig.device.logs.add(e);
        }
        BluetoothDeviceMainActivity a = openSignedIn();
        ListView log = a.findViewById(R.id.bluetoothDeviceActivity_log);
        // The first page holds 50 entries.
        assertEquals(50, log.getAdapter().getCount());
        // startLoadmore is declared on the refresh layout's own class and is reached by
        // reflection; it loads the remaining 10 entries.
        Method loadmore = a.findViewById(R.id.bluetoothDeviceActivity_reFreshLayout).getClass().getDeclaredMethod("startLoadmore");
        loadmore.setAccessible(true);
        loadmore.invoke(a.findViewById(R.id.bluetoothDeviceActivity_reFreshLayout));
        idle();
        assertEquals(60, log.getAdapter().getCount());
    }

    @Test
    public void unlocksOnlyWhenAuthenticated() {
        rig = new BleTestRig();
        BluetoothDeviceMainActivity a = openSignedIn();
        // While authenticated, one tap unlocks the lock once.
        a.findViewById(R.id.bluetoothDeviceActivity_unlock).performClick();
        idle();
        assertEquals(1, rig.lock.getUnlockCount());

        rig.lock.stop();
        idle();
        // Once the lock has stopped and a second has passed, a tap only shows the connect-first
        // toast and the unlock count stays 1.
        BleTestRig.sleep(1000);
        idle();
        a.findViewById(R.id.bluetoothDeviceActivity_unlock).performClick();
        assertEquals(a.getString(R.string.after_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rig.lock.getUnlockCount());
    }

    @Test
    public void renamesTheLockInTheCloud() throws Exception {
        rig = new BleTestRig();
        BluetoothDeviceMainActivity a = openSignedIn();
        a.findViewById(R.id.bluetoothDeviceActivity_lockRename).performClick();
        ((EditText) popup().findViewById(R.id.popup_modify_lock_name_edit)).setText("");
        popup().findViewById(R.id.popup_modify_lock_name_confirm).performClick();
        assertEquals(a.getString(R.string.device_name_null_tips), ShadowToast.getTextOfLatestToast());

        ((EditText) popup().findViewById(R.id.popup_modify_lock_name_edit)).setText("前门");
        popup().findViewById(R.id.popup_modify_lock_name_confirm).performClick();
        idle();
        // The new name reaches both the cloud device and the screen's title.
        assertEquals("前门", rig.device.nickName);
        assertEquals("前门", text(a, R.id.bluetoothDeviceActivity_lockName));
    }

    @Test
    public void refillsTheTemporaryPasswordsThenGivesOneOffline() throws Exception {
        rig = new BleTestRig();
        BluetoothDeviceMainActivity a = openSignedIn();
        // the table is empty: the lock's screen offers to make one
        assertEquals(a.getString(R.string.temp_password_connected_empty_tips), ((TextView) popup().findViewById(R.id.popup_warning_title)).getText().toString());
        // Confirming makes the lock create a new table, which the cloud keeps under
        // TempPasswordRandom as 'seed;random+random+...'.
        popup().findViewById(R.id.popup_warning_confirm).performClick();
        idle();
        assertEquals(a.getString(R.string.temp_password_reset_success), ShadowToast.getTextOfLatestToast());
        String table = rig.cloud.privateData(rig.device.uuid, "TempPasswordRandom");
        // The stored seed may carry spaces and capitals, so it is normalised before it is compared
        // with the lock's seed in lower-case hex.
        assertEquals(QualariaUtils.bytesToHexString(rig.lock.getTempPasswordSeed()), table.split(";")[0].replace(" ", "").toLowerCase());
        int rands = table.split(";")[1].split("\\+").length;

        // Offline, the temporary password comes from the cloud table. It is 13 characters long and
        // uses up one random, leaving the table one shorter.
        rig.lock.stop();
        idle();
        a.findViewById(R.id.bluetoothDeviceActivity_tempPassword).performClick();
        idle();
        String password = ((TextView) popup().findViewById(R.id.popup_temp_password_text)).getText().toString();
        assertEquals(13, password.length());
        assertEquals(rands - 1, rig.cloud.privateData(rig.device.uuid, "TempPasswordRandom").split(";")[1].split("\\+").length);
        // Copy puts the same text on the clipboard.
        popup().findViewById(R.id.popup_temp_password_copy).performClick();
        assertEquals(password, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    }
}
