/*
 * Restores a backup in the older format: the screen reads the password, parses the old backup
 * description and logs a restore entry, then a worker thread walks the selected groups and items.
 * It hands contacts, call logs, SMS and MMS to their restore actions and copies other files out of
 * the zip onto the SD card. The worker never touches views; it posts messages to two main-thread
 * handlers that update the progress widgets and, at the end, swap in the finish layout. The dialog
 * callbacks and the worker share the volatile pause and end flags, which the worker polls between
 * items. The final state is written back to the log row created at the start.
 */
package com.dalrotia.system.backup;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.dalrotia.system.backup.action.RestoreDataCalllog;
import com.dalrotia.system.backup.action.RestoreDataContact4;
import com.dalrotia.system.backup.action.RestoreDataContact5;
import com.dalrotia.system.backup.action.RestoreDataMms;
import com.dalrotia.system.backup.action.RestoreDataSms;
import com.dalrotia.system.backup.util.BrowseChildInfo;
import com.dalrotia.system.backup.util.Constant;
import com.dalrotia.system.backup.util.EncryptionOS;
import com.dalrotia.system.backup.util.GroupInfo;
import com.dalrotia.system.backup.util.MD5;
import com.dalrotia.system.backup.util.OldBackupInfo;
import com.dalrotia.system.backup.util.OldBateUtil;
import com.dalrotia.system.backup.util.PublicMethods;
import com.dalrotia.system.backup.util.SystemState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * 旧版备份恢复过程界面
 */
public class OldRestoreProgressActivity extends TabPageActivity{
	/**
	 * Values carried in Message.arg1 for mainHandler, which dispatches on arg1 so that
	 * getCurrentProgress and getCurrentRemind can reuse Message.what for a total or a percentage.
	 */
	private static final int UPDATE_TITLE_FLAG = 1;
	private static final int UPDATE_PROGRESS_FLAG = 2;
	private static final int UPDATE_REMIND_FLAG = 3;
	private static final int CLEAR_PROGRESS_FLAG = 4;
	//数据库操作
	private DataInfoSQLite db;
	//旧版备份解析类
	private OldBateUtil oldBateUtil;
	//旧版备份信息
	private OldBackupInfo oldInfo;
	//备份文件秘钥
	private String pwd;
	//备份方式（保存到哪里）
	private int way;
	//备份时间
	private long time;
	//处理界面提示信息
	private Handler mainHandler; 
	//读取数据
	private Handler uploadHandler;
	//备份方式图标
	private ImageView curWayImg;
	//备份方式文字
	private TextView curWayRemind;
	//开始或剩余时间标亮
	private TextView lostTimeTitle;
	//开始或剩余时间描述
	private TextView lostTime;
	//当前任务名称
	private TextView curTask;
	//当前任务进度条
	private ProgressBar progressBar;
	//当前任务进度百分比
	private TextView curPercen;
	//当前任务进度项数
	private TextView curCount;
	
	/**
	 * Decrypting cipher built once in onCreate from the hashed password; stays null when the
	 * password is empty, so encrypted groups are then copied without decryption.
	 */
	private Cipher aesCipher = null;
	/**
	 * True while the end-confirmation dialog is open; the worker sleeps in one-second steps while
	 * it is set. Volatile because the main thread writes it and the worker reads it.
	 */
	private volatile boolean isStop = false;
	/**
	 * Set once the user confirms ending; the worker leaves its loops at the next check and
	 * traversal then reports state 6.
	 */
	private volatile boolean isDestory =false;
	/**
	 * Restore state, used both as the log state and as an index into R.array.resotre_state: starts
	 * at 1, 0 when the backup file was found and restored without error, 2 when the SD card is
	 * unavailable, 6 when the user confirmed ending.
	 */
	private int oper_satat = 1;

