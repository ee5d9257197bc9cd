package com.dalrotia.system.backup;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host shadow: on SDK 35 ActivityThread asks this class whether an intent starts an SDK sandbox
 * activity, through a package-manager call Robolectric lacks; LocalActivityManager (MainActivity's
 * tabs) then fails. No app here is an SDK sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
