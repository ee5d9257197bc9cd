/*
 * Shows the signed-in user's name, getUserIntegral value, email and phone, all read from
 * UserPreference, with buttons to change the password, email or phone. Each change button opens
 * CheckPasswordActivity with a "flag" extra of "1", "2" or "3". That screen uses the flag to set
 * its title and to choose the edit screen that follows the password check. setIntentData runs in
 * onCreate and again in onResume, so values changed on those screens show when the user comes
 * back.
 */
package com.dalrotia.member.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalrotia.member.data.UserPreference;
import com.dalrotia.system.backup.R;

public class LoginedMainActivity extends Activity {
	private final String TAG = "LoginedMainActivity";
	private Button mModifyPasswordButton;
	private Button mModifyEmailButton;
	private Button mModifyPhoneButton; // 修改手机press
	private Button mReturnLoginedButton; // 返回 press
	private TextView mUserNameTextView;
	private TextView mIntegralTextView;
	private TextView mEmailTextView;
	private TextView mPhoneNumberTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logined_main);
		mModifyPasswordButton = (Button) findViewById(R.id.ModifyPasswordButton);
		mModifyPasswordButton.setOnClickListener(mModifyPasswordListener);
		mModifyEmailButton = (Button) findViewById(R.id.ModifyEmailButton);
		mModifyEmailButton.setOnClickListener(mModifyEmailListener);
		mModifyPhoneButton = (Button) findViewById(R.id.ModifyPhoneButton);
		mModifyPhoneButton.setOnClickListener(mModifyPhoneListener);
		mReturnLoginedButton = (Button) findViewById(R.id.ReturnLoginedButton);
		mReturnLoginedButton.setOnClickListener(returnLoginedListener);
		mUserNameTextView = (TextView) findViewById(R.id.UserNameTextView);
		mIntegralTextView = (TextView) findViewById(R.id.IntegralTextView);
		mEmailTextView = (TextView) findViewById(R.id.EmailTextView);
		mPhoneNumberTextView = (TextView) findViewById(R.id.PhoneNumberTextView);
		setIntentData();
	}

	/**
	 * Rewrites all four text views on each call, so repeated calls simply refresh the values.
	 */
	private void setIntentData() {
		mUserNameTextView.setText(UserPreference.getUsername(this));
		mIntegralTextView.setText(UserPreference.getUserIntegral(this));

		String email = UserPreference.getEmail(this);
		Log.d(TAG, "emial is " + email);

		// null and "" both give an empty field, while the stored text "null" shows a single space,
		// so that literal word is never displayed.
		if (email == null) {
			mEmailTextView.setText("");
		} else if (email.equals("null")) {
			mEmailTextView.setText(" ");
		} else {
			if (!email.equals("")) {
				mEmailTextView.setText(email);
			} else {
				Log.d(TAG, "emial is cccc " + email);
				mEmailTextView.setText("");
			}
		}

		String phoneNumber = UserPreference.getPhoneNumber(this);
		// Unlike email, the phone number is used with no null check, so
		// UserPreference.getPhoneNumber must return a non-null string here.
		if (!phoneNumber.equals("")) {
			mPhoneNumberTextView.setText(phoneNumber);
		} else {
			mPhoneNumberTextView.setText("");
		}
	}

	private final View.OnClickListener mModifyPasswordListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle mbundle = new Bundle();
			// "1" selects the password path in CheckPasswordActivity; the phone and email
			// listeners below pass "3" and "2".
			mbundle.putString("flag", "1");
			intent.putExtras(mbundle);
			intent.setClass(LoginedMainActivity.this,
					CheckPasswordActivity.class); // 修改密码flag=1
			startActivity(intent);
		}
	};

	private final View.OnClickListener mModifyPhoneListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle mbundle = new Bundle();
			mbundle.putString("flag", "3");
			intent.putExtras(mbundle);
			intent.setClass(LoginedMainActivity.this,
					CheckPasswordActivity.class); // 修改手机flag=3
			startActivity(intent);
		}

	};

	private final View.OnClickListener mModifyEmailListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle mbundle = new Bundle();
			mbundle.putString("flag", "2");
			intent.putExtras(mbundle);
			intent.setClass(LoginedMainActivity.this,
					CheckPasswordActivity.class); // 修改邮箱flag=2
			startActivity(intent);
		}
	};

	// 实现定制界面的返回
	private final View.OnClickListener returnLoginedListener = new View.OnClickListener() {

		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onResume() {
		// Runs on every return to this screen and also straight after onCreate on the first
		// launch, so on that first launch the fields are filled twice.
		setIntentData();
		super.onResume();
		Log.d(TAG, "onResume called");

	}
}
