/*
 * Runs the real launch path under Robolectric with native graphics and renders each screen to PNG
 * files. It resolves the launcher intent, waits for the splash to hand over to WebViewActivity,
 * and checks that a time gets saved. A second launch, after the saved time is set back a day,
 * checks that the splash leaves that time alone and that the web screen shows a dialog instead of
 * the loading state.
 */
package com.hh.faxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.hh.faxing.Utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The start: launches the app as a launcher does and saves each screen under target/screens/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherStartsSplashThenWebScreen() throws Exception {
        WebViewActivity web = start("1-splash");
        assertNotNull(SharedPreferencesUtils.getTime(web));
        assertNull(ShadowDialog.getLatestDialog());
        // The overlay has its own window, so its root view is drawn over the decor view onto the
        // same bitmap.
        save("2-web", web.getWindow().getDecorView(), web.loadingDialog.imageinV.getRootView());

        // a start a day later: the splash keeps the saved time, and the web screen shows the promo
        String dayAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 86400000L));
        SharedPreferencesUtils.setTime(web, dayAgo);
        web = start(null);
        assertEquals(dayAgo, SharedPreferencesUtils.getTime(web));
        assertFalse(web.isLoading());
        save("3-promo", ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Starts the activity the manifest names for the launcher and saves its screen when a name is
     * given. It then polls up to 50 times at 100 ms, about 5 s, for the activity it starts, and
     * fails unless that is WebViewActivity and the splash is finishing.
     */
    static WebViewActivity start(String screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        if (screen != null) {
            save(screen, splash.getWindow().getDecorView());
        }
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
    }

    static void save(String name, View... views) throws Exception {
        // The bitmap takes the first view's size; later views are drawn over it in order and
        // written as PNG at quality 100 under a path relative to the working directory.
        Bitmap bitmap = Bitmap.createBitmap(views[0].getWidth(), views[0].getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View view : views) {
            view.draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
