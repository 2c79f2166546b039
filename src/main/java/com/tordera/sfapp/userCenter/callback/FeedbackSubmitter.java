package com.tordera.sfapp.userCenter.callback;

import android.view.View;

/**
 * 关于反馈的UI逻辑
 */
public interface FeedbackSubmitter{
    /**
     * 取消请求
     */
    void cancel();

    /**
     * 提交反馈
     */
    void submit(String content, String contact, View view);
}
