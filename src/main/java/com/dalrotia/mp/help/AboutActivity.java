/*
 * Shows the about page by loading Constant.URL_ABOUT into a WebView with the help header hidden,
 * and closes when the return button is tapped.
 */
package com.dalrotia.mp.help;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.util.Constant;

public class AboutActivity extends Activity {
	private Button mReturnBtn;
	private WebView mWebView;
	private final View.OnClickListener mReturnListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sec_opt_help_webview);
		
		LinearLayout header = (LinearLayout) findViewById(R.id.helpHeaderView);
		// HelpWebViewActivity uses the same layout and shows this header only for the help
		// question page; here it is always hidden.
		header.setVisibility(View.GONE);
		
		mWebView = (WebView) findViewById(R.id.help_webview);
		mReturnBtn = (Button) findViewById(R.id.returnBtn);
		mReturnBtn.setOnClickListener(mReturnListener);
		

		// Transparent so the layout's own background shows behind the page.
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.loadUrl(Constant.URL_ABOUT);
	}
}
