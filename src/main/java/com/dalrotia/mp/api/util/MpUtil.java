/*
 * Keeps library-wide settings in static fields that start empty; DatabaseHelper reads the package
 * name and version each time it records an event.
 */
package com.dalrotia.mp.api.util;

/**
 * MP库的设置：客户端版本、包名、服务器地址
 */
public class MpUtil {
	public static boolean DEBUG = false;
	private static String mobileVersion = "";
	private static String packageName = "";
	private static String url = "";

	public static void setMobileVersion(String version) {
		mobileVersion = version;
	}

	public static String getMobileVersion() {
		return mobileVersion;
	}

	public static void setPackageName(String name) {
		packageName = name;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static void setUrl(String serverUrl) {
		url = serverUrl;
	}
}
