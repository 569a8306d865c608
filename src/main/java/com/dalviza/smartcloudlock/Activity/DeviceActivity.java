/*
 * Lists the gateways bound to the user's account and opens a detail screen for the one tapped.
 * requestBondedDevice fetches the list through ALinkRequestManager, turns the JSON array into
 * Gateway objects with ModelFactory and sets a new adapter. It runs on creation, on each
 * pull-to-refresh and in onRestart, so the list is reloaded when the user comes back from another
 * screen. Every outcome ends the refresh animation, and a failure marks it unsuccessful. A tap
 * picks the Bluetooth or the gateway main screen by the gateway's model string and passes the
 * Gateway along.
 */
package com.dalviza.smartcloudlock.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.dalviza.smartcloudlock.Activity.BluetoothDevice.BluetoothDeviceMainActivity;
import com.dalviza.smartcloudlock.Activity.GatewayDevice.GatewayDeviceMainActivity;
import com.dalviza.smartcloudlock.Adapter.BondedGatewayListViewAdapter;
import com.dalviza.smartcloudlock.Model.Factory.ModelFactory;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.List;

public class DeviceActivity extends Activity implements View.OnClickListener {

    /**
     * Replaced by a new adapter on each non-empty response rather than updated in place.
     */
    private BondedGatewayListViewAdapter deviceListViewAdapter;
    private RefreshLayout refreshLayout;
    private ListView deviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QualariaUtils.setTransparentStatusBar(this);
        setContentView(R.layout.activity_device);

        initComponent();
        // Must follow initComponent, because the callback uses deviceList and refreshLayout, which
        // stay null until initComponent assigns them.
        requestBondedDevice();
    }

    private void initComponent() {
        LinearLayout returnArrow = findViewById(R.id.product_left);
        returnArrow.setOnClickListener(this);
        TextView title = findViewById(R.id.top_title);
        title.setText(R.string.device_management);

        refreshLayout = findViewById(R.id.deviceActivity_refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                requestBondedDevice();
            }
        });

        deviceList = findViewById(R.id.deviceActivity_deviceList);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The cast relies on the list adapter holding Gateway objects.
                Gateway gateway = (Gateway) parent.getItemAtPosition(position);

                // Only this exact model string, ignoring case, goes to the Bluetooth screen; every
                // other model, including unknown ones, goes to the gateway screen.
                if(gateway.getModel().equalsIgnoreCase("QUALARIA_SECURITY_SMARTDOOR_ALOCK_BLUETOOTH")){
                    Intent intent = new Intent(DeviceActivity.this, BluetoothDeviceMainActivity.class);
                    intent.putExtra("gateway",gateway);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(DeviceActivity.this, GatewayDeviceMainActivity.class);
                    intent.putExtra("gateway",gateway);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.product_left:
                finish();
                break;
        }
    }

    private void requestBondedDevice(){
        ALinkRequestManager.requestBondedDevice(new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                if(object != null){
                    // The cast relies on this request's success payload being a JSONArray.
                    JSONArray bondedGatewayJSONArray = (JSONArray) object;
                    List<Gateway> bondedGateways = ModelFactory.parseJSONArrayToGateWays(bondedGatewayJSONArray);

                    // An empty result clears the list, as a null payload does.
                    if(bondedGateways.size() != 0){
                        deviceListViewAdapter = new BondedGatewayListViewAdapter(DeviceActivity.this, bondedGateways);
                        deviceList.setAdapter(deviceListViewAdapter);
                    }else{
                        deviceList.setAdapter(null);
                    }
                    refreshLayout.finishRefresh();   //mark refresh as finished
                }else{
                    // A null payload clears the list.
                    deviceList.setAdapter(null);
                    refreshLayout.finishRefresh();
                }
            }

            @Override
            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                refreshLayout.finishRefresh(false);  //mark unsuccessfully refresh
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // onRestart is not called on the first start, so this does not repeat the load in
        // onCreate; it refreshes the list after the user returns from a device screen.
        requestBondedDevice();
    }
}
