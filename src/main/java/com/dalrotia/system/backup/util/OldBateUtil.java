/*
 * Reads the header of an older backup archive. It opens the zip entry named
 * "dalrotia_backup_groupinfo" and reads it through an object stream that accepts only listed
 * classes, building an OldBackupInfo from the group list and the values that follow it. Failures
 * of any kind end in a null result rather than an exception. A separate static helper turns a
 * password into the check string used with these archives.
 */
package com.dalrotia.system.backup.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import com.dalrotia.system.backup.RestoreProgressActivity;

/**
 * 兼容旧版本备份文件的读取
 */
public class OldBateUtil {

	/**
	 * The archive is fixed at construction, and every read of the header opens it again.
	 */
	private File backupFile;
	/**
	 * Cached header, or null if it has not been read yet or reading failed.
	 */
	private OldBackupInfo oldInfo;
	
	public OldBateUtil(File backupFile){
		this.backupFile = backupFile;
	}
	
	/**
	 * Parses on first use; if parsing failed, each later call tries again and returns null again.
	 */
	public OldBackupInfo getOldInfo(){
		if(oldInfo==null){
			formatOldFileInfo();
		}
		return oldInfo;
	}
	
	public File getBackupFile(){
		return backupFile;
	}
	
	private void formatOldFileInfo() {
		ZipFile zipFile = null;
		InputStream in = null;
		ObjectInputStream ois = null;
		try {
			zipFile = new ZipFile(backupFile);
			in = zipFile.getInputStream(new ZipEntry("dalrotia_backup_groupinfo"));
			// The reads below must follow the order the archive was written in: the group list, a
			// boolean password flag, then four UTF strings.
			ois = groupInfoStream(in);
			List<GroupInfo> groupInfo = (List<GroupInfo>) ois.readObject();
			// A null list leaves oldInfo null, so such an archive is treated as unreadable.
			if(groupInfo!=null){
				oldInfo = new OldBackupInfo();
				oldInfo.setGroupInfo(groupInfo);
				oldInfo.setPwd(ois.readBoolean());
				oldInfo.setExam(ois.readUTF());
				oldInfo.setName(ois.readUTF());
				oldInfo.setContent(ois.readUTF());
				oldInfo.setEmail(ois.readUTF());
			}
		} catch (ZipException e) {
			// A bad zip, a missing entry, a rejected class or a short stream all leave oldInfo
			// null.
			oldInfo = null;
		} catch (IOException e) {
			oldInfo = null;
		} catch (ClassNotFoundException e) {
			oldInfo = null;
		}finally{
			PublicMethods.closeStream(ois);
			PublicMethods.closeStream(in);
			if(zipFile!=null){
				try {
					zipFile.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Same parse as above but on a stream the caller supplies; closing the object stream also
	 * closes that input.
	 */
	static public OldBackupInfo formatOldFileInfo(InputStream inputStr) {
		OldBackupInfo oldInfo = null;
		ObjectInputStream ois = null;
		
		try {
			ois = groupInfoStream(inputStr);
			List<GroupInfo> groupInfo = (List<GroupInfo>) ois.readObject();
			if(groupInfo!=null){
				oldInfo = new OldBackupInfo();
				oldInfo.setGroupInfo(groupInfo);
				oldInfo.setPwd(ois.readBoolean());
				oldInfo.setExam(ois.readUTF());
				oldInfo.setName(ois.readUTF());
				oldInfo.setContent(ois.readUTF());
				oldInfo.setEmail(ois.readUTF());
			}
		} catch (StreamCorruptedException e) {
			oldInfo = null;
		} catch (IOException e) {
			oldInfo = null;
		} catch (ClassNotFoundException e) {
			oldInfo = null;
		}finally{
			PublicMethods.closeStream(ois);
		}
		return oldInfo;
	}
	
	// 分组信息只读出备份列表中允许出现的类
	private static ObjectInputStream groupInfoStream(InputStream in) throws IOException {
		// resolveClass runs for each class descriptor in the stream, so a class outside the list
		// fails before any of its data is read.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				if (!RestoreProgressActivity.isBackupListClass(desc.getName())) {
					// InvalidClassException is an IOException, so the callers above turn it into a
					// null result.
					throw new InvalidClassException(desc.getName());
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	static public String getOldExamPwdVerif(String pwd){
		// The key is the MD5 of the password text, not the raw password.
		pwd =  MD5.getMD5(pwd.getBytes());
		Cipher cipher=EncryptionOS.encryptCipher(pwd);
		String exam = "dalrotia_password_exam";
		ByteArrayInputStream bais = new ByteArrayInputStream(exam.getBytes());
		CipherInputStream cis = new CipherInputStream(bais, cipher);
		byte[] buffer = new byte[exam.getBytes().length];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Encrypts a fixed marker with that key and returns the cipher output as a string; any
			// exception gives null.
			cis.read(buffer);
			baos.write(buffer);
			return baos.toString();
		} catch (IOException e) {
		}catch (Exception e){
		}
		finally{
			PublicMethods.closeStream(baos);
			PublicMethods.closeStream(cis);
			PublicMethods.closeStream(bais);
		}
		return null;
	}
}
