/*
 * Walks the user through confirming a backup: a summary page listing the selected data and total
 * size, an optional password page, then a hand-off to BackupProgressActivity with the password and
 * summary text. The field step records which page is shown, 1 for summary and 2 for password, so
 * the back key on the password page rebuilds the summary instead of leaving. On create, it marks
 * each of the first ten groups as encrypted or not, and this decides whether the summary leads to
 * the password page. startBackup checks the SD card, the network and the size limits for the
 * chosen ways before it launches the progress screen and finishes.
 */
package com.dalrotia.system.backup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.activity.TabPageActivity;
import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.system.backup.util.BrowseChildInfoV1;
import com.dalrotia.system.backup.util.GroupInfoV1;
import com.dalrotia.system.backup.util.GroupListV1;
import com.dalrotia.system.backup.util.PublicMethods;
import com.dalrotia.system.backup.util.SystemState;

import java.util.List;

public class BackupContentExamActivity extends TabPageActivity {
	/**
	 * 1 while the summary page is shown, 2 on the password page; onKeyDown reads it.
	 */
	private int step = 0;
	/**
	 * Names of the selected items joined by the backup separator; sent to the progress screen as
	 * the content extra.
	 */
	private String content;
	private List<GroupInfoV1> groupList;
	private String pwd;
	/**
	 * Byte total of the byte-sized groups only; count-based groups are left out, and the size
	 * limits in startBackup use this value alone.
	 */
	private long sizeLong = 0;
	/**
	 * True when any selected group is marked for encryption.
	 */
	private boolean isPwd;
	/**
	 * Becomes false when the user ticks the no-password box on the password page.
	 */
	private boolean isSetPwd;
	private boolean isSdcardWay;
	private boolean isEmailWay;
	private boolean isServerWay;

	private SharedPreferences brConfigShared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		brConfigShared = getSharedPreferences(SettingActivity.BR_SETTING_CONFIG, android.content.Context.MODE_PRIVATE);
		// The list must hold at least ten groups. Indexes 0, 1, 5, 6 and 9 are always marked
		// encrypted. Music, pictures, software, documents and video follow their sec_ settings,
		// which default to off.
		groupList = GroupListV1.getInstance(this).getList();

		/* 加密选项初始设置 */
		groupList.get(0).getGroup().setCrypt(true);
		groupList.get(1).getGroup().setCrypt(true);
		groupList.get(2).getGroup().setCrypt(brConfigShared.getBoolean("sec_mus", false));// 音乐
		groupList.get(3).getGroup().setCrypt(brConfigShared.getBoolean("sec_pic", false)); // 图片
		groupList.get(4).getGroup().setCrypt(brConfigShared.getBoolean("sec_soft", false)); // 软件
		groupList.get(5).getGroup().setCrypt(true);
		groupList.get(6).getGroup().setCrypt(true);
		groupList.get(7).getGroup().setCrypt(brConfigShared.getBoolean("sec_dom", false)); // 文档
		groupList.get(8).getGroup().setCrypt(brConfigShared.getBoolean("sec_mov", false)); // 视频
		groupList.get(9).getGroup().setCrypt(true);

