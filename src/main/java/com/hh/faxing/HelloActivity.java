/*
 * Splash screen that stretches a fixed top image to three quarters of the screen height and, when
 * it is tapped, opens an app store page in an external viewer. Two seconds after onCreate a Timer
 * task opens WebViewActivity with the slide animation and finishes this screen. On the first
 * launch, when no time is stored, it saves the current time in SharedPreferences. WebViewActivity
 * later compares that stored time with the current time to decide whether to show its promotion
 * dialog.
 */
package com.hh.faxing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hh.faxing.Utils.SharedPreferencesUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class HelloActivity extends BaseActivity {
    ImageView topback,bottomback;
    TimerTask timerTask;
    /**
     * One Timer per activity. It schedules the single delayed hand-off and is cancelled in
     * onDestroy.
     */
    Timer timer=new Timer();
    /**
     * This format must match the one in WebViewActivity, which parses the stored string with the
     * same pattern.
     */
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hello2);
        WindowManager wm=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
        int width= wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        topback=(ImageView)findViewById(R.id.topback);
        bottomback=(ImageView)findViewById(R.id.bottomback);

        Random rd=new Random();

        rd.nextInt(pics.length);

        LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) topback.getLayoutParams();
        // The height is integer arithmetic. On a 1920-pixel-high display the image gets 1920*3/4 =
        // 1440 pixels, and its width is the full display width.
        para.height = height*3/4;
        para.width = width;
        topback.setLayoutParams(para);
        topback.setScaleType(ImageView.ScaleType.FIT_XY);
        topback.setImageResource(R.mipmap.hello);
        topback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String upurl="http://a.app.qq.com/o/simple.jsp?pkgname=com.xinghou.XingHou";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upurl)));
            }
        });

        // Scheduling happens before the time check, so the two-second countdown starts regardless
        // of the stored value.
        setIntent();
        // The time is written only when none is stored, so later launches keep the earlier
        // timestamp unless WebViewActivity overwrites it.
        if (SharedPreferencesUtils.getTime(HelloActivity.this)==null){
            String time = df.format(new Date());
            SharedPreferencesUtils.setTime(HelloActivity.this,time);
        }
    }

    int[] pics = {
        R.mipmap.w1,
        R.mipmap.w2,
        R.mipmap.w3,
        R.mipmap.w4,
        R.mipmap.w5,
        R.mipmap.w6,
        R.mipmap.w7,
        R.mipmap.w8,
        R.mipmap.w9,
        R.mipmap.w10,
    };

    public void setIntent(){
        // run executes on the Timer's own thread, not the UI thread, 2000 ms after scheduling.
        timerTask=new TimerTask() {
            @Override
            public void run() {
                final Intent it=new Intent(HelloActivity.this,WebViewActivity.class);
                startActivityByAniamtion(it);
                HelloActivity.this.finish();
            }
        };
        timer.schedule(timerTask, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer drops the task if it has not yet run, so leaving the splash within
        // two seconds does not later open WebViewActivity.
        timer.cancel();
    }
}
