/*
 * Three process-wide static strings; each is null until some code assigns it.
 */
package com.tordera.sfapp.tool;

/**
 * 服务器地址. Empty until the start page or the first request fills them from the string
 * resources req_url, req_m_url and img_head; whoever sets them first wins.
 */
public class ServerConfig {
    public static String reqUrl;  // 接口地址
    public static String reqMUrl; // 网页地址
    public static String imgHead; // 图片地址
}
