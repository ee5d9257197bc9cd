/*
 * Shows a login screen, or forwards straight to LoginedMainActivity when Config already reports a
 * login. The login button trims both fields and shows a progress dialog that cannot be cancelled.
 * It then runs this activity's own run() on a new thread, which calls MpApi.userLogin and copies
 * the response into member fields. The thread reports back only through the handler, using one of
 * three message codes. On the main thread the handler dismisses the progress dialog and then
 * either saves the fields to UserPreference, sets the Config flag and moves on, or shows an error
 * dialog.
 */
package com.dalrotia.member.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalrotia.member.Config;
import com.dalrotia.member.data.UserPreference;
import com.dalrotia.member.util.ActivityUtil;
import com.dalrotia.member.util.Commons;
import com.dalrotia.member.util.Util;
import com.dalrotia.mp.MpApi;
import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.util.Constant;
import com.dalrotia.system.backup.util.SystemState;

/**
 * Implements Runnable so the login listener can pass this same instance to a worker thread, which
 * then reads the input fields the listener has just set.
 */
public class DalrotiaLoginActivity extends Activity implements Runnable {

	/**
	 * These three values travel as msg.what through the handler, and handleMessage switches on
	 * exactly these codes.
	 */
	public static final int ERROR_NETWORK = -1;
	public static final int ERROR_LOGIN_FAILED = -2;
	public static final int SUCCESS_USER_LOGIN = 1;

	private final String TAG = "DalrotiaLoginActivity";

	private Button mReturnButton;
	private Button mLostPasswordButton;
	private Button mNewUserNameButton;
	private Button mLoginButton;

	private EditText mUserNameEditText;
	private EditText mPasswordEditText;

	private ProgressDialog mProgressDialog;

	/**
	 * Written on the UI thread by the login listener before the worker thread starts, then read by
	 * run().
	 */
	private String mInputUserName = "";
	private String mInputPassword = "";

	/**
	 * Set by run() only when the response signals success, then read on the UI thread by
	 * saveUserMessage after the SUCCESS message arrives.
	 */
	private String mEmail = null;
	private String mUserIntegral = null;
	private String mSessionid = null;
	private String mUserName = null;
	private String mPhoneNumber = null;

