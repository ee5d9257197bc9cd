/*
 * Stand-in for the phone's system data providers (SMS, MMS, contacts, call log, browser
 * bookmarks), which the Robolectric host lacks. One SQLite-backed ContentProvider serves the
 * URIs, columns and selections the app's backup and restore classes use: it stores rows, answers
 * queries with their projection and selection, assigns _id, gives SMS and MMS rows a thread_id
 * per address and keeps MMS part data as files. Whoever drives the app calls register().
 */
package com.dalrotia.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class PhoneDataProvider extends ContentProvider {
	private static final String[][] TABLES = {
			{ "threads", "address" },
			{ "sms", "thread_id INTEGER, address, person, date INTEGER, read INTEGER, status INTEGER, type INTEGER,"
					+ " service_center, body, subject, protocol INTEGER, seen INTEGER" },
			{ "pdu", "thread_id INTEGER, date INTEGER, msg_box INTEGER, read INTEGER, m_id, sub, sub_cs, ct_t, ct_l, exp,"
					+ " m_cls, m_type INTEGER, v INTEGER, pri INTEGER, rr INTEGER, tr_id, d_rpt INTEGER, m_size INTEGER" },
			{ "addr", "msg_id INTEGER, address, type INTEGER, charset INTEGER" },
			{ "part", "mid INTEGER, seq INTEGER, ct, name, chset, cid, cl, text, _data" },
			{ "raw_contacts", "display_name, account_name, account_type, deleted INTEGER DEFAULT 0" },
			{ "data", "raw_contact_id INTEGER, mimetype, is_primary INTEGER DEFAULT 0, data1, data2, data3, data4, data5,"
					+ " data6, data7, data8, data9, data10, data11, data12, data13, data14, data15" },
			{ "calls", "number, date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name" },
			{ "bookmarks", "title, url, visits INTEGER, date INTEGER, created INTEGER, bookmark INTEGER, favicon BLOB,"
					+ " description, thumbnail BLOB, touch_icon BLOB, user_entered BLOB" } };

	private SQLiteOpenHelper helper;

	/** Registers one instance for every authority the app uses. */
	public static PhoneDataProvider register() {
		return register(PhoneDataProvider.class, "sms", "mms", "com.android.contacts", "call_log", "browser");
	}

	/** Registers one instance of a provider class for the given authorities. */
	public static <T extends PhoneDataProvider> T register(Class<T> cls, String... authorities) {
		ProviderInfo info = new ProviderInfo();
		info.authority = String.join(";", authorities);
		T provider = Robolectric.buildContentProvider(cls).create(info).get();
		for (String authority : authorities)
			ShadowContentResolver.registerProviderInternal(authority, provider);
		return provider;
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "phone_data.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String[] t : TABLES)
					db.execSQL("CREATE TABLE " + t[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + t[1] + ")");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The table of a URI, and in where[0] the row selection the URI itself names, in where[1] its id. */
	private String table(Uri uri, String[] where, ContentValues values) {
		List<String> seg = uri.getPathSegments();
		String authority = uri.getAuthority();
		if (authority.equals("sms"))
			return row("sms", seg, 0, where);
		if (authority.equals("call_log"))
			return row("calls", seg, 1, where);
		if (authority.equals("browser"))
			return row("bookmarks", seg, 1, where);
		if (authority.equals("com.android.contacts"))
			return row(seg.get(0), seg, 1, where);
		// mms, mms/#, mms/#/addr, mms/#/part, mms/part, mms/part/#
		if (seg.isEmpty())
			return "pdu";
		if (seg.get(0).equals("part"))
			return row("part", seg, 1, where);
		if (seg.size() == 1)
			return row("pdu", seg, 0, where);
		String column = seg.get(1).equals("addr") ? "msg_id" : "mid";
		where[0] = column + "=?";
		where[1] = seg.get(0);
		if (values != null)
			values.put(column, Long.parseLong(seg.get(0)));
		return seg.get(1).equals("addr") ? "addr" : "part";
	}

	private static String row(String table, List<String> seg, int idIndex, String[] where) {
		if (seg.size() > idIndex) {
			where[0] = "_id=?";
			where[1] = seg.get(idIndex);
		}
		return table;
	}

	private static String and(String own, String selection) {
		if (own == null)
			return selection;
		return selection == null ? own : own + " AND (" + selection + ")";
	}

	/** The URI's id first, then the caller's arguments. */
	private static String[] args(String[] where, String[] selectionArgs) {
		if (where[1] == null)
			return selectionArgs;
		String[] all = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
		all[0] = where[1];
		if (selectionArgs != null)
			System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] where = new String[2];
		String table = table(uri, where, null);
		// A null sortOrder leaves row order to SQLite in this stub, whereas the real SMS and call
		// log providers fall back to newest first by date.
		return helper.getReadableDatabase().query(table, projection, and(where[0], selection), args(where, selectionArgs), null, null,
				sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values = new ContentValues(values);
		String[] where = new String[2];
		String table = table(uri, where, values);
		SQLiteDatabase db = helper.getWritableDatabase();
		if (table.equals("sms") && !values.containsKey("thread_id"))
			values.put("thread_id", threadId(db, values.getAsString("address")));
		long id = db.insert(table, null, values);
		if (table.equals("part"))
			return ContentUris.withAppendedId(Uri.parse("content://mms/part"), id);
		return ContentUris.withAppendedId(uri, id);
	}

	private static long threadId(SQLiteDatabase db, String address) {
		String a = address == null ? "" : address;
		Cursor c = db.query("threads", new String[] { "_id" }, "address=?", new String[] { a }, null, null, null);
		try {
			if (c.moveToFirst())
				return c.getLong(0);
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put("address", a);
		return db.insert("threads", null, v);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] where = new String[2];
		String table = table(uri, where, null);
		// Rows are removed outright here for every table, whereas the real Contacts provider only
		// sets deleted=1 on a raw contact unless the caller is a sync adapter.
		return helper.getWritableDatabase().delete(table, and(where[0], selection), args(where, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] where = new String[2];
		String table = table(uri, where, null);
		return helper.getWritableDatabase().update(table, values, and(where[0], selection), args(where, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		// This stub gives null for every URI, whereas the real SMS, MMS, contacts and call log
		// providers return a MIME type.
		return null;
	}

	/** MMS part data: content://mms/part/# is a file of its own. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File dir = new File(getContext().getFilesDir(), "mms_parts");
		dir.mkdirs();
		File file = new File(dir, uri.getLastPathSegment());
		ContentValues v = new ContentValues();
		v.put("_data", file.getPath());
		update(uri, v, null, null);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode.contains("w") ? "rwt" : mode));
	}
}
