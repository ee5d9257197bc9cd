/*
 * Runs one backup job on a worker thread and shows its progress. It copies the selected phone data
 * and SD-card files into a timestamped folder and a single zip, then may upload the result to a
 * server and email it, depending on the saved settings. The worker reports to the UI only through
 * mainHandler messages, and uploadHandler turns upload byte counts into remind messages. The Stop
 * and End buttons share the volatile isStop, isDestory and isLost flags with the worker, which
 * polls them between items. A lock file and log rows record each way's state, and
 * BackupFinishActivity receives the per-way error ids.
 */
package com.dalrotia.system.backup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.activity.TabPageActivity;
import com.dalrotia.aes.AesInterface;
import com.dalrotia.member.Config;
import com.dalrotia.member.data.UserPreference;
import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.mp.http.HttpConnectDalrotia;
import com.dalrotia.system.backup.action_v1.BackupBookmarkets;
import com.dalrotia.system.backup.action_v1.BackupDataCalllog;
import com.dalrotia.system.backup.action_v1.BackupDataContacts4;
import com.dalrotia.system.backup.action_v1.BackupDataContacts5;
import com.dalrotia.system.backup.action_v1.BackupDataMms;
import com.dalrotia.system.backup.action_v1.BackupDataSms;
import com.dalrotia.system.backup.util.BrowseChildInfoV1;
import com.dalrotia.system.backup.util.Constant;
import com.dalrotia.system.backup.util.EncryptionOS;
import com.dalrotia.system.backup.util.FileLockUtil;
import com.dalrotia.system.backup.util.GroupInfoV1;
import com.dalrotia.system.backup.util.GroupListV1;
import com.dalrotia.system.backup.util.GzipUtil;
import com.dalrotia.system.backup.util.MD5;
import com.dalrotia.system.backup.util.PublicMethods;
import com.dalrotia.system.backup.util.SendMail;
import com.dalrotia.system.backup.util.SystemState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * 正在备份进度条类
 *
 */
public class BackupProgressActivity extends TabPageActivity {
	/**
	 * Message kinds carried in Message.arg1, because the progress messages already use what for
	 * the maximum or the percentage.
	 */
	private static final int UPDATE_TITLE_FLAG = 0x1;
	private static final int UPDATE_PROGRESS_FLAG = 0x2;
	private static final int UPDATE_REMIND_FLAG = 0x3;
	private static final int CLEAR_PROGRESS_FLAG = 0x4;
	
	/**
	 * The three data backups are kept in fields so the End dialog can tell a running one to stop
	 * early.
	 */
	private BackupDataContacts5 bContact5 = null;
	private BackupDataContacts4 bContact4 = null;
	private BackupDataMms backupDataMms = null;
	/**
	 * Holds the chosen ways, their states, the size and the user name, and is rewritten with
	 * writeToLockFile after each change.
	 */
	private FileLockUtil lockUtil;// 创建锁定文件
	// 备份文件相关
	private String BACKUP_DIR = "";
	/**
	 * The lock file sits beside the backup folder rather than inside it, so deleting the folder
	 * leaves it alone.
	 */
	private String BACKUP_LOCK_FILE = "";
	private String BACKUP_GROUP_FILE;
	// zip流
	private ZipOutputStream zos = null;
	/**
	 * Stream chain built lazily by getZipOutputStream and shared by every zip write until
	 * closeZipStream.
	 */
	private FileOutputStream zipFos = null;
	private BufferedOutputStream zipBos = null;
	/**
	 * Cached by getCipher, so every encrypted file in one run uses the same Cipher object.
	 */
	private Cipher aesCipher = null;
	/**
	 * Filled by getDirSize after the zip is closed. It is the upload total for the remind messages
	 * and is checked against the 20 MiB limit.
	 */
	private long backupDirSize = 0;
	// 判断当前备份步骤
	private int backupProgress = 0;
	// 中断
	private volatile boolean isStop = false;
	/**
	 * Set when a confirm dialog is accepted. The worker loops then break, and the later stages
	 * skip their work.
	 */
	private volatile boolean isDestory = false;
	/**
	 * Set only when the End dialog is confirmed. It marks the SD copy as failed as well, so
	 * clearBackupFile deletes the folder.
	 */
	private volatile boolean isLost = false;
	private boolean isWriteErr = false; // 有数据未能写入备份
	/**
	 * The fixed marker encrypted with the password hash by getVerifPwdString. It is stored in the
	 * lock file and appended to the zip.
	 */
	private byte[] verifPwd = null;
	/**
	 * Waited on by the worker during email sending. Either confirm dialog also sets it, which
	 * releases that wait.
	 */
	private boolean sendMailHasFinish = false;
	/**
	 * Each way starts at 1 and becomes 0 only on success. The other values set below are passed on
	 * to BackupFinishActivity.
	 */
	private int emailErrId = 1;
	private int serviceErrId = 1;
	private int sdcardErrId = 1;
	
	private Handler mainHandler, uploadHandler;
	private List<GroupInfoV1> backupList;
	private String pwd;// 备份密码
	private SharedPreferences brConfigShared;
	private Date data;
	
