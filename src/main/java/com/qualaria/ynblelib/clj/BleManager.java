package com.qualaria.ynblelib.clj;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.qualaria.ynblelib.clj.callback.BleGattCallback;
import com.qualaria.ynblelib.clj.callback.BleIndicateCallback;
import com.qualaria.ynblelib.clj.callback.BleScanAndConnectCallback;
import com.qualaria.ynblelib.clj.callback.BleScanCallback;
import com.qualaria.ynblelib.clj.callback.BleScanPresenterImp;
import com.qualaria.ynblelib.clj.callback.BleWriteCallback;
import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.data.BleScanState;
import com.qualaria.ynblelib.clj.exception.BleException;
import com.qualaria.ynblelib.clj.exception.OtherException;
import com.qualaria.ynblelib.clj.exception.TimeoutException;
import com.qualaria.ynblelib.clj.scan.BleScanRuleConfig;
import com.qualaria.ynblelib.clj.utils.BleLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Bluetooth LE layer: scans by rule, connects (by device or MAC) and discovers services,
 * enables and stops indications, writes characteristics. Every callback is delivered on the main
 * thread; GATT operations of one device run one at a time, each with a time-out.
 */
public class BleManager {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long CONNECT_TIMEOUT = 10000;
    private static final long OPERATE_TIMEOUT = 5000;

    private Application context;
    private BluetoothAdapter bluetoothAdapter;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    private int maxConnectCount = 7;
    private final LinkedHashMap<String, Link> links = new LinkedHashMap<>();
    private Scan scan;

    public static BleManager getInstance() {
        return BleManagerHolder.sBleManager;
    }

