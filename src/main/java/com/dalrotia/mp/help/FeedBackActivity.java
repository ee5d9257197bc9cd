package com.dalrotia.mp.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.mp.MpApi;
import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.util.Constant;
import com.dalrotia.system.backup.util.PolicyUrl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A feedback form built in code inside the "fill" container.
 */
public class FeedBackActivity extends Activity {
	LinearLayout fill = null;

	/**
	 * Needs "fill" set first. onCreate assigns it before calling this; otherwise addView throws
	 * NullPointerException.
	 */
	public void initViews() {
		Button mReturnBtn = (Button) findViewById(R.id.returnBtn);
		View.OnClickListener mReturnListener = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		mReturnBtn.setOnClickListener(mReturnListener);

		// 创建以填充父容器的模式水平布局参数
		LinearLayout.LayoutParams localLayoutParams1 = new LinearLayout.LayoutParams(
				-1, -2);
		localLayoutParams1.setMargins(10, 15, 10, 0);

		LinearLayout.LayoutParams mobileTelParams = new LinearLayout.LayoutParams(
				-1, -2);
		mobileTelParams.setMargins(10, 2, 10, 0);

		LinearLayout.LayoutParams subPararams = new LinearLayout.LayoutParams(
				-1, -2);
		subPararams.setMargins(10, 10, 10, 0);

		TextView localTextView1 = new TextView(this);
		localTextView1.setText(R.string.feedback_thankyou);
		localTextView1.setTextSize(12.0F);
		localTextView1.setTextColor(0xFFFFFFFE);
		fill.addView(localTextView1, localLayoutParams1);

		TextView localTextView2 = new TextView(this);
		localTextView2.setText(R.string.feedback_faq);
		localTextView2.setTextSize(16.0F);
		localTextView2.setTextColor(0xFF95C70D);
		fill.addView(localTextView2, localLayoutParams1);

		final EditText localEditText1 = new EditText(this);
		localEditText1.setMinLines(2);
		localEditText1.setMaxLines(5);
		fill.addView(localEditText1, localLayoutParams1);

		TextView localTextView3 = new TextView(this);
		localTextView3.setText(R.string.feedback_telephone);
		localTextView3.setTextSize(16.0F);
		localTextView3.setTextColor(0xFF95C70D);
		fill.addView(localTextView3, localLayoutParams1);

		final EditText localEditText4 = new EditText(this);
		localEditText4.setTextSize(16.0F);
		localEditText4.setTextColor(0xFF95C70D);
		localEditText4.setMaxLines(2);
		fill.addView(localEditText4, mobileTelParams);
        
		Button localButton = (Button) findViewById(R.id.submit);
		localButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final MpApi mp = MpApi.getAPI();
				//设置后台url地址
				mp.setUserInfoURL("http://" + PolicyUrl.getDomain()
				+ Constant.FEEDBACK_FOLLOW);
				final String imei = mp.getPhoneMd5Imei(FeedBackActivity.this);
				String content = localEditText1.getText().toString();
				// Empty feedback only shows a toast and sends nothing. The telephone field may be
				// empty.
				if(content.length()==0){
					Toast.makeText(FeedBackActivity.this,getString(R.string.submit_null), Toast.LENGTH_SHORT).show();
				}else{
				String mobile_telephone = localEditText4.getText().toString();
				// UTF-8 is a charset every Java platform must support, so the catch should not
				// run. If it did, the text would be sent unencoded.
				try {
					content = URLEncoder.encode(content, "utf-8");
					mobile_telephone = URLEncoder.encode(mobile_telephone, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				final String packName = "com.dalrotia.system.backup";
				final String sendContent = content, sendTelephone = mobile_telephone;
				// 网络请求在后台线程中进行，结果回到主线程显示
				new Thread() {
					public void run() {
						final String ret = mp.submitFeedBack(packName,imei,sendContent,sendTelephone);
						runOnUiThread(new Runnable() {
							public void run() {
								// A null result shows no message at all. "2001" counts as success and
								// closes the form; any other value shows the failure toast.
								if(ret!=null){
								if (ret.equals("2001")) {
									Toast.makeText(FeedBackActivity.this, getString(R.string.submit_ok),Toast.LENGTH_LONG).show();
									finish();
								}else{
									Toast.makeText(FeedBackActivity.this, getString(R.string.submit_fail), Toast.LENGTH_SHORT).show();
								}
								}
							}
						});
					}
				}.start();
				}
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sec_opt_help_feedback);
		setTitle(R.string.help_feedback);
		fill = ((LinearLayout) findViewById(R.id.fill));
		// 1 is LinearLayout.VERTICAL.
		fill.setOrientation(1);
		initViews();
	}
}
