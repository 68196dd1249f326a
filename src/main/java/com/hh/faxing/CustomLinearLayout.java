/*
 * A LinearLayout that consumes every back-key event dispatched to it and passes only the key's
 * release on to an optional listener; all other keys take the normal LinearLayout path.
 */
package com.hh.faxing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {

    private OnKeyBackListener onKeyBackListener;

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyBackListener(OnKeyBackListener onKeyBackListener) {
        this.onKeyBackListener = onKeyBackListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true for both the down and the up event stops the back key reaching parents or
        // the activity, even when no listener is set.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && onKeyBackListener != null) {
                onKeyBackListener.onKeyBack();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public interface OnKeyBackListener {
        void onKeyBack();
    }
}
