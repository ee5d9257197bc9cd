/*
 * Keeps the backup record for one file: where its cached copy lives, a 32-byte verification array,
 * time, size, a content string, which destinations were requested and which succeeded, an email
 * target, a user name and a platform number. writeToLockFile stores the record as Android Parcel
 * bytes in a ".lock" file. getFileLockInfo reads those bytes back and rebuilds the object through
 * readFromParcel. The two methods must keep the same field order. clearBackupFile uses the request
 * and success flags to decide which of the lock file and the cached copy to delete.
 */
package com.dalrotia.system.backup.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileLockUtil implements Parcelable {
	private String path; // 文件缓存下来的路径
	private byte[] verifPwd; // 文件的认证密码
	private long time; // 文件的最后一次修改时间
	private String content; // 文件内容的摘要
	private boolean isSdcard; // 文件是否备份到sdcard
	private boolean isService; // 文件是否备份到server
	private boolean isEmail; // 文件是否邮件发送
	private boolean sdState; // sd备份是否成功
	private boolean srState; // sr备份是否成功
	private boolean emState; // em备份是否成功
	private long size; // 文件的大小
	private String emailPath; // 邮箱地址

	private boolean isOld = false; // 是否是老文件
	private String uname = ""; // 用户名
	/**
	 * Defaults to 1 for objects built with the field constructor, which sets neither this, uname
	 * nor isOld; the Parcel constructor overwrites all three.
	 */
	private int platform = 1;


	public FileLockUtil(String path, byte[] verifPwd, long time,
			String content, boolean isSdcard, boolean isService,
			boolean isEmail, boolean sdState, boolean srState,
			boolean emState, long size, String emailPath) {
		super();
		this.path = path;
		this.verifPwd = verifPwd;
		this.time = time;
		this.content = content;
		this.isSdcard = isSdcard;
		this.isService = isService;
		this.isEmail = isEmail;
		this.sdState = sdState;
		this.srState = srState;
		this.emState = emState;
		this.size = size;
		this.emailPath = emailPath;
	}

	public static FileLockUtil getFileLockInfo(String sPath) {
		File file = new File(sPath);
		return getFileLockInfo(file);
	}

	public static FileLockUtil getFileLockInfo(final File file) {
		FileLockUtil lock = null;
		final String name = file.getName();
		// Only names of exactly 18 characters or ending in ".lock" are parsed; any other name, and
		// any exception while reading or unmarshalling, gives null.
		if (name.length() == 18 || name.endsWith(".lock")) {
			try {
				Parcel parcel = getParcelForFile(file);
				lock = new FileLockUtil(parcel);
			} catch (Exception e) {
			}
		}
		return lock;
	}

	/**
	 * 修改完成后需要调用此方法线性化文件
	 */
	@SuppressWarnings("resource")
	public boolean writeToLockFile() {
		FileOutputStream fos = null;
		boolean transResult = false;
		// Built from the stored path field as held, whereas getLockPath goes through the
		// SD-rebased getPath.
		File file = new File(path + ".lock");
		// An existing lock file is removed first so the new bytes replace it whole.
		if (file != null && file.exists() && file.isFile()) {
			file.delete();
		}
		try {
			PublicMethods.examFileExist(file);
			fos = new FileOutputStream(file);
			final Parcel flock = Parcel.obtain();
			writeStatsToParcelFLOCK(flock);
			// marshall returns the Parcel's raw bytes, so the file holds exactly what
			// writeToParcel wrote.
			fos.write(flock.marshall());
			flock.recycle();
			fos.flush();
			fos.close();
			// Only an IOException makes the result false; reaching here means the bytes were
			// written and the stream closed.
			transResult = true;
		} catch (IOException e) {
			transResult = false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return transResult;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Unmarshalling leaves the read position at the end of the data, so it is reset to 0 before
	 * any field is read.
	 */
	private static Parcel getParcelForFile(File file) throws IOException {
		final FileInputStream in = new FileInputStream(file);
		final byte[] raw = readFully(in);
		final Parcel parcel = Parcel.obtain();
		parcel.unmarshall(raw, 0, raw.length);
		parcel.setDataPosition(0);
		in.close();

		return parcel;
	}

	/**
	 * Reads in 1024-byte chunks until end of stream; a 2500-byte file takes reads of 1024, 1024
	 * and 452 bytes.
	 */
	private static byte[] readFully(FileInputStream in) throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = in.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		byte[] data = bos.toByteArray();
		bos.close();
		return data;
	}

	private void writeStatsToParcelFLOCK(Parcel flock) {
		writeToParcel(flock, 0);
	}

	@Override
	public void writeToParcel(Parcel flock, int flags) {
		// Writes getPath(), so the saved path is already rebased onto the current SD root;
		// getEmailPath turns null into "".
		flock.writeString(getPath());
		flock.writeLong(getTime());
		flock.writeLong(getSize());
		flock.writeString(getContent());
		flock.writeString(getEmailPath());
		flock.writeString(getUname());
		flock.writeInt(getPlatform());
		// Index order here is the contract readFromParcel relies on: 0 sdcard, 1 sdState, 2
		// service, 3 srState, 4 email, 5 emState, 6 old.
		boolean[] states = { isSdcard(), isSdState(), isService(), isSrState(),
				isEmail(), isEmState(), isOld() };
		flock.writeBooleanArray(states);
		flock.writeByteArray(getVerifPwd());
	}

	public FileLockUtil(Parcel flock) {
		super();
		readFromParcel(flock);
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them; any change to one side must be
	 * made on the other.
	 */
	public void readFromParcel(Parcel flock) {
		setPath(flock.readString());
		setTime(flock.readLong());
		setSize(flock.readLong());
		setContent(flock.readString());
		setEmailPath(flock.readString());
		setUname(flock.readString());
		setPlatform(flock.readInt());
		boolean[] tempStates = new boolean[7];
		// Parcel.readBooleanArray throws unless the stored length equals 7, the array size created
		// above.
		flock.readBooleanArray(tempStates);
		setSdcard(tempStates[0]);
		setSdState(tempStates[1]);
		setService(tempStates[2]);
		setSrState(tempStates[3]);
		setEmail(tempStates[4]);
		setEmState(tempStates[5]);
		setOld(tempStates[6]);
		// Reads into the existing array, lazily made 32 bytes long when null, so a stored array of
		// another length makes Parcel throw.
		flock.readByteArray(getVerifPwd());
	}

	/**
	 * 清除备份过的文件(包括锁文件).建议在恢复后使用.
	 */
	public void clearBackupFile() {
		// When SD backup did not succeed, the lock file is deleted and isDel stays true, so the
		// cached copy goes too. When it succeeded, the cached copy is kept if SD was requested, or
		// if the server was requested without success. Example: sdState true, isSdcard false,
		// isService true, srState true leaves isDel true, so the cached path is deleted while the
		// lock file stays.
		boolean isDel = true;
		if (!isSdState()) {
			File earse = new File(getLockPath());
			earse.delete();
		} else {
			if (isSdcard()) {
				isDel = false;
			}
			if (isService() && !isSrState()) {
				isDel = false;
			}
			if (isEmail() && !isEmState()) {
				;
			}
			if (!isSdcard() && !isService()) {
				File earse = new File(getLockPath());
				earse.delete();
			}
		}
		if (isDel) {
			File earse = new File(getPath());
			PublicMethods.delDirFile(earse);

		}
	}

	/**
	 * Lets Android rebuild instances from a Parcel, for example when passed between components.
	 */
	public static final Parcelable.Creator<FileLockUtil> CREATOR = new Creator<FileLockUtil>() {

		@Override
		public FileLockUtil createFromParcel(Parcel in) {
			return new FileLockUtil(in);
		}

		@Override
		public FileLockUtil[] newArray(int size) {
			return new FileLockUtil[size];
		}

	};

	public int getPlatform() {
		return platform;
	}

	public void setPlatform(int platform) {
		this.platform = platform;
	}

	public boolean isOld() {
		return isOld;
	}

	public void setOld(boolean isOld) {
		this.isOld = isOld;
	}

	public String getEmailPath() {
		if (emailPath == null)
			return "";
		return emailPath;
	}

	public void setEmailPath(String emailPath) {
		this.emailPath = emailPath;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Uses the rebased getPath, so it follows the current SD root.
	 */
	public String getLockPath() {
		return getPath() + ".lock";
	}

	public String getPath() {
		// The part below the SD root is put under the current SD root. For example,
		// "/mnt/sdcard/a/b.txt" becomes the SD root plus "/a/b.txt".
		return SystemState.getSdcardPath() + PublicMethods.sdcardRelative(path);
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Allocates 32 zero bytes on first access when nothing was set, which fixes the length
	 * readFromParcel expects.
	 */
	public byte[] getVerifPwd() {
		if (verifPwd == null) {
			verifPwd = new byte[32];
		}
		return verifPwd;
	}

	public void setVerifPwd(byte[] verifPwd) {
		this.verifPwd = verifPwd;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isSdcard() {
		return isSdcard;
	}

	public void setSdcard(boolean isSdcard) {
		this.isSdcard = isSdcard;
	}

	public boolean isService() {
		return isService;
	}

	public void setService(boolean isService) {
		this.isService = isService;
	}

	public boolean isEmail() {
		return isEmail;
	}

	public void setEmail(boolean isEmail) {
		this.isEmail = isEmail;
	}

	public boolean isSdState() {
		return sdState;
	}

	public void setSdState(boolean sdState) {
		this.sdState = sdState;
	}

	public boolean isSrState() {
		return srState;
	}

	public void setSrState(boolean srState) {
		this.srState = srState;
	}

	public boolean isEmState() {
		return emState;
	}

	public void setEmState(boolean emState) {
		this.emState = emState;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}
}
