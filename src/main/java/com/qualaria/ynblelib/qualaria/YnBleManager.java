/*
 * Wraps BleManager to scan for one device, connect to it, derive its keys, send it 16-byte command
 * frames and turn its indications into calls on per-command listeners. Commands go out through
 * write or suddenWrite on a plain or an encrypted write characteristic. Replies come back on the
 * two indicated characteristics that each connect path subscribes to, and byte 0 of a reply picks
 * which registered listener hears it. Key state is shared across calls: init sets model and
 * userKey, a successful connect sets deviceKey, pairing or bleCmdReqAuth set sessionKey, and every
 * encrypted command and reply uses whatever sessionKey holds at that moment. The working order is
 * therefore init, connect, pair or request authorisation, register listeners, then send commands.
 */
package com.qualaria.ynblelib.qualaria;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.qualaria.ynblelib.clj.BleManager;
import com.qualaria.ynblelib.clj.callback.BleGattCallback;
import com.qualaria.ynblelib.clj.callback.BleIndicateCallback;
import com.qualaria.ynblelib.clj.callback.BleScanAndConnectCallback;
import com.qualaria.ynblelib.clj.callback.BleWriteCallback;
import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.exception.BleException;
import com.qualaria.ynblelib.clj.scan.BleScanRuleConfig;
import com.qualaria.ynblelib.clj.utils.BleLog;
import com.qualaria.ynblelib.clj.utils.HexUtil;
import com.qualaria.ynblelib.qualaria.callback.YnBleConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.YnBleScanAndConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.YnBleScanCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleAdminPairCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleCancleCallback;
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

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Holds one connection's keys and one listener per reply type at a time, all in a single shared
 * instance, so every caller of getInstance sees and changes the same state.
 */
public class YnBleManager {

    /**
     * Timer and task are created by suddenWrite for its single delayed resend; each retryable
     * failure makes a new pair and overwrites these references.
     */
    private TimerTask task;
    /**
     * When true, connect(String, ...) ignores its mac argument and targets FF:FF:FF:FF:FF:FF
     * instead; set through setFakeConnect.
     */
    private boolean isFakeConnect = false;
    /**
     * Raised only when a reply to bleCmdReqAuth passes the key check while a request-auth listener
     * is registered; cleared on every disconnect path and in destroy, and read by isAuthed and by
     * the retry rule in suddenWrite.
     */
    private boolean isAuthSuccess = false;
    /**
     * Set false by init and true by destroy; read back only through isDestroy.
     */
    private boolean isDestroy;
    private String model;   // 型号名称
    private byte[] userKey;  // 用户密码明文
    private byte[] deviceKey; // 设备密钥明文
    private byte[] appRandom; //app端随机数
    private byte[] sessionKey; // 会话密钥明文
    /**
     * Copy of an encrypted frame whose suddenWrite failed in the retryable way. write sends it
     * ahead of its own frame and then clears it, and the timer task resends it only if it is still
     * non-null after three seconds.
     */
    private byte[] suddenCmdEncrypt;

    /**
     * Device from the latest successful connect; every write, the indication setup and the
     * indication teardown target it.
     */
    private BleDevice bleDevice;
    private Timer timer;
    /**
     * One listener per reply opcode; a null one means replies of that kind reach no one. Each
     * listener is read when a reply arrives rather than when the command is sent, so swapping it
     * between send and reply redirects that reply.
     */
    private YnBleIndicateCallback ynBleIndicateCallback;
    private YnBleRequestAuthCallback ynBleRequestAuthCallback;
    private YnBleAdminPairCallback ynBleAdminPairCallback;
    private YnBleSharePairCallback ynBleSharePairCallback;
    private YnBleCancleCallback ynBleCancleCallback;
    private YnBleGetCapabilityCallback ynBleGetCapabilityCallback;
    private YnBleSyncTimeBatteryCallback ynBleSyncTimeBatteryCallback;
    private YnBleUnBindCallback ynBleUnBindCallback;
    private YnBleUnLockCallback ynBleUnLockCallback;
    private YnBleGetVersionCallback ynBleGetVersionCallback;
    private YnBleGetOptionsCallback ynBleGetOptionsCallback;
    private YnBleSetOptionsCallback ynBleSetOptionsCallback;
    private YnBleGenRandTblCallback ynBleGenRandTblCallback;
    private YnBleEnrollUserCallback ynBleEnrollUserCallback;
    private YnBleModifyUserCallback ynBleModifyUserCallback;
    private YnBleClearUserCallback ynBleClearUserCallback;
    private YnBleGetUserStatisticsCallback ynBleGetUserStatisticsCallback;
    private YnBleSyncUserCallback ynBleSyncUserCallback;
    private YnBleForceSyncUserCallback ynBleForceSyncUserCallback;
    private YnBleSyncHistoryCallback ynBleSyncHistoryCallback;

    /**
     * Returns the single instance that the holder class creates on its first use.
     */
    public static YnBleManager getInstance() {
        return YnBleManagerHolder.sYnBleManager;
    }

    /**
     * Must run before any connect, because onConnectSuccess derives deviceKey from model. The
     * underlying manager is limited to one connection, matching the single bleDevice and key set
     * kept here. userKey comes in as a hex string and is stored as bytes. Any pending sudden-write
     * frame is dropped so that write will not send a frame left over from before init.
     */
    public void init(Application app, String model, String userKey) {
        isDestroy = false;
        BleManager.getInstance().init(app);
        BleManager.getInstance().setMaxConnectCount(1);
        initBleCmdCallback();
        this.model = model;
        this.userKey = HexUtil.hexStringToBytes(userKey);
        suddenCmdEncrypt = null;
    }

    public void scan(long timeOut, final YnBleScanCallback ynBleScanCallback) {
        // Only devices advertising the primary service UUID are reported.
        UUID[] service_uuid = {UUID.fromString(YnBleConstant.UUID_PRIMARY_SERVICE)};
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(service_uuid)
                .setScanTimeOut(timeOut)
                .build();
        // The scan rule lives in BleManager, so this replaces any rule set earlier, including the
        // MAC rule from scanAndConnect.
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scan(ynBleScanCallback);
    }

