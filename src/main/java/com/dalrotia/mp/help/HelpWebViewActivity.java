/*
 * Displays a help page in a WebView, taking the URL and title from intent extras that go fills in.
 * The help header is shown only when the title equals the help question string.
 */
package com.dalrotia.mp.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalrotia.system.backup.R;

public class HelpWebViewActivity extends Activity {
public static final String URL = "URL";
public static final String TITLE = "TITLE";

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

Intent localIntent = getIntent();
String url = localIntent.getStringExtra(URL);
String title = localIntent.getStringExtra(TITLE);

// The title is only compared, never displayed; equals is called on it, so the TITLE extra must be
// present, as go always sets it.
if (title.equals(getString(R.string.help_question))) {
	LinearLayout header = (LinearLayout) findViewById(R.id.helpHeaderView);
	header.setVisibility(View.VISIBLE);
}

mWebView = (WebView) findViewById(R.id.help_webview);
mReturnBtn = (Button) findViewById(R.id.returnBtn);
mReturnBtn.setOnClickListener(mReturnListener);

mWebView.setBackgroundColor(Color.TRANSPARENT);
mWebView.loadUrl(url);
}

/**
 * Packs url and title into the URL and TITLE extras, then starts this activity from the given
 * context.
 */
public static void go(Context context, String url, String title) {
  Intent i = new Intent(context, HelpWebViewActivity.class);
i.putExtra(URL, url);
i.putExtra(TITLE, title);
context.startActivity(i);
}
}
