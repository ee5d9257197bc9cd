/*
 * Runs the download-and-install offer for CommonApp. checkVersion checks for a network and then
 * posts a confirm dialog to the given handler; confirming calls installApp, which streams the file
 * into the app's private files on its own thread and then starts the system installer. Progress,
 * cancellation and failure travel through the CommonApp message codes and CommonApp's static
 * cancel flag, so the handler must understand MSG_SHOW_PROGRESS, MSG_DISMISS_PROGRESS and
 * CONTINUE.
 */
package com.dalrotia.system.backup.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.Toast;

import com.dalrotia.system.backup.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * 下载升级
 * 
 */
public class DownApp {
    /**
     * 检查版本
     * 
     * @param activity
     *            上下文环境
     * @param handler
     */
    public static void checkVersion(final Activity activity, final Handler handler, final String downUrl) {
        // 是否有网络
        if (SystemState.getNetworkState(activity) == 0) {
            // With no network only a toast is shown and nothing is posted, so the activity stays
            // open.
            Toast.makeText(activity, R.string.nf_fm_remind_download_fail_1, 3000).show();
        } else {
        
            // Built inside a Runnable rather than directly, so the dialog is created on the
            // handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                    final Dialog dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.operation).setTitle(
                            activity.getString(R.string.nf_fm_remind_cygl_title)).setMessage(activity.getString(R.string.nf_fm_remind_cygl_null))
                            .setPositiveButton(activity.getString(R.string.btn_sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        DownApp.installApp(downUrl, activity, handler);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // If installApp throws while starting, the failure text
                                        // plus the exception message is shown in a dialog whose OK
                                        // button does nothing.
                                        DownApp.info(activity, activity.getString(R.string.nf_fm_remind_download_fail)+e.getMessage(),new DialogInterface.OnClickListener(){
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                            }});
                                    }
                                }
                            }).setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(false).create();
                    dialog.show();
                    } catch (Exception e) {
                        Log.d("MyTag", " down is url error");
                        e.printStackTrace();
                        // If building or showing the dialog fails, CONTINUE makes the handler
                        // finish the activity.
                        handler.sendEmptyMessage(CommonApp.CONTINUE);
                    }
                }
            });
        }
    }
    
    public static void info(Context ct, String info, DialogInterface.OnClickListener click) {
        final Dialog dialog = new AlertDialog.Builder(ct).setIcon(R.drawable.operation).setTitle(
                ct.getString(R.string.nf_fm_remind_cygl_title)).setMessage(info).setPositiveButton(
                ct.getString(R.string.btn_sure), click).setCancelable(false).create();
        dialog.show();
    }
    
    /**
     * 下载安装客户端
     * 
     * @param activity
     *            上下文环境
     * @param handler
     */
    public static void installApp(final String url, final Activity activity, final Handler handler) {
        // Overriding run replaces HandlerThread's own run, so no looper is set up and the thread
        // just executes the download once.
        new HandlerThread("") {
            @Override
            public void run() {
                handler.sendEmptyMessage(CommonApp.MSG_SHOW_PROGRESS);
                
                try {
                    URL _url = new URL(url);
                    // Takes everything after the last slash of the URL's file part, so
                    // "/dl/app.apk" gives "app.apk". A query string stays attached, so
                    // "/dl/app.apk?v=2" gives "app.apk?v=2".
                    final String filName = _url.getFile().substring(_url.getFile().lastIndexOf('/') + 1);//文件名
                    // World-readable mode lets the system installer, which runs outside this app,
                    // open the file from private storage.
                    FileOutputStream downFos = activity.openFileOutput(filName, Context.MODE_WORLD_READABLE);//创建文件
                    byte[] buffer = new byte[512];
                    int len = 0;
                    InputStream bis = _url.openConnection().getInputStream();//打开网络输入流
                    do {
                        // 取消下载时直接结束
                        if (CommonApp.isCenelDownload) {
                            downFos.close();
                            bis.close();
                            return;
                        }
                        len = bis.read(buffer);
                        if (len > 0)
                            downFos.write(buffer, 0, len);
                    } while (len != -1);
                    downFos.close();
                    bis.close();
                    handler.sendEmptyMessage(CommonApp.MSG_DISMISS_PROGRESS);
                    final File realFilePath = activity.getFileStreamPath(filName);
                    Uri packageURI = Uri.fromFile(realFilePath);
                    String filePath = packageURI.getPath();
                    File file = new File(filePath);
                    file.isFile();
                    // The install intent is posted back to the handler's thread, and the flag is
                    // checked again there in case cancel was pressed after the loop finished.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!CommonApp.isCenelDownload) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(realFilePath), "application/vnd.android.package-archive");
                                activity.startActivity(intent);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // SHOW is sent first; with the dialog already up, the handler turns it into a
                    // dismiss queued behind CONTINUE, which then finishes the activity.
                    handler.sendEmptyMessage(CommonApp.MSG_SHOW_PROGRESS);
                    handler.sendEmptyMessage(CommonApp.CONTINUE);
                }
            }
        }.start();
    }
}
