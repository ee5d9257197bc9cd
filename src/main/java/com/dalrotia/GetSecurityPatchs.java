/*
 * Downloads a file from a URL into the app's private files directory on its own thread, then posts
 * to the given Handler so the rest runs on that handler's thread. There it closes the MyDialog
 * waiting dialog and either opens the package installer on the saved file or shows a failure
 * notice through Update.info.
 */
package com.dalrotia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * 下载新版本的安装包到软件目录，下载完后关闭等待对话框并打开安装界面
 */
public class GetSecurityPatchs extends Thread {
	private String fileName;
	private String url;
	private Activity activity;
	private Handler handler;

	/**
	 * @param fileName 保存的文件名，为""时取url中的文件名
	 */
	public GetSecurityPatchs(String fileName, String url, Activity activity, Handler handler) {
		this.fileName = fileName;
		this.url = url;
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public void run() {
		boolean ok = false;
		try {
			URL _url = new URL(url);
			// With no name given, the text after the last '/' of the URL path is used, so a path
			// of "/dl/app.apk" saves as "app.apk".
			if (fileName.equals(""))
				fileName = _url.getFile().substring(_url.getFile().lastIndexOf('/') + 1);
			FileOutputStream fos = activity.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
			InputStream is = _url.openConnection().getInputStream();
			byte[] buffer = new byte[512];
			int len;
			while ((len = is.read(buffer)) != -1)
				fos.write(buffer, 0, len);
			fos.close();
			is.close();
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Copied into a final local so the anonymous Runnable can read it; the dialog and the new
		// activity are handled inside the posted Runnable, not on this download thread.
		final boolean done = ok;
		handler.post(new Runnable() {
			public void run() {
				MyDialog.dismissDialog();
				if (done) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(activity.getFileStreamPath(fileName)),
							"application/vnd.android.package-archive");
					activity.startActivity(intent);
				} else {
					Update.info(activity, "下载失败", null);
				}
			}
		});
	}
}
