/*
 * Shows three backup-way checkboxes backed by br_setting_config. The SD card and server flags are
 * saved together whenever either box is clicked. Checking email opens
 * SettingBackupPersonEmailActivity, and unchecking it clears the flag here. onResume reloads all
 * three boxes, so coming back from the email screen shows whatever it saved.
 */
package com.dalrotia.system.backup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

import com.dalrotia.activity.TabPageActivity;

/**
 * Chooses the backup ways (way_sdcard, way_service, way_email) in the br_setting_config
 * preferences. Turning email on opens the email screen, which writes way_email itself.
 */
public class SettingBackupWayActivity extends TabPageActivity {

	private SharedPreferences shared;
	private CheckBox sdcardCheck, serviceCheck, emailCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBackgroundImage(R.drawable.all_screen);
		shared = getSharedPreferences(SettingActivity.BR_SETTING_CONFIG, MODE_PRIVATE);
		setGuardView(R.layout.setting_backup_way);
		sdcardCheck = (CheckBox) findViewById(R.id.way_sdcard);
		serviceCheck = (CheckBox) findViewById(R.id.way_service);
		emailCheck = (CheckBox) findViewById(R.id.way_email);

		OnClickListener save = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both flags are written from the current box states, whichever box was clicked.
				shared.edit().putBoolean("way_sdcard", sdcardCheck.isChecked())
						.putBoolean("way_service", serviceCheck.isChecked()).commit();
			}
		};
		sdcardCheck.setOnClickListener(save);
		serviceCheck.setOnClickListener(save);
		emailCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (emailCheck.isChecked()) {
					Intent it = new Intent(SettingBackupWayActivity.this, SettingBackupPersonEmailActivity.class);
					// way_email is not saved here; if the email screen does not save it, onResume
					// resets the box from the stored value.
					it.putExtra("way_email", true);
					startActivity(it);
				} else {
					shared.edit().putBoolean("way_email", false).commit();
				}
			}
		});

		setFooterRightButton(R.string.btn_sure, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Settings are already saved by the click listeners; RESULT_OK only tells the
				// caller the user confirmed.
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		sdcardCheck.setChecked(shared.getBoolean("way_sdcard", false));
		// Server defaults to true while the other two default to false, so with nothing stored the
		// server box shows checked.
		serviceCheck.setChecked(shared.getBoolean("way_service", true));
		emailCheck.setChecked(shared.getBoolean("way_email", false));
	}
}