	/**
	 * Validates the password and backup description, writes the start log row, then builds the
	 * progress screen and starts the worker. Each failure path shows a toast and finishes before
	 * any view is bound or thread started; the handlers are created here on the main thread, so
	 * their messages run there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setGuardView(R.layout.backup_progress);
		try{
			//检测该秘钥能否使用
			pwd = getIntent().getStringExtra("pwd");
			// A missing pwd extra throws here, is caught below and ends in the same error path as
			// a bad key. An empty password keeps pwd as "" and creates no cipher.
			if(!pwd.equals("")){
				// From here on pwd holds the MD5 value, which is what the cipher and the restore
				// actions receive.
				pwd = MD5.getMD5(pwd.getBytes());
				aesCipher = getCipher();
			}
				
		}catch (Exception e) {
			pwd = null;
		}
		//密码初始化错误
		if (pwd == null){
			Toast.makeText(this, R.string.remind_backup_start_pwd_err, 3000).show();
			this.finish();
		}else{
			String filePath = getIntent().getStringExtra("oldFilePath");
			File oldFile = new File(filePath);
			oldBateUtil = new OldBateUtil(oldFile);
			oldInfo = oldBateUtil.getOldInfo();
			if(oldInfo == null){
				Toast.makeText(this, R.string.remind_backup_start_pwd_err, 3000).show();
				this.finish();
			}else{
				db = new DataInfoSQLite(this);
				Date date = new Date();
				time = date.getTime();
				way = getIntent().getIntExtra("way", 0);
				// The row is identified by time and way; setRestoreFinish later updates its state
				// with the same pair, so both fields must stay unchanged after this call. The
				// trailing 1 matches the initial oper_satat.
				db.insertLogInfo(2, time+"", way, oldInfo.getEmail(), getString(R.string.lock_file_ago_info)+oldInfo.getContent() , 1);
				if (!SystemState.sdIsAvailable()){
					oper_satat = 2;
					Toast.makeText(this, R.string.remind_sdcard_busy, 3000).show();
					this.finish();
				}else{
					//备份方式图标
					curWayImg = (ImageView)this.findViewById(R.id.cur_way_img);
					//备份方式文字
					curWayRemind = (TextView)this.findViewById(R.id.cur_way_remind);
					//开始或剩余时间标亮
					lostTimeTitle = (TextView)this.findViewById(R.id.lost_time_title);
					//开始或剩余时间描述
					lostTime = (TextView)this.findViewById(R.id.lose_time);
					//当前任务名称
					curTask = (TextView)this.findViewById(R.id.cur_task);
					//当前任务进度条
					progressBar = (ProgressBar)this.findViewById(R.id.progress_bar);
					//当前任务进度百分比
					curPercen = (TextView)this.findViewById(R.id.cur_percen);
					//当前任务进度项数
					curCount = (TextView)this.findViewById(R.id.cur_count);
					//处理界面提示信息
					mainHandler = new Handler(){
						public void handleMessage(Message msg) {
							// Dispatches on arg1, not what, because progress and remind messages
							// carry their own numbers in what.
							switch(msg.arg1){
							case UPDATE_TITLE_FLAG:updateCurrentTitle(msg);break;
							case UPDATE_PROGRESS_FLAG:updateCurrentProgress(msg);break;
							case UPDATE_REMIND_FLAG:updateRemind(msg);break;
							case CLEAR_PROGRESS_FLAG:clearCurrent();break;
							}
							super.handleMessage(msg);
						}
					};
					//读取数据
					uploadHandler = new Handler(){
						public void handleMessage(Message msg){
							// what 2 puts the current item name, or empty text to clear it, in the
							// highlighted time label; what 3 is sent once by traversal when the
							// worker is done.
							if(msg.what == 2){
								lostTimeTitle.setText((String)msg.obj);
							}else if(msg.what == 3){
								setRestoreFinish();//显示结束界面
							}
							super.handleMessage(msg);
						}
					};
					// The restore runs off the main thread and reaches the UI only through the two
					// handlers.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							//恢复开始
							traversal();
						}
					});
					t.start();
					this.setFooterRightButton(R.string.btn_end_restore, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Pauses the worker while the dialog is shown; it resumes on cancel,
							// or stops at its next check on confirm.
							if(!isStop){
								isStop = !isStop;
							}
							AlertDialog.Builder dialog = new AlertDialog.Builder(OldRestoreProgressActivity.this);
							dialog.setCancelable(false);
							dialog.setTitle(R.string.restore_remind);
							dialog.setMessage(R.string.restore_remind_drop_sure);
							dialog.setPositiveButton(R.string.btn_sure,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Clearing isStop lets a sleeping worker wake and see
									// isDestory; the static flags tell any restore action running
									// at this moment to stop as well.
									isStop = false;
									isDestory = true;
									RestoreDataCalllog.setDesotry(true);
									RestoreDataContact4.setDesotry(true);
									RestoreDataContact5.setDesotry(true);
									RestoreDataSms.setDesotry(true);
									RestoreDataMms.setDesotry(true);
								}
							});
							dialog.setNegativeButton(R.string.btn_cancel,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									isStop  = false;
								}
							});
							dialog.show();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Shows the finish screen for the final oper_satat. The icon column is 1 only for success (0)
	 * and 0 for every other state; the log row is updated, and the state text comes from
	 * R.array.resotre_state at index oper_satat. Example: a cancelled restore has state 6, so icon
	 * [way][0] and the seventh string are shown.
	 */
	protected void setRestoreFinish(){
		this.setGuardView(R.layout.restore_finish);
		ImageView emailImg = (ImageView)this.findViewById(R.id.email_img);
		int index = 0;
		switch(oper_satat){
		case 0:index = 1;break;
		}
		db.updateLogOperState(time, way, oper_satat);
		emailImg.setImageResource(Constant.HISTORY_BACKUP_STATE_IMG_RESOURCE[way][index]);
		TextView title = (TextView)this.findViewById(R.id.total_size);
		String[] temp = this.getResources().getStringArray(R.array.resotre_state);
		title.setText(temp[oper_satat]);
		this.clearFooterButton();
		setFooterMidButton(R.drawable.change_net_normal, R.string.btn_sure, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OldRestoreProgressActivity.this.finish();
			}
		});
	}
	
	/**
	 * Worker-thread entry: runs the restore, sets the final state and asks the main thread to show
	 * the finish screen. The state is written before the message is sent, so setRestoreFinish
	 * reads the final value.
	 */
	private void traversal(){
		File backupFile = oldBateUtil.getBackupFile();
		if(backupFile.exists()){
			// Stays 1 when the backup file is absent or a part of it could not be restored.
			// Cancelling then overrides either value with 6.
			if (restoreFromZip(backupFile))
				oper_satat = 0;
		}
		if(isDestory){
			oper_satat = 6;
		}
		uploadHandler.sendEmptyMessage(3);
	}
	
	@Override
	protected void onDestroy() {
		// db is null when onCreate finished early, before opening it.
		if(db != null){
			db.close();
		}
		super.onDestroy();
	}

	/**
	 * 从ZIP文件中获取需要的数据
	 * 
	 * @param file
	 *            压缩文件
	 */
	private boolean restoreFromZip(File file) {
		// Walks the checked groups and selected items and restores each from the open zip. Results
		// are combined with &=, so one failed item makes the return false while later items still
		// run; any exception escaping the loops also gives false.
		String sdcardPath = SystemState.getSdcardPath();
		int sdkVersion = SystemState.getSdkVersion();
		ZipFile zipFile = null;
		boolean restored = true;
		try {
			zipFile = new ZipFile(file);
			for (GroupInfo group : oldInfo.getGroupInfo()) {
				//暂停时等待，之后继续处理当前项
				while (isStop) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				if(isDestory){
					break;
				}else{
					// Only groups that are ticked and hold data are restored; the group number
					// picks the header icon, and every unlisted number uses the software icon.
					if (group.getGroup().isCheckbox() && group.getGroup().getSize() > 0) {
						int groupNo = group.getGroup().getNo();//分第几项
						int groupImg;
						switch (groupNo) {
						case 10:
							groupImg = R.drawable.backup_data;
							break;
						case 11:
							groupImg = R.drawable.backup_pic;
							break;
						case 12:
							groupImg = R.drawable.backup_music;
							break;
						case 13:
						case 14:
							groupImg = R.drawable.backup_dom;
							break;
						default:
							groupImg = R.drawable.backup_soft;
							break;
						}
						//所处那项
						getCurrentTitleMsg(this.mainHandler, groupImg,group.getGroup().getGroupName());
						for (BrowseChildInfo child : group.getChild()) {
							while (isStop) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
							}
							if(isDestory){
								break;
							}else{
								if (child.isSelect()&& child.getSize() > 0) {
									// Shows the item name in the highlighted label; it is cleared
									// again after the item.
									Message uploadMsg2 = new Message();
									uploadMsg2.what = 2;
									uploadMsg2.obj = child.getChildName();
									uploadHandler.sendMessage(uploadMsg2);
									int index = 0;
									BufferedInputStream bis;
									switch (child.getNo()) {
									case 1010:
										// Record types are skipped when the password is empty; pwd
										// cannot be null here because onCreate finishes in that
										// case before starting the worker.
										if(pwd == null || pwd.equals("")){
											break;
										}
										bis = null;
										try{
											// A missing entry makes getEntry return null, and the
											// resulting NullPointerException is caught below as a
											// failure.
											bis = new BufferedInputStream(zipFile.getInputStream(zipFile.getEntry("dalrotia_backup_contacts.xml")));
											// SDK versions above 4 use the newer contacts action,
											// older ones the version-4 action.
											if(sdkVersion > 4){
												restored &= RestoreDataContact5.restoreDataContact(this, bis, pwd,mainHandler);
											}else{
												restored &= RestoreDataContact4.restoreDataContact(this, bis, pwd,mainHandler);
											}
										}catch(IOException e){
											restored = false;
										}catch(NullPointerException e ){
											restored = false;
										}finally{
											PublicMethods.closeStream(bis);
										}
										break;
									case 1013:
										if(pwd == null || pwd.equals("")){
											break;
										}
										bis = null;
										try{
											bis = new BufferedInputStream(zipFile.getInputStream(zipFile.getEntry("dalrotia_backup_calllog.xml")));
											
											restored &= RestoreDataCalllog.restoreDataCalllog(this, bis, pwd,mainHandler);
										}catch(IOException e){
											restored = false;
										}catch(NullPointerException e ){
											restored = false;
										}finally{
											PublicMethods.closeStream(bis);
										}
										break;
									case 1011:
										if(pwd == null || pwd.equals("")){
											break;
										}
										bis = null;
										try{
											bis = new BufferedInputStream(zipFile.getInputStream(zipFile.getEntry("dalrotia_backup_sms.xml")));
											restored &= RestoreDataSms.restoreDataMms(this, bis, pwd,mainHandler);
										}catch(IOException e){
											restored = false;
										}catch(NullPointerException e ){
											restored = false;
										}finally{
											PublicMethods.closeStream(bis);
										}
										break;
									case 1012:
										if(pwd == null || pwd.equals("")){
											break;
										}
										bis = null;
										try{
											bis = new BufferedInputStream(zipFile.getInputStream(zipFile.getEntry("dalrotia_backup_mms.xml")));
											// Unlike the other record types, the MMS action also
											// receives the zip file itself.
											restored &= RestoreDataMms.restoreDataMms(this, bis,zipFile, pwd,mainHandler,null);
										}catch(IOException e){
											restored = false;
										}catch(NullPointerException e ){
											restored = false;
										}finally{
											PublicMethods.closeStream(bis);
										}
										break;
									default:
										// Any other item is a set of plain files in
										// child.getInfo(), whose keys are '?'-separated with the
										// source path in field 0 and the display name in field 2,
										// and whose values mark selection.
										InputStream fileIn = null;
										FileOutputStream fos = null;
										BufferedInputStream bufis = null;
										int count = 0;
										// Counts the selected files first so the progress can show
										// a total.
										for(Map.Entry<String, Boolean> entry:child.getInfo().entrySet()){
											if(entry.getValue()){
												count++;
											}
										}
										String temp = "";
										for(Map.Entry<String, Boolean> entry:child.getInfo().entrySet()){
											while (isStop) {
												try {
													Thread.sleep(1000);
												} catch (InterruptedException e) {
												}
											}
											if(isDestory){
												break;
											}else{
												if (entry.getValue()) {
													String[] splitStr = entry.getKey().split("\\?");
													temp = splitStr[2];
													// Progress is posted before copying, so it shows
													// files already done: with 3 selected it shows 0/3,
													// 1/3, 2/3, and the call after the loop shows 3/3.
													getCurrentProgress(this.mainHandler, splitStr[2], index++, count);
													
													File n;
													File base;
													// Item 1510 restores to
													// <sdcard>/dalrotia/app/<name>.apk.
													if(child.getNo() == 1510){
														base = new File(sdcardPath + "/dalrotia/app");
														n = new File(sdcardPath + "/dalrotia/app/"+splitStr[2]+".apk");
													}else{
														// The part below the SD root:
														// "/mnt/sdcard/DCIM/a.jpg" becomes "/DCIM/a.jpg".
														String path = PublicMethods.sdcardRelative(splitStr[0]);
														base = new File(sdcardPath);
														n = new File(sdcardPath+path);
													}
													// Skips any target that resolves outside its base
													// folder, such as a path with '..' that climbs above
													// the SD root or the app folder.
													if (!isInsideFolder(base, n))
														continue;
													// The file is skipped when
													// PublicMethods.examFileExist returns false for the
													// target.
													if (!PublicMethods.examFileExist(n))
														continue;
													try{
														fos = new FileOutputStream(n);
														// Zip entries are named by the URL-encoded full key
														// in UTF-8, not by the target path.
														fileIn = zipFile.getInputStream(zipFile.getEntry(URLEncoder.encode(entry.getKey(), "UTF-8")));
														bufis = new BufferedInputStream(fileIn);
														int i = 0;
														byte[] buffer = new byte[1024 * 4];
														// Decrypts only for groups marked encrypted and only
														// when a cipher exists; data moves in 4 KB chunks
														// either way.
														if (group.getGroup().isCrypt()&& aesCipher != null) {
															CipherInputStream cis = new CipherInputStream(bufis, aesCipher);
															while ((i = cis.read(buffer, 0, buffer.length)) != -1) {
																fos.write(buffer, 0, i);
															}
															cis.close();
														} else {
															while ((i = bufis.read(buffer, 0, buffer.length)) != -1) {
																fos.write(buffer, 0, i);
															}
														}
													}catch (FileNotFoundException e) {
														restored = false;
													}catch (NullPointerException e) {
														restored = false;
													} catch (UnsupportedEncodingException e) {
														restored = false;
													}catch (IOException e) {
														restored = false;
													}finally{
														// All three streams are closed for each file, so a
														// failure on one file leaves no open handles behind
														// for the next.
														PublicMethods.closeStream(fos);
														PublicMethods.closeStream(bufis);
														PublicMethods.closeStream(fileIn);
													}
												}
											}
										}
										// Final progress for the item; temp is the last selected
										// name, or empty if none was selected.
										getCurrentProgress(this.mainHandler, temp, index, count);

										break;
									}
									// Clears the item name from the highlighted label.
									Message uploadMsg3 = new Message();
									uploadMsg3.what = 2;
									uploadMsg3.obj = "";
									uploadHandler.sendMessage(uploadMsg3);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			restored = false;
		} finally {
			// Runs on success, failure and cancel alike.
			if(zipFile != null){
				try {
					zipFile.close();
					zipFile = null;
				} catch (IOException e) {
				}
			}
		}
		return restored;
	}
	
	/**
	 * Builds a header update for mainHandler: arg2 carries the drawable id and obj the group name.
	 * It needs only the handler, so it can be called from the worker thread.
	 */
	public static void getCurrentTitleMsg(Handler noticeHandler,int imgId,String title){
		//刷新主界面
		Message msg =  new Message();
		msg.arg1 = UPDATE_TITLE_FLAG;
		msg.arg2 = imgId;
		msg.obj = title;
		noticeHandler.sendMessage(msg);
	}
	
	private void updateCurrentTitle(Message message){
		// The concatenation below shows a null title as the text "null".
		curWayImg.setImageResource(message.arg2);
		try{
			String title = (String)message.obj;
			curWayRemind.setText(title+"");
		}catch (Exception e) {
		}
	}

	/**
	 * Progress message: arg2 is the current count, what the total, obj the task name.
	 */
	public static void getCurrentProgress(Handler noticeHandler,String title,int cur,int total){
		//刷新主界面
		Message msg =  new Message();
		msg.arg1 = UPDATE_PROGRESS_FLAG;
		msg.arg2 = cur;
		msg.what = total;
		msg.obj = title;
		noticeHandler.sendMessage(msg);
	}
	
	private void updateCurrentProgress(Message message) {
		// A positive total gives a determinate bar with an integer percentage, e.g. 2 of 3 shows
		// 66%; a total of 0 switches to an indeterminate bar showing 0% and 1/1.
		if (message.what > 0) {
			progressBar.setMax(message.what);
			progressBar.setProgress(message.arg2);
			curPercen.setText((message.arg2 * 100 / message.what) + "%");
			curCount.setText(message.arg2 + "/" + message.what);
			progressBar.setIndeterminate(false);
		} else {
			progressBar.setProgress(0);
			curPercen.setText("0%");
			curCount.setText("1/1");
			progressBar.setIndeterminate(true);
		}
		try{
			String title = (String)message.obj;
			curTask.setText(title);
		}catch (Exception e) {
		}
	}
	
	/**
	 * Byte-level progress for one task: what holds the percentage, obj the remaining size text and
	 * the title, arg2 a string resource id for the highlighted label. A negative cur means unknown
	 * progress and shows 0% with no remaining size; cur above total is clamped. Example: cur 250,
	 * total 1000 gives 25% and formatSize(750).
	 */
	public static void getCurrentRemind(Handler noticeHandler,String title,int textId,long cur,long total){
		//刷新主界面
		Message msg =  new Message();
		msg.arg1 = UPDATE_REMIND_FLAG;
		if(cur < 0){
			msg.obj = new String[]{"",title};;
			msg.what = 0;
		}else{
			if(cur > total)
				cur = total;
			// The product is computed in long, so large byte counts do not overflow before the
			// division.
			msg.what = (int)((cur*100)/total);
			msg.obj = new String[]{PublicMethods.formatSize(total-cur),title};
		}
		msg.arg2 = textId;
		noticeHandler.sendMessage(msg);
	}
	
	/**
	 * Asks the main thread to blank both time labels.
	 */
	public static void getCurrentClear(Handler noticeHandler){
		//刷新主界面
		Message msg =  new Message();
		msg.arg1 = CLEAR_PROGRESS_FLAG;
		noticeHandler.sendMessage(msg);
	}
	
	
	private void clearCurrent() {
		lostTime.setText("");
		lostTimeTitle.setText("");
	}

	private void updateRemind(Message message){
		// Remind messages always use a 0 to 100 bar and a single-step count.
		progressBar.setMax(100);
		progressBar.setProgress(message.what);
		curPercen.setText(message.what+"%");
		curCount.setText("1/1");
		// arg2 is a string resource id, so the int overload of setText is used.
		lostTimeTitle.setText(message.arg2);
		try{
			String[] temp = (String[])message.obj;
			lostTime.setText(temp[0]);
			curTask.setText(temp[1]);
		}catch (Exception e) {
		}
		progressBar.setIndeterminate(false);
	}
	
	/**
	 * Canonical paths resolve '..' and symbolic links before comparing. The separator is appended
	 * so a sibling with the same prefix is rejected: with base /sdcard/dalrotia/app,
	 * /sdcard/dalrotia/app2/x.apk fails while /sdcard/dalrotia/app/x.apk passes. A resolution
	 * error counts as outside.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Creates the decrypting cipher from pwd on the first call and reuses it afterwards; onCreate
	 * calls it only after pwd has been hashed.
	 */
	private Cipher getCipher() {
		if (aesCipher == null)
			aesCipher = EncryptionOS.decryptCipher(pwd);
		return aesCipher;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press (repeat count 0) is returned as unhandled without calling the
		// superclass, so its back handling does not run; ending goes through the footer button
		// instead.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Deletes a directory tree depth-first: files are deleted, subdirectories recurse, then the
	 * directory itself is removed. It acts only when fs exists and is a directory, so a plain file
	 * passed in stays in place.
	 */
	public static void delDirFile(File fs) {
		if ((fs != null) && fs.exists()) {// 判断文件是否存在 
			if (fs.isDirectory()) {// 判断是否是文件夹 
				File[] files = fs.listFiles();// 是文件夹时取得文件夹下的所有文件(包括文件和文件夹)
				for (File f : files) {
					if (f != null) {
						if (f.isDirectory()) {// 判读是不是文件夹
							delDirFile(f);
						} else {
							f.delete();
						}
					}
				}
				fs.delete();// 删除文件夹本身
			}
		}
	}
}
