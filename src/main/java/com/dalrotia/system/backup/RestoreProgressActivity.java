/*
 * Restores a saved backup onto the device, optionally downloading it from the server first, and
 * shows live progress and a final summary. onCreate checks the password, writes a log row and
 * starts a worker thread running traversal. Traversal may call downloadBackup, then restoreFromGz
 * for contacts, SMS and call-log files, then restoreFromZip for the archive. The worker never
 * touches views: it posts messages through the static get* helpers to mainHandler, or to
 * uploadHandler, whose what 3 calls setRestoreFinish on the UI thread. The footer dialog and the
 * worker share the volatile isStop and isDestory flags, while oper_satat and the fsh counters
 * written by the worker are read when the summary screen is built.
 */
package com.dalrotia.system.backup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.activity.TabPageActivity;
import com.dalrotia.aes.AesInterface;
import com.dalrotia.member.data.UserPreference;
import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.mp.http.HttpConnectDalrotia;
import com.dalrotia.system.backup.action_v1.RestoreBookmarkets;
import com.dalrotia.system.backup.action_v1.RestoreDataCalllog;
import com.dalrotia.system.backup.action_v1.RestoreDataContacts4;
import com.dalrotia.system.backup.action_v1.RestoreDataContacts5;
import com.dalrotia.system.backup.action_v1.RestoreDataMms;
import com.dalrotia.system.backup.action_v1.RestoreDataSms;
import com.dalrotia.system.backup.util.BrowseChildInfoV1;
import com.dalrotia.system.backup.util.Constant;
import com.dalrotia.system.backup.util.EncryptionOS;
import com.dalrotia.system.backup.util.FileLockUtil;
import com.dalrotia.system.backup.util.GroupInfoV1;
import com.dalrotia.system.backup.util.GzipUtil;
import com.dalrotia.system.backup.util.MD5;
import com.dalrotia.system.backup.util.PublicMethods;
import com.dalrotia.system.backup.util.SystemState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Runs one restore per activity instance; the worker thread starts in onCreate and the result
 * screen replaces the progress layout when it ends.
 */
public class RestoreProgressActivity extends TabPageActivity {

	/**
	 * Log table access; it is created only after the password check passes, so onDestroy must
	 * null-check it.
	 */
	private DataInfoSQLite db;
	private HttpConnectDalrotia http;

	/**
	 * Directory taken from lockUtil.getPath(); onCreate creates it if it is missing or not a
	 * directory.
	 */
	private String BACKUP_DIR = "";
	/**
	 * MD5 of the entered password, or "" when the user gave none; null means the extra was missing
	 * or hashing failed, and the activity finishes at once.
	 */
	private String pwd;
	/**
	 * Built only for a non-empty password and used by restoreFromZip for groups marked crypt; it
	 * stays null otherwise, and those entries are then copied without decryption.
	 */
	private Cipher aesCipher = null;
	/**
	 * Group list deserialized from the archive by restoreFromZip, then read again by
	 * setRestoreFinish to build the size lines of the summary.
	 */
	private List<GroupInfoV1> backupList;

	private Date date;
	/**
	 * Start timestamp that keys the log row: it is inserted in onCreate and updated by
	 * setRestoreFinish, so both calls must see the same value.
	 */
	private long time;

	/**
	 * isStop pauses the worker, whose loops sleep in one-second steps while it is true; isDestory
	 * makes those loops break and turns the final state into 6.
	 */
	private volatile boolean isStop = false;
	private volatile boolean isDestory=false;
	/**
	 * Verification bytes for the entered and for the empty password; restoreFromGz compares them
	 * with lockUtil.getVerifPwd() to choose plain unzip or unzip plus AES decryption.
	 */
	private byte[] verifPwd = null, verufEmtypPwd = null;
	/**
	 * way 1 means the files are downloaded before restoring. oper_satat is the result code stored
	 * in the log and used to index the resotre_state string array: 0 success, 1 default failure, 2
	 * SD card busy, 3 no network, 4 backup of another user, 6 ended by the user.
	 */
	private int way, oper_satat = 1;
	/**
	 * Item counts returned by the restore helpers; setRestoreFinish prints a line only for counts
	 * above zero.
	 */
	private int fshContacts = 0, fshSms = 0, fshCalllog = 0, fshMms = 0,
			fshBookmarket = 0;

	// 数据恢复方式
	private ImageView curWayImg;
	private TextView curWayRemind;
	private TextView lostTimeTitle;
	private TextView lostTime;
	private TextView curTask;
	private ProgressBar progressBar;
	private TextView curPercen;
	private TextView curCount;

	private FileLockUtil lockUtil;

	/**
	 * mainHandler drives the progress widgets; uploadHandler tracks download bytes, the current
	 * child name and the finish signal.
	 */
	private Handler mainHandler, uploadHandler;
	/**
	 * These flags travel in msg.arg1, not msg.what, because progress messages reuse what for the
	 * maximum and download messages use it for the percentage.
	 */
	final private static int UPDATE_TITLE_FLAG = 1, UPDATE_PROGRESS_FLAG = 2,
			UPDATE_REMIND_FLAG = 3, CLEAR_PROGRESS_FLAG = 4;

