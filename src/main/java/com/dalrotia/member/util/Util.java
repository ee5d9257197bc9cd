/*
 * Returns a Context for the first installed package in Commons.dalrotiaPackages other than the
 * caller's own, skipping uninstalled ones, or null if none is found.
 */
package com.dalrotia.member.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class Util {

	/**
	 * @return 已安装的其他系列软件（Commons.dalrotiaPackages）的Context，没有则为null
	 */
	public static Context getFriendContext(Context context) {
		for (String pkg : Commons.dalrotiaPackages) {
			if (pkg.equals(context.getPackageName()))
				continue;
			try {
				return context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
			} catch (NameNotFoundException e) {
			}
		}
		return null;
	}
}
