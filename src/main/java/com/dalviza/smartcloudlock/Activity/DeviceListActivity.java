/*
 * Shows the list of products fetched with the "mtop.openalink.app.product.list" method and lets
 * the user add a device by scanning a QR code with ZXing. The scanned text is sent with
 * requestUserScanQR, and this screen closes when that succeeds. A receiver registered for the
 * "JoinSuccess" broadcast also closes the screen and is unregistered in onDestroy. Failures of
 * both requests are ignored, so the screen just stays as it is.
 */
package com.dalviza.smartcloudlock.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dalviza.smartcloudlock.Activity.BaseActivity.ActionBarActivity;
import com.dalviza.smartcloudlock.Adapter.DeviceListAdapter;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

//Interface for the controllable device list and the operation of adding devices.
public class DeviceListActivity extends ActionBarActivity {

    private ListView listView_device;
    private DeviceListAdapter deviceListAdapter;

    /**
     * Any broadcast that matches the filter closes the screen; the filter built in onCreate holds
     * only "JoinSuccess".
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_devicelist);
        super.onCreate(savedInstanceState);

        QualariaUtils.setTransparentStatusBar(this);
        listView_device = findViewById(R.id.listView_device);
        TextView empty_tips = findViewById(R.id.activity_device_list_empty_tips);
        // A ListView shows its empty view while its adapter is null or empty, so the tips stay
        // visible after an empty result or a failed request.
        listView_device.setEmptyView(empty_tips);
        findViewById(R.id.deviceListActivity_scanQR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the scanner screen; its result comes back through onActivityResult with
                // IntentIntegrator.REQUEST_CODE.
                new IntentIntegrator(DeviceListActivity.this).initiateScan();
            }
        });

        requestDeviceList();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("JoinSuccess");
        QualariaUtils.registerReceiver(this, broadcastReceiver, intentFilter);
    }


    @Override
    public void initData() {
        setActionBarTitle(this.getResources().getString(R.string.product_list));
    }

    private void requestDeviceList(){
        String method = "mtop.openalink.app.product.list";
        ALinkRequestManager.request(method, null, new ALinkRequestManager.RequestCallBack(){

            @Override
            public void onSuccess(Object object) {
                // An empty array sets no adapter, which leaves the empty tips showing.
                JSONArray jsonArray = (JSONArray) object;
                if(jsonArray.size() != 0){
                    deviceListAdapter = new DeviceListAdapter(DeviceListActivity.this, jsonArray);
                    listView_device.setAdapter(deviceListAdapter);
                }
            }

            @Override
            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the destroyed activity is no longer registered
        // for "JoinSuccess".
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // IntentIntegrator.REQUEST_CODE is the request code of the ZXing scan. Only a scan that
        // returned RESULT_OK is handled here. Any other code, including a cancelled scan, is ignored.
        if(requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK){
            final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // The text encoded in the scanned QR code, which is sent to the server unchanged.
            String scanResult = result.getContents();
            ALinkRequestManager.requestUserScanQR(scanResult, new ALinkRequestManager.RequestCallBack(){

                @Override
                public void onSuccess(Object object) {
                    finish();
                }

                @Override
                public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

                }
            });
        }
    }
}
