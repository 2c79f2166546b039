package com.tordera.sfapp.view.contract;

/**
 * 空的 view 标记接口
 */
public interface EmptyView {
}
