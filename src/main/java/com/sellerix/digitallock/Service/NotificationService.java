/*
 * Runs as a started, unbound Android service that turns cloud push messages about a lock into
 * alerts for the user. The push listener accepts only device-status and bind-change methods and
 * rebroadcasts each raw message with its method as the action, both package-wide and through
 * LocalBroadcastManager. The local receiver registered in onCreate picks up status changes, reads
 * the online state, battery flag and CmdSDS event code, and builds one alert text. In the
 * background that text becomes a notification opening MainActivity; otherwise it appears, prefixed
 * by a timestamp, in DialogActivity.
 */
package com.sellerix.digitallock.Service;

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
import com.sellerix.digitallock.Activity.MainActivity;
import com.sellerix.digitallock.R;
import com.sellerix.digitallock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

/**
 * 后台Service
 * 用于数据接收、解析与notification、activity的弹出
 */

public class NotificationService extends Service{

    /**
     * Id for the next notification: reset to 0 in onCreate and raised after each notify, so alerts
     * stack instead of replacing one another.
     */
    private int notificationId;

    @Override
    public void onCreate() {
        notificationId = 0;
        //注册回调接口
        EventDispatcher.getInstance().registerOnPushListener(iOnPushListener, true);

        // Only the status-change action is registered locally, so bind-change messages go out from
        // onCommand but never reach this receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("open.callback.unify.deviceStatusChange");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Matches the registrations in onCreate so neither listener outlives the service.
        EventDispatcher.getInstance().unregisterOnPushListener(iOnPushListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only when started.
        return null;
    }

    /**
     * 回调接口
     * 后台接受到消息后，进行小范围筛选
     * 通过Filter方法返回true的消息，回调接受
     * 之后发送广播
     */

    public IOnPushListener iOnPushListener =  new IOnPushListener() {
        @Override
        public boolean filter(String method) {
            //需要回调设备状态信息与绑定关系变化信息
            boolean isFilter = method.equalsIgnoreCase("open.callback.unify.deviceStatusChange") | method.equalsIgnoreCase("open.deviceBindRelChange");
            // The two negations cancel, so filter returns true exactly when method equals either
            // name, ignoring case; the | evaluates both comparisons, and method must be non-null.
            isFilter = !isFilter;
            return !isFilter;
        }

        // The message must be a JSON object with a method string; that string becomes the intent
        // action, so receivers match on the same names filter accepted.
        @Override
        public void onCommand(String message) {
            //需要得到回调信息中的method值，发送广播
            String action = JSON.parseObject(message).getString("method");
            Intent intent = new Intent();
            intent.setAction(action);
            // setPackage keeps the system-wide broadcast inside this app's package.
            intent.setPackage(getPackageName());

            Bundle bundle = new Bundle();
            // The whole raw JSON travels under receiveMessage, which onReceive reads back and
            // parses again.
            bundle.putString("receiveMessage",message);
            intent.putExtras(bundle);

            // Sent twice; only the local copy reaches receiver below, since it is registered
            // solely with LocalBroadcastManager.
            sendBroadcast(intent);
            LocalBroadcastManager.getInstance(NotificationService.this).sendBroadcast(intent);

        }
    };

    /**
     * 广播
     * 用于解析回调消息
     */

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only status changes are parsed; the JSON must hold params.data, whose fields are
            // objects carrying a value key.
            if(intent.getAction().equalsIgnoreCase("open.callback.unify.deviceStatusChange")){
                // Extras are present for intents built by onCommand, which always attaches the
                // bundle.
                String message = intent.getExtras().getString("receiveMessage");
                JSONObject jsonObject = JSON.parseObject(message);
                JSONObject params = jsonObject.getJSONObject("params");
                JSONObject data = params.getJSONObject("data");
                // A push may lack CmdSDS or BatteryStatus: it then names no event and no low
                // battery. The other fields an event reads must be present.
                String status = data.getJSONObject("onlineState").getString("value");
                //仅在设备在线时处理消息
                if(status.equalsIgnoreCase("on")){
                    //回调中CmdSDS代表信息类型
                    int CmdSDS = data.containsKey("CmdSDS") ? data.getJSONObject("CmdSDS").getInteger("value") : 0;
                    // Only battery value 1 counts as low; a missing field reads as 0.
                    int battery = data.containsKey("BatteryStatus") ? data.getJSONObject("BatteryStatus").getInteger("value") : 0;

                    // Collects the whole alert, and if it is still empty at the end nothing is
                    // shown. Each event case adds a newline first only when the low-battery line
                    // is already there.
                    StringBuilder stringBuilder = new StringBuilder();
                    if(battery == 1){
                        stringBuilder.append("电池电量不足");
                    }
                    // Event codes are ALinkRequestManager constants; a code matching no case adds
                    // no text.
                    switch (CmdSDS){
                        case ALinkRequestManager.CMDSDS_UNLOCK:
                            //开锁
                            if(!stringBuilder.toString().equalsIgnoreCase(""))
                                stringBuilder.append("\n");
                            // OpParams 0 is a completed unlock, 1 a failed unlock and 2 no reply
                            // from the lock; other values add no event text.
                            int opParams = data.getJSONObject("OpParams").getInteger("value");
                            if(opParams == 0){
                                // UserId "0" leaves out the user phrase, so only the way text
                                // follows; e.g. UserId "12" with Way "2" gives "用户<12>回家啦(密码开锁)",
                                // a user-came-home line tagged as a password unlock.
                                String userId = data.getJSONObject("UserId").getString("value");
                                //Way为回调中用户开锁方式代码
                                String way = data.getJSONObject("Way").getString("value");
                                if(!userId.equalsIgnoreCase("0")){
                                    stringBuilder.append("用户<"+userId+">回家啦");
                                }
                                // Way codes 1 to 6 follow the key type codes in QualariaKey; an
                                // unknown code adds nothing.
                                switch (way){
                                    case "1":
                                        stringBuilder.append("(指纹开锁)");
                                        break;
                                    case "2":
                                        stringBuilder.append("(密码开锁)");
                                        break;
                                    case "3":
                                        stringBuilder.append("(卡开锁)");
                                        break;
                                    case "4":
                                        stringBuilder.append("(钥匙开锁)");
                                        break;
                                    case "5":
                                        stringBuilder.append("(遥控开锁)");
                                        break;
                                    case "6":
                                        stringBuilder.append("(蓝牙开锁)");
                                        break;
                                    // Codes 7, 8 and 0 lie outside the key-type mapping: remote
                                    // unlock success, unlocked from inside, and unknown way; 7 and
                                    // 8 add text without parentheses.
                                    case "7":
                                        stringBuilder.append("远程开锁成功");
                                        break;
                                    case "8":
                                        stringBuilder.append("门内开锁");
                                        break;
                                    case "0":
                                        stringBuilder.append("(未知方式开锁)");
                                        break;
                                }
                            }else if(opParams == 1){
                                stringBuilder.append("开锁失败");
                            }else if(opParams == 2){
                                stringBuilder.append("锁未回复");
                            }
                            break;
                        case ALinkRequestManager.CMDSDS_LOCK:
                            //关锁
                            if(!stringBuilder.toString().equalsIgnoreCase(""))
                                stringBuilder.append("\n");
                            // A fixed line; a lock event reads no other fields.
                            stringBuilder.append("您关闭了门锁");
                            break;
                        case ALinkRequestManager.CMDSDS_ADD_KEY:
                            //增加用户
                            String log = data.getJSONObject("Log").getString("value");
                            // Log is comma-separated and needs at least three fields: field 1 is
                            // the key index, field 2 the key type and field 0 is unused here.
                            // Fewer fields throw ArrayIndexOutOfBoundsException and non-numeric
                            // ones NumberFormatException, out of onReceive. E.g. "a,5,2" gives
                            // "增加密码<5>", password key 5 added.
                            String[] values = log.split(",");

                            int logIndex = Integer.parseInt(values[1]);
                            int keyType = Integer.parseInt(values[2]);
                            if(!stringBuilder.toString().equalsIgnoreCase(""))
                                stringBuilder.append("\n");
                            stringBuilder.append("增加");
                            // Type codes follow QualariaKey's constants 0 to 6; any other code
                            // adds no type word, leaving e.g. "增加<5>".
                            switch (keyType){
                                case 0:
                                    stringBuilder.append("未知");
                                    break;
                                case 1:
                                    stringBuilder.append("指纹");
                                    break;
                                case 2:
                                    stringBuilder.append("密码");
                                    break;
                                case 3:
                                    stringBuilder.append("卡");
                                    break;
                                case 4:
                                    stringBuilder.append("钥匙");
                                    break;
                                case 5:
                                    stringBuilder.append("遥控");
                                    break;
                                case 6:
                                    stringBuilder.append("蓝牙");
                                    break;
                                default:
                                    break;
                            }
                            stringBuilder.append("<"+logIndex+">");
                            break;
                        // Freeze and illegal-operation alerts read nothing beyond CmdSDS.
                        case ALinkRequestManager.CMDSDS_FREEZE:
                            if(!stringBuilder.toString().equalsIgnoreCase(""))
                                stringBuilder.append("\n");
                            stringBuilder.append("门锁冻结");
                            break;
                        case ALinkRequestManager.CMDSDS_ILLEGAL_OPERATION:
                            if(!stringBuilder.toString().equalsIgnoreCase(""))
                                stringBuilder.append("\n");
                            stringBuilder.append("非法操作警报");
                            break;
                        default:
                            break;
                    }

                    // Any collected text, a low-battery line alone included, is shown; the path
                    // depends on QualariaUtils.isBackground.
                    if(!stringBuilder.toString().equalsIgnoreCase("")){
                        if(QualariaUtils.isBackground(getApplication())){
                            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                            mainIntent.setClass(getApplicationContext(), MainActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK is required when launching an activity from
                            // outside an activity context.
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                            // Request code 0 and no flags give every notification an equal
                            // PendingIntent, so each opens MainActivity the same way.
                            PendingIntent pi = PendingIntent.getActivity(NotificationService.this, 0, mainIntent, 0);
                            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                            Notification notification = new NotificationCompat.Builder(context)
                                    .setContentTitle("智能门锁")
                                    .setDefaults(Notification.DEFAULT_ALL)
                                    .setContentText(stringBuilder.toString())
                                    .setSmallIcon(R.drawable.lock_thumbnail)
                                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.lock_thumbnail))
                                    .setWhen(System.currentTimeMillis())
                                    .setContentIntent(pi)
                                    .setNumber(1)
                                    .setTicker("智能门锁")
                                    .build();
                            // The notification disappears once tapped.
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            manager.notify(notificationId, notification);

                            // Raised after notify so the next alert gets its own id; the log shows
                            // the id the next alert will use.
                            notificationId ++;
                            Log.e("!!!!!!",""+notificationId);

                        }else {
                            // Foreground path: the onlineState "when" value, formatted by
                            // QualariaUtils.stringToDate, becomes the first line above the alert
                            // text.
                            JSONObject time = data.getJSONObject("onlineState");
                            String when = QualariaUtils.stringToDate(time.getString("when"));
                            stringBuilder.insert(0,when+"\n");

                            Intent dialogIntent = new Intent(context, DialogActivity.class);
                            dialogIntent.putExtra("message",stringBuilder.toString());
                            // NEW_TASK is needed because startActivity runs from a service;
                            // EXCLUDE_FROM_RECENTS keeps the dialog out of the recents list.
                            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(dialogIntent);
                        }
                    }
                }
            }
        }
    };

}
