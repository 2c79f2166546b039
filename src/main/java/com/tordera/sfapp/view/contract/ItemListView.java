/*
 * Contract for a view that receives one list of Product items.
 */
package com.tordera.sfapp.view.contract;

import com.tordera.sfapp.bean.Product;

import java.util.List;

/**
 * 列表view
 */
public interface ItemListView {
    void showItemList(List<Product> items);
}
