/*
 * One activity class serves two instances. The list instance starts a second instance of itself to
 * add a key, passing the capability, device, connection and force-manager flag as extras. Both
 * instances register the same receiver for their whole lifetime, and addKeyType gates each view
 * update, so the add instance never touches list views it never inflated. Lock and cloud
 * operations answer by broadcast. modifyQualariaKey, isDeleting and isEnrolling record which
 * request is pending, and an answer is acted on only when the matching state is set, so answers
 * meant for the other instance are ignored.
 */
package com.dalviza.smartcloudlock.Activity.BluetoothDevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalviza.smartcloudlock.Adapter.BluetoothDeviceKeyAdapter;
import com.dalviza.smartcloudlock.Fragment.BluetoothDeviceAddFingerprintFragment;
import com.dalviza.smartcloudlock.Fragment.BluetoothDeviceAddPasswordFragment;
import com.dalviza.smartcloudlock.Fragment.BluetoothDeviceAddRFICFragment;
import com.dalviza.smartcloudlock.Model.QualariaKey;
import com.dalviza.smartcloudlock.Model.YnBluetoothDevice;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.DialogManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.qualaria.YnBleCapability;
import com.qualaria.ynblelib.qualaria.YnBleKeyPropertyType;
import com.qualaria.ynblelib.qualaria.YnBleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 钥匙管理: lists the lock's keys and follows the main screen's broadcasts. Started with
 * "AddKeyType" it is the add-key screen instead and hosts one of the three add fragments, which
 * finish it once the new key is saved; the list screen below it then shows the new key.
 * Changing a key: bleCmdModifyUser (when the property or password changes), then
 * "Modify{Fingerprint,Password,RFIC,Share,Key}"; deleting: bleCmdClearUser, or "DeleteShare" for a
 * shared (Bluetooth) key while the lock is not connected.
 */
public class BluetoothDeviceKeyActivity extends Activity implements View.OnClickListener {
    /**
     * Enrolment checks only the 14-character upper limit here, while a modify checks 6 to 12. For
     * example, a 13-character password can be enrolled but cannot be set later through the modify
     * dialog.
     */
    private static final int PASSWORD_ENROLL_MAX_LENGTH = 14;
    private static final int PASSWORD_MODIFY_MAX_LENGTH = 12;
    private static final int PASSWORD_MIN_LENGTH = 6;

    /**
     * Holds the keys from the previous screen and is replaced in full on each QualariaKeysChange.
     * The adapter is given this same list, so the list is cleared and refilled, never reassigned.
     */
    private final List<QualariaKey> qualariaKeys = new ArrayList<>();
    /**
     * Null when the extra was absent; GetCapabilitySuccess replaces it later.
     */
    private YnBleCapability ynBleCapability;
    private YnBluetoothDevice ynBluetoothDevice;
    /**
     * Replaced on BleDeviceConnectSuccess, so later isConnected and isAuthed checks use the newest
     * connection.
     */
    private BleDevice bleDevice;
    // 0: 钥匙列表; 1/2/3: 添加指纹/密码/感应卡
    private int addKeyType;

    private BluetoothDeviceKeyAdapter keyAdapter;
    private TextView tv_connectState;
    private TextView tv_empty;
    private LinearLayout addFingerprintLayout;
    private LinearLayout addPasswordLayout;
    private LinearLayout addRficLayout;

    /**
     * Non-null while a modify is pending. It holds the new index, type, property and name, and its
     * presence marks that ModifyUser and Save*Success answers belong to this screen.
     */
    private QualariaKey modifyQualariaKey;
    /**
     * Set when a delete starts. A delete answer clears it through deleteFinish, and so does a
     * disconnect in the list screen.
     */
    private boolean isDeleting;
    /**
     * Set from bleCmdEnrollUser until the lock ends the enrolment, it times out, the link drops or
     * cancelEnroll runs. cancelEnroll sends the cancel command only while it is set.
     */
    private boolean isEnrolling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read first because addKeyType decides which layout is inflated.
        getDataFromLastActivity();
        if (addKeyType == 0) {
            setContentView(R.layout.activity_bluetoothdevice_key_list);
            initListComponent();
        } else {
            setContentView(R.layout.activity_bluetoothdevice_key_add);
            // savedInstanceState is passed on so a recreated add screen keeps the fragment the
            // system restored instead of adding a second one.
            initAddComponent(savedInstanceState);
        }