		contentRemindPage();
	}

	/**
	 * 内容确认界面
	 */
	private void contentRemindPage() {
		// Resets step, isPwd and pwd on every entry, since this page is rebuilt when the user
		// comes back from the password page.
		step = 1;
		isPwd = false;
		pwd = "";
		setGuardView(R.layout.backup_content_exam);
		clearFooterButton();

		// Read again from settings each time; startBackup decides on these three fields.
		isServerWay = brConfigShared.getBoolean("way_service", true);
		isEmailWay = brConfigShared.getBoolean("way_email", false);
		isSdcardWay = brConfigShared.getBoolean("way_sdcard", false);
		ImageView emailImg = (ImageView) findViewById(R.id.email_img);
		ImageView sdcardImg = (ImageView) findViewById(R.id.sdcard_img);
		ImageView serviceImg = (ImageView) findViewById(R.id.service_img);
		if (isEmailWay) {
			emailImg.setVisibility(View.VISIBLE);
		}
		if (isSdcardWay) {
			sdcardImg.setVisibility(View.VISIBLE);
		}
		if (isServerWay) {
			serviceImg.setVisibility(View.VISIBLE);
		}

		content = "";
		sizeLong = 0;
		long aLong = 0;
		String splidMarket = getString(R.string.backup_split_market);
		for (final GroupInfoV1 group : groupList) {
			if (group.getGroup().isCheckbox() && group.getGroup().getSize() > 0) {
				int groupNo = group.getGroup().getNo();
				if (group.getGroup().isCrypt()) {
					isPwd = true; /* 有选择需要加密设置，必须签密 */
				}
				// Groups 1010 to 1014 are counted by entries: their size adds to aLong and only
				// the group name is listed. Other groups add their size to sizeLong in bytes and
				// list each selected child with a size above zero. Example: group 1010 of size 50
				// plus another group of 3,000,000 bytes gives aLong 50 and sizeLong 3,000,000.
				if (groupNo == 1010 || groupNo == 1011 || groupNo == 1013 //
						|| groupNo == 1014 || groupNo == 1012) {
					content += splidMarket + group.getGroup().getGroupName();
					aLong += group.getGroup().getSize();
				} else {
					sizeLong += group.getGroup().getSize();
					for (final BrowseChildInfoV1 child : group.getChild()) {
						if (child.isSelect() && child.getSize() > 0) {
							content += splidMarket + child.getChildName();
						}
					}
				}
			}
		}
		// Drops the first character, the leading separator, on the basis that the separator string
		// is one character; needs at least one name added above.
		content = content.substring(1, content.length());
		final TextView totalTextView = (TextView) findViewById(R.id.total_size);
		// Shows bytes when any byte-sized group was selected; the entry count is shown only when
		// every selected group is a counted group, for example 50 followed by the unit string.
		if (sizeLong > 0) {
			totalTextView.setText(PublicMethods.formatSize(sizeLong));
		} else {
			totalTextView.setText(aLong + getString(R.string.units_count_2));
		}
		final TextView infoText = (TextView) findViewById(R.id.info_string);
		infoText.setText(content);

		setFooterLeftButton(R.string.btn_resvie, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatabaseHelper dh = new DatabaseHelper(BackupContentExamActivity.this);
				dh.insertUserAppPopularityBycatagory(BackupContentExamActivity.this, 1203);
				dh.close();

				finish();
			}
		});

		setFooterMidButton(R.drawable.change_net_normal, R.string.btn_backup_chang_net, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system wireless settings; on return, onResume refreshes the network
				// line.
				Intent it = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				BackupContentExamActivity.this.startActivityForResult(it, 0);
			}
		});

		// A selected encrypted group makes the right button lead to the password page; otherwise
		// it starts the backup at once with an empty password.
		if (isPwd) {
			setFooterRightButton(R.string.btn_next, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setPwdView();
				}
			});
		} else {
			setFooterRightButton(R.string.btn_start_backup, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					/* 备份开始界面 */
					DatabaseHelper dh = new DatabaseHelper(BackupContentExamActivity.this);
					dh.insertUserAppPopularityBycatagory(BackupContentExamActivity.this, 1202);
					dh.close();

					startBackupStepOne();
				}
			});
		}
	}

	/**
	 * 设置备份加密
	 */
	private void setPwdView() {
		step = 2;
		// Starts true to match the no-password box, which is unticked below.
		isSetPwd = true;
		setGuardView(R.layout.backup_set_pwd);

		final EditText pwdEdit = (EditText) findViewById(R.id.pwd);
		final EditText pwdEdit1 = (EditText) findViewById(R.id.pwd1);
		pwdEdit.setText("");
		pwdEdit1.setText("");

		CheckBox isSetPwdCheckBox = (CheckBox) findViewById(R.id.is_pwd);
		isSetPwdCheckBox.setChecked(false);
		isSetPwdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A ticked box means no password: both fields are disabled, and startBackupStepTwo
				// sends an empty password.
				isSetPwd = !isChecked;
				pwdEdit.setEnabled(isSetPwd);
				pwdEdit1.setEnabled(isSetPwd);
			}
		});

		CheckBox isShowPwdCheckBox = (CheckBox) findViewById(R.id.is_show_pwd);
		isShowPwdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Switches both fields between visible and masked text without clearing what
					// was typed.
					pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					pwdEdit1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					pwdEdit1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

				}
			}
		});

		clearFooterButton();

		setFooterLeftButton(R.string.btn_resvie, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatabaseHelper dh = new DatabaseHelper(BackupContentExamActivity.this);
				dh.insertUserAppPopularityBycatagory(BackupContentExamActivity.this, 1203);
				dh.close();

				contentRemindPage();
				// Called directly so the rebuilt summary page gets its network line, which
				// onResume fills only when that view is present.
				onResume();
			}
		});

		setFooterRightButton(R.string.btn_start_backup, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatabaseHelper dh = new DatabaseHelper(BackupContentExamActivity.this);
				dh.insertUserAppPopularityBycatagory(BackupContentExamActivity.this, 1202);
				dh.close();

				if (isSetPwd) {
					String pwd1 = pwdEdit.getText().toString();
					String pwd2 = pwdEdit1.getText().toString();
					// Both entries must match and have at least 6 characters; for example, abc12
					// has 5 characters and is rejected with a toast.
					if (!pwd2.equals(pwd1) || pwd1.length() <= 5) {
						Toast.makeText(BackupContentExamActivity.this, R.string.remind_pwd_err, 2000).show();
					} else {
						pwd = pwd1;
						startBackupStepTwo();
					}
				} else {
					startBackupStepTwo();
				}
			}
		});
	}

	/**
	 * 备份进度界面 步骤1 不使用加密
	 */
	private void startBackupStepOne() {
		// Reached only from the summary page when no selected group needs encryption, so the
		// password sent here is empty.
		pwd = "";
		startBackup(pwd);
	}

	/**
	 * 备份进度界面 步骤2
	 */
	private void startBackupStepTwo() {
		// Clears any earlier password when the no-password box is ticked.
		if (!isSetPwd) {
			pwd = "";
		}
		startBackup(pwd);
	}

	private void startBackup(String pwd) {
		if (!SystemState.sdIsAvailable()) {
			Toast.makeText(this, R.string.remind_sdcard_busy, 3000).show();
		} else if (!isServerWay && !isEmailWay || SystemState.getNetworkState(getApplicationContext()) != 0) {
			Intent it = new Intent();
			it.setClass(this, BackupProgressActivity.class);
			if ((isServerWay && sizeLong > 20971520L) //
					|| (isEmailWay && sizeLong > 10485760L)) {
				Toast.makeText(this, R.string.backup_file_size_too_muchup, 5000).show();
			} else {
				it.putExtra("pwd", pwd);
				it.putExtra("content", content);
				it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(it);
				// Finishing removes this confirmation, so back from the progress screen does not
				// return to it.
				finish();
			}
		} else {
			Toast.makeText(this, R.string.remind_network_none_1, 3000).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Only the password page handles back itself; on the summary page back goes to super.
			if (step == 2) {
				contentRemindPage();
				onResume(); // fills the network line of the rebuilt page, as the back button does
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		try {
			// remid_info is found only in the summary layout; on the password page the lookup
			// gives null and nothing changes.
			TextView remindNetStateTextView = (TextView) findViewById(R.id.remid_info);
			if (remindNetStateTextView != null) {
				String netWorkWay = "";
				int state = SystemState.getNetworkState(this);
				// States 0 to 3 map to no network, Wi-Fi, GPRS and 3G text; any other value leaves
				// the way text empty.
				switch (state) {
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
				remindNetStateTextView.setText(String.format(getString(R.string.backup_remind_info), netWorkWay));
			}
		} catch (Exception e) {
		}
		super.onResume();
	}

}
