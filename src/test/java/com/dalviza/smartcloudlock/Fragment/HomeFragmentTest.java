/*
 * Robolectric tests of the home tab shown by MainActivity: the login-now prompt and sign-in flow,
 * and the list of devices bound in IotCloud with how each row opens. They also cover the response
 * to connectivity broadcasts and the one-time password screen. Each test seeds accounts and
 * bindings in IotCloud, launches MainActivity through AppRun and advances the main looper. That
 * lets posted or delayed list loads run before the list is read. The ad server returned by
 * freshStandIns is kept so that a test can check which requests the banner made.
 */
package com.dalviza.smartcloudlock.Fragment;

import static com.dalviza.smartcloudlock.AppRun.PASSWORD;
import static com.dalviza.smartcloudlock.AppRun.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.openaccount.ui.ui.LoginActivity;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.dalviza.smartcloudlock.Activity.BluetoothDevice.BluetoothDeviceMainActivity;
import com.dalviza.smartcloudlock.Activity.GatewayDevice.GatewayDeviceMainActivity;
import com.dalviza.smartcloudlock.Activity.MainActivity;
import com.dalviza.smartcloudlock.Activity.OncePasswordActivity;
import com.dalviza.smartcloudlock.AppRun;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.dalviza.smartcloudlock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.ad.AdServer;
import standin.cloud.IotCloud;

