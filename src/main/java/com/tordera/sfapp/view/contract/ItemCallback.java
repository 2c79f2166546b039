/*
 * Callback contract that hands one Product detail to its implementer.
 */
package com.tordera.sfapp.view.contract;

import com.tordera.sfapp.bean.Product;

/**
 * 返回item信息
 */
public interface ItemCallback {
    void showItem(Product detail);
}
