package com.tordera.sfapp.userCenter.callback;

/**
 * 重置接口
 */
public interface Resettable{
    /**
     * 重置状态
     */
    void reset();
}
