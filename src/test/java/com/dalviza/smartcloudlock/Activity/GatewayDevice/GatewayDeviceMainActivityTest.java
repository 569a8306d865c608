/*
 * Tests the gateway device screen: how it shows the gateway and its lock from cloud status, how
 * its unlock and lock controls send commands, how the operation log loads in pages, how renaming
 * works, how status pushes are handled across lifecycle changes, and how the controls turn off
 * when no lock is attached. Each test seeds a gateway into the cloud from GatewayRig.start() and
 * opens the screen with the Intent from GatewayRig.open. It then idles the looper so the cloud's
 * replies are applied before asserting. Pushes arrive either through the cloud's pushDeviceStatus
 * or as raw JSON handed to the EventDispatcher singleton.
 */
package com.dalviza.smartcloudlock.Activity.GatewayDevice;

import static com.dalviza.smartcloudlock.GatewayRig.LOCK_MAC;
import static com.dalviza.smartcloudlock.GatewayRig.click;
import static com.dalviza.smartcloudlock.GatewayRig.idle;
import static com.dalviza.smartcloudlock.GatewayRig.idleFor;
import static com.dalviza.smartcloudlock.GatewayRig.text;
import static com.dalviza.smartcloudlock.GatewayRig.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;
import com.dalviza.smartcloudlock.GatewayRig;
import com.dalviza.smartcloudlock.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Collections;

import standin.cloud.IotCloud;

@RunWith(RobolectricTestRunner.class)
public class GatewayDeviceMainActivityTest {
    private IotCloud cloud;

    @Before
    public void setUp() {
        cloud = GatewayRig.start();
    }

    @After
    public void tearDown() {
        GatewayRig.stop();
    }

    /**
     * Builds the screen for this device and idles once, so the first status and log reads have
     * landed before any assertion.
     */
    private Activity open(IotCloud.Device d) {
        Activity a = Robolectric.buildActivity(GatewayDeviceMainActivity.class,
                GatewayRig.open(GatewayDeviceMainActivity.class, d)).setup().get();
        idle();
        return a;
    }

