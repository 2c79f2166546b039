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
     * setOnlineCount and startCountDown take plain ints. The other methods each take one full list
     * or one AboutInfo.
     */
    void setOnlineCount(int count);
    void startCountDown(int count);
    void showHotList(List<Product> items);
    void showRecommends(List<Product> items);
    void showBanners(List<Section> items);

    void showFunctions(List<HomeData> items);
    void showBroadcasts(List<OrderItem> items);
    void setCooperationData(AboutInfo info);
}
