/*
 * Backs up MMS into dalrotia_mms.zip, grouped by conversation. backupDataMmsXml reads every PDU
 * row into memory keyed by thread, then writes one mms element per thread with pdu children.
 * writeParts adds a part element for each message part and stores binary parts as their own
 * encrypted zip entries. The XML is built in a StringWriter and written as one encrypted entry
 * only after all part entries, so it comes last in the archive. isDestory lets another caller stop
 * the walk between messages.
 */
package com.dalrotia.system.backup.action_v1;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Xml;

import com.dalrotia.system.backup.BackupProgressActivity;
import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.util.EncryptionOS;
import com.dalrotia.system.backup.util.PublicMethods;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlSerializer;

/**
 * 备份彩信到dalrotia_mms.zip：dalrotia_backup_mms.xml（mmss/mms/pdu/part，属性按RestoreDataMms读取的位置）
 * 和每个二进制部分一个条目，均用EncryptionOS加密
 */
public class BackupDataMms {
	/**
	 * Each stored row begins with _id and thread_id, so PDU_COLUMNS[c] sits at row index c + 2;
	 * date is row[2] and msg_box is row[3].
	 */
	private static final String[] PDU_COLUMNS = { "date", "msg_box", "read", "m_id", "sub", "sub_cs", "ct_t", "ct_l",
			"exp", "m_cls", "m_type", "v", "pri", "rr", "tr_id", "d_rpt" };
	private static final String[] PART_COLUMNS = { "seq", "ct", "chset", "cid", "cl" };
	private static final int FROM = 137, TO = 151;

	private boolean isDestory = false;

	public void setDesotry(boolean destory) {
		isDestory = destory;
	}

	public void backupDataMmsXml(Context context, Handler handler, String dirPath, String pwd, Date date) {
		ZipOutputStream zos = null;
		try {
			// 按会话分组
			Map<String, List<String[]>> threads = new LinkedHashMap<String, List<String[]>>();
			String[] projection = new String[PDU_COLUMNS.length + 2];
			projection[0] = "_id";
			projection[1] = "thread_id";
			System.arraycopy(PDU_COLUMNS, 0, projection, 2, PDU_COLUMNS.length);
			Cursor pdus = context.getContentResolver().query(Uri.parse("content://mms"), projection, null, null,
					"thread_id, date");
			int total = pdus.getCount();
			while (pdus.moveToNext()) {
				String[] row = new String[projection.length];
				for (int i = 0; i < row.length; i++)
					row[i] = value(pdus, i);
				if (!threads.containsKey(row[1]))
					threads.put(row[1], new ArrayList<String[]>());
				threads.get(row[1]).add(row);
			}
			pdus.close();
			// An empty MMS table returns before the zip is created, so no archive is written.
			if (total == 0)
				return;

			zos = new ZipOutputStream(new FileOutputStream(dirPath + "/dalrotia_mms.zip"));
			StringWriter sw = new StringWriter();
			XmlSerializer writexml = Xml.newSerializer();
			writexml.setOutput(sw);
			writexml.startDocument("UTF-8", true);
			writexml.startTag("", "mmss");
			writexml.attribute("", "num", Integer.toString(total));
			String content = context.getString(R.string.backup_data_mms);
			BackupProgressActivity.getCurrentProgress(handler, content, 0, total);
			int count = 0;
			for (List<String[]> thread : threads.values()) {
				if (isDestory)
					break;
				List<String[][]> addrs = new ArrayList<String[][]>();
				for (String[] pdu : thread)
					addrs.add(new String[][] { address(context, pdu[0], FROM), address(context, pdu[0], TO) });
				String[] first = thread.get(0);
				// 会话对方的号码：收到的彩信取发送人，发出的取接收人
				String party = "1".equals(first[3]) ? addrs.get(0)[0][0] : addrs.get(0)[1][0];
				writexml.startTag("", "mms");
				// n and d0 to d(n-1) carry every message date up front, so a thread of three gives
				// n=3, d0, d1 and d2.
				writexml.attribute("", "n", Integer.toString(thread.size()));
				writexml.attribute("", "addr", party);
				for (int i = 0; i < thread.size(); i++)
					writexml.attribute("", "d" + i, thread.get(i)[2]);
				// A cancel stops this loop after the current message, but the closing tags are
				// still written, so the XML stays well formed when the run stops early.
				for (int i = 0; i < thread.size() && !isDestory; i++) {
					String[] pdu = thread.get(i);
					writexml.startTag("", "pdu");
					for (int c = 0; c < PDU_COLUMNS.length; c++)
						writexml.attribute("", PDU_COLUMNS[c], PublicMethods.replaceSpecial(pdu[c + 2]));
					String[][] addr = addrs.get(i);
					String[] names = { "from", "from_type", "from_cs", "to", "to_type", "to_cs" };
					// a / 3 picks FROM or TO, and a % 3 picks address, type or charset; a = 4
					// gives addr[1][1], the TO type.
					for (int a = 0; a < 6; a++)
						writexml.attribute("", names[a], addr[a / 3][a % 3]);
					writeParts(context, writexml, zos, pdu[0], pwd);
					writexml.endTag("", "pdu");
					BackupProgressActivity.getCurrentProgress(handler, content, ++count, total);
				}
				writexml.endTag("", "mms");
			}
			writexml.endTag("", "mmss");
			writexml.endDocument();
			zos.putNextEntry(new ZipEntry("dalrotia_backup_mms.xml"));
			zos.write(EncryptionOS.encryptCipher(pwd).doFinal(sw.toString().getBytes("UTF-8")));
			zos.closeEntry();
		} catch (Exception e) {
		} finally {
			try {
				if (zos != null)
					zos.close();
			} catch (Exception e) {
			}
			isDestory = false;
		}
	}

