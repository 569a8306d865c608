/*
 * Runs AlinkDevice and DeviceLinkBusiness under Robolectric against the IotCloud singleton, which
 * records each request method and the device state the assertions read. setUp resets the cloud and
 * the static uuid and clock offset, so one test's device or skew cannot carry over into the next.
 * Each test starts the device through start, which idles the main looper so queued callbacks run
 * before the uuid is read. The cases cover registration before login, the two signing modes,
 * rejected parameters, recovery from clock skew and expired sessions, and which pushed methods
 * reach a listener.
 */
package com.aliyun.alink.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.device.alink.DeviceLinkBusiness;
import com.aliyun.alink.device.alink.DeviceLinkConfig;
import com.aliyun.alink.device.alink.DeviceLinkRequest;
import com.aliyun.alink.device.alink.DeviceLinkResponse;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.IOnPushListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.cloud.IotCloud;

@RunWith(RobolectricTestRunner.class)
public class AlinkDeviceTest {
    private final IotCloud cloud = IotCloud.get();

    @Before
    public void setUp() {
        cloud.reset();
        // These fields are static and persist across tests in the same JVM; clearing them gives
        // each test a fresh device identity and a zero clock offset.
        DeviceLinkBusiness.uuid = null;
        DeviceLinkConfig.utcDiff = 0L;
    }

    /**
     * The mac and the gateway model are fixed; tests vary only the product key and secret, or null
     * both and supply device credentials instead.
     */
    private AlinkDeviceParams params(String productKey, String productSecret) {
        AlinkDeviceParams p = new AlinkDeviceParams();
        p.model = IotCloud.GATEWAY_MODEL;
        p.mac = "112233445566";
        p.productKey = productKey;
        p.productSecret = productSecret;
        return p;
    }

    private static void idle() {
        // Drains every task queued on the main looper, so posted callbacks finish before the next
        // assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String start(AlinkDeviceParams p) {
        AlinkDevice.getInstance().startDevice(RuntimeEnvironment.getApplication(), p);
        idle();
        // Null here means startDevice never obtained a uuid, which several tests assert on.
        return AlinkDevice.getInstance().getDeviceUUID();
    }

    @Test
    public void startDeviceRegistersThenLogsIn() {
        String uuid = start(params(IotCloud.GATEWAY_PRODUCT_KEY, IotCloud.GATEWAY_PRODUCT_SECRET));

        assertNotNull(uuid);
        assertTrue(cloud.device(uuid).loggedIn);
        assertEquals("on", cloud.device(uuid).attr("onlineState"));
        List<String> sent = cloud.requests();
        assertTrue(sent.indexOf("registerDevice") < sent.indexOf("loginDevice"));
    }

    @Test
    public void signsWithMd5ForProductKeysAndHmacMd5ForDeviceSecrets() {
        // Wrong product secret: the cloud refuses the MD5 sign, so no uuid is learnt.
        assertNull(start(params(IotCloud.GATEWAY_PRODUCT_KEY, "wrong")));
        // The product-key path sets alinkVersion to 1.0, even though the login failed.
        assertEquals("1.0", DeviceLinkConfig.alinkVersion);

        cloud.seedDeviceCredentials("dev-001", "devSecret", IotCloud.GATEWAY_MODEL);
        AlinkDeviceParams p = params(null, null);
        p.deviceID = "dev-001";
        p.deviceSecret = "devSecret";
        String uuid = start(p);

        // Device ID and secret switch alinkVersion to 1.0.1, the HMAC-MD5 signing path named in
        // the test.
        assertEquals("1.0.1", DeviceLinkConfig.alinkVersion);
        assertTrue(cloud.device(uuid).loggedIn);
    }

    @Test
    public void invalidParamsSendNothing() {
        AlinkDeviceParams p = params(IotCloud.GATEWAY_PRODUCT_KEY, IotCloud.GATEWAY_PRODUCT_SECRET);
        // Without a mac, startDevice rejects the parameters before any request, so the cloud's
        // request log stays empty.
        p.mac = null;
        assertNull(start(p));
        assertTrue(cloud.requests().isEmpty());
    }

