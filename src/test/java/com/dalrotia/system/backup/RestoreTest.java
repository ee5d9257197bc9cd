/*
 * Drives the restore tab end to end: listing card and server backups, deleting them, restoring
 * from the card or the server, passwords, another user's server backup, ending a restore midway,
 * old-format backups and damaged ones. Backups come from a BackupTest instance, screens are walked
 * with Device by pressing buttons and starting each intent the app asked for, and results are
 * checked by counting rows in the phone's content providers and by reading the state text on the
 * finish page. Helpers chain: pick ticks a row, exam reaches the page after the summary, restore
 * continues through any password to the finish page.
 */
package com.dalrotia.system.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
	private final BackupTest backups = new BackupTest();
	private Context app;

	@Before
	public void setUp() throws Exception {
		backups.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	private int count(String uri) {
		// Only _id is projected since just the row count matters; the cursor is closed before
		// returning.
		Cursor c = app.getContentResolver().query(Uri.parse(uri), new String[] { "_id" }, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Empties the phone as a new phone would be. */
	private void wipePhone() {
		ContentResolver cr = app.getContentResolver();
		for (String uri : new String[] { "content://sms", "content://mms", "content://call_log/calls",
				"content://browser/bookmarks", "content://com.android.contacts/raw_contacts",
				"content://com.android.contacts/data" })
			cr.delete(Uri.parse(uri), null, null);
	}

	private RestoreActivity openRestoreTab() {
		RestoreActivity tab = Robolectric.buildActivity(RestoreActivity.class).setup().get();
		Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return tab;
	}

	private static ListAdapter rows(RestoreActivity tab) {
		ListView list = tab.findViewById(R.id.restore_list);
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> row(RestoreActivity tab, int i) {
		return (Map<String, String>) rows(tab).getItem(i);
	}

	/** Ticks a row's radio button, as a tap does. */
	private static void pick(RestoreActivity tab, int i) {
		ListView list = tab.findViewById(R.id.restore_list);
		rows(tab).getView(i, null, list).findViewById(R.id.restore_radiobutton).performClick();
		rows(tab).getView(i, null, list);
	}

	/** Restore tab → chosen row → its summary page → its next page. */
	private RestoreContextExamActivity exam(RestoreActivity tab, int i) {
		pick(tab, i);
		// On the restore tab this button, as named, sends the ticked row to its summary page,
		// whose intent is then started by hand.
		tab.findViewById(R.id.activity_btn_back).performClick();
		RestoreContextExamActivity exam = Device.start(Device.next());
		exam.findViewById(R.id.activity_btn_next).performClick();
		return exam;
	}

	/** Restore tab → chosen row → (password) → progress screen, up to its finish page. */
	private RestoreProgressActivity restore(RestoreActivity tab, int i, String pwd) {
		RestoreContextExamActivity exam = exam(tab, i);
		// Either a password field appears, or the page finishes on its own because the backup has
		// no password and it has already started the progress screen.
		Device.waitFor(() -> exam.findViewById(R.id.edit_pwd) != null || exam.isFinishing());
		if (!pwd.equals("")) {
			((TextView) exam.findViewById(R.id.edit_pwd)).setText(pwd);
			exam.findViewById(R.id.activity_btn_next).performClick();
		}
		RestoreProgressActivity progress = Device.start(Device.next());
		// restore_fsh_info exists only once the finish page is shown, so this waits out the
		// restore's worker threads.
		Device.waitFor(() -> progress.findViewById(R.id.restore_fsh_info) != null);
		return progress;
	}

	private static String state(Activity progress) {
		// The finish page puts its state text in total_size; tests compare it with entries of
		// resotre_state.
		return ((TextView) progress.findViewById(R.id.total_size)).getText().toString();
	}

	@Test
	public void restoreListShowsCardAndServerBackupsNewestFirstAndFilesLooseParts() throws Exception {
		backups.config.edit().putBoolean("way_sdcard", true).putBoolean("way_service", true).commit();
		// Both ways are on, so one backup yields a card row and a server row with the same time.
		File first = backups.backup("");
		// a part left loose beside the folders, and a folder that only holds its parts
		File loose = new File(first.getParentFile(), "dalrotia_1300000000000111_backup.gz");
		// The copied part gets the time 1300000000000, older than the fresh backup, so it sorts
		// last.
		Files.copy(new File(first, "dalrotia_" + first.getName() + "111_backup.gz").toPath(), loose.toPath());
		RestoreActivity tab = openRestoreTab();
		// Opening the tab gathers a loose part into a folder named by its time and writes a
		// non-empty lock file for it.
		assertFalse(loose.exists());
		assertTrue(new File(first.getParentFile(), "1300000000000/" + loose.getName()).isFile());
		assertTrue(new File(first.getParentFile(), "1300000000000.lock").length() > 0);
		assertEquals(3, rows(tab).getCount());
		assertEquals(first.getName(), row(tab, 0).get("time"));
		assertEquals("1300000000000", row(tab, 2).get("time"));
		// Which of the top two rows is the server one is not fixed, so either may have way "1".
		assertTrue(row(tab, 0).get("way").equals("1") || row(tab, 1).get("way").equals("1"));
		// The gathered folder holds only the SMS part, and its summary names SMS.
		assertTrue(row(tab, 2).get("info").contains(app.getString(R.string.backup_data_sms)));

		// the scan menu (item 7) asks the server again
		File stored = new File(Device.serverData(), "backups/" + com.dalrotia.system.backup.util.SystemState.getMd5Imei(app));
		File copy = new File(stored, "1900000000000");
		copy.mkdirs();
		for (File f : new File(stored, first.getName()).listFiles())
			Files.copy(f.toPath(), new File(copy, f.getName().replace(first.getName(), copy.getName())).toPath());
		tab.refData(true);
		Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(4, rows(tab).getCount());
		assertEquals("1900000000000", row(tab, 0).get("time"));
	}

	@Test
	public void deleteRemovesTheCardOrTheServerBackupAndLogsIt() throws Exception {
		RestoreActivity empty = openRestoreTab();
		empty.delBackup();
		// Delete with no row ticked only shows a toast.
		assertEquals(app.getString(R.string.remind_need_choose_bakcup), ShadowToast.getTextOfLatestToast());

		backups.config.edit().putBoolean("way_sdcard", true).putBoolean("way_service", true).commit();
		File dir = backups.backup("");
		RestoreActivity tab = openRestoreTab();
		// The server row is found by its way value, since its place beside the card row is not
		// fixed.
		int server = row(tab, 0).get("way").equals("1") ? 0 : 1;
		pick(tab, server);
		tab.delBackup();
		Device.confirm();
		// The toast check loops because the server delete runs off the main thread;
		// getTextOfLatestToast may be null until the first toast.
		Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().equals(app.getString(R.string.del_ing_restore_suc)));
		assertFalse(new File(Device.serverData(), "backups/" + com.dalrotia.system.backup.util.SystemState.getMd5Imei(app)
				+ "/" + dir.getName()).exists());
		Device.waitFor(() -> rows(tab).getCount() == 1);
		pick(tab, 0);
		tab.delBackup();
		Device.confirm();
		Device.waitFor(() -> rows(tab).getCount() == 0);
		assertFalse(dir.exists());
		// After the two deletes, the log query for operation 0 returns two rows.
		Cursor log = new DataInfoSQLite(app).queryLogInfoByOperation(0);
		assertEquals(2, log.getCount());
		log.close();
	}

	@Test
	public void restoreFromTheCardPutsBackPhoneDataAndFiles() throws Exception {
		backups.config.edit().putBoolean("way_sdcard", true).putBoolean("way_service", false).commit();
		backups.backup("");
		wipePhone();
		File picture = new File(Device.sdcard(), "DCIM/a.jpg");
		// The backed-up picture is removed so that its restored length, 3000, shows it was written
		// back.
		picture.delete();
		RestoreProgressActivity done = restore(openRestoreTab(), 0, "");
		assertEquals(app.getResources().getStringArray(R.array.resotre_state)[0], state(done));
		assertEquals(1, count("content://com.android.contacts/raw_contacts"));
		assertEquals(2, count("content://sms"));
		assertEquals(1, count("content://call_log/calls"));
		assertEquals(1, count("content://browser/bookmarks"));
		assertEquals(1, count("content://mms"));
		assertEquals(3000, picture.length());
		assertEquals(3, new File(Device.sdcard(), "dalrotia/app/notes.apk").length());
		assertEquals(View.VISIBLE, done.findViewById(R.id.restore_sdcard_app).getVisibility());
		Cursor c = app.getContentResolver().query(Uri.parse("content://call_log/calls"), new String[] { "number", "type" },
				null, null, null);
		c.moveToFirst();
		assertEquals("10086", c.getString(0));
		// The call log entry comes back with its own number and type, not just as a row.
		assertEquals(3, c.getInt(1));
		c.close();
		c = app.getContentResolver().query(Uri.parse("content://mms/part"), new String[] { "_id", "ct" }, "ct=?",
				new String[] { "image/jpeg" }, null);
		c.moveToFirst();
		// The MMS image part is found by its content type and its stored bytes are read back
		// through the provider.
		try (java.io.InputStream in = app.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + c.getLong(0)))) {
			assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, in.readAllBytes());
		}
		c.close();

		// restoring again adds no duplicates; the tab's header tells the last restore
		RestoreActivity tab = openRestoreTab();
		// The header starts with today's date in yyyy-MM-dd after a restore.
		assertTrue(((TextView) tab.findViewById(R.id.last_time)).getText().toString().startsWith(
				new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
		// A second restore of the same backup leaves every count unchanged.
		restore(tab, 0, "");
		assertEquals(2, count("content://sms"));
		assertEquals(1, count("content://call_log/calls"));
		assertEquals(1, count("content://com.android.contacts/raw_contacts"));
	}

	@Test
	public void aPasswordBackupNeedsItsPassword() throws Exception {
		backups.config.edit().putBoolean("way_sdcard", true).putBoolean("way_service", false).commit();
		backups.backup("secret1");
		wipePhone();
		RestoreActivity tab = openRestoreTab();
		RestoreContextExamActivity exam = exam(tab, 0);
		((TextView) exam.findViewById(R.id.edit_pwd)).setText("wrong1");
		exam.findViewById(R.id.activity_btn_next).performClick();
		assertEquals(app.getString(R.string.remind_pwd_err_1), ShadowToast.getTextOfLatestToast());
		// A wrong password starts no activity, so the next started intent is null.
		assertEquals(null, Device.next());

		// restore walks from the same tab again, now giving the right password.
		restore(tab, 0, "secret1");
		assertEquals(2, count("content://sms"));
		assertEquals(1, count("content://com.android.contacts/raw_contacts"));
		assertEquals(1, count("content://mms"));
	}

	@Test
	public void restoreFromTheServerDownloadsThePartsFirst() throws Exception {
		backups.config.edit().putBoolean("way_sdcard", false).putBoolean("way_service", true).commit();
		backups.startBackup("secret1");
		backups.finished();
		// With the card way off, no backup folder is left on the card, so the restore must fetch
		// the parts from the server.
		assertEquals(0, new File(Device.sdcard(), "dalrotia/backup").listFiles(File::isDirectory).length);
		wipePhone();
		RestoreActivity tab = openRestoreTab();
		assertEquals("1", row(tab, 0).get("way"));
		RestoreProgressActivity done = restore(tab, 0, "secret1");
		assertEquals(app.getResources().getStringArray(R.array.resotre_state)[0], state(done));
		assertEquals(2, count("content://sms"));
		assertEquals(1, count("content://call_log/calls"));
	}

	@Test
	public void anotherUsersServerBackupIsNotDownloaded() throws Exception {
		com.dalrotia.member.Config.setLogined(true);
		com.dalrotia.member.data.UserPreference.setUsername(app, "alice");
		backups.config.edit().putBoolean("way_sdcard", false).putBoolean("way_service", true).commit();
		backups.startBackup("");
		backups.finished();
		RestoreActivity tab = openRestoreTab();
		// The username switches after the list is loaded, so the row is still offered but its
		// download is refused, shown as state 4 with no SMS restored.
		com.dalrotia.member.data.UserPreference.setUsername(app, "bob");
		wipePhone();
		RestoreProgressActivity done = restore(tab, 0, "");
		assertEquals(app.getResources().getStringArray(R.array.resotre_state)[4], state(done));
		assertEquals(0, count("content://sms"));
	}

	@Test
	public void anEndedRestoreStopsAndTheNextRestoresEverything() throws Exception {
		backups.config.edit().putBoolean("way_sdcard", true).putBoolean("way_service", false).commit();
		backups.backup("");
		wipePhone();
		exam(openRestoreTab(), 0);
		Intent it = Device.next();
		// The latch is set before the progress screen starts, so the first SMS insert blocks;
		// SlowSms then takes over the sms authority.
		BackupTest.SlowProvider.gate = new java.util.concurrent.CountDownLatch(1);
		com.dalrotia.stub.PhoneDataProvider.register(SlowSms.class, "sms");
		RestoreProgressActivity progress = Device.start(it);
		progress.findViewById(R.id.activity_btn_next).performClick();
		// Pressing next and confirming the dialog ends the restore while an SMS insert is still
		// blocked; releasing the latch lets that insert return and the run stop.
		Device.confirm();
		BackupTest.SlowProvider.gate.countDown();
		Device.waitFor(() -> progress.findViewById(R.id.restore_fsh_info) != null);
		assertEquals(app.getResources().getStringArray(R.array.resotre_state)[6], state(progress));
		// No call log rows were put back after the end.
		assertEquals(0, count("content://call_log/calls"));

		// With the gate null SlowSms no longer waits, so the second run restores everything.
		BackupTest.SlowProvider.gate = null;
		restore(openRestoreTab(), 0, "");
		assertEquals(2, count("content://sms"));
		assertEquals(1, count("content://call_log/calls"));
		assertEquals(1, count("content://mms"));
	}

	/** SMS inserts wait for the test, so that "end" comes while SMS are restored. */
	public static class SlowSms extends com.dalrotia.stub.PhoneDataProvider {
		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			try {
				// The gate is a static latch shared with BackupTest, read on each insert; an
				// interrupt skips the wait and the insert still goes ahead.
				if (BackupTest.SlowProvider.gate != null)
					BackupTest.SlowProvider.gate.await();
			} catch (InterruptedException e) {
			}
			return super.insert(uri, values);
		}
	}

	private static void entry(java.util.zip.ZipOutputStream zip, String name, byte[] data) throws Exception {
		zip.putNextEntry(new java.util.zip.ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	private static byte[] encrypt(String md5pwd, String text) throws Exception {
		// Encrypts with the cipher the app builds from an MD5 of the password, so the restore can
		// decrypt the part with the same password.
		return com.dalrotia.system.backup.util.EncryptionOS.encryptCipher(md5pwd).doFinal(text.getBytes("UTF-8"));
	}

	/** An old-format backup, in the layout OldBateUtil and the action readers fix. */
	private File oldBackup(String time, String pwd) throws Exception {
		File dir = new File(Device.sdcard(), "dalrotia/backup/" + time);
		dir.mkdirs();
		String md5 = com.dalrotia.system.backup.util.MD5.getMD5(pwd.getBytes());
		File photo = new File(Device.sdcard(), "DCIM/old.jpg");
		// The entry name for the photo is this key, URL-encoded when written to the archive.
		String key = photo.getAbsolutePath() + "?3?old.jpg";
		java.util.List<com.dalrotia.system.backup.util.GroupInfo> groups = new java.util.ArrayList<>();
		java.util.List<com.dalrotia.system.backup.util.BrowseChildInfo> data = new java.util.ArrayList<>();
		// Two data children of size 1 each make up the size 2 of their group.
		for (int no : new int[] { 1011, 1013 })
			data.add(new com.dalrotia.system.backup.util.BrowseChildInfo("x", true, no));
		data.forEach(c -> c.setSize(1));
		com.dalrotia.system.backup.util.BrowseGroupInfo g10 = new com.dalrotia.system.backup.util.BrowseGroupInfo(true, 0, "data", 2, 10);
		g10.setSize(2);
		groups.add(new com.dalrotia.system.backup.util.GroupInfo(g10, data));
		com.dalrotia.system.backup.util.BrowseChildInfo jpg = new com.dalrotia.system.backup.util.BrowseChildInfo("JPG", true, 1100);
		jpg.getInfo().put(key, true);
		jpg.setSize(3);
		com.dalrotia.system.backup.util.BrowseGroupInfo g11 = new com.dalrotia.system.backup.util.BrowseGroupInfo(true, 0, "pic", 2, 11);
		g11.setSize(3);
		// Only the picture group is marked as encrypted.
		g11.setCrypt(true);
		groups.add(new com.dalrotia.system.backup.util.GroupInfo(g11, new java.util.ArrayList<>(java.util.List.of(jpg))));
		java.io.ByteArrayOutputStream info = new java.io.ByteArrayOutputStream();
		// The group list, a flag, the password verifier and three strings are serialized in that
		// order into the groupinfo entry.
		try (java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(info)) {
			oos.writeObject(groups);
			oos.writeBoolean(true);
			oos.writeUTF(com.dalrotia.system.backup.util.OldBateUtil.getOldExamPwdVerif(pwd));
			oos.writeUTF("old");
			oos.writeUTF("短信,通话记录");
			oos.writeUTF("");
		}
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(
				new java.io.FileOutputStream(new File(dir, "dalrotia_" + time + "_backup.zip")))) {
			entry(zip, "dalrotia_backup_groupinfo", info.toByteArray());
			entry(zip, "dalrotia_backup_sms.xml", encrypt(md5, "<smss n=\"1\"><sms address=\"95555\" read=\"1\" status=\"-1\""
					+ " type=\"1\" service_center=\"\" body=\"旧短信\" date=\"1200000000000\"/></smss>"));
			entry(zip, "dalrotia_backup_calllog.xml", encrypt(md5, "<calllogs n=\"1\"><calllog number=\"95555\""
					+ " date=\"1200000000000\" duration=\"5\" type=\"2\" new=\"0\"/></calllogs>"));
			// The photo's bytes 7, 8, 9 are stored encrypted under the URL-encoded key; a restore
			// must decrypt them to match.
			entry(zip, java.net.URLEncoder.encode(key, "UTF-8"),
					com.dalrotia.system.backup.util.EncryptionOS.encryptCipher(md5).doFinal(new byte[] { 7, 8, 9 }));
		}
		return photo;
	}

	/** Restore tab → the old-format row → its summary → password (a wrong one first) → finish page. */
	private OldRestoreProgressActivity oldRestore() {
		RestoreActivity tab = openRestoreTab();
		assertEquals(1, rows(tab).getCount());
		assertTrue(row(tab, 0).get("info").startsWith(app.getString(R.string.lock_file_ago_info)));
		pick(tab, 0);
		tab.findViewById(R.id.activity_btn_back).performClick();
		Intent it = Device.next();
		// An old-format row must lead to the old summary page, not the current one.
		assertEquals(OldRestoreContextExamActivity.class.getName(), it.getComponent().getClassName());
		OldRestoreContextExamActivity exam = Device.start(it);
		exam.findViewById(R.id.activity_btn_next).performClick();
		((TextView) exam.findViewById(R.id.edit_pwd)).setText("wrong1");
		exam.findViewById(R.id.activity_btn_next).performClick();
		assertEquals(app.getString(R.string.remind_pwd_err_1), ShadowToast.getTextOfLatestToast());
		((TextView) exam.findViewById(R.id.edit_pwd)).setText("oldpwd");
		exam.findViewById(R.id.activity_btn_next).performClick();
		OldRestoreProgressActivity progress = Device.start(Device.next());
		// The finish page shows one of two views, so either ends the wait.
		Device.waitFor(() -> progress.findViewById(R.id.backup_finish_list) != null || progress.findViewById(R.id.email_img) != null);
		return progress;
	}

	@Test
	public void anOldFormatBackupIsListedCheckedAndRestored() throws Exception {
		File photo = oldBackup("1200000000000", "oldpwd");
		wipePhone();
		OldRestoreProgressActivity progress = oldRestore();
		assertEquals(app.getResources().getStringArray(R.array.resotre_state)[0], state(progress));
		assertFalse(progress.findViewById(R.id.view_app_install).isShown());
		assertEquals(1, count("content://sms"));
		assertEquals(1, count("content://call_log/calls"));
		// The photo was never on the card before, so matching bytes show it was decrypted and
		// written from the archive.
		assertArrayEquals(new byte[] { 7, 8, 9 }, Files.readAllBytes(photo.toPath()));
	}

	@Test
	public void aDamagedBackupIsShownAsFailed() throws Exception {
		// a card backup whose archive of files is damaged
		backups.config.edit().putBoolean("way_sdcard", true).putBoolean("way_service", false).commit();
		File dir = backups.backup("");
		File zip = new File(dir, "dalrotia_backup_" + dir.getName() + ".zip");
		byte[] bytes = Files.readAllBytes(zip.toPath());
		byte[] damaged = bytes.clone();
		// Every byte of the archive but the last 32 is set to zero.
		java.util.Arrays.fill(damaged, 0, bytes.length - 32, (byte) 0);
		Files.write(zip.toPath(), damaged);
		assertEquals(app.getResources().getStringArray(R.array.resotre_state)[1], state(restore(openRestoreTab(), 0, "")));
		// the same backup with its archive whole and its SMS part's checksum damaged (the key follows it)
		Files.write(zip.toPath(), bytes);
		File gz = new File(dir, "dalrotia_" + dir.getName() + "111_backup.gz");
		byte[] part = Files.readAllBytes(gz.toPath());
		// XOR with 0xff flips every bit of the byte 40 from the end, for example 0x12 becomes
		// 0xED.
		part[part.length - 40] ^= (byte) 0xff;
		Files.write(gz.toPath(), part);
		assertEquals(app.getResources().getStringArray(R.array.resotre_state)[1], state(restore(openRestoreTab(), 0, "")));
		// The card backups are cleared so that the old-format backup is the only row oldRestore
		// finds.
		BackupProgressActivity.delDirFile(dir.getParentFile());

		// an old-format backup whose SMS part is cut short
		oldBackup("1200000000000", "oldpwd");
		File old = new File(Device.sdcard(), "dalrotia/backup/1200000000000/dalrotia_1200000000000_backup.zip");
		// A LinkedHashMap keeps the archive's entry order, so the rewritten zip differs only by
		// the shortened SMS entry.
		Map<String, byte[]> parts = new java.util.LinkedHashMap<>();
		try (java.util.zip.ZipFile in = new java.util.zip.ZipFile(old)) {
			for (java.util.zip.ZipEntry e : java.util.Collections.list(in.entries()))
				parts.put(e.getName(), in.getInputStream(e).readAllBytes());
		}
		byte[] sms = parts.get("dalrotia_backup_sms.xml");
		// The last 5 bytes of the encrypted SMS data are dropped.
		parts.put("dalrotia_backup_sms.xml", java.util.Arrays.copyOf(sms, sms.length - 5));
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(old))) {
			for (Map.Entry<String, byte[]> e : parts.entrySet())
				entry(out, e.getKey(), e.getValue());
		}
		assertEquals(app.getResources().getStringArray(R.array.resotre_state)[1], state(oldRestore()));
	}
}
