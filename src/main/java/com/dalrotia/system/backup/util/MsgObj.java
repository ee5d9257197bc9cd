/*
 * Holds one progress update for the backup screens in public fields: an image id and prompt for
 * the current mode, the total length of the selected files, the task text, the amount completed
 * and the percentage.
 */
package com.dalrotia.system.backup.util;

public class MsgObj {
	public int curWayImgId;//已进行方式图像
	public String curWayRemind;//已进行方式提示语
	public long curLength;//文件总长度 待备份 选择文件的总长度
	public String curTask;//操作任务
	public int mProgress;//已完成进度
	public int pProgress;//百分比进度
	
	public MsgObj(int curWayImgId,String curWayRemind,long curLength,String curTask,int mProgress,int pProgress){
		this.curWayImgId=curWayImgId;
		this.curWayRemind=curWayRemind;
		this.curLength=curLength;
		this.curTask=curTask;
		this.mProgress=mProgress;
		this.pProgress=pProgress;
	}
}
