/*
 * Runs each lock command of the YnBleManager singleton end to end against a BluetoothLock started
 * for MAC, with every reply delivered on Robolectric's main looper. setUp initialises the manager
 * with NO_KEY. connectAs and admin re-initialise it with a user's key, connect, and request
 * authority once indications are on; most command tests start from that state. Callbacks are
 * proxies from rec that log each call into calls and args, and takeCalls drains them as one
 * string. Nothing reaches the lock until idle runs the looper, and tearDown disconnects and
 * destroys the singleton between tests.
 */
package com.qualaria.ynblelib.qualaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.qualaria.ynblelib.clj.BleManager;
import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.data.BleScanState;
import com.qualaria.ynblelib.clj.exception.BleException;
import com.qualaria.ynblelib.clj.utils.HexUtil;
import com.qualaria.ynblelib.qualaria.callback.YnBleConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.YnBleScanAndConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.YnBleScanCallback;
import com.qualaria.ynblelib.qualaria.callback.command.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.lock.BluetoothLock;

/** Each lock command from YnBleManager through BleManager to the lock stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class YnBleManagerTest {

    private static final String MAC = "A4:C1:38:5E:10:01";
    private static final String NO_KEY = "00000000000000000000000000000000";

    /**
     * This singleton is shared across tests, which is why setUp re-initialises it and tearDown
     * destroys it.
     */
    private final YnBleManager ble = YnBleManager.getInstance();
    /**
     * calls and args grow together, one entry per callback call, so an index in one points to the
     * same call in the other.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();
    private BluetoothLock lock;
    private BleDevice device;
    private BluetoothGatt gatt;

    @Before
    public void setUp() {
        // Each test starts its own lock object for MAC before the manager is initialised.
        lock = BluetoothLock.start(MAC);
        init(NO_KEY);
    }

    @After
    public void tearDown() {
        // Disconnecting before destroy, then idling, lets the queued disconnection callbacks run
        // inside this test instead of the next one.
        ble.disconnectAllDevice();
        ble.destroy();
        idle();
    }

    // region helpers

    private static void idle() {
        // Runs only the tasks already due on the main looper and does not move its clock, so
        // time-outs and delayed tasks need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A callback of the given interface that writes each call down as "name" plus its arguments. */
    private <T> T rec(Class<T> type) {
        // The handler returns null, which fits callback methods that return void. A call with no
        // arguments is logged as its bare name, such as onSuccess. A call with arguments is logged
        // as the name plus Arrays.deepToString, such as onSuccess[HW1.0, SW2.3].
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, a) -> {
            calls.add(method.getName() + (a == null ? "" : Arrays.deepToString(a)));
            args.add(a);
            return null;
        }));
    }

    private Object[] argsOf(String name) {
        // Scans from the newest entry, so the last matching call wins, and startsWith lets
        // onSuccess also match onSuccess[...]. Gives null when nothing matched, and also for a
        // matching call that had no arguments.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).startsWith(name)) {
                return args.get(i);
            }
        }
        return null;
    }

    private String takeCalls() {
        // Joining with ';' turns onWaiting followed by onSuccess into onWaiting;onSuccess.
        // Clearing both lists leaves each later assertion only its own calls.
        String s = String.join(";", calls);
        calls.clear();
        args.clear();
        return s;
    }

    private void init(String keyHex) {
        // Replaces the key the manager authenticates with; each caller here does this before the
        // connection it affects.
        ble.init(RuntimeEnvironment.getApplication(), "QUALARIA", keyHex);
    }

    private void connect() {
        ble.connect(MAC, new YnBleConnectCallback() {
            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt g, int status) {
                device = bleDevice;
                gatt = g;
            }
        });
        // Connect callbacks arrive through the main looper, so isConnected is checked only after
        // idle.
        idle();
        assertTrue(ble.isConnected(MAC));
    }

    /** Connects with the user's key and requests authority as soon as the lock says it is ready. */
    private void connectAs(BluetoothLock.User user) {
        init(user.getKeyHex());
        ble.setIndicateCallback(new YnBleIndicateCallback() {
            @Override
            public void onCharacteristicChangedSuccess() {
                // Asking from the indicate callback waits until indications are enabled, so the
                // reply to the request can be received.
                ble.bleCmdReqAuth();
            }

            @Override
            public void onCharacteristicChangedFail() {
            }
        });
        ble.setRequestAuthCallback(rec(YnBleRequestAuthCallback.class));
        connect();
        // The whole handshake runs inside connect's idle, so by its end exactly one onSuccess has
        // been logged.
        assertEquals("onSuccess", takeCalls());
        assertTrue(ble.isAuthed(device));
    }

    private BluetoothLock.User admin() {
        // APP with true puts an admin into the lock directly, without going through
        // bleCmdAdminPair.
        BluetoothLock.User admin = lock.addUser(BluetoothLock.APP, true, null);
        connectAs(admin);
        return admin;
    }

    // endregion

    @Test
    public void scanFindsTheLockByItsServiceAndFinishesAtTheTimeOut() {
        final List<BleDevice> found = new ArrayList<>();
        ble.scan(3000, new YnBleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                calls.add("started " + success);
            }

            @Override
            public void onScanning(BleDevice result) {
                calls.add("scanning " + result.getMac());
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                found.addAll(scanResultList);
            }
        });
        idle();
        assertEquals("started true;scanning " + MAC, takeCalls());
        assertEquals(BleScanState.STATE_SCANNING, BleManager.getInstance().getScanSate());
        // After plain idle, only the start and the one found device are reported, and the scan is
        // still running. idleFor moves the clock the full 3000 ms, which ends the scan and
        // delivers the result list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, found.size());
        assertEquals(MAC, found.get(0).getMac());
        assertEquals(BleScanState.STATE_IDLE, BleManager.getInstance().getScanSate());
    }

    @Test
    public void scanAndConnectConnectsToTheLockWithThatMac() {
        ble.scanAndConnect(MAC, 10000, new YnBleScanAndConnectCallback() {
            @Override
            public void onScanFinished(BleDevice scanResult) {
                calls.add("found " + scanResult.getMac());
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt g, int status) {
                calls.add("connected " + bleDevice.getMac());
            }
        });
        // One idle covers both the scan that finds MAC and the connection that follows it.
        idle();
        assertEquals("found " + MAC + ";connected " + MAC, takeCalls());
        assertTrue(lock.isConnected());
    }

    @Test
    public void aCommandSentFromOnConnectSuccessReachesTheLock() {
        BluetoothLock.User admin = lock.addUser(BluetoothLock.APP, true, null);
        init(admin.getKeyHex());
        ble.setRequestAuthCallback(rec(YnBleRequestAuthCallback.class));
        ble.connect(MAC, new YnBleConnectCallback() {
            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt g, int status) {
                // Sent from inside onConnectSuccess, before the test idles again; the single
                // onSuccess shows the request was written and answered.
                ble.bleCmdReqAuth();
            }
        });
        idle();
        assertEquals("onSuccess", takeCalls());
    }

    @Test
    public void aLockConnectedAgainIsNotAuthedBeforeItsRequestAuth() {
        BluetoothLock.User admin = admin();
        ble.disconnectAllDevice();
        ble.destroy(); // the lock's screen closes
        idle();
        init(admin.getKeyHex());
        ble.setRequestAuthCallback(rec(YnBleRequestAuthCallback.class));
        YnBleScanAndConnectCallback callback = new YnBleScanAndConnectCallback() {
            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt g, int status) {
                device = bleDevice;
            }
        };
        ble.scanAndConnect(MAC, 10000, callback);
        idle();
        // A connection with a valid key is not yet authed; only a successful bleCmdReqAuth changes
        // isAuthed.
        assertFalse(ble.isAuthed(device));
        ble.bleCmdReqAuth();
        idle();
        assertTrue(ble.isAuthed(device));

        ble.disconnectAllDevice();
        idle();
        // The earlier auth does not carry over: after a plain disconnect and reconnect, the same
        // device is connected but not authed.
        ble.scanAndConnect(MAC, 10000, callback);
        idle();
        assertTrue(ble.isConnected(device));
        assertFalse(ble.isAuthed(device));
    }

    @Test
    public void adminPairHandsOutTheKeyThatThenAuthenticates() {
        ble.setAdminPairCallback(rec(YnBleAdminPairCallback.class));
        connect();
        ble.bleCmdAdminPair();
        idle();
        // Read before takeCalls clears the lists. paired[0] is the key in hex and paired[1] the
        // new user's id, as the checks below confirm.
        Object[] paired = argsOf("onSuccess");
        assertTrue(takeCalls().startsWith("onWaiting;onSuccess"));
        BluetoothLock.User admin = lock.getUser((Integer) paired[1]);
        assertTrue(admin.isAdmin());
        assertEquals(admin.getKeyHex(), paired[0]);

        ble.setRequestAuthCallback(rec(YnBleRequestAuthCallback.class));
        // No init here: the manager already authenticates with the key handed out by the pairing.
        ble.bleCmdReqAuth();
        idle();
        assertEquals("onSuccess", takeCalls());
        assertTrue(ble.isAuthed(device));

        ble.bleCmdAdminPair(); // a lock with an admin takes no second one
        idle();
        assertEquals("onIllegal", takeCalls());
    }

    @Test
    public void sharePairAddsABluetoothUserOnceForTheAdminsCode() {
        admin();
        // Built while connected as the admin; the same code is then presented twice.
        String shareCmd = ble.genShareCmd(MAC);
        ble.setSharePairCallback(rec(YnBleSharePairCallback.class));
        ble.bleCmdSharePair(shareCmd);
        idle();
        Object[] shared = argsOf("onSuccess");
        assertTrue(takeCalls().startsWith("onSuccess"));
        BluetoothLock.User guest = lock.getUser((Integer) shared[1]);
        assertEquals(BluetoothLock.BLUETOOTH, guest.keyType);
        assertFalse(guest.isAdmin());
        assertEquals(guest.getKeyHex(), shared[0]);

        ble.bleCmdSharePair(shareCmd);
        idle();
        assertEquals("onIllegal", takeCalls());
    }

    @Test
    public void lockInfoCommandsReadCapabilityTimeBatteryVersionAndCancel() {
        admin();
        lock.setBattery(64);
        ble.setGetCapabilityCallback(rec(YnBleGetCapabilityCallback.class));
        ble.setSyncTimeBatteryCallback(rec(YnBleSyncTimeBatteryCallback.class));
        ble.setGetVersionCallback(rec(YnBleGetVersionCallback.class));
        ble.setCancleCallback(rec(YnBleCancleCallback.class));
        // Four commands are queued back to back, and their replies come in the order sent after a
        // single idle.
        ble.bleCmdGetCapability();
        ble.bleCmdSyncTimeBattery();
        ble.bleCmdGetVersion();
        ble.bleCmdCancle(false);
        idle();
        // Entry 0 is the capability reply because that command went first, and subList(1, ...)
        // skips it for the other three.
        YnBleCapability capability = (YnBleCapability) args.get(0)[0];
        assertTrue(capability.isFingerprintCapability() && capability.isBatteryCheckCapability());
        assertEquals(Arrays.asList("onSuccess[64]", "onSuccess[HW1.0, SW2.3]", "onSuccess"), calls.subList(1, calls.size()));
        // Time sync sets the lock's clock to the phone's in seconds; one second of slack covers a
        // second boundary crossed during the test.
        assertTrue(Math.abs(lock.getTime() - System.currentTimeMillis() / 1000) <= 1);
    }

    @Test
    public void unlockOpensTheLockAndIsRecorded() {
        BluetoothLock.User admin = admin();
        ble.setUnLockCallback(rec(YnBleUnLockCallback.class));
        ble.bleCmdUnLock(true);
        idle();
        assertEquals("onSuccess", takeCalls());
        assertEquals(1, lock.getUnlockCount());
        // The newest history entry is this unlock, recorded with the authed admin's id.
        BluetoothLock.Event last = lock.getHistory().get(lock.getHistory().size() - 1);
        assertEquals(YnBleHistoryType.BLUETOOTH_UNLOCK, last.type);
        assertEquals(admin.id, last.userId);
    }

    @Test
    public void optionsAreSetAndReadBack() {
        admin();
        YnBleOptions options = new YnBleOptions();
        options.setPassageway(true);
        options.setLanguage(YnBleOptions.ENGLISH);
        ble.setSetOptionsCallback(rec(YnBleSetOptionsCallback.class));
        ble.setGetOptionsCallback(rec(YnBleGetOptionsCallback.class));
        ble.bleCmdSetOptions(options, false);
        ble.bleCmdGetOptions(false);
        idle();
        assertArrayEquals(new byte[]{1, 0, 1, 0}, lock.getOptions());
        // Both set and get report onSuccess. The latest is get's, since it was sent second, and it
        // carries the YnBleOptions read back.
        YnBleOptions read = (YnBleOptions) argsOf("onSuccess")[0];
        assertTrue(read.isPassageway());
        assertEquals(YnBleOptions.ENGLISH, read.getLanguage());
        assertEquals(2, takeCalls().split(";").length);
    }

    @Test
    public void randomTableIsBuiltFromTheLocksSeed() {
        admin();
        ble.setGenRandTblCallback(rec(YnBleGenRandTblCallback.class));
        ble.bleCmdGenRandTbl(false);
        idle();
        Object[] table = argsOf("onSuccess");
        assertEquals(HexUtil.formatHexString(lock.getTempPasswordSeed()), table[0]);
        // One seed, given back as formatted hex in table[0], yields the 100-entry list in
        // table[1].
        assertEquals(100, ((List<?>) table[1]).size());
    }

    @Test
    public void enrollModifyAndClearUsers() {
        BluetoothLock.User admin = admin();
        ble.setEnrollUserCallback(rec(YnBleEnrollUserCallback.class));
        ble.bleCmdEnrollUser(YnBleKeyType.PASSWORD, YnBleKeyPropertyType.NOT_ADMIN, "246810", false);
        idle();
        // The onSuccess arguments read as id, key type and admin flag. This non-admin password
        // gives 2 and 0, the admin fingerprint below gives 1 and 1, and the password later made
        // admin gives 2 and 1.
        int pwId = (Integer) argsOf("onSuccess")[0];
        assertEquals("onSuccess[" + pwId + ", 2, 0]", takeCalls());
        assertEquals("246810", lock.getUser(pwId).getPassword());
        ble.bleCmdEnrollUser(YnBleKeyType.PASSWORD, YnBleKeyPropertyType.NOT_ADMIN, "246810", false);
        idle();
        assertEquals("onPasswordExist", takeCalls());

        // A fingerprint takes three presentations. The command alone gives onWaiting[1], the first
        // two presentKey calls each give onContinue, and the third gives onSuccess.
        ble.bleCmdEnrollUser(YnBleKeyType.FINGERPRINT, YnBleKeyPropertyType.ADMIN, null, false);
        idle();
        for (int i = 0; i < 3; i++) {
            lock.presentKey();
            idle();
        }
        int fpId = (Integer) argsOf("onSuccess")[0];
        assertEquals("onWaiting[1];onContinue;onContinue;onSuccess[" + fpId + ", 1, 1]", takeCalls());
        assertTrue(lock.getUser(fpId).isAdmin());

        ble.setModifyUserCallback(rec(YnBleModifyUserCallback.class));
        ble.bleCmdModifyUser(pwId, YnBleKeyType.PASSWORD, YnBleKeyPropertyType.ADMIN, "135790", false);
        idle();
        assertEquals("onSuccess[" + pwId + ", 2, 1]", takeCalls());
        assertTrue(lock.getUser(pwId).isAdmin());
        assertEquals("135790", lock.getUser(pwId).getPassword());

        ble.setClearUserCallback(rec(YnBleClearUserCallback.class));
        ble.bleCmdClearUser((short) pwId, false);
        ble.bleCmdClearUser((short) fpId, false);
        // The admin fingerprint is cleared first, so admin.id is by then the only admin. Clearing
        // it is refused, which leaves one user.
        ble.bleCmdClearUser((short) admin.id, false);
        idle();
        assertEquals("onSuccess[" + pwId + "];onSuccess[" + fpId + "];onDelOnlyAdmin", takeCalls());
        assertEquals(1, lock.getUsers().size());
    }

    @Test
    public void userStatisticsAndBothSyncsReportTheLocksUsers() {
        admin();
        BluetoothLock.User card = lock.addUser(BluetoothLock.RFIC, false, null);
        ble.setGetUserStatisticsCallback(rec(YnBleGetUserStatisticsCallback.class));
        ble.setSyncUserCallback(rec(YnBleSyncUserCallback.class));
        ble.setForceSyncUserCallback(rec(YnBleForceSyncUserCallback.class));
        ble.bleCmdGetUserStatistics();
        ble.bleCmdSyncUser();
        ble.bleCmdGetUserStatistics();
        idle();
        // Statistics read 2, 2 before the sync and 2, 0 after it. The sync's per-user reports
        // carry one more leading argument than the forced sync's, and the card comes last in both.
        assertEquals("onSuccess[2, 2];onSuccess[1, 1, 1, 7];onSuccess[1, " + card.id + ", 0, 3];onSyncFinish;onSuccess[2, 0]",
                takeCalls());
        // A forced sync reports the same two users again, even though the normal sync has just
        // finished.
        ble.bleCmdForceSyncUser();
        idle();
        assertEquals("onSuccess[1, 1, 7];onSuccess[" + card.id + ", 0, 3];onSyncFinish", takeCalls());
    }

    @Test
    public void syncHistorySendsWhatHappenedAtTheLockOnce() {
        BluetoothLock.User admin = admin();
        BluetoothLock.User finger = lock.addUser(BluetoothLock.FINGERPRINT, false, null);
        lock.openWith(finger.id);
        ble.setSyncHistoryCallback(rec(YnBleSyncHistoryCallback.class));
        ble.bleCmdSyncHistory();
        idle();
        String synced = takeCalls();
        // Opening with the fingerprint logs two events for that user, each with a time. The second
        // sync returns only onSyncFinish, which shows events already sent are not sent again.
        assertTrue(synced, synced.matches("onSuccess\\[21, " + finger.id + ", \\d+\\];onSuccess\\[1, " + finger.id + ", \\d+\\];onSyncFinish"));
        ble.bleCmdSyncHistory();
        idle();
        assertEquals("onSyncFinish", takeCalls());
        assertTrue(admin.isAdmin());
    }

    @Test
    public void unbindClearsTheLock() {
        admin();
        ble.setUnBindCallback(rec(YnBleUnBindCallback.class));
        ble.bleCmdUnBind(false);
        idle();
        assertEquals("onSuccess", takeCalls());
        assertTrue(lock.getUsers().isEmpty());
    }

    @Test
    public void errorCodesOfTheLockReachTheCallbacks() {
        BluetoothLock.User guest = lock.addUser(BluetoothLock.BLUETOOTH, false, null);
        // A non-admin bluetooth user authenticates, but setting options, enrolling and unbinding
        // each come back as onFail.
        connectAs(guest);
        ble.setSetOptionsCallback(rec(YnBleSetOptionsCallback.class));
        ble.setEnrollUserCallback(rec(YnBleEnrollUserCallback.class));
        ble.setUnBindCallback(rec(YnBleUnBindCallback.class));
        ble.bleCmdSetOptions(new YnBleOptions(), false);
        ble.bleCmdEnrollUser(YnBleKeyType.PASSWORD, 0, "112233", false);
        ble.bleCmdUnBind(false);
        idle();
        assertEquals("onFail;onFail;onFail", takeCalls());

        ble.disconnectAllDevice();
        idle();
        // Reconnecting with NO_KEY instead of the guest's key makes the authority request fail and
        // leaves isAuthed false.
        init(NO_KEY);
        ble.setRequestAuthCallback(rec(YnBleRequestAuthCallback.class));
        connect();
        ble.bleCmdReqAuth();
        idle();
        assertEquals("onFail", takeCalls());
        assertFalse(ble.isAuthed(device));
    }

    @Test
    public void framesTheLibraryCannotReadAreDropped() {
        ble.setAdminPairCallback(rec(YnBleAdminPairCallback.class));
        ble.setIndicateCallback(rec(YnBleIndicateCallback.class));
        connect();
        // Enabling indications during connect logs one onCharacteristicChangedSuccess; it is
        // drained here so the malformed frames below are judged alone.
        assertEquals("onCharacteristicChangedSuccess", takeCalls());
        android.bluetooth.BluetoothGattCharacteristic plain =
                gatt.getService(BluetoothLock.SERVICE).getCharacteristic(BluetoothLock.PLAIN_INDICATE);
        android.bluetooth.BluetoothGattCharacteristic encrypted =
                gatt.getService(BluetoothLock.SERVICE).getCharacteristic(BluetoothLock.ENCRYPTED_INDICATE);
        // Frames go straight into the phone-side GATT callback, bypassing the lock, so malformed
        // input can be fed in.
        android.bluetooth.BluetoothGattCallback phone = shadowOf(gatt).getGattCallback();
        phone.onCharacteristicChanged(gatt, plain, new byte[]{0x11, 0x00, 0x01}); // pair reply without key
        phone.onCharacteristicChanged(gatt, plain, new byte[]{0x01});             // no status byte
        phone.onCharacteristicChanged(gatt, plain, new byte[]{0x01, 0x08});
        phone.onCharacteristicChanged(gatt, encrypted, new byte[15]);             // not a whole block
        idle();
        // The four bad frames produce only these two calls. These are direct calls, so any
        // exception from onCharacteristicChanged would fail the test.
        assertEquals("onFail;onCharacteristicChangedFail", takeCalls());
    }

    @Test
    public void repliesWithNoCallbackSetAreDropped() {
        admin();
        // The test passes only if replies arriving for these cleared callbacks raise no exception.
        ble.setGetOptionsCallback(null);
        ble.setGenRandTblCallback(null);
        ble.bleCmdGetCapability();
        ble.bleCmdGetOptions(false);
        ble.bleCmdGenRandTbl(false);
        ble.bleCmdForceSyncUser();
        ble.bleCmdSyncHistory();
        idle();

        ble.disconnectAllDevice();
        idle();
        init(NO_KEY);
        connect();
        ble.bleCmdReqAuth();
        idle();
        // wrongProof is encrypted with the key genDeviceKey derives from the name and MAC, then
        // pushed on the encrypted indicate characteristic as if it came from the lock. It must not
        // make the device authed.
        byte[] wrongProof = new byte[16];
        wrongProof[0] = 0x13;
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt,
                gatt.getService(BluetoothLock.SERVICE).getCharacteristic(BluetoothLock.ENCRYPTED_INDICATE),
                YnBleUtils.aesEncrypt(YnBleUtils.genDeviceKey("QUALARIA", MAC), wrongProof));
        idle();
        assertFalse(ble.isAuthed(device));
        // calls is not drained after admin(), so this empty string covers both halves of the test.
        assertEquals("", takeCalls());
    }

    @Test
    public void aCommandIssuedWhileARetryIsPendingIsSentAfterIt() {
        admin();
        ble.setUnLockCallback(rec(YnBleUnLockCallback.class));
        ble.setGetVersionCallback(rec(YnBleGetVersionCallback.class));
        // The unlock write fails and waits for its retry. The version command, issued before that
        // retry, is queued behind it. So unlock's onSuccess comes first and the lock opens only
        // once.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        ble.bleCmdUnLock(true);
        idle();
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        ble.bleCmdGetVersion();
        idle();
        assertEquals("onSuccess;onSuccess[HW1.0, SW2.3]", takeCalls());
        assertEquals(1, lock.getUnlockCount());
    }

    @Test
    public void failedWriteIsSentAgainAfterThreeSeconds() throws Exception {
        admin();
        ble.setUnLockCallback(rec(YnBleUnLockCallback.class));
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        ble.bleCmdUnLock(true);
        idle();
        assertEquals(0, lock.getUnlockCount());
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        // Waits in real time, polling the looper every 100 ms for up to 6000 ms. The 2900 ms lower
        // bound leaves 100 ms of slack under the three-second delay.
        long start = System.currentTimeMillis();
        while (calls.isEmpty() && System.currentTimeMillis() - start < 6000) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(System.currentTimeMillis() - start >= 2900);
        assertEquals("onSuccess", takeCalls());
        assertEquals(1, lock.getUnlockCount());
    }

    @Test
    public void connectTimesOutOutOfRangeAndReportsBothKindsOfDisconnection() {
        final List<String> events = new ArrayList<>();
        YnBleConnectCallback callback = new YnBleConnectCallback() {
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                events.add("fail " + exception.getCode());
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt g, int status) {
                events.add("connected");
            }

            @Override
            public void onDisConnected(boolean isActive, BleDevice d, BluetoothGatt g, int status) {
                events.add("disconnected " + isActive);
            }
        };
        ble.connect(MAC, callback);
        idle();
        ble.disconnectAllDevice();
        idle();
        ble.connect(MAC, callback);
        idle();
        // Stopping the lock ends the link from the lock side, which is reported with isActive
        // false; disconnectAllDevice gave true.
        lock.stop();
        idle();
        ble.connect(MAC, callback);
        idle();
        // Moving the looper clock on 10 seconds lets the third connect, made while the lock is
        // stopped, time out without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("connected", "disconnected true", "connected", "disconnected false", "fail 100"), events);
        assertFalse(ble.isConnected(MAC));
    }
}