	private void writeParts(Context context, XmlSerializer writexml, ZipOutputStream zos, String mid, String pwd)
			throws Exception {
		String[] projection = { "_id", "seq", "ct", "chset", "cid", "cl", "text" };
		Cursor parts = context.getContentResolver().query(Uri.parse("content://mms/part"), projection, "mid=?",
				new String[] { mid }, null);
		while (parts.moveToNext()) {
			String ct = value(parts, 2);
			String entry = "";
			// SMIL and plain-text parts keep their content only in the text attribute and get an
			// empty name. Any other content type, an empty one included, is read fully into memory
			// and stored encrypted as mms_part_ plus the part id.
			if (!ct.equals("application/smil") && !ct.equals("text/plain")) {
				entry = "mms_part_" + value(parts, 0);
				InputStream is = context.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + value(parts, 0)));
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				PublicMethods.copyStream(is, bos);
				is.close();
				zos.putNextEntry(new ZipEntry(entry));
				zos.write(EncryptionOS.encryptCipher(pwd).doFinal(bos.toByteArray()));
				zos.closeEntry();
			}
			writexml.startTag("", "part");
			for (int c = 0; c < PART_COLUMNS.length; c++)
				writexml.attribute("", PART_COLUMNS[c], PublicMethods.replaceSpecial(value(parts, c + 1)));
			writexml.attribute("", "name", entry);
			writexml.attribute("", "text", PublicMethods.replaceSpecial(value(parts, 6)));
			writexml.endTag("", "part");
		}
		parts.close();
	}

	/** 地址表中某类型（137发送人、151接收人）的地址、类型、字符集 */
	private static String[] address(Context context, String mid, int type) {
		Cursor c = context.getContentResolver().query(Uri.parse("content://mms/" + mid + "/addr"),
				new String[] { "address", "type", "charset" }, "type=?", new String[] { Integer.toString(type) }, null);
		// Without a matching addr row the triple is an empty address, the requested type and an
		// empty charset. With several rows, only the first is used.
		String[] addr = { "", Integer.toString(type), "" };
		if (c.moveToFirst())
			addr = new String[] { value(c, 0), value(c, 1), value(c, 2) };
		c.close();
		return addr;
	}

	private static String value(Cursor c, int i) {
		String v = c.getString(i);
		return v == null ? "" : v;
	}
}
