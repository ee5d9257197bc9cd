/*
 * Restores calls by passing the calllogs and calllog element names and a row handler to
 * OldXmlReader, ending early once setDesotry(true) is called.
 */
package com.dalrotia.system.backup.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;

import com.dalrotia.system.backup.R;

import java.io.BufferedInputStream;

import org.xmlpull.v1.XmlPullParser;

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

	public static boolean restoreDataCalllog(final Context context, BufferedInputStream in, String zipfilepwd,
			Handler handler) {
		try {
			return OldXmlReader.read(context, in, zipfilepwd, handler, R.string.backup_data_calllog, "calllogs",
					"calllog", new OldXmlReader.Stop() {
						public boolean destroyed() {
							return isDestory;
						}
					}, new OldXmlReader.Row() {
						public void read(XmlPullParser row) {
							// Attributes come in the order number, date, duration, type, new; args
							// keeps indexes 0, 1 and 3 as the duplicate-check key.
							String[] args = { row.getAttributeValue(0), row.getAttributeValue(1), row.getAttributeValue(3) };
							Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { "_id" },
									"number=? and date=? and type=?", args, null);
							// A call with the same number, date and type is skipped, so restoring
							// the same file twice adds each call only once.
							boolean exists = c.getCount() > 0;
							c.close();
							if (!exists) {
								ContentValues cv = new ContentValues();
								cv.put("number", args[0]);
								cv.put("date", args[1]);
								cv.put("duration", row.getAttributeValue(2));
								cv.put("type", args[2]);
								cv.put("new", row.getAttributeValue(4));
								context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, cv);
							}
						}
					});
		} finally {
			// Reset in finally so a stop request ends only this run and the next restore starts
			// with the flag clear.
			isDestory = false;
		}
	}
}
