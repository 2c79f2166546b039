package com.tordera.sfapp.userCenter.callback;

import android.view.View;

/**
 * 关于姓名修改的UI逻辑
 */
public interface NameEditor{
    /**
     * 提交按钮被点击
     */
    void submitName(View btnLoading, String name);
}
