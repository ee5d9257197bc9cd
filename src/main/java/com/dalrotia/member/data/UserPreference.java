/*
 * Reads and writes member fields as strings in the private "user_preference" SharedPreferences
 * file. Every public getter and setter goes through get and set with a fixed key, and an unset key
 * reads as "".
 */
package com.dalrotia.member.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 会员信息（用户名、积分、sessionId、邮箱、手机号码），未设置时为""
 */
public class UserPreference {
	private static final String PREFS = "user_preference";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String get(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	private static void set(Context context, String key, String value) {
		// commit() writes synchronously, so the value is saved by the time the setter returns;
		// each setter opens a fresh editor for its one key.
		prefs(context).edit().putString(key, value).commit();
	}

	public static String getUsername(Context context) {
		return get(context, "username");
	}

	public static void setUsername(Context context, String value) {
		set(context, "username", value);
	}

	public static String getUserIntegral(Context context) {
		return get(context, "integral");
	}

	public static void setUserIntegral(Context context, String value) {
		set(context, "integral", value);
	}

	public static void setSessionId(Context context, String value) {
		set(context, "sessionId", value);
	}

	public static String getEmail(Context context) {
		return get(context, "email");
	}

	public static void setEmail(Context context, String value) {
		set(context, "email", value);
	}

	public static String getPhoneNumber(Context context) {
		return get(context, "phoneNumber");
	}

	public static void setPhoneNumber(Context context, String value) {
		set(context, "phoneNumber", value);
	}
}
