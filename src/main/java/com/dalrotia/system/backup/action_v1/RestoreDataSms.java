/*
 * Restores SMS messages from an unencrypted XML stream into the SMS content provider. A "smss"
 * element gives the total, an "isms" element is stored as a received message (type 1), and an
 * "osms" element is stored as a sent message (type 2). Before each insert, a query on address,
 * date and, when it is not empty, body skips messages that already exist. A static flag set
 * through setDesotry stops the loop, and it is reset before the total is returned.
 */
package com.dalrotia.system.backup.action_v1;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.RestoreProgressActivity;

import java.io.BufferedInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RestoreDataSms {

	/**
	 * Cancellation flag shared by all calls. It is checked at each "isms" element and after every
	 * parser event.
	 */
	private static boolean isDestory=false;
	
	public static void setDesotry(boolean value) {
		isDestory=value;
	}
	
	
	/*
	 * 恢复备份的短信
	 * total:总共多少条
	 */
	public static int restoreDataMms(Context context,BufferedInputStream bis,Handler handler) {
		// Taken from the first attribute of "smss"; it stays 0 if that element is missing.
		int total = 0;
		try {
			XmlPullParserFactory pullParserFactory=XmlPullParserFactory.newInstance();
			XmlPullParser pullParser=pullParserFactory.newPullParser();

			// 指定输入流
			pullParser.setInput(bis, "UTF-8");
			
			int eventType=pullParser.getEventType();
			//记录当前进度
			int currentProgress=0;
			ContentValues values = new ContentValues();
			String read;
			String teyp;
			String receivePersonNum;
			String mg;
			String da;
			// Duplicate-check selections: the first is used when the body is not empty, and the
			// second matches address and date only.
			String bodyTemp_i = "address=? and date=? and body=?";
			String bodyTemp_o = "address=? and date=?";
			//短信
			String sms=context.getString(R.string.backup_data_sms);
			Cursor messBoxCur;
			while(eventType!=XmlPullParser.END_DOCUMENT){
				String nodeName=pullParser.getName();
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT: 
						break;
					case XmlPullParser.START_TAG: 
						if("smss".equals(nodeName)){			
							total = Integer.parseInt(pullParser.getAttributeValue(0));
						}else if("isms".equals(nodeName)){
							
							// An "isms" element seen while cancelling is not stored; "osms"
							// elements do not check the flag here.
							if(isDestory){
								break;		
							}
							values.clear();
							RestoreProgressActivity.getCurrentProgress(handler, sms,
									currentProgress++, total);
			
							// Attribute 4 equal to "0" gives read "1", and any other value gives
							// "0". For example, "1" is stored as unread.
							if(pullParser.getAttributeValue(4).equals("0"))
								read = "1";
							else {
								read = "0";
							}
							// Received messages are stored with type "1".
							teyp = "1";
							receivePersonNum = pullParser.getAttributeValue(0);
							mg = pullParser.getAttributeValue(2);
							da = pullParser.getAttributeValue(3);
							values.put("address", receivePersonNum);
							values.put("read", read);
							values.put("type", teyp);
							values.put("date", da);
							values.put("body", mg);
							// Attribute 2 is the body; attribute 0 is the address and attribute 3
							// the date.
							if(!pullParser.getAttributeValue(2).equals(""))
							{
								messBoxCur = context.getContentResolver().query(Uri.parse("content://sms"), new String[]{"_id"}, bodyTemp_i,
										new String[]{pullParser.getAttributeValue(0),pullParser.getAttributeValue(3),pullParser.getAttributeValue(2)}, null);
							}
							else {
								messBoxCur = context.getContentResolver().query(Uri.parse("content://sms"), new String[]{"_id"}, bodyTemp_o,
										new String[]{pullParser.getAttributeValue(0),pullParser.getAttributeValue(3)}, null);
							}
							int getCount = messBoxCur.getCount();
							messBoxCur.close();
							// Inserted only when no row with the same address, date and body
							// exists.
							if (getCount < 1) {
								context.getContentResolver().insert(Uri.parse("content://sms"), values);
							}
						}else if("osms".equals(nodeName)){
							
							values.clear();
							RestoreProgressActivity.getCurrentProgress(handler, sms,
									currentProgress++, total);
								

							
							// Sent messages are stored with type "2"; otherwise they are handled
							// like received ones.
							teyp = "2";
							if(pullParser.getAttributeValue(4).equals("0"))
								read = "1";
							else {
								read = "0";
							}
							receivePersonNum = pullParser.getAttributeValue(0);
							mg = pullParser.getAttributeValue(2);
							da = pullParser.getAttributeValue(3);
							values.put("address", receivePersonNum);
							values.put("read", read);
							values.put("type", teyp);
							values.put("date", da);
							values.put("body", mg);
							
							if(!pullParser.getAttributeValue(2).equals(""))
							{
								messBoxCur = context.getContentResolver().query(Uri.parse("content://sms"), new String[]{"_id"}, bodyTemp_i,
										new String[]{pullParser.getAttributeValue(0),pullParser.getAttributeValue(3),pullParser.getAttributeValue(2)}, null);
							}
							else {
								messBoxCur = context.getContentResolver().query(Uri.parse("content://sms"), new String[]{"_id"}, bodyTemp_o,
										new String[]{pullParser.getAttributeValue(0),pullParser.getAttributeValue(3)}, null);
							}
							int getCount = messBoxCur.getCount();
							messBoxCur.close();
							if(getCount < 1)
							{
								context.getContentResolver().insert(Uri.parse("content://sms"), values);
							}
						};
						
						break;
					case XmlPullParser.END_TAG: 
						break;
				}
				if(isDestory){
					break;
				}
				eventType=pullParser.next();
				
			}
			// A final progress report once parsing stops.
			RestoreProgressActivity.getCurrentProgress(handler, sms,
			currentProgress++, total);
			
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		} 
		// Parse and read errors are swallowed, so this always runs. The flag is cleared, and the
		// total read so far is returned.
		isDestory=false;
		return total;
	}
	
}
