/*
 * Main screen: it loads a fixed web page in a WebView with a platform parameter and exposes
 * JavaScriptObject to the page as "xinghou". On create, it may first show a promotion dialog,
 * based on how many whole days have passed since the time stored in SharedPreferences. While that
 * dialog is up, the loading overlay is skipped. The page can ask for an image download, which runs
 * on a worker thread, saves to external storage and reports back through a main-thread Handler.
 * The back key is passed to the page's JavaScript, and the page answers through isClose, which
 * drives a double-press-to-exit check.
 */
package com.hh.faxing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.hh.faxing.Utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WebViewActivity extends BaseActivity {
    WebView webView;
    /**
     * The host of this address decides which links stay inside the WebView.
     */
    String url="http://bao.hairapp.example/router/picturelist/hairstyle?page=hairstyle";
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        // This must run before the isshow checks below, because it sets isshow to true whenever it
        // shows the promotion dialog.
        showUpApkDialog();
        webView=(WebView) findViewById(R.id.myWebView);
        final ProgressBar bar=(ProgressBar) findViewById(R.id.myProgressBar);
        webView.getSettings().setJavaScriptEnabled(true);

        // The parameter is appended to the field itself, so later host comparisons use this value.
        // The host is unchanged by it.
        url = url+"&plantform=android";
        webView.loadUrl(url);                                            //webview加载往下的url
        // JavaScript in the page reaches the JavaScriptObject methods through the global name
        // "xinghou".
        webView.addJavascriptInterface(new JavaScriptObject(this),"xinghou");         //添加javascript接口
        // When the promotion dialog is already showing, the loading overlay is neither shown nor
        // cancelled.
        if(isshow==false){
            showLoading();
        }
        webView.setWebViewClient(new WebViewClient() {                //覆盖本身的webViewclient 方法
            @Override
            public void onPageFinished(WebView view, String url) {      //页面加载完成后的时候调用的方法。
                if(isshow==false){
                    cancelLoading();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {  //拦截住url地址，本站的地址在当前webview里打开，别的交给浏览器，不带javascript接口
                // A link on the same host as the start page loads in this WebView, and any other
                // host goes to an external ACTION_VIEW handler. A link without a host yields null,
                // which equals() treats as different, so it also goes external.
                if (Uri.parse(WebViewActivity.this.url).getHost().equals(Uri.parse(url).getHost())) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                // Returning true tells the WebView that the URL was handled here in both branches.
                return true;
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {         //覆盖本身的webChromeClient 方法
            @Override
            public void onProgressChanged(WebView view, int newProgress) { //重写这个类
                // At 100 the bar is hidden. Any lower value makes it visible again and moves it,
                // so a new page load shows it anew.
                if (newProgress == 100) {                //当进度为100时隐藏进度条
                    bar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {  //如果进度条是隐藏的
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);            //设置进度条的位置
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }


    public void showUpApkDialog(){
        try {
            // With no stored time, the else branch shows the dialog at once. HelloActivity
            // normally stores a time before this screen opens.
            if (SharedPreferencesUtils.getTime(WebViewActivity.this)!=null){
                // Formatting and then parsing the current time drops the milliseconds, so both
                // dates have second precision like the stored string.
                final Date d1 = df.parse(df.format(new Date()));
                final Date d2 = df.parse(SharedPreferencesUtils.getTime(WebViewActivity.this));
                long diff = d1.getTime() - d2.getTime();//差值单位为毫秒
                // Example: a difference of 90,061,000 ms gives 1 day. The remaining 3,661,000 ms
                // gives 1 hour, and the remaining 61,000 ms gives 1 minute.
                long days = diff / (1000 * 60 * 60 * 24);
                long hours = (diff-(1000 * 60 * 60 * 24)*days)/ (1000* 60 * 60);
                long minutes = (diff-(1000 * 60 * 60 * 24)*days-(1000* 60 * 60)*hours)/(1000* 60);
                System.out.println(""+days+"天"+hours+"小时"+minutes+"分");
                // Only whole days count. A gap of 23 hours 59 minutes shows no dialog.
                if (days>=1){
                    isshow = true;
                    MobclickAgent.onEvent(getApplicationContext(),"show_dialog");
                    initDialogPop();

                }
            }else {
                isshow = true;
                MobclickAgent.onEvent(getApplicationContext(),"show_dialog");
                initDialogPop();
            }
        }catch (Exception e){}

    }

    /**
     * Builds and shows the promotion dialog. It is also called from the page through openAD.
     * Tapping the content opens the store page and stores the current time, so the dialog waits at
     * least another day. Tapping close only dismisses it and leaves the stored time unchanged, so
     * the dialog comes back on the next start.
     */
    public void initDialogPop() {

        final Dialog showdia=new Dialog(this,R.style.ActionSheetCenterPoP);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.showintroduce, null);

        LinearLayout pop_layout=(LinearLayout)layout.findViewById(R.id.pop_layout);
        ImageView view1=(ImageView)layout.findViewById(R.id.introduce);

        ImageView close=(ImageView)layout.findViewById(R.id.close);

        pop_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getApplicationContext(),"show_dialog_sure");
                String upurl="http://a.app.qq.com/o/simple.jsp?pkgname=com.xinghou.XingHou";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upurl)));
                String time = df.format(new Date());

                SharedPreferencesUtils.setTime(WebViewActivity.this,time);
                showdia.dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getApplicationContext(),"show_dialog_cancel");
                showdia.dismiss();
            }
        });

        LinearLayout.LayoutParams lpp= (LinearLayout.LayoutParams)pop_layout.getLayoutParams();
        WindowManager wm=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
        int width= wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // On a 1080 by 1920 display the content becomes 1080*8/9 = 960 pixels wide and 1920*3/4 =
        // 1440 pixels high.
        lpp.width=width*8/9;
        lpp.height=height*3/4;

        Window w = showdia.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.gravity = Gravity.CENTER;
        showdia.onWindowAttributesChanged(lp);
        showdia.setCanceledOnTouchOutside(true);
        showdia.setContentView(layout);
        // This is set after setCanceledOnTouchOutside, so the back key cannot close the dialog.
        // Only the two click handlers dismiss it.
        showdia.setCancelable(false);
        showdia.show();
    }


    /**
     * Written by the download thread and read by the handler when it gets the success message, so
     * it holds the most recently created file.
     */
    File file;
    /**
     * This handler is created on the main thread as the activity is constructed, so its toasts and
     * the broadcast run on the UI thread. What 0 means success and 1 means failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 0:
                    Toast.makeText(WebViewActivity.this,"图片下载成功",Toast.LENGTH_SHORT).show();
                    // The media scanner broadcast makes the saved image visible to gallery apps.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(file);
                    intent.setData(uri);
                    sendBroadcast(intent);

                    break;
                case 1:
                    Toast.makeText(WebViewActivity.this,"图片下载失败",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Downloads on a new thread, because network I/O on the main thread is refused by Android. It
     * is called from the JavaScript bridge.
     */
    public void show(final String url) {
        new Thread(new Runnable() {
            public void run() {
                getPicture(url);
            }
        }).start();
    }

    private void getPicture(String imageurl) {
        InputStream is=null;
        FileOutputStream fos=null;
        try {
            URL url = null;
            try {
                url = new URL(imageurl);
            } catch (Exception e) {
                // A malformed URL reports failure and returns. Both streams are still null at this
                // point.
                handler.sendEmptyMessage(1);
                e.printStackTrace();
                if (is!=null){
                    is.close();
                }
                if (fos!=null){
                    fos .close();
                }
                return;
            }
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(5000);  //超时间响应为5秒
            conn.setRequestMethod("GET");   //请求的方式为get方式
            // Only HTTP 200 saves a file. Any other status posts no message, so no toast appears.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { //返回200//OK则表示请求成功
                 is = conn.getInputStream();   //把输入流准备好....

                File filedirs = new File(Environment.getExternalStorageDirectory() + "/xinghou_upload/");//保存在sdcard的xinghou_upload目录
                if(!filedirs.exists()){
                    // mkdir creates only this one directory level, and its result is not checked.
                    filedirs.mkdir();
                }
                // The file name is the current time in milliseconds with a .JPG suffix, so
                // downloads in different milliseconds do not collide.
                file = new File( Environment.getExternalStorageDirectory()+"/xinghou_upload/", System.currentTimeMillis()+".JPG");
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len = 0;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((len = is.read(buffer)) != -1) { //开始读吧....
                    fos.write(buffer, 0, len);           //把内容写给刚才new出的文件
                }
                fos.flush();
                // Success is posted only after the whole body is written and flushed.
                handler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(1);
            e.printStackTrace();
        }finally {
            try {
                if (is!=null){
                    is.close();
                }
                if (fos!=null){
                    fos .close();
                }
            }catch (Exception e){
                // A close failure posts failure even if success was already sent, so both toasts
                // can appear.
                handler.sendEmptyMessage(1);
                e.printStackTrace();
            }
        }
    }

    /**
     * True when the promotion dialog was shown in onCreate. The page-load callback checks it
     * before cancelling the overlay.
     */
    boolean isshow;
    boolean isclose;

    public class JavaScriptObject {

        Context mContxt;
        public JavaScriptObject(Context mContxt) {
            this.mContxt = mContxt;
        }

        @JavascriptInterface
        public void upLoadImage(String url){

            // The download goes through the activity's show method, so the bridge thread returns
            // at once.
            WebViewActivity.this.show(url);

        }

        @JavascriptInterface
        public void upLoadApk(final String url){

            // Hands the given URL to whichever external app handles ACTION_VIEW, then records an
            // analytics event.
            Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            MobclickAgent.onEvent(getApplicationContext(),"upload_apk");
        }

        @JavascriptInterface
        public void markerMeiJi(){
            MobclickAgent.onEvent(getApplicationContext(),"click_meiji");
        }

        @JavascriptInterface
        public void markerMore(){
            MobclickAgent.onEvent(getApplicationContext(),"click_more");
        }
        @JavascriptInterface
        public void markerTheme(){
            MobclickAgent.onEvent(getApplicationContext(), "click_theme");
        }

        @JavascriptInterface
        public void openAD() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initDialogPop();
                }
            });
        }

        @JavascriptInterface
        public void isClose(String close){
            // Called by the page in reply to the back key. "0" only records isclose. Any other
            // value runs the double-press exit check.
            if (close.equals("0")){
                isclose = true;
            }else {
                isclose = false;
                // The first press sets isExit, shows the toast and schedules a reset in 1000 ms. A
                // second press within that second finds isExit true and finishes the activity.
                if (!isExit) {
                    isExit = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(WebViewActivity.this, "在点一次退出程序", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // mHandler belongs to the main thread, so the reset runs there even though
                    // this line runs on the bridge thread.
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    finish();
                }
            }

        }
    }


    boolean isExit = false;
    // 超时后重置退出标记
    Handler mHandler = new Handler() {
        // Any message clears the flag, so the next back press starts the two-press sequence over.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is not passed to super, so the activity does not close by itself. The page decides,
        // and it replies through isClose.
        boolean ret=true;
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            JavacallHtml();
            ret = false;
        }else{
            // Every other key keeps the default handling.
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    public void JavacallHtml() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs the page's pictureListObj.hiddenPicture() function inside the WebView.
                webView.loadUrl("javascript:pictureListObj.hiddenPicture()");
            }
        });
    }

}
