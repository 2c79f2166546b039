/*
 * Static fields shared across the app, with no methods: values read at start-up such as the
 * channel, device id and SMS template id, the texts of the about page, and the four home-page
 * lists kept as a cache. Every field stays null or zero until something assigns it, except
 * hiddenInfo.
 */
package com.tordera.sfapp;

import com.tordera.sfapp.bean.HomeData;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.bean.Section;

import java.util.List;

/**
 * 全局配置, filled while the app starts.
 */
public class AppConfig {
    public static String channel;   // 渠道, from the UMENG_CHANNEL meta-data
    public static String uniqueId;  // 设备标识 ANDROID_ID, sent as deviceId
    public static String aboutIcon; // 关于我们的图片名字
    public static int smsId;        // 短信模板id, from the SMS_ID meta-data
    public static String hiddenInfo = "内部测试版本，如有问题请联系客服"; // 关于我们连续点击图标后显示

    // 首页数据缓存
    public static List<Section> homeBanners;
    public static List<HomeData> homeFunctions;
    public static List<Product> homeRecommends;
    public static List<Product> homeCuts;
}
