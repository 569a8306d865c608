/*
 * Launches the app the way a device launcher would, then records and checks its home screen.
 * AppRun supplies the AdServer before the sticky connectivity broadcast goes out. The launcher
 * activity comes from the package manager's launch intent and is driven until it is visible. The
 * looper then runs until two banner images are loaded. The texts and a PNG of the window are
 * written before any assertion runs, so both files remain even when a check fails.
 */
package com.dalviza.smartcloudlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalviza.smartcloudlock.Service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.ad.AdServer;

/**
 * The start: the app launched as the phone launches it (MyApplication from the manifest, then the
 * launcher activity), with the stand-ins serving. Leaves the home screen's visible texts in
 * target/start/home.txt and its picture in target/start/home.png. Also the launch's test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class StartAppTest {

    @Test
    public void theAppStartsOnTheHomeTab() throws Exception {
        // Taken before the launch, so its request log covers every request made while the home
        // screen starts.
        AdServer ads = AppRun.freshStandIns();
        Application app = RuntimeEnvironment.getApplication();
        // The phone is online: the system's sticky connectivity broadcast.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        // Waits at most 20000 ms, so the picture below shows at least two loaded banners.
        AppRun.idleUntil(() -> AppRun.bannerImagesLoaded(home) >= 2, 20000);

        // Texts come out one per line in depth-first view order, which the bottom-bar check below
        // relies on.
        String texts = visibleTexts(home.getWindow().getDecorView(), new StringBuilder()).toString();
        File dir = new File("target/start");
        dir.mkdirs();
        Files.write(new File(dir, "home.txt").toPath(), texts.getBytes(StandardCharsets.UTF_8));
        View decor = home.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the screen qualifier on the class
        // fixes, and NATIVE graphics mode makes draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(dir, "home.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The launch: the notification service runs, Home is shown with the bottom bar, logged out.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The three tab labels must be adjacent and in this order, because every collected text
        // ends with a newline.
        assertTrue(texts, texts.contains("首页\n消息\n我的") && texts.contains("立即登录"));
        assertTrue(ads.requests().toString(), ads.requests().contains("POST /index.php/api/user/login")
                && ads.requests().contains("GET /index.php/api/ad/index"));
    }

    /**
     * Appends the text of each non-empty TextView that is shown and has some on-screen area. A
     * view inside a hidden parent fails isShown, and one clipped entirely off screen fails
     * getGlobalVisibleRect. Returns the builder it was given.
     */
    private static StringBuilder visibleTexts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
                && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        // Children are visited even when their group is hidden, and their own isShown check then
        // filters them out.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
