/*
 * Restores MMS messages from an encrypted XML stream into the MMS content provider, pulling binary
 * attachments from a zip archive or over HTTP. The stream is decrypted with a cipher built from
 * the key and read by a pull parser. A "mmss" element sets the total. Each "mms" element resolves
 * a thread_id, each following "pdu" inserts a message row and its two addr rows unless one already
 * exists, and each "part" adds an attachment to the last inserted pdu. A static flag set through
 * setDesotry stops the loop early; two near-identical loops differ by API level only in how text
 * parts are stored.
 */
package com.dalrotia.system.backup.action_v1;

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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RestoreDataMms {
	
	/**
	 * Cancellation flag shared by every call. It is checked after each parser event and at each
	 * "mms" element. It is reset to false when a restore ends normally or with an IOException, but
	 * not when the XML fails to parse.
	 */
	private static boolean isDestory=false;
	/**
	 * Passing true makes a restore in progress stop at its next check of the flag.
	 */
	public static void setDesotry(boolean value) {
		isDestory=value;
	}

	/**
	 * 恢复彩信
	 * @return 彩信总数
	 * @throws IOException 读取或解密失败，恢复未完成
	 */
	public static int restoreDataMms(Context context,InputStream bis,ZipFile zipFile,String key,Handler handler,String backupId) throws IOException
	{
		// Stays 0 until a "mmss" element is read; it is returned unchanged if parsing fails before
		// then.
		Integer total = 0;
		try
		{
			XmlPullParserFactory pullParserFactory=XmlPullParserFactory.newInstance();
			XmlPullParser pullParser=pullParserFactory.newPullParser();
			
			//解密方式
			Cipher aes = EncryptionOS.decryptCipher(key);
			//以解密流读取
			CipherInputStream cis = new CipherInputStream(bis, aes);
			
			// The whole XML document is encrypted with the same key that is later used for each
			// attachment file, and it is read as UTF-8 after decryption.
			pullParser.setInput(cis, "UTF-8");		
			int eventType=pullParser.getEventType();
			
			ContentValues values = new ContentValues();
			
			// These three values carry state from one element to the next. An "mms" sets thread_id
			// and tmpUri, a "pdu" sets my_mms_id, and each "part" uses my_mms_id. So the XML must
			// list an mms, then its pdus, with each pdu's parts following it.
			String thread_id=null;
			String my_mms_id=null;
			Uri tmpUri=null;
			// Incremented once per "pdu" and passed to the progress handler before the pdu is
			// processed.
			int currentProgress=0;
			
			// The SDK string is parsed as an integer; for example "8" gives 8 and selects the
			// first branch.
			Integer version=new Integer(Build.VERSION.SDK);//得到当前Android版本的信息
			String sms=context.getString(R.string.backup_data_mms);
			// Above API level 4, text parts are stored in the part row's "text" column. Otherwise
			// they are written through the part's output stream.
			if(version>4){//>2.0系统
				while(eventType!=XmlPullParser.END_DOCUMENT){
					String nodeName=pullParser.getName();
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT: 
							break;
						case XmlPullParser.START_TAG: 
							if("mmss".equals(nodeName)){			
								// The first attribute is the message count; for example "12" makes
								// total 12 and reports progress 0 of 12.
								total = Integer.parseInt(pullParser.getAttributeValue(0));
								RestoreProgressActivity.getCurrentProgress(handler, sms,
										0, total);
							}
							else if("mms".equals(nodeName)){
								// Cleared so that a temporary SMS created for the previous mms is
								// not deleted again by this mms's pdus.
								tmpUri=null;
								if(isDestory){
									break;		
								}
						        // With n as attribute 0, attributes 2 through n+1 hold the dates
						        // of this mms's pdus; attribute 1 is the address.
						        int pdunum=Integer.parseInt(pullParser.getAttributeValue(0));//mms下所包含的pdu个数
						        
						        String address=pullParser.getAttributeValue(1);
						        // An existing SMS conversation with the same address supplies the
						        // thread_id from its first row.
						        Cursor id_cursor=context.getContentResolver().query(Uri.parse("content://sms"), new String[]{"thread_id"}, "address=?", new String[]{address}, null);
						        int count=0;
						        if(id_cursor.getCount()>0){
						        	id_cursor.moveToFirst();
						        	thread_id=id_cursor.getString(id_cursor.getColumnIndexOrThrow("thread_id"));
						        }else{
						        	// Otherwise each pdu date is looked up among existing MMS
						        	// rows, and the first match supplies the thread_id. The break
						        	// leaves count below pdunum; for example, with pdunum 3 and a
						        	// match on the second date, count is 1.
						        	for(count=0;count<pdunum;count++){
						        		String date_temp=pullParser.getAttributeValue(count+2);
						        		Cursor cursor=context.getContentResolver().query(Uri.parse("content://mms"), new String[]{"thread_id"}, "date=?", new String[]{date_temp}, null);
						        		if(cursor.getCount()>0){
						        			cursor.moveToFirst();
											thread_id = cursor.getString(cursor
													.getColumnIndexOrThrow("thread_id"));
											cursor.close();
											break;
						        		}
						        		cursor.close();
						        	}
						        }
						        id_cursor.close();
						        //未找到已有会话时，插入临时短信以得到thread_id
						        if(count==pdunum){
						        	values.clear();
									//设置接收人
									values.put("address", pullParser.getAttributeValue(1));
									// An SMS holding only an address makes the provider assign a
									// thread for that address. That thread_id is read back from
									// the new row, and the row is deleted once a pdu has been
									// inserted.
									tmpUri=context.getContentResolver().insert(Uri.parse("content://sms"), values);
									Cursor tmpCursor=context.getContentResolver().query(tmpUri, new String[]{"thread_id"}, null, null, null);
									tmpCursor.moveToFirst();
									thread_id=tmpCursor.getString(tmpCursor.getColumnIndexOrThrow("thread_id"));
									tmpCursor.close();
						        }

							}else if("pdu".equals(nodeName)){
								
								//进度条更新
								RestoreProgressActivity.getCurrentProgress(handler, sms,
										currentProgress++, total);
								
								//避免彩信重复添加，像插入sms时，先检查（注意‘：’应该保持统一）
								String date=pullParser.getAttributeValue(0);
								// Duplicate check: an MMS in the same thread with the same date
								// means this pdu is skipped. my_mms_id is set to null so that its
								// parts are skipped as well.
								Cursor d_cursor=context.getContentResolver().query(Uri.parse("content://mms"), new String[]{"_id"}, "thread_id=? and date=?", new String[]{String.valueOf(thread_id), date}, null);
								int d_count=d_cursor.getCount();
								d_cursor.close();
								if(d_count>0){
									//找到了重复的
									my_mms_id=null;
								}else{
									values.clear();
									
									// Attributes 0 through 15 map to these columns by position, so
									// the XML must keep this attribute order.
									values.put("thread_id", thread_id);
									values.put("date", pullParser.getAttributeValue(0));
									values.put("msg_box", pullParser.getAttributeValue(1));
									values.put("read", pullParser.getAttributeValue(2));
									values.put("m_id", pullParser.getAttributeValue(3));
									values.put("sub", pullParser.getAttributeValue(4));
									values.put("sub_cs", pullParser.getAttributeValue(5));
									values.put("ct_t", pullParser.getAttributeValue(6));
									values.put("ct_l", pullParser.getAttributeValue(7));
									values.put("exp", pullParser.getAttributeValue(8));
									values.put("m_cls", pullParser.getAttributeValue(9));
									values.put("m_type", pullParser.getAttributeValue(10));
									values.put("v", pullParser.getAttributeValue(11));
									values.put("pri", pullParser.getAttributeValue(12));
									values.put("rr", pullParser.getAttributeValue(13));
									values.put("tr_id", pullParser.getAttributeValue(14));
									values.put("d_rpt", pullParser.getAttributeValue(15));
									Uri tempUri=context.getContentResolver().insert(Uri.parse("content://mms"), values);
									// The new row's id is the last path segment of the returned
									// Uri; the addr and part URIs below are built from it.
									my_mms_id=Long.toString(ContentUris.parseId(tempUri));//提取主表ID
									
									// Two address rows are written under the message: the sender
									// from attributes 16–18 and the recipient from attributes
									// 19–21.
									Uri addr_uri_tmp=Uri.parse("content://mms/"+my_mms_id+"/addr");
									values.clear();
									//存发送人
									values.put("address", pullParser.getAttributeValue(16));
									values.put("type", pullParser.getAttributeValue(17));	
									values.put("charset", pullParser.getAttributeValue(18));
									context.getContentResolver().insert(addr_uri_tmp, values);
									
									//存接收人
									values.clear();
									values.put("address", pullParser.getAttributeValue(19));
									values.put("type", pullParser.getAttributeValue(20));	
									values.put("charset", pullParser.getAttributeValue(21));
									context.getContentResolver().insert(addr_uri_tmp, values);
									
									// The temporary SMS is removed only after a pdu of this mms
									// has been inserted.
									if(tmpUri!=null){
										context.getContentResolver().delete(tmpUri, null, null);
									}
								}
								
							}else if("part".equals(nodeName)){
								// Parts that follow a skipped duplicate pdu are ignored.
								if(my_mms_id==null){//如果是重复添加的，不理会后面的
									break;
								}
								Uri uri=Uri.parse("content://mms/"+my_mms_id+"/part");
								
								// Attribute 1 is the content type and decides how the part is
								// stored; attribute 3 is the content id.
								String zip_content_type = pullParser.getAttributeValue(1);
								String cid = pullParser.getAttributeValue(3);
								
								values.clear();
								values.put("seq", pullParser.getAttributeValue(0));
								values.put("ct", pullParser.getAttributeValue(1));
								values.put("chset", pullParser.getAttributeValue(2));
								values.put("cl", pullParser.getAttributeValue(4));
								values.put("cid", cid);
								
								//文本类直接写text字段
								if(zip_content_type.equals("application/smil") || zip_content_type.equals("text/plain")){
									// For SMIL and plain-text parts, attribute 6 carries the
									// content itself, so no file is read.
									values.put("text", pullParser.getAttributeValue(6));
									context.getContentResolver().insert(uri, values);
								}else {
									
									// Binary parts are inserted first so that the returned Uri can
									// be opened for writing the data.
									Uri res=context.getContentResolver().insert(uri, values);
									// A new cipher is built for each part so that each file is
									// decrypted from its own start.
									Cipher des = EncryptionOS.decryptCipher(key);
									// When a zip archive is given, attribute 5 names the entry
									// inside it. Otherwise the same name is downloaded from the
									// backup server, together with backupId.
									if(zipFile!=null)
									{
										String z_name=pullParser.getAttributeValue(5);
										InputStream da_is=zipFile.getInputStream(zipFile.getEntry(z_name));
										//先解密
										CipherInputStream dcis = new CipherInputStream(da_is, des);
										
										OutputStream os=context.getContentResolver().openOutputStream(res);
										byte[] da_buffer=new byte[1024];
										int da_len=0;
										while((da_len=dcis.read(da_buffer,0,1024))!=-1){
											os.write(da_buffer,0,da_len);
										}
										dcis.close();
										os.close();
										// The break only leaves the switch; the loop goes on to
										// the cancellation check and the next event.
										break;
									}
									else
									{
										URL url=new URL("http://203.0.113.10:8080/backupsvc/backup.do?method=download&backupid="+backupId+"&filename="+pullParser.getAttributeValue(5));
										HttpURLConnection conn=(HttpURLConnection) url.openConnection();
										// Only the connect wait is limited, to 10 seconds; reads
										// have no timeout set here.
										conn.setConnectTimeout(10*1000);
										//输入流
										InputStream is=conn.getInputStream();
										//输入流--->解密输入流
										CipherInputStream dcis = new CipherInputStream(is, des);
										// 创建一个文件输出流
										OutputStream os=context.getContentResolver().openOutputStream(res);						
										byte[] da_buffer=new byte[2048];
										int da_len=0;
										while((da_len=dcis.read(da_buffer,0,2048))!=-1){
											os.write(da_buffer,0,da_len);
										}
										dcis.close();
										os.close();
										conn.disconnect();
									}
								}	
							}
							break;
						case XmlPullParser.END_TAG: 
							break;
					}
					if(isDestory){
						break;
					}
					eventType=pullParser.next();
				}
				// A final progress report after the loop ends, whether it finished or was
				// cancelled.
				RestoreProgressActivity.getCurrentProgress(handler, sms,
						currentProgress++, total);
			}else{//<2.0版本
				// Older-API path. It follows the branch above except for text parts.
				while(eventType!=XmlPullParser.END_DOCUMENT){
					String nodeName=pullParser.getName();
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT: 
							break;
						case XmlPullParser.START_TAG: 
							if("mmss".equals(nodeName)){			
								total = Integer.parseInt(pullParser.getAttributeValue(0));
								RestoreProgressActivity.getCurrentProgress(handler, sms,
										0, total);
							}
							else if("mms".equals(nodeName)){
								tmpUri=null;
								if(isDestory){
									break;		
								}
						        int pdunum=Integer.parseInt(pullParser.getAttributeValue(0));//mms下所包含的pdu个数
						        
						        String address=pullParser.getAttributeValue(1);
						        Cursor id_cursor=context.getContentResolver().query(Uri.parse("content://sms"), new String[]{"thread_id"}, "address=?", new String[]{address}, null);
						        int count=0;
						        if(id_cursor.getCount()>0){
						        	id_cursor.moveToFirst();
						        	thread_id=id_cursor.getString(id_cursor.getColumnIndexOrThrow("thread_id"));
						        }else{
						        	for(count=0;count<pdunum;count++){
						        		String date_temp=pullParser.getAttributeValue(count+2);
						        		Cursor cursor=context.getContentResolver().query(Uri.parse("content://mms"), new String[]{"thread_id"}, "date=?", new String[]{date_temp}, null);
						        		if(cursor.getCount()>0){
						        			cursor.moveToFirst();
											thread_id = cursor.getString(cursor
													.getColumnIndexOrThrow("thread_id"));
											cursor.close();
											break;
						        		}
						        		cursor.close();
						        	}
						        }
						        id_cursor.close();
						        //未找到已有会话时，插入临时短信以得到thread_id
						        if(count==pdunum){
						        	values.clear();
									//设置接收人
									values.put("address", pullParser.getAttributeValue(1));
									tmpUri=context.getContentResolver().insert(Uri.parse("content://sms"), values);
									Cursor tmpCursor=context.getContentResolver().query(tmpUri, new String[]{"thread_id"}, null, null, null);
									tmpCursor.moveToFirst();
									thread_id=tmpCursor.getString(tmpCursor.getColumnIndexOrThrow("thread_id"));
									tmpCursor.close();
						        }
							}else if("pdu".equals(nodeName)){
								
								//进度条更新
								RestoreProgressActivity.getCurrentProgress(handler, sms,
										currentProgress++, total);
								
								//避免彩信重复添加，像插入sms时，先检查（注意‘：’应该保持统一）
								String date=pullParser.getAttributeValue(0);
								Cursor d_cursor=context.getContentResolver().query(Uri.parse("content://mms"), new String[]{"_id"}, "thread_id=? and date=?", new String[]{String.valueOf(thread_id), date}, null);
								int d_count=d_cursor.getCount();
								d_cursor.close();
								if(d_count>0){
									//找到了重复的
									my_mms_id=null;
								}else{
									values.clear();
									
									values.put("thread_id", thread_id);
									values.put("date", pullParser.getAttributeValue(0));
									values.put("msg_box", pullParser.getAttributeValue(1));
									values.put("read", pullParser.getAttributeValue(2));
									values.put("m_id", pullParser.getAttributeValue(3));
									values.put("sub", pullParser.getAttributeValue(4));
									values.put("sub_cs", pullParser.getAttributeValue(5));
									values.put("ct_t", pullParser.getAttributeValue(6));
									values.put("ct_l", pullParser.getAttributeValue(7));
									values.put("exp", pullParser.getAttributeValue(8));
									values.put("m_cls", pullParser.getAttributeValue(9));
									values.put("m_type", pullParser.getAttributeValue(10));
									values.put("v", pullParser.getAttributeValue(11));
									values.put("pri", pullParser.getAttributeValue(12));
									values.put("rr", pullParser.getAttributeValue(13));
									values.put("tr_id", pullParser.getAttributeValue(14));
									values.put("d_rpt", pullParser.getAttributeValue(15));
									Uri tempUri=context.getContentResolver().insert(Uri.parse("content://mms"), values);
									my_mms_id=Long.toString(ContentUris.parseId(tempUri));//提取主表ID
									
									Uri addr_uri_tmp=Uri.parse("content://mms/"+my_mms_id+"/addr");
									values.clear();
									//存发送人
									values.put("address", pullParser.getAttributeValue(16));
									values.put("type", pullParser.getAttributeValue(17));	
									values.put("charset", pullParser.getAttributeValue(18));
									context.getContentResolver().insert(addr_uri_tmp, values);
									
									//存接收人
									values.clear();
									values.put("address", pullParser.getAttributeValue(19));
									values.put("type", pullParser.getAttributeValue(20));	
									values.put("charset", pullParser.getAttributeValue(21));
									context.getContentResolver().insert(addr_uri_tmp, values);
									
									if(tmpUri!=null){
										context.getContentResolver().delete(tmpUri, null, null);
									}
								}
								
							}else if("part".equals(nodeName)){
								if(my_mms_id==null){//如果是重复添加的，不理会后面的
									break;
								}
								Uri uri=Uri.parse("content://mms/"+my_mms_id+"/part");
								
								String zip_content_type = pullParser.getAttributeValue(1);
								String cid = pullParser.getAttributeValue(3);
								
								values.clear();
								values.put("seq", pullParser.getAttributeValue(0));
								// Only attributes 0–3 are set before the branch; "cl" depends on
								// the content type below.
								values.put("ct", zip_content_type);
								values.put("chset", pullParser.getAttributeValue(2));
								values.put("cid", cid);
								
								//文本类直接把内容写入part
								if(zip_content_type.equals("application/smil") || zip_content_type.equals("text/plain")){
									// SMIL parts always get the name "smil.xml", while plain-text
									// parts take their name from attribute 4.
									if(zip_content_type.equals("application/smil")){
										values.put("cl", "smil.xml");
									}else {
										values.put("cl", pullParser.getAttributeValue(4));
									}
									Uri res=context.getContentResolver().insert(uri, values);
									OutputStream os=context.getContentResolver().openOutputStream(res);
									// The text from attribute 6 becomes the part's stored content.
									// It is converted with the platform default charset and copied
									// in 1024-byte chunks.
									ByteArrayInputStream bais=new ByteArrayInputStream(pullParser.getAttributeValue(6).getBytes());
									byte[] da_buffer=new byte[1024];
									int da_len=0;
									while((da_len=bais.read(da_buffer,0,1024))!=-1){
										os.write(da_buffer,0,da_len);
									}
									bais.close();
									os.close();
									// Leaves the switch, so the binary handling below is not
									// reached for text parts.
									break;
								}
								values.put("cid", cid);
								values.put("cl",pullParser.getAttributeValue(4));
									
								Uri res=context.getContentResolver().insert(uri, values);
								
								//都是用同一种加密方式
								Cipher des = EncryptionOS.decryptCipher(key);
								  
								// Same source choice as the other branch: a zip entry named by
								// attribute 5, or a download.
								if(zipFile!=null)
								{
									String z_name=pullParser.getAttributeValue(5);
									ZipEntry entry = zipFile.getEntry(z_name);
									//原始流
									InputStream da_is=zipFile.getInputStream(entry );
									//原始流---->解密流
									CipherInputStream dcis = new CipherInputStream(da_is, des);
									//拿到输出流
									OutputStream os=context.getContentResolver().openOutputStream(res);
									byte[] da_buffer=new byte[1024];
									int da_len=0;
									while((da_len=dcis.read(da_buffer,0,1024))!=-1){
										os.write(da_buffer,0,da_len);
									}
									dcis.close();
									os.close();
								}
								else
								{
									URL url=new URL("http://203.0.113.10:8080/backupsvc/backup.do?method=download&backupid="+backupId+"&filename="+pullParser.getAttributeValue(5));
									HttpURLConnection conn=(HttpURLConnection) url.openConnection();
									// The connect timeout here is 6 seconds.
									conn.setConnectTimeout(6*1000);
									//获取输入流
									InputStream is=conn.getInputStream();
									// 输入流--->解密输入流
									CipherInputStream dcis=new CipherInputStream(is, des);
									// 创建一个文件输出流
									OutputStream os=context.getContentResolver().openOutputStream(res);
									
									byte[] da_buffer=new byte[1024];
									int da_len=0;
									while((da_len=dcis.read(da_buffer,0,1024))!=-1){
										os.write(da_buffer,0,da_len);
									}
									dcis.close();
									os.close();
									conn.disconnect();
									
								}
							}
							break;
						case XmlPullParser.END_TAG: 
							break;
					}
					if(isDestory){
						break;
					}
				eventType=pullParser.next();
				}
				RestoreProgressActivity.getCurrentProgress(handler, sms,
						currentProgress++, total);
			}
		} catch (XmlPullParserException e) {
			// An XML error ends the restore quietly: the count read so far is returned, and the
			// cancellation flag keeps its value.
			return total;
		} catch (IOException e) {
			// Read or decryption failures clear the flag, then reach the caller.
			isDestory=false;
			throw e;
		}
		// Reached after a finished or cancelled loop, so the next restore starts uncancelled.
		isDestory=false;
		
		return total;
	}

}
