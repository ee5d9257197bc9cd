/*
 * Reuses the single-line form of ModifyEmailActivity to send an account name or email to
 * lostPassword, then shows the email address the server reports and closes once the dialog is
 * acknowledged.
 */
package com.dalrotia.member.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalrotia.mp.MpApi;
import com.dalrotia.system.backup.R;

/**
 * 找回密码：按用户名或邮箱请服务器找回，显示服务器的答复
 */
public class LostPasswordActivity extends ModifyEmailActivity {
	private String mEmail;

	@Override
	protected int titleId() {
		return R.string.member_lost_password;
	}

	@Override
	protected int errorId() {
		return R.string.member_lost_password_none;
	}

	@Override
	protected String send(MpApi mp, String value) {
		MpApi.LoginResponse response = mp.lostPassword(value);
		if (response == null)
			return null;
		// Kept for saved(), which the base handler calls on the UI thread only after this returns
		// "1002".
		mEmail = response.email;
		return response.error;
	}

	@Override
	protected void saved(String value) {
		// Replaces ModifyEmailActivity.saved, so nothing is stored in UserPreference, and finish
		// waits for the OK tap instead of following a toast.
		new AlertDialog.Builder(this).setMessage(getString(R.string.member_lost_password_sent, mEmail))
				.setPositiveButton(R.string.member_dialog_button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}
}
