/*
 * Robolectric tests of how MainActivity behaves at launch, each starting from state reset by
 * AppRun.freshStandIns. One test seeds a bound gateway and a kept OpenAccount session, then runs
 * the main looper until the Alink session exists and reads the home list. The other two store a
 * pattern with the launch check on and drive PatternPasswordVerifyActivity by drawing strokes on
 * its PatternLockView. The remaining-tries counter lives in the PatternPasswordInfo preferences
 * and is read through triesLeft. Tests seed it low and then expect it back at 5, which shows that
 * a login or a correct pattern restored it.
 */
package com.dalviza.smartcloudlock.Activity;

import static com.dalviza.smartcloudlock.AppRun.PASSWORD;
import static com.dalviza.smartcloudlock.AppRun.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.alibaba.sdk.android.openaccount.ui.ui.LoginActivity;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.dalviza.smartcloudlock.AppRun;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.PatternHelper;
import com.dalviza.smartcloudlock.widget.PatternLockView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.IotCloud;

/** What MainActivity does at launch: the kept session's login after 2 s, the pattern gate. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test so that accounts, bindings and pattern state seeded by an earlier
        // test do not carry over.
        AppRun.freshStandIns();
    }

    private static int triesLeft() {
        // An absent key reads as 5, the same value the tests expect once a login or a correct
        // pattern has restored the counter.
        return AppRun.patternInfo().getInt("ReaminVerifyPatternPasswordTimes", 5);
    }

    @Test
    public void aKeptSessionLogsInTwoSecondsAfterLaunchAndFillsTheList() throws Exception {
        AppRun.bound(PHONE, IotCloud.GATEWAY_MODEL, "A0B1C2D30005", "客厅网关");
        OpenAccountSDK.getService(OpenAccountService.class).login(PHONE, PASSWORD);
        // Seeding 2 tries lets the later check for 5 show that the delayed login reset the
        // counter.
        AppRun.patternInfo().edit().putInt("ReaminVerifyPatternPasswordTimes", 2).commit();
        MainActivity main = AppRun.launch().get();
        // Just after launch the kept OpenAccount session has not yet become an Alink session, so
        // idleUntil polls for up to 10 s while background threads answer.
        assertFalse(AlinkLoginBusiness.getInstance().isLogin());
        AppRun.idleUntil(() -> AlinkLoginBusiness.getInstance().isLogin(), 10000);
        assertEquals(5, triesLeft());
        // Half a second more of looper time lets the device list load before its first row is
        // read.
        AppRun.idleFor(500);
        assertEquals("客厅网关", AppRun.rowText(main.findViewById(R.id.homeFragment_listView), 0, R.id.bonded_gateway_listView_gateway_name));
    }

    private static PatternPasswordVerifyActivity gate(MainActivity main) {
        PatternPasswordVerifyActivity verify = AppRun.next(main, PatternPasswordVerifyActivity.class);
        // The default is true, so this fails unless the launcher explicitly put IsGotoSetting as
        // false.
        assertFalse(verify.getIntent().getBooleanExtra("IsGotoSetting", true));
        return verify;
    }

    @Test
    public void theGateCountsTriesAndAtTheLastLogsOutClearsThePatternAndAsksToLogIn() {
        AppRun.loggedIn(PHONE, PASSWORD);
        AppRun.patternOn("0125");
        ActivityController<MainActivity> launched = AppRun.launch();
        MainActivity main = launched.get();
        PatternPasswordVerifyActivity verify = gate(main);
        // Behind the gate the launcher is stopped and shown again: it still hears the gate once.
        launched.pause().stop().restart().start().resume();
        PatternLockView pattern = verify.findViewById(R.id.patternPasswordVerifyActivity_patternView);
        TextView tips = verify.findViewById(R.id.patternPasswordVerifyActivity_tips);
        // Two cells are too few: the tip asks for at least 4 points, and the counter stays at 5
        // because a short stroke costs no try.
        AppRun.draw(pattern, "34");
        assertEquals("至少连接4个点，请重新绘制", tips.getText().toString());
        assertEquals(5, triesLeft());
        // Each wrong four-cell stroke costs one try, and the tip names what is left, counting down
        // 4, 3, 2, 1.
        for (int left = 4; left >= 1; left--) {
            AppRun.draw(pattern, "3456");
            assertEquals("图案错误，还可以输入" + left + "次", tips.getText().toString());
        }
        // The fifth wrong stroke uses the last try. The result is a toast, the gate finishing, the
        // Alink session ending, the stored pattern being cleared and the launch check being
        // switched off.
        AppRun.draw(pattern, "3456");
        assertEquals("图案错误次数过多，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(verify.isFinishing());
        assertFalse(AlinkLoginBusiness.getInstance().isLogin());
        assertNull(new PatternHelper(main).getFromStorage());
        assertFalse(AppRun.patternInfo().getBoolean("IsVerifyPatternPassword", true));
        // Signing in again on the login screen that main started must not reopen the gate (no
        // further activity is started), and it restores the 5 tries.
        AppRun.signIn(AppRun.next(main, LoginActivity.class), PHONE, PASSWORD);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(5, triesLeft());
    }

    @Test
    public void theGateOpensOnTheRightPatternClosesTheAppOnBackAndLogsOutWithNoTriesLeft() {
        AppRun.loggedIn(PHONE, PASSWORD);
        AppRun.patternOn("0125");
        MainActivity main = AppRun.launch().get();
        PatternPasswordVerifyActivity verify = gate(main);
        PatternLockView pattern = verify.findViewById(R.id.patternPasswordVerifyActivity_patternView);
        // A wrong stroke followed by the right one still opens the gate: it finishes, the tries
        // return to 5 and the launcher stays open.
        AppRun.draw(pattern, "3456");
        AppRun.draw(pattern, "0125");
        assertTrue(verify.isFinishing());
        assertEquals(5, triesLeft());
        assertFalse(main.isFinishing());

        MainActivity again = AppRun.launch().get();
        // On a second launch, backing out of the gate finishes that launcher as well.
        gate(again).onBackPressed();
        AppRun.idle();
        assertTrue(again.isFinishing());

        // With 0 tries stored, a launch logs out at once and starts no gate.
        AppRun.patternInfo().edit().putInt("ReaminVerifyPatternPasswordTimes", 0).commit();
        MainActivity third = AppRun.launch().get();
        assertFalse(AlinkLoginBusiness.getInstance().isLogin());
        assertNull(shadowOf(third).getNextStartedActivity());
    }
}
