/*
 * Shows a web page in a screen with a return button. go builds the launching Intent with the URL
 * and title as extras, and onCreate reads them back under the same keys, sets the title and loads
 * the page.
 */
package com.dalrotia.system.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class HelpWebViewActivity extends Activity{
	public static final String URL = "URL";
	public static final String TITLE = "TITLE";
	private Button mReturnBtn;
	private WebView mWebView;
    private final View.OnClickListener mReturnListener = new Button.OnClickListener()
    {
        @Override
		public void onClick(View v) {
			// Finishing the activity returns to whichever screen launched it.
			finish();
		}
    };
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.help_webview);
    	
		String url = getIntent().getStringExtra(URL);
		mWebView = (WebView)findViewById(R.id.help_webview);
	    mReturnBtn = (Button)findViewById(R.id.returnBtn);
	    mReturnBtn.setOnClickListener(mReturnListener);
	    setTitle(getIntent().getStringExtra(TITLE));
	    // The page loads only after the layout, button listener and title are set up.
	    mWebView.loadUrl(url);
    }
    
    public static void go(Context ctx, String url, String title) {
    	Intent intent = new Intent(ctx, HelpWebViewActivity.class);
    	intent.putExtra(URL, url);
    	intent.putExtra(TITLE, title);
    	ctx.startActivity(intent);
    }

}
