/*
 * Holds the member login flag for the current process only, in a static field that starts false.
 */
package com.dalrotia.member;

/**
 * 本进程中的会员登录状态
 */
public class Config {
	public static boolean isLogined = false;

	public static boolean isLogined() {
		return isLogined;
	}

	public static void setLogined(boolean logined) {
		isLogined = logined;
	}
}
