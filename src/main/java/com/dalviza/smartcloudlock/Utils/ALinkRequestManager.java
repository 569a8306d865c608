/*
 * Wraps the cloud MTop calls for a lock device as static methods. The calls cover status reads and
 * writes, lock and key commands, binding and unbinding, logs and private-data backup. Each method
 * fills a parameter map and hands it to request, which sends it through ALinkBusinessEx and turns
 * the reply into a RequestCallBack outcome. Sub-device commands all go to the set.status method
 * with a hand-built setParams JSON string that holds the sub-device MAC and a CmdSDS code from the
 * constants below. Key lists are stored as private data in chunks of 100 under "Keys1".."KeysN",
 * plus a "KeysInfo" count. The put/get pairs send the chunk requests without waiting and gather
 * the replies through a counter that their callbacks share.
 */
package com.dalviza.smartcloudlock.Utils;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.alink.ALinkBusinessEx;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.business.mtop.MTopResponseData;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;
import com.dalviza.smartcloudlock.Model.BluetoothDeviceKey;
import com.dalviza.smartcloudlock.Model.Factory.ModelFactory;
import com.dalviza.smartcloudlock.Model.QualariaKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no instance state: every member is static, and each call builds its own request objects,
 * so calls do not share anything except what the chunked key methods share through their local
 * arrays.
 */
public class ALinkRequestManager {

    /**
     * Command codes written into the "CmdSDS" field of setParams. They are concatenated inside
     * quotes, so the lock sees them as decimal strings; for example, CMDSDS_LOCK is sent as
     * "value": "3".
     */
    public static final int CMDSDS_GET_INFO = 1;
    public static final int CMDSDS_UNLOCK = 2;
    public static final int CMDSDS_LOCK = 3;
    public static final int CMDSDS_SUB_DEVICE_LOGOUT = 4;
    public static final int CMDSDS_DEL_SUB_DEVICE = 5;
    public static final int CMDSDS_SUB_DEVICE_OFFLINE = 6;
    public static final int CMDSDS_SUB_DEVICE_ONLINE = 7;
    public static final int CMDSDS_ADD_KEY = 8;
    public static final int CMDSDS_DELETE_LOCK_USER = 9;
    public static final int CMDSDS_IDENTIY_AUTHENTICATION = 10;
    public static final int CMDSDS_ADD_LOCK = 11;
    public static final int CMDSDS_FREEZE = 13;
    public static final int CMDSDS_ILLEGAL_OPERATION = 14;
    public static final int CMDSDS_ADD_TEMP_PASSWORD = 19;
    public static final int CMDSDS_MODIFY_TEMP_LOCK_USER_TIME = 20;
    public static final int CMDSDS_MODIFY_PASSWORD = 22;
    public static final int CMDSDS_CLEAR_NON_ADMIN_USER = 24;
    public static final int CMDSDS_CLEAR_OPKEY = 25;
    public static final int CMDSDS_ADD_SUB_DEVICE = 26;

