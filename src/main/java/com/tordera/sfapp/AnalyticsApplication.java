/*
 * Runs at process start to set up Umeng analytics and keep this instance in a static field for
 * getAppContext. It copies manifest meta-data (channel, about icon, SMS id) into static AppConfig
 * fields that other code reads later.
 */
package com.tordera.sfapp;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tordera.sfapp.tool.Logger;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

/**
 * 友盟应用统计全局Application
 */
public class AnalyticsApplication extends Application {

    /**
     * This is set only in onCreate, so getAppContext must not be called before the application has
     * been created.
     */
    private static AnalyticsApplication instance;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * This returns null for a null context, when the lookup fails, or when there is no meta-data
     * bundle. Because String.valueOf is given an Object, a missing UMENG_CHANNEL key gives the
     * four-letter string "null", not a null reference.
     */
    public static String getChannel(Context context) {
        if (context == null) {
            return null;
        }
        String channel = null;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ApplicationInfo applicationInfo =
                        pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        channel = String.valueOf(applicationInfo.metaData.get("UMENG_CHANNEL"));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channel;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        UMConfigure.init(getAppContext(), "YOUR_UMENG_APPKEY", null, UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_MESSAGE_SECRET");
        MobclickAgent.setScenarioType(getAppContext(), MobclickAgent.EScenarioType.E_UM_NORMAL);
        UMConfigure.setLogEnabled(false);
        // The channel is stored here so the start page can send it in its update request.
        AppConfig.channel = getChannel(getAppContext());

        try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            AppConfig.aboutIcon = appInfo.metaData.getString("ABOUT_ICON");
            // Bundle.getInt returns 0 when SMS_ID is absent.
            AppConfig.smsId = appInfo.metaData.getInt("SMS_ID");
            // This covers both a missing key (null) and an empty value, so the about page always
            // has an image name.
            if(TextUtils.isEmpty(AppConfig.aboutIcon)){
                AppConfig.aboutIcon = "a_icon"; // 默认图片名字
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Logger.debug("Constant.strAboutIcon = " + AppConfig.aboutIcon);
        Logger.debug("Constant.shortMsgId = " + AppConfig.smsId);
    }

}
