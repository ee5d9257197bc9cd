/*
 * Asks for the current password before the user may change their password, email or phone. The
 * launching intent's "flag" extra ("1", "2" or "3") sets the title and chooses the edit screen
 * that opens after a successful check. Submitting shows a non-cancelable progress dialog and runs
 * this activity's run method on a new thread, which sends the trimmed password and hashed IMEI
 * through MpApi. Failures come back as messages to handler, which dismisses the progress dialog
 * and shows an alert.
 */
package com.dalrotia.member.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrotia.member.util.ActivityUtil;
import com.dalrotia.mp.MpApi;
import com.dalrotia.system.backup.R;

public class CheckPasswordActivity extends Activity implements Runnable {

	private EditText mOldPasswordEditText;
	private Button mSubmitPasswordButton;
	private Button mUpButton;
	private ProgressDialog mProgressDialog;
	private TextView mTitleTextView;//“修改密码”，“修改邮箱”或“修改手机”
	
	private static final int ERROR_NETWORK = -1;
	private static final int ERROR_CHECK_PASSWORD = -2;
	
	/**
	 * Starts as "1" but is always overwritten from the intent in onCreate.
	 */
	String flag = "1";// flag="1"修改密码,"2"修改邮箱,"3"修改手机

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_password);
		initWidget();
		mSubmitPasswordButton.setOnClickListener(mSubmitPasswordListener);
		//返回按钮监听
		mUpButton=(Button)findViewById(R.id.UpRegisterButton);
		mUpButton.setOnClickListener(mUpRegisterListener);//监听
		
		// Requires extras holding a "flag" string; without extras or without that key this line
		// throws. Any other value leaves the layout's own title.
		flag = this.getIntent().getExtras().getString("flag");
		if(flag.equals("1")){
			String title = this.getResources().getString(R.string.member_modifypassword);//修改密码
			mTitleTextView.setText(title);
		}else if(flag.equals("2")){
			String title = this.getResources().getString(R.string.member_modifyemail);//修改邮箱
			mTitleTextView.setText(title);
		}else if(flag.equals("3")){
			String title = this.getResources().getString(R.string.member_modifyphone);//修改电话
			mTitleTextView.setText(title);
		}
	}

	public void initWidget() {
		mSubmitPasswordButton = (Button) findViewById(R.id.SubmitPasswordButton);
		mOldPasswordEditText = (EditText)findViewById(R.id.OldPasswordEditText);
		mTitleTextView = (TextView)findViewById(R.id.Title_TextView);
	}
	
//返回按钮监听事件
	private View.OnClickListener mUpRegisterListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {//实现关闭窗口
			
			finish();
			
		}
	};
	
	View.OnClickListener mSubmitPasswordListener = new View.OnClickListener() {
		public void onClick(View v) {
			// An empty field is rejected here, so no thread or progress dialog is started.
			if (ActivityUtil.isEmpty(mOldPasswordEditText)) {
				ActivityUtil.alert(CheckPasswordActivity.this, getResources().getString(R.string.member_old_password_null));
			} else {
				mProgressDialog = ProgressDialog
						.show(
								CheckPasswordActivity.this,
								getResources().getString(R.string.member_waiting),
								getResources().getString(R.string.member_check_old_password),
								true, false);//等待过程中不可取消
				// The new thread runs run() below; the progress dialog stays up until run or
				// handler dismisses it.
				Thread thread = new Thread(CheckPasswordActivity.this);
				thread.start();
			}
		}
	};

	public void run() {
		try {
			MpApi mp = MpApi.getAPI();
			String password = mOldPasswordEditText.getText().toString().trim();
			String hashImei = mp.getPhoneMd5Imei(this);
			// A null result counts as a network error, the same as any exception caught below.
			String result = mp.checkPassword(password, hashImei);
			if (result != null) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// "5002" is the success reply: the matching edit screen opens and this activity
				// finishes, so Back skips the password check. With an unlisted flag nothing opens
				// and the activity stays.
				if (result.equals("5002")) {
                    if("1".equals(flag)){
                    	Intent intent = new Intent(this, ModifyPasswordActivity.class);
    					startActivity(intent);
    					this.finish();
                    }else if("2".equals(flag)){
                    	Intent intent = new Intent(this, ModifyEmailActivity.class);
						startActivity(intent);
						this.finish();
                    }else if("3".equals(flag)){
                    	Intent intent = new Intent(this, ModifyUserPhoneActivity.class);
						startActivity(intent);
						this.finish();
                    }
				} else {
					handler.sendEmptyMessage(ERROR_CHECK_PASSWORD); // 密码错误
				}
			} else {
				handler.sendEmptyMessage(ERROR_NETWORK); // 网络错误
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(ERROR_NETWORK); // 网络错误
		}
	}

	/**
	 * Created on the UI thread together with the activity, so messages sent from the worker thread
	 * are handled on the UI thread, where dialogs can be shown.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			switch (msg.what) {
				case ERROR_NETWORK:
					showDialog(
							getResources().getString(R.string.member_network_error));
					break;
				case ERROR_CHECK_PASSWORD:
					showDialog(
						getResources().getString(R.string.member_check_old_password_error));
					break;
			}
		}
	};
	
	/**
	 * The OK button's listener is empty, so tapping it only closes the alert.
	 */
	public void showDialog(String msg) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(
				getResources().getString(R.string.member_dialog_button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}
}
