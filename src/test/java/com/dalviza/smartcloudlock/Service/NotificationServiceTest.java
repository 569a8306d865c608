/*
 * Tests how NotificationService turns the cloud's pushes into local broadcasts and into either a
 * DialogActivity or a system notification. Each test signs in with MessageRig's gateway, creates
 * the service into the service field, pushes events through IotCloud or straight into the
 * EventDispatcher, then reads Robolectric's broadcast list, started activities and notification
 * manager. Whether the app counts as in front is set with MessageRig.setAppImportance; left alone,
 * Robolectric reports it as foreground. tearDown destroys whatever is in the service field, so
 * each test leaves a controller there, even after destroying its own.
 */
package com.dalviza.smartcloudlock.Service;

import static com.dalviza.smartcloudlock.MessageRig.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;
import com.dalviza.smartcloudlock.Activity.DialogActivity;
import com.dalviza.smartcloudlock.Activity.MainActivity;
import com.dalviza.smartcloudlock.MessageRig;
import com.dalviza.smartcloudlock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.cloud.IotCloud;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /**
     * Push method for device status changes; the relayed broadcast carries the same action.
     */
    private static final String STATUS_CHANGE = "open.callback.unify.deviceStatusChange";
    private final IotCloud cloud = IotCloud.get();
    private final Application app = RuntimeEnvironment.getApplication();
    private IotCloud.Device gateway;
    private ShadowNotificationManager notifications;
    private ServiceController<NotificationService> service;

    @Before
    public void setUp() {
        gateway = MessageRig.signInWithGateway();
        // Counts and reads the notifications the service posts.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The support library's LocalBroadcastManager outlives a test: the service's receiver must leave it. */
    @After
    public void tearDown() {
        // Throws NullPointerException if a test never assigned service.
        service.destroy();
    }

    @Test
    public void doorEventsBecomeTheBroadcastAndADialogInFrontOrANotificationBehind() {
        // Launching MainActivity starts NotificationService; the service is built from that very
        // intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(NotificationService.class, started).create();

        // In front (as Robolectric reports a running app): a fingerprint opening shows DialogActivity.
        cloud.lockEvent(gateway.uuid, 1, 1);
        settle();
        // The broadcast's receiveMessage JSON carries the gateway's uuid under params, and a
        // DialogActivity was started on the application.
        Intent broadcast = lastBroadcast(STATUS_CHANGE);
        assertEquals(gateway.uuid, JSON.parseObject(broadcast.getStringExtra("receiveMessage")).getJSONObject("params").getString("uuid"));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        DialogActivity shown = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        String text = ((TextView) shown.findViewById(R.id.dialogActivity_message)).getText().toString();
        // A yyyy-MM-dd HH:mm:ss time stamp, a newline, then the event text.
        assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n用户<1>回家啦\\(指纹开锁\\)"));
        shown.findViewById(R.id.dialogActivity_ok).performClick();
        // OK finishes the dialog; in front, no notification was posted.
        assertTrue(shown.isFinishing());
        assertEquals(0, notifications.size());

        // Behind: an alarm becomes a notification titled 智能门锁.
        MessageRig.setAppImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        // With the app cached, CmdSDS 14 gives notification 0 whose content intent opens
        // MainActivity, and no activity is started.
        push("CmdSDS", "14");
        Notification n = notifications.getNotification(0);
        assertEquals("智能门锁", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("非法操作警报", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void textsOfTheDoorEventsEachInItsOwnNotification() {
        service = Robolectric.buildService(NotificationService.class).create();
        MessageRig.setAppImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        // Eight pushes with the app cached give eight notifications in push order; extra
        // attributes change the text, e.g. CmdSDS 2 with OpParams 1 and BatteryStatus 1 gives a
        // two-line text with the battery line first.
        push("CmdSDS", "2", "OpParams", "0", "UserId", "3", "Way", "2");
        push("CmdSDS", "2", "OpParams", "0", "UserId", "0", "Way", "7");
        push("CmdSDS", "2", "OpParams", "1", "BatteryStatus", "1");
        push("CmdSDS", "2", "OpParams", "2");
        push("CmdSDS", "3", "BatteryStatus", "1");
        push("CmdSDS", "8", "Log", "8,5,1");
        push("CmdSDS", "13");
        push("CmdSDS", "1", "BatteryStatus", "1");
        String[] texts = {"用户<3>回家啦(密码开锁)", "远程开锁成功", "电池电量不足\n开锁失败", "锁未回复",
                "电池电量不足\n您关闭了门锁", "增加指纹<5>", "门锁冻结", "电池电量不足"};
        assertEquals(texts.length, notifications.size());
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], notifications.getNotification(i).extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void silentPushesAndMethodsTheAppDoesNotTake() {
        service = Robolectric.buildService(NotificationService.class).create();
        // In front by default: CmdSDS 1 alone and CmdSDS 3 with onlineState off post no
        // notification and start no activity, as checked further down.
        push("CmdSDS", "1");
        push("CmdSDS", "3", "onlineState", "off");
        cloud.pushBindChange(gateway.uuid, MessageRig.USER, "UNBIND");
        settle();
        // The unbind change is relayed as an open.deviceBindRelChange broadcast with relation
        // UNBIND in params.
        assertEquals("UNBIND", JSON.parseObject(lastBroadcast("open.deviceBindRelChange").getStringExtra("receiveMessage"))
                .getJSONObject("params").getString("relation"));
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        // A push with a method the service does not take leaves the broadcast count unchanged.
        EventDispatcher.getInstance().dispatchPush("{\"id\":9,\"method\":\"setDeviceStatus\",\"params\":{}}");
        settle();
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
        // A report of the online state alone names no event and no battery state.
        EventDispatcher.getInstance().dispatchPush("{\"id\":10,\"method\":\"" + STATUS_CHANGE + "\",\"params\":{\"uuid\":\""
                + gateway.uuid + "\",\"data\":{\"onlineState\":{\"value\":\"on\",\"when\":\"1700000000000\"}}}}");
        settle();
        assertEquals(0, notifications.size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A stopped service relays no more pushes.
        service.destroy();
        broadcasts = shadowOf(app).getBroadcastIntents().size();
        push("CmdSDS", "14");
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
        // A new, uncreated controller for tearDown to destroy, since the old one is already
        // destroyed.
        service = Robolectric.buildService(NotificationService.class);
    }

    /** The cloud pushes a status change of the gateway carrying these event attributes (name, value, ...). */
    private void push(String... attrs) {
        // Consecutive arguments become name/value pairs in an ordered map, so attributes reach the
        // cloud in the given order; an odd count throws ArrayIndexOutOfBoundsException.
        Map<String, String> event = new LinkedHashMap<>();
        for (int i = 0; i < attrs.length; i += 2) {
            event.put(attrs[i], attrs[i + 1]);
        }
        cloud.pushDeviceStatus(gateway.uuid, event);
        settle();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the newest broadcast back, so the last one with the action is returned;
        // none fails the test.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }
}
