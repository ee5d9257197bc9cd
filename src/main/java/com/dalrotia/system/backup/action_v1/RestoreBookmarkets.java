/*
 * Reads bookmarks from a Java object stream and writes each one into the browser bookmarks
 * provider. A row that already has the same title and URL is updated, and otherwise a new row is
 * inserted. The stream starts with a record count. Each record is a sequence of presence flags,
 * each followed by its value, in a fixed order that must match the writer's. Optional columns are
 * checked once up front, and their values are still consumed but dropped when the device lacks
 * them.
 */
package com.dalrotia.system.backup.action_v1;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Browser;

import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.RestoreProgressActivity;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * 书签恢复
 */
public class RestoreBookmarkets {
	/**
	 * Reads exactly len bytes in chunks of at most 8192, so a large stated length never allocates
	 * a buffer of that size up front; a negative length or an early end of stream throws.
	 */
	private static byte[] readBytes(ObjectInputStream ois, int len)
			throws IOException {
		if (len < 0) {
			throw new IOException("negative length: " + len);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] chunk = new byte[8192];
		int remaining = len;
		while (remaining > 0) {
			int n = ois.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	@SuppressWarnings("deprecation")
	public static int restore(Context context, InputStream bis, Handler handler) {
		
		int num=0 ;
		ContentResolver cr = context.getContentResolver();
		// This query only finds out which optional columns the provider has; getColumnIndex gives
		// -1 for any that are absent.
		Cursor cs = cr.query(Browser.BOOKMARKS_URI, null, null, null, null);

		// 如果手机中有相关额外列字段，则直接获取相关的列索引
		int description_col_index = cs.getColumnIndex("description");
		int thumbnail_col_index = cs.getColumnIndex("thumbnail");
		int touch_icon_col_index = cs.getColumnIndex("touch_icon");
		int user_entered_col_index = cs.getColumnIndex("user_entered");

		cs.close();
		int count = 0;
		try {
			ObjectInputStream ois = new ObjectInputStream(bis);
			// The header count is returned even when an exception ends the loop early, so it is
			// the number announced, not the number restored.
			num = ois.readInt();			
			String contactsString = context
					.getString(R.string.backup_data_market);
			RestoreProgressActivity.getCurrentProgress(handler,
					contactsString, 0, num);
			while (count < num) {
				ContentValues cv = new ContentValues();
				// A leading int per record is read and discarded to keep the stream position
				// right.
				ois.readInt();
				String title = "";
				if (ois.readBoolean()) {
					title = ois.readUTF();
					cv.put(Browser.BookmarkColumns.TITLE, title);
				}
				System.out.println("title:" + title);
				String url = "";
				if (ois.readBoolean()) {
					url = ois.readUTF();
					cv.put(Browser.BookmarkColumns.URL, url);
				}
				System.out.println("url:" + url);
				if (ois.readBoolean()) {
					cv.put(Browser.BookmarkColumns.VISITS, ois.readInt());
				}
				if (ois.readBoolean()) {
					cv.put(Browser.BookmarkColumns.DATE, ois.readLong());
				}
				if (ois.readBoolean()) {
					cv.put(Browser.BookmarkColumns.CREATED, ois.readLong());
				}
				if (ois.readBoolean()) {
					cv.put(Browser.BookmarkColumns.BOOKMARK, ois.readInt());
				}

				if (ois.readBoolean()) {
					// Byte fields are stored as a length int followed by that many bytes.
					byte[] buf = readBytes(ois, ois.readInt());
					cv.put(Browser.BookmarkColumns.FAVICON, buf);
				}
				// A flagged value is read even when the device lacks its column, so the stream
				// stays in step.
				if (ois.readBoolean()) {
					String description = ois.readUTF();
					if (description_col_index != -1)
						cv.put("description", description);
				}
				if (ois.readBoolean()) {
					byte[] buf = readBytes(ois, ois.readInt());
					if (thumbnail_col_index != -1)
						cv.put("thumbnail", buf);
				}
				if (ois.readBoolean()) {
					byte[] buf = readBytes(ois, ois.readInt());
					if (touch_icon_col_index != -1)
						cv.put("touch_icon", buf);
				}
				if (ois.readBoolean()) {
					byte[] buf = readBytes(ois, ois.readInt());
					if (user_entered_col_index != -1)
						cv.put("user_entered", buf);
				}
				Uri uri = Browser.BOOKMARKS_URI;
				String []projection = {"_id"};
				String selection = Browser.BookmarkColumns.TITLE + "=? and "
						+ Browser.BookmarkColumns.URL + "=?";
				// A missing title or URL stays an empty string here, so the duplicate check then
				// looks for rows whose stored value is empty.
				String[] selectionArgs = { title, url };
				String sortOrder = null;				
				Cursor cs_temp = cr.query(uri, projection, selection,
						selectionArgs, sortOrder);
				if (cs_temp.getCount() > 0) {
					cs_temp.moveToFirst();
					int id = cs_temp.getInt(cs_temp.getColumnIndex("_id"));
					cr.update(Browser.BOOKMARKS_URI, cv, "_id=?", new String[] { Integer.toString(id)});
				}else{
					cr.insert(Browser.BOOKMARKS_URI, cv);  // 恢复
				}
				cs_temp.close();
				// This is reported before count is incremented, so with num 3 the updates read 0,
				// then 0, 1, 2.
				RestoreProgressActivity.getCurrentProgress(handler,
						contactsString, count, num);
				count++;
			}
		} catch (Exception e) {
			// Any failure ends the restore, and records already written stay in the provider.
			e.printStackTrace();
		}
		return num;
	}

}
