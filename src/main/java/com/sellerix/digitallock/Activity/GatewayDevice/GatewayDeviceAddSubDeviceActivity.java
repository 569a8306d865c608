/*
 * Screen that starts pairing a sub-device through a gateway and shows a popup until pairing ends.
 * Tapping start sends a set-status command for the gateway's uuid, which is read from the
 * launching intent. On success it opens a popup with cancel, done and reconnect buttons and starts
 * a 15-second Timer. If the "AddSubDeviceFinish" broadcast arrives first, the receiver cancels the
 * Timer and moves the popup to page 1. If the Timer fires first, it moves the popup to page 2. The
 * timer field is shared by the request callback, the receiver, the popup buttons and onDestroy.
 */
package com.sellerix.digitallock.Activity.GatewayDevice;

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
import com.sellerix.digitallock.R;
import com.sellerix.digitallock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.DialogManager;
import com.dalviza.smartcloudlock.widget.PopupWindowFactory;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GatewayDeviceAddSubDeviceActivity extends Activity implements View.OnClickListener{
    private String uuid;
    /**
     * Set only in startAddSubDeviceTimer and never reset to null, so it can hold a Timer that was
     * already cancelled; cancelling that Timer again has no effect.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gatewaydevice_add_subdevice);
        initComponent();
        getDataFromLastActivity();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("AddSubDeviceFinish");
        // The receiver is registered here and unregistered in onDestroy, so a finish broadcast is
        // only handled while this screen exists.
        QualariaUtils.registerReceiver(this, receiver, intentFilter);
    }

    private void initComponent(){
        LinearLayout cancelLayout = findViewById(R.id.gatewayDeviceAddSubDeviceActivity_cancelLayout);
        Button btn_startConnect = findViewById(R.id.gatewayDeviceAddSubDeviceActivity_startConnect);
        cancelLayout.setOnClickListener(this);
        btn_startConnect.setOnClickListener(this);
    }

    private void getDataFromLastActivity(){
        Intent intent = getIntent();
        // The launching intent must carry extras, or getExtras() returns null and this line
        // throws; if the "uuid" key is missing, uuid is null and is sent as such in the request.
        uuid = intent.getExtras().getString("uuid");
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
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

    private void requestAddSubDevice(){
        String method = "mtop.openalink.app.core.device.set.status";
        HashMap<String,Object> params = new HashMap<String,Object>();
        params.put("uuid",uuid);
        // setParams is passed as a JSON text string, not as a nested map, and sets CmdSDS to the
        // value "11".
        params.put("setParams","{\"CmdSDS\": {\"value\": \"11\"}}");

        // On failure only a toast appears: no popup is opened and no Timer starts.
        ALinkRequestManager.request(method, params, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object obj) {
                View.OnClickListener loadingCancelBtnListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //取消连接并关闭弹出窗口
                        cancelAddSubDeviceTimer();
                        PopupWindowFactory.getInstance().dismissPopupWindow();
                    }
                };
                View.OnClickListener successDoneBtnListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //完成连接,关闭连接弹出窗口，并关闭添加子设备界面
                        cancelAddSubDeviceTimer();
                        PopupWindowFactory.getInstance().dismissPopupWindow();
                        finish();
                    }
                };
                View.OnClickListener failReconnectBtnListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //关闭当前连接弹出窗口，并重新发送请求配对命令
                        cancelAddSubDeviceTimer();
                        PopupWindowFactory.getInstance().dismissPopupWindow();
                        requestAddSubDevice();
                    }
                };
                // The popup is shown before the Timer starts, so the Timer task and the receiver
                // always find a popup to switch pages in.
                PopupWindowFactory.getInstance().showGatewayDeviceAddSubDevicePopupWindow(GatewayDeviceAddSubDeviceActivity.this,loadingCancelBtnListener,successDoneBtnListener,failReconnectBtnListener);
                startAddSubDeviceTimer();
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                Toast.makeText(GatewayDeviceAddSubDeviceActivity.this,"发送连接命令失败",Toast.LENGTH_SHORT).show();
            }
        });

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Cancelling first stops the 15-second task from later moving the popup to page 2
            // after the finish page has been shown.
            if(timer!=null)
            timer.cancel();

            PopupWindowFactory.getInstance().setViewPagerToTargetItem(GatewayDeviceAddSubDeviceActivity.this,1);
    }};

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DialogManager.getInstance().dismissLoadingDialog();
        unregisterReceiver(receiver);
        // Cancels the Timer so its task cannot run against this activity after it is destroyed.
        cancelAddSubDeviceTimer();
    }

    private void startAddSubDeviceTimer(){
        // Each call makes a new Timer after cancelling any earlier one (a second tap before the
        // first request answered), so only the newest timer can fire.
        cancelAddSubDeviceTimer();
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own background thread, not on the main
                // thread.
                PopupWindowFactory.getInstance().setViewPagerToTargetItem(GatewayDeviceAddSubDeviceActivity.this,2);
            }
        };
        // Fires once after 15000 ms (15 s); it does not repeat.
        timer.schedule(task,15000);
    }

    private void cancelAddSubDeviceTimer(){
        // Only cancels the Timer. A later start creates a new one, because a cancelled
        // java.util.Timer cannot schedule again.
        if(timer != null)
        timer.cancel();
    }

}
