/*
 * Uses RestoreDataContact5's reading loop and stop flag, supplying a row handler that writes to
 * the older Contacts provider.
 */
package com.dalrotia.system.backup.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;

import java.io.BufferedInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * 恢复旧版备份的联系人，SDK <= 4 写入旧的Contacts表；文件格式见RestoreDataContact5。
 */
@SuppressWarnings("deprecation")
public class RestoreDataContact4 {

	public static void setDesotry(boolean isDestory) {
		// Forwards to RestoreDataContact5 because the shared restore method reads that class's
		// flag.
		RestoreDataContact5.setDesotry(isDestory);
	}

	public static boolean restoreDataContact(final Context context, BufferedInputStream in, String zipfilepwd,
			Handler handler) {
		return RestoreDataContact5.restore(context, in, zipfilepwd, handler, new OldXmlReader.Row() {
			public void read(XmlPullParser row) {
				install(context, row);
			}
		});
	}

	/** 同名且同号码的联系人已存在时跳过 */
	private static void install(Context context, XmlPullParser row) {
		String name = row.getAttributeValue(0), number = row.getAttributeValue(1), phoneType = row.getAttributeValue(2);
		// A row is skipped only if a phone matches both name and number, so a known name with a
		// new number creates another person entry.
		Cursor c = context.getContentResolver().query(Contacts.Phones.CONTENT_URI, new String[] { "person" },
				"name=? and number=?", new String[] { name, number }, null);
		boolean exists = c.getCount() > 0;
		c.close();
		if (exists)
			return;
		ContentValues values = new ContentValues();
		values.put(Contacts.People.NAME, name);
		// Creates the person in the My Contacts group; the phone row then goes under that person's
		// phones directory.
		Uri person = Contacts.People.createPersonInMyContactsGroup(context.getContentResolver(), values);
		values.clear();
		values.put(Contacts.People.Phones.NUMBER, number);
		values.put(Contacts.People.Phones.TYPE, phoneType);
		context.getContentResolver().insert(Uri.withAppendedPath(person, Contacts.People.Phones.CONTENT_DIRECTORY), values);
	}
}
