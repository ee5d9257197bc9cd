/*
 * Parses a call-log XML backup with a pull parser and inserts each RecentCall element into the
 * system call log. An entry is skipped when a row with the same number, date and type is already
 * there. The first attribute of the CallLog element supplies the total used for progress reports.
 * A static flag set through setDesotry stops the loop after the current event and is cleared when
 * the method ends.
 */
package com.dalrotia.system.backup.action_v1;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;

import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.RestoreProgressActivity;

import java.io.BufferedInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RestoreDataCalllog {
	private static boolean isDestory = false;

	public static void setDesotry(boolean destory) {

		isDestory = destory;
	}

	public static int restoreDataCalllog(Context context,
			BufferedInputStream bis, Handler handler) {
		int num = 0;
		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory
					.newInstance();
			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
			xmlPullParser.setInput(bis, "UTF-8");
			int eventType = xmlPullParser.getEventType();
			int i = 0;
			ContentValues dh = new ContentValues();
			String type;
			String contactsString = context
					.getString(R.string.backup_data_calllog);
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = xmlPullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("CallLog".equals(nodeName)) {
						// Attributes are read by position, so the count must be the first
						// attribute of CallLog.
						num = Integer.parseInt(xmlPullParser.getAttributeValue(
								0));
					} else if ("RecentCall".equals(nodeName)) {
						if (!isDestory) {
							dh.clear();
							i++;
							RestoreProgressActivity.getCurrentProgress(handler,
									contactsString, i - 1, num);

							// Positions 0 to 3 hold number, date, duration and the type label; the
							// label maps Outgoing to 2, Incoming to 1 and Missed Call to 3, and
							// any other label is stored and matched unchanged.
							type = xmlPullParser.getAttributeValue(3);

							// The new column is set to 1 for outgoing and incoming calls and to 0
							// for missed ones.
							if (type.equals("Outgoing")) {
								type = "2";
								dh.put("new", "1");
							} else if (type.equals("Incoming")) {
								type = "1";
								dh.put("new", "1");
							} else if (type.equals("Missed Call")) {
								type = "3";
								dh.put("new", "0");
							}
							// An empty number is left out of the insert but is still used as an
							// empty match value in the duplicate check.
							if (!xmlPullParser.getAttributeValue(0)
									.equals("")) {
								dh.put("number",
										xmlPullParser.getAttributeValue(0));
							}
							dh.put("date", xmlPullParser.getAttributeValue(1));
							dh.put("duration",
									xmlPullParser.getAttributeValue(2));
							dh.put("type", type);
							ContentResolver contentResolver = context
									.getContentResolver();
							Uri uri = CallLog.Calls.CONTENT_URI;
							String[] projection = new String[] { "_id" };
							String selection = "number=? and date=? and type=?";
							String[] selectionArgs = new String[] {
									xmlPullParser.getAttributeValue(0),
									xmlPullParser.getAttributeValue(1), type };
							String sortOrder = null;
							Cursor peopletemp = contentResolver.query(uri,
									projection, selection, selectionArgs,
									sortOrder);
							int pnum = peopletemp.getCount();
							peopletemp.close();
							// Inserting only when no match exists means restoring the same file
							// twice adds nothing the second time.
							if (pnum < 1) {
								context.getContentResolver().insert(
										CallLog.Calls.CONTENT_URI, dh);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				if (isDestory) {
					break;
				}
				eventType = xmlPullParser.next();
			}
			// One more step after the loop makes the final report equal the record count; two
			// RecentCall elements report 0, 1, then 2.
			i++;
			RestoreProgressActivity.getCurrentProgress(handler, contactsString,
					i - 1, num);
		} catch (XmlPullParserException | IOException e) {
		}
		// Reset after both finished and cancelled runs, so a later restore is not stopped at once.
		isDestory = false;
		return num;
	}
}
