/*
 * Restores contacts through OldXmlReader using the contacts and contact element names. install
 * matches a row by display name first and reuses that raw contact, adding only phone numbers it
 * does not already have.
 */
package com.dalrotia.system.backup.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalrotia.system.backup.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * 恢复旧版备份的联系人（dalrotia_backup_contacts.xml，EncryptionOS加密），SDK > 4 通过ContactsContract写入。
 * 项目中没有旧版联系人文件，格式取与旧版短信相同的最简形式：根节点contacts（属性0为条数），
 * 每个电话号码一个contact节点，属性依次为联系人电话表的列值 name、number、type。
 */
public class RestoreDataContact5 {
	// 设置线程中断
	private static boolean isDestory = false;

	public static void setDesotry(boolean isDestory) {
		RestoreDataContact5.isDestory = isDestory;
	}

	public static boolean restoreDataContact(final Context context, BufferedInputStream in, String zipfilepwd,
			Handler handler) {
		return restore(context, in, zipfilepwd, handler, new OldXmlReader.Row() {
			public void read(XmlPullParser row) {
				install(context, row);
			}
		});
	}

	/** 逐条交给install；SDK <= 4 的RestoreDataContact4也用这里的中断标志 */
	static boolean restore(Context context, InputStream in, String zipfilepwd, Handler handler, OldXmlReader.Row install) {
		try {
			return OldXmlReader.read(context, in, zipfilepwd, handler, R.string.backup_data_contact, "contacts",
					"contact", new OldXmlReader.Stop() {
						public boolean destroyed() {
							return isDestory;
						}
					}, install);
		} finally {
			// Reset in finally so a stop request, from either contact class, ends only this run.
			isDestory = false;
		}
	}

	/** 同名且同号码的联系人已存在时跳过 */
	private static void install(Context context, XmlPullParser row) {
		String name = row.getAttributeValue(0), number = row.getAttributeValue(1), phoneType = row.getAttributeValue(2);
		// Looks for a raw contact whose structured-name row has this display name; when several
		// share it, only the first is used.
		Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID },
				Data.MIMETYPE + "=? and " + StructuredName.DISPLAY_NAME + "=?",
				new String[] { StructuredName.CONTENT_ITEM_TYPE, name }, null);
		// -1 means no contact with this name was found.
		long id = -1;
		if (c.moveToFirst())
			id = c.getLong(0);
		c.close();
		if (id != -1) {
			// If the name exists, skip when that raw contact already has a phone row with this
			// exact number; otherwise fall through and add the number to it.
			c = context.getContentResolver().query(Data.CONTENT_URI, new String[] { Data._ID },
					Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=? and " + Phone.NUMBER + "=?",
					new String[] { Long.toString(id), Phone.CONTENT_ITEM_TYPE, number }, null);
			boolean exists = c.getCount() > 0;
			c.close();
			if (exists)
				return;
		} else {
			ContentValues values = new ContentValues();
			values.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
			// The insert returns a URI ending in the new raw contact's id, so
			// ".../raw_contacts/42" gives 42, which the name and phone rows below link to.
			id = Long.parseLong(context.getContentResolver().insert(RawContacts.CONTENT_URI, values).getLastPathSegment());
			values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, id);
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			values.put(StructuredName.DISPLAY_NAME, name);
			// This structured-name row lets the lookup above find the name for later rows, so two
			// numbers for one name in a file end up on one raw contact.
			context.getContentResolver().insert(Data.CONTENT_URI, values);
		}
		// Reached both for a new contact and for an existing one that lacks this number.
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, id);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, phoneType);
		context.getContentResolver().insert(Data.CONTENT_URI, values);
	}
}
