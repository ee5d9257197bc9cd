package com.dalrotia.system.backup.util;

import java.io.Serializable;

/**
 * bean
 * 
 *
 */
public class BrowseGroupInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	private boolean checkbox;
	private int imageId;
	private String groupName;
	private long size;
	private int checkStyle;
        private int no;
        private boolean expand = false;
        private boolean crypt = false;
        
        
        public BrowseGroupInfo(boolean checkbox, int imageId, String groupName, int checkStyle, int no) {
            super();
            this.checkbox = checkbox;
            this.imageId = imageId;
            this.groupName = groupName;
            this.checkStyle = checkStyle;
            this.no = no;
        }

        public boolean isExpand() {
            return expand;
        }

        public void setExpand(boolean expand) {
            this.expand = expand;
        }

        /**
	 * @return the no
	 */
	public int getNo() {
		return no;
	}

	/**
	 * @param no
	 *            the no to set
	 */
	public void setNo(int no) {
		this.no = no;
	}

	/**
	 * @return the imageId
	 */
	public int getImageId() {
		return imageId;
	}

	/**
	 * @param imageId
	 *            the imageId to set
	 */
	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	/**
	 * @return the checkbox
	 */
	public boolean isCheckbox() {
		return checkbox;
	}

	/**
	 * @param checkbox
	 *            the checkbox to set
	 */
	public void setCheckbox(boolean checkbox) {
		this.checkbox = checkbox;
	}

	/**
	 * @return the groupName
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * @param groupName
	 *            the groupName to set
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}

    /**
     * @return the checkStyle
     */
    public int getCheckStyle() {
        return checkStyle;
    }

    /**
     * @param checkStyle the checkStyle to set
     */
    public void setCheckStyle(int checkStyle) {
        this.checkStyle = checkStyle;
    }

    /**
     * @return the crypt
     */
    public boolean isCrypt() {
        return crypt;
    }

    /**
     * @param crypt the crypt to set
     */
    public void setCrypt(boolean crypt) {
        this.crypt = crypt;
    }

	
}
