/*
 * Registers a new member. Once all three fields are filled, a worker thread sends the trimmed
 * username, password and email, plus the hashed device id, through MpApi.register. The Handler
 * then closes the progress dialog on the UI thread and reacts to the result code; only "1002"
 * saves the username and closes the screen.
 */
package com.dalrotia.member.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrotia.member.data.UserPreference;
import com.dalrotia.member.util.ActivityUtil;
import com.dalrotia.mp.MpApi;
import com.dalrotia.system.backup.R;

/**
 * 注册新用户：用户名、密码、邮箱；成功后记下用户名，登录界面会填上它
 */
public class RegActivity_Step_1 extends Activity implements Runnable {
	private EditText mUserName, mPassword, mEmail;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_step_1);
		mUserName = (EditText) findViewById(R.id.UserNameEditText);
		mPassword = (EditText) findViewById(R.id.PasswordEditText);
		mEmail = (EditText) findViewById(R.id.EmailEditText);
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.SubmitRegButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Every one of the three fields must be non-empty before anything is sent.
				if (ActivityUtil.isEmpty(mUserName, mPassword, mEmail)) {
					ActivityUtil.alert(RegActivity_Step_1.this, getString(R.string.member_value_null));
				} else {
					mProgressDialog = ProgressDialog.show(RegActivity_Step_1.this, getString(R.string.member_waiting),
							getString(R.string.member_register), true, false);
					new Thread(RegActivity_Step_1.this).start();
				}
			}
		});
	}

	public void run() {
		Message msg = new Message();
		try {
			MpApi mp = MpApi.getAPI();
			// Any exception, including one from getPhoneMd5Imei, leaves obj null and is shown as a
			// network error.
			msg.obj = mp.register(mUserName.getText().toString().trim(), mPassword.getText().toString().trim(),
					mEmail.getText().toString().trim(), mp.getPhoneMd5Imei(this));
		} catch (Exception e) {
		}
		handler.sendMessage(msg);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// register returns null when the request or XML parsing failed, so null here covers
			// both.
			if (msg.obj == null) {
				ActivityUtil.alert(RegActivity_Step_1.this, getString(R.string.member_network_error));
			} else if (msg.obj.equals("1002")) {
				// The username is read from the field again and stored for the login screen; the
				// password and email are not kept.
				UserPreference.setUsername(RegActivity_Step_1.this, mUserName.getText().toString().trim());
				Toast.makeText(RegActivity_Step_1.this, R.string.member_register_ok, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// Every other code, including "1001" and "" from an answer without a code element,
				// shows the already-exists message.
				ActivityUtil.alert(RegActivity_Step_1.this, getString(R.string.member_register_exists));
			}
		}
	};
}
