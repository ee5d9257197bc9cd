/*
 * Pairs one BrowseGroupInfo with the list of its BrowseChildInfo entries, and forwards child
 * lookups, additions, removals and counts to that list. The list reference is stored as passed, so
 * changes made here show in the caller's list.
 */
package com.dalrotia.system.backup.util;

import java.io.Serializable;
import java.util.List;

public class GroupInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private BrowseGroupInfo group;
	private List<BrowseChildInfo> child;

	public GroupInfo(BrowseGroupInfo group, List<BrowseChildInfo> child) {
		super();
		this.group = group;
		this.child = child;
	}

	public BrowseGroupInfo getGroup() {
		return group;
	}

	public void setGroup(BrowseGroupInfo group) {
		this.group = group;
	}

	public List<BrowseChildInfo> getChild() {
		return child;
	}

	public void setChild(List<BrowseChildInfo> child) {
		this.child = child;
	}

	/**
	 * Index errors come from the list itself; a null child list makes every child method throw
	 * NullPointerException.
	 */
	public BrowseChildInfo getChild(int pos) {
		return child.get(pos);
	}

	public void add(BrowseChildInfo childInfo) {
		child.add(childInfo);
	}

	public void remove(BrowseChildInfo childInfo) {
		child.remove(childInfo);
	}

	/**
	 * Takes an int, so this overload removes by position rather than by element.
	 */
	public void remove(int groupPos) {
		child.remove(groupPos);
	}

	public int getChildSize() {
		return child.size();
	}
}
