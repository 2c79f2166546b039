/*
 * Holds paging values. page and pageSize start at 0 and totalCount at -1, so an unset total
 * differs from a real count of 0.
 */
package com.tordera.sfapp.bean;

public class PageState {

    private int page;
    private int pageSize = 0;
    private int totalCount = -1;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
