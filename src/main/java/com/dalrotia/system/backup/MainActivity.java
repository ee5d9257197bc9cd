/*
 * Hosts a four-tab shell whose tabs are child activities started through a LocalActivityManager
 * and embedded in one container layout. A tab click starts its child under an id from "1" to "4",
 * marks that entry as selected and resets the other three. The current id decides which
 * options-menu items appear and which menu actions run. onCreate configures shared helpers, then a
 * worker thread posts message 1 so the backup tab opens on the UI thread while network setup and
 * the version check continue. The back key and the exit menu item both open a confirmation dialog
 * that ends the process.
 */
package com.dalrotia.system.backup;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.member.ui.DalrotiaLoginActivity;
import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.mp.api.util.MpUtil;
import com.dalrotia.mp.api.view.MpMessage;
import com.dalrotia.mp.help.HelpWebViewActivity2;
import com.dalrotia.system.backup.util.Constant;
import com.dalrotia.system.backup.util.FileUtil;
import com.dalrotia.system.backup.util.PolicyUrl;
import com.dalrotia.system.backup.util.SubmitChannelId;
import com.dalrotia.system.backup.util.SystemState;
import com.dalrotia.system.backup.util.DownApp;
import com.dalrotia.system.backup.util.VersionUpdate;

public class MainActivity extends ActivityGroup
{
	/**
	 * Last menu passed to onPrepareOptionsMenu, kept so setIdString can rebuild it on a tab
	 * change; null until the menu has been prepared once.
	 */
	private Menu indexMenu = null;
	/**
	 * Cached child for id "2", filled lazily by getRestoreAcitivty the first time a restore menu
	 * action needs it.
	 */
	private RestoreActivity restoreActivity = null;
	/**
	 * Cached child for id "3", filled lazily by getHistoryActivity.
	 */
	private HistoryActivity historyActivity = null;

	/**
	 * Set in onCreate and returned by getActivtiy so other classes can reach this shell; null
	 * until onCreate has run.
	 */
	private static MainActivity mainActivity;
	/**
	 * The tab views are static and reassigned in every onCreate, so the newest instance's views
	 * replace any earlier references.
	 */
	private static LinearLayout fmLL;
	private static ImageView    fmImg;
	private static LinearLayout rcLL;
	private static ImageView    rcImg;
	private static LinearLayout fcLL;
	private static ImageView    fcImg;
	private static LinearLayout sLL;
	private static ImageView    sImg;
	/**
	 * Holds one child decor view at a time; getItemView empties it before adding the next.
	 */
	private LinearLayout container;
	/**
	 * Id of the current tab that selects the menu items; while it is empty, the default menu
	 * branch is used.
	 */
	private String idString = "";
	/**
	 * Created on the UI thread and handed to VersionUpdate and DownApp so they can post messages
	 * that run there; only what == 1 is handled here.
	 */
	private Handler handler;
	/**
	 * Static so getLam can hand this same manager to other classes.
	 */
	private static LocalActivityManager lam;
	
