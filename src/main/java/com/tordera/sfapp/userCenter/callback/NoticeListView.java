package com.tordera.sfapp.userCenter.callback;

import com.tordera.sfapp.userCenter.bean.ListItem;

import java.util.List;

/**
 * 关于加载通知列表的UI逻辑
 */
public interface NoticeListView{
    /**
     * 关闭页面（发送消息）
     */
    void cancel();

    /**
     * 加载页
     */
    void loadPage(int page, List<ListItem> records);
}