    @Test
    public void clockSkewIsRepairedWithAlinkTimeBeforeTheLoginIsSentAgain() {
        String uuid = start(params(IotCloud.GATEWAY_PRODUCT_KEY, IotCloud.GATEWAY_PRODUCT_SECRET));
        // The session is expired and the server clock shifted by 3600, so the login is refused for
        // skew, the cloud time is fetched and the login is sent again.
        cloud.expireDeviceSession(uuid);
        cloud.setServerTimeOffset(3600);

        new DeviceLinkBusiness().request(new DeviceLinkRequest("loginDevice"));
        idle();

        // utcDiff must match the offset set on the cloud within 2, which allows for time passing
        // between the two clock readings.
        assertTrue(Math.abs(DeviceLinkConfig.utcDiff - 3600) <= 2);
        assertTrue(cloud.device(uuid).loggedIn);
    }

    @Test
    public void expiredSessionIsRecoveredByLoggingInAgain() {
        final String uuid = start(params(IotCloud.GATEWAY_PRODUCT_KEY, IotCloud.GATEWAY_PRODUCT_SECRET));
        cloud.expireDeviceSession(uuid);
        final List<String> results = new ArrayList<>();
        DeviceLinkBusiness business = new DeviceLinkBusiness(new DeviceLinkBusiness.DeviceLinkListener() {
            // Asks for results on the UI thread, so they are collected only once idle drains the
            // main looper.
            public boolean isRunOnUiThread() { return true; }
            public void onSuccess(DeviceLinkRequest request, DeviceLinkResponse result) { results.add("ok " + request.getMethod()); }
            public void onFailed(DeviceLinkRequest request, AError error) { results.add("fail " + error.getSubCode()); }
        });
        DeviceLinkRequest post = new DeviceLinkRequest("postDeviceData");
        JSONObject battery = new JSONObject();
        battery.put("value", "80");
        post.setParams(Collections.singletonMap("BatteryPercentage", battery));

        business.request(post);
        idle();

        // 3001 sends loginDevice first, then the original request once more.
        assertEquals(Collections.singletonList("ok postDeviceData"), results);
        // Checks that the retried post reached the cloud, not merely that a success callback
        // fired.
        assertEquals("80", cloud.device(uuid).attr("BatteryPercentage"));

        // When the connection comes back, the session listener logs the device in again.
        cloud.expireDeviceSession(uuid);
        // Turning the network off and on, with an idle after each, is what prompts the session
        // listener to log in again.
        cloud.setNetworkAvailable(false);
        idle();
        cloud.setNetworkAvailable(true);
        idle();
        assertTrue(cloud.device(uuid).loggedIn);
    }

    @Test
    public void pushListenerGetsOnlyDeviceMethodsUntilUnregistered() {
        String uuid = start(params(IotCloud.GATEWAY_PRODUCT_KEY, IotCloud.GATEWAY_PRODUCT_SECRET));
        final List<String> got = new ArrayList<>();
        IOnPushListener listener = new IOnPushListener() {
            public void onCommand(String message) { got.add(JSONObject.parseObject(message).getString("method")); }
            // The listener's filter accepts every method, so leaving out the deviceStatusChange
            // push is AlinkDevice's own doing.
            public boolean filter(String method) { return true; }
        };
        AlinkDevice.getInstance().registerDevicePushListener(listener, true);

        cloud.pushToDevice(uuid, "setDeviceStatus", new JSONObject());
        cloud.pushToDevice(uuid, "getDeviceStatusByRawData", new JSONObject());
        cloud.pushToDevice(uuid, "open.callback.unify.deviceStatusChange", new JSONObject());
        idle();
        // Only the two device-method pushes arrive, in the order they were pushed.
        assertEquals(Arrays.asList("setDeviceStatus", "getDeviceStatusByRawData"), got);

        AlinkDevice.getInstance().unRegisterDevicePushListener(listener);
        cloud.pushToDevice(uuid, "setDeviceStatus", new JSONObject());
        idle();
        // After unregistering, the third setDeviceStatus push is not delivered, so the count stays
        // at two.
        assertEquals(2, got.size());
        assertFalse(got.isEmpty());
    }
}
