/*
 * Reports the device's hashed id and install channel to a server, at most once per channel value.
 * It compares the channel last confirmed in SharedPreferences with the one read from a file and
 * skips the call when they match. On a different channel it sets up the Mp library, posts the ids,
 * and saves the channel only when the server returns the success code.
 */
package com.dalrotia.system.backup.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrotia.mp.api.util.MpUtil;
import com.dalrotia.mp.api.view.MpMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备ID提交 渠道ID持久化
 */
public class SubmitChannelId {
	
	/**
	 * 提交设备ID和渠道ID
	 * @param context
	 * @param serverurl
	 */
	static public void submit(Context context,String serverurl){
		int netSate = SystemState.getNetworkState(context);
		// Any connected state counts; 0 means offline.
		if(netSate>0){
			//渠道号未变化时不再提交
			SharedPreferences saving = context.getSharedPreferences(Constant.SETTING_SP, Context.MODE_PRIVATE);
			String currentID = saving.getString(Constant.CHANNEL_ID, "");
			String channalID = FileUtil.readFile(context, Constant.CHANNEL_ID);
			if(currentID.equals(channalID)){
				return;
			}
			
			String imei = SystemState.getMd5Imei(context);
			if(imei!=null){
				//初始化萌屏 设置参数
				MpUtil.setMobileVersion(Constant.VERSION);
				MpUtil.setPackageName(Constant.PACKAGE_NAME);
				MpUtil.setUrl(Constant.MP_URL);
				MpUtil.DEBUG = false;
				MpMessage.onCreateMpStatic(context);
				
				// getMd5Imei has already hashed the id, so the value sent is an MD5 of that hash.
				imei = MD5.getMD5(imei.getBytes());
				Map<String,String> params = new HashMap<String,String>();
				params.put("method", "saveImei");
				//版本号一起发送
				params.put("version", "com.dalrotia.system.backup_1.1");
				params.put("imei", imei);
				params.put("channel", channalID);
				UploadApache apache = new UploadApache(20000,40000);
				// Any failure, including a null reply, is swallowed and nothing is saved, so the
				// next call submits again.
				try{
					String resultCode = apache.post(serverurl, params);
					if(resultCode.equals(Constant.SUCCESS_SUBMIT_CHANNEL_ID)){
						saving.edit().putString(Constant.CHANNEL_ID, channalID).commit();
					}
				}catch (Exception e) {
				}
			}
		}
	}
}
