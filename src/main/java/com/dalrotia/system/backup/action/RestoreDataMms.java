/*
 * Restores MMS messages from an encrypted XML backup into the system MMS content provider. The
 * backup stream is decrypted with a cipher built from the password and read with a pull parser. An
 * "mmss" element gives the total, and each "mms" element picks or creates the conversation thread.
 * Each "pdu" element inserts a message with its sender and recipient addresses, and the "part"
 * elements after it attach content to that message. Part payloads come from the zip archive when
 * one is passed, otherwise from an HTTP download keyed by serid, and a shared static flag lets
 * another thread stop the parse between elements.
 */
package com.dalrotia.system.backup.action;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.RestoreProgressActivity;
import com.dalrotia.system.backup.util.EncryptionOS;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 恢复彩信数据
 */
public class RestoreDataMms {

	// 设置线程中断
	private static boolean isDestory = false;

	/**
	 * Sets the stop flag that the parse loop checks after each element; true ends restoreDataMms
	 * after the element in progress. restoreDataMms resets it to false on its normal return and
	 * when it catches a parse or I/O exception.
	 */
	public static void setDesotry(boolean isDestory) {
		RestoreDataMms.isDestory = isDestory;
	}

	/**
	 * 恢复彩信数据
	 */
	public static boolean restoreDataMms(Context context,
			BufferedInputStream in, ZipFile zipFile, String zipfilepwd,
			Handler handler, String serid) {

		// threadId carries over from the most recent "mms" element to every later "pdu". pduId
		// carries over from a "pdu" to the "part" elements that follow it; null means those parts
		// are skipped because the message already existed.
		String threadId = null;// 当前短信对话主键
		String pduId = null; // 当前pdu彩信主键

		try {

			// 建立pull解析库
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			// Reads the whole XML through this cipher; each binary part later gets a fresh cipher
			// from the same password, because a cipher inside a CipherInputStream keeps stream
			// state.
			Cipher aesCipher = EncryptionOS.decryptCipher(zipfilepwd);
			CipherInputStream cis = new CipherInputStream(in, aesCipher);
			parser.setInput(cis, "UTF-8");
			int type = parser.getEventType();
			ContentValues cv = new ContentValues();
			Uri tempSmsUri = null;
			// 恢复进度
			int backupCurrent = 1;
			Integer backupTotal = 0;
			// 标题
			String title = context.getString(R.string.backup_data_mms);

			// Parses the SDK level from its string form. Above 4, SMIL and plain-text parts are
			// stored in the "text" column; at 4 or below, they are written as stream data with a
			// "cl" value.
			int sdk = new Integer(Build.VERSION.SDK).intValue();
			// 如果sdk版本高于4
			if (sdk > 4) {
				// 循环xml解析
				while (type != XmlPullParser.END_DOCUMENT) {

					// 取得节点名称
					String name = parser.getName();

					switch (type) {

					case XmlPullParser.START_TAG: // 节点开始

						// 彩信数量节点
						if ("mmss".equals(name)) {

							// Attribute 0 of "mmss" is the message count; progress starts at 0 of
							// that count.
							backupTotal = Integer.parseInt(parser
									.getAttributeValue(0));
							RestoreProgressActivity.getCurrentProgress(handler,
									title, 0, backupTotal);

						}
						// 彩信会话节点
						else if ("mms".equals(name)) {

							// 是否继续取下一个会话
							if (!isDestory) {

								// Cleared for each conversation, so the delete after a pdu only
								// removes a temporary SMS created for this conversation.
								tempSmsUri = null;

								// 消息数量
								int smsNum = Integer.parseInt(parser
										.getAttributeValue(0));
								int i = 0;

								// 查询是否存在此地址的短信会话
								String address = parser.getAttributeValue(1);

								Cursor query_phonelookup = context
										.getContentResolver()
										.query(
												Uri.parse("content://sms"),
												new String[] { "thread_id" },
												"address=?",
												new String[] { address }, null);
								// 如果存在此地址的会话
								if (query_phonelookup.getCount() > 0) {
									query_phonelookup.moveToFirst();
									threadId = query_phonelookup
											.getString(query_phonelookup
													.getColumnIndexOrThrow("thread_id"));
									query_phonelookup.close();
								} else {
									// Looks up each backed-up date in the MMS provider. The first
									// match supplies the thread and breaks with i below smsNum;
									// with no match, i ends equal to smsNum.
									query_phonelookup.close();
									// 否则按日期查找已存在的彩信会话
									for (i = 0; i < smsNum; i++) {
										// 获得备份中接下来的一条数据
										String nextMms = parser
												.getAttributeValue(i + 2);
										Cursor query_mms = context
												.getContentResolver()
												.query(
														Uri.parse("content://mms"),
														new String[] { "thread_id" },
														"date=?",
														new String[] { nextMms },
														null);
										if (query_mms.getCount() > 0) {
											query_mms.moveToFirst();
											threadId = query_mms
													.getString(query_mms
															.getColumnIndexOrThrow("thread_id"));
											query_mms.close();
											break;
										}
										query_mms.close();

									}

								}
								// 未找到会话时插入一条临时短信建立该对话
								if (i == smsNum) {
									// Inserting an SMS that holds only the address makes the
									// provider assign it a thread, which is then read back from
									// the new row. The row is deleted after each pdu of this
									// conversation is inserted.
									cv.clear();
									cv.put("address", parser
											.getAttributeValue(1));
									tempSmsUri = context
											.getContentResolver()
											.insert(
													Uri
															.parse("content://sms"),
													cv);
									Cursor query_temp = context
											.getContentResolver()
											.query(tempSmsUri,
													new String[] { "thread_id" },
													null, null, null);
									query_temp.moveToFirst();
									threadId = query_temp
											.getString(query_temp
													.getColumnIndexOrThrow("thread_id"));
									query_temp.close();

								}

							}

						}
						// 彩信pdu节点
						else if ("pdu".equals(name)) {
							// Progress is reported before the duplicate check, so skipped messages
							// still advance the count.
							RestoreProgressActivity.getCurrentProgress(
									handler, title, backupCurrent,
									backupTotal);
							backupCurrent++;
							// 已存在此彩信则跳过
							String mmsDate = parser.getAttributeValue(0);
							// A message counts as already restored when the same thread holds one
							// with the same date.
							Cursor query_mms = context
									.getContentResolver()
									.query(
											Uri.parse("content://mms"),
											new String[] { "_id" },
											"thread_id=? and date=?",
											new String[] {
													String.valueOf(threadId),
													mmsDate }, null);
							int mmsCount = query_mms.getCount();
							query_mms.close();
							// This break leaves only the switch, so parsing goes on. The null
							// pduId makes the following part elements be ignored.
							if (mmsCount > 0) {
								pduId = null;
								break;
							}

							cv.clear();
							// Attributes 0 to 15 map to the pdu columns by position, so the backup
							// must list them in exactly this order.
							cv.put("thread_id", threadId);
							cv.put("date", parser.getAttributeValue(0));
							cv.put("msg_box", parser.getAttributeValue(1));
							cv.put("read", parser.getAttributeValue(2));
							cv.put("m_id", parser.getAttributeValue(3));
							cv.put("sub", parser.getAttributeValue(4));
							cv.put("sub_cs", parser.getAttributeValue(5));
							cv.put("ct_t", parser.getAttributeValue(6));
							cv.put("ct_l", parser.getAttributeValue(7));
							cv.put("exp", parser.getAttributeValue(8));
							cv.put("m_cls", parser.getAttributeValue(9));
							cv.put("m_type", parser.getAttributeValue(10));
							cv.put("v", parser.getAttributeValue(11));
							cv.put("pri", parser.getAttributeValue(12));
							cv.put("rr", parser.getAttributeValue(13));
							cv.put("tr_id", parser.getAttributeValue(14));
							cv.put("d_rpt", parser.getAttributeValue(15));
							// 插入pdu，并取得数据主id
							pduId = Long.toString(ContentUris.parseId(context
									.getContentResolver().insert(
											Uri.parse("content://mms"), cv)));
							// 取得添加地址的uri
							Uri addUri = Uri.parse("content://mms/" + pduId
									+ "/addr");
							// 添加发件人
							cv.clear();
							// Attributes 16 to 18 give the sender's address, type and charset, and
							// 19 to 21 the recipient's. Both rows go under the new message's addr
							// path, built from the id the insert returned.
							cv.put("address", parser.getAttributeValue(16));
							cv.put("type", parser.getAttributeValue(17));
							cv.put("charset", parser.getAttributeValue(18));
							context.getContentResolver().insert(addUri, cv);
							// 添加收件人
							cv.clear();
							cv.put("address", parser.getAttributeValue(19));
							cv.put("type", parser.getAttributeValue(20));
							cv.put("charset", parser.getAttributeValue(21));
							context.getContentResolver().insert(addUri, cv);

							// 如果创建了一条新的空白记录就把它删除
							if (tempSmsUri != null)
								context.getContentResolver().delete(
										tempSmsUri, null, null);

						}
						// 增添彩信part
						else if ("part".equals(name)
								&& pduId != null) {
							// Part attributes by position: 0 seq, 1 content type, 2 charset, 3
							// cid, 4 cl, 5 payload name, 6 inline text.
							Uri partUri = Uri.parse("content://mms/" + pduId
									+ "/part");
							String ct = parser.getAttributeValue(1);
							String cid = parser.getAttributeValue(3);
							cv.clear();
							cv.put("seq", parser.getAttributeValue(0));
							cv.put("ct", parser.getAttributeValue(1));
							cv.put("chset", parser.getAttributeValue(2));
							cv.put("cl", parser.getAttributeValue(4));
							cv.put("cid", cid);

							// 如果存在文件
							if (!ct.equals("application/smil")
									&& !ct.equals("text/plain")) {
								// 取得文件流
								Uri dataUri = context.getContentResolver()
										.insert(partUri, cv);
								// Any type other than SMIL or plain text is a binary payload. The
								// part row is inserted first so that the returned uri can be
								// opened for writing the decrypted bytes.
								Cipher partCipher = EncryptionOS
										.decryptCipher(zipfilepwd);
								InputStream datain;
								// 如果是本地模式
								if (zipFile != null) {
									// Local mode: attribute 5 names the zip entry that holds the
									// encrypted payload.
									String zipEntry = parser
											.getAttributeValue(5);
									ZipEntry entry = zipFile
											.getEntry(zipEntry);
									datain = zipFile.getInputStream(entry);
									CipherInputStream cin = new CipherInputStream(
											datain, partCipher);
									OutputStream out = context
											.getContentResolver()
											.openOutputStream(dataUri);
									byte[] buffer = new byte[1024];
									int len;
									// Copies 1024 bytes at a time until read returns -1. Closing
									// cin also closes the zip entry stream under it.
									while ((len = cin.read(buffer, 0, 1024)) != -1) {
										out.write(buffer, 0, len);
									}
									cin.close();
									out.close();
								}
								// 如果是网络模式
								else {
									// Network mode: serid selects the backup, and attribute 5 is
									// URL-encoded as the file name. The connect timeout here is 10
									// seconds, with a 2048-byte copy buffer.
									HttpURLConnection conn = (HttpURLConnection) new URL(
											"http://203.0.113.10:8080/backup/backup.do?method=download&backupid="
													+ serid
													+ "&filename="
													+ URLEncoder.encode(parser
															.getAttributeValue(5), "UTF-8"))
											.openConnection();
									conn
											.setConnectTimeout(10000);
									datain = conn.getInputStream();
									CipherInputStream cin = new CipherInputStream(
											datain, partCipher);
									OutputStream out = context
											.getContentResolver()
											.openOutputStream(dataUri);
									byte[] buffer = new byte[1024 * 2];
									int len;
									while ((len = cin.read(buffer, 0,
											1024 * 2)) != -1) {
										out.write(buffer, 0, len);
									}
									cin.close();
									out.close();
									conn.disconnect();
								}

							}
							// 如果存在文字
							else {
								// SMIL and plain text are stored inline: attribute 6 goes into the
								// "text" column, and no data stream is written.
								cv.put("text", parser.getAttributeValue(6));
								context.getContentResolver().insert(partUri,
										cv);
							}

						}

						// Leaves the switch; the stop flag is checked below before the parser
						// advances.
						break;

					default:
						break;

					} // switch end

					// 是否终止线程
					if (!isDestory) {

						// 取下一个节点type
						type = parser.next();

					} // if end

					// 否则跳出循环
					else {

						// Stopping early still falls through to the final progress report and to a
						// true return.
						break;

					} // else end

				} // while end

				// Reports progress once more after the loop, including when it was stopped early.
				RestoreProgressActivity.getCurrentProgress(handler, title,
						backupCurrent, backupTotal);
				backupCurrent++;

			}
			// 否则低版本处理
			else {
				// 循环xml解析
				while (type != XmlPullParser.END_DOCUMENT) {
					// 取得节点名称
					String name = parser.getName();

					switch (type) {

					case XmlPullParser.START_TAG: // 节点开始

						// 彩信数量节点
						if ("mmss".equals(name)) {

							backupTotal = Integer.parseInt(parser
									.getAttributeValue(0));

							RestoreProgressActivity.getCurrentProgress(handler,
									title, 0, backupTotal);

						}
						// 彩信会话节点
						if ("mms".equals(name)) {

							// 是否继续取下一个会话
							if (!isDestory) {

								// Resolves the thread in the same way as the branch for newer SDK
								// levels.
								tempSmsUri = null;

								// 消息数量
								int smsNum = Integer.parseInt(parser
										.getAttributeValue(0));
								int i = 0;

								// 查询是否存在此地址的短信会话
								String address = parser.getAttributeValue(1);

								Cursor query_phonelookup = context
										.getContentResolver()
										.query(
												Uri.parse("content://sms"),
												new String[] { "thread_id" },
												"address=?",
												new String[] { address }, null);
								// 如果存在此地址的会话
								if (query_phonelookup.getCount() > 0) {
									query_phonelookup.moveToFirst();
									threadId = query_phonelookup
											.getString(query_phonelookup
													.getColumnIndexOrThrow("thread_id"));
									query_phonelookup.close();
								} else {
									query_phonelookup.close();
									// 否则按日期查找已存在的彩信会话
									for (i = 0; i < smsNum; i++) {
										// 获得备份中接下来的一条数据
										String nextMms = parser
												.getAttributeValue(i + 2);
										Cursor query_mms = context
												.getContentResolver()
												.query(
														Uri.parse("content://mms"),
														new String[] { "thread_id" },
														"date=?",
														new String[] { nextMms },
														null);
										if (query_mms.getCount() > 0) {
											query_mms.moveToFirst();
											threadId = query_mms
													.getString(query_mms
															.getColumnIndexOrThrow("thread_id"));
											query_mms.close();
											break;
										}
										query_mms.close();

									}

								}
								// 未找到会话时插入一条临时短信建立该对话
								if (i == smsNum) {
									cv.clear();
									cv.put("address", parser
											.getAttributeValue(1));
									tempSmsUri = context
											.getContentResolver()
											.insert(
													Uri
															.parse("content://sms"),
													cv);
									Cursor query_temp = context
											.getContentResolver()
											.query(tempSmsUri,
													new String[] { "thread_id" },
													null, null, null);
									query_temp.moveToFirst();
									threadId = query_temp
											.getString(query_temp
													.getColumnIndexOrThrow("thread_id"));
									query_temp.close();

								}

							}

						}
						// 彩信pdu节点
						else if ("pdu".equals(name)) {

							// Inserts the pdu in the same way as the newer branch, with the same
							// duplicate check and attribute positions.
							RestoreProgressActivity.getCurrentProgress(
									handler, title, backupCurrent,
									backupTotal);
							backupCurrent++;

							// 已存在此彩信则跳过
							String mmsDate = parser.getAttributeValue(0);
							Cursor query_mms = context
									.getContentResolver()
									.query(
											Uri.parse("content://mms"),
											new String[] { "_id" },
											"thread_id=? and date=?",
											new String[] {
													String.valueOf(threadId),
													mmsDate }, null);
							int mmsCount = query_mms.getCount();
							query_mms.close();
							if (mmsCount > 0) {
								pduId = null;
								break;
							}

							cv.clear();
							cv.put("thread_id", threadId);
							cv.put("date", parser.getAttributeValue(0));
							cv.put("msg_box", parser.getAttributeValue(1));
							cv.put("read", parser.getAttributeValue(2));
							cv.put("m_id", parser.getAttributeValue(3));
							cv.put("sub", parser.getAttributeValue(4));
							cv.put("sub_cs", parser.getAttributeValue(5));
							cv.put("ct_t", parser.getAttributeValue(6));
							cv.put("ct_l", parser.getAttributeValue(7));
							cv.put("exp", parser.getAttributeValue(8));
							cv.put("m_cls", parser.getAttributeValue(9));
							cv.put("m_type", parser.getAttributeValue(10));
							cv.put("v", parser.getAttributeValue(11));
							cv.put("pri", parser.getAttributeValue(12));
							cv.put("rr", parser.getAttributeValue(13));
							cv.put("tr_id", parser.getAttributeValue(14));
							cv.put("d_rpt", parser.getAttributeValue(15));
							// 插入pdu，并取得数据主id
							pduId = Long.toString(ContentUris.parseId(context
									.getContentResolver().insert(
											Uri.parse("content://mms"), cv)));
							// 取得添加地址的uri
							Uri addUri = Uri.parse("content://mms/" + pduId
									+ "/addr");
							// 添加发件人
							cv.clear();
							cv.put("address", parser.getAttributeValue(16));
							cv.put("type", parser.getAttributeValue(17));
							cv.put("charset", parser.getAttributeValue(18));
							context.getContentResolver().insert(addUri, cv);
							// 添加收件人
							cv.clear();
							cv.put("address", parser.getAttributeValue(19));
							cv.put("type", parser.getAttributeValue(20));
							cv.put("charset", parser.getAttributeValue(21));
							context.getContentResolver().insert(addUri, cv);

							// 如果创建了一条新的空白记录就把它删除
							if (tempSmsUri != null)
								context.getContentResolver().delete(
										tempSmsUri, null, null);

						}
						// 增添彩信part
						else if ("part".equals(name)
								&& pduId != null) {

							// In this branch every part gets its content through a data stream,
							// including SMIL and plain text.
							Uri partUri = Uri.parse("content://mms/" + pduId
									+ "/part");
							String ct = parser.getAttributeValue(1);
							String cid = parser.getAttributeValue(3);

							cv.clear();
							cv.put("seq", parser.getAttributeValue(0));
							cv.put("ct", ct);
							cv.put("chset", parser.getAttributeValue(2));
							cv.put("cid", cid);
							// 如果存在smil
							if (ct.equals("application/smil")) {
								// SMIL parts always get cl "smil.xml", whatever attribute 4 holds.
								cv.put("cl", "smil.xml");
								Uri dataUri = context.getContentResolver()
										.insert(partUri, cv);
								OutputStream out = context
										.getContentResolver()
										.openOutputStream(dataUri);
								// The inline text of attribute 6 is encoded with getBytes in the
								// platform default charset and copied into the part in 1024-byte
								// chunks.
								ByteArrayInputStream bain = new ByteArrayInputStream(
										parser.getAttributeValue(6)
												.getBytes());
								byte[] buffer = new byte[1024];
								int len;
								while ((len = bain.read(buffer, 0, 1024)) != -1) {
									out.write(buffer, 0, len);
								}
								bain.close();
								out.close();
							}
							// 如果存在文件
							else if (!ct.equals("application/smil")
									&& !ct.equals("text/plain")) {

								// Binary parts take their cl from attribute 4, and their payload
								// is handled as in the newer branch.
								cv.put("cid", cid);
								cv.put("cl", parser.getAttributeValue(4));
								// 取得文件流
								Uri dataUri = context.getContentResolver()
										.insert(partUri, cv);
								Cipher partCipher = EncryptionOS
										.decryptCipher(zipfilepwd);
								InputStream datain;
								// 如果是本地模式
								if (zipFile != null) {
									String zipEntry = parser
											.getAttributeValue(5);
									ZipEntry entry = zipFile
											.getEntry(zipEntry);
									datain = zipFile.getInputStream(entry);
									CipherInputStream cin = new CipherInputStream(
											datain, partCipher);
									OutputStream out = context
											.getContentResolver()
											.openOutputStream(dataUri);
									byte[] buffer = new byte[1024];
									int len;
									while ((len = cin.read(buffer, 0, 1024)) != -1) {
										out.write(buffer, 0, len);
									}
									cin.close();
									out.close();
								}
								// 如果是网络模式
								else {
									HttpURLConnection conn = (HttpURLConnection) new URL(
											"http://203.0.113.10:8080/backup/backup.do?method=download&backupid="
													+ serid
													+ "&filename="
													+ URLEncoder.encode(parser
															.getAttributeValue(5), "UTF-8"))
											.openConnection();
									// Connect timeout here is 6 seconds, with a 1024-byte copy
									// buffer.
									conn
											.setConnectTimeout(6000);
									datain = conn.getInputStream();
									CipherInputStream cin = new CipherInputStream(
											datain, partCipher);
									OutputStream out = context
											.getContentResolver()
											.openOutputStream(dataUri);
									byte[] buffer = new byte[1024];
									int len;
									while ((len = cin.read(buffer, 0, 1024)) != -1) {
										out.write(buffer, 0, len);
									}
									cin.close();
									out.close();
									conn.disconnect();
								}

							}
							// 如果存在文字
							else {
								// Plain text is written as stream bytes from attribute 6 rather
								// than put into the "text" column.
								cv.put("cl", parser.getAttributeValue(4));
								Uri dataUri = context.getContentResolver()
										.insert(partUri, cv);
								OutputStream out = context
										.getContentResolver()
										.openOutputStream(dataUri);
								ByteArrayInputStream bain = new ByteArrayInputStream(
										parser.getAttributeValue(6)
												.getBytes());
								byte[] buffer = new byte[1024];
								int len;
								while ((len = bain.read(buffer, 0, 1024)) != -1) {
									out.write(buffer, 0, len);
								}
								bain.close();
								out.close();
							}

						}

						break;

					default:
						break;

					} // switch end

					// 是否终止线程
					if (!isDestory) {

						// 取下一个节点type
						type = parser.next();

					} // if end

					// 否则跳出循环
					else {

						break;

					} // else end

				} // while end

				RestoreProgressActivity.getCurrentProgress(handler, title,
						backupCurrent, backupTotal);
				backupCurrent++;

			}

		} catch (XmlPullParserException e) {
			// A parse or I/O error ends the restore with false and clears the stop flag; rows
			// inserted before the failure stay in place.
			isDestory = false;
			return false;
		} catch (IOException e) {
			isDestory = false;
			return false;
		}
		// Reached at the end of the document or after a stop request; both return true.
		isDestory = false;
		return true;
	}

}
