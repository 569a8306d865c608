/*
 * Shows one gateway and the lock sub-device behind it. The screen has a header card with icon,
 * name, online state and battery, lock and unlock controls, key and temporary-password entry
 * points, and a paged operation log. The gateway comes from the launching intent. Each onResume
 * chains a detail request, which sets the manager flag, into a status request, whose parsed
 * sub-device decides whether the controls are enabled, greyed or replaced by a no-lock dialog.
 * Status-change broadcasts run the same enable logic and also reload the log. The fields begin and
 * subDevice, and the timer, are shared by the callbacks, the click handler and the refresh
 * listeners.
 */
package com.dalviza.smartcloudlock.Activity.GatewayDevice;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.dalviza.smartcloudlock.Activity.BaseActivity.ActionBarActivity;
import com.dalviza.smartcloudlock.Adapter.GatewayDeviceLogListViewAdapter;
import com.dalviza.smartcloudlock.Model.Factory.ModelFactory;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.dalviza.smartcloudlock.Model.GatewayDeviceLog;
import com.dalviza.smartcloudlock.Model.SubDevice;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class GatewayDeviceMainActivity extends ActionBarActivity implements View.OnClickListener {
    /**
     * Read from the intent extra "gateway" and mutated in place here: the online state, the
     * manager flag and the nickname are set by callbacks. Its online state must be non-null,
     * because every status check calls equalsIgnoreCase on it.
     */
    private Gateway gateway;
    /**
     * Starts as a fresh placeholder in initData and is replaced by each parsed status. The parse
     * can return null, so updateUI and the click handlers that read it rely on the null branches
     * never reaching them.
     */
    private SubDevice subDevice;
    private String gatewayName;
    private ListView operationLogListView;
    private List<GatewayDeviceLog> operationLogList;
    private GatewayDeviceLogListViewAdapter operationLogListViewAdapter;
    /**
     * Offset of the next log page. It is reset to 0 by refreshOperationLogListView and advanced by
     * the size of each parsed reply, so load-more continues where the last reply ended.
     */
    private int begin = 0;
    /**
     * Passed unchanged as the other paging bound in every log request.
     */
    private int end = 10;

    private Button btn_unlock;
    private Button btn_lock;
    private Button btn_key;
    private Button btn_tempPassword;

    //创建开关锁倒计时器
    private CountDownTimer timer;
    /**
     * Holds the most recent countdown from the lock or unlock button. A new press replaces the
     * reference, and onDestroy cancels the one it holds.
     */
    private TextView textView_gatewayName;
    private RefreshLayout refreshLayout;
    private boolean isGetDetail;
    private AlertDialog dialog;
    private AlertDialog cancelDialog;
    private TextView textView_battery;
    private ImageView lock_icon;
    private TextView lock_name;
    private ImageView lock_onlineStatePoint;
    private TextView lock_onlineStateText;
    private TextView lock_powerText;
    private ProgressBar lock_powerProgressBar;

    private LinearLayout unlockLayout;
    private LinearLayout lockLayout;
    private LinearLayout keyManageLayout;
    private LinearLayout tempPasswordLayout;

    /**
     * Handles the two actions added to the filter in onCreate. It is registered in onCreate and
     * unregistered in onDestroy, so pushes that arrive while the screen is paused still update its
     * views.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "open.callback.unify.deviceStatusChange":
                    // The extra "receiveMessage" carries a JSON text whose "params" object holds
                    // the device uuid and a "data" object shaped like the server status reply.
                    String message = intent.getExtras().getString("receiveMessage");
                    JSONObject params = JSON.parseObject(message).getJSONObject("params");
                    // Pushes of other devices are not about this screen's gateway.
                    if (!gateway.getUuid().equals(params.getString("uuid"))) {
                        break;
                    }
                    JSONObject data = params.getJSONObject("data");
                    // Stored as text such as "on". updateLockInfo and updateUI compare it
                    // case-insensitively with "on", so any other value displays as offline.
                    String onlineState = data.getJSONObject("onlineState").getString("value");
                    gateway.setOnlineState(onlineState);

                    // A null result is treated as no lock. Managers are offered to add one, and
                    // other users get a notice that leaves the controls disabled.
                    subDevice = ModelFactory.parseJSONObjectToSubDevice(data);
                    if (subDevice == null) {
                        if (gateway.isManager()) {
                            // The guard keeps a second push from re-showing the manager dialog
                            // while it is still open.
                            if (!dialog.isShowing()) {
                                dialog.show();
                            }
                        } else {
                            cancelDialog.show();
                        }
                    } else {
                        // Online state 0 greys all four buttons but leaves the four cards as they
                        // were. Values other than 0 and 1 change no control and only refresh the
                        // displayed info.
                        if (subDevice.getOnlineState() == 0) {
                            Toast.makeText(GatewayDeviceMainActivity.this, "锁检测不正常,请进行检查", Toast.LENGTH_SHORT).show();
                            btn_unlock.setEnabled(false);
                            btn_unlock.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                            btn_lock.setEnabled(false);
                            btn_lock.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                            btn_key.setEnabled(false);
                            btn_key.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                            btn_tempPassword.setEnabled(false);
                            btn_tempPassword.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                        } else if (subDevice.getOnlineState() == 1) {
                            // These layouts may have been disabled by a choice in a no-lock
                            // dialog. They are re-enabled here once a sub-device reports online.
                            unlockLayout.setEnabled(true);
                            lockLayout.setEnabled(true);
                            keyManageLayout.setEnabled(true);
                            tempPasswordLayout.setEnabled(true);

                            btn_unlock.setEnabled(true);
                            btn_unlock.setBackground(getResources().getDrawable(R.drawable.shape_orange_button));
                            btn_lock.setEnabled(true);
                            btn_lock.setBackground(getResources().getDrawable(R.drawable.shape_orange_button));
                            // For non-managers this branch leaves the key and temporary-password
                            // buttons in whatever state they already had.
                            if (gateway.isManager()) {
                                btn_key.setEnabled(true);
                                btn_key.setBackground(getResources().getDrawable(R.drawable.shape_orange_button));
                                btn_tempPassword.setEnabled(true);
                                btn_tempPassword.setBackground(getResources().getDrawable(R.drawable.shape_orange_button));
                            }
                        }
                        // Runs only in the non-null branch, because updateUI reads the battery
                        // from subDevice.
                        updateLockInfo();
                        updateUI();
                    }

                    // The log list is reloaded for every command value except 7 and 1. The reload
                    // restarts paging from the first entry. A push without CmdSDS names no command
                    // and counts as 1.
                    int cmdSDS = data.containsKey("CmdSDS") ? data.getJSONObject("CmdSDS").getInteger("value") : 1;
                    if (cmdSDS != ALinkRequestManager.CMDSDS_SUB_DEVICE_ONLINE && cmdSDS != ALinkRequestManager.CMDSDS_GET_INFO) {
                        refreshOperationLogListView();
                    }

                    break;

                // Closes this screen when that broadcast arrives.
                case "deleteDeviceSuccess":
                    finish();
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar is made transparent before the content view is inflated.
        QualariaUtils.setTransparentStatusBar(this);
        setContentView(R.layout.activity_device_new);

        // Must run before initComponent, because initComponent ends in updateLockInfo, which reads
        // the gateway's thumbnail, names and online state.
        getDataFromLastActivity();
        initComponent();
        // Shown to managers when no sub-device is found. It cannot be dismissed by back or an
        // outside tap. Both answers disable the controls, and "yes" also opens the add-sub-device
        // screen with this gateway's uuid.
        dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("你暂时没有门锁\n是否需要添加")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disableLockControls();
                        Bundle bundle = new Bundle();
                        bundle.putString("uuid", gateway.getUuid());
                        Intent intent = new Intent(GatewayDeviceMainActivity.this, GatewayDeviceAddSubDeviceActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining to add a lock disables the action layouts and buttons. They come
                        // back only when a later status reports the sub-device online.
                        disableLockControls();
                    }
                }).create();

        // Non-managers get this notice instead. Its single button only disables the controls.
        cancelDialog = new AlertDialog
                .Builder(this)
                .setCancelable(false)
                .setTitle("该设备没有子设备")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disableLockControls();
                    }
                }).create();
        super.onCreate(savedInstanceState);
        // Both actions below must match the case labels in the receiver's switch.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("open.callback.unify.deviceStatusChange");
        intentFilter.addAction("deleteDeviceSuccess");
        QualariaUtils.registerReceiver(this, receiver, intentFilter);
    }

    /**
     * With no sub-device there is nothing to act on: the four cards and the four buttons go off.
     * They come back when a later status reports the sub-device online.
     */
    private void disableLockControls() {
        unlockLayout.setEnabled(false);
        lockLayout.setEnabled(false);
        keyManageLayout.setEnabled(false);
        tempPasswordLayout.setEnabled(false);
        btn_unlock.setEnabled(false);
        btn_unlock.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
        btn_lock.setEnabled(false);
        btn_lock.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
        btn_key.setEnabled(false);
        btn_key.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
        btn_tempPassword.setEnabled(false);
        btn_tempPassword.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
    }

    /**
     * Reads only the serialized gateway. The sub-device is never passed in and comes from the
     * status request.
     */
    private void getDataFromLastActivity() {
        Intent intent = getIntent();
        gateway = (Gateway) intent.getSerializableExtra("gateway");
    }

    /**
     * Binds the lock card views and routes clicks from the rename icon and the four action cards
     * to onClick. It then fills the card from the gateway alone, since no sub-device is known yet
     * and the power text stays untouched.
     */
    private void initComponent() {
        lock_icon = findViewById(R.id.gatewayDeviceActivity_lockIcon);
        lock_name = findViewById(R.id.gatewayDeviceActivity_lockName);
        ImageView lock_rename = findViewById(R.id.gatewayDeviceActivity_lockRename);
        lock_onlineStatePoint = findViewById(R.id.gatewayDeviceActivity_lockOnlineStatePoint);
        lock_onlineStateText = findViewById(R.id.gatewayDeviceActivity_lockOnlineStateText);
        lock_powerText = findViewById(R.id.gatewayDeviceActivity_lockPowerText);
        lock_powerProgressBar = findViewById(R.id.gatewayDeviceActivity_lockPowerProgress);

        unlockLayout = findViewById(R.id.gatewayDeviceActivity_unlock);
        lockLayout = findViewById(R.id.gatewayDeviceActivity_lock);
        keyManageLayout = findViewById(R.id.gatewayDeviceActivity_keyManage);
        tempPasswordLayout = findViewById(R.id.gatewayDeviceActivity_tempPassword);

        lock_rename.setOnClickListener(this);
        unlockLayout.setOnClickListener(this);
        lockLayout.setOnClickListener(this);
        keyManageLayout.setOnClickListener(this);
        tempPasswordLayout.setOnClickListener(this);

        updateLockInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, for example after the add-sub-device screen, so the
        // manager flag and sub-device are re-queried each time.
        ALinkRequestManager.requestGetDetail(gateway.getUuid(), getDetailRequestCallBack);
    }

    /**
     * Redraws the lock card. The nickname wins over the display name, the online dot and text
     * follow the gateway state, and the battery is shown only when a sub-device is known. Images
     * are cached in memory and on disk and decoded as RGB_565, which takes two bytes per pixel.
     */
    private void updateLockInfo() {
        DisplayImageOptions options = new DisplayImageOptions
                .Builder()
                .showImageOnLoading(R.drawable.image_onloading)
                .showImageOnFail(R.drawable.image_onfail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoader.getInstance().displayImage(gateway.getThumbnail(), lock_icon, options);

        if (gateway.getNickName() != null) {
            lock_name.setText(gateway.getNickName());
        } else {
            lock_name.setText(gateway.getDisplayName());
        }

        if (gateway.getOnlineState().equalsIgnoreCase("on")) {
            lock_onlineStatePoint.setImageResource(R.drawable.online_point);
            lock_onlineStateText.setText("当前在线");
            lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOnline));
        } else {
            lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
            lock_onlineStateText.setText("当前离线");
            lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOffline));
        }

        if (subDevice != null) {
            // The same battery value feeds the text and the progress bar. A value of 80 shows
            // "电量:80%" and sets the bar's progress to 80.
            lock_powerText.setText("电量:" + subDevice.getBattery() + "%");
            lock_powerProgressBar.setProgress(subDevice.getBattery());
        }


    }


    /**
     * Overrides a hook of ActionBarActivity. It builds the action bar title, the upper name and
     * battery area, the log list with its pull-to-refresh and load-more gestures, and the four
     * buttons, then starts the first log load.
     */
    @Override
    public void initData() {
        // A non-null placeholder, so updateUI and the click handlers have an object before the
        // first status reply arrives.
        subDevice = new SubDevice();
        gateway = (Gateway) getIntent().getSerializableExtra("gateway");

        if (gateway.getNickName() != null) {
            // gatewayName is assigned only here, so the title and name text keep this value even
            // after the lock card is renamed.
            gatewayName = gateway.getNickName();
        } else {
            gatewayName = gateway.getDisplayName();
        }

        if (gateway.getOnlineState().equalsIgnoreCase("on")) {
            setActionBarTitle(gatewayName + "(在线)");
            setActionBarTitleColor(R.color.deviceOnline);
        } else {
            setActionBarTitle(gatewayName + "(离线)");
            setActionBarTitleColor(R.color.logout);
        }

        //初始化ui数据
        ImageView device_activity_icon = findViewById(R.id.device_activity_icon);
        DisplayImageOptions options = new DisplayImageOptions
                .Builder()
                .showImageOnLoading(R.drawable.image_onloading)
                .showImageOnFail(R.drawable.image_onfail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoader.getInstance().displayImage(gateway.getThumbnail(), device_activity_icon, options);

        textView_gatewayName = findViewById(R.id.device_activity_name);
        TextView reName = findViewById(R.id.device_activity_rename);
        textView_gatewayName.setText(gatewayName);
        textView_battery = findViewById(R.id.device_activity_lock_battery);
        reName.setOnClickListener(this);


        LinearLayout settingLayout = findViewById(R.id.gatewayDeviceActivity_setting);
        settingLayout.setOnClickListener(this);
        LinearLayout returnArrow = findViewById(R.id.gatewayDeviceActivity_retrun);
        returnArrow.setOnClickListener(this);

        operationLogListView = findViewById(R.id.gatewayDeviceActivity_operationList);
        operationLogList = new ArrayList<>();
        operationLogListViewAdapter = new GatewayDeviceLogListViewAdapter(this, operationLogList);
        operationLogListView.setAdapter(operationLogListViewAdapter);

        //获取下拉刷新组件
        refreshLayout = findViewById(R.id.gatewayDeviceActivity_refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));
        //设置下拉触发
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                refreshOperationLogListView();
            }
        });

        // Pull-up fetches the next page from the current begin over the same window, one month
        // back up to now, and appends it through the shared callback.
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                ALinkRequestManager.requestOperationLog(gateway.getUuid(), QualariaUtils.getLastMonthCurrentTime(),
                        QualariaUtils.getCurrentTimeCutOffSecond(), begin, end, operationLogRequestCallBack);
            }
        });

        //设置开锁和关锁按钮的点击事件
        btn_unlock = findViewById(R.id.device_activity_button_unlock);
        btn_lock = findViewById(R.id.device_activity_button_lock);
        btn_key = findViewById(R.id.device_activity_button_key);
        btn_tempPassword = findViewById(R.id.device_activity_button_temp_password);

        // All four buttons start disabled. Only a status report with online state 1 turns them on.
        btn_unlock.setEnabled(false);
        btn_lock.setEnabled(false);
        btn_key.setEnabled(false);
        btn_tempPassword.setEnabled(false);
        btn_unlock.setOnClickListener(this);
        btn_lock.setOnClickListener(this);
        btn_key.setOnClickListener(this);
        btn_tempPassword.setOnClickListener(this);

        refreshOperationLogListView();
    }

    /**
     * Handles the status reply requested after the detail reply. It follows the receiver's enable
     * rules, but for non-managers it also greys the key and temporary-password buttons, and it
     * never reloads the log.
     */
    private ALinkRequestManager.RequestCallBack getStatusFromServerCallBack = new ALinkRequestManager.RequestCallBack() {
        @Override
        public void onSuccess(Object object) {
            JSONObject jsonObject = (JSONObject) object;
            // The reply carries the same "onlineState.value" field as the pushed data, so both
            // paths store the state the same way.
            gateway.setOnlineState(jsonObject.getJSONObject("onlineState").getString("value"));
            subDevice = ModelFactory.parseJSONObjectToSubDevice(jsonObject);

            if (subDevice == null) {
                if (gateway.isManager()) {
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                } else {
                    cancelDialog.show();
                }
            } else {
                if (subDevice.getOnlineState() == 0) {
                    Toast.makeText(GatewayDeviceMainActivity.this, "锁检测不正常,请进行检查", Toast.LENGTH_SHORT).show();
                    btn_unlock.setEnabled(false);
                    btn_unlock.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                    btn_lock.setEnabled(false);
                    btn_lock.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                    btn_key.setEnabled(false);
                    btn_key.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                    btn_tempPassword.setEnabled(false);
                    btn_tempPassword.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                } else if (subDevice.getOnlineState() == 1) {
                    unlockLayout.setEnabled(true);
                    lockLayout.setEnabled(true);
                    keyManageLayout.setEnabled(true);
                    tempPasswordLayout.setEnabled(true);
                    btn_unlock.setEnabled(true);
                    btn_unlock.setBackground(getResources().getDrawable(R.drawable.shape_orange_button));
                    btn_lock.setEnabled(true);
                    btn_lock.setBackground(getResources().getDrawable(R.drawable.shape_orange_button));
                    if (gateway.isManager()) {
                        btn_key.setEnabled(true);
                        btn_key.setBackground(getResources().getDrawable(R.drawable.shape_orange_button));
                        btn_tempPassword.setEnabled(true);
                        btn_tempPassword.setBackground(getResources().getDrawable(R.drawable.shape_orange_button));
                    } else {
                        btn_key.setEnabled(false);
                        btn_key.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                        btn_tempPassword.setEnabled(false);
                        btn_tempPassword.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                    }
                }

                // Safe only because this is the non-null branch. updateUI dereferences subDevice
                // for the battery.
                updateUI();

                updateLockInfo();
            }
        }

        @Override
        public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

        }
    };

    /**
     * Used by the unlock button. A success shows a toast, and a failure shows nothing.
     */
    private ALinkRequestManager.RequestCallBack unLockSubDeviceRequestCallBack = new ALinkRequestManager.RequestCallBack() {
        @Override
        public void onSuccess(Object object) {
            Toast.makeText(GatewayDeviceMainActivity.this, "发送开锁命令成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

        }
    };

    /**
     * Used by the lock button. Like the unlock callback, it reports success only.
     */
    private ALinkRequestManager.RequestCallBack lockSubDeviceRequestCallBack = new ALinkRequestManager.RequestCallBack() {
        @Override
        public void onSuccess(Object object) {
            Toast.makeText(GatewayDeviceMainActivity.this, "发送关锁命令成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

        }
    };

    /**
     * Serves both the first load and load-more, so it ends both the refresh and the load-more
     * animation. Example: a first page of 10 entries sets begin to 10; a next page of 4 makes it
     * 14. A null parse leaves begin unchanged, so the next load-more asks for the same offset
     * again.
     */
    private ALinkRequestManager.RequestCallBack operationLogRequestCallBack = new ALinkRequestManager.RequestCallBack() {
        @Override
        public void onSuccess(Object object) {
            JSONArray jsonArray = (JSONArray) object;
            List<GatewayDeviceLog> operationLogs = ModelFactory.parseJSONArrayToOperationLogs(jsonArray);
            if (operationLogs != null) {
                operationLogList.addAll(operationLogs);
                begin += operationLogs.size();
            }
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadmore();
            operationLogListViewAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
            // Marks the pull-down as failed. The list keeps whatever it held, which after a reload
            // is empty because it was cleared before the request.
            refreshLayout.finishRefresh(false);
            refreshLayout.finishLoadmore();
        }
    };

    /**
     * Buttons and cards lead to separate paths. The buttons lock or unlock with a five-second
     * countdown, and the cards send the same command with no countdown. Key, temporary-password
     * and the two lock-command paths all read subDevice's MAC, so they assume a sub-device is set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_activity_button_lock:
                // The command is sent before the countdown starts. Both buttons stay disabled for
                // five seconds whatever the reply is.
                ALinkRequestManager.requestLockSubDevice(gateway.getUuid(), subDevice.getMac(), lockSubDeviceRequestCallBack);
                //执行倒计时
                btn_unlock.setEnabled(false);
                btn_lock.setEnabled(false);
                // Five seconds with a 10 ms tick. The text uses whole seconds by integer division,
                // so 4990 ms shows "4s" and 999 ms shows "0s". The backgrounds are set grey again
                // on every tick.
                timer = new CountDownTimer(5000, 10) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        btn_lock.setText(millisUntilFinished / 1000 + "s");
                        btn_unlock.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                        btn_lock.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                    }

                    @Override
                    public void onFinish() {
                        btn_lock.setText("关锁");
                        btn_unlock.setBackground(getResources().getDrawable(R.drawable.shape_orange_button));
                        btn_lock.setBackground(getResources().getDrawable(R.drawable.shape_orange_button));
                        btn_unlock.setEnabled(true);
                        btn_lock.setEnabled(true);
                    }
                };
                timer.start();
                break;

            case R.id.device_activity_button_unlock:
                // Mirrors the lock case with the roles of the two buttons swapped.
                ALinkRequestManager.requestUnLockSubDevice(gateway.getUuid(), subDevice.getMac(), unLockSubDeviceRequestCallBack);

                btn_lock.setEnabled(false);
                btn_unlock.setEnabled(false);
                timer = new CountDownTimer(5000, 10) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        btn_unlock.setText(millisUntilFinished / 1000 + "s");
                        btn_lock.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                        btn_unlock.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                    }

                    @Override
                    public void onFinish() {
                        btn_unlock.setText("开锁");
                        btn_lock.setBackground(getResources().getDrawable(R.drawable.shape_orange_button));
                        btn_unlock.setBackground(getResources().getDrawable(R.drawable.shape_orange_button));
                        btn_lock.setEnabled(true);
                        btn_unlock.setEnabled(true);
                    }
                };
                timer.start();
                break;

            case R.id.device_activity_button_key:
            // The key button and the key card open the same screen, passing the gateway uuid and
            // the sub-device MAC as strings.
            case R.id.gatewayDeviceActivity_keyManage:
                Intent lockUserActivityIntent = new Intent(this, GatewayDeviceKeyActivity.class);
                Bundle lockUseActivityBundle = new Bundle();
                lockUseActivityBundle.putString("uuid", gateway.getUuid());
                lockUseActivityBundle.putString("subDeviceMac", subDevice.getMac());
                lockUserActivityIntent.putExtras(lockUseActivityBundle);
                startActivity(lockUserActivityIntent);
                break;

            case R.id.gatewayDeviceActivity_setting:
                Intent deviceSettingActivityIntent = new Intent(this, GatewayDeviceSettingActivity.class);
                // The settings screen receives the whole serialized gateway, not just its uuid.
                deviceSettingActivityIntent.putExtra("gateway", gateway);
                startActivity(deviceSettingActivityIntent);
                break;

            case R.id.gatewayDeviceActivity_retrun:
                finish();
                break;

            case R.id.device_activity_button_temp_password:
            // The temporary-password button and card share this path and pass the same two extras
            // as key management.
            case R.id.gatewayDeviceActivity_tempPassword:
                Intent tempPasswordActivityIntent = new Intent(this, TempPasswordActivity.class);
                Bundle tempPasswordActivityBundle = new Bundle();
                tempPasswordActivityBundle.putString("uuid", gateway.getUuid());
                tempPasswordActivityBundle.putString("subDeviceMac", subDevice.getMac());
                tempPasswordActivityIntent.putExtras(tempPasswordActivityBundle);
                startActivity(tempPasswordActivityIntent);
                break;

            case R.id.gatewayDeviceActivity_lockRename:
                // The editor is prefilled with the name currently shown, with the cursor at its
                // end and input limited to 12 characters. The text is sent as typed, including
                // when empty.
                EditText et = new EditText(this);
                et.setText(lock_name.getText().toString());
                et.setSelection(lock_name.getText().toString().length());
                et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
                new AlertDialog.Builder(this)
                        .setTitle("输入新的设备名")
                        .setView(et)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String nickName = et.getText().toString();
                                ALinkRequestManager.requestRenameDevice(gateway.getUuid(), gateway.getModel(), nickName, new ALinkRequestManager.RequestCallBack() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        // The new nickname is stored only after the server accepts
                                        // it, and only the lock card is redrawn. A failed rename
                                        // changes nothing and shows nothing.
                                        gateway.setNickName(nickName);
                                        updateLockInfo();
                                    }

                                    @Override
                                    public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

                                    }
                                });
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                break;

            case R.id.gatewayDeviceActivity_unlock:
                // The card sends the command without disabling anything, so repeated taps send
                // repeated commands. Unlike the button, it reports both success and failure.
                ALinkRequestManager.requestUnLockSubDevice(gateway.getUuid(), subDevice.getMac(), new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        Toast.makeText(GatewayDeviceMainActivity.this, "发送开锁命令成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                        Toast.makeText(GatewayDeviceMainActivity.this, "发送开锁命令失败", Toast.LENGTH_SHORT).show();
                    }
                });
                break;

            case R.id.gatewayDeviceActivity_lock:
                // The lock card works like the unlock card, with its own success and failure
                // toasts.
                ALinkRequestManager.requestLockSubDevice(gateway.getUuid(), subDevice.getMac(), new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        Toast.makeText(GatewayDeviceMainActivity.this, "发送关锁命令成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                        Toast.makeText(GatewayDeviceMainActivity.this, "发送关锁命令失败", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }

    //根据日期查询记录
    public void refreshOperationLogListView() {
        //清空listView
        operationLogList.clear();
        operationLogListViewAdapter.notifyDataSetChanged();
        begin = 0;
        //重新获取一次ListView
        ALinkRequestManager.requestOperationLog(gateway.getUuid(), QualariaUtils.getLastMonthCurrentTime(),
                QualariaUtils.getCurrentTimeCutOffSecond(), begin, end, operationLogRequestCallBack);
        operationLogListViewAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running countdown, so its ticks no longer touch this screen's buttons after
        // destruction.
        if (timer != null) {
            timer.cancel();
        }
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
    }

    /**
     * On success it refreshes the title and name from gatewayName, and on failure it shows a
     * toast.
     */
    private ALinkRequestManager.RequestCallBack renameGatewayRequestCallBack = new ALinkRequestManager.RequestCallBack() {
        @Override
        public void onSuccess(Object object) {
            updateUI();
        }

        @Override
        public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
            Toast.makeText(GatewayDeviceMainActivity.this, "修改设备名称失败", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Redraws the action bar title with the gateway state, for example "Name(在线)" in the online
     * color, and the name and battery text. It needs a non-null subDevice.
     */
    private void updateUI() {
        if (gateway.getOnlineState().equalsIgnoreCase("on")) {
            setActionBarTitle(gatewayName + "(在线)");
            setActionBarTitleColor(R.color.deviceOnline);
        } else {
            setActionBarTitle(gatewayName + "(离线)");
            setActionBarTitleColor(R.color.logout);
        }
        textView_gatewayName.setText(gatewayName);
        textView_battery.setText(subDevice.getBattery() + "%");
    }

    /**
     * The manager flag must be set before the status request is made, because the status handling
     * decides the dialogs and the key and password buttons from it. A managerFlag of 0 means
     * manager and 1 means not; any other value leaves the flag as it was.
     */
    private ALinkRequestManager.RequestCallBack getDetailRequestCallBack = new ALinkRequestManager.RequestCallBack() {
        @Override
        public void onSuccess(Object object) {
            JSONObject data = (JSONObject) object;
            int managerFlag = data.getInteger("managerFlag");
            if (managerFlag == 0) {
                gateway.setManager(true);
            } else if (managerFlag == 1) {
                gateway.setManager(false);
            }
            isGetDetail = true;
            //获取设备当前运行状态
            ALinkRequestManager.requestGetDeviceStatusFromServer(gateway.getUuid(), getStatusFromServerCallBack);
        }

        @Override
        public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

        }
    };
}
