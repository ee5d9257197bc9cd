/*
 * Static helpers shared by the backup code. They cover dialog control, input checks, size
 * formatting, disk space and file-system housekeeping, stream copying and quiet closing. The copy
 * methods never close the input they are given: copyFile closes only the output it opens itself,
 * and copyStream closes neither stream.
 */
package com.dalrotia.system.backup.util;

import android.content.DialogInterface;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 工具类型静态函数
 */
public class PublicMethods {
	static public DecimalFormat df1=new DecimalFormat("###.0");
	/**
	 * mShowing is looked up on the dialog's direct superclass; if that lookup or the set fails,
	 * the exception is swallowed and dismiss is not called.
	 */
	static public void setDialogDismiss(DialogInterface dialog,boolean close){
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			// 将mShowing变量设为指定状态，决定dismiss时对话框是否关闭
			field.set(dialog,close);
			dialog.dismiss();
		}catch (Exception e) {
		}
	}
	
	// 邮箱验证
	public static boolean isEmail(String strEmail) {
		String strPattern = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}
	// 格式化字节数
	public static String formatSize(long size){
		String temp = "0.0K";
		if(size == 0){
			temp = "0.0K";
		}else if(size<1024){
			temp = "1K";
		}
		else if(size < 1023897){
			temp=df1.format((double)size/1024)+"K";
		}
		else if(size < 1048471142){
			temp=df1.format((double)size/1048576)+"M";
		}
		else{
			temp=df1.format((double)size/1073741824)+"G";
		}
		return temp;
	}
	
	/**
	 * Deletes the tree depth first, because a directory must be empty before it can be deleted. A
	 * null path, a missing path or a plain file is left alone, and failed deletes are ignored.
	 */
	public static void delDirFile(File file) {
		if (file == null || (!file.exists()) || (!file.isDirectory())) {
			return;
		}
		File[] files = file.listFiles();
		if (files != null) {
			for (File tempfile : files) {
				if (tempfile == null) {
					continue;
				}
				if (tempfile.isDirectory()) {
					delDirFile(tempfile);
				} else {
					tempfile.delete();
				}
			}
		}
		file.delete();
	}

	/**
	 * The part of a path below the SD root: below the current root, or below the first "sdcard"
	 * of a path from another device.
	 */
	public static String sdcardRelative(String path) {
		String root = SystemState.getSdcardPath();
		// For example, with root "/storage/emulated/0", the path "/storage/emulated/0/DCIM/a.jpg"
		// gives "/DCIM/a.jpg". The path "/mnt/sdcard/x" has "sdcard" at index 5, so the result is
		// cut at 11 and gives "/x".
		if (path.startsWith(root + "/"))
			return path.substring(root.length());
		return path.substring(path.indexOf("sdcard") + 6);
	}
	// 替换特殊字符
	public static String replaceSpecial(String string){
		// Replaces quotes, angle brackets and ampersands with harmless characters one by one; null
		// gives null.
		if(string!=null){
			StringBuffer sb=new StringBuffer();
			for(int i=0;i<string.length();i++){
				char c=string.charAt(i);
				switch(c){
					case '"' : c='\'';break;
					case '<' : c='(';break;
					case '>' : c=')';break;
					case '&' : c='*';break;
				}
				sb.append(c);
			}
			return sb.toString();
		}
		return null;
	}
	// 获取磁盘空间大小 0可用 1已用 其它总量
	public static long getAvailableStore(String filePath,int type) {
		StatFs statFs = new StatFs(filePath);
		long blocSize = statFs.getBlockSize();
		long blocks;
		switch(type){
		case 0:blocks=statFs.getAvailableBlocks();break;
		// "Used" here means total blocks minus free blocks.
		case 1:blocks=statFs.getBlockCount()-statFs.getFreeBlocks();break;
		default:blocks=statFs.getBlockCount();break;
		}
		// Both factors are long, so large volumes do not overflow int.
		return blocSize * blocks;
	}

	// 比较两个字节是否相同
	public static boolean compareByteArray(byte[] bt1, byte[] bt2) {
		if (bt1 == null && bt2 == null) {
			return true;
		}
		if (bt1 == null && bt2 != null) {
			return false;
		}
		if (bt1 != null && bt2 == null) {
			return false;
		}
		// Both arrays are non-null here, because the null cases have already returned.
		if (bt1.length != bt2.length) {
			return false;
		}
		for (int i = 0; i < bt1.length; i++) {
			if (bt1[i] != bt2[i]) {
				return false;
			}
		}
		return true;
	}
	// 检测文件目录是否存在
	public static boolean examFileDirExist(String location) {
		// Returns false when external storage is not mounted. A null location (a file with no
		// parent) counts as existing.
		if (SystemState.sdIsAvailable()) {
			if (location == null) {
				return true;
			}
			File file = new File(location);
			if (file.exists()) {
				if (file.isDirectory() && file.canWrite()) {
					return true;
				} else {
					// For a path that exists but is not a writable directory, mkdirs creates
					// nothing and returns false.
					return file.mkdirs();
				}
			} else {
				return file.mkdirs();
			}
		}
		return false;
	}
	// 检测文件存在
	public static boolean examFileExist(File file) {
		String location = file.getParent();
		if (examFileDirExist(location)) {
			if (file.exists()) {
				return true;
			} else {
				boolean state = false;
				try {
					// A missing file is created empty; an IOException gives false.
					state = file.createNewFile();
				} catch (IOException e) {
				}
				return state;
			}
		} else {
			return false;
		}
	}
	public static void copyFile(InputStream instr,
			File outstr) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outstr);
			copyStream(instr, fos);
		} finally {
			closeStream(fos);
		}
	}
	public static void copyFile(InputStream instr,
			File outstr,long length) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outstr);
			copyStream(instr, fos,length);
		} finally {
			closeStream(fos);
		}
	}
	
	// 复制到总长度前32字节为止，末尾32字节不写出
	public static void copyStream(InputStream instr, OutputStream outstr,long length)
			throws IOException {
		byte[] buffer = new byte[4096];
		int len=0;
		long curlength=0l;
		while ((len = instr.read(buffer, 0, 4096)) != -1) {
			curlength+=len;
			long value=length-curlength;
			// Stops writing once 32 or fewer bytes of the stated length remain, so length − 32
			// bytes are written. For length 4110, the first 4096-byte read leaves 14, so 4096 + 14
			// − 32 = 4078 bytes are written.
			if(value<33){
				int link = (int)value;
				outstr.write(buffer, 0, len+link-32);
				break;
			}
			outstr.write(buffer, 0, len);
		}
		outstr.flush();
	}
	
	public static void copyFile(File sourceFile,
			File desFile) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(sourceFile);
			fos = new FileOutputStream(desFile);
			copyStream(fis, fos);
		} finally {
			closeStream(fos);
			closeStream(fis);
		}
	}

	/**
	 * 不用关闭输入输出流
	 * 
	 * @param instr
	 * @param outstr
	 * @throws IOException
	 */
	static public void copyStream(InputStream instr, OutputStream outstr)
			throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		while ((len = instr.read(buffer)) != -1) {
			outstr.write(buffer, 0, len);
		}
		outstr.flush();
	}

	public static void closeStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {

			}
		}
	}

	public static void closeStream(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {

			}
		}
	}
}
