/*
 * Decrypts the stream with the cipher from EncryptionOS and pull-parses the XML. The row count
 * comes from the first attribute of the root element, and each row element goes to the Row
 * callback. Progress is reported through RestoreProgressActivity before each row and once at the
 * end. Stop is checked before every parser event so a restore can end early.
 */
package com.dalrotia.system.backup.action;

import android.content.Context;
import android.os.Handler;

import com.dalrotia.system.backup.RestoreProgressActivity;
import com.dalrotia.system.backup.util.EncryptionOS;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.CipherInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 旧版联系人、通话记录共用的读取循环：EncryptionOS解密的XML，根节点属性0为条数，每条记录一个节点
 */
final class OldXmlReader {

	interface Row {
		void read(XmlPullParser row);
	}

	interface Stop {
		boolean destroyed();
	}

	/** @return XML无法解析或读取失败时为false */
	static boolean read(Context context, InputStream in, String zipfilepwd, Handler handler, int titleId,
			String root, String row, Stop stop, Row each) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new CipherInputStream(in, EncryptionOS.decryptCipher(zipfilepwd)), "UTF-8");
			int current = 0, total = 0;
			String title = context.getString(titleId);
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT && !stop.destroyed(); type = parser.next()) {
				if (type != XmlPullParser.START_TAG)
					continue;
				if (root.equals(parser.getName())) {
					total = Integer.parseInt(parser.getAttributeValue(0));
				} else if (row.equals(parser.getName())) {
					// current counts rows handed over so far: for 3 rows, progress goes 0/3, 1/3,
					// 2/3, then 3/3 after the loop.
					RestoreProgressActivity.getCurrentProgress(handler, title, current++, total);
					each.read(parser);
				}
			}
			RestoreProgressActivity.getCurrentProgress(handler, title, current, total);
		} catch (XmlPullParserException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}
}
