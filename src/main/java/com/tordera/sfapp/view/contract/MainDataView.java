package com.tordera.sfapp.view.contract;

import com.tordera.sfapp.bean.AboutInfo;
import com.tordera.sfapp.bean.HomeData;
import com.tordera.sfapp.bean.OrderItem;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.bean.Section;

import java.util.List;

/**
 * 复合view
 */
public interface MainDataView {
    /**
     * setBadgeCount and setTabCount take plain ints. The show methods each take one full list or
     * one AboutInfo.
     */
    void setBadgeCount(int count);
    void setTabCount(int count);
    void showRecent(List<Product> items);
    void showCoupons(List<Product> items);
    void showOrders(List<Section> items);

    void showProducts(List<HomeData> items);
    void showNotices(List<OrderItem> items);
    void showBalance(AboutInfo info);
}
