/*
 * Detail-screen contract receiving either a list of Products or one Product.
 */
package com.tordera.sfapp.view.contract;

import com.tordera.sfapp.bean.Product;

import java.util.List;

/**
 * 展示单元详情 view
 */
public interface SingleItemView {
    void showDetails(List<Product> details);
    void showDetail(Product details);
}
