/*
 * Changes the member's phone number with the same flow as ModifyEmailActivity, sending field
 * "phone" and overriding store so a success saves the phone number instead of the email.
 */
package com.dalrotia.member.ui;

import com.dalrotia.member.data.UserPreference;
import com.dalrotia.mp.MpApi;
import com.dalrotia.system.backup.R;

/**
 * 修改登录用户的手机号码，成功后存入UserPreference
 */
public class ModifyUserPhoneActivity extends ModifyEmailActivity {

	@Override
	protected int titleId() {
		return R.string.member_modifyphone;
	}

	@Override
	protected String send(MpApi mp, String value) {
		return mp.modifyUserInfo("phone", value);
	}

	@Override
	protected void store(String value) {
		UserPreference.setPhoneNumber(this, value);
	}
}
