/*
 * Exercises WebViewActivity under Robolectric: page loading and link handling, the progress bar,
 * promo dialog rules that depend on the saved time, the JavaScript bridge, image download and the
 * two-step back exit. Helpers start the activity with a chosen saved-time age and fetch the bridge
 * from the shadow WebView. They also replay bridge calls on a plain worker thread and then drain
 * the main looper, so work those calls post to the main thread runs before the assertions.
 */
package com.hh.faxing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.hh.faxing.Utils.SharedPreferencesUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    static final String STORE = "http://a.app.qq.com/o/simple.jsp?pkgname=com.xinghou.XingHou";

    /** Starts the web screen with a saved time this old, or with none when age is negative. */
    static WebViewActivity start(long age) {
        // A negative age skips the write, so the activity finds no saved time; otherwise the time
        // is stored in yyyy-MM-dd HH:mm:ss, e.g. age 86400000 gives a time 24 hours back.
        if (age >= 0) {
            SharedPreferencesUtils.setTime(RuntimeEnvironment.getApplication(),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - age)));
        }
        return Robolectric.buildActivity(WebViewActivity.class).setup().get();
    }

    static WebViewActivity.JavaScriptObject bridge(WebViewActivity web) {
        // The cast fails if the activity registers an object of another type under this name.
        return (WebViewActivity.JavaScriptObject) shadowOf(web.webView).getJavascriptInterface("xinghou");
    }

    @Test
    public void loadsPageAndFollowsItsLinksAndProgress() {
        WebViewActivity web = start(0);
        ShadowWebView page = shadowOf(web.webView);
        assertEquals("http://bao.hairapp.example/router/picturelist/hairstyle?page=hairstyle&plantform=android",
                page.getLastLoadedUrl());
        assertTrue(web.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge(web));

        // A link on the start page's host loads inside the WebView; one on another host leaves the
        // last loaded URL unchanged and starts an external activity, and both calls return true.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web.webView, "http://bao.hairapp.example/next"));
        assertEquals("http://bao.hairapp.example/next", page.getLastLoadedUrl());
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web.webView, "http://other.example/"));
        assertEquals("http://bao.hairapp.example/next", page.getLastLoadedUrl());
        assertEquals("http://other.example/", shadowOf(web).getNextStartedActivity().getDataString());

        ProgressBar bar = (ProgressBar) web.findViewById(R.id.myProgressBar);
        // Progress 100 hides the bar; a lower value such as 40 shows it again and sets its
        // progress.
        page.getWebChromeClient().onProgressChanged(web.webView, 100);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        page.getWebChromeClient().onProgressChanged(web.webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void promoWithoutSavedTimeOpensStoreAndSavesTime() {
        // With no saved time the promo shows at once instead of the loading state, and tapping its
        // layout opens the store and records a time.
        WebViewActivity web = start(-1);
        assertFalse(web.isLoading());
        Dialog promo = ShadowDialog.getLatestDialog();
        promo.findViewById(R.id.pop_layout).performClick();
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(STORE, intent.getDataString());
        assertNotNull(SharedPreferencesUtils.getTime(web));
        assertFalse(promo.isShowing());
    }

    @Test
    public void promoAfterADayClosesWithoutSaving() {
        // A day-old time still brings up the promo, but closing it with the close button keeps the
        // old time.
        WebViewActivity web = start(86400000L);
        String saved = SharedPreferencesUtils.getTime(web);
        Dialog promo = ShadowDialog.getLatestDialog();
        promo.findViewById(R.id.close).performClick();
        assertFalse(promo.isShowing());
        assertEquals(saved, SharedPreferencesUtils.getTime(web));
    }

    /** Makes a page call as the WebView does: on a thread of its own, without a Looper. */
    static void fromPage(Runnable call) throws Exception {
        FutureTask<Void> bridge = new FutureTask<>(call, null);
        new Thread(bridge).start();
        // get blocks until the call returns and rethrows any failure, so an exception in the
        // bridge fails the test.
        bridge.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recentStartShowsOverlayUntilPageFinishes() throws Exception {
        // One minute short of a day shows no promo, so the loading state lasts until
        // onPageFinished; the overlay window leaves only after the looper runs, and openAD can
        // still show the promo later.
        WebViewActivity web = start(86400000L - 60000L);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(web.isLoading());
        shadowOf(web.webView).getWebViewClient().onPageFinished(web.webView, "");
        assertFalse(web.isLoading());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(web.loadingDialog.imageinV.isAttachedToWindow());

        fromPage(() -> bridge(web).openAD());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Waits up to 100 rounds of 50 ms, about 5 s, for a new toast because it can arrive after the
     * call returns; returns the latest toast text even if none came.
     */
    static String toastAfter(Runnable call) throws Exception {
        int shown = ShadowToast.shownToastCount();
        fromPage(call);
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == shown; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void upLoadImageSavesPictureOrToastsFailure() throws Exception {
        final WebViewActivity web = start(0);
        final byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 0, (byte) 0xFF, (byte) 0xD9};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.jpg", exchange -> {
            exchange.sendResponseHeaders(200, picture.length);
            exchange.getResponseBody().write(picture);
            exchange.close();
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.jpg";
        try {
            assertEquals("图片下载成功", toastAfter(() -> bridge(web).upLoadImage(url)));
        } finally {
            server.stop(0);
        }
        // A successful download leaves exactly one file in xinghou_upload holding the served
        // bytes, plus a media scan broadcast for that file.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "xinghou_upload").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(picture, Files.readAllBytes(saved[0].toPath()));
        Intent scan = shadowOf(web.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());

        // A string that is not a URL must give the failure toast, not an exception.
        assertEquals("图片下载失败", toastAfter(() -> bridge(web).upLoadImage("not a url")));
    }

    @Test
    public void upLoadApkOpensLink() {
        WebViewActivity web = start(0);
        bridge(web).upLoadApk("http://bao.hairapp.example/app.apk");
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://bao.hairapp.example/app.apk", intent.getDataString());
    }

    @Test
    public void backAsksPageThenSecondCloseWithinASecondFinishes() throws Exception {
        WebViewActivity web = start(0);
        // onKeyDown returns false for back and runs the page's hiddenPicture script, leaving the
        // exit to the page's isClose reply.
        assertFalse(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:pictureListObj.hiddenPicture()", shadowOf(web.webView).getLastLoadedUrl());

        WebViewActivity.JavaScriptObject page = bridge(web);
        // isClose with 0 does nothing; the first 1 shows a toast, and a second 1 finishes only
        // within a second of it. After a full second the next 1 counts as a new first press with a
        // second toast, and the one after it finishes.
        fromPage(() -> page.isClose("0"));
        assertNull(ShadowToast.getTextOfLatestToast());
        fromPage(() -> page.isClose("1"));
        assertEquals("在点一次退出程序", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fromPage(() -> page.isClose("1"));
        assertFalse(web.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        fromPage(() -> page.isClose("1"));
        assertTrue(web.isFinishing());
    }
}
