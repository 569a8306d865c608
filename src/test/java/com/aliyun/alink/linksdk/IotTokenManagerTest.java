/*
 * Drives IotTokenManager's static register, unregister and refresh calls against IotCloud after a
 * sign-in through the OpenAccount service and AlinkLoginBusiness. Token answers come on a worker
 * thread, so Answer blocks on a latch while pumping the main looper, which lets either thread of
 * delivery work. setUp resets the cloud, the saved token and the registering flag, so each test
 * starts with no token and no registration in progress. The assertions check the token the manager
 * keeps, the user the cloud ties it to, and that isRegistering is false after both success and
 * failure.
 */
package com.aliyun.alink.linksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.aliyun.alink.LinkSDK;
import com.aliyun.alink.business.login.AlinkLoginBusiness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.cloud.IotCloud;

@RunWith(RobolectricTestRunner.class)
public class IotTokenManagerTest {
    private final IotCloud cloud = IotCloud.get();

    /** Records one answer; answers for token calls come on the SDK worker thread. */
    static class Answer implements IotTokenManager.IotTokenCallback {
        /**
         * A count of one, so whichever of onSuccess or onFailed comes first releases await.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String token;
        int code;

        public void onSuccess(String iotToken) { token = iotToken; done.countDown(); }
        public void onFailed(int c, String message) { code = c; done.countDown(); }

        Answer await() throws InterruptedException {
            // Runs up to 50 rounds of idle plus a 100 ms wait, about 5 seconds in all; idling each
            // round also lets answers posted to the main looper run.
            for (int i = 0; i < 50 && done.getCount() > 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                done.await(100, TimeUnit.MILLISECONDS);
            }
            // Fails the test if no answer arrived within those rounds.
            assertEquals(0, done.getCount());
            return this;
        }
    }

    @Before
    public void setUp() {
        cloud.reset();
        LinkSDK.init(RuntimeEnvironment.getApplication());
        IotTokenManager.clearIotToken();
        // The registering flag is static, so a test that ended mid-registration would otherwise
        // carry it into the next test.
        IotTokenManager.registering = false;
    }

    private void signIn() {
        // Logs in the account service first and then the Alink login, which needs a real activity;
        // idle lets the login finish before isLogin is checked.
        OpenAccountSDK.getService(OpenAccountService.class).login("13800000000", "123456");
        Activity activity = Robolectric.setupActivity(Activity.class);
        AlinkLoginBusiness.getInstance().login(activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AlinkLoginBusiness.getInstance().isLogin());
    }

    @Test
    public void registerStoresTheTokenTheCloudIssuedForTheUser() throws Exception {
        signIn();
        Answer answer = new Answer();
        IotTokenManager.registerIotToken(answer);
        // isRegistering is already true right after the call, before the answer arrives.
        assertTrue(IotTokenManager.isRegistering());

        answer.await();

        assertNotNull(answer.token);
        assertEquals(answer.token, IotTokenManager.getIotToken());
        // The cloud maps the token back to the signed-in user's ID, showing it was issued for this
        // account.
        assertEquals(AlinkLoginBusiness.getInstance().getUserID(), cloud.iotTokenUser(answer.token));
        assertFalse(IotTokenManager.isRegistering());
    }

    @Test
    public void registerFailsWithoutLoginAndWithTheCloudsErrorCode() throws Exception {
        Answer notLoggedIn = new Answer();
        IotTokenManager.registerIotToken(notLoggedIn);
        // Without a login the manager fails with -1 and does not leave registration flagged.
        assertEquals(-1, notLoggedIn.await().code);
        assertFalse(IotTokenManager.isRegistering());

        signIn();
        cloud.setNetworkAvailable(false);
        Answer noNetwork = new Answer();
        IotTokenManager.registerIotToken(noNetwork);
        // With the network off, the cloud's failure comes through as 103 and no token is kept.
        assertEquals(103, noNetwork.await().code);
        assertFalse(IotTokenManager.isRegistering());
        assertNull(IotTokenManager.getIotToken());
    }

    @Test
    public void unregisterDropsTheTokenHereAndInTheCloud() throws Exception {
        signIn();
        // The anonymous Answer's initializer registers itself, which gets a token in one line
        // before the step under test.
        String token = new Answer() {{ IotTokenManager.registerIotToken(this); }}.await().token;

        Answer answer = new Answer();
        IotTokenManager.unregisterIotToken(answer);
        answer.await();

        // Unregistering reports the dropped token through onSuccess, and the cloud no longer maps
        // it to a user.
        assertEquals(token, answer.token);
        assertNull(IotTokenManager.getIotToken());
        assertNull(cloud.iotTokenUser(token));
    }

    @Test
    public void refreshGetsANewSessionAndToken() throws Exception {
        signIn();
        String oldSession = AlinkLoginBusiness.getInstance().getSessionID();
        String oldToken = new Answer() {{ IotTokenManager.registerIotToken(this); }}.await().token;

        Answer answer = new Answer();
        IotTokenManager.refreshAccountAndIotToken(RuntimeEnvironment.getApplication(), 0, answer);
        answer.await();

        // The refresh logs the account in again, so both the session ID and the token change.
        assertNotEquals(oldSession, AlinkLoginBusiness.getInstance().getSessionID());
        assertNotEquals(oldToken, answer.token);
        assertEquals(answer.token, IotTokenManager.getIotToken());
        assertFalse(IotTokenManager.isRegistering());

        // Without an account session the refresh fails and registration ends.
        OpenAccountSDK.getService(OpenAccountService.class).clearSession();
        Answer failed = new Answer();
        IotTokenManager.refreshAccountAndIotToken(RuntimeEnvironment.getApplication(), 0, failed);
        // The same -1 code as registering without a login.
        assertEquals(-1, failed.await().code);
        assertFalse(IotTokenManager.isRegistering());
    }
}
