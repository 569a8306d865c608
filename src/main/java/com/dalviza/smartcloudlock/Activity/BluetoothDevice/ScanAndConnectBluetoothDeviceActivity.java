/*
 * Adds a lock in order: check Bluetooth, scan, let the user pick a device, connect, pair as
 * administrator, then register, bind and save the key in the cloud. Scan, connection and pairing
 * callbacks from the shared YnBleManager move the screen through these stages, guarded by
 * isScanning and isPairing. Once pairing has produced a user key, the restart button repeats only
 * the cloud chain; until then it rescans. Leaving the screen cancels the scan, disconnects and
 * destroys the manager.
 */
package com.dalviza.smartcloudlock.Activity.BluetoothDevice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.openaccount.model.User;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.OpenAccountManager;
import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.exception.BleException;
import com.qualaria.ynblelib.qualaria.YnBleManager;
import com.qualaria.ynblelib.qualaria.callback.YnBleConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.YnBleScanCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleAdminPairCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleIndicateCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加蓝牙锁: scans for locks, connects to the chosen one, pairs as administrator, then registers
 * and binds the lock in the cloud, stores the user key under the user's id (read back by
 * BluetoothDeviceMainActivity.getUserKey) and sends "JoinSuccess".
 */
public class ScanAndConnectBluetoothDeviceActivity extends Activity implements View.OnClickListener {
    /**
     * Request code that matches the enable-Bluetooth result in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 5607841;
    /**
     * Passed to YnBleManager.scan as its timeout.
     */
    private static final long SCAN_TIME_OUT = 10000;

    /**
     * Name shown in the title and on every list row; null falls back to the layout title and a
     * default row label.
     */
    private String deviceName;
    /**
     * Device model sent when registering the lock in the cloud.
     */
    private String deviceModel;

    private TextView tv_status;
    private Button btn_restart;
    private ListView lv_devices;
    /**
     * Backs the list adapter; addDevice keeps one entry per MAC.
     */
    private final List<BleDevice> bleDevices = new ArrayList<>();
    private DeviceAdapter deviceAdapter;

