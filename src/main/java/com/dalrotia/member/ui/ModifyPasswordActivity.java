/*
 * Collects one trimmed value, sends it to the server on a worker thread while a non-cancelable
 * progress dialog shows, and reports back through a Handler on the UI thread. Subclasses change
 * titleId, send, errorId and saved. run calls send, and handleMessage sends a null result to the
 * network-error dialog, "1002" to saved, and any other code to the text from errorId.
 */
package com.dalrotia.member.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.member.util.ActivityUtil;
import com.dalrotia.mp.MpApi;
import com.dalrotia.system.backup.R;

/**
 * 修改登录用户的密码；修改邮箱、手机号码、找回密码的界面由此派生，只换标题、提交的内容和成功后的处理
 */
public class ModifyPasswordActivity extends Activity implements Runnable {
	/**
	 * Protected so subclasses can change how it displays after super.onCreate has bound it.
	 */
	protected EditText mValueEditText;
	private ProgressDialog mProgressDialog;
	private String mValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_password);
		((TextView) findViewById(R.id.Title_TextView)).setText(titleId());
		mValueEditText = (EditText) findViewById(R.id.OldPasswordEditText);
		((Button) findViewById(R.id.UpRegisterButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.SubmitPasswordButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ActivityUtil.isEmpty(mValueEditText)) {
					ActivityUtil.alert(ModifyPasswordActivity.this, getString(R.string.member_value_null));
				} else {
					mValue = mValueEditText.getText().toString().trim();
					mProgressDialog = ProgressDialog.show(ModifyPasswordActivity.this, getString(R.string.member_waiting),
							getString(titleId()), true, false);// 等待过程中不可取消
					// The activity itself is the Runnable, so run() below is the body of this
					// worker thread.
					new Thread(ModifyPasswordActivity.this).start();
				}
			}
		});
	}

	protected int titleId() {
		return R.string.member_modifypassword;
	}

	/** @return 服务器的结果码，网络错误时为null */
	protected String send(MpApi mp, String value) {
		return mp.modifyUserInfo("password", value);
	}

	/** 服务器未接受时显示的文字 */
	protected int errorId() {
		return R.string.member_modify_error;
	}

	/** 服务器已接受修改 */
	protected void saved(String value) {
		Toast.makeText(this, R.string.member_modify_ok, Toast.LENGTH_SHORT).show();
		finish();
	}

	public void run() {
		Message msg = new Message();
		try {
			// Any exception leaves obj null, which handleMessage reports as a network error, the
			// same as send returning null.
			msg.obj = send(MpApi.getAPI(), mValue);
		} catch (Exception e) {
		}
		// The Handler was built on the thread that created the activity, so handleMessage and
		// everything it calls run on the UI thread.
		handler.sendMessage(msg);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The progress dialog is closed before any outcome so it does not sit over the result
			// dialog or the finishing activity.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (msg.obj == null) {
				showDialog(getString(R.string.member_network_error));
			} else if (msg.obj.equals("1002")) {
				saved(mValue);
			} else {
				showDialog(getString(errorId()));
			}
		}
	};

	public void showDialog(String msg) {
		new AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton(getString(R.string.member_dialog_button_ok), null).show();
	}
}
