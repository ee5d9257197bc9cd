/*
 * Carries an old-format backup's settings as plain fields: its group list, a password flag and
 * four strings. There are no checks or defaults, so each field stays null or false until it is
 * set.
 */
package com.dalrotia.system.backup.util;

import java.util.List;

/**
 * 旧版备份文件（dalrotia_backup_groupinfo）中的信息，由OldBateUtil读出
 */
public class OldBackupInfo {
	private List<GroupInfo> groupInfo;
	private boolean pwd;
	private String exam;
	private String name;
	private String content;
	private String email;

	public List<GroupInfo> getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(List<GroupInfo> groupInfo) {
		this.groupInfo = groupInfo;
	}

	public boolean isPwd() {
		return pwd;
	}

	public void setPwd(boolean pwd) {
		this.pwd = pwd;
	}

	public String getExam() {
		return exam;
	}

	public void setExam(String exam) {
		this.exam = exam;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
