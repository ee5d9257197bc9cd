/*
 * Shows the restore confirmation page for a backup described by the FileLockUtil in the starting
 * intent, asks for a password when the backup has one, and hands off to RestoreProgressActivity. A
 * backup counts as unprotected when its stored verification bytes equal
 * BackupProgressActivity.getVerifPwdString of an empty string. For a service backup (way not 0)
 * that looks unprotected, a background thread first fetches fresh verification bytes from the
 * server, stores them in the lock file and posts the outcome to a Handler on the UI thread. step
 * lets the back key return from the password page to the first page.
 */
package com.dalrotia.system.backup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.activity.TabPageActivity;
import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.mp.http.HttpConnectDalrotia;
import com.dalrotia.system.backup.util.Constant;
import com.dalrotia.system.backup.util.FileLockUtil;
import com.dalrotia.system.backup.util.MD5;
import com.dalrotia.system.backup.util.PublicMethods;
import com.dalrotia.system.backup.util.SystemState;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class RestoreContextExamActivity extends TabPageActivity {
	private String content;
	private long sizeLong = 0;
	private boolean isPwd = false;
	private String pwd;
	private int way;
	/**
	 * The background fetch may replace its verification bytes and rewrite its lock file; it is
	 * then passed on to the progress screen.
	 */
	private FileLockUtil lockUtil;
	private int step = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lockUtil = getIntent().getParcelableExtra(
				"lockUitl");
		// way must arrive as a numeric string extra, because Integer.parseInt throws on null or
		// non-numeric text.
		way = Integer.parseInt(getIntent().getStringExtra(
				"way"));
		this.contentRemindPage();
	}

	/**
	 * Rebuilds the first page from scratch and decides whether a password is needed; verifString
	 * is final because the background thread compares the server's bytes against it.
	 */
	private void contentRemindPage() {
		step = 1;
		isPwd = false;
		pwd = "";
		setGuardView(R.layout.restore_start);
		clearFooterButton();
		final byte[] verifString = BackupProgressActivity
				.getVerifPwdString("");
		if (PublicMethods.compareByteArray(lockUtil.getVerifPwd(), verifString)) {
			isPwd = false;
		} else {
			isPwd = true;
		}

		content = "";
		content = lockUtil.getContent();
		sizeLong = lockUtil.getSize();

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
						Intent it = new Intent(
								Settings.ACTION_WIRELESS_SETTINGS);
						it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivityForResult(it, 0);
					}
				});

		if (isPwd) {
			setFooterRightButton(R.string.btn_next, new OnClickListener() {

				@Override
				public void onClick(View v) {
					setPwdView();
				}
			});
		} else {
			/******* 不设密码 ********/
			setFooterRightButton(R.string.restore_btn_startrestore,
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// SD-card backups start at once on the local bytes; service backups
							// ask the server first, because the fetched bytes can turn the backup
							// into a protected one.
							if (way == 0) {
								// 不设密码的
								startRestore("",
										RestoreContextExamActivity.this.way,
										lockUtil);
							} else {

								final ProgressDialog progress = new ProgressDialog(
										RestoreContextExamActivity.this);
								progress.setMessage(getString(R.string.backup_exam_pwd));
								progress.show();

								// Created on the UI thread, so handleMessage may touch views: 1
								// opens the password page, 2 restores without a password, 3
								// reports a fetch error, and each case dismisses the dialog.
								final Handler handler = new Handler() {
									@Override
									public void handleMessage(Message msg) {
										if (msg.what == 1) {
											setPwdView();
										} else if (msg.what == 2) {
											startRestore(
													"",
													RestoreContextExamActivity.this.way,
													lockUtil);
										} else if (msg.what == 3) {
											// 获取服务器验证数据异常
											Toast.makeText(
													RestoreContextExamActivity.this,
													R.string.get_backup_verif_err,
													3 * 1000).show();
										}
										progress.dismiss();
										super.handleMessage(msg);
									}
								};

								Thread t = new Thread(new Runnable() {

									@Override
									public void run() {
										// The backup is named by account name when lockUtil has
										// one, else by SystemState.getMd5Imei, plus its time as
										// the timename parameter.
										Map<String, String> map = new HashMap<String, String>();
										if (!lockUtil.getUname().equals("")) {
											map.put("username",
													lockUtil.getUname());
										} else {
											map.put("imei",
													SystemState
															.getMd5Imei(RestoreContextExamActivity.this
																	.getApplicationContext()));
										}
										map.put("timename",
												new StringBuilder(String
														.valueOf(lockUtil
																.getTime()))
														.toString());
										HttpConnectDalrotia http = new HttpConnectDalrotia();
										HttpURLConnection conn;
										try {
											conn = http
													.connectByGet(
															Constant.br_get_encryption,
															map);
											InputStream is = conn
													.getInputStream();
											// The server answers with 32 verification bytes,
											// which may arrive in several reads. Fewer counts as
											// a failure and ends in message 3.
											byte[] ver = new byte[32];
											int len = 0, n;
											while (len < 32 && (n = is.read(ver, len, 32 - len)) > 0)
												len += n;
											// The fetched bytes are saved to the lock file before
											// the comparison, so the password page then checks
											// against the server's bytes; bytes equal to the
											// empty-password bytes mean no password.
											if (len == 32) {
												// 重新设置验证密码
												lockUtil.setVerifPwd(ver);
												// 写到文件
												lockUtil.writeToLockFile();

												// Both branches return, so message 3 is sent only
												// after a short read or an exception.
												if (PublicMethods
														.compareByteArray(ver,
																verifString)) {
													handler.sendEmptyMessage(2);
													return;
												} else {
													handler.sendEmptyMessage(1);
													return;
												}
											}
											is.close();
										} catch (Exception e) {
											e.printStackTrace();

										}
										handler.sendEmptyMessage(3);
									}
								});
								t.start();

							}
						}
					});
		}
	}

	/**
	 * The typed text is MD5-hashed, passed through BackupProgressActivity.getVerifPwdString and
	 * compared with lockUtil's verification bytes; a match starts the restore with the plain
	 * password, and a mismatch keeps the page with a toast.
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

						byte[] ver = BackupProgressActivity
								.getVerifPwdString(MD5.getMD5(pwd.getBytes()));
						if (PublicMethods.compareByteArray(
								lockUtil.getVerifPwd(), ver)) {
							RestoreContextExamActivity.this.pwd = pwd;
							startRestore(RestoreContextExamActivity.this.pwd,
									RestoreContextExamActivity.this.way,
									lockUtil);
						} else {
							Toast.makeText(RestoreContextExamActivity.this,
									R.string.remind_pwd_err_1, 2 * 1000).show();
						}

					}
				});
	}

	/**
	 * A usage entry with category 1302 is recorded before the SD-card check, so it is written even
	 * when the card is busy and the restore does not start.
	 */
	private void startRestore(String pwd, int way, FileLockUtil lockUtil) {
		// 记录使用统计
		DatabaseHelper dh = new DatabaseHelper(this);
		dh.insertUserAppPopularityBycatagory(this,
				1302);
		dh.close();

		if (!SystemState.sdIsAvailable()) {
			Toast.makeText(this, R.string.remind_sdcard_busy, 3 * 1000).show();
		} else {
			Intent it = new Intent();
			it.setClass(this, RestoreProgressActivity.class);
			it.putExtra("pwd", pwd);
			it.putExtra("way", way);
			// lockUtil travels as a Parcelable extra, carrying any verification bytes fetched from
			// the server.
			it.putExtra("lockUtil", lockUtil);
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
			if (step == 2) {
				contentRemindPage();
				onResume(); // fills the network line of the rebuilt page, as the back button does
				return false;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Network states 0 to 3 map onto the none, Wi-Fi, GPRS and 3G strings, and others leave the
	 * type empty; exceptions are swallowed so super.onResume is always reached.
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
