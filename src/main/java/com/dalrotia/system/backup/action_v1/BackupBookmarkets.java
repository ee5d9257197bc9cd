/*
 * Writes the browser's bookmark rows to dalrotia_bookmark.zip in dirPath as a Java object stream
 * and reports progress to the handler after each row. The stream starts with the row count. Each
 * row then carries its index and a fixed sequence of fields. Every field is a boolean presence
 * flag, followed by the value only when the flag is true. The private writers share that
 * flag-then-value pattern, so the field order here is the format a reader must follow.
 */
package com.dalrotia.system.backup.action_v1;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.Browser;

import com.dalrotia.system.backup.BackupProgressActivity;
import com.dalrotia.system.backup.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * 备份浏览器书签到dalrotia_bookmark.zip：对象流，先写条数，每条先写一个整数，再按
 * RestoreBookmarkets读取的顺序写"是否有值"标志和值
 */
public class BackupBookmarkets {

	/**
	 * Only rows whose bookmark column is 1 are queried, so plain history entries are left out.
	 * Progress goes out as 0 of num before the loop and i+1 of num after each row, so three
	 * bookmarks give the steps 0, 1, 2 and 3 out of 3.
	 */
	@SuppressWarnings("deprecation")
	public static void backup(Context context, Handler handler, String dirPath, String pwd, Date date) {
		Cursor cs = null;
		ObjectOutputStream oos = null;
		try {
			cs = context.getContentResolver().query(Browser.BOOKMARKS_URI, null, "bookmark=1", null, null);
			int num = cs.getCount();
			oos = new ObjectOutputStream(new FileOutputStream(dirPath + "/dalrotia_bookmark.zip"));
			oos.writeInt(num);
			String content = context.getString(R.string.backup_data_market);
			BackupProgressActivity.getCurrentProgress(handler, content, 0, num);
			for (int i = 0; i < num; i++) {
				cs.moveToPosition(i);
				oos.writeInt(i);
				writeString(oos, cs, Browser.BookmarkColumns.TITLE);
				writeString(oos, cs, Browser.BookmarkColumns.URL);
				int col = cs.getColumnIndex(Browser.BookmarkColumns.VISITS);
				oos.writeBoolean(has(cs, col));
				if (has(cs, col))
					oos.writeInt(cs.getInt(col));
				writeLong(oos, cs, Browser.BookmarkColumns.DATE);
				writeLong(oos, cs, Browser.BookmarkColumns.CREATED);
				col = cs.getColumnIndex(Browser.BookmarkColumns.BOOKMARK);
				oos.writeBoolean(has(cs, col));
				if (has(cs, col))
					oos.writeInt(cs.getInt(col));
				writeBytes(oos, cs, Browser.BookmarkColumns.FAVICON);
				// Columns named by a string literal may be missing from the provider.
				// getColumnIndex then returns -1 and only a false flag is written, so every record
				// keeps the same shape.
				writeString(oos, cs, "description");
				writeBytes(oos, cs, "thumbnail");
				writeBytes(oos, cs, "touch_icon");
				writeBytes(oos, cs, "user_entered");
				BackupProgressActivity.getCurrentProgress(handler, content, i + 1, num);
			}
		} catch (Exception e) {
		} finally {
			if (cs != null)
				cs.close();
			try {
				if (oos != null)
					oos.close();
			} catch (IOException e) {
			}
		}
	}

	private static boolean has(Cursor cs, int col) {
		return col != -1 && !cs.isNull(col);
	}

	private static void writeString(ObjectOutputStream oos, Cursor cs, String column) throws IOException {
		int col = cs.getColumnIndex(column);
		oos.writeBoolean(has(cs, col));
		if (has(cs, col))
			oos.writeUTF(cs.getString(col));
	}

	private static void writeLong(ObjectOutputStream oos, Cursor cs, String column) throws IOException {
		int col = cs.getColumnIndex(column);
		oos.writeBoolean(has(cs, col));
		if (has(cs, col))
			oos.writeLong(cs.getLong(col));
	}

	/**
	 * Blobs are length-prefixed: a 3-byte favicon is written as true, the int 3, then the three
	 * bytes, so a reader knows how many bytes to take.
	 */
	private static void writeBytes(ObjectOutputStream oos, Cursor cs, String column) throws IOException {
		int col = cs.getColumnIndex(column);
		oos.writeBoolean(has(cs, col));
		if (has(cs, col)) {
			byte[] bytes = cs.getBlob(col);
			oos.writeInt(bytes.length);
			oos.write(bytes);
		}
	}
}
