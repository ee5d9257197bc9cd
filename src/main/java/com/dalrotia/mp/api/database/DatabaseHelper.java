/*
 * Appends usage events to one SQLite table in mp_statistics.db. Each row holds a kind, a
 * caller-supplied code, the current time, and the package name and version last set in MpUtil. The
 * three public methods differ only in the kind they write.
 */
package com.dalrotia.mp.api.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrotia.mp.api.util.MpUtil;

/**
 * 记录软件使用情况：功能分类编号、时间、包名、版本
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TABLE = "user_app_popularity";
	private static final int KIND_CATAGORY = 0;
	private static final int KIND_OPEN = 1;
	private static final int KIND_CLOSE = 2;

	public DatabaseHelper(Context context) {
		// Schema version 1; onUpgrade does nothing, so raising the version would leave the
		// existing table unchanged.
		super(context, "mp_statistics.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind INTEGER,"
				+ " code INTEGER, time INTEGER, package TEXT, version TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private void insert(int kind, int code) {
		ContentValues values = new ContentValues();
		values.put("kind", kind);
		values.put("code", code);
		// Milliseconds since the epoch, from System.currentTimeMillis.
		values.put("time", System.currentTimeMillis());
		// Read at insert time, so both columns are "" if the MpUtil setters have not run yet.
		values.put("package", MpUtil.getPackageName());
		values.put("version", MpUtil.getMobileVersion());
		getWritableDatabase().insert(TABLE, null, values);
	}

	public void insertUserAppPopularityBycatagory(Context context, int code) {
		insert(KIND_CATAGORY, code);
	}

	public void insertUserAppPopularityByAppOpenTime(Context context, int code) {
		insert(KIND_OPEN, code);
	}

	public void insertUserAppPopularityByClose(Context context, int code) {
		insert(KIND_CLOSE, code);
	}
}
