/*
 * Drives the screen for one Bluetooth lock. It builds a YnBluetoothDevice from the Gateway extra
 * and fetches the lock's keys, details, status and operation log through ALinkRequestManager. It
 * then reads the user's pairing key and scans for and connects to the lock with YnBleManager. Once
 * notifications are on, the lock's replies drive a command chain (authorise, with share-pairing
 * first when the user has no key, then capability, time and battery, user counts, key sync or
 * force sync, history upload, options, share-key pruning), each step issued from the previous
 * step's callback. The key list, the share maps and the buffered history lists are shared by these
 * callbacks and by the broadcast receiver, which applies key edits announced by broadcast and
 * uploads the whole list. Disconnects loop back into a new connect, and a 5-second timer drops the
 * link whenever a connect or authorisation stage goes that long without progress.
 */
package com.dalviza.smartcloudlock.Activity.BluetoothDevice;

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
import com.dalviza.smartcloudlock.Adapter.BluetoothDeviceLogListViewAdapter;
import com.dalviza.smartcloudlock.Model.BluetoothDeviceLog;
import com.dalviza.smartcloudlock.Model.Factory.ModelFactory;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.dalviza.smartcloudlock.Model.YnBluetoothDevice;
import com.dalviza.smartcloudlock.Model.QualariaKey;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.OpenAccountManager;
import com.dalviza.smartcloudlock.Utils.QualariaHash;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.dalviza.smartcloudlock.bluetooth.Constants;
import com.dalviza.smartcloudlock.widget.PopupWindowFactory;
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
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSharePairCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncHistoryCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncTimeBatteryCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleUnBindCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleUnLockCallback;
import com.qualaria.ynblelib.qualaria.model.YnBleTempPswRand;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as the click listener for the header and action buttons; every listener set in
 * initComponent points to onClick here.
 */
public class BluetoothDeviceMainActivity extends Activity implements View.OnClickListener {

    /**
     * Offset of the next page for pullToLoad. initializeLogList resets it to 0, pullToRefresh sets
     * it to the first page's size and each loaded page advances it: for example 50 after a full
     * first page, then 70 after a further 20 entries.
     */
    private int begin = 0;
    /**
     * Page size passed as the count to both log requests. It is never changed, so every request
     * asks for up to 50 entries.
     */
    private int end = 50;

    /**
     * Fires once after 5000 ms and disconnects all devices. initAuthTimeoutTimer replaces it at
     * each connect or auth stage and cancelAuthTimeoutTimer stops it, so this timer drops the link
     * only when a stage goes 5 s without reaching the next one.
     */
    private Timer authTimeoutTimer;
    private TimerTask authTimeoutTask;

    private RefreshLayout refreshLayout;

    private ListView logListView;
    private BluetoothDeviceLogListViewAdapter logListViewAdapter;
    private LinearLayout noLogTipsLayout;
    private TextView emptyView;

    /**
     * Backing list handed to logListViewAdapter when it is created. It is cleared and refilled in
     * place and never reassigned, so notifyDataSetChanged is enough to redraw the list.
     */
    private List<BluetoothDeviceLog> bluetoothDeviceLogs;

    private LinearLayout unlockLayout;
    private LinearLayout tempPasswordLayout;

    /**
     * Built from the Gateway extra in initYnBluetoothDevice. Its uuid keys every cloud request and
     * its MAC is used for every BLE connect.
     */
    private YnBluetoothDevice ynBluetoothDevice;

    /**
     * Null until a scan or connect callback stores the device. isAuthed checks and the extras
     * passed to other screens use whatever value it holds at that moment.
     */
    private BleDevice bleDevice;
    /**
     * Null until getDeviceStatus decodes the cloud copy or the lock answers bleCmdGetCapability.
     * While it is null the temp-password button does nothing, and the post-auth chain asks the
     * lock for it first.
     */
    private YnBleCapability ynBleCapability;
    /**
     * Key list shared by all sync, edit and delete paths. It is null until the cloud fetch in
     * onCreate returns, and becomes an empty list if that fetch fails. The user-statistics
     * callback keeps re-asking the lock while it is still null.
     */
    private List<QualariaKey> qualariaKeys;

    private TextView lock_name;
    private ImageView lock_icon;
    private TextView lock_powerText;
    private ImageView lock_onlineStatePoint;
    private TextView lock_onlineStateText;
    private ProgressBar lock_powerProgressBar;

    /**
     * Percent shown in the header. The time/battery sync sets it, and every disconnect resets it
     * to 0.
     */
    private int battery;
    /**
     * Text of the rename popup. showRenameDialog presets it and nameTextWatcher keeps it current.
     */
    private String name;
    /**
     * Pairing key read from the user's private data. An empty value makes the indicate callback
     * share-pair instead of authorising, and a successful share-pair then replaces it with the new
     * key.
     */
    private String userKey;
    private Gateway gateway;
    private TextWatcher nameTextWatcher;
    /**
     * Set once a temp-password warning popup has been shown. After that, option replies stop
     * triggering the remaining-count check.
     */
    private boolean isNotifyTempPasswordRemain;
    /**
     * Set after a successful unlock so that the next disconnect rescans instead of connecting by
     * MAC; scanAndConnect clears it again.
     */
    private boolean isForceScanBeforeConnect;
    /**
     * Lock's user count from the last statistics reply. It is compared with qualariaKeys.size()
     * when an incremental sync finishes.
     */
    private int totalUser;
    /**
     * Indexes the lock reported during a force sync; keys absent from it are dropped when that
     * sync finishes. It is recreated before every bleCmdForceSyncUser.
     */
    private ArrayList<Integer> forceSyncUserIDArray;
    /**
     * Maps a share key index to the sharer's uid, parsed from the SHAREDEVICELIST data and cut
     * down to uids still in relAccountsIDMap. Deleting a Bluetooth key uses it to find the account
     * to unbind.
     */
    private Map<Integer, String> shareDeviceIndexMap = new HashMap<>();
    // null until the device's detail has come back
    private Map<String, String> relAccountsIDMap;

    /**
     * Three parallel buffers of synced history waiting for upload: entry i of each list belongs to
     * the same log record. They stay null until the first history record arrives.
     */
    private List<String> dataKeys;
    private List<String> dataStrings;
    private List<String> timeStamps;

