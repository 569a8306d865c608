/*
 * Shows a product list fetched through ALinkRequestManager and closes once a device has been
 * added. The list comes from one request made in onCreate; an empty reply sets no adapter, so the
 * empty-tips view stays visible. The screen finishes when a JoinSuccess broadcast arrives, or when
 * requestUserScanQR accepts a scanned QR code returned through onActivityResult.
 */
package com.sellerix.digitallock.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dalviza.smartcloudlock.Activity.BaseActivity.ActionBarActivity;
import com.sellerix.digitallock.Adapter.DeviceListAdapter;
import com.sellerix.digitallock.R;
import com.sellerix.digitallock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

public class DeviceListActivity extends ActionBarActivity {

    private ListView listView_device;
    private DeviceListAdapter deviceListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_devicelist);
        super.onCreate(savedInstanceState);
        QualariaUtils.setTransparentStatusBar(this);

        listView_device = findViewById(R.id.listView_device);
        TextView empty_tips = findViewById(R.id.activity_device_list_empty_tips);
        // ListView shows this tips view whenever it has no adapter or the adapter holds no rows,
        // which covers both an empty reply and a failed request.
        listView_device.setEmptyView(empty_tips);

        requestDeviceList();
        IntentFilter filter = new IntentFilter();
        filter.addAction("JoinSuccess");
        // Registered here and released in onDestroy, so the broadcast can only close this screen
        // while it exists.
        QualariaUtils.registerReceiver(this, broadcastReceiver, filter);
    }

    @Override
    public void initData() {
        setActionBarTitle(getResources().getString(R.string.product_list));
    }

    private void requestDeviceList() {
        String method = "mtop.openalink.app.product.list";

        ALinkRequestManager.request(method, null, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                JSONArray jsonArray = (JSONArray) object;
                // The JSON array is handed to the adapter as is; an empty one leaves the list
                // unset rather than showing zero rows.
                if (jsonArray.size() != 0) {
                    deviceListAdapter = new DeviceListAdapter(DeviceListActivity.this, jsonArray);
                    listView_device.setAdapter(deviceListAdapter);
                }
            }

            // Failures are ignored; the empty-tips view remains.
            @Override
            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Any broadcast matching the filter closes the screen; the intent's contents are not read.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // IntentIntegrator.REQUEST_CODE is the request code used by the QR scanner integration
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == 2) {
            // The scanned text is sent on unchanged; this screen closes only on success, and a
            // failure leaves it open with no message.
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            String scanResult = intentResult.getContents();
            ALinkRequestManager.requestUserScanQR(scanResult, new ALinkRequestManager.RequestCallBack() {
                @Override
                public void onSuccess(Object object) {
                    DeviceListActivity.this.finish();
                }

                @Override
                public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

                }
            });
        }
    }
}