    /**
     * Common entry point for every call in this class. The MTop method name and params go into a
     * TransitoryRequest that is sent through ALinkBusinessEx. Only a response whose data.code
     * reads "1000" reaches requestCallBack.onSuccess, and it receives the inner data.data object.
     * Any other code, like transport errors, reaches onFailed.
     */
    public static void request(final String method, final HashMap<String, Object> params, final RequestCallBack requestCallBack) {
        TransitoryRequest transitoryRequest = new TransitoryRequest();
        transitoryRequest.setMethod(method);
        // With a null map, setParams is never called and the request goes out with whatever params
        // TransitoryRequest has by default; the methods below always pass a non-null map.
        if (params != null) {
            transitoryRequest.setParams(params);
        }
        // A new ALinkBusinessEx is made for each call, so concurrent requests do not share a
        // business object here.
        ALinkBusinessEx aLinkBusiness = new ALinkBusinessEx();
        aLinkBusiness.request(transitoryRequest, new ALinkBusinessEx.IListener() {
            @Override
            public void onSuccess(TransitoryRequest transitoryRequest, TransitoryResponse transitoryResponse) {
                // The cast assumes the transport's original response object is an MTopResponse;
                // any other type would throw a ClassCastException inside this listener.
                MTopResponse originResponseObject = (MTopResponse) transitoryResponse.getOriginResponseObject();
                MTopResponseData data = originResponseObject.data;
                // Concatenating with "" lets the check work for both a numeric and a string code:
                // a code of 1000 becomes "1000" and passes, while a null code becomes "null" and
                // goes to onFailed.
                if ("1000".equalsIgnoreCase(data.code + "")) {
                    // An exception thrown by the caller's onSuccess is caught and printed here; it
                    // is not turned into onFailed, so the caller then gets neither outcome.
                    try {
                        requestCallBack.onSuccess(data.data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A server-side failure gets a fresh AError that carries only the server's
                    // msg, so callers cannot tell it from a transport error by the request
                    // argument alone.
                    AError aError = new AError();
                    aError.setMsg(data.msg);
                    requestCallBack.onFailed(transitoryRequest, aError);
                }
            }

            @Override
            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                // Transport-level failures are passed on unchanged with the SDK's own AError.
                requestCallBack.onFailed(transitoryRequest, aError);
            }
        });
    }

    /**
     * Reads the device's status by uuid. The wrapper callback forwards both outcomes unchanged, so
     * the caller gets data.data or the AError as request produced them.
     */
    public static void requestGetDeviceStatusFromServer(final String uuid, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.core.device.get.status";
        HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Posts a single data point as a one-element JSON array. For example, key "K", value "V" and
     * time "T" give [{"K":{"value":"V","when":"T"}}]. The pieces are inserted as they are, without
     * escaping.
     */
    public static void requestSetDeviceStatusToServer(final String uuid, String writeCharacteristicKey, String writeDataString, String writeDataTime, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.device.data.post";
        HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("deviceData", "[{\"" + writeCharacteristicKey + "\":{\"value\":\"" + writeDataString + "\",\"when\":\"" + writeDataTime + "\"}}]");
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    public static void requestBatchSetDeviceStatusToServer(final String uuid, List<String> writeCharacteristicKey, List<String> writeDataString, List<String> writeDataTime, final RequestCallBack requestCallBack) {
        // The three lists are matched by index, so they must have equal sizes. Otherwise the
        // method returns before sending anything and neither callback is invoked.
        if (writeCharacteristicKey.size() != writeDataString.size() || writeDataString.size() != writeDataTime.size()) {
            return;
        }
        final String method = "mtop.openalink.app.device.data.post";
        HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        StringBuilder deviceData = new StringBuilder();
        deviceData.append("[");
        // Builds one object per index and puts commas only between entries. For example, two
        // entries give [{"A":{...}},{"B":{...}}], and empty lists give "[]".
        for (int i = 0; i < writeCharacteristicKey.size(); i++) {
            deviceData.append("{\"" + writeCharacteristicKey.get(i) + "\":{\"value\":\"" + writeDataString.get(i) + "\",\"when\":\"" + writeDataTime.get(i) + "\"}}");
            if (i != writeCharacteristicKey.size() - 1) {
                deviceData.append(",");
            }
        }
        deviceData.append("]");

        params.put("deviceData", deviceData.toString());
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Sends CMDSDS_UNLOCK to the sub-device with the given MAC through the gateway device named by
     * uuid. For example, MAC "M" gives setParams {"SubDeviceMac":{"value": "M"},"CmdSDS":
     * {"value": "2"}}.
     */
    public static void requestUnLockSubDevice(final String uuid, String SubDeviceMac, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.core.device.set.status";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("setParams", "{\"SubDeviceMac\":{\"value\": \"" + SubDeviceMac + "\"},\"CmdSDS\": {\"value\": \"" + CMDSDS_UNLOCK + "\"}}");
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Same shape as the unlock request, but with CMDSDS_LOCK, so CmdSDS carries "3".
     */
    public static void requestLockSubDevice(final String uuid, String SubDeviceMac, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.core.device.set.status";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("setParams", "{\"SubDeviceMac\":{\"value\": \"" + SubDeviceMac + "\"},\"CmdSDS\": {\"value\": \"" + CMDSDS_LOCK + "\"}}");
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Queries the log with param "Log" over a time window and a page range. startTime and endTime
     * are quoted as strings, while begin and end are written as bare JSON numbers; for example,
     * begin 0 and end 20 give "begin":0,"end":20.
     */
    public static void requestOperationLog(final String uuid, String startTime, String endTime, int begin, int end, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.dc.dynamicdata.get";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("bizType", "SECURITY_SMARTDOOR");
        params.put("scene", "QUERY_LOCKCHANGE_DESC");

        params.put("queryMap", "{\"uuid\":\"" + uuid + "\",\"param\":\"Log\",\"startTime\":\"" + startTime + "\",\"endTime\":\"" + endTime + "\",\"begin\":" + begin + ",\"end\":" + end + "}");
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Updates the device info with model and nickName for the device named by uuid.
     */
    public static void requestRenameDevice(final String uuid, String model, String nickName, final RequestCallBack requestCallBack) {

        String method = "mtop.openalink.app.core.device.update.info";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("model", model);
        params.put("nickName", nickName);
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });

    }

    /**
     * Sends CMDSDS_DELETE_LOCK_USER, with OpParams set to the key id as a string; for example,
     * KeyId 5 gives "OpParams":{"value": "5"}. The order of the puts into the HashMap does not
     * matter.
     */
    public static void requestDeleteLockUser(final String uuid, String subDeviceMac, int KeyId, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.core.device.set.status";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("setParams", "{\"SubDeviceMac\":{\"value\": \"" + subDeviceMac + "\"},\"OpParams\":{\"value\": \"" + KeyId + "\"},\"CmdSDS\": {\"value\": \"" + CMDSDS_DELETE_LOCK_USER + "\"}}");
        params.put("uuid", uuid);
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Sends CMDSDS_ADD_TEMP_PASSWORD. Here OpParams is a nested object holding KeyId, BeginTime,
     * EndTime and Key, each as a quoted string.
     */
    public static void requestAddTempPassword(final String uuid, String subDeviceMac, int KeyId, String Key, String BeginTime, String EndTime, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.core.device.set.status";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("setParams", "{\"SubDeviceMac\":{\"value\": \"" + subDeviceMac + "\"},\"OpParams\":{\"value\":{\"KeyId\": \"" + KeyId + "\",\"BeginTime\": \"" + BeginTime + "\",\"EndTime\": \"" + EndTime + "\",\"Key\": \"" + Key + "\"}},\"CmdSDS\": {\"value\": \"" + CMDSDS_ADD_TEMP_PASSWORD + "\"}}");
        params.put("uuid", uuid);
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Stores dataString under dataKey in the device's private data. The chunked put methods below
     * use it for each "KeysN" chunk and for the "KeysInfo" count.
     */
    public static void requestBackUpDevicePrivateData(final String uuid, String dataKey, String dataString, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.core.device.privatedata.backup";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("dataKey", dataKey);
        params.put("dataString", dataString);
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Reads the private data stored under dataKey. The get methods below read the stored text from
     * the "dataString" field of the returned object.
     */
    public static void requestRetrieveDevicePrivateData(final String uuid, String dataKey, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.core.device.privatedata.retrieve";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("dataKey", dataKey);
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Sends CMDSDS_MODIFY_PASSWORD. OpParams carries KeyId, Src (the current value) and New, all
     * as quoted strings.
     */
    public static void requestModifyPassword(final String uuid, String subDeviceMac, int keyId, String src, String newPassWord, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.core.device.set.status";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("setParams", "{\"SubDeviceMac\":{\"value\": \"" + subDeviceMac + "\"},\"OpParams\":{\"value\": {\"KeyId\": \"" + keyId + "\",\"Src\":\"" + src + "\",\"New\":\"" + newPassWord + "\"}},\"CmdSDS\": {\"value\": \"" + CMDSDS_MODIFY_PASSWORD + "\"}}");
        params.put("uuid", uuid);


        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Sends CMDSDS_MODIFY_TEMP_LOCK_USER_TIME with the same OpParams shape as the temp-password
     * add, but Key is fixed at "0" because only the time window changes.
     */
    public static void requestModifyTempLockUserTime(final String uuid, String subDeviceMac, int KeyId, String BeginTime, String EndTime, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.core.device.set.status";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("setParams", "{\"SubDeviceMac\":{\"value\": \"" + subDeviceMac + "\"},\"OpParams\":{\"value\":{\"KeyId\": \"" + KeyId + "\",\"BeginTime\": \"" + BeginTime + "\",\"EndTime\": \"" + EndTime + "\",\"Key\": \"0\"}},\"CmdSDS\": {\"value\": \"" + CMDSDS_MODIFY_TEMP_LOCK_USER_TIME + "\"}}");
        params.put("uuid", uuid);
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });

    }

    /**
     * Calls the saveqr user method with the device uuid; the forwarded result is whatever
     * data.data the server returns.
     */
    public static void requestUserSaveQR(final String uuid, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.core.user.saveqr";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Calls the scanqr user method with a qrKey rather than a uuid.
     */
    public static void requestUserScanQR(final String qrKey, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.core.user.scanqr";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("qrKey", qrKey);
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * 绑定云侧设备
     *
     * @param uuid
     * @param requestCallBack
     */
    public static void requestBindDevice(final String uuid, final RequestCallBack requestCallBack) {
        // Takes only the uuid, so binding is done for whichever user the SDK session belongs to.
        final String method = "mtop.openalink.app.core.user.binddevice";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Counterpart of requestBindDevice, with the same single uuid parameter.
     */
    public static void requestUnBindDevice(final String uuid, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.core.user.unbinddevice";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Fetches the device detail by uuid.
     */
    public static void requestGetDetail(final String uuid, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.core.device.getdetail";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Registers a device by model and MAC. No uuid is passed, so this is the call that comes
     * before any uuid is known.
     */
    public static void requestRegisterDevice(String model, String mac, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.core.device.register.byuser";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("model", model);
        params.put("mac", mac);
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Uses set.status without a CmdSDS field. It writes three named status properties (serial
     * number and two pairing keys) directly on the device.
     */
    public static void requestSaveBluetoothDeviceConfig(final String uuid, String DeviceSerialNumber, String PairingKey, String PairingKey1, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.core.device.set.status";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("setParams", "{\"DeviceSerialNumber\":{\"value\": \"" + DeviceSerialNumber + "\"},\"PairingKey\":{\"value\": \"" + PairingKey + "\"},\"PairingKey1\":{\"value\": \"" + PairingKey1 + "\"}}");
        params.put("uuid", uuid);

        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Passes an empty map rather than null, so setParams is still called with no entries and the
     * server lists the devices for the current user.
     */
    public static void requestBondedDevice(final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.core.devices.getbyuser";
        final HashMap<String, Object> params = new HashMap<>();
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Posts caller-built deviceData unchanged. The caller must supply the JSON array form that
     * requestSetDeviceStatusToServer builds.
     */
    public static void requestPostData(String uuid, String deviceData, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.device.data.post";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("deviceData", deviceData);
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * model is always sent, even when it is null, while mac and sn are left out of the map
     * entirely when null.
     */
    public static void requestClearData(String uuid, String model, String mac, String sn, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.app.device.data.clear";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("model", model);
        if (mac != null) {
            params.put("mac", mac);
        }
        if (sn != null) {
            params.put("sn", sn);
        }
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Same query as requestOperationLog, but with param "Keys" in queryMap.
     */
    public static void requestOpKeys(final String uuid, String startTime, String endTime, int begin, int end, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.dc.dynamicdata.get";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("bizType", "SECURITY_SMARTDOOR");
        params.put("scene", "QUERY_LOCKCHANGE_DESC");
        params.put("queryMap", "{\"uuid\":\"" + uuid + "\",\"param\":\"Keys\",\"startTime\":\"" + startTime + "\",\"endTime\":\"" + endTime + "\",\"begin\":" + begin + ",\"end\":" + end + "}");

        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }

    /**
     * Unbinds the user destAuid from the device uuid.
     */
    public static void requestUnbindByManager(final String uuid, String destAuid, final RequestCallBack requestCallBack) {
        final String method = "mtop.openalink.uc.unbind.by.manager";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("destAuid", destAuid);
        request(method, params, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                requestCallBack.onSuccess(object);
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                requestCallBack.onFailed(mTopRequest, aError);
            }
        });
    }


    /**
     * onSuccess receives the inner data.data object from a "1000" reply. onFailed receives the
     * request and either the SDK's error or an AError that holds only the server msg.
     */
    public interface RequestCallBack {
        void onSuccess(Object object);

        void onFailed(TransitoryRequest mTopRequest, AError aError);
    }


    /**
     * The put methods invoke at most one of these per call: onSuccess after KeysInfo is stored, or
     * onFail on the first error.
     */
    public interface PutBluetoothDeviceKeysToCloudCallback {
        void onSuccess();

        void onFail();
    }


    /**
     * Splits the keys into chunks of 100 stored as "Keys1".."KeysN", then writes KeysInfo = N only
     * after every chunk has succeeded. For example, 250 keys give Keys1 (0-99), Keys2 (100-199),
     * Keys3 (200-249) and KeysInfo "3". A null or empty list writes KeysInfo "0". Chunks with
     * numbers above N from an earlier write are left in place; readers stop at the KeysInfo count.
     */
    public static void putBluetoothDeviceKeysToCloud(List<BluetoothDeviceKey> mBluetoothDeviceKeys, String uuid, PutBluetoothDeviceKeysToCloudCallback putKeysToCloudCallback) {

        int deviceKeysSize = 0;
        if (mBluetoothDeviceKeys != null) {
            deviceKeysSize = mBluetoothDeviceKeys.size();
        }
        // Ceiling division: 250 / 100 = 2, the remainder 50 adds one, so the count is 3. An exact
        // 200 stays at 2.
        int wareHouseCount = deviceKeysSize / 100;
        if (deviceKeysSize % 100 != 0) {
            wareHouseCount += 1;
        }
        final int finalWareHouseCount = wareHouseCount;
        if (finalWareHouseCount != 0) {
            // left counts the chunks not yet stored; it is 0 once a failure has been reported.
            final int[] left = {finalWareHouseCount};
            // A one-slot array so the earlier chunks' anonymous callbacks can reach the last
            // chunk's callback, which is assigned later in the same loop.
            final RequestCallBack[] last = new RequestCallBack[1];
            for (int i = 0; i < finalWareHouseCount; i++) {
                // Chunk names are 1-based, which is what the get methods expect.
                final int current = i + 1;
                List<BluetoothDeviceKey> mDataKeys = null;
                String Key = null;
                // The chunks are sent without waiting. Every chunk's reply goes to the last
                // chunk's callback (set in the loop's last round, before any reply comes), which
                // writes KeysInfo once all chunks are stored, or reports the first failure only.
                if (current == finalWareHouseCount) {
                    // The last chunk runs to the end of the list, so it may be shorter than 100;
                    // with 250 keys it is subList(200, 250).
                    mDataKeys = mBluetoothDeviceKeys.subList(i * 100, mBluetoothDeviceKeys.size());
                    Key = "Keys" + finalWareHouseCount;
                    requestBackUpDevicePrivateData(uuid, Key, ModelFactory.parseBluetoothDeviceKeysToJSONString(mDataKeys), last[0] = new ALinkRequestManager.RequestCallBack() {
                        @Override
                        public void onSuccess(Object object) {
                            // Each successful chunk reply lowers the counter. With 3 chunks, the
                            // first two replies leave 2 and then 1 and return; the third reaches 0
                            // and goes on to write KeysInfo. After a failure has set the counter
                            // to 0, later successes go negative and never reach 0.
                            if (--left[0] != 0) {
                                return;
                            }
                            // KeysInfo is written last, so it moves to the new count only after
                            // every chunk is stored. Its own result decides which caller callback
                            // fires.
                            requestBackUpDevicePrivateData(uuid, "KeysInfo", String.valueOf(finalWareHouseCount), new ALinkRequestManager.RequestCallBack() {
                                @Override
                                public void onSuccess(Object object) {
                                    putKeysToCloudCallback.onSuccess();
                                }

                                @Override
                                public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                                    putKeysToCloudCallback.onFail();
                                }
                            });
                        }

                        @Override
                        public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                            // The check lets only the first failure reach the caller. It also
                            // keeps a failure from being reported once the counter has already hit
                            // 0.
                            if (left[0] > 0) {
                                left[0] = 0;
                                putKeysToCloudCallback.onFail();
                            }
                        }
                    });

                } else {
                    // Chunks before the last always hold exactly 100 keys: chunk i covers indices
                    // i*100 up to (i+1)*100.
                    mDataKeys = mBluetoothDeviceKeys.subList(i * 100, (i + 1) * 100);
                    Key = "Keys" + current;
                    requestBackUpDevicePrivateData(uuid, Key, ModelFactory.parseBluetoothDeviceKeysToJSONString(mDataKeys), new ALinkRequestManager.RequestCallBack() {
                        @Override
                        public void onSuccess(Object object) {
                            // Routing every reply through the last chunk's callback keeps a single
                            // counter and a single reporting point for all chunks.
                            last[0].onSuccess(object);
                        }

                        @Override
                        public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                            last[0].onFailed(mTopRequest, aError);
                        }
                    });

                }

            }
        } else {
            // With no keys, only KeysInfo "0" is stored; the get methods read this as an empty
            // list.
            requestBackUpDevicePrivateData(uuid, "KeysInfo", "0", new ALinkRequestManager.RequestCallBack() {
                @Override
                public void onSuccess(Object object) {
                    putKeysToCloudCallback.onSuccess();
                }

                @Override
                public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                    putKeysToCloudCallback.onFail();
                }
            });


        }
    }

    /**
     * The get methods call onSuccess at most once with the merged list, or onFail once.
     */
    public interface GetBluetoothDeviceKeysFromCloudCallback {
        void onFail();

        void onSuccess(List<BluetoothDeviceKey> bluetoothDeviceKeys);
    }

    /**
     * Reads KeysInfo to learn the chunk count N, then fetches "Keys1".."KeysN" and merges them
     * into one list. Success is reported once every chunk has answered, and not at all after a
     * failure (onFail, reported once). An empty or "0" KeysInfo reports an empty list straight
     * away. KeysInfo is read with Integer.parseInt, so any other non-numeric value throws inside
     * the response callback.
     */
    public static void getBluetoothDeviceKeysFromCloud(final String uuid, GetBluetoothDeviceKeysFromCloudCallback getKeysFromCloudCallback) {
        final List<BluetoothDeviceKey> mBluetoothDeviceKeys = new ArrayList<>();

        requestRetrieveDevicePrivateData(uuid, "KeysInfo", new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                // The retrieve result is cast to a fastjson JSONObject, so data.data must come
                // back in that form.
                JSONObject jsonObject = (JSONObject) object;
                final String dataString = jsonObject.getString("dataString");
                // The empty-string check runs first, so Integer.parseInt is never given "".
                if (dataString.equalsIgnoreCase("") || Integer.parseInt(dataString) == 0) {
                    getKeysFromCloudCallback.onSuccess(mBluetoothDeviceKeys);
                } else {
                    final int wareHouseCount = Integer.parseInt(dataString);
                    // left counts the chunks not yet answered; it is 0 once a failure has been
                    // reported.
                    final int[] left = {wareHouseCount};
                    final RequestCallBack[] last = new RequestCallBack[1];
                    for (int i = 0; i < wareHouseCount; i++) {
                        int current = i + 1;

                        // Chunks before the last hand their reply to the final chunk's callback
                        // (set in the loop's last round, before any reply comes), which appends
                        // the keys and reports the result.
                        if (wareHouseCount != current) {
                            // Chunk requests go out back to back without waiting for one another,
                            // so the replies can arrive in any order.
                            requestRetrieveDevicePrivateData(uuid, "Keys" + current, new RequestCallBack() {
                                @Override
                                public void onSuccess(Object object) {
                                    last[0].onSuccess(object);
                                }

                                @Override
                                public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                                    last[0].onFailed(mTopRequest, aError);
                                }
                            });
                        } else {
                            requestRetrieveDevicePrivateData(uuid, "Keys" + current, last[0] = new RequestCallBack() {
                                @Override
                                public void onSuccess(Object object) {
                                    JSONObject jsonObject = (JSONObject) object;

                                    // A parse error in a chunk fails the read.
                                    try {
                                        // Keys are appended in the order the replies arrive, which
                                        // need not match chunk order: if Keys2 answers before
                                        // Keys1, its keys come first.
                                        mBluetoothDeviceKeys.addAll(ModelFactory.parseJSONObjectToBluetoothDeviceKeys(jsonObject));

                                    } catch (Exception e) {
                                        // Calling onFailed here sets the counter to 0 and reports
                                        // onFail once. The decrement that follows then takes the
                                        // counter to -1, so onSuccess is never reached for this
                                        // read.
                                        onFailed(null, null);
                                        e.printStackTrace();
                                    }

                                    // With 3 chunks the counter goes 3, 2, 1, 0, and only the
                                    // reply that brings it to 0 hands over the full list.
                                    if (--left[0] == 0) {
                                        getKeysFromCloudCallback.onSuccess(mBluetoothDeviceKeys);
                                    }
                                }

                                @Override
                                public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                                    // Only the first failure is reported; any later replies,
                                    // successes included, find the counter at 0 or below and
                                    // report nothing.
                                    if (left[0] > 0) {
                                        left[0] = 0;
                                        getKeysFromCloudCallback.onFail();
                                    }
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                // If KeysInfo cannot be read, no chunk requests are sent.
                getKeysFromCloudCallback.onFail();
            }
        });
    }

    /**
     * Reported at most once per call: the merged list on success, or onFail.
     */
    public interface GetQualariaKeysFromCloudCallback {

        void onFail();

        void onSuccess(List<QualariaKey> qualariaKeys);
    }

    /**
     * Same chunked layout as for Bluetooth keys: KeysInfo holds the count and "Keys1".."KeysN"
     * hold the chunks, parsed here as QualariaKey. Both key types use the same dataKey names, so they
     * share storage slots on a device.
     */
    public static void getQualariaKeysFromCloud(String uuid, GetQualariaKeysFromCloudCallback getQualariaKeysFromCloudCallback) {

        // The list is shared by every chunk callback and handed to the caller once the counter
        // reaches 0.
        final List<QualariaKey> qualariaKeys = new ArrayList<>();
        requestRetrieveDevicePrivateData(uuid, "KeysInfo", new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                final String dataString = jsonObject.getString("dataString");
                // An empty or "0" count gives an empty list at once, which matches what
                // putQualariaKeysToCloud writes for no keys.
                if (dataString.equalsIgnoreCase("") || Integer.parseInt(dataString) == 0) {
                    getQualariaKeysFromCloudCallback.onSuccess(qualariaKeys);
                } else {
                    final int wareHouseCount = Integer.parseInt(dataString);
                    // As in the Bluetooth reader, every chunk's reply goes to the last chunk's
                    // callback, which reports once: onSuccess when all have answered, or onFail.
                    final int[] left = {wareHouseCount};
                    final RequestCallBack[] last = new RequestCallBack[1];
                    for (int i = 0; i < wareHouseCount; i++) {
                        int current = i + 1;

                        if (wareHouseCount != current) {
                            // Earlier chunks forward to last[0], which the loop's last round
                            // assigns before any reply can arrive.
                            requestRetrieveDevicePrivateData(uuid, "Keys" + current, new RequestCallBack() {
                                @Override
                                public void onSuccess(Object object) {
                                    last[0].onSuccess(object);
                                }

                                @Override
                                public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                                    last[0].onFailed(mTopRequest, aError);
                                }
                            });
                        } else {
                            requestRetrieveDevicePrivateData(uuid, "Keys" + current, last[0] = new RequestCallBack() {
                                @Override
                                public void onSuccess(Object object) {
                                    JSONObject jsonObject = (JSONObject) object;

                                    // As in the Bluetooth reader, a parse failure fails the read.
                                    try {
                                        // Keys are merged in reply order, as in the Bluetooth
                                        // reader.
                                        qualariaKeys.addAll(ModelFactory.parseJSONObjectToQualariaKeys(jsonObject));

                                    } catch (Exception e) {
                                        // Sets the counter to 0 and reports onFail; the decrement
                                        // below then drops it below 0, so onSuccess cannot follow.
                                        onFailed(null, null);
                                        e.printStackTrace();
                                    }

                                    // The reply that brings the counter to 0 reports the whole
                                    // merged list.
                                    if (--left[0] == 0) {
                                        getQualariaKeysFromCloudCallback.onSuccess(qualariaKeys);
                                    }
                                }

                                @Override
                                public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                                    // Only the first failure reaches the caller.
                                    if (left[0] > 0) {
                                        left[0] = 0;
                                        getQualariaKeysFromCloudCallback.onFail();
                                    }
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                // A failed KeysInfo read ends the call with onFail before any chunk is requested.
                getQualariaKeysFromCloudCallback.onFail();
            }
        });
    }

    /**
     * The Qualaria put method calls at most one of these: onSuccess after KeysInfo is stored, or
     * onFail on the first error.
     */
    public interface PutQualariaKeysToCloudCallback {
        void onSuccess();

        void onFail();
    }

    /**
     * Mirror of putBluetoothDeviceKeysToCloud for QualariaKey, with the same 100-key chunks, "KeysN"
     * names and a trailing KeysInfo count. For example, 101 keys are written as Keys1 (100 keys)
     * and Keys2 (1 key), and KeysInfo = "2".
     */
    public static void putQualariaKeysToCloud(List<QualariaKey> qualariaKeys, String uuid, PutQualariaKeysToCloudCallback putQualariaKeysToCloudCallback) {


        // A null list counts as zero keys and leads to the KeysInfo "0" branch.
        int deviceKeysSize = 0;
        if (qualariaKeys != null) {
            deviceKeysSize = qualariaKeys.size();
        }
        // Ceiling division by 100. The result must match what getQualariaKeysFromCloud expects in
        // KeysInfo.
        int wareHouseCount = deviceKeysSize / 100;
        if (deviceKeysSize % 100 != 0) {
            wareHouseCount += 1;
        }
        final int finalWareHouseCount = wareHouseCount;
        if (finalWareHouseCount != 0) {
            // The counter of chunks not yet stored, shared by all chunk callbacks through the last
            // one.
            final int[] left = {finalWareHouseCount};
            // Filled in the last loop round, before any reply can arrive, so the forwarding
            // callbacks find it set.
            final RequestCallBack[] last = new RequestCallBack[1];
            for (int i = 0; i < finalWareHouseCount; i++) {
                final int current = i + 1;
                List<QualariaKey> mYyonKeys = null;
                String Key = null;
                // As in putBluetoothDeviceKeysToCloud, every chunk's reply goes to the last
                // chunk's callback, which writes KeysInfo once all chunks are stored, or reports
                // the first failure only.
                if (current == finalWareHouseCount) {
                    // The final chunk takes the remainder; for example, 101 keys give subList(100,
                    // 101).
                    mYyonKeys = qualariaKeys.subList(i * 100, qualariaKeys.size());
                    Key = "Keys" + finalWareHouseCount;
                    requestBackUpDevicePrivateData(uuid, Key, ModelFactory.parseQualariaKeysToJSONString(mYyonKeys), last[0] = new ALinkRequestManager.RequestCallBack() {
                        @Override
                        public void onSuccess(Object object) {
                            // Returns until every chunk has reported success; after a failure the
                            // counter is below 1 and never returns to 0.
                            if (--left[0] != 0) {
                                return;
                            }
                            // Writing the count only after all chunks succeed keeps KeysInfo from
                            // pointing at chunks that were never stored.
                            requestBackUpDevicePrivateData(uuid, "KeysInfo", String.valueOf(finalWareHouseCount), new ALinkRequestManager.RequestCallBack() {
                                @Override
                                public void onSuccess(Object object) {
                                    putQualariaKeysToCloudCallback.onSuccess();
                                }

                                @Override
                                public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                                    putQualariaKeysToCloudCallback.onFail();
                                }
                            });
                        }

                        @Override
                        public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                            // Reports only the first failure, then sets the counter to 0 so later
                            // replies stay silent.
                            if (left[0] > 0) {
                                left[0] = 0;
                                putQualariaKeysToCloudCallback.onFail();
                            }
                        }
                    });

                } else {
                    // Full chunk of 100 keys: chunk i covers indices i*100 up to (i+1)*100.
                    mYyonKeys = qualariaKeys.subList(i * 100, (i + 1) * 100);
                    Key = "Keys" + current;
                    requestBackUpDevicePrivateData(uuid, Key, ModelFactory.parseQualariaKeysToJSONString(mYyonKeys), new ALinkRequestManager.RequestCallBack() {
                        @Override
                        public void onSuccess(Object object) {
                            // Forwards to the last chunk's callback so that all replies share one
                            // counter.
                            last[0].onSuccess(object);
                        }

                        @Override
                        public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                            last[0].onFailed(mTopRequest, aError);
                        }
                    });

                }

            }
        } else {
            // With no keys, only KeysInfo "0" is stored, which getQualariaKeysFromCloud reads as
            // an empty list.
            requestBackUpDevicePrivateData(uuid, "KeysInfo", "0", new ALinkRequestManager.RequestCallBack() {
                @Override
                public void onSuccess(Object object) {
                    putQualariaKeysToCloudCallback.onSuccess();
                }

                @Override
                public void onFailed(TransitoryRequest mTopRequest, AError aError) {
                    putQualariaKeysToCloudCallback.onFail();
                }
            });


        }
    }

}
