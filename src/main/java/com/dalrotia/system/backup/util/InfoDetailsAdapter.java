/*
 * Drives a two-level expandable list of backup groups, where each child holds a map from entry
 * keys to selection flags plus a running selected size. getGroupView and getChildView render check
 * state, size text and backgrounds, and on every bind they recompute group sizes and the
 * three-state group check from the child flags. Group and child checkbox clicks rewrite the
 * selection maps and sizes, then call notifyDataSetChanged so the views recompute. For group
 * numbers 11 to 14, the first group click or check first runs a background scan through groupList.
 * isLoadSdcardList records that this scan has finished.
 */
package com.dalrotia.system.backup.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.system.backup.R;

import java.io.File;
import java.util.List;
import java.util.Map;

/** 
 * @Description:  备份页面适配器
 */
public class InfoDetailsAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Group entries taken from groupList at construction; every adapter method indexes into this
	 * list by position and mutates its elements in place.
	 */
	private List<GroupInfoV1> group;
	
	/**
	 * Kept only so getSdcardFileList can be run on a worker thread when a scan is needed.
	 */
	private GroupListV1 groupList;
	
	/**
	 * An Activity rather than a plain Context, because ProgressDialog and AlertDialog windows are
	 * created from it.
	 */
	private Activity context;
	private LayoutInflater childInflater;
	private LayoutInflater groupInflater;

	/**
	 * Set to true only when a scan's arg1 2 message is handled, after the pending selection or
	 * expansion has been applied. Until then, clicks on group numbers 11 to 14 start a scan first.
	 */
	private boolean isLoadSdcardList = false;
	/**
	 * 初始化备份适配器
	 * @param c
	 * @param groupList
	 */
	public InfoDetailsAdapter(Activity c,GroupListV1 groupList)
	{
		context=c;
		this.groupList=groupList;
		group=groupList.getList();
		childInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		groupInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return group.get(groupPosition).getChild(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are child positions within their group, so they repeat across groups; hasStableIds
		// returns false accordingly.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
    	
        // Holder pattern: a recycled convertView carries its ChildHolder in its tag, so
        // findViewById runs only when a row is first inflated.
        final ChildHolder childHolder;
    	if(convertView==null){
    		convertView=childInflater.inflate(R.layout.backup_child_item, null);
    		childHolder=new ChildHolder();
    		childHolder.checkbox = (CheckBox) convertView.findViewById(R.id.xtwh_bfhy_backup_child_c);
    		convertView.setTag(childHolder);
    		childHolder.childName = (TextView) convertView.findViewById(R.id.xtwh_bfhy_child_name);
    		childHolder.sizeText = (TextView) convertView.findViewById(R.id.xtwh_bfhy_child_sezetext);
    		childHolder.sizeText1 = (TextView) convertView.findViewById(R.id.xtwh_bfhy_child_sezetext_1);
    		childHolder.canClickImg = (ImageView) convertView.findViewById(R.id.xtwh_bfhy_child_canClick);
    	}else{
    		childHolder=(ChildHolder)convertView.getTag();
    	}
    	// sizeText1 shows the child's total size regardless of selection. Group 0 passes the raw
    	// long into units_count, while other groups first turn it into a byte string with
    	// Formatter.formatFileSize.
    	long tempLength = group.get(groupPosition).getChild(childPosition).getTotalSize();
    	if(tempLength==0){
    		childHolder.sizeText1.setText("(0K)");
    	}else{
        	if(groupPosition!=0){
        		childHolder.sizeText1.setText(String.format(context.getString(R.string.units_count),Formatter.formatFileSize(context, tempLength)));	
        	}else{
        		childHolder.sizeText1.setText(String.format(context.getString(R.string.units_count),tempLength));
        	}  		
    	}

  
    	if(group.get(groupPosition).getChild(childPosition)!=null){
    		childHolder.childName.setText(group.get(groupPosition).getChild(childPosition).getChildName());
    		
    		// Listeners are rebound on every bind because a recycled row may have shown another
    		// position. An OnClickListener is not fired by the setChecked call further down, so
    		// binding never triggers this logic.
    		childHolder.checkbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox c=(CheckBox) v;
					boolean isCheck=c.isChecked();
					group.get(groupPosition).getChild(childPosition).setSelect(c.isChecked());
					// Checking marks every entry selected and adds each entry's length, read from
					// the second '?'-separated field of its key, to the child size; keys that fail
					// to parse add 0. Example: keys "a?100?x" and "b?50?y" add 150, and the child
					// size is then added to the group size.
					if(isCheck){
						for(Map.Entry<String,Boolean> param:group.get(groupPosition).getChild(childPosition).getInfo().entrySet()){
							param.setValue(isCheck);
							String temp = param.getKey();
							long fileLength = 0L;
							try{
								fileLength = Long.valueOf(temp.split("\\?")[1]);
							}catch (Exception e) {
							}
							group.get(groupPosition).getChild(childPosition).setSize(group.get(groupPosition).getChild(childPosition).getSize()+fileLength);
						}
						group.get(groupPosition).getGroup().setSize(group.get(groupPosition).getGroup().getSize()+group.get(groupPosition).getChild(childPosition).getSize());
					}else{
						// Unchecking clears every entry flag and resets the child's selected size
						// to zero.
						for(Map.Entry<String,Boolean> param:group.get(groupPosition).getChild(childPosition).getInfo().entrySet()){
							param.setValue(isCheck);
						}
						group.get(groupPosition).getChild(childPosition).setSize(0);
						group.get(groupPosition).getGroup().setSize(group.get(groupPosition).getGroup().getSize()-group.get(groupPosition).getChild(childPosition).getSize() );
					}
					// Rebinding makes getGroupView recompute group numbers 11 to 15 from their
					// children, so for those groups the group size written above is replaced.
					notifyDataSetChanged();
				}
			});
    		
    		childHolder.checkbox.setChecked(group.get(groupPosition).getChild(childPosition).isSelect());
        	// sizeText shows the selected size and uses the same group-0 formatting split as
        	// sizeText1.
        	if(group.get(groupPosition).getChild(childPosition).getSize()==0){
        		childHolder.sizeText.setText("(0K)");
        	}else{
        		if(groupPosition!=0){
        			childHolder.sizeText.setText(String.format(context.getString(R.string.units_count),Formatter.formatFileSize(context, group.get(groupPosition).getChild(childPosition).getSize()))); 
        		}else{
        			childHolder.sizeText.setText(String.format(context.getString(R.string.units_count),group.get(groupPosition).getChild(childPosition).getSize())); 
        		}
        	}
        	
        	// Group 0 rows show no click-through image, which matches the row click below doing
        	// nothing for group 0.
        	if(groupPosition==0){
        		childHolder.canClickImg.setVisibility(View.INVISIBLE);
        	}else{
        		childHolder.canClickImg.setVisibility(View.VISIBLE);
        	}
    	}

    	
    	//判断checkbox状态，显示不同的文本
    	if(childHolder.checkbox.isChecked()){
    		// Only one size text is visible at a time: the selected size when checked, the total
    		// size when unchecked.
    		childHolder.sizeText.setVisibility(View.VISIBLE);
    		childHolder.sizeText1.setVisibility(View.GONE);
    	}else{
    		childHolder.sizeText.setVisibility(View.GONE);
    		childHolder.sizeText1.setVisibility(View.VISIBLE);
    	}

		
		
		convertView.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// For groups other than 0, a row tap opens the per-entry multi-choice dialog built
				// by setList.
				if(groupPosition!=0){
					setList(group.get(groupPosition).getChild(childPosition),group.get(groupPosition).getChild(childPosition).getChildName());	
				}
			}
		});
		
		// Backgrounds are chosen so that only the last child of the last group gets the closing
		// drawable.
		if (isLastChild) {
			if(groupPosition==group.size()-1){
				convertView.setBackgroundResource(R.drawable.backup_expand_end_child);
			}else{
				convertView.setBackgroundResource(R.drawable.backup_expand_mid_child_last);
			}
		} else {
				convertView.setBackgroundResource(R.drawable.backup_expand_mid_child);
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return group.get(groupPosition).getChildSize();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	@Override
	public int getGroupCount() {

		return group.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
        return groupPosition;
	}
	
	

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
			final  ViewGroup parent) {
        // Same holder pattern as the child rows, with GroupHolder stored in the tag.
        final GroupHolder groupHolder;
    	if(convertView==null){
    		convertView=groupInflater.inflate(R.layout.backup_group_item, null);
    		groupHolder=new GroupHolder();
    		groupHolder.groupCheck = (CheckBox) convertView.findViewById(R.id.xtwh_bfhy_backup_c);
    		convertView.setTag(groupHolder);
    		groupHolder.image = (ImageView) convertView.findViewById(R.id.xtwh_bfhy_group_img);
    		groupHolder.groupInfo = (TextView) convertView.findViewById(R.id.xtwh_bfhy_group_info);
    		groupHolder.sizeText = (TextView) convertView.findViewById(R.id.xtwh_bfhy_group_sezetext);
    		groupHolder.groupIndor = (CheckBox) convertView.findViewById(R.id.group_indicator);
    	}else{
    		groupHolder=(GroupHolder)convertView.getTag();
    	}
    	
    	if(group.get(groupPosition).getGroup() != null){
    		// Unlike the click listener, this change listener also fires when setChecked runs
    		// during binding, and it writes that state back into the group's flag.
    		groupHolder.groupCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					group.get(groupPosition).getGroup().setCheckbox(isChecked);
				}
			});
    		
    		groupHolder.image.setImageResource(group.get(groupPosition).getGroup().getImageId());
    		//判断groupview的序号
    		int groupNo = group.get(groupPosition).getGroup().getNo();
    		// For these group numbers, the group size is the sum of its selected children's sizes.
    		// Example: children of size 100 (selected) and 40 (unselected) give 100. Other groups
    		// restore the value from getSizeTmep.
    		if(groupNo ==11||groupNo ==14||groupNo ==13||groupNo ==12||groupNo==15){
    			//group有子项目，需要展开、根据checkBox显示大小和底层checkbox状态
    			long tempGroupSize = 0;
    			for(int i=0;i<group.get(groupPosition).getChildSize();i++){
    				if(group.get(groupPosition).getChild(i).isSelect()){
    					tempGroupSize= tempGroupSize + group.get(groupPosition).getChild(i).getSize();
    				}
    			}
    			group.get(groupPosition).getGroup().setSize(tempGroupSize);
    		}else{
    			group.get(groupPosition).getGroup().setSize(group.get(groupPosition).getGroup().getSizeTmep());
    		}
    		
    		//group选择框点击
    		groupHolder.groupCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox c=(CheckBox) v;
					boolean isCheck=c.isChecked();
					DatabaseHelper dh = new DatabaseHelper(context);
					// Records a usage entry with category 1100 plus the group position before the
					// selection is applied.
					dh.insertUserAppPopularityBycatagory(context, 1100 + groupPosition);
					dh.close();
					//根据groupPosition来决定如何获取扫描sdcard
					loadSdcardListFormCheckbox(groupPosition,isCheck);
				}	
			});
    		
    		//判断group中子项checkbox状态并显示
			int childSize =group.get(groupPosition).getChildSize();
    		
    		// Three-state check: no child selected gives style 0 and unchecked, all selected gives
    		// style 2, and some selected gives style 1 with the flag still true. Example: three
    		// children with one selected leave tempSize 1, which is the partial state.
    		if(childSize!=0){
    			int tempSize = childSize;
        		for(int i =0; i<childSize;i++){
        			if(!group.get(groupPosition).getChild(i).isSelect()){
        				tempSize--;
        			}
        		}
        		if(tempSize == 0){
        			group.get(groupPosition).getGroup().setCheckStyle(0);
        			group.get(groupPosition).getGroup().setCheckbox(false);
        			groupHolder.groupCheck.setButtonDrawable(R.drawable.checkbox_state_0);
        		}else if(tempSize == childSize){
        			group.get(groupPosition).getGroup().setCheckStyle(2);
        			group.get(groupPosition).getGroup().setCheckbox(true);
        			groupHolder.groupCheck.setButtonDrawable(R.drawable.checkbox_state_2);
        		}else{
        			group.get(groupPosition).getGroup().setCheckStyle(1);
        			group.get(groupPosition).getGroup().setCheckbox(true);
        			groupHolder.groupCheck.setButtonDrawable(R.drawable.checkbox_state_1);
        		}
    		}else{
    			// A group without children takes its style only from its own checkbox flag.
    			if(group.get(groupPosition).getGroup().isCheckbox()){
    				group.get(groupPosition).getGroup().setCheckStyle(2);
    				groupHolder.groupCheck.setButtonDrawable(R.drawable.checkbox_state_2);
    			}else{
    				group.get(groupPosition).getGroup().setCheckStyle(0);
    				groupHolder.groupCheck.setButtonDrawable(R.drawable.checkbox_state_0);
    			}
    		}
       		
    		
    		
    		// The expand indicator is shown only for groups that have children to expand.
    		if(childSize>0){
    			groupHolder.groupIndor.setVisibility(View.VISIBLE);
    		}else{
    			groupHolder.groupIndor.setVisibility(View.INVISIBLE);
    		}
    		
    		groupHolder.groupCheck.setChecked(group.get(groupPosition).getGroup().isCheckbox());
    		groupHolder.groupInfo.setText(group.get(groupPosition).getGroup().getGroupName());
    		
    		//设置大小文本
    		if(groupNo ==11||groupNo ==14||groupNo ==13||groupNo ==12||groupNo==15){
    			//显示大小
    			long temp = group.get(groupPosition).getGroup().getSize();
    			// For the scanned group numbers, a positive size is shown formatted, "(0KB)" is
    			// shown when checked but empty, and the text is hidden otherwise.
    			if(temp>0){
        			groupHolder.sizeText.setVisibility(View.VISIBLE);
        			groupHolder.sizeText.setText(String.format(context.getString(R.string.units_count),Formatter.formatFileSize(context, temp)));
    			}else if(group.get(groupPosition).getGroup().isCheckbox()){
        			groupHolder.sizeText.setVisibility(View.VISIBLE);
        			groupHolder.sizeText.setText("(0KB)");
    			}else{
        			groupHolder.sizeText.setVisibility(View.GONE);
    			}
    			
    		}else{
    			//普通group显示大小文本
    			if(group.get(groupPosition).getGroup().isCheckbox()){
        			groupHolder.sizeText.setVisibility(View.VISIBLE);
        			long temp = group.get(groupPosition).getGroup().getSize();
        			if(groupNo==15){
        				if(temp>0){
        					groupHolder.sizeText.setText(String.format(context.getString(R.string.units_count),Formatter.formatFileSize(context, temp)));
        				}else{
        					groupHolder.sizeText.setText("(0KB)");
        				}
        			}else{
        				groupHolder.sizeText.setText(String.format(context.getString(R.string.units_count_1),temp));	
        			}
        		}else{
        			groupHolder.sizeText.setVisibility(View.GONE);
        		}
    		}
    		
    		
    		// Row taps handle expansion here instead of relying on the list's default toggle, so a
    		// scan can run first and other groups can be collapsed.
    		convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ExpandableListView eList  = (ExpandableListView) parent;
					getSdcardFileListFormGroupView(eList,groupPosition,isExpanded);
				}
			});
    		
    		// The background depends on whether the previous group is expanded. That state is read
    		// from the isExpand flag kept in step by setGroupViewClick.
    		if(group.size()>1){
        		if(groupPosition==0){
        			
        			if(isExpanded && group.get(0).getChildSize()>0){
        				convertView.setBackgroundResource(R.drawable.backup_expand_start_group);	
        			}else{
        				convertView.setBackgroundResource(R.drawable.backup_expand_start_group_hl);
        			}
        		}else if(groupPosition==(group.size()-1)){//最后一项
           			if(group.get(groupPosition-1).getGroup().isExpand() && group.get(groupPosition-1).getChildSize()>0){//判断间隙处
           				convertView.setBackgroundResource(R.drawable.backup_expand_end_group);
        			}else if (isExpanded && group.get(groupPosition).getChildSize()>0) {
        				convertView.setBackgroundResource(R.drawable.backup_expand_start_group_ti);
					}else{
		   				convertView.setBackgroundResource(R.drawable.backup_expand_end_group_nl);
					}
    			}else{//中间项
    				if(group.get(groupPosition-1).getGroup().isExpand() && group.get(groupPosition-1).getChildSize()>0){//判断间隙处
    					convertView.setBackgroundResource(R.drawable.backup_expand_end_group_hl);
    				}else if (isExpanded && group.get(groupPosition).getChildSize()>0) {
    					convertView.setBackgroundResource(R.drawable.backup_expand_start_group_ti);
    				}else{
		   				convertView.setBackgroundResource(R.drawable.backup_expand_mid_group);
    				}
    			}	
    		}else{//就一项
    			if(group.get(0).getChildSize()>0 && isExpanded){
    				convertView.setBackgroundResource(R.drawable.backup_expand_start_group);	
    			}else{
    				convertView.setBackgroundResource(R.drawable.backup_expand_group_only);	
    			}
    			
    		}
    		
    		// The indicator checkbox mirrors the expansion state that the list passes to this
    		// bind.
    		groupHolder.groupIndor.setChecked(isExpanded);
	
    	}
 	
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are not selectable, so child taps reach only the listeners set on the row and
		// its checkbox.
		return false;
	}
	

	class GroupHolder{
		CheckBox groupCheck;
		ImageView image;
		TextView groupInfo;
		TextView sizeText;
		CheckBox groupIndor;
	}
	
	class ChildHolder{
		CheckBox checkbox;
		TextView childName;
		TextView sizeText;
		TextView sizeText1;
		ImageView canClickImg;
	}
	
	/**
	 * Shows a loading dialog while a worker thread copies the child's map into parallel arrays:
	 * the full key, the display name (third '?' field), the length (second '?' field) and the
	 * current flag. It then posts arg1 1 to a Handler created on the calling thread, which builds
	 * the dialog. Example: the key "p?1024?name" yields the name "name" and the length 1024.
	 */
	private void setList(final BrowseChildInfoV1 child,final String title){
		final Map<String,Boolean> info = child.getInfo();
		final String [] tempString = new String[info.size()];
		final String [] showName = new String[info.size()];
		final long [] fileLength = new long[info.size()];
		final boolean [] tempBoolean = new boolean[info.size()];
		
		//加载提示框
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.br_main_loading));
		dialog.show();
		
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				if(msg.arg1==1){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(title);
					if(info.size()>0){
						builder.setMultiChoiceItems(showName, tempBoolean, new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								// Each toggle is written straight back into the child's map under
								// the original key, and the child size moves by that entry's
								// length, so the edits apply even without pressing OK.
								info.put(tempString[which], isChecked);
								if(isChecked){
									child.setSize(child.getSize()+fileLength[which]);
								}else{
									child.setSize(child.getSize()-fileLength[which]);
								}
							}
						});
					}else{
						// With no entries, the message depends on whether SystemState reports the
						// storage as available.
						if(SystemState.sdIsAvailable()){
							builder.setMessage(R.string.remind_empty_list);
						}else{
							builder.setMessage(R.string.remind_sdcard_busy);
						}
					}
						builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 根据child的大小更改其选择状态
								if(child.getSize()>0){
									child.setSelect(true);
								}else{
									child.setSelect(false);
								}
								notifyDataSetChanged();
							}
						});
						// The loading dialog is dismissed before the result dialog is shown, so
						// the two never overlap.
						dialog.dismiss();
						builder.show();
				}  
				super.handleMessage(msg);
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				int i = 0;
				for(Map.Entry<String,Boolean> tempInfo:info.entrySet()){
					tempString[i] = tempInfo.getKey();
					showName[i] = tempInfo.getKey().split("\\?")[2];
					fileLength[i] = Long.valueOf(tempInfo.getKey().split("\\?")[1]);
					tempBoolean[i] = tempInfo.getValue();
					i++;
				}
				try {
					// The 500 ms pause keeps the loading dialog on screen for at least that long.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				Message msg = new Message();
				msg.arg1=1;
				handler.sendMessage(msg);
			}
		}).start();	
	}
	
	/**
	 * Applies a group checkbox change, first scanning the storage root when the group number is 11
	 * to 14 and no scan has finished yet.
	 */
	private void loadSdcardListFormCheckbox(final int groupPosition,final boolean isCheck){
		if(!isLoadSdcardList){
			int groupNo = group.get(groupPosition).getGroup().getNo();
			if(groupNo ==11||groupNo ==14||groupNo ==13||groupNo ==12){
				final File file = SystemState.getScardFile();	
				if(file!=null){
					final ProgressDialog dialog = new ProgressDialog(context);
					// The dialog cannot be cancelled, so the user waits until the worker thread
					// reports completion.
					dialog.setCancelable(false);
					dialog.setMessage(context.getString(R.string.br_main_loading));
					dialog.show();
					final String priexString=context.getString(R.string.remind_loading_scard);
					final Handler handler=new Handler(){
						@Override
						public void handleMessage(Message msg) {
							// arg1 1 messages carry a String in obj that is appended to the
							// loading prefix. arg1 2 ends the wait and applies the pending change.
							if(msg.arg1==1){
								String content=(String) msg.obj;
								dialog.setMessage(priexString+content);
							}else if(msg.arg1==2){
								dialog.dismiss();
								setGroupCheckboxClick(groupPosition,isCheck);
								isLoadSdcardList=true;
							}
							super.handleMessage(msg);
						}
					};
					
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							// Runs the scan off the UI thread and sends the arg1 2 message only
							// after getSdcardFileList returns.
							groupList.getSdcardFileList(file, handler);
							Message msg = new Message();
							msg.arg1=2;
							handler.sendMessage(msg);
						}
					});
					t.start();
				}else{
					// When no storage root is returned, only a toast is shown and the selection
					// change is not applied.
					Toast.makeText(context, R.string.remind_sdcard_busy, 3000).show();
				}
			}else{
				setGroupCheckboxClick(groupPosition,isCheck);
			}
		}else{
			setGroupCheckboxClick(groupPosition,isCheck);
		}
	}
	
	/**
	 * Checking marks every child and entry selected and adds the parsed entry lengths, as the
	 * child click does. Unchecking zeroes the group size, every child size and every flag. In both
	 * cases the group size shown is recomputed on the rebind.
	 */
	private void setGroupCheckboxClick(int groupPosition,boolean isCheck){
		if(isCheck){
			for(int i=0;i<group.get(groupPosition).getChildSize();i++){
				group.get(groupPosition).getChild(i).setSelect(true);
				for(Map.Entry<String,Boolean> param:group.get(groupPosition).getChild(i).getInfo().entrySet()){
					param.setValue(true);
					String temp = param.getKey();
					long fileLength = 0L;
					try{
						fileLength = Long.valueOf(temp.split("\\?")[1]);
					}catch (Exception e) {
					}
					group.get(groupPosition).getChild(i).setSize(group.get(groupPosition).getChild(i).getSize()+fileLength);
				}
			}
		}else{
			group.get(groupPosition).getGroup().setSize(0);
			for(int i=0;i<group.get(groupPosition).getChildSize();i++){
				group.get(groupPosition).getChild(i).setSelect(false);
				group.get(groupPosition).getChild(i).setSize(0);
				for(Map.Entry<String,Boolean> param:group.get(groupPosition).getChild(i).getInfo().entrySet()){
					param.setValue(false);
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Same scan-first flow as loadSdcardListFormCheckbox, but applies a group expansion change and
	 * refreshes the list once the scan is done.
	 */
	private void getSdcardFileListFormGroupView(final ExpandableListView eList ,final int groupPosition,final boolean isExpanded){
		if(!isLoadSdcardList){
			int groupNo = group.get(groupPosition).getGroup().getNo();
			if(groupNo ==11||groupNo ==14||groupNo ==13||groupNo ==12){
				final File file = SystemState.getScardFile();	
				if(file!=null){
					final ProgressDialog dialog = new ProgressDialog(context);
					dialog.setCancelable(false);
					dialog.setMessage(context.getString(R.string.br_main_loading));
					dialog.show();
					final String priexString=context.getString(R.string.remind_loading_scard);
					final Handler handler=new Handler(){
						@Override
						public void handleMessage(Message msg) {
							if(msg.arg1==1){
								String content=(String) msg.obj;
								dialog.setMessage(priexString+content);
							}else if(msg.arg1==2){
								dialog.dismiss();
								// The expansion is applied before isLoadSdcardList is set, and
								// notifyDataSetChanged redraws the groups with the scanned data.
								setGroupViewClick(eList,groupPosition,isExpanded);
									
								notifyDataSetChanged();
								isLoadSdcardList = true;
							}
							super.handleMessage(msg);
						}
					};
					
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							groupList.getSdcardFileList(file, handler);
							Message msg = new Message();
							msg.arg1=2;
							handler.sendMessage(msg);
						}
					});
					t.start();
				}else{
					// Without a storage root the group is neither expanded nor collapsed.
					Toast.makeText(context, R.string.remind_sdcard_busy, 3000).show();
				}
			}else{
				setGroupViewClick(eList,groupPosition,isExpanded);
			}
		}else{
			setGroupViewClick(eList,groupPosition,isExpanded);
		}
	}
	
	private void setGroupViewClick(ExpandableListView eList ,final int groupPosition,final boolean isExpanded){
		// Collapsing affects only the tapped group. Expanding opens the tapped group and collapses
		// all others, so at most one group is open after an expand, with each isExpand flag
		// matched for getGroupView's background logic.
		if(isExpanded){
			group.get(groupPosition).getGroup().setExpand(false);
			eList.collapseGroup(groupPosition);
		}else{
			for(int i=0; i<group.size(); i++){
				if(i==groupPosition){
					eList.expandGroup(i);
					group.get(i).getGroup().setExpand(true);
				}else{
					eList.collapseGroup(i);
					group.get(i).getGroup().setExpand(false);
				}
			}
		}
	}
	

}
