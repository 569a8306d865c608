/*
 * Sends device, user and key-storage requests to a cloud service through ALinkBusinessEx and
 * passes each outcome to a caller-supplied callback. Every public request method fills a method
 * name and a parameter map, often with JSON text built by string concatenation, and hands both to
 * request, which counts only response code "1000" as success. The key writers split a key list
 * into groups of 100, upload them concurrently under Keys1..KeysN and then store the group count
 * under KeysInfo. The key readers fetch KeysInfo first and then every group, merging the parsed
 * keys into one list. In those four methods the group requests share a counter array and route
 * their replies to the final group's callback, so that only one success or one failure reaches the
 * caller.
 */
package com.sellerix.digitallock.Utils;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.alink.ALinkBusinessEx;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.business.mtop.MTopResponseData;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;
import com.dalviza.smartcloudlock.Model.BluetoothDeviceKey;
import com.sellerix.digitallock.Model.Factory.ModelFactory;
import com.sellerix.digitallock.Model.QualariaKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no instance state: every member is static, and each call builds its own request and
 * callback chain.
 */
public class ALinkRequestManager {

	/**
	 * Values sent as the "CmdSDS" field in set.status requests. The request builders below write
	 * them into the JSON text as strings.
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
	 * onSuccess receives the data field of a "1000" response as a plain Object; the key readers
	 * below cast it to a fastjson JSONObject. onFailed receives either the SDK's own request and
	 * error, or an AError that carries only the server message.
	 */
	public interface RequestCallBack {
		void onSuccess(Object result);

		void onFailed(TransitoryRequest request, AError error);
	}

