/*
 * Checks that the loading overlay ignores the back key while shown as it is at start. When it is
 * shown again through showLoading(true), a back press removes its window, clears the loading state
 * and calls the dismiss listener.
 */
package com.hh.faxing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    /** Delivers the back key to the overlay window as the system does; true while that window stays. */
    static boolean pressBack(BaseActivity activity) {
        // Key events sent to the overlay's root view follow the system's path, and that view's
        // presence in the global window list tells whether the overlay is still shown.
        View overlay = activity.loadingDialog.imageinV.getRootView();
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling the main looper runs any dismissal posted by the key handling before the window
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return WindowManagerGlobal.getInstance().getWindowViews().contains(overlay);
    }

    @Test
    public void overlayStaysOnBackUnlessCancelable() {
        WebViewActivity web = WebViewActivityTest.start(0);
        assertTrue(pressBack(web));
        assertTrue(web.isLoading());

        // Hides the current overlay before it is shown again with showLoading(true).
        web.cancelLoading();
        final boolean[] dismissed = {false};
        web.loadingDialog.setDismissListener(new LoadingDialog.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissed[0] = true;
            }
        });
        web.showLoading(true);
        assertFalse(pressBack(web));
        assertFalse(web.isLoading());
        assertTrue(dismissed[0]);
    }
}
