/*
 * Lists the user's bound gateways and opens the matching control screen for the one tapped.
 * requestBondedDevice loads the list on create, on each pull-to-refresh, and whenever the user
 * comes back to this screen, so changes made on a device screen show up on return. Each load
 * replaces the adapter outright with one built from the parsed gateways, and every outcome ends
 * the refresh animation. A tapped row is sent as a gateway extra to the Bluetooth screen or the
 * gateway screen, chosen by its model.
 */
package com.sellerix.digitallock.Activity;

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
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.sellerix.digitallock.Activity.BluetoothDevice.BluetoothDeviceMainActivity;
import com.sellerix.digitallock.Activity.GatewayDevice.GatewayDeviceMainActivity;
import com.sellerix.digitallock.Adapter.BondedGatewayListViewAdapter;
import com.sellerix.digitallock.Model.Factory.ModelFactory;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.sellerix.digitallock.R;
import com.sellerix.digitallock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

import java.util.List;

public class DeviceActivity extends Activity implements View.OnClickListener{
    private ListView deviceList;
	private RefreshLayout refreshLayout;
	/**
	 * Rebuilt on every successful non-empty load, not updated in place.
	 */
	private BondedGatewayListViewAdapter deviceListViewAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QualariaUtils.setTransparentStatusBar(this);
		setContentView(R.layout.activity_device);

		initComponent();
        requestBondedDevice();
	}

	private void initComponent(){
        LinearLayout returnArrow = findViewById(R.id.product_left);
        returnArrow.setOnClickListener(this);
        TextView topTitle = findViewById(R.id.top_title);
        topTitle.setText(R.string.device_management);

		refreshLayout = findViewById(R.id.deviceActivity_refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        // Pull-down refresh reruns the same request; the callbacks below end the spinner.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                requestBondedDevice();
            }
        });
        deviceList = findViewById(R.id.deviceActivity_deviceList);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Gateway gateway = (Gateway)parent.getItemAtPosition(position);
				// Only this exact model name, in any letter case, counts as a Bluetooth lock;
				// every other model, including unknown ones, goes to the gateway screen.
				if(gateway.getModel().equalsIgnoreCase("QUALARIA_SECURITY_SMARTDOOR_ALOCK_BLUETOOTH")){
				    Intent intent = new Intent(DeviceActivity.this,BluetoothDeviceMainActivity.class);
				    intent.putExtra("gateway",gateway);
				    DeviceActivity.this.startActivity(intent);
                }else {
                    Intent intent = new Intent(DeviceActivity.this,GatewayDeviceMainActivity.class);
                    intent.putExtra("gateway",gateway);
                    DeviceActivity.this.startActivity(intent);
                }
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.product_left:
				this.finish();
				break;
			default:
		}
	}

	// 网络请求我的设备
	private void requestBondedDevice(){
		ALinkRequestManager.requestBondedDevice(new ALinkRequestManager.RequestCallBack() {
			@Override
			public void onSuccess(Object object) {
				// A null or empty result removes the adapter, so gateways from an earlier load are
				// not left on screen.
				if(object != null){
					JSONArray bondedGatewayJSONArray = (JSONArray)object;
					List<Gateway> bondedGateways = ModelFactory.parseJSONArrayToGateWays(bondedGatewayJSONArray);
					if(bondedGateways.size() != 0){
						deviceListViewAdapter = new BondedGatewayListViewAdapter(DeviceActivity.this,bondedGateways);
						deviceList.setAdapter(deviceListViewAdapter);
						refreshLayout.finishRefresh();
					}else{
						deviceList.setAdapter(null);
						refreshLayout.finishRefresh();
					}
				}else{
					deviceList.setAdapter(null);
					refreshLayout.finishRefresh();
				}
			}

			@Override
			public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
				// Failure marks the refresh as unsuccessful but keeps whatever list is already
				// shown.
				refreshLayout.finishRefresh(false);
			}
		});
	}
    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs when the user returns from a device screen, so the list reloads then.
        requestBondedDevice();
    }
}
