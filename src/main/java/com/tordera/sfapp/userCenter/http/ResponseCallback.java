package com.tordera.sfapp.userCenter.http;

/**
 * 返回回调
 */
public interface ResponseCallback {

    //返回成功
    void onSuccess(String responseStr);

    //返回错误
    void onError(int reason, String urlBack);
}