	private final View.OnClickListener mReturnListener = new Button.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "mReturnListener  clicked");
			finish();
		}
	};
	private final View.OnClickListener mLoginListener = new Button.OnClickListener() {
		public void onClick(View v) {

			mInputUserName = mUserNameEditText.getText().toString().trim();
			mInputPassword = mPasswordEditText.getText().toString().trim();

			// isEmpty trims again, so input made only of spaces shows the alert and starts no
			// thread.
			if (ActivityUtil
					.isEmpty(mUserNameEditText, mPasswordEditText)) {
			
				ActivityUtil.alert(
						DalrotiaLoginActivity.this,
						getResources().getString(
								R.string.member_username_null));
			} else {
				// Indeterminate and not cancelable, so it stays up until the handler dismisses it
				// after run() posts a result.
				mProgressDialog = ProgressDialog.show(
						DalrotiaLoginActivity.this,
						getResources().getString(R.string.member_waiting),
						getResources()
								.getString(R.string.member_user_logining),
						true, false);
				Thread mThrad = new Thread(DalrotiaLoginActivity.this);
				mThrad.start();
			}

		}
	};
	private final View.OnClickListener mLostPasswordListener = new Button.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(DalrotiaLoginActivity.this,
					LostPasswordActivity.class);
			startActivity(i);

		}
	};
	private final View.OnClickListener mNewUserNameListener = new Button.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(DalrotiaLoginActivity.this,
					RegActivity_Step_1.class);
			startActivity(i);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Points the shared MpApi instance at Commons.userinfo_url before either branch below
		// runs.
		MpApi mp = MpApi.getAPI();
		
		mp.setUserInfoURL(Commons.userinfo_url);
		// 如果用户已经登陆直接进入;否则显示登陆界面
		setContentView(R.layout.dalrotia_login);
		Log.d("ddddd", "config login " + Config.isLogined());
		// In this branch the layout is set but no views are looked up, because the activity hands
		// over to the main screen and finishes at once.
		if (Config.isLogined()) {
			Intent it = new Intent();
			it.setClass(this, LoginedMainActivity.class);
			startActivity(it);
			this.finish();

		} else {

			mLostPasswordButton = (Button) findViewById(R.id.LostPasswordButton);
			mLostPasswordButton.setOnClickListener(mLostPasswordListener);

			mNewUserNameButton = (Button) findViewById(R.id.NewUserNameButton);
			mNewUserNameButton.setOnClickListener(mNewUserNameListener);

			mLoginButton = (Button) findViewById(R.id.SubmitLoginButton);
			mLoginButton.setOnClickListener(mLoginListener);

			mUserNameEditText = (EditText) findViewById(R.id.UserNameEditText);
			mPasswordEditText = (EditText) findViewById(R.id.PasswordEditText);

			mReturnButton = (Button) findViewById(R.id.backButton);
			mReturnButton.setOnClickListener(mReturnListener);
			setInitValue();
		}

	}
	
	/**
	 * Prefills the username, reading preferences through the friend context when Util returns one
	 * and through this activity otherwise; a null or empty stored name leaves the field as it is.
	 */
	private void setInitValue()
	{
		
		Context tempcontext = Util.getFriendContext(this);
		String username;
		if(tempcontext!=null)
		{
			username = UserPreference.getUsername(tempcontext);
		}
		else
		{
			username = UserPreference.getUsername(this);
		}
		
		if(username!=null&&!username.equals(""))
		{
			mUserNameEditText.setText(username);
		}
		
		
	}

	/**
	 * Refills the username on every return to this screen, replacing typed text whenever a
	 * non-empty name is stored.
	 */
	public void onResume() {
		setInitValue();
		super.onResume();
	}
	
	/**
	 * Runs on the worker thread and touches no views; each path through the try and catch sends
	 * exactly one message code.
	 */
	public void run() {

		try {
			// 调用mp的登陆
			MpApi mp = MpApi.getAPI();
			MpApi.LoginResponse response = mp.userLogin(mInputUserName,
					mInputPassword, Constant.PACKAGE_NAME, Constant.VERSION,
					SystemState.getMd5Imei(getApplicationContext()),
					Constant.CHANELID);
			if (response != null) {
				String error = response.error;

				// Only "1002" leads to success and "1001" to the login-failed dialog; any other
				// code is shown as a network error, and a null error string throws here and
				// reaches the catch with the same result.
				if (error.equals("1001")) {
					handler.sendEmptyMessage(ERROR_LOGIN_FAILED);
				} else if (error.equals("1002")) {

					mEmail = response.email;
					Log.d(TAG, "email is" + mEmail);
					mSessionid = response.sesssionid;
					// The saved username is the trimmed input, not a value taken from the
					// response.
					mUserName = mInputUserName;
					mUserIntegral = response.userIntegral;
					mPhoneNumber = response.phoneNumber;
					handler.sendEmptyMessage(SUCCESS_USER_LOGIN);

				} else {
					handler.sendEmptyMessage(ERROR_NETWORK);
				}

			} else {
				handler.sendEmptyMessage(ERROR_NETWORK);
			}

		} catch (Exception e) {
			handler.sendEmptyMessage(ERROR_NETWORK);
		}

	}

	/**
	 * 显示提示对话框
	 */
	public void showDialog(String message) {
		// The OK listener does nothing, so tapping it only closes the dialog.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(
						getResources().getString(
								R.string.member_dialog_button_ok),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

	/**
	 * Created on the main thread and bound to its looper, so handleMessage can dismiss dialogs and
	 * start activities even though the messages come from the worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			Intent intent;
			switch (msg.what) {
			case SUCCESS_USER_LOGIN:
				Log.d(TAG, "saveUserMessage will called");
				saveUserMessage(DalrotiaLoginActivity.this);
				intent = new Intent(DalrotiaLoginActivity.this,
						LoginedMainActivity.class);
				startActivity(intent);
				// Once set, the next onCreate skips the login form and forwards directly.
				Config.setLogined(true);
				DalrotiaLoginActivity.this.finish();
				break;
			case ERROR_LOGIN_FAILED:
				showDialog(getResources().getString(
						R.string.member_login_error));
				break;
			case ERROR_NETWORK:
				showDialog(getResources().getString(
						R.string.member_network_error));
				break;

			}
		};
	};

	/**
	 * Persists the fields from the last successful run(); for email and phone, both null and the
	 * literal text "null" are stored as an empty string.
	 */
	public void saveUserMessage(Context c) {
		UserPreference.setUsername(c, mUserName);
		UserPreference.setUserIntegral(c, mUserIntegral);

		UserPreference.setSessionId(c, mSessionid);
		Log.d(TAG, "mEmail is " + mEmail);
		if (mEmail == null) {
			Log.d(TAG, "save email " + mEmail);
			UserPreference.setEmail(c, "");
		} else if (mEmail.equals("null")) {
			UserPreference.setEmail(c, "");
		} else {
			UserPreference.setEmail(c, mEmail);
		}
		if (mPhoneNumber == null) {

			UserPreference.setPhoneNumber(c, "");
		} else if (mPhoneNumber.equals("null")) {
			UserPreference.setPhoneNumber(c, "");
		} else {
			UserPreference.setPhoneNumber(c, mPhoneNumber);
		}

	}

}
