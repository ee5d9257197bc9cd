package com.dalrotia.system.backup.action_v1;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Xml;

import com.dalrotia.aes.AesInterface;
import com.dalrotia.system.backup.BackupProgressActivity;
import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.util.GzipUtil;
import com.dalrotia.system.backup.util.PublicMethods;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class BackupDataSms {

	/**
	 * Shared by all callers and checked once per row, so setting it to true stops the export
	 * before the next row is written.
	 */
	private static boolean isDestory = false;

	public static void setDesotry(boolean destory) {

		isDestory = destory;
	}

	/**
	 * Returns null on every path, including when the output file cannot be opened; the results are
	 * the files written to dirPath. pwd must be non-null because it is compared with equals.
	 */
	public static FileWriter dataSmsXml(Context context, Handler handler,
			String dirPath,String pwd,Date date,byte[] verif) throws IOException{
		String path = dirPath + "/dalrotia_sms.xml";
		String pathTemp = dirPath + "/dalrotia_sms_temp.xml";
		FileWriter fw = null;		
		try{
			// An empty password writes the XML straight to the final name; otherwise it goes to a
			// temp file that the encryption step reads.
			if(pwd.equals("")){
				fw = new FileWriter(path);
			}else{
				fw = new FileWriter(pathTemp);
			}			
		}catch(IOException e){		
			return fw;
		}
		Cursor sms = context.getContentResolver().query(
				Uri.parse("content://sms"),
				new String[] { "address", "read", "status", "type",
						"service_center", "body", "date" }, null, null, null);
		// With no rows nothing is written and no archive is made, the empty file just opened stays
		// on disk, and the stop flag is not reset on this path.
		int contactnum = sms.getCount();
		if (contactnum == 0) {
			sms.close();
			fw.close();
			return null;
		} else {
			XmlSerializer writexml = Xml.newSerializer();
			writexml.setOutput(fw);
			writexml.startDocument("UTF-8", true);
			writexml.startTag("", "smss");
			writexml.attribute("", "num", Integer.toString(contactnum));
			String content = context.getString(R.string.backup_data_sms);
			BackupProgressActivity
					.getCurrentProgress(handler, content, 0, contactnum);
			for (int i = 0; i < contactnum; i++) {
				if(isDestory){
					break;
				}
				sms.moveToPosition(i);
				// Index 3 is type in the projection above; rows of type 0 are skipped and also get
				// no progress update.
				Integer type = sms.getInt(3);
				if (type == null) {
					continue;
				} else {
					if (type == 0) {
						continue;
					} else {
						if (type == 1) {
							writexml.startTag("", "isms");
						} else {
							writexml.startTag("", "osms");
						}
				
						String temp = sms.getString(0);
						if (temp != null) {
							writexml.attribute("", "saddr", temp);
							writexml.attribute("", "sname", temp);
						}else {
							writexml.attribute("", "saddr", "");
							writexml.attribute("", "sname", "");
						}
						String temp1 = sms.getString(5);
						if(temp1!=null){
							writexml.attribute("", "body", PublicMethods.replaceSpecial(temp1));
						}else{
							writexml.attribute("", "body", "");
						}					
						String temp2 = sms.getString(6);
						if(temp2!=null){
							writexml.attribute("", "time", temp2);
						}else{
							writexml.attribute("", "time", "");
						}					
						
						// A stored read value of 1 becomes unread="0" and any other value becomes
						// unread="1", so the attribute holds the inverse of the column.
						String temp3 = sms.getString(1);
						if (temp3 != null) {
							if (temp3.equals("1")) {
								writexml.attribute("", "unread", "0");
							} else {
								writexml.attribute("", "unread", "1");
							}
						} else {
							writexml.attribute("", "unread", "");
						}
						
						if (type == 1) {
							writexml.endTag("", "isms");
						} else {
							writexml.endTag("", "osms");
						}
					}
					BackupProgressActivity.getCurrentProgress(handler, content,
							i + 1, contactnum);
				}
			}

			sms.close();
			writexml.endTag("", "smss");
			writexml.endDocument();
			if(fw!=null){
				try{
					fw.close();
				}catch(IOException e){					
				}				
			}
			// Any old plain file at path is removed first, then the temp XML is encrypted into
			// path and the temp file deleted, leaving the encrypted copy for the gzip step.
			if(!pwd.equals("")){
				File file = new File(path);
				if(file != null && file.exists() && file.isFile()){
					file.delete();
				}			
				BackupProgressActivity.getCurrentProgress(handler,
						context.getString(R.string.remind_backup_crypting), 1, 0);
				AesInterface aes = new AesInterface();
				aes.cipher(pathTemp, path, pwd);
				File fileTemp = new File(pathTemp);
				if(fileTemp != null && fileTemp.exists() && fileTemp.isFile()){
					fileTemp.delete();
				}
			}
			// The name uses the epoch milliseconds of date, so 1000 gives
			// dalrotia_1000111_backup.gz.
			String direct = dirPath + "/dalrotia_" + date.getTime() + "111" + "_backup.gz";
			GzipUtil gzipUtil = new GzipUtil();
			// verif is passed to the archive writer together with the XML path.
			gzipUtil.createGzipFile(path, direct,verif);
				// Clearing the flag lets a later export run after a cancelled one.
				isDestory = false;
		}
		return null;
	}

}
