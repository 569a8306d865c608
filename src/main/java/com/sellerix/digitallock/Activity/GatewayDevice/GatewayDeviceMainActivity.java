/*
 * Shows one gateway and the door lock attached to it: the gateway's name, picture and online
 * state, the lock's battery, the lock controls and a paged list of operation logs. The Gateway
 * comes from the launching intent, and every later step reads it without a null check. Each resume
 * asks the server for details and then for status in a chained pair of callbacks. The status
 * reply, or a status-change broadcast for this gateway, replaces subDevice and decides which
 * controls are enabled. Lock and unlock send a command with the gateway uuid and the lock MAC, and
 * the two buttons then stay locked out for five seconds.
 */
package com.sellerix.digitallock.Activity.GatewayDevice;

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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.dalviza.smartcloudlock.Activity.BaseActivity.ActionBarActivity;
import com.sellerix.digitallock.Adapter.GatewayDeviceLogListViewAdapter;
import com.sellerix.digitallock.Model.Factory.ModelFactory;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.dalviza.smartcloudlock.Model.GatewayDeviceLog;
import com.dalviza.smartcloudlock.Model.SubDevice;
import com.sellerix.digitallock.R;
import com.sellerix.digitallock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 网关密码锁的监控界面
 */
public class GatewayDeviceMainActivity extends ActionBarActivity implements View.OnClickListener {

    //从上一个Activity传递过来
    private Gateway gateway;//网关
    /**
     * Starts null and is replaced by every status reply or matching broadcast; the parser may
     * return null when no lock is attached. Its MAC is sent with lock and unlock commands and
     * passed to the key and temporary password screens.
     */
    private SubDevice subDevice;//门锁
    /**
     * Set once in initData from the nickname, or the display name when there is no nickname;
     * updateUI reuses it for the title and the top name.
     */
    private String gatewayName;

    //顶部信息
    private TextView textView_gatewayName;//网关名称
    /**
     * Filled only by updateUI with the lock battery as a bare percentage, for example "80%".
     */
    private TextView textView_battery;//电量

    //刷新组件
    private RefreshLayout refreshLayout;
    //操作记录
    private List<GatewayDeviceLog> operationLogList;
    /**
     * Bound to operationLogList, which is cleared and appended in place, so notifyDataSetChanged
     * is enough to redraw after each change.
     */
    private GatewayDeviceLogListViewAdapter operationLogListViewAdapter;
    private ListView operationLogListView;

    //4个按钮
    private Button btn_unlock;
    private Button btn_lock;
    private Button btn_key;
    private Button btn_tempPassword;

    //开锁和关锁后按钮5秒倒计时
    private CountDownTimer timer;

    //分页操作
    private int begin = 0;
    /**
     * begin is the offset of the next page and grows by the number of logs each reply returns; end
     * is sent unchanged with every request.
     */
    private int end = 10;

    //dialog,用于没有输入门锁的弹出
    private AlertDialog dialog;
    //用于不是设备认证者
    private AlertDialog cancelDialog;

    //获取到设备详情后置为true
    private boolean isGetDetail;

    //4个layout
    private LinearLayout unlockLayout;
    private LinearLayout lockLayout;
    private LinearLayout keyManageLayout;
    private LinearLayout tempPasswordLayout;

    //显示设备的信息
    private ImageView lock_icon;
    /**
     * The card views below show the gateway picture, name and online state, and the lock battery
     * once a sub-device is known.
     */
    private TextView lock_name;
    private ProgressBar lock_powerProgressBar;
    private TextView lock_powerText;
    private ImageView lock_onlineStatePoint;
    private TextView lock_onlineStateText;

