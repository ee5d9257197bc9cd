package com.dalrotia.system.backup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dalrotia.stub.ManagementServer;
import com.dalrotia.stub.PhoneDataProvider;
import com.dalrotia.system.backup.util.Constant;
import com.dalrotia.system.backup.util.PolicyUrl;
import com.dalrotia.system.backup.util.PublicMethods;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The state a phone has and Robolectric lacks, and helpers to drive the app's screens. */
public final class Device {

	private Device() {
	}

	private static ManagementServer server;
	private static File serverData;

	/** The management-server stand-in, one for the JVM, emptied for each test. */
	public static ManagementServer server() {
		try {
			if (server == null) {
				serverData = Files.createTempDirectory("management").toFile();
				server = new ManagementServer(0, serverData);
			}
			return server;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	public static File serverData() {
		return serverData;
	}

	/** SD card mounted, a WiFi network, a device id, the phone's data providers, the server. */
	public static void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		String domain = "127.0.0.1:" + server().port();
		PublicMethods.delDirFile(serverData);
		serverData.mkdirs();
		app.getSharedPreferences("policy_server_setting", Context.MODE_PRIVATE).edit().putString("url", domain).commit();
		PolicyUrl.setDomain(domain);
		Constant.DOWN_APP_URL = apk(domain, "com.dalrotia.keyoptimization/bbyh.apk");
		Constant.APPSHARE_URL = apk(domain, "com.dalrotia.appshare/AZFX_C113.apk");
		// the phones this code was written for had a SHA1PRNG that honours its seed, as SUN's does
		java.security.Provider sun = java.security.Security.getProvider("SUN");
		java.security.Security.removeProvider("SUN");
		java.security.Security.insertProviderAt(sun, 1);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setNetwork(true);
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
		PhoneDataProvider.register();
	}

	/** An APK the stand-in holds, and its address. */
	private static String apk(String domain, String file) {
		try {
			File f = new File(serverData, "apk/" + file);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[] { 'P', 'K' });
			return "http://" + domain + "/management/apk/" + file;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	public static void setNetwork(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (on) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
					true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		}
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	public static File sdcard() {
		return Environment.getExternalStorageDirectory();
	}

	public static Uri insert(String uri, Object... pairs) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		return RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(uri), v);
	}

	/** Runs the main looper until cond holds (worker threads post to it), at most 60 s. */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 60000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a dialog other than a progress dialog, and gives its message. */
	public static String dialogMessage() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Presses OK on the dialog shown last; its listener runs on the main looper. */
	public static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app started, as the app asked for it. */
	public static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the activity of an intent the app started. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
