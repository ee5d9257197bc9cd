/*
 * Exports the call log to XML in dirPath, writing one RecentCall element per call with its number,
 * date, duration and a type label. When a password is given, the XML is encrypted with
 * AesInterface. The result is then packed by GzipUtil into a timestamped archive. Progress goes to
 * the handler for each row, and the static isDestory flag lets another caller stop the loop.
 */
package com.dalrotia.system.backup.action_v1;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Xml;

import com.dalrotia.aes.AesInterface;
import com.dalrotia.system.backup.BackupProgressActivity;
import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.util.GzipUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

/**
 * 备份通话记录：CallLog/RecentCall（号码、时间、时长、类型）写成XML，有密码时加密，再压缩为
 * dalrotia_<时间>131_backup.gz
 */
public class BackupDataCalllog {

	/**
	 * Static, so it is shared by all callers. The finally block resets it to false, so a cancel
	 * affects only the run in progress.
	 */
	private static boolean isDestory = false;

	public static void setDesotry(boolean destory) {
		isDestory = destory;
	}

	public static void doBackupDialHistory(Context context, Handler handler, String dirPath, String pwd, Date date,
			byte[] verif) {
		String path = dirPath + "/dalrotia_calllog.xml";
		String pathTemp = dirPath + "/dalrotia_calllog_temp.xml";
		Cursor calls = null;
		try {
			calls = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[] { "number", "date", "duration", "type" }, null, null, null);
			int num = calls.getCount();
			if (num == 0)
				return;
			// With no password the XML goes straight to the final path. Otherwise it is written to
			// the temp file, and the encrypted copy is placed at path.
			FileWriter fw = new FileWriter(pwd.equals("") ? path : pathTemp);
			XmlSerializer writexml = Xml.newSerializer();
			writexml.setOutput(fw);
			writexml.startDocument("UTF-8", true);
			writexml.startTag("", "CallLog");
			writexml.attribute("", "num", Integer.toString(num));
			String content = context.getString(R.string.backup_data_calllog);
			BackupProgressActivity.getCurrentProgress(handler, content, 0, num);
			for (int i = 0; i < num && !isDestory; i++) {
				calls.moveToPosition(i);
				String number = calls.getString(0);
				writexml.startTag("", "RecentCall");
				writexml.attribute("", "number", number == null ? "" : number);
				writexml.attribute("", "date", Long.toString(calls.getLong(1)));
				writexml.attribute("", "duration", Long.toString(calls.getLong(2)));
				writexml.attribute("", "type", typeLabel(calls.getInt(3)));
				writexml.endTag("", "RecentCall");
				BackupProgressActivity.getCurrentProgress(handler, content, i + 1, num);
			}
			writexml.endTag("", "CallLog");
			writexml.endDocument();
			fw.close();
			if (!pwd.equals("")) {
				new File(path).delete();
				BackupProgressActivity.getCurrentProgress(handler, context.getString(R.string.remind_backup_crypting), 1, 0);
				new AesInterface().cipher(pathTemp, path, pwd);
				new File(pathTemp).delete();
			}
			// The archive name joins the date in milliseconds with the literal 131, so a getTime()
			// of 5000 gives dalrotia_5000131_backup.gz.
			new GzipUtil().createGzipFile(path, dirPath + "/dalrotia_" + date.getTime() + "131_backup.gz", verif);
		} catch (Exception e) {
		} finally {
			if (calls != null)
				calls.close();
			isDestory = false;
		}
	}

	/** 1来电、2去电、3未接，与RestoreDataCalllog读取的标签一致 */
	static String typeLabel(int type) {
		switch (type) {
		case CallLog.Calls.INCOMING_TYPE:
			return "Incoming";
		case CallLog.Calls.OUTGOING_TYPE:
			return "Outgoing";
		case CallLog.Calls.MISSED_TYPE:
			return "Missed Call";
		default:
			// Any other type code falls back to its decimal string, so 4 becomes the label 4.
			return Integer.toString(type);
		}
	}
}