	private DataInfoSQLite db;
	private HttpConnectDalrotia http;
	
	private ImageView curWayImg;
	private TextView curWayRemind, lostTimeTitle, lostTime, curTask, curPercen, curCount;
	private ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setGuardView(R.layout.backup_progress);

		try {
			pwd = this.getIntent().getStringExtra("pwd");
			// A missing extra throws on equals and ends up as null below. An empty password is
			// left empty, which later disables file encryption.
			if (!pwd.equals(""))
				pwd = MD5.getMD5(pwd.getBytes());
		} catch (Exception e) {
			pwd = null;
		}

		if (pwd == null) {
			Toast.makeText(BackupProgressActivity.this, R.string.remind_backup_start_pwd_err, 3000).show();
			finish();
			return;
		}

		db = new DataInfoSQLite(this);

		if (SystemState.sdIsAvailable()) {
			data = new Date();
			http= new HttpConnectDalrotia();
			// The folder is named by the start time, and that same time names every output file
			// and keys the log rows.
			BACKUP_DIR = SystemState.getSdcardPath() + "/" + "dalrotia/backup" + "/" + data.getTime();
			BACKUP_LOCK_FILE = BACKUP_DIR + ".lock";
			BACKUP_GROUP_FILE = BACKUP_DIR + "/dalrotia_backup_groupinfo_v2";
			File backupDir = new File(BACKUP_DIR);
			// A folder left from a run with the same timestamp is removed first, so mkdirs starts
			// from an empty folder.
			if (backupDir != null && backupDir.exists()) {
				if (backupDir.exists()) {
					delDirFile(backupDir);
				}
			}
			boolean isSucessBackupFile = backupDir.mkdirs();
			File backupLock = new File(BACKUP_LOCK_FILE);
			if (backupLock != null && backupLock.exists()) {
				if (backupLock.isFile()) {
					backupLock.delete();
				}
			}
			boolean isSUccessBackupLock = false;
			try {
				isSUccessBackupLock = backupLock.createNewFile();
			} catch (IOException e1) {
			}

			// The job continues only if both the folder and the lock file were newly created.
			// Otherwise both are removed in the else branch.
			if (isSUccessBackupLock && isSucessBackupFile) {
				// 备份创建成功
				brConfigShared = getSharedPreferences(SettingActivity.BR_SETTING_CONFIG, MODE_PRIVATE);
				String eamil = brConfigShared.getString("email_to", "");
				boolean isServerWay = brConfigShared.getBoolean("way_service", true);
				boolean isEmailWay = brConfigShared.getBoolean("way_email", false);
				boolean isSdcardWay = brConfigShared.getBoolean("way_sdcard", false);
				String content = "backup info";
				try {
					content = this.getIntent().getStringExtra("content");
				} catch (Exception e) {
				}
				
				// One log row per chosen way. The third argument is 0 for SD card, 1 for server
				// and 2 for email, matching the updateLogOperState calls in traversal.
				if(isSdcardWay)
					db.insertLogInfo(1, data.getTime() + "", 0, eamil, content, 1);
				if(isServerWay)
					db.insertLogInfo(1, data.getTime() + "", 1 , eamil, content, 1);
				if(isEmailWay)
					db.insertLogInfo(1, data.getTime() + "", 2, eamil, content, 1);
				
				verifPwd = getVerifPwdString(pwd);
				
				lockUtil = new FileLockUtil(BACKUP_DIR, verifPwd, data.getTime(), content, isSdcardWay, isServerWay, isEmailWay,
						false, false, false, 0, eamil);
				lockUtil.writeToLockFile();
				
				backupList = GroupListV1.getInstance(this).getList();

				// The selection is saved before any work starts. traversal then adds this file to
				// the zip and deletes it.
				createGroupInfoFile();// 保存选择的备份信息

				curWayImg = (ImageView) findViewById(R.id.cur_way_img);
				curWayRemind = (TextView) findViewById(R.id.cur_way_remind);
				lostTimeTitle = (TextView) findViewById(R.id.lost_time_title);
				lostTime = (TextView) findViewById(R.id.lose_time);
				curTask = (TextView) findViewById(R.id.cur_task);
				progressBar = (ProgressBar) findViewById(R.id.progress_bar);
				curPercen = (TextView) findViewById(R.id.cur_percen);
				curCount = (TextView) findViewById(R.id.cur_count);

				// Runs on the UI thread and routes each message by arg1 to the view updater that
				// matches its flag.
				mainHandler = new Handler() {
					@Override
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
						}
						super.handleMessage(msg);
					}
				};