	/**
	 * Stays open for the activity's whole life and is closed in onDestroy; onOptionsItemSelected
	 * uses its own short-lived helper.
	 */
	private DatabaseHelper dh;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.br_main_activity);
		
		Log.d("MyTag", PolicyUrl.ORIGINAL_URL);

		mainActivity = this;
		
		fmLL  = (LinearLayout)findViewById(R.id.fm_ll);
		rcLL  = (LinearLayout)findViewById(R.id.rc_ll);
		fcLL  = (LinearLayout)findViewById(R.id.fc_ll);
		sLL   = (LinearLayout)findViewById(R.id.s_ll);
		
		fmImg = (ImageView)findViewById(R.id.fm_img);
		rcImg = (ImageView)findViewById(R.id.rc_img);
		fcImg = (ImageView)findViewById(R.id.fc_img);
		sImg  = (ImageView)findViewById(R.id.s_img);
        
        lam        = getLocalActivityManager();
        container = (LinearLayout) findViewById(R.id.container);
        
        // These MpUtil settings come before MpMessage, the DatabaseHelper and the worker thread,
        // so everything started below sees the version, package name and URL.
        MpUtil.setMobileVersion(Constant.VERSION);
        MpUtil.setPackageName(Constant.PACKAGE_NAME);
        MpUtil.setUrl(Constant.MP_URL);
        MpUtil.DEBUG = false;
        
        MpMessage.onCreateMpDynamic(this);
        
        dh = new DatabaseHelper(this);
        // Records usage code 100 when the shell is created; menu items later record codes 1600 to
        // 1604 the same way.
        dh.insertUserAppPopularityBycatagory(this, 100);
        
        try
        {
        	// Any failure reading the channel id file is swallowed, and Constant.CHANELID then
        	// keeps its previous value.
        	Constant.CHANELID = FileUtil.readFile(this, Constant.CHANNEL_ID);
        }
        catch (Exception e)
        {
        	
        }
        
        // Because this handler is built on the UI thread, handleMessage runs there even when the
        // worker thread posts to it.
        handler = new Handler()
        {
        	@Override
        	public void handleMessage(Message msg)
        	{
        		// Message 1 opens the backup tab and only then attaches the tab listeners, so no
        		// tab responds to clicks before a child is in the container.
        		if (msg.what == 1)
        		{
        			getIntent().getIntExtra("idString", -1);
        			
        			getItemView(MainActivity.this, lam, container, BackupActivity.class, "1");
        			fmLL.setBackgroundResource(R.drawable.nf_header_item_bg);
            		fmImg.setImageResource(R.drawable.br_backup_down);
            		
            		onItemClicked();
        		}
        		
        		super.handleMessage(msg);
        	}
        };
        
        // The network-bound calls run off the UI thread; the first step posts message 1, so the
        // initial tab appears without waiting for the policy lookup, channel submission or version
        // check.
        final Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				handler.sendEmptyMessage(1);
				PolicyUrl.setDomain(getApplicationContext());
				PolicyUrl.getPolicyUrl(getApplicationContext());
				SubmitChannelId.submit(getApplicationContext(), Constant.SUBMIT_CHANNEL_URL);
				// VersionUpdate gets the same handler, so any message it posts is delivered to
				// handleMessage above.
				VersionUpdate versionUpdate = new VersionUpdate(handler, MainActivity.this);
				versionUpdate.checkVersion(Constant.CHECK_VERSION_URL, Constant.PACKAGE_NAME, Constant.VERSION, Constant.SOFTTYPE);
			}
		});
        
        t.start();
	}
	
	/**
	 * Returns the most recently created instance, or null before any onCreate.
	 */
	public static MainActivity getActivtiy()
	{
		return mainActivity;
	}
	
	public static LocalActivityManager getLam()
	{
		return lam;
	}
	
	/**
	 * Attaches a touch listener and a click listener to each of the four tab entries. The touch
	 * listeners return false, so the event still reaches the click listener. On ACTION_DOWN they
	 * show the pressed icon; on ACTION_UP they show the selected or plain icon, depending on
	 * whether lam's current id is that tab's id. The click listeners switch the child and repaint
	 * all four entries so that one looks selected.
	 */
	private void onItemClicked()
	{
		fmLL.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					fmImg.setImageResource(R.drawable.br_backup_press);
				}
				
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					// Example: releasing on this entry while "1" is current restores
					// br_backup_down; if the release becomes a click, the click listener below
					// then sets the final icons.
					if(lam.getCurrentId().equals("1"))
						fmImg.setImageResource(R.drawable.br_backup_down);
					else
						fmImg.setImageResource(R.drawable.br_backup_up);
				}
				
				return false;
			}
		});

		fmLL.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Id "1" must match the check in the touch listener above.
				getItemView(MainActivity.this, lam, container, BackupActivity.class, "1");
        		fmLL.setBackgroundResource(R.drawable.nf_header_item_bg);
        		fmImg.setImageResource(R.drawable.br_backup_down);
        		
        		rcLL.setBackgroundColor(Color.TRANSPARENT);
        		rcImg.setImageResource(R.drawable.br_restore_up);
        		
        		fcLL.setBackgroundColor(Color.TRANSPARENT);
        		fcImg.setImageResource(R.drawable.br_history_up);
        		
        		sLL.setBackgroundColor(Color.TRANSPARENT);
        		sImg.setImageResource(R.drawable.br_setting_up);
			}
		});
		
		rcLL.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					rcImg.setImageResource(R.drawable.br_restore_press);
				}
				
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					if(lam.getCurrentId().equals("2"))
						rcImg.setImageResource(R.drawable.br_restore_down);
					else
						rcImg.setImageResource(R.drawable.br_restore_up);
				}
				
				return false;
			}
		});
		
		rcLL.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Id "2" is the restore child that getRestoreAcitivty fetches and that menu items
				// 5 and 7 require.
				getItemView(MainActivity.this, lam, container, RestoreActivity.class, "2");
				fmLL.setBackgroundResource(Color.TRANSPARENT);
        		fmImg.setImageResource(R.drawable.br_backup_up);
        		
        		rcLL.setBackgroundResource(R.drawable.nf_header_item_bg);
        		rcImg.setImageResource(R.drawable.br_restore_down);
        		
        		fcLL.setBackgroundColor(Color.TRANSPARENT);
        		fcImg.setImageResource(R.drawable.br_history_up);
        		
        		sLL.setBackgroundColor(Color.TRANSPARENT);
        		sImg.setImageResource(R.drawable.br_setting_up);
			}
		});
		
		fcLL.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					fcImg.setImageResource(R.drawable.br_history_press);
				}
				
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					if(lam.getCurrentId().equals("3"))
						fcImg.setImageResource(R.drawable.br_history_down);
					else
						fcImg.setImageResource(R.drawable.br_history_up);
				}
				
				return false;
			}
		});
		
		fcLL.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Id "3" is the history child that getHistoryActivity fetches and that menu item 8
				// requires.
				getItemView(MainActivity.this, lam, container, HistoryActivity.class, "3");
				fmLL.setBackgroundResource(Color.TRANSPARENT);
        		fmImg.setImageResource(R.drawable.br_backup_up);
        		
        		rcLL.setBackgroundColor(Color.TRANSPARENT);
        		rcImg.setImageResource(R.drawable.br_restore_up);
        		
        		fcLL.setBackgroundResource(R.drawable.nf_header_item_bg);
        		fcImg.setImageResource(R.drawable.br_history_down);
        		
        		sLL.setBackgroundColor(Color.TRANSPARENT);
        		sImg.setImageResource(R.drawable.br_setting_up);
			}
		});
		
		sLL.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{	
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					sImg.setImageResource(R.drawable.br_setting_press);
				}
				
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					if(lam.getCurrentId().equals("4"))
						sImg.setImageResource(R.drawable.br_setting_down);
					else
						sImg.setImageResource(R.drawable.br_setting_up);
				}
				
				return false;
			}
		});
		
		sLL.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Id "4" has no menu branch of its own, so it shows the default menu.
				getItemView(MainActivity.this, lam, container, SettingActivity.class, "4");
				
				fmLL.setBackgroundResource(Color.TRANSPARENT);
        		fmImg.setImageResource(R.drawable.br_backup_up);
        		
        		rcLL.setBackgroundColor(Color.TRANSPARENT);
        		rcImg.setImageResource(R.drawable.br_restore_up);
        		
        		fcLL.setBackgroundColor(Color.TRANSPARENT);
        		fcImg.setImageResource(R.drawable.br_history_up);
        		
        		sLL.setBackgroundResource(R.drawable.nf_header_item_bg);
        		sImg.setImageResource(R.drawable.br_setting_down);
			}
		});
	}
	
	protected void onDestroy()
	{
		// Closes the helper opened in onCreate before the superclass tears the activity down.
		dh.close();
		super.onDestroy();
	}
	
	/**
	 * Called by getItemView on every tab switch; if a menu was already prepared, it is rebuilt at
	 * once so its items match the new tab.
	 */
	public void setIdString(String idString)
	{
		this.idString = idString;
		if (indexMenu != null)
		    onPrepareOptionsMenu(indexMenu);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Rebuilds the menu on each call. On the first call indexMenu is null, so idString is read
	 * from lam's current id; later calls use the value set by setIdString. Example: with "2" the
	 * menu holds items 0, 1, 2, 7, 5 and 4; with "3" it holds 0, 1, 2, 8, 3 and 4; any other id
	 * gets 0 through 4.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(indexMenu == null)
			this.idString = lam.getCurrentId();
		
		indexMenu = menu;
		
		// Clearing first keeps repeated calls from stacking duplicate items.
		menu.clear();
		
		if(idString.equals("2"))
		{
			menu.add(Menu.NONE, 0, 0, R.string.nf_menu_member).setIcon(R.drawable.nf_menu_member);
			menu.add(Menu.NONE, 1, 0, R.string.nf_menu_more).setIcon(R.drawable.nf_menu_more);
			menu.add(Menu.NONE, 2, 0, R.string.nf_menu_help).setIcon(R.drawable.nf_menu_help);
			menu.add(Menu.NONE, 7, 0, R.string.scan_backup).setIcon(R.drawable.importbackup);
			menu.add(Menu.NONE, 5, 0, R.string.oper_del).setIcon(R.drawable.log_del_normal);
			menu.add(Menu.NONE, 4, 0, R.string.nf_menu_exit).setIcon(R.drawable.nf_menu_exit);
		}
		else if(idString.equals("3"))
		{
			menu.add(Menu.NONE, 0, 0, R.string.nf_menu_member).setIcon(R.drawable.nf_menu_member);
			menu.add(Menu.NONE, 1, 0, R.string.nf_menu_more).setIcon(R.drawable.nf_menu_more);
			menu.add(Menu.NONE, 2, 0, R.string.nf_menu_help).setIcon(R.drawable.nf_menu_help);
			menu.add(Menu.NONE, 8, 0, R.string.del_all_log).setIcon(R.drawable.log_del_normal);
			menu.add(Menu.NONE, 3, 0, R.string.nf_menu_share).setIcon(R.drawable.nf_menu_share);
			menu.add(Menu.NONE, 4, 0, R.string.nf_menu_exit).setIcon(R.drawable.nf_menu_exit);
		}
		else
		{
			menu.add(Menu.NONE, 0, 0, R.string.nf_menu_member).setIcon(R.drawable.nf_menu_member);
			menu.add(Menu.NONE, 1, 0, R.string.nf_menu_more).setIcon(R.drawable.nf_menu_more);
			menu.add(Menu.NONE, 2, 0, R.string.nf_menu_help).setIcon(R.drawable.nf_menu_help);
			menu.add(Menu.NONE, 3, 0, R.string.nf_menu_share).setIcon(R.drawable.nf_menu_share);
			menu.add(Menu.NONE, 4, 0, R.string.nf_menu_exit).setIcon(R.drawable.nf_menu_exit);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Dispatches on the item ids added in onPrepareOptionsMenu. A local DatabaseHelper records a
	 * usage code for items 0 to 4 and is closed in the finally block on every return path. Items
	 * 5, 7 and 8 check lam's current id again and act only when it matches, otherwise showing a
	 * toast.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		DatabaseHelper dh = new DatabaseHelper(this);
		
		try
    	{
			switch (item.getItemId())
	        {
				case 0:
				{
					dh.insertUserAppPopularityBycatagory(this, 1600);
					// Items 0 and 1 need a network; a state of 0 or less shows the no-network
					// toast instead.
					if (SystemState.getNetworkState(this) > 0)
	                {
	                    Intent intent = new Intent();
	                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	                    intent.setClass(MainActivity.this, DalrotiaLoginActivity.class);
	                    startActivity(intent);
	                }
	                else
	                {
	                    Toast.makeText(MainActivity.this, R.string.remind_no_network, 3000).show();
	                }
	                return true;
				}
	            case 1:
	            {
	            	dh.insertUserAppPopularityBycatagory(this, 1603);
					if (SystemState.getNetworkState(this) > 0)
	                {
						com.dalrotia.mp.help.HelpWebViewActivity.go(this, Constant.URL_MORE_FUNCTION, getString(R.string.nf_menu_more));
	                }
	                else
	                {
	                    Toast.makeText(MainActivity.this, R.string.remind_no_network, 3000).show();
	                }
	                return true;
	            }
            	case 2:
            	{
            		dh.insertUserAppPopularityBycatagory(this, 1601);
            		
            		HelpWebViewActivity2.go(this, Constant.URL_HELP, getString(R.string.nf_menu_help));
	                
	                return true;
            	}
            	case 3:
            	{
            		dh.insertUserAppPopularityBycatagory(this, 1602);
            		
            		shareAction();
                    
                    return true;
            	}
            	case 4:
            	{
            		dh.insertUserAppPopularityBycatagory(this, 1604);
            		
            		logout();
	                
	                return true;
            	}
            	case 5:
            	{
            		if(lam.getCurrentId().equals("2"))
            		{
	            		// getRestoreAcitivty assigns the restoreActivity field, so the field is
	            		// non-null whenever this check passes.
	            		if(getRestoreAcitivty() != null)
	            			restoreActivity.delBackup();
	            			
	            		return true;
            		}
            		else
            		{
            			Toast.makeText(MainActivity.this, R.string.restore_menu_change_err_1, 3000).show();
            			return true;
            		}
            	}
            	case 6:
            	{
            		// Id 6 is never added to the menu; it only returns true.
            		return true;
            	}
            	case 7:
            	{
            		if(lam.getCurrentId().equals("2"))
            		{
            			if(getRestoreAcitivty() != null)
	            			restoreActivity.refData(true);
	            		
	            		return true;
            		}
            		else
            		{
            			Toast.makeText(MainActivity.this, R.string.restore_menu_change_err_1, 3000).show();
            			return true;
            		}
            	}
            	case 8:
            	{
            		if(lam.getCurrentId().equals("3"))
            		{
	            		if(getHistoryActivity() != null)
	            			historyActivity.delAll();
	            		
	            		return true;
            		}
            		else
            		{
            			Toast.makeText(MainActivity.this, R.string.restore_menu_change_err_2, 3000).show();
            			return true;
            		}
            	}
	        }
    	}
    	finally
    	{
    		dh.close();
    	}
        // Reached only for ids outside 0 to 8, after the finally block has closed dh.
        return false;
    }
	
	@Override
    protected void onResume() {
       super.onResume();
    }
	
	/**
	 * Fetches the child started under id "2" and caches it; a null result is not cached, so the
	 * lookup repeats on the next call.
	 */
	private RestoreActivity getRestoreAcitivty()
	{
		if(restoreActivity == null)			
			restoreActivity = (RestoreActivity)lam.getActivity("2");
		
		return restoreActivity;
	}
	
	/**
	 * Same lazy lookup as getRestoreAcitivty, for the child under id "3".
	 */
	private HistoryActivity getHistoryActivity()
	{
		if(historyActivity == null)
			historyActivity = (HistoryActivity)lam.getActivity("3");
		
		return historyActivity;
	}
	
    /**
     * The first back press (repeat count 0) opens the exit dialog instead of closing the activity
     * and returns false; held repeats and all other keys go to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean result;

    	if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
    	{
    		logout();
    		
    		result = false;
    	}
    	else
    	{
    		result = super.onKeyDown(keyCode, event);
    	}

    	return result;
    }
	
	/**
	 * Starts or brings forward the child under id in lam, records id as the current tab and swaps
	 * that child's decor view into container. The decor view gets a top padding of -10, which
	 * shifts its content up, and is sized to fill the container. The lam and container parameters
	 * shadow the fields of the same names.
	 */
	public void getItemView(Context context, LocalActivityManager lam, LinearLayout container, Class<?> cls, String id)
	{
		Intent intent = new Intent(context, cls);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		Window w = lam.startActivity(id, intent);
		
		setIdString(id);
		
		View v =  w.getDecorView();
		v.setPadding(0, -10 ,0, 0);
		
		LinearLayout.LayoutParams lp = 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Removing first keeps exactly one child view in the container.
		container.removeAllViews();
		container.addView(v, lp);
		lam.saveInstanceState();
	}
	
	/**
	 * Shows a single-choice list with two entries: position 0 sends share_content as plain text
	 * through an email chooser, and position 1 opens an SMS composer prefilled with the same text.
	 */
	public void shareAction()
	{
		String [] fileNameList = {
				getResources().getString(R.string.share_email),
				getResources().getString(R.string.share_sms)
		};
		
		AlertDialog.Builder fileListBuilder =new AlertDialog.Builder(this);
		
		fileListBuilder.setTitle(getResources().getString(R.string.share_title));
		
		ListView fileListView = new ListView(this);
		fileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		fileListView.setCacheColorHint(Color.TRANSPARENT);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3)
			{
				if(arg2 == 0)
				{
					Intent it = new Intent(Intent.ACTION_SEND);   
					it.putExtra(Intent.EXTRA_EMAIL, "");   
					it.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_content));   
					it.setType("text/plain");   
					startActivity(Intent.createChooser(it, "Choose Email Client"));
				}
				else if(arg2 == 1)
				{
					Intent it=new Intent(Intent.ACTION_VIEW);
					it.putExtra("sms_body",getResources().getString(R.string.share_content));
					it.setType("vnd.android-dir/mms-sms");
					startActivity(it);
				}
			}
		});
		
		ArrayAdapter<String> notes = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, fileNameList);
		
		fileListView.setAdapter(notes);
		
		fileListBuilder.setView(fileListView);
		
		fileListBuilder.show();
	}
	
	/**
	 * Builds the exit confirmation. It first checks whether a fixed companion package is
	 * installed; getPackageInfo throws when it is not, and the catch maps that to false. When the
	 * package is installed, the message has no download prompt and the download button is hidden;
	 * otherwise both are shown.
	 */
	private void logout()
	{	
		boolean isBackupInstall;
	
		PackageManager manager = this.getPackageManager();
		try
		{
			PackageInfo info = manager.getPackageInfo("com.dalrotia.appshare", 0);
			
			if(info != null)
			{
				isBackupInstall = true;
			}
			else
			{
				isBackupInstall = false;
			}
		}
		catch (Exception e)
		{
			isBackupInstall = false;
		}
		
		AlertDialog dialog = (new AlertDialog.Builder(this)).create();
		
		View backupExpandHeader = LayoutInflater.from(this).inflate(R.layout.logout_dialog, null);

        TextView popTitle = (TextView)backupExpandHeader.findViewById(R.id.popDialogTitle);
        popTitle.setText(R.string.member_dialog_button_login_out);

        TextView popInfo = (TextView)backupExpandHeader.findViewById(R.id.popDialogInfo);
        
        if(isBackupInstall)
        {
        	popInfo.setText("更多精彩请登录 www.appsite.example");
        	backupExpandHeader.findViewById(R.id.ButtonDown).setVisibility(View.GONE);
        }
        else
        {
        	popInfo.setText("是否下载安卓分享？安卓分享可以让你发现更多更好的安卓应用和游戏！\n\n更多精彩请登录 www.appsite.example");
        	backupExpandHeader.findViewById(R.id.ButtonDown).setVisibility(View.VISIBLE);
        }

		// show() runs before setContentView, so the dialog window exists when the custom layout
		// replaces its content.
		dialog.show();
		dialog.setContentView(backupExpandHeader);

		Button okButton = (Button)backupExpandHeader.findViewById(R.id.ButtonOK);
		Button cancelButton = (Button)backupExpandHeader.findViewById(R.id.ButtonCancel);
		Button downButton = (Button)backupExpandHeader.findViewById(R.id.ButtonDown);
		
		downButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				// Passes the shared handler so DownApp can post results back to the UI thread.
				DownApp.checkVersion(MainActivity.this, handler, Constant.APPSHARE_URL);
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes every child in lam before the process is ended.
				lam.removeAllActivities();
				android.os.Process.killProcess(android.os.Process.myPid());
				MainActivity.this.finish();
	        }
	    });
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		dialog.dismiss();
	        }
	    });
	}
}
