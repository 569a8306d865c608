/*
 * Shows and changes a lock's options over Bluetooth, shares the lock by QR code, and removes it.
 * Lock replies arrive as broadcasts that the receiver turns into updates of four cached fields
 * (device, capability, options and the live BleDevice); each update ends in updateOptionViews,
 * which redraws the controls from that cache. A toggle sends a modified copy of the cached
 * options, and the controls stay disabled until the lock confirms or refuses. Deletion is a chain:
 * the lock is unbound first for an administrator, then the device data is cleared and the device
 * is unbound in the cloud, and the flags keep a retry from repeating steps already done.
 */
package com.dalviza.smartcloudlock.Activity.BluetoothDevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.dalviza.smartcloudlock.Model.YnBluetoothDevice;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.DialogManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.qualaria.YnBleCapability;
import com.qualaria.ynblelib.qualaria.YnBleManager;
import com.qualaria.ynblelib.qualaria.YnBleOptions;

/**
 * 蓝牙锁设置: the lock's options as the main screen reads them ("GetOptionsSuccess"), changed with
 * bleCmdSetOptions ("SetOptionsSuccess/Fail"), each shown only when the lock's capability has it;
 * and removing the lock. An administrator unbinds the lock itself (bleCmdUnBind,
 * "BluetoothDeviceUnbindSuccess"), then clears the device data and unbinds it in the cloud; a user
 * the lock was shared with only unbinds it from the account. Either way "BluetoothDeviceClearDataSuccess"
 * closes the main screen.
 */
public class BluetoothDeviceSettingActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Comes from the intent and is never replaced; isManager() decides which controls show and
     * which delete path runs.
     */
    private YnBluetoothDevice ynBluetoothDevice;
    /**
     * Can be null until a "GetCapabilitySuccess" broadcast arrives; while it is null every option
     * row stays hidden.
     */
    private YnBleCapability ynBleCapability;
    /**
     * Replaced on each "BleDeviceConnectSuccess", so isAuthed checks always test the most recent
     * connection.
     */
    private BleDevice bleDevice;
    /**
     * Last options the lock reported, null until the first reply. A failed or refused set falls
     * back to this copy when the controls are redrawn.
     */
    private YnBleOptions ynBleOptions;

    private LinearLayout optionsLayout;
    private TextView tv_optionsTips;
    private LinearLayout passagewayLayout;
    private LinearLayout antiThiefLayout;
    private LinearLayout humanDetectLayout;
    private LinearLayout keyDetectLayout;
    private LinearLayout languageLayout;
    private Switch sw_passageway;
    private Switch sw_antiThief;
    private Switch sw_humanDetect;
    private Switch sw_keyDetect;
    private RadioGroup rg_language;
    private TextView tv_delete;

    // 代码更新控件状态时不发送设置命令
    private boolean isUpdatingOptionViews;
    /**
     * True from sending bleCmdSetOptions until SetOptionsSuccess, SetOptionsFail or a disconnect,
     * which keeps every control disabled so only one set command is pending.
     */
    private boolean isSettingOptions;
    /**
     * Marks a deletion this screen started; only then do unbind and disconnect broadcasts drive
     * the deletion chain.
     */
    private boolean isDeleting;
    // 锁已解绑、云端步骤失败后重试时不再发解绑命令
    private boolean isLockUnbound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetoothdevice_setting);
        // Must come before initComponent, which dereferences ynBluetoothDevice.
        getDataFromLastActivity();
        initComponent();

        // Every action added here must have a case in the receiver, or its broadcast is ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("GetOptionsSuccess");
        filter.addAction("SetOptionsSuccess");
        filter.addAction("SetOptionsFail");
        filter.addAction("GetCapabilitySuccess");
        filter.addAction("BleDeviceConnectSuccess");
        filter.addAction("BleDeviceDisconnect");
        filter.addAction("BluetoothDeviceUnbindSuccess");
        QualariaUtils.registerReceiver(this, broadcastReceiver, filter);
        // 选项的应答可能在本页注册接收器之前到达,所以在这里再读一次
        if (YnBleManager.getInstance().isAuthed(bleDevice)) {
            YnBleManager.getInstance().bleCmdGetOptions(true);
        }
    }

    /**
     * The caller must supply the "YnBluetoothDevice" extra; the other two may be absent, which
     * leaves options hidden or disabled until broadcasts fill them in.
     */
    private void getDataFromLastActivity() {
        Intent intent = getIntent();
        ynBluetoothDevice = (YnBluetoothDevice) intent.getSerializableExtra("YnBluetoothDevice");
        ynBleCapability = (YnBleCapability) intent.getSerializableExtra("YnBleCapability");
        bleDevice = intent.getParcelableExtra("BleDevice");
    }

    private void initComponent() {
        LinearLayout returnLayout = findViewById(R.id.bluetoothDeviceSettingActivity_returnLayout);
        optionsLayout = findViewById(R.id.bluetoothDeviceSettingActivity_optionsLayout);
        tv_optionsTips = findViewById(R.id.bluetoothDeviceSettingActivity_optionsTips);
        passagewayLayout = findViewById(R.id.bluetoothDeviceSettingActivity_passagewayLayout);
        antiThiefLayout = findViewById(R.id.bluetoothDeviceSettingActivity_antiThiefLayout);
        humanDetectLayout = findViewById(R.id.bluetoothDeviceSettingActivity_humanDetectLayout);
        keyDetectLayout = findViewById(R.id.bluetoothDeviceSettingActivity_keyDetectLayout);
        languageLayout = findViewById(R.id.bluetoothDeviceSettingActivity_languageLayout);
        sw_passageway = findViewById(R.id.bluetoothDeviceSettingActivity_passageway);
        sw_antiThief = findViewById(R.id.bluetoothDeviceSettingActivity_antiThief);
        sw_humanDetect = findViewById(R.id.bluetoothDeviceSettingActivity_humanDetect);
        sw_keyDetect = findViewById(R.id.bluetoothDeviceSettingActivity_keyDetect);
        rg_language = findViewById(R.id.bluetoothDeviceSettingActivity_language);
        LinearLayout deleteLayout = findViewById(R.id.bluetoothDeviceSettingActivity_deleteLayout);
        tv_delete = findViewById(R.id.bluetoothDeviceSettingActivity_deleteText);

        returnLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        findViewById(R.id.bluetoothDeviceSettingActivity_shareLayout).setOnClickListener(this);
        sw_passageway.setOnCheckedChangeListener(this);
        sw_antiThief.setOnCheckedChangeListener(this);
        sw_humanDetect.setOnCheckedChangeListener(this);
        sw_keyDetect.setOnCheckedChangeListener(this);
        rg_language.setOnCheckedChangeListener(this);

        // 只有管理员可以设置门锁;分享用户只能把门锁从自己的账号中删除
        optionsLayout.setVisibility(ynBluetoothDevice.isManager() ? View.VISIBLE : View.GONE);
        tv_delete.setText(ynBluetoothDevice.isManager() ? R.string.bluetoothdevice_setting_delete_lock : R.string.bluetoothdevice_setting_delete_share);
        // Runs once before any reply, so controls start disabled with the "reading" or
        // "disconnected" tip.
        updateOptionViews();
    }

    // region 门锁选项
    private void updateOptionViews() {
        // setChecked and check below fire the listeners; this flag makes both onCheckedChanged
        // methods return early, and it must be cleared at the end or every later user toggle is
        // ignored.
        isUpdatingOptionViews = true;
        passagewayLayout.setVisibility(ynBleCapability != null && ynBleCapability.isPassagewayCapability() ? View.VISIBLE : View.GONE);
        antiThiefLayout.setVisibility(ynBleCapability != null && ynBleCapability.isAntiThiefCapability() ? View.VISIBLE : View.GONE);
        humanDetectLayout.setVisibility(ynBleCapability != null && ynBleCapability.isHumanDetectCapability() ? View.VISIBLE : View.GONE);
        keyDetectLayout.setVisibility(ynBleCapability != null && ynBleCapability.isKeyDetectCapability() ? View.VISIBLE : View.GONE);
        // The language row needs both languages; a lock with only one has nothing to choose.
        languageLayout.setVisibility(ynBleCapability != null && ynBleCapability.isChineseCapability() && ynBleCapability.isEnglishCapability() ? View.VISIBLE : View.GONE);

        // All three must hold: options read, no set pending and the lock authenticated. For
        // example, a connected lock with options read but a set in flight gives false.
        boolean enabled = ynBleOptions != null && !isSettingOptions && YnBleManager.getInstance().isAuthed(bleDevice);
        if (ynBleOptions != null) {
            sw_passageway.setChecked(ynBleOptions.isPassageway());
            sw_antiThief.setChecked(ynBleOptions.isAntiThief());
            sw_humanDetect.setChecked(ynBleOptions.isHumanDetect());
            sw_keyDetect.setChecked(ynBleOptions.isKeyDetect());
            // Any language value other than ENGLISH selects the Chinese button.
            rg_language.check(ynBleOptions.getLanguage() == YnBleOptions.ENGLISH ? R.id.bluetoothDeviceSettingActivity_english : R.id.bluetoothDeviceSettingActivity_chinese);
        }
        sw_passageway.setEnabled(enabled);
        sw_antiThief.setEnabled(enabled);
        sw_humanDetect.setEnabled(enabled);
        sw_keyDetect.setEnabled(enabled);
        // Disabling a RadioGroup does not disable its buttons, so each child is disabled on its
        // own.
        for (int i = 0; i < rg_language.getChildCount(); i++) {
            rg_language.getChildAt(i).setEnabled(enabled);
        }
        // A lost connection takes priority over "reading", since options cannot be read without
        // it.
        if (!YnBleManager.getInstance().isAuthed(bleDevice)) {
            tv_optionsTips.setText(R.string.bluetoothdevice_setting_options_disconnect);
            tv_optionsTips.setVisibility(View.VISIBLE);
        } else if (ynBleOptions == null) {
            tv_optionsTips.setText(R.string.bluetoothdevice_setting_options_reading);
            tv_optionsTips.setVisibility(View.VISIBLE);
        } else {
            tv_optionsTips.setVisibility(View.GONE);
        }
        isUpdatingOptionViews = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isUpdatingOptionViews || ynBleOptions == null) {
            return;
        }
        // Changes a copy so the cache keeps the lock's confirmed state; if the set fails,
        // updateOptionViews puts the switch back to the cached value.
        YnBleOptions options = copyOptions();
        switch (buttonView.getId()) {
            case R.id.bluetoothDeviceSettingActivity_passageway:
                options.setPassageway(isChecked);
                break;
            case R.id.bluetoothDeviceSettingActivity_antiThief:
                options.setAntiThief(isChecked);
                break;
            case R.id.bluetoothDeviceSettingActivity_humanDetect:
                options.setHumanDetect(isChecked);
                break;
            case R.id.bluetoothDeviceSettingActivity_keyDetect:
                options.setKeyDetect(isChecked);
                break;
        }
        // An id not listed above still sends the unchanged copy.
        setOptions(options);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (isUpdatingOptionViews || ynBleOptions == null) {
            return;
        }
        YnBleOptions options = copyOptions();
        // Any button other than English maps to CHINESE.
        options.setLanguage(checkedId == R.id.bluetoothDeviceSettingActivity_english ? YnBleOptions.ENGLISH : YnBleOptions.CHINESE);
        setOptions(options);
    }

    /**
     * Copies all five option fields one by one into a new object; any field added to YnBleOptions
     * must be copied here too, or a set command would reset it.
     */
    private YnBleOptions copyOptions() {
        YnBleOptions options = new YnBleOptions();
        options.setPassageway(ynBleOptions.isPassageway());
        options.setAntiThief(ynBleOptions.isAntiThief());
        options.setHumanDetect(ynBleOptions.isHumanDetect());
        options.setKeyDetect(ynBleOptions.isKeyDetect());
        options.setLanguage(ynBleOptions.getLanguage());
        return options;
    }

    private void setOptions(YnBleOptions options) {
        // Redrawing here reverts the control the user just toggled, because the cache was not
        // changed.
        if (!YnBleManager.getInstance().isAuthed(bleDevice)) {
            Toast.makeText(this, R.string.after_connect, Toast.LENGTH_SHORT).show();
            updateOptionViews();
            return;
        }
        // Set before the redraw so the controls are already disabled when the command goes out.
        isSettingOptions = true;
        updateOptionViews();
        YnBleManager.getInstance().bleCmdSetOptions(options, true);
    }
    // endregion

    // region 删除门锁
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bluetoothDeviceSettingActivity_returnLayout:
                finish();
                break;
            case R.id.bluetoothDeviceSettingActivity_deleteLayout:
                showDeleteDialog();
                break;
            case R.id.bluetoothDeviceSettingActivity_shareLayout:
                shareDevice();
                break;
        }
    }

    /**
     * 分享门锁: the share command (made with the manager's key, no connection needed) is kept in the
     * cloud as "ShareCmd", and a QR code of the cloud's share key binds the device to whoever scans
     * it; that user's main screen then pairs with the lock by the share command.
     */
    private void shareDevice() {
        // Both cloud steps run in order; a failure in either shows the same toast and no QR code.
        final String uuid = ynBluetoothDevice.getUuid();
        String shareCmd = YnBleManager.getInstance().genShareCmd(ynBluetoothDevice.getMac());
        ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "ShareCmd", shareCmd, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                ALinkRequestManager.requestUserSaveQR(uuid, new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        // Assumes the success object is a JSONObject with a "qrKey" string.
                        showQRCode(((JSONObject) object).getString("qrKey"));
                    }

                    @Override
                    public void onFailed(TransitoryRequest request, AError error) {
                        Toast.makeText(BluetoothDeviceSettingActivity.this, R.string.bluetoothdevice_share_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                Toast.makeText(BluetoothDeviceSettingActivity.this, R.string.bluetoothdevice_share_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showQRCode(String qrKey) {
        View view = getLayoutInflater().inflate(R.layout.popup_qrcode, null);
        try {
            ((ImageView) view.findViewById(R.id.popup_qrcode_image)).setImageBitmap(new BarcodeEncoder().encodeBitmap(qrKey, BarcodeFormat.QR_CODE, 550, 550));
        } catch (WriterException e) {
            // If encoding fails, the dialog is not shown.
            Toast.makeText(this, R.string.bluetoothdevice_share_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this).setView(view).show();
    }

    private void showDeleteDialog() {
        new AlertDialog.Builder(this)
                .setTitle(ynBluetoothDevice.isManager() ? R.string.bluetoothdevice_setting_delete_lock_tips : R.string.bluetoothdevice_setting_delete_share_tips)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDevice();
                    }
                })
                .show();
    }

    /**
     * Three paths: a shared user goes straight to the cloud unbind; an administrator whose lock is
     * already unbound resumes at clearing data; a connected administrator first sends the lock
     * unbind and waits for "BluetoothDeviceUnbindSuccess". An administrator who is neither only
     * gets a toast, and isDeleting stays false.
     */
    private void deleteDevice() {
        if (!ynBluetoothDevice.isManager()) {
            isDeleting = true;
            DialogManager.getInstance().showLoadingDialog(this, getString(R.string.bluetoothdevice_setting_deleting), true, false);
            unbindDeviceFromCloud();
        } else if (isLockUnbound) {
            isDeleting = true;
            DialogManager.getInstance().showLoadingDialog(this, getString(R.string.bluetoothdevice_setting_deleting), true, false);
            clearDeviceData();
        } else if (YnBleManager.getInstance().isAuthed(bleDevice)) {
            isDeleting = true;
            DialogManager.getInstance().showLoadingDialog(this, getString(R.string.bluetoothdevice_setting_deleting), true, false);
            YnBleManager.getInstance().bleCmdUnBind(true);
        } else {
            Toast.makeText(this, R.string.after_connect, Toast.LENGTH_SHORT).show();
        }
    }

    private void clearDeviceData() {
        // The fourth argument is passed as null.
        ALinkRequestManager.requestClearData(ynBluetoothDevice.getUuid(), ynBluetoothDevice.getModel(), ynBluetoothDevice.getMac(), null, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                // Data is cleared before the cloud unbind; a failure here stops the chain and the
                // unbind is not requested.
                unbindDeviceFromCloud();
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                deleteFail();
            }
        });
    }

    private void unbindDeviceFromCloud() {
        ALinkRequestManager.requestUnBindDevice(ynBluetoothDevice.getUuid(), new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                // Clears isDeleting so a late disconnect broadcast cannot report failure after
                // success.
                isDeleting = false;
                DialogManager.getInstance().dismissLoadingDialog();
                Intent intent = new Intent();
                // Another screen listens for this action and closes.
                intent.setAction("BluetoothDeviceClearDataSuccess");
                sendBroadcast(intent);
                Toast.makeText(BluetoothDeviceSettingActivity.this, R.string.bluetoothdevice_setting_delete_success, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                deleteFail();
            }
        });
    }

    /**
     * Leaves isLockUnbound as it is, so the next confirm skips the lock command and goes straight
     * to the cloud steps.
     */
    private void deleteFail() {
        isDeleting = false;
        DialogManager.getInstance().dismissLoadingDialog();
        Toast.makeText(this, R.string.bluetoothdevice_setting_delete_fail, Toast.LENGTH_SHORT).show();
    }
    // endregion

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; broadcasts stop being handled once the screen
        // is destroyed.
        unregisterReceiver(broadcastReceiver);
    }

    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "GetOptionsSuccess":
                    // The first reply fills the cache and enables the controls if the lock is
                    // authenticated.
                    ynBleOptions = (YnBleOptions) intent.getSerializableExtra("YnBleOptions");
                    updateOptionViews();
                    break;
                case "SetOptionsSuccess":
                    isSettingOptions = false;
                    // The lock's returned options become the cache, so the controls show what was
                    // actually applied.
                    ynBleOptions = (YnBleOptions) intent.getSerializableExtra("YnBleOptions");
                    updateOptionViews();
                    Toast.makeText(BluetoothDeviceSettingActivity.this, R.string.bluetoothdevice_setting_options_success, Toast.LENGTH_SHORT).show();
                    break;
                case "SetOptionsFail":
                    // The cache is left unchanged; the redraw puts the toggled control back.
                    isSettingOptions = false;
                    updateOptionViews();
                    Toast.makeText(BluetoothDeviceSettingActivity.this, R.string.bluetoothdevice_setting_options_fail, Toast.LENGTH_SHORT).show();
                    break;
                case "GetCapabilitySuccess":
                    ynBleCapability = (YnBleCapability) intent.getSerializableExtra("YnBleCapability");
                    updateOptionViews();
                    break;
                case "BleDeviceConnectSuccess":
                    // Updating the device before redrawing lets isAuthed see the new connection
                    // and re-enable the controls.
                    bleDevice = intent.getParcelableExtra("BleDevice");
                    updateOptionViews();
                    break;
                case "BleDeviceDisconnect":
                    // A pending set is abandoned because its reply cannot come over a closed link.
                    isSettingOptions = false;
                    updateOptionViews();
                    // Only the lock unbind needs the connection; once the lock is unbound, the
                    // cloud steps continue regardless of Bluetooth.
                    if (isDeleting && !isLockUnbound) {
                        deleteFail();
                    }
                    break;
                case "BluetoothDeviceUnbindSuccess":
                    // A lock unbind this screen did not start does not begin the cloud steps.
                    if (isDeleting) {
                        isLockUnbound = true;
                        clearDeviceData();
                    }
                    break;
            }
        }
    };
}
