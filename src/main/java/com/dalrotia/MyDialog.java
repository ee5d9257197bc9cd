/*
 * Keeps a single static progress dialog, shown non-cancelable while an update downloads and
 * dismissed once the download thread reports back.
 */
package com.dalrotia;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 下载更新时的等待对话框
 */
public class MyDialog {
	private static ProgressDialog dialog;

	public static void showDialog(Activity activity) {
		dialog = ProgressDialog.show(activity, "通知", "正在下载，请稍候…", true, false);
	}

	public static void dismissDialog() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		dialog = null;
	}
}
