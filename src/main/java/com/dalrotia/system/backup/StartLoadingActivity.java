/*
 * Decides where launch goes from the isAggressListener flag in agree_setting: straight to
 * MainActivity when it is set, otherwise LicenseActivity first, re-reading the flag when that
 * screen returns.
 */
package com.dalrotia.system.backup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalrotia.system.backup.util.PolicyUrl;

/**
 * 启动界面：未同意许可协议时先显示LicenseActivity，同意后进入MainActivity，不同意则退出
 */
public class StartLoadingActivity extends Activity {
	/** 许可协议是否同意（isAggressListener）所在的SharedPreferences */
	public static final String AGREE_SETTING = "agree_setting";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 政策服务器的设置要在Constant生成各地址之前生效
		PolicyUrl.setDomain(this);
		if (isAgreed()) {
			startMain();
		} else {
			startActivityForResult(new Intent(this, LicenseActivity.class), 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request and result codes are ignored; only the stored flag decides, so
		// LicenseActivity must save it before it finishes.
		if (isAgreed()) {
			startMain();
		} else {
			finish();
		}
	}

	private boolean isAgreed() {
		return getSharedPreferences(AGREE_SETTING, MODE_PRIVATE).getBoolean("isAggressListener", false);
	}

	private void startMain() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