    /**
     * Sets both flags to false and builds the watcher that the rename popup attaches to its text
     * field.
     */
    public BluetoothDeviceMainActivity() {
        this.isNotifyTempPasswordRemain = false;
        this.isForceScanBeforeConnect = false;
        this.nameTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only this hook does any work. The full current text replaces name on every
                // keystroke, so the save handler sees the latest edit.
                name = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    /**
     * Setup order matters. The device must be built from the intent before any request uses its
     * uuid, and the list views must exist before the first log refresh. getUserKey starts the BLE
     * connection only after the pairing key arrives; the key list, details and status requests run
     * alongside it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetoothdevice_main_new);
        QualariaUtils.setTransparentStatusBar(this);
        initYnBluetoothDevice();
        initComponent();
        registerBroadcastReceiver();
        getUserKey();
        // Loads the lock's stored key list. Later sync callbacks treat a null list as not loaded
        // yet.
        ALinkRequestManager.getQualariaKeysFromCloud(ynBluetoothDevice.getUuid(), new ALinkRequestManager.GetQualariaKeysFromCloudCallback() {
            @Override
            public void onSuccess(final List<QualariaKey> qualariaKeys) {
                BluetoothDeviceMainActivity.this.qualariaKeys = qualariaKeys;
                // The change broadcast carrying the loaded list is sent 500 ms later, from a Timer
                // thread.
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
                // Falls back to an empty list so the user-statistics reply can go ahead, comparing
                // the lock's count with zero keys.
                qualariaKeys = new ArrayList<>();
            }
        });
        getDeviceDetails();
        getDeviceStatus();

    }

    // region 初始化蓝牙锁
    private void initYnBluetoothDevice() {
        // Requires the "gateway" extra. All identity fields are copied from it, and the user
        // counts as manager until getDeviceDetails reads managerFlag.
        gateway = (Gateway) this.getIntent().getSerializableExtra("gateway");
        ynBluetoothDevice = new YnBluetoothDevice();
        ynBluetoothDevice.setMac(gateway.getMac());
        ynBluetoothDevice.setUuid(gateway.getUuid());
        ynBluetoothDevice.setModel(gateway.getModel());
        ynBluetoothDevice.setDisplayName(gateway.getDisplayName());
        ynBluetoothDevice.setNickName(gateway.getNickName());
        ynBluetoothDevice.setManager(true);
    }
    // endregion

    // region 初始化控件
    private void initComponent() {

        // Finds the views and wires every button to onClick. It dims the temp-password button to
        // half opacity until a capability with temp-password support is seen, draws the header,
        // then sets up the pull-to-refresh list and loads the first log page.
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
        tempPasswordLayout.setAlpha(0.5f);

        returnLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        lock_rename.setOnClickListener(this);
        unlockLayout.setOnClickListener(this);
        keyManageLayout.setOnClickListener(this);
        tempPasswordLayout.setOnClickListener(this);

        updateLockInfo();

        logListView = findViewById(R.id.bluetoothDeviceActivity_log);
        refreshLayout = findViewById(R.id.bluetoothDeviceActivity_reFreshLayout);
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
        // Initial log load. Later loads come from the pull gestures and from the history uploads.
        pullToRefresh();
    }
    // endregion

    // region 更新锁信息
    private void updateLockInfo() {
        // Redraws the header from gateway and battery. It runs again after renames, auth success,
        // battery sync and disconnects. The icon loads with memory and disk caching in RGB_565
        // format.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_onloading)
                .showImageOnFail(R.drawable.image_onfail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoader.getInstance().displayImage(gateway.getThumbnail(), lock_icon, options);
        // The nickname is shown when set; otherwise the display name is shown.
        if (gateway.getNickName() != null) {
            lock_name.setText(gateway.getNickName());
        } else {
            lock_name.setText(gateway.getDisplayName());
        }
        // Shown as label, colon, number and percent sign; after a disconnect, battery 0 gives
        // "…:0%". The progress bar takes the same value.
        lock_powerText.setText(getResources().getString(R.string.battery) + ":" + battery + "%");
        lock_powerProgressBar.setProgress(battery);
    }
    // endregion

    // region click事件
    @Override
    public void onClick(View v) {
        // Routes the header and action buttons. Both the return layout and the return arrow id
        // close the screen.
        switch (v.getId()) {
            case R.id.bluetoothDeviceActivity_return:
                this.finish();
                break;
            case R.id.bluetoothDeviceMainActivity_returnArrow:
                this.finish();
                break;
            // Does nothing while the capability is unknown. For a lock that supports temp
            // passwords, an authorised link leads to the remaining-count warning with its reset
            // offer. Without an authorised link, the user gets a one-time password built from the
            // stored random table.
            case R.id.bluetoothDeviceActivity_tempPassword:
                if (ynBleCapability != null) {
                    if (ynBleCapability.isTempPasswordCapability()) {
                        if (YnBleManager.getInstance().isAuthed(bleDevice)) {
                            getDeviceTempPasswordRemain(true);
                        } else {
                            getDeviceTempPasswordRandom();
                        }
                    } else {
                        Toast.makeText(this, this.getResources().getString(R.string.device_nonsupport_function), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.bluetoothDeviceActivity_keyManage:
                // Hands the current key list, capability, device model and BLE device to the key
                // screen; any of them may still be null at this point.
                Intent intent = new Intent(this, BluetoothDeviceKeyActivity.class);
                intent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                intent.putExtra("YnBleCapability", ynBleCapability);
                intent.putExtra("YnBluetoothDevice", ynBluetoothDevice);
                intent.putExtra("BleDevice", bleDevice);
                this.startActivity(intent);
                break;
            case R.id.bluetoothDeviceActivity_setting:
                // When authorised, asks the lock for its options before opening settings. The
                // reply comes back through the GetOptions callback as a GetOptionsSuccess
                // broadcast.
                if (YnBleManager.getInstance().isAuthed(bleDevice)) {
                    YnBleManager.getInstance().bleCmdGetOptions(true);
                }
                Intent settingIntent = new Intent(this, BluetoothDeviceSettingActivity.class);
                settingIntent.putExtra("YnBluetoothDevice", ynBluetoothDevice);
                settingIntent.putExtra("YnBleCapability", ynBleCapability);
                settingIntent.putExtra("BleDevice", bleDevice);
                settingIntent.putExtra("UserKey", userKey);
                this.startActivity(settingIntent);
                break;
            case R.id.bluetoothDeviceActivity_lockRename:
                showRenameDialog();
                break;
            case R.id.bluetoothDeviceActivity_unlock:
                // Unlock needs an authorised link. The button is disabled for 1000 ms after
                // sending, so a quick second tap cannot send another unlock command.
                if (YnBleManager.getInstance().isAuthed(bleDevice)) {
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
            default:
                break;
        }
    }
    // endregion

    // region 重命名锁
    private void showRenameDialog(){
        // Starts from the name on screen. The save handler closes without a request when the text
        // matches it ignoring case, and refuses empty text. Otherwise it renames the device in the
        // cloud and updates the local nickname only on success.
        name = gateway.getNickName() == null ? gateway.getDisplayName() : gateway.getNickName();
        PopupWindowFactory.getInstance().showBluetoothDeviceModifyLockNamePopupwindow(this, name, this.nameTextWatcher, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before emptiness, so an unchanged name just closes the popup.
                if ((gateway.getNickName() == null ? gateway.getDisplayName() : gateway.getNickName()).equalsIgnoreCase(name)) {
                    PopupWindowFactory.getInstance().dismissPopupWindow();
                }else if(name == null || name.isEmpty()) {
                    Toast.makeText(BluetoothDeviceMainActivity.this, R.string.device_name_null_tips, Toast.LENGTH_SHORT).show();
                }else {
                    ALinkRequestManager.requestRenameDevice(ynBluetoothDevice.getUuid(),ynBluetoothDevice.getModel(), name, new ALinkRequestManager.RequestCallBack() {
                        @Override
                        public void onSuccess(Object object) {
                            gateway.setNickName(name);
                            updateLockInfo();
                            PopupWindowFactory.getInstance().dismissPopupWindow();
                        }

                        @Override
                        public void onFailed(TransitoryRequest request, AError error) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.modify_fail), Toast.LENGTH_SHORT).show();
                            PopupWindowFactory.getInstance().dismissPopupWindow();
                        }
                    });
                }
            }
        });
    }
    // endregion

    // region 生命周期
    private void getUserKey() {
        // Reads the pairing key stored under the signed-in user's id and initialises YnBleManager
        // with it. It then registers all lock callbacks and, if Bluetooth is on, starts scanning.
        // Without a signed-in user, or when the key cannot be read, a non-cancellable dialog
        // closes the screen.
        User user = OpenAccountManager.getAccountUser();

        if (user != null) {
            String userId = OpenAccountManager.getAccountUser().id;
            ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), userId, new ALinkRequestManager.RequestCallBack() {
                @Override
                public void onSuccess(Object object) {
                    // The reply can arrive after the screen has begun closing; nothing is started
                    // in that case.
                    if(!isFinishing()) {
                        JSONObject jsonObject = (JSONObject) object;
                        userKey = jsonObject.getString("dataString");
                        // userKey may be empty here; the indicate callback then share-pairs to
                        // obtain a key.
                        YnBleManager.getInstance().init(BluetoothDeviceMainActivity.this.getApplication(), "QUALARIA", userKey);
                        YnBleManager.getInstance().enableLog(true);
                        // Registered before scanning starts, so the first connection already has
                        // the whole command chain in place.
                        setYnBleCommandCallback();
                        // When Bluetooth is off, checkBle asks the user to turn it on, and the
                        // STATE_ON broadcast later calls connect().
                        if (checkBle()) {
                            scanAndConnect();
                        }
                    }
                }

                @Override
                public void onFailed(TransitoryRequest request, AError error) {
                    new AlertDialog.Builder(BluetoothDeviceMainActivity.this)
                            .setCancelable(false)
                            .setTitle(getResources().getString(R.string.tips))
                            .setMessage(getResources().getString(R.string.get_pairing_info_fail))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BluetoothDeviceMainActivity.this.finish();
                                }
                            })
                            .show();
                }
            });
        } else {
            // No account is signed in. The OK button closes this screen and starts a logout
            // followed by a fresh login, both with empty callbacks.
            new AlertDialog.Builder(BluetoothDeviceMainActivity.this)
                    .setCancelable(false)
                    .setTitle(getResources().getString(R.string.tips))
                    .setMessage(getResources().getString(R.string.login_lose_efficacy))
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BluetoothDeviceMainActivity.this.finish();
                            AlinkLoginBusiness.getInstance().logout(BluetoothDeviceMainActivity.this, new IAlinkLoginCallback() {
                                @Override
                                public void onSuccess() {
                                    AlinkLoginBusiness.getInstance().login(BluetoothDeviceMainActivity.this, new IAlinkLoginCallback() {
                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onFailure(int code, String msg) {

                                        }
                                    });
                                }

                                @Override
                                public void onFailure(int code, String msg) {

                                }
                            });
                        }
                    })
                    .show();
        }
    }

    /**
     * Returning to this screen re-runs the post-auth chain from its first missing step: capability
     * if it is unknown, otherwise battery sync or user statistics, which go on to refresh keys and
     * history.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (YnBleManager.getInstance().isAuthed(bleDevice)) {
            if (ynBleCapability == null) {
                YnBleManager.getInstance().bleCmdGetCapability();
            } else {
                if (ynBleCapability.isBatteryCheckCapability()) {
                    YnBleManager.getInstance().bleCmdSyncTimeBattery();
                } else {
                    YnBleManager.getInstance().bleCmdGetUserStatistics();
                }
            }
        }
    }

    /**
     * Teardown stops a running scan and sends the cancel command on an authorised link. It then
     * flushes buffered history one second later, stops the auth timer, disconnects, releases
     * YnBleManager and unregisters the receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            // Errors from cancelling the scan are caught and printed, so the rest of teardown
            // still runs.
            try {
                YnBleManager.getInstance().cancelScan();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (YnBleManager.getInstance().isAuthed(bleDevice)) {
            YnBleManager.getInstance().bleCmdCancle(true);
        }
        // The flush runs 1000 ms later on a Handler. Its follow-up log reload is skipped because
        // the activity is finishing by then.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveLog();
            }
        }, 1000);
        cancelAuthTimeoutTimer();
        YnBleManager.getInstance().disconnectAllDevice();
        YnBleManager.getInstance().destroy();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Listens for adapter state changes and for the key edit actions; broadcastReceiver handles
     * each action.
     */
    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("AddFingerprint");
        filter.addAction("AddPassword");
        filter.addAction("AddRFIC");
        filter.addAction("ModifyFingerprint");
        filter.addAction("ModifyPassword");
        filter.addAction("ModifyRFIC");
        filter.addAction("ModifyShare");
        filter.addAction("ModifyKey");
        filter.addAction("DeleteShare");
        filter.addAction("BluetoothDeviceClearDataSuccess");
        QualariaUtils.registerReceiver(this, broadcastReceiver, filter);
    }
    // endregion

