/*
 * Shows a four-row help menu whose rows open the help question page, run an update check, open the
 * feedback form or open the about page. go keeps the page URL in a static field instead of the
 * intent, and the question row later hands that URL to HelpWebViewActivity. The click handler
 * looks rows up in the data list that getData builds for the adapter.
 */
package com.dalrotia.mp.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dalrotia.Update;
import com.dalrotia.mp.MpApi;
import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.util.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpWebViewActivity2 extends Activity {
	/**
	 * Shared by every instance and written only by go; starting this activity another way leaves
	 * the last stored value, or null if go never ran.
	 */
	public static String URL;
	ListView list = null;
	ArrayList<HashMap<String, String>> data = null;
	/**
	 * Does nothing beyond the default; it is created on the main thread, so it is bound to that
	 * looper, and is passed to Update.checkVersion.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sec_opt_help_webview2);

		initViews();
	}

	private void initViews() {
		list = (ListView) findViewById(R.id.list);
		ListAdapter adapter = new SimpleAdapter(this, getData(),
				R.layout.sec_opt_scan_list_item5, new String[] { "title" },
				new int[] { R.id.helpListText });
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterview, View view, int position,
					long id) {
				// data is the same list handed to the adapter, so position indexes both alike;
				// rows are matched by text in the order question, update, feedback, about.
				String title = data.get(position).get("title");
				if (title.equals(getString(R.string.help_question))) {
					// Passing the help_question title makes HelpWebViewActivity show its header.
					HelpWebViewActivity.go(HelpWebViewActivity2.this, URL,
							getString(R.string.help_question));
				} else if (title.equals(getString(R.string.help_update))) {
         
					MpApi mp = MpApi.getAPI();
					// SubmitChannelId keeps the submitted channel id in setting_sp; "" before that.
					SharedPreferences channelId = getSharedPreferences(
							Constant.SETTING_SP, MODE_PRIVATE);
					// The channel id falls back to "" when none is stored; the other arguments
					// come from Constant and the device's hashed IMEI.
					Update.checkVersion(HelpWebViewActivity2.this,
							HelpWebViewActivity2.this, handler,
							Constant.PACKAGE_NAME,
							Constant.VERSION,
							Constant.SOFTTYPE, 1,mp.getPhoneMd5Imei(HelpWebViewActivity2.this),
							channelId.getString(Constant.CHANNEL_ID, ""));
				} else if (title.equals(getString(R.string.help_feedback))) {
					Intent intent = new Intent();
					intent.setClass(HelpWebViewActivity2.this,
							FeedBackActivity.class);
					startActivity(intent);
				} else if (title.equals(getString(R.string.help_about))) {
					Intent intent = new Intent();
					intent.setClass(HelpWebViewActivity2.this,
							AboutActivity.class);
					startActivity(intent);
				}
			}
		});
		Button mReturnBtn = (Button) findViewById(R.id.returnBtn);
		View.OnClickListener mReturnListener = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		mReturnBtn.setOnClickListener(mReturnListener);
	}

	private List<? extends Map<String, ?>> getData() {
		// Rebuilt on each call and kept in the field the click listener reads, so initViews must
		// call this before any click can arrive.
		data = new ArrayList<HashMap<String, String>>();
		data.add(getTitleMap(getString(R.string.help_question)));
		data.add(getTitleMap(getString(R.string.help_update)));
		data.add(getTitleMap(getString(R.string.help_feedback)));
		data.add(getTitleMap(getString(R.string.help_about)));
		return data;
	}

	private HashMap<String, String> getTitleMap(String title) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("title", title);
		return map;
	}

	public static void go(Context context, String url, String title) {
		// Only the URL is kept, in the static field; the title argument is ignored.
		URL = url;
		Intent i = new Intent(context, HelpWebViewActivity2.class);
		context.startActivity(i);
	}
}
