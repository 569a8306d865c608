/*
 * Lets the user send a fixed "set status" command to the device whose uuid came with the starting
 * intent, then tracks the result in a popup. When the request succeeds, the popup is shown and a
 * one-shot 15-second timer starts; if it fires, the popup's view pager moves to item 2. An
 * "AddSubDeviceFinish" broadcast cancels the timer and moves the pager to item 1 instead. The
 * receiver is registered in onCreate and unregistered in onDestroy, which also cancels any pending
 * timer.
 */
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
import android.widget.Toast;

import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.DialogManager;
import com.dalviza.smartcloudlock.widget.PopupWindowFactory;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GatewayDeviceAddSubDeviceActivity extends Activity implements View.OnClickListener {

    /**
     * Device id read from the intent extras and sent as "uuid" with every request; the extras must
     * not be null.
     */
    private String uuid;

    /**
     * Holds the timer from the latest startAddSubDeviceTimer call; it is cancelled but never set
     * back to null, and cancelling it again does nothing.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gatewaydevice_add_subdevice);

        initComponent();
        getDataFromLastActivity();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("AddSubDeviceFinish");
        // Listens for the finish broadcast for the whole life of the activity; onDestroy's
        // unregisterReceiver is paired with this call.
        QualariaUtils.registerReceiver(this, receiver, intentFilter);
    }

    private void initComponent(){
        LinearLayout cancelLayout = findViewById(R.id.gatewayDeviceAddSubDeviceActivity_cancelLayout);
        Button btn_startConnect = findViewById(R.id.gatewayDeviceAddSubDeviceActivity_startConnect);

        cancelLayout.setOnClickListener(this);
        btn_startConnect.setOnClickListener(this);
    }

    private void getDataFromLastActivity(){
        uuid = getIntent().getExtras().getString("uuid");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.gatewayDeviceAddSubDeviceActivity_cancelLayout:
                finish();
                break;
            case R.id.gatewayDeviceAddSubDeviceActivity_startConnect:
                requestAddSubDevice();
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the pending timer first, so that a timeout cannot later move the pager from item 1
     * to item 2.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (timer!=null){
                timer.cancel();
            }
            PopupWindowFactory.getInstance().setViewPagerToTargetItem(GatewayDeviceAddSubDeviceActivity.this,1);
        }
    };

    /**
     * On success the popup appears and the timer starts; on failure only a toast is shown, with no
     * popup and no timer.
     */
    private void requestAddSubDevice(){
        String method = "mtop.openalink.app.core.device.set.status";
        HashMap<String,Object> params = new HashMap<String,Object>();
        params.put("uuid",uuid);
        // The status value is sent as a JSON string inside the params map, exactly as written.
        params.put("setParams","{\"CmdSDS\": {\"value\": \"11\"}}");
        ALinkRequestManager.request(method, params, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                // Each popup button cancels the timer before it dismisses the popup, so a later
                // timeout does not act on a popup that has been closed.
                View.OnClickListener loadingCancelBtnListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelAddSubDeviceTimer();
                        PopupWindowFactory.getInstance().dismissPopupWindow();
                    }
                };

                View.OnClickListener successDoneBtnListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelAddSubDeviceTimer();
                        PopupWindowFactory.getInstance().dismissPopupWindow();
                        finish();
                    }
                };

                View.OnClickListener failReconnectBtnListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelAddSubDeviceTimer();
                        PopupWindowFactory.getInstance().dismissPopupWindow();
                        // Sends the request again; if that succeeds, the popup is shown again and
                        // a new timer starts.
                        requestAddSubDevice();
                    }
                };

                PopupWindowFactory.getInstance().showGatewayDeviceAddSubDevicePopupWindow(GatewayDeviceAddSubDeviceActivity.this,loadingCancelBtnListener,successDoneBtnListener,failReconnectBtnListener);
                // The timer starts only after the popup exists, so the timeout always has a pager
                // to switch.
                startAddSubDeviceTimer();
            }

            @Override
            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                Toast.makeText(GatewayDeviceAddSubDeviceActivity.this,"发送连接命令失败",Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The timer is cancelled after the receiver is removed, so neither a broadcast nor a
        // timeout acts on the destroyed activity.
        DialogManager.getInstance().dismissLoadingDialog();
        unregisterReceiver(receiver);
        cancelAddSubDeviceTimer();
    }

    private void startAddSubDeviceTimer(){
        // An earlier timer (a second tap before the first request answered) is cancelled, so only
        // the newest one can switch the popup.
        cancelAddSubDeviceTimer();
        // A cancelled Timer cannot take new tasks, so a new one is created on every start.
        timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread, not on the main thread.
                PopupWindowFactory.getInstance().setViewPagerToTargetItem(GatewayDeviceAddSubDeviceActivity.this,2);
            }
        };

        // One-shot delay of 15000 ms (15 s) with no repeat.
        timer.schedule(timerTask,15000);
    }

    private void cancelAddSubDeviceTimer(){
        if (timer!=null){
            timer.cancel();
        }
    }
}
