/*
 * Robolectric tests of SettingActivity, which is reached through settings(): it logs in, launches
 * MainActivity, selects bottom tab 2 and clicks its setting entry. The tests cover logout through
 * a confirmation popup with the network off and then on, and the reset-password dialog. They also
 * cover the pattern-check switch with its for-result round trip, and setting, verifying and
 * changing the pattern. Pattern state is read back through PatternHelper and the
 * PatternPasswordInfo preferences. IotCloud shows what reached the account side, such as the new
 * password or the removed channel.
 */
package com.dalviza.smartcloudlock.Activity;

import static com.dalviza.smartcloudlock.AppRun.PASSWORD;
import static com.dalviza.smartcloudlock.AppRun.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.dalviza.smartcloudlock.AppRun;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.PatternHelper;
import com.dalviza.smartcloudlock.widget.PatternLockView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.IotCloud;

/** Settings: log out, reset password, pattern check on/off, set or change the pattern, pattern mistakes. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() throws Exception {
        // Resets shared state before each test, so each one starts from a fresh account with no
        // pattern seeded by an earlier test.
        AppRun.freshStandIns();
    }

    /** Logged in, Me tab > setting. */
    private static SettingActivity settings() {
        AppRun.loggedIn(PHONE, PASSWORD);
        MainActivity main = AppRun.launch().get();
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(2);
        // Idling after selecting tab 2 lets that tab's fragment show, so the setting entry can be
        // found and clicked.
        AppRun.idle();
        main.findViewById(R.id.mineFragment_setting).performClick();
        // Fails unless the click started SettingActivity, which is then built, resumed and idled.
        return AppRun.next(main, SettingActivity.class);
    }

    private static void logoutConfirmed(SettingActivity setting) {
        setting.findViewById(R.id.settingActivity_logout).performClick();
        // The confirmation is a PopupWindow rather than a dialog, so it is fetched as the
        // application shadow's latest popup.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("确定要退出当前账号吗？", ((TextView) popup.findViewById(R.id.popup_warning_content)).getText().toString());
        popup.findViewById(R.id.popup_warning_confirm).performClick();
        // Idling after the confirm lets the logout's posted outcome (toast, finish, broadcast) run
        // before the caller asserts.
        AppRun.idle();
    }

    @Test
    public void logoutAsksThenLogsOutOrTellsTheFailure() {
        SettingActivity setting = settings();
        String userId = IotCloud.get().account(PHONE).userId;
        // With the network off the logout fails. An error toast appears, the session stays, the
        // screen stays open and the user's channel is still registered in IotCloud.
        IotCloud.get().setNetworkAvailable(false);
        logoutConfirmed(setting);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("退出登录失败："));
        assertTrue(AlinkLoginBusiness.getInstance().isLogin() && !setting.isFinishing());
        assertTrue(IotCloud.get().channelOf(userId).startsWith("AGOO"));

        // Once the network is back, the same confirm path logs out, removes the user's channel,
        // finishes the screen and sends the loginout.success broadcast.
        IotCloud.get().setNetworkAvailable(true);
        logoutConfirmed(setting);
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertFalse(AlinkLoginBusiness.getInstance().isLogin());
        assertNull(IotCloud.get().channelOf(userId));
        assertTrue(setting.isFinishing());
        List<String> actions = new ArrayList<>();
        // Collects every action broadcast to the application, so a failed check prints all the
        // actions that were seen.
        shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().forEach(i -> actions.add(i.getAction()));
        assertTrue(actions.toString(), actions.contains("android.intent.action.loginout.success"));
    }

    /**
     * Walks the view tree depth first and collects EditTexts in layout order, so the test can
     * address the reset dialog's fields by position without knowing their ids.
     */
    private static void collectEditTexts(View view, List<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectEditTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void resetPasswordChangesTheAccountPasswordAndGivesBackTries() {
        SettingActivity setting = settings();
        // One try left is seeded so that the later value of 5 shows the reset gave the tries back.
        AppRun.patternInfo().edit().putInt("ReaminVerifyPatternPasswordTimes", 1).commit();
        setting.findViewById(R.id.settingActivity_modifyPassword).performClick();
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(reset.getWindow().getDecorView(), fields);
        fields.get(0).setText("abc12345");
        fields.get(1).setText("abc12345");
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // The new password has reached the account in IotCloud. The tries default to 0 here, so an
        // absent key would fail rather than pass.
        assertEquals("abc12345", IotCloud.get().account(PHONE).password);
        assertEquals(5, AppRun.patternInfo().getInt("ReaminVerifyPatternPasswordTimes", 0));
    }

    @Test
    public void patternCheckSwitchStaysOnOnlyWithAPatternSaved() {
        SettingActivity setting = settings();
        Switch check = setting.findViewById(R.id.settingActivity_isVerifyPatternPassword);
        View row = setting.findViewById(R.id.settingActivity_setPatternPassword);
        // With no pattern saved, the switch starts off and the pattern row is dimmed to alpha 0.2.
        assertFalse(check.isChecked());
        assertEquals(0.2f, row.getAlpha(), 0.01f);

        // Turning the switch on first asks for a pattern: the setup screen is started for a result
        // with request code 1024.
        check.performClick();
        ShadowActivity.IntentForResult setup = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(1024, setup.requestCode);
        // A cancelled setup leaves both the switch and the stored check off. The default is true,
        // so an absent key would fail.
        shadowOf(setting).receiveResult(setup.intent, Activity.RESULT_CANCELED, null);
        assertFalse(check.isChecked() || AppRun.patternInfo().getBoolean("IsVerifyPatternPassword", true));
        assertEquals(0.2f, row.getAlpha(), 0.01f);

        check.performClick();
        setup = shadowOf(setting).getNextStartedActivityForResult();
        // The drawing screen is built from the very intent that SettingActivity sent, so it sees
        // the same extras.
        PatternPasswordSettingActivity drawing = Robolectric.buildActivity(PatternPasswordSettingActivity.class, setup.intent).setup().get();
        AppRun.idle();
        PatternLockView pattern = drawing.findViewById(R.id.patternPasswordSettingActivity_patternView);
        AppRun.draw(pattern, "0125");
        AppRun.draw(pattern, "0125");
        // Drawing the same pattern twice sets RESULT_PATTERN_SAVED. That code is handed back to
        // SettingActivity by hand through receiveResult.
        assertEquals(PatternPasswordSettingActivity.RESULT_PATTERN_SAVED, shadowOf(drawing).getResultCode());
        shadowOf(setting).receiveResult(setup.intent, shadowOf(drawing).getResultCode(), null);
        assertTrue(check.isChecked() && AppRun.patternInfo().getBoolean("IsVerifyPatternPassword", false));
        // The saved result turns the switch on, stores the check as on and restores the row to
        // full alpha.
        assertEquals(1f, row.getAlpha(), 0.01f);

        // Drains the intents started for a result that are still queued, so the next check sees
        // only what the next click starts.
        while (shadowOf(setting).getNextStartedActivityForResult() != null) {
            // (what was started before)
        }
        // Turning the switch off needs no screen: nothing is started and the check is stored as
        // off.
        check.performClick();
        assertNull(shadowOf(setting).getNextStartedActivityForResult());
        assertFalse(AppRun.patternInfo().getBoolean("IsVerifyPatternPassword", true));
    }

    @Test
    public void patternRowSetsAPatternOrVerifiesTheOldOneBeforeChangingIt() {
        SettingActivity setting = settings();
        View row = setting.findViewById(R.id.settingActivity_setPatternPassword);
        // With no pattern stored, the row goes straight to the setting screen.
        row.performClick();
        PatternPasswordSettingActivity first = AppRun.next(setting, PatternPasswordSettingActivity.class);
        PatternLockView pattern = first.findViewById(R.id.patternPasswordSettingActivity_patternView);
        AppRun.draw(pattern, "0125");
        AppRun.draw(pattern, "0125");
        assertEquals("图案密码设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0125", new PatternHelper(setting).getFromStorage());

        // Once a pattern exists, the row first opens the verify screen. A correct stroke finishes
        // it, and it then starts the setting screen where the pattern is replaced.
        row.performClick();
        PatternPasswordVerifyActivity verify = AppRun.next(setting, PatternPasswordVerifyActivity.class);
        AppRun.draw(verify.findViewById(R.id.patternPasswordVerifyActivity_patternView), "0125");
        assertTrue(verify.isFinishing());
        // The change screen was started by the verify activity, not by SettingActivity, so it is
        // taken from verify's shadow.
        PatternPasswordSettingActivity change = AppRun.next(verify, PatternPasswordSettingActivity.class);
        pattern = change.findViewById(R.id.patternPasswordSettingActivity_patternView);
        AppRun.draw(pattern, "3456");
        AppRun.draw(pattern, "3456");
        assertEquals("3456", new PatternHelper(setting).getFromStorage());
    }

    @Test
    public void patternMistakesAreRefused() {
        SettingActivity setting = settings();
        setting.findViewById(R.id.settingActivity_setPatternPassword).performClick();
        PatternPasswordSettingActivity drawing = AppRun.next(setting, PatternPasswordSettingActivity.class);
        PatternLockView pattern = drawing.findViewById(R.id.patternPasswordSettingActivity_patternView);
        TextView tips = drawing.findViewById(R.id.patternPasswordSettingActivity_tips);
        // Three cells are too few: only the tip changes and nothing is stored.
        AppRun.draw(pattern, "012");
        assertEquals("至少连接4个点，请重新绘制", tips.getText().toString());
        AppRun.draw(pattern, "0125");
        // A second stroke that differs in its last cell (4 instead of 5) is refused as a mismatch.
        // Nothing is stored and the screen stays open for another attempt.
        AppRun.draw(pattern, "0124");
        assertEquals("与第一次绘制的图案不一致，请重新设置", tips.getText().toString());
        assertNull(new PatternHelper(setting).getFromStorage());
        assertFalse(drawing.isFinishing());
    }
}
