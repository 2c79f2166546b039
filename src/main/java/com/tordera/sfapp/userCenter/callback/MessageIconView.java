package com.tordera.sfapp.userCenter.callback;

import android.widget.ImageView;

/**
 * 在主页上加载活动图标、通知图标
 */
public interface MessageIconView{

    /**
     * 加载
     */
    void showMessageIcons(ImageView imgNotificatons, ImageView imgActions);
}
