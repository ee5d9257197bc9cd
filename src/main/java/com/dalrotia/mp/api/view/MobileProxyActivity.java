/*
 * Shows a four-item grid home screen with a row of buttons, records usage events through
 * DatabaseHelper, and launches other installed apps from the grid. onCreate configures MpUtil,
 * records an open event and wires the buttons. It then fills the resource arrays, builds the grid
 * from them and registers the labels, in that order. A grid tap is dispatched by matching the
 * tapped item's label text against string resources. The back key is intercepted for a
 * confirmation dialog. saveMessage writes the help id that onCreate reads back from the same
 * preferences file.
 */
package com.dalrotia.mp.api.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.mp.api.util.MpUtil;
import com.dalrotia.system.backup.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MobileProxyActivity extends Activity {
	private GridView mGridview;
	private Cursor myCursor;
	private int _id;
	private Menu mMenu;
	private TextView account_info;
	private View nologin_buttonlist;
	private View login_buttonlist;
	private View login_button;
	private View regisiter_button;
	private View about_button;
	/**
	 * GridView的标题图标
	 */
	private int[] mItemsImageId;
	/**
	 * GridView的标题ID
	 */
	private int[] mItemsTextId;
	/**
	 * 保存所有Activity的集合
	 */
	private HashMap mActivities = new HashMap();
	/**
	 * USER_MESSAGE names the preferences file; saveMessage writes the USER_HELPID and USER_IMEI
	 * keys, and onCreate reads USER_HELPID back.
	 */
	private static final String USER_MESSAGE = "user_message";
	private static final String USER_HELPID = "user_helpid";
	private static final String USER_IMEI = "user_imei";
	private static final String USER_EMAIL = "user_email";
	private static final String USER_NAME = "user_name";
	String user_imei = "";
	private static String FLAG = "1";
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_child_item);
		MpUtil.setMobileVersion("0.3");
		MpUtil.setPackageName("com.dalrotia.test");
		MpUtil.setUrl("http://203.0.113.10/management/");
		DatabaseHelper myOpenHelper = new DatabaseHelper(
				MobileProxyActivity.this);
		// Records an app-open event with code 100 through a fresh helper; the first and second
		// buttons record 101 and 111 the same way.
		myOpenHelper.insertUserAppPopularityByAppOpenTime(this, 100);
		MpMessage.onCreateMpStatic(this);
		MpMessage.onCreateMpDynamic(this);

		mGridview = (GridView) findViewById(R.id.backup_home_grid);
		account_info = (TextView) findViewById(R.id.account_info);
		nologin_buttonlist = this.findViewById(R.dimen.padding_left);
		login_buttonlist = this.findViewById(R.id.login_buttonlist);
		// the layout is shared with the backup list's child rows, where this part stays hidden
		login_buttonlist.setVisibility(View.VISIBLE);
		login_button = this.findViewById(R.id.login_button);

		// Despite its id, this button records a close event and then finishes the activity.
		login_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatabaseHelper dbh = new DatabaseHelper(MobileProxyActivity.this);
				dbh.insertUserAppPopularityByClose(
						MobileProxyActivity.this, 101);
				MobileProxyActivity.this.finish();
			}
		});
		regisiter_button = this.findViewById(R.id.register_button);
		regisiter_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatabaseHelper dbh = new DatabaseHelper(MobileProxyActivity.this);
				dbh.insertUserAppPopularityBycatagory(MobileProxyActivity.this,111);
				
			}
		});
		about_button = this.findViewById(R.id.about_button);
		about_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAbout();
			}
		});
		// 创建字文资源数组
		createFunctionsArray();
		// 初始化GridView
		initGrid();
		// 初始化所有Activity
		initActivities();
		// Mode 0 is MODE_PRIVATE. The help id here is whatever saveMessage last stored, and the ""
		// default sends a never-saved id to the else branch, which only logs it.
		SharedPreferences getHelpIdDate = getSharedPreferences(USER_MESSAGE, 0);
		String s = getHelpIdDate.getString(USER_HELPID, "");
		if (!"".equals(s) && s != null) {
			Thread alarm = new Thread() {
				public void run() {
				};
			};
			alarm.start();
			Thread alarm2 = new Thread() {
				public void run() {
				};
			};
			alarm2.start();
		} else {
			Log.v("helpid", s);
		}
	}

	// 定义一个方法来显示“关于对话框”
	private void showAbout() {
		// The positive button has a null listener, so tapping it only dismisses the dialog.
		new AlertDialog.Builder(MobileProxyActivity.this)
				// 设置对话框的图标
				.setIcon(R.drawable.appshare_icon)
				// 设置对话框的标题
				.setTitle(R.string.about_title)
				// 设置对话框的内容
				.setMessage(R.string.about_content)
				// 添加一个按钮
				.setPositiveButton(R.string.button_sure, null)
				// 显示对话框
				.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true and replaced by a confirmation dialog, so the system
		// does not finish the activity on its own. Only the positive button finishes it.
		// setCancelable(false) keeps the back key or an outside touch from closing the dialog
		// without a choice. Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(MobileProxyActivity.this)
					.setIcon(R.drawable.backup_data_calllog)
					.setTitle(R.string.app_label)
					.setMessage("您确认要退出登录吗？")
					.setPositiveButton(R.string.button_sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									System.out
											.println("onDestroyonDestroyonDestroyonDestroyonDestroyonDestroy");
									MobileProxyActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).setCancelable(false).create().show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		System.out
				.println("onDestroyonDestroyonDestroyonDestroyonDestroyonDestroy");
	}

	/**
	 * 初始化所有Activity，如果新增了Activity，需要将Activity加入到这个方法中。
	 */
	private void initActivities() {
		// Labels are stored as keys with null values, which HashMap accepts; a repeated label
		// would overwrite its earlier entry.
		mActivities.put(getString(R.string.back), null);
		mActivities.put(getString(R.string.appshare), null);
	}

	/**
	 * 创建GridView的功能资源数据（包括图标与文字）
	 */
	private void createFunctionsArray() {
		// Must run before initGrid, which reads both arrays. The arrays are parallel: index i
		// pairs an icon with a label, and count walks from 0 to 3. A fifth entry also needs the
		// size of 4 raised, or the write at index 4 throws ArrayIndexOutOfBoundsException.
		int count = 0;
		mItemsImageId = new int[4];
		mItemsTextId = new int[4];

		mItemsImageId[count] = R.drawable.backup_data_bookmark; // 必须在此配置好资源与功能的对应信息
		mItemsTextId[count] = R.string.back;
		count++;

		mItemsImageId[count] = R.drawable.backup_data; // 必须在此配置好资源与功能的对应信息
		mItemsTextId[count] = R.string.appshare;
		count++;

		mItemsImageId[count] = R.drawable.activity_footer_btn; // 必须在此配置好资源与功能的对应信息
		mItemsTextId[count] = R.string.check;
		count++;

		mItemsImageId[count] = R.drawable.backup_data_sms; // 必须在此配置好资源与功能的对应信息
		mItemsTextId[count] = R.string.antilost;
		count++;
	}

	/**
	 * 初始化GridView
	 */
	private void initGrid() {
		// Each row map holds the icon id under "ItemImage" and the resolved label under
		// "ItemText". SimpleAdapter binds those keys, in order, to backup_iconimg and backup_text,
		// and ItemClickListener reads "ItemText" back to choose the action.
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < mItemsImageId.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mItemsImageId[i]);
			map.put("ItemText", getString(mItemsTextId[i]));
			lstImageItem.add(map);
		}

		SimpleAdapter saImageItems = new SimpleAdapter(this, lstImageItem,
				R.layout.backup_finish, new String[] { "ItemImage", "ItemText" },
				new int[] { R.id.backup_iconimg, R.id.backup_text });
		mGridview.setAdapter(saImageItems);
		mGridview.setOnItemClickListener(new ItemClickListener());
	}

	/**
	 * GridView每个Item的监听器，功能：启动对应的外部应用或设置标题
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * The cast holds because the adapter's rows are the HashMaps built in initGrid. The label
		 * text, not the position, selects the branch, so reordering the grid keeps behaviour. Two
		 * resources with the same text would both take the first matching branch.
		 */
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent,// The AdapterView where
													// the click happened
				View view,// The view within the AdapterView that was clicked
				int position,// The position of the view in the adapter
				long id// The row id of the item that was clicked
		) {
			final Intent thisintent = new Intent();

			// 设置该次点击对应Activity的标题
			HashMap<String, Object> item = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			String title = (String) item.get("ItemText");
			if (getString(R.string.appshare).equals(title)) {
            } else if (getString(R.string.back).equals(title)) {
			} else {
				if (getString(R.string.check).equals(title)) {
					// An explicit component in another package. If that app is not installed, the
					// tap does nothing.
					ComponentName component1 = new ComponentName(
							"com.dalrotia.cxgl.programmanage",
							"com.dalrotia.cxgl.programmanage.main.StartLoadingActivity");
					Intent thisintent1 = new Intent();
					thisintent1.setComponent(component1);
					thisintent1.setAction("android.intent.action.VIEW");
					try {
						startActivity(thisintent1);
					} catch (ActivityNotFoundException e) {
					}
				} else if (getString(R.string.antilost).equals(title)) {
					// Same explicit-component launch as the check item, aimed at a different
					// package's menu activity.
					ComponentName component1 = new ComponentName(
							"com.dalrotia.antilost",
							"com.dalrotia.antilost.MainMenuActivity");
					Intent thisintent1 = new Intent();
					thisintent1.setComponent(component1);
					thisintent1.setAction("android.intent.action.VIEW");
					try {
						startActivity(thisintent1);
					} catch (ActivityNotFoundException e) {
					}
				} else {
					// Reached only by a label matching none of the four resource texts; that label
					// becomes the activity title.
					setTitle((String) item.get("ItemText"));
				}
			}
		}
	}

	public class softwareBo {
		public softwareBo() {
		}

		// 保存包路径
		public String appdir;
		// 安装路径
		public String activitydir;

		public String getAppdir() {
			return appdir;
		}

		public void setAppdir(String appdir) {
			this.appdir = appdir;
		}

		public String getActivitydir() {
			return activitydir;
		}

		public void setActivitydir(String activitydir) {
			this.activitydir = activitydir;
		}
	}
	/**
	 * Stores the help id and IMEI as a pair. If either is null or empty, both are cleared to "",
	 * so a half-filled pair is never kept. Example: ("42", "") writes "" to both keys, and the
	 * next onCreate takes the log-only branch. commit() writes synchronously.
	 */
	public void saveMessage(String helpid, String user_imei) {
		SharedPreferences getHelpIdDate = getSharedPreferences(USER_MESSAGE, 0);
		if ("".equals(helpid) || helpid == null || "".equals(user_imei)
				|| user_imei == null) {
			getHelpIdDate.edit().putString(USER_HELPID, "").putString(USER_IMEI,
					"").commit();
		} else {
			getHelpIdDate.edit().putString(USER_HELPID, helpid).putString(
					USER_IMEI, user_imei).commit();
		}
	}

}