	/**
	 * Accepts non-empty existing files whose name ends in ".apk" in any letter case; used when
	 * listing restored installers.
	 */
	private FileFilter appFileFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return (pathname != null) && (pathname.exists())
					&& (pathname.isFile()) && (pathname.length() > 0)
					&& (pathname.getName().toLowerCase().endsWith(".apk"));
		}
	};

	/**
	 * Kept as fields so the end dialog can call setDestory on the instance that is running in
	 * restoreFromGz.
	 */
	private RestoreDataContacts5 rContact5 = null;
	private RestoreDataContacts4 rContact4 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setGuardView(R.layout.restore_progress);

		try {
			// A missing extra makes pwd null, so equals throws a NullPointerException; the catch
			// sets pwd to null, as it does for failures in MD5 or getCipher.
			pwd = getIntent().getStringExtra("pwd");
			if (!pwd.equals("")) {
				pwd = MD5.getMD5(pwd.getBytes());
				aesCipher = getCipher();
			}
		} catch (Exception e) {
			pwd = null;
		}

		// With no usable password nothing else is set up, so db and the views stay null.
		if (pwd == null) {
			Toast
					.makeText(this, R.string.remind_backup_start_pwd_err, 3000)
					.show();
			finish();
		} else {
			db = new DataInfoSQLite(this);
			// 获得当前时间及时间戳
			date = new Date();
			time = date.getTime();

			// lockUtil describes the chosen backup: its folder, time stamp, expected size, user
			// name and verification bytes.
			lockUtil = (FileLockUtil) getIntent().getParcelableExtra("lockUtil");
			way = getIntent().getIntExtra("way", 0);

			// 插入数据库标记
			// 记录日志
			db.insertLogInfo(2, "" + time, way, lockUtil.getEmailPath(),
					lockUtil.getContent(), 1);

			// The log row has already been written at this point, so a busy SD card still leaves a
			// row, but its state is never updated because setRestoreFinish is not reached.
			if (SystemState.sdIsAvailable()) {
				http = new HttpConnectDalrotia();

				// 备份路径
				BACKUP_DIR = lockUtil.getPath();
				File backup = new File(BACKUP_DIR);
				if ((!backup.exists()) || (!backup.isDirectory())) {
					backup.mkdirs();
				}

				// Both values are computed once here, which lets restoreFromGz tell an unprotected
				// backup from one protected by this password.
				verifPwd = BackupProgressActivity.getVerifPwdString(pwd);
				verufEmtypPwd = BackupProgressActivity.getVerifPwdString("");

				// 绑定控件
				curWayImg = (ImageView) findViewById(R.id.cur_way_img);
				curWayRemind = (TextView) findViewById(R.id.cur_way_remind);
				lostTimeTitle = (TextView) findViewById(R.id.lost_time_title);
				lostTime = (TextView) findViewById(R.id.lose_time);
				curTask = (TextView) findViewById(R.id.cur_task);
				progressBar = (ProgressBar) findViewById(R.id.progress_bar);
				curPercen = (TextView) findViewById(R.id.cur_percen);
				curCount = (TextView) findViewById(R.id.cur_count);

				// Created on the UI thread, so messages posted by the worker run these view
				// updates on that thread.
				mainHandler = new Handler() {
					public void handleMessage(Message msg) {
						switch (msg.arg1) {
						case UPDATE_TITLE_FLAG:
							updateCurrentTitle(msg);
							break;

						case UPDATE_PROGRESS_FLAG:
							updateCurrentProgress(msg);
							break;

						case UPDATE_REMIND_FLAG:
							updateRemind(msg);
							break;

						case CLEAR_PROGRESS_FLAG:
							clearCurrent();
							break;
						}// switch

						super.handleMessage(msg);
					}
				};// handler;

				// 1: 下载进度，2: 当前恢复项名称，3: 恢复结束
				uploadHandler = new Handler() {
					// serviceTotalSize adds up the last reported size of each finished file, and
					// totalSize holds the latest report for the current file; together they give
					// one running total over every downloaded file.
					private long serviceTotalSize = 0;
					private long totalSize = 0;
					String uploadingString = getString(R.string.remind_backup_lost_download_info);

					public void handleMessage(Message msg) {
						if (msg.what == 1) {
							Long sizeTemp = (Long) msg.obj;
							if (sizeTemp != null) {
								// A report smaller than the previous one means a new file has
								// started. Example: file A reports 300 then 700 and file B reports
								// 200, so serviceTotalSize becomes 700 and s is 900.
								if (sizeTemp < totalSize) {
									serviceTotalSize = serviceTotalSize
											+ totalSize;
								}

								totalSize = sizeTemp;

								long s = serviceTotalSize + sizeTemp;
								long t = lockUtil.getSize();
								// When the backup size is unknown (0), the running total is used
								// as the total, so the bar shows 100 percent.
								if (t == 0) {
									t = s;
								}

								getCurrentRemind(mainHandler,uploadingString, R.string.remind_backup_lost_file, s, t);

							}// if
						} else if (msg.what == 2) {
							// what 2 shows the name of the child item being restored;
							// restoreFromZip sends an empty string after each child to clear it.
							lostTimeTitle.setText((String) msg.obj);
						} else if (msg.what == 3) {
							// Each exit path of traversal sends what 3 once, and that is the only
							// way the finish screen appears.
							setRestoreFinish();
						}
						super.handleMessage(msg);
					}
				};

				// an "end" pressed in an earlier restore leaves these static flags set
				RestoreDataCalllog.setDesotry(false);
				RestoreDataSms.setDesotry(false);
				RestoreDataMms.setDesotry(false);
				// The worker is neither stored nor joined; it ends when traversal returns.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						traversal();
					}

				});
				t.start();

				// Pressing the button first pauses the worker and, for way 1, the download, so
				// nothing advances while the confirm dialog is showing.
				setFooterRightButton(R.string.btn_end_restore,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(!isStop){
									// Only sets the flag to true; repeated taps leave it paused.
									isStop = !isStop;
								}
						    	if(RestoreProgressActivity.this.way==1) {
						    		http.setDownloadStop(true);
						    	}

								AlertDialog.Builder dialog = new AlertDialog.Builder(
										RestoreProgressActivity.this);
								
								    	// Not cancelable, so the user must press one of the two
								    	// buttons, and both of them clear isStop and let the
								    	// worker resume.
								    	dialog.setCancelable(false);
								    	
										dialog
												.setTitle(R.string.restore_remind);
										dialog.setMessage(
												R.string.restore_remind_drop_sure);
										dialog.setPositiveButton(
												R.string.btn_sure,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														//统计用户结束数据
														DatabaseHelper dh = new DatabaseHelper(RestoreProgressActivity.this);
														// Records a usage statistic through DatabaseHelper
														// before ending; the helper is closed right away.
														dh.insertUserAppPopularityBycatagory(RestoreProgressActivity.this,
																1303);
														dh.close();
														//结束恢复
														
														isStop = false;
														// Once released from their sleep loops, the worker
														// loops see this flag and break, and traversal then
														// sets oper_satat to 6.
														isDestory=true;//点击取消备份改变恢复状态
														if(RestoreProgressActivity.this.way==1) {
												    		// Sets the download end flag and clears the pause
												    		// flag that was set when the button was pressed.
												    		http.setDownloadDestory(true);
												    		http.setDownloadStop(false);
												    	}
														//恢复销毁
														if(rContact5!=null){
															rContact5.setDestory(true);
														}
														if(rContact4!=null){
															rContact4.setDestory(true);
														}
														// Static flags shared by every restore; onCreate
														// resets them to false.
														RestoreDataCalllog.setDesotry(true);
														RestoreDataSms.setDesotry(true);
														RestoreDataMms.setDesotry(true);
													}
												});
										dialog.setNegativeButton(
												R.string.btn_cancel,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Clears the pause; the worker continues from the
														// item where it waited.
														isStop = false;
														if(RestoreProgressActivity.this.way==1) {
												    		http.setDownloadStop(false);
												    	}
													}
												});
										dialog.show();
								
							}

						});
			} else {
				// The worker never starts on this path, so setRestoreFinish does not run and the
				// log row keeps its first state.
				oper_satat = 2;
				Toast.makeText(this, R.string.remind_sdcard_busy, 3000).show();
				finish();
			}
		}
	}// onCreate

	/**
	 * Runs on the UI thread from uploadHandler what 3; it replaces the progress layout, so the
	 * progress view fields refer to views that are no longer shown.
	 */
	protected void setRestoreFinish() {
		setGuardView(R.layout.restore_finish);

		ImageView emailImg = (ImageView) findViewById(R.id.email_img);
		int succsee = 0;
		switch (oper_satat) {
		// Only state 0 counts as success; every other code shows the failure text.
		case 0:
			succsee = 1;
			break;
		}
		
		// Updates the row inserted in onCreate, found by the same time and way.
		db.updateLogOperState(time, way, oper_satat);
		
		// 显示恢复结果（成功或失败）
		TextView failRemid = (TextView) findViewById(R.id.restore_remid_1);
		ScrollView sucessRemid = (ScrollView) findViewById(R.id.restore_remid_2);

		if (succsee == 1) {
			failRemid.setVisibility(View.GONE);
			sucessRemid.setVisibility(View.VISIBLE);

			TextView restoreFshInfo = (TextView) findViewById(R.id.restore_fsh_info);
			String context = "";
			String sizeUnit = getString(R.string.units_count_2) + "\n";
			if (fshContacts > 0) {
				context = context + getString(R.string.backup_data_contact)
						+ fshContacts + sizeUnit;
			}

			if (fshSms > 0) {
				context = context + getString(R.string.backup_data_sms)
						+ fshSms + sizeUnit;
			}

			if (fshCalllog > 0) {
				context = context + getString(R.string.backup_data_calllog)
						+ fshCalllog + sizeUnit;
			}

			if (fshBookmarket > 0) {
				context = context + getString(R.string.backup_data_market)
						+ fshBookmarket + sizeUnit;
			}

			if (fshMms > 0) {
				context = context + getString(R.string.backup_data_mms)
						+ fshMms + sizeUnit;
			}

			// Adds a size line for each checked, non-empty group except numbers 1010 to 1014, the
			// same set restoreFromZip handles apart from its file-copy loop.
			boolean isHasApp = false;
			if (backupList != null) {
				Iterator<GroupInfoV1> item = backupList.iterator();
				while (item.hasNext()) {
					GroupInfoV1 browseListItem = item.next();

					if (browseListItem.getGroup().isCheckbox()
							&& (browseListItem.getGroup().getSize() > 0)) {
						int groupNo = browseListItem.getGroup().getNo();

						if (groupNo != 1010 && groupNo != 1011
								&& groupNo != 1013 && groupNo != 1014
								&& groupNo != 1012) {
							context = context
									+ browseListItem.getGroup().getGroupName()
									+ PublicMethods.formatSize(browseListItem
											.getGroup().getSize()) + "\n";

							// Group 15 turns on the panel for installing restored application
							// files.
							if (groupNo == 15) {
								isHasApp = true;
							}

						}
					}
				}
			}

			restoreFshInfo.setText(context);

			LinearLayout restoreAppLL = (LinearLayout) findViewById(R.id.restore_sdcard_app);
			if (isHasApp) {
				restoreAppLL.setVisibility(View.VISIBLE);

				Button button = (Button) findViewById(R.id.view_app_install);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getInstallAppList();
					}
				});
			} else {
				restoreAppLL.setVisibility(View.GONE);
			}

		} else {
			failRemid.setVisibility(View.VISIBLE);
			sucessRemid.setVisibility(View.GONE);
		}

		// The icon is indexed by way and success flag, and the title by oper_satat, so every code
		// set above needs an entry in both arrays.
		emailImg.setImageResource(Constant.HISTORY_BACKUP_STATE_IMG_RESOURCE[way][succsee]);
		TextView title = (TextView) findViewById(R.id.total_size);
		title.setText(getResources().getStringArray(R.array.resotre_state)[oper_satat]);
		// 增加按钮
		clearFooterButton();
		// The finish screen offers a single button, and it closes the activity.
		setFooterMidButton(R.drawable.change_net_normal, R.string.btn_sure,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	/**
	 * 遍历出所有安装程序文件
	 */
	private void getInstallAppList() {
		// Looks in the same folder where restoreFromZip writes the child items numbered 1510 as
		// .apk files.
		File dalrotiaAppFolder = new File(SystemState.getSdcardPath()
				+ "/dalrotia/app");
		boolean isHasAppFile = true;

		if ((dalrotiaAppFolder == null) || (!dalrotiaAppFolder.exists())
				|| (!dalrotiaAppFolder.isDirectory())) {
			isHasAppFile = false;
		} else {
			// The filter drops empty files and names not ending in .apk; no match gives an empty
			// array and only the toast is shown.
			File[] appFiles = dalrotiaAppFolder.listFiles(appFileFilter);

			if ((appFiles == null) || (appFiles.length <= 0)) {
				isHasAppFile = false;
			} else {
				ListView listView = new ListView(this);

				List<Map<String, File>> data = new ArrayList<Map<String, File>>();
				for (final File appFile : appFiles) {
					Map<String, File> map = new HashMap<String, File>();
					map.put("file", appFile);
					data.add(map);
				}

				// The empty from and to arrays mean SimpleAdapter only inflates the row layout;
				// getView fills each row from the file stored under the key "file".
				SimpleAdapter adapter = new SimpleAdapter(this, data,
						R.layout.restore_install_app_list_item,
						new String[] {}, new int[] {}) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						final File appFile = data.get(position).get(
								"file");

						// Parses the archive with the package manager; a null result, for example
						// for a damaged file, leaves the row as the layout defines it with no
						// install action.
						PackageInfo pkgInfo = RestoreProgressActivity.this
								.getPackageManager().getPackageArchiveInfo(
										appFile.getAbsolutePath(), 1);

						if (pkgInfo != null) {
							TextView info = (TextView) view
									.findViewById(R.id.info);
							ImageView img = (ImageView) view
									.findViewById(R.id.icon);
							Button install = (Button) view
									.findViewById(R.id.install);

							info.setText(appFile.getName());
							img
									.setImageDrawable(RestoreProgressActivity.this
											.getPackageManager()
											.getApplicationIcon(
													pkgInfo.applicationInfo));
							install
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Starts the system installer through a view intent
											// carrying the package-archive MIME type.
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setDataAndType(Uri
													.fromFile(appFile),
													"application/vnd.android.package-archive");
											RestoreProgressActivity.this
													.startActivity(intent);

										}
									});
						}
						return view;
					}

				};

				listView.setAdapter(adapter);

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setView(listView);
				dialog.show();
			}
		}

		// Shown when the folder is missing, is not a directory or holds no matching file.
		if (!isHasAppFile) {
			Toast.makeText(this, R.string.view_2, 3000).show();
		}
	}

	// 遍历SecNeo文件夹内容
	private void traversal() {

		// 1.进行Service数据的下载
		if (way == 1) {
			// way 1 first downloads every backup file into lockUtil's folder, then restores them
			// the same way as a local backup.
			getCurrentTitleMsg(mainHandler, R.drawable.service_start,
					getString(R.string.remind_backup_lost_download_title));

			// Without a network the restore ends with state 3 before any download.
			if (SystemState.getNetworkState(getApplicationContext()) <= 0) {
				oper_satat = 3;
				uploadHandler.sendEmptyMessage(3);
				return;
			} else {
				downloadBackup();
				// downloadBackup sets 4 when the backup belongs to another logged-in user; then
				// nothing is restored.
				if (oper_satat == 4) { // 不是当前用户的备份
					uploadHandler.sendEmptyMessage(3);
					return;
				}
			}
		}

		// Clears the remaining-size texts left over from the download phase.
		getCurrentClear(mainHandler);

		// 2.使用之前下载的数据进行恢复
		File file = new File(lockUtil.getPath() + "/dalrotia_backup_"
				+ lockUtil.getTime() + ".zip");

		// The gz step is skipped when the user ended during the download; the zip step still opens
		// the archive, but its loop breaks on the first group.
		boolean restored = true;
		if (!isDestory)
			restored = restoreFromGz();

		if (file.exists()) {
			// The result is true only if every step that ran reported success; a missing zip does
			// not count as a failure.
			restored = restoreFromZip(file) && restored;
		}
		oper_satat = restored ? 0 : 1;
		// Ending by the user overrides the success or failure result.
		if(isDestory){
			oper_satat=6;//结束取消恢复状态
		}
		// Sent after the state is final, because setRestoreFinish reads oper_satat when it handles
		// this message.
		uploadHandler.sendEmptyMessage(3);

	}// traversal();
	
	@Override
    protected void onDestroy() {
    	// 密码无效时在创建数据库前就已结束
    	if (db != null)
    		db.close();
        super.onDestroy();
    }

	// 2.1 从服务器下载备份文件
	private void downloadBackup() {
		// Picks the identity sent to the server: the MD5 IMEI when the backup has no user name,
		// the user name when it matches the logged-in user, and otherwise state 4 with nothing
		// downloaded.
		String pathTemp = lockUtil.getPath();
		String url = Constant.br_restore_url;
		boolean useImei;
		String userOrImei;
		String imei = SystemState.getMd5Imei(getApplicationContext());
		if (lockUtil.getUname().equals("")) {
			useImei = true;
			userOrImei = imei;
		} else {
			String username = UserPreference
					.getUsername(getApplicationContext());
			if (lockUtil.getUname().equals(username)) {
				useImei = false;
				userOrImei = username;
			} else {
				oper_satat = 4;
				return;
			}
		}// lost

		// 1.1/dalrotia_contacts.xml
		String path = pathTemp + "/dalrotia_" + lockUtil.getTime()
				+ "101_backup.gz";
		// Two names are tried for each of contacts, SMS and call log, then the archive; these are
		// the names restoreFromGz and traversal look for.
		downloadOneFile(path, url, userOrImei, useImei);
		path = pathTemp + "/dalrotia_" + lockUtil.getTime()
				+ "102_backup.gz";
		downloadOneFile(path, url, userOrImei, useImei);
		// 1.2/dalrotia_sms.xml
		path = pathTemp + "/dalrotia_" + lockUtil.getTime()
				+ "111_backup.gz";
		downloadOneFile(path, url, userOrImei, useImei);
		path = pathTemp + "/dalrotia_" + lockUtil.getTime()
				+ "112_backup.gz";
		downloadOneFile(path, url, userOrImei, useImei);
		// 1.3/dalrotia_calllog.xml
		path = pathTemp + "/dalrotia_" + lockUtil.getTime()
				+ "131_backup.gz";
		downloadOneFile(path, url, userOrImei, useImei);
		path = pathTemp + "/dalrotia_" + lockUtil.getTime()
				+ "132_backup.gz";
		downloadOneFile(path, url, userOrImei, useImei);
		
		// 1.4/dalrotia.zip
		path = pathTemp + "/dalrotia_backup_" + lockUtil.getTime() + ".zip";
		downloadOneFile(path, url, userOrImei, useImei);
	}// downloadBackup

	/**
	 * Sends the identity and backup time as parameters and asks for the file by its local file
	 * name, passing uploadHandler so byte counts reach the progress display.
	 */
	private void downloadOneFile(String path, String url, String userOrImei,
			boolean useImei) {
		Map<String, String> params;
		File processFile;
		String serviceFileName;
		params = new HashMap<String, String>();
		if (useImei) {
			params.put("imei", userOrImei);
		} else {
			params.put("username", userOrImei);
		}
		params.put("timename", "" + lockUtil.getTime());
		processFile = new File(path);
		serviceFileName = processFile.getName();
		http.breakPointDownload(url, params, serviceFileName, processFile,
				false, uploadHandler);

		// A file that received no bytes is removed, so the later exists() checks skip that item
		// instead of treating it as present.
		if (processFile.length() == 0) {
			processFile.delete();
		}
	}

	// 2.2 恢复zip文件
	@SuppressWarnings( { "unchecked", "rawtypes" })
	private boolean restoreFromZip(File zipSource) {
		// 1.解压zip文件到指定文件夹
		String sdcardPath = SystemState.getSdcardPath();

		ZipFile zipFile = null;
		boolean restored = true;
		try {
			zipFile = new ZipFile(zipSource);

			// 0.1 获取原来备份的数据
			ZipEntry zipEntry = zipFile
					.getEntry("dalrotia_backup_groupinfo_v2");
			if (zipEntry == null) {
				zipFile.getEntry("dalrotia_backup_groupinfo");
				return false;
			}
			InputStream is = null;
			ObjectInputStream ois = null;
			try {
				try {
					is = zipFile.getInputStream(zipEntry);
					// Only classes accepted by isBackupListClass can be resolved; any other class
					// throws InvalidClassException, and the catch below turns that into a false
					// result.
					ois = new ObjectInputStream(is) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc)
								throws IOException, ClassNotFoundException {
							if (!isBackupListClass(desc.getName())) {
								throw new InvalidClassException(desc.getName());
							}
							return super.resolveClass(desc);
						}
					};
					backupList = (List<GroupInfoV1>) ois.readObject();
				} finally {
					try {
						PublicMethods.closeStream(ois);
						PublicMethods.closeStream(is);
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				return false;
			}

			// 准备恢复数据
			if (backupList != null) {
				Iterator<GroupInfoV1> item = backupList.iterator();
				while (item.hasNext()) {
					GroupInfoV1 browseListItem = item.next();
					// 当停止恢复，循环一直进行，直到重新开始为止
					while (isStop) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
					
					//如果结束恢复，状态改变
					if(isDestory){
						break;
					}
					
					if (browseListItem.getGroup().isCheckbox()
							&& (browseListItem.getGroup().getSize() > 0)) {

						// 发送当前进度消息
						getCurrentTitleMsg(mainHandler, browseListItem
								.getGroup().getImageId(), browseListItem
								.getGroup().getGroupName());

						int groupNo = browseListItem.getGroup().getNo();

						// These group numbers are not file lists: 1012 holds an MMS archive, 1014
						// a bookmark archive, and 1010, 1011 and 1013 are skipped here.
						if ((groupNo == 1010) || (groupNo == 1011)
								|| (groupNo == 1013) || (groupNo == 1014)
								|| (groupNo == 1012)) {
							while (isStop) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
							}
							//如果结束恢复，状态改变
							if(isDestory){
								break;
							}
							if (groupNo == 1012) {
								// Writes the nested MMS archive to a temporary file, because
								// ZipFile needs a file on disk; the group is skipped unless
								// PublicMethods.examFileExist returns true for that path.
								File mmsFile = new File(sdcardPath
										+ "/dalrotia/backup/" + lockUtil.getTime()
										+ "/dalrotia_mms.zip");
								if (!PublicMethods.examFileExist(mmsFile)) {
									continue;
								}
								// 恢复彩信
								try {
									is = zipFile.getInputStream(zipFile
											.getEntry("dalrotia_mms.zip"));
									PublicMethods.copyFile(is, mmsFile);
									ZipFile mmsZipFile = null;
									InputStream mmsIs = null;
									try {
										mmsZipFile = new ZipFile(mmsFile);
										mmsIs = mmsZipFile.getInputStream(mmsZipFile
												.getEntry("dalrotia_backup_mms.xml"));
										fshMms = RestoreDataMms.restoreDataMms(
												getApplicationContext(), mmsIs,
												mmsZipFile, pwd, mainHandler, null);
									} catch (Exception e) {
										e.printStackTrace();
										// A failed MMS restore marks the whole result false, while
										// a failed copy of the nested archive is only printed.
										restored = false;
									} finally {
										PublicMethods.closeStream(mmsIs);
										if (mmsZipFile != null) {
											try {
												mmsZipFile.close();
											} catch (IOException e) {
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									PublicMethods.closeStream(is);
									// The temporary MMS archive is removed whether or not the
									// restore worked.
									mmsFile.delete();
								}
								continue;
							} else if (groupNo == 1014) {
								try {
									is = zipFile.getInputStream(zipFile
											.getEntry("dalrotia_bookmark.zip"));
									// Bookmark failures are caught and leave fshBookmarket and the
									// result unchanged.
									fshBookmarket = RestoreBookmarkets.restore(
											getApplicationContext(), is,
											mainHandler);
								} catch (Exception e) {
								} finally {
									PublicMethods.closeStream(is);
								}
								continue;
							}
							continue;
						}

						// 进行恢复处理
						Iterator childItem = browseListItem.getChild()
								.iterator();
						while (childItem.hasNext()) {
							BrowseChildInfoV1 browseListChildItem = (BrowseChildInfoV1) childItem
									.next();

							// 当停止恢复，循环一直进行，直到重新开始为止
							while (isStop) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
							}
							//如果结束恢复，状态改变
							if(isDestory){
								break;
							}
							if (!browseListChildItem.isSelect()
									|| (browseListChildItem.getSize() <= 0)) {
								continue;
							}

							// 2.2.1 在正式恢复前发一条消息给handler，修改进度信息
							Message msg = new Message();
							// Shows the child's name through uploadHandler what 2 before its files
							// are written.
							msg.what = 2;
							msg.obj = browseListChildItem.getChildName();
							uploadHandler.sendMessage(msg);

							// max counts the selected entries and i the entries reached so far.
							// Example: info {a=true, b=false, c=true} gives max 2; progress 0 and
							// 1 are sent before each file, then 2, which shows 100 percent.
							int i = 0;
							int max = 0;
							Iterator<Map.Entry<String, Boolean>> itemi = browseListChildItem
									.getInfo().entrySet().iterator();
							while (itemi.hasNext()) {
								Map.Entry<String, Boolean> element = itemi
										.next();
								if (element.getValue()) {
									max++;
								}
							}

							String content = "";
							Iterator<Map.Entry<String, Boolean>> infoItem = browseListChildItem
									.getInfo().entrySet().iterator();
							while (infoItem.hasNext()) {
								Map.Entry<String, Boolean> element = infoItem
										.next();

								// 当停止恢复，循环一直进行，直到重新开始为止
								while (isStop) {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
									}
								}
								//如果结束恢复，状态改变
								if(isDestory){
									break;
								}
								
								if (element.getValue()) {
									// 1) 进行恢复解压
									String[] name = element.getKey().split("\\?");

									// 直接取得需要恢复的文件
									content = name[2];
									File file = null;
									// Child 1510 holds applications; each one is written as
									// <sdcard>/dalrotia/app/<name>.apk for getInstallAppList to
									// find.
									if (browseListChildItem.getNo() == 1510) {
										// 显示需恢复的应用名称
										file = new File(sdcardPath
												+ "/dalrotia/app/" + name[2]
												+ ".apk");
									} else {
										// 显示需恢复的文件名含路径
										// 创建需要恢复的文件，从String[]
										// name[0]获取信息，取父路径
										String filePath = PublicMethods.sdcardRelative(name[0]);

										// Other files are rebuilt under the current SD card root
										// from their path relative to the SD card at backup time.
										file = new File(sdcardPath + filePath);
									}

									getCurrentProgress(mainHandler,
											content, i++, max);

									// Writes the entry only if the resolved target stays under the
									// SD card root. Example: a relative path of "/../data/x"
									// resolves outside the root and the entry is skipped without
									// changing the result.
									if (isInsideFolder(new File(sdcardPath), file)
											&& PublicMethods.examFileExist(file)) {
										FileOutputStream fos = null;
										BufferedInputStream bis = null;
										try {
											fos = new FileOutputStream(file);
											// Archive entries are stored under the URL-encoded
											// key; a missing entry makes getInputStream throw a
											// NullPointerException, which is caught below and sets
											// the result to false.
											bis = new BufferedInputStream(
													zipFile.getInputStream(zipFile
															.getEntry(URLEncoder
																	.encode(
																			element
																					.getKey(),
																			"UTF-8"))));

											int readLength = 0;
											byte[] bytes = new byte[4096];

											// Decrypts only when the group is marked crypt and a
											// cipher exists; with an empty password the encrypted
											// bytes are copied as they are.
											if (browseListItem
													.getGroup().isCrypt()
													&& (aesCipher != null)) {
												CipherInputStream cis = new CipherInputStream(
														bis, aesCipher);

												while ((readLength = cis.read(
														bytes, 0,
														4096)) != -1) {
													fos.write(bytes, 0,
															readLength);
												}
												// Closing the cipher stream also closes bis, and the
												// second close in finally has no further effect.
												cis.close();
											} else {
												while ((readLength = bis.read(bytes,
														0, 4096)) != -1) {
													fos.write(bytes, 0,
															readLength);
												}
											}
										} catch (FileNotFoundException e) {
											restored = false;
										} catch (UnsupportedEncodingException e) {
											restored = false;
										} catch (IOException e) {
											restored = false;
										} catch (NullPointerException e) {
											restored = false;
										} finally {
											if (bis != null) {
												try {
													bis.close();
												} catch (IOException e) {
												}
											}
											if (fos != null) {
												try {
													fos.close();
												} catch (IOException e) {
												}
											}
										}
									}

								} // if
							} // while infoItem

							// 2.2.3 发一条消息给handler，修改进度信息
							getCurrentProgress(mainHandler, content, i++,
									max);

							msg = new Message();
							msg.what = 2;
							msg.obj = "";
							uploadHandler.sendMessage(msg);

						} // while

					} // if select
				} // while

			}// if
		} catch (Exception e) {
			restored = false;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
				}
			}
		}
		return restored;
	}

	// 2.3 从gz恢复文件
	private boolean restoreFromGz() {
		// Each of the three types is restored only if one of its two gz names exists, and the
		// first name is preferred. The stored verification bytes decide the path: bytes matching
		// the empty password mean plain gunzip, bytes matching the entered password mean gunzip to
		// a temp file and then AES decryption with getMd5Pwd(). When neither matches, no XML is
		// produced and the step returns false.
		boolean restored = true; // 有备份部分未能解压或解密时为false
		String pathTemp = lockUtil.getPath();
		String path;
		String path1;
		File contactBackupFile;
		File contactBackupFile1;
		File smsBackupFile;
		File smsBackupFile1;
		File calllogBackupFile;
		File calllogBackupFile1;

		// 2.3.1
		path = pathTemp + "/dalrotia_" + lockUtil.getTime()
				+ "101_backup.gz";
		path1 = pathTemp + "/dalrotia_" + lockUtil.getTime()
				+ "102_backup.gz";
		contactBackupFile = new File(path);
		contactBackupFile1 = new File(path1);

		if (contactBackupFile.exists() || contactBackupFile1.exists()) {
			// 发送当前进度消息
			getCurrentTitleMsg(mainHandler, R.drawable.backup_data,
					getString(R.string.backup_data_contact));

			// 1) 先解压在解密
			File contactFile = new File(pathTemp
					+ "/dalrotia_contacts.xml");
			// An unprotected backup is decompressed straight to the XML file that is restored
			// afterwards.
			if (PublicMethods.compareByteArray(verufEmtypPwd, lockUtil
					.getVerifPwd())) {
				// 检查文件
				PublicMethods.examFileExist(contactFile);
				if (contactBackupFile.exists()) {
					GzipUtil.unZip(contactBackupFile, contactFile);
				} else {
					GzipUtil.unZip(contactBackupFile1, contactFile);
				}
			} else if (PublicMethods.compareByteArray(verifPwd, lockUtil
					.getVerifPwd())) {
				File contactFileTemp = new File(pathTemp
						+ "/dalrotia_contacts_temp.xml");

				// 检查文件
				PublicMethods.examFileExist(contactFileTemp);
				// 1.1 先解压备份文件
				if (contactBackupFile.exists()) {
					GzipUtil.unZip(contactBackupFile, contactFileTemp);
				} else {
					GzipUtil.unZip(contactBackupFile1, contactFileTemp);
				}

				// 1.2 进行AES解密处理
				AesInterface aesInterface = new AesInterface();
				// Decrypts the temporary file into the XML file that the restore step below reads.
				aesInterface.invCipher(pathTemp
						+ "/dalrotia_contacts_temp.xml",
						pathTemp + "/dalrotia_contacts.xml",
						getMd5Pwd());

				// 1.3 删除临时文件
				contactFileTemp.delete();
			}

			// 2) 恢复
			if ((contactFile != null)
					&& contactFile.exists() && contactFile.isFile()
					&& (contactFile.length() > 0)) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(contactFile);
					// SDK versions above 4 use RestoreDataContacts5 and older ones
					// RestoreDataContacts4; the instance is stored so the end dialog can stop it.
					if (SystemState.getSdkVersion() > 4) {
						rContact5 = new RestoreDataContacts5(getApplicationContext(), mainHandler);
						fshContacts = rContact5.formatXml(fis);
					} else {
						rContact4 = new RestoreDataContacts4(getApplicationContext(), mainHandler);
						fshContacts = rContact4.formatXml(fis);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					PublicMethods.closeStream(fis);
					// The decrypted XML is deleted after use whether the restore succeeded or not.
					contactFile.delete();
				}
			} else {
				contactFile.delete();
				restored = false;
			}
		}// if contactBackupFile.exsit()

		// 2.3.2
		path = pathTemp + "/dalrotia_" + lockUtil.getTime()
				+ "111_backup.gz";
		path1 = pathTemp + "/dalrotia_" + lockUtil.getTime()
				+ "112_backup.gz";
		smsBackupFile = new File(path);
		smsBackupFile1 = new File(path1);

		if (smsBackupFile.exists() || smsBackupFile1.exists()) {
			// 发送当前进度消息
			getCurrentTitleMsg(mainHandler, R.drawable.backup_data_sms,
					getString(R.string.backup_data_sms));

			// 1.解压文件
			File smsFile = new File(pathTemp
					+ "/dalrotia_sms.xml");
			if (PublicMethods.compareByteArray(verufEmtypPwd, lockUtil
					.getVerifPwd())) {
				// 1) 解压文件
				// 检查文件
				PublicMethods.examFileExist(smsFile);

				if (smsBackupFile.exists()) {
					GzipUtil.unZip(smsBackupFile, smsFile);
				} else {
					GzipUtil.unZip(smsBackupFile1, smsFile);
				}
			} else if (PublicMethods.compareByteArray(verifPwd, lockUtil.getVerifPwd())) {
				File smsFileTemp = new File(pathTemp
						+ "/dalrotia_sms_temp.xml");

				// 检查文件
				PublicMethods.examFileExist(smsFileTemp);

				// 1.1 先解压备份文件
				if (smsBackupFile.exists()) {
					GzipUtil.unZip(smsBackupFile, smsFileTemp);
				} else {
					GzipUtil.unZip(smsBackupFile1, smsFileTemp);
				}

				// 1.2 进行AES解密处理
				AesInterface aesInterface = new AesInterface();
				aesInterface.invCipher(pathTemp
						+ "/dalrotia_sms_temp.xml",
						pathTemp + "/dalrotia_sms.xml",
						getMd5Pwd());

				// 1.3 删除临时文件
				smsFileTemp.delete();
			}

			// 2. 恢复
			if ((smsFile != null)
					&& smsFile.exists() && smsFile.isFile()
					&& (smsFile.length() > 0)) {
				InputStream smsIn = null;
				BufferedInputStream bis = null;
				try {
					smsIn = new FileInputStream(smsFile);
					bis = new BufferedInputStream(smsIn);
					// The returned count feeds the SMS line of the summary; any exception is
					// ignored and leaves fshSms at 0.
					fshSms = RestoreDataSms.restoreDataMms(
							getApplicationContext(), bis, mainHandler);
				} catch (Exception e) {
				} finally {
					PublicMethods.closeStream(bis);
					PublicMethods.closeStream(smsIn);
					smsFile.delete();
				}
			} else {
				smsFile.delete();
				restored = false;
			}
		}// if smsBackupFile.exist()

		// 2.3.3
		path = pathTemp + "/dalrotia_" + lockUtil.getTime()
				+ "131_backup.gz";
		path1 = pathTemp + "/dalrotia_" + lockUtil.getTime()
				+ "132_backup.gz";
		calllogBackupFile = new File(path);
		calllogBackupFile1 = new File(path1);

		if (calllogBackupFile.exists() || calllogBackupFile1.exists()) {
			// 发送当前进度消息
			getCurrentTitleMsg(mainHandler, R.drawable.backup_data_calllog,
					getString(R.string.backup_data_calllog));

			File calllogFile = new File(pathTemp
					+ "/dalrotia_calllog.xml");
			if (PublicMethods.compareByteArray(verufEmtypPwd, lockUtil
					.getVerifPwd())) {
				// 1) 解压文件
				// 检查文件
				PublicMethods.examFileExist(calllogFile);

				if (calllogBackupFile.exists()) {
					GzipUtil.unZip(calllogBackupFile, calllogFile);
				} else {
					GzipUtil.unZip(calllogBackupFile1, calllogFile);
				}

			} else if (PublicMethods.compareByteArray(verifPwd, lockUtil.getVerifPwd())) {
				File calllogFileTemp = new File(pathTemp
						+ "/dalrotia_calllog_temp.xml");

				// 检查文件
				PublicMethods.examFileExist(calllogFileTemp);

				// 1.1 先解压备份文件
				if (calllogBackupFile.exists()) {
					GzipUtil.unZip(calllogBackupFile, calllogFileTemp);
				} else {
					GzipUtil.unZip(calllogBackupFile1, calllogFileTemp);
				}

				// 1.2 进行AES解密处理
				AesInterface aesInterface = new AesInterface();
				aesInterface.invCipher(pathTemp
						+ "/dalrotia_calllog_temp.xml",
						pathTemp + "/dalrotia_calllog.xml",
						getMd5Pwd());

				// 1.3 删除临时文件
				calllogFileTemp.delete();
			}

			// 2. 恢复
			if ((calllogFile != null)
					&& calllogFile.exists()
					&& calllogFile.isFile()
					&& (calllogFile.length() > 0)) {
				InputStream calllogIn = null;
				BufferedInputStream bis = null;
				try {
					calllogIn = new FileInputStream(calllogFile);
					bis = new BufferedInputStream(calllogIn);
					// Same pattern for the call log; a thrown exception leaves fshCalllog at 0 and
					// does not change the result.
					fshCalllog = RestoreDataCalllog.restoreDataCalllog(
							getApplicationContext(), bis, mainHandler);
				} catch (Exception e) {
				} finally {
					PublicMethods.closeStream(bis);
					PublicMethods.closeStream(calllogIn);
					calllogFile.delete();
				}
			} else {
				calllogFile.delete();
				restored = false;
			}
		}// if calllogBackupFile.exist()
		return restored;
	}

	/**
	 * 发送当前恢复的信息
	 * 
	 * @param handler
	 *            接收消息的handler
	 * @param imageId
	 *            当前进行数据的图标
	 * @param name
	 *            当前步骤名称，如通讯录、短信...
	 */
	public static void getCurrentTitleMsg(Handler handler, int imageId,
			String name) {
		// Static, so the restore helper classes can post title updates to the same handler; arg1
		// carries the flag, arg2 the drawable id and obj the name.
		Message msg = new Message();
		msg.arg1 = UPDATE_TITLE_FLAG;
		msg.arg2 = imageId;
		msg.obj = name;
		handler.sendMessage(msg);
	}

	// 更新当前的标题信息
	private void updateCurrentTitle(Message msg) {
		// setImageResource runs outside the try, so a bad drawable id reaches the Looper instead
		// of being ignored.
		this.curWayImg.setImageResource(msg.arg2);
		try {
			this.curWayRemind.setText(msg.obj + "");
		} catch (Exception e) {
		}
	}

	/**
	 * 发送当前恢复的进度信息
	 * 
	 * @param handler
	 *            接收消息的handler
	 * @param content
	 *            当前进行的内容
	 * @param progress
	 *            当前进度数
	 * @param max
	 *            总共有多少个内容需进行恢复
	 */
	public static void getCurrentProgress(Handler handler, String content,
			int progress, int max) {
		// Clamps overshoot. Example: progress 3 with max 2 is sent as 2.
		if (progress > max) {
			progress = max;
		}
		Message msg = new Message();
		msg.arg1 = UPDATE_PROGRESS_FLAG;
		msg.arg2 = progress;
		// max travels in what, which is why the handler dispatches on arg1.
		msg.what = max;
		msg.obj = content;
		handler.sendMessage(msg);
	}

	// 更新当前恢复的进度信息
	private void updateCurrentProgress(Message msg) {
		// A positive max gives a determinate bar. Example: arg2 1 and what 4 show "25%" and "1/4";
		// max 0 switches to an indeterminate bar showing "0%" and "1/1", which avoids dividing by
		// zero.
		if (msg.what > 0) {
			progressBar.setMax(msg.what);
			progressBar.setProgress(msg.arg2);
			this.curPercen.setText((msg.arg2 * 100) / msg.what + "%");
			this.curCount.setText(msg.arg2 + "/" + msg.what);
			progressBar.setIndeterminate(false);
		} else {
			progressBar.setProgress(0);
			this.curPercen.setText("0%");
			this.curCount.setText("1/1");
			progressBar.setIndeterminate(true);
		}

		try {
			this.curTask.setText((String) msg.obj);
		} catch (Exception e) {
		}
	}

	/**
	 * 发送用于显示当前剩余时间
	 * 
	 * @param handler
	 *            接收消息的handler
	 * @param progRemind
	 *            进度信息
	 * @param textId
	 *            需显示文字的ID
	 * @param size
	 *            已下载数据量
	 * @param total
	 *            数据总量
	 */
	public static void getCurrentRemind(Handler handler, String progRemind,
			int textId, long size, long total) {
		// A negative size means the amount is unknown: it shows an empty remaining text and 0
		// percent.
		Message msg = new Message();
		msg.arg1 = UPDATE_REMIND_FLAG;
		if (size < 0) {
			msg.obj = new String[] { "", progRemind };
			msg.what = 0;
		} else {
			// Clamps before the percentage is taken. Example: size 300 and total 1200 give what 25
			// and a remaining text of formatSize(900); the arithmetic runs in long, so large sizes
			// do not overflow before the cast.
			if (size > total) {
				size = total;
			}
			msg.what = total > 0 ? (int) (100 * size / total) : 0;
			msg.obj = new String[] {
					PublicMethods.formatSize(total - size),
					progRemind };
		}
		msg.arg2 = textId;
		handler.sendMessage(msg);
	}

	/**
	 * Sent when the download phase is over, so the remaining-size texts do not stay on screen
	 * during the restore.
	 */
	public static void getCurrentClear(Handler handler) {
		Message msg = new Message();
		msg.arg1 = CLEAR_PROGRESS_FLAG;
		handler.sendMessage(msg);
	}

	private void clearCurrent() {
		lostTime.setText("");
		lostTimeTitle.setText("");
	}

	// 更新当前的下载状态
	private void updateRemind(Message msg) {
		// Download progress always shows as one task ("1/1") on a 0 to 100 scale, with arg2 giving
		// the string id for the title.
		progressBar.setMax(100);
		progressBar.setProgress(msg.what);
		this.curPercen.setText(msg.what + "%");
		this.curCount.setText("1/1");
		this.lostTimeTitle.setText(msg.arg2);
		try {
			String[] size = (String[]) msg.obj;
			this.lostTime.setText(size[0]);
			this.curTask.setText(size[1]);
		} catch (Exception e) {
		}
		progressBar.setIndeterminate(false);
	}

	// 获取AES解密用的Cipher
	private Cipher getCipher() {
		// Builds the decrypting cipher from the hashed password once and then returns the cached
		// instance.
		if (aesCipher == null) {
			aesCipher = EncryptionOS.decryptCipher(pwd);
		}
		return aesCipher;
	}


	// 屏蔽返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press is not passed to super, so the activity stays open while the
		// restore runs; only the footer button ends it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// 备份列表中允许出现的类
	public static boolean isBackupListClass(String name) {
		// Only classes in java.lang, java.util or the packages of GroupInfoV1 and
		// BrowseChildInfoV1 pass. Array names are unwrapped first: "[Ljava.lang.String;" becomes
		// "java.lang.String" and passes, a primitive array such as "[I" passes at once, and a
		// class without a package gives "" and fails.
		String n = name;
		boolean isArray = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			isArray = true;
		}
		if (isArray) {
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		String pkg = packageOf(n);
		return pkg.equals("java.lang") || pkg.equals("java.util")
				|| pkg.equals(packageOf(GroupInfoV1.class.getName()))
				|| pkg.equals(packageOf(BrowseChildInfoV1.class.getName()));
	}

	private static String packageOf(String className) {
		// Returns everything before the last dot, or "" for a name without one.
		int dot = className.lastIndexOf('.');
		return dot < 0 ? "" : className.substring(0, dot);
	}

	// 判断文件是否位于指定目录之内
	private static boolean isInsideFolder(File base, File file) {
		// Canonical paths resolve ".." and symbolic links before comparing; the added separator
		// keeps "/sdcard2/x" from matching the base "/sdcard". An IOException counts as outside.
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return filePath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	// 获得MD5之后的Pwd
	private String getMd5Pwd() {
		// pwd already holds the MD5 from onCreate; an empty password is hashed here so the
		// decryptor still gets an MD5 string.
		if (pwd.equals("")) {
			return MD5.getMD5("".getBytes());
		} else {
			return pwd;
		}
	}

	/**
	 * Deletes depth-first: files and subfolders go first, so the folder is empty when it is
	 * deleted itself; a null, missing or non-directory argument does nothing.
	 */
	public static void delDirFile(File fs) {
		if (fs == null || (!fs.exists()) || (!fs.isDirectory())) {
			return;
		} else {
			File[] files = fs.listFiles();
			for (File file : files) {
				if (file != null) {
					if ((file.isDirectory())) {
						delDirFile(file);

					} else {
						file.delete();
					}
				}
			}// for
			fs.delete();
		}
	}// delDirFile
}// RestoreProgressActivity
