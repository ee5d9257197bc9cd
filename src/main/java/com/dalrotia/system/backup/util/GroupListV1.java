/*
 * Holds one process-wide list of backup groups, each tagged by a number, created once by
 * getInstance in the constructor's fixed order. initOnMobileData refreshes row counts for the
 * phone-data groups and rebuilds the installed-app child of group 15. getSdcardFileList walks the
 * storage tree and rebuilds the children of groups 11 to 14 by file extension. Both change the
 * same list that getList hands out, so callers see the refreshed groups in place.
 */
package com.dalrotia.system.backup.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.dalrotia.system.backup.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 备份界面共用的分组列表（单例）：手机数据（1010联系人、1011短信、1012彩信、1013通话记录、1014书签）
 * 和SD卡文件（11图片、12音乐、13文档、14视频、15应用程序）。SD卡文件的子项按文件类型划分，
 * 子项信息的键为"绝对路径?长度?显示名称"。
 */
public class GroupListV1 {
	private static GroupListV1 instance;
	/**
	 * The constructor stores the application context, so the singleton does not hold on to the
	 * caller's activity.
	 */
	private Context context;
	private List<GroupInfoV1> list = new ArrayList<GroupInfoV1>();

	/** SD卡分组及其文件类型 */
	private static final int[] SD_GROUPS = { 11, 12, 13, 14 };
	/**
	 * Row i lists the extensions of group SD_GROUPS[i]. A child's number is the group times 100
	 * plus the extension's index, so png in group 11 is 1102. No two rows share an extension, so a
	 * file lands in at most one child.
	 */
	private static final String[][] SD_TYPES = { { "jpg", "jpeg", "png", "gif", "bmp" },
			{ "mp3", "wma", "wav", "amr", "ogg", "aac", "mid" },
			{ "txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf" },
			{ "mp4", "3gp", "avi", "rmvb", "wmv", "mkv", "flv" } };

	private GroupListV1(Context context) {
		this.context = context.getApplicationContext();
		// 顺序与BackupContentExamActivity的加密设置一致：0、1、5、6、9为手机数据，2音乐、3图片、4软件、7文档、8视频
		add(R.drawable.backup_data, R.string.backup_data_contact, 1010);
		add(R.drawable.backup_data_sms, R.string.backup_data_sms, 1011);
		add(R.drawable.backup_music, R.string.backup_sd_music, 12);
		add(R.drawable.backup_pic, R.string.backup_sd_pic, 11);
		add(R.drawable.backup_soft, R.string.backup_sd_soft, 15);
		add(R.drawable.backup_data_sms, R.string.backup_data_mms, 1012);
		add(R.drawable.backup_data_calllog, R.string.backup_data_calllog, 1013);
		add(R.drawable.backup_dom, R.string.backup_sd_dom, 13);
		add(R.drawable.backup_dom, R.string.backup_sd_mov, 14);
		add(R.drawable.backup_data_bookmark, R.string.backup_data_market, 1014);
	}

	private void add(int imageId, int nameId, int no) {
		list.add(new GroupInfoV1(new BrowseGroupInfoV1(false, imageId, context.getString(nameId), 0, no),
				new ArrayList<BrowseChildInfoV1>()));
	}

	/**
	 * Only the first call's context is used; later arguments are ignored.
	 */
	public static synchronized GroupListV1 getInstance(Context context) {
		if (instance == null)
			instance = new GroupListV1(context);
		return instance;
	}

	public List<GroupInfoV1> getList() {
		return list;
	}

	private GroupInfoV1 getGroup(int no) {
		for (GroupInfoV1 group : list)
			if (group.getGroup().getNo() == no)
				return group;
		return null;
	}

