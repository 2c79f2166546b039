/*
 * Static, process-wide user fields. The presenters read the name, phone, head image URL and the
 * two message counts from here.
 */
package com.tordera.sfapp.userCenter.bean;

/**
 * 缓存在内存中的UserInfo
 */
public class UserCache {

    // 用户名
    public static String name;
    // 手机号
    public static String phone;
    // 头像地址
    public static String headImgUrl = "a";

    public static int notificationCount=0;

    public static int actionCount=0;

}
