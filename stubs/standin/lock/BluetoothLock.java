// Stand-in for a Bluetooth door lock (a plain stand-in for the device, not a rebuilt lock): it
// advertises the lock's service, accepts the phone's GATT connection and answers the lock's side of
// the protocol from state that it keeps (users and their keys, options, history). The phone reaches
// it through Android's Bluetooth as Robolectric provides it: the lock puts its advertisement into
// ShadowBluetoothLeScanner, takes the connection when the phone calls connectGatt, offers its
// service to the phone's BluetoothGatt, hears what the phone writes into its characteristics and
// answers through the phone's GATT callback, as the radio would. Runs only under Robolectric.
package standin.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BluetoothLock {

    public static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID PLAIN_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID PLAIN_INDICATE = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID ENCRYPTED_WRITE = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID ENCRYPTED_INDICATE = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // key types, as the lock numbers them (an unlock is recorded under its key type)
    public static final int FINGERPRINT = 1;
    public static final int PASSWORD = 2;
    public static final int RFIC = 3;
    public static final int BLUETOOTH = 6;
    public static final int APP = 7;

    // status codes of the replies
    private static final byte EOK = 0x00, EWAITING = 0x01, EILLEGAL = 0x02, ECONTINUE = 0x03,
            EFAIL = 0x08, ENOTEXIST = 0x0c, EDELONLYADMIN = 0x0d, EBLEFULL = 0x19, EPWDEXIST = 0x1f;
    private static final int MAX_BLUETOOTH_USERS = 10;

    /** One user of the lock: an id, a key type, admin or not, and the key it opens with. */
    public static class User {
        public final int id;
        public final int keyType;
        boolean admin;
        byte[] key;
        String password;

        User(int id, int keyType, boolean admin) {
            this.id = id;
            this.keyType = keyType;
            this.admin = admin;
        }

        public boolean isAdmin() {
            return admin;
        }

        /** The 16-byte key of an app or Bluetooth user as lower-case hex (what pairing hands out). */
        public String getKeyHex() {
            if (key == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : key) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }

        public String getPassword() {
            return password;
        }
    }

    /** One entry of the lock's history: what happened (history type), by which user, when (s). */
    public static class Event {
        public final int type;
        public final int userId;
        public final long time;

        Event(int type, int userId, long time) {
            this.type = type;
            this.userId = userId;
            this.time = time;
        }
    }

    private final String mac;
    private final byte[] deviceKey;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final Handler air = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();

    private final List<User> users = new ArrayList<>();
    private final List<int[]> unsynced = new ArrayList<>(); // {operation, id, keyType, admin}
    private final List<Event> history = new ArrayList<>();
    private final Set<String> usedShareCodes = new HashSet<>();
    private int historySynced;
    private byte[] options = {0x00, 0x00, 0x00, 0x00};
    private byte[] capability = {0x27, 0x06, 0x00, (byte) 0xC0}; // fingerprint, password, card, bluetooth; rtc, battery; en+zh
    private int battery = 87;
    private long clockOffset;
    private int unlockCount;
    private byte[] tempPasswordSeed;
    private byte[] tempPasswordAppRandom;
    private boolean inRange;

    // one connection at a time
    private BluetoothGatt gatt;
    private byte[] sessionKey;
    private User sessionUser;
    private boolean readySent;
    private int[] pendingEnroll; // {attr, presses needed, presses done}

    /** A lock of the model the app speaks to ("QUALARIA"), in range, with its MAC. */
    public static BluetoothLock start(String mac) {
        return start("QUALARIA", mac);
    }

    /**
     * Switches the lock on next to the phone: the phone has Bluetooth LE and it is on, the lock
     * advertises its service under its MAC and takes connections to that MAC.
     */
    public static BluetoothLock start(String model, String mac) {
        BluetoothLock lock = new BluetoothLock(model, mac);
        lock.inRange = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(lock.device).setName(model);
        shadowOf(lock.device).setGattConnectionInterceptor(lock::onConnectionRequest);
        ScanRecord record = ScanRecord.parseFromBytes(lock.advertisement(model));
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(lock.device, record, -52, SystemClock.elapsedRealtimeNanos()));
        return lock;
    }

    private BluetoothLock(String model, String mac) {
        this.mac = mac;
        this.deviceKey = md5((model + mac).getBytes(StandardCharsets.ISO_8859_1), new byte[0]);
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new Inbox(PLAIN_WRITE));
        service.addCharacteristic(new Inbox(ENCRYPTED_WRITE));
        service.addCharacteristic(outbox(PLAIN_INDICATE));
        service.addCharacteristic(outbox(ENCRYPTED_INDICATE));
    }

    // region public state for tests

    public String getMac() {
        return mac;
    }

    /** The lock goes out of range: the link drops and no new connection is taken. */
    public void stop() {
        inRange = false;
        disconnect();
    }

    /** The lock drops the link (the phone sees a disconnection it did not ask for). */
    public void disconnect() {
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    public boolean isConnected() {
        if (gatt == null) {
            return false;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        return shadow.isConnected() && !shadow.isClosed();
    }

    public List<User> getUsers() {
        return new ArrayList<>(users);
    }

    public User getUser(int id) {
        for (User user : users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    /**
     * Adds a user directly at the lock (an app or Bluetooth user gets a fresh 16-byte key). Only
     * such changes at the lock are queued for SyncUser; the app's own commands are not.
     */
    public User addUser(int keyType, boolean admin, String password) {
        User user = newUser(keyType, admin);
        user.password = password;
        unsynced.add(new int[]{1, user.id, keyType, admin ? 1 : 0});
        return user;
    }

    /** A user opens the door at the lock with their key; it goes into the history. */
    public void openWith(int userId) {
        User user = getUser(userId);
        int keyType = user != null ? user.keyType : 0;
        record(keyType == APP ? BLUETOOTH : keyType, userId);
        unlockCount++;
    }

    /** The person at the lock lays the finger on, or holds the card to, the key being enrolled. */
    public void presentKey() {
        air.post(this::enrollStep);
    }

    public List<Event> getHistory() {
        return new ArrayList<>(history);
    }

    public int getUnlockCount() {
        return unlockCount;
    }

    /** The 4 option bytes (bit 0 passageway, 1 anti-thief, 2 human detect, 3 key detect; byte 2 language). */
    public byte[] getOptions() {
        return options.clone();
    }

    public void setCapability(byte[] capability) {
        this.capability = capability.clone();
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    /** The lock's clock, seconds since 1970, as last set by the phone. */
    public long getTime() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    /** The seed of the last temporary-password table (14 bytes), null before one was made. */
    public byte[] getTempPasswordSeed() {
        return tempPasswordSeed == null ? null : tempPasswordSeed.clone();
    }

    // endregion

    // region radio

    private byte[] advertisement(String name) {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(0x01);
        adv.write(0x06);
        adv.write(17);
        adv.write(0x07); // complete list of 128-bit service UUIDs, little-endian
        long[] halves = {SERVICE.getLeastSignificantBits(), SERVICE.getMostSignificantBits()};
        for (long half : halves) {
            for (int i = 0; i < 8; i++) {
                adv.write((int) (half >> (8 * i)) & 0xff);
            }
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        adv.write(nameBytes.length + 1);
        adv.write(0x09);
        adv.write(nameBytes, 0, nameBytes.length);
        return adv.toByteArray();
    }

    private void onConnectionRequest(BluetoothGatt phoneGatt) {
        if (!inRange) {
            return;
        }
        gatt = phoneGatt;
        sessionKey = null;
        sessionUser = null;
        readySent = false;
        pendingEnroll = null;
        for (UUID uuid : new UUID[]{PLAIN_INDICATE, ENCRYPTED_INDICATE}) {
            service.getCharacteristic(uuid).getDescriptor(CCCD).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        ShadowBluetoothGatt shadow = shadowOf(phoneGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(service.getCharacteristic(PLAIN_INDICATE));
        shadow.allowCharacteristicNotification(service.getCharacteristic(ENCRYPTED_INDICATE));
        air.post(() -> {
            if (inRange && gatt == phoneGatt) {
                shadow.notifyConnection(mac);
            }
        });
    }

    /** A characteristic the phone writes into; the lock hears each frame. */
    private final class Inbox extends BluetoothGattCharacteristic {
        Inbox(UUID uuid) {
            super(uuid, PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            boolean set = super.setValue(value);
            if (value != null) {
                final byte[] frame = value.clone();
                // The frame reaches the lock only if the phone's write of this value went out.
                air.post(() -> {
                    if (gatt != null && shadowOf(gatt).getLatestWrittenBytes() == value) {
                        receive(getUuid(), frame);
                    }
                });
            }
            return set;
        }
    }

    private BluetoothGattCharacteristic outbox(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ
                | BluetoothGattDescriptor.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                boolean set = super.setValue(value);
                air.post(BluetoothLock.this::onIndicationsChanged);
                return set;
            }
        });
        return c;
    }

    private boolean indicating(UUID uuid) {
        return Arrays.equals(service.getCharacteristic(uuid).getDescriptor(CCCD).getValue(),
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    private void onIndicationsChanged() {
        // Once the phone listens on both channels the lock says it is ready (0x01, EOK).
        if (!readySent && isConnected() && indicating(PLAIN_INDICATE) && indicating(ENCRYPTED_INDICATE)) {
            readySent = true;
            send(PLAIN_INDICATE, new byte[]{0x01, EOK});
        }
    }

    private void send(UUID uuid, byte[] frame) {
        if (!isConnected() || !indicating(uuid)) {
            return;
        }
        BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
        c.setValue(frame);
        BluetoothGattCallback phone = shadowOf(gatt).getGattCallback();
        phone.onCharacteristicChanged(gatt, c, frame.clone());
    }

    // endregion

    // region protocol

    private void receive(UUID uuid, byte[] frame) {
        if (!isConnected() || frame.length == 0) {
            return;
        }
        if (uuid.equals(PLAIN_WRITE)) {
            if (frame.length != 17 || (frame[0] != 0x11 && frame[0] != 0x12)) {
                send(PLAIN_INDICATE, new byte[]{frame[0], EILLEGAL});
                return;
            }
            byte[] body = aes(Cipher.DECRYPT_MODE, deviceKey, Arrays.copyOfRange(frame, 1, 17));
            if (frame[0] == 0x11) {
                adminPair(body);
            } else {
                sharePair(body);
            }
            return;
        }
        if (frame.length != 16) {
            return;
        }
        // A request for authority comes under the device key, everything else under the session key;
        // without a session the lock ignores all but the request.
        byte[] auth = aes(Cipher.DECRYPT_MODE, deviceKey, frame);
        if (auth[0] == 0x13 && (sessionKey == null || provenUser(auth) != null)) {
            requestAuth(auth);
        } else if (sessionKey != null) {
            command(aes(Cipher.DECRYPT_MODE, sessionKey, frame));
        }
    }

    private void adminPair(byte[] body) {
        byte[] random8 = Arrays.copyOfRange(body, 8, 16);
        boolean proven = Arrays.equals(Arrays.copyOfRange(md5(deviceKey, random8), 8, 16), Arrays.copyOfRange(body, 0, 8));
        boolean bound = false;
        for (User user : users) {
            bound |= user.admin && user.key != null;
        }
        if (!proven || bound) {
            send(PLAIN_INDICATE, new byte[]{0x11, EILLEGAL});
            return;
        }
        send(PLAIN_INDICATE, new byte[]{0x11, EWAITING});
        User admin = newUser(APP, true);
        send(PLAIN_INDICATE, pairReply(0x11, admin));
    }

    private void sharePair(byte[] body) {
        byte[] timeAndRandom = Arrays.copyOfRange(body, 8, 16);
        byte[] proof = Arrays.copyOfRange(body, 0, 8);
        User sharer = null;
        for (User user : users) {
            if (user.key != null && Arrays.equals(Arrays.copyOfRange(md5(user.key, timeAndRandom), 8, 16), proof)) {
                sharer = user;
            }
        }
        if (sharer == null || !sharer.admin || !usedShareCodes.add(Arrays.toString(body))) {
            send(PLAIN_INDICATE, new byte[]{0x12, EILLEGAL});
            return;
        }
        int bluetoothUsers = 0;
        for (User user : users) {
            bluetoothUsers += user.keyType == BLUETOOTH ? 1 : 0;
        }
        if (bluetoothUsers >= MAX_BLUETOOTH_USERS) {
            send(PLAIN_INDICATE, new byte[]{0x12, EBLEFULL});
            return;
        }
        User guest = newUser(BLUETOOTH, false);
        send(PLAIN_INDICATE, pairReply(0x12, guest));
    }

    private byte[] pairReply(int opcode, User user) {
        byte[] reply = new byte[20];
        reply[0] = (byte) opcode;
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, deviceKey, user.key), 0, reply, 2, 16);
        reply[18] = (byte) user.id;
        reply[19] = (byte) (user.id >> 8);
        return reply;
    }

    /** The user whose key made the proof in a request for authority, or null. */
    private User provenUser(byte[] cmd) {
        byte[] random7 = Arrays.copyOfRange(cmd, 9, 16);
        byte[] proof = Arrays.copyOfRange(cmd, 1, 9);
        for (User user : users) {
            if (user.key != null && Arrays.equals(Arrays.copyOfRange(md5(user.key, random7), 8, 16), proof)) {
                return user;
            }
        }
        return null;
    }

    private void requestAuth(byte[] cmd) {
        User user = provenUser(cmd);
        if (user == null) {
            send(ENCRYPTED_INDICATE, aes(Cipher.ENCRYPT_MODE, deviceKey, frame(0x13, EFAIL)));
            return;
        }
        // The lock proves the same key back; both sides then take md5(key + proof) as session key.
        byte[] random6 = new byte[6];
        random.nextBytes(random6);
        byte[] cKey = Arrays.copyOfRange(md5(user.key, random6), 8, 16);
        send(ENCRYPTED_INDICATE, aes(Cipher.ENCRYPT_MODE, deviceKey, frame(0x13, EOK, cKey, random6)));
        sessionKey = md5(user.key, cKey);
        sessionUser = user;
    }

    /** Handles one command of the session; a frame that holds none is ignored. */
    private void command(byte[] cmd) {
        int opcode = cmd[0];
        boolean admin = sessionUser != null && sessionUser.admin && users.contains(sessionUser);
        switch (opcode) {
            case 0x1e:
                pendingEnroll = null;
                reply(frame(0x1e, EOK));
                return;
            case 0x21:
                reply(frame(0x21, EOK, capability));
                return;
            case 0x22:
                clockOffset = le32(cmd, 1) - System.currentTimeMillis() / 1000;
                reply(frame(0x22, EOK, (byte) battery));
                return;
            case 0x23:
                if (!admin) {
                    reply(frame(0x23, EFAIL));
                } else {
                    reply(frame(0x23, EOK));
                    users.clear();
                    unsynced.clear();
                    history.clear();
                    historySynced = 0;
                    sessionKey = null;
                }
                return;
            case 0x24:
                record(BLUETOOTH, sessionUser.id);
                unlockCount++;
                reply(frame(0x24, EOK));
                return;
            case 0x25:
                reply(frame(0x25, EOK, Arrays.copyOf("HW1.0".getBytes(StandardCharsets.US_ASCII), 7),
                        Arrays.copyOf("SW2.3".getBytes(StandardCharsets.US_ASCII), 7)));
                return;
            case 0x26:
                reply(frame(0x26, EOK, options));
                return;
            case 0x27:
                if (admin) {
                    options = Arrays.copyOfRange(cmd, 1, 5);
                }
                reply(admin ? frame(0x27, EOK, options) : frame(0x27, EFAIL));
                return;
            case 0x28:
                tempPasswordAppRandom = Arrays.copyOfRange(cmd, 1, 16);
                tempPasswordSeed = new byte[14];
                random.nextBytes(tempPasswordSeed);
                reply(frame(0x28, EOK, tempPasswordSeed));
                return;
            case 0x31:
                enroll(cmd, admin);
                return;
            case 0x32:
                modify(cmd, admin);
                return;
            case 0x33:
                clear(cmd, admin);
                return;
            case 0x34:
                reply(frame(0x34, EOK, le16(users.size()), le16(unsynced.size())));
                return;
            case 0x35:
                syncUsers(0x35, new ArrayList<>(unsynced));
                return;
            case 0x36:
                List<int[]> all = new ArrayList<>();
                for (User user : users) {
                    all.add(new int[]{1, user.id, user.keyType, user.admin ? 1 : 0});
                }
                syncUsers(0x36, all);
                return;
            case 0x41:
                syncHistory();
                return;
            default:
                return;
        }
    }

    private void enroll(byte[] cmd, boolean admin) {
        byte attr = cmd[1];
        int keyType = (attr >> 4) & 0x0f;
        if (!admin) {
            reply(frame(0x31, EFAIL, attr));
            return;
        }
        if (keyType == PASSWORD) {
            String password = ascii(cmd, 2, 14);
            if (passwordTaken(password, -1)) {
                reply(frame(0x31, EPWDEXIST, attr));
                return;
            }
            User user = newUser(PASSWORD, (attr & 0x01) == 1);
            user.password = password;
            reply(frame(0x31, EOK, attr, le16(user.id)));
            return;
        }
        // A fingerprint is laid on three times, a card held once, before the key is stored.
        pendingEnroll = new int[]{attr, keyType == FINGERPRINT ? 3 : 1, 0};
        reply(frame(0x31, EWAITING, attr));
    }

    private void enrollStep() {
        if (pendingEnroll == null || !isConnected()) {
            return;
        }
        byte attr = (byte) pendingEnroll[0];
        if (++pendingEnroll[2] < pendingEnroll[1]) {
            reply(frame(0x31, ECONTINUE, attr));
            return;
        }
        pendingEnroll = null;
        User user = newUser((attr >> 4) & 0x0f, (attr & 0x01) == 1);
        reply(frame(0x31, EOK, attr, le16(user.id)));
    }

    private void modify(byte[] cmd, boolean admin) {
        byte attr = cmd[1];
        User user = getUser(le16(cmd, 2));
        if (!admin || user == null) {
            reply(frame(0x32, admin ? ENOTEXIST : EFAIL, attr));
            return;
        }
        if (user.keyType == PASSWORD) {
            String password = ascii(cmd, 4, 12);
            if (!password.isEmpty()) {
                if (passwordTaken(password, user.id)) {
                    reply(frame(0x32, EPWDEXIST, attr));
                    return;
                }
                user.password = password;
            }
        }
        user.admin = (attr & 0x01) == 1;
        reply(frame(0x32, EOK, attr, le16(user.id)));
    }

    private void clear(byte[] cmd, boolean admin) {
        int id = le16(cmd, 1);
        User user = getUser(id);
        int admins = 0;
        for (User u : users) {
            admins += u.admin ? 1 : 0;
        }
        if (!admin) {
            reply(frame(0x33, EFAIL));
        } else if (user == null) {
            reply(frame(0x33, ENOTEXIST, le16(id)));
        } else if (user.admin && admins == 1) {
            reply(frame(0x33, EDELONLYADMIN, le16(id)));
        } else {
            users.remove(user);
            record(historyCode(0x1e, user.keyType), user.id);
            reply(frame(0x33, EOK, le16(id)));
        }
    }

    /** Streams user records, four a frame (attr: type << 4 | operation << 1 | admin), then an empty frame. */
    private void syncUsers(int opcode, List<int[]> records) {
        for (int i = 0; i < records.size(); i += 4) {
            List<int[]> part = records.subList(i, Math.min(records.size(), i + 4));
            byte[] payload = new byte[1 + 3 * part.size()];
            payload[0] = (byte) part.size();
            for (int j = 0; j < part.size(); j++) {
                int[] r = part.get(j);
                payload[1 + 3 * j] = (byte) ((r[2] << 4) | (r[0] << 1) | r[3]);
                payload[2 + 3 * j] = (byte) r[1];
                payload[3 + 3 * j] = (byte) (r[1] >> 8);
            }
            reply(frame(opcode, EOK, payload));
        }
        reply(frame(opcode, EOK, (byte) 0));
        unsynced.clear();
    }

    /** Streams the history not yet synced, two 7-byte records a frame, then an empty frame. */
    private void syncHistory() {
        for (int i = historySynced; i < history.size(); i += 2) {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            for (Event event : history.subList(i, Math.min(history.size(), i + 2))) {
                payload.write(event.type);
                payload.write(le16(event.userId), 0, 2);
                for (int b = 0; b < 4; b++) {
                    payload.write((int) (event.time >> (8 * b)) & 0xff);
                }
            }
            reply(frame(0x41, EOK, payload.toByteArray()));
        }
        reply(frame(0x41, EOK));
        historySynced = history.size();
    }

    private void reply(byte[] plain) {
        send(ENCRYPTED_INDICATE, aes(Cipher.ENCRYPT_MODE, sessionKey != null ? sessionKey : deviceKey, plain));
    }

    // endregion

    // region state helpers

    private User newUser(int keyType, boolean admin) {
        int id = 1;
        while (getUser(id) != null) {
            id++;
        }
        User user = new User(id, keyType, admin);
        if (keyType == APP || keyType == BLUETOOTH) {
            user.key = new byte[16];
            random.nextBytes(user.key);
        }
        users.add(user);
        record(historyCode(0x14, keyType), id);
        return user;
    }

    private boolean passwordTaken(String password, int exceptId) {
        for (User user : users) {
            if (user.id != exceptId && password.equals(user.password)) {
                return true;
            }
        }
        return false;
    }

    /** Add (0x14) and delete (0x1e) codes run by key type, face right after Bluetooth; an app key has none. */
    private static int historyCode(int base, int keyType) {
        return keyType <= BLUETOOTH ? base + keyType : keyType == 8 ? base + 7 : 0;
    }

    private void record(int type, int userId) {
        if (type != 0) {
            history.add(new Event(type, userId, getTime()));
        }
    }

    // endregion

    // region bytes

    /** A 16-byte plain reply: opcode, status, then the parts (byte, byte[]) in order, zero-filled. */
    private static byte[] frame(int opcode, byte status, Object... parts) {
        byte[] f = new byte[16];
        f[0] = (byte) opcode;
        f[1] = status;
        int at = 2;
        for (Object part : parts) {
            if (part instanceof Byte) {
                f[at++] = (Byte) part;
            } else {
                byte[] bytes = (byte[]) part;
                System.arraycopy(bytes, 0, f, at, bytes.length);
                at += bytes.length;
            }
        }
        return f;
    }

    private static byte[] le16(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    private static int le16(byte[] b, int at) {
        return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8);
    }

    private static long le32(byte[] b, int at) {
        return (b[at] & 0xffL) | ((b[at + 1] & 0xffL) << 8) | ((b[at + 2] & 0xffL) << 16) | ((b[at + 3] & 0xffL) << 24);
    }

    private static String ascii(byte[] b, int at, int max) {
        StringBuilder sb = new StringBuilder();
        for (int i = at; i < at + max && b[i] != 0; i++) {
            sb.append((char) b[i]);
        }
        return sb.toString();
    }

    private static byte[] md5(byte[] a, byte[] b) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(a);
            md5.update(b);
            return md5.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion
}
