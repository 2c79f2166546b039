package com.tordera.sfapp.userCenter.callback;

/**
 * 分页控制
 */
public interface PageLoadListener{
    /**
     * 完成分页
     */
    void onPageLoaded(boolean loadingMore, int count);
}
