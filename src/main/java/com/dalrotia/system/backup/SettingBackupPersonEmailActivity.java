/*
 * Edits the email address saved under EMAIL_TO in the BR_SETTING_CONFIG preferences, prefilling
 * the field with the stored value. The sure button, the back button and the back key all validate
 * through PublicMethods.isEmail. Only the sure button keeps the screen open when the text is
 * invalid.
 */
package com.dalrotia.system.backup;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.activity.TabPageActivity;
import com.dalrotia.system.backup.util.PublicMethods;

public class SettingBackupPersonEmailActivity extends TabPageActivity{
	
	public static final String  EMAIL_TO = "email_to" ;
	private TextView editEmail ;
	/**
	 * One Editor serves the whole activity; each save path commits it.
	 */
	private SharedPreferences shared  = null ;
	private Editor editor = null ;
	/**
	 * Set from the way_email extra; the way_email flag is written only when this is true.
	 */
	private boolean isFromWay ;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setBackgroundImage(R.drawable.all_screen);
		shared = getSharedPreferences(SettingActivity.BR_SETTING_CONFIG, MODE_PRIVATE);
		editor = shared.edit();
		
		setGuardView(R.layout.setting_backup_person_email);
		editEmail = (TextView)findViewById(R.id.edit_email);
		editEmail.setText(shared.getString(EMAIL_TO, ""));
		isFromWay = getIntent().getBooleanExtra("way_email", false);
		
		setFooterLeftButton(R.string.btn_resvie, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish runs whatever resive decides, so invalid text is left unsaved with only a
				// toast.
				resive();
				finish();
			}
		});
		
		setFooterRightButton(R.string.btn_sure, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A valid address is saved and closes the screen; invalid text keeps the stored
				// address and the screen open.
				String eamilPath = editEmail.getText().toString();
				if(PublicMethods.isEmail(eamilPath)){
					editor.putString(EMAIL_TO, eamilPath);
					if(isFromWay){
						editor.putBoolean("way_email", true);
					}
					editor.commit();
					finish();
				}else{
					if(isFromWay){
						editor.putBoolean("way_email", false);
					}
					editor.commit();
					Toast.makeText(SettingBackupPersonEmailActivity.this, R.string.remind_email_path_err, 3 * 1000).show();
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// resive runs before the superclass sees the key; repeated presses skip it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.resive();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Leaving saves a valid typed address, as the sure button does; way_email follows whether the
	 * typed text is valid.
	 */
	private void resive(){
		String eamilPath = editEmail.getText().toString();
		if(PublicMethods.isEmail(eamilPath)){
			editor.putString(EMAIL_TO, eamilPath);
			if(isFromWay){
				editor.putBoolean("way_email", true);
			}
			editor.commit();
		}else{
			if(isFromWay){
				editor.putBoolean("way_email", false);
			}
			Toast.makeText(this, R.string.remind_email_path_err, 3 * 1000).show();
			editor.commit();
		}
	}
	
}
