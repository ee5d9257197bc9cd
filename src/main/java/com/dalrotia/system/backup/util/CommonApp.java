/*
 * Offers another app to the user: downApp starts that app's loading screen when its package is
 * installed, and otherwise hands off to DownApp.checkVersion with this object's handler. The
 * handler is the way back from DownApp's download thread: it shows or dismisses an indeterminate
 * progress dialog, and on CONTINUE it finishes the activity. The static cancel flag is shared with
 * DownApp's download loop, and downApp clears it before each attempt.
 */
package com.dalrotia.system.backup.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.dalrotia.system.backup.R;

public class CommonApp {
    // 常用变量
    public static final int CONTINUE = 0x0108;
    public static final int MSG_DISMISS_PROGRESS = 0x0002;
    public static final int MSG_SHOW_PROGRESS = 0x0009;
    public static int progresCount = 0;
    /**
     * Static so that DownApp's worker thread can read a cancel press; the progress dialog's button
     * sets it.
     */
    public static boolean isCenelDownload = false;
    private Activity activity;
    ProgressDialog progress;
    /**
     * Built with the default constructor, so it runs on the looper of the thread that creates this
     * CommonApp.
     */
    final Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONTINUE:
                    // 结束当前界面
                    activity.finish();
                    break;
                case MSG_SHOW_PROGRESS:
                    if (progress == null) {
                        progress = new ProgressDialog(activity);
                        progress.setMessage(activity.getResources().getText(R.string.down_waiting));
                        progress.setButton(activity.getString(R.string.nf_update_remind_6), new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CommonApp.isCenelDownload = true;
                                progress.dismiss();
                            }
                        });
                        progress.setIndeterminate(true);
                        progress.setCancelable(false);
                        progress.show();
                    } else {
                        handler.sendEmptyMessage(MSG_DISMISS_PROGRESS);
                    }
                break;
                case MSG_DISMISS_PROGRESS:
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                break;
            }
            super.handleMessage(msg);
        }
        
    };
    
    /**
     * 构造方法
     * 
     * @param activity
     *            上下文
     */
    public CommonApp(Activity activity) {
        this.activity = activity;
    }
    
    public void downApp() {
        PackageManager pm = activity.getPackageManager();
        // Cleared here so that a cancel from an earlier download does not stop the next one at its
        // first read.
        isCenelDownload = false;
        try {
            PackageInfo ai = pm.getPackageInfo("com.dalrotia.keyoptimization", 0);
            if (ai != null) {
                ComponentName componetname = new ComponentName("com.dalrotia.keyoptimization","com.dalrotia.keyoptimization.view.StartLoadingActivity");
                Intent st = new Intent();
                st.setComponent(componetname);
                st.setAction(Intent.ACTION_VIEW);
                activity.startActivity(st);
            } else {
                DownApp.checkVersion(this.activity, handler, Constant.DOWN_APP_URL);
            }
        } catch (PackageManager.NameNotFoundException e) {
            DownApp.checkVersion(this.activity, handler, Constant.DOWN_APP_URL);
        }
        
    }
}
