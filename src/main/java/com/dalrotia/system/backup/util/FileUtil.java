/*
 * Two static file helpers: one deletes, through the whole tree under a directory, the files whose
 * names end in a given suffix; the other reads the first line of an app asset.
 */
package com.dalrotia.system.backup.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtil {

	/**
	 * 递归删除目录下以pattern结尾的文件
	 */
	public static boolean deleteFile(File file, String pattern) {
		// The method returns true on every path, including a missing path or a plain file, so it
		// does not report failed deletions.
		if (!file.exists() || !file.isDirectory()) {
			return true;
		}
		File files[] = file.listFiles();
		if (files == null) {
			return true;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				// Recursion deletes matching files only; subdirectories themselves are kept.
				deleteFile(files[i], pattern);
			} else {
				// Plain suffix match: with ".lock", "a.txt.lock" is deleted but "a.lock.bak" is
				// not.
				if (files[i].getName().endsWith(pattern)) {
					files[i].delete();
				}
			}
		}
		return true;
	}

    /**
     * Returns only the first line, decoded with the platform default charset; gives null on any
     * exception or when the asset is empty.
     */
    public static String readFile(Context context,String fileName){
         String s = null;
         InputStreamReader inputReader = null;
         BufferedReader bufReader = null;
         InputStream inStream = null;
         try{
             inStream = context.getAssets().open(fileName);
             inputReader = new InputStreamReader(inStream);
             bufReader = new BufferedReader(inputReader);
             s = bufReader.readLine();
             inStream.close();
         } catch (Exception e) {
             return null;
        }
		return s;
    }

}
