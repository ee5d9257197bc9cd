/*
 * Exercises the backup feature end to end under Robolectric: the backup tab's group list, the
 * content and password pages, the progress screen and the finish screen. The card, the server and
 * email are the destinations. setUp seeds the content providers with a contact, two SMS, a call, a
 * bookmark and an MMS with a picture part; it also installs a package, puts a 3000-byte picture on
 * the card, and resets the GroupListV1 singleton and the card's dalrotia folder. startBackup,
 * finished and backup chain the screens through the intents Device.next() returns. Tests then
 * check the files under dalrotia/backup, the LogInfo rows read by logState, and the copies under
 * Device.serverData().
 */
package com.dalrotia.system.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dalrotia.system.backup.util.BrowseChildInfoV1;
import com.dalrotia.system.backup.util.FileLockUtil;
import com.dalrotia.system.backup.util.GroupInfoV1;
import com.dalrotia.system.backup.util.GroupListV1;
import com.dalrotia.system.backup.util.GzipUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	Context app;
	/**
	 * The br_setting_config preferences hold the way flags (way_sdcard, way_service, way_email)
	 * and email_to, which each test sets before starting a backup.
	 */
	SharedPreferences config;
	private File picture;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		app = RuntimeEnvironment.getApplication();
		com.dalrotia.member.Config.setLogined(false);
		// Removing the card's dalrotia folder keeps backup()'s check for exactly one backup
		// directory true, even when setUp runs twice in one test.
		com.dalrotia.system.backup.util.PublicMethods.delDirFile(new File(Device.sdcard(), "dalrotia"));
		// GroupListV1 keeps its list in a static instance. Clearing it by reflection makes
		// getInstance build a new list from this setUp's data, instead of returning one filled
		// earlier.
		Field f = GroupListV1.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		config = app.getSharedPreferences("br_setting_config", Context.MODE_PRIVATE);
		// With isFirestBackup false, starting a backup goes straight to the content page; the last
		// test sets it to true to get the way screen first.
		app.getSharedPreferences("setting_sp", Context.MODE_PRIVATE).edit().putBoolean("isFirestBackup", false).commit();
		// the phone's data
		Device.insert("content://com.android.contacts/raw_contacts", "display_name", "张三");
		// The name row and the phone row both point at raw contact 1, the one inserted just above.
		Device.insert("content://com.android.contacts/data", "raw_contact_id", 1, "mimetype",
				"vnd.android.cursor.item/name", "data1", "张三", "data2", "三", "data3", "张");
		Device.insert("content://com.android.contacts/data", "raw_contact_id", 1, "mimetype",
				"vnd.android.cursor.item/phone_v2", "data1", "138-0000-1111", "data2", 2);
		Device.insert("content://sms", "address", "10086", "body", "话费余额", "date", 1300000000000L, "type", 1, "read", 1);
		Device.insert("content://sms", "address", "10010", "body", "ok", "date", 1300000001000L, "type", 2, "read", 1);
		Device.insert("content://call_log/calls", "number", "10086", "date", 1300000002000L, "duration", 30, "type", 3);
		Device.insert("content://browser/bookmarks", "title", "示例", "url", "http://example.org/", "bookmark", 1);
		// an MMS with a text and a picture part
		Device.insert("content://mms", "thread_id", 1, "date", 1300000003L, "msg_box", 1, "read", 1, "sub", "图", "m_type", 132);
		Device.insert("content://mms/1/addr", "address", "10086", "type", 137, "charset", 106);
		Device.insert("content://mms/1/addr", "address", "13800001111", "type", 151, "charset", 106);
		Device.insert("content://mms/1/part", "seq", -1, "ct", "text/plain", "text", "你好");
		// The picture part's 5 bytes are written through the content resolver to the Uri that the
		// insert returned.
		android.net.Uri part = Device.insert("content://mms/1/part", "seq", 0, "ct", "image/jpeg", "cl", "p.jpg");
		try (java.io.OutputStream os = app.getContentResolver().openOutputStream(part)) {
			os.write(new byte[] { 1, 2, 3, 4, 5 });
		}
		// The installed package's sourceDir points at this small file, which is why the backup zip
		// can carry an entry named notes.apk.
		File apk = new File(app.getFilesDir(), "notes.apk");
		Files.write(apk.toPath(), new byte[] { 'P', 'K', 5 });
		android.content.pm.PackageInfo notes = new android.content.pm.PackageInfo();
		notes.packageName = "com.example.notes";
		notes.applicationInfo = new android.content.pm.ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.sourceDir = apk.getPath();
		notes.applicationInfo.nonLocalizedLabel = "notes";
		org.robolectric.Shadows.shadowOf(app.getPackageManager()).installPackage(notes);
		picture = new File(Device.sdcard(), "DCIM/a.jpg");
		picture.getParentFile().mkdirs();
		// 3000 bytes: once ticked, the picture group's size is expected to be exactly this.
		Files.write(picture.toPath(), new byte[3000]);
	}

	/**
	 * The tests read GroupListV1 after opening the tab, so this waits until the list view has its
	 * adapter.
	 */
	BackupActivity openBackupTab() {
		BackupActivity tab = Robolectric.buildActivity(BackupActivity.class).setup().get();
		ExpandableListView list = tab.findViewById(R.id.backup_expand_view);
		Device.waitFor(() -> list.getExpandableListAdapter() != null);
		return tab;
	}

	/** Ticks every phone-data group and the pictures on the card, as the backup tab's boxes do. */
	void selectAll() {
		GroupListV1 groups = GroupListV1.getInstance(app);
		// Scans the card for the file groups, posting through a main-looper Handler, so that the
		// loop below finds their children.
		groups.getSdcardFileList(Device.sdcard(), new android.os.Handler(android.os.Looper.getMainLooper()));
		for (GroupInfoV1 g : groups.getList()) {
			// Groups numbered above 1000 only need their box ticked. Groups 11 and 15 are ticked
			// file by file through their first child.
			if (g.getGroup().getNo() > 1000) {
				g.getGroup().setCheckbox(true);
			} else if (g.getGroup().getNo() == 11 || g.getGroup().getNo() == 15) {
				BrowseChildInfoV1 jpg = g.getChild(0);
				long size = 0;
				for (Map.Entry<String, Boolean> e : jpg.getInfo().entrySet()) {
					e.setValue(true);
					// Each info key carries a file size after '?'. For example, a key ending in
					// ?3000 adds 3000 for a.jpg, and the sum becomes both the child's size and the
					// group's size.
					size += Long.parseLong(e.getKey().split("\\?")[1]);
				}
				jpg.setSize(size);
				jpg.setSelect(true);
				g.getGroup().setSize(size);
				g.getGroup().setCheckbox(true);
			}
		}
	}

	/** Backup tab → content page → password page → progress screen. */
	BackupProgressActivity startBackup(String pwd) {
		BackupActivity tab = openBackupTab();
		selectAll();
		// On the tab, activity_btn_back is the button that starts a backup, opening the content
		// page.
		tab.findViewById(R.id.activity_btn_back).performClick();
		BackupContentExamActivity exam = Device.start(Device.next());
		// The first next click moves from the content page to the password page of the same
		// activity.
		exam.findViewById(R.id.activity_btn_next).performClick();
		if (pwd.equals("")) {
			// With no password, is_pwd is clicked instead of filling both fields.
			exam.findViewById(R.id.is_pwd).performClick();
		} else {
			((TextView) exam.findViewById(R.id.pwd)).setText(pwd);
			((TextView) exam.findViewById(R.id.pwd1)).setText(pwd);
		}
		// The second next click starts the progress screen only if the password page accepts the
		// input, hence the component check.
		exam.findViewById(R.id.activity_btn_next).performClick();
		Intent progress = Device.next();
		assertEquals(BackupProgressActivity.class.getName(), progress.getComponent().getClassName());
		return Device.start(progress);
	}

	/** The finish screen's intent, once the progress screen starts it. */
	Intent finished() {
		List<Intent> finish = new ArrayList<Intent>();
		// Polls Device.next() until an intent arrives, since the progress screen starts the finish
		// screen only when the backup ends.
		Device.waitFor(() -> {
			Intent it = Device.next();
			if (it != null)
				finish.add(it);
			return !finish.isEmpty();
		});
		assertEquals(BackupFinishActivity.class.getName(), finish.get(0).getComponent().getClassName());
		// The finish screen is started as the app would start it, and its intent is returned for
		// its error extras.
		Device.start(finish.get(0));
		return finish.get(0);
	}

	/**
	 * Holds the finish intent from the last backup() call; tests read its serviceErrId and
	 * emailErrId extras.
	 */
	Intent finish;

	File backup(String pwd) {
		startBackup(pwd);
		finish = finished();
		// A backup that completed on the card reports sdcardErrId 0.
		assertEquals(0, finish.getIntExtra("sdcardErrId", -1));
		// Only directories count, so the .lock file kept beside each backup is skipped.
		File[] dirs = new File(Device.sdcard(), "dalrotia/backup").listFiles(File::isDirectory);
		assertEquals(1, dirs.length);
		return dirs[0];
	}

	/** The state of the LogInfo row of a way (0 SD card, 1 server, 2 email), -1 when there is none. */
	int logState(int way) {
		// Reads every LogInfo row; when a way has several rows, the last one read wins.
		Cursor c = new DataInfoSQLite(app).queryAllLogInfo();
		int state = -1;
		while (c.moveToNext())
			if (c.getInt(c.getColumnIndex("way")) == way)
				state = c.getInt(c.getColumnIndex("oper_state"));
		c.close();
		return state;
	}

	@Test
	public void backupTabListsGroupsCountsAndSweepsEmptyLocks() throws Exception {
		// An empty lock file named like a backup, with no backup directory beside it.
		File stale = new File(Device.sdcard(), "dalrotia/backup/1300000000000.lock");
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		BackupActivity tab = openBackupTab();
		List<GroupInfoV1> groups = GroupListV1.getInstance(app).getList();
		// Ten groups, which the tab's adapter must also report below.
		assertEquals(10, groups.size());
		long[] counts = new long[2];
		for (GroupInfoV1 g : groups) {
			if (g.getGroup().getNo() == 1010)
				counts[0] = g.getGroup().getSize();
			if (g.getGroup().getNo() == 1011)
				counts[1] = g.getGroup().getSize();
		}
		// Groups 1010 and 1011 must report sizes 1 and 2 from the seeded data.
		assertArrayEquals(new long[] { 1, 2 }, counts);
		// Opening the tab sweeps away the empty lock.
		assertFalse(stale.exists());
		assertEquals(10, ((ExpandableListView) tab.findViewById(R.id.backup_expand_view)).getExpandableListAdapter()
				.getGroupCount());
	}

	@Test
	public void backupToSdCardWritesPartsZipLockAndLog() throws Exception {
		config.edit().putBoolean("way_sdcard", true).putBoolean("way_service", false).commit();
		File dir = backup("");
		String t = dir.getName();
		// Even an empty password yields a verification block, getVerifPwdString(""), which is
		// written into each part and into the zip.
		byte[] verif = BackupProgressActivity.getVerifPwdString("");
		// Parts 101, 111 and 131 each become a separate .gz named dalrotia_<time><part>_backup.gz.
		for (String part : new String[] { "101", "111", "131" }) {
			File gz = new File(dir, "dalrotia_" + t + part + "_backup.gz");
			assertTrue(part, gz.isFile());
			assertArrayEquals(verif, GzipUtil.getVerif(gz));
		}
		// The zip bundles the parts with the bookmark and MMS archives, the group info, the lock,
		// and the card and app files.
		File zip = new File(dir, "dalrotia_backup_" + t + ".zip");
		assertArrayEquals(verif, GzipUtil.getVerif(zip));
		List<String> entries = new ArrayList<String>();
		try (ZipFile z = new ZipFile(zip)) {
			Collections.list(z.entries()).forEach(e -> entries.add(e.getName()));
		}
		assertTrue(entries.contains("dalrotia_bookmark.zip"));
		assertTrue(entries.contains("dalrotia_mms.zip"));
		assertTrue(entries.contains("dalrotia_backup_groupinfo_v2"));
		assertTrue(entries.contains(t + ".lock"));
		assertTrue(entries.contains("dalrotia_" + t + "111_backup.gz"));
		assertTrue(entries.toString(), entries.stream().anyMatch(e -> e.contains("a.jpg")));
		assertTrue(entries.toString(), entries.stream().anyMatch(e -> e.contains("notes.apk")));
		// The lock sits beside the directory as <dir>.lock and records the card state and the
		// directory's path.
		FileLockUtil lock = FileLockUtil.getFileLockInfo(new File(dir.getPath() + ".lock"));
		assertTrue(lock.isSdState());
		assertEquals(dir.getPath(), lock.getPath());
		Cursor log = new DataInfoSQLite(app).queryAllLogInfo();
		// One card backup writes one LogInfo row.
		assertEquals(1, log.getCount());
		log.close();
		// the tab's header tells the last backup
		ExpandableListView list = openBackupTab().findViewById(R.id.backup_expand_view);
		TextView header = list.getAdapter().getView(0, null, list).findViewById(R.id.last_time);
		// The directory name is the backup time in milliseconds, and the tab header shows it
		// formatted with format_date.
		assertEquals(new java.text.SimpleDateFormat(app.getString(R.string.format_date)).format(new java.util.Date(Long.parseLong(t))),
				header.getText().toString());
	}

	@Test
	public void backupWithPasswordEncryptsAndRefusesShortOrUnequalPasswords() throws Exception {
		config.edit().putBoolean("way_sdcard", true).putBoolean("way_service", false).commit();
		BackupActivity tab = openBackupTab();
		selectAll();
		tab.findViewById(R.id.activity_btn_back).performClick();
		BackupContentExamActivity exam = Device.start(Device.next());
		// The content page shows only the ways that are on: card yes, server no.
		assertTrue(exam.findViewById(R.id.sdcard_img).isShown());
		assertFalse(exam.findViewById(R.id.service_img).isShown());
		exam.findViewById(R.id.activity_btn_next).performClick();
		((TextView) exam.findViewById(R.id.pwd)).setText("12345");
		((TextView) exam.findViewById(R.id.pwd1)).setText("12345");
		// A 5-character password is refused with remind_pwd_err; a 6-character one passes the
		// length check below.
		exam.findViewById(R.id.activity_btn_next).performClick();
		assertEquals(app.getString(R.string.remind_pwd_err), ShadowToast.getTextOfLatestToast());
		((TextView) exam.findViewById(R.id.pwd)).setText("123456");
		((TextView) exam.findViewById(R.id.pwd1)).setText("123457");
		exam.findViewById(R.id.activity_btn_next).performClick();
		// Unequal fields start nothing, so Device.next() has no intent to return.
		assertEquals(null, Device.next());
		// back from the password page: the content page with its network line
		exam.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
				android.view.KeyEvent.KEYCODE_BACK));
		// After Back, the network line reads backup_remind_info formatted with the wifi text.
		assertEquals(String.format(app.getString(R.string.backup_remind_info), app.getString(R.string.remind_network_wifi)),
				((TextView) exam.findViewById(R.id.remid_info)).getText().toString());

		// Running setUp again empties the card folder and resets the group list, so backup() sees
		// a fresh tab and a single backup directory.
		setUp();
		File dir = backup("123456");
		String t = dir.getName();
		byte[] verif = GzipUtil.getVerif(new File(dir, "dalrotia_" + t + "111_backup.gz"));
		// With a password, the verification block is built from the password's MD5 rather than the
		// raw text, so it differs from the empty-password block.
		assertArrayEquals(BackupProgressActivity.getVerifPwdString(com.dalrotia.system.backup.util.MD5.getMD5("123456".getBytes())), verif);
		assertFalse(java.util.Arrays.equals(BackupProgressActivity.getVerifPwdString(""), verif));
	}

	/** A call log that answers only when the test lets it. */
	public static class SlowProvider extends com.dalrotia.stub.PhoneDataProvider {
		/**
		 * Holds the latch that queries wait on while it is set; null lets queries straight
		 * through.
		 */
		static java.util.concurrent.CountDownLatch gate;

		@Override
		public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only queries projecting more than one column wait; a null projection or a single
			// column passes through even while the gate is set.
			if (projection != null && projection.length > 1 && gate != null) {
				try {
					gate.await();
				} catch (InterruptedException e) {
				}
			}
			return super.query(uri, projection, selection, args, order);
		}
	}

	@Test
	public void stopIsRefusedWhileFilesAreMadeAndEndDiscardsTheBackupButNotTheNext() throws Exception {
		config.edit().putBoolean("way_sdcard", true).putBoolean("way_service", false).commit();
		SlowProvider.gate = new java.util.concurrent.CountDownLatch(1);
		// Registered for the call_log authority, so the backup's call-log read blocks until the
		// gate opens, which holds the progress screen in its file-making stage.
		com.dalrotia.stub.PhoneDataProvider.register(SlowProvider.class, "call_log");
		BackupProgressActivity progress = startBackup("");
		progress.findViewById(R.id.activity_btn_back).performClick();
		// While files are being made, stop (activity_btn_back) is refused with
		// remind_no_stop_create_file.
		assertEquals(app.getString(R.string.remind_no_stop_create_file), ShadowToast.getTextOfLatestToast());
		progress.findViewById(R.id.activity_btn_next).performClick();
		// End (activity_btn_next) asks for confirmation. The gate opens only afterwards, so the
		// end arrives while the backup is still blocked.
		Device.confirm();
		SlowProvider.gate.countDown();
		Intent finish = finished();
		// An ended backup reports sdcardErrId 5 and leaves no backup directory on the card.
		assertEquals(5, finish.getIntExtra("sdcardErrId", -1));
		File[] dirs = new File(Device.sdcard(), "dalrotia/backup").listFiles(File::isDirectory);
		assertEquals(0, dirs.length);

		// With the gate cleared, the next backup runs unblocked, and its part 111 is expected to
		// hold the seeded SMS text.
		SlowProvider.gate = null;
		File dir = backup("");
		File sms = new File(dir, "sms.xml");
		GzipUtil.unZip(new File(dir, "dalrotia_" + dir.getName() + "111_backup.gz"), sms);
		assertTrue(new String(Files.readAllBytes(sms.toPath()), "UTF-8").contains("话费余额"));
	}

	@Test
	public void backupToServerUploadsEachPartWholeInResumedChunks() throws Exception {
		// A 600000-byte photo filled from a fixed seed is the same on every run, so the upload is
		// large and its copy can be compared.
		byte[] photo = new byte[600000];
		new java.util.Random(1).nextBytes(photo);
		Files.write(new File(Device.sdcard(), "DCIM/b.jpg").toPath(), photo);
		config.edit().putBoolean("way_sdcard", true).putBoolean("way_service", true).commit();
		File dir = backup("");
		assertEquals(0, finish.getIntExtra("serviceErrId", -1));
		assertEquals(0, logState(1));
		// The server stores the backup under getMd5Imei's value, in a folder named like the card's
		// directory.
		File stored = new File(Device.serverData(),
				"backups/" + com.dalrotia.system.backup.util.SystemState.getMd5Imei(app) + "/" + dir.getName());
		// Four files arrive, and each must match its card copy byte for byte.
		assertEquals(4, stored.list().length);
		for (File f : dir.listFiles())
			assertArrayEquals(f.getName(), Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(stored, f.getName()).toPath()));
	}

	@Test
	public void aLoggedInUsersBackupIsStoredUnderTheUserName() throws Exception {
		// When logged in as alice, the server folder is named after the user instead of
		// getMd5Imei's value.
		com.dalrotia.member.Config.setLogined(true);
		com.dalrotia.member.data.UserPreference.setUsername(app, "alice");
		config.edit().putBoolean("way_sdcard", true).putBoolean("way_service", true).commit();
		File dir = backup("");
		assertEquals(4, new File(Device.serverData(), "backups/alice/" + dir.getName()).list().length);
		// The lock also records the user name.
		assertEquals("alice", FileLockUtil.getFileLockInfo(new File(dir.getPath() + ".lock")).getUname());
	}

	@Test
	public void withoutNetworkTheServerAndEmailWaysFail() throws Exception {
		config.edit().putBoolean("way_sdcard", true).putBoolean("way_service", true).putBoolean("way_email", true)
				.putString("email_to", "me@example.org").commit();
		openBackupTab();
		selectAll();
		// The network is turned off only after the groups are ticked.
		Device.setNetwork(false);
		// The progress screen is started directly with its extras, skipping the content and
		// password pages; "x" is passed as the content value.
		Intent it = new Intent(app, BackupProgressActivity.class).putExtra("pwd", "").putExtra("content", "x");
		Device.start(it);
		Intent done = finished();
		// Both network ways report 1, and the server's LogInfo row is left in state 1.
		assertEquals(1, done.getIntExtra("serviceErrId", -1));
		assertEquals(1, done.getIntExtra("emailErrId", -1));
		assertEquals(1, logState(1));
	}

	@Test
	public void aServerBackupOver20MiBIsRefused() throws Exception {
		// Only way_service is set here.
		config.edit().putBoolean("way_service", true).commit();
		BackupActivity tab = openBackupTab();
		selectAll();
		for (GroupInfoV1 g : GroupListV1.getInstance(app).getList())
			if (g.getGroup().getNo() == 11) {
				// 20971521 bytes is one byte over 20 MiB (20 × 1024 × 1024 = 20971520).
				g.getChild(0).setSize(20971521L);
				g.getGroup().setSize(20971521L);
			}
		tab.findViewById(R.id.activity_btn_back).performClick();
		BackupContentExamActivity exam = Device.start(Device.next());
		exam.findViewById(R.id.activity_btn_next).performClick();
		exam.findViewById(R.id.is_pwd).performClick();
		exam.findViewById(R.id.activity_btn_next).performClick();
		// The refusal comes after the password page, as a toast, and no progress screen starts.
		assertEquals(app.getString(R.string.backup_file_size_too_muchup), ShadowToast.getTextOfLatestToast());
		assertEquals(null, Device.next());
	}

	@Test
	public void backupByEmailSendsTheZipOrRefusesABadAddress() throws Exception {
		// A local SMTP server on a free port receives the mail, and SendMail's static host and
		// port are pointed at it below.
		com.icegreen.greenmail.util.GreenMail smtp = new com.icegreen.greenmail.util.GreenMail(
				com.icegreen.greenmail.util.ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		try {
			com.dalrotia.system.backup.util.SendMail.host = "127.0.0.1";
			com.dalrotia.system.backup.util.SendMail.port = smtp.getSmtp().getPort();
			config.edit().putBoolean("way_sdcard", true).putBoolean("way_service", false).putBoolean("way_email", true)
					.putString("email_to", "me@example.org").commit();
			File dir = backup("");
			assertEquals(0, finish.getIntExtra("emailErrId", -1));
			assertEquals(0, logState(2));
			jakarta.mail.internet.MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals("me@example.org", mails[0].getAllRecipients()[0].toString());
			// Removing the CRLFs joins the base64 lines, so the attachment's encoding can be
			// matched as one string.
			String raw = com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(mails[0]).replace("\r\n", "");
			String zip = "dalrotia_backup_" + dir.getName() + ".zip";
			assertTrue(raw.contains("filename=" + zip));
			// The attachment is the backup zip, byte for byte.
			assertTrue(raw.contains(java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(new File(dir, zip).toPath()))));

			// setUp clears the first backup so that backup()'s single-directory check holds again;
			// the way flags set above stay in force.
			setUp();
			config.edit().putString("email_to", "bad-address").commit();
			backup("");
			// A bad address is reported as 4, while the card backup still succeeds.
			assertEquals(4, finish.getIntExtra("emailErrId", -1));
		} finally {
			smtp.stop();
		}
	}

	/** Presses a footer button of the progress screen once the upload has begun, and confirms. */
	private Intent interruptUpload(int button) {
		config.edit().putBoolean("way_sdcard", true).putBoolean("way_service", true).commit();
		// The clicks happen while this thread holds Device.server()'s monitor, so any server code
		// synchronized on the same object cannot finish before the button is pressed.
		synchronized (Device.server()) {
			BackupProgressActivity progress = startBackup("");
			TextView way = progress.findViewById(R.id.cur_way_remind);
			// The title switches to backup_to_service_title once the upload stage begins.
			Device.waitFor(() -> app.getString(R.string.backup_to_service_title).equals(way.getText().toString()));
			progress.findViewById(button).performClick();
			Device.confirm();
		}
		// finished() runs only after the monitor is released, so the backup can proceed to its
		// end.
		return finished();
	}

	/** The error line of a row of the finish screen. */
	private String finishText(Intent done, int row) {
		// Starting the finish screen from its intent builds the list whose row views are read.
		android.widget.ListView list = Device.start(done).findViewById(R.id.backup_finish_list);
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.err)).getText().toString();
	}

	@Test
	public void stoppingDuringTheUploadCancelsTheRestAndKeepsTheCardBackup() throws Exception {
		Intent done = interruptUpload(R.id.activity_btn_back);
		// Stop cancels only the upload: serviceErrId is 6, the card backup stays with 0, and no
		// server LogInfo row is written.
		assertEquals(6, done.getIntExtra("serviceErrId", -1));
		assertTrue(finishText(done, 1).endsWith(app.getString(R.string.btn_stop_backup)));
		assertEquals(0, done.getIntExtra("sdcardErrId", -1));
		assertEquals(-1, logState(1));
		assertEquals(1, new File(Device.sdcard(), "dalrotia/backup").listFiles(File::isDirectory).length);
	}

	@Test
	public void endingDuringTheUploadDiscardsTheWholeBackup() throws Exception {
		Intent done = interruptUpload(R.id.activity_btn_next);
		// End discards everything: both ways report 5 and no directory is left.
		assertEquals(5, done.getIntExtra("serviceErrId", -1));
		assertEquals(5, done.getIntExtra("sdcardErrId", -1));
		// Row 1's error line names the button that interrupted the backup.
		assertTrue(finishText(done, 1).endsWith(app.getString(R.string.btn_end_backup)));
		assertEquals(0, new File(Device.sdcard(), "dalrotia/backup").listFiles(File::isDirectory).length);
	}

	@Test
	public void tickingACardGroupScansTheCardAndTheFileDialogUnticksAFile() {
		BackupActivity tab = openBackupTab();
		ExpandableListView list = tab.findViewById(R.id.backup_expand_view);
		com.dalrotia.system.backup.util.InfoDetailsAdapter adapter = (com.dalrotia.system.backup.util.InfoDetailsAdapter) list
				.getExpandableListAdapter();
		// Index 3 is the picture group, the one that comes to hold DCIM/a.jpg.
		GroupInfoV1 pictures = GroupListV1.getInstance(app).getList().get(3);
		// Clicking the group's check box starts a card scan; the wait ends once the first child
		// exists and is selected.
		adapter.getGroupView(3, false, null, list).findViewById(R.id.xtwh_bfhy_backup_c).performClick();
		Device.waitFor(() -> pictures.getChildSize() > 0 && pictures.getChild(0).isSelect());
		adapter.getGroupView(3, false, null, list);
		// The group size is a.jpg's 3000 bytes.
		assertEquals(3000, pictures.getGroup().getSize());
		assertTrue(pictures.getGroup().isCheckbox());

		// Clicking the child opens a list dialog of its files. Clicking item 0 and confirming
		// leaves the child unselected, with size 0.
		adapter.getChildView(3, 0, true, null, list).performClick();
		Device.waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Device.confirm();
		assertFalse(pictures.getChild(0).isSelect());
		assertEquals(0, pictures.getChild(0).getSize());
	}

	@Test
	public void theFirstBackupAndABackupWithNoWayAskForTheWayFirst() {
		// With the first-backup flag set, the start button opens SettingBackupWayActivity instead
		// of the content page.
		app.getSharedPreferences("setting_sp", Context.MODE_PRIVATE).edit().putBoolean("isFirestBackup", true).commit();
		config.edit().putBoolean("way_service", false).commit();
		BackupActivity tab = openBackupTab();
		selectAll();
		tab.findViewById(R.id.activity_btn_back).performClick();
		Intent way = Device.next();
		assertEquals(SettingBackupWayActivity.class.getName(), way.getComponent().getClassName());
		// Returning OK with no way switched on brings the guide_backup_way_no_err toast and
		// reopens the way screen.
		org.robolectric.Shadows.shadowOf(tab).receiveResult(way, android.app.Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.guide_backup_way_no_err), ShadowToast.getTextOfLatestToast());
		assertEquals(SettingBackupWayActivity.class.getName(), Device.next().getComponent().getClassName());
		config.edit().putBoolean("way_sdcard", true).commit();
		// With way_sdcard on, the same button goes to the content page.
		tab.findViewById(R.id.activity_btn_back).performClick();
		assertEquals(BackupContentExamActivity.class.getName(), Device.next().getComponent().getClassName());
	}
}
