/*
 * Changes the logged-in member's email through the ModifyPasswordActivity form. Once the server
 * accepts, store() saves the value locally; subclasses replace store() for other fields.
 */
package com.dalrotia.member.ui;

import android.os.Bundle;
import android.text.method.SingleLineTransformationMethod;

import com.dalrotia.member.data.UserPreference;
import com.dalrotia.mp.MpApi;
import com.dalrotia.system.backup.R;

/**
 * 修改登录用户的邮箱，成功后存入UserPreference
 */
public class ModifyEmailActivity extends ModifyPasswordActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets a single-line transformation on the shared field so the typed value is displayed as
		// entered, on one line.
		mValueEditText.setTransformationMethod(SingleLineTransformationMethod.getInstance());
	}

	@Override
	protected int titleId() {
		return R.string.member_modifyemail;
	}

	@Override
	protected String send(MpApi mp, String value) {
		return mp.modifyUserInfo("email", value);
	}

	@Override
	protected void saved(String value) {
		// store runs before super.saved, which shows the toast and finishes the activity.
		store(value);
		super.saved(value);
	}

	protected void store(String value) {
		UserPreference.setEmail(this, value);
	}
}
