/*
 * A Robolectric check that clicking the splash screen's top image starts a view intent for the
 * store link shared with WebViewActivityTest.
 */
package com.hh.faxing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelloActivityTest {

    @Test
    public void tappingTopImageOpensStoreLink() {
        HelloActivity splash = Robolectric.buildActivity(HelloActivity.class).setup().get();
        // Stopping the splash timer first means only the click's intent is captured as the next
        // started activity.
        splash.timer.cancel();
        splash.topback.performClick();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(WebViewActivityTest.STORE, intent.getDataString());
    }
}
