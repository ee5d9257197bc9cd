/*
 * Keeps an operation log in a single SQLite table, one row per operation with its way, optional
 * email, time text, info and a state code. Write methods open the writable database and close it
 * after one insert, update or delete. Query methods return a live Cursor and leave the database
 * open so the caller can read it. Update and delete match rows by time together with way.
 */
package com.dalrotia.system.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataInfoSQLite extends SQLiteOpenHelper {

	public DataInfoSQLite(Context context) {
		// Database file named DataInfo at schema version 1; raising the version runs onUpgrade.
		super(context, "DataInfo", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE LogInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT,operation INTEGER,backup_id INTEGER,way INTEGER,email STRING,time String,info STRING,oper_state INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading discards every logged row, then recreates the table empty.
		db.execSQL("DROP TABLE IF EXISTS LogInfo");
		onCreate(db);
	}

	public long insertLogInfo(int operation, String time, int way, String email, String info, int oper_state) {
		long id;

		ContentValues cv = new ContentValues();
		cv.put("operation", operation);
		cv.put("way", way);
		// A null email leaves the column out, so the row stores NULL there.
		if (email != null) {
			cv.put("email", email); 
		}	
		cv.put("time", time);
		cv.put("info", info);
		cv.put("oper_state", oper_state);
		SQLiteDatabase db = this.getWritableDatabase();
		// Android returns the new row id, or -1 if the insert fails.
		id = db.insert("LogInfo", null, cv);
		db.close();
		return id;
	}
	
	public void delLogInfo(long time, int way){
		SQLiteDatabase db = this.getWritableDatabase();
		// Both values go into the where clause as literals, e.g. time 5000 and way 2 give
		// "time=5000 and way=2", deleting every matching row.
		db.delete("LogInfo", "time=" + time + " and way=" + way , null);
		db.close();
	}
	
	public void updateLogOperState(long time, int way, int oper_state) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("oper_state", oper_state);
		db.update("LogInfo", cv, "time=" + time + " and way=" + way, null);
		db.close();
	}

	public Cursor queryAllLogInfo() {
		SQLiteDatabase db = this.getReadableDatabase();
		// The database stays open because closing it would invalidate the returned Cursor, which
		// the caller must close.
		return db.query("LogInfo", new String[] { "operation", "time", "way", "info", "oper_state", "email"}, null, null, null, null, "time desc");
	}
	
	public Cursor queryLogInfoByOperation(int operation) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.query("LogInfo", new String[] { "time" }, "operation=" + operation, null, null, null, "time desc");
	}
	
    public Cursor queryLogInfoById(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null column list returns all columns; _id is the primary key, so at most one row
        // matches.
        return db.query("LogInfo", null, "_id=" + id, null, null, null, null);
    }
    
    public Cursor queryLogByTime(String time) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	// The time value is bound as an argument instead of being joined into the clause.
    	return db.query("LogInfo", null, "time=?", new String[] { String.valueOf(time) }, null, null, null);
    }
	
	public void delAllLogInfo() {
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause removes every row but keeps the table.
		db.delete("LogInfo", null, null);
		db.close();
	}
	
}
