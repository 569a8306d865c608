/*
 * Runs one lock's main screen from two sources at once. Cloud requests started in onCreate load
 * the key list, the device detail with its share list, the capability status and the first page of
 * the operation log. BLE callbacks are installed once the user's key (userKey) arrives from the
 * device's cloud private data. Both sources edit the same in-memory key list and push the whole
 * list back to the cloud, while the BroadcastReceiver applies edits sent in from the key screens.
 * Lock history read over BLE becomes log strings in three parallel buffers that are uploaded in
 * batches, after which the log list reloads. A five-second timer drops any connection that has not
 * authenticated, and each disconnect starts a new connect or scan while the activity is not
 * finishing.
 */
package com.sellerix.digitallock.Activity.BluetoothDevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.openaccount.model.User;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.qualaria.ynblelib.clj.BleManager;
import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.data.BleScanState;
import com.qualaria.ynblelib.clj.exception.BleException;
import com.qualaria.ynblelib.clj.utils.HexUtil;
import com.qualaria.ynblelib.qualaria.YnBleCapability;
import com.qualaria.ynblelib.qualaria.YnBleHistoryType;
import com.qualaria.ynblelib.qualaria.YnBleKeyOperation;
import com.qualaria.ynblelib.qualaria.YnBleKeyType;
import com.qualaria.ynblelib.qualaria.YnBleManager;
import com.qualaria.ynblelib.qualaria.YnBleOptions;
import com.qualaria.ynblelib.qualaria.YnBleUtils;
import com.qualaria.ynblelib.qualaria.callback.YnBleConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.YnBleScanAndConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleClearUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleEnrollUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleForceSyncUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleGenRandTblCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleGetCapabilityCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleGetOptionsCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleGetUserStatisticsCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleGetVersionCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleIndicateCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleModifyUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleRequestAuthCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSetOptionsCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncHistoryCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncTimeBatteryCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleUnBindCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleUnLockCallback;
import com.qualaria.ynblelib.qualaria.model.YnBleTempPswRand;
import com.sellerix.digitallock.Adapter.BluetoothDeviceLogListViewAdapter;
import com.dalviza.smartcloudlock.Model.BluetoothDeviceLog;
import com.sellerix.digitallock.Model.Factory.ModelFactory;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.dalviza.smartcloudlock.Model.YnBluetoothDevice;
import com.sellerix.digitallock.Model.QualariaKey;
import com.sellerix.digitallock.bluetooth.Constants;
import com.sellerix.digitallock.R;
import com.sellerix.digitallock.Utils.ALinkRequestManager;
import com.sellerix.digitallock.Utils.OpenAccountManager;
import com.dalviza.smartcloudlock.Utils.QualariaHash;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.dalviza.smartcloudlock.widget.PopupWindowFactory;
import com.dalviza.smartcloudlock.Activity.BluetoothDevice.BluetoothDeviceKeyActivity;
import com.dalviza.smartcloudlock.Activity.BluetoothDevice.BluetoothDeviceSettingActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for one BLE lock passed in as a Gateway extra. It keeps the cloud key list (qualariaKeys),
 * connects over YnBleManager, authenticates, and then runs a fixed BLE sequence: capability, then
 * time and battery, then user statistics, then user sync, then history upload, then options. Most
 * BLE and cloud results are passed on to the other lock screens as broadcasts.
 */
public class BluetoothDeviceMainActivity extends Activity implements View.OnClickListener {
    private ImageView lock_icon, lock_onlineStatePoint;
    private TextView lock_name, lock_onlineStateText, lock_powerText, emptyView;
    private ProgressBar lock_powerProgressBar;
    private LinearLayout unlockLayout, tempPasswordLayout,noLogTipsLayout;
    private ListView logListView;
    private RefreshLayout refreshLayout;

    private BluetoothDeviceLogListViewAdapter logListViewAdapter;
    /**
     * Backs logListView. pullToRefresh clears and refills this same list object, pullToLoad
     * appends to it, and both re-sort the whole list before notifying the adapter, so the adapter
     * never needs a new list reference.
     */
    private List<BluetoothDeviceLog> bluetoothDeviceLogs;
    /**
     * Read once from the "gateway" extra. It supplies the header icon and name, and its nickname
     * is updated in place after a successful rename so that updateLockInfo shows the new name.
     */
    private Gateway gateway;

    /**
     * The working copy of the lock's key records, shared by the receiver, the BLE sync callbacks
     * and history parsing; cloud uploads always send the whole list. It is replaced by the fetched
     * list when the cloud fetch succeeds and by an empty list when it fails.
     */
    private List<QualariaKey> qualariaKeys;
    /**
     * Built from the gateway in initYnBluetoothDevice and then used as the source of uuid, mac and
     * model for every cloud and BLE call. Its manager flag starts as true and is corrected when
     * the device detail arrives.
     */
    private YnBluetoothDevice ynBluetoothDevice;
    /**
     * Filled either from the cloud status in getDeviceStatus or from the lock in the GetCapability
     * callback, whichever answers first. While it is null, the temp-password button does nothing,
     * and after authentication the lock is asked for its capability before anything else.
     */
    private YnBleCapability ynBleCapability;
    /**
     * Maps a key index to the uid of the account that key was shared with, parsed from the
     * "uid,index+" entries of the SHAREDEVICELIST private data. Each time a non-empty list is
     * read, a new map replaces this one and drops entries whose uid is no longer a related
     * account.
     */
    private Map<Integer, String> shareDeviceIndexMap = new HashMap<>();
    // null until the device's detail has come back
    private Map<String, String> relAccountsIDMap;
    /**
     * Set from a scan result or from a successful connect, and passed to the key and setting
     * screens and to isAuthed checks. It is null before the first connection.
     */
    private BleDevice bleDevice;
    /**
     * Three parallel buffers of unsent history: entry i of each list together forms one record,
     * namely the key "Log", the formatted record and its raw timestamp. They are created on the
     * first record and swapped for new lists whenever a batch is sent, so an in-flight request
     * keeps its own lists.
     */
    private List<String> dataKeys, dataStrings, timeStamps;

    /**
     * Read from the device's private data under the account's user id. It initialises YnBleManager
     * and is handed to the setting screen.
     */
    private String userKey;
    /**
     * Battery percent from the last time-and-battery sync. Each disconnect resets it to 0 so that
     * the header shows 0% while offline.
     */
    private int battery;
    /**
     * Key ids reported by the lock during one force sync. It is reset to a new list right before
     * each bleCmdForceSyncUser, because every reported key is added to it, and at the end of the
     * sync any key in qualariaKeys whose index is missing from it is dropped.
     */
    private ArrayList<Integer> forceSyncUserIDArray;
    /**
     * User count reported by the lock's statistics. At the end of a user sync it is compared with
     * qualariaKeys.size() to decide whether the lists already agree.
     */
    private int totalUser;

    /**
     * Disconnects everything five seconds after it is armed unless something cancels it first. It
     * is re-armed at each connect stage and cancelled on auth success, on indicate failure, on
     * connect failure, on disconnect and in onDestroy.
     */
    private Timer authTimeoutTimer;
    private TimerTask authTimeoutTask;

    /**
     * begin is the offset of the next log page and equals the number of rows loaded so far. end
     * stays 50 and is sent with every page request.
     */
    private int begin = 0, end = 50;
    /**
     * Holds the text typed into the rename popup, updated by nameTextWatcher on each change, and
     * compared with the current name when the user confirms.
     */
    private String name;

