/*
 * Shows a pairing-tips screen for a Bluetooth device and passes the device details on to the
 * scanning screen. It reads deviceName and deviceModel from the launching intent. Next step
 * forwards both unchanged to ScanAndConnectBluetoothDeviceActivity and closes this screen, and
 * cancel only closes it.
 */
package com.dalviza.smartcloudlock.Activity.BluetoothDevice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalviza.smartcloudlock.R;

public class BluetoothDeviceConnectTipsActivity extends Activity implements View.OnClickListener {
    private String deviceName;
    private String deviceModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetoothdevice_pairing_tips);

        // The extras are read before the listeners are attached, so both fields are set before any
        // click can forward them.
        getDataFromLastActivity();
        initComponent();
    }

    private void getDataFromLastActivity() {
        // getStringExtra returns null when the caller left the extra out, and that null is
        // forwarded as it is on next step.
        deviceName = getIntent().getStringExtra("deviceName");
        deviceModel = getIntent().getStringExtra("deviceModel");
    }

    private void initComponent() {
        LinearLayout cancelLayout = findViewById(R.id.bluetoothDevicePairingTipsActivity_cancelLayout);
        Button nextStep = findViewById(R.id.bluetoothDevicePairingTipsActivity_nextStep);
        cancelLayout.setOnClickListener(this);
        nextStep.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bluetoothDevicePairingTipsActivity_cancelLayout:
                finish();
                break;
            case R.id.bluetoothDevicePairingTipsActivity_nextStep:
                Intent intent = new Intent(this, ScanAndConnectBluetoothDeviceActivity.class);
                intent.putExtra("deviceName", deviceName);
                intent.putExtra("deviceModel", deviceModel);
                startActivity(intent);
                // Finishing right after starting the scan screen takes the tips off the back
                // stack, so pressing back there does not come back here.
                finish();
                break;
            default:
                break;
        }
    }
}
