package com.dalrotia.system.backup.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * bean
 * 
 *
 */
public class BrowseChildInfoV1 implements Serializable {
    private static final long serialVersionUID = 1L;
    private String childName;
    private boolean select;
    private Map<String, Boolean> info = new HashMap<String, Boolean>();
    private int no;
    private long size;
    private long totalSize;
    
    public BrowseChildInfoV1(String childName, boolean select, int no) {
        super();
        this.childName = childName;
        this.select = select;
        this.no = no;
    }
    public long getTotalSize() {
        return totalSize;
    }
    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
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
     * @return the childName
     */
    public String getChildName() {
        return childName;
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
     * @param childName
     *            the childName to set
     */
    public void setChildName(String childName) {
        this.childName = childName;
    }
    /**
     * @return the select
     */
    public boolean isSelect() {
        return select;
    }
    /**
     * @param select
     *            the select to set
     */
    public void setSelect(boolean select) {
        this.select = select;
    }
    /**
     * @return the info
     */
    public Map<String, Boolean> getInfo() {
        return info;
    }
    /**
     * @param info
     *            the info to set
     */
    public void setInfo(Map<String, Boolean> info) {
        this.info = info;
    }
    
    
}
