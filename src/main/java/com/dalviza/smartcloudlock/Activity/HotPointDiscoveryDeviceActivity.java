/*
 * Finds devices that can be set up through a phone hotspot, lists them, and on a tap moves the
 * chosen device onto the user's Wi-Fi with HotspotHelper.switchAP. The Wi-Fi name and password
 * come from the "wifiSsid" and "wifiPassword" extras of the starting intent. On success the device
 * info goes to AddDeviceBiz, and GatewayDevicePairingActivity starts with those extras plus
 * "deviceModel". Discovery starts in onCreate and is stopped in onDestroy, and a "JoinSuccess"
 * broadcast closes the screen.
 */
package com.dalviza.smartcloudlock.Activity;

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
import com.dalviza.smartcloudlock.Activity.GatewayDevice.GatewayDevicePairingActivity;
import com.dalviza.smartcloudlock.Adapter.ConnectedHotPointDeviceAdapter;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

import java.util.ArrayList;
import java.util.List;

public class HotPointDiscoveryDeviceActivity extends ActionBarActivity {

    private ListView listView;
    /**
     * This list is shared with the adapter, so each add must be followed by notifyDataSetChanged
     * before the list view shows it.
     */
    private List<PhoneAPDeviceModel> phoneAPDeviceModels;
    private ConnectedHotPointDeviceAdapter adapter;

    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        setContentView(R.layout.activity_hot_point_discovery_device);
        super.onCreate(bundle);

        listView = findViewById(R.id.hot_point_discovery_device_activity_listView);
        phoneAPDeviceModels = new ArrayList<>();
        adapter = new ConnectedHotPointDeviceAdapter(this, phoneAPDeviceModels);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                final PhoneAPDeviceModel phoneAPDeviceModel = (PhoneAPDeviceModel) parent.getItemAtPosition(position);
                // The starting intent must carry extras with "wifiSsid" and "wifiPassword";
                // getExtras returns null when it has none.
                final Bundle bundle = getIntent().getExtras();
                HotspotHelper.getInstance().switchAP(phoneAPDeviceModel, bundle.getString("wifiSsid"), bundle.getString("wifiPassword"), new HotspotHelper.ISwitchApResultListenr() {
                            @Override
                            public void onSucc(DeviceInfo deviceInfo) {
                                // The device is handed to AddDeviceBiz before the pairing screen
                                // starts.
                                AddDeviceBiz.getInstance().setDevice(deviceInfo);
                                // Adds the tapped device's model to the same bundle, so the
                                // pairing screen gets the Wi-Fi extras and the model together.
                                bundle.putString("deviceModel", phoneAPDeviceModel.model);
                                startActivity(new Intent(HotPointDiscoveryDeviceActivity.this, GatewayDevicePairingActivity.class).putExtras(bundle));
                            }
                            @Override
                            public void onFail(String errMsg) {

                            }
                        }
                );
            }
        });

        HotspotHelper.getInstance().discoveryDevices(new AlinkPhoneAPProvision.IDiscoveryListener() {
            @Override
            public void onFound(PhoneAPDeviceModel phoneAPDeviceModel) {
                Log.e("!!!", ""+phoneAPDeviceModel.model);
                // contains uses PhoneAPDeviceModel.equals, so a device reported twice is listed
                // only once if that equality matches both reports.
                if(!phoneAPDeviceModels.contains(phoneAPDeviceModel)) {
                    phoneAPDeviceModels.add(phoneAPDeviceModel);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("JoinSuccess");
        QualariaUtils.registerReceiver(this, broadcastReceiver, intentFilter);
    }

    @Override
    public void initData() {
        setActionBarTitle("连接热点的设备");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        // Ends the discovery started in onCreate, so onFound stops adding to the list after the
        // screen is gone.
        HotspotHelper.getInstance().stopDiscovery();
    }
}
