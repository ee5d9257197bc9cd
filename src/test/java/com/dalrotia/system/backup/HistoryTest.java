package com.dalrotia.system.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.system.backup.util.FileLockUtil;
import com.dalrotia.system.backup.util.PublicMethods;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	private final BackupTest backups = new BackupTest();
	private Context app;
	private File dir;

	/** A card backup whose upload did not happen (no network), as the backup code leaves it. */
	@Before
	public void setUp() throws Exception {
		backups.setUp();
		app = RuntimeEnvironment.getApplication();
		backups.config.edit().putBoolean("way_sdcard", true).putBoolean("way_service", true).commit();
		backups.openBackupTab();
		backups.selectAll();
		Device.setNetwork(false);
		Device.start(new android.content.Intent(app, BackupProgressActivity.class).putExtra("pwd", "").putExtra("content", "x"));
		backups.finished();
		Device.setNetwork(true);
		// The card folder's name is the backup's time as a number, which the resume test parses to
		// a long.
		dir = new File(Device.sdcard(), "dalrotia/backup").listFiles(File::isDirectory)[0];
	}

	private HistoryActivity openHistoryTab() {
		HistoryActivity tab = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// Nothing is read until the dialog shown last is hidden again, so the list is filled when
		// the tests count it.
		Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return tab;
	}

	private static ListAdapter rows(HistoryActivity tab) {
		ListView list = tab.findViewById(R.id.restore_list);
		// The list has header views, so its adapter is a HeaderViewListAdapter; unwrapping it
		// makes index 0 the first data entry instead of a header.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@SuppressWarnings("unchecked")
	private static String row(HistoryActivity tab, int i, String key) {
		return ((Map<String, String>) rows(tab).getItem(i)).get(key);
	}

	/** Taps a row and picks an item of its menu. */
	private static void choose(HistoryActivity tab, int i, int item) {
		// A null convertView makes the adapter build a fresh row view; its click raises the row's
		// menu dialog, the given item is clicked, and idling runs what that choice posted.
		rows(tab).getView(i, null, tab.findViewById(R.id.restore_list)).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String count(HistoryActivity tab) {
		return ((TextView) tab.findViewById(R.id.last_time)).getText().toString();
	}

	@Test
	public void historyListsUnfinishedUploadsAboveTheLogAndCountsRowsOnly() {
		HistoryActivity tab = openHistoryTab();
		assertEquals(4, rows(tab).getCount());
		assertEquals("1", row(tab, 0, "isLockFile"));
		assertEquals("2", row(tab, 0, "isSucess"));
		assertEquals("1", row(tab, 1, "isSplit"));
		// The header count is 3, one fewer than the four entries listed.
		assertEquals(String.format(app.getString(R.string.operation_count_log), 3), count(tab));
		// the card row succeeded, the server row failed: state text and icon
		ListView list = tab.findViewById(R.id.restore_list);
		java.util.Set<String> states = new java.util.HashSet<>();
		// A set is compared because which of the two log rows comes first is not fixed here.
		for (int i = 2; i <= 3; i++)
			states.add(((TextView) rows(tab).getView(i, null, list).findViewById(R.id.state)).getText().toString());
		assertEquals(java.util.Set.of(app.getString(R.string.oper_backup) + app.getString(R.string.state_succ),
				app.getString(R.string.oper_backup) + app.getString(R.string.state_fail)), states);
	}

	@Test
	public void logRowsShowWithoutAnyLockFile() {
		PublicMethods.delDirFile(new File(Device.sdcard(), "dalrotia"));
		HistoryActivity tab = openHistoryTab();
		assertEquals(2, rows(tab).getCount());
		assertEquals(String.format(app.getString(R.string.operation_count_log), 2), count(tab));
	}

	@Test
	public void deletingRowsRemovesTheLogRowOrTheUploadEntry() {
		HistoryActivity tab = openHistoryTab();
		// Item 0 on log row 3 removes just that row, while item 1 on row 0 clears the lock file's
		// service flag and the list drops by two.
		choose(tab, 3, 0);
		Device.waitFor(() -> rows(tab).getCount() == 3);
		choose(tab, 0, 1);
		assertFalse(FileLockUtil.getFileLockInfo(new File(dir.getPath() + ".lock")).isService());
		Device.waitFor(() -> rows(tab).getCount() == 1);
	}

	@Test
	public void resumingAnUploadSendsTheRestToTheServer() throws Exception {
		new DataInfoSQLite(app).delLogInfo(Long.parseLong(dir.getName()), 1); // as 暂停 during the upload leaves it
		HistoryActivity tab = openHistoryTab();
		choose(tab, 0, 0);
		// The upload runs off the main thread, so the wait is on the lock file's isSrState flag,
		// not on the screen.
		Device.waitFor(() -> FileLockUtil.getFileLockInfo(new File(dir.getPath() + ".lock")).isSrState());
		assertEquals(app.getString(R.string.history_remind_sucess),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		File stored = new File(Device.serverData(), "backups/" + com.dalrotia.system.backup.util.SystemState.getMd5Imei(app) + "/" + dir.getName());
		for (File f : dir.listFiles())
			assertEquals(f.length(), new File(stored, f.getName()).length());
		assertEquals(0, backups.logState(1));
	}

	@Test
	public void deleteAllEmptiesTheHistory() {
		HistoryActivity tab = openHistoryTab();
		tab.delAll();
		Device.confirm();
		Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, rows(tab).getCount());
		assertFalse(FileLockUtil.getFileLockInfo(new File(dir.getPath() + ".lock")).isService());
	}
}