    public void init(Application app) {
        context = app;
        mainHandler = new Handler(Looper.getMainLooper());
        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    public BleManager enableLog(boolean enable) {
        BleLog.isPrint = enable;
        return this;
    }

    public BleManager setMaxConnectCount(int count) {
        maxConnectCount = Math.max(1, count);
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    public boolean isSupportBle() {
        return context != null && bluetoothAdapter != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public BleScanState getScanSate() {
        return scan != null ? BleScanState.STATE_SCANNING : BleScanState.STATE_IDLE;
    }

    // region scan

    public void scan(BleScanCallback callback) {
        startScan(new Scan(callback, null));
    }

    public void scanAndConnect(BleScanAndConnectCallback callback) {
        startScan(new Scan(null, callback));
    }

    public void cancelScan() {
        if (scan != null) {
            finishScan(scan, null);
        }
    }

    private void startScan(final Scan s) {
        BluetoothLeScanner scanner = isBlueEnable() ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner == null || scan != null) {
            mainHandler.post(() -> s.presenter().onScanStarted(false));
            return;
        }
        scan = s;
        mainHandler.post(() -> s.presenter().onScanStarted(true));
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(scanFilters(), settings, s);
        if (scanRuleConfig.getScanTimeOut() > 0) {
            mainHandler.postDelayed(s.timeout, scanRuleConfig.getScanTimeOut());
        }
    }

    private List<ScanFilter> scanFilters() {
        String mac = scanRuleConfig.getDeviceMac();
        UUID[] uuids = scanRuleConfig.getServiceUuids();
        if (mac == null && (uuids == null || uuids.length == 0)) {
            return null;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (int i = 0; i < (uuids == null || uuids.length == 0 ? 1 : uuids.length); i++) {
            ScanFilter.Builder builder = new ScanFilter.Builder();
            if (mac != null) {
                builder.setDeviceAddress(mac.toUpperCase());
            }
            if (uuids != null && uuids.length > 0) {
                builder.setServiceUuid(new ParcelUuid(uuids[i]));
            }
            filters.add(builder.build());
        }
        return filters;
    }

    private void onScanResult(Scan s, ScanResult result) {
        String mac = result.getDevice().getAddress();
        if (scan != s || s.found.containsKey(mac)) {
            return;
        }
        byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
        BleDevice bleDevice = new BleDevice(result.getDevice(), result.getRssi(), record, result.getTimestampNanos());
        s.found.put(mac, bleDevice);
        BleLog.i("scan found " + mac);
        if (s.scanCallback != null) {
            s.scanCallback.onLeScan(bleDevice);
            s.scanCallback.onScanning(bleDevice);
        } else {
            s.connectCallback.onLeScan(bleDevice);
            s.connectCallback.onScanning(bleDevice);
            finishScan(s, bleDevice);
        }
    }

    private void finishScan(Scan s, BleDevice target) {
        if (scan != s) {
            return;
        }
        scan = null;
        mainHandler.removeCallbacks(s.timeout);
        BluetoothLeScanner scanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            scanner.stopScan(s);
        }
        if (s.scanCallback != null) {
            s.scanCallback.onScanFinished(new ArrayList<>(s.found.values()));
        } else {
            s.connectCallback.onScanFinished(target);
            if (target != null) {
                connect(target, s.connectCallback);
            }
        }
    }

    private final class Scan extends ScanCallback {
        final BleScanCallback scanCallback;
        final BleScanAndConnectCallback connectCallback;
        final Map<String, BleDevice> found = new LinkedHashMap<>();
        final Runnable timeout = () -> finishScan(this, null);

        Scan(BleScanCallback scanCallback, BleScanAndConnectCallback connectCallback) {
            this.scanCallback = scanCallback;
            this.connectCallback = connectCallback;
        }

        BleScanPresenterImp presenter() {
            return scanCallback != null ? scanCallback : connectCallback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            mainHandler.post(() -> BleManager.this.onScanResult(this, result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            BleLog.e("scan failed: " + errorCode);
            mainHandler.post(() -> finishScan(this, null));
        }
    }

    // endregion

    // region connection

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BluetoothDevice device = bluetoothAdapter != null && BluetoothAdapter.checkBluetoothAddress(mac)
                ? bluetoothAdapter.getRemoteDevice(mac) : null;
        return connect(new BleDevice(device, 0, null, 0), callback);
    }

    public BluetoothGatt connect(final BleDevice bleDevice, final BleGattCallback callback) {
        if (!isBlueEnable()) {
            mainHandler.post(() -> callback.onConnectFail(bleDevice, new OtherException("BlueTooth not enable!")));
            return null;
        }
        if (bleDevice == null || bleDevice.getDevice() == null) {
            mainHandler.post(() -> callback.onConnectFail(bleDevice, new OtherException("Not Found Device Exception Occurred!")));
            return null;
        }
        Link old = links.get(bleDevice.getMac());
        if (old != null) {
            old.close();
        }
        while (links.size() >= maxConnectCount) {
            // The eldest link makes room for the new one.
            links.values().iterator().next().drop();
        }
        Link link = new Link(bleDevice, callback);
        links.put(bleDevice.getMac(), link);
        mainHandler.post(callback::onStartConnect);
        link.gatt = bleDevice.getDevice().connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE);
        if (link.gatt == null) {
            link.close();
            mainHandler.post(() -> callback.onConnectFail(bleDevice, new OtherException("GATT connect exception occurred!")));
            return null;
        }
        mainHandler.postDelayed(link.connectTimeout, CONNECT_TIMEOUT);
        return link.gatt;
    }

    public boolean isConnected(BleDevice bleDevice) {
        return bleDevice != null && isConnected(bleDevice.getMac());
    }

    public boolean isConnected(String mac) {
        Link link = mac != null ? links.get(mac) : null;
        return link != null && link.connected;
    }

    public void disconnectAllDevice() {
        for (Link link : new ArrayList<>(links.values())) {
            if (link.connected) {
                link.activeDisconnect = true;
                link.gatt.disconnect();
            } else {
                link.close();
            }
        }
    }

    public void destroy() {
        cancelScan();
        for (Link link : new ArrayList<>(links.values())) {
            if (link.connected) {
                link.gatt.disconnect();
            }
            link.close();
        }
        links.clear();
    }

    // endregion

    // region operations

    public void indicate(BleDevice bleDevice, final String uuidService, final String uuidIndicate, final BleIndicateCallback callback) {
        final Link link = link(bleDevice);
        if (link == null) {
            mainHandler.post(() -> callback.onIndicateFailure(new OtherException("This device not connect!")));
            return;
        }
        link.enqueue(new Op(UUID.fromString(uuidIndicate)) {
            @Override
            boolean start() {
                BluetoothGattCharacteristic c = link.characteristic(uuidService, uuid);
                if (c == null || (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
                    fail(new OtherException("this characteristic not support indicate!"));
                    return false;
                }
                link.indicateCallbacks.put(uuid, callback);
                if (!link.gatt.setCharacteristicNotification(c, true)) {
                    fail(new OtherException("gatt setCharacteristicNotification fail"));
                    return false;
                }
                BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor == null) {
                    fail(new OtherException("descriptor equals null"));
                    return false;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                if (!link.gatt.writeDescriptor(descriptor)) {
                    fail(new OtherException("gatt writeDescriptor fail"));
                    return false;
                }
                return true;
            }

            @Override
            void done(int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onIndicateSuccess();
                } else {
                    fail(new OtherException("gatt writeDescriptor fail, status " + status));
                }
            }

            @Override
            void fail(BleException exception) {
                link.indicateCallbacks.remove(uuid);
                callback.onIndicateFailure(exception);
            }
        });
    }

    public boolean stopIndicate(BleDevice bleDevice, final String uuidService, final String uuidIndicate) {
        final Link link = link(bleDevice);
        if (link == null) {
            return false;
        }
        link.indicateCallbacks.remove(UUID.fromString(uuidIndicate));
        link.enqueue(new Op(UUID.fromString(uuidIndicate)) {
            @Override
            boolean start() {
                BluetoothGattCharacteristic c = link.characteristic(uuidService, uuid);
                BluetoothGattDescriptor descriptor = c != null ? c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) : null;
                if (descriptor == null || !link.gatt.setCharacteristicNotification(c, false)) {
                    return false;
                }
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return link.gatt.writeDescriptor(descriptor);
            }
        });
        return true;
    }

    public void write(BleDevice bleDevice, final String uuidService, final String uuidWrite, final byte[] data, final BleWriteCallback callback) {
        final Link link = link(bleDevice);
        if (data == null || link == null) {
            mainHandler.post(() -> callback.onWriteFailure(new OtherException(data == null
                    ? "the data to be written is empty" : "This device not connect!")));
            return;
        }
        link.enqueue(new Op(UUID.fromString(uuidWrite)) {
            @Override
            boolean start() {
                BluetoothGattCharacteristic c = link.characteristic(uuidService, uuid);
                if (c == null || (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
                    fail(new OtherException("this characteristic not support write!"));
                    return false;
                }
                c.setValue(data);
                if (!link.gatt.writeCharacteristic(c)) {
                    fail(new OtherException("gatt writeCharacteristic fail"));
                    return false;
                }
                return true;
            }

            @Override
            void done(int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onWriteSuccess(1, 1, data);
                } else {
                    fail(new OtherException("gatt writeCharacteristic fail, status " + status));
                }
            }

            @Override
            void fail(BleException exception) {
                callback.onWriteFailure(exception);
            }
        });
    }

    private Link link(BleDevice bleDevice) {
        Link link = bleDevice != null ? links.get(bleDevice.getMac()) : null;
        return link != null && link.connected ? link : null;
    }

    /** One GATT operation; run() is its time-out. */
    private abstract class Op implements Runnable {
        final UUID uuid;
        Link link;

        Op(UUID uuid) {
            this.uuid = uuid;
        }

        abstract boolean start();

        void done(int status) {
        }

        void fail(BleException exception) {
        }

        @Override
        public void run() {
            link.current = null;
            fail(new TimeoutException());
            link.next();
        }
    }

    // endregion

    /** One device's GATT client: its connection state, indicate callbacks and operation queue. */
    private final class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleIndicateCallback> indicateCallbacks = new HashMap<>();
        final ArrayDeque<Op> ops = new ArrayDeque<>();
        final Runnable connectTimeout = () -> fail(new TimeoutException());
        BluetoothGatt gatt;
        Op current;
        boolean connected;
        boolean activeDisconnect;
        boolean closed;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        BluetoothGattCharacteristic characteristic(String uuidService, UUID uuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(uuidService));
            return service != null ? service.getCharacteristic(uuid) : null;
        }

