/*
 * Restores SMS messages from an encrypted XML backup into the system SMS content provider. The
 * stream is decrypted and pull-parsed; "smss" gives the total, and each "sms" element becomes a
 * row unless a matching message already exists. A static flag set by another thread stops the
 * parse between elements.
 */
package com.dalrotia.system.backup.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.RestoreProgressActivity;
import com.dalrotia.system.backup.util.EncryptionOS;

import java.io.BufferedInputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 * 恢复短信数据
 * 
 */

public class RestoreDataSms {

	// 设置线程中断
	private static boolean isDestory = false;

	/**
	 * Sets the stop flag that the parse loop checks after each element; the restore method resets
	 * it to false before returning.
	 */
	public static void setDesotry(boolean isDestory) {
		RestoreDataSms.isDestory = isDestory;
	}

	/**
	 * 恢复短信数据
	 */
	public static boolean restoreDataMms(Context context,
			BufferedInputStream in, String zipfilepwd, Handler handler) {

		try {
			// 建立pull解析库
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			Cipher aesCipher = EncryptionOS.decryptCipher(zipfilepwd);
			CipherInputStream cis = new CipherInputStream(in, aesCipher);
			parser.setInput(cis, "UTF-8");

			int type = parser.getEventType();
			ContentValues cv = new ContentValues();
			// 恢复进度
			int backupCurrent = 0;
			int backupTotal = 0;
			// 标题
			String title = context.getString(R.string.backup_data_sms);
			// 循环xml解析
			while (type != XmlPullParser.END_DOCUMENT) {

				// 取得节点名称
				String name = parser.getName();

				switch (type) {

				case XmlPullParser.START_TAG: // 节点开始
					// 短信数量节点
					if ("smss".equals(name)) {

						// Attribute 0 of "smss" is the total; nothing is reported here.
						backupTotal = Integer.parseInt(parser
								.getAttributeValue(0));

					}
					// 短信节点
					else if ("sms".equals(name)) {

						// 是否继续恢复
						if (!isDestory) {
							// 清除内容
							cv.clear();
							RestoreProgressActivity.getCurrentProgress(handler,
									title, backupCurrent, backupTotal);
							backupCurrent++;
							// An empty attribute 4 leaves service_center unset.
							if (!parser.getAttributeValue(4).equals("")) {
								cv.put("service_center", parser
										.getAttributeValue(4));
							}

							// Attributes by position: 0 address, 1 read, 2 status, 3 type, 5 body,
							// 6 date.
							cv.put("address", parser.getAttributeValue(0));
							cv.put("read", parser.getAttributeValue(1));
							cv.put("status", parser.getAttributeValue(2));
							cv.put("type", parser.getAttributeValue(3));
							cv.put("date", parser.getAttributeValue(6));
							cv.put("body", parser.getAttributeValue(5));

							// 判断是否该短信已进入数据库
							int pnum;
							Cursor mQuery;
							// With a body, a duplicate must match address, date and body; an empty
							// body matches on address and date only. So two backed-up messages
							// with the same address and date but different bodies are both
							// inserted.
							if (!parser.getAttributeValue(5).equals("")) {
								String MATCH = "address=? and date=? and body=?";
								mQuery = context.getContentResolver().query(
										Uri.parse("content://sms"),
										new String[] { "_id" },
										MATCH,
										new String[] {
												parser.getAttributeValue(0),
												parser.getAttributeValue(6),
												parser.getAttributeValue(5) },
										null);
								pnum = mQuery.getCount();
								Log.v("=======", Integer.toString(pnum));
								mQuery.close();
							} else {
								String MATCH = "address=? and date=?";
								mQuery = context.getContentResolver().query(
										Uri.parse("content://sms"),
										new String[] { "_id" },
										MATCH,
										new String[] {
												parser.getAttributeValue(0),
												parser.getAttributeValue(6) },
										null);
								pnum = mQuery.getCount();
								Log.v("=======", Integer.toString(pnum));
								mQuery.close();
							}

							if (pnum < 1) {
								context.getContentResolver().insert(
										Uri.parse("content://sms"), cv);
							}
						}
						// 否则不再处理该节点
						else {
							// Leaves the switch; the flag check below then ends the loop.
							break;
						}
					}
					break;
				default:
					break;

				} // switch end

				// 是否终止线程
				if (!isDestory) {

					// 取下一个节点type
					type = parser.next();

				} // if end
				// 否则跳出循环
				else {
					break;
				} // else end

			} // while end
			// Reports progress once more after the loop, including when it was stopped early.
			RestoreProgressActivity.getCurrentProgress(handler, title,
					backupCurrent, backupTotal);
			backupCurrent++;
		} catch (XmlPullParserException e) {
			// A parse or I/O error returns false and clears the stop flag; messages already
			// inserted stay in place.
			isDestory = false;
			return false;
		} catch (IOException e) {
			isDestory = false;
			return false;
		}

		isDestory = false;
		return true;
	}

}
