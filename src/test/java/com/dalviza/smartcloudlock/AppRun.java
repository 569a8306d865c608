package com.dalviza.smartcloudlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.dalviza.smartcloudlock.Activity.MainActivity;
import com.dalviza.smartcloudlock.Utils.PatternHelper;
import com.dalviza.smartcloudlock.widget.PatternLockView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.ad.AdServer;
import standin.cloud.IotCloud;
import standin.update.UpdateService;

/** Shared set-up of the start and the other app tests: fresh stand-ins, the launch, the sign-in screen. */
public final class AppRun {
    /**
     * The account the tests sign in with. The cloud must accept this pair.
     */
    public static final String PHONE = "13800000000";
    public static final String PASSWORD = "123456";

    private AppRun() {
    }

    /** Fresh stand-ins (the ad server started first) and fresh app preferences. */
    public static AdServer freshStandIns() throws Exception {
        AdServer ads = AdServer.start();
        ads.reset();
        IotCloud.get().reset();
        UpdateService.clear();
        // Returned so a test can check which requests the app sent to the ad server.
        return ads;
    }

    /** MainActivity created, started and resumed, with its posted work run. */
    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // setup() creates, starts and resumes the activity, but work it posts waits on the main
        // looper until idled.
        idle();
        return main;
    }

    /** Signed in before this start: an OpenAccount session and the Alink session made from it. */
    public static void loggedIn(String phone, String password) {
        OpenAccountSDK.getService(OpenAccountService.class).login(phone, password);
        // Builds the Alink session from the OpenAccount one. The idle runs whatever the refresh
        // posted.
        AlinkLoginBusiness.getInstance().refreshSession(RuntimeEnvironment.getApplication(), 0, null);
        idle();
    }

    /** A device of the model bound to the account. */
    public static IotCloud.Device bound(String phone, String model, String mac, String name) {
        // The serial is derived from the MAC: "A0B1C2D30001" gives "SNA0B1C2D30001".
        IotCloud.Device device = IotCloud.get().seedDevice(model, mac, "SN" + mac, name);
        IotCloud.get().bind(device.uuid, IotCloud.get().account(phone).userId);
        return device;
    }

    /** The pattern preferences (PatternPasswordInfo) shared by the pattern screens. */
    public static SharedPreferences patternInfo() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PatternPasswordInfo", Context.MODE_PRIVATE);
    }

    /** A stored pattern with the launch check on. */
    public static void patternOn(String pattern) {
        // PatternHelper only needs a Context, so a bare Activity is built but never set up.
        new PatternHelper(Robolectric.buildActivity(Activity.class).get()).saveToStorage(pattern);
        patternInfo().edit().putBoolean("IsVerifyPatternPassword", true).commit();
    }

    /** Draws the cells (0-8, row by row) in one stroke through their centres. */
    public static void draw(PatternLockView view, String cells) {
        // Cell size: a 300×300 view gives 100 px cells, so cell 5 (column 2, row 1) is centred at
        // (250, 150).
        float w = view.getWidth() / 3f;
        float h = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        // Runs one step past the last cell. "0125" gives DOWN on 0, MOVE on 1, 2 and 5, then UP on
        // 5 again. An empty string throws.
        for (int i = 0; i <= cells.length(); i++) {
            int cell = cells.charAt(Math.min(i, cells.length() - 1)) - '0';
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (cell % 3 + 0.5f) * w, (cell / 3 + 0.5f) * h, 0));
        }
        // Lets what the view posted after the stroke run before the tips are read.
        idle();
    }

    /** Text of the view with that id inside the list's row at position. */
    public static String rowText(ListView list, int position, int id) {
        // Builds a fresh row with no convertView, so it reflects the adapter's data, not a
        // laid-out child.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, running what falls due (Handler and Timer delays). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs main-looper work until the condition holds (background threads answer meanwhile). */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The limit is in wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            // The sleep gives other threads time to answer between idles.
            Thread.sleep(20);
        }
    }

    /** The activity the app started last, built and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Takes one intent off the started queue on each call. Nothing started, or another class
        // started, fails.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent);
        }
        // Built from the started intent, so its extras reach the new activity.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Fills the sign-in stand-in's screen and presses its button. */
    public static void signIn(Activity login, String id, String password) {
        ((EditText) login.findViewById(id(login, "openaccount_login_id"))).setText(id);
        ((EditText) login.findViewById(id(login, "openaccount_login_password"))).setText(password);
        login.findViewById(id(login, "openaccount_login_button")).performClick();
        idle();
    }

    private static int id(Activity activity, String name) {
        // Ids are looked up by name under the app's package.
        return activity.getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    /** How many banner pages show a loaded ad image (not the 48 px placeholder). */
    public static int bannerImagesLoaded(Activity activity) {
        return countLoaded(activity.findViewById(R.id.banner));
    }

    private static int countLoaded(View view) {
        if (view instanceof ImageView) {
            Drawable d = ((ImageView) view).getDrawable();
            // Counts as loaded only for a bitmap wider than 100 px, so the 48 px placeholder
            // counts 0.
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() > 100 ? 1 : 0;
        }
        int n = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += countLoaded(((ViewGroup) view).getChildAt(i));
            }
        }
        return n;
    }
}
