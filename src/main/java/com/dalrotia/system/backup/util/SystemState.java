/*
 * Static queries about the device: whether external storage is mounted and where it is, the device
 * id and its hash, the SDK level and the kind of network connection. Each query returns null, 0 or
 * false when the platform call fails or the resource is missing, rather than throwing an
 * exception.
 */
package com.dalrotia.system.backup.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;

public class SystemState {

	static public boolean sdIsAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取外部存储路径
	 * 
	 * @return
	 */
	static public String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 获取SD卡所在目录
	 * 
	 * @return
	 */
	static public File getScardFile() {
		// The directory is returned only if storage is mounted and the directory exists and is
		// readable; otherwise the result is null.
		File file = null;
		if (sdIsAvailable()) {
			try {
				file = Environment.getExternalStorageDirectory();
			} catch (Exception e) {
			}
		}
		if (file != null && file.exists() && file.canRead()) {
			return file;
		} else {
			return null;
		}
	}

	/**
	 * 获取设备信息
	 * 
	 * @param context
	 * @return
	 */
	static public String getImei(Context context) {
		String imei = null;
		try {
			TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any failure, such as a missing service or a null id, leaves the result null.
			imei = tManager.getDeviceId().toString();
		} catch (Exception e) {
		}
		return imei;
	}

	static public String getMd5Imei(Context context) {
		String imei = SystemState.getImei(context);
		if (imei != null) {
			imei = MD5.getMD5(imei.getBytes());
		}
		return imei;
	}

	static public int getSdkVersion() {
		int version = 0;
		try {
			// Build.VERSION.SDK is a string; if it does not parse, the result is 0.
			version = new Integer(Build.VERSION.SDK).intValue();
		} catch (Exception e) {
		}
		return version;
	}

	/**
	 * @param context
	 * @return 2 gprs 1WIFI 0 no internet 3其它
	 */
	static public int getNetworkState(Context context) {
		ConnectivityManager connect = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connect == null) {
			return 0;
		} else {
			NetworkInfo activeNetInfo = connect.getActiveNetworkInfo();
			// Callers such as PolicyUrl and SubmitChannelId test this result against 0 to decide
			// whether to go online.
			if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
				return 0;
			} else {
				// Wi-Fi is checked first, then the GPRS subtype; any other available network
				// returns 3.
				if (activeNetInfo.getTypeName().toUpperCase().equals("WIFI")) {
					return 1;
				}
				if ("GPRS".equalsIgnoreCase(activeNetInfo.getSubtypeName())) { // GPRS is a subtype of MOBILE
					return 2;
				}
				return 3;
			}
		}
	}
}