/** Home tab: log in, device list, lost network, opening a device, one-time password. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Kept from setUp so the network test can read the server's request log.
     */
    private AdServer ads;

    @Before
    public void setUp() throws Exception {
        ads = AppRun.freshStandIns();
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.homeFragment_listView);
    }

    @Test
    public void loginNowSignsInRefusingWrongEntriesAndRefreshesTheList() {
        AppRun.bound(PHONE, IotCloud.GATEWAY_MODEL, "A0B1C2D30001", "客厅网关");
        // Two tries are seeded so the later check for 5 shows that a successful sign-in restores
        // them.
        AppRun.patternInfo().edit().putInt("ReaminVerifyPatternPasswordTimes", 2).commit();
        MainActivity main = AppRun.launch().get();
        // Launched with no session, the home tab shows the login-now panel.
        assertEquals(View.VISIBLE, main.findViewById(R.id.homeFragment_loginnow).getVisibility());

        main.findViewById(R.id.homeFragment_loginnow_btn).performClick();
        AppRun.idle();
        LoginActivity login = AppRun.next(main, LoginActivity.class);
        // Empty entries are refused with a prompt to enter both, and a wrong password with an
        // account-or-password error. Either way the login screen stays open and no Alink session
        // is made.
        AppRun.signIn(login, "", "");
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        AppRun.signIn(login, PHONE, "000000");
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing() || AlinkLoginBusiness.getInstance().isLogin());

        // Correct details finish the login screen, restore the tries and send login.success, which
        // is the first broadcast of the test.
        AppRun.signIn(login, PHONE, PASSWORD);
        assertTrue(login.isFinishing());
        assertEquals(5, AppRun.patternInfo().getInt("ReaminVerifyPatternPasswordTimes", 0));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("android.intent.action.login.success", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The list load triggered by that broadcast runs within half a second of looper time.
        // After it, the panel is hidden and the bound gateway is in row 0.
        AppRun.idleFor(500);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.homeFragment_loginnow).getVisibility());
        assertEquals("客厅网关", AppRun.rowText(list(main), 0, R.id.bonded_gateway_listView_gateway_name));
    }

    @Test
    public void listShowsBoundDevicesOrAddDeviceNowAndOpensEach() {
        AppRun.loggedIn(PHONE, PASSWORD);
        MainActivity main = AppRun.launch().get();
        AppRun.idleFor(500);
        // With a session but nothing bound, the add-device-now panel is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.homeFragment_addDeviceNow).getVisibility());

        // The lock is bound with a null name and the gateway with a name, which checks how each
        // row fills its title.
        IotCloud.Device lock = AppRun.bound(PHONE, IotCloud.BLUETOOTH_MODEL, "C0FFEE000001", null);
        IotCloud.Device gateway = AppRun.bound(PHONE, IotCloud.GATEWAY_MODEL, "A0B1C2D30002", "客厅网关");
        // Any start of the list (here the login broadcast) reloads it.
        main.sendBroadcast(new Intent("android.intent.action.login.success"));
        AppRun.idleFor(500);
        ListView list = list(main);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.homeFragment_addDeviceNow).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // The unnamed lock row shows the bluetooth_smart_lock string with an empty state text,
        // while the gateway row shows its online state.
        assertEquals(main.getString(R.string.bluetooth_smart_lock), AppRun.rowText(list, 0, R.id.bonded_gateway_listView_gateway_name));
        assertEquals("", AppRun.rowText(list, 0, R.id.bonded_gateway_listView_gateway_onlineState));
        assertEquals("在线", AppRun.rowText(list, 1, R.id.bonded_gateway_listView_gateway_onlineState));
        // The lock drawn into a row that showed the gateway keeps none of its state.
        View row = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertEquals("", ((TextView) row.findViewById(R.id.bonded_gateway_listView_gateway_onlineState)).getText().toString());

        // Position 0 opens BluetoothDeviceMainActivity and position 1 opens
        // GatewayDeviceMainActivity. Each gets a serialized Gateway extra whose uuid matches the
        // bound device.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothDeviceMainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(lock.uuid, ((Gateway) open.getSerializableExtra("gateway")).getUuid());
        list.performItemClick(null, 1, 1);
        open = shadowOf(main).getNextStartedActivity();
        assertEquals(GatewayDeviceMainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(gateway.uuid, ((Gateway) open.getSerializableExtra("gateway")).getUuid());

        // Both unbound: the list empties and offers to add a device.
        lock.users.clear();
        gateway.users.clear();
        main.sendBroadcast(new Intent("android.intent.action.login.success"));
        AppRun.idleFor(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.homeFragment_addDeviceNow).getVisibility());
        // An empty result leaves the list with no adapter at all, not an empty one.
        assertNull(list.getAdapter());
    }

    /**
     * Sets the active network that ConnectivityManager reports, sends the connectivity broadcast
     * and runs the looper so the app's receiver reacts.
     */
    private static void network(NetworkInfo info) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.idle();
    }

    @Test
    public void lostNetworkIsToldAndItsReturnReloadsListAndAds() throws Exception {
        AppRun.loggedIn(PHONE, PASSWORD);
        MainActivity main = AppRun.launch().get();
        // Having no network and having a blocked, disconnected Wi-Fi network give two different
        // toasts, and neither makes an ad request.
        network(null);
        assertEquals("当前无网络，请检查移动设备的网络连接", ShadowToast.getTextOfLatestToast());
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.BLOCKED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        assertEquals("当前网络不可用", ShadowToast.getTextOfLatestToast());
        assertTrue(ads.requests().isEmpty());

        // A gateway bound while offline appears once a connected Wi-Fi network is reported,
        // because the return of the network reloads the list.
        AppRun.bound(PHONE, IotCloud.GATEWAY_MODEL, "A0B1C2D30003", "客厅网关");
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, list(main).getAdapter().getCount());
        // Banner images load on background threads, so the looper is polled for up to 20 s until
        // at least one page shows a bitmap wider than the placeholder. That follows a GET to the
        // ad index path.
        AppRun.idleUntil(() -> AppRun.bannerImagesLoaded(main) >= 1, 20000);
        assertTrue(ads.requests().contains("GET /index.php/api/ad/index"));
    }

    @Test
    public void oncePasswordNeedsAdminPassword6To12AndCode4() {
        // Launched without a session, since this screen is opened straight from the home tab.
        MainActivity main = AppRun.launch().get();
        main.findViewById(R.id.homeFragment_oncePassword).performClick();
        OncePasswordActivity once = AppRun.next(main, OncePasswordActivity.class);
        EditText admin = once.findViewById(R.id.administrator_password);
        EditText code = once.findViewById(R.id.random_password);
        View open = once.findViewById(R.id.open_door);
        // With a 4-character code, a 5-character administrator password leaves the button disabled
        // and a 6-character one enables it.
        code.setText("8264");
        admin.setText("12345");
        assertFalse(open.isEnabled());
        admin.setText("123456");
        assertTrue(open.isEnabled());
        // Pressing the button shows an 8-digit one-time password. Cutting the code to 3 characters
        // disables the button again.
        open.performClick();
        String password = ((TextView) once.findViewById(R.id.once_password)).getText().toString();
        assertTrue(password, password.matches("\\d{8}"));
        code.setText("826");
        assertFalse(open.isEnabled());
    }
}