        void enqueue(final Op op) {
            op.link = this;
            mainHandler.post(() -> {
                if (!closed) {
                    ops.add(op);
                    next();
                }
            });
        }

        void next() {
            while (current == null && !ops.isEmpty() && !closed) {
                Op op = ops.poll();
                if (op.start()) {
                    current = op;
                    mainHandler.postDelayed(op, OPERATE_TIMEOUT);
                }
            }
        }

        void finish(UUID uuid, int status) {
            Op op = current;
            if (closed || op == null || !op.uuid.equals(uuid)) {
                return;
            }
            mainHandler.removeCallbacks(op);
            current = null;
            op.done(status);
            next();
        }

        void fail(BleException exception) {
            if (!closed) {
                close();
                callback.onConnectFail(device, exception);
            }
        }

        /** Drops the link at once, telling its owner it was disconnected on request. */
        void drop() {
            boolean wasConnected = connected;
            if (wasConnected) {
                gatt.disconnect();
            }
            close();
            if (wasConnected) {
                callback.onDisConnected(true, device, gatt, BluetoothGatt.GATT_SUCCESS);
            }
        }

        void close() {
            closed = true;
            connected = false;
            mainHandler.removeCallbacks(connectTimeout);
            if (current != null) {
                mainHandler.removeCallbacks(current);
            }
            ops.clear();
            indicateCallbacks.clear();
            if (links.get(device.getMac()) == this) {
                links.remove(device.getMac());
            }
            if (gatt != null) {
                gatt.close();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
            mainHandler.post(() -> {
                if (closed) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices()) {
                        gatt.disconnect();
                        fail(new OtherException("GATT discover services exception occurred!"));
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connected) {
                        close();
                        callback.onDisConnected(activeDisconnect, device, gatt, status);
                    } else {
                        fail(new OtherException("Gatt Exception Occurred! status: " + status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            mainHandler.post(() -> {
                if (closed || connected) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    gatt.disconnect();
                    fail(new OtherException("GATT discover services exception occurred! status: " + status));
                    return;
                }
                mainHandler.removeCallbacks(connectTimeout);
                connected = true;
                callback.onServicesDiscovered(gatt, status);
                callback.onConnectSuccess(device, gatt, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            final UUID uuid = descriptor.getCharacteristic().getUuid();
            mainHandler.post(() -> finish(uuid, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            final UUID uuid = characteristic.getUuid();
            mainHandler.post(() -> finish(uuid, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            final UUID uuid = characteristic.getUuid();
            final byte[] data = value.clone();
            mainHandler.post(() -> {
                BleIndicateCallback indicateCallback = closed ? null : indicateCallbacks.get(uuid);
                if (indicateCallback != null) {
                    indicateCallback.onCharacteristicChanged(data);
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Before API 33 the value arrives in the characteristic.
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }
    }

    private static class BleManagerHolder {
        private static final BleManager sBleManager = new BleManager();
    }
}
