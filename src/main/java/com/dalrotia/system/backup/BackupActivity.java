/*
 * Runs the backup home screen: a list of data groups to pick from, the time of the last backup,
 * and buttons to start a backup or fetch a helper app. On create, a worker thread loads the group
 * data and clears leftover backup files recorded in lock files on the SD card. A Handler built on
 * the main thread then fills the list and closes the progress dialog. Starting a backup checks the
 * SD card, the chosen backup ways and the selection before opening BackupContentExamActivity. The
 * first start goes through the way-setting screen, and its result comes back to onActivityResult,
 * which then starts the backup.
 */
package com.dalrotia.system.backup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.activity.TabPageActivity;
import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.system.backup.util.CommonApp;
import com.dalrotia.system.backup.util.Constant;
import com.dalrotia.system.backup.util.FileLockUtil;
import com.dalrotia.system.backup.util.GroupInfoV1;
import com.dalrotia.system.backup.util.GroupListV1;
import com.dalrotia.system.backup.util.InfoDetailsAdapter;
import com.dalrotia.system.backup.util.SystemState;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BackupActivity extends TabPageActivity {

	/**
	 * 引导进入备份方式设置时的请求码
	 */
	private final int FIRST_REQUEST_CODE = 9;
	public final static String IDSTRING = "1";
	/**
	 * Holds general settings, including the first-backup flag that editor writes.
	 */
	private SharedPreferences shared;

	private SharedPreferences.Editor editor;

	/**
	 * Holds the backup-way and encryption choices; only the way flags are read here.
	 */
	private SharedPreferences brConfigShared;

	private InfoDetailsAdapter backupAdapter;

	private GroupListV1 groupList;

	/**
	 * Comes from groupList; startBackup scans it for a checked group with a size above zero.
	 */
	private List<GroupInfoV1> groupInfo;

	private ExpandableListView backupExpand;
	/**
	 * 上次备份时间
	 */
	private TextView lastTimeText;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		shared = getSharedPreferences(Constant.SETTING_SP, android.content.Context.MODE_PRIVATE);
		editor = shared.edit();
		brConfigShared = getSharedPreferences(SettingActivity.BR_SETTING_CONFIG, android.content.Context.MODE_PRIVATE);

		setGuardView(R.layout.br_backup);
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.br_main_loading));
		progress.show();
		backupExpand = (ExpandableListView) findViewById(R.id.backup_expand_view);
		backupExpand.setAddStatesFromChildren(false);
		backupExpand.setVerticalScrollBarEnabled(false);
		// Hides the group arrow; if that call throws, the fallback sets the indicator bounds to
		// twice the screen width, outside the visible row.
		try {
			backupExpand.setGroupIndicator(null);
		} catch (Exception e) {
			int screenWithd = getWindowManager().getDefaultDisplay().getWidth();
			backupExpand.setIndicatorBounds(screenWithd * 2, screenWithd * 2);
		}
		backupExpand.setDivider(null);

		/* 手机数据列表的头View */
		View phoneDataListHeader = LayoutInflater.from(this).inflate(R.layout.br_phone_data_list_header, null);
		lastTimeText = (TextView) phoneDataListHeader.findViewById(R.id.last_time);

		groupList = GroupListV1.getInstance(this);
		groupInfo = groupList.getList();
		// Created on the main thread in onCreate, so handleMessage runs there and may touch views
		// that the worker thread must not.
		Handler hander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					backupAdapter = new InfoDetailsAdapter(BackupActivity.this, groupList);

					// 在最前面添加View
					backupExpand.addHeaderView(phoneDataListHeader);
					TextView footerView = new TextView(BackupActivity.this);
					footerView.setHeight(20);
					backupExpand.addFooterView(footerView);
					
					// setAdapter comes after addHeaderView and addFooterView, the order older
					// ListView versions require; the 20-pixel empty footer only adds space below
					// the last group.
					backupExpand.setAdapter(backupAdapter);
					progress.dismiss();
				}
				super.handleMessage(msg);
			}
		};
		Thread initThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread; the adapter reads groupList only after message 1
				// arrives.
				groupList.initOnMobileData();
				if (SystemState.sdIsAvailable()) {
					final String sdcardPath = SystemState.getSdcardPath() + "/dalrotia/backup";
					FileFilter lockFilter = new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							String fileName = pathname.getName();
							// Accepts only files whose whole name is 18 characters and ends in
							// .lock, that is, 13 characters before the suffix.
							return pathname.isFile() && fileName.length() == 18 && fileName.endsWith(".lock");
						}
					};
					File backupRootDir = new File(sdcardPath);

					if (backupRootDir != null && backupRootDir.exists() && backupRootDir.isDirectory()) {
						File[] files = backupRootDir.listFiles(lockFilter);
						if (files.length > 0) {
							for (File file : files) {
								// An empty lock file holds no backup record, so it is deleted;
								// otherwise the files it records are cleared through
								// BackupProgressActivity.
								if (file.length() == 0) {
									file.delete();
								} else {
									FileLockUtil fileLockUtil = FileLockUtil.getFileLockInfo(file);
									if (fileLockUtil != null) {
										BackupProgressActivity.clearBackupFile(fileLockUtil);
									}
								}
							}
						}
					}
				}
				// Sent whether or not the SD card was available, so the list is filled and the
				// dialog closed in both cases.
				hander.sendEmptyMessage(1);
			}
		});
		initThread.start();

		setFooterLeftButton(R.string.br_backup_start, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* 大类备份记录 */
				DatabaseHelper dh = new DatabaseHelper(BackupActivity.this);
				// Records a usage count under code 1200 for the start button; 1201 below marks the
				// optimization button.
				dh.insertUserAppPopularityBycatagory(BackupActivity.this, 1200);
				dh.close();

				// Defaults to true, so on a fresh install the first press opens the way-setting
				// screen and the flag is stored as false; the backup itself then follows from
				// onActivityResult.
				boolean isFirstBackup = shared.getBoolean(Constant.IS_FIRST_BACKUP, true);
				if (isFirstBackup) {
					setBackupWay();
					editor.putBoolean(Constant.IS_FIRST_BACKUP, false).commit();
				} else {
					startBackup();
				}
			}
		});
		setFooterRightButton(R.string.br_bb_optimization, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatabaseHelper dh = new DatabaseHelper(BackupActivity.this);
				dh.insertUserAppPopularityBycatagory(BackupActivity.this, 1201);
				dh.close();

				CommonApp commonApp = new CommonApp(BackupActivity.this);
				commonApp.downApp();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for the first back press without calling super, so that key is not passed
		// to the default handling here; repeats and other keys still go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Ends the app's whole process when this screen is destroyed.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* 查询上一次备份时间 */
		DataInfoSQLite db = new DataInfoSQLite(getApplicationContext());
		Cursor cs = db.queryLogInfoByOperation(1);
		// With no record, the header keeps its layout text.
		if (cs.getCount() > 0) {
			cs.moveToFirst();
			SimpleDateFormat format = new SimpleDateFormat(getString(R.string.format_date));
			Date date = new Date(cs.getLong(cs.getColumnIndex("time")));
			lastTimeText.setText(format.format(date));
		}
		cs.close();
		db.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the way-setting screen, including cancel, goes straight to startBackup,
		// which reopens that screen if still no way is chosen.
		if (requestCode == FIRST_REQUEST_CODE) {
			startBackup();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 备份内容提醒
	 */
	private void startBackup() {
		// Checks in order: SD card available, at least one backup way, at least one checked group
		// with size above zero; the first check that fails shows a toast and stops.
		if (!SystemState.sdIsAvailable()) {
			Toast.makeText(this, R.string.remind_sdcard_busy, 3000).show();
		} else {
			// With no saved value, the server way counts as chosen and email and SD card do not.
			boolean isServerWay = brConfigShared.getBoolean("way_service", true);
			boolean isEmailWay = brConfigShared.getBoolean("way_email", false);
			boolean isSdcardWay = brConfigShared.getBoolean("way_sdcard", false);
			if (isServerWay || isEmailWay || isSdcardWay) {
				boolean isEmpty = true;
				for (final GroupInfoV1 group : groupInfo) {
					if (group.getGroup().isCheckbox() && group.getGroup().getSize() > 0) {
						isEmpty = false;
						break;
					}
				}
				if (!isEmpty) {
					Intent it = new Intent();
					it.setClass(this, BackupContentExamActivity.class);
					// REORDER_TO_FRONT brings an existing instance forward instead of stacking a
					// new one.
					it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					this.startActivity(it);
				} else {
					Toast.makeText(this, R.string.remind_backup_is_empty, 3000).show();
				}
			} else {
				Toast.makeText(this, R.string.guide_backup_way_no_err, 3000).show();
				// Reopens way setting under FIRST_REQUEST_CODE, so its result lands in
				// onActivityResult and startBackup runs again.
				setBackupWay();
			}
		}
	}

	/**
	 * 设置备份方式
	 */
	private void setBackupWay() {
		Intent it = new Intent();
		it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		it.setClass(BackupActivity.this, SettingBackupWayActivity.class);
		BackupActivity.this.startActivityForResult(it, FIRST_REQUEST_CODE);
	}

}
