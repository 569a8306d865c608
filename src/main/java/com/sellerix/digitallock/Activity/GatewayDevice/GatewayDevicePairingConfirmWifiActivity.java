/*
 * Collects Wi-Fi credentials before pairing a gateway. The SSID is not typed in: the receiver
 * registered in onStart updates isConnectWifi, wifiSSID and the label on every network state
 * change. The password field is prefilled from the preference that the pairing screen saves on
 * success. Next step needs a connection and a non-empty password. It then forwards the launching
 * extras plus SSID and password to GatewayDevicePairingActivity. A JoinSuccess broadcast from that
 * screen closes this one.
 */
package com.sellerix.digitallock.Activity.GatewayDevice;

import android.app.Activity;
import android.app.Service;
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

import com.sellerix.digitallock.R;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

public class GatewayDevicePairingConfirmWifiActivity extends Activity implements View.OnClickListener {

	private TextView tv_wifiSsid;
	private EditText et_wifiPassword;
	/**
	 * Stays false until a CONNECTED network state arrives, and until then next step only shows a
	 * toast.
	 */
	private boolean isConnectWifi;
	/**
	 * Set to "" on disconnect, but it is read only while isConnectWifi is true.
	 */
	private String wifiSSID;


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

		tv_wifiSsid = findViewById(R.id.gatewayDevicePairingConfirmWifiActivity_wifiSsid);

		//wifi密码预填上次保存的密码
		et_wifiPassword = findViewById(R.id.gatewayDevicePairingConfirmWifiActivity_wifiPassword);
		String wifiPassword = getDefaultWifiPassword();
		et_wifiPassword.setText(wifiPassword);
		// The stored password is read a second time to put the cursor at its end. An empty default
		// gives position 0.
		et_wifiPassword.setSelection(getDefaultWifiPassword().length());

        //wifi密码可见
        CheckBox cb_wifiPasswordVisible = findViewById(R.id.gatewayDevicePairingConfirmWifiActivity_passwordVisible);
        cb_wifiPasswordVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // Changing the input type can move the cursor, so both branches put it back at
                    // the end of the text.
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
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.gatewayDevicePairingConfirmWifiActivity_nextStep:
				if(isConnectWifi) {
					if (et_wifiPassword.getText().length() > 0) {
						Intent intent = new Intent(this, GatewayDevicePairingActivity.class);
						// This reuses the launching extras, which are the only source of the
						// deviceModel that the pairing screen reads. With no extras this bundle is
						// null.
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
				} break;
			case R.id.gatewayDevicePairingConfirmWifiActivity_returnLayout:
				finish();
				break;
			default:
				break;
		}

	}

	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {

				case "JoinSuccess":
					finish();
					break;

				case WifiManager.NETWORK_STATE_CHANGED_ACTION:
					Parcelable parcelableExtra = intent
							.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (null != parcelableExtra) {
						NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
						NetworkInfo.State state = networkInfo.getState();//判断状态，会反复调用
						// Every state other than CONNECTED, such as CONNECTING or DISCONNECTED, is
						// treated as not connected.
						boolean isConnected = state == NetworkInfo.State.CONNECTED;
						if(isConnected) {
							isConnectWifi = true;
							wifiSSID = getConnectWifiSsid();
							tv_wifiSsid.setText(wifiSSID);
						} else  {
							isConnectWifi = false;
							wifiSSID = "";
							tv_wifiSsid.setText("当前未连接Wi-Fi");
						}
					} break;
				default:
					break;
			}
		}
	};

	@Override
	public void onStart() {
		// The receiver is registered in onStart and unregistered only in onDestroy.
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("JoinSuccess");
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Only this app's broadcasts; NETWORK_STATE_CHANGED_ACTION is a protected system
		// broadcast and still arrives.
		QualariaUtils.registerReceiver(this, broadcastReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}

	private String getDefaultWifiPassword() {
		SharedPreferences sp = getSharedPreferences("DefaultWifiInfo", Activity.MODE_PRIVATE);
		return sp.getString("DefaultWifiPassword", "");
	}

	private String getConnectWifiSsid() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Service.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// getSSID() wraps a UTF-8 SSID in double quotes, e.g. "\"Home\"", which becomes Home here.
		return wifiInfo.getSSID().replace("\"", "");
	}
}