    /**
     * Connects to a scanned device and forwards every event to the caller. On success, this class
     * first stores the device, derives deviceKey and requests both indications, and only then
     * tells the caller, so commands sent from the caller's onConnectSuccess already have reply
     * handling requested.
     */
    public void connect(BleDevice bleDevice, final YnBleConnectCallback ynBleConnectCallback) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                ynBleConnectCallback.onStartConnect();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                ynBleConnectCallback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                ynBleConnectCallback.onConnectFail(bleDevice, exception);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // deviceKey depends on model from init and on the connected device's MAC; admin
                // pairing and bleCmdReqAuth encrypt under it.
                YnBleManager.this.bleDevice = bleDevice;
                YnBleManager.this.deviceKey = YnBleUtils.genDeviceKey(model, bleDevice.getMac());
                // The plain channel carries pairing replies and the encrypted channel carries
                // every other reply, so both are subscribed before the caller is notified.
                noEncryptIndicateHandle();
                encryptIndicateHandle();
                ynBleConnectCallback.onConnectSuccess(bleDevice, gatt, status);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // The caller hears about the disconnect before indications are stopped and the
                // auth flag is dropped. sessionKey itself is kept, but isAuthed stays false on a
                // new connection until bleCmdReqAuth succeeds again.
                ynBleConnectCallback.onDisConnected(isActiveDisConnected, device, gatt, status);
                stopIndicate();
                isAuthSuccess = false;
            }
        });
    }

    /**
     * Affects only connect(String, ...); the BleDevice overload and scanAndConnect always use the
     * real address.
     */
    public void setFakeConnect(boolean flag) {
        this.isFakeConnect = flag;
    }

    /**
     * Same callback handling as the BleDevice overload, but connects by address string, which the
     * fake-connect flag may replace.
     */
    public void connect(String mac, final YnBleConnectCallback ynBleConnectCallback) {
        String connectMac;
        if (isFakeConnect) {
            connectMac = "FF:FF:FF:FF:FF:FF";
        } else {
            connectMac = mac;
        }

        BleManager.getInstance().connect(connectMac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                ynBleConnectCallback.onStartConnect();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                ynBleConnectCallback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                ynBleConnectCallback.onConnectFail(bleDevice, exception);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                YnBleManager.this.bleDevice = bleDevice;
                // The MAC used here is the one reported by the connected BleDevice, not the mac
                // argument.
                YnBleManager.this.deviceKey = YnBleUtils.genDeviceKey(model, bleDevice.getMac());
                noEncryptIndicateHandle();
                encryptIndicateHandle();
                ynBleConnectCallback.onConnectSuccess(bleDevice, gatt, status);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                ynBleConnectCallback.onDisConnected(isActiveDisConnected, device, gatt, status);
                stopIndicate();
                isAuthSuccess = false;
            }
        });
    }

    /**
     * Scans for one MAC and connects to it when found, within timeOut. Success runs the same
     * device, key and indication setup as connect, and each event except onScanning is also logged
     * at error level under a fixed tag.
     */
    public void scanAndConnect(String mac, long timeOut, final YnBleScanAndConnectCallback ynBleScanAndConnectCallback) {
        BleScanRuleConfig bleScanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceMac(mac)
                .setScanTimeOut(timeOut)
                .build();
        // Replaces any global scan rule, including the service-UUID rule from scan.
        BleManager.getInstance().initScanRule(bleScanRuleConfig);
        BleManager.getInstance().scanAndConnect(new BleScanAndConnectCallback() {
            @Override
            public void onStartConnect() {
                Log.e("!!!!!", "onStartConnect");
                ynBleScanAndConnectCallback.onStartConnect();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.e("!!!!!", "onConnectFail");
                ynBleScanAndConnectCallback.onConnectFail(bleDevice, exception);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Log.e("!!!!!", "onDisConnected");
                ynBleScanAndConnectCallback.onDisConnected(isActiveDisConnected, device, gatt, status);
                stopIndicate();
                isAuthSuccess = false;
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.e("!!!!!", "onConnectSuccess");
                YnBleManager.this.bleDevice = bleDevice;
                YnBleManager.this.deviceKey = YnBleUtils.genDeviceKey(model, bleDevice.getMac());
                noEncryptIndicateHandle();
                encryptIndicateHandle();
                ynBleScanAndConnectCallback.onConnectSuccess(bleDevice, gatt, status);
            }

            @Override
            public void onScanStarted(boolean success) {
                Log.e("!!!!!", "onScanStarted");
               ynBleScanAndConnectCallback.onScanStarted(success);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                ynBleScanAndConnectCallback.onScanning(bleDevice);
            }

            @Override
            public void onScanFinished(BleDevice scanResult) {
                Log.e("!!!!!", "onScanFinished");
                ynBleScanAndConnectCallback.onScanFinished(scanResult);
            }
        });
    }

    /**
     * Subscribes to the unencrypted indication characteristic. Frames here are read raw: byte 0 is
     * the opcode and byte 1 a status compared with YnBleErrCode values. Only a generic status
     * reply and the two pairing replies are handled; any other opcode is dropped.
     */
    private void noEncryptIndicateHandle() {
        BleManager.getInstance().indicate(bleDevice, YnBleConstant.UUID_PRIMARY_SERVICE,
                YnBleConstant.UUID_CHARACTERISTIC_NOENCRYPT_INDICATE, new BleIndicateCallback() {
                    @Override
                    public void onIndicateSuccess() {

                    }

                    @Override
                    public void onIndicateFailure(BleException exception) {

                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // A frame needs at least opcode and status; anything shorter is ignored
                        // before logging.
                        if (data == null || data.length < 2) {
                            return;
                        }
                        BleLog.i("接收命令(透传通道):" + HexUtil.formatHexString(data, true));
                        byte opcode = data[0];
                        byte status = data[1];
                        switch (opcode) {
                            // Generic acknowledgement on the plain channel: EOK goes to
                            // onCharacteristicChangedSuccess and every other status to
                            // onCharacteristicChangedFail.
                            case YnBleCommand.CMD_INDICATE_STATUS: {
                                //锁端应答命令
                                if (status == YnBleErrCode.EOK) {
                                    if (ynBleIndicateCallback != null) {
                                        ynBleIndicateCallback.onCharacteristicChangedSuccess();
                                    }
                                } else {
                                    if (ynBleIndicateCallback != null) {
                                        ynBleIndicateCallback.onCharacteristicChangedFail();
                                    }
                                }
                                break;
                            }
                            case YnBleCommand.CMD_ADMIN_PAIR: {
                                //管理员配对
                                switch (status) {
                                    case YnBleErrCode.EOK:
                                        //配对成功 应答数据：userKey + userID
                                        if (ynBleAdminPairCallback != null) {
                                            // The success payload is 16 encrypted key bytes at
                                            // 2..17 and a user ID at 18..19, so a shorter frame is
                                            // reported as a failure; this break leaves only the
                                            // status switch.
                                            if (data.length < 20) {
                                                ynBleAdminPairCallback.onFail();
                                                break;
                                            }
                                            // The key field is decrypted with deviceKey rather
                                            // than sessionKey, since pairing runs before any
                                            // session key has been negotiated.
                                            byte[] temp = new byte[16];
                                            System.arraycopy(data, 2, temp, 0, 16);
                                            // 解密得到userKey
                                            byte[] adminKey = YnBleUtils.decryptResp(deviceKey, temp);

                                            // 得到userID
                                            int userID = (data[18] & 0xff) | ((data[19] & 0xff) << 8);

                                            // 更新密码和会话密钥
                                            userKey = adminKey;
                                            // The user ID is little-endian, so bytes 0x05 0x01 at
                                            // 18 and 19 give 0x0105 = 261. From here on userKey is
                                            // the key from the device, so bleCmdReqAuth and
                                            // genShareCmd use it, and sessionKey falls back to
                                            // deviceKey until authorisation runs.
                                            sessionKey = deviceKey;

                                            // The key is handed out as a hex string, the same form
                                            // init parses back into userKey.
                                            ynBleAdminPairCallback.onSuccess(HexUtil.encodeHexStr(adminKey), userID);
                                        }
                                        break;
                                    case YnBleErrCode.EWAITING:
                                        //配对进行中
                                        if (ynBleAdminPairCallback != null) {
                                            ynBleAdminPairCallback.onWaiting();
                                        }
                                        break;
                                    case YnBleErrCode.EILLEGAL:
                                        //识别成功，但是不合法
                                        if (ynBleAdminPairCallback != null) {
                                            ynBleAdminPairCallback.onIllegal();
                                        }
                                        break;
                                    // For admin pairing a timeout fires both onTimeout and onFail,
                                    // whereas share pairing fires only onTimeout.
                                    case YnBleErrCode.ETIMEOUT:
                                        //超时，随后也通知失败
                                        if (ynBleAdminPairCallback != null) {
                                            ynBleAdminPairCallback.onTimeout();
                                        }
                                        if (ynBleAdminPairCallback != null) {
                                            ynBleAdminPairCallback.onFail();
                                        }
                                        break;
                                    case YnBleErrCode.EIDENTIFY:
                                        //拍了几次没识别成功
                                        if (ynBleAdminPairCallback != null) {
                                            ynBleAdminPairCallback.onIdentifyFail();
                                        }
                                        break;
                                    // Any status not listed above, including unknown codes, ends
                                    // as onFail.
                                    default:
                                        if (ynBleAdminPairCallback != null) {
                                            ynBleAdminPairCallback.onFail();
                                        }
                                        break;
                                }
                                break;
                            }
                            // Same frame layout and key handling as admin pairing, with the
                            // decrypted key being the shared user's key.
                            case YnBleCommand.CMD_SHARE_PAIR: {
                                //用户配对
                                switch (status) {
                                    case YnBleErrCode.EOK:
                                        //配对成功 应答数据：userKey + userID
                                        if (ynBleSharePairCallback != null) {
                                            // The same 20-byte minimum as admin pairing applies; a
                                            // shorter success frame becomes onFail.
                                            if (data.length < 20) {
                                                ynBleSharePairCallback.onFail();
                                                break;
                                            }
                                            // 生成密码明文
                                            byte[] temp = new byte[16];
                                            System.arraycopy(data, 2, temp, 0, 16);
                                            byte[] shareKey = YnBleUtils.decryptResp(deviceKey, temp);

                                            // 得到userID
                                            int userID = (data[18] & 0xff) | ((data[19] & 0xff) << 8);

                                            // 更新密码和会话密钥
                                            userKey = shareKey;
                                            // As in admin pairing, the received key replaces
                                            // userKey and sessionKey resets to deviceKey.
                                            sessionKey = deviceKey;

                                            ynBleSharePairCallback.onSuccess(HexUtil.encodeHexStr(shareKey), userID);
                                        }
                                        break;
                                    case YnBleErrCode.EILLEGAL:
                                        //识别成功，但用户类型非法
                                        if (ynBleSharePairCallback != null) {
                                            ynBleSharePairCallback.onIllegal();
                                        }
                                        break;
                                    case YnBleErrCode.ETIMEOUT:
                                        //超时
                                        if (ynBleSharePairCallback != null) {
                                            ynBleSharePairCallback.onTimeout();
                                        }
                                        break;
                                    case YnBleErrCode.EBLEFULL:
                                        //ble已满
                                        if (ynBleSharePairCallback != null) {
                                            ynBleSharePairCallback.onBleFull();
                                        }
                                        break;
                                    // Statuses without a case of their own here end as onFail.
                                    default:
                                        if (ynBleSharePairCallback != null) {
                                            ynBleSharePairCallback.onFail();
                                        }
                                        break;
                                }
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Subscribes to the encrypted indication characteristic. Each notification is decrypted with
     * the current sessionKey, so the reply to bleCmdReqAuth decrypts under deviceKey, which that
     * command sets, and later replies decrypt under the negotiated key. After decryption byte 0 is
     * the opcode, byte 1 the status, and bytes 2..15 the payload each case reads.
     */
    private void encryptIndicateHandle() {
        BleManager.getInstance().indicate(bleDevice, YnBleConstant.UUID_PRIMARY_SERVICE,
                YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_INDICATE, new BleIndicateCallback() {
                    @Override
                    public void onIndicateSuccess() {

                    }

                    @Override
                    public void onIndicateFailure(BleException exception) {

                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        BleLog.i("接收命令(解密前):" + HexUtil.formatHexString(data,true));
                        byte[] resp = YnBleUtils.decryptResp(sessionKey, data);
                        // A failed decryption or a result under 16 bytes is dropped without
                        // telling any listener; the 16-byte minimum is what lets every case below
                        // read up to index 15.
                        if (resp == null || resp.length < 16) {
                            return;
                        }
                        BleLog.i("接收命令(解密后):" + HexUtil.formatHexString(resp,true));
                        byte opcode = resp[0];
                        byte status = resp[1];
                        switch (opcode) {
                            // Payload is an 8-byte check value at 2..9 and a 6-byte random at
                            // 10..15. The check passes only when the upper 8 bytes of
                            // genCkey(userKey, random) equal the check value exactly, so a wrong
                            // userKey from init or pairing fails here.
                            case YnBleCommand.CMD_REQUEST_AUTH: {
                                //请求权限
                                if (status == YnBleErrCode.EOK) {
                                    byte[] cKey = new byte[8];
                                    byte[] random = new byte[6];
                                    System.arraycopy(resp, 2, cKey, 0, 8);
                                    System.arraycopy(resp, 10, random, 0, 6);
                                    byte[] cKeyCmp = new byte[8];

                                    byte[] temp = YnBleUtils.genCkey(userKey, random);
                                    System.arraycopy(temp, 8, cKeyCmp, 0, 8);

                                    if (Arrays.equals(cKey, cKeyCmp)) {
                                        // On a match the session key becomes genCkey(userKey,
                                        // cKey), using the received check value as input, and
                                        // every later encrypted command and reply uses it. The
                                        // auth flag is raised only when a request-auth listener is
                                        // registered.
                                        sessionKey = YnBleUtils.genCkey(userKey, cKey);
                                        if (ynBleRequestAuthCallback != null) {
                                            isAuthSuccess = true;
                                            ynBleRequestAuthCallback.onSuccess();
                                        }
                                    } else if (ynBleRequestAuthCallback != null) {
                                        ynBleRequestAuthCallback.onFail();
                                    }
                                } else {
                                    if (ynBleRequestAuthCallback != null) {
                                        ynBleRequestAuthCallback.onFail();
                                    }
                                }
                                break;
                            }
                            case YnBleCommand.CMD_CANCLE: {
                                //取消
                                if (status == YnBleErrCode.EOK) {
                                    if (ynBleCancleCallback != null) {
                                        ynBleCancleCallback.onSuccess();
                                    }
                                } else {
                                    if (ynBleCancleCallback != null) {
                                        ynBleCancleCallback.onFail();
                                    }
                                }
                                break;
                            }
                            case YnBleCommand.CMD_GET_CAPABILITY: {
                                //获取设备能力
                                if (status == YnBleErrCode.EOK) {
                                    // Capability is the four raw bytes at 2..5, passed to
                                    // YnBleCapability to interpret.
                                    byte[] ynBleCapabilityByteArray = new byte[4];
                                    System.arraycopy(resp, 2, ynBleCapabilityByteArray, 0, 4);
                                    YnBleCapability ynBleCapability = new YnBleCapability(ynBleCapabilityByteArray);
                                    if (ynBleGetCapabilityCallback != null) {
                                        ynBleGetCapabilityCallback.onSuccess(ynBleCapability);
                                    }
                                } else {
                                    if (ynBleGetCapabilityCallback != null) {
                                        ynBleGetCapabilityCallback.onFail();
                                    }
                                }
                                break;
                            }
                            case YnBleCommand.CMD_SYNC_TIME_BATTERY: {
                                //同步时间和电量
                                if (status == YnBleErrCode.EOK) {
                                    if (ynBleSyncTimeBatteryCallback != null) {
                                        // Battery is byte 2 read unsigned, 0 to 255; for example
                                        // 0xC8 gives 200.
                                        int battery = resp[2] & 0xff;
                                        ynBleSyncTimeBatteryCallback.onSuccess(battery);
                                    }
                                } else {
                                    if (ynBleSyncTimeBatteryCallback != null) {
                                        ynBleSyncTimeBatteryCallback.onFail();
                                    }
                                }
                                break;
                            }
                            case YnBleCommand.CMD_UNBIND: {
                                //设备解挂
                                if (status == YnBleErrCode.EOK) {
                                    if (ynBleUnBindCallback != null) {
                                        ynBleUnBindCallback.onSuccess();
                                    }
                                } else {
                                    if (ynBleUnBindCallback != null) {
                                        ynBleUnBindCallback.onFail();
                                    }
                                }
                                break;
                            }
                            case YnBleCommand.CMD_UNLOCK: {
                                //远程开门
                                if (status == YnBleErrCode.EOK) {
                                    if (ynBleUnLockCallback != null) {
                                        ynBleUnLockCallback.onSuccess();
                                    }
                                } else {
                                    if (ynBleUnLockCallback != null) {
                                        ynBleUnLockCallback.onFail();
                                    }
                                }
                                break;
                            }
                            case YnBleCommand.CMD_GET_VERSION: {
                                //查询设备版本号
                                if (status == YnBleErrCode.EOK) {
                                    if (ynBleGetVersionCallback != null) {
                                        // Hardware and software versions are two 7-byte text
                                        // fields at 2..8 and 9..15, each cut at its first zero
                                        // byte by byteArrayToAsciiString.
                                        byte[] hardwareVersionByteArray = new byte[7];
                                        byte[] softwareVersionByteArray = new byte[7];
                                        System.arraycopy(resp, 2, hardwareVersionByteArray, 0, 7);
                                        System.arraycopy(resp, 9, softwareVersionByteArray, 0, 7);
                                        String hardwareVersion = byteArrayToAsciiString(hardwareVersionByteArray);
                                        String softwareVersion = byteArrayToAsciiString(softwareVersionByteArray);
                                        ynBleGetVersionCallback.onSuccess(hardwareVersion, softwareVersion);
                                    }
                                } else {
                                    if (ynBleGetVersionCallback != null) {
                                        ynBleGetVersionCallback.onFail();
                                    }
                                }
                                break;
                            }
                            case YnBleCommand.CMD_GET_OPTIONS: {
                                //查询设备选项参数
                                if (status == YnBleErrCode.EOK) {
                                    // The get and set replies share one layout: the options bitmap
                                    // at 2..5, decoded by YnBleOptions.
                                    byte[] optionsByteArray = new byte[4];
                                    System.arraycopy(resp, 2, optionsByteArray, 0, 4);
                                    YnBleOptions ynBleOptions = new YnBleOptions(optionsByteArray);
                                    if (ynBleGetOptionsCallback != null) {
                                        ynBleGetOptionsCallback.onSuccess(ynBleOptions);
                                    }
                                } else {
                                    if (ynBleGetOptionsCallback != null) {
                                        ynBleGetOptionsCallback.onFail();
                                    }
                                }
                                break;
                            }
                            case YnBleCommand.CMD_SET_OPTIONS: {
                                //设置设备选项参数
                                if (status == YnBleErrCode.EOK) {
                                    // Parsed exactly like the get-options reply, but delivered to
                                    // the set-options listener.
                                    byte[] optionsByteArray = new byte[4];
                                    System.arraycopy(resp, 2, optionsByteArray, 0, 4);
                                    YnBleOptions ynBleOptions = new YnBleOptions(optionsByteArray);
                                    if (ynBleSetOptionsCallback != null) {
                                        ynBleSetOptionsCallback.onSuccess(ynBleOptions);
                                    }
                                } else {
                                    if (ynBleSetOptionsCallback != null) {
                                        ynBleSetOptionsCallback.onFail();
                                    }
                                }
                                break;
                            }
                            case YnBleCommand.CMD_GEN_RAND_TBL: {
                                //查询临时密码随机表
                                if (status == YnBleErrCode.EOK) {
                                    // The 14-byte seed at 2..15 is combined with appRandom, which
                                    // holds the random bytes of the most recent bleCmdGenRandTbl,
                                    // so a second request sent before this reply arrives changes
                                    // that input. The listener receives the seed as hex along with
                                    // the derived list.
                                    byte[] randSeed = new byte[14];
                                    System.arraycopy(resp, 2, randSeed, 0, 14);
                                    List<YnBleTempPswRand> ynBleTempPswRands = YnBleUtils.genTempRand(randSeed, appRandom);
                                    if (ynBleGenRandTblCallback != null) {
                                        ynBleGenRandTblCallback.onSuccess(HexUtil.formatHexString(randSeed), ynBleTempPswRands);
                                    }
                                } else {
                                    if (ynBleGenRandTblCallback != null) {
                                        ynBleGenRandTblCallback.onFail();
                                    }
                                }
                                break;
                            }
                            case YnBleCommand.CMD_ENROLL_USER: {
                                //添加用户
                                int uid = (resp[3] & 0xff) | ((resp[4] & 0xff) << 8);
                                byte attr = resp[2];
                                int keyProperty = attr & 0x01;
                                int keyType = (attr >> 4) & 0x0f;
                                // Each status maps to its own listener method; only onWaiting and
                                // onAdminFull receive the key type, only onSuccess receives uid
                                // and property, and any unlisted status ends as onFail.
                                switch (status) {
                                    case YnBleErrCode.EOK:
                                        if (ynBleEnrollUserCallback != null) {
                                            ynBleEnrollUserCallback.onSuccess(uid, keyType, keyProperty);
                                        }
                                        break;
                                    case YnBleErrCode.EWAITING:
                                        if (ynBleEnrollUserCallback != null) {
                                            ynBleEnrollUserCallback.onWaiting(keyType);
                                        }
                                        break;
                                    case YnBleErrCode.ECONTINUE:
                                        if (ynBleEnrollUserCallback != null) {
                                            ynBleEnrollUserCallback.onContinue();
                                        }
                                        break;
                                    case YnBleErrCode.ETIMEOUT:
                                        if (ynBleEnrollUserCallback != null) {
                                            ynBleEnrollUserCallback.onTimeOut();
                                        }
                                        break;
                                    case YnBleErrCode.EBADQUALITY:
                                        if (ynBleEnrollUserCallback != null) {
                                            ynBleEnrollUserCallback.onBadQuality();
                                        }
                                        break;
                                    case YnBleErrCode.EADMINFULL:
                                        if (ynBleEnrollUserCallback != null) {
                                            ynBleEnrollUserCallback.onAdminFull(keyType);
                                        }
                                        break;
                                    case YnBleErrCode.EFPFULL:
                                        if (ynBleEnrollUserCallback != null) {
                                            ynBleEnrollUserCallback.onFingerprintFull();
                                        }
                                        break;
                                    case YnBleErrCode.EPWDFULL:
                                        if (ynBleEnrollUserCallback != null) {
                                            ynBleEnrollUserCallback.onPasswordFull();
                                        }
                                        break;
                                    case YnBleErrCode.ERFICFULL:
                                        if (ynBleEnrollUserCallback != null) {
                                            ynBleEnrollUserCallback.onRFICEFull();
                                        }
                                        break;
                                    case YnBleErrCode.EFPEXIST:
                                        if (ynBleEnrollUserCallback != null) {
                                            ynBleEnrollUserCallback.onFingerprintExist();
                                        }
                                        break;
                                    case YnBleErrCode.EPWDEXIST:
                                        if (ynBleEnrollUserCallback != null) {
                                            ynBleEnrollUserCallback.onPasswordExist();
                                        }
                                        break;
                                    case YnBleErrCode.ERFICEXIST:
                                        if (ynBleEnrollUserCallback != null) {
                                            ynBleEnrollUserCallback.onRFICExist();
                                        }
                                        break;
                                    default:
                                        if (ynBleEnrollUserCallback != null) {
                                            ynBleEnrollUserCallback.onFail();
                                        }
                                        break;

                                }
                                break;
                            }
                            case YnBleCommand.CMD_MODIFY_USER: {
                                //修改用户
                                int uid = (resp[3] & 0xff) | ((resp[4] & 0xff) << 8);
                                byte attr = resp[2];
                                int keyProperty = attr & 0x01;
                                int keyType = (attr >> 4) & 0x0f;
                                switch (status) {
                                    case YnBleErrCode.EOK:
                                        if (ynBleModifyUserCallback != null) {
                                            ynBleModifyUserCallback.onSuccess(uid, keyType, keyProperty);
                                        }
                                        break;
                                    case YnBleErrCode.EADMINFULL:
                                        if (ynBleModifyUserCallback != null) {
                                            ynBleModifyUserCallback.onAdminFull(keyType);
                                        }
                                        break;
                                    case YnBleErrCode.EPWDEXIST:
                                        if (ynBleModifyUserCallback != null) {
                                            ynBleModifyUserCallback.onPasswordExist();
                                        }
                                        break;
                                    default:
                                        if (ynBleModifyUserCallback != null) {
                                            ynBleModifyUserCallback.onFail();
                                        }
                                        break;
                                }
                                break;
                            }
                            case YnBleCommand.CMD_CLEAR_USER: {
                                //删除用户
                                if ((status == YnBleErrCode.EOK) || (status == YnBleErrCode.ENOTEXIST)) {
                                    int uid = (resp[2] & 0xff) | ((resp[3] & 0xff) << 8);
                                    if (ynBleClearUserCallback != null) {
                                        ynBleClearUserCallback.onSuccess(uid);
                                    }
                                } else if (status == YnBleErrCode.EDELONLYADMIN) {
                                    if (ynBleClearUserCallback != null) {
                                        ynBleClearUserCallback.onDelOnlyAdmin();
                                    }
                                } else {
                                    if (ynBleClearUserCallback != null) {
                                        ynBleClearUserCallback.onFail();
                                    }
                                }
                                break;
                            }
                            case YnBleCommand.CMD_GET_USER_STATISTICS: {
                                //查询用户数目
                                if (status == YnBleErrCode.EOK) {
                                    // Both counts are unsigned little-endian 16-bit values: the
                                    // total at 2..3 and the unsynced count at 4..5. Bytes 0x2C
                                    // 0x01 give 300.
                                    int totalUser = (resp[2] & 0xff) | ((resp[3] & 0xff) << 8);
                                    int unSyncUser = (resp[4] & 0xff) | ((resp[5] & 0xff) << 8);
                                    if (ynBleGetUserStatisticsCallback != null) {
                                        ynBleGetUserStatisticsCallback.onSuccess(totalUser, unSyncUser);
                                    }
                                } else {
                                    if (ynBleGetUserStatisticsCallback != null) {
                                        ynBleGetUserStatisticsCallback.onFail();
                                    }
                                }
                                break;
                            }
                            case YnBleCommand.CMD_SYNC_USER: {
                                //选择同步
                                if (status == YnBleErrCode.EOK) {
                                    // After the count byte, a reply packs 3-byte entries: attr,
                                    // then a little-endian uid. The count is capped by what fits,
                                    // (16 - 3) / 3 = 4 for a 16-byte reply, so a count byte of 6
                                    // still yields four entries. A count of zero, or a byte above
                                    // 0x7F that reads as negative, reports onSyncFinish instead.
                                    int cnt = Math.min(resp[2], (resp.length - 3) / 3);
                                    if (cnt > 0) {
                                        for (int i = 0; i < cnt; i++) {
                                            int uid = (resp[i * 3 + 4] & 0xff) | ((resp[i * 3 + 5] & 0xff) << 8);
                                            byte attr = resp[i * 3 + 3];
                                            // Bit 1 of attr is the operation flag passed first to
                                            // the listener; bit 0 and the high nibble are property
                                            // and key type, as in enrolment. Entry i starts at 3 +
                                            // 3i, so i = 2 reads attr at 9 and uid at 10..11.
                                            int operation = (attr >> 1) & 0x01;
                                            int keyType = (attr >> 4) & 0x0f;
                                            int keyProperty = attr & 0x01;
                                            if (ynBleSyncUserCallback != null) {
                                                ynBleSyncUserCallback.onSuccess(operation, uid, keyProperty, keyType);
                                            }
                                        }
                                    } else {
                                        if (ynBleSyncUserCallback != null) {
                                            ynBleSyncUserCallback.onSyncFinish();
                                        }
                                    }
                                } else {
                                    if (ynBleSyncUserCallback != null) {
                                        ynBleSyncUserCallback.onFail();
                                    }
                                }
                                break;
                            }
                            case YnBleCommand.CMD_FORCE_SYNC_USER: {
                                //强制同步
                                if (status == YnBleErrCode.EOK) {
                                    // Same count cap and entry packing as selective sync, but attr
                                    // bit 1 is not decoded and the listener receives uid, property
                                    // and key type.
                                    int cnt = Math.min(resp[2], (resp.length - 3) / 3);
                                    if (cnt > 0) {
                                        for (int i = 0; i < cnt; i++) {
                                            int uid = (resp[i * 3 + 4] & 0xff) | ((resp[i * 3 + 5] & 0xff) << 8);
                                            byte attr = resp[i * 3 + 3];
                                            int keyType = (attr >> 4) & 0x0f;
                                            int keyProperty = attr & 0x01;
                                            if (ynBleForceSyncUserCallback != null) {
                                                ynBleForceSyncUserCallback.onSuccess(uid, keyProperty, keyType);
                                            }
                                        }
                                    } else {
                                        if (ynBleForceSyncUserCallback != null) {
                                            ynBleForceSyncUserCallback.onSyncFinish();
                                        }
                                    }
                                } else {
                                    if (ynBleForceSyncUserCallback != null) {
                                        ynBleForceSyncUserCallback.onFail();
                                    }
                                }
                                break;
                            }
                            case YnBleCommand.CMD_SYNC_HISTORY: {
                                //同步记录
                                if (status == YnBleErrCode.EOK) {
                                    // A reply holds two 7-byte history records at offsets 2 and 9.
                                    // Each has a type byte, a little-endian 2-byte uid and a
                                    // little-endian 4-byte timestamp, and the second record ends
                                    // at byte 15.
                                    int cnt = 2;
                                    for (int i = 0; i < cnt; i++) {
                                        int historyType = resp[i * 7 + 2];
                                        // A FINISH type stops parsing. onSyncFinish fires only
                                        // when both slots are FINISH. FINISH in the second slot
                                        // ends the loop after the first record has been delivered,
                                        // and FINISH in the first slot followed by a real second
                                        // record delivers nothing.
                                        if (historyType == YnBleHistoryType.FINISH) {
                                            if (i == 0) {
                                                if (resp[(i + 1) * 7 + 2] == YnBleHistoryType.FINISH) {
                                                    if (ynBleSyncHistoryCallback != null) {
                                                        ynBleSyncHistoryCallback.onSyncFinish();
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        int uid = (resp[i * 7 + 3] & 0xff) | ((resp[i * 7 + 4] & 0xff) << 8);
                                        // The timestamp is little-endian at i*7+5..i*7+8, so bytes
                                        // 0x78 0x56 0x34 0x12 combine to 0x12345678.
                                        long timeStamp = (resp[i * 7 + 5] & 0xff) | ((resp[i * 7 + 6] & 0xff) << 8) | ((resp[i * 7 + 7] & 0xff) << 16) | ((resp[i * 7 + 8] & 0xff) << 24);
                                        if (ynBleSyncHistoryCallback != null) {
                                            ynBleSyncHistoryCallback.onSuccess(historyType, uid, timeStamp);
                                        }
                                    }
                                } else {
                                    if (ynBleSyncHistoryCallback != null) {
                                        ynBleSyncHistoryCallback.onFail();
                                    }
                                }
                                break;
                            }
                            // Unknown opcodes on the encrypted channel are ignored.
                            default: {
                                break;
                            }

                        }
                    }
                });
    }

    /**
     * Stops both indications on the stored device. Every disconnect path calls it, and a later
     * successful connect subscribes again in onConnectSuccess.
     */
    private void stopIndicate() {
        BleManager.getInstance().stopIndicate(bleDevice, YnBleConstant.UUID_PRIMARY_SERVICE,
                YnBleConstant.UUID_CHARACTERISTIC_NOENCRYPT_INDICATE);
        BleManager.getInstance().stopIndicate(bleDevice, YnBleConstant.UUID_PRIMARY_SERVICE,
                YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_INDICATE);
    }

    /**
     * Each setter stores a single listener, so a later call replaces the earlier one and null
     * stops delivery of that reply type.
     */
    public void setIndicateCallback(YnBleIndicateCallback ynBleIndicateCallback) {
        this.ynBleIndicateCallback = ynBleIndicateCallback;
    }

    public void setRequestAuthCallback(YnBleRequestAuthCallback ynBleRequestAuthCallback) {
        this.ynBleRequestAuthCallback = ynBleRequestAuthCallback;
    }

    public void setAdminPairCallback(YnBleAdminPairCallback ynBleAdminPairCallback) {
        this.ynBleAdminPairCallback = ynBleAdminPairCallback;
    }

    public void setSharePairCallback(YnBleSharePairCallback ynBleSharePairCallback) {
        this.ynBleSharePairCallback = ynBleSharePairCallback;
    }

    public void setCancleCallback(YnBleCancleCallback ynBleCancleCallback) {
        this.ynBleCancleCallback = ynBleCancleCallback;
    }

    public void setGetCapabilityCallback(YnBleGetCapabilityCallback ynBleGetCapabilityCallback) {
        this.ynBleGetCapabilityCallback = ynBleGetCapabilityCallback;
    }

    public void setSyncTimeBatteryCallback(YnBleSyncTimeBatteryCallback ynBleSyncTimeBatteryCallback) {
        this.ynBleSyncTimeBatteryCallback = ynBleSyncTimeBatteryCallback;
    }

    public void setUnBindCallback(YnBleUnBindCallback ynBleUnBindCallback) {
        this.ynBleUnBindCallback = ynBleUnBindCallback;
    }

    public void setUnLockCallback(YnBleUnLockCallback ynBleUnLockCallback) {
        this.ynBleUnLockCallback = ynBleUnLockCallback;
    }

    public void setGetVersionCallback(YnBleGetVersionCallback ynBleGetVersionCallback) {
        this.ynBleGetVersionCallback = ynBleGetVersionCallback;
    }

    public void setGetOptionsCallback(YnBleGetOptionsCallback ynBleGetOptionsCallback) {
        this.ynBleGetOptionsCallback = ynBleGetOptionsCallback;
    }

    public void setSetOptionsCallback(YnBleSetOptionsCallback ynBleSetOptionsCallback) {
        this.ynBleSetOptionsCallback = ynBleSetOptionsCallback;
    }

    public void setGenRandTblCallback(YnBleGenRandTblCallback ynBleGenRandTblCallback) {
        this.ynBleGenRandTblCallback = ynBleGenRandTblCallback;
    }

    public void setEnrollUserCallback(YnBleEnrollUserCallback ynBleEnrollUserCallback) {
        this.ynBleEnrollUserCallback = ynBleEnrollUserCallback;
    }

    public void setModifyUserCallback(YnBleModifyUserCallback ynBleModifyUserCallback) {
        this.ynBleModifyUserCallback = ynBleModifyUserCallback;
    }

    public void setClearUserCallback(YnBleClearUserCallback ynBleClearUserCallback) {
        this.ynBleClearUserCallback = ynBleClearUserCallback;
    }

    public void setGetUserStatisticsCallback(YnBleGetUserStatisticsCallback ynBleGetUserStatisticsCallback) {
        this.ynBleGetUserStatisticsCallback = ynBleGetUserStatisticsCallback;
    }

    public void setSyncUserCallback(YnBleSyncUserCallback ynBleSyncUserCallback) {
        this.ynBleSyncUserCallback = ynBleSyncUserCallback;
    }

    public void setForceSyncUserCallback(YnBleForceSyncUserCallback ynBleForceSyncUserCallback) {
        this.ynBleForceSyncUserCallback = ynBleForceSyncUserCallback;
    }

    public void setSyncHistoryCallback(YnBleSyncHistoryCallback ynBleSyncHistoryCallback) {
        this.ynBleSyncHistoryCallback = ynBleSyncHistoryCallback;
    }

    /**
     * Called from init to drop the listeners named here, so replies of those kinds after a re-init
     * reach only listeners registered since then.
     */
    private void initBleCmdCallback() {
        ynBleIndicateCallback = null;
        ynBleRequestAuthCallback = null;
        ynBleAdminPairCallback = null;
        ynBleSharePairCallback = null;
        ynBleCancleCallback = null;
        ynBleGetCapabilityCallback = null;
        ynBleSyncTimeBatteryCallback = null;
        ynBleUnBindCallback = null;
        ynBleUnLockCallback = null;
        ynBleEnrollUserCallback = null;
        ynBleModifyUserCallback = null;
        ynBleClearUserCallback = null;
        ynBleGetUserStatisticsCallback = null;
        ynBleSyncUserCallback = null;
        ynBleForceSyncUserCallback = null;
        ynBleSyncHistoryCallback = null;
    }

    //管理员配对
    public void bleCmdAdminPair() {
        // Builds the 17-byte admin pairing frame for the plain write channel: the opcode, then 16
        // bytes AES-encrypted under deviceKey. The plaintext is the upper 8 bytes of
        // genCkey(deviceKey, random) followed by the 8 random bytes. deviceKey comes from a prior
        // successful connect; the reply arrives on the plain indication and, on success, replaces
        // userKey.
        byte[] cmd = new byte[17];
        byte[] random = new byte[8];
        byte[] cmdNoEncrypt = new byte[16];

        cmd[0] = YnBleCommand.CMD_ADMIN_PAIR;

        // 生成8位随机数
        YnBleUtils.genRandomByteArray(random);

        byte[] appKey = YnBleUtils.genCkey(deviceKey, random);
        System.arraycopy(appKey, 8, cmdNoEncrypt, 0, 8);
        System.arraycopy(random, 0, cmdNoEncrypt, 8, 8);

        // If encryption throws, the error is only logged and the frame is still written with bytes
        // 1..16 left at zero.
        try {
            System.arraycopy(AESCrypt.encrypt(deviceKey, cmdNoEncrypt), 0, cmd, 1, 16);
        } catch (Exception e) {
            BleLog.e("UnsupportedEncodingException ");
        }

        BleLog.i("发送命令(AdminPair):" + HexUtil.formatHexString(cmd, true));
        write(YnBleConstant.UUID_CHARACTERISTIC_NOENCRYPT_WRITE, cmd);
    }

    //用户配对
    public void bleCmdSharePair(String cmdString) {
        // Takes a hex frame such as one produced by genShareCmd and writes it unchanged to the
        // plain channel, so all of its encryption happened when it was built.
        byte[] cmd = HexUtil.hexStringToBytes(cmdString);
        BleLog.i("发送命令(SharePair):" + HexUtil.formatHexString(cmd, true));
        write(YnBleConstant.UUID_CHARACTERISTIC_NOENCRYPT_WRITE, cmd);
    }

    //请求权限
    public void bleCmdReqAuth() {
        // Plain frame: the opcode, the upper 8 bytes of genCkey(userKey, random), then the 7
        // random bytes, 1 + 8 + 7 = 16. It is encrypted under deviceKey, and sessionKey is set to
        // deviceKey at the same time so encryptIndicateHandle can decrypt the reply. The
        // negotiated key replaces it only when that reply passes its check.
        byte[] cmd = new byte[16];
        byte[] random = new byte[7];

        // 生成7位随机数
        YnBleUtils.genRandomByteArray(random);

        // 生成16字节ckey
        byte[] cKey = YnBleUtils.genCkey(userKey, random);

        cmd[0] = YnBleCommand.CMD_REQUEST_AUTH;
        System.arraycopy(cKey, 8, cmd, 1, 8);
        System.arraycopy(random, 0, cmd, 9, 7);

        BleLog.i("发送命令(bleCmdReqAuth):" + HexUtil.formatHexString(cmd,true));

        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(deviceKey, cmd);
        sessionKey = deviceKey;

        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt,true));
        write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    //取消
    public void bleCmdCancle(boolean suddenWrite) {
        // Frame is the opcode plus 15 random bytes, filling one 16-byte block, encrypted under
        // sessionKey. With suddenWrite true it goes through suddenWrite, which can schedule a
        // resend on one kind of write failure; with false it goes through write, which first
        // flushes any pending resend.
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];

        // 生成15位随机数
        YnBleUtils.genRandomByteArray(random);
        cmd[0] = YnBleCommand.CMD_CANCLE;
        System.arraycopy(random, 0, cmd, 1, 15);

        BleLog.i("发送命令(bleCmdCancle)" + HexUtil.formatHexString(cmd, true));

        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);

        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else {
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        }
    }

    //获取设备能力
    public void bleCmdGetCapability() {
        // Same opcode-plus-15-random layout as cancel, under sessionKey, and always sent through
        // write.
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);
        cmd[0] = YnBleCommand.CMD_GET_CAPABILITY;
        System.arraycopy(random, 0, cmd, 1, 15);

        BleLog.i("发送命令(bleCmdGetCapability)" + HexUtil.formatHexString(cmd, true));

        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);

        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));

        write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }


    //同步时间和电量
    public void bleCmdSyncTimeBattery() {
        // Frame: opcode, current Unix time in seconds as 4 little-endian bytes, then 11 random
        // bytes. Only the low 32 bits of the seconds are kept, so a value of 0x12345678 goes out
        // as 78 56 34 12 in bytes 1..4.
        byte[] cmd = new byte[16];
        byte[] random = new byte[11];

        long timeStamp = System.currentTimeMillis();

        // 生成11位随机数
        YnBleUtils.genRandomByteArray(random);

        timeStamp = timeStamp / 1000;

        cmd[0] = YnBleCommand.CMD_SYNC_TIME_BATTERY;
        cmd[1] = (byte) (timeStamp & 0xff);
        cmd[2] = (byte) ((timeStamp >> 8) & 0xff);
        cmd[3] = (byte) ((timeStamp >> 16) & 0xff);
        cmd[4] = (byte) ((timeStamp >> 24) & 0xff);

        System.arraycopy(random, 0, cmd, 5, 11);

        BleLog.i("发送命令(bleCmdSyncTimeBattery)" + HexUtil.formatHexString(cmd, true));

        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);

        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));

        write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    //设备解挂
    public void bleCmdUnBind(boolean suddenWrite) {
        // Opcode plus 15 random bytes under sessionKey, routed by suddenWrite as in cancel; the
        // reply's status alone decides onSuccess or onFail.
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);
        cmd[0] = YnBleCommand.CMD_UNBIND;
        System.arraycopy(random, 0, cmd, 1, 15);

        BleLog.i("发送命令(bleCmdUnBind)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);

        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else {
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        }
    }

    //远程开门
    public void bleCmdUnLock(boolean suddenWrite) {
        // Same layout and routing as unbind, with the unlock opcode; the reply handler checks only
        // the status byte.
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);
        cmd[0] = YnBleCommand.CMD_UNLOCK;
        System.arraycopy(random, 0, cmd, 1, 15);

        BleLog.i("发送命令(bleCmdUnLock)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);

        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else {
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        }
    }

    //查询设备软硬件版本号
    public void bleCmdGetVersion() {
        // Opcode plus 15 random bytes, always through write; the reply carries the two 7-byte
        // version strings.
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);
        cmd[0] = YnBleCommand.CMD_GET_VERSION;
        System.arraycopy(random, 0, cmd, 1, 15);

        BleLog.i("发送命令(bleCmdGetVersion)" + HexUtil.formatHexString(cmd, true));

        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }


    //查询设备选项参数
    public void bleCmdGetOptions(boolean suddenWrite) {
        // Opcode plus 15 random bytes under sessionKey; the reply's four option bytes go to the
        // get-options listener.
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];

        YnBleUtils.genRandomByteArray(random);

        cmd[0] = YnBleCommand.CMD_GET_OPTIONS;
        System.arraycopy(random, 0, cmd, 1, 15);

        BleLog.i("发送命令(bleCmdGetOptions)" + HexUtil.formatHexString(cmd, true));

        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else {
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        }
    }

    //设置设备选项参数
    public void bleCmdSetOptions(YnBleOptions ynBleOptions, boolean suddenWrite) {
        // Frame: opcode, the 4-byte bitmap from toOptionsBitMap at 1..4, 10 random bytes at 5..14,
        // and byte 15 left at zero. toOptionsBitMap must return at least four bytes, or the copy
        // throws before anything is sent.
        byte[] cmd = new byte[16];
        byte[] options = ynBleOptions.toOptionsBitMap();
        byte[] random = new byte[10];

        YnBleUtils.genRandomByteArray(random);

        cmd[0] = YnBleCommand.CMD_SET_OPTIONS;
        System.arraycopy(options, 0, cmd, 1, 4);
        System.arraycopy(random, 0, cmd, 5, 10);

        BleLog.i("发送命令(bleCmdSetOptions)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else {
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        }
    }

    //查询临时密码随机表
    public void bleCmdGenRandTbl(boolean suddenWrite) {
        // The random bytes are saved as appRandom before sending, because the reply's
        // temporary-password list is derived from them together with the device's seed.
        byte[] cmd = new byte[16];

        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);

        appRandom = random.clone();
        cmd[0] = YnBleCommand.CMD_GEN_RAND_TBL;
        System.arraycopy(random, 0, cmd, 1, 15);

        BleLog.i("发送命令(bleCmdGenRandTbl)" + HexUtil.formatHexString(cmd, true));

        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);

        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else {
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        }
    }

    //添加用户
    public void bleCmdEnrollUser(int keyType, int propertyType, String password, boolean suddenWrite) {
        // Frame: opcode, attr, then a 14-byte field. attr sets bit 0 for an ADMIN property and
        // puts the low nibble of keyType in bits 4..7, so keyType 2 as admin gives 0x21. For a
        // password key the field holds the password, one byte per char (its low 8 bits) padded
        // with zeros; other key types fill the field with random bytes.
        byte[] cmd = new byte[16];
        byte[] random = new byte[14];
        byte attr = 0;
        attr |= (propertyType == YnBleKeyPropertyType.ADMIN ? 0x01 : 0);

        attr |= ((keyType << 4) & 0xf0);

        if (keyType == YnBleKeyType.PASSWORD) {
            // A null password leaves the field as zeros. A password longer than 14 characters
            // makes arraycopy throw IndexOutOfBoundsException before anything is sent.
            if (password != null) {
                char[] chars = password.toCharArray();
                byte[] passwordBytes = new byte[chars.length];
                for (int i = 0; i < chars.length; i++) {
                    passwordBytes[i] = (byte) chars[i];
                }
                System.arraycopy(passwordBytes, 0, random, 0, passwordBytes.length);
            }
        } else {
            YnBleUtils.genRandomByteArray(random);
        }

        cmd[0] = YnBleCommand.CMD_ENROLL_USER;
        cmd[1] = attr;
        System.arraycopy(random, 0, cmd, 2, 14);

        // 明文可能含密码，不输出
        BleLog.i("发送命令(bleCmdEnrollUser)");
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else {
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        }
    }

    //修改用户
    public void bleCmdModifyUser(int userID, int keyType, int propertyType, String password, boolean suddenWrite) {
        // Frame: opcode, attr built as in enrolment, little-endian userID at 2..3, then a 12-byte
        // field. The password limit is therefore 12 characters, and a longer one throws from
        // arraycopy. userID 261 goes out as 05 01.
        byte[] cmd = new byte[16];
        byte[] random = new byte[12];
        byte attr = 0;
        attr |= (propertyType == YnBleKeyPropertyType.ADMIN ? 0x01 : 0);

        attr |= ((keyType << 4) & 0xf0);
        if (keyType == YnBleKeyType.PASSWORD) {
            if (password != null) {
                char[] chars = password.toCharArray();
                byte[] passwordBytes = new byte[chars.length];
                for (int i = 0; i < chars.length; i++) {
                    passwordBytes[i] = (byte) chars[i];
                }
                System.arraycopy(passwordBytes, 0, random, 0, passwordBytes.length);
            }
        } else {
            YnBleUtils.genRandomByteArray(random);
        }

        cmd[0] = YnBleCommand.CMD_MODIFY_USER;
        cmd[1] = attr;
        cmd[2] = (byte) (userID & 0xff);
        cmd[3] = (byte) ((userID >> 8) & 0xff);

        System.arraycopy(random, 0, cmd, 4, 12);

        // 明文可能含密码，不输出
        BleLog.i("发送命令(bleCmdModifyUser)");
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else {
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        }
    }

    //删除用户
    public void bleCmdClearUser(short uid, boolean suddenWrite) {
        // The uid goes out little-endian at 1..2, followed by 13 random bytes. Only the low 16
        // bits are used, so (short) 40000 is sent as 40 9C.
        byte[] cmd = new byte[16];
        byte[] random = new byte[13];
        YnBleUtils.genRandomByteArray(random);
        cmd[0] = YnBleCommand.CMD_CLEAR_USER;
        cmd[1] = (byte) (uid & 0xff);
        cmd[2] = (byte) ((uid >> 8) & 0xff);

        System.arraycopy(random, 0, cmd, 3, 13);

        BleLog.i("发送命令(bleCmdClearUser)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else {
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        }
    }

    //查询用户数目
    public void bleCmdGetUserStatistics() {
        // Opcode plus 15 random bytes, always through write; the reply carries the total and
        // unsynced user counts.
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);
        cmd[0] = YnBleCommand.CMD_GET_USER_STATISTICS;

        System.arraycopy(random, 0, cmd, 1, 15);

        BleLog.i("发送命令(bleCmdGetUserStatistics)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    //选择同步
    public void bleCmdSyncUser() {
        // Opcode plus 15 random bytes. The reply handler reports up to four entries per reply, or
        // onSyncFinish when the count byte gives none, so each further batch takes another call.
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);
        cmd[0] = YnBleCommand.CMD_SYNC_USER;

        System.arraycopy(random, 0, cmd, 1, 15);

        BleLog.i("发送命令(bleCmdSyncUser)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    //强制同步
    public void bleCmdForceSyncUser() {
        // Same frame as selective sync with the force-sync opcode; replies go to the force-sync
        // listener in the same batches.
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);
        cmd[0] = YnBleCommand.CMD_FORCE_SYNC_USER;

        System.arraycopy(random, 0, cmd, 1, 15);

        BleLog.i("发送命令(bleCmdForceSyncUser)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    //同步记录
    public void bleCmdSyncHistory() {
        // Opcode plus 15 random bytes; each reply holds at most two history records, and
        // onSyncFinish fires only when both slots are FINISH.
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);
        cmd[0] = YnBleCommand.CMD_SYNC_HISTORY;

        System.arraycopy(random, 0, cmd, 1, 15);

        BleLog.i("发送命令(bleCmdSyncHistory)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }


    /**
     * Sends only while bleDevice is connected; otherwise the frame is dropped without notice and
     * any pending sudden frame stays stored. Write results are ignored. The pending frame is
     * cleared right after it is handed to BleManager, so the recursive call below runs with
     * nothing pending and stops after one level.
     */
    private void write(final String writeCharacteristicUUID, final byte[] cmdEncrypt) {
        if (BleManager.getInstance().isConnected(bleDevice)) {
            byte[] frame;
            // A frame left over from a failed suddenWrite takes priority over the frame passed in.
            // When one is pending, it is sent first and the caller's cmdEncrypt right after it.
            if (suddenCmdEncrypt != null) {
                frame = suddenCmdEncrypt.clone();
            } else {
                frame = cmdEncrypt;
            }
            BleManager.getInstance().write(bleDevice, YnBleConstant.UUID_PRIMARY_SERVICE,
                    writeCharacteristicUUID, frame, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {

                        }
                    });
            suddenCmdEncrypt = null;
            // Compares contents, not references. When the timer task passes the pending frame
            // itself, the clone equals it and only one copy goes out; otherwise the caller's own
            // frame follows the flushed one.
            if (!Arrays.equals(frame, cmdEncrypt)) {
                write(writeCharacteristicUUID, cmdEncrypt);
            }
        }
    }

    /**
     * Sends at once without flushing a pending frame. A failure schedules a resend only when the
     * session is authorised and the failure has code 102 with the description gatt
     * writeCharacteristic fail, compared ignoring case; any other failure, or one before
     * authorisation, is dropped.
     */
    private void suddenWrite(final String writeCharacteristicUUID, final byte[] cmdEncrypt) {
        if (BleManager.getInstance().isConnected(bleDevice)) {
            BleManager.getInstance().write(bleDevice, YnBleConstant.UUID_PRIMARY_SERVICE,
                    writeCharacteristicUUID, cmdEncrypt, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            if (isAuthSuccess && exception.getCode() == 102 && exception.getDescription()
                                    .equalsIgnoreCase("gatt writeCharacteristic fail")) {
                                // The failed frame is stored, so whichever comes first sends it:
                                // the next write call, or the timer three seconds later. If write
                                // runs first it clears the field and the timer task then finds
                                // null and does nothing. Each retryable failure starts a new
                                // Timer.
                                suddenCmdEncrypt = cmdEncrypt.clone();
                                // 添加定时器，3秒后重发
                                timer = new Timer();
                                task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (suddenCmdEncrypt != null) {
                                            write(writeCharacteristicUUID, suddenCmdEncrypt);
                                        }
                                    }
                                };
                                timer.schedule(task, 3000);
                            }
                        }
                    });
        }
    }

    /**
     * Builds the 17-byte share pairing frame as a hex string for bleCmdSharePair. The plaintext is
     * the upper 8 bytes of genCkey(userKey, time followed by random), then the time in Unix
     * seconds as 4 little-endian bytes, then 4 random bytes. It is encrypted under the device key
     * derived from model and the mac argument, not under the connected deviceKey, so no connection
     * is needed.
     */
    public String genShareCmd(String mac) {
        byte[] byteArray = new byte[17];
        byteArray[0] = YnBleCommand.CMD_SHARE_PAIR;

        byte[] cmdNoEncrypt = new byte[16];

        // 设置时间4字节 + 随机数4字节
        byte[] time = new byte[4];
        byte[] random = new byte[4];

        long timeStamp = System.currentTimeMillis() / 1000;

        time[0] = (byte) (timeStamp & 0xff);
        time[1] = (byte) ((timeStamp >> 8) & 0xff);
        time[2] = (byte) ((timeStamp >> 16) & 0xff);
        time[3] = (byte) ((timeStamp >> 24) & 0xff);

        YnBleUtils.genRandomByteArray(random);

        byte[] temp = new byte[8];
        System.arraycopy(time, 0, temp, 0, 4);
        System.arraycopy(random, 0, temp, 4, 4);
        // 生成ckey
        System.arraycopy(YnBleUtils.genCkey(userKey, temp), 8, cmdNoEncrypt, 0, 8);
        System.arraycopy(time, 0, cmdNoEncrypt, 8, time.length);
        System.arraycopy(random, 0, cmdNoEncrypt, 12, random.length);

        // If encryption throws, the error is only logged and the result is the opcode followed by
        // 16 zero bytes.
        try {
            System.arraycopy(AESCrypt.encrypt(YnBleUtils.genDeviceKey(model, mac), cmdNoEncrypt), 0, byteArray, 1, 16);
        } catch (Exception e) {
            BleLog.e("UnsupportedEncodingException ");
        }
        // Formatted with HexUtil.formatHexString; bleCmdSharePair reads such a string back with
        // HexUtil.hexStringToBytes.
        return HexUtil.formatHexString(byteArray);
    }

    /**
     * Clears no auth state itself; that happens in the onDisConnected handler of whichever connect
     * path was used.
     */
    public void disconnectAllDevice() {
        BleManager.getInstance().disconnectAllDevice();
    }

    /**
     * True only while the given device is connected and the single current session has passed
     * authorisation; the flag is not tied to a particular device.
     */
    public boolean isAuthed(BleDevice bleDevice) {
        return BleManager.getInstance().isConnected(bleDevice) && isAuthSuccess;
    }

    public boolean isConnected(BleDevice bleDevice) {
        return BleManager.getInstance().isConnected(bleDevice);
    }

    public boolean isConnected(String mac) {
        return BleManager.getInstance().isConnected(mac);
    }

    public boolean isDestroy() {
        return isDestroy;
    }

    /**
     * Clears the auth flag and destroys BleManager. Keys and listeners are not cleared here; a
     * later init replaces userKey and clears the listeners it names.
     */
    public void destroy() {
        isDestroy = true;
        isAuthSuccess = false;
        BleManager.getInstance().destroy();
    }

    public void cancelScan() {
        BleManager.getInstance().cancelScan();
    }

    public void enableLog(boolean enable) {
        BleManager.getInstance().enableLog(enable);
    }

    public boolean isSupportBle() {
        return BleManager.getInstance().isSupportBle();
    }

    public boolean isBlueEnable() {
        return BleManager.getInstance().isBlueEnable();
    }

    /**
     * Turns bytes into chars until the first zero byte or the end of the array. A 7-byte version
     * field of 56 31 2E 30 00 00 00 gives V1.0, and a field with no zero yields all 7 characters.
     */
    private static String byteArrayToAsciiString(byte[] value) {
        StringBuffer sbu = new StringBuffer();
        for (int i = 0; i < value.length; i++) {
            int ascii = value[i];
            if (ascii == 0) {
                break;
            }
            sbu.append((char) ascii);
        }
        return sbu.toString();
    }

    /**
     * Holder idiom: the JVM initialises this class once, on the first getInstance, and that
     * creates the one instance.
     */
    private static class YnBleManagerHolder {
        private static final YnBleManager sYnBleManager = new YnBleManager();
    }
}
