/*
 * Base activity that gives each screen a full-screen loading overlay and reports resume and pause
 * to MobclickAgent analytics. The overlay is created in onCreate, so subclasses must call
 * super.onCreate before using showLoading, cancelLoading or isLoading. It is removed again in
 * onDestroy.
 */
package com.hh.faxing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends FragmentActivity {

    public LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The overlay is attached straight to the WindowManager, not to the activity's layout, so
        // it is created here and must be detached before the activity goes away.
        loadingDialog = new LoadingDialog(this);
    }

    public boolean isLoading(){
        return loadingDialog.isShowing();
    }

    public void showLoading(){
        // Any exception thrown while showing is discarded here. The overload that takes a flag
        // lets such exceptions propagate.
        try {
            if(!loadingDialog.isShowing()){
                loadingDialog.setCanCancel(false);
                loadingDialog.show();
            }
        }catch(Exception e){
        }
    }

    public void showLoading(boolean cancelable){
            if(!loadingDialog.isShowing()){
                loadingDialog.setCanCancel(cancelable);
                loadingDialog.show();
            }
    }

    public void cancelLoading(){
        if(loadingDialog.isShowing()){
            loadingDialog.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the overlay window if it is still showing, so it does not outlive the activity.
        cancelLoading();
    }

    public void startActivityByAniamtion(Intent intent){
        startActivity(intent);
        // The slide transition must be set right after startActivity to apply to this launch.
        overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
    }


}
