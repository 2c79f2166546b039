package com.tordera.sfapp.userCenter.bean;

/**
 * 缓存在内存中的UserInfo
 */
public class UserCache {

    // 个性签名
    public static String sign;
    // 用户昵称
    public static String nickName;
    // 头像地址
    public static String headImgUrl = "a";

    /**
     * These counts are compared with the seen counts saved in preferences to choose message icons.
     */
    public static int notificationCount=0;

    public static int actionCount=0;

}
