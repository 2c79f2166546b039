/*
 * Callback contract for a screen that toggles a loading indicator and receives pending, history
 * and grouped card lists.
 */
package com.tordera.sfapp.view.contract;

import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.view.fragment.card.CardItem;

import java.util.List;

/**
 * 加载状态
 */

public interface ContentView {
    void showLoading();

    void hideLoading();

    void showPending(List<Product> items);
    void showHistory(List<Product> items);
    void showGroups(List< CardItem> items);
}
