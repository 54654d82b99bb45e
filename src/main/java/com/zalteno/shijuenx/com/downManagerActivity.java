/*
 * Shows a remote page in a WebView and lets that page's JavaScript call native actions through
 * JsInteration, exposed as android. onCreate sets up the WebView with the login cookie from the
 * intent and stores the DownloadManager that Down and the receiver use. It also registers
 * DownLoadCompleteReceiver, which onDestroy unregisters. Down queues a file into the public
 * Downloads directory, Back closes activities through CacheActivity, and Player hands its
 * arguments to the player activity. When a download completes, the receiver shows a toast with
 * that download's title.
 */
package com.zalteno.shijuenx.com;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aliyun.vodplayerview.utils.FixedToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class downManagerActivity extends Activity{
    private WebView mWebView;
    DownloadManager downManager;
    private DownLoadCompleteReceiver receiver;
    String downloadTitle;
    long id;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down_manager);
        // The contains check keeps this instance from being listed in CacheActivity twice.
        if (!CacheActivity.activityList.contains(this)){
            CacheActivity.addActivity(this);
        }
        Bundle bundle = this.getIntent().getExtras();
        String Logincookie=bundle.getString("Logincookie");
        downManager  = (DownloadManager) getSystemService( Context.DOWNLOAD_SERVICE);
        mWebView=findViewById(R.id.download_view);
        WebSettings webSettings=mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The login cookie from the launching intent is sent to the page as its logintoken query
        // parameter.
        mWebView.loadUrl("https://app.video-course.example/app/my_download1.html?logintoken="+Logincookie);
        mWebView.addJavascriptInterface(new JsInteration(),"android");
        // Setting a WebViewClient keeps followed links inside this WebView instead of opening an
        // external browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        // Both actions go to the same receiver, which tells them apart by getAction.
        IntentFilter filter=new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);

        receiver=new DownLoadCompleteReceiver();
        registerReceiver(receiver,filter);
    }

    public class JsInteration{
        @JavascriptInterface
        public void Down(String url,String title,String Type){
            if (!isInDownloadDir(title+"."+Type)) {
                return;
            }
            downloadTitle=title;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            //设置允许使用的网络类型，这里只允许wifi
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            //下载中通知栏显示
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setTitle(title);
            request.setDescription(""+title+"."+Type);
            request.setAllowedOverRoaming(false);
            //下载到 Download 目录，文件名为 标题.类型
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title+"."+Type);
            id = downManager.enqueue(request);


        }
        @JavascriptInterface
        public void Back(){
            // Closing is left to CacheActivity.finishActivity rather than calling finish on this
            // activity.
            CacheActivity.finishActivity();
        }

        @JavascriptInterface
        public void Player(String TYPE,String MediaId,String videoId,String AccessKeyId,String AccessKeySecret,String SecurityToken,String Expiration,String Signature,String VideoName,String Logincookie,String fromwho,String imgsrc){
            Bundle bundle=new Bundle();
            bundle.putString("TYPE",TYPE);
            bundle.putString("MediaId",MediaId);
            bundle.putString("videoId",videoId);
            bundle.putString("AccessKeyId",AccessKeyId);
            bundle.putString("AccessKeySecret",AccessKeySecret);
            bundle.putString("SecurityToken",SecurityToken);
            bundle.putString("Expiration",Expiration);
            bundle.putString("Signature",Signature);
            bundle.putString("videoName",VideoName);
            bundle.putString("Logincookie",Logincookie);
            bundle.putString("fromwho",fromwho);
            bundle.putString("",imgsrc);
            Intent intent=new Intent();
            intent.putExtras(bundle);
            // The target is given as a string, so renaming that class is not caught at compile
            // time.
            intent.setClassName(downManagerActivity.this,"com.player.player.AliyunPlayerSkinActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        }

    }
    /**
     * Uses the same containment check as Download: the name must resolve strictly under the
     * Downloads directory, and any IOException rejects it.
     */
    private static boolean isInDownloadDir(String fileName){
        File base=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try {
            String basePath=base.getCanonicalPath();
            String targetPath=new File(base,fileName).getCanonicalPath();
            return targetPath.startsWith(basePath+File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Walks every download with the given status and collects fields for each row; the status
     * entry joins total and downloaded bytes, so 1000 total with 250 done gives 1000:250.
     */
    private void queryDownTask(DownloadManager downManager,int status){//查询指定状态的任务
        DownloadManager.Query query=new DownloadManager.Query();
        query.setFilterByStatus(status);
        Cursor cursor=downManager.query(query);
        while (cursor.moveToNext()){
            String downId=cursor.getString(cursor.getColumnIndex(""));//任务ID
            String title=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));//任务标题
            String address=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));//任务在本地的URI
            String size=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));//已经下载的字节数
            String sizeTotal=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));//总需下载的字节数
            Map<String,String> map=new HashMap<String,String>();
            map.put("downid",downId);
            map.put("title",title);
            map.put("address",address);
            map.put("status",sizeTotal+":"+size);
        }
        cursor.close();
    }
    private void queryTaskByIdandUpdateView(long id){
        DownloadManager.Query query=new DownloadManager.Query();
        // The query filters to one id, so only the first row is read.
        query.setFilterById(id);
        Cursor cursor=downManager.query(query);
        if(cursor.moveToNext()){
            String size=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));//任务的已下载字节数
            String sizeTotal=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));//任务的总字节数
        }
        cursor.close();
    }
    private class DownLoadCompleteReceiver extends BroadcastReceiver{
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){

                // -1 is the fallback when the extra is missing.
                long doneId=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
                Cursor cursor=downManager.query(new DownloadManager.Query().setFilterById(doneId));
                if(cursor.moveToFirst()){
                    // The title comes from DownloadManager for the finished id rather than from
                    // downloadTitle, so it names the right download even when several are queued.
                    FixedToastUtils.show(context, cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE))+"的下载任务已经完成！");
                }
                cursor.close();
            }else if(intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)){
                FixedToastUtils.show(context, "");
            }
        }
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; without it the receiver would outlive
        // the activity.
        unregisterReceiver(receiver);
    }
}
