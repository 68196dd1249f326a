/*
 * Lightweight full-screen progress overlay that is not an Android Dialog. It inflates the
 * progress_dialog layout once and adds that view directly to the WindowManager on show, then
 * removes it on dismiss. The isShow flag keeps addView and removeView paired, so repeated show or
 * dismiss calls do nothing. Back presses reported by the layout close the overlay only while
 * canCancel is true, and an optional listener is told after a successful removal.
 */
package com.hh.faxing;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

public class LoadingDialog {

    public WindowManager mWindowManager;
    ImageView imageinV;
    private int imageRes;
    private CustomLinearLayout layout;
    Animation anim;
    /**
     * Mirrors whether the layout is currently attached to the window manager. Both show and
     * dismiss check it so the view is never added or removed twice.
     */
    private boolean isShow = false;

    /**
     * Callers can change this at any time. BaseActivity.showLoading() sets it to false, which
     * makes the back key ignored.
     */
    private boolean canCancel = true;
    private Context mContext;

    private OnDismissListener listener;

    TextView contentV;

    public LoadingDialog(Context context){
        this.mContext = context;
        this.mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        layout = (CustomLinearLayout) LayoutInflater.from(mContext).inflate(R.layout.progress_dialog,null);
        imageinV = (ImageView)layout.findViewById(R.id.progress_in);
        anim= AnimationUtils.loadAnimation(mContext, R.anim.progress_in);
        // When the animation stops, the image returns to its untransformed state instead of
        // holding the last frame.
        anim.setFillAfter(false);
        LinearInterpolator lir = new LinearInterpolator();//动画
        anim.setInterpolator(lir);
        layout.setOnKeyBackListener(new CustomLinearLayout.OnKeyBackListener() {
            @Override
            public void onKeyBack() {
                // Back only closes the overlay while it is attached and cancellable. Otherwise the
                // press is ignored here.
                if(isShow && canCancel){
                    dismiss();
                }
            }
        });
    }

    public void setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
    }


    public void setDismissListener(OnDismissListener listener) {
        this.listener = listener;
    }

    public void show(){
        if(!isShow){
            isShow = true;
            // The animation starts before the view is attached and is cleared in dismiss before
            // removal.
            imageinV.startAnimation(anim);
            WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
            mParams.format = PixelFormat.TRANSLUCENT;
            // This second assignment replaces TRANSLUCENT, so the window is created with
            // RGBA_8888.
            mParams.format = PixelFormat.RGBA_8888;
            mParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mWindowManager.addView(layout, mParams);
        }

    }

    public boolean isShowing(){
        return isShow;
    }


    public void dismiss(){
        if(isShow){
            // The flag is cleared before removal. If removal throws, the recursive call in the
            // catch block sees isShow false and returns at once, so it cannot loop.
            isShow = false;
            try {
                imageinV.clearAnimation();
                mWindowManager.removeView(layout);
                // The listener runs only when clearing and removing did not throw.
                if(listener != null){listener.onDismiss();}
            }catch(Exception e){
                e.printStackTrace();
                dismiss();
            }
        }
    }

    public void cancel(){
        // Same as dismiss. It exists so callers can use the dialog-style name.
        dismiss();
    }

    public interface OnDismissListener{
        void onDismiss();
    }
}
