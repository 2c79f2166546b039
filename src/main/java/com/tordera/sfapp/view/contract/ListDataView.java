/*
 * Contract for a sectioned screen that separately receives a product list, category records and
 * banner sections.
 */
package com.tordera.sfapp.view.contract;

import com.tordera.sfapp.bean.HomeData;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.bean.Section;

import java.util.List;

/**
 * 列表分区展示 view
 */
public interface ListDataView {
    void showLists(List<Product> lists);
    void showCategories(List<HomeData> records);
    void showBanners(List<Section> sections);
}