				// breakPointUpload reports a running byte count per file. A drop marks the start
				// of the next file, so the last total of the previous file is added to the sum.
				// Example: 100 then 300 for file A, then 50 for file B, gives 300 + 50 = 350 done.
				uploadHandler = new Handler() {
					private long serviceTotalSize = 0;
					private long totalSize = 0;
					String uploadingString = getString(R.string.remind_backup_lost_info);

					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 0:
							break;
						case 1:
							Long sizeTemp = (Long) msg.obj;

							if (sizeTemp != null) {

								if (sizeTemp < totalSize) {
									this.serviceTotalSize += totalSize;
								}
								totalSize = sizeTemp;
								long s = this.serviceTotalSize + sizeTemp;
								getCurrentRemind(mainHandler, uploadingString, R.string.remind_backup_lost_file, s, backupDirSize);
							}
							break;
						}
						super.handleMessage(msg);
					}
				};
				// an "end" pressed in an earlier backup leaves these static flags set
				BackupDataSms.setDesotry(false);
				BackupDataCalllog.setDesotry(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The worker starts in phase 0, which the Stop button treats as "still
						// creating files" and refuses to interrupt.
						backupProgress = 0;
						traversal();
					}
				}).start();

				setFooterLeftButton(R.string.btn_stop_backup, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						DatabaseHelper dh = new DatabaseHelper(BackupProgressActivity.this);
						dh.insertUserAppPopularityBycatagory(BackupProgressActivity.this, 1204);
						dh.close();
						
						// Stop only works during the upload phases. While files are being built,
						// only End can interrupt.
						if (backupProgress == 0) {
							Toast.makeText(BackupProgressActivity.this, R.string.remind_no_stop_create_file, 3000).show();
						} else {
							// Setting isStop pauses the worker loops, which sleep in one-second
							// steps until the dialog clears it.
							if (!isStop)
								isStop = !isStop;
							if (backupProgress == 1 && lockUtil.isService()) {
								http.setUploadStop(isStop);
							}
							AlertDialog.Builder dialog = new AlertDialog.Builder(BackupProgressActivity.this);
							dialog.setCancelable(false);
							dialog.setTitle(R.string.backup_remind);
							dialog.setMessage(R.string.backup_stop_sure);
							dialog.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Confirming Stop keeps the files already written. Only the
									// remaining work is skipped and the pending mail wait is
									// released.
									isDestory = true;
									isStop = false;
									sendMailHasFinish = true;
									if (backupProgress == 1 && lockUtil.isService()) {
										http.setUploadDestory(true);
										http.setUploadStop(false);
									}
								}
							});
							dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									isStop = false;
									if (backupProgress == 1 && lockUtil.isService())
										http.setUploadStop(false);
								}
							});
							dialog.show();
						}
					}
				});
				setFooterRightButton(R.string.btn_end_backup, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						DatabaseHelper dh = new DatabaseHelper(BackupProgressActivity.this);
						dh.insertUserAppPopularityBycatagory(BackupProgressActivity.this, 1205);
						dh.close();
						
						// End works in any phase. It pauses first and decides in the dialog.
						if (!isStop)
							isStop = !isStop;
						if (backupProgress == 1 && lockUtil.isService()) {
							http.setUploadStop(isStop);
						}
						isLost = false;
						AlertDialog.Builder dialog = new AlertDialog.Builder(BackupProgressActivity.this);
						dialog.setCancelable(false);
						dialog.setTitle(R.string.backup_remind);
						dialog.setMessage(R.string.backup_destory_sure);
						dialog.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isDestory = true;
								isLost = true;
								isStop = false;
								sendMailHasFinish = true;
								if (backupProgress == 1 && lockUtil.isService()) {
									http.setUploadDestory(true);
									http.setUploadStop(false);
								}
								// These loops belong to the data backup objects and do not read
								// isDestory, so each one is told directly. SMS and call log use
								// static flags.
								if (bContact5 != null)
									bContact5.setDestory(true);
								if (bContact4 != null) 
									bContact4.setDestory(true);
								if (backupDataMms != null)
									backupDataMms.setDesotry(true);
								
								BackupDataSms.setDesotry(true);
								BackupDataCalllog.setDesotry(true);
							}
						});
						dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isStop = false;
								isLost = false;
								if (backupProgress == 1 && lockUtil.isService()) {
									http.setUploadStop(false);
								}
							}
						});
						dialog.show();
					}
				});
			} else {
				// 备份创建不成功，则取消掉
				Toast.makeText(BackupProgressActivity.this, R.string.remind_create_file_err, 3000).show();
				// Undoes whichever of the folder or the lock file was created, so no half-built
				// backup is left behind.
				delDirFile(backupDir);
				backupLock.delete();
				finish();
			}
		} else {
			// 有sd卡协助备份时，如果sd卡不可用，则结束掉备份。
			Toast.makeText(BackupProgressActivity.this, R.string.remind_sdcard_busy, 3000).show();
			finish();
		}
	}

	/**
	 * @Function 遍历backupList列表，进行备份
	 */
	private void traversal() {
		// Groups run in list order. The pause and cancel checks come before each group, so a group
		// that has started finishes its current item first.
		for (GroupInfoV1 group : backupList) {
			while (isStop) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
			}
			if (isDestory) {
				break;
			}

			// Unchecked groups and groups of size 0 are skipped. The five listed numbers go to
			// backupMobileData and every other group is a list of selected files.
			if (group.getGroup().isCheckbox() && group.getGroup().getSize() > 0) {
				getCurrentTitleMsg(mainHandler, group.getGroup().getImageId(), group.getGroup().getGroupName());
				// 判断是哪个备份操作
				int groupNo = group.getGroup().getNo();
				if (groupNo == 1010
						|| groupNo == 1011
						|| groupNo == 1013
						|| groupNo == 1014
						|| groupNo == 1012) {
					backupMobileData(groupNo, group);
				} else {
					List<BrowseChildInfoV1> childList = group.getChild();
					// 遍历子类信息
					for (BrowseChildInfoV1 child : childList) {
						while (isStop) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {}
						}
						if (isDestory) {
							break;
						}
						if (child.isSelect()) {
							if (child.getSize() > 0)
								backupSdcardData(child, group.getGroup().isCrypt());
						}
					}
				}
			}
		}

		// 备份完成将备份文件及分组信息记录到压缩流
		zosAppendLockFile(BACKUP_DIR + "/dalrotia_mms.zip");
		zosAppendLockFile(BACKUP_DIR + "/dalrotia_" + data.getTime() + "101_backup.gz");
		zosAppendLockFile(BACKUP_DIR + "/dalrotia_" + data.getTime() + "111_backup.gz");
		zosAppendLockFile(BACKUP_DIR + "/dalrotia_" + data.getTime() + "131_backup.gz");
		zosAppendLockFile(BACKUP_DIR + "/dalrotia_bookmark.zip");
		zosAppendLockFile(BACKUP_GROUP_FILE);
		zosAppendLockFile(BACKUP_LOCK_FILE);
		// The zip must be closed before its temporary members are deleted and before appendVerif
		// writes to the finished file.
		closeZipStream();
		File tempFile1 = new File(BACKUP_GROUP_FILE);
		tempFile1.delete();
		// Only the two inner zips and the group file are deleted. The three .gz files stay on disk
		// because they are uploaded separately below.
		tempFile1 = new File(BACKUP_DIR + "/dalrotia_mms.zip");
		tempFile1.delete();
		tempFile1 = new File(BACKUP_DIR + "/dalrotia_bookmark.zip");
		tempFile1.delete();
		GzipUtil.appendVerif(BACKUP_DIR + "/dalrotia_backup_" + data.getTime() + ".zip", verifPwd);
		// The SD copy counts as failed if any file or data write raised an IOException along the
		// way.
		sdcardErrId = isWriteErr ? 1 : 0;
		lockUtil.setSdState(true);
		File file = new File(BACKUP_DIR);
		if (file != null && file.exists() && file.isDirectory()) {
			// getDirSize adds to the field, so it must be reset before the walk.
			backupDirSize = 0;
			getDirSize(file);
			lockUtil.setSize(backupDirSize);
		}
		lockUtil.writeToLockFile();
		db.updateLogOperState(lockUtil.getTime(), 0, sdcardErrId);
		// The server stage needs the server way to be chosen and getNetworkState to return more
		// than 0. Otherwise serviceErrId stays at 1.
		if (lockUtil.isService() && SystemState.getNetworkState(getApplicationContext()) > 0) {
			getCurrentTitleMsg(mainHandler, R.drawable.service_start, getString(R.string.backup_to_service_title));
			getCurrentProgress(mainHandler,getString(R.string.backup_to_service_upload), 1, 0);
			String username = UserPreference.getUsername(getApplicationContext());
			if(Config.isLogined && !username.equals("")){
				lockUtil.setUname(username);
				lockUtil.writeToLockFile();
			}
			// Phase 1 lets the Stop and End dialogs pause or cancel the HTTP upload through the
			// http flags.
			backupProgress = 1;
			if (isDestory) {

				serviceErrId = 5;
			} else {
				String url = Constant.br_backup_url;
				// 20971520 bytes is 20 MiB, measured over the whole folder and not just the zip.
				if (backupDirSize <= 20971520L) {
					// Each flag stays 0 when its file is missing, so absent files count as
					// uploaded in the success check.
					int contactFlag = 0, smsFlag = 0, calllogFlag = 0, zipFlag = 0;
					String md5Imei = SystemState.getMd5Imei(this);
					File contactsFile = new File(BACKUP_DIR + "/dalrotia_" + data.getTime() + "101_backup.gz");
					Map<String, String> params = new HashMap<String, String>();
					// The owner is the user name when logged in and the IMEI hash otherwise. A
					// fresh map is built for each file so the params never carry over.
					if(Config.isLogined && !username.equals("")){
						params.put("username", username);
					}else{
						params.put("imei", md5Imei);
					}
					params.put("timename", lockUtil.getTime() + "");
					if (contactsFile != null && contactsFile.exists() && contactsFile.isFile())
						contactFlag = http.breakPointUpload(url, params, contactsFile.getName(), contactsFile, true, uploadHandler);
					File smsFile = new File(BACKUP_DIR + "/dalrotia_" + data.getTime() + "111_backup.gz");
					params = new HashMap<String, String>();
					if(Config.isLogined && !username.equals("")){
						params.put("username", username);
					}else{
						params.put("imei", md5Imei);
					}
					params.put("timename", lockUtil.getTime() + "");
					if (smsFile != null && smsFile.exists() && smsFile.isFile())
						smsFlag = http.breakPointUpload(url, params, smsFile.getName(), smsFile, true, uploadHandler);

					File calllogFile = new File(BACKUP_DIR + "/dalrotia_" + data.getTime() + "131_backup.gz");
					params = new HashMap<String, String>();
					if(Config.isLogined && !username.equals("")){
						params.put("username", username);
					}else{
						params.put("imei", md5Imei);
					}
					params.put("timename", lockUtil.getTime() + "");
					if (calllogFile != null && calllogFile.exists() && calllogFile.isFile())
						calllogFlag = http.breakPointUpload(url, params, calllogFile.getName(), calllogFile, true, uploadHandler);

					File zipFile = new File(BACKUP_DIR + "/dalrotia_backup_" + data.getTime() + ".zip");
					params = new HashMap<String, String>();
					if(Config.isLogined && !username.equals("")){
						params.put("username", username);
					}else{
						params.put("imei", md5Imei);
					}
					params.put("timename", lockUtil.getTime() + "");
					if (zipFile != null && zipFile.exists() && zipFile.isFile())
						zipFlag = http.breakPointUpload(url, params, zipFile.getName(), zipFile, true, uploadHandler);
					// The server way counts as done only if all four uploads returned 0.
					if (contactFlag == 0 && smsFlag == 0 && calllogFlag == 0 && zipFlag == 0) {
						lockUtil.setSrState(true);
						serviceErrId = 0;
						db.updateLogOperState(lockUtil.getTime(), 1, 0);
					} else {
						lockUtil.setSrState(false);
						serviceErrId = 1;
						db.updateLogOperState(lockUtil.getTime(), 1, 1);
					}
				} else {
                    lockUtil.setSrState(false);
                    serviceErrId = 2;//备份文件大小超过20M，不提供此服务
                    db.updateLogOperState(lockUtil.getTime(), 1, 2);
				}
				lockUtil.writeToLockFile();
			}
			// A cancel during upload replaces the result with 5 in the log and deletes the server
			// log row. If End was used, isLost then sets the id to 5.
			if (isDestory) {
				db.updateLogOperState(lockUtil.getTime(), 1, 5);
				db.delLogInfo(lockUtil.getTime(), 1);
				serviceErrId = 6;
			}
			if (isLost) {
				db.updateLogOperState(lockUtil.getTime(), 1, 6);
				serviceErrId = 5;
			}
		}
		// The email stage follows the same network rule. It runs after the server stage and does
		// not depend on its result.
		if (lockUtil.isEmail() && SystemState.getNetworkState(getApplicationContext()) > 0) {
			getCurrentTitleMsg(mainHandler, R.drawable.email_start, getString(R.string.backup_to_email_title));
			getCurrentClear(mainHandler);
			getCurrentProgress(mainHandler, getString(R.string.backup_to_email_upload), 1, 0);
			backupProgress = 2;
			if (isDestory) {
				emailErrId = 5;
			} else {
				if (lockUtil.getEmailPath() != null && !lockUtil.getEmailPath().equals("")
						&& PublicMethods.isEmail(lockUtil.getEmailPath())) {

					final File emailFile = new File(lockUtil.getPath() + "/dalrotia_backup_" + lockUtil.getTime() + ".zip");
					// 10485760 bytes is 10 MiB. The file must exist and be at most that size to be
					// attached.
					if (emailFile != null && emailFile.exists() && emailFile.isFile() && emailFile.length() <= 10485760L) {
						// Sending runs on its own thread while this worker polls sendMailHasFinish
						// once a second. A dialog that sets the flag lets the worker go on without
						// waiting.
						new Thread(new Runnable() {
							public void run() {
								SendMail m = new SendMail();
								// 收件人
								String[] toArr = { lockUtil.getEmailPath() };
								m.set_to(toArr);
								m.set_subject(emailFile.getName());
								m.set_body(getString(R.string.backup_email_body));
								try {
									m.addAttachment(emailFile);
									// The pause is checked after the attachment is added, so a
									// cancel chosen while paused stops the send before it happens.
									while (isStop) {
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {}
									}
									if (isLost || isDestory) {
										if (isDestory)
											emailErrId = 6;
										if (isLost)
											emailErrId = 5;
									} else {
										if (m.send()) {
											lockUtil.setEmState(true);
											emailErrId = 0;
											db.updateLogOperState(lockUtil.getTime(), 2, 0);
										} else {
											emailErrId = 1;
											db.updateLogOperState(lockUtil.getTime(), 2, 1);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Set even when sending throws, so the polling loop below always
								// ends.
								sendMailHasFinish = true;
							}
						}).start();
						// 如果没有发邮件完成的话,则等待,否则,继续向下执行
						while (!sendMailHasFinish) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {}
						}
					} else if (emailFile.length() > 10485760L) {
						emailErrId = 2;
						db.updateLogOperState(lockUtil.getTime(), 2, 2);
					} else {
						emailErrId = 3;
						db.updateLogOperState(lockUtil.getTime(), 2, 3);
					}
				} else {
					emailErrId = 4;
					db.updateLogOperState(lockUtil.getTime(), 2, 4);
				}
				lockUtil.writeToLockFile();
			}
			if (isDestory) {
				db.updateLogOperState(lockUtil.getTime(), 2, 5);
			}
			if (isLost) {
				db.updateLogOperState(lockUtil.getTime(), 2, 6);
			}
		}
		// These final overrides apply whether or not the email stage ran, so the finish screen
		// shows a cancelled or discarded state for email.
		if (isDestory) {
			emailErrId = 6;
		}
		// End discards the SD copy too, which makes clearBackupFile delete the folder.
		if (isLost) {
			emailErrId = 5;
			sdcardErrId = 5;
			lockUtil.setSdState(false);
			db.updateLogOperState(lockUtil.getTime(), 0, 6);
			lockUtil.writeToLockFile();
		}
		backupProgress = 0;
		// Runs before the finish screen starts, and the lock util is passed along with the three
		// error ids.
		clearBackupFile(lockUtil);
		Intent it = new Intent();
		it.setClass(BackupProgressActivity.this, BackupFinishActivity.class);
		it.putExtra("lockUtil", lockUtil);
		it.putExtra("serviceErrId", serviceErrId);
		it.putExtra("sdcardErrId", sdcardErrId);
		it.putExtra("emailErrId", emailErrId);
		startActivity(it);
		finish();
	}

	/**
	 * @Function 更新备份界面标题信息
	 * @param handler
	 * @param imageId
	 * @param name
	 */
	public static void getCurrentTitleMsg(Handler handler, int imageId, String name) {
		// Can be called from any thread. The UI update happens when mainHandler handles the
		// message.
		Message msg = new Message();
		msg.arg1 = UPDATE_TITLE_FLAG;
		msg.arg2 = imageId;
		msg.obj = name;
		handler.sendMessage(msg);
	}

	/**
	 * @Function 更新备份界面标题信息
	 * @param msg
	 */
	private void updateCurrentTitle(Message msg) {
		curWayImg.setImageResource(msg.arg2);
		try {
			curWayRemind.setText((String) (msg.obj) + "");
		} catch (Exception e) {
		}
	}

	/**
	 * @Function 更新进度信息
	 * @param handler
	 * @param content
	 * @param progress
	 * @param max
	 */
	public static void getCurrentProgress(Handler handler, String content, int progress, int max) {
		Message msg = new Message();
		msg.arg1 = UPDATE_PROGRESS_FLAG;
		// The progress is clamped to the maximum. For example, progress 5 with max 3 sends 3. The
		// maximum rides in what and is read by updateCurrentProgress.
		msg.arg2 = progress > max ? max : progress;
		msg.what = max;
		msg.obj = content;
		handler.sendMessage(msg);
	}

	/**
	 * @Function 更新备份界面进度信息
	 * @param msg
	 */
	private void updateCurrentProgress(Message msg) {
		// A maximum of 0 or less switches the bar to indeterminate and shows "1/1". Otherwise the
		// percent is arg2*100/what, so 2 of 8 shows 25%.
		if (msg.what > 0) {
			progressBar.setMax(msg.what);
			progressBar.setProgress(msg.arg2);
			curPercen.setText(msg.arg2 * 100 / msg.what + "%");
			curCount.setText(msg.arg2 + "/" + msg.what);
			progressBar.setIndeterminate(false);
		} else {
			progressBar.setProgress(0);
			curPercen.setText("0%");
			curCount.setText("1/1");
			progressBar.setIndeterminate(true);
		}
		try {
			curTask.setText((String) msg.obj);
		} catch (Exception e) {
		}
	}

	/**
	 * @Function 更新备份界面备份信息
	 * @param handler
	 * @param progRemind
	 * @param textId
	 * @param size
	 * @param total
	 */
	public static void getCurrentRemind(Handler handler, String progRemind, int textId, long size, long total) {
		Message msg = new Message();
		msg.arg1 = UPDATE_REMIND_FLAG;
		// A negative size sends 0% with an empty remaining text. Otherwise the size is capped at
		// the total, so 30 of 120 gives 25% and 90 bytes still to go.
		if (size < 0) {
			msg.obj = new String[] { "", progRemind };
			msg.what = 0;
		} else {
			if (size > total)
				size = total;
			msg.what = (int) (size * 100 / total);
			msg.obj = new String[] { PublicMethods.formatSize(total - size), progRemind };
		}
		msg.arg2 = textId;
		handler.sendMessage(msg);
	}

	/**
	 * @Function 发送清空剩余信息的消息
	 */
	public static void getCurrentClear(Handler handler) {
		Message msg = new Message();
		msg.arg1 = CLEAR_PROGRESS_FLAG;
		handler.sendMessage(msg);
	}

	/**
	 * @Function 清空备份界面剩余信息
	 */
	private void clearCurrent() {
		lostTime.setText("");
		lostTimeTitle.setText("");
	}

	/**
	 * @Function 更新备份界面备份信息
	 * @param msg
	 */
	private void updateRemind(Message msg) {
		progressBar.setMax(100);
		progressBar.setProgress(msg.what);
		curPercen.setText(msg.what + "%");
		curCount.setText("1/1");
		// arg2 is a string resource id, so this sets the label from resources.
		lostTimeTitle.setText(msg.arg2);
		try {
			// obj holds the remaining size text at index 0 and the task text at index 1, as built
			// by getCurrentRemind.
			String[] size = (String[]) msg.obj;
			lostTime.setText(size[0]);
			curTask.setText(size[1]);
		} catch (Exception e) {
		}
		progressBar.setIndeterminate(false);
	}

	/**
	 * @Function backupMobileData 备份联系人、短信、彩信、通话记录、书签信息到指定目录
	 * @param groupNo 分组编号
	 * @param group 分组信息
	 */
	private void backupMobileData(int groupNo, GroupInfoV1 group) {
		switch (groupNo) {
		case 1010:
			// An SDK version above 4 uses the Contacts5 class and anything else uses Contacts4.
			// Only the Contacts4 path marks an exception as a write error.
			if(SystemState.getSdkVersion() > 4) {
				bContact5 = new BackupDataContacts5(getApplicationContext());
				bContact5.getXmlFile(mainHandler, BACKUP_DIR, pwd, data, verifPwd);
			} else {
				bContact4 = new BackupDataContacts4(getApplicationContext());
				try {
					bContact4.getXmlFile(mainHandler, BACKUP_DIR, pwd, data, verifPwd);
				} catch (Exception e) {
					isWriteErr = true;
				}
			}
			break;
		case 1011:
			try {
				// An IOException here marks the SD copy as failed but does not stop the other
				// groups.
				BackupDataSms.dataSmsXml(getApplicationContext(), mainHandler, BACKUP_DIR, pwd, data, verifPwd);
			} catch (IOException e) {
				isWriteErr = true;
			}
			break;
		case 1012:
			backupDataMms = new BackupDataMms();
			backupDataMms.backupDataMmsXml(getApplicationContext(), mainHandler, BACKUP_DIR, pwd, data);
			break;
		case 1013:
			BackupDataCalllog.doBackupDialHistory(this.getApplicationContext(), mainHandler, BACKUP_DIR, pwd, data, verifPwd);
			break;
		case 1014:
			BackupBookmarkets.backup(getApplicationContext(), mainHandler, BACKUP_DIR, pwd, data);
			break;
		}
	}

	/**
	 * @Function backupSdcardData SD卡数据备份
	 * @param child 子类信息
	 * @param isPwd 是否加密
	 */
	private void backupSdcardData(BrowseChildInfoV1 child, boolean isPwd) {
		// Returns null when the zip file cannot be created. In that case this child is skipped
		// entirely and its progress is not shown.
		ZipOutputStream zos = getZipOutputStream();
		if (zos != null) {
			// Encryption needs both the group's crypt flag and a non-empty password.
			Cipher aesCipher = (isPwd && !pwd.equals("")) ? getCipher() : null;
			int mProgress = 0;
			// The first pass counts only the selected entries, so the progress maximum leaves out
			// unselected ones.
			for (Map.Entry<String, Boolean> info : child.getInfo().entrySet()) {
				if (info.getValue())
					mProgress++;
			}
			getCurrentProgress(mainHandler, child.getChildName(), 0, mProgress);
			int i = 0;
			for (Map.Entry<String, Boolean> info : child.getInfo().entrySet()) {
				while (isStop) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}
				if (isDestory) {
					break;
				}
				if (info.getValue()) {
					// Each key is split on "?". Index 0 is the file path and index 2 is the name
					// shown as the current task. The whole key is URL-encoded as the zip entry
					// name.
					String[] infoArray = info.getKey().split("\\?");
					getCurrentProgress(mainHandler, infoArray[2], i, mProgress);

					String filePath = infoArray[0];
					File tempFile = new File(filePath);

					// Missing or unreadable files are skipped silently, but they still advance the
					// counter below so the bar reaches its maximum.
					if (tempFile != null && tempFile.exists() && tempFile.isFile() && tempFile.canRead()) {
						FileInputStream fis = null;
						InputStream is = null;
						try {
							zos.putNextEntry(new ZipEntry(URLEncoder.encode(info.getKey(), "UTF-8")));
							if (aesCipher != null) {
								fis = new FileInputStream(tempFile);
								is = new CipherInputStream(fis, aesCipher);
							} else {
								is = new FileInputStream(tempFile);
							}
							int n;
							byte[] buf = new byte[4096];
							while ((n = is.read(buf, 0, buf.length)) != -1) {
								zos.write(buf, 0, n);
							}
						} catch (UnsupportedEncodingException e) {
						} catch (IOException e) {
							isWriteErr = true;
						} finally {
							// Both streams are closed because in the encrypted case is wraps fis.
							// In the plain case fis stays null.
							closeStream(fis);
							closeStream(is);
						}
					}
					getCurrentProgress(mainHandler, infoArray[2], ++i, mProgress);
				}
			}
		}
	}

	/**
	 * Stores the file under its bare name in the shared zip. A missing file or a failed write is
	 * ignored.
	 */
	private void zosAppendLockFile(String filePaht) {
		File file = new File(filePaht);
		if (file != null && file.exists() && file.isFile() && file.canRead()) {
			ZipOutputStream zos = getZipOutputStream();
			if (zos != null) {
				FileInputStream fis = null;
				try {
					zos.putNextEntry(new ZipEntry(file.getName()));
					fis = new FileInputStream(file);
					int n;
					byte[] buf = new byte[1024 * 4];
					while ((n = fis.read(buf, 0, buf.length)) != -1) {
						zos.write(buf, 0, n);
					}
				} catch (IOException e) {
				} finally {
					closeStream(fis);
				}
			}
		}
	}

	private Cipher getCipher() {
		if (aesCipher == null) {
			aesCipher = EncryptionOS.encryptCipher(pwd);
		}
		return aesCipher;
	}

	private void closeStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Builds the file, buffer and zip chain on first use and deletes any earlier zip with the same
	 * name. Later calls return the same open stream.
	 */
	private ZipOutputStream getZipOutputStream() {
		if (zos == null) {
			if (zipBos == null) {
				if (zipFos == null) {
					String path = BACKUP_DIR + "/dalrotia_backup_" + data.getTime() + ".zip";
					File file = new File(path);
					if (file != null && file.exists() && file.isFile()) {
						file.delete();
					}
					try {
						file.createNewFile();
					} catch (IOException e) {
						return null;
					}
					try {
						zipFos = new FileOutputStream(file);
					} catch (FileNotFoundException e) {
						return null;
					}
				}
				zipBos = new BufferedOutputStream(zipFos);
			}
			zos = new ZipOutputStream(zipBos);
			zos.setMethod(ZipOutputStream.DEFLATED);
		}
		return zos;
	}

	/**
	 * The zip stream is closed first so it can finish the archive before the lower streams close.
	 * Each field is cleared only when its close succeeds.
	 */
	private void closeZipStream() {
		if (zos != null) {
			try {
				zos.close();
				zos = null;
			} catch (IOException e) {
			}
		}
		if (zipBos != null) {
			try {
				zipBos.close();
				zipBos = null;
			} catch (IOException e) {
			}
		}
		if (zipFos != null) {
			try {
				zipFos.close();
				zipFos = null;
			} catch (IOException e) {
			}
		}
	}

	// 禁止back键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press returns false without calling super, so the default back handling
		// does not run. Repeated key events go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * @Function clearBackupFile 删除备份文件
	 * @param lockUtil
	 */
	public static void clearBackupFile(FileLockUtil lockUtil) {
		// The folder is kept only when the SD copy succeeded and either the SD-card way was chosen
		// or the server upload did not succeed. For example, server only with a successful upload
		// deletes the folder.
		boolean isDel = true;
		if (!lockUtil.isSdState()) {
			isDel = true;
		} else {
			if (lockUtil.isSdcard()) {
				isDel = false;
			}
			if (lockUtil.isService()) {
				if (!lockUtil.isSrState()) {
					isDel = false;
				}
			}
			if (lockUtil.isEmail()) {
				if (!lockUtil.isEmState()) {
				}
			}
		}
		if (isDel) {
			File file = new File(lockUtil.getPath());
			delDirFile(file);
		}
	}

	/**
	 * Deletes a directory tree from the bottom up. A plain file passed in is left alone, and only
	 * files found inside a directory are deleted.
	 */
	public static void delDirFile(File fs) {
		if (fs != null && fs.exists()) {
			if (fs.isDirectory()) {
				File[] files = fs.listFiles();
				for (File file : files) {
					if (file != null) {
						if (file.isDirectory()) {
							delDirFile(file);
						} else {
							file.delete();
						}
					}
				}
				fs.delete();
			}
		}
	}

	/**
	 * Adds the length of every file below fs to backupDirSize, going into subdirectories. The
	 * caller resets the field first.
	 */
	private void getDirSize(File fs) {
		if (fs != null && fs.exists()) {
			if (fs.isDirectory()) {
				File[] files = fs.listFiles();
				for (File file : files) {
					if (file != null) {
						if (file.isDirectory()) {
							getDirSize(file);
						} else {
							backupDirSize += file.length();
						}
					}
				}
			}
		}
	}

	/**
	 * @Function 将选择的备份文件信息保存入文件，（主要用于sd备份方式目前选中项记录功能）
	 */
	private void createGroupInfoFile() {
		// The whole backupList is Java-serialized, so its element types must stay Serializable.
		// Write errors are swallowed and the backup goes on without this file.
		File groupinfoFile = new File(BACKUP_GROUP_FILE);
		PublicMethods.examFileExist(groupinfoFile);
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(groupinfoFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(backupList);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			PublicMethods.closeStream(oos);
			PublicMethods.closeStream(fos);
		}
	}

	public static byte[] getVerifPwdString(String pwd){
		AesInterface aes = new AesInterface();
		// onCreate hashes only non-empty passwords, so an empty one is hashed here too. That way
		// cipher_n always receives a digest.
		if (pwd.equals(""))
			pwd= MD5.getMD5(pwd.getBytes());
		return aes.cipher_n("dalrotia_backup_password_verify123".getBytes(), pwd);
	}
	
	/**
	 * Also closes the log database when the job ends in any way other than a bad password, because
	 * db is created right after that check.
	 */
	protected void onDestroy() {
		// 密码无效时在创建数据库前就已结束
		if (db != null)
			db.close();
		super.onDestroy();
	}
}
