/*
 * Queues a download with Android's DownloadManager. Down builds the file name title.Type and
 * returns without doing anything unless isInDownloadDir accepts it. Otherwise it enqueues a
 * request saved to the public Downloads directory and stores the title and returned id of the
 * latest request.
 */
package com.zalteno.shijuenx.com;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class Download {
    String downloadTitle;
    DownloadManager downManager;
    long id;
    Context context;
    public Download(Context context){
        this.context=context;
    }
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
        downManager = (DownloadManager) context.getSystemService(  Context.DOWNLOAD_SERVICE);
        id = downManager.enqueue(request);


    }
    /**
     * Accepts a name only if its canonical path lies strictly below the Downloads directory; for
     * example, a.mp4 passes while ../a.mp4 resolves to the parent and fails. An IOException during
     * canonicalisation also rejects it.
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
}
