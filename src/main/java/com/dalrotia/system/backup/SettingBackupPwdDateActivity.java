/*
 * Shows one checkbox per file group, loads each from the preferences with false as the default,
 * and saves it as soon as it is clicked, so the confirm button only closes the screen.
 */
package com.dalrotia.system.backup;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

import com.dalrotia.activity.TabPageActivity;

/**
 * Chooses which file groups a backup password protects (sec_pic, sec_mus, sec_soft, sec_dom,
 * sec_mov in the br_setting_config preferences).
 */
public class SettingBackupPwdDateActivity extends TabPageActivity {

	/**
	 * IDS and KEYS are paired by index, so IDS[i] is the checkbox for KEYS[i] and both arrays must
	 * keep the same order and length.
	 */
	private static final int[] IDS = { R.id.sec_pic, R.id.sec_mus, R.id.sec_soft, R.id.sec_dom, R.id.sec_mov };
	private static final String[] KEYS = { "sec_pic", "sec_mus", "sec_soft", "sec_dom", "sec_mov" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBackgroundImage(R.drawable.all_screen);
		final SharedPreferences shared = getSharedPreferences(SettingActivity.BR_SETTING_CONFIG, MODE_PRIVATE);
		setGuardView(R.layout.setting_backup_pwd_date);
		for (int i = 0; i < IDS.length; i++) {
			// Copied into a final local on each pass so each listener writes its own key.
			final String key = KEYS[i];
			CheckBox check = (CheckBox) findViewById(IDS[i]);
			check.setChecked(shared.getBoolean(key, false));
			check.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shared.edit().putBoolean(key, ((CheckBox) v).isChecked()).commit();
				}
			});
		}

		setFooterRightButton(R.string.btn_sure, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