	/**
	 * 统计手机数据的条数，并列出已安装的应用（分组15）
	 */
	public void initOnMobileData() {
		setCount(1010, ContactsContract.RawContacts.CONTENT_URI, null);
		setCount(1011, Uri.parse("content://sms"), null);
		setCount(1012, Uri.parse("content://mms"), null);
		setCount(1013, CallLog.Calls.CONTENT_URI, null);
		setCount(1014, Browser.BOOKMARKS_URI, "bookmark=1");

		GroupInfoV1 apps = getGroup(15);
		// The group is cleared first, so repeated calls replace the single app child (number 1510)
		// instead of adding more.
		apps.getChild().clear();
		BrowseChildInfoV1 child = new BrowseChildInfoV1(context.getString(R.string.backup_sd_soft), false, 1510);
		PackageManager pm = context.getPackageManager();
		long total = 0;
		for (ApplicationInfo app : pm.getInstalledApplications(0)) {
			// System apps, this app and apps with no source path are left out. Each remaining
			// readable APK is keyed as path?length?label and added to the total size.
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || app.packageName.equals(context.getPackageName())
					|| app.sourceDir == null)
				continue;
			File apk = new File(app.sourceDir);
			if (apk.isFile() && apk.canRead()) {
				child.getInfo().put(apk.getAbsolutePath() + "?" + apk.length() + "?" + pm.getApplicationLabel(app), false);
				total += apk.length();
			}
		}
		child.setTotalSize(total);
		apps.add(child);
	}

	/**
	 * A failed query or a null cursor records 0. Both size and sizeTmep get the same count.
	 */
	private void setCount(int no, Uri uri, String selection) {
		long count = 0;
		try {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id" }, selection, null, null);
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
		} catch (Exception e) {
		}
		getGroup(no).getGroup().setSizeTmep(count);
		getGroup(no).getGroup().setSize(count);
	}

	/**
	 * 扫描SD卡，按文件类型填充分组11-14的子项；扫描的目录以arg1=1、obj=路径发给handler
	 */
	public void getSdcardFileList(File root, Handler handler) {
		List<List<BrowseChildInfoV1>> children = new ArrayList<List<BrowseChildInfoV1>>();
		for (int i = 0; i < SD_GROUPS.length; i++) {
			List<BrowseChildInfoV1> types = new ArrayList<BrowseChildInfoV1>();
			for (int j = 0; j < SD_TYPES[i].length; j++)
				types.add(new BrowseChildInfoV1(SD_TYPES[i][j].toUpperCase(Locale.US), false, SD_GROUPS[i] * 100 + j));
			children.add(types);
		}
		// The dalrotia folder under root is passed in as the directory to skip.
		scan(root, new File(root, "dalrotia"), children, handler);
		for (int i = 0; i < SD_GROUPS.length; i++) {
			GroupInfoV1 group = getGroup(SD_GROUPS[i]);
			group.getChild().clear();
			// Only extensions with at least one file become children, so an empty type does not
			// appear.
			for (BrowseChildInfoV1 child : children.get(i))
				if (child.getInfo().size() > 0)
					group.add(child);
		}
	}

	private void scan(File dir, File skip, List<List<BrowseChildInfoV1>> children, Handler handler) {
		File[] files = dir.listFiles();
		// listFiles returns null for a non-directory or an unreadable one, which ends that branch.
		if (files == null || dir.equals(skip))
			return;
		Message msg = new Message();
		msg.arg1 = 1;
		msg.obj = dir.getAbsolutePath();
		handler.sendMessage(msg);
		for (File file : files) {
			if (file.getName().startsWith("."))
				continue;
			if (file.isDirectory()) {
				scan(file, skip, children, handler);
				continue;
			}
			String name = file.getName();
			// The extension is the text after the last dot, lower-cased, so Song.MP3 gives mp3 in
			// group 12 at index 0. A name with no dot yields the whole name, which the contains
			// check below rejects.
			String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
			for (int i = 0; i < SD_GROUPS.length; i++) {
				int j = Arrays.asList(SD_TYPES[i]).indexOf(ext);
				if (j >= 0 && name.contains(".")) {
					BrowseChildInfoV1 child = children.get(i).get(j);
					child.getInfo().put(file.getAbsolutePath() + "?" + file.length() + "?" + name, false);
					child.setTotalSize(child.getTotalSize() + file.length());
				}
			}
		}
	}
}