    /**
     * Set once a temp-password warning popup has been shown. After that, later GetOptions results
     * no longer fetch the remaining count. While no popup has been shown (for example, 25 entries
     * left and no forced warning), every GetOptions result checks again.
     */
    private boolean isNotifyTempPasswordRemain = false;
    /**
     * Set after a successful unlock, just before the forced disconnect, so that the next reconnect
     * uses scanAndConnect instead of a direct connect. scanAndConnect clears it again.
     */
    private boolean isForceScanBeforeConnect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetoothdevice_main_new);
        QualariaUtils.setTransparentStatusBar(this);
        // initYnBluetoothDevice must run first: initComponent's updateLockInfo reads gateway, and
        // its pullToRefresh needs ynBluetoothDevice's uuid.
        initYnBluetoothDevice();
        initComponent();
        // The receiver is registered before any cloud answer can arrive, so edits broadcast by
        // other screens are not lost. It is unregistered in onDestroy.
        registerBroadcastReceiver();
        // Starts the BLE side asynchronously. Nothing is scanned or connected until the cloud
        // returns userKey.
        getUserKey();
        // Loads the cloud key list, which the BLE user sync later compares with the lock's own
        // count.
        ALinkRequestManager.getQualariaKeysFromCloud(ynBluetoothDevice.getUuid(), new ALinkRequestManager.GetQualariaKeysFromCloudCallback() {
            @Override
            public void onSuccess(List<QualariaKey> qualariaKeys) {
                BluetoothDeviceMainActivity.this.qualariaKeys = qualariaKeys;

                // The QualariaKeysChange broadcast is sent from a Timer thread 500 ms after the
                // list arrives, carrying the list object itself as a Serializable extra.
                Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {

                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setAction("QualariaKeysChange");
                        intent.putExtra("QualariaKeys", (Serializable) BluetoothDeviceMainActivity.this.qualariaKeys);
                        sendBroadcast(intent);
                    }
                };
                timer.schedule(timerTask, 500);
            }

            @Override
            public void onFail() {
                // With an empty list, a lock that reports, say, 4 users and 0 unsynced ones fails
                // the size check (0 != 4) and takes the force-sync path, which rebuilds the list
                // from the lock.
                BluetoothDeviceMainActivity.this.qualariaKeys = new ArrayList<>();
            }
        });
        // The detail and status requests run in parallel with each other and with the key fetch,
        // and none waits for another.
        getDeviceDetails();
        getDeviceStatus();
    }

    /**
     * Precondition: the starting intent carries a Gateway under "gateway". Manager is set to true
     * here and only changed once getDeviceDetails reads managerFlag.
     */
    private void initYnBluetoothDevice() {
        gateway = (Gateway) getIntent().getSerializableExtra("gateway");
        ynBluetoothDevice = new YnBluetoothDevice();
        ynBluetoothDevice.setMac(gateway.getMac());
        ynBluetoothDevice.setUuid(gateway.getUuid());
        ynBluetoothDevice.setModel(gateway.getModel());
        ynBluetoothDevice.setDisplayName(gateway.getDisplayName());
        ynBluetoothDevice.setNickName(gateway.getNickName());
        ynBluetoothDevice.setManager(true);
    }

    /**
     * Finds the views and wires the click handlers, then sets up the pull-to-refresh log list and
     * loads its first page.
     */
    private void initComponent() {
        //锁体
        refreshLayout = findViewById(R.id.bluetoothDeviceActivity_reFreshLayout);
        logListView = findViewById(R.id.bluetoothDeviceActivity_log);
        LinearLayout returnLayout = findViewById(R.id.bluetoothDeviceActivity_return);
        LinearLayout settingLayout = findViewById(R.id.bluetoothDeviceActivity_setting);

        lock_icon = findViewById(R.id.bluetoothDeviceActivity_lockIcon);
        lock_name = findViewById(R.id.bluetoothDeviceActivity_lockName);
        ImageView lock_rename = findViewById(R.id.bluetoothDeviceActivity_lockRename);
        lock_onlineStatePoint = findViewById(R.id.bluetoothDeviceActivity_lockOnlineStatePoint);
        lock_onlineStateText = findViewById(R.id.bluetoothDeviceActivity_lockOnlineStateText);
        lock_powerText = findViewById(R.id.bluetoothDeviceActivity_lockPowerText);
        lock_powerProgressBar = findViewById(R.id.bluetoothDeviceActivity_lockPowerProgress);
        unlockLayout = findViewById(R.id.bluetoothDeviceActivity_unlock);
        LinearLayout keyManageLayout = findViewById(R.id.bluetoothDeviceActivity_keyManage);
        tempPasswordLayout = findViewById(R.id.bluetoothDeviceActivity_tempPassword);
        // The temp-password button is dimmed at start and brought to full opacity once a
        // capability with temp-password support is known. It still receives clicks while dimmed,
        // and onClick checks the capability itself.
        tempPasswordLayout.setAlpha(0.5f);
        returnLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        lock_rename.setOnClickListener(this);
        unlockLayout.setOnClickListener(this);
        keyManageLayout.setOnClickListener(this);
        tempPasswordLayout.setOnClickListener(this);
        // At this point battery is 0, so the header first shows 0% until the lock reports its
        // level.
        updateLockInfo();

        //锁开关日志记录
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                pullToRefresh();
            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {

            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                pullToLoad();
            }
        });
        bluetoothDeviceLogs = new ArrayList<>();
        logListViewAdapter = new BluetoothDeviceLogListViewAdapter(this, bluetoothDeviceLogs);
        logListView.setAdapter(logListViewAdapter);
        noLogTipsLayout = findViewById(R.id.bluetoothDeviceActivity_noLogTips);

        // Loads the first page of the log right away, without waiting for the user to pull.
        pullToRefresh();
    }

    /**
     * Redraws the header from gateway and battery. The nickname wins over the display name when it
     * is set; with battery 73 the text reads as the battery label followed by ":73%", and the
     * progress bar is set to 73.
     */
    private void updateLockInfo() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_onloading)
                .showImageOnFail(R.drawable.image_onfail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoader.getInstance().displayImage(gateway.getThumbnail(), lock_icon, options);
        if (gateway.getNickName() != null) {
            lock_name.setText(gateway.getNickName());
        } else {
            lock_name.setText(gateway.getDisplayName());
        }
        lock_powerText.setText(getResources().getString(R.string.battery) + ":" + battery + "%");
        lock_powerProgressBar.setProgress(battery);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bluetoothDeviceActivity_keyManage:
                Intent intent = new Intent(this, BluetoothDeviceKeyActivity.class);
                // The key screen gets the values held at the moment of the click, including
                // bleDevice and ynBleCapability, either of which can still be null before the lock
                // has connected or the capability is known.
                intent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                intent.putExtra("YnBleCapability", ynBleCapability);
                intent.putExtra("YnBluetoothDevice", ynBluetoothDevice);
                intent.putExtra("BleDevice", bleDevice);
                startActivity(intent);
                break;
            case R.id.bluetoothDeviceActivity_lockRename:
                showRenameDialog();
                break;
            case R.id.bluetoothDeviceActivity_return:
                finish();
                break;
            case R.id.bluetoothDeviceActivity_setting:
                // When authenticated, the options are requested first; the GetOptions callback
                // rebroadcasts the reply as GetOptionsSuccess. The setting screen opens whether or
                // not that request was sent.
                if (YnBleManager.getInstance().isAuthed(bleDevice)) {
                    YnBleManager.getInstance().bleCmdGetOptions(true);
                }
                Intent settingIntent = new Intent(this, BluetoothDeviceSettingActivity.class);
                settingIntent.putExtra("YnBluetoothDevice", ynBluetoothDevice);
                settingIntent.putExtra("YnBleCapability", ynBleCapability);
                settingIntent.putExtra("BleDevice", bleDevice);
                settingIntent.putExtra("UserKey", userKey);
                startActivity(settingIntent);
                break;
            case R.id.bluetoothDeviceActivity_tempPassword:
                // Does nothing until a capability is known. When connected, the cloud table's
                // remaining count is shown with forceWarning true, so a popup always appears; when
                // not connected, a one-time password is built offline from the cloud table.
                if(ynBleCapability!=null){
                    if(ynBleCapability.isTempPasswordCapability()){
                        if (YnBleManager.getInstance().isAuthed(bleDevice)) {
                            getDeviceTempPasswordRemain(true);
                        } else {
                            getDeviceTempPasswordRandom();
                        }
                    }else {
                        Toast.makeText(this,getResources().getString(R.string.device_nonsupport_function),Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.bluetoothDeviceActivity_unlock:
                if (YnBleManager.getInstance().isAuthed(bleDevice)) {
                    // The unlock button is disabled for one second after sending, so taps within
                    // that second do not send more unlock commands.
                    YnBleManager.getInstance().bleCmdUnLock(true);
                    unlockLayout.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            unlockLayout.setEnabled(true);
                        }
                    }, 1000);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.after_connect), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bluetoothDeviceMainActivity_returnArrow:
                finish();
                break;
        }
    }

    /**
     * Opens the rename popup preset with the name now shown. On confirm, an unchanged name
     * (compared ignoring case, so "Door" to "door" counts as unchanged) just closes the popup, an
     * empty name shows a toast and leaves the popup open, and any other name goes to the cloud.
     */
    private void showRenameDialog() {
        if (gateway.getNickName() == null) {
            name = gateway.getDisplayName();
        } else {
            name = gateway.getNickName();
        }
        PopupWindowFactory.getInstance().showBluetoothDeviceModifyLockNamePopupwindow(BluetoothDeviceMainActivity.this, name, nameTextWatcher,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldName;
                if (gateway.getNickName() == null) {
                    oldName = gateway.getDisplayName();
                } else {
                    oldName = gateway.getNickName();
                }
                if (oldName.equalsIgnoreCase(name)) {
                    PopupWindowFactory.getInstance().dismissPopupWindow();
                } else {
                    if (name != null && !name.isEmpty()) {
                        ALinkRequestManager.requestRenameDevice(ynBluetoothDevice.getUuid(), ynBluetoothDevice.getModel(), name, new ALinkRequestManager.RequestCallBack() {
                            @Override
                            public void onSuccess(Object data) {
                                // Only after the cloud accepts the rename is the local gateway
                                // changed and the header redrawn; a failure leaves the old name
                                // and closes the popup.
                                BluetoothDeviceMainActivity.this.gateway.setNickName(name);
                                updateLockInfo();
                                PopupWindowFactory.getInstance().dismissPopupWindow();
                            }

                            @Override
                            public void onFailed(TransitoryRequest request, AError error) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.modify_fail), Toast.LENGTH_SHORT).show();
                                PopupWindowFactory.getInstance().dismissPopupWindow();
                            }

                        });
                    } else {
                        Toast.makeText(BluetoothDeviceMainActivity.this, R.string.device_name_null_tips, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Keeps name equal to the popup's text as it is typed; the before and after hooks are not
     * used.
     */
    private TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            name = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Fetches userKey from the device's private data under the account's user id; success is the
     * point where BLE starts. Without a logged-in user, a dialog closes the screen and runs logout
     * followed by login.
     */
    private void getUserKey() {
        User user = OpenAccountManager.getAccountUser();
        if (user != null) {
            String userId = OpenAccountManager.getAccountUser().id;
            ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), userId, new ALinkRequestManager.RequestCallBack() {
                @Override
                public void onSuccess(Object data) {
                    // A reply that arrives after the screen has started finishing is ignored, so
                    // BLE is not started for a closed screen.
                    if (!isFinishing()){
                        JSONObject dataJsonObject = (JSONObject)data;
                        userKey = dataJsonObject.getString("dataString");
                        // YnBleManager must be initialised with userKey before the callbacks are
                        // installed and before any scan or connect.
                        YnBleManager.getInstance().init(getApplication(), "QUALARIA", userKey);
                        YnBleManager.getInstance().enableLog(true);

                        setYnBleCommandCallback();
                        // If Bluetooth is off, checkBle asks the system to enable it and returns
                        // false. The connection then starts from the receiver's STATE_ON branch,
                        // which calls connect().
                        if (checkBle()) {
                            scanAndConnect();
                        }
                    }
                }

                @Override
                public void onFailed(TransitoryRequest request, AError error) {
                    // Without userKey the lock cannot be used, so the dialog cannot be cancelled
                    // and its only button closes the screen.
                    new AlertDialog.Builder(BluetoothDeviceMainActivity.this).setCancelable(false).setTitle(getResources().getString(R.string.tips)).setMessage(getResources().getString(R.string.get_pairing_info_fail)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                }

            });
        } else{
            new AlertDialog.Builder(this).setCancelable(false).setTitle(getResources().getString(R.string.tips)).setMessage(getResources().getString(R.string.login_lose_efficacy)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The screen is finished first; logout, and login after a successful logout,
                    // then run on their own with their results ignored.
                    finish();
                    AlinkLoginBusiness.getInstance().logout(BluetoothDeviceMainActivity.this, new IAlinkLoginCallback() {
                        @Override
                        public void onSuccess() {
                            AlinkLoginBusiness.getInstance().login(BluetoothDeviceMainActivity.this, new IAlinkLoginCallback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onFailure(int code, String message) {
                                }
                            });
                        }

                        @Override
                        public void onFailure(int code, String message) {
                        }
                    });
                }
            }).show();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (YnBleManager.getInstance().isAuthed(bleDevice)) {
            if (ynBleCapability == null) {
                YnBleManager.getInstance().bleCmdGetCapability();
            } else if (ynBleCapability.isBatteryCheckCapability()) {
                YnBleManager.getInstance().bleCmdSyncTimeBattery();
            } else {
                YnBleManager.getInstance().bleCmdGetUserStatistics();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            try {
                YnBleManager.getInstance().cancelScan();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (YnBleManager.getInstance().isAuthed(bleDevice)) {
            YnBleManager.getInstance().bleCmdCancle(true);
        }
        Handler handler = new Handler();
        // The upload is delayed by one second, so records that disconnect handlers buffer during
        // teardown are still sent. Its refresh step is skipped once isFinishing is true.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveLog();
            }
        }, 1000);
        cancelAuthTimeoutTimer();
        YnBleManager.getInstance().disconnectAllDevice();
        YnBleManager.getInstance().destroy();

        // The receiver is registered once in onCreate and unregistered here.
        unregisterReceiver(broadcastReceiver);
    }

    private void registerBroadcastReceiver() {
        // Besides Bluetooth on/off, the actions are edits from the key screens: Add actions carry
        // the key fields as separate extras, while Modify and Delete actions carry a serialized
        // QualariaKey.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("AddFingerprint");
        intentFilter.addAction("AddPassword");
        intentFilter.addAction("AddRFIC");
        intentFilter.addAction("ModifyFingerprint");
        intentFilter.addAction("ModifyPassword");
        intentFilter.addAction("ModifyRFIC");
        intentFilter.addAction("ModifyShare");
        intentFilter.addAction("ModifyKey");
        intentFilter.addAction("DeleteShare");
        intentFilter.addAction("BluetoothDeviceClearDataSuccess");
        // Only this app's broadcasts, and the system's Bluetooth state.
        QualariaUtils.registerReceiver(this, broadcastReceiver, intentFilter);
    }

    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every Add and Modify action below follows the same pattern: change qualariaKeys
            // locally, upload the whole list, then send a Save…Success broadcast and a
            // QualariaKeysChange broadcast. If the upload fails, the local change stays and nothing
            // is broadcast.
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing EXTRA_STATE reads as 0 and matches no case. Only STATE_ON acts,
                    // and connect() checks again that Bluetooth is enabled and the screen is not
                    // finishing.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                        case BluetoothAdapter.STATE_ON:
                            connect();
                            break;
                    }
                    break;
                case "AddFingerprint":
                    // Bundle.getInt returns 0 for a missing extra, so an intent without "KeyId"
                    // adds a key with index 0.
                    int keyId = intent.getExtras().getInt("KeyId");
                    int keyProperty = intent.getExtras().getInt("KeyProperty");
                    int keyType = intent.getExtras().getInt("KeyType");
                    String keyName = intent.getExtras().getString("KeyName");
                    // No check is made for an existing key with the same index; two AddFingerprint
                    // broadcasts for index 3 leave two entries with index 3 in the uploaded list.
                    final QualariaKey fingerprintKey = new QualariaKey();
                    fingerprintKey.setKeyName(keyName);
                    fingerprintKey.setKeyType(keyType);
                    fingerprintKey.setKeyIndex(keyId);
                    fingerprintKey.setKeyProperty(keyProperty);
                    // qualariaKeys is null until the cloud fetch finishes. A key added before then
                    // throws.
                    qualariaKeys.add(fingerprintKey);
                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent();
                            intent.setAction("SaveFingerprintSuccess");
                            sendBroadcast(intent);
                            Intent keysChangeIntent = new Intent();
                            keysChangeIntent.setAction("QualariaKeysChange");
                            keysChangeIntent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                            sendBroadcast(keysChangeIntent);
                        }

                        @Override
                        public void onFail() {
                        }
                    });
                    break;
                case "AddPassword":
                    keyId = intent.getExtras().getInt("KeyId");
                    keyProperty = intent.getExtras().getInt("KeyProperty");
                    keyType = intent.getExtras().getInt("KeyType");
                    keyName = intent.getExtras().getString("KeyName");
                    final QualariaKey passwordKey = new QualariaKey();
                    passwordKey.setKeyName(keyName);
                    passwordKey.setKeyType(keyType);
                    passwordKey.setKeyIndex(keyId);
                    passwordKey.setKeyProperty(keyProperty);
                    qualariaKeys.add(passwordKey);
                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent();
                            intent.setAction("SavePasswordSuccess");
                            sendBroadcast(intent);
                            Intent keysChangeIntent = new Intent();
                            keysChangeIntent.setAction("QualariaKeysChange");
                            keysChangeIntent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                            sendBroadcast(keysChangeIntent);
                        }

                        @Override
                        public void onFail() {
                        }
                    });
                    break;
                case "AddRFIC":
                    keyId = intent.getExtras().getInt("KeyId");
                    keyProperty = intent.getExtras().getInt("KeyProperty");
                    keyType = intent.getExtras().getInt("KeyType");
                    keyName = intent.getExtras().getString("KeyName");
                    QualariaKey rficKey = new QualariaKey();
                    rficKey.setKeyName(keyName);
                    rficKey.setKeyType(keyType);
                    rficKey.setKeyIndex(keyId);
                    rficKey.setKeyProperty(keyProperty);
                    qualariaKeys.add(rficKey);
                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent();
                            intent.setAction("SaveRFICSuccess");
                            sendBroadcast(intent);
                            Intent keysChangeIntent = new Intent();
                            keysChangeIntent.setAction("QualariaKeysChange");
                            keysChangeIntent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                            sendBroadcast(keysChangeIntent);
                        }

                        @Override
                        public void onFail() {
                        }
                    });
                    break;
                case "ModifyFingerprint":
                    QualariaKey modifyFingerprintKey = (QualariaKey) intent.getExtras().getSerializable("ModifyQualariaKey");
                    // Every entry whose index matches is replaced, not only the first. When none
                    // matches, the list is unchanged but is still uploaded, and
                    // SaveFingerprintSuccess is still sent.
                    for (int i = 0; i < qualariaKeys.size(); i++) {
                        if (qualariaKeys.get(i).getKeyIndex() == modifyFingerprintKey.getKeyIndex()) {
                            qualariaKeys.set(i, modifyFingerprintKey);
                        }
                    }
                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent();
                            intent.setAction("SaveFingerprintSuccess");
                            sendBroadcast(intent);
                            Intent keysChangeIntent = new Intent();
                            keysChangeIntent.setAction("QualariaKeysChange");
                            keysChangeIntent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                            sendBroadcast(keysChangeIntent);
                        }

                        @Override
                        public void onFail() {
                        }
                    });
                    break;
                case "ModifyRFIC":
                    QualariaKey modifyRficKey = (QualariaKey) intent.getExtras().getSerializable("ModifyQualariaKey");
                    for (int i = 0; i < qualariaKeys.size(); i++) {
                        if (qualariaKeys.get(i).getKeyIndex() == modifyRficKey.getKeyIndex()) {
                            qualariaKeys.set(i, modifyRficKey);
                        }
                    }
                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent();
                            intent.setAction("SaveRFICSuccess");
                            sendBroadcast(intent);
                            Intent keysChangeIntent = new Intent();
                            keysChangeIntent.setAction("QualariaKeysChange");
                            keysChangeIntent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                            sendBroadcast(keysChangeIntent);
                        }

                        @Override
                        public void onFail() {
                        }
                    });
                    break;
                case "ModifyPassword":
                    QualariaKey modifyPasswordKey = (QualariaKey) intent.getExtras().getSerializable("ModifyQualariaKey");
                    for (int i = 0; i < qualariaKeys.size(); i++) {
                        if (qualariaKeys.get(i).getKeyIndex() == modifyPasswordKey.getKeyIndex()) {
                            qualariaKeys.set(i, modifyPasswordKey);
                        }
                    }
                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent();
                            intent.setAction("SavePasswordSuccess");
                            sendBroadcast(intent);
                            Intent keysChangeIntent = new Intent();
                            keysChangeIntent.setAction("QualariaKeysChange");
                            keysChangeIntent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                            sendBroadcast(keysChangeIntent);
                        }

                        @Override
                        public void onFail() {
                        }
                    });
                    break;
                // ModifyShare and ModifyKey follow the same replace-by-index steps as the other
                // Modify actions and differ only in the success action they broadcast.
                case "ModifyShare":
                    QualariaKey modifyShareKey = (QualariaKey) intent.getExtras().getSerializable("ModifyQualariaKey");
                    for (int i = 0; i < qualariaKeys.size(); i++) {
                        if (qualariaKeys.get(i).getKeyIndex() == modifyShareKey.getKeyIndex()) {
                            qualariaKeys.set(i, modifyShareKey);
                        }
                    }
                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent();
                            intent.setAction("SaveShareSuccess");
                            sendBroadcast(intent);
                            Intent keysChangeIntent = new Intent();
                            keysChangeIntent.setAction("QualariaKeysChange");
                            keysChangeIntent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                            sendBroadcast(keysChangeIntent);
                        }

                        @Override
                        public void onFail() {
                        }
                    });
                    break;
                case "ModifyKey":
                    QualariaKey modifyQualariaKey = (QualariaKey) intent.getExtras().getSerializable("ModifyQualariaKey");
                    for (int i = 0; i < qualariaKeys.size(); i++) {
                        if (qualariaKeys.get(i).getKeyIndex() == modifyQualariaKey.getKeyIndex()) {
                            qualariaKeys.set(i, modifyQualariaKey);
                        }
                    }
                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent();
                            intent.setAction("SaveKeySuccess");
                            sendBroadcast(intent);
                            Intent keysChangeIntent = new Intent();
                            keysChangeIntent.setAction("QualariaKeysChange");
                            keysChangeIntent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                            sendBroadcast(keysChangeIntent);
                        }

                        @Override
                        public void onFail() {
                        }
                    });
                    break;
                case "DeleteShare":
                    final QualariaKey deleteQualariaKey = (QualariaKey) intent.getExtras().getSerializable("DeleteQualariaKey");
                    // Removal goes through the iterator so the list can shrink during the loop. An
                    // upload is started for each removed entry, so with no match nothing is
                    // uploaded and nothing is broadcast.
                    Iterator<QualariaKey> iterator = qualariaKeys.iterator();
                    while (iterator.hasNext()) {
                        QualariaKey qualariaKey = iterator.next();
                        if (qualariaKey.getKeyIndex() == deleteQualariaKey.getKeyIndex()) {
                            iterator.remove();
                            // Key type 6 is a shared-account key. Removing it also unbinds the
                            // linked account, but only if its uid from the share list is still
                            // among the device's relAccounts. shareDeviceIndexMap is empty until
                            // the share list has loaded.
                            if (qualariaKey.getKeyType() == QualariaKey.BLUETOOTH_KEY) {
                                // The uid is null when the index is missing from
                                // shareDeviceIndexMap, for example before the share list has
                                // loaded, and then no unbind is sent.
                                String deleteShareDeviceUid = shareDeviceIndexMap.get(qualariaKey.getKeyIndex());
                                if (relAccountsIDMap != null && relAccountsIDMap.containsKey(deleteShareDeviceUid)) {
                                    // The unbind result is ignored, and the key upload below goes
                                    // ahead either way.
                                    ALinkRequestManager.requestUnbindByManager(ynBluetoothDevice.getUuid(), relAccountsIDMap.get(shareDeviceIndexMap.get(qualariaKey.getKeyIndex())), new ALinkRequestManager.RequestCallBack() {
                                        @Override
                                        public void onSuccess(Object data) {
                                        }

                                        @Override
                                        public void onFailed(TransitoryRequest request, AError error) {
                                        }
                                    });
                                }
                            }

                            ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                                @Override
                                public void onSuccess() {
                                    Intent intent = new Intent();
                                    intent.setAction("DeleteBluetoothDeviceKeySuccess");
                                    sendBroadcast(intent);
                                    Intent keysChangeIntent = new Intent();
                                    keysChangeIntent.setAction("QualariaKeysChange");
                                    keysChangeIntent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                                    sendBroadcast(keysChangeIntent);
                                }

                                @Override
                                public void onFail() {
                                }
                            });
                        }
                    }
                    break;
                // Sent once the device's data has been cleared; this screen then has nothing left
                // to show and closes.
                case "BluetoothDeviceClearDataSuccess":
                    finish();
                    break;
            }
        }
    };

    /**
     * Reads managerFlag and relAccounts, then prunes the shared-key list against them. The
     * share-list read is nested in the detail callback so that relAccountsIDMap is complete before
     * it is used.
     */
    private void getDeviceDetails(){
        ALinkRequestManager.requestGetDetail(ynBluetoothDevice.getUuid(),new ALinkRequestManager.RequestCallBack(){
            @Override
            public void onSuccess(Object data) {
                JSONObject deviceDetail = (JSONObject) data;
                // 0 marks this account as manager and 1 as not; any other value leaves the flag as
                // it was.
                int managerFlag = deviceDetail.getInteger("managerFlag");
                if (managerFlag == 0) {
                    ynBluetoothDevice.setManager(true);
                } else if (managerFlag == 1) {
                    ynBluetoothDevice.setManager(false);
                }

                // Built anew on each call, so accounts that left the device drop out of the map.
                relAccountsIDMap=new HashMap<>();
                JSONArray relAccounts = deviceDetail.getJSONArray("relAccounts");
                for (int index = 0; index < relAccounts.size(); index++) {
                    String uid = relAccounts.getJSONObject(index).getString("uid");
                    String auid = relAccounts.getJSONObject(index).getString("auid");
                    relAccountsIDMap.put(uid, auid);
                }

                ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), "SHAREDEVICELIST", new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        JSONObject dataJsonObject = (JSONObject)data;
                        // The list is "uid,index" pairs joined by "+", with a trailing "+". For
                        // "u1,5+u2,7+", split gives ["u1,5","u2,7"] because String.split drops
                        // trailing empty parts.
                        String dataString = dataJsonObject.getString("dataString");
                        if(!dataString.equalsIgnoreCase("")){
                            String[] shareDeviceArray = dataString.split("\\+");
                            List<Integer> shareDeviceIDList = new ArrayList<>();
                            shareDeviceIndexMap=new HashMap<>();
                            for (String shareDevice :
                                    shareDeviceArray) {
                                int index = Integer.valueOf(shareDevice.split(",")[1]);
                                String uid=shareDevice.split(",")[0];
                                shareDeviceIDList.add(index);
                                shareDeviceIndexMap.put(index,uid);
                            }

                            // The loop runs over a separate id list because entries are removed
                            // from the map. Continuing the example, if u2 is not among
                            // relAccounts, index 7 is dropped and "u1,5+" is written back.
                            for (Integer shareDeviceID :
                                    shareDeviceIDList) {
                                if(!relAccountsIDMap.containsKey(shareDeviceIndexMap.get(shareDeviceID))){
                                    shareDeviceIndexMap.remove(shareDeviceID);
                                }
                            }

                            // The rebuilt list follows HashMap key order, not the order read, and
                            // it is written back even when nothing was removed.
                            StringBuilder shareDeviceListStringBuilder=new StringBuilder();
                            for (Integer shareDeviceIndex :
                                    shareDeviceIndexMap.keySet()) {
                                shareDeviceListStringBuilder.append(shareDeviceIndexMap.get(shareDeviceIndex)).append(",").append(shareDeviceIndex).append("+");
                            }
                            ALinkRequestManager.requestBackUpDevicePrivateData(ynBluetoothDevice.getUuid(), "SHAREDEVICELIST", shareDeviceListStringBuilder.toString(), new ALinkRequestManager.RequestCallBack() {
                                @Override
                                public void onSuccess(Object data) {
                                    
                                }

                                @Override
                                public void onFailed(TransitoryRequest request, AError error) {
                                    
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(TransitoryRequest request, AError error) {
                        
                    }
                });
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                
            }
        });

    }

    /**
     * Reads the lock's capability from its cloud status, so the temp-password button and the other
     * screens can use it before any BLE connection. If this arrives before authentication, the
     * auth callback skips the GetCapability command and goes straight to time and battery or user
     * statistics.
     */
    private void getDeviceStatus(){
        ALinkRequestManager.requestGetDeviceStatusFromServer(ynBluetoothDevice.getUuid(), new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object data) {
                JSONObject jsonObject = (JSONObject) data;
                String capabilityString = jsonObject.getJSONObject("Capability").getString("value");
                // The status value is a hex string, and it is turned back into the byte form that
                // YnBleCapability is built from.
                byte[] ynBleCapabilityByteArray = QualariaUtils.hexStringToBytes(capabilityString);
                ynBleCapability = new YnBleCapability(ynBleCapabilityByteArray);
                if (ynBleCapability.isTempPasswordCapability()) {
                    tempPasswordLayout.setAlpha(1.0f);
                }
                Intent intent = new Intent();
                intent.setAction("GetCapabilitySuccess");
                intent.putExtra("YnBleCapability", ynBleCapability);
                sendBroadcast(intent);
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                
            }
        });
    }

    /**
     * Reads the stored "seed;rand+rand+..." record and warns when few entries are left, or always
     * when forceWarning is set. The popup's reset button sends GenRandTbl only while
     * authenticated.
     */
    private void getDeviceTempPasswordRemain(final boolean forceWarning) {
        String privateDataKey = "TempPasswordRandom";
        ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), privateDataKey, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object data) {
                JSONObject jsonObject = (JSONObject) data;
                String tempPasswordRandomString = jsonObject.getString("dataString");
                if (tempPasswordRandomString != null) {
                    // "seed;" splits to just ["seed"], so a record written with an empty table
                    // counts as empty.
                    if (tempPasswordRandomString.split(";").length <= 1) {
                        //记录为空
                        PopupWindowFactory.getInstance().dismissPopupWindow();
                        PopupWindowFactory.getInstance().showWarningPopupWindow(BluetoothDeviceMainActivity.this, getResources().getString(R.string.temp_password_connected_empty_tips), getResources().getString(R.string.temp_password_connected_tips2), getResources().getString(R.string.reset), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (YnBleManager.getInstance().isAuthed(bleDevice)) {
                                    YnBleManager.getInstance().bleCmdGenRandTbl(true);
                                } else {
                                    Toast.makeText(BluetoothDeviceMainActivity.this, getResources().getString(R.string.device_disconnect_do_it_reconnect), Toast.LENGTH_SHORT).show();
                                }
                                PopupWindowFactory.getInstance().dismissPopupWindow();
                            }
                        });
                        isNotifyTempPasswordRemain = true;
                    } else {
                        String[] tempPasswordRandomStringArray = tempPasswordRandomString.split(";")[1].split("\\+");
                        // For "S;a+b+c+" this gives 3. The operator is a non-short-circuit or, so
                        // the popup shows when 10 or fewer remain or when it is forced; 25
                        // remaining with forceWarning gives the generic title.
                        int remainRand = tempPasswordRandomStringArray.length;
                        if (remainRand <= 10 | forceWarning) {
                            String title, body;
                            if (remainRand == 0) {
                                title = getResources().getString(R.string.temp_password_connected_empty_tips);
                            } else if (remainRand <= 10) {
                                title = String.format(getResources().getString(R.string.temp_password_connected_remain_tips), remainRand);
                            } else {
                                title = getResources().getString(R.string.temp_password_connected_tips1);
                            }
                            body = getResources().getString(R.string.temp_password_connected_tips2);
                            PopupWindowFactory.getInstance().dismissPopupWindow();
                            PopupWindowFactory.getInstance().showWarningPopupWindow(BluetoothDeviceMainActivity.this, title, body, getResources().getString(R.string.reset), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (YnBleManager.getInstance().isAuthed(bleDevice)) {
                                        YnBleManager.getInstance().bleCmdGenRandTbl(true);
                                    } else {
                                        Toast.makeText(BluetoothDeviceMainActivity.this, getResources().getString(R.string.device_disconnect_do_it_reconnect), Toast.LENGTH_SHORT).show();
                                    }
                                    PopupWindowFactory.getInstance().dismissPopupWindow();
                                }
                            });
                            isNotifyTempPasswordRemain = true;
                        }
                    }
                }
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                
            }
        });
    }

    /**
     * Builds a one-time password without BLE. It takes the first stored entry, removes it, and
     * writes the shortened record back to the cloud at once, so each entry is used a single time
     * even if the popup is never copied from.
     */
    private void getDeviceTempPasswordRandom(){
        String privateDataKey = "TempPasswordRandom";
        ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), privateDataKey, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object data) {
                JSONObject jsonObject = (JSONObject) data;
                String tempPasswordRandomString = jsonObject.getString("dataString");
                if (tempPasswordRandomString != null) {
                    List<YnBleTempPswRand> ynBleTempPswRands = new ArrayList<>();
                    // Only the part before ";" is the seed, and for each entry only the text
                    // before its first comma is kept.
                    String randSeed = tempPasswordRandomString.split(";")[0];
                    if (tempPasswordRandomString.split(";").length > 1) {
                        String[] tempPasswordRandomStringArray = tempPasswordRandomString.split(";")[1].split("\\+");
                        for (int index = 0; index < tempPasswordRandomStringArray.length; index++) {
                            YnBleTempPswRand ynBleTempPswRand = new YnBleTempPswRand();
                            ynBleTempPswRand.setRand(tempPasswordRandomStringArray[index].split(",")[0]);
                            ynBleTempPswRands.add(ynBleTempPswRand);
                        }
                        int remainRand = ynBleTempPswRands.size();
                        if (remainRand <= 0) {
                            String title, body;
                            title = getResources().getString(R.string.temp_password_disconnect_empty_tips);
                            body = getResources().getString(R.string.temp_password_disconnect_reset_tips);
                            PopupWindowFactory.getInstance().dismissPopupWindow();
                            PopupWindowFactory.getInstance().showOneButtonWarningPopupwindow(BluetoothDeviceMainActivity.this, title, body, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                        } else {
                            String rand = ynBleTempPswRands.get(0).getRand();
                            ynBleTempPswRands.remove(0);
                            remainRand--;
                            // Each of the first 13 result bytes, read as unsigned 0–255, indexes
                            // QualariaHash.OTP_TA, and the 13 bytes looked up form the password
                            // text. The table must therefore cover index 255.
                            byte[] result = YnBleUtils.genCkey(HexUtil.hexStringToBytes(randSeed), HexUtil.hexStringToBytes(rand));
                            byte[] tempPasswordArray = new byte[13];
                            for (int index = 0; index < 13; index++) {
                                tempPasswordArray[index] = QualariaHash.OTP_TA[(result[index] & 0xff)];
                            }
                            String tempPassword = new String(tempPasswordArray);
                            // The popup's listeners need a value that does not change; with
                            // "S;r1+r2+r3+" the password comes from r1 and this copy holds 2.
                            int finalRemainRand = remainRand;
                            PopupWindowFactory.getInstance().dismissPopupWindow();
                            PopupWindowFactory.getInstance().showTempPasswordPopupWindow(BluetoothDeviceMainActivity.this, tempPassword, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    ClipData mClipData = ClipData.newPlainText("Label", tempPassword);
                                    cm.setPrimaryClip(mClipData);
                                    Toast.makeText(BluetoothDeviceMainActivity.this, getResources().getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                                    PopupWindowFactory.getInstance().dismissPopupWindow();
                                }
                            }, new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    QualariaUtils.darkenBackground(1f, BluetoothDeviceMainActivity.this);
                                    // After the password popup closes, a second warning shows the
                                    // remaining count once 10 or fewer are left, here 2.
                                    if (finalRemainRand <= 10) {
                                        String title, body;
                                        title = String.format(getResources().getString(R.string.temp_password_connected_remain_tips), finalRemainRand);
                                        body = getResources().getString(R.string.temp_password_disconnect_reset_tips);
                                        PopupWindowFactory.getInstance().dismissPopupWindow();
                                        PopupWindowFactory.getInstance().showOneButtonWarningPopupwindow(BluetoothDeviceMainActivity.this, title, body, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        });
                                    }
                                }
                            });
                            // Writes back "S;r2+r3+". No callback is passed, so a failed write is
                            // not reported and the same entry can be read again on the next try.
                            saveTempPasswordRandom(randSeed, ynBleTempPswRands, null);
                        }
                    } else {
                        String title, body;
                        title = getResources().getString(R.string.temp_password_disconnect_empty_tips);
                        body = getResources().getString(R.string.temp_password_disconnect_reset_tips);
                        PopupWindowFactory.getInstance().dismissPopupWindow();
                        PopupWindowFactory.getInstance().showOneButtonWarningPopupwindow(BluetoothDeviceMainActivity.this, title, body, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                    }
                } else {
                    // No stored record at all: nothing can be generated offline, so the user is
                    // told to connect first.
                    Toast.makeText(BluetoothDeviceMainActivity.this, getResources().getString(R.string.after_connect), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                
            }
        });
    }

    /**
     * After a history sync, this prunes the share list the same way getDeviceDetails does. Then it
     * clears from the lock every type-6 key whose index is not in the share list as read.
     * Without the device's accounts (relAccountsIDMap) there is no telling which shares have left.
     */
    private void clearShareUserByShareDeviceList(){
        if (relAccountsIDMap == null) return;
        ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), "SHAREDEVICELIST", new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object data) {
                JSONObject dataJsonObject = (JSONObject)data;
                String dataString = dataJsonObject.getString("dataString");
                if(!dataString.equalsIgnoreCase("")){
                    String[] shareDeviceArray = dataString.split("\\+");
                    List<Integer> shareDeviceIDList = new ArrayList<>();
                    shareDeviceIndexMap=new HashMap<>();
                    for (String shareDevice :
                            shareDeviceArray) {
                        int index = Integer.valueOf(shareDevice.split(",")[1]);
                        String uid=shareDevice.split(",")[0];
                        shareDeviceIDList.add(index);
                        shareDeviceIndexMap.put(index,uid);
                    }

                    for (Integer shareDeviceID :
                            shareDeviceIDList) {
                        if(!relAccountsIDMap.containsKey(shareDeviceIndexMap.get(shareDeviceID))){
                            shareDeviceIndexMap.remove(shareDeviceID);
                        }
                    }

                    StringBuilder shareDeviceListStringBuilder=new StringBuilder();
                    for (Integer shareDeviceIndex :
                            shareDeviceIndexMap.keySet()) {
                        shareDeviceListStringBuilder.append(shareDeviceIndexMap.get(shareDeviceIndex)).append(",").append(shareDeviceIndex).append("+");
                    }
                    ALinkRequestManager.requestBackUpDevicePrivateData(ynBluetoothDevice.getUuid(), "SHAREDEVICELIST", shareDeviceListStringBuilder.toString(), new ALinkRequestManager.RequestCallBack() {
                        @Override
                        public void onSuccess(Object data) {

                        }

                        @Override
                        public void onFailed(TransitoryRequest request, AError error) {

                        }
                    });

                    // Clears are spaced 2 s apart, at 2000 ms, 4000 ms and so on, so the lock
                    // receives them one at a time. Each result comes back through the ClearUser
                    // callback, which removes the key, may unbind its account, and uploads the
                    // list.
                    int index=0;
                    for (final QualariaKey qualariaKey :
                            qualariaKeys) {
                        if(qualariaKey.getKeyType()==QualariaKey.BLUETOOTH_KEY){
                            if(!shareDeviceIDList.contains(qualariaKey.getKeyIndex())){
                                Timer timer=new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        YnBleManager.getInstance().bleCmdClearUser((short)(qualariaKey.getKeyIndex()),false);
                                        cancel();
                                    }
                                },(index+1)*2000);
                                index++;
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {

            }
        });
    }

    /**
     * Reloads the log for the last month from offset 0. The list is cleared before parsing, so a
     * reply that cannot be parsed leaves the list empty and shows the no-log hint.
     */
    private void pullToRefresh() {
        ALinkRequestManager.requestOperationLog(ynBluetoothDevice.getUuid(), QualariaUtils.getLastMonthCurrentTime(), QualariaUtils.getCurrentTimeCutOffSecond(), 0, end, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object data) {
                initializeLogList();

                JSONArray jsonArray = (JSONArray) data;
                List<BluetoothDeviceLog> operationLogs=new ArrayList<>();
                try {
                    operationLogs = ModelFactory.parseJSONArrayToBluetoothDeviceLogs(jsonArray, BluetoothDeviceMainActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The refresh is marked as failed, but the code goes on with the empty list,
                    // so the hint becomes visible and finishRefresh is called a second time.
                    refreshLayout.finishRefresh(false);
                }
                if (operationLogs == null || operationLogs.size() == 0) {
                    noLogTipsLayout.setVisibility(View.VISIBLE);
                } else {
                    noLogTipsLayout.setVisibility(View.GONE);
                    // The next page starts after the rows just loaded: 50 rows here sets begin to
                    // 50.
                    begin = operationLogs.size();
                    bluetoothDeviceLogs.clear();
                    bluetoothDeviceLogs.addAll(operationLogs);
                    ModelFactory.sortBluetoothDeviceLogs(bluetoothDeviceLogs);
                    logListViewAdapter.notifyDataSetChanged();
                }
                refreshLayout.finishRefresh();
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                refreshLayout.finishRefresh(false);
            }
        });
    }

    /**
     * Appends the next page from offset begin and re-sorts everything. For example, 50 loaded plus
     * 23 more moves begin to 73. A null parse result leaves both the list and begin as they were.
     */
    private void pullToLoad() {
        ALinkRequestManager.requestOperationLog(ynBluetoothDevice.getUuid(), QualariaUtils.getLastMonthCurrentTime(), QualariaUtils.getCurrentTimeCutOffSecond(), begin, end, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object data) {
                JSONArray jsonArray = (JSONArray) data;
                List<BluetoothDeviceLog> bluetoothDeviceLogs = ModelFactory.parseJSONArrayToBluetoothDeviceLogs(jsonArray, BluetoothDeviceMainActivity.this);
                if (bluetoothDeviceLogs != null) {
                    BluetoothDeviceMainActivity.this.bluetoothDeviceLogs.addAll(bluetoothDeviceLogs);
                    ModelFactory.sortBluetoothDeviceLogs(BluetoothDeviceMainActivity.this.bluetoothDeviceLogs);
                    logListViewAdapter.notifyDataSetChanged();

                    begin += bluetoothDeviceLogs.size();
                }
                refreshLayout.finishLoadmore();
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                refreshLayout.finishLoadmore(false);
            }
        });
    }

    /**
     * Resets paging and clears the rows. An empty view attached to the list is detached from its
     * parent once, and later calls find none.
     */
    private void initializeLogList() {
        begin = 0;
        bluetoothDeviceLogs.clear();
        logListViewAdapter.notifyDataSetChanged();
        if (logListView.getEmptyView() != null) {
            ((ViewGroup) logListView.getParent()).removeView(logListView.getEmptyView());
            logListView.setEmptyView(null);
        }
    }

    /**
     * True only when BLE is supported and Bluetooth is on. Without BLE support it returns false
     * with no prompt; when Bluetooth is off it also shows the system enable request.
     */
    private boolean checkBle() {
        boolean result = false;
        if (YnBleManager.getInstance().isSupportBle()) {
            if (YnBleManager.getInstance().isBlueEnable()) {
                result = true;
            } else {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enabler, Constants.REQUEST_ENABLE_BLUETOOTH);
            }
        }
        return result;
    }

    /**
     * Any earlier timer is cancelled first, so only one timeout is pending. For example, arming it
     * on connect success and again on indicate success one second later moves the deadline to six
     * seconds after connecting, and auth success then cancels it.
     */
    private void initAuthTimeoutTimer() {
        cancelAuthTimeoutTimer();
        // A cancelled java.util.Timer cannot schedule again, which is why a new Timer is created
        // each time.
        authTimeoutTimer = new Timer();
        authTimeoutTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's thread. The disconnect it causes reaches onDisConnected,
                // which starts the next connection attempt.
                YnBleManager.getInstance().disconnectAllDevice();
            }
        };
        authTimeoutTimer.schedule(authTimeoutTask, 1000 * 5);
    }

    private void cancelAuthTimeoutTimer() {
        if (authTimeoutTimer != null) {
            authTimeoutTimer.cancel();
        }
    }

    /**
     * Scans up to 10 s (10 * 1000L ms) for the lock's mac, then connects. Every failure along the
     * way falls back to a direct connect(), so attempts repeat while the screen is not finishing.
     */
    private void scanAndConnect() {
        isForceScanBeforeConnect = false;
        YnBleManager.getInstance().scanAndConnect(ynBluetoothDevice.getMac(), 10 * 1000L, new YnBleScanAndConnectCallback() {

            @Override
            public void onScanStarted(boolean success) {
                super.onScanStarted(success);
                Log.e("!!!!!", "isFinish" + BluetoothDeviceMainActivity.this.isFinishing());
                // If the scan cannot start, a direct connect by mac is tried instead.
                if (!success && !BluetoothDeviceMainActivity.this.isFinishing()) {
                    connect();
                }
            }

            @Override
            public void onScanFinished(BleDevice scanResult) {
                super.onScanFinished(scanResult);
                Log.e("!!!!!", "isFinish" + BluetoothDeviceMainActivity.this.isFinishing());
                if (!isFinishing()) {
                    // A found device is stored for later commands and extras. An empty result
                    // falls back to a direct connect.
                    if (scanResult != null) {
                        bleDevice = scanResult;
                    } else {
                        connect();
                    }
                }
            }

            @Override
            public void onStartConnect() {
                super.onStartConnect();
                if (!BluetoothDeviceMainActivity.this.isFinishing()) {
                    BluetoothDeviceMainActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
                            lock_onlineStateText.setText(R.string.connecting);
                            lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOffline));
                        }
                    });
                    // The auth timeout starts at the connect stage, so a connect that stalls
                    // before authentication is still dropped after five seconds.
                    initAuthTimeoutTimer();
                }
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                super.onConnectFail(bleDevice, exception);
                if (!isFinishing()) {
                    cancelAuthTimeoutTimer();
                    // The retry uses connect(), not another scan.
                    connect();
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                super.onConnectSuccess(bleDevice, gatt, status);
                if (!BluetoothDeviceMainActivity.this.isFinishing()) {
                    // The device is stored and broadcast before authentication; isAuthed decides
                    // later what may be sent.
                    BluetoothDeviceMainActivity.this.bleDevice = bleDevice;
                    Intent intent = new Intent();
                    intent.setAction("BleDeviceConnectSuccess");
                    intent.putExtra("BleDevice", bleDevice);
                    sendBroadcast(intent);
                    initAuthTimeoutTimer();
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                super.onDisConnected(isActiveDisConnected, device, gatt, status);
                // Buffered history is uploaded before the isFinishing check, so it is sent even
                // while the screen closes.
                saveLog();
                if (!isFinishing()) {
                    battery = 0;
                    updateLockInfo();
                    lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
                    lock_onlineStateText.setText(R.string.disconnect);
                    lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOffline));
                    Intent intent = new Intent();
                    intent.setAction("BleDeviceDisconnect");
                    intent.putExtra("BleDevice", bleDevice);
                    sendBroadcast(intent);
                    // The flag set by a successful unlock chooses a fresh scan for this reconnect;
                    // otherwise the lock is reconnected by mac.
                    if (isForceScanBeforeConnect) {
                        scanAndConnect();
                    } else {
                        connect();
                    }
                    cancelAuthTimeoutTimer();
                }
            }

        });
    }

    /**
     * Connects straight by mac without scanning. Both conditions are always evaluated because the
     * operator is a non-short-circuit and, and nothing happens while finishing or with Bluetooth
     * off.
     */
    private void connect() {
        boolean blueEnable = YnBleManager.getInstance().isBlueEnable();
        if (!isFinishing() & blueEnable) {
            YnBleManager.getInstance().connect(ynBluetoothDevice.getMac(), new YnBleConnectCallback() {

                @Override
                public void onStartConnect() {
                    super.onStartConnect();
                    if (!BluetoothDeviceMainActivity.this.isFinishing()) {
                        BluetoothDeviceMainActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
                                // This path shows the disconnected text while connecting and
                                // switches to "connecting" once services are found; the scan path
                                // shows "connecting" at its start.
                                lock_onlineStateText.setText(R.string.disconnect);
                                lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOffline));
                            }
                        });
                    }
                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    super.onConnectFail(bleDevice, exception);
                    if (!isFinishing()) {
                        cancelAuthTimeoutTimer();
                        connect();
                    }
                }

                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    super.onConnectSuccess(bleDevice, gatt, status);
                    if (!BluetoothDeviceMainActivity.this.isFinishing()) {
                        BluetoothDeviceMainActivity.this.bleDevice = bleDevice;
                        Intent intent = new Intent();
                        intent.setAction("BleDeviceConnectSuccess");
                        intent.putExtra("BleDevice", bleDevice);
                        sendBroadcast(intent);
                        initAuthTimeoutTimer();
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    if (!BluetoothDeviceMainActivity.this.isFinishing()) {
                        BluetoothDeviceMainActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
                                lock_onlineStateText.setText(R.string.connecting);
                                lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOffline));
                                // The timer is armed again from the UI thread at service
                                // discovery, so the five seconds count from this stage.
                                initAuthTimeoutTimer();
                            }
                        });
                    }
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                    // Unlike the scan path's handler, this one does not call saveLog; buffered
                    // history waits for the next upload trigger.
                    super.onDisConnected(isActiveDisConnected, device, gatt, status);
                    if (!isFinishing()) {
                        battery = 0;
                        updateLockInfo();
                        lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
                        lock_onlineStateText.setText(R.string.disconnect);
                        lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOffline));
                        Intent intent = new Intent();
                        intent.setAction("BleDeviceDisconnect");
                        intent.putExtra("BleDevice", bleDevice);
                        sendBroadcast(intent);
                        if (isForceScanBeforeConnect) {
                            scanAndConnect();
                        } else {
                            connect();
                        }
                        cancelAuthTimeoutTimer();
                    }

                }

            });
        }
    }

    /**
     * Counters written only to the log: records accepted from history, and batch uploads that
     * succeeded or failed.
     */
    int receiveNumber=0;
    int receiveSuccess=0;
    int receiveFail=0;
    /**
     * Installs one handler per lock command on the shared YnBleManager. Together they form the
     * chain after authentication: capability, time and battery, user statistics, user or force
     * sync, history, options, share cleanup. Results meant for other screens are passed on as
     * broadcasts.
     */
    private void setYnBleCommandCallback() {
        YnBleManager.getInstance().setIndicateCallback(new YnBleIndicateCallback() {

            @Override
            public void onCharacteristicChangedSuccess() {
                // Once indications are enabled, authentication is requested and the five-second
                // timeout restarts for it.
                YnBleManager.getInstance().bleCmdReqAuth();
                initAuthTimeoutTimer();
            }

            @Override
            public void onCharacteristicChangedFail() {
                cancelAuthTimeoutTimer();
            }
        });
        YnBleManager.getInstance().setRequestAuthCallback(new YnBleRequestAuthCallback() {

            @Override
            public void onSuccess() {
                // Authentication succeeded, so the timeout is cancelled, the header shows online,
                // and the chain starts at the first step whose data is still missing.
                cancelAuthTimeoutTimer();
                lock_onlineStatePoint.setImageResource(R.drawable.online_point);
                lock_onlineStateText.setText(R.string.connected);
                lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOnline));
                updateLockInfo();
                if (ynBleCapability == null) {
                    YnBleManager.getInstance().bleCmdGetCapability();
                } else if (ynBleCapability.isBatteryCheckCapability()) {
                    YnBleManager.getInstance().bleCmdSyncTimeBattery();
                } else {
                    YnBleManager.getInstance().bleCmdGetUserStatistics();
                }
            }

            @Override
            public void onFail() {
                // A failed authentication cannot be retried from here: the dialog cannot be
                // cancelled and its button closes the screen.
                new AlertDialog.Builder(BluetoothDeviceMainActivity.this).setCancelable(false).setTitle(getResources().getString(R.string.tips)).setMessage(getResources().getString(R.string.auth_fail)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
            }
        });
        YnBleManager.getInstance().setGetCapabilityCallback(new YnBleGetCapabilityCallback() {

            @Override
            public void onSuccess(YnBleCapability ynBleCapability) {
                // The lock's own capability is backed up to the cloud as hex; the result is
                // ignored and the chain does not wait for it.
                ALinkRequestManager.requestBackUpDevicePrivateData(ynBluetoothDevice.getUuid(), "Capability", QualariaUtils.bytesToHexString(ynBleCapability.toCapabilityBitMap()), new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object data) {

                    }

                    @Override
                    public void onFailed(TransitoryRequest request, AError error) {

                    }
                });
                BluetoothDeviceMainActivity.this.ynBleCapability = ynBleCapability;
                if (ynBleCapability.isTempPasswordCapability()) {
                    tempPasswordLayout.setAlpha(1.0f);
                }
                // Locks with battery checking sync time and battery next; the others go straight
                // to user statistics.
                if (ynBleCapability.isBatteryCheckCapability()) {
                    YnBleManager.getInstance().bleCmdSyncTimeBattery();
                } else {
                    YnBleManager.getInstance().bleCmdGetUserStatistics();
                }
            }

            @Override
            public void onFail() {

            }
        });
        YnBleManager.getInstance().setSyncTimeBatteryCallback(new YnBleSyncTimeBatteryCallback() {

            @Override
            public void onSuccess(int battery) {
                // The next command is sent before the battery is stored and the header redrawn.
                YnBleManager.getInstance().bleCmdGetUserStatistics();
                BluetoothDeviceMainActivity.this.battery = battery;
                updateLockInfo();
            }

            @Override
            public void onFail() {

            }
        });
        YnBleManager.getInstance().setGetUserStatisticsCallback(new YnBleGetUserStatisticsCallback() {

            @Override
            public void onSuccess(int totalUser, int unSyncUser) {
                // While the cloud key list has not arrived, statistics are asked for again at
                // once, and this repeats until it has. Example with totalUser 5: unSyncUser 0 and
                // 5 keys goes to history; unSyncUser 0 and 4 keys forces a full sync; unSyncUser 2
                // syncs the changed users.
                if (qualariaKeys == null) {
                    YnBleManager.getInstance().bleCmdGetUserStatistics();
                } else if (unSyncUser == 0) {
                    if (qualariaKeys.size() == totalUser) {
                        YnBleManager.getInstance().bleCmdSyncHistory();
                    } else {
                        BluetoothDeviceMainActivity.this.totalUser = totalUser;
                        BluetoothDeviceMainActivity.this.forceSyncUserIDArray = new ArrayList<>();
                        YnBleManager.getInstance().bleCmdForceSyncUser();
                    }
                } else {
                    BluetoothDeviceMainActivity.this.totalUser = totalUser;
                    YnBleManager.getInstance().bleCmdSyncUser();
                }
            }

            @Override
            public void onFail() {

            }
        });
        YnBleManager.getInstance().setSyncUserCallback(new YnBleSyncUserCallback() {

            @Override
            public void onSuccess(int operation, int keyId, int keyProperty, int keyType) {
                // 0x01 adds a key and 0x00 removes every key with that index. Other operation
                // values are ignored.
                if (operation == YnBleKeyOperation.ADD) {
                    // Keys added from the lock have no name, and no check is made for an index
                    // that is already in the list.
                    QualariaKey qualariaKey = new QualariaKey();
                    qualariaKey.setKeyIndex(keyId);
                    qualariaKey.setKeyProperty(keyProperty);
                    qualariaKey.setKeyType(keyType);
                    qualariaKeys.add(qualariaKey);
                    Intent intent = new Intent();
                    intent.setAction("QualariaKeysChange");
                    intent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                    sendBroadcast(intent);
                } else if (operation == YnBleKeyOperation.DELETE) {
                    Iterator<QualariaKey> qualariaKeyIterator = qualariaKeys.iterator();
                    while (qualariaKeyIterator.hasNext()) {
                        QualariaKey qualariaKey = qualariaKeyIterator.next();
                        if (qualariaKey.getKeyIndex() == keyId) {
                            qualariaKeyIterator.remove();
                        }
                    }
                    Intent intent = new Intent();
                    intent.setAction("QualariaKeysChange");
                    intent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                    sendBroadcast(intent);
                }

            }

            @Override
            public void onSyncFinish() {
                // The counts decide the next step. If 3 keys plus 2 added now equal totalUser 5,
                // history follows and the list is uploaded. If they still differ, a full force
                // sync rebuilds the list, and the upload happens at its end instead.
                if (totalUser == qualariaKeys.size()) {
                    YnBleManager.getInstance().bleCmdSyncHistory();
                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFail() {

                        }
                    });
                } else {
                    forceSyncUserIDArray = new ArrayList<>();
                    YnBleManager.getInstance().bleCmdForceSyncUser();
                }
            }

            @Override
            public void onFail() {

            }
        });
        YnBleManager.getInstance().setForceSyncUserCallback(new YnBleForceSyncUserCallback() {

            @Override
            public void onSuccess(int keyId, int keyProperty, int keyType) {
                // The index list is rebuilt for each reported key, so a key added for an earlier
                // report counts as present for later ones.
                List<Integer> qualariaKeysIndexArray = new ArrayList<>();
                for (QualariaKey qualariaKey :
                        qualariaKeys) {
                    qualariaKeysIndexArray.add(qualariaKey.getKeyIndex());
                }
                //云记录没有写入密钥记录的
                if(!(qualariaKeysIndexArray.contains(keyId))){
                    QualariaKey qualariaKey = new QualariaKey();
                    qualariaKey.setKeyIndex(keyId);
                    qualariaKey.setKeyType(keyType);
                    qualariaKey.setKeyProperty(keyProperty);
                    qualariaKeys.add(qualariaKey);
                }
                Intent intent = new Intent();
                intent.setAction("QualariaKeysChange");
                intent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                sendBroadcast(intent);
                // Every reported id is recorded, including ones already in the list, because the
                // finish step keeps only recorded ids.
                forceSyncUserIDArray.add(keyId);
            }

            @Override
            public void onSyncFinish() {
                // History sync is requested first, then the list is pruned and uploaded. For
                // example, with cloud indexes {1,2,9} and reports 1, 2, 4, index 4 was added while
                // reporting and 9 is removed here, giving {1,2,4}.
                YnBleManager.getInstance().bleCmdSyncHistory();
                Iterator<QualariaKey> qualariaKeysIterator = qualariaKeys.iterator();
                while (qualariaKeysIterator.hasNext()) {
                    QualariaKey qualariaKey = qualariaKeysIterator.next();
                    if (!forceSyncUserIDArray.contains(qualariaKey.getKeyIndex())) {
                        qualariaKeysIterator.remove();
                    }
                }
                ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFail() {

                    }
                });
            }

            @Override
            public void onFail() {

            }
        });
        YnBleManager.getInstance().setSyncHistoryCallback(new YnBleSyncHistoryCallback() {

            @Override
            public void onSuccess(int historyType, int keyId, long timeStamp) {
                int logAction = 0;
                int keyType = 0;
                String keyName = "";
                boolean isLogAbnormal = false;

                // Only keyName from this lookup reaches the record, since every history type that
                // is kept sets keyType itself below. An unknown keyId leaves the name empty.
                for (QualariaKey qualariaKey : qualariaKeys) {
                    if (keyId == qualariaKey.getKeyIndex()) {
                        keyType = qualariaKey.getKeyType();
                        keyName = qualariaKey.getKeyName();
                        break;
                    }
                }
                // Sets logAction by event kind: 2 for unlock, 13 for freeze, 8 for add, 15 for
                // delete and 14 for alarms. The two alarm kinds use keyType 0 and 4. Any other
                // history type is marked abnormal and dropped.
                switch (historyType) {
                    case YnBleHistoryType.FINGERPRINT_UNLOCK:
                        logAction = 2;
                        keyType = YnBleKeyType.FINGERPRINT;
                        break;
                    case YnBleHistoryType.PASSWORD_UNLOCK:
                        logAction = 2;
                        keyType = YnBleKeyType.PASSWORD;
                        break;
                    case YnBleHistoryType.RFIC_UNLOCK:
                        logAction = 2;
                        keyType = YnBleKeyType.RFIC;
                        break;
                    case YnBleHistoryType.KEY_UNLOCK:
                        logAction = 2;
                        keyType = YnBleKeyType.KEY;
                        break;
                    case YnBleHistoryType.REMOTE_UNLOCK:
                        logAction = 2;
                        keyType = YnBleKeyType.REMOTE;
                        break;
                    case YnBleHistoryType.BLUETOOTH_UNLOCK:
                        logAction = 2;
                        keyType = YnBleKeyType.BLUETOOTH;
                        break;
                    case YnBleHistoryType.FACE_UNLOCK:
                        logAction = 2;
                        keyType = YnBleKeyType.FACE;
                        break;
                    case YnBleHistoryType.TEMP_PASSWORD_UNLOCK:
                        logAction = 2;
                        keyType = YnBleKeyType.TEMP_PASSWORD;
                        break;
                    case YnBleHistoryType.FINGERPRINT_FREEZE:
                        logAction = 13;
                        keyType = YnBleKeyType.FINGERPRINT;
                        break;
                    case YnBleHistoryType.PASSWORD_FREEZE:
                        logAction = 13;
                        keyType = YnBleKeyType.PASSWORD;
                        break;
                    case YnBleHistoryType.RFIC_FREEZE:
                        logAction = 13;
                        keyType = YnBleKeyType.RFIC;
                        break;
                    case YnBleHistoryType.KEY_FREEZE:
                        logAction = 13;
                        keyType = YnBleKeyType.KEY;
                        break;
                    case YnBleHistoryType.REMOTE_FREEZE:
                        logAction = 13;
                        keyType = YnBleKeyType.REMOTE;
                        break;
                    case YnBleHistoryType.BLUETOOTH_FREEZE:
                        logAction = 13;
                        keyType = YnBleKeyType.BLUETOOTH;
                        break;
                    case YnBleHistoryType.FACE_FREEZE:
                        logAction = 13;
                        keyType = YnBleKeyType.FACE;
                        break;
                    case YnBleHistoryType.FINGERPRINT_ADD:
                        logAction = 8;
                        keyType = YnBleKeyType.FINGERPRINT;
                        break;
                    case YnBleHistoryType.PASSWORD_ADD:
                        logAction = 8;
                        keyType = YnBleKeyType.PASSWORD;
                        break;
                    case YnBleHistoryType.RFIC_ADD:
                        logAction = 8;
                        keyType = YnBleKeyType.RFIC;
                        break;
                    case YnBleHistoryType.KEY_ADD:
                        logAction = 8;
                        keyType = YnBleKeyType.KEY;
                        break;
                    case YnBleHistoryType.REMOTE_ADD:
                        logAction = 8;
                        keyType = YnBleKeyType.REMOTE;
                        break;
                    case YnBleHistoryType.BLUETOOTH_ADD:
                        logAction = 8;
                        keyType = YnBleKeyType.BLUETOOTH;
                        break;
                    case YnBleHistoryType.FACE_ADD:
                        logAction = 8;
                        keyType = YnBleKeyType.FACE;
                        break;
                    case YnBleHistoryType.FINGERPRINT_DELETE:
                        logAction = 15;
                        keyType = YnBleKeyType.FINGERPRINT;
                        break;
                    case YnBleHistoryType.PASSWORD_DELETE:
                        logAction = 15;
                        keyType = YnBleKeyType.PASSWORD;
                        break;
                    case YnBleHistoryType.RFIC_DELETE:
                        logAction = 15;
                        keyType = YnBleKeyType.RFIC;
                        break;
                    case YnBleHistoryType.KEY_DELETE:
                        logAction = 15;
                        keyType = YnBleKeyType.KEY;
                        break;
                    case YnBleHistoryType.REMOTE_DELETE:
                        logAction = 15;
                        keyType = YnBleKeyType.REMOTE;
                        break;
                    case YnBleHistoryType.BLUETOOTH_DELETE:
                        logAction = 15;
                        keyType = YnBleKeyType.BLUETOOTH;
                        break;
                    case YnBleHistoryType.FACE_DELETE:
                        logAction = 15;
                        keyType = YnBleKeyType.FACE;
                        break;
                    case YnBleHistoryType.ANTITHEFT_ALARM:
                        logAction = 14;
                        keyType = 0;
                        break;
                    case YnBleHistoryType.ELECTRON_SECURITY_ALARM:
                        logAction = 14;
                        keyType = 4;
                        break;
                    default:
                        isLogAbnormal = true;
                        break;
                }
                if (!isLogAbnormal) {
                    receiveNumber++;
                    Log.e("receiveNumber",""+receiveNumber);
                    if (dataKeys == null) {
                        dataKeys = new ArrayList<>();
                    }
                    if (dataStrings == null) {
                        dataStrings = new ArrayList<>();
                    }
                    if (timeStamps == null) {
                        timeStamps = new ArrayList<>();
                    }
                    // For a password unlock of key 3 named "Home", the record reads
                    // "2,0,3,P,Home,D", where P is YnBleKeyType.PASSWORD and D the date text from
                    // stringToDate. A comma inside keyName would add a field.
                    String dataString = String.format("%d,%d,%d,%d,%s,%s", logAction, 0, keyId, keyType, keyName, QualariaUtils.stringToDate(String.valueOf(timeStamp)));
                    dataKeys.add("Log");
                    dataStrings.add(dataString);
                    timeStamps.add(String.valueOf(timeStamp));

                    // Records are uploaded in batches of 40. The buffers start anew when the request
                    // is sent; a failed batch is put back in front of them for the next upload.
                    if (dataKeys.size() >= 40) {
                        // With 95 records, batches of 40 go out at the 40th and 80th record, and
                        // onSyncFinish sends the last 15.
                        final List<String> sentKeys = dataKeys, sentStrings = dataStrings, sentStamps = timeStamps;
                        dataKeys = new ArrayList<>();
                        dataStrings = new ArrayList<>();
                        timeStamps = new ArrayList<>();
                        ALinkRequestManager.requestBatchSetDeviceStatusToServer(ynBluetoothDevice.getUuid(), sentKeys, sentStrings, sentStamps, new ALinkRequestManager.RequestCallBack() {
                            @Override
                            public void onSuccess(Object data) {
                                // After a successful batch, the log list is reloaded 2 s later
                                // from a Timer thread if the screen is still open.
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (!BluetoothDeviceMainActivity.this.isFinishing()) {
                                            pullToRefresh();
                                        }
                                    }
                                }, 2000);
                                receiveSuccess++;
                                Log.e("receiveNumber","success"+receiveSuccess);
                            }

                            @Override
                            public void onFailed(TransitoryRequest request, AError error) {
                                keepUnsentLog(sentKeys, sentStrings, sentStamps);
                                receiveFail++;
                                Log.e("receiveNumber","fail"+receiveFail);
                            }
                        });
                    }
                }
            }

            @Override
            public void onSyncFinish() {
                // The rest of the chain, GetOptions and then share cleanup, runs whether or not
                // the final upload succeeds. It also runs when nothing is left to upload. A failed
                // upload puts its records back in front of the buffers for the next one.
                if (dataKeys != null && dataKeys.size() > 0 && dataStrings != null && dataStrings.size() > 0 && timeStamps != null && timeStamps.size() > 0) {
                    final List<String> sentKeys = dataKeys, sentStrings = dataStrings, sentStamps = timeStamps;
                    dataKeys = new ArrayList<>();
                    dataStrings = new ArrayList<>();
                    timeStamps = new ArrayList<>();
                    ALinkRequestManager.requestBatchSetDeviceStatusToServer(ynBluetoothDevice.getUuid(), sentKeys, sentStrings, sentStamps, new ALinkRequestManager.RequestCallBack() {
                        @Override
                        public void onSuccess(Object data) {
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (!BluetoothDeviceMainActivity.this.isFinishing()) {
                                        pullToRefresh();
                                    }
                                }
                            }, 2000);
                            YnBleManager.getInstance().bleCmdGetOptions(false);
                            clearShareUserByShareDeviceList();
                        }

                        @Override
                        public void onFailed(TransitoryRequest request, AError error) {
                            keepUnsentLog(sentKeys, sentStrings, sentStamps);
                            new Timer().schedule(new TimerTask() {

                                @Override
                                public void run() {
                                    if (!BluetoothDeviceMainActivity.this.isFinishing()) {
                                        pullToRefresh();
                                    }
                                }
                            }, 2000);
                            YnBleManager.getInstance().bleCmdGetOptions(false);
                            clearShareUserByShareDeviceList();
                        }
                    });
                } else {
                    pullToRefresh();
                    YnBleManager.getInstance().bleCmdGetOptions(false);
                    clearShareUserByShareDeviceList();
                }
            }

            @Override
            public void onFail() {

            }
        });
        // Passes each enrollment result on as an "EnrollUser." action for the key screens, with
        // key id, type and property where the lock supplies them. Several results upload buffered
        // history first.
        YnBleManager.getInstance().setEnrollUserCallback(new YnBleEnrollUserCallback() {

            @Override
            public void onSuccess(int keyId, int keyType, int keyProperty) {
                Intent intent = new Intent();
                intent.putExtra("KeyId", keyId);
                intent.putExtra("KeyType", keyType);
                intent.putExtra("KeyProperty", keyProperty);
                intent.setAction("EnrollUser.EOK");
                sendBroadcast(intent);
            }

            @Override
            public void onWaiting(int keyType) {
                saveLog();
                Intent intent = new Intent();
                intent.putExtra("KeyType", keyType);
                intent.setAction("EnrollUser.EWAITING");
                sendBroadcast(intent);
            }

            @Override
            public void onTimeOut() {
                Intent intent = new Intent();
                intent.setAction("EnrollUser.ETTIMEOUT");
                sendBroadcast(intent);
            }

            @Override
            public void onContinue() {
                Intent intent = new Intent();
                intent.setAction("EnrollUser.ECONTINUE");
                sendBroadcast(intent);
            }

            @Override
            public void onBadQuality() {
                Intent intent = new Intent();
                intent.setAction("EnrollUser.EBADQUALITY");
                sendBroadcast(intent);
            }

            @Override
            public void onAdminFull(int keyType) {
                saveLog();
                Intent intent = new Intent();
                intent.putExtra("KeyType", keyType);
                intent.setAction("EnrollUser.EADMINFULL");
                sendBroadcast(intent);
            }

            @Override
            public void onFingerprintExist() {
                Intent intent = new Intent();
                intent.setAction("EnrollUser.EFPEXIST");
                sendBroadcast(intent);
            }

            @Override
            public void onRFICExist() {
                Intent intent = new Intent();
                intent.setAction("EnrollUser.ERFICEXIST");
                sendBroadcast(intent);
            }

            @Override
            public void onPasswordExist() {
                Intent intent = new Intent();
                intent.setAction("EnrollUser.EPWDEXIST");
                sendBroadcast(intent);
            }

            @Override
            public void onFingerprintFull() {
                saveLog();
                Intent intent = new Intent();
                intent.setAction("EnrollUser.EFPFULL");
                sendBroadcast(intent);
            }

            @Override
            public void onRFICEFull() {
                saveLog();
                Intent intent = new Intent();
                intent.setAction("EnrollUser.ERFICFULL");
                sendBroadcast(intent);
            }

            @Override
            public void onPasswordFull() {
                saveLog();
                Intent intent = new Intent();
                intent.setAction("EnrollUser.EPWDFULL");
                sendBroadcast(intent);
            }

            @Override
            public void onFail() {
                saveLog();
                
            }
        });
        // Passes each modify result on as a "ModifyUser." action, uploading buffered history first
        // in every case.
        YnBleManager.getInstance().setModifyUserCallback(new YnBleModifyUserCallback() {

            @Override
            public void onSuccess(int keyId, int keyType, int keyProperty) {
                saveLog();
                Intent intent = new Intent();
                intent.setAction("ModifyUser.EOK");
                intent.putExtra("KeyId", keyId);
                intent.putExtra("KeyType", keyType);
                intent.putExtra("KeyProperty", keyProperty);
                sendBroadcast(intent);
            }

            @Override
            public void onAdminFull(int keyType) {
                saveLog();
                Intent intent = new Intent();
                intent.setAction("ModifyUser.EADMINFULL");
                sendBroadcast(intent);
            }

            @Override
            public void onPasswordExist() {
                saveLog();
                Intent intent = new Intent();
                intent.setAction("ModifyUser.EPWDEXIST");
                sendBroadcast(intent);
            }

            @Override
            public void onFail() {
                saveLog();
                Intent intent = new Intent();
                intent.setAction("ModifyUser.EFAIL");
                sendBroadcast(intent);
            }
        });
        YnBleManager.getInstance().setClearUserCallback(new YnBleClearUserCallback() {

            // Mirrors the DeleteShare receiver case: matching keys are removed, and a removed
            // type-6 key also unbinds its share account when that uid is still a related account.
            // Here the list is uploaded once after the loop, even when no key matched.
            @Override
            public void onSuccess(int keyId) {
                saveLog();

                Iterator<QualariaKey> qualariaKeyIterator = qualariaKeys.iterator();
                while (qualariaKeyIterator.hasNext()) {
                    QualariaKey qualariaKey = qualariaKeyIterator.next();
                    if (qualariaKey.getKeyIndex() == keyId) {
                        qualariaKeyIterator.remove();
                        if (qualariaKey.getKeyType() == QualariaKey.BLUETOOTH_KEY) {
                            String deleteShareDeviceUid = shareDeviceIndexMap.get(qualariaKey.getKeyIndex());
                            if (relAccountsIDMap != null && relAccountsIDMap.containsKey(deleteShareDeviceUid)) {
                                ALinkRequestManager.requestUnbindByManager(ynBluetoothDevice.getUuid(), relAccountsIDMap.get(shareDeviceIndexMap.get(qualariaKey.getKeyIndex())), new ALinkRequestManager.RequestCallBack() {
                                    @Override
                                    public void onSuccess(Object data) {

                                    }

                                    @Override
                                    public void onFailed(TransitoryRequest request, AError error) {

                                    }
                                });
                            }
                        }
                    }
                }

                ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent();
                        intent.setAction("DeleteBluetoothDeviceKeySuccess");
                        sendBroadcast(intent);
                        Intent keysChangeIntent = new Intent();
                        keysChangeIntent.setAction("QualariaKeysChange");
                        keysChangeIntent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                        sendBroadcast(keysChangeIntent);
                    }

                    @Override
                    public void onFail() {

                    }
                });
            }

            @Override
            public void onDelOnlyAdmin() {
                // The lock refused to remove its only admin; the key screen is told, and the list
                // is left as it is.
                saveLog();
                Intent intent = new Intent();
                intent.setAction("DeleteBluetoothDeviceKeyOnlyAdmin");
                sendBroadcast(intent);
            }

            @Override
            public void onFail() {
                saveLog();
                Intent intent = new Intent();
                intent.setAction("DeleteBluetoothDeviceKeyFail");
                sendBroadcast(intent);
            }
        });
        YnBleManager.getInstance().setUnBindCallback(new YnBleUnBindCallback() {

            @Override
            public void onSuccess() {
                // Only announces the unbind; this screen does not close by itself.
                Intent intent = new Intent();
                intent.setAction("BluetoothDeviceUnbindSuccess");
                sendBroadcast(intent);
            }

            @Override
            public void onFail() {
                
            }
        });
        YnBleManager.getInstance().setUnLockCallback(new YnBleUnLockCallback() {

            @Override
            public void onSuccess() {
                saveLog();
                // The flag makes the reconnect after this forced disconnect use a fresh scan;
                // scanAndConnect clears it again.
                isForceScanBeforeConnect = true;
                YnBleManager.getInstance().disconnectAllDevice();
            }

            @Override
            public void onFail() {
                saveLog();
            }
        });
        YnBleManager.getInstance().setGetVersionCallback(new YnBleGetVersionCallback() {

            // Version results are received but not used.
            @Override
            public void onSuccess(String hardwareVersion, String softwareVersion) {

            }

            @Override
            public void onFail() {

            }
        });
        YnBleManager.getInstance().setGetOptionsCallback(new YnBleGetOptionsCallback() {

            @Override
            public void onSuccess(final YnBleOptions ynBleOptions) {
                // After the options are passed on, the remaining temp-password count is checked
                // unless a warning has already been shown; the same check runs when reading
                // options fails.
                saveLog();
                Intent intent = new Intent();
                intent.setAction("GetOptionsSuccess");
                intent.putExtra("YnBleOptions", ynBleOptions);
                sendBroadcast(intent);
                if (!isNotifyTempPasswordRemain) {
                    
                    getDeviceTempPasswordRemain(false);
                }
            }

            @Override
            public void onFail() {
                saveLog();
                if (!isNotifyTempPasswordRemain) {
                    
                    getDeviceTempPasswordRemain(false);
                }
            }
        });
        YnBleManager.getInstance().setSetOptionsCallback(new YnBleSetOptionsCallback() {

            @Override
            public void onSuccess(YnBleOptions ynBleOptions) {
                Intent intent = new Intent();
                intent.setAction("SetOptionsSuccess");
                intent.putExtra("YnBleOptions", ynBleOptions);
                sendBroadcast(intent);
                // The options are read back after a change, so the options screen also receives a
                // GetOptionsSuccess with the lock's current values.
                YnBleManager.getInstance().bleCmdGetOptions(false);
            }

            @Override
            public void onFail() {
                Intent intent = new Intent();
                intent.setAction("SetOptionsFail");
                sendBroadcast(intent);
            }
        });
        YnBleManager.getInstance().setGenRandTblCallback(new YnBleGenRandTblCallback() {

            @Override
            public void onSuccess(String randSeed, List<YnBleTempPswRand> ynBleTempPswRands) {
                saveLog();
                // The new seed and table replace the cloud record; the toast reports whether that
                // write, not the lock command, succeeded.
                saveTempPasswordRandom(randSeed, ynBleTempPswRands, new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        Toast.makeText(BluetoothDeviceMainActivity.this, getResources().getString(R.string.temp_password_reset_success), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailed(TransitoryRequest request, AError error) {
                        Toast.makeText(BluetoothDeviceMainActivity.this, getResources().getString(R.string.temp_password_reset_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFail() {
                saveLog();
                Toast.makeText(BluetoothDeviceMainActivity.this, getResources().getString(R.string.temp_password_reset_fail), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes "seed;r1+r2+...+", with a trailing "+" that String.split ignores when reading. An
     * empty list writes "seed;", which both readers treat as having no entries.
     */
    private void saveTempPasswordRandom(String randSeed, List<YnBleTempPswRand> ynBleTempPswRands, ALinkRequestManager.RequestCallBack requestCallBack) {
        StringBuilder sb = new StringBuilder();
        sb.append(randSeed);
        sb.append(";");
        for (YnBleTempPswRand ynBleTempPswRand :
                ynBleTempPswRands) {
            sb.append(ynBleTempPswRand.getRand()).append("+");
        }
        ALinkRequestManager.requestBackUpDevicePrivateData(ynBluetoothDevice.getUuid(), "TempPasswordRandom", sb.toString(), requestCallBack);
    }

    /**
     * Sends any buffered history and starts the buffers anew; a failed send puts its records back
     * in front of them for the next upload. After a successful send, the list is refreshed 2 s
     * later if the screen is still open.
     */
    public void saveLog() {
        // Nothing is sent unless all three buffers hold records; a call with empty buffers does
        // nothing.
        if (dataKeys != null && dataKeys.size() > 0 && dataStrings != null && dataStrings.size() > 0 && timeStamps != null && timeStamps.size() > 0) {
            final List<String> sentKeys = dataKeys, sentStrings = dataStrings, sentStamps = timeStamps;
            dataKeys = new ArrayList<>();
            dataStrings = new ArrayList<>();
            timeStamps = new ArrayList<>();
            ALinkRequestManager.requestBatchSetDeviceStatusToServer(ynBluetoothDevice.getUuid(), sentKeys, sentStrings, sentStamps, new ALinkRequestManager.RequestCallBack() {
                @Override
                public void onSuccess(Object data) {
                    // isFinishing is checked when the reply arrives and again after the 2 s delay,
                    // since the screen can close in between.
                    if (!isFinishing()) {
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (!BluetoothDeviceMainActivity.this.isFinishing()) {
                                    pullToRefresh();
                                }
                            }
                        }, 2000);
                    }
                }

                @Override
                public void onFailed(TransitoryRequest request, AError error) {
                    keepUnsentLog(sentKeys, sentStrings, sentStamps);
                }
            });
        }
    }

    /** History that could not be uploaded goes back in front of the buffers for the next upload. */
    private void keepUnsentLog(List<String> sentKeys, List<String> sentStrings, List<String> sentStamps) {
        // The buffers are never null here, because new lists replaced them when the batch was
        // sent. For a failed batch [a,b] and a buffer now holding [c], the result is [a,b,c],
        // which keeps the records in order.
        dataKeys.addAll(0, sentKeys);
        dataStrings.addAll(0, sentStrings);
        timeStamps.addAll(0, sentStamps);
    }
}
