/*
 * Robolectric tests of the start-up path and the main screen. StartLoadingActivity shows
 * LicenseActivity until the agreement flag is stored, then starts MainActivity, which hosts the
 * backup, restore, history and setting screens as tabs through its LocalActivityManager. The
 * helper main() walks that path with the flag already set and waits until the first tab's activity
 * exists. Most tests start there, then drive menu items, dialogs and the update offer, waiting on
 * worker threads with Device.waitFor. The last test checks how SystemState.getNetworkState ranks
 * connections.
 */
package com.dalrotia.system.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalrotia.system.backup.util.Constant;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	private void agree(boolean agreed) {
		// Uses commit, which writes synchronously, so the flag is already stored when
		// StartLoadingActivity is built right after.
		app.getSharedPreferences(StartLoadingActivity.AGREE_SETTING, Context.MODE_PRIVATE).edit()
				.putBoolean("isAggressListener", agreed).commit();
	}

	/** The main screen with its backup tab shown and its start-up thread done. */
	private MainActivity main() {
		agree(true);
		// With the agreement stored, the start screen must go straight to MainActivity and finish,
		// which the next lines check.
		StartLoadingActivity start = Robolectric.buildActivity(StartLoadingActivity.class).setup().get();
		MainActivity main = Device.start(Device.next());
		assertTrue(start.isFinishing());
		// The tab manager has a current id only once a tab's activity has been started, so this
		// waits for the start-up work behind the first tab.
		Device.waitFor(() -> main.getLocalActivityManager().getCurrentId() != null);
		return main;
	}

	/** The next activity started, waiting for worker threads. */
	private static Intent nextStarted() {
		// A one-element array lets the lambda keep the intent that ended the wait, since a lambda
		// cannot assign a local variable.
		Intent[] it = new Intent[1];
		Device.waitFor(() -> (it[0] = Device.next()) != null);
		return it[0];
	}

	private static void tap(View tab) {
		// MotionEvent.obtain takes a down time, an event time, the action, x, y and meta state;
		// here a down then an up event at (0, 0).
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Device.waitFor(() -> true);
	}

	private static int image(Activity a, int id) {
		// Returns the resource id the shown drawable was created from, so a test can tell the
		// pressed icon from the released one.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstStartShowsTheLicenceAgreeingOpensTheMainScreen() {
		StartLoadingActivity start = Robolectric.buildActivity(StartLoadingActivity.class).setup().get();
		Intent it = Device.next();
		assertEquals(LicenseActivity.class.getName(), it.getComponent().getClassName());
		LicenseActivity licence = Device.start(it);
		licence.findViewById(R.id.disagree_button).performClick();
		// Robolectric does not pass activity results back on its own, so the licence screen's
		// result is delivered by hand.
		shadowOf(start).receiveResult(it, Activity.RESULT_CANCELED, null);
		assertTrue(start.isFinishing());

		start = Robolectric.buildActivity(StartLoadingActivity.class).setup().get();
		it = Device.next();
		Device.start(it).findViewById(R.id.agree_button).performClick();
		// The result is RESULT_CANCELED here too, yet MainActivity must start, so the start screen
		// is expected to decide from the stored agreement rather than from the result code.
		shadowOf(start).receiveResult(it, Activity.RESULT_CANCELED, null);
		assertEquals(MainActivity.class.getName(), Device.next().getComponent().getClassName());
	}

	@Test
	public void tabsShowEachScreenInsideTheMainScreen() {
		MainActivity main = main();
		// The backup tab is "1" and shows its pressed icon at start.
		assertEquals("1", main.getLocalActivityManager().getCurrentId());
		assertEquals(R.drawable.br_backup_down, image(main, R.id.fm_img));
		int[][] tabs = { { R.id.rc_ll, R.id.rc_img, R.drawable.br_restore_down }, { R.id.fc_ll, R.id.fc_img, R.drawable.br_history_down },
				{ R.id.s_ll, R.id.s_img, R.drawable.br_setting_down } };
		Class<?>[] screens = { RestoreActivity.class, HistoryActivity.class, SettingActivity.class };
		// Tab i gets id i + 2: i = 0 taps the restore tab, which must become "2", run
		// RestoreActivity and show br_restore_down, while the backup icon switches to its released
		// image.
		for (int i = 0; i < 3; i++) {
			tap(main.findViewById(tabs[i][0]));
			assertEquals(Integer.toString(i + 2), main.getLocalActivityManager().getCurrentId());
			assertEquals(screens[i], main.getLocalActivityManager().getCurrentActivity().getClass());
			assertEquals(tabs[i][2], image(main, tabs[i][1]));
			assertEquals(R.drawable.br_backup_up, image(main, R.id.fm_img));
		}
	}

	@Test
	public void menuItemsOpenTheirScreensOrSayTheyBelongToAnotherTab() {
		MainActivity main = main();
		// On the backup tab, items 5 and 8 only warn with a toast that they belong to the restore
		// and history tabs.
		main.onOptionsItemSelected(new RoboMenuItem(5));
		assertEquals(app.getString(R.string.restore_menu_change_err_1), ShadowToast.getTextOfLatestToast());
		main.onOptionsItemSelected(new RoboMenuItem(8));
		assertEquals(app.getString(R.string.restore_menu_change_err_2), ShadowToast.getTextOfLatestToast());
		main.onOptionsItemSelected(new RoboMenuItem(0));
		assertEquals(com.dalrotia.member.ui.DalrotiaLoginActivity.class.getName(), Device.next().getComponent().getClassName());
		main.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(Constant.URL_MORE_FUNCTION, Device.next().getStringExtra("URL"));
		main.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals(com.dalrotia.mp.help.HelpWebViewActivity2.class.getName(), Device.next().getComponent().getClassName());
		main.onOptionsItemSelected(new RoboMenuItem(3));
		ListView share = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The share dialog's first row must start a chooser, and its second row an SMS intent.
		share.performItemClick(null, 0, 0);
		assertEquals(Intent.ACTION_CHOOSER, Device.next().getAction());
		share.performItemClick(null, 1, 1);
		assertEquals("vnd.android-dir/mms-sms", Device.next().getType());

		// On their own tabs, item 5 asks for a backup to be chosen and item 8 asks before deleting
		// all logs.
		tap(main.findViewById(R.id.rc_ll));
		main.onOptionsItemSelected(new RoboMenuItem(5));
		assertEquals(app.getString(R.string.remind_need_choose_bakcup), ShadowToast.getTextOfLatestToast());
		tap(main.findViewById(R.id.fc_ll));
		main.onOptionsItemSelected(new RoboMenuItem(8));
		assertEquals(app.getString(R.string.del_all_log_sure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void exitAndBackAskFirstAndOfferTheShareAppDownload() throws Exception {
		MainActivity main = main();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog logout = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, logout.findViewById(R.id.ButtonDown).getVisibility());
		logout.findViewById(R.id.ButtonDown).performClick();
		// The download offer is made after work off the main thread, so the test waits for its
		// message.
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getString(R.string.nf_fm_remind_cygl_null).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		Device.confirm();
		Intent install = nextStarted();
		assertTrue(install.getData().getPath().endsWith("/AZFX_C113.apk"));
		// The file the install intent points at must hold exactly these two bytes.
		assertArrayEquals(new byte[] { 'P', 'K' }, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		main.onOptionsItemSelected(new RoboMenuItem(4));
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOK).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void startUpSavesThePolicyConfigSubmitsTheChannelOnceAndOffersUpdates() throws Exception {
		// ManagementServer reads this layout as apk/<package>/<version>.apk and offers the newest
		// file as an update.
		File apk = new File(Device.serverData(), "apk/com.dalrotia.system.backup/1.2.apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), new byte[] { 'P', 'K', 1 });
		MainActivity main = main();
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.version_update_remind_normail)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// "1" is the version ManagementServer answers when config.properties gives none.
		assertEquals("1", app.getSharedPreferences("policy_server_setting", 0).getString("version", ""));
		assertEquals("0000", app.getSharedPreferences(Constant.SETTING_SP, 0).getString("channel_id", ""));
		// ManagementServer's saveImei writes one devices/<imei>.properties file per call, so one
		// file means the device was submitted once.
		assertEquals(1, new File(Device.serverData(), "devices").list().length);
		Device.confirm();
		Intent install = nextStarted();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(new byte[] { 'P', 'K', 1 }, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		// a forced update: refusing it ends the app
		new File(apk.getParentFile(), "1.2.force").createNewFile();
		MainActivity forced = main();
		Device.waitFor(() -> app.getString(R.string.version_update_remind_proce).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
		Device.waitFor(forced::isFinishing);
	}

	@Test
	public void optimizationButtonDownloadsTheAppWhenItIsMissing() throws Exception {
		MainActivity main = main();
		BackupActivity backup = (BackupActivity) main.getLocalActivityManager().getCurrentActivity();
		// The backup tab first shows a dialog during start-up; the button is pressed only after it
		// closes.
		Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		backup.findViewById(R.id.activity_btn_next).performClick();
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getString(R.string.nf_fm_remind_cygl_null).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		Device.confirm();
		assertTrue(nextStarted().getData().getPath().endsWith("/bbyh.apk"));
	}

	@Test
	public void networkStateTellsWifiGprsOtherMobileAndNone() {
		// The default network must give 1.
		assertEquals(1, com.dalrotia.system.backup.util.SystemState.getNetworkState(app));
		android.net.NetworkInfo mobile = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 1, true,
				android.net.NetworkInfo.State.CONNECTED);
		// The type and subtype names are set by reflection on NetworkInfo's fields.
		org.robolectric.util.ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		org.robolectric.util.ReflectionHelpers.setField(mobile, "mSubtypeName", "GPRS");
		shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		// A mobile connection with subtype GPRS must give 2.
		assertEquals(2, com.dalrotia.system.backup.util.SystemState.getNetworkState(app));
		// The subtype is changed on the object already set as active, and 3 is expected without
		// setting it again; UMTS must rank apart from GPRS.
		org.robolectric.util.ReflectionHelpers.setField(mobile, "mSubtypeName", "UMTS");
		assertEquals(3, com.dalrotia.system.backup.util.SystemState.getNetworkState(app));
		Device.setNetwork(false);
		// With no network the state is 0.
		assertEquals(0, com.dalrotia.system.backup.util.SystemState.getNetworkState(app));
	}
}