        // Both modes use the same action set; the handlers check addKeyType before touching list
        // views.
        IntentFilter filter = new IntentFilter();
        filter.addAction("QualariaKeysChange");
        filter.addAction("BleDeviceConnectSuccess");
        filter.addAction("BleDeviceDisconnect");
        filter.addAction("GetCapabilitySuccess");
        filter.addAction("DeleteBluetoothDeviceKeySuccess");
        filter.addAction("DeleteBluetoothDeviceKeyOnlyAdmin");
        filter.addAction("DeleteBluetoothDeviceKeyFail");
        filter.addAction("ModifyUser.EOK");
        filter.addAction("ModifyUser.EADMINFULL");
        filter.addAction("ModifyUser.EPWDEXIST");
        filter.addAction("ModifyUser.EFAIL");
        filter.addAction("SaveFingerprintSuccess");
        filter.addAction("SavePasswordSuccess");
        filter.addAction("SaveRFICSuccess");
        filter.addAction("SaveShareSuccess");
        filter.addAction("SaveKeySuccess");
        filter.addAction("EnrollUser.EOK");
        filter.addAction("EnrollUser.EADMINFULL");
        filter.addAction("EnrollUser.EFPFULL");
        filter.addAction("EnrollUser.EPWDFULL");
        filter.addAction("EnrollUser.ERFICFULL");
        filter.addAction("EnrollUser.EPWDEXIST");
        filter.addAction("EnrollUser.ERFICEXIST");
        filter.addAction("EnrollUser.ETTIMEOUT");
        // Registered for the screen's whole life, so the list keeps following the keys while the
        // add-key screen is in front of it.
        QualariaUtils.registerReceiver(this, broadcastReceiver, filter);
    }

    @SuppressWarnings("unchecked")
    private void getDataFromLastActivity() {
        Intent intent = getIntent();
        List<QualariaKey> keys = (List<QualariaKey>) intent.getSerializableExtra("QualariaKeys");
        // An absent list leaves qualariaKeys empty, which shows the empty tip.
        if (keys != null) {
            qualariaKeys.addAll(keys);
        }
        ynBleCapability = (YnBleCapability) intent.getSerializableExtra("YnBleCapability");
        ynBluetoothDevice = (YnBluetoothDevice) intent.getSerializableExtra("YnBluetoothDevice");
        bleDevice = intent.getParcelableExtra("BleDevice");
        // A missing AddKeyType gives 0, the list mode. startAddKey passes the QualariaKey type
        // constants here.
        addKeyType = intent.getIntExtra("AddKeyType", 0);
    }

    // region 钥匙列表
    private void initListComponent() {
        LinearLayout returnLayout = findViewById(R.id.bluetoothDeviceKeyActivity_returnLayout);
        tv_connectState = findViewById(R.id.bluetoothDeviceKeyActivity_connectState);
        ListView keyListView = findViewById(R.id.bluetoothDeviceKeyActivity_keyList);
        tv_empty = findViewById(R.id.bluetoothDeviceKeyActivity_emptyTips);
        addFingerprintLayout = findViewById(R.id.bluetoothDeviceKeyActivity_addFingerprint);
        addPasswordLayout = findViewById(R.id.bluetoothDeviceKeyActivity_addPassword);
        addRficLayout = findViewById(R.id.bluetoothDeviceKeyActivity_addRFIC);

        returnLayout.setOnClickListener(this);
        addFingerprintLayout.setOnClickListener(this);
        addPasswordLayout.setOnClickListener(this);
        addRficLayout.setOnClickListener(this);

        keyAdapter = new BluetoothDeviceKeyAdapter(this, qualariaKeys);
        keyListView.setAdapter(keyAdapter);
        // A tap opens the modify dialog and a long press opens the delete dialog. Both first
        // refuse non-manager users with a toast.
        keyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (checkManager()) {
                    showModifyKeyDialog(keyAdapter.getItem(position));
                }
            }
        });
        keyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (checkManager()) {
                    showDeleteKeyDialog(keyAdapter.getItem(position));
                }
                // Returning true consumes the long press, so it does not also fire as a tap.
                return true;
            }
        });
        // The views are filled once from the intent data; the receiver refreshes them afterwards.
        updateKeyList();
        updateConnectState();
        updateAddLayouts();
    }

    private void updateKeyList() {
        // The adapter reads qualariaKeys directly, so notifying it is enough after the list is
        // changed in place.
        keyAdapter.notifyDataSetChanged();
        tv_empty.setVisibility(qualariaKeys.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void updateConnectState() {
        // This shows only whether the link is up. Lock commands additionally need isAuthed, which
        // checkAuthed tests separately.
        if (YnBleManager.getInstance().isConnected(bleDevice)) {
            tv_connectState.setText(R.string.connected);
            tv_connectState.setTextColor(getResources().getColor(R.color.deviceOnline));
        } else {
            tv_connectState.setText(R.string.disconnect);
            tv_connectState.setTextColor(getResources().getColor(R.color.deviceOffline));
        }
    }

    // 能力未知时三种钥匙都可添加
    private void updateAddLayouts() {
        addFingerprintLayout.setVisibility(ynBleCapability == null || ynBleCapability.isFingerprintCapability() ? View.VISIBLE : View.GONE);
        addPasswordLayout.setVisibility(ynBleCapability == null || ynBleCapability.isPasswordCapability() ? View.VISIBLE : View.GONE);
        addRficLayout.setVisibility(ynBleCapability == null || ynBleCapability.isRficCapability() ? View.VISIBLE : View.GONE);
    }

    private boolean checkManager() {
        // Depends on the user's role on this device, not on any key. A false result has already
        // shown its toast.
        if (!ynBluetoothDevice.isManager()) {
            Toast.makeText(this, R.string.bluetoothdevice_key_only_manager, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean checkAuthed() {
        // Each lock command in this screen is sent only after this passes or after the same
        // isAuthed test.
        if (!YnBleManager.getInstance().isAuthed(bleDevice)) {
            Toast.makeText(this, R.string.after_connect, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bluetoothDeviceKeyActivity_returnLayout:
                finish();
                break;
            case R.id.bluetoothDeviceKeyActivity_addFingerprint:
                startAddKey(QualariaKey.FINGERPRINT_KEY);
                break;
            case R.id.bluetoothDeviceKeyActivity_addPassword:
                startAddKey(QualariaKey.PASSWORD_KEY);
                break;
            case R.id.bluetoothDeviceKeyActivity_addRFIC:
                startAddKey(QualariaKey.RFIC_KEY);
                break;
        }
    }

    private void startAddKey(int keyType) {
        // Both checks run before the add screen opens, so a non-manager or unauthenticated user
        // never reaches enrolment.
        if (!checkManager() || !checkAuthed()) {
            return;
        }
        Intent intent = new Intent(this, BluetoothDeviceKeyActivity.class);
        intent.putExtra("AddKeyType", keyType);
        // Computed here from the list screen's keys, because the add screen receives no key list
        // and would always get true.
        intent.putExtra("IsForceManager", isForceManager());
        intent.putExtra("YnBleCapability", ynBleCapability);
        intent.putExtra("YnBluetoothDevice", ynBluetoothDevice);
        intent.putExtra("BleDevice", bleDevice);
        startActivity(intent);
    }

    /**
     * Admin pairing is allowed only after an administrator is identified on the lock itself, so
     * while no fingerprint, password or card is an administrator the new one must be.
     */
    private boolean isForceManager() {
        // For example, keys [fingerprint non-manager, password manager] return false at the second
        // key. Only a manager Bluetooth key returns true, since Bluetooth keys do not count, and
        // an empty list also gives true.
        for (QualariaKey qualariaKey : qualariaKeys) {
            int keyType = qualariaKey.getKeyType();
            if (qualariaKey.getKeyProperty() == QualariaKey.MANAGER_PROPERTY
                    && (keyType == QualariaKey.FINGERPRINT_KEY || keyType == QualariaKey.PASSWORD_KEY || keyType == QualariaKey.RFIC_KEY)) {
                return false;
            }
        }
        return true;
    }
    // endregion

    // region 修改钥匙
    private void showModifyKeyDialog(final QualariaKey qualariaKey) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_bluetoothdevice_modify_key, null);
        final EditText et_name = view.findViewById(R.id.bluetoothDeviceModifyKey_name);
        final CheckBox cb_manager = view.findViewById(R.id.bluetoothDeviceModifyKey_manager);
        LinearLayout passwordLayout = view.findViewById(R.id.bluetoothDeviceModifyKey_passwordLayout);
        final EditText et_password = view.findViewById(R.id.bluetoothDeviceModifyKey_password);

        final int keyType = qualariaKey.getKeyType();
        // Only fingerprint, password and card keys offer the manager choice. For any other type
        // the existing property is passed through unchanged.
        final boolean canSetManager = keyType == QualariaKey.FINGERPRINT_KEY || keyType == QualariaKey.PASSWORD_KEY || keyType == QualariaKey.RFIC_KEY;
        et_name.setText(qualariaKey.getKeyName());
        cb_manager.setChecked(qualariaKey.getKeyProperty() == QualariaKey.MANAGER_PROPERTY);
        cb_manager.setVisibility(canSetManager ? View.VISIBLE : View.GONE);
        // Only password keys get the password field. An empty entry there keeps the current
        // password.
        passwordLayout.setVisibility(keyType == QualariaKey.PASSWORD_KEY ? View.VISIBLE : View.GONE);

        new AlertDialog.Builder(this)
                .setTitle(R.string.bluetoothdevice_key_modify_title)
                .setView(view)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is taken as typed, without trimming, so a name differing only
                        // in spaces counts as changed.
                        String name = et_name.getText().toString();
                        int keyProperty = canSetManager ? (cb_manager.isChecked() ? QualariaKey.MANAGER_PROPERTY : QualariaKey.NON_MANAGER_PROPERTY) : qualariaKey.getKeyProperty();
                        String password = et_password.getText().toString();
                        modifyKey(qualariaKey, name, keyProperty, password);
                    }
                })
                .show();
    }

    private void modifyKey(QualariaKey qualariaKey, String name, int keyProperty, String password) {
        // The cloud stores keys as "index,type,property,name" records joined by "+".
        if (name.contains(",") || name.contains("+")) {
            Toast.makeText(this, R.string.bluetoothdevice_key_name_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // A new property or any typed password has to go to the lock, while a name change alone
        // stays in the cloud. For example, with the same property, an empty password and a rename
        // from "Door" to "Front", the lock is skipped; with the same name as well, nothing
        // happens.
        boolean isLockChange = keyProperty != qualariaKey.getKeyProperty() || !password.isEmpty();
        if (!isLockChange && name.equals(qualariaKey.getKeyName())) {
            return;
        }
        // An empty password keeps the current one and skips this check. For example, 5 or 13
        // characters are rejected and 6 to 12 pass.
        if (!password.isEmpty() && (password.length() < PASSWORD_MIN_LENGTH || password.length() > PASSWORD_MODIFY_MAX_LENGTH)) {
            Toast.makeText(this, R.string.bluetoothdevice_key_password_length, Toast.LENGTH_SHORT).show();
            return;
        }
        // A cloud-only rename works while disconnected; only lock changes need the authenticated
        // link.
        if (isLockChange && !checkAuthed()) {
            return;
        }
        // A fresh object carries the new values, so the listed key stays as it was until a
        // QualariaKeysChange delivers a new list.
        modifyQualariaKey = new QualariaKey();
        modifyQualariaKey.setKeyIndex(qualariaKey.getKeyIndex());
        modifyQualariaKey.setKeyType(qualariaKey.getKeyType());
        modifyQualariaKey.setKeyProperty(keyProperty);
        modifyQualariaKey.setKeyName(name);
        DialogManager.getInstance().showLoadingDialog(this, getString(R.string.bluetoothdevice_key_modifying), true, false);
        if (isLockChange) {
            // The lock answers with ModifyUser.*; on EOK the receiver then sends the cloud
            // broadcast.
            YnBleManager.getInstance().bleCmdModifyUser(qualariaKey.getKeyIndex(), qualariaKey.getKeyType(), keyProperty, password.isEmpty() ? null : password, true);
        } else {
            // A name-only change goes straight to the cloud, and a Save*Success answer ends it.
            sendModifyBroadcast();
        }
    }

    private void sendModifyBroadcast() {
        // The action is picked by key type; unknown types fall back to ModifyKey. The key sent is
        // modifyQualariaKey, so it must be set before this is called.
        String action;
        switch (modifyQualariaKey.getKeyType()) {
            case QualariaKey.FINGERPRINT_KEY:
                action = "ModifyFingerprint";
                break;
            case QualariaKey.PASSWORD_KEY:
                action = "ModifyPassword";
                break;
            case QualariaKey.RFIC_KEY:
                action = "ModifyRFIC";
                break;
            case QualariaKey.BLUETOOTH_KEY:
                action = "ModifyShare";
                break;
            default:
                action = "ModifyKey";
                break;
        }
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("ModifyQualariaKey", modifyQualariaKey);
        sendBroadcast(intent);
    }

    private void modifyFinish(int message) {
        // Clearing it ends the pending modify, so later ModifyUser and Save answers are ignored.
        modifyQualariaKey = null;
        DialogManager.getInstance().dismissLoadingDialog();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    // endregion

    // region 删除钥匙
    private void showDeleteKeyDialog(final QualariaKey qualariaKey) {
        new AlertDialog.Builder(this)
                .setTitle(qualariaKey.getKeyType() == QualariaKey.BLUETOOTH_KEY ? R.string.bluetoothdevice_key_delete_share_tips : R.string.bluetoothdevice_key_delete_tips)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteKey(qualariaKey);
                    }
                })
                .show();
    }

    private void deleteKey(QualariaKey qualariaKey) {
        // With an authenticated link the lock clears the user slot itself, whatever the key type.
        // Its answer arrives as a DeleteBluetoothDeviceKey* broadcast.
        if (YnBleManager.getInstance().isAuthed(bleDevice)) {
            isDeleting = true;
            DialogManager.getInstance().showLoadingDialog(this, getString(R.string.bluetoothdevice_key_deleting), true, false);
            YnBleManager.getInstance().bleCmdClearUser((short) qualariaKey.getKeyIndex(), true);
        } else if (qualariaKey.getKeyType() == QualariaKey.BLUETOOTH_KEY) {
            // 未连接时只在云端撤销分享,锁上的钥匙在下次连接同步时清除
            isDeleting = true;
            DialogManager.getInstance().showLoadingDialog(this, getString(R.string.bluetoothdevice_key_deleting), true, false);
            Intent intent = new Intent();
            intent.setAction("DeleteShare");
            intent.putExtra("DeleteQualariaKey", qualariaKey);
            sendBroadcast(intent);
        } else {
            // Any other key type needs the link to be deleted, and no pending state is set.
            Toast.makeText(this, R.string.after_connect, Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteFinish(int message) {
        // Also used on disconnect to end a pending modify, since modify and delete use the same
        // loading dialog and toast.
        isDeleting = false;
        DialogManager.getInstance().dismissLoadingDialog();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    // endregion

    // region 添加钥匙
    private void initAddComponent(Bundle savedInstanceState) {
        LinearLayout returnLayout = findViewById(R.id.bluetoothDeviceKeyActivity_returnLayout);
        TextView tv_title = findViewById(R.id.bluetoothDeviceKeyActivity_title);
        returnLayout.setOnClickListener(this);

        Fragment fragment;
        switch (addKeyType) {
            case QualariaKey.FINGERPRINT_KEY:
                tv_title.setText(R.string.bluetoothdevice_key_add_fingerprint);
                fragment = new BluetoothDeviceAddFingerprintFragment();
                break;
            case QualariaKey.PASSWORD_KEY:
                tv_title.setText(R.string.bluetoothdevice_key_add_password);
                fragment = new BluetoothDeviceAddPasswordFragment();
                break;
            // Any type other than fingerprint or password shows the card screen.
            default:
                tv_title.setText(R.string.bluetoothdevice_key_add_rfic);
                fragment = new BluetoothDeviceAddRFICFragment();
                break;
        }
        // On recreation the fragment manager restores the fragment with its arguments, so a new
        // one is added only on first creation; the fragment built above then goes unused.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("BleDevice", bleDevice);
            // The flag is forwarded from the list screen; an absent extra gives false.
            bundle.putBoolean("IsForceManager", getIntent().getBooleanExtra("IsForceManager", false));
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.bluetoothDeviceKeyActivity_fragment, fragment).commit();
        }
    }

    /**
     * Called by the add fragment: sends the enroll command for the key type this screen adds. The
     * main screen broadcasts the lock's answers ("EnrollUser.*") to the fragment, which then sends
     * "Add{Fingerprint,Password,RFIC}" back to the main screen.
     */
    public void enrollUser(boolean isManager, String password) {
        // The link can drop between opening this screen and this call. The screen then closes,
        // since enrolment is impossible.
        if (!YnBleManager.getInstance().isAuthed(bleDevice)) {
            DialogManager.getInstance().dismissLoadingDialog();
            Toast.makeText(this, R.string.after_connect, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // A null password skips this check. For example, a 15-character password is refused and
        // the screen stays open for another try.
        if (password != null && password.length() > PASSWORD_ENROLL_MAX_LENGTH) {
            DialogManager.getInstance().dismissLoadingDialog();
            Toast.makeText(this, R.string.bluetoothdevice_key_password_too_long, Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the command so that cancelEnroll and the timeout handler know a lock answer
        // is awaited.
        isEnrolling = true;
        // addKeyType is one of the QualariaKey type constants and is passed straight through as
        // the enroll type.
        YnBleManager.getInstance().bleCmdEnrollUser(addKeyType, isManager ? YnBleKeyPropertyType.ADMIN : YnBleKeyPropertyType.NOT_ADMIN, password, true);
    }

    /**
     * Called by the add fragments to stop an enrolment that waits on the lock.
     */
    public void cancelEnroll() {
        // The cancel command is sent only while an enrolment is pending and the link is
        // authenticated; the flag is cleared either way.
        if (isEnrolling && YnBleManager.getInstance().isAuthed(bleDevice)) {
            YnBleManager.getInstance().bleCmdCancle(true);
        }
        isEnrolling = false;
    }
    // endregion

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the add screen stops any enrolment still pending on the lock. The list screen
        // never enrols, so it skips this step.
        if (addKeyType != 0) {
            cancelEnroll();
        }
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Every instance receives every action. The checks on addKeyType and on the pending state
     * decide which instance acts.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "QualariaKeysChange": {
                    @SuppressWarnings("unchecked")
                    List<QualariaKey> keys = (List<QualariaKey>) intent.getSerializableExtra("QualariaKeys");
                    // The list is replaced in place even in the add screen, where it is not shown.
                    qualariaKeys.clear();
                    if (keys != null) {
                        qualariaKeys.addAll(keys);
                    }
                    if (addKeyType == 0) {
                        updateKeyList();
                    }
                    break;
                }
                case "BleDeviceConnectSuccess":
                    // Keeps the newest device so that later checks target the live connection.
                    bleDevice = intent.getParcelableExtra("BleDevice");
                    if (addKeyType == 0) {
                        updateConnectState();
                    }
                    break;
                case "BleDeviceDisconnect":
                    if (addKeyType == 0) {
                        updateConnectState();
                        // A pending modify or delete can no longer be answered. Both are ended
                        // with the disconnect toast through deleteFinish, which also clears
                        // isDeleting.
                        if (modifyQualariaKey != null || isDeleting) {
                            modifyQualariaKey = null;
                            deleteFinish(R.string.bluetoothdevice_key_disconnect);
                        }
                    } else {
                        // The add screen cannot go on without the lock, so it closes. onDestroy
                        // then skips the cancel because the flag is already clear.
                        isEnrolling = false;
                        DialogManager.getInstance().dismissLoadingDialog();
                        Toast.makeText(BluetoothDeviceKeyActivity.this, R.string.bluetoothdevice_key_disconnect, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
                case "GetCapabilitySuccess":
                    // A missing extra sets this to null, which shows all three add buttons.
                    ynBleCapability = (YnBleCapability) intent.getSerializableExtra("YnBleCapability");
                    if (addKeyType == 0) {
                        updateAddLayouts();
                    }
                    break;
                case "DeleteBluetoothDeviceKeySuccess":
                    // Only the screen that started the delete reacts; the add screen never sets
                    // isDeleting.
                    if (isDeleting) {
                        deleteFinish(R.string.bluetoothdevice_key_delete_success);
                    }
                    break;
                case "DeleteBluetoothDeviceKeyOnlyAdmin":
                    if (isDeleting) {
                        deleteFinish(R.string.bluetoothdevice_key_delete_only_admin);
                    }
                    break;
                case "DeleteBluetoothDeviceKeyFail":
                    if (isDeleting) {
                        deleteFinish(R.string.bluetoothdevice_key_delete_fail);
                    }
                    break;
                case "ModifyUser.EOK":
                    if (modifyQualariaKey != null) {
                        // Takes the property the answer reports when present, otherwise keeps the
                        // requested one, before the cloud is told.
                        modifyQualariaKey.setKeyProperty(intent.getIntExtra("KeyProperty", modifyQualariaKey.getKeyProperty()));
                        sendModifyBroadcast();
                    }
                    break;
                case "ModifyUser.EADMINFULL":
                    if (modifyQualariaKey != null) {
                        modifyFinish(R.string.bluetoothdevice_key_admin_full);
                    }
                    break;
                case "ModifyUser.EPWDEXIST":
                    if (modifyQualariaKey != null) {
                        modifyFinish(R.string.bluetoothdevice_key_password_exist);
                    }
                    break;
                case "ModifyUser.EFAIL":
                    if (modifyQualariaKey != null) {
                        modifyFinish(R.string.bluetoothdevice_key_modify_fail);
                    }
                    break;
                case "SaveFingerprintSuccess":
                case "SavePasswordSuccess":
                case "SaveRFICSuccess":
                case "SaveShareSuccess":
                case "SaveKeySuccess":
                    // In the add-key screen the fragment shows the add result itself.
                    if (modifyQualariaKey != null) {
                        modifyFinish(R.string.bluetoothdevice_key_modify_success);
                    }
                    break;
                // Only the flag changes here, so a later onDestroy does not send a cancel.
                case "EnrollUser.EOK":
                case "EnrollUser.EADMINFULL":
                case "EnrollUser.EFPFULL":
                case "EnrollUser.EPWDFULL":
                case "EnrollUser.ERFICFULL":
                case "EnrollUser.EPWDEXIST":
                case "EnrollUser.ERFICEXIST":
                    // The lock has ended the enrolment.
                    isEnrolling = false;
                    break;
                case "EnrollUser.ETTIMEOUT":
                    // Only the add screen handles the timeout, and only while its enrolment is
                    // pending. The screen stays open for another try.
                    if (addKeyType != 0 && isEnrolling) {
                        isEnrolling = false;
                        DialogManager.getInstance().dismissLoadingDialog();
                        Toast.makeText(BluetoothDeviceKeyActivity.this, R.string.bluetoothdevice_key_enroll_timeout, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };
}
