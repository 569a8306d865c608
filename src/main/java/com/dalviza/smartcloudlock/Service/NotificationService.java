/*
 * Android service that turns cloud push messages about the lock into alerts for the user. Its push
 * listener, registered in onCreate, accepts only the device-status-change and bind-relation-change
 * methods. It rebroadcasts each accepted message, once through LocalBroadcastManager and once as a
 * package-limited system broadcast, with the method name as the action and the raw JSON under
 * receiveMessage. The local receiver handles status changes: for an online device it builds text
 * from the battery and CmdSDS attributes. It then posts a status-bar notification when the app is
 * in the background, or opens DialogActivity otherwise. onDestroy undoes both registrations.
 */
package com.dalviza.smartcloudlock.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.IOnPushListener;
import com.dalviza.smartcloudlock.Activity.DialogActivity;
import com.dalviza.smartcloudlock.Activity.MainActivity;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

public class NotificationService extends Service {

    /**
     * Used as the notification id and advanced after each post, so background alerts stack instead
     * of replacing one another.
     */
    private int notificationId;

    @Override
    public void onCreate() {
        // Restarts from 0 on every creation, so ids from an earlier run of the service can be
        // reused.
        notificationId = 0;
        EventDispatcher.getInstance().registerOnPushListener(iOnPushListener, true);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("open.callback.unify.deviceStatusChange");
        // Registered only with LocalBroadcastManager, so it receives the local copy that
        // iOnPushListener sends, not the system-wide one.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,intentFilter);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Works only as a started service; binding returns no interface.
        return null;
    }

