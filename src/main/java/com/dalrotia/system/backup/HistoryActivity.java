/*
 * Shows a history tab that lists pending backup uploads, found as lock files in the SD card backup
 * folder, followed by log rows read from a SQLite table. When both groups exist, a divider row
 * separates them. onResume reloads everything through getData into dataScan, and the anonymous
 * SimpleAdapter renders that list, styling each row from the string fields in its map. Tapping a
 * pending row offers to drop it or to resume it through continueUpload; tapping a log row deletes
 * it. continueUpload sums the backup folder, uploads up to four files on a worker thread, and
 * reports progress and outcome to a Handler on the main thread.
 */
package com.dalrotia.system.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.activity.TabPageActivity;
import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.mp.http.HttpConnectDalrotia;
import com.dalrotia.system.backup.util.Constant;
import com.dalrotia.system.backup.util.FileLockUtil;
import com.dalrotia.system.backup.util.SystemState;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryActivity extends TabPageActivity{
	public static final String IDSTRING  = "3";	 // tab页 ID
	//---------------------------------------------------------------------
	private List<Map<String, String>> data;  //用于保存数据库中的数据
	/**
	 * The adapter is bound to this list. getData fills it with lock-file rows, then an optional
	 * divider, then every entry of data, and getView indexes it by position.
	 */
	private List<Map<String, String>> dataScan; //用于保存记录信息以及已存在的锁定使用的list
	private SimpleAdapter adapter;
	/**
	 * Created on first use in getFileFilter and reused by every later scan.
	 */
	private FileFilter lockFileFilter; //用于匹配锁定文件
	/**
	 * Lock files are looked up as this path + "/" + time + ".lock", both in getData's scan and in
	 * the row actions.
	 */
	private String sdcardPath;         //sd卡路径
	private ListView listView;
	private TextView lastTimeText;
	private SimpleDateFormat format;
	private View restoreListHeader;
	/**
	 * Shared database helper, opened in onCreate and closed in onDestroy; getData and the upload
	 * thread both use it.
	 */
	private DataInfoSQLite db;
	/**
	 * Reset to 0 and refilled by getDirSize before each upload; it is the divisor for the progress
	 * percentage, so it must be nonzero before any progress message arrives.
	 */
	private long backupDirSize = 0; 
	//---------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setGuardView(R.layout.history_main);
		
		//初始控件
		listView = (ListView) findViewById(R.id.restore_list);
		data     = new ArrayList<Map<String, String>>();
		dataScan = new ArrayList<Map<String, String>>();
		restoreListHeader = LayoutInflater.from(this).inflate(R.layout.history_list_header, null);
		restoreListHeader.setOnClickListener(null);
		lastTimeText = (TextView) restoreListHeader.findViewById(R.id.last_time);
		format = new SimpleDateFormat(getString(R.string.format_date));
		db     = new DataInfoSQLite(this.getApplicationContext());
		sdcardPath = SystemState.getSdcardPath() + "/dalrotia/backup";
		
		//初始化ListView
		listView.addHeaderView(restoreListHeader);
		listView.setDivider(null);
		listView.setVerticalScrollBarEnabled(false);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The from and to arrays are empty, so super.getView only inflates or reuses
		// history_list_item and binds nothing; every field is filled by hand below.
		adapter = new SimpleAdapter(this, dataScan, R.layout.history_list_item, new String[]{}, new int[]{}){

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				
				View view = super.getView(position, convertView, parent);
				LinearLayout noSplitLL = (LinearLayout) view.findViewById(R.id.no_split_ll);
				LinearLayout SplitLL   = (LinearLayout) view.findViewById(R.id.split_ll);
				// Every row getData builds, the divider included, carries the isSplit, way, oper,
				// isSucess, info, date and time keys read here.
				final Map<String, String> map = dataScan.get(position);
				String isSplit = map.get("isSplit"); //是否是分割栏，1表示是分割栏
				if(isSplit.equals("1")){			//当前的时间段的分割
					view.setBackgroundResource(R.drawable.nf_list_split);
					noSplitLL.setVisibility(View.GONE);
					SplitLL.setVisibility(View.VISIBLE);
					// Rows are recycled, so the divider gets an empty listener to replace any
					// listener left over from an earlier data row.
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
				}else{
					noSplitLL.setVisibility(View.VISIBLE);
					SplitLL.setVisibility(View.GONE);
					// Only the final row gets the end-of-group background.
					if(position == dataScan.size() - 1)
						view.setBackgroundResource(R.drawable.backup_expand_end_group_nl);
					else
						view.setBackgroundResource(R.drawable.backup_expand_mid_group);
					
					//初始化title的radiobutton
					final RadioButton restoreRadioButton = (RadioButton) view.findViewById(R.id.restore_radiobutton);
					// The checked state is set on every bind because a recycled view keeps the
					// radio state of whatever row it showed before.
					if(position == listView.getCheckedItemPosition())
						restoreRadioButton.setChecked(true);
					else
						restoreRadioButton.setChecked(false);
					
					final View.OnClickListener setRadioListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listView.setItemChecked(position, true);
						}
					};
					restoreRadioButton.setOnClickListener(setRadioListener);
					view.setOnClickListener(setRadioListener);
					
					//初始化 title中控件
					ImageView image = (ImageView) view.findViewById(R.id.backup_state_img);
					TextView stateText = (TextView) view.findViewById(R.id.state);
					TextView infoText = (TextView) view.findViewById(R.id.info);
					TextView dateText = (TextView) view.findViewById(R.id.date);
					Integer isSuc;
					// A missing or non-numeric value makes parseInt throw, so isSuc and way fall
					// back to 0 and oper falls back to 1.
					try {
						isSuc = Integer.parseInt(map.get("isSucess"));
					} catch (Exception e) {
						isSuc = 0;
					}
					final int isSucTemp = isSuc.intValue();
					Integer way;
					try {
						way = Integer.parseInt(map.get("way"));
					} catch (Exception e) {
						way = 0;
					}
					final Integer wayTemp = way.intValue();
					Integer oper;
					try {
						oper = Integer.parseInt(map.get("oper"));
					} catch (Exception e) {
						oper = 1; // 默认按备份处理
					}
					// way and isSuc index a two-dimensional resource table. For example, a
					// lock-file row has way 1 and isSucess 2 and uses entry [1][2]. getData only
					// produces isSucess values 0 to 3.
					image.setImageResource(Constant.HISTORY_BACKUP_STATE_IMG_RESOURCE[way][isSuc]);
					// The status text is the operation label followed by the state label, each
					// taken from a resource table indexed by oper and isSuc.
					stateText.setText(getString(Constant.HISTORY_OPERATE_INFO_RESOURCE[oper]) + 
							getString(Constant.HISTORY_STATE_INFO_RESOURCE_V1[isSuc]));
					infoText.setText(map.get("info"));
					dateText.setText(map.get("date"));
					
					//view 添加点击事件
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(HistoryActivity.this);
							dialog.setTitle(R.string.oper_select);
							// isSuc 2 comes either from a lock-file row or from a log row whose
							// state column was 5. Both get the two-choice menu. When no lock file
							// exists for that time, the handler returns at the file check without
							// doing anything.
							if(isSucTemp == 2){ //如果是锁定状态文件的话
								dialog.setItems(R.array.oper_select_1, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The lock file is found again from the row's time; an
										// unreadable or missing file ends the action silently.
										File file = new File(sdcardPath +  "/" + map.get("time") + ".lock");
										if(file == null || !file.exists() || !file.isFile()) return;
										FileLockUtil fileLockUtil = FileLockUtil.getFileLockInfo(file);
										if(fileLockUtil == null) return;
										//根据 which 处理不同的文件
										if(which == 1){ //执行删除
											DatabaseHelper dh = new DatabaseHelper(HistoryActivity.this);
											// Delete records code 1400 and resume records 1401
											// through DatabaseHelper before acting.
											dh.insertUserAppPopularityBycatagory(HistoryActivity.this, 1400);
											dh.close();
											try {
												fileLockUtil.setService(false);
												fileLockUtil.writeToLockFile();
												DataInfoSQLite db = new DataInfoSQLite(getApplicationContext());
												Long time = Long.parseLong(map.get("time"));
												db.delLogInfo(time,wayTemp);
												db.close();
											} catch (Exception e) {
											}
											onResume();
										}else if(which == 0){ //续传
											DatabaseHelper dh = new DatabaseHelper(HistoryActivity.this);
											dh.insertUserAppPopularityBycatagory(HistoryActivity.this, 1401);
											dh.close();
											continueUpload(fileLockUtil);
										}
									}
								});
							}else{
								// The choice index is not checked, so every item in this menu
								// deletes the log row and reloads the list.
								dialog.setItems(R.array.oper_select_2, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											DataInfoSQLite db = new DataInfoSQLite(getApplicationContext());
											Long time = Long.parseLong(map.get("time"));
											db.delLogInfo(time,wayTemp);
											db.close();
											onResume();
										} catch (Exception e) {
										}
									}
								});
							}
							dialog.show();
						}
					});
				}
				return view;
			}
			
		};
		listView.setAdapter(adapter);	
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, menu included, is handed on to the base class unchanged.
		if(keyCode == KeyEvent.KEYCODE_MENU){
			event.getRepeatCount();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Nothing changes until the positive button is pressed; cancel only closes the dialog.
	 */
	public void delAll() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(HistoryActivity.this);
		dialog.setTitle(R.string.history_remind_title);
		dialog.setMessage(R.string.del_all_log_sure);
		dialog.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//首先把所有的锁定文件释放了
				for(Map<String, String> m : dataScan){
					// The divider row also carries isLockFile "0", so only real lock-file rows
					// enter this branch.
					if(m.get("isLockFile").equals("1")){
						//说明是锁定文件
						File file = new File(sdcardPath +  "/" + m.get("time") + ".lock");
						if(file == null || !file.exists() || !file.isFile()) continue;
						FileLockUtil fileLockUtil = FileLockUtil.getFileLockInfo(file);
						if(fileLockUtil == null) continue;
						fileLockUtil.setService(false);
						fileLockUtil.writeToLockFile();
					}
				}
				// The reload runs from a Handler message on the main thread, so it cannot run
				// until this click handler returns; by then delAllLogInfo has emptied the table
				// and the reload shows the cleared state.
				onResume(); //再删除所有的日志文件的信息
				DataInfoSQLite db = new DataInfoSQLite(getApplicationContext());
				db.delAllLogInfo();
				db.close();
			}
		});
		dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}
	
	public void continueUpload(final FileLockUtil fileLockUtil) {
		// A network state above 0 is required; otherwise a toast is shown and nothing is uploaded.
		if(SystemState.getNetworkState(getApplicationContext()) > 0){
			final HttpConnectDalrotia http = new HttpConnectDalrotia();
			final ProgressDialog progress = new ProgressDialog(HistoryActivity.this);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setIndeterminate(false);
			progress.setTitle(getString(R.string.continue_select));
			progress.setMessage(getString(R.string.backup_to_service_upload));
			progress.setMax(100);
			// The dismiss listener and the cancel button both set setUploadDestory(true) on the
			// one shared http instance. Dismiss also runs after the success and failure messages.
			progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					http.setUploadDestory(true);
				}
			});
			progress.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					http.setUploadDestory(true);
				}
			});
			backupDirSize = 0;
			File fileDir = new File(fileLockUtil.getPath());
			if(fileDir == null || !fileDir.exists() || !fileDir.isDirectory()){
				Toast.makeText(this, R.string.remind_backup_info_err_2, 3000).show();
				return;
			}
			// getDirSize adds the lengths of the plain files directly inside the folder;
			// subfolders are not descended into.
			getDirSize(fileDir);
			// An empty folder ends the call before the dialog is shown, which also keeps the
			// division in the progress handler from using a zero divisor.
			if(backupDirSize == 0){ 
				Toast.makeText(HistoryActivity.this, R.string.remind_backup_info_err_2, 3000).show();
				return;
			}
			final Handler handler = new Handler(){
				
				// Each upload reports the bytes sent for its current file. When a report is
				// smaller than the previous one, a new file has started, and the previous file's
				// last count is added to serviceTotalSize. Example with backupDirSize 1000: file A
				// reports 300, then 600 (60%); file B reports 100, so serviceTotalSize becomes 600
				// and the bar shows 700, which is 70%.
				private long serviceTotalSize = 0;
				private long totalSize = 0;
				
				@Override
				public void handleMessage(Message msg) {
					// Message codes: 1 carries a byte count as a Long, 3 means every file
					// succeeded, 2 means at least one failed.
					if(msg.what == 1){ //更新进度条
						Long sizeTemp = (Long) msg.obj;
						if(sizeTemp != null){
							if(sizeTemp < totalSize){
								//说明有变动
								serviceTotalSize += totalSize;
							}
							totalSize = sizeTemp;
							sizeTemp += serviceTotalSize;
							// The sum is capped at backupDirSize, so the percentage never passes
							// 100.
							if(sizeTemp  > backupDirSize) sizeTemp = backupDirSize;
							progress.setProgress((int)(sizeTemp * 100 / backupDirSize));
						}
					}else if(msg.what == 3){
						//提示上传成功
						AlertDialog.Builder dialog = new AlertDialog.Builder(HistoryActivity.this);
						dialog.setTitle(R.string.history_remind_title);
						dialog.setMessage(R.string.history_remind_sucess);
						dialog.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//重新启动该表
								onResume();
							}
						});
						dialog.show();
						//关闭进度条
						progress.dismiss();
					}else if(msg.what == 2){
						AlertDialog.Builder dialog = new AlertDialog.Builder(HistoryActivity.this);
						dialog.setTitle(R.string.history_remind_title);
						dialog.setMessage(R.string.history_remind_fail);
						dialog.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						dialog.show();
						progress.dismiss();
					}
					super.handleMessage(msg);
				}
			};
			// Back cannot close the dialog; only its cancel button stops the upload.
			progress.setCancelable(false);
			progress.show();
			Thread t = new Thread(new Runnable(){
				@Override
				public void run() {
					Map<String,String> params = new HashMap<String,String>();
					String url = Constant.br_backup_url;
					String imei = SystemState.getMd5Imei(getApplicationContext());
					// The request identifies the user by username when the lock file has one, and
					// by the MD5 IMEI when the name is empty. Each of the four files gets a
					// freshly built map with these same keys.
					if(fileLockUtil.getUname().equals("")){
						params.put("imei", imei);
					}else{
						params.put("username", fileLockUtil.getUname());
					}
					params.put("timename", fileLockUtil.getTime()+"");
					int contactFlag = 0, smsFlag = 0, calllogFlag = 0, zipFlag = 0;
					// The upload order is contacts, then SMS, then call log (suffixes 101, 111 and
					// 131 on the time), then the zip. A file that is absent is skipped and its
					// flag stays 0.
					File contactsFile = new File(fileLockUtil.getPath() + "/dalrotia_" + fileLockUtil.getTime() + "101_backup.gz");
					if (contactsFile != null && contactsFile.exists() && contactsFile.isFile()) {
						contactFlag = http.breakPointUpload(url, params, contactsFile.getName(),contactsFile ,true , handler);
					}
					File smsFile = new File(fileLockUtil.getPath() + "/dalrotia_" + fileLockUtil.getTime() + "111_backup.gz");
					params = new HashMap<String,String>();
					if(fileLockUtil.getUname().equals("")){
						params.put("imei", imei);
					}else{
						params.put("username", fileLockUtil.getUname());
					}
					params.put("timename", fileLockUtil.getTime()+"");
					if (smsFile != null && smsFile.exists() && smsFile.isFile()) {
						smsFlag = http.breakPointUpload(url, params, smsFile.getName(),smsFile,true,handler);
					}
					File calllogFile = new File(fileLockUtil.getPath() + "/dalrotia_" + fileLockUtil.getTime() + "131_backup.gz");
					params = new HashMap<String,String>();
					if(fileLockUtil.getUname().equals("")){
						params.put("imei", imei);
					}else{
						params.put("username", fileLockUtil.getUname());
					}
					params.put("timename", fileLockUtil.getTime()+"");
					if (calllogFile != null && calllogFile.exists() && calllogFile.isFile()) {
						calllogFlag = http.breakPointUpload(url, params, calllogFile.getName(),calllogFile,true,handler);
					}
					File zipFile = new File(fileLockUtil.getPath() + "/dalrotia_backup_" + fileLockUtil.getTime() + ".zip");
					params = new HashMap<String,String>();
					if(fileLockUtil.getUname().equals("")){
						params.put("imei", imei);
					}else{
						params.put("username", fileLockUtil.getUname());
					}
					params.put("timename", fileLockUtil.getTime()+"");
					if (zipFile != null && zipFile.exists() && zipFile.isFile()) {
						zipFlag = http.breakPointUpload(url, params, zipFile.getName(),zipFile,true,handler);
					}
					// Success needs all four flags at 0, so files that were skipped count as
					// uploaded.
					if(contactFlag == 0 && smsFlag == 0 && calllogFlag == 0 && zipFlag == 0){
						// setSrState(true) is written back to the lock file, so getData's filter
						// drops it on the next reload.
						fileLockUtil.setSrState(true);
						fileLockUtil.writeToLockFile();
						// a stopped upload's row was deleted, a failed one's stays: one success row either way
						db.delLogInfo(fileLockUtil.getTime(), 1);
						db.insertLogInfo(1, fileLockUtil.getTime() + "", 1, fileLockUtil.getEmailPath(), fileLockUtil.getContent(), 0);
						// The worker thread reports only through handler messages, so the dialogs
						// and the progress bar are touched on the main thread.
						handler.sendEmptyMessage(3);
					}else{ //有一个上传失败，就显示失败提示框
						handler.sendEmptyMessage(2);
					}
				}
			});
			t.start();
		}else{
			Toast.makeText(HistoryActivity.this, R.string.remind_no_network, 3000).show();
			return;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Closes the helper shared with getData and the upload thread.
		db.close();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		//应该是耗时的，所以应该加个进度条
		final ProgressDialog progress = new ProgressDialog(HistoryActivity.this);
		progress.setMessage(this.getString(R.string.br_main_loading));
		progress.show();
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				// The worker thread only posts message 1; getData itself runs here on the main
				// thread, so the adapter's list is never changed from another thread.
				if(msg.what == 1){
					getData();
					// the divider between upload rows and log rows is not counted
					lastTimeText.setText(String.format(HistoryActivity.this.getString(R.string.operation_count_log),
							dataScan.size() - (data.size() > 0 && dataScan.size() > data.size() ? 1 : 0)));
					adapter.notifyDataSetChanged();
					// The header is hidden when there are no rows at all.
					if(dataScan.size() > 0){
						restoreListHeader.setVisibility(View.VISIBLE);
					}else{
						restoreListHeader.setVisibility(View.GONE);
					}
					progress.dismiss();
				}
				super.handleMessage(msg);
			}
		};

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		});
		t.start();
		super.onResume();
	}
	
	private void getData(){
		// Both lists are cleared first. When the backup folder is missing, only log rows are listed.
		data.clear();
		dataScan.clear();
		File backupRootDir = new File(sdcardPath);
		// When listFiles returns null, the whole block is skipped and neither list is filled, not
		// even with log rows.
		File[] files = backupRootDir.isDirectory() ? backupRootDir.listFiles(getFileFilter()) : new File[0];  //寻找该目录下的后缀名为.lock的文件
		if(files != null){
			String[] backupWayArray = getResources().getStringArray(R.array.backup_way_arry);
			for(File file : files){
				FileLockUtil fileLockUtil = FileLockUtil.getFileLockInfo(file);
				if(fileLockUtil == null) continue;
				// A lock file is listed only when isService and isSdState are true and isSrState
				// is false.
				if(!fileLockUtil.isService()) continue;
				if(!fileLockUtil.isSdState() || fileLockUtil.isSrState()) continue;
				Map<String, String> map = new HashMap<String, String>();
				map.put("isLockFile", "1");//不是数据库的信息项
				map.put("oper", "1");//这种肯定是做的备份的动作
				// Text is the backup label, the lock file's content, the "to" label and the second
				// backup-way name.
				map.put("info", getString(R.string.oper_backup) + fileLockUtil.getContent() + 
						getString(R.string.to) + backupWayArray[1]);
				map.put("isSplit", "0");
				map.put("date", "(" + format.format(new Date(fileLockUtil.getTime())) + ")");
				map.put("size", Long.toString(fileLockUtil.getSize()));
				map.put("time", fileLockUtil.getTime()+"");
				map.put("way", "1");
				// isSucess "2" marks the row as pending, which selects the resume/delete menu in
				// getView.
				map.put("isSucess", "2");
				dataScan.add(map);
			}	
			//从数据库中添加已有信息
			Cursor cs = db.queryAllLogInfo();
			for(int i = 0; i < cs.getCount(); i++){
				cs.moveToPosition(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("isLockFile", "0");//是数据库的信息项
				int way = cs.getInt(2);
				int oper = cs.getInt(0);
				map.put("way", way + "");
				map.put("oper", oper + "");
				String info;
				// Example: oper 2 with way 0 gives the restore label, the content, the "from"
				// label and the first backup-way name. Any oper other than 1 or 2 is shown as a
				// deletion.
				switch(oper){
				case 1:
					info = getString(R.string.oper_backup);
					break;
				case 2:
					info = getString(R.string.oper_restore);
					break;
				default:   //这种情况为删除
					info = getString(R.string.oper_del);
					break;
				}
				info += cs.getString(3);
				switch(oper){
				case 1:
					info += getString(R.string.to);
					break;
				case 2:
					info += getString(R.string.from);
					break;
				default:   //这种情况为删除
					info += getString(R.string.from);
					break;
				}
				switch(way){
				case 1:
					info += backupWayArray[1];
					break;
				case 2:
					// If column 5 cannot be read, the third backup-way name is used instead.
					try {
						info += cs.getString(5);
					} catch (Exception e) {
						info += backupWayArray[2];
					}
					break;
				default:
					info += backupWayArray[0];
					break;
				}
				map.put("date", "(" + format.format(new Date(cs.getLong(1))) + ")");
				map.put("info", info);
				map.put("time", cs.getString(1));
				map.put("size", "0");
				map.put("isSplit", "0");
				// State codes are mapped to display indexes: 0 becomes 1, 5 becomes 2, 6 becomes
				// 3, and 1 or any other code becomes 0. This keeps isSucess within 0 to 3 for the
				// resource tables in getView.
				switch(cs.getInt(4)){
				case 0:
					map.put("isSucess", "1");
					break;
				case 1:
					map.put("isSucess", "0");
					break;
				case 5:
					map.put("isSucess", "2");
					break;
				case 6:
					map.put("isSucess", "3");
					break;
				default:
					map.put("isSucess", "0");
				}
				data.add(map);
			}
			cs.close();
			
			//把data中的内容添加进dataScan中
			if(dataScan.size() == 0 || data.size() == 0){ //直接全部加入scan中
				dataScan.addAll(data);
			}else{
				//在锁定文件项与数据库项之间加入分割栏
				Map<String, String> map;
				// The divider fills every key that getView, delAll and onResume read, so none of
				// them meets a null value.
				map = new HashMap<String, String>();
				map.put("isLockFile", "0");
				map.put("oper", "1");
				map.put("info", "");
				map.put("isSplit", "1");
				map.put("date", "");
				map.put("way", "1");
				map.put("size", "0");
				map.put("time", "0");
				map.put("isSucess", "0");
				dataScan.add(map);
				dataScan.addAll(data);
			}
		}
	}
	
	private FileFilter getFileFilter(){
		if(lockFileFilter == null) lockFileFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String fileName = pathname.getName();
				// A 13-digit millisecond time plus the 5 characters of ".lock" gives the
				// 18-character names built elsewhere as time + ".lock".
				return (fileName.length() == 18 && fileName.endsWith(".lock"));
			}
		};
		return lockFileFilter;
	}
	
	private void getDirSize(File fs){
		if(fs == null || !fs.exists()) return;
		File[] files = fs.listFiles();
		// Only direct children are counted, and directories add nothing to the total.
		for (File file : files) {
			if(file == null) continue;
			if(!file.isDirectory()) backupDirSize =  backupDirSize + file.length();
		}
	}
}
