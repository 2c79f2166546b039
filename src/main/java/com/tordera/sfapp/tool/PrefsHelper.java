/*
 * Stores and reads one int, the reminder booking date, in a private preferences file.
 */
package com.tordera.sfapp.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 新口子提醒的预约日期，和 userCenter.imageupload.PrefsHelper 共用 "pjh" 文件
 */
public class PrefsHelper {

    private static final String PREFS_NAME = "pjh";
    private static final String KEY_RESERVATION_DATE = "reservationDate";

    /**
     * date 为 yyyyMMdd 格式的整数，例如 20261216
     */
    public static void saveReservationDate(Context context, int date) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply updates the in-memory value at once and writes it to disk in the background, so an
        // immediate getReservationDate already sees the new value.
        pref.edit().putInt(KEY_RESERVATION_DATE, date).apply();
    }

    /**
     * 从未保存过时返回 0
     */
    public static int getReservationDate(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getInt(KEY_RESERVATION_DATE, 0);
    }
}
