package com.tordera.sfapp.net;

/**
 * 返回回调, the same callback as the user centre's requests use.
 */
public interface ResponseCallback extends com.tordera.sfapp.userCenter.http.ResponseCallback {
}
