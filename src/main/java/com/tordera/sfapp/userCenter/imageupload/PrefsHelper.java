/*
 * Stores and reads strings in the app-private shared preferences file "pjh"; getPref returns null
 * for a key never saved, and savePref commits asynchronously through apply().
 */
package com.tordera.sfapp.userCenter.imageupload;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    public static void savePref(Context context, String key, String text) {
        SharedPreferences pref = context.getSharedPreferences("pjh", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, text);
        editor.apply();
    }

    public static String getPref(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("pjh", Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

}
