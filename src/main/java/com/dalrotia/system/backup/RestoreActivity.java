/*
 * Lists the backups recorded as lock files named by a 13-digit time under the sdcard backup
 * folder, and lets the user restore or delete the checked one. Each load runs prepareData on a
 * worker thread: it moves loose backup files into per-time directories, creates or refreshes a
 * lock file for each directory and, when asked, writes lock files for backups listed by the
 * server. The UI thread then rebuilds the row maps from the lock files in getData. The adapter
 * records the checked row in backupId, which the restore button and delBackup read. The volatile
 * flags isDimssProgress and isDimssProgressExam link the loading dialog to the server fetch.
 */
package com.dalrotia.system.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.activity.TabPageActivity;
import com.dalrotia.member.Config;
import com.dalrotia.member.data.UserPreference;
import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.mp.http.HttpConnectDalrotia;
import com.dalrotia.system.backup.util.CommonApp;
import com.dalrotia.system.backup.util.Constant;
import com.dalrotia.system.backup.util.FileLockUtil;
import com.dalrotia.system.backup.util.GzipUtil;
import com.dalrotia.system.backup.util.OldBackupInfo;
import com.dalrotia.system.backup.util.OldBateUtil;
import com.dalrotia.system.backup.util.PublicMethods;
import com.dalrotia.system.backup.util.SystemState;
import com.dalrotia.system.backup.util.UploadApache;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 * 恢复列表视图
 */
public class RestoreActivity extends TabPageActivity {
	public static final String IDSTRING = "2";
	private ListView listView;
	/**
	 * One map per row, with the keys info, size, time, date and way. It is cleared and refilled
	 * only by getData on the UI thread, and the adapter renders it directly.
	 */
	private List<Map<String, String>> data;
	private SimpleAdapter adapter;
	private TextView lastTimeText;
	private SimpleDateFormat format;
	private View restoreListHeader;
	/**
	 * Root folder holding the "<time>" backup directories and their "<time>.lock" files. Every
	 * path in this class is built from it.
	 */
	private String sdcardPath;
	/**
	 * Adapter position of the checked row, or -1 before any row is drawn as checked. It is
	 * assigned inside getView, so it only changes when the checked row is rendered.
	 */
	private int backupId = -1;
	/**
	 * Set false when a load starts and true when the loading dialog is dismissed or the server
	 * fetch ends. It is read from worker threads, hence volatile.
	 */
	private volatile boolean isDimssProgress = false;
	/**
	 * Set false while a server Time record is being parsed and true when parsing finishes.
	 * importBakcup waits until this flag and isDimssProgress are both true.
	 */
	private volatile boolean isDimssProgressExam = true;
	
