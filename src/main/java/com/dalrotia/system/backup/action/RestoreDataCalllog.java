package com.dalrotia.system.backup.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;

import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.RestoreProgressActivity;
import com.dalrotia.system.backup.util.EncryptionOS;

import java.io.BufferedInputStream;
import java.io.IOException;

import javax.crypto.CipherInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 恢复旧版备份的通话记录（dalrotia_backup_calllog.xml，EncryptionOS加密）。
 * 项目中没有旧版通话记录文件，格式取与旧版短信相同的最简形式：根节点calllogs（属性0为条数），
 * 每条记录一个calllog节点，属性依次为CallLog.Calls的列值 number、date、duration、type、new。
 */
public class RestoreDataCalllog {
	// 设置线程中断
	private static boolean isDestory = false;

	public static void setDesotry(boolean isDestory) {
		RestoreDataCalllog.isDestory = isDestory;
	}

	public static boolean restoreDataCalllog(Context context, BufferedInputStream in, String zipfilepwd,
			Handler handler) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new CipherInputStream(in, EncryptionOS.decryptCipher(zipfilepwd)), "UTF-8");
			int current = 0, total = 0;
			String title = context.getString(R.string.backup_data_calllog);
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT && !isDestory; type = parser.next()) {
				if (type != XmlPullParser.START_TAG)
					continue;
				if ("calllogs".equals(parser.getName())) {
					total = Integer.parseInt(parser.getAttributeValue(0));
				} else if ("calllog".equals(parser.getName())) {
					RestoreProgressActivity.getCurrentProgress(handler, title, current++, total);
					String[] args = { parser.getAttributeValue(0), parser.getAttributeValue(1), parser.getAttributeValue(3) };
					Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { "_id" },
							"number=? and date=? and type=?", args, null);
					boolean exists = c.getCount() > 0;
					c.close();
					if (!exists) {
						ContentValues cv = new ContentValues();
						cv.put("number", args[0]);
						cv.put("date", args[1]);
						cv.put("duration", parser.getAttributeValue(2));
						cv.put("type", args[2]);
						cv.put("new", parser.getAttributeValue(4));
						context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, cv);
					}
				}
			}
			RestoreProgressActivity.getCurrentProgress(handler, title, current, total);
		} catch (XmlPullParserException e) {
			return false;
		} catch (IOException e) {
		} finally {
			isDestory = false;
		}
		return true;
	}
}