    private void getDeviceDetails() {
        // Reads managerFlag and the related accounts, then rewrites the SHAREDEVICELIST entry
        // without entries whose sharer uid is no longer a related account. Unlike
        // clearShareUserByShareDeviceList, it removes no keys from the lock and skips the rewrite
        // when the stored list is empty.
        ALinkRequestManager.requestGetDetail(ynBluetoothDevice.getUuid(), new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                // 0 makes the user manager and 1 makes the user not manager. Any other value
                // leaves the earlier setting, which starts as true.
                int managerFlag = jsonObject.getInteger("managerFlag");
                if (managerFlag == 0) {
                    ynBluetoothDevice.setManager(true);
                } else if (managerFlag == 1) {
                    ynBluetoothDevice.setManager(false);
                }
                // Maps uid to auid for every related account; a later delete uses the auid to
                // unbind the sharer.
                relAccountsIDMap = new HashMap<>();
                JSONArray relAccounts = jsonObject.getJSONArray("relAccounts");
                for (int i = 0; i < relAccounts.size(); i++) {
                    String uid = relAccounts.getJSONObject(i).getString("uid");
                    String auid = relAccounts.getJSONObject(i).getString("auid");
                    relAccountsIDMap.put(uid, auid);
                }
                ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), "SHAREDEVICELIST", new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        String dataString = ((JSONObject) object).getString("dataString");
                        if (!dataString.equalsIgnoreCase("")) {
                            // The stored list is uid,index pairs joined by "+". For example
                            // "u1,3+u2,5+" splits into "u1,3" and "u2,5" (split drops the trailing
                            // empty piece) and maps 3 to u1 and 5 to u2.
                            String[] shareDeviceArray = dataString.split("\\+");
                            List<Integer> shareDeviceIDList = new ArrayList<>();
                            shareDeviceIndexMap = new HashMap<>();
                            for (String shareDevice : shareDeviceArray) {
                                int index = Integer.valueOf(shareDevice.split(",")[1]);
                                String uid = shareDevice.split(",")[0];
                                shareDeviceIDList.add(index);
                                shareDeviceIndexMap.put(index, uid);
                            }
                            // Loops over a separate id list so entries can be removed from the map
                            // during the pass. With only u1 still related, the map keeps 3 to u1
                            // and drops 5.
                            for (Integer shareDeviceID : shareDeviceIDList) {
                                if (!relAccountsIDMap.containsKey(shareDeviceIndexMap.get(shareDeviceID))) {
                                    shareDeviceIndexMap.remove(shareDeviceID);
                                }
                            }
                            // Rebuilds the list in the same format with a trailing "+", e.g.
                            // "u1,3+". The order follows HashMap iteration, not the stored order.
                            StringBuilder sb = new StringBuilder();
                            for (Integer shareDeviceIndex : shareDeviceIndexMap.keySet()) {
                                sb.append(shareDeviceIndexMap.get(shareDeviceIndex)).append(",").append(shareDeviceIndex).append("+");
                            }
                            ALinkRequestManager.requestBackUpDevicePrivateData(ynBluetoothDevice.getUuid(), "SHAREDEVICELIST", sb.toString(), new ALinkRequestManager.RequestCallBack() {
                                @Override
                                public void onSuccess(Object object) {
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
     * Runs after each history sync. It re-reads SHAREDEVICELIST, writes back the entries whose
     * sharer is still related, and clears from the lock each Bluetooth key whose index was not in
     * the stored list.
     */
    private void clearShareUserByShareDeviceList() {
        // Without the device's accounts there is no telling which shares have left.
        if (relAccountsIDMap == null) return;
        ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), "SHAREDEVICELIST", new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                String dataString = jsonObject.getString("dataString");
                // an empty list keeps no share: run the path below with no entries, so every share key is cleared
                if (dataString.equalsIgnoreCase("")) dataString = "+";
                if (!dataString.equalsIgnoreCase("")) {
                    String[] shareDeviceArray = dataString.split("\\+");
                    List<Integer> shareDeviceIDList = new ArrayList<>();
                    shareDeviceIndexMap = new HashMap<>();
                    for (String shareDevice : shareDeviceArray) {
                        int index = Integer.valueOf(shareDevice.split(",")[1]);
                        String uid = shareDevice.split(",")[0];
                        shareDeviceIDList.add(index);
                        shareDeviceIndexMap.put(index, uid);
                    }
                    // Only the map is filtered. shareDeviceIDList still holds every index read,
                    // and the clearing below tests against that list.
                    for (Integer shareDeviceID : shareDeviceIDList) {
                        if (!relAccountsIDMap.containsKey(shareDeviceIndexMap.get(shareDeviceID))) {
                            shareDeviceIndexMap.remove(shareDeviceID);
                        }
                    }
                    StringBuilder sb = new StringBuilder();
                    for (Integer shareDeviceIndex : shareDeviceIndexMap.keySet()) {
                        sb.append(shareDeviceIndexMap.get(shareDeviceIndex)).append(",").append(shareDeviceIndex).append("+");
                    }
                    ALinkRequestManager.requestBackUpDevicePrivateData(ynBluetoothDevice.getUuid(), "SHAREDEVICELIST", sb.toString(), new ALinkRequestManager.RequestCallBack() {
                        @Override
                        public void onSuccess(Object object) {
                        }

                        @Override
                        public void onFailed(TransitoryRequest request, AError error) {
                        }
                    });
                    // Each clear runs on its own timer, at 2 s, 4 s, 6 s and so on, so the
                    // commands go out 2000 ms apart. i counts only the keys being cleared.
                    int i = 0;
                    for (final QualariaKey qualariaKey : qualariaKeys) {
                        // Only Bluetooth-type keys are candidates; keys of any other type are left
                        // alone.
                        if (qualariaKey.getKeyType() == QualariaKey.BLUETOOTH_KEY && !shareDeviceIDList.contains(qualariaKey.getKeyIndex())) {
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the Timer thread. The captured key's index is
                                    // narrowed to short for the command, and the lock's reply goes
                                    // to the ClearUser callback, which updates and uploads the
                                    // list.
                                    YnBleManager.getInstance().bleCmdClearUser((short) qualariaKey.getKeyIndex(), false);
                                    this.cancel();
                                }
                            }, (i + 1) * 2000);
                            i++;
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
     * Reads the capability bitmap from the device status in the cloud, so capability is known
     * before the lock connects. The hex string is decoded to bytes for YnBleCapability, and the
     * result is broadcast as GetCapabilitySuccess.
     */
    private void getDeviceStatus() {

        ALinkRequestManager.requestGetDeviceStatusFromServer(ynBluetoothDevice.getUuid(), new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                String capabilityString = jsonObject.getJSONObject("Capability").getString("value");
                byte[] ynBleCapabilityByteArray = QualariaUtils.hexStringToBytes(capabilityString);
                ynBleCapability = new YnBleCapability(ynBleCapabilityByteArray);
                // Only raises the button to full opacity; nothing here dims it again.
                if (ynBleCapability.isTempPasswordCapability()) {
                    tempPasswordLayout.setAlpha(1f);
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
     * Counts the unused randoms in the stored TempPasswordRandom entry and shows a warning whose
     * Reset button regenerates the lock's table over BLE. With forceWarning false, the popup
     * appears only when 10 or fewer remain. The button click passes true, so a popup always
     * appears then.
     */
    private void getDeviceTempPasswordRemain(final boolean forceWarning) {
        ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), "TempPasswordRandom", new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                String tempPasswordRandomString = jsonObject.getString("dataString");
                if (tempPasswordRandomString != null) {
                    // The value is stored as "seed;r1+r2+…". A value with no second part, such as
                    // "seed;" written after the last random is used, splits into one piece and
                    // counts as empty.
                    if (tempPasswordRandomString.split(";").length <= 1) {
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
                        // "S;r1+r2+r3+" gives 3 randoms, because splitting on "+" drops the
                        // trailing empty piece.
                        String[] tempPasswordRandomStringArray = tempPasswordRandomString.split(";")[1].split("\\+");
                        int remainRand = tempPasswordRandomStringArray.length;
                        // With 25 left and no force, no popup shows and the flag stays false, so
                        // the next options reply checks again.
                        if (remainRand <= 10 | forceWarning) {
                            String title;
                            // The title is the empty tip, the remaining-count tip (7 left fills
                            // the format with 7), or a general tip when forced with more than 10
                            // left.
                            if (remainRand == 0) {
                                title = getResources().getString(R.string.temp_password_connected_empty_tips);
                            } else if (remainRand <= 10) {
                                title = String.format(getResources().getString(R.string.temp_password_connected_remain_tips), remainRand);
                            } else {
                                title = getResources().getString(R.string.temp_password_connected_tips1);
                            }
                            String body = getResources().getString(R.string.temp_password_connected_tips2);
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
     * Builds an offline one-time password. It takes the first random from the stored table,
     * derives a key from that random and the seed with YnBleUtils.genCkey, maps 13 bytes of it to
     * characters and shows them with a copy button. The used random is removed and the shortened
     * table is written back, so each random yields one password.
     */
    private void getDeviceTempPasswordRandom() {

        ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), "TempPasswordRandom", new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                String tempPasswordRandomString = jsonObject.getString("dataString");
                if (tempPasswordRandomString != null) {
                    List<YnBleTempPswRand> ynBleTempPswRands = new ArrayList<>();
                    // The seed is always the first part. A stored value with nothing after ";"
                    // goes to the empty-table popup below.
                    String randSeed = tempPasswordRandomString.split(";")[0];
                    if (tempPasswordRandomString.split(";").length > 1) {
                        String[] tempPasswordRandomStringArray = tempPasswordRandomString.split(";")[1].split("\\+");
                        for (int i = 0; i < tempPasswordRandomStringArray.length; i++) {
                            YnBleTempPswRand ynBleTempPswRand = new YnBleTempPswRand();
                            // Only the text before any comma in each piece is kept as the random.
                            ynBleTempPswRand.setRand(tempPasswordRandomStringArray[i].split(",")[0]);
                            ynBleTempPswRands.add(ynBleTempPswRand);
                        }
                        int remainRand = ynBleTempPswRands.size();
                        if (remainRand <= 0) {
                            String title = getResources().getString(R.string.temp_password_disconnect_empty_tips);
                            String body = getResources().getString(R.string.temp_password_disconnect_reset_tips);
                            PopupWindowFactory.getInstance().dismissPopupWindow();
                            PopupWindowFactory.getInstance().showOneButtonWarningPopupwindow(BluetoothDeviceMainActivity.this, title, body, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                        } else {
                            // Uses up the first random: for "S;r1+r2+r3+", r1 is used and the
                            // count drops to 2.
                            String rand = ynBleTempPswRands.get(0).getRand();
                            ynBleTempPswRands.remove(0);
                            remainRand -= 1;
                            byte[] result = YnBleUtils.genCkey(HexUtil.hexStringToBytes(randSeed), HexUtil.hexStringToBytes(rand));
                            // Each of the first 13 derived bytes, read unsigned as 0 to 255,
                            // indexes QualariaHash.OTP_TA to pick one password byte, so genCkey
                            // must return at least 13 bytes.
                            final byte[] tempPasswordArray = new byte[13];
                            for (int i = 0; i < 13; i++) {
                                tempPasswordArray[i] = QualariaHash.OTP_TA[result[i] & 0xFF];
                            }
                            // Decoded with the platform default charset.
                            final String tempPassword = new String(tempPasswordArray);
                            final int finalRemainRand = remainRand;
                            PopupWindowFactory.getInstance().dismissPopupWindow();
                            PopupWindowFactory.getInstance().showTempPasswordPopupWindow(BluetoothDeviceMainActivity.this, tempPassword, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ClipboardManager cm = (ClipboardManager) BluetoothDeviceMainActivity.this.getSystemService(CLIPBOARD_SERVICE);
                                    ClipData mClipData = ClipData.newPlainText("Label", tempPassword);
                                    cm.setPrimaryClip(mClipData);
                                    Toast.makeText(BluetoothDeviceMainActivity.this, getResources().getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                                    PopupWindowFactory.getInstance().dismissPopupWindow();
                                }
                            }, new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    QualariaUtils.darkenBackground(1.0f, BluetoothDeviceMainActivity.this);
                                    // After the password popup closes, a remaining count of 10 or
                                    // fewer gets a follow-up warning, e.g. 2 after r1 of three was
                                    // used.
                                    if (finalRemainRand <= 10) {
                                        String title = String.format(getResources().getString(R.string.temp_password_connected_remain_tips), finalRemainRand);
                                        String body = getResources().getString(R.string.temp_password_disconnect_reset_tips);
                                        PopupWindowFactory.getInstance().dismissPopupWindow();
                                        PopupWindowFactory.getInstance().showOneButtonWarningPopupwindow(BluetoothDeviceMainActivity.this, title, body, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        });
                                    }
                                }
                            });
                            // Writes back "S;r2+r3+" with no callback. It runs right after the
                            // password is shown, whether or not the user copies it.
                            saveTempPasswordRandom(randSeed, ynBleTempPswRands, null);
                        }
                    } else {
                        String title = getResources().getString(R.string.temp_password_disconnect_empty_tips);
                        String body = getResources().getString(R.string.temp_password_disconnect_reset_tips);
                        PopupWindowFactory.getInstance().dismissPopupWindow();
                        PopupWindowFactory.getInstance().showOneButtonWarningPopupwindow(BluetoothDeviceMainActivity.this, title, body, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                    }
                } else {
                    Toast.makeText(BluetoothDeviceMainActivity.this, getResources().getString(R.string.after_connect), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {

            }
        });

    }

    /**
     * Reloads the first page of the last month's operation log and replaces the list. On an empty
     * or unparseable reply the list stays cleared and the no-log tip shows.
     */
    private void pullToRefresh() {
        ALinkRequestManager.requestOperationLog(ynBluetoothDevice.getUuid(), QualariaUtils.getLastMonthCurrentTime(), QualariaUtils.getCurrentTimeCutOffSecond(), 0, end, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                initializeLogList();

                JSONArray jsonArray = (JSONArray) object;
                List<BluetoothDeviceLog> operationLogs = new ArrayList<>();
                try {
                    operationLogs = ModelFactory.parseJSONArrayToBluetoothDeviceLogs(jsonArray, BluetoothDeviceMainActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    refreshLayout.finishRefresh(false);
                }

                if (operationLogs == null || operationLogs.size() == 0) {
                    noLogTipsLayout.setVisibility(View.VISIBLE);
                } else {
                    noLogTipsLayout.setVisibility(View.GONE);
                    // The next load-more starts after these entries.
                    begin = operationLogs.size();
                    bluetoothDeviceLogs.clear();
                    bluetoothDeviceLogs.addAll(operationLogs);
                    // ModelFactory re-sorts the entries after every change, so the order of pages
                    // from the server does not matter for display.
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
     * Appends the next page, starting at begin. A null parse result adds nothing and leaves begin
     * unchanged, so the next load asks for the same page again.
     */
    private void pullToLoad() {
        ALinkRequestManager.requestOperationLog(ynBluetoothDevice.getUuid(), QualariaUtils.getLastMonthCurrentTime(), QualariaUtils.getCurrentTimeCutOffSecond(), begin, end, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                JSONArray jsonArray = (JSONArray) object;
                List<BluetoothDeviceLog> operationLogs = ModelFactory.parseJSONArrayToBluetoothDeviceLogs(jsonArray, BluetoothDeviceMainActivity.this);
                if (operationLogs != null) {
                    bluetoothDeviceLogs.addAll(operationLogs);
                    ModelFactory.sortBluetoothDeviceLogs(bluetoothDeviceLogs);
                    logListViewAdapter.notifyDataSetChanged();
                    begin += operationLogs.size();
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
     * Resets paging and empties the visible list before the refreshed page is added. Any empty
     * view attached to the list is removed from its parent and detached.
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
     * Returns true only when BLE is supported and Bluetooth is on. When Bluetooth is off, it
     * launches the system enable request and returns false; the STATE_ON broadcast then starts the
     * connection. When BLE is unsupported, nothing is shown.
     */
    private boolean checkBle() {
        boolean enable = YnBleManager.getInstance().isSupportBle();
        if (enable) {
            enable = YnBleManager.getInstance().isBlueEnable();
            if (!enable) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enabler, Constants.REQUEST_ENABLE_BLUETOOTH);
            }
        }
        return enable;
    }

    /**
     * Restarts the 5000 ms countdown from zero. The old timer is cancelled first, so at most one
     * countdown is pending at a time.
     */
    private void initAuthTimeoutTimer() {
        cancelAuthTimeoutTimer();
        authTimeoutTimer = new Timer();
        authTimeoutTask = new TimerTask() {

            @Override
            public void run() {
                YnBleManager.getInstance().disconnectAllDevice();
            }
        };
        authTimeoutTimer.schedule(authTimeoutTask, 5000);
    }

    /**
     * Does nothing before the first timer exists; cancelling a Timer that is already cancelled has
     * no effect.
     */
    private void cancelAuthTimeoutTimer() {
        if (authTimeoutTimer != null) {
            authTimeoutTimer.cancel();
        }
    }

    /**
     * Scans for the lock's MAC and connects to what it finds. It falls back to a direct connect()
     * when the scan cannot start or finds nothing. Every callback checks isFinishing, so a closing
     * screen starts no new connection. Clearing the force-scan flag makes later disconnects go
     * back to direct connects.
     */
    private void scanAndConnect() {
        isForceScanBeforeConnect = false;
        YnBleManager.getInstance().scanAndConnect(ynBluetoothDevice.getMac(), 10000, new YnBleScanAndConnectCallback() {
            @Override
            public void onScanStarted(boolean success) {
                super.onScanStarted(success);
                Log.e("!!!!!", "isFinish" + isFinishing());
                // The scan could not start, so the lock is connected by MAC directly.
                if (!success & !isFinishing()) {
                    connect();
                }
            }

            @Override
            public void onScanFinished(BleDevice scanResult) {
                super.onScanFinished(scanResult);
                Log.e("!!!!!", "isFinish" + isFinishing());
                if (!isFinishing()) {
                    if (scanResult != null) {
                        // A found device is stored; connection progress then arrives in the
                        // connect callbacks of this same object. When nothing is found, the lock
                        // is connected by MAC anyway.
                        bleDevice = scanResult;
                    } else {
                        connect();
                    }
                }
            }

            @Override
            public void onStartConnect() {
                super.onStartConnect();
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The status reads connecting, in the offline colour, until
                            // authorisation turns it online.
                            lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
                            lock_onlineStateText.setText(R.string.connecting);
                            lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOffline));
                        }
                    });
                    // Starts the 5 s limit for the connect stage.
                    initAuthTimeoutTimer();
                }
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                super.onConnectFail(bleDevice, exception);
                if (!isFinishing()) {
                    cancelAuthTimeoutTimer();
                    // A failed connect is retried with a direct connect by MAC.
                    connect();
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                super.onConnectSuccess(bleDevice, gatt, status);
                if (!isFinishing()) {
                    // Stores the connected device and announces it, then restarts the 5 s limit,
                    // which now covers enabling notifications and authorising.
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
                // History buffered so far is uploaded on every disconnect of this scan path, even
                // while the screen is finishing.
                saveLog();
                if (!isFinishing()) {
                    // Resets battery and status to disconnected and broadcasts BleDeviceDisconnect
                    // with the last stored device. It then reconnects: a rescan after an unlock,
                    // otherwise a direct connect by MAC.
                    battery = 0;
                    updateLockInfo();
                    BluetoothDeviceMainActivity.this.lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
                    BluetoothDeviceMainActivity.this.lock_onlineStateText.setText(R.string.disconnect);
                    BluetoothDeviceMainActivity.this.lock_onlineStateText.setTextColor(BluetoothDeviceMainActivity.this.getResources().getColor(R.color.deviceOffline));
                    Intent intent = new Intent();
                    intent.setAction("BleDeviceDisconnect");
                    intent.putExtra("BleDevice", BluetoothDeviceMainActivity.this.bleDevice);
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

    /**
     * Connects directly by MAC, and does nothing when the screen is closing or Bluetooth is off.
     * Its callbacks mirror those of scanAndConnect: failures and disconnects reconnect, and
     * success stores the device and restarts the auth limit.
     */
    private void connect() {
        boolean enabled = YnBleManager.getInstance().isBlueEnable();
        if (!isFinishing() & enabled) {
            YnBleManager.getInstance().connect(ynBluetoothDevice.getMac(), new YnBleConnectCallback() {
                @Override
                public void onStartConnect() {
                    super.onStartConnect();
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
                                // While connecting, this path shows the disconnect text; the
                                // connecting text appears once services are discovered.
                                lock_onlineStateText.setText(R.string.disconnect);
                                lock_onlineStateText.setTextColor(BluetoothDeviceMainActivity.this.getResources().getColor(R.color.deviceOffline));
                            }
                        });
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
                                lock_onlineStateText.setText(R.string.connecting);
                                lock_onlineStateText.setTextColor(BluetoothDeviceMainActivity.this.getResources().getColor(R.color.deviceOffline));
                                // The timer is restarted on the UI thread once services are found.
                                initAuthTimeoutTimer();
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
                    if (!isFinishing()) {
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
                    // Unlike the scan path, this path does not upload buffered history on
                    // disconnect.
                    super.onDisConnected(isActiveDisConnected, device, gatt, status);
                    if (!isFinishing()) {
                        battery = 0;
                        updateLockInfo();
                        BluetoothDeviceMainActivity.this.lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
                        BluetoothDeviceMainActivity.this.lock_onlineStateText.setText(R.string.disconnect);
                        BluetoothDeviceMainActivity.this.lock_onlineStateText.setTextColor(BluetoothDeviceMainActivity.this.getResources().getColor(R.color.deviceOffline));
                        Intent intent = new Intent();
                        intent.setAction("BleDeviceDisconnect");
                        intent.putExtra("BleDevice", BluetoothDeviceMainActivity.this.bleDevice);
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
     * Registers one callback per lock command with YnBleManager; together they form the chain that
     * runs after each connection. getUserKey calls it right after init and before the first scan.
     */
    private void setYnBleCommandCallback() {
        YnBleManager.getInstance().setIndicateCallback(new YnBleIndicateCallback() {
            @Override
            public void onCharacteristicChangedSuccess() {
                // The chain starts here once notifications are on. With no stored key it pairs
                // through the shared command first; otherwise it authorises directly. The 5 s
                // limit restarts for the auth step.
                if (userKey.isEmpty()) {
                    sharePair();
                } else {
                    YnBleManager.getInstance().bleCmdReqAuth();
                }
                initAuthTimeoutTimer();
            }

            @Override
            public void onCharacteristicChangedFail() {
                // Only stops the timer; no reconnect starts from here.
                cancelAuthTimeoutTimer();
            }
        });

        YnBleManager.getInstance().setSharePairCallback(new YnBleSharePairCallback() {
            @Override
            public void onSuccess(String shareKey, final int pairIndex) {
                // The new key becomes the user key in memory and is backed up under the user's id,
                // where getUserKey reads it on the next visit.
                userKey = shareKey;
                final String userId = OpenAccountManager.getAccountUser().id;
                ALinkRequestManager.requestBackUpDevicePrivateData(ynBluetoothDevice.getUuid(), userId, shareKey, emptyRequestCallBack);
                ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), "SHAREDEVICELIST", new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        // Appends "uid,index+" for this user to the stored list: "u1,3+" becomes
                        // "u1,3+u9,6+" for uid u9 at index 6.
                        String shareDeviceList = ((JSONObject) object).getString("dataString") + userId + "," + pairIndex + "+";
                        ALinkRequestManager.requestBackUpDevicePrivateData(ynBluetoothDevice.getUuid(), "SHAREDEVICELIST", shareDeviceList, emptyRequestCallBack);
                    }

                    @Override
                    public void onFailed(TransitoryRequest request, AError error) {
                    }
                });
                // Authorises with the new key at once, without waiting for the cloud writes.
                YnBleManager.getInstance().bleCmdReqAuth();
            }

            @Override
            public void onTimeout() {
                // Timeout, illegal and full replies all end in the same auth-fail toast.
                onFail();
            }

            @Override
            public void onIllegal() {
                onFail();
            }

            @Override
            public void onBleFull() {
                onFail();
            }

            @Override
            public void onFail() {
                Toast.makeText(BluetoothDeviceMainActivity.this, R.string.auth_fail, Toast.LENGTH_SHORT).show();
            }
        });

        YnBleManager.getInstance().setRequestAuthCallback(new YnBleRequestAuthCallback() {
            @Override
            public void onSuccess() {
                // Once authorised, the timeout stops and the header turns online. The chain
                // continues with capability if it is unknown, otherwise with battery sync or user
                // statistics, the same branch onRestart uses.
                cancelAuthTimeoutTimer();
                lock_onlineStatePoint.setImageResource(R.drawable.online_point);
                lock_onlineStateText.setText(R.string.connected);
                lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOnline));
                updateLockInfo();
                if (ynBleCapability == null) {
                    YnBleManager.getInstance().bleCmdGetCapability();
                } else {
                    if (ynBleCapability.isBatteryCheckCapability()) {
                        YnBleManager.getInstance().bleCmdSyncTimeBattery();
                    } else {
                        YnBleManager.getInstance().bleCmdGetUserStatistics();
                    }
                }
            }

            @Override
            public void onFail() {
                // A failed authorisation shows a non-cancellable dialog that closes the screen.
                new AlertDialog.Builder(BluetoothDeviceMainActivity.this)
                        .setCancelable(false)
                        .setTitle(getResources().getString(R.string.tips))
                        .setMessage(getResources().getString(R.string.auth_fail))
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BluetoothDeviceMainActivity.this.finish();
                            }
                        })
                        .show();
            }
        });

        YnBleManager.getInstance().setGetCapabilityCallback(new YnBleGetCapabilityCallback() {
            @Override
            public void onSuccess(YnBleCapability ynBleCapability) {
                // The lock's capability bitmap is backed up as hex under "Capability" before it is
                // used; the outcome of the write is ignored.
                ALinkRequestManager.requestBackUpDevicePrivateData(ynBluetoothDevice.getUuid(), "Capability", QualariaUtils.bytesToHexString(ynBleCapability.toCapabilityBitMap()), new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {

                    }

                    @Override
                    public void onFailed(TransitoryRequest request, AError error) {

                    }
                });
                BluetoothDeviceMainActivity.this.ynBleCapability = ynBleCapability;
                if (ynBleCapability.isTempPasswordCapability()) {
                    tempPasswordLayout.setAlpha(1f);
                }
                // Locks that report battery go through the battery sync, whose callback then asks
                // for user statistics; other locks go straight to statistics.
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
                // Statistics are requested before the header is updated; both happen within this
                // callback.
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
                // The cloud key list has not arrived yet, so the same command is sent again. This
                // repeats until the fetch in onCreate sets the list.
                if (qualariaKeys == null) {
                    YnBleManager.getInstance().bleCmdGetUserStatistics();
                } else {
                    // Three cases. Nothing unsynced and equal counts leads to a history sync.
                    // Nothing unsynced but different counts (e.g. lock 5, list 4) leads to a full
                    // force sync. Anything unsynced leads to an incremental sync, whose finish
                    // compares the counts again.
                    if (unSyncUser == 0) {
                        if (qualariaKeys.size() == totalUser) {
                            YnBleManager.getInstance().bleCmdSyncHistory();
                        } else {
                            BluetoothDeviceMainActivity.this.totalUser = totalUser;
                            forceSyncUserIDArray = new ArrayList<>();
                            YnBleManager.getInstance().bleCmdForceSyncUser();
                        }
                    } else {
                        BluetoothDeviceMainActivity.this.totalUser = totalUser;
                        YnBleManager.getInstance().bleCmdSyncUser();
                    }
                }
            }

            @Override
            public void onFail() {

            }
        });

        YnBleManager.getInstance().setSyncUserCallback(new YnBleSyncUserCallback() {
            @Override
            public void onSuccess(int operation, int keyId, int keyProperty, int keyType) {
                // ADD appends the key without checking for an existing index, and DELETE removes
                // every key with that index. Each change is broadcast with the whole list.
                if (operation == YnBleKeyOperation.ADD) {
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
                    Iterator<QualariaKey> iterator = qualariaKeys.iterator();
                    while (iterator.hasNext()) {
                        QualariaKey qualariaKey = iterator.next();
                        if (qualariaKey.getKeyIndex() == keyId) {
                            iterator.remove();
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
                // If the counts match after the incremental sync, history is synced and the list
                // is uploaded. Otherwise it falls back to a force sync, e.g. list 4 against lock
                // 5.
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
                // Adds the reported key only if its index is new, so existing names and properties
                // are kept. Every reported index is recorded for the prune at the end.
                List<Integer> qualariaKeysIndexArray = new ArrayList<>();
                for (QualariaKey qualariaKey : qualariaKeys) {
                    qualariaKeysIndexArray.add(qualariaKey.getKeyIndex());
                }
                if (!qualariaKeysIndexArray.contains(keyId)) {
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
                forceSyncUserIDArray.add(keyId);
            }

            @Override
            public void onSyncFinish() {
                // The history sync is sent first. The prune below removes any list key the lock
                // did not report, so the uploaded list matches the lock: list {1,2,7} with {1,2}
                // reported leaves {1,2}.
                YnBleManager.getInstance().bleCmdSyncHistory();
                Iterator<QualariaKey> iterator = qualariaKeys.iterator();
                while (iterator.hasNext()) {
                    QualariaKey qualariaKey = iterator.next();
                    if (!forceSyncUserIDArray.contains(qualariaKey.getKeyIndex())) {
                        iterator.remove();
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
                // Turns one lock history record into a cloud log line. keyName comes from the
                // local key with the same index, or stays "" when there is none; the switch
                // overwrites the keyType found there.
                boolean out = false;
                int logType = 0;
                int keyType = 0;
                String keyName = "";
                for (QualariaKey qualariaKey : qualariaKeys) {
                    if (keyId == qualariaKey.getKeyIndex()) {
                        keyType = qualariaKey.getKeyType();
                        keyName = qualariaKey.getKeyName();
                        break;
                    }
                }
                // Every unlock type maps to log type 2, freeze to 13, add to 8 and delete to 15;
                // the two alarms map to 14. Any other history type is dropped.
                switch (historyType) {
                    case YnBleHistoryType.FINGERPRINT_UNLOCK:
                        logType = 2;
                        keyType = YnBleKeyType.FINGERPRINT;
                        break;
                    case YnBleHistoryType.PASSWORD_UNLOCK:
                        logType = 2;
                        keyType = YnBleKeyType.PASSWORD;
                        break;
                    case YnBleHistoryType.RFIC_UNLOCK:
                        logType = 2;
                        keyType = YnBleKeyType.RFIC;
                        break;
                    case YnBleHistoryType.KEY_UNLOCK:
                        logType = 2;
                        keyType = YnBleKeyType.KEY;
                        break;
                    case YnBleHistoryType.REMOTE_UNLOCK:
                        logType = 2;
                        keyType = YnBleKeyType.REMOTE;
                        break;
                    case YnBleHistoryType.BLUETOOTH_UNLOCK:
                        logType = 2;
                        keyType = YnBleKeyType.BLUETOOTH;
                        break;
                    case YnBleHistoryType.FACE_UNLOCK:
                        logType = 2;
                        keyType = YnBleKeyType.FACE;
                        break;
                    case YnBleHistoryType.TEMP_PASSWORD_UNLOCK:
                        logType = 2;
                        keyType = YnBleKeyType.TEMP_PASSWORD;
                        break;
                    case YnBleHistoryType.FINGERPRINT_FREEZE:
                        logType = 13;
                        keyType = YnBleKeyType.FINGERPRINT;
                        break;
                    case YnBleHistoryType.PASSWORD_FREEZE:
                        logType = 13;
                        keyType = YnBleKeyType.PASSWORD;
                        break;
                    case YnBleHistoryType.RFIC_FREEZE:
                        logType = 13;
                        keyType = YnBleKeyType.RFIC;
                        break;
                    case YnBleHistoryType.KEY_FREEZE:
                        logType = 13;
                        keyType = YnBleKeyType.KEY;
                        break;
                    case YnBleHistoryType.REMOTE_FREEZE:
                        logType = 13;
                        keyType = YnBleKeyType.REMOTE;
                        break;
                    case YnBleHistoryType.BLUETOOTH_FREEZE:
                        logType = 13;
                        keyType = YnBleKeyType.BLUETOOTH;
                        break;
                    case YnBleHistoryType.FACE_FREEZE:
                        logType = 13;
                        keyType = YnBleKeyType.FACE;
                        break;
                    case YnBleHistoryType.FINGERPRINT_ADD:
                        logType = 8;
                        keyType = YnBleKeyType.FINGERPRINT;
                        break;
                    case YnBleHistoryType.PASSWORD_ADD:
                        logType = 8;
                        keyType = YnBleKeyType.PASSWORD;
                        break;
                    case YnBleHistoryType.RFIC_ADD:
                        logType = 8;
                        keyType = YnBleKeyType.RFIC;
                        break;
                    case YnBleHistoryType.KEY_ADD:
                        logType = 8;
                        keyType = YnBleKeyType.KEY;
                        break;
                    case YnBleHistoryType.REMOTE_ADD:
                        logType = 8;
                        keyType = YnBleKeyType.REMOTE;
                        break;
                    case YnBleHistoryType.BLUETOOTH_ADD:
                        logType = 8;
                        keyType = YnBleKeyType.BLUETOOTH;
                        break;
                    case YnBleHistoryType.FACE_ADD:
                        logType = 8;
                        keyType = YnBleKeyType.FACE;
                        break;
                    case YnBleHistoryType.FINGERPRINT_DELETE:
                        logType = 15;
                        keyType = YnBleKeyType.FINGERPRINT;
                        break;
                    case YnBleHistoryType.PASSWORD_DELETE:
                        logType = 15;
                        keyType = YnBleKeyType.PASSWORD;
                        break;
                    case YnBleHistoryType.RFIC_DELETE:
                        logType = 15;
                        keyType = YnBleKeyType.RFIC;
                        break;
                    case YnBleHistoryType.KEY_DELETE:
                        logType = 15;
                        keyType = YnBleKeyType.KEY;
                        break;
                    case YnBleHistoryType.REMOTE_DELETE:
                        logType = 15;
                        keyType = YnBleKeyType.REMOTE;
                        break;
                    case YnBleHistoryType.BLUETOOTH_DELETE:
                        logType = 15;
                        keyType = YnBleKeyType.BLUETOOTH;
                        break;
                    case YnBleHistoryType.FACE_DELETE:
                        logType = 15;
                        keyType = YnBleKeyType.FACE;
                        break;
                    case YnBleHistoryType.ANTITHEFT_ALARM:
                        logType = 14;
                        keyType = 0;
                        break;
                    case YnBleHistoryType.ELECTRON_SECURITY_ALARM:
                        logType = 14;
                        keyType = 4;
                        break;
                    default:
                        out = true;
                        break;
                }

                if (!out) {
                    // These counters only feed the debug log.
                    receiveNumber += 1;
                    Log.e("receiveNumber", "" + receiveNumber);
                    if (dataKeys == null) {
                        dataKeys = new ArrayList<>();
                    }
                    if (dataStrings == null) {
                        dataStrings = new ArrayList<>();
                    }
                    if (timeStamps == null) {
                        timeStamps = new ArrayList<>();
                    }

                    // Line format is logType,0,keyId,keyType,keyName,date. A password unlock by
                    // key 3 named Door gives "2,0,3,T,Door,D", where T is the
                    // YnBleKeyType.PASSWORD value and D is the formatted timestamp.
                    String dataString = String.format("%d,0,%d,%d,%s,%s", logType, keyId, keyType, keyName, QualariaUtils.stringToDate(String.valueOf(timeStamp)));
                    // Every buffered entry uses the data key "Log", and the three lists grow
                    // together so they stay the same length.
                    dataKeys.add("Log");
                    dataStrings.add(dataString);
                    timeStamps.add(String.valueOf(timeStamp));
                    // Every 40 records go out as one batch. The buffers are swapped for new lists
                    // at once, so records arriving during the request join the next batch.
                    // keepUnsentLog puts a failed batch back in front.
                    if (dataKeys.size() >= 40) {
                        final List<String> sentKeys = dataKeys, sentStrings = dataStrings, sentStamps = timeStamps;
                        ALinkRequestManager.requestBatchSetDeviceStatusToServer(ynBluetoothDevice.getUuid(), sentKeys, sentStrings, sentStamps, new ALinkRequestManager.RequestCallBack() {
                            @Override
                            public void onSuccess(Object object) {
                                Timer timer = new Timer();
                                TimerTask timerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        if(!isFinishing()) {
                                            pullToRefresh();
                                        }
                                    }
                                };
                                // 2000 ms later the log list is reloaded to show the uploaded
                                // entries.
                                timer.schedule(timerTask, 2000);
                                receiveSuccess++;
                                Log.e("receiveNumber", "success" + receiveSuccess);
                            }

                            @Override
                            public void onFailed(TransitoryRequest request, AError error) {
                                receiveFail++;
                                Log.e("receiveNumber", "fail" + receiveFail);
                                keepUnsentLog(sentKeys, sentStrings, sentStamps);
                            }
                        });
                        dataKeys = new ArrayList<>();
                        dataStrings = new ArrayList<>();
                        timeStamps = new ArrayList<>();
                    }
                }
            }

            // At the end of history, any remainder is uploaded. On success or failure alike, the
            // log reloads after 2 s, the options are read with bleCmdGetOptions(false) and share
            // keys are pruned. With nothing buffered, the same three steps run at once.
            @Override
            public void onSyncFinish() {
                if (dataKeys != null && dataKeys.size() > 0 && dataStrings != null && dataStrings.size() > 0 && timeStamps != null && timeStamps.size() > 0) {
                    final List<String> sentKeys = dataKeys, sentStrings = dataStrings, sentStamps = timeStamps;
                    ALinkRequestManager.requestBatchSetDeviceStatusToServer(ynBluetoothDevice.getUuid(), sentKeys, sentStrings, sentStamps, new ALinkRequestManager.RequestCallBack() {
                        @Override
                        public void onSuccess(Object object) {
                            Timer timer = new Timer();
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if(!isFinishing()) {
                                        pullToRefresh();
                                    }
                                }
                            };
                            timer.schedule(timerTask, 2000);
                            // The options reply then triggers the temp-password remaining check.
                            YnBleManager.getInstance().bleCmdGetOptions(false);
                            clearShareUserByShareDeviceList();
                        }

                        @Override
                        public void onFailed(TransitoryRequest request, AError error) {
                            keepUnsentLog(sentKeys, sentStrings, sentStamps);
                            Timer timer = new Timer();
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if(!isFinishing()) {
                                        pullToRefresh();
                                    }
                                }
                            };
                            timer.schedule(timerTask, 2000);
                            YnBleManager.getInstance().bleCmdGetOptions(false);
                            clearShareUserByShareDeviceList();
                        }
                    });
                    dataKeys = new ArrayList<>();
                    dataStrings = new ArrayList<>();
                    timeStamps = new ArrayList<>();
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

        // Enrollment results are passed on as "EnrollUser.*" broadcasts, with id, type and
        // property where the reply gives them. The waiting, full and failure cases also flush
        // buffered history.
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

        // Modification results become "ModifyUser.*" broadcasts; every outcome flushes buffered
        // history first.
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

        // Removes the cleared key from the local list. For a Bluetooth key, it also unbinds the
        // sharer's account when the index maps to a uid that is still a related account. The list
        // is then uploaded, and success is broadcast only after the upload succeeds.
        YnBleManager.getInstance().setClearUserCallback(new YnBleClearUserCallback() {
            @Override
            public void onSuccess(int keyId) {
                saveLog();
                Iterator<QualariaKey> iterator = qualariaKeys.iterator();
                while (iterator.hasNext()) {
                    QualariaKey qualariaKey = iterator.next();
                    if (qualariaKey.getKeyIndex() == keyId) {
                        iterator.remove();
                        if (qualariaKey.getKeyType() == QualariaKey.BLUETOOTH_KEY) {
                            // An index missing from the map gives a null uid, and the unbind is
                            // then skipped unless that uid is a related account.
                            String deleteShareDeviceUid = shareDeviceIndexMap.get(qualariaKey.getKeyIndex());
                            if (relAccountsIDMap != null && relAccountsIDMap.containsKey(deleteShareDeviceUid)) {
                                ALinkRequestManager.requestUnbindByManager(ynBluetoothDevice.getUuid(), relAccountsIDMap.get(shareDeviceIndexMap.get(qualariaKey.getKeyIndex())), new ALinkRequestManager.RequestCallBack() {
                                    @Override
                                    public void onSuccess(Object object) {

                                    }

                                    @Override
                                    public void onFailed(TransitoryRequest request, AError error) {

                                    }
                                });
                            }
                        }

                    }
                }
                // The upload happens even when no key matched keyId.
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

        // A successful unbind is only announced by broadcast.
        YnBleManager.getInstance().setUnBindCallback(new YnBleUnBindCallback() {
            @Override
            public void onSuccess() {
                Intent intent = new Intent();
                intent.setAction("BluetoothDeviceUnbindSuccess");
                sendBroadcast(intent);
            }

            @Override
            public void onFail() {

            }
        });

        // After a successful unlock, the link is dropped and the flag makes the disconnect handler
        // rescan rather than connect by MAC.
        YnBleManager.getInstance().setUnLockCallback(new YnBleUnLockCallback() {
            @Override
            public void onSuccess() {
                saveLog();
                isForceScanBeforeConnect = true;
                YnBleManager.getInstance().disconnectAllDevice();
            }

            @Override
            public void onFail() {
                saveLog();
            }
        });

        // Version replies are ignored.
        YnBleManager.getInstance().setGetVersionCallback(new YnBleGetVersionCallback() {
            @Override
            public void onSuccess(String hardwareVersion, String softwareVersion) {

            }

            @Override
            public void onFail() {

            }
        });

        // Options are broadcast as GetOptionsSuccess. Until a temp-password warning has been
        // shown, each options reply, success or failure, checks the remaining randoms without
        // forcing a popup.
        YnBleManager.getInstance().setGetOptionsCallback(new YnBleGetOptionsCallback() {
            @Override
            public void onSuccess(YnBleOptions ynBleOptions) {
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

        // After a successful write, the options are read again, which also leads to a
        // GetOptionsSuccess broadcast.
        YnBleManager.getInstance().setSetOptionsCallback(new YnBleSetOptionsCallback() {
            @Override
            public void onSuccess(YnBleOptions ynBleOptions) {
                Intent intent = new Intent();
                intent.setAction("SetOptionsSuccess");
                intent.putExtra("YnBleOptions", ynBleOptions);
                sendBroadcast(intent);
                YnBleManager.getInstance().bleCmdGetOptions(false);
            }

            @Override
            public void onFail() {
                Intent intent = new Intent();
                intent.setAction("SetOptionsFail");
                sendBroadcast(intent);
            }
        });

        // A new random table from the lock replaces the stored one, and a toast reports whether
        // the cloud write worked. A failed generation only flushes history and shows the failure
        // toast.
        YnBleManager.getInstance().setGenRandTblCallback(new YnBleGenRandTblCallback() {
            @Override
            public void onSuccess(String randSeed, List<YnBleTempPswRand> ynBleTempPswRands) {
                saveLog();
                saveTempPasswordRandom(randSeed, ynBleTempPswRands, new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {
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

    // 被分享的用户还没有钥匙: 用分享者存在云端的分享命令与门锁配对,得到的钥匙存为该用户的私有数据,钥匙序号记入SHAREDEVICELIST
    private void sharePair() {
        // The lock's answer arrives in the SharePair callback registered in
        // setYnBleCommandCallback. If this read fails, nothing else is sent and the auth timer
        // started in the indicate callback drops the link after 5 s.
        ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), "ShareCmd", new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                YnBleManager.getInstance().bleCmdSharePair(((JSONObject) object).getString("dataString"));
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
            }
        });
    }

    /**
     * Shared no-op callback for cloud writes whose outcome is not acted on.
     */
    private final ALinkRequestManager.RequestCallBack emptyRequestCallBack = new ALinkRequestManager.RequestCallBack() {
        @Override
        public void onSuccess(Object object) {
        }

        @Override
        public void onFailed(TransitoryRequest request, AError error) {
        }
    };

    //保存设备的记录日志
    public void saveLog(){
        // Uploads any buffered history as one batch and swaps in empty buffers at once, so records
        // arriving during the request start a new batch. On failure keepUnsentLog puts the batch
        // back in front. It does nothing when any buffer is null or empty. Disconnects, command
        // results and teardown call it.
        if (dataKeys != null && dataKeys.size() > 0 && dataStrings != null && dataStrings.size() > 0 && timeStamps != null && timeStamps.size() > 0) {
            final List<String> sentKeys = dataKeys, sentStrings = dataStrings, sentStamps = timeStamps;
            ALinkRequestManager.requestBatchSetDeviceStatusToServer(ynBluetoothDevice.getUuid(), sentKeys, sentStrings, sentStamps, new ALinkRequestManager.RequestCallBack() {
                @Override
                public void onSuccess(Object object) {
                    // The reload is scheduled only while the screen is open, and this is checked
                    // again when the 2000 ms timer fires.
                    if(!isFinishing()) {
                        Timer timer = new Timer();
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                if(!isFinishing()) {
                                    pullToRefresh();
                                }
                            }
                        };
                        timer.schedule(timerTask, 2000);
                    }
                }

                @Override
                public void onFailed(TransitoryRequest request, AError error) {
                    keepUnsentLog(sentKeys, sentStrings, sentStamps);
                }
            });
            dataKeys = new ArrayList<>();
            dataStrings = new ArrayList<>();
            timeStamps = new ArrayList<>();
        }
    }

    /** History that could not be uploaded goes back in front of the buffers for the next upload. */
    private void keepUnsentLog(List<String> sentKeys, List<String> sentStrings, List<String> sentStamps) {
        // A failed batch [a,b] with [c] buffered since gives [a,b,c], keeping time order. All
        // three lists get the same treatment, so their indexes stay aligned.
        dataKeys.addAll(0, sentKeys);
        dataStrings.addAll(0, sentStrings);
        timeStamps.addAll(0, sentStamps);
    }

    /**
     * Writes the table as the seed, ";", then each random followed by "+". Seed S with r2 and r3
     * gives "S;r2+r3+", and an empty list gives "S;". requestCallBack is passed through as given,
     * including null from the offline password path.
     */
    private void saveTempPasswordRandom(String randSeed, List<YnBleTempPswRand> ynBleTempPswRands, ALinkRequestManager.RequestCallBack requestCallBack) {
        StringBuilder sb = new StringBuilder();
        sb.append(randSeed);
        sb.append(";");
        for (YnBleTempPswRand ynBleTempPswRand : ynBleTempPswRands) {
            sb.append(ynBleTempPswRand.getRand()).append("+");
        }
        ALinkRequestManager.requestBackUpDevicePrivateData(ynBluetoothDevice.getUuid(), "TempPasswordRandom", sb.toString(), requestCallBack);
    }

    /**
     * Debug counters for history records accepted, batches uploaded and batches failed; they
     * appear only in the log.
     */
    int receiveNumber = 0;
    int receiveSuccess = 0;
    int receiveFail = 0;

    // region 广播接收者
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the actions registered in registerBroadcastReceiver. Each key edit updates
            // qualariaKeys and uploads the whole list; its result broadcast and QualariaKeysChange
            // go out only after the upload succeeds.
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    // Only STATE_ON is handled, and it starts a direct connect.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_ON: {
                            connect();
                        }

                    }
                    break;
                }
                case "AddFingerprint": {
                    // New keys arrive with id, property, type and name extras and are appended
                    // without a duplicate check.
                    int keyId = intent.getExtras().getInt("KeyId");
                    int keyProperty = intent.getExtras().getInt("KeyProperty");
                    int keyType = intent.getExtras().getInt("KeyType");
                    String keyName = intent.getExtras().getString("KeyName");
                    QualariaKey qualariaKey = new QualariaKey();
                    qualariaKey.setKeyName(keyName);
                    qualariaKey.setKeyType(keyType);
                    qualariaKey.setKeyIndex(keyId);
                    qualariaKey.setKeyProperty(keyProperty);
                    qualariaKeys.add(qualariaKey);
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
                }
                case "AddRFIC": {
                    int keyId = intent.getExtras().getInt("KeyId");
                    int keyProperty = intent.getExtras().getInt("KeyProperty");
                    int keyType = intent.getExtras().getInt("KeyType");
                    String keyName = intent.getExtras().getString("KeyName");
                    QualariaKey qualariaKey = new QualariaKey();
                    qualariaKey.setKeyName(keyName);
                    qualariaKey.setKeyType(keyType);
                    qualariaKey.setKeyIndex(keyId);
                    qualariaKey.setKeyProperty(keyProperty);
                    qualariaKeys.add(qualariaKey);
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
                }
                case "AddPassword": {
                    int keyId = intent.getExtras().getInt("KeyId");
                    int keyProperty = intent.getExtras().getInt("KeyProperty");
                    int keyType = intent.getExtras().getInt("KeyType");
                    String keyName = intent.getExtras().getString("KeyName");
                    QualariaKey qualariaKey = new QualariaKey();
                    qualariaKey.setKeyName(keyName);
                    qualariaKey.setKeyType(keyType);
                    qualariaKey.setKeyIndex(keyId);
                    qualariaKey.setKeyProperty(keyProperty);
                    qualariaKeys.add(qualariaKey);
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
                }
                case "ModifyFingerprint": {
                    // The modified key replaces every entry with the same index; if none matches,
                    // the list is uploaded unchanged.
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
                }
                case "ModifyRFIC": {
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
                }
                case "ModifyPassword": {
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
                }
                case "ModifyShare": {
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
                }
                case "ModifyKey": {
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
                }
                case "DeleteShare": {
                    // Removes the matching key and unbinds its sharer as the ClearUser callback
                    // does. The list is uploaded once per removed entry, from inside the loop.
                    QualariaKey deleteQualariaKey = (QualariaKey) intent.getExtras().getSerializable("DeleteQualariaKey");
                    Iterator<QualariaKey> iterator = qualariaKeys.iterator();
                    while (iterator.hasNext()) {
                        QualariaKey qualariaKey = iterator.next();
                        if (qualariaKey.getKeyIndex() == deleteQualariaKey.getKeyIndex()) {
                            iterator.remove();
                            if (qualariaKey.getKeyType() == QualariaKey.BLUETOOTH_KEY) {
                                String deleteShareDeviceUid = shareDeviceIndexMap.get(qualariaKey.getKeyIndex());
                                if (relAccountsIDMap != null && relAccountsIDMap.containsKey(deleteShareDeviceUid)) {
                                    ALinkRequestManager.requestUnbindByManager(ynBluetoothDevice.getUuid(), relAccountsIDMap.get(shareDeviceIndexMap.get(qualariaKey.getKeyIndex())), new ALinkRequestManager.RequestCallBack() {
                                        @Override
                                        public void onSuccess(Object object) {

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
                }
                case "BluetoothDeviceClearDataSuccess": {
                    // Closes the screen; onDestroy then disconnects and releases BLE.
                    finish();
                    break;
                }
            }
        }
    };
    // endregion

}
