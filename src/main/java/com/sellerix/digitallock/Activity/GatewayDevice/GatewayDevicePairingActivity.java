/*
 * Pairs a gateway with the router through the AddDeviceBiz SDK and shows progress in a status
 * text. onCreate reads the SSID, password and device model from the launching extras and then
 * starts pairing. The SDK reports each stage to iAddDeviceListener, whose onProvisionPrepare hands
 * the stored credentials to the SDK. Success is decided by the broadcast receiver from
 * bind-relation and status-change pushes: it saves the password, broadcasts JoinSuccess, may open
 * the sub-device screen and finishes. The restart button runs startPairingDevice again with the
 * same fields.
 */
package com.sellerix.digitallock.Activity.GatewayDevice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.devicecenter.api.add.AddDeviceBiz;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.api.add.IAddDeviceListener;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.sellerix.digitallock.Model.Factory.ModelFactory;
import com.dalviza.smartcloudlock.Model.SubDevice;
import com.sellerix.digitallock.R;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

public class GatewayDevicePairingActivity extends Activity implements View.OnClickListener {

	//组件声明
	private TextView tv_status;
	private Button btn_restart;

	/**
	 * Filled by getConnectInfo and read later by startPairingDevice, onProvisionPrepare and
	 * saveDefaultWifiPassword.
	 */
	private String wifiSsid;
	private String wifiPassword;
	private String deviceModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gatewaydevice_pairing);
		initComponent();
		getConnectInfo();
		// getConnectInfo must run first, since deviceModel goes into the DeviceInfo handed to the
		// SDK.
		startPairingDevice();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("open.deviceBindRelChange");// 注册用户与设备绑定关系变更通知
		iFilter.addAction("open.callback.unify.deviceStatusChange");// 注册设备属性推送通知
		QualariaUtils.registerReceiver(this, receiver, iFilter);
	}

	private void initComponent() {
		LinearLayout returnLayout = findViewById(R.id.gatewayDevicePairingActivity_returnLayout);
		returnLayout.setOnClickListener(this);
		tv_status =findViewById(R.id.gatewayDevicePairingActivity_statusText);
		btn_restart =findViewById(R.id.gatewayDevicePairingActivity_restart);
		btn_restart.setOnClickListener(this);
	}

	private void getConnectInfo() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// getExtras() returns null when the intent has no extras, so the launching screen must
		// pass all three keys.
		wifiSsid = bundle.getString("wifiSsid");
		wifiPassword = bundle.getString("wifiPassword");
		deviceModel = bundle.getString("deviceModel");
	}

	private void startPairingDevice() {
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.model = deviceModel;
		// The device must be set on the shared AddDeviceBiz instance before startAddDevice, which
		// reports back through iAddDeviceListener.
		AddDeviceBiz.getInstance().setDevice(deviceInfo);
		AddDeviceBiz.getInstance().startAddDevice(GatewayDevicePairingActivity.this, iAddDeviceListener);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.gatewayDevicePairingActivity_restart:
				startPairingDevice();
				break;
			case R.id.gatewayDevicePairingActivity_returnLayout:
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * The receiver is registered once in onCreate, so pairing results still arrive while another
	 * screen is in front, and unregistered here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the add-device flow that startPairingDevice began.
		AddDeviceBiz.getInstance().stopAddDevice();
		unregisterReceiver(receiver);
	}

	/**
	 * SDK callbacks drive the status text; every failure path shows the restart button again,
	 * which a passed onPreCheck hides at the start of each pass.
	 */
	IAddDeviceListener iAddDeviceListener = new IAddDeviceListener() {
		@Override
		public void onPreCheck(boolean isOk, DCErrorCode dcErrorCode) {
			if (isOk) {
				tv_status.setTextColor(getResources().getColor(R.color.normal_text));
				tv_status.setText("正在配网,请耐心等待...");
				btn_restart.setVisibility(View.GONE);
			} else {
				tv_status.setTextColor(getResources().getColor(R.color.offline));
				tv_status.setText("设备入网失败");
				btn_restart.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onProvisionPrepare() {
			// ssid 是需要配网的路由器的SSID，60 意思是本次配网的超时时间为60s。
			AddDeviceBiz.getInstance().toggleProvision(wifiSsid, wifiPassword,60);
		}

		@Override
		public void onProvisioning() {
		}

		@Override
		public void onProvisionedResult(boolean isOk, DCErrorCode dcErrorCode) {
			if (isOk) {
				// Only the text changes here; the colour and the hidden restart button stay as
				// onPreCheck left them.
				tv_status.setText("设备开始入网...");
			} else {
				tv_status.setTextColor(getResources().getColor(R.color.offline));
				tv_status.setText("设备入网失败");
				btn_restart.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onJoining(DeviceInfo.JoinStep joinStep) {
			// While the join waits for the gateway, the text is shown in the offline colour.
			if(joinStep == DeviceInfo.JoinStep.EnrolleeProtocol_ACTVING) {
				tv_status.setText("等待网关确认");
				tv_status.setTextColor(getResources().getColor(R.color.offline));
			}
			if(joinStep == DeviceInfo.JoinStep.EnrolleeProtocol_ACTIVEFAILURE) {
				tv_status.setText("设备入网失败");
				tv_status.setTextColor(getResources().getColor(R.color.offline));
				btn_restart.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onJoinedResult(boolean isOnline, String uuid, DCErrorCode dcErrorCode) {
			// The result depends only on uuid being non-null, not on isOnline. Even on success
			// nothing is saved and the screen does not close; that happens in the receiver.
			if(null != uuid) {
				tv_status.setText("恭喜您,添加设备入网成功");
				tv_status.setTextColor(getResources().getColor(R.color.normal_text));
			} else {
				tv_status.setText("设备入网失败");
				tv_status.setTextColor(getResources().getColor(R.color.offline));
				btn_restart.setVisibility(View.VISIBLE);
			}
		}
	};


	private void saveDefaultWifiPassword() {
		// GatewayDevicePairingConfirmWifiActivity reads this same file and key to prefill its
		// password field next time. commit() writes synchronously.
		SharedPreferences sp = getSharedPreferences("DefaultWifiInfo",MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("DefaultWifiPassword", wifiPassword);
		editor.commit();
	}

	private void sendSuccessBroadcast() {
		Intent intent = new Intent();
		intent.setAction("JoinSuccess");
		// Setting the package keeps delivery within this app, where the Wi-Fi confirmation screen
		// closes on JoinSuccess.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void startAddSubDeviceActivity(String uuid) {
		Bundle bundle = new Bundle();
		bundle.putString("uuid", uuid);
		// The sub-device screen receives the device uuid under the key "uuid".
		Intent toSubDeviceListIntent = new Intent(GatewayDevicePairingActivity.this, GatewayDeviceAddSubDeviceActivity.class);
		toSubDeviceListIntent.putExtras(bundle);
		startActivity(toSubDeviceListIntent);
	}


	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each push must carry receiveMessage as JSON with params.data, or the chained lookups
			// throw. SubDevice is parsed for both actions but is used only on a status change.
			String receiveMessage = intent.getExtras().getString("receiveMessage");
			JSONObject JSONMessage = JSON.parseObject(receiveMessage);
			JSONObject params = JSONMessage.getJSONObject("params");
			JSONObject data = params.getJSONObject("data");
			SubDevice subDevice = ModelFactory.parseJSONObjectToSubDevice(data);

			String action = intent.getAction();
			switch (action) {
				case "open.callback.unify.deviceStatusChange":
					// The value is read from a nested object, e.g. {"CmdSDS":{"value":10}} gives
					// 10.
					int CmdSDS = data.containsKey("CmdSDS") ? data.getJSONObject("CmdSDS").getInteger("value") : 0;
					// Status 10 counts as joined: the password is saved, the other screen is
					// closed, and a sub-device list opens only when data did not parse as a
					// SubDevice. A push without CmdSDS is not one.
					if (CmdSDS == 10) {
						saveDefaultWifiPassword();
						sendSuccessBroadcast();
						if(subDevice == null) {
							String deviceUUID = params.getString("uuid");
							startAddSubDeviceActivity(deviceUUID);
						}
						finish();
					}
					break;

				case "open.deviceBindRelChange":
					String relation = params.getString("relation");
					// The comparison ignores case, so "bind" matches too. params must contain
					// relation. Unlike the status path, this path always opens the sub-device
					// screen.
					if (relation.equalsIgnoreCase("BIND")) {
						String uuid = params.getString("uuid");
						saveDefaultWifiPassword();
						sendSuccessBroadcast();
						startAddSubDeviceActivity(uuid);
						finish();
					}
					break;

				default:
					break;
			}
		}
	};
}
