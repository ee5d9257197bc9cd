/*
 * Shows a license page from the app's packaged assets in a WebView and records the user's answer.
 * Either button writes a boolean under the same key into the preferences file named by
 * StartLoadingActivity.AGREE_SETTING, commits it and closes the screen. Agree stores true and
 * disagree stores false, so a later reader of that flag sees the most recent choice.
 */
package com.dalrotia.system.backup;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class LicenseActivity extends Activity {
    private WebView mWebview;
    
    private Button mAgreeButton;
    private Button mDisagreeButton;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	setContentView(R.layout.license_activity);

        mWebview = (WebView)findViewById(R.id.license_webview);
        
        // open assets
        mWebview.loadUrl("file:///android_asset/html/license.html");
        
        mAgreeButton = (Button)findViewById(R.id.agree_button);
        mAgreeButton.setOnClickListener(mAgreeListener);
        
        mDisagreeButton = (Button)findViewById(R.id.disagree_button);
        mDisagreeButton.setOnClickListener(mDisagreeListener);
    }

    private final View.OnClickListener mAgreeListener = new View.OnClickListener() {
        public void onClick(View arg0) {
        	
        	SharedPreferences globalSettings = getSharedPreferences(StartLoadingActivity.AGREE_SETTING, MODE_PRIVATE);
        	SharedPreferences.Editor editor = globalSettings.edit();
        	// commit() writes synchronously before finish(), so the value is already saved when
        	// the screen closes.
        	editor.putBoolean("isAggressListener", true);
        	editor.commit();
        	finish();
        }
    };
    
    private final View.OnClickListener mDisagreeListener = new View.OnClickListener() {
        public void onClick(View arg0) {
        	
        	SharedPreferences globalSettings = getSharedPreferences(StartLoadingActivity.AGREE_SETTING, MODE_PRIVATE);
        	SharedPreferences.Editor editor = globalSettings.edit();
        	// An explicit false is stored here, so a refusal overwrites any earlier agreement.
        	editor.putBoolean("isAggressListener", false);
        	editor.commit();
        	finish();
        }
    };
}
