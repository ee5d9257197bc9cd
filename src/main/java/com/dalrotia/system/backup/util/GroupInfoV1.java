/*
 * Same grouping as GroupInfo but for BrowseGroupInfoV1 and BrowseChildInfoV1: one group header
 * plus its child list, with child operations forwarded to the list held by reference.
 */
package com.dalrotia.system.backup.util;

import java.io.Serializable;
import java.util.List;

public class GroupInfoV1 implements Serializable {

	/**
	 * Kept at 1; changing it stops earlier serialized forms of this class from being read back.
	 */
	private static final long serialVersionUID = 1L;

	private BrowseGroupInfoV1 group;
	private List<BrowseChildInfoV1> child;

	public GroupInfoV1(BrowseGroupInfoV1 group, List<BrowseChildInfoV1> child) {
		super();
		this.group = group;
		this.child = child;
	}

	public BrowseGroupInfoV1 getGroup() {
		return group;
	}

	public void setGroup(BrowseGroupInfoV1 group) {
		this.group = group;
	}

	public List<BrowseChildInfoV1> getChild() {
		return child;
	}

	public void setChild(List<BrowseChildInfoV1> child) {
		this.child = child;
	}

	public BrowseChildInfoV1 getChild(int pos) {
		return child.get(pos);
	}

	public void add(BrowseChildInfoV1 childInfo) {
		child.add(childInfo);
	}

	public void remove(BrowseChildInfoV1 childInfo) {
		child.remove(childInfo);
	}

	/**
	 * Removes by index; an out-of-range position throws from the underlying list.
	 */
	public void remove(int groupPos) {
		child.remove(groupPos);
	}

	public int getChildSize() {
		return child.size();
	}
}
