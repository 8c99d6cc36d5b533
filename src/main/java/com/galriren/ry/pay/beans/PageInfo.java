/*
 * Holds four independent values, an int pageNo and three strings, each with a plain getter and
 * setter and no checks. pageNo starts at 0 and the strings start at null until they are set.
 */
package com.galriren.ry.pay.beans;

/**
 * One picture slot of the loan upload: its position (also the camera request code), the
 * picture's name and id from the server, and the encoded photo once taken.
 */
public class PageInfo {

    /**
     * The only numeric field. An instance that was never set reports 0 here, and a caller cannot
     * tell that apart from an explicit 0.
     */
    private int pageNo;
    private String pageSize;
    private String pageToken;
    private String sortField;

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getPageSize() {
        return pageSize;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public String getPageToken() {
        return pageToken;
    }

    public void setPageToken(String pageToken) {
        this.pageToken = pageToken;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }
}
