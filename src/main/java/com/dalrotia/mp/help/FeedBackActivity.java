/*
 * Collects feedback text and a phone number in a form built in code, then submits them through
 * MpApi on a background thread. onCreate sets up the fill container before initViews adds the form
 * to it. Submit rejects empty content and URL-encodes both fields. It sends them with the hashed
 * device IMEI and shows the outcome on the UI thread.
 */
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

public class FeedBackActivity extends Activity {
	/**
	 * Set in onCreate before initViews runs; initViews adds every form view to it, so it must not
	 * be null by then.
	 */
	LinearLayout fill = null;

	public void initViews() {
		Button mReturnBtn = (Button) findViewById(R.id.returnBtn);
		View.OnClickListener mReturnListener = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		mReturnBtn.setOnClickListener(mReturnListener);

		// 创建以填充父容器的模式水平布局参数
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Ordinary rows get a 15px top margin; the phone field uses 2px so it sits right under its
		// label.
		itemParams.setMargins(10, 15, 10, 0);

		LinearLayout.LayoutParams mobileTelParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mobileTelParams.setMargins(10, 2, 10, 0);

		TextView thankYouText = new TextView(this);
		thankYouText.setText(R.string.feedback_thankyou);
		thankYouText.setTextSize(12.0F);
		thankYouText.setTextColor(0xFFFFFFFE);
		fill.addView(thankYouText, itemParams);

		TextView faqText = new TextView(this);
		faqText.setText(R.string.feedback_faq);
		faqText.setTextSize(16.0F);
		faqText.setTextColor(0xFF95C70D);
		fill.addView(faqText, itemParams);

		final EditText contentEdit = new EditText(this);
		// The content box starts at 2 lines and grows to at most 5.
		contentEdit.setMinLines(2);
		contentEdit.setMaxLines(5);
		fill.addView(contentEdit, itemParams);

		TextView telephoneText = new TextView(this);
		telephoneText.setText(R.string.feedback_telephone);
		telephoneText.setTextSize(16.0F);
		telephoneText.setTextColor(0xFF95C70D);
		fill.addView(telephoneText, itemParams);

		final EditText telephoneEdit = new EditText(this);
		telephoneEdit.setTextSize(16.0F);
		telephoneEdit.setTextColor(0xFF95C70D);
		telephoneEdit.setMaxLines(2);
		fill.addView(telephoneEdit, mobileTelParams);
        
		Button submitBtn = (Button) findViewById(R.id.submit);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final MpApi mp = MpApi.getAPI();
				//设置后台url地址
				mp.setUserInfoURL("http://" + PolicyUrl.getDomain()
				+ Constant.FEEDBACK_FOLLOW);
				final String imei = mp.getPhoneMd5Imei(FeedBackActivity.this);
				String content = contentEdit.getText().toString();
				// Empty content shows a toast and sends nothing; the phone field is not checked
				// and may be empty.
				if(content.length()==0){
					Toast.makeText(FeedBackActivity.this,getString(R.string.submit_null), Toast.LENGTH_SHORT).show();
				}else{
				String mobile_telephone = telephoneEdit.getText().toString();
				try {
					// UTF-8 is supported on every Java platform, so the catch is not expected to
					// run; if it did, the unencoded text would be sent.
					content = URLEncoder.encode(content, "utf-8");
					mobile_telephone = URLEncoder.encode(mobile_telephone, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Final copies let the anonymous thread capture the encoded values.
				final String sendContent = content, sendTelephone = mobile_telephone;
				// 网络请求在后台线程中进行，结果回到主线程显示
				new Thread() {
					public void run() {
						final String ret = mp.submitFeedBack(Constant.PACKAGE_NAME,imei,sendContent,sendTelephone);
						runOnUiThread(new Runnable() {
							public void run() {
								// Only the reply "2001" counts as success and closes the form. Any
								// other reply shows the failure toast. A null reply shows nothing
								// and leaves the form open for another try.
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
		fill.setOrientation(LinearLayout.VERTICAL);
		initViews();
	}
}
