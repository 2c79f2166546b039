package com.tordera.sfapp.userCenter.callback;

import android.view.View;

import com.tordera.sfapp.userCenter.bean.ListItem;

/**
 * 关于点击list的UI逻辑
 */
public interface ItemClickListener{
    /**
     * item被点击
     */
    void onItemClick(View view, ListItem item);
}
