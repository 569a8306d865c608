/*
 * Drives the provisioning SDK to put a device of the model given in the intent onto the supplied
 * Wi-Fi network, and mirrors each SDK stage in a status line. A failure at any stage shows the
 * restart button. onCreate reads the extras, starts pairing and then registers a receiver for bind
 * and status pushes. The SDK listener only updates the UI, while the receiver decides when pairing
 * is complete: it stores the password, broadcasts JoinSuccess, may open the sub-device screen, and
 * finishes. The listener, the receiver and onClick all share the status TextView and restart
 * Button that initComponent sets up.
 */
package com.dalviza.smartcloudlock.Activity.GatewayDevice;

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
import com.dalviza.smartcloudlock.Model.Factory.ModelFactory;
import com.dalviza.smartcloudlock.Model.SubDevice;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

public class GatewayDevicePairingActivity extends Activity implements View.OnClickListener {
    private TextView tv_status;
    private Button btn_restart;

    private String wifiSsid;
    private String wifiPassword;
    private String deviceModel;

    /**
     * SDK callbacks for one add-device session; every one that changes the UI writes tv_status or
     * btn_restart, so initComponent must have run first. A restart reuses this same listener
     * instance.
     */
    IAddDeviceListener iAddDeviceListener = new IAddDeviceListener() {
        @Override
        public void onPreCheck(boolean isSupportSoftAP, DCErrorCode errorCode) {
            // Resets the colour and hides the restart button, so a restarted attempt clears the
            // failure state left by the previous one; the isSupportSoftAP and errorCode arguments
            // are not inspected.
            tv_status.setTextColor(getResources().getColor(R.color.normal_text));
            tv_status.setText("正在配网,请耐心等待...");
            btn_restart.setVisibility(View.GONE);
        }

        @Override
        public void onProvisionPrepare() {
            // Hands the SSID and password read by getConnectInfo to the SDK; they are null if the
            // intent lacked those keys.
            AddDeviceBiz.getInstance().toggleProvision(wifiSsid, wifiPassword, 60);
        }

        @Override
        public void onProvisioning() {
        }

        @Override
        public void onProvisionedResult(boolean isSuccess, DCErrorCode error) {
            // Provisioning success only moves on to the joining stage; the final outcome comes
            // later from onJoinedResult or from the broadcast receiver.
            if (isSuccess) {
                tv_status.setText("设备开始入网...");
            } else {
                tv_status.setTextColor(getResources().getColor(R.color.offline));
                tv_status.setText("设备入网失败");
                btn_restart.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onJoining(DeviceInfo.JoinStep step) {
            // Only these two join steps change the UI and every other step is ignored; the
            // in-progress wait for gateway confirmation already uses the offline colour.
            if (step == DeviceInfo.JoinStep.EnrolleeProtocol_ACTVING) {
                tv_status.setText("等待网关确认");
                tv_status.setTextColor(getResources().getColor(R.color.offline));
            }
            if (step == DeviceInfo.JoinStep.EnrolleeProtocol_ACTIVEFAILURE) {
                tv_status.setText("设备入网失败");
                tv_status.setTextColor(getResources().getColor(R.color.offline));
                btn_restart.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onJoinedResult(boolean isSuccess, String iotId, DCErrorCode error) {
            // Success is judged by whether an iotId arrived, not by isSuccess, so a true flag with
            // a null iotId still shows the failure state and the restart button.
            if (iotId != null) {
                tv_status.setText("恭喜您,添加设备入网成功");
                tv_status.setTextColor(getResources().getColor(R.color.normal_text));
            } else {
                tv_status.setText("设备入网失败");
                tv_status.setTextColor(getResources().getColor(R.color.offline));
                btn_restart.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gatewaydevice_pairing);

        // Order matters: the views must exist before the listener writes to them, and the extras
        // must be read before startPairingDevice copies deviceModel into the DeviceInfo.
        initComponent();
        getConnectInfo();
        startPairingDevice();
        // 注册设备绑定状态和设备状态修改广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("open.deviceBindRelChange");
        intentFilter.addAction("open.callback.unify.deviceStatusChange");
        // Both actions go to the same receiver, which parses the payload identically before it
        // switches on the action.
        QualariaUtils.registerReceiver(this, receiver, intentFilter);
    }

    private void initComponent() {
        LinearLayout returnLayout = findViewById(R.id.gatewayDevicePairingActivity_returnLayout);
        returnLayout.setOnClickListener(this);

        tv_status = findViewById(R.id.gatewayDevicePairingActivity_statusText);

        btn_restart = findViewById(R.id.gatewayDevicePairingActivity_restart);
        btn_restart.setOnClickListener(this);
    }

    private void getConnectInfo() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The confirm-Wi-Fi screen adds wifiSsid and wifiPassword to the bundle it was itself
        // started with, so deviceModel must already be in that bundle; with no extras at all,
        // bundle is null and these lines throw.
        wifiSsid = bundle.getString("wifiSsid");
        wifiPassword = bundle.getString("wifiPassword");
        deviceModel = bundle.getString("deviceModel");
    }

    private void startPairingDevice() {
        // The DeviceInfo carries only the model, and setDevice is called before startAddDevice so
        // the session starts with it.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.model = deviceModel;
        AddDeviceBiz.getInstance().setDevice(deviceInfo);
        AddDeviceBiz.getInstance().startAddDevice(this, iAddDeviceListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gatewayDevicePairingActivity_restart:
                // Restart reruns the setDevice and startAddDevice sequence with the same extras;
                // onPreCheck then hides the button again.
                startPairingDevice();
                break;
            case R.id.gatewayDevicePairingActivity_returnLayout:
                finish();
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

        // 停止配网,释放资源
        AddDeviceBiz.getInstance().stopAddDevice();
        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
        // for example when onCreate fails before registering it.
        unregisterReceiver(receiver);
    }

    /**
     * Writes the same preferences file and key that the confirm-Wi-Fi screen reads to prefill its
     * password field; commit writes synchronously on the calling thread.
     */
    private void saveDefaultWifiPassword() {
        SharedPreferences sp = getSharedPreferences("DefaultWifiInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("DefaultWifiPassword", wifiPassword);
        editor.commit();
    }

    /**
     * JoinSuccess is the action the confirm-Wi-Fi screen listens for to finish itself, so after a
     * join the user does not return to it.
     */
    private void sendSuccessBroadcast() {
        Intent intent = new Intent();
        intent.setAction("JoinSuccess");
        this.sendBroadcast(intent);
    }

    /**
     * Passes the uuid from the push to the sub-device screen under the key uuid.
     */
    private void startAddSubDeviceActivity(String gatewayUuid) {
        Bundle bundle = new Bundle();
        bundle.putString("uuid", gatewayUuid);
        Intent intent = new Intent(GatewayDevicePairingActivity.this, GatewayDeviceAddSubDeviceActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extras bundle, receiveMessage or params object makes these lookups throw
            // before the switch is reached.
            String receiveMessage = intent.getExtras().getString("receiveMessage");
            JSONObject deviceStatusChange = JSON.parseObject(receiveMessage);
            JSONObject params = deviceStatusChange.getJSONObject("params");
            JSONObject data = params.getJSONObject("data");
            // subDevice is parsed for every push but is used only in the status-change branch,
            // where a null result decides whether the sub-device screen opens.
            SubDevice subDevice = ModelFactory.parseJSONObjectToSubDevice(data);

            switch (intent.getAction()) {
                case "open.deviceBindRelChange":
                    // Only a BIND relation completes pairing, and any other value leaves the
                    // screen open; a push without relation throws here.
                    if (params.getString("relation").equalsIgnoreCase("BIND")) {
                        String uuid = params.getString("uuid");
                        saveDefaultWifiPassword();
                        sendSuccessBroadcast();
                        startAddSubDeviceActivity(uuid);
                        finish();
                    }
                    break;
                case "open.callback.unify.deviceStatusChange":
                    // The CmdSDS value 10 is treated as the joined state. A push without CmdSDS
                    // (for example from another device) is not one.
                    int sdsVal = data.containsKey("CmdSDS") ? data.getJSONObject("CmdSDS").getInteger("value") : 0;
                    // Example: data {CmdSDS:{value:10}} completes pairing, while value 5 or a
                    // payload with no CmdSDS leaves the screen waiting.
                    if (sdsVal == 10) {
                        saveDefaultWifiPassword();
                        sendSuccessBroadcast();
                        // Only a push whose data does not parse into a SubDevice opens the
                        // add-sub-device screen; otherwise the screen just closes.
                        if (subDevice == null) {
                            String uuid = params.getString("uuid");
                            startAddSubDeviceActivity(uuid);
                        }
                        finish();
                    }
                    break;
            }
        }
    };
}