	private Handler remindHandler;
	/**
	 * A zero here lets onResume start a load. It is set back to 0 when a load completes or cannot
	 * start, so a resume during a running load does not start a second one.
	 */
	private int resumeCount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setGuardView(R.layout.restore_main);
		listView = (ListView) this.findViewById(R.id.restore_list);
		data = new ArrayList<Map<String, String>>();
		restoreListHeader = LayoutInflater.from(this).inflate(R.layout.restore_list_header, null);
		restoreListHeader.setOnClickListener(null);
		lastTimeText = (TextView) restoreListHeader.findViewById(R.id.last_time);
		format = new SimpleDateFormat(getString(R.string.format_date));
		sdcardPath = SystemState.getSdcardPath() + "/dalrotia/backup";
		// The header sits above the rows. It is hidden or shown by refData depending on whether
		// any backup rows exist.
		listView.addHeaderView(restoreListHeader);
		listView.setDivider(null);
		listView.setVerticalScrollBarEnabled(false);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Created on the UI thread so that the worker thread in importBakcup can post the "cannot
		// reach the server" toast through it.
		remindHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					Toast.makeText(RestoreActivity.this, R.string.restore_remind_err, 3000).show();
				}
			}
		};
		// The from and to arrays are empty, so SimpleAdapter binds nothing itself. getView fills
		// every field from the row map.
		adapter = new SimpleAdapter(this, data, R.layout.restore_list_item, new String[] {}, new int[] {}) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				// The last row gets the closing group background, and every other row gets the
				// middle one.
				if (position == data.size() - 1)
					view.setBackgroundResource(R.drawable.backup_expand_end_group_nl);
				else
					view.setBackgroundResource(R.drawable.backup_expand_mid_group);
				
				RadioButton restoreRadioButton = (RadioButton) view.findViewById(R.id.restore_radiobutton);
				// Drawing the checked row is what copies its position into backupId for the footer
				// button and delBackup.
				if (position == listView.getCheckedItemPosition()) {
					restoreRadioButton.setChecked(true);
					backupId = position;
				} else {
					restoreRadioButton.setChecked(false);
				}

				// One listener serves both the radio button and the whole row, so a tap on either
				// marks this position as checked.
				View.OnClickListener setRadioListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listView.setItemChecked(position, true);
					}
				};
				
				restoreRadioButton.setOnClickListener(setRadioListener);
				view.setOnClickListener(setRadioListener);

				Map<String, String> map = data.get(position);
				TextView infoText = (TextView) view.findViewById(R.id.info);
				infoText.setText(map.get("info"));

				TextView dateText = (TextView) view.findViewById(R.id.date);
				dateText.setText(map.get("date"));

				TextView sizeText = (TextView) view.findViewById(R.id.size);
				ImageView image = (ImageView) view.findViewById(R.id.backup_state_img);
				String wayTemp;
				// way "1" marks a server backup and any other value marks an sdcard backup. This
				// choice picks both the icon and the label prefix.
				if (map.get("way").equals("1")) {
					image.setImageResource(R.drawable.service_success);
					wayTemp = getString(R.string.backup_to_service_bangbang);
				} else {
					image.setImageResource(R.drawable.sdcard_success);
					wayTemp = getString(R.string.backup_to_sdcard_bangbang);
				}
				wayTemp += getString(R.string.backup_to_size_split);
				// A size string that is not a number, such as a missing value, shows as "0.0K"
				// instead of throwing.
				try {
					wayTemp += PublicMethods.formatSize(Long.parseLong(map.get("size")));
				} catch (NumberFormatException e) {
					wayTemp += "0.0K";
				}
				sizeText.setText(wayTemp);
				return view;
			}
		};
		listView.setAdapter(adapter);
		
		// The restore button resolves the checked row to its "<time>.lock". It then sends
		// old-format backups to OldRestoreContextExamActivity and all others through startRestore.
		// Each failure case shows a toast.
		setFooterLeftButton(R.string.br_restore_start, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/**
				 * 日志
				 */
				DatabaseHelper dh = new DatabaseHelper(RestoreActivity.this);
				dh.insertUserAppPopularityBycatagory(RestoreActivity.this, 1300);
				dh.close();
				
				// This guards against no selection (-1) and against an index left over after a
				// reload made the list shorter.
				if (backupId > -1 && backupId < data.size()) {
					Map<String, String> map = data.get(backupId);
					if (map != null) {
						String time = map.get("time");
						File directDir = new File(sdcardPath + "/" + time);
						File lockFile = new File(sdcardPath + "/" + time + ".lock");
						// A row can only be restored when its lock file exists and FileLockUtil
						// can parse it.
						if (lockFile != null && lockFile.exists() && lockFile.isFile()) {
							FileLockUtil lockUitl = FileLockUtil.getFileLockInfo(lockFile);
							if (lockUitl != null) {
								// Old-format backups restore from the single
								// "dalrotia_<time>_backup.zip" in the lock's path. Here way is
								// passed as the int 0, while startRestore passes way as a string.
								if (lockUitl.isOld()) {
									File oldFile = new File(lockUitl.getPath() + "/dalrotia_" + lockUitl.getTime() + "_backup.zip");
									if (oldFile.exists() && oldFile.isFile()) {
										Intent it = new Intent();
										it.putExtra("oldFilePath", oldFile.getAbsolutePath());
										it.putExtra("way", 0);
										it.setClass(RestoreActivity.this, OldRestoreContextExamActivity.class);
										startActivity(it);
									} else {
										Toast.makeText(RestoreActivity.this, R.string.remind_backup_info_err_2, 3000).show();
									}
								} else {
									// New-format backups are passed on with the row's way, so
									// startRestore can choose between reading the sdcard and
									// fetching from the server.
									String wayString = map.get("way");
									startRestore(lockUitl, directDir, wayString);
								}
							} else {
								Toast.makeText(RestoreActivity.this, R.string.remind_backup_info_err_1, 3000).show();
							}
						} else {
							Toast.makeText(RestoreActivity.this, R.string.remind_backup_info_err_1, 3000).show();
						}
					}
				} else {
					Toast.makeText(RestoreActivity.this, R.string.remind_need_choose_bakcup, 3000).show();
				}
			}
		});
		// The right button logs its use and then hands off to CommonApp.downApp.
		setFooterRightButton(R.string.br_bb_optimization, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/**
				 * 日志
				 */
				DatabaseHelper dh = new DatabaseHelper(RestoreActivity.this);
				dh.insertUserAppPopularityBycatagory(RestoreActivity.this, 1301);
				dh.close();
				
				CommonApp commonApp = new CommonApp(RestoreActivity.this);
				commonApp.downApp();
			}
		});
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the menu key, only the repeat count is read. Every key then goes on to the
		// superclass handler.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			event.getRepeatCount();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Asks for confirmation first. On confirm, it re-reads the checked row's lock file and calls
	 * the private overload, which does the actual deletion.
	 */
	public void delBackup() {
		if (backupId > -1 && backupId < data.size()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.history_remind_title);
			dialog.setMessage(R.string.del_all_restore_sure);
			dialog.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Map<String, String> map = data.get(backupId);
					if (map != null) {
						String time = map.get("time");
						File directDir = new File(sdcardPath + "/" + time);
						File lockFile = new File(sdcardPath + "/" + time + ".lock");
						if (lockFile != null && lockFile.exists() && lockFile.isFile()) {
							FileLockUtil lockUitl = FileLockUtil.getFileLockInfo(lockFile);
							if (lockUitl != null) {
								String wayString = map.get("way");
								// Deleting a server copy needs a network. A network state of 0 is
								// reported here as a network error.
								if (wayString.equals("1") && SystemState.getNetworkState(RestoreActivity.this.getApplicationContext()) == 0) {
									Toast.makeText(RestoreActivity.this, R.string.del_backup_net_err_1, 3000).show();
								} else {
									delBackup(lockUitl, directDir, wayString);
								}
							} else {
								Toast.makeText(RestoreActivity.this, R.string.remind_backup_info_err_1, 3000).show();
							}
						} else {
							Toast.makeText(RestoreActivity.this, R.string.remind_backup_info_err_1, 3000).show();
						}
					}
				}
			});

			dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			dialog.show();
		} else {
			Toast.makeText(this, R.string.remind_need_choose_bakcup, 3000).show();
		}
	}

	/**
	 * Validates the chosen source before opening RestoreContextExamActivity with the lock info and
	 * way. For sdcard backups the time directory must exist and be non-empty; for server backups a
	 * network state other than 0 is required.
	 */
	private void startRestore(FileLockUtil lockUitl, File directDir, String wayString) {
		// 判断一下是否要到联网领取备份。
		if (wayString.equals("0")) { // 跳转到sd卡读取
			if (directDir.exists() && directDir.isDirectory()) {
				File[] tempFiles = directDir.listFiles();
				if (tempFiles.length > 0) {
					Intent it = new Intent();
					it.putExtra("lockUitl", lockUitl);
					it.putExtra("way", wayString);
					it.setClass(this, RestoreContextExamActivity.class);
					startActivity(it);
				} else {
					Toast.makeText(this, R.string.remind_backup_info_err_2, 3000).show();
				}
			} else {
				Toast.makeText(this, R.string.remind_backup_info_err_2, 3000).show();
			}
		} else { // 跳转到联网获取备份
			if (SystemState.getNetworkState(getApplicationContext()) != 0) { // 有网络~~~
				Intent it = new Intent();
				it.putExtra("lockUitl", lockUitl);
				it.putExtra("way", wayString);
				it.setClass(this, RestoreContextExamActivity.class);
				startActivity(it);
			} else {
				Toast.makeText(this, R.string.remind_backup_info_err_3, 3000).show();
			}
		}
	}

	private void delBackup(final FileLockUtil lockUitl, final File directDir, final String wayString) {
		// This timestamp is the key of the log row inserted below. Both success paths use it to
		// update that same row.
		final long time = new Date().getTime();
		
		// 写日志
		DataInfoSQLite db = new DataInfoSQLite(getApplicationContext());
		// The log row is written with state 1 before any work starts. Only a successful delete
		// changes it to 0, so a failed attempt stays recorded as state 1.
		db.insertLogInfo(0, time + "", Integer.parseInt(wayString), "", lockUitl.getContent(), 1);
		db.close();
		
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.del_ing_restore));
		progress.show();
		// Runs on the UI thread. Every outcome shows a toast, dismisses the dialog and reloads the
		// list without querying the server.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0:
					Toast.makeText(RestoreActivity.this, R.string.del_ing_restore_suc, 3000).show();
					break;
				case 1:
					Toast.makeText(RestoreActivity.this, R.string.del_ing_restore_fail, 3000).show();
					break;
				default:
					Toast.makeText(RestoreActivity.this, R.string.del_ing_restore_fail, 3000).show();
					break;
				}
				progress.dismiss();
				refData(false);
			}
		};

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// A server delete is refused for a lock with a user name unless that same user is
				// logged in. Locks without a user name are identified to the server by the hashed
				// IMEI instead.
				if (wayString.equals("1")) {
					// 判断是否是自己的文件
					Map<String, String> map = new HashMap<String, String>();
					String uname = lockUitl.getUname();
					String loginedName = UserPreference.getUsername(getApplicationContext());
					String imei = SystemState.getMd5Imei(getApplicationContext());
					if (!uname.equals("")) {
						if (!Config.isLogined()) { // 如果没有登陆
							handler.sendEmptyMessage(1);
							return;
						} else if (!uname.equals(loginedName)) { // 如果登陆的不是注册的，文件就是别人的，不让删除
							handler.sendEmptyMessage(1);
							return;
						}
						map.put("username", uname);
					} else {
						map.put("imei", imei);
					}

					// The server is told which backup to delete by its time value.
					map.put("timename", lockUitl.getTime() + "");

					HttpConnectDalrotia http = new HttpConnectDalrotia();
					String ret;
					try {
						ret = http.connectByGetString(Constant.br_del_url, map);
						// Both "1001" and "0" count as success. On success the server flag is
						// cleared and saved to the lock file before the log is updated and the
						// local files are cleared.
						if (ret.equals("1001") || ret.equals("0")) {
							lockUitl.setService(false);
							lockUitl.writeToLockFile();
							// 更改日志为成功
							DataInfoSQLite db = new DataInfoSQLite(getApplicationContext());
							db.updateLogOperState(time, Integer.parseInt(wayString), 0);
							db.close();
							lockUitl.clearBackupFile();
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
							return;
						}
					} catch (IOException e) {
						// A network failure reports message 1, the same as a refusal, and leaves
						// the lock file unchanged.
						handler.sendEmptyMessage(1);
						return;
					}
				} else { // 删除SD卡上的备份文件
					try {
						// 改lock记录
						lockUitl.setSdcard(false);
						lockUitl.writeToLockFile();
						lockUitl.clearBackupFile();
						// 更改日志为成功
						DataInfoSQLite db = new DataInfoSQLite(getApplicationContext());
						db.updateLogOperState(time, Integer.parseInt(wayString), 0);
						db.close();
						handler.sendEmptyMessage(0);
					} catch (Exception e) {
						handler.sendEmptyMessage(2);
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Without an available sdcard, nothing is loaded. Otherwise prepareData runs on a worker
	 * thread, and its completion message makes the UI thread rebuild data, refresh the adapter and
	 * dismiss the dialog.
	 */
	public void refData(boolean isGetService) {
		boolean tempCurrent = SystemState.sdIsAvailable();
		if (!tempCurrent) {
			Toast.makeText(this, R.string.remind_sdcard_busy_1, 3000).show();
			// no load ran, so the next resume tries again
			resumeCount = 0;
		} else {
			// a new load, whose dialog has not been dismissed yet
			isDimssProgress = false;
			// Dismissing this dialog sets isDimssProgress. The server parse uses that flag to stop
			// adding records once the user has left the loading state.
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.br_main_loading));
			progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					isDimssProgress = true;
				}
			});
			progress.show();
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// getData touches the views and the adapter's list, so it runs here on the UI
					// thread after the worker has finished changing files.
					if (msg.what == 1) {
						getData();
						adapter.notifyDataSetChanged();
						if (data.size() > 0) {
							restoreListHeader.setVisibility(View.VISIBLE);
						} else {
							restoreListHeader.setVisibility(View.GONE);
						}
						resumeCount = 0;
						progress.dismiss();

					}
					super.handleMessage(msg);
				}
			};
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// isGetService is passed straight through. true also pulls the server list,
					// which blocks this worker until importBakcup's wait ends.
					prepareData(isGetService);
					handler.sendEmptyMessage(1);
				}
			});
			t.start();
		}
	}

	@Override
	protected void onResume() {
		// The flags are reset before a possible load so that importBakcup's wait starts from a
		// known state.
		isDimssProgress = false;
		isDimssProgressExam = true;
		if (resumeCount==0) {
			resumeCount++;
			refData(true);
		}
		
		// The header shows the time of the first log row returned for operation 2. When there is
		// no such row, the header text keeps its previous value.
		DataInfoSQLite db = new DataInfoSQLite(getApplicationContext());
		Cursor cs = db.queryLogInfoByOperation(2);
		if (cs.getCount() > 0) {
			cs.moveToFirst();
			Date date = new Date(cs.getLong(cs.getColumnIndex("time")));
			lastTimeText.setText(format.format(date));
		}
		cs.close();
		db.close();

		super.onResume();
	}
	
	/**
	 * The order matters. Loose files must be inside their time directories before lock files are
	 * built from those directories. Server records are added last, and they skip any time that
	 * already has a non-empty lock.
	 */
	private void prepareData(boolean isGetService) {
		// 获取备份的sd卡信息
		// 比较有多少零散的文件,如果有，将其移动到目录中。
		refushGzFile();

		// 根据目录内的文件内容刷新lock文件内的信息
		refushDirLockFile();
		if (isGetService) {
			// 从服务器上获取备份
			importBakcup();
		}
	}

	/**
	 * Rebuilds the rows only from lock files. One lock can yield two rows: an sdcard row (way "0")
	 * and a server row (way "1").
	 */
	private void getData() {
		data.clear();
		
		File backupRootDir = new File(sdcardPath);
		if (backupRootDir != null && backupRootDir.exists() && backupRootDir.isDirectory()) {
			// 获取备份列表
			File[] files = backupRootDir.listFiles(getFileFilter());
			if (files.length != 0) {
				// 根据备份时间排列这些lock
				for (int i = 0; i < files.length; i++) {
					for (int j = 0; j < files.length - i - 1; j++) {
						long date1 = Long.parseLong(files[j].getName().substring(0, 13));
						long date2 = Long.parseLong(files[j + 1].getName().substring(0, 13));
						
						if (date1 < date2) {
							File file = files[j];
							files[j] = files[j + 1];
							files[j + 1] = file;
						}
					}
				}

				// 获取当前登陆者名字
				String uname = UserPreference.getUsername(getApplicationContext());

				for (File file : files) {
					FileLockUtil fileLockUtil = FileLockUtil.getFileLockInfo(file);
					if (fileLockUtil != null) {

						// 获取sd卡备份
						if (fileLockUtil.isSdcard() && fileLockUtil.isSdState()) {
							// 判断sd卡备份文件
							File tempfile = new File(fileLockUtil.getPath());
							if (tempfile != null && tempfile.exists() && tempfile.isDirectory()) {
								File[] tempfiles = tempfile.listFiles();
								if (tempfiles.length > 0) {
									Map<String, String> map = new HashMap<String, String>();
									String content;
									// Platform 2 is labelled Symbian, and every other value
									// Android. The label is appended after the lock's content
									// text.
									switch (fileLockUtil.getPlatform()) {
									case 2:
										content = getString(R.string.platform_symbian);
										break;
									default:
										content = getString(R.string.platform_android);
									}
									content = fileLockUtil.getContent() + content;
									map.put("info", content);
									map.put("size", Long.toString(fileLockUtil.getSize()));
									map.put("time", fileLockUtil.getTime() + "");
									map.put("date", format.format(new Date(fileLockUtil.getTime())));
									map.put("way", "0");
									data.add(map);
								}
							}
						}
						// 再获取服务器上的
						if (fileLockUtil.isService() && fileLockUtil.isSrState()) {
							// 先看看是否是自己的
							String unameTemp = fileLockUtil.getUname();
							// A server backup is listed when it has no user name, or when its user
							// name matches the logged-in user.
							if (unameTemp.equals("") || (Config.isLogined() && unameTemp.equals(uname))) {
								Map<String, String> map = new HashMap<String, String>();
								String content;
								switch (fileLockUtil.getPlatform()) {
								case 2:
									content = getString(R.string.platform_symbian);
									break;
								default:
									content = getString(R.string.platform_android);
								}
								content = fileLockUtil.getContent() + content;
								map.put("info", content);
								map.put("time", fileLockUtil.getTime() + "");
								map.put("date", format.format(new Date(fileLockUtil.getTime())));
								map.put("size", Long.toString(fileLockUtil.getSize()));
								map.put("way", "1");
								data.add(map);
							}
						}
					}
				}
			}
		}
	}

	// gz文件筛选器
	private FileFilter gzFilter = null;

	/**
	 * Accepts any file whose name has 33 or 35 characters, whatever its extension; refushGzFile
	 * then checks the time part.
	 */
	private FileFilter getGzFilter() {
		// The filter is built once and reused. It accepts files by name length only. refushGzFile
		// then checks the time part of each name.
		if (gzFilter == null) {
			gzFilter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isFile()) {
						String name = pathname.getName();
						// 按文件名长度筛选备份文件（35 或 33 个字符）
						if (name.length() == 35 || name.length() == 33) {
							return true;
						}
					}
					return false;
				}
			};
		}
		return gzFilter;
	}

	private FileFilter lockDirFilter = null;

	/**
	 * Accepts the backup directories, which are directories with a 13-character, numeric name.
	 */
	private FileFilter getLockDirFilter() {
		if (lockDirFilter == null) {
			lockDirFilter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory()) {
						String name = pathname.getName();
						if (name.length() == 13) {
							try {
								// 这个是时间备份目录
								Long.parseLong(name);
								return true;
							} catch (Exception e) {
							}
						}
					}
					return false;
				}
			};
		}
		return lockDirFilter;
	}

	private FileFilter gzZipFileter = null;

	/**
	 * Like the gz filter, but it also requires a ".gz" or ".zip" ending (case-insensitive). It is
	 * used to count and size the files inside a time directory.
	 */
	private FileFilter getGzZipFile() {
		if (gzZipFileter == null) {
			gzZipFileter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// 锁定分割出来的gz,zip文件。
					if (pathname.isFile()) {
						String name = pathname.getName();
						if (name.length() == 33 || name.length() == 35) {
							if (name.toLowerCase().endsWith(".gz") || name.toLowerCase().endsWith(".zip")) {
								return true;
							} else {
								return false;
							}
						}
					}
					return false;
				}
			};
		}
		return gzZipFileter;
	}

	/**
	 * 刷新gz文件，所有的gz文件都将被归入文件夹内。
	 */
	private void refushGzFile() {
		// 1、从sd卡上获取备份信息
		File backupRootDir = new File(sdcardPath);
		// Moves each loose backup file from the root into "<root>/<time>/", creating that
		// directory if needed. Files whose time part is not 13 digits are left where they are.
		if (backupRootDir != null && backupRootDir.exists() && backupRootDir.isDirectory()) {
			// 查找gz文件
			File[] files = backupRootDir.listFiles(getGzFilter());
			if (files.length != 0) {
				// 为每个文件建立目录和移动gz文件
				for (File file : files) {
					if (file != null && file.exists() && file.isFile()) {
						String name = file.getName();
						// A 35-character name is a split binary part: "dalrotia_" (9) + 13-digit
						// time + 3-digit type code + "_backup.gz" (10). Splitting on "_" puts time
						// plus code in the middle part, and cutting its last 3 characters leaves
						// the 13-digit time that names the target directory.
						if (name.length() == 35) {
							String[] times = name.split("_");
							if (times.length == 3) {
								String time = times[1];
								time = time.substring(0, time.length() - 3);
								if (time.length() == 13) {
									try {
										Long.parseLong(time);
										File directDir = new File(sdcardPath + "/" + time);
										if (!directDir.exists() || !directDir.isDirectory()) {
											// 不存在即创建
											directDir.mkdirs();
										}

										// Any file already at the target is deleted, so the copy
										// starts from an empty file.
										File dirFile = new File(sdcardPath + "/" + time + "/" + name);
										if (dirFile.exists() && dirFile.isFile()) {
											// 已经存在一个这样的文件了，先删除掉。
											dirFile.delete();
										}

										// A move is a copy followed by deleting the source. If the
										// copy fails, the partial target is deleted and the source
										// stays, so the next refresh can try again. Exceptions in
										// this step are ignored.
										dirFile.createNewFile();
										if (copyFile(file, dirFile)) { // 移动文件成功
											file.delete();
										} else { // 移动文件失败
											dirFile.delete();
										}
									} catch (Exception e) {
									}
								}
							}
						}
						// A 33-character name is either "dalrotia_backup_" (16) + time + ".zip" (4)
						// or "dalrotia_" (9) + time + "_backup.zip" (11). The third part is tried
						// first; for the second form it is "backup.zip", which leaves 6
						// characters, so the else branch takes the middle part as the time.
						if (name.length() == 33) {
							String[] times = name.split("_");
							if (times.length == 3) {
								String time = times[2];
								// Cuts the ".zip" (4 characters). For "dalrotia_backup_<time>.zip"
								// this leaves the 13-digit time.
								time = time.substring(0, time.length() - 4);
								if (time.length() == 13) {
									try {
										Long.parseLong(time);
										File directDir = new File(sdcardPath + "/" + time);
										if (!directDir.exists() || !directDir.isDirectory()) {
											// 不存在即创建
											directDir.mkdirs();
										}

										File dirFile = new File(sdcardPath + "/" + time + "/" + name);
										if (dirFile.exists() && dirFile.isFile()) {
											// 已经存在一个这样的文件了，先删除掉。
											dirFile.delete();
										}

										dirFile.createNewFile();
										if (copyFile(file, dirFile)) { // 移动文件成功
											file.delete();
										} else { // 移动文件失败
											dirFile.delete();
										}
									} catch (Exception e) {
									}
								} else {
									// For "dalrotia_<time>_backup.zip" the middle part is the time
									// as it stands.
									time = times[1];
									if (time.length() == 13) {
										try {
											Long.parseLong(time);
											File directDir = new File(sdcardPath + "/" + time);
											if (!directDir.exists() || !directDir.isDirectory()) {
												// 不存在即创建
												directDir.mkdirs();
											}

											File dirFile = new File(sdcardPath + "/" + time + "/" + name);
											if (dirFile.exists() && dirFile.isFile()) {
												// 已经存在一个这样的文件了，先删除掉。
												dirFile.delete();
											}

											dirFile.createNewFile();
											if (copyFile(file, dirFile)) { // 移动文件成功
												file.delete();
											} else { // 移动文件失败
												dirFile.delete();
											}
										} catch (Exception e) {
										}
									}
								}
							}
						}

					}
				}
			}
		}
	}

	/**
	 * 刷新lock文件，如果lock文件不存在，自行建立。 如果lock文件中的备份内容与目录内不一致，刷新。
	 */
	private void refushDirLockFile() {
		// 1、从sd卡上获取备份信息
		File backupRootDir = new File(sdcardPath);
		// For each 13-digit directory, an existing lock may have its content refreshed from the
		// zip. A missing lock is built from whichever backup layout the directory holds.
		if (backupRootDir != null && backupRootDir.exists() && backupRootDir.isDirectory()) {
			// 查找备份目录文件
			File[] files = backupRootDir.listFiles(getLockDirFilter());
			if (files.length != 0) {
				for (File file : files) {
					if (file != null && file.exists() && file.isDirectory()) {
						String time = file.getName();
						File lockFile = new File(sdcardPath + "/" + time + ".lock");
						if (lockFile.exists() && lockFile.isFile()) {
							// 刷新lock文件内容
							FileLockUtil lockUitl = FileLockUtil.getFileLockInfo(lockFile);
							// The content is refreshed only for a lock with exactly this flag
							// combination. Any other lock is left untouched.
							if (lockUitl != null && !lockUitl.isSdcard() && lockUitl.isSdState() && lockUitl.isService() && lockUitl.isSrState() && !lockUitl.isEmail() && !lockUitl.isEmState()) {
								File zipFile = new File(sdcardPath + "/" + time + "/" + "dalrotia_backup_" + time + ".zip");
								if (zipFile.exists() && zipFile.isFile()) {
									// A scratch lock path receives the "<time>.lock" entry from
									// the zip. Only its content is copied into the real lock, and
									// the scratch file is deleted in every case.
									File lockFileTemp = new File(sdcardPath + "/" + "1234567890123.lock");
									if (unZipLockFile(zipFile, time, lockFileTemp)) {
										FileLockUtil lockUitlTemp = FileLockUtil.getFileLockInfo(lockFileTemp);
										if (lockUitlTemp != null) {
											lockUitl.setContent(lockUitlTemp.getContent());
											lockUitl.writeToLockFile();
										}
									}
									lockFileTemp.delete();
								}
							}
						} else {
							// 不存在，新建一个
							try {
								// An empty lock is created first. If none of the branches below
								// writes it, the length check at the end deletes it again.
								lockFile.createNewFile();
							} catch (IOException e) {
								continue;
							}

							// Two zip layouts are recognised: "dalrotia_backup_<time>.zip" uses
							// unZipFile, and "dalrotia_<time>_backup.zip" is read through
							// OldBateUtil.
							File zipFile = new File(sdcardPath + "/" + time + "/" + "dalrotia_backup_" + time + ".zip");
							File zipFile1 = new File(sdcardPath + "/" + time + "/" + "dalrotia_" + time + "_backup.zip");
							if (zipFile.exists() && zipFile.isFile()) {
								// unZipFile writes the zip's own lock entry into lockFile. The
								// flags are then adjusted to mark a local sdcard copy only, and
								// the size is set to the zip's length.
								if (unZipFile(zipFile, time, lockFile)) {
									FileLockUtil lockUitl = FileLockUtil.getFileLockInfo(lockFile);
									if (lockUitl != null) {
										lockUitl.setSdcard(true);
										if (lockUitl.isSdcard()) {
											lockUitl.setSdState(true);
										}
										if (lockUitl.isService()) {
											lockUitl.setService(false);
										}
										if (lockUitl.isEmail()) {
											lockUitl.setEmail(false);
										}

										// 备份大小
										lockUitl.setSize(zipFile.length());
										lockUitl.writeToLockFile();
									}
								} else {
									// Without a lock entry in the zip, the empty lock is removed.
									lockFile.delete();
								}
							} else if (zipFile1.exists() && zipFile1.isFile()) {
								// 老的备份文件
								File[] backupFiles = file.listFiles(getGzZipFile());
								if (backupFiles.length > 0) {
									long size = 0;
									for (File file1 : backupFiles) {
										size += file1.length();
									}
									byte[] verifPwd = new byte[32];
									try {
										long timeLong = Long.parseLong(time);
										OldBateUtil util = new OldBateUtil(zipFile1);
										OldBackupInfo oldInfo = util.getOldInfo();
										if (oldInfo != null) {
											FileLockUtil lockUitl = new FileLockUtil(sdcardPath + "/" + time, verifPwd, timeLong, getString(R.string.lock_file_ago_info) + oldInfo.getContent(), true, false, false, true,
													false, false, size, "");
											lockUitl.setOld(true);
											lockUitl.writeToLockFile();
										}

									} catch (Exception e) {
									}
								}
							} else {
								// 在这里，建立二进制备份的锁文件
								int platform = 1;
								// Binary backups: each part file "dalrotia_<time><code>_backup.gz"
								// adds a content label. Codes ending in 2 (102, 112, 132) also set
								// platform 2, and codes ending in 1 keep platform 1.
								File[] backupFiles = file.listFiles(getGzZipFile());
								if (backupFiles.length > 0) {
									long size = 0;
									String content = "";

									String contacsPath = sdcardPath + "/" + time + "/" + "dalrotia_" + time + "101_backup.gz";
									String contacsPath1 = sdcardPath + "/" + time + "/" + "dalrotia_" + time + "102_backup.gz";

									String smsPath = sdcardPath + "/" + time + "/" + "dalrotia_" + time + "111_backup.gz";
									String smsPath1 = sdcardPath + "/" + time + "/" + "dalrotia_" + time + "112_backup.gz";

									String calllogPath = sdcardPath + "/" + time + "/" + "dalrotia_" + time + "131_backup.gz";
									String calllogPath1 = sdcardPath + "/" + time + "/" + "dalrotia_" + time + "132_backup.gz";

									for (File tempFile : backupFiles) {
										String path = tempFile.getAbsolutePath();

										if (path.equals(contacsPath)) {
											content += getString(R.string.backup_data_contact) + ",";
										}
										if (path.equals(contacsPath1)) {
											content += getString(R.string.backup_data_contact) + ",";
											platform = 2;
										}

										if (path.equals(smsPath)) {
											content += getString(R.string.backup_data_sms) + ",";
										}
										if (path.equals(smsPath1)) {
											content += getString(R.string.backup_data_sms) + ",";
											platform = 2;
										}
										if (path.equals(calllogPath)) {
											content += getString(R.string.backup_data_calllog) + ",";
										}
										if (path.equals(calllogPath1)) {
											content += getString(R.string.backup_data_calllog) + ",";
											platform = 2;
										}
										// Every matching file adds to the size, including files
										// whose name matches none of the six paths.
										size += tempFile.length();
									}
									// Drops the trailing comma, so "a,b," becomes "a,b". An empty
									// content string stays empty.
									if (content.length() > 1) {
										content = content.substring(0, content.length() - 1);
									}

									// 从第一个锁定的目标文件中获取验证位
									byte[] verifPwd = GzipUtil.getVerif(backupFiles[0]);
									if (verifPwd != null) {
										try {
											long timeLong = Long.parseLong(time);
											FileLockUtil lockUitl = new FileLockUtil(sdcardPath + "/" + time, verifPwd, timeLong, content, true, false, false, true, false, false, size, "");
											lockUitl.setPlatform(platform);
											lockUitl.writeToLockFile();
										} catch (Exception e) {
										}
									}
								}
							}
							// a lock that could not be built is removed, so the next refresh tries again
							if (lockFile.length() == 0) {
								lockFile.delete();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Extracts "<entry>.lock" into dirFile and returns false if that entry is missing or cannot be
	 * read. Then, independently, it extracts the parts with codes 101, 111 and 131 into the time
	 * directory, skipping any that already exist and ignoring per-part errors.
	 */
	private boolean unZipFile(File file, String entry, File dirFile) {
		ZipFile zip = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			zip = new ZipFile(file);
			byte[] buffer = new byte[4096];
			int len;

			try {
				is = zip.getInputStream(new ZipEntry(entry + ".lock"));
				// Here a null stream means the entry is absent. The streams and the zip are closed
				// before returning false.
				if (is != null) {
					fos = new FileOutputStream(dirFile);
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
				} else {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
					if (zip != null) {
						try {
							zip.close();
						} catch (IOException e) {
						}
					}
					return false;
				}

			} catch (Exception e) {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e1) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e1) {
					}
				}
				if (zip != null) {
					try {
						zip.close();
					} catch (IOException e1) {
					}
				}
				return false;
			} finally {
				// This finally closes only the streams. The zip stays open because the part
				// extraction below still reads from it.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e1) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e1) {
					}
				}
			}

			// 读取二进制文件，每个文件单独处理，出错时继续下一个
			try {
				// Each part has its own try block, so a missing or damaged part does not stop the
				// others.
				String tString = "dalrotia_" + entry + "101_backup.gz";
				File temp = new File(sdcardPath + "/" + entry + "/" + tString);
				if (!temp.exists() || !temp.isFile()) {

					try {
						is = zip.getInputStream(new ZipEntry(tString));
					} catch (IOException e) {
						is = null;
					}
					if (is != null) {
						temp.createNewFile();
						fos = new FileOutputStream(temp);
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
						fos.close();
						is.close();
					}
				}
			} catch (Exception e) {
			}

			try {
				String tString = "dalrotia_" + entry + "111_backup.gz";
				File temp = new File(sdcardPath + "/" + entry + "/" + tString);
				if (!temp.exists() || !temp.isFile()) {
					try {
						is = zip.getInputStream(new ZipEntry(tString));
					} catch (IOException e) {
						is = null;
					}
					if (is != null) {
						temp.createNewFile();
						fos = new FileOutputStream(temp);
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
						fos.close();
						is.close();
					}
				}
			} catch (Exception e) {
			}

			try {
				String tString = "dalrotia_" + entry + "131_backup.gz";
				File temp = new File(sdcardPath + "/" + entry + "/" + tString);
				if (!temp.exists() || !temp.isFile()) {
					try {
						is = zip.getInputStream(new ZipEntry(tString));
					} catch (IOException e) {
						is = null;
					}
					if (is != null) {
						temp.createNewFile();
						fos = new FileOutputStream(temp);
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
						fos.close();
						is.close();
					}
				}
			} catch (Exception e) {
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}

			// true means only that the lock entry was extracted. The part extraction does not
			// change this result.
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Same as the first step of unZipFile: it copies only the "<entry>.lock" entry into dirFile
	 * and extracts no backup parts.
	 */
	private boolean unZipLockFile(File file, String entry, File dirFile) {
		ZipFile zip = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			zip = new ZipFile(file);
			byte[] buffer = new byte[4096];
			int len;

			try {
				is = zip.getInputStream(new ZipEntry(entry + ".lock"));
				if (is != null) {
					fos = new FileOutputStream(dirFile);
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
				} else {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
					if (zip != null) {
						try {
							zip.close();
						} catch (IOException e) {
						}
					}
					return false;
				}

			} catch (Exception e) {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e1) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e1) {
					}
				}
				if (zip != null) {
					try {
						zip.close();
					} catch (IOException e1) {
					}
				}
				return false;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e1) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e1) {
					}
				}
			}

			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Opening dirFile for output overwrites any existing content. Any exception, including a
	 * missing source, returns false. Both streams are closed in every case.
	 */
	public boolean copyFile(File sourcefile, File dirFile) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		byte[] buffer = new byte[4096];
		int len;

		try {
			fis = new FileInputStream(sourcefile);
			fos = new FileOutputStream(dirFile);
			while ((len = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			closeStream(fos);
			closeStream(fis);
		}
	}

	/**
	 * The caller keeps ownership of the input stream. Only the output stream is closed here.
	 */
	public boolean copyFile(InputStream is, File dirFile) {
		FileOutputStream fos = null;
		byte[] buffer = new byte[4096];
		int len;

		try {
			fos = new FileOutputStream(dirFile);
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			closeStream(fos);
		}
	}

	private void closeStream(InputStream is) {
		if (null != is) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	private void closeStream(OutputStream os) {
		if (null != os) {
			try {
				os.close();
			} catch (IOException e) {
			}
		}
	}

	// lock文件筛选器
	private FileFilter lockFileFilter = null;

	/**
	 * Accepts names of exactly 18 characters, that is 13 digits followed by ".lock". Parsing the
	 * prefix rejects names that are not numeric.
	 */
	private FileFilter getFileFilter() {
		if (lockFileFilter == null) {
			lockFileFilter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					String fileName = pathname.getName();

					if (fileName.length() == 18 && fileName.endsWith(".lock")) {
						try {
							Long.parseLong(fileName.substring(0, 13));
							return true;
						} catch (Exception e) {
						}
					}
					return false;
				}
			};
		}
		return lockFileFilter;
	}

	/**
	 * 获取数据
	 */
	public void importBakcup() {
		// A network state above 0 is needed to fetch anything. Otherwise only the error toast is
		// posted.
		if (SystemState.getNetworkState(getApplicationContext()) > 0) {
			final UploadApache uplaod = new UploadApache(15000, 20000);
			final Map<String, String> map = new HashMap<String, String>();
			map.put("imei", SystemState.getMd5Imei(getApplicationContext()));
			final String name = UserPreference.getUsername(getApplicationContext());
			// The user name is sent only when someone is logged in and the stored name is not
			// empty. The hashed IMEI is sent in every case.
			if (Config.isLogined()) { // 如果有登陆就加上user
				if (!name.equals(""))
					map.put("username", name);
			}
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					// A null response counts as a failed fetch and only shows a toast. Any XML
					// returned becomes lock files through formatBackupInfoXml.
					String xml = uplaod.get(Constant.br_get_backup_url, map);
					if (xml == null) {
						remindHandler.sendEmptyMessage(1);
					} else {
						formatBackupInfoXml(xml, uplaod, name);
					}
					// Setting both flags ends the wait loop below, whether the fetch failed or the
					// parse finished.
					isDimssProgress = true;
					isDimssProgressExam = true;
				}
			});
			t.start();
			// This wait blocks the calling thread, which is prepareData's worker, and checks once
			// per second. It lasts until both flags are true.
			while (!isDimssProgressExam || !isDimssProgress) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {

				}
			}
		} else {
			remindHandler.sendEmptyMessage(1);
		}

	}

	/**
	 * Walks the server XML. Each Time element (attribute 0 is the time, attribute 1 is the user
	 * key) starts a record. Each F child (attribute 0 is the file name, attribute 1 is the size)
	 * adds its size and marks which part it is. The closing Time tag writes a lock file for that
	 * backup. Any exception ends the parse silently.
	 */
	public void formatBackupInfoXml(String xml, UploadApache uplaod, String username) {
		try {
			// xml解析，时间和大小
			XmlPullParserFactory pullParserFactory;
			XmlPullParser pullParser;
			pullParserFactory = XmlPullParserFactory.newInstance();

			pullParser = pullParserFactory.newPullParser();
			StringReader sr = new StringReader(xml);
			pullParser.setInput(sr);
			int eventType = pullParser.getEventType();
			// 备份文件名
			String cp1 = "", cp2 = "", sms1 = "", sms2 = "", cl1 = "", cl2 = "", old = "", now = "";
			ServiceBackupInfo sbi = null;

			String sdPath = SystemState.getSdcardPath();
			byte[] verifPwd = BackupProgressActivity.getVerifPwdString("");
			int platform = 1;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = pullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (nodeName.equals("Time")) {
						// Once the loading dialog has been dismissed, later Time tags do not start
						// new records.
						if (isDimssProgress) {
							isDimssProgressExam = true;
							break;
						} else {
							isDimssProgressExam = false;
						}

						platform = 1;

						sbi = new ServiceBackupInfo();
						// The time string feeds both sbi.time and the expected file names. A
						// non-numeric value throws and ends the parse.
						String timeString = pullParser.getAttributeValue(0);
						sbi.time = Long.parseLong(timeString);

						cp1 = "dalrotia_" + timeString + "101_backup.gz";
						cp2 = "dalrotia_" + timeString + "102_backup.gz";
						sms1 = "dalrotia_" + timeString + "111_backup.gz";
						sms2 = "dalrotia_" + timeString + "112_backup.gz";
						cl1 = "dalrotia_" + timeString + "131_backup.gz";
						cl2 = "dalrotia_" + timeString + "132_backup.gz";
						old = "dalrotia_" + timeString + "_backup.zip";
						now = "dalrotia_backup_" + timeString + ".zip";

						String key = pullParser.getAttributeValue(1);
						// Only the key "1" marks the backup as the user's. Its lock then gets the
						// user name passed in.
						if (key.equals("1")) {
							sbi.isUser = true;
						} else {
							sbi.isUser = false;
						}
					} else if (nodeName.equals("F")) {
						// Every F element adds its size, even when its name matches none of the
						// expected files.
						sbi.addSize(Long.parseLong(pullParser.getAttributeValue(1)));

						String name = pullParser.getAttributeValue(0);
						if (name.equals(cp1)) {
							sbi.isContacts = true;
							break;
						} else if (name.equals(cp2)) {
							sbi.isContacts = true;
							platform = 2;
							break;
						} else if (name.equals(sms1)) {
							sbi.isSms = true;
							break;
						} else if (name.equals(sms2)) {
							sbi.isSms = true;
							platform = 2;
							break;
						} else if (name.equals(cl1)) {
							sbi.isCalllog = true;
							break;
						} else if (name.equals(cl2)) {
							sbi.isCalllog = true;
							platform = 2;
							break;
						} else if (name.equals(old)) {
							sbi.isOldBate = true;
							platform = 1;
							break;
						} else if (name.equals(now)) {
							sbi.isNewBate = true;
							platform = 1;
							break;
						}
					}
					break;

				case XmlPullParser.END_TAG:
					if (nodeName.equals("Time")) {
						// 先创建一个本地的lock文件
						String path = sdPath + "/dalrotia/backup/" + sbi.time;
						File file = new File(path + ".lock");
						// A non-empty local lock for this time already exists, so it is kept and
						// the server record is not written.
						if (file.exists() && file.isFile() && file.length() > 0) {
							break;
						}
						// The lock is written as a server copy with no sdcard copy. The content
						// lists the parts found, and the platform and old-format flag come from
						// the file names.
						FileLockUtil lockUtil = new FileLockUtil(path, verifPwd, sbi.time, sbi.getContent(), false, true, false, true, true, false, sbi.size, "");
						lockUtil.setPlatform(platform);
						lockUtil.setOld(sbi.isOldBate);
						if(sbi.isUser){
							lockUtil.setUname(username);
						}
						lockUtil.writeToLockFile();
					}
					break;
				}

				// The node name is read at the top of each pass. An event with no name, such as
				// text, has a null name, which the switch cases dereference.
				eventType = pullParser.next();
			}
			sr.close();
			// Marks the parse as finished, so importBakcup's wait can end even when the worker
			// thread has not yet set the flags.
			isDimssProgress = true;
			isDimssProgressExam = true;
		} catch (Exception e) {
		}
	}

	/**
	 * Collects one server backup while its Time element is parsed: the summed size, the time,
	 * which parts were seen and whether it belongs to a user.
	 */
	public class ServiceBackupInfo {
		private long size = 0;
		private long time;
		private boolean isContacts = false, isSms = false, isCalllog = false, isOldBate = false, isNewBate = false;
		private boolean isUser = false;

		public void addSize(long s) {
			size += s;
		}

		public String getContent() {
			// Labels are joined in a fixed order: contacts, SMS, call log, old format, new format.
			// Each label is followed by a comma.
			String content = "";
			if (isContacts) {
				content += getString(R.string.backup_data_contact) + ",";
			}
			if (isSms) {
				content += getString(R.string.backup_data_sms) + ",";
			}
			if (isCalllog) {
				content += getString(R.string.backup_data_calllog) + ",";
			}
			if (isOldBate) {
				content += getString(R.string.lock_file_ago_info) + ",";
			}
			if (isNewBate) {
				content += getString(R.string.backup_other_new) + ",";
			}
			// Drops the trailing comma; a backup with no known part has no content.
			return content.length() > 0 ? content.substring(0, content.length() - 1) : content;
		}
	}
}
