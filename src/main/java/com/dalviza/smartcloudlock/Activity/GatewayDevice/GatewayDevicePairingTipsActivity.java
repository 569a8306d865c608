package com.dalviza.smartcloudlock.Activity.GatewayDevice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

/**
 * First step of adding a gateway: shows the pairing tips, then opens the Wi-Fi confirmation with
 * the extras it was given ("deviceName", "deviceModel"). It stays in the back stack and closes
 * when the gateway has joined ("JoinSuccess"), like the later pairing screens.
 */
public class GatewayDevicePairingTipsActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gatewaydevice_pairing_tips);

        LinearLayout returnLayout = findViewById(R.id.gatewayDevicePairingTipsActivity_returnLayout);
        Button btn_nextStep = findViewById(R.id.gatewayDevicePairingTipsActivity_nextStep);
        returnLayout.setOnClickListener(this);
        btn_nextStep.setOnClickListener(this);

        // Registered for the whole life of the screen: the broadcast comes while the later
        // pairing screens are in front.
        IntentFilter filter = new IntentFilter();
        filter.addAction("JoinSuccess");
        QualariaUtils.registerReceiver(this, broadcastReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gatewayDevicePairingTipsActivity_nextStep:
                // Name and model are passed on unchanged. A missing extra goes on as null.
                Intent intent = new Intent(this, GatewayDevicePairingConfirmWifiActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("deviceName", getIntent().getStringExtra("deviceName"));
                bundle.putString("deviceModel", getIntent().getStringExtra("deviceModel"));
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.gatewayDevicePairingTipsActivity_returnLayout:
                // The back arrow leaves without opening any of the later pairing screens.
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate, so the receiver goes away with the screen.
        unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds only "JoinSuccess", so any delivery means the gateway joined and
            // this step is over.
            finish();
        }
    };
}
