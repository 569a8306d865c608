/*
 * Tests the key list for a gateway's lock and the screens that change keys. The list is kept in
 * the cloud's private data: KeysInfo holds the number of chunks, and each chunk (Keys1, Keys2 and
 * so on) holds entries joined by '+'. Each entry holds a key's id, type and user type, followed by
 * a name that may be empty. setUp seeds an administrator key 1 and a temporary key 2, with key 2
 * kept both on the lock (d.keys) and in the list. The tests rename, delete and change keys through
 * the screens, or push gateway reports, then check both the lock's keys and the stored chunks.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;
import com.dalviza.smartcloudlock.Activity.MainActivity;
import com.dalviza.smartcloudlock.Activity.ModifyLockUserActivity;
import com.dalviza.smartcloudlock.GatewayRig;
import com.dalviza.smartcloudlock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.cloud.IotCloud;

@RunWith(RobolectricTestRunner.class)
public class GatewayKeysTest {
    private IotCloud cloud;
    private IotCloud.Device d;

    @Before
    public void setUp() {
        cloud = GatewayRig.start();
        d = GatewayRig.gateway(cloud, LOCK_MAC);
        // Key 2 on the lock has type 2 and user type 3. Its list entry 2,2,3, has no name, so the
        // screen shows a default one.
        IotCloud.LockKey temp = new IotCloud.LockKey();
        temp.id = 2;
        temp.type = 2;
        temp.userType = 3;
        temp.password = "13572468";
        d.keys.put(2, temp);
        // One chunk, holding the named administrator key 1 and the unnamed key 2.
        cloud.setPrivateData(d.uuid, "KeysInfo", "1");
        cloud.setPrivateData(d.uuid, "Keys1", "1,2,2,管理员+2,2,3,");
    }

    @After
    public void tearDown() {
        GatewayRig.stop();
    }

    /**
     * The extras both key screens read: the gateway uuid and the lock MAC.
     */
    private Intent forLock() {
        return new Intent().putExtra("uuid", d.uuid).putExtra("subDeviceMac", LOCK_MAC);
    }

    private Activity keys() {
        Activity a = Robolectric.buildActivity(GatewayDeviceKeyActivity.class, forLock()).setup().get();
        idle();
        return a;
    }

    /**
     * Gets a row view from the adapter rather than from the ListView's children, so it does not
     * depend on layout.
     */
    private static View row(Activity a, int position) {
        ListView list = a.findViewById(R.id.device_key_activity_device_key_listview);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Presses the latest dialog's positive button. When text is not null it first types it into
     * the dialog's EditText, and it idles afterwards so the cloud calls finish.
     */
    private static void confirm(String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The request that reads one private-data chunk; slowReply on it delays or fails a single
     * chunk.
     */
    private static final String RETRIEVE = "app.core.device.privatedata.retrieve";

    /** Keys 1..101 kept in two chunks, as the app writes them. */
    private void twoChunks() {
        // Keys1 holds ids 1 to 100 and Keys2 holds id 101, so the list has 101 keys. The adapter
        // reports 102, because row 0 is not a key.
        StringBuilder keys1 = new StringBuilder("1,2,1,");
        for (int id = 2; id <= 100; id++) keys1.append("+").append(id).append(",2,1,");
        cloud.setPrivateData(d.uuid, "KeysInfo", "2");
        cloud.setPrivateData(d.uuid, "Keys1", keys1.toString());
        cloud.setPrivateData(d.uuid, "Keys2", "101,2,1,");
    }

    /**
     * Splits each chunk on '+' and counts the pieces; for example, chunks of 100 and 1 entries
     * give 101. An empty chunk still counts as 1, since String.split returns the whole string.
     */
    private int keysInCloud() {
        int n = 0;
        for (int i = 1; i <= Integer.parseInt(cloud.privateData(d.uuid, "KeysInfo")); i++) {
            n += cloud.privateData(d.uuid, "Keys" + i).split("\\+").length;
        }
        return n;
    }

    @Test
    public void theKeyListShowsTheKeysKeptInTheCloudOrTheTip() {
        // Row 0 is not a key. Row 1 is the named administrator, and row 2 is key 2, shown with a
        // default name and the temporary user type.
        Activity a = keys();
        assertEquals("管理员", text(row(a, 1), R.id.device_key_list_key_name));
        assertEquals("密码2", text(row(a, 2), R.id.device_key_list_key_name));
        assertEquals("临时用户", text(row(a, 2), R.id.device_key_list_key_user_type));

        // With KeysInfo at 0 there are no chunks to read, and the screen shows the no-keys tip.
        cloud.setPrivateData(d.uuid, "KeysInfo", "0");
        Activity empty = keys();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.text_tip).getVisibility());
        assertEquals("暂无钥匙", text(empty, R.id.text_tip));
    }

    @Test
    public void aListInTwoChunksIsShownWholeOrNotAtAll() {
        twoChunks();
        // Keys1 answers a second after Keys2: nothing is shown until it has.
        cloud.slowReply(RETRIEVE, "Keys1", 1000);
        ListView list = keys().findViewById(R.id.device_key_activity_device_key_listview);
        assertNull(list.getAdapter());
        idleFor(1000);
        assertEquals(102, list.getAdapter().getCount());

        // A chunk that cannot be read: no part of the list is shown (nor renamed and written back).
        cloud.slowReply(RETRIEVE, "Keys1", -1);
        assertEquals(View.VISIBLE, keys().findViewById(R.id.text_tip).getVisibility());
    }

    @Test
    public void renamingAKeyStoresTheNewNameInTheCloud() {
        Activity a = keys();
        ListView list = a.findViewById(R.id.device_key_activity_device_key_listview);
        // Tapping key 2 opens the rename dialog. The typed name loses its space and is stored as
        // the entry's last field.
        list.performItemClick(row(a, 2), 2, 0);
        confirm("保 洁");
        assertEquals("1,2,2,管理员+2,2,3,保洁", cloud.privateData(d.uuid, "Keys1"));
        // The shown child is read, not a freshly built row, to prove that the visible row itself
        // was updated.
        assertEquals("保洁", text(list.getChildAt(2 - list.getFirstVisiblePosition()), R.id.device_key_list_key_name));
    }

    @Test
    public void deletingAKeyRemovesItFromTheLockAndTheListFollows() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Activity a = keys();
        ListView list = a.findViewById(R.id.device_key_activity_device_key_listview);
        // The long-click listener is called directly, and its dialog names the key by its shown
        // name.
        list.getOnItemLongClickListener().onItemLongClick(list, row(a, 2), 2, 0);
        assertEquals("要删除钥匙<密码2>", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        confirm(null);
        // Confirming removes key 2 from the lock and its entry from Keys1, leaving row 0 and key
        // 1.
        assertFalse(d.keys.containsKey(2));
        assertEquals("1,2,2,管理员", cloud.privateData(d.uuid, "Keys1"));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void changingAKeysPasswordChecksTheInputAndReportsTheLocksAnswer() {
        Activity list = keys();
        // Modify on row 1, the administrator, opens ModifyLockUserActivity with the validity
        // choice hidden.
        row(list, 1).findViewById(R.id.device_key_list_key_modify).performClick();
        Activity a = Robolectric.buildActivity(ModifyLockUserActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.modify_lock_user_activity_radioGroup).getVisibility());
        // Each try fails one input check in order: old password under 6 characters, new password
        // under 6, then a confirmation that differs.
        String[][] tries = {{"12345", "", ""}, {"12345678", "12345", ""}, {"12345678", "876543", "876544"}};
        String[] says = {"原密码长度不能少于6位", "新密码长度不能少于6位", "两次输入的新密码不相同"};
        for (int i = 0; i < tries.length; i++) {
            enter(a, tries[i][0], tries[i][1], tries[i][2]);
            assertEquals(says[i], toast());
        }
        // The inputs pass the checks, but the lock refuses old password 11111111 while it accepts
        // 12345678 below, so this failure comes from the lock's answer.
        enter(a, "11111111", "876543", "876543");
        assertEquals("修改密码失败", toast());
        idleFor(5_000);
        // The request itself fails: the user is told so as well.
        cloud.setNetworkAvailable(false);
        // The toast count taken before makes sure the failed request shows exactly one toast.
        int shown = ShadowToast.shownToastCount();
        enter(a, "12345678", "876543", "876543");
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("修改密码失败", toast());
        cloud.setNetworkAvailable(true);
        idleFor(5_000);
        enter(a, "12345678", "876543", "876543");
        assertEquals("修改密码成功", toast());
        // On success the lock's key 1 holds the new password and the screen finishes.
        assertEquals("876543", d.keys.get(1).password);
        assertTrue(a.isFinishing());
    }

    /**
     * Fills the old, new and confirmation fields, then taps save.
     */
    private static void enter(Activity a, String old, String newPassword, String again) {
        ((EditText) a.findViewById(R.id.modify_lock_user_password_old_password)).setText(old);
        ((EditText) a.findViewById(R.id.modify_lock_user_password_new_password)).setText(newPassword);
        ((EditText) a.findViewById(R.id.modify_lock_user_password_confirm_password)).setText(again);
        click(a, R.id.modify_lock_user_activity_button_save);
    }

    @Test
    public void aTemporaryKeysValidityIsChangedOnTheLock() {
        Activity list = keys();
        row(list, 2).findViewById(R.id.device_key_list_key_modify).performClick();
        Activity a = Robolectric.buildActivity(ModifyLockUserActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((RadioButton) a.findViewById(R.id.modify_lock_user_activity_rb_time)).setChecked(true);
        idle();
        click(a, R.id.modify_lock_user_activity_button_save);
        assertEquals("请输入开始时间", toast());
        idleFor(5_000);
        ((TextView) a.findViewById(R.id.modify_lock_user_startTime_textView)).setText("2030-01-01 08:00");
        ((TextView) a.findViewById(R.id.modify_lock_user_endTime_textView)).setText("2030-01-02 08:00");
        // The start and end times are set, but with the network off the change fails with a toast.
        cloud.setNetworkAvailable(false);
        click(a, R.id.modify_lock_user_activity_button_save);
        assertEquals("修改临时密码时间失败", toast());
        cloud.setNetworkAvailable(true);
        idleFor(5_000);
        // Another gateway's answer is not this key's.
        cloud.pushDeviceStatus(GatewayRig.gateway(cloud, "5CCF7F000002").uuid, answer("20"));
        idle();
        assertFalse(a.isFinishing());
        click(a, R.id.modify_lock_user_activity_button_save);
        assertEquals("修改临时密码时间成功", toast());
        // The start and end above are one day apart, so the lock stores times that differ by 86
        // 400 seconds.
        assertEquals(86400, Long.parseLong(d.keys.get(2).endTime) - Long.parseLong(d.keys.get(2).beginTime));
    }

    /** A gateway's report that a command (CmdSDS) succeeded. */
    private static Map<String, String> answer(String cmdSDS) {
        // The pushed report is CmdSDS with the given code and OpParams 0.
        Map<String, String> report = new LinkedHashMap<>();
        report.put("CmdSDS", cmdSDS);
        report.put("OpParams", "0");
        return report;
    }

    @Test
    public void aTemporaryPasswordIsCheckedThenCreatedOnTheLock() {
        // Built from forLock() directly, without passing through the key list.
        Activity a = Robolectric.buildActivity(TempPasswordActivity.class, forLock()).setup().get();
        // Each try fails one check in order: password under 6 characters, passwords that differ,
        // then no start time.
        String[][] tries = {{"12345", ""}, {"123456", "123457"}, {"123456", "123456"}};
        String[] says = {"密码长度不能少于6位", "两次输入的密码不相同", "请选择起始时间"};
        for (int i = 0; i < tries.length; i++) {
            ((EditText) a.findViewById(R.id.tempPasswordActivity_password)).setText(tries[i][0]);
            ((EditText) a.findViewById(R.id.tempPasswordActivity_confirmPassword)).setText(tries[i][1]);
            click(a, R.id.tempPasswordActivity_generate);
            assertEquals(says[i], toast());
        }
        ((TextView) a.findViewById(R.id.tempPasswordActivity_startTimeTextView)).setText("2030-01-01 08:00");
        ((TextView) a.findViewById(R.id.tempPasswordActivity_endTimeTextView)).setText("2030-01-01 20:00");
        // Another gateway's answer, or a report without CmdSDS, is not this password's.
        cloud.pushDeviceStatus(GatewayRig.gateway(cloud, "5CCF7F000002").uuid, answer("19"));
        EventDispatcher.getInstance().dispatchPush("{\"method\":\"open.callback.unify.deviceStatusChange\",\"params\":{\"uuid\":\""
                + d.uuid + "\",\"data\":{\"onlineState\":{\"value\":\"on\",\"when\":\"1700000000000\"}}}}");
        idle();
        assertFalse(a.isFinishing());
        // With both times set, the password 123456 is created on the lock as key 3 with user type
        // 3.
        click(a, R.id.tempPasswordActivity_generate);
        assertEquals("创建临时密码成功", toast());
        assertEquals("123456", d.keys.get(3).password);
        assertEquals(3, d.keys.get(3).userType);
    }

    @Test
    public void theLocksKeyChangesAreMergedIntoTheCloudsKeyList() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Activity list = keys();
        // Changes made at the lock (add 10, add 11, delete 11): the gateway reports them (ChKey 1)
        // and the app merges them in the order they were made.
        Map<String, String> added = new LinkedHashMap<>();
        added.put("ChKey", "1");
        // opKeys holds the change records the gateway reports, each a JSON object with the gateway
        // uuid, a value and a time. The queue is cleared first and key 10 is put on the lock.
        d.opKeys.clear();
        d.keys.put(10, new IotCloud.LockKey());
        for (String change : new String[]{"1,10,1,1", "1,11,1,1", "2,11"}) {
            cloud.device(d.uuid).opKeys.add(com.alibaba.fastjson.JSON.parseObject(
                    "{\"uuid\":\"" + d.uuid + "\",\"value\":\"" + change + "\",\"when\":\"" + System.currentTimeMillis() + "\"}"));
        }
        // ChKey 1 makes the app merge the records in order. Key 10 is appended with an empty name,
        // and 11 is added and then removed, so only +10,1,1, is new. The records are consumed and
        // LastTimeOfUpdateKeys is written.
        cloud.pushDeviceStatus(d.uuid, added);
        idle();
        assertEquals("1,2,2,管理员+2,2,3,+10,1,1,", cloud.privateData(d.uuid, "Keys1"));
        assertTrue(d.opKeys.isEmpty());
        assertNotNull(cloud.privateData(d.uuid, "LastTimeOfUpdateKeys"));
        // The open list follows the merge: row 0 plus keys 1, 2 and 10 make 4.
        assertEquals(4, ((ListView) list.findViewById(R.id.device_key_activity_device_key_listview)).getAdapter().getCount());

        // A door opened with a key the list lacks (CmdSDS 2) adds it too.
        cloud.lockEvent(d.uuid, 7, 3);
        idle();
        assertTrue(cloud.privateData(d.uuid, "Keys1").endsWith("+7,3,1,"));

        // The lock left the gateway (CmdSDS 4): the key list is emptied.
        cloud.pushDeviceStatus(d.uuid, java.util.Collections.singletonMap("CmdSDS", "4"));
        idle();
        // KeysInfo drops to 0, Keys1 is emptied, and the DeviceKeysSubmitToCloudFinish broadcast
        // is sent.
        assertEquals("0", cloud.privateData(d.uuid, "KeysInfo"));
        assertEquals("", cloud.privateData(d.uuid, "Keys1"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "DeviceKeysSubmitToCloudFinish".equals(i.getAction())));
    }

    @Test
    public void aListInTwoChunksIsMergedWholeOrLeftAsItIs() {
        Robolectric.buildActivity(MainActivity.class).setup();
        twoChunks();
        // Keys1 answers a second after Keys2: the merge still holds every key.
        cloud.slowReply(RETRIEVE, "Keys1", 1000);
        // Key 200 is not in the list, so the event adds it: 101 + 1 = 102 entries across the
        // chunks.
        cloud.lockEvent(d.uuid, 200, 3);
        idleFor(1000);
        assertEquals(102, keysInCloud());

        // A chunk that cannot be read: nothing is written back.
        cloud.slowReply(RETRIEVE, "Keys1", -1);
        // Key 201 would make 103, so a count that stays at 102 shows that nothing was written.
        cloud.lockEvent(d.uuid, 201, 3);
        idle();
        assertEquals(102, keysInCloud());

        // A chunk that cannot be stored: the lock's changes stay pending.
        cloud.slowReply(RETRIEVE, "Keys1", 0);
        cloud.slowReply("app.core.device.privatedata.backup", "Keys1", -1);
        d.opKeys.add(com.alibaba.fastjson.JSON.parseObject("{\"uuid\":\"" + d.uuid + "\",\"value\":\"1,202,1,1\",\"when\":\"" + System.currentTimeMillis() + "\"}"));
        cloud.pushDeviceStatus(d.uuid, java.util.Collections.singletonMap("ChKey", "1"));
        idle();
        assertEquals(1, d.opKeys.size());
    }
}
