/*
 * Lists devices found by HotspotHelper discovery and starts pairing the one the user taps.
 * Discovery runs from onCreate until onDestroy and feeds found devices into a list shared with the
 * adapter. A tap asks HotspotHelper to pass the Wi-Fi name and password from this screen's launch
 * extras to that device. On success it opens the pairing screen with those extras plus the
 * device's model. A JoinSuccess broadcast closes the screen.
 */
package com.sellerix.digitallock.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.aliyun.alink.business.devicecenter.api.add.AddDeviceBiz;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.api.hotspot.HotspotHelper;
import com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap.AlinkPhoneAPProvision;
import com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap.PhoneAPDeviceModel;
import com.dalviza.smartcloudlock.Activity.BaseActivity.ActionBarActivity;
import com.sellerix.digitallock.Activity.GatewayDevice.GatewayDevicePairingActivity;
import com.sellerix.digitallock.Adapter.ConnectedHotPointDeviceAdapter;
import com.sellerix.digitallock.R;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

import java.util.ArrayList;
import java.util.List;

public class HotPointDiscoveryDeviceActivity extends ActionBarActivity {
    private ListView listView;
    /**
     * The adapter holds this same list, so adding to it and calling notifyDataSetChanged is enough
     * to show a new device.
     */
    private List<PhoneAPDeviceModel> phoneAPDeviceModels;
    private ConnectedHotPointDeviceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_hot_point_discovery_device);
        super.onCreate(savedInstanceState);

        listView = findViewById(R.id.hot_point_discovery_device_activity_listView);
        phoneAPDeviceModels = new ArrayList<PhoneAPDeviceModel>();

        adapter = new ConnectedHotPointDeviceAdapter(this,phoneAPDeviceModels);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                final PhoneAPDeviceModel phoneAPDeviceModel = (PhoneAPDeviceModel) parent.getItemAtPosition(position);
                // The launching intent must carry wifiSsid and wifiPassword extras; they are read
                // again on every tap.
                final Bundle bundle = HotPointDiscoveryDeviceActivity.this.getIntent().getExtras();
                HotspotHelper.getInstance().switchAP(phoneAPDeviceModel, bundle.getString("wifiSsid"), bundle.getString("wifiPassword"), new HotspotHelper.ISwitchApResultListenr() {
                    @Override
                    public void onSucc(DeviceInfo deviceInfo) {
                        // Stored in the AddDeviceBiz singleton before the pairing screen starts;
                        // only the model travels in the extras.
                        AddDeviceBiz.getInstance().setDevice(deviceInfo);
                        bundle.putString("deviceModel",phoneAPDeviceModel.model);
                        startActivity(new Intent(HotPointDiscoveryDeviceActivity.this, GatewayDevicePairingActivity.class).putExtras(bundle));
                    }

                    // A failed switch is ignored, leaving the list as it is so the row can be
                    // tapped again.
                    @Override
                    public void onFail(String exception) {
                    }
                });
            }
        });


        HotspotHelper.getInstance().discoveryDevices(new AlinkPhoneAPProvision.IDiscoveryListener() {
            @Override
            public void onFound(PhoneAPDeviceModel phoneAPDeviceModel) {
                Log.e("!!!", phoneAPDeviceModel.model + "");
                // contains relies on PhoneAPDeviceModel's equals, so a device reported more than
                // once is listed once only if that type treats the reports as equal.
                if (!phoneAPDeviceModels.contains(phoneAPDeviceModel)){
                    phoneAPDeviceModels.add(phoneAPDeviceModel);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction("JoinSuccess");
        QualariaUtils.registerReceiver(this, broadcastReceiver, filter);
    }

    @Override
    public void initData() {
        setActionBarTitle("连接热点的设备");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        // Discovery is stopped with the screen so the shared list stops growing after it is gone.
        HotspotHelper.getInstance().stopDiscovery();
    }

    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
}