    /**
     * The steps run in this order: set the layout, read the gateway, look up the cards, build the
     * two dialogs, call super.onCreate, then register the receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        QualariaUtils.setTransparentStatusBar(this);
        setContentView(R.layout.activity_device_new);
        // Must come before initComponent, because updateLockInfo inside it reads the gateway's
        // thumbnail, name and online state.
        getDataFromLastActivity();
        initComponent();

        // Shown to managers when a status reply carries no lock, and it cannot be dismissed by
        // tapping outside. "Yes" greys the controls and opens the add-sub-device screen with the
        // gateway uuid. "No" only greys the controls.
        dialog = new AlertDialog.Builder(this).setCancelable(false).setTitle("你暂时没有门锁\n是否需要添加").setPositiveButton("是", new DialogInterface.OnClickListener() {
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
                disableLockControls();
            }
        }).create();
        // The non-manager counterpart of the dialog above: it only acknowledges the message and
        // greys the controls, with no way to add a lock.
        cancelDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle("该设备没有子设备").setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                disableLockControls();
            }
        }).create();
        super.onCreate(savedInstanceState);
        //监听设备状态变化，刷新状态和电量
        IntentFilter intentFilter = new IntentFilter();
        // Status pushes are filtered by uuid in the receiver. A deletion-success broadcast closes
        // this screen.
        intentFilter.addAction("open.callback.unify.deviceStatusChange");
        intentFilter.addAction("deleteDeviceSuccess");
        QualariaUtils.registerReceiver(this, receiver, intentFilter);
    }

    /**
     * 没有门锁时没有可操作的对象，卡片和按钮都不可点击，等门锁上线后再恢复
     */
    private void disableLockControls() {
        // The cards are disabled as well as the buttons because both are wired to onClick and can
        // send commands. Only a status with lock online state 1 enables them again.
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
     * 从上一个Activity获取数据
     */
    private void getDataFromLastActivity() {
        Intent intent = getIntent();
        // The extra must be present; a missing gateway would fail at the first uuid or name
        // lookup.
        gateway = (Gateway) intent.getSerializableExtra("gateway");
    }

    /**
     * Looks up the card views, routes their clicks to onClick, and fills them once from the
     * gateway. The battery row is left empty unless a sub-device is already known.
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

    /**
     * 弹出界面就获取网关的详情
     */
    @Override
    protected void onResume() {
        // Runs on every return to this screen, for example after adding a lock, so manager rights
        // and lock state are fetched again each time.
        super.onResume();
        //从服务器获取设备详細信息
        ALinkRequestManager.requestGetDetail(gateway.getUuid(), getDetailRequestCallBack);
    }

    private void updateLockInfo() {
        //显示界面信息
        DisplayImageOptions options =
                new DisplayImageOptions.Builder()
                        //加载时显示的图片
                        .showImageOnLoading(R.drawable.image_onloading)
                        //加载失败的时候
                        .showImageOnFail(R.drawable.image_onfail)
                        //设置下载的图片是否在内存中缓存
                        .cacheInMemory(true)
                        //设置下载的图片是否在磁盘中缓存
                        .cacheOnDisk(true)
                        //设置图片解码的方式
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
        // The image loads asynchronously, showing a placeholder while loading and a fallback
        // picture on failure. It is cached in memory and on disk and decoded as RGB_565, which
        // uses 2 bytes per pixel.
        ImageLoader.getInstance().displayImage(gateway.getThumbnail(), lock_icon, options);

        // A nickname set through the rename dialog takes precedence over the display name.
        if (gateway.getNickName() != null) {
            lock_name.setText(gateway.getNickName());
        } else {
            lock_name.setText(gateway.getDisplayName());
        }
        //在线状态
        if (gateway.getOnlineState().equalsIgnoreCase("on")) {
            // Any state other than "on", compared ignoring case, falls through to the offline
            // look.
            lock_onlineStatePoint.setImageResource(R.drawable.online_point);
            lock_onlineStateText.setText("当前在线");
            lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOnline));
        } else {
            lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
            lock_onlineStateText.setText("当前离线");
            lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOffline));
        }

        // With a battery of 80 the text reads "电量:80%" and the progress bar is set to 80.
        if (subDevice != null) {
            lock_powerText.setText("电量:" + subDevice.getBattery() + "%");
            lock_powerProgressBar.setProgress(subDevice.getBattery());
        }
    }

    /**
     * 初始化数据和控件
     */
    @Override
    public void initData() {
        // Creates an empty placeholder sub-device, which stays in place until the first status
        // reply or push replaces it. The gateway is read from the intent again here.
        subDevice = new SubDevice();
        //获取网关
        Intent intent = getIntent();
        gateway = (Gateway) intent.getSerializableExtra("gateway");

        if (gateway.getNickName() != null) {
            gatewayName = gateway.getNickName();
        } else {
            gatewayName = gateway.getDisplayName();
        }
        // The title carries the online or offline tag and a matching colour; updateUI repeats this
        // same check after each status update.
        if (gateway.getOnlineState().equalsIgnoreCase("on")) {
            setActionBarTitle(gatewayName + "(在线)");
            setActionBarTitleColor(R.color.deviceOnline);
        } else {
            setActionBarTitle(gatewayName + "(离线)");
            setActionBarTitleColor(R.color.logout);
        }

        //获取网关图标
        ImageView device_activity_icon = findViewById(R.id.device_activity_icon);
        DisplayImageOptions options =
                new DisplayImageOptions.Builder()
                        //加载时显示的图片
                        .showImageOnLoading(R.drawable.image_onloading)
                        //加载失败的时候
                        .showImageOnFail(R.drawable.image_onfail)
                        //设置下载的图片是否在内存中缓存
                        .cacheInMemory(true)
                        //设置下载的图片是否在磁盘中缓存
                        .cacheOnDisk(true)
                        //设置图片解码的方式
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
        ImageLoader.getInstance().displayImage(gateway.getThumbnail(), device_activity_icon, options);


        //顶部名称和电量
        textView_gatewayName = findViewById(R.id.device_activity_name);
        TextView reName = findViewById(R.id.device_activity_rename);
        textView_gatewayName.setText(gatewayName);
        textView_battery = findViewById(R.id.device_activity_lock_battery);
        reName.setOnClickListener(this);

        // Settings receives the whole Gateway object, not just its uuid.
        LinearLayout settingLayout = findViewById(R.id.gatewayDeviceActivity_setting);
        settingLayout.setOnClickListener(this);

        // The back arrow simply finishes this activity.
        LinearLayout returnArrow = findViewById(R.id.gatewayDeviceActivity_retrun);
        returnArrow.setOnClickListener(this);

        //操作记录
        operationLogListView = findViewById(R.id.gatewayDeviceActivity_operationList);
        // This is the adapter's backing list, so it must be mutated in place rather than
        // reassigned.
        operationLogList = new ArrayList<>();//分页查询所用
        operationLogListViewAdapter = new GatewayDeviceLogListViewAdapter(this, operationLogList);
        operationLogListView.setAdapter(operationLogListViewAdapter);

        //刷新组件设置
        refreshLayout = findViewById(R.id.gatewayDeviceActivity_refreshLayout);
        //设置刷新头部
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));
        // Pull-down discards the loaded pages and starts again from offset 0.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                refreshOperationLogListView();
            }
        });
        // Load-more asks for the next page from the current begin. The time window, from one month
        // ago up to now, is recomputed for each request.
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                //设置分页查询的条件,每一次都将开始的位置算出并传给服务器
                ALinkRequestManager.requestOperationLog(gateway.getUuid(), QualariaUtils.getLastMonthCurrentTime(), QualariaUtils.getCurrentTimeCutOffSecond(), begin, end, operationLogRequestCallBack);
            }
        });
        //Button部分
        btn_unlock = findViewById(R.id.device_activity_button_unlock);
        btn_lock = findViewById(R.id.device_activity_button_lock);
        btn_key = findViewById(R.id.device_activity_button_key);
        btn_tempPassword = findViewById(R.id.device_activity_button_temp_password);

        //设置按钮初始不可点击,等到获取得到门锁之后再点击
        btn_unlock.setEnabled(false);
        // The buttons start disabled and are enabled only by a status with lock online state 1;
        // key and temporary password are enabled only for managers. The cards are not disabled
        // here.
        btn_lock.setEnabled(false);
        btn_key.setEnabled(false);
        btn_tempPassword.setEnabled(false);

        btn_unlock.setOnClickListener(this);
        btn_lock.setOnClickListener(this);
        btn_key.setOnClickListener(this);
        btn_tempPassword.setOnClickListener(this);


        // Loads the first page as soon as the screen is set up.
        refreshOperationLogListView();
    }

    /**
     * 所有点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Both the buttons and the cards send lock and unlock commands. Only the buttons start the
        // countdown; the cards only report the result in a toast.
        switch (v.getId()) {
            case R.id.device_activity_button_unlock:
                //开锁
                ALinkRequestManager.requestUnLockSubDevice(gateway.getUuid(), subDevice.getMac(), unLockSubDeviceRequestCallBack);
                // Both buttons are disabled before the countdown starts, so neither command can be
                // sent again during it. Re-enabling depends only on the timer, not on the request
                // result.
                btn_lock.setEnabled(false);
                btn_unlock.setEnabled(false);
                // Runs 5000 ms with 10 ms ticks. The label shows whole seconds by integer
                // division: 4990 ms shows "4s" and the last ticks show "0s". Each tick also
                // re-applies the grey backgrounds.
                timer = new CountDownTimer(5000, 10) {
                    /**
                     * Callback fired on regular interval.
                     *
                     * @param millisUntilFinished The amount of time until finished.
                     */
                    @Override
                    public void onTick(long millisUntilFinished) {
                        btn_unlock.setText(millisUntilFinished / 1000 + "s");
                        btn_lock.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                        btn_unlock.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                    }

                    /**
                     * Callback fired when the time is up.
                     */
                    @Override
                    public void onFinish() {
                        // Restores the label and the orange backgrounds and enables both buttons,
                        // whatever the request returned.
                        btn_unlock.setText("开锁");
                        btn_lock.setBackground(getResources().getDrawable(R.drawable.shape_orange_button));
                        btn_unlock.setBackground(getResources().getDrawable(R.drawable.shape_orange_button));
                        btn_lock.setEnabled(true);
                        btn_unlock.setEnabled(true);
                    }
                };
                timer.start();
                break;
            case R.id.device_activity_button_lock:
                //关锁
                ALinkRequestManager.requestLockSubDevice(gateway.getUuid(), subDevice.getMac(), lockSubDeviceRequestCallBack);
                btn_unlock.setEnabled(false);
                btn_lock.setEnabled(false);
                // Same countdown as for unlock, but the seconds appear on the lock button instead.
                timer = new CountDownTimer(5000, 10) {
                    /**
                     * Callback fired on regular interval.
                     *
                     * @param millisUntilFinished The amount of time until finished.
                     */
                    @Override
                    public void onTick(long millisUntilFinished) {
                        btn_lock.setText(millisUntilFinished / 1000 + "s");
                        btn_unlock.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                        btn_lock.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
                    }

                    /**
                     * Callback fired when the time is up.
                     */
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
            case R.id.gatewayDeviceActivity_setting:
                //设置
                Intent deviceSettingActivityIntent = new Intent(this, GatewayDeviceSettingActivity.class);
                deviceSettingActivityIntent.putExtra("gateway", gateway);
                startActivity(deviceSettingActivityIntent);
                break;
            // Unlike the button, this path reports both success and failure in a toast and does
            // not disable anything.
            case R.id.gatewayDeviceActivity_unlock:
                //开锁
                ALinkRequestManager.requestUnLockSubDevice(gateway.getUuid(), subDevice.getMac(), new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        Toast.makeText(GatewayDeviceMainActivity.this, "发送开锁命令成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailed(TransitoryRequest transitoryRequest, AError error) {
                        Toast.makeText(GatewayDeviceMainActivity.this, "发送开锁命令失败", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.gatewayDeviceActivity_lock:
                //关锁
                ALinkRequestManager.requestLockSubDevice(gateway.getUuid(), subDevice.getMac(), new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        Toast.makeText(GatewayDeviceMainActivity.this, "发送关锁命令成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailed(TransitoryRequest transitoryRequest, AError error) {
                        Toast.makeText(GatewayDeviceMainActivity.this, "发送关锁命令失败", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.gatewayDeviceActivity_keyManage:
                //钥匙管理
                Intent lockUserActivityIntent = new Intent(this, GatewayDeviceKeyActivity.class);
                // The key screen needs both the gateway uuid and the lock MAC to address the lock.
                Bundle lockUseActivityBundle = new Bundle();
                lockUseActivityBundle.putString("uuid", gateway.getUuid());
                lockUseActivityBundle.putString("subDeviceMac", subDevice.getMac());
                lockUserActivityIntent.putExtras(lockUseActivityBundle);
                startActivity(lockUserActivityIntent);
                break;
            case R.id.gatewayDeviceActivity_tempPassword:
                //临时密码
                Intent tempPasswordActivityIntent = new Intent(this, TempPasswordActivity.class);
                Bundle tempPasswordActivityBundle = new Bundle();
                tempPasswordActivityBundle.putString("uuid", gateway.getUuid());
                tempPasswordActivityBundle.putString("subDeviceMac", subDevice.getMac());
                tempPasswordActivityIntent.putExtras(tempPasswordActivityBundle);
                startActivity(tempPasswordActivityIntent);
                break;
            case R.id.gatewayDeviceActivity_lockRename:
                //重命名
                EditText et = new EditText(this);
                // The editor is pre-filled with the current card name and the cursor is placed at
                // its end. The length filter below caps input at 12 characters; empty text is not
                // checked.
                et.setText(lock_name.getText().toString());
                et.setSelection(lock_name.getText().toString().length());
                //限制EditText的输入长度
                et.setFilters(
                        new InputFilter[]{
                                new InputFilter.LengthFilter(12)
                        }
                );
                // On confirm, the text is sent with the gateway uuid and model. Cancel just closes
                // the dialog.
                new AlertDialog.Builder(this).setTitle("输入新的设备名").setView(et).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String nickName = et.getText().toString();
                        ALinkRequestManager.requestRenameDevice(gateway.getUuid(), gateway.getModel(), nickName, new ALinkRequestManager.RequestCallBack() {
                            @Override
                            public void onSuccess(Object object) {
                                // Only the card is redrawn. The action bar title and the top name
                                // come from gatewayName, which this path leaves unchanged. A
                                // failed rename gives no feedback.
                                gateway.setNickName(nickName);
                                updateLockInfo();
                            }

                            @Override
                            public void onFailed(TransitoryRequest transitoryRequest, AError error) {

                            }
                        });
                    }
                }).setNegativeButton("取消", null).show();
                break;
            case R.id.gatewayDeviceActivity_retrun:
                //返回
                finish();
                break;
        }
    }


    /********下拉刷新执行的操作*********/
    /**
     * 下拉刷新对应操作
     */
    //ListView下拉刷新刷新
    public void refreshOperationLogListView() {
        //将ListView的内容清空
        operationLogList.clear();
        // Empties the view at once, so old logs are not shown while the first page loads.
        operationLogListViewAdapter.notifyDataSetChanged();
        //设置新的分页查询的条件,每一次都将开始的位置算出并传给服务器;实际上就是让begin=0
        begin = 0;
        // Requests the first page from offset 0 with the same end. The reply is appended by
        // operationLogRequestCallBack.
        ALinkRequestManager.requestOperationLog(gateway.getUuid(), QualariaUtils.getLastMonthCurrentTime(), QualariaUtils.getCurrentTimeCutOffSecond(), begin, end, operationLogRequestCallBack);
        operationLogListViewAdapter.notifyDataSetChanged();
    }


    //分页获取操作记录,当开始位置不为0时,说明是分页查询
    private ALinkRequestManager.RequestCallBack operationLogRequestCallBack = new ALinkRequestManager.RequestCallBack() {
        // One callback serves both pull-down and load-more, so it stops both animations. It
        // appends the page and advances begin by its size: begin 0 with 10 logs returned gives 10
        // as the next offset. A null result appends nothing and leaves begin unchanged.
        @Override
        public void onSuccess(Object object) {
            //当开始位置不为0时,说明是分页查询
            JSONArray jsonArray = (JSONArray) object;
            List<GatewayDeviceLog> operationLogs = ModelFactory.parseJSONArrayToOperationLogs(jsonArray);
            //加一个判断,判断查询出来的日志是否有内容
            if (operationLogs != null) {
                operationLogList.addAll(operationLogs);
                begin += operationLogs.size();
            }
            //刷新完毕,记得放这里面
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadmore();
            operationLogListViewAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFailed(TransitoryRequest transitoryRequest, AError error) {
            // The refresh is marked failed but begin is unchanged, so the next load-more asks for
            // the same offset again.
            refreshLayout.finishRefresh(false);
            refreshLayout.finishLoadmore();
            //刷新失败
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the latest timer stops onTick and onFinish from touching views after
        // destruction. Then the status receiver is unregistered.
        if (timer != null)
            timer.cancel();
        unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Switches on the two actions registered in onCreate; any other action does nothing.
            switch (action) {
                case "open.callback.unify.deviceStatusChange":
                    //设备状态变化广播，更新设备的在线和离线状态
                    String receiveMessage = intent.getExtras().getString("receiveMessage");
                    // The push carries a JSON string whose params object holds the uuid and data.
                    // A push for any other uuid breaks out before anything is updated, including
                    // the log list.
                    JSONObject jsonObject = JSON.parseObject(receiveMessage).getJSONObject("params");
                    //其他设备的推送与本网关无关
                    if (!gateway.getUuid().equals(jsonObject.getString("uuid"))) {
                        break;
                    }
                    JSONObject data = jsonObject.getJSONObject("data");

                    // The gateway online state is stored first, so the titles drawn by updateUI
                    // reflect it.
                    String onlineState = data.getJSONObject("onlineState").getString("value");
                    gateway.setOnlineState(onlineState);

                    // A null sub-device means no lock is attached. Managers get the add-lock
                    // dialog, shown only if it is not already open; other users get the
                    // acknowledgement dialog.
                    subDevice = ModelFactory.parseJSONObjectToSubDevice(data);
                    if (subDevice == null) {
                        if (gateway.isManager()) {
                            if (!dialog.isShowing()) {
                                dialog.show();
                            }
                        } else {
                            cancelDialog.show();
                        }
                    } else {
                        // Online state 0 shows a toast and greys the four buttons but leaves the
                        // cards enabled. State 1 enables the cards and lock and unlock, and also
                        // key and temporary password for managers. Any other value changes no
                        // controls, but the labels below are still refreshed.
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
                            }
                        }
                        updateLockInfo();
                        updateUI();
                    }


                    //没有CmdSDS的推送不带命令，按1处理
                    JSONObject jsonObjectCmdSDS = data.getJSONObject("CmdSDS");
                    // A push without CmdSDS is treated as command 1. The log list reloads from
                    // offset 0 unless the command equals either of the two ALinkRequestManager
                    // constants.
                    int cmdSDS = jsonObjectCmdSDS != null ? jsonObjectCmdSDS.getInteger("value") : 1;
                    if (cmdSDS != ALinkRequestManager.CMDSDS_SUB_DEVICE_ONLINE && cmdSDS != ALinkRequestManager.CMDSDS_GET_INFO) {
                        refreshOperationLogListView();
                    }
                    break;
                case "deleteDeviceSuccess":
                    // Closes the screen once a device has been deleted.
                    finish();
                    break;
            }
        }
    };

    /**
     * Reads subDevice without a null check; it is called only from branches where a sub-device was
     * just parsed.
     */
    private void updateUI() {
        //显示在线离线
        if (gateway.getOnlineState().equalsIgnoreCase("on")) {
            setActionBarTitle(gatewayName + "(在线)");
            setActionBarTitleColor(R.color.deviceOnline);
        } else {
            setActionBarTitle(gatewayName + "(离线)");
            setActionBarTitleColor(R.color.logout);
        }
        //设置网关名字
        textView_gatewayName.setText(gatewayName);

        //显示电量
        textView_battery.setText(subDevice.getBattery() + "%");

    }

    /**
     * managerFlag 0 marks the user as manager and 1 as not; any other value keeps the previous
     * flag. The status fetch is chained here so manager rights are known before the status reply
     * decides which controls to enable.
     */
    private ALinkRequestManager.RequestCallBack getDetailRequestCallBack = new ALinkRequestManager.RequestCallBack() {
        @Override
        public void onSuccess(Object object) {
            JSONObject jsonObject = (JSONObject) object;
            int managerFlag = jsonObject.getInteger("managerFlag");
            //0 为认证者 1 为被授权者
            if (managerFlag == 0) {
                gateway.setManager(true);
            } else if (managerFlag == 1) {
                gateway.setManager(false);
            }
            isGetDetail = true;
            ALinkRequestManager.requestGetDeviceStatusFromServer(gateway.getUuid(), getStatusFromServerCallBack);
        }

        @Override
        public void onFailed(TransitoryRequest transitoryRequest, AError error) {

        }
    };


    /**
     * The reply has the same shape as a push's data and goes through the same decisions. In
     * addition, a non-manager with an online lock gets key and temporary password explicitly
     * greyed. Failure leaves the screen as it was.
     */
    private ALinkRequestManager.RequestCallBack getStatusFromServerCallBack = new ALinkRequestManager.RequestCallBack() {
        @Override
        public void onSuccess(Object object) {
            JSONObject data = (JSONObject) object;
            //网关在线状态
            String onlineState = data.getJSONObject("onlineState").getString("value");
            gateway.setOnlineState(onlineState);
            subDevice = ModelFactory.parseJSONObjectToSubDevice(data);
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
                updateUI();
                updateLockInfo();
            }
        }

        @Override
        public void onFailed(TransitoryRequest transitoryRequest, AError error) {
            //从服务器获取设备状态失败
        }
    };

    /**
     * Only success is shown to the user. The button countdown runs the same whether or not the
     * request succeeds.
     */
    private ALinkRequestManager.RequestCallBack unLockSubDeviceRequestCallBack = new ALinkRequestManager.RequestCallBack() {
        @Override
        public void onSuccess(Object object) {
            Toast.makeText(GatewayDeviceMainActivity.this, "发送开锁命令成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailed(TransitoryRequest transitoryRequest, AError error) {
            //发送开锁命令失败
        }
    };

    /**
     * The lock counterpart of the callback above: a toast on success, nothing on failure.
     */
    private ALinkRequestManager.RequestCallBack lockSubDeviceRequestCallBack = new ALinkRequestManager.RequestCallBack() {
        @Override
        public void onSuccess(Object object) {
            Toast.makeText(GatewayDeviceMainActivity.this, "发送关锁命令成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailed(TransitoryRequest transitoryRequest, AError error) {
            //发送关锁命令失败
        }
    };


    private ALinkRequestManager.RequestCallBack renameGatewayRequestCallBack = new ALinkRequestManager.RequestCallBack() {
        @Override
        public void onSuccess(Object object) {
            //修改昵称成功
            updateUI();
        }

        @Override
        public void onFailed(TransitoryRequest transitoryRequest, AError error) {
            //修改昵称失败
            Toast.makeText(GatewayDeviceMainActivity.this, "修改设备名称失败", Toast.LENGTH_SHORT).show();
        }
    };
}