    @Test
    public void showsTheGatewayAndLockStateAndOffersALockWhenThereIsNone() {
        // A gateway with the lock attached and its BatteryPercentage status set to 80. The value
        // shows both as the power text and as the battery label.
        IotCloud.Device d = GatewayRig.gateway(cloud, LOCK_MAC);
        d.status.get("BatteryPercentage").put("value", "80");
        Activity a = open(d);
        assertEquals("智能网关(在线)", text(a, R.id.top_title));
        assertEquals("当前在线", text(a, R.id.gatewayDeviceActivity_lockOnlineStateText));
        assertEquals("电量:80%", text(a, R.id.gatewayDeviceActivity_lockPowerText));
        assertEquals("80%", text(a, R.id.device_activity_lock_battery));
        assertTrue(a.findViewById(R.id.device_activity_button_key).isEnabled());
        // The key button opens the key list for this lock and passes its MAC as subDeviceMac.
        click(a, R.id.device_activity_button_key);
        Intent keys = shadowOf(a).getNextStartedActivity();
        assertEquals(GatewayDeviceKeyActivity.class.getName(), keys.getComponent().getClassName());
        assertEquals(LOCK_MAC, keys.getStringExtra("subDeviceMac"));
        click(a, R.id.device_activity_button_temp_password);
        assertEquals(TempPasswordActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A pushed SubDeviceState of 0 makes the screen toast that the lock check failed and turns
        // the unlock button off.
        cloud.pushDeviceStatus(d.uuid, Collections.singletonMap("SubDeviceState", "0"));
        idle();
        assertEquals("锁检测不正常,请进行检查", toast());
        assertFalse(a.findViewById(R.id.device_activity_button_unlock).isEnabled());

        // A gateway opened with a null lock makes the screen ask in a dialog whether to add a
        // lock.
        open(GatewayRig.gateway(cloud, null));
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals("你暂时没有门锁\n是否需要添加", shadowOf(offer).getTitle().toString());
    }

    @Test
    public void unlockSendsTheCommandAndTheButtonCountsDown() {
        IotCloud.Device d = GatewayRig.gateway(cloud, LOCK_MAC);
        Activity a = open(d);
        // The unlock card sends the command, the toast reports it as sent, and the cloud's device
        // becomes unlocked.
        click(a, R.id.gatewayDeviceActivity_unlock);
        assertEquals("发送开锁命令成功", toast());
        assertFalse(cloud.device(d.uuid).locked);

        // The lock is closed again in the cloud so the button can be seen opening it a second
        // time.
        cloud.device(d.uuid).locked = true;
        Button unlock = a.findViewById(R.id.device_activity_button_unlock);
        unlock.performClick();
        // 1 500 ms into the countdown the button reads 3s. After 5 000 ms more it shows its label
        // again and is enabled.
        idleFor(1_500);
        assertEquals("3s", unlock.getText().toString());
        assertFalse(cloud.device(d.uuid).locked);
        idleFor(5_000);
        assertEquals("开锁", unlock.getText().toString());
        assertTrue(unlock.isEnabled());
    }

    @Test
    public void lockSendsTheCommandAndReportsAFailure() {
        IotCloud.Device d = GatewayRig.gateway(cloud, LOCK_MAC);
        cloud.device(d.uuid).locked = false;
        Activity a = open(d);
        click(a, R.id.gatewayDeviceActivity_lock);
        assertEquals("发送关锁命令成功", toast());
        assertTrue(cloud.device(d.uuid).locked);

        // With the network off the same card reports that the lock command failed.
        cloud.setNetworkAvailable(false);
        click(a, R.id.gatewayDeviceActivity_lock);
        assertEquals("发送关锁命令失败", toast());
    }

    @Test
    public void theOperationLogComesInPagesOfTen() throws Exception {
        IotCloud.Device d = GatewayRig.gateway(cloud, LOCK_MAC);
        // Twelve lock events give 12 log entries: the first page shows 10, and loading more brings
        // the list to 12.
        for (int i = 0; i < 12; i++) cloud.lockEvent(d.uuid, 1, 2);
        idle();
        Activity a = open(d);
        ListView list = a.findViewById(R.id.gatewayDeviceActivity_operationList);
        assertEquals(10, list.getAdapter().getCount());

        SmartRefreshLayout refresh = a.findViewById(R.id.gatewayDeviceActivity_refreshLayout);
        // The refresh layout's private loadmoreListener field is read by reflection and called
        // directly, in place of a pull gesture.
        Field f = SmartRefreshLayout.class.getDeclaredField("loadmoreListener");
        f.setAccessible(true);
        ((OnLoadmoreListener) f.get(refresh)).onLoadmore(refresh);
        idle();
        assertEquals(12, list.getAdapter().getCount());
    }

    @Test
    public void renamingTheLockKeepsTheNameInTheCloud() {
        IotCloud.Device d = GatewayRig.gateway(cloud, LOCK_MAC);
        Activity a = open(d);
        // The rename dialog's view is an EditText. Confirming puts the new name both on screen and
        // into the cloud device's nickName.
        click(a, R.id.gatewayDeviceActivity_lockRename);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        name.setText("前门");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("前门", text(a, R.id.gatewayDeviceActivity_lockName));
        assertEquals("前门", cloud.device(d.uuid).nickName);
    }

    @Test
    public void aPushReachesTheScreenOnceAfterItComesBackAndOnlyAboutItsGateway() {
        IotCloud.Device d = GatewayRig.gateway(cloud, LOCK_MAC);
        ActivityController<GatewayDeviceMainActivity> c = Robolectric.buildActivity(GatewayDeviceMainActivity.class,
                GatewayRig.open(GatewayDeviceMainActivity.class, d)).setup();
        idle();
        // After a full leave-and-return cycle the screen must still react to a push, and only
        // once.
        c.pause().stop().restart().start().resume();
        idle();
        // Log reads are counted before the push, so exactly one more dynamicdata.get request can
        // be required after it.
        int logReads = Collections.frequency(cloud.requests(), "mtop.openalink.dc.dynamicdata.get");
        cloud.pushDeviceStatus(d.uuid, Collections.singletonMap("CmdSDS", "3"));
        idle();
        assertEquals(logReads + 1, Collections.frequency(cloud.requests(), "mtop.openalink.dc.dynamicdata.get"));

        // Another gateway going offline, and a report without CmdSDS, leave the screen as it is.
        IotCloud.Device other = GatewayRig.gateway(cloud, "5CCF7F000002");
        // The other gateway is marked offline before its push, so the title would change if the
        // screen took that push as its own.
        cloud.device(other.uuid).status.get("onlineState").put("value", "off");
        cloud.pushDeviceStatus(other.uuid, Collections.singletonMap("CmdSDS", "1"));
        // A raw push for this gateway that carries only onlineState and no CmdSDS.
        EventDispatcher.getInstance().dispatchPush("{\"method\":\"open.callback.unify.deviceStatusChange\",\"params\":{\"uuid\":\""
                + d.uuid + "\",\"data\":{\"onlineState\":{\"value\":\"on\",\"when\":\"1700000000000\"}}}}");
        idle();
        assertEquals("智能网关(在线)", text(c.get(), R.id.top_title));
    }

    @Test
    public void withNoLockTheCardsAreOffForAUserWhoIsNotTheManager() {
        // A gateway with no lock, bound to user 10002 before user 10001.
        IotCloud.Device d = cloud.seedDevice(IotCloud.GATEWAY_MODEL, "A0B1C2D3E400", "SN01", null);
        cloud.bind(d.uuid, "10002");
        cloud.bind(d.uuid, "10001");
        Activity a = open(d);
        AlertDialog none = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("该设备没有子设备", shadowOf(none).getTitle().toString());
        // Confirming the no-sub-device dialog leaves all four cards disabled.
        none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        for (int card : new int[]{R.id.gatewayDeviceActivity_unlock, R.id.gatewayDeviceActivity_lock,
                R.id.gatewayDeviceActivity_keyManage, R.id.gatewayDeviceActivity_tempPassword}) {
            assertFalse(a.findViewById(card).isEnabled());
        }
    }

    @Test
    public void whenTheLockLeavesTheCardsGoOffWhateverTheManagerAnswersUntilALockIsOnline() {
        IotCloud.Device d = GatewayRig.gateway(cloud, LOCK_MAC);
        ActivityController<GatewayDeviceMainActivity> c = Robolectric.buildActivity(GatewayDeviceMainActivity.class,
                GatewayRig.open(GatewayDeviceMainActivity.class, d)).setup();
        idle();
        Activity a = c.get();
        int[] controls = {R.id.gatewayDeviceActivity_unlock, R.id.gatewayDeviceActivity_lock,
                R.id.gatewayDeviceActivity_keyManage, R.id.gatewayDeviceActivity_tempPassword,
                R.id.device_activity_button_unlock, R.id.device_activity_button_lock};
        // Each pass answers the lock-gone dialog with a different button, negative first and then
        // positive, and both must leave the controls off.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            // Emptying SubDeviceList and pushing an empty status makes the screen see the lock
            // gone and show its dialog.
            cloud.device(d.uuid).status.get("SubDeviceList").put("value", "");
            cloud.pushDeviceStatus(d.uuid, Collections.<String, String>emptyMap());
            idle();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
            idle();
            for (int control : controls) {
                assertFalse(a.findViewById(control).isEnabled());
            }
            // The lock is attached again in the cloud. The screen picks it up through the push or
            // resume below, after which all six controls must be on.
            cloud.attachLock(d.uuid, LOCK_MAC);
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                cloud.pushDeviceStatus(d.uuid, Collections.<String, String>emptyMap());
            } else {
                // Back from adding the lock: the status read on resume turns the cards on again.
                c.pause().stop().restart().start().resume();
            }
            idle();
            for (int control : controls) {
                assertTrue(a.findViewById(control).isEnabled());
            }
        }
    }
}
