/*
 * Shows the confirmation page for restoring an old-format backup file and, when that backup
 * carries a password, a password page that is checked before handing off to
 * OldRestoreProgressActivity. onCreate loads the backup's info through OldBateUtil from the
 * intent's file path. The step field tells onKeyDown which page is shown, so back from the
 * password page returns to the first page.
 */
package com.dalrotia.system.backup;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.activity.TabPageActivity;
import com.dalrotia.system.backup.util.OldBackupInfo;
import com.dalrotia.system.backup.util.OldBateUtil;
import com.dalrotia.system.backup.util.PublicMethods;
import com.dalrotia.system.backup.util.SystemState;

import java.io.File;

public class OldRestoreContextExamActivity extends TabPageActivity{
	
	private String content ;
	private long sizeLong = 0 ;
	private boolean  isPwd = false ;
	private String pwd ;
	/**
	 * 0 shows the SD-card picture and any other value the service picture; the value is passed
	 * unchanged to the progress screen.
	 */
	private int way ;
	private OldBateUtil oldBateUtil;    
	private OldBackupInfo oldInfo;
	/**
	 * 1 on the first page, 2 on the password page; onKeyDown reads it.
	 */
	private int step = 0 ;//判断屏幕
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String oldFilePaht = getIntent().getStringExtra("oldFilePath");
		File oldFile = new File(oldFilePaht);
		oldBateUtil = new OldBateUtil(oldFile);
		oldInfo = oldBateUtil.getOldInfo();
		way = getIntent().getIntExtra("way", 0);
		// Without backup info the activity shows an error and finishes without building a page.
		if(oldInfo == null){
			Toast.makeText(this, R.string.restore_old_file_err , 3 * 1000).show();
			finish();
		}else{
			contentRemindPage();
		}
	}
	
	/**
	 * Rebuilds the first page from scratch, replacing the layout and clearing the footer before
	 * looking up views, so it can run again on return from the password page; it also resets pwd
	 * and step.
	 */
	private void contentRemindPage(){
		//第一步
		step = 1;
		isPwd = false ;
		pwd = "";
		setGuardView(R.layout.restore_start);
		clearFooterButton();
		isPwd = oldInfo.isPwd();
		content = oldInfo.getContent();
		sizeLong = oldBateUtil.getBackupFile().length();

		ImageView wayImg = (ImageView) findViewById(R.id.email_img);
		if (way == 0) {
			wayImg.setImageResource(R.drawable.sdcard_start);
		} else {
			wayImg.setImageResource(R.drawable.service_start);
		}

		TextView totalTextView = (TextView) findViewById(R.id.total_size);
		totalTextView.setText(PublicMethods.formatSize(sizeLong));
		TextView infoText = (TextView) findViewById(R.id.info_string);
		infoText.setText(content);

		setFooterLeftButton(R.string.btn_resvie, new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setFooterMidButton(R.drawable.change_net_normal,
				R.string.btn_backup_chang_net, new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent it = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivityForResult(it, 0);
					}
				});

			// A protected backup leads to the password page; otherwise the restore starts at once
			// with an empty password.
			if (isPwd) {
					setFooterRightButton(R.string.btn_next,
									new OnClickListener() {

										@Override
										public void onClick(View v) {
											setPwdView();
										}
									});
								} else {
					/**** 不设密码 *******/
					setFooterRightButton(R.string.restore_btn_startrestore,
									new OnClickListener() {

										@Override
										public void onClick(View v) {
											startRestore("", way);
										}
									});
								}
	   }
	
	/**
	 * The typed text is accepted only when OldBateUtil.getOldExamPwdVerif of it equals the exam
	 * value in the backup info; otherwise a toast appears and the page stays.
	 */
	private void setPwdView() {
		step = 2;
		setGuardView(R.layout.restore_set_pwd);
		final EditText pwdEdit = (EditText) findViewById(R.id.edit_pwd);
		pwdEdit.setText("");
		clearFooterButton();
		setFooterLeftButton(R.string.btn_resvie, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				contentRemindPage();
				onResume();
			}
		});

		setFooterRightButton(R.string.restore_btn_startrestore,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						String pwd = pwdEdit.getText().toString();
						if(oldInfo.getExam().equals(OldBateUtil.getOldExamPwdVerif(pwd))){
							OldRestoreContextExamActivity.this.pwd = pwd;
							startRestore(OldRestoreContextExamActivity.this.pwd, way);
						}else{
							Toast.makeText(OldRestoreContextExamActivity.this, 
									R.string.remind_pwd_err_1, 2 * 1000).show();
						}
						
					}
				});
	}

	/**
	 * Proceeds only when SystemState reports the SD card available; otherwise a toast appears and
	 * the page stays, so the press can be retried.
	 */
	private void startRestore(String pwd,int way) {
		if (!SystemState.sdIsAvailable()) {
			Toast.makeText(this, R.string.remind_sdcard_busy, 3 * 1000).show();
		} else {
			Intent it = new Intent();
			it.setClass(this,  OldRestoreProgressActivity.class);
			it.putExtra("pwd", pwd);
			it.putExtra("way", way);
			it.putExtra("oldFilePath", oldBateUtil.getBackupFile().getAbsolutePath());
			it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(it);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first back press is handled: on the password page it rebuilds the first page and
		// returns false; elsewhere it finishes and still calls the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(step == 2){
				contentRemindPage();
				onResume(); // fills the network line of the rebuilt page, as the back button does
				return false;
			}else{
				finish();
			}
			
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Maps network states 0 to 3 onto the none, Wi-Fi, GPRS and 3G strings, and other values leave
	 * the type empty; a missing view skips the update, and exceptions are swallowed so
	 * super.onResume is always reached.
	 */
	@Override
	protected void onResume() {
		try {
			TextView remindNetStateTextView = (TextView) findViewById(R.id.remid_info);
			if (remindNetStateTextView != null) {
				int netState = SystemState.getNetworkState(this);
				String netWorkWay = "";
				switch (netState) {
				case 0:
					netWorkWay = getString(R.string.remind_network_none);
					break;
				case 1:
					netWorkWay = getString(R.string.remind_network_wifi);
					break;
				case 2:
					netWorkWay = getString(R.string.remind_network_gprs);
					break;
				case 3:
					netWorkWay = getString(R.string.remind_network_3g);
					break;
				default:
					break;
				}
				remindNetStateTextView.setText(String.format(
						getString(R.string.backup_remind_info), netWorkWay));
			}
		} catch (Exception p) {

		}
		super.onResume();
	}
}