    /**
     * The device the user tapped; its MAC is sent in both the register and the save requests.
     */
    private BleDevice bleDevice;
    private boolean isScanning;
    /**
     * True from a tap in connect until admin pairing succeeds or pairFail runs; it gates the pair
     * command, disconnect handling and scan results.
     */
    private boolean isPairing;
    // 配对成功后得到的用户密钥(hex)及用户索引,云端步骤失败时重试用
    private String userKey;
    private int pairIndex;
    /**
     * Set from the register response and used by the bind, backup and save steps.
     */
    private String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetoothdevice_scan_connect);

        deviceName = getIntent().getStringExtra("deviceName");
        deviceModel = getIntent().getStringExtra("deviceModel");
        initComponent();

        // The manager must be initialised before the callbacks are set and before any scan;
        // onDestroy destroys it again.
        YnBleManager.getInstance().init(getApplication(), "QUALARIA", "");
        YnBleManager.getInstance().enableLog(true);
        setYnBleCommandCallback();
        // If Bluetooth is off, checkBle asks the system to turn it on and the scan starts later in
        // onActivityResult.
        if (checkBle()) {
            startScan();
        }
    }

    private void initComponent() {
        LinearLayout returnLayout = findViewById(R.id.scanAndConnectBluetoothDeviceActivity_returnLayout);
        TextView tv_title = findViewById(R.id.scanAndConnectBluetoothDeviceActivity_title);
        tv_status = findViewById(R.id.scanAndConnectBluetoothDeviceActivity_statusText);
        btn_restart = findViewById(R.id.scanAndConnectBluetoothDeviceActivity_restart);
        lv_devices = findViewById(R.id.scanAndConnectBluetoothDeviceActivity_deviceList);

        if (deviceName != null) {
            tv_title.setText(deviceName);
        }
        deviceAdapter = new DeviceAdapter();
        lv_devices.setAdapter(deviceAdapter);
        lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(bleDevices.get(position));
            }
        });
        returnLayout.setOnClickListener(this);
        btn_restart.setOnClickListener(this);
        // Stays hidden until a scan finishes or a step fails.
        btn_restart.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scanAndConnectBluetoothDeviceActivity_returnLayout:
                finish();
                break;
            case R.id.scanAndConnectBluetoothDeviceActivity_restart:
                if (userKey != null) {
                    // 锁已配对,只重做云端注册和绑定
                    registerDevice();
                } else if (checkBle()) {
                    startScan();
                }
                break;
        }
    }

    /**
     * False when BLE is unsupported (shown as a failure) or Bluetooth is off (a request to enable
     * it is launched).
     */
    private boolean checkBle() {
        boolean enable = YnBleManager.getInstance().isSupportBle();
        if (!enable) {
            showFail(getString(R.string.bluetoothdevice_scan_nonsupport_ble));
        } else {
            enable = YnBleManager.getInstance().isBlueEnable();
            if (!enable) {
                showStatus(getString(R.string.bluetoothdevice_scan_open_bluetooth));
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
            }
        }
        return enable;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == RESULT_OK) {
                startScan();
            } else {
                showFail(getString(R.string.bluetoothdevice_scan_open_bluetooth));
            }
        }
    }

    // region 扫描
    private void startScan() {
        // Clears results from any earlier scan so the list shows only devices from this scan.
        bleDevices.clear();
        deviceAdapter.notifyDataSetChanged();
        btn_restart.setVisibility(View.GONE);
        showStatus(getString(R.string.bluetoothdevice_scan_scanning));
        isScanning = true;
        YnBleManager.getInstance().scan(SCAN_TIME_OUT, new YnBleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // Callbacks can arrive after the user has left, so finishing screens are not
                // updated.
                if (!success && !isFinishing()) {
                    isScanning = false;
                    showFail(getString(R.string.bluetoothdevice_scan_fail));
                }
            }

            @Override
            public void onScanning(BleDevice result) {
                if (!isFinishing()) {
                    addDevice(result);
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                isScanning = false;
                // A scan ended by connect's cancelScan must not overwrite the connecting status
                // with a scan result message.
                if (isFinishing() || isPairing) {
                    return;
                }
                // Results already reported through onScanning are dropped again by addDevice.
                if (scanResultList != null) {
                    for (BleDevice device : scanResultList) {
                        addDevice(device);
                    }
                }
                // No device at all ends as a failure with the restart button; otherwise the user
                // picks from the list.
                if (bleDevices.isEmpty()) {
                    showFail(getString(R.string.bluetoothdevice_scan_none));
                } else {
                    showStatus(getString(R.string.bluetoothdevice_scan_choose));
                    btn_restart.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Linear search by MAC, ignoring letter case, so two reports of the same lock with different
     * case give one row.
     */
    private void addDevice(BleDevice device) {
        for (BleDevice bleDevice : bleDevices) {
            if (bleDevice.getMac().equalsIgnoreCase(device.getMac())) {
                return;
            }
        }
        bleDevices.add(device);
        deviceAdapter.notifyDataSetChanged();
    }
    // endregion

    // region 连接并配对
    private void connect(final BleDevice device) {
        // Taps during pairing are ignored; the list is also disabled below.
        if (isPairing) {
            return;
        }
        // Scanning is stopped before connecting.
        if (isScanning) {
            isScanning = false;
            YnBleManager.getInstance().cancelScan();
        }
        isPairing = true;
        bleDevice = device;
        btn_restart.setVisibility(View.GONE);
        lv_devices.setEnabled(false);
        showStatus(getString(R.string.bluetoothdevice_scan_connecting));
        YnBleManager.getInstance().connect(device, new YnBleConnectCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                if (!isFinishing()) {
                    pairFail(getString(R.string.bluetoothdevice_scan_connect_fail));
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Only the status changes here; the pair command is sent from the indicate
                // callback.
                if (!isFinishing()) {
                    // 等待锁端应答(YnBleIndicateCallback)后再发送管理员配对命令
                    showStatus(getString(R.string.bluetoothdevice_scan_connected));
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // A disconnect matters only while pairing; after success isPairing is false, so
                // the disconnect done in onDestroy is ignored.
                if (!isFinishing() && isPairing) {
                    pairFail(getString(R.string.bluetoothdevice_scan_disconnect));
                }
            }
        });
    }

    private void setYnBleCommandCallback() {
        // Callbacks are registered once on the shared manager and apply to whichever device
        // connects.
        YnBleManager.getInstance().setIndicateCallback(new YnBleIndicateCallback() {
            @Override
            public void onCharacteristicChangedSuccess() {
                if (isPairing) {
                    // Sends the administrator pair command once the lock is ready, but only while
                    // a pairing is in progress.
                    YnBleManager.getInstance().bleCmdAdminPair();
                }
            }

            @Override
            public void onCharacteristicChangedFail() {
                pairFail(getString(R.string.bluetoothdevice_scan_connect_fail));
            }
        });

        YnBleManager.getInstance().setAdminPairCallback(new YnBleAdminPairCallback() {
            @Override
            public void onSuccess(String rand, int pairIndex) {
                // Cleared before registerDevice so that later disconnects do not call pairFail and
                // tear down a finished pairing.
                isPairing = false;
                // The returned rand becomes the user key; being non-null switches the restart
                // button to a cloud-only retry.
                userKey = rand;
                ScanAndConnectBluetoothDeviceActivity.this.pairIndex = pairIndex;
                registerDevice();
            }

            @Override
            public void onWaiting() {
                // Waiting and identify-failure only update the status text; pairing continues.
                showStatus(getString(R.string.bluetoothdevice_scan_pair_waiting));
            }

            @Override
            public void onIllegal() {
                pairFail(getString(R.string.bluetoothdevice_scan_pair_illegal));
            }

            @Override
            public void onIdentifyFail() {
                showStatus(getString(R.string.bluetoothdevice_scan_pair_identify_fail));
            }

            @Override
            public void onFail() {
                pairFail(getString(R.string.bluetoothdevice_scan_pair_fail));
            }

            @Override
            public void onTimeout() {
                pairFail(getString(R.string.bluetoothdevice_scan_pair_timeout));
            }
        });
    }

    /**
     * The isPairing guard means only the first of several failure callbacks, such as a connect
     * failure followed by a disconnect, shows a message and disconnects.
     */
    private void pairFail(String message) {
        if (!isPairing) {
            return;
        }
        isPairing = false;
        YnBleManager.getInstance().disconnectAllDevice();
        lv_devices.setEnabled(true);
        showFail(message);
    }
    // endregion

    // region 云端注册、绑定并保存用户密钥
    private void registerDevice() {
        // Also reached from the restart button, which reruns the whole chain from registration.
        btn_restart.setVisibility(View.GONE);
        showStatus(getString(R.string.bluetoothdevice_scan_registering));
        final User user = OpenAccountManager.getAccountUser();
        // Without a logged-in user the key cannot be stored under the user's id, so nothing is
        // sent.
        if (user == null) {
            showFail(getString(R.string.login_lose_efficacy));
            return;
        }
        ALinkRequestManager.requestRegisterDevice(deviceModel, bleDevice.getMac(), new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                // Assumes the register response is a JSONObject with a "uuid" string.
                uuid = ((JSONObject) object).getString("uuid");
                ALinkRequestManager.requestBindDevice(uuid, new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        // The user key is stored in the device's private data under the user's id
                        // as the key.
                        ALinkRequestManager.requestBackUpDevicePrivateData(uuid, user.id, userKey, new ALinkRequestManager.RequestCallBack() {
                            @Override
                            public void onSuccess(Object object) {
                                saveBluetoothDeviceConfig();
                            }

                            @Override
                            public void onFailed(TransitoryRequest request, AError error) {
                                showFail(getString(R.string.bluetoothdevice_scan_register_fail));
                            }
                        });
                    }

                    @Override
                    public void onFailed(TransitoryRequest request, AError error) {
                        showFail(getString(R.string.bluetoothdevice_scan_register_fail));
                    }
                });
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                showFail(getString(R.string.bluetoothdevice_scan_register_fail));
            }
        });
    }

    private void saveBluetoothDeviceConfig() {
        // The pair index is sent as its decimal string, for example 3 becomes "3".
        ALinkRequestManager.requestSaveBluetoothDeviceConfig(uuid, bleDevice.getMac(), userKey, String.valueOf(pairIndex), new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                Intent intent = new Intent();
                // Sent before finish so listeners can refresh their device list.
                intent.setAction("JoinSuccess");
                sendBroadcast(intent);
                Toast.makeText(ScanAndConnectBluetoothDeviceActivity.this, getString(R.string.bluetoothdevice_scan_join_success), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                showFail(getString(R.string.bluetoothdevice_scan_register_fail));
            }
        });
    }
    // endregion

    private void showStatus(final String status) {
        // runOnUiThread lets this be called from any thread, including BLE callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_status.setTextColor(getResources().getColor(R.color.normal_text));
                tv_status.setText(status);
            }
        });
    }

    private void showFail(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The offline colour marks a failure, and the restart button is shown for a retry.
                tv_status.setTextColor(getResources().getColor(R.color.offline));
                tv_status.setText(status);
                btn_restart.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops scanning, drops any connection and destroys the manager that onCreate initialised.
        if (isScanning) {
            YnBleManager.getInstance().cancelScan();
        }
        YnBleManager.getInstance().disconnectAllDevice();
        YnBleManager.getInstance().destroy();
    }

    /**
     * Every row shows the same name (deviceName or the default label), so rows are told apart only
     * by MAC.
     */
    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return bleDevices.size();
        }

        @Override
        public BleDevice getItem(int position) {
            return bleDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since rows have no other stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given, inflating only for new rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(ScanAndConnectBluetoothDeviceActivity.this).inflate(R.layout.item_bluetoothdevice_scan_device, parent, false);
            }
            TextView tv_name = convertView.findViewById(R.id.bluetoothDeviceScanDevice_name);
            TextView tv_mac = convertView.findViewById(R.id.bluetoothDeviceScanDevice_mac);
            tv_name.setText(deviceName != null ? deviceName : getString(R.string.bluetooth_smart_lock));
            tv_mac.setText(bleDevices.get(position).getMac());
            return convertView;
        }
    }
}