    /**
     * Handles the locally rebroadcast status-change messages and decides which alert, if any, to
     * show.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A status push may carry only some attributes: without CmdSDS or BatteryStatus it
            // names no event and no low battery. The attributes an event reads must be present.
            if (intent.getAction().equalsIgnoreCase("open.callback.unify.deviceStatusChange")) {
                // Expects the extras bundle, a JSON receiveMessage with params.data, and
                // data.onlineState.value; a missing piece throws here.
                Bundle bundle = intent.getExtras();
                String message = bundle.getString("receiveMessage");
                JSONObject jsonObject = JSON.parseObject(message);
                JSONObject params = jsonObject.getJSONObject("params");
                JSONObject data = params.getJSONObject("data");
                String onlineState = data.getJSONObject("onlineState").getString("value");

                // Only an online device produces alerts; any other onlineState drops the message
                // without output.
                if (onlineState.equalsIgnoreCase("on")) {
                    int cmdSDS = data.containsKey("CmdSDS") ? data.getJSONObject("CmdSDS").getInteger("value") : 0;
                    // Collects the alert text line by line; if it is still empty at the end,
                    // nothing is shown.
                    StringBuilder builder = new StringBuilder();
                    int batteryStatus = data.containsKey("BatteryStatus") ? data.getJSONObject("BatteryStatus").getInteger("value") : 0;

                    // Only the value 1 adds the low-battery line; every other value is ignored.
                    if (batteryStatus == 1) {
                        builder.append("电池电量不足");
                    }

                    // Each event case first appends a newline when the battery line is already
                    // present, so the two texts sit on separate lines.
                    switch (cmdSDS) {
                        case ALinkRequestManager.CMDSDS_UNLOCK://执行开关锁动作反馈
                            if (!builder.toString().equalsIgnoreCase("")) {
                                builder.append("\n");
                            }
                            // 0 means the unlock succeeded and details follow, 1 failure, 2 no
                            // reply from the lock; any other value adds only the separator, if one
                            // was needed.
                            int opParams = data.getJSONObject("OpParams").getInteger("value");
                            if (opParams == 0) {
                                // A UserId of "0" skips the user part but keeps the way label:
                                // user "3" with Way "1" gives 用户<3>回家啦(指纹开锁), while user "0" with
                                // Way "2" gives only (密码开锁).
                                String userIdValue = data.getJSONObject("UserId").getString("value");
                                if (!userIdValue.equalsIgnoreCase("0")) {
                                    builder.append("用户<" + userIdValue + ">回家啦");
                                }
                                String way = data.getJSONObject("Way").getString("value");
                                // Way codes follow the QualariaKey type numbers 0 to 6, plus 7 remote
                                // success and 8 opened from inside; unknown codes add nothing.
                                switch (way) {
                                    case "0":
                                        builder.append("(未知方式开锁)");
                                        break;
                                    case "1":
                                        builder.append("(指纹开锁)");
                                        break;
                                    case "2":
                                        builder.append("(密码开锁)");
                                        break;
                                    case "3":
                                        builder.append("(卡开锁)");
                                        break;
                                    case "4":
                                        builder.append("(钥匙开锁)");
                                        break;
                                    case "5":
                                        builder.append("(遥控开锁)");
                                        break;
                                    case "6":
                                        builder.append("(蓝牙开锁)");
                                        break;
                                    case "7":
                                        builder.append("远程开锁成功");
                                        break;
                                    case "8":
                                        builder.append("门内开锁");
                                        break;
                                }
                            } else if (opParams == 1) {
                                builder.append("开锁失败");
                            } else if (opParams == 2) {
                                builder.append("锁未回复");
                            }
                            break;
                        case ALinkRequestManager.CMDSDS_LOCK://关门上锁反馈
                            if (!builder.toString().equalsIgnoreCase("")) {
                                builder.append("\n");
                            }
                            builder.append("您关闭了门锁");
                            break;
                        case ALinkRequestManager.CMDSDS_ADD_KEY://增加用户反馈
                            // Log is comma-separated, with the key id in field 1 and the key type
                            // in field 2. For example, "a,5,2" yields 增加密码<5>. Fewer than three
                            // fields, or a non-numeric id or type, throws.
                            String log = data.getJSONObject("Log").getString("value");
                            String[] values = log.split(",");
                            int id = Integer.parseInt(values[1]);
                            int keyType = Integer.parseInt(values[2]);

                            if (!builder.toString().equalsIgnoreCase("")) {
                                builder.append("\n");
                            }
                            builder.append("增加");
                            // The numbers follow the QualariaKey type constants 0 to 6; any other
                            // type appends no label, leaving 增加 followed directly by the id.
                            switch (keyType) {
                                case 0:
                                    builder.append("未知");
                                    break;
                                case 1:
                                    builder.append("指纹");
                                    break;
                                case 2:
                                    builder.append("密码");
                                    break;
                                case 3:
                                    builder.append("卡");
                                    break;
                                case 4:
                                    builder.append("钥匙");
                                    break;
                                case 5:
                                    builder.append("遥控");
                                    break;
                                case 6:
                                    builder.append("蓝牙");
                                    break;
                            }
                            builder.append("<" + id + ">");
                            break;
                        case ALinkRequestManager.CMDSDS_FREEZE://门锁冻结反馈
                            if (!builder.toString().equalsIgnoreCase("")) {
                                builder.append("\n");
                            }
                            builder.append("门锁冻结");
                            break;
                        case ALinkRequestManager.CMDSDS_ILLEGAL_OPERATION://非法操作告警
                            if (!builder.toString().equalsIgnoreCase("")) {
                                builder.append("\n");
                            }
                            builder.append("非法操作警报");
                            break;
                    }

                    // Reached for every online message, but produces output only when battery or
                    // event text was added.
                    if (!builder.toString().equalsIgnoreCase("")) {
                        // Background app gets a status-bar notification; a foreground app gets the
                        // dialog activity instead.
                        if (QualariaUtils.isBackground(NotificationService.this.getApplication())) {
                            // Tapping the notification launches MainActivity the way the launcher
                            // would, and brings an existing task forward when there is one.
                            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                            mainIntent.setClass(getApplicationContext(), MainActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            // Request code 0 and the same Intent every time, so all these
                            // notifications share one PendingIntent.
                            PendingIntent pendingIntent = PendingIntent.getActivity(NotificationService.this, 0, mainIntent, 0);
                            //1. get NotificationManager
                            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            //2、使用supportV4
                            Notification notification = new NotificationCompat.Builder(context)
                                    //2.1设置Title
                                    .setContentTitle("智能门锁")
                                    //2.2设置声音震动.需要声音震动权限
                                    .setDefaults(Notification.DEFAULT_ALL)
                                    //2.3设置内容
                                    .setContentText(builder.toString())
                                    //2.5设置图标
                                    .setSmallIcon(R.drawable.lock_thumbnail)
                                    //setLargeIcon(Bitmap)  通知栏上较大图标
                                    .setLargeIcon(BitmapFactory.decodeResource(NotificationService.this.getResources(), R.drawable.lock_thumbnail))
                                    //2.6设置时间
                                    .setWhen(System.currentTimeMillis())
                                    //2.7设置通知栏的具体操作。
                                    .setContentIntent(pendingIntent)
                                    //2.8设置通知数量
                                    .setNumber(1)
                                    //2.9设置状态栏提示文字
                                    .setTicker("智能门锁")
                                    //3.1生成
                                    .build();
                            //3.2 点击后自动取消通知
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            //4. notify通知手机状态栏
                            manager.notify(notificationId, notification);
                            // Advanced after notify, so the log shows the id the next alert will
                            // use, not the one just posted.
                            notificationId++;
                            Log.e("!!!!!!", notificationId + "");
                        } else {
                            // The dialog text is prefixed with the onlineState "when" timestamp
                            // formatted by QualariaUtils.stringToDate.
                            builder.insert(0, QualariaUtils.stringToDate(data.getJSONObject("onlineState").getString("when")) + "\n");
                            // Started from a service, which has no activity task, hence
                            // FLAG_ACTIVITY_NEW_TASK; EXCLUDE_FROM_RECENTS keeps the dialog out of
                            // the recents list.
                            Intent dialogIntent = new Intent(context, DialogActivity.class);
                            dialogIntent.putExtra("message", builder.toString());
                            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(dialogIntent);
                        }
                    }
                }
            }

        }
    };

    @Override
    public void onDestroy() {
        // Matches the registrations in onCreate so neither listener outlives the service.
        EventDispatcher.getInstance().unregisterOnPushListener(iOnPushListener);
        // Must use the same LocalBroadcastManager instance and receiver object as the registration
        // in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Registered with the SDK's EventDispatcher; filter decides which pushes reach onCommand.
     */
    public IOnPushListener iOnPushListener = new IOnPushListener() {
        @Override
        public void onCommand(String message) {
            // The JSON "method" field becomes the broadcast action, which is what receivers such
            // as the one above match on.
            String method = JSON.parseObject(message).getString("method");
            Intent intent = new Intent();
            intent.setAction(method);
            Bundle bundle = new Bundle();
            bundle.putString("receiveMessage", message);//自定义的字段在这里
            intent.putExtras(bundle);
            // The local copy is made before setPackage, so it carries no package; the original is
            // then limited to this app and sent as a normal broadcast to any receivers the app
            // registers with the system.
            LocalBroadcastManager.getInstance(NotificationService.this).sendBroadcast(new Intent(intent));
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

        /**
         *   过滤函数，判断消息是否本app接受
         *
         *   @param method 消息的方法名
         *   @return true 接受 false 不接受
         */
        @Override
        public boolean filter(String method) {
            // Starts true and turns false if either accepted method matches, ignoring case; the
            // final inversion makes the result true only for deviceStatusChange and
            // deviceBindRelChange.
            boolean isFilter = true;
            isFilter = isFilter & !(method.equalsIgnoreCase("open.callback.unify.deviceStatusChange"));
            isFilter = isFilter & !(method.equalsIgnoreCase("open.deviceBindRelChange"));
            isFilter = !isFilter;
            return isFilter;
        }
    };
}
