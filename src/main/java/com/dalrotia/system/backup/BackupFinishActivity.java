/*
 * Shows the outcome of a finished backup, with one row for each way that was used, built from the
 * lock record passed in the intent plus an error id per way. Rows are added in the order SD card,
 * server, email, coded as way 0, 1 or 2. Each row's state is 1 for success and 0 for failure, or 2
 * for a server failure with error id 6. The adapter's getView turns those codes into an icon from
 * Constant's table, a title and an error line.
 */
package com.dalrotia.system.backup;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalrotia.activity.TabPageActivity;
import com.dalrotia.system.backup.util.Constant;
import com.dalrotia.system.backup.util.FileLockUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupFinishActivity extends TabPageActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setGuardView(R.layout.backup_finish);
		final ListView list = (ListView) findViewById(R.id.backup_finish_list);

		// The intent must carry lockUtil; its flags tell which ways ran and whether each one
		// succeeded.
		FileLockUtil lockUtil = (FileLockUtil) this.getIntent().getParcelableExtra("lockUtil");

		// A missing error id defaults to 1, which getView shows as the generic failure text for
		// that way.
		int serviceErrId = this.getIntent().getIntExtra("serviceErrId", 1);
		int sdcardErrId = this.getIntent().getIntExtra("sdcardErrId", 1);
		int emailErrId = this.getIntent().getIntExtra("emailErrId", 1);

		final List<Map<String, String>> date = new ArrayList<Map<String, String>>();
		Map<String, String> map;
		if (lockUtil.isSdcard()) {
			map = new HashMap<String, String>();
			map.put("way", "0");
			if (lockUtil.isSdState()) {
				map.put("isSucess", "1");
			} else {
				map.put("isSucess", "0");
			}
			map.put("errId", sdcardErrId + "");
			date.add(map);
		}
		if (lockUtil.isService()) {
			map = new HashMap<String, String>();
			map.put("way", "1");
			if (lockUtil.isSrState()) {
				map.put("isSucess", "1");
			} else if(serviceErrId == 6){
				map.put("isSucess", "2");
			} else {
				map.put("isSucess", "0");
			}
			map.put("errId", serviceErrId + "");
			date.add(map);
		}
		if (lockUtil.isEmail()) {
			map = new HashMap<String, String>();
			map.put("way", "2");
			if (lockUtil.isEmState()) {
				map.put("isSucess", "1");
			} else {
				map.put("isSucess", "0");
			}
			map.put("errId", emailErrId + "");
			date.add(map);
		}
		final String[] backupWay = getResources().getStringArray(R.array.backup_way_arry);
		final String[] succesState = getResources().getStringArray(R.array.backup_success_state);
		final String[] errIdArray = getResources().getStringArray(R.array.backup_err_arry);

		// With empty from and to arrays, SimpleAdapter binds nothing itself; the override fills
		// every row from date.
		final SimpleAdapter adapter = new SimpleAdapter(this, date, R.layout.backup_finish_list_item, new String[] {}, new int[] {}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				ImageView image = (ImageView) view.findViewById(R.id.backup_state_img);
				TextView title = (TextView) view.findViewById(R.id.remind);
				TextView info = (TextView) view.findViewById(R.id.err);
				Map<String, String> map = date.get(position);
				Integer way = Integer.parseInt(map.get("way"));
				Integer sucId = Integer.parseInt(map.get("isSucess"));
				Integer errId = Integer.parseInt(map.get("errId"));
				// Indexed by way, then state, so the server row of the table needs room for state
				// 2.
				image.setImageResource(Constant.HISTORY_BACKUP_STATE_IMG_RESOURCE[way][sucId]);
				title.setText(backupWay[way] + succesState[sucId]);
				// Error id 1 gets a message chosen by way; any other id indexes backup_err_arry
				// directly, on success rows as well.
				if (errId == 1) {
					switch (way) {
					case 0:
						info.setText(getString(R.string.oper_backup) + getString(R.string.state_fail));
						break;
					case 1:
						info.setText(R.string.backup_upload_fail);
						break;
					case 2:
						info.setText(R.string.backup_send_fail);
						break;
					default:
						info.setText(getString(R.string.oper_backup) + getString(R.string.state_fail));
						break;
					}
				} else {
					info.setText(errIdArray[errId]);
				}
				return view;
			}
		};

		list.setAdapter(adapter);

		setFooterMidButton(R.drawable.change_net_normal, R.string.btn_finish, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