	/**
	 * Sends one request and forwards the result. Only a response whose data code is "1000"
	 * (case-insensitive) reaches onSuccess. Any other code, like transport errors, reaches
	 * onFailed.
	 */
	public static void request(String method, HashMap<String, Object> params, final RequestCallBack requestCallBack) {
		TransitoryRequest request = new TransitoryRequest();
		request.setMethod(method);
		// With null params the request's params are never set; requestBondedDevice passes an empty
		// map instead, so it still calls setParams.
		if (params != null) {
			request.setParams(params);
		}
		// A new ALinkBusinessEx is created for every call, so no business object is shared between
		// requests.
		ALinkBusinessEx business = new ALinkBusinessEx();
		business.request(request, new ALinkBusinessEx.IListener() {
			@Override
			public void onSuccess(TransitoryRequest request, TransitoryResponse response) {
				// The cast assumes the origin object is an MTopResponse; any other type throws
				// ClassCastException inside this listener before either callback runs.
				MTopResponse mTopResponse = (MTopResponse) response.getOriginResponseObject();
				MTopResponseData mTopResponseData = mTopResponse.data;
				// With the literal as receiver, a null code takes the else branch instead of
				// throwing.
				if ("1000".equalsIgnoreCase(mTopResponseData.code)) {

					// The try covers only the caller's onSuccess: an exception thrown there is
					// printed and swallowed, and onFailed is not called, so a callback that throws
					// (for example parseInt in the key readers) ends its chain with no outcome
					// reported.
					try {

						requestCallBack.onSuccess((mTopResponseData.data));

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// The error built here has only its message set from the response; nothing
					// else from the response is copied into it.
					AError aError = new AError();
					aError.setMsg(mTopResponseData.msg);
					requestCallBack.onFailed(request, aError);
				}
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				// Transport-level failures pass through unchanged, with the SDK's own request and
				// error.
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 从服务器获取设备状态信息
	 * </p>
	 * 
	 * @param uuid
	 * @param requestCallBack
	 */
	public static void requestGetDeviceStatusFromServer(String uuid, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.device.get.status";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", uuid);
		// The anonymous callback only forwards both outcomes, so the caller sees exactly what
		// request reports; the same forwarding wrapper repeats in each method below.
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});

	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 发送数据配置锁信息
	 * </p>
	 * 
	 * @param uuid
	 * @param dataKey
	 * @param dataString
	 * @param timeStamp
	 * @param requestCallBack
	 */
	public static void requestSetDeviceStatusToServer(String uuid, String dataKey, String dataString, String timeStamp,
			final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.device.data.post";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", uuid);
		// Builds a one-element JSON array. With dataKey "Lock", dataString "on" and timeStamp
		// "12345" the text is [{"Lock":{"value":"on","when":"12345"}}]. The values are
		// concatenated as they are, so they must not contain characters that need JSON escaping.
		params.put("deviceData", "[{\"" + dataKey + "\":{\"value\":\"" + dataString + "\",\"when\":\"" + timeStamp + "\"}}]");

		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});

	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 发送数据配置锁信息
	 * </p>
	 * 
	 * @param uuid
	 */
	public static void requestBatchSetDeviceStatusToServer(String uuid, List<String> dataKeys, List<String> dataStrings,
			List<String> timeStamps, final RequestCallBack requestCallBack) {
		// When the three lists differ in length, nothing is sent and neither callback is ever
		// called.
		if (dataKeys.size() == dataStrings.size() && dataStrings.size() == timeStamps.size()) {
			String method = "mtop.openalink.app.device.data.post";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("uuid", uuid);
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("[");
			// Entry i takes its key, value and time from index i of the three lists. Two entries
			// give [{"k1":{...}},{"k2":{...}}]; empty lists send the text "[]".
			for (int i = 0; i < dataKeys.size(); i++) {
				stringBuilder.append("{\"" + dataKeys.get(i) + "\":{\"value\":\"" + dataStrings.get(i) + "\",\"when\":\""
						+ timeStamps.get(i) + "\"}}");
				// A comma goes between entries only, never after the last one, so the array text
				// stays valid JSON.
				if (i != dataKeys.size() - 1) {
					stringBuilder.append(",");
				}
			}
			stringBuilder.append("]");
			params.put("deviceData", stringBuilder.toString());

			request(method, params, new RequestCallBack() {

				@Override
				public void onSuccess(Object result) {
					requestCallBack.onSuccess(result);
				}

				@Override
				public void onFailed(TransitoryRequest request, AError error) {
					requestCallBack.onFailed(request, error);
				}
			});
		}
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 解锁
	 * </p>
	 * 
	 * @param uuid
	 * @param subDeviceMac
	 * @param requestCallBack
	 */
	public static void requestUnLockSubDevice(String uuid, String subDeviceMac, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.device.set.status";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", uuid);
		// With subDeviceMac "AA" this gives {"SubDeviceMac":{"value": "AA"},"CmdSDS": {"value":
		// "2"}}; the int constant is concatenated, so it is sent as the string "2".
		params.put("setParams", "{\"SubDeviceMac\":{\"value\": \"" + subDeviceMac + "\"},\"CmdSDS\": {\"value\": \"" + CMDSDS_UNLOCK + "\"}}");
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 上锁
	 * </p>
	 * 
	 * @param uuid
	 * @param subDeviceMac
	 * @param requestCallBack
	 */
	public static void requestLockSubDevice(String uuid, String subDeviceMac, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.device.set.status";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", uuid);
		// Same text as the unlock request, except that CmdSDS is "3".
		params.put("setParams", "{\"SubDeviceMac\":{\"value\": \"" + subDeviceMac + "\"},\"CmdSDS\": {\"value\": \"" + CMDSDS_LOCK + "\"}}");
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 操作日志
	 * </p>
	 * 
	 * @param uuid
	 * @param startTime
	 * @param endTime
	 * @param begin
	 * @param end
	 * @param requestCallBack
	 */
	public static void requestOperationLog(String uuid, String startTime, String endTime, int begin, int end,
			final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.dc.dynamicdata.get";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("bizType", "SECURITY_SMARTDOOR");
		params.put("scene", "QUERY_LOCKCHANGE_DESC");
		// uuid, startTime and endTime are quoted as JSON strings, while begin and end are written
		// as bare numbers: begin 0 and end 20 give ..."begin":0,"end":20}. The param value "Log"
		// is the only difference from requestOpKeys.
		params.put("queryMap", "{\"uuid\":\"" + uuid + "\",\"param\":\"Log\",\"startTime\":\"" + startTime + "\",\"endTime\":\""
				+ endTime + "\",\"begin\":" + begin + ",\"end\":" + end + "}");

		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 重命名设备
	 * </p>
	 * 
	 * @param uuid
	 * @param model
	 * @param nickName
	 * @param requestCallBack
	 */
	public static void requestRenameDevice(String uuid, String model, String nickName, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.device.update.info";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", uuid);
		params.put("model", model);
		params.put("nickName", nickName);
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 删除锁用户
	 * </p>
	 * 
	 * @param uuid
	 * @param subDeviceMac
	 * @param keyId
	 * @param requestCallBack
	 */
	public static void requestDeleteLockUser(String uuid, String subDeviceMac, int keyId, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.device.set.status";
		HashMap<String, Object> params = new HashMap<String, Object>();
		// keyId is sent as a string, so keyId 5 becomes "OpParams":{"value": "5"}, next to CmdSDS
		// "9". The order in which the map is filled does not matter.
		params.put("setParams", "{\"SubDeviceMac\":{\"value\": \"" + subDeviceMac + "\"},\"OpParams\":{\"value\": \"" + keyId
				+ "\"},\"CmdSDS\": {\"value\": \"" + CMDSDS_DELETE_LOCK_USER + "\"}}");
		params.put("uuid", uuid);
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 添加临时密码
	 * </p>
	 * 
	 * @param uuid
	 * @param subDeviceMac
	 * @param keyId
	 * @param tempPassword
	 * @param beginTime
	 * @param endTime
	 * @param requestCallBack
	 */
	public static void requestAddTempPassword(String uuid, String subDeviceMac, int keyId, String tempPassword, String beginTime,
			String endTime, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.device.set.status";
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Here OpParams holds a nested object with KeyId, BeginTime, EndTime and Key; beginTime
		// and endTime are passed through exactly as given, with no formatting or range check.
		params.put("setParams", "{\"SubDeviceMac\":{\"value\": \"" + subDeviceMac
				+ "\"},\"OpParams\":{\"value\":{\"KeyId\": \"" + keyId + "\",\"BeginTime\": \"" + beginTime
				+ "\",\"EndTime\": \"" + endTime + "\",\"Key\": \"" + tempPassword + "\"}},\"CmdSDS\": {\"value\": \"" + CMDSDS_ADD_TEMP_PASSWORD + "\"}}");
		params.put("uuid", uuid);
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 数据备份
	 * </p>
	 * 
	 * @param uuid
	 * @param dataKey
	 * @param dataString
	 * @param requestCallBack
	 */
	public static void requestBackUpDevicePrivateData(String uuid, String dataKey, String dataString,
			final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.device.privatedata.backup";
		HashMap<String, Object> params = new HashMap<String, Object>();
		// dataKey names the stored slot and dataString is its content; the key writers below use
		// this call with the slots "KeysInfo" and "Keys1".."KeysN".
		params.put("uuid", uuid);
		params.put("dataKey", dataKey);
		params.put("dataString", dataString);
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 数据恢复
	 * </p>
	 * 
	 * @param uuid
	 * @param dataKey
	 * @param requestCallBack
	 */
	public static void requestRetrieveDevicePrivateData(String uuid, String dataKey, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.device.privatedata.retrieve";
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The key readers below read the stored text from the "dataString" field of the JSONObject
		// that this request returns.
		params.put("uuid", uuid);
		params.put("dataKey", dataKey);
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 修改密码
	 * </p>
	 * 
	 * @param uuid
	 * @param subDeviceMac
	 * @param keyId
	 * @param oldPassword
	 * @param newPassword
	 * @param requestCallBack
	 */
	public static void requestModifyPassword(String uuid, String subDeviceMac, int keyId, String oldPassword, String newPassword,
			final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.device.set.status";
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Src carries the old password and New the new one, both as JSON strings under OpParams,
		// with CmdSDS "22".
		params.put("setParams", "{\"SubDeviceMac\":{\"value\": \"" + subDeviceMac
				+ "\"},\"OpParams\":{\"value\": {\"KeyId\": \"" + keyId + "\",\"Src\":\"" + oldPassword + "\",\"New\":\""
				+ newPassword + "\"}},\"CmdSDS\": {\"value\": \"" + CMDSDS_MODIFY_PASSWORD + "\"}}");
		params.put("uuid", uuid);
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 修改临时开锁的时间段
	 * </p>
	 * 
	 * @param uuid
	 * @param subDeviceMac
	 * @param keyId
	 * @param beginTime
	 * @param endTime
	 * @param requestCallBack
	 */
	public static void requestModifyTempLockUserTime(String uuid, String subDeviceMac, int keyId, String beginTime,
			String endTime, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.device.set.status";
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Same shape as requestAddTempPassword, but Key is fixed to "0" and CmdSDS is "20", so
		// only the time window is sent as new data.
		params.put("setParams", "{\"SubDeviceMac\":{\"value\": \"" + subDeviceMac + "\"},\"OpParams\":{\"value\":{\"KeyId\": \""
				+ keyId + "\",\"BeginTime\": \"" + beginTime + "\",\"EndTime\": \"" + endTime
				+ "\",\"Key\": \"0\"}},\"CmdSDS\": {\"value\": \"" + CMDSDS_MODIFY_TEMP_LOCK_USER_TIME + "\"}}");
		params.put("uuid", uuid);
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 获取设备二维码
	 * </p>
	 * 
	 * @param uuid
	 * @param requestCallBack
	 */
	public static void requestUserSaveQR(String uuid, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.user.saveqr";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", uuid);
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 扫描设备二维码
	 * </p>
	 * 
	 * @param qrKey
	 * @param requestCallBack
	 */
	public static void requestUserScanQR(String qrKey, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.user.scanqr";
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Sends only the qrKey; unlike most requests here, no uuid is included.
		params.put("qrKey", qrKey);
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 绑定设备
	 * </p>
	 * 
	 * @param uuid
	 * @param requestCallBack
	 */
	public static void requestBindDevice(String uuid, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.user.binddevice";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", uuid);
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 解绑设备
	 * </p>
	 * 
	 * @param uuid
	 * @param requestCallBack
	 */
	public static void requestUnBindDevice(String uuid, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.user.unbinddevice";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", uuid);
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 获取设备详情
	 * </p>
	 * 
	 * @param uuid
	 * @param requestCallBack
	 */
	public static void requestGetDetail(String uuid, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.device.getdetail";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", uuid);
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 注册设备
	 * </p>
	 * 
	 * @param model
	 * @param mac
	 * @param requestCallBack
	 */
	public static void requestRegisterDevice(String model, String mac, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.device.register.byuser";
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Identifies the device by model and mac; no uuid is sent.
		params.put("model", model);
		params.put("mac", mac);
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});

	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 保存蓝牙配置信息到云端
	 * </p>
	 * 
	 * @param uuid
	 * @param deviceSerialNumber
	 * @param pairingKey
	 * @param pairingKey1
	 * @param requestCallBack
	 */
	public static void requestSaveBluetoothDeviceConfig(String uuid, String deviceSerialNumber, String pairingKey,
			String pairingKey1, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.device.set.status";
		HashMap<String, Object> params = new HashMap<String, Object>();
		// This set.status request carries no CmdSDS field, only the serial number and the two
		// pairing values.
		params.put("setParams", "{\"DeviceSerialNumber\":{\"value\": \"" + deviceSerialNumber
				+ "\"},\"PairingKey\":{\"value\": \"" + pairingKey + "\"},\"PairingKey1\":{\"value\": \"" + pairingKey1 + "\"}}");
		params.put("uuid", uuid);
		request(method, params, new RequestCallBack() {
			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 获取已经绑定的设备列表
	 * </p>
	 * 
	 * @param requestCallBack
	 */
	public static void requestBondedDevice(final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.core.devices.getbyuser";
		// An empty map rather than null, so the request still goes out with an (empty) params map
		// set.
		HashMap<String, Object> params = new HashMap<String, Object>();
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});

	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 发送数据
	 * </p>
	 * 
	 * @param uuid
	 * @param deviceData
	 * @param requestCallBack
	 */
	public static void requestPostData(String uuid, String deviceData, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.device.data.post";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", uuid);
		params.put("deviceData", deviceData);
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 清理设备数据
	 * </p>
	 * 
	 * @param uuid
	 * @param model
	 * @param mac
	 * @param sn
	 * @param requestCallBack
	 */
	public static void requestClearData(String uuid, String model, String mac, String sn, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.app.device.data.clear";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", uuid);
		params.put("model", model);
		// mac and sn are left out of the map when null, while uuid and model are always put, even
		// when they are null.
		if (mac != null) {
			params.put("mac", mac);
		}
		if (sn != null) {
			params.put("sn", sn);
		}
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 请求密钥数据
	 * </p>
	 * 
	 * @param uuid
	 * @param startTime
	 * @param endTime
	 * @param begin
	 * @param end
	 * @param requestCallBack
	 */
	public static void requestOpKeys(String uuid, String startTime, String endTime, int begin, int end,
			final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.dc.dynamicdata.get";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("bizType", "SECURITY_SMARTDOOR");
		params.put("scene", "QUERY_LOCKCHANGE_DESC");
		// Same query as requestOperationLog except that param is "Keys".
		params.put("queryMap", "{\"uuid\":\"" + uuid + "\",\"param\":\"Keys\",\"startTime\":\"" + startTime + "\",\"endTime\":\""
				+ endTime + "\",\"begin\":" + begin + ",\"end\":" + end + "}");

		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 管理员移除用户
	 * </p>
	 * 
	 * @param uuid
	 * @param destAuid
	 * @param requestCallBack
	 */
	public static void requestUnbindByManager(String uuid, String destAuid, final RequestCallBack requestCallBack) {
		String method = "mtop.openalink.uc.unbind.by.manager";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", uuid);
		// destAuid names the account to remove; uuid names the device it is removed from.
		params.put("destAuid", destAuid);
		request(method, params, new RequestCallBack() {

			@Override
			public void onSuccess(Object result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailed(TransitoryRequest request, AError error) {
				requestCallBack.onFailed(request, error);
			}
		});
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 将蓝牙开锁的钥匙信息放到云端
	 * </p>
	 * 
	 * @param bluetoothDeviceKeys
	 * @param uuid
	 * @param putKeysToCloudCallback
	 */
	public static void putBluetoothDeviceKeysToCloud(List<BluetoothDeviceKey> bluetoothDeviceKeys, String uuid,
			final PutBluetoothDeviceKeysToCloudCallback putKeysToCloudCallback) {
		int bluetoothDeviceKeysSize;
		// A null list is handled like an empty one and leads to the zero-group path below.
		if (bluetoothDeviceKeys == null) {
			bluetoothDeviceKeysSize = 0;
		} else {
			bluetoothDeviceKeysSize = bluetoothDeviceKeys.size();
		}
		// 每100个钥匙一组, 分别存到 Keys1..KeysN, KeysInfo 记录组数
		int wareHouseCount = bluetoothDeviceKeysSize / 100;
		// Rounds the group count up. 250 keys give 250 / 100 = 2 with a remainder of 50, so 3
		// groups; 200 keys give exactly 2; 0 keys give 0.
		if (bluetoothDeviceKeysSize % 100 != 0) {
			wareHouseCount = wareHouseCount + 1;
		}
		final int finalWareHouseCount = wareHouseCount;
		if (finalWareHouseCount == 0) {

			// With no keys, only KeysInfo "0" is written; no Keys group is written or cleared in
			// this path.
			ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "KeysInfo", "0", new RequestCallBack() {
				@Override
				public void onSuccess(Object result) {
					putKeysToCloudCallback.onSuccess();
				}

				@Override
				public void onFailed(TransitoryRequest request, AError error) {
					putKeysToCloudCallback.onFail();
				}
			});
		} else {

			// All group uploads start at once, without waiting for each other. Every group's reply
			// goes to the last group's callback (set in the loop's last round, before any reply
			// comes), which writes KeysInfo and reports onSuccess once all groups are stored, or
			// reports the first failure only. left counts the groups not yet stored; it is 0 once
			// a failure has been reported.
			final int[] left = {finalWareHouseCount};
			// A one-element array, so that the anonymous callbacks can read the last group's
			// callback once the loop has stored it there.
			final RequestCallBack[] last = new RequestCallBack[1];
			for (int i = 0; i < finalWareHouseCount; i++) {
				if ((i + 1) == finalWareHouseCount) {
					// The last group runs to the list's end and may hold fewer than 100 keys: with
					// 250 keys, i is 2 and this group covers indexes 200 up to 250, i.e. 50 keys.
					List<BluetoothDeviceKey> deviceKeyList = bluetoothDeviceKeys.subList(i * 100, bluetoothDeviceKeys.size());
					ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "Keys" + (i + 1),
							ModelFactory.parseBluetoothDeviceKeysToJSONString(deviceKeyList), last[0] = new RequestCallBack() {
								@Override
								public void onSuccess(Object result) {
									// KeysInfo is written only after every group succeeds. This
									// keeps a reader from seeing a count before the groups exist.
									if (--left[0] != 0) {
										return;
									}
									// If this final KeysInfo write fails, the caller gets onFail
									// even though every Keys group was stored.
									ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "KeysInfo", String.valueOf(finalWareHouseCount), new RequestCallBack() {
										@Override
										public void onSuccess(Object result) {
											putKeysToCloudCallback.onSuccess();
										}

										@Override
										public void onFailed(TransitoryRequest request, AError error) {
											putKeysToCloudCallback.onFail();
										}
									});
								}

								@Override
								public void onFailed(TransitoryRequest request, AError error) {
									// After the first failure left is 0, so later successes push
									// it to -1, -2 and so on; it never reaches 0 again, so
									// KeysInfo is never written, and later failures skip this
									// branch.
									if (left[0] > 0) {
										left[0] = 0;
										putKeysToCloudCallback.onFail();
									}
								}
							});
				} else {
					// A non-final group always holds exactly 100 keys: for i = 1 it covers indexes
					// 100 up to 200.
					List<BluetoothDeviceKey> deviceKeyList = bluetoothDeviceKeys.subList(i * 100, (i + 1) * 100);
					ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "Keys" + (i + 1),
							ModelFactory.parseBluetoothDeviceKeysToJSONString(deviceKeyList),
							new RequestCallBack() {
								// A non-final group's reply is handled by the last group's
								// callback.
								@Override
								public void onSuccess(Object result) {
									last[0].onSuccess(result);
								}

								@Override
								public void onFailed(TransitoryRequest request, AError error) {
									last[0].onFailed(request, error);
								}
							});
				}
			}
		}
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 将钥匙信息放到云端
	 * </p>
	 * 
	 * @param qualariaKeys
	 * @param uuid
	 * @param putQualariaKeysToCloudCallback
	 */
	public static void putQualariaKeysToCloud(List<QualariaKey> qualariaKeys, String uuid,
										   final PutQualariaKeysToCloudCallback putQualariaKeysToCloudCallback) {
		int qualariaKeysSize;
		// A null list is handled like an empty one.
		if (qualariaKeys == null) {
			qualariaKeysSize = 0;
		} else {
			qualariaKeysSize = qualariaKeys.size();
		}
		// 每100个钥匙一组, 分别存到 Keys1..KeysN, KeysInfo 记录组数
		int wareHouseCount = qualariaKeysSize / 100;
		if (qualariaKeysSize % 100 != 0) {
			wareHouseCount = wareHouseCount + 1;
		}
		final int finalWareHouseCount = wareHouseCount;
		if (finalWareHouseCount == 0) {
			// With no keys, only KeysInfo "0" is written; no Keys group is written or cleared
			// here.
			ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "KeysInfo", "0", new RequestCallBack() {
				@Override
				public void onSuccess(Object result) {
					putQualariaKeysToCloudCallback.onSuccess();
				}

				@Override
				public void onFailed(TransitoryRequest request, AError error) {
					putQualariaKeysToCloudCallback.onFail();
				}
			});
		} else {
			// Groups upload concurrently. As in putBluetoothDeviceKeysToCloud, every group's reply
			// goes to the last group's callback, which writes KeysInfo and reports success once all
			// groups are stored, or reports the first failure only.
			final int[] left = {finalWareHouseCount};
			final RequestCallBack[] last = new RequestCallBack[1];
			for (int i = 0; i < finalWareHouseCount; i++) {
				if ((i + 1) == finalWareHouseCount) {
					// The last group runs to the end of the list, so it holds between 1 and 100
					// keys.
					List<QualariaKey> qualariaKeyList = qualariaKeys.subList(i * 100, qualariaKeys.size());
					ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "Keys" + (i + 1),
							ModelFactory.parseQualariaKeysToJSONString(qualariaKeyList), last[0] = new RequestCallBack() {
								@Override
								public void onSuccess(Object result) {
									// The count is written last, so readers never see a count
									// ahead of the groups.
									if (--left[0] != 0) {
										return;
									}
									// KeysInfo receives the group count as text, for example "2"
									// for 101 keys; readers parse it back with Integer.parseInt.
									ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "KeysInfo", String.valueOf(finalWareHouseCount), new RequestCallBack() {
										@Override
										public void onSuccess(Object result) {
											putQualariaKeysToCloudCallback.onSuccess();
										}

										@Override
										public void onFailed(TransitoryRequest request, AError error) {
											putQualariaKeysToCloudCallback.onFail();
										}
									});
								}

								@Override
								public void onFailed(TransitoryRequest request, AError error) {
									// The guard lets only the first failure reach the caller;
									// after it, left stays at or below 0, so KeysInfo is never
									// written.
									if (left[0] > 0) {
										left[0] = 0;
										putQualariaKeysToCloudCallback.onFail();
									}
								}
							});
				} else {
					// Groups before the last one always hold exactly 100 keys, taken from indexes
					// i * 100 up to (i + 1) * 100.
					List<QualariaKey> qualariaKeyList = qualariaKeys.subList(i * 100, (i + 1) * 100);
					ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "Keys" + (i + 1),
							ModelFactory.parseQualariaKeysToJSONString(qualariaKeyList),
							new RequestCallBack() {
								// A non-final group's reply is handled by the last group's
								// callback.
								@Override
								public void onSuccess(Object result) {
									last[0].onSuccess(result);
								}

								@Override
								public void onFailed(TransitoryRequest request, AError error) {
									last[0].onFailed(request, error);
								}
							});
				}
			}
		}
	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 从云端获取钥匙信息
	 * </p>
	 * 
	 * @param uuid
	 * @param getKeysFromCloudCallback
	 */
	public static void getBluetoothDeviceKeysFromCloud(final String uuid,
			final GetBluetoothDeviceKeysFromCloudCallback getKeysFromCloudCallback) {
		final List<BluetoothDeviceKey> mBluetoothDeviceKeys = new ArrayList<BluetoothDeviceKey>();
		ALinkRequestManager.requestRetrieveDevicePrivateData(uuid, "KeysInfo", new ALinkRequestManager.RequestCallBack() {
			@Override
			public void onSuccess(Object result) {
				// If dataString is missing, keysInfo is null and the next line throws; a value
				// that is not an integer makes parseInt throw. Either exception is caught in
				// request, so the caller gets neither onSuccess nor onFail.
				String keysInfo = ((JSONObject) result).getString("dataString");
				// An empty or "0" KeysInfo reports the still-empty list at once, without fetching
				// any group.
				if (keysInfo.equalsIgnoreCase("") || Integer.parseInt(keysInfo) == 0) {
					getKeysFromCloudCallback.onSuccess(mBluetoothDeviceKeys);
				} else {
					int wareHouseCount = Integer.parseInt(keysInfo);
					// left counts the groups not yet answered; it is 0 once a failure has been
					// reported.
					final int[] left = {wareHouseCount};
					final RequestCallBack[] last = new RequestCallBack[1];
					// All group fetches are sent in this loop without waiting for each other. A
					// negative count runs the loop zero times, so no callback is reported.
					for (int i = 0; i < wareHouseCount; i++) {
						// A non-final group hands its reply to the last group's callback (set in
						// the loop's last round, before any reply comes), which adds the keys and
						// reports back to the caller.
						if (wareHouseCount != (i + 1)) {
							ALinkRequestManager.requestRetrieveDevicePrivateData(uuid, "Keys" + (i + 1), new RequestCallBack() {
								@Override
								public void onSuccess(Object result) {
									last[0].onSuccess(result);
								}

								@Override
								public void onFailed(TransitoryRequest request, AError error) {
									last[0].onFailed(request, error);
								}
							});
						} else {
							// The shared list is reported once every group has answered, and not
							// at all after a failure (onFail, reported once).
							ALinkRequestManager.requestRetrieveDevicePrivateData(uuid, "Keys" + (i + 1),
									last[0] = new RequestCallBack() {
										@Override
										public void onSuccess(Object result) {
											JSONObject jsonObject = (JSONObject) result;
											// A parse failure fails the read.
											try {
												// Keys are appended in the order the replies arrive,
												// which need not be the order Keys1..KeysN.
												mBluetoothDeviceKeys.addAll(ModelFactory.parseJSONObjectToBluetoothDeviceKeys(jsonObject));
											} catch (Exception e) {
												// Calling onFailed here sets left to 0 and reports
												// onFail; the decrement below then makes it -1, so
												// onSuccess is skipped. With 3 groups and a parse
												// failure in the second reply, left goes 3, 2, then
												// 0 and -1, and the third reply brings it to -2.
												onFailed(null, null);
												e.printStackTrace();
											}
											// With 3 groups, the third successful reply brings
											// left from 1 to 0 and the merged list is reported.
											if (--left[0] == 0) {
												getKeysFromCloudCallback.onSuccess(mBluetoothDeviceKeys);
											}

										}

										@Override
										public void onFailed(TransitoryRequest request, AError error) {
											// Only the first failure reaches the caller; a failure
											// after left has reached 0 through successes is
											// ignored as well.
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
			public void onFailed(TransitoryRequest request, AError error) {
				// If KeysInfo cannot be read, onFail is reported and no group is fetched.
				getKeysFromCloudCallback.onFail();
			}
		});

	}

	/**
	 * <p>
	 * <b>Description:</b><br />
	 * 从云端获取钥匙信息
	 * </p>
	 * 
	 * @param uuid
	 * @param getQualariaKeysFromCloudCallback
	 */
	public static void getQualariaKeysFromCloud(final String uuid,
										   final GetQualariaKeysFromCloudCallback getQualariaKeysFromCloudCallback) {
		final List<QualariaKey> qualariaKeys = new ArrayList<QualariaKey>();
		ALinkRequestManager.requestRetrieveDevicePrivateData(uuid, "KeysInfo", new ALinkRequestManager.RequestCallBack() {
			@Override
			public void onSuccess(Object result) {
				// The same exceptions as in the Bluetooth reader apply: a missing or non-integer
				// dataString throws inside this callback, and request's catch leaves the caller
				// with no outcome.
				String keysInfo = ((JSONObject) result).getString("dataString");
				// An empty or "0" count reports the empty list immediately.
				if (keysInfo.equalsIgnoreCase("") || Integer.parseInt(keysInfo) == 0) {
					getQualariaKeysFromCloudCallback.onSuccess(qualariaKeys);
				} else {
					int wareHouseCount = Integer.parseInt(keysInfo);
					// Group fetches run concurrently and append to one shared list in arrival
					// order. As in getBluetoothDeviceKeysFromCloud, every group's reply goes to the
					// last group's callback, which reports once.
					final int[] left = {wareHouseCount};
					final RequestCallBack[] last = new RequestCallBack[1];
					for (int i = 0; i < wareHouseCount; i++) {
						if (wareHouseCount != (i + 1)) {
							ALinkRequestManager.requestRetrieveDevicePrivateData(uuid, "Keys" + (i + 1), new RequestCallBack() {
								@Override
								public void onSuccess(Object result) {
									last[0].onSuccess(result);
								}

								@Override
								public void onFailed(TransitoryRequest request, AError error) {
									last[0].onFailed(request, error);
								}
							});
						} else {
							// The list is reported once every group has arrived, and not at all
							// after a failure.
							ALinkRequestManager.requestRetrieveDevicePrivateData(uuid, "Keys" + (i + 1),
									last[0] = new RequestCallBack() {
										@Override
										public void onSuccess(Object result) {
											JSONObject jsonObject = (JSONObject) result;
											// A parse failure fails the read.
											try {
												// Each reply's keys are appended to the shared list,
												// whichever group they came from.
												qualariaKeys.addAll(ModelFactory.parseJSONObjectToQualariaKeys(jsonObject));
											} catch (Exception e) {
												// Reports onFail through the guard below and sets
												// left to 0, so the decrement that follows goes
												// negative and success is never reported.
												onFailed(null, null);
												e.printStackTrace();
											}
											// The list is reported only when the last outstanding
											// group, counted down from wareHouseCount, has been
											// added.
											if (--left[0] == 0) {
												getQualariaKeysFromCloudCallback.onSuccess(qualariaKeys);
											}
										}

										@Override
										public void onFailed(TransitoryRequest request, AError error) {
											// Setting left to 0 here blocks both a second onFail
											// and any later onSuccess.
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
			public void onFailed(TransitoryRequest request, AError error) {
				// A failed KeysInfo read reports onFail and stops; no group is requested.
				getQualariaKeysFromCloudCallback.onFail();
			}
		});
	}

	/**
	 * Reports the outcome of putBluetoothDeviceKeysToCloud: onSuccess or onFail, once.
	 */
	public interface PutBluetoothDeviceKeysToCloudCallback {
		void onSuccess();

		void onFail();
	}

	/**
	 * Reports the outcome of putQualariaKeysToCloud: onSuccess once KeysInfo has been written
	 * after all groups, or onFail once.
	 */
	public interface PutQualariaKeysToCloudCallback {
		void onSuccess();

		void onFail();
	}

	/**
	 * onSuccess receives the list filled by getBluetoothDeviceKeysFromCloud, which is empty when
	 * KeysInfo is empty or "0"; onFail is called at most once.
	 */
	public interface GetBluetoothDeviceKeysFromCloudCallback {
		void onSuccess(List<BluetoothDeviceKey> bluetoothDeviceKeys);

		void onFail();
	}

	/**
	 * onSuccess receives the merged list from getQualariaKeysFromCloud, in the order the replies
	 * arrived; onFail is called at most once.
	 */
	public interface GetQualariaKeysFromCloudCallback {
		void onSuccess(List<QualariaKey> qualariaKeys);

		void onFail();
	}
}
