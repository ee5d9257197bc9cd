/*
 * Tests the help screens and the MobileProxyActivity home under Robolectric. helpList opens the
 * help list through HelpWebViewActivity2.go and starts the intent it issues. tap clicks list rows
 * by position, and each test then reads Device.next() to see which screen a row opened. Web pages
 * are checked by the last URL their WebView shadow recorded. The update and feedback tests also
 * use Device.serverData(): the update check finds an APK there, and submitted feedback is stored
 * there.
 */
package com.dalrotia.mp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalrotia.mp.api.view.MobileProxyActivity;
import com.dalrotia.mp.help.AboutActivity;
import com.dalrotia.mp.help.FeedBackActivity;
import com.dalrotia.mp.help.HelpWebViewActivity;
import com.dalrotia.mp.help.HelpWebViewActivity2;
import com.dalrotia.system.backup.Device;
import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.util.Constant;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	private Context app;

	@Before
	public void setUp() {
		Device.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	private HelpWebViewActivity2 helpList() {
		// A bare Activity serves as the caller, since go takes an Activity to start from.
		HelpWebViewActivity2.go(Robolectric.buildActivity(Activity.class).setup().get(), Constant.URL_HELP, "help");
		return Device.start(Device.next());
	}

	private static void tap(HelpWebViewActivity2 help, int row) {
		ListView list = help.findViewById(R.id.list);
		// The item click passes a null view and the row as both position and id, which is enough
		// to reach the list's item listener.
		list.performItemClick(null, row, row);
	}

	private static String loaded(Activity page, int id) {
		// The shadow records the URL handed to the WebView, so no page has to actually load for
		// the check.
		return shadowOf((WebView) page.findViewById(id)).getLastLoadedUrl();
	}

	@Test
	public void helpListOpensFaqFeedbackAndAbout() {
		HelpWebViewActivity2 help = helpList();
		// Row 0 is the FAQ page, row 2 feedback and row 3 about; row 1, the update check, is
		// covered by the next test.
		tap(help, 0);
		HelpWebViewActivity faq = Device.start(Device.next());
		assertEquals(Constant.URL_HELP, loaded(faq, R.id.help_webview));
		tap(help, 2);
		// The feedback row is checked by its intent only; that screen is not started.
		assertEquals(FeedBackActivity.class.getName(), Device.next().getComponent().getClassName());
		tap(help, 3);
		AboutActivity about = Device.start(Device.next());
		assertEquals(Constant.URL_ABOUT, loaded(about, R.id.help_webview));
		// isShown is true only when the button and all its ancestors are visible.
		assertTrue(about.findViewById(R.id.returnBtn).isShown());
	}

	@Test
	public void updateCheckSaysNoNewVersionOrDownloadsTheNewOne() throws Exception {
		HelpWebViewActivity2 help = helpList();
		tap(help, 1);
		// With no APK on the server yet, the check ends in a dialog saying there is no new
		// version.
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("没有可用的新版本！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Putting a file at apk/<package>/1.2.apk under the server data makes the next check find
		// a newer version.
		File apk = new File(Device.serverData(), "apk/com.dalrotia.system.backup/1.2.apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), new byte[] { 'P', 'K', 3, 4 });
		tap(help, 1);
		// The wait matches the dialog's text, because the earlier dialog stays the latest one
		// until the new answer replaces it.
		Device.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("有新版本，是否升级"));
		// The install intent appears only after the download ends, so it is polled for below.
		Device.confirm();
		Intent install = null;
		// The loop polls for up to 20 s, letting waitFor run between reads of Device.next().
		long end = System.currentTimeMillis() + 20000;
		while (install == null && System.currentTimeMillis() < end) {
			Device.waitFor(() -> true);
			install = Device.next();
		}
		// The intent opens a local file with the package-archive MIME type, and that file's bytes
		// must equal the ones placed on the server.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(new byte[] { 'P', 'K', 3, 4 }, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void feedbackIsSentOrRefusedWhenEmpty() throws Exception {
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		// Submitting with nothing filled in is refused with the submit_null toast.
		feedback.findViewById(R.id.submit).performClick();
		assertEquals(app.getString(R.string.submit_null), ShadowToast.getTextOfLatestToast());
		// The feedback text goes into child 2 of the fill layout and a number into child 4; both
		// are cast to EditText.
		LinearLayout fill = feedback.findViewById(R.id.fill);
		((EditText) fill.getChildAt(2)).setText("很好用 & 方便");
		((EditText) fill.getChildAt(4)).setText("13800000000");
		feedback.findViewById(R.id.submit).performClick();
		// the request runs off the main thread, so the click returns before the answer
		assertEquals(app.getString(R.string.submit_null), ShadowToast.getTextOfLatestToast());
		Device.waitFor(feedback::isFinishing);
		// submit_ok replaces the earlier toast once the answer arrives and the screen finishes.
		assertEquals(app.getString(R.string.submit_ok), ShadowToast.getTextOfLatestToast());
		File[] stored = new File(Device.serverData(), "feedback").listFiles();
		// Exactly one file is stored for the submission, and it must end with the text unchanged,
		// ampersand included.
		assertEquals(1, stored.length);
		assertTrue(new String(Files.readAllBytes(stored[0].toPath()), "UTF-8").endsWith("很好用 & 方便"));
	}

	@Test
	public void webPagesLoadTheirAddresses() {
		// This is the backup package's HelpWebViewActivity, not the one in com.dalrotia.mp.help,
		// although both are opened through a static go.
		com.dalrotia.system.backup.HelpWebViewActivity.go(Robolectric.buildActivity(Activity.class).setup().get(),
				"file:///android_asset/html/license.html", "t");
		Activity page = Device.start(Device.next());
		assertEquals("file:///android_asset/html/license.html", loaded(page, R.id.help_webview));
	}

	@Test
	public void mpScreenShowsItsGridAboutAndAsksBeforeLeaving() {
		MobileProxyActivity mp = Robolectric.buildActivity(MobileProxyActivity.class).setup().get();
		GridView grid = mp.findViewById(R.id.backup_home_grid);
		// The grid must have at least one item, or the click loop below would test nothing.
		assertTrue(grid.getAdapter().getCount() > 0);
		// checkActivities(true) makes startActivity throw ActivityNotFoundException when no
		// activity resolves the intent. The loop therefore passes only if the screen copes with
		// targets that are absent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) // check and antilost are other apps, not installed here
			grid.performItemClick(null, i, i);
		mp.findViewById(R.id.about_button).performClick();
		// The about button shows an alert whose message is about_content.
		assertEquals(app.getString(R.string.about_content), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// register_button is only clicked here; nothing is asserted about it.
		mp.findViewById(R.id.register_button).performClick();
		// Back asks first: the screen finishes only after Device.confirm answers the dialog.
		mp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Device.confirm();
		assertTrue(mp.isFinishing());
		MobileProxyActivity again = Robolectric.buildActivity(MobileProxyActivity.class).setup().get();
		// The login button finishes the home screen at once, with no dialog.
		again.findViewById(R.id.login_button).performClick();
		assertTrue(again.isFinishing());
	}
}
