/*
 * Builds the backup settings menu, a list of three entries that each show a title and an info
 * string, where tapping an entry opens its settings screen. An invisible header row and a footer
 * view wrap the entries, so the click handler sees them at positions 1 to 3. BR_SETTING_CONFIG
 * names the preferences file that SettingBackupPersonEmailActivity reads and writes.
 */
package com.dalrotia.system.backup;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalrotia.activity.TabPageActivity;
import com.dalrotia.mp.api.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends TabPageActivity{
	
	public static final String IDSTRING = "4" ;
	public static final String BR_SETTING_CONFIG = "br_setting_config";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setGuardView(R.layout.br_setting_main);
		ListView settingListView = (ListView) findViewById(R.id.setting_list);
		// Its height of 0 keeps the header row invisible.
		TextView listHeader = new TextView(this);
		listHeader.setHeight(0);
		settingListView.addHeaderView(listHeader);
		
		View restoreListFooter = LayoutInflater.from(this)
				.inflate(R.layout.br_setting_list_footer, null);
		restoreListFooter.setOnClickListener(null);
		settingListView.addFooterView(restoreListFooter);

		settingListView.setItemsCanFocus(false);
		// Single choice mode lets the list mark one entry as checked at a time.
		settingListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		List<Map<String,String>> items = new ArrayList<Map<String,String>>();
		Map<String,String> item = new HashMap<String, String>();
		item.put("title", getString(R.string.br_setting_backup_way_string));
		item.put("info", getString(R.string.br_setting_backup_way_string_info));
		items.add(item);
		
		item = new HashMap<String, String>();
		item.put("title", getString(R.string.br_setting_email_string));
		item.put("info", getString(R.string.br_setting_email_string_info));
		items.add(item);
		
		item = new HashMap<String, String>();
		item.put("title", getString(R.string.br_setting_pwd_sec_string));
		item.put("info", getString(R.string.br_setting_pwd_sec_string_info));
		items.add(item);
		
		// SimpleAdapter copies each map's title and info into R.id.title and R.id.info of
		// br_setting_list_item, in list order, which fixes the positions matched below.
		SimpleAdapter adapter = new SimpleAdapter(this, items,
				R.layout.br_setting_list_item, new String[] { "title", "info" },
				new int[] { R.id.title, R.id.info });
		settingListView.setAdapter(adapter);
		
		settingListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent it = new Intent();
				// 位置0是列表头
				switch(position){
				case 1:
					it.setClass(SettingActivity.this, SettingBackupWayActivity.class);
					startActivity(it);
					break;
				case 2:
					it.setClass(SettingActivity.this, SettingBackupPersonEmailActivity.class);
					startActivity(it);
					break;
				// Only this entry records a usage entry, category 1500, before opening its screen.
				case 3 :
				    DatabaseHelper dh = new DatabaseHelper(SettingActivity.this);
			        dh.insertUserAppPopularityBycatagory(SettingActivity.this, 1500);
			        dh.close();
				    it.setClass(SettingActivity.this, SettingBackupPwdDateActivity.class);
					startActivity(it);
					break;
				// The header and the footer at position 4 land here and open nothing.
				default:
					break;
				}
			}
		});
		
		
	}

	
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {

		}
		return super.onKeyDown(keyCode, event);
	}
	
}
