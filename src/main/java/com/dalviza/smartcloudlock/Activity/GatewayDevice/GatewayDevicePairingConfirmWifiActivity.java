/*
 * Collects the Wi-Fi password and tracks the phone's current Wi-Fi connection. It then forwards
 * its own incoming extras, plus wifiSsid and wifiPassword, to either the pairing screen or the
 * hotspot discovery screen. The password field is prefilled from the DefaultWifiInfo preferences
 * that the pairing screen writes on success. One receiver, registered in onStart, updates
 * isConnectWifi, wifiSSID and the SSID label from network-state broadcasts, and finishes this
 * screen on JoinSuccess. Both forward buttons stay blocked until a broadcast has reported a
 * connection, because isConnectWifi starts false.
 */
package com.dalviza.smartcloudlock.Activity.GatewayDevice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalviza.smartcloudlock.Activity.HotPointDiscoveryDeviceActivity;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

public class GatewayDevicePairingConfirmWifiActivity extends Activity implements View.OnClickListener {
    private TextView tv_wifiSsid;
    private EditText et_wifiPassword;
    /**
     * Holds the quote-stripped SSID while connected and an empty string after a disconnect; it is
     * forwarded as wifiSsid.
     */
    private String wifiSSID;
    /**
     * Set only by the receiver; it is the sole connection check onClick makes before forwarding.
     */
    private boolean isConnectWifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gatewaydevice_pairing_confirmwifi);

        initComponent();
    }

    private void initComponent() {
        LinearLayout returnLayout = findViewById(R.id.gatewayDevicePairingConfirmWifiActivity_returnLayout);
        Button btn_nextStep = findViewById(R.id.gatewayDevicePairingConfirmWifiActivity_nextStep);

        returnLayout.setOnClickListener(this);
        btn_nextStep.setOnClickListener(this);
        findViewById(R.id.gatewayDevicePairingConfirmWifiActivity_hotPoint).setOnClickListener(this);

        tv_wifiSsid = findViewById(R.id.gatewayDevicePairingConfirmWifiActivity_wifiSsid);

        et_wifiPassword = findViewById(R.id.gatewayDevicePairingConfirmWifiActivity_wifiPassword);
        et_wifiPassword.setText(getDefaultWifiPassword());
        // Puts the cursor after the prefilled text; an empty preference gives position 0.
        et_wifiPassword.setSelection(getDefaultWifiPassword().length());
        CheckBox cb_wifiPasswordVisible = findViewById(R.id.gatewayDevicePairingConfirmWifiActivity_passwordVisible);
        cb_wifiPasswordVisible.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Both branches keep TYPE_CLASS_TEXT and change only the password variation,
                    // then put the cursor back at the end of the current text.
                    et_wifiPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    et_wifiPassword.setSelection(et_wifiPassword.getText().length());
                } else {
                    et_wifiPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    et_wifiPassword.setSelection(et_wifiPassword.getText().length());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both buttons share the same checks, a known connection and a non-empty password, and
            // differ only in the target activity chosen below.
            case R.id.gatewayDevicePairingConfirmWifiActivity_hotPoint:
            case R.id.gatewayDevicePairingConfirmWifiActivity_nextStep:
                if (isConnectWifi) {
                    if (et_wifiPassword.getText().length() > 0) {
                        Intent intent = new Intent(this, GatewayDevicePairingActivity.class);
                        if (v.getId() == R.id.gatewayDevicePairingConfirmWifiActivity_hotPoint) intent.setClass(this, HotPointDiscoveryDeviceActivity.class);
                        // The bundle this screen was started with is reused, so keys the next
                        // screen reads, such as deviceModel, must already be in it; if this screen
                        // had no extras, putString throws.
                        Bundle bundle = getIntent().getExtras();
                        bundle.putString("wifiSsid", wifiSSID);
                        bundle.putString("wifiPassword", et_wifiPassword.getText().toString());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "请输入Wi-Fi密码", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "请先连接Wi-Fi", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.gatewayDevicePairingConfirmWifiActivity_returnLayout:
                finish();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        //监听Wi-Fi状态和配网成功广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("JoinSuccess");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The registration covers both the connection tracking and the close-on-success signal
        // from the pairing screen.
        QualariaUtils.registerReceiver(this, broadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    private String getDefaultWifiPassword() {
        SharedPreferences sp = getSharedPreferences("DefaultWifiInfo", MODE_PRIVATE);
        return sp.getString("DefaultWifiPassword", "");
    }

    private String getConnectWifiSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // getSSID returns a UTF-8 name wrapped in double quotes, so every quote is removed; for
        // example "HomeNet" becomes HomeNet.
        return wifiInfo.getSSID().replace("\"", "");
    }

    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 监听网络连接，总网络连接状态的改变，在有网络到无网络的切换，或者有网络到有网络的切换
            switch (intent.getAction()) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // A broadcast without network info leaves the flag, SSID and label unchanged.
                    if (null != parcelableExtra) {
                        // 获取联网状态的NetworkInfo对象
                        NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                        // 获取的State对象则代表着连接成功与否等状态
                        NetworkInfo.State state = networkInfo.getState();
                        // 判断网络是否已经连接
                        boolean isConnected = state == NetworkInfo.State.CONNECTED;
                        if (isConnected) {
                            // Any CONNECTED state sets the flag and reads the SSID from
                            // WifiManager rather than from the intent.
                            isConnectWifi = true;
                            wifiSSID = getConnectWifiSsid();
                            tv_wifiSsid.setText(wifiSSID);
                        } else {
                            isConnectWifi = false;
                            wifiSSID = "";
                            tv_wifiSsid.setText("当前未连接Wi-Fi");
                        }
                    }
                    break;
                case "JoinSuccess":
                    // The pairing screen sends this after a successful join, so going back later
                    // does not land on this screen.
                    finish();
                    break;
            }
        }
    };
}
