/*
 * Asks the server whether a newer app version exists and, depending on the answer and the caller's
 * mode, opens UpdateActivity or shows a toast. checkUpdate resets hasNewVersion and sends the app
 * name and version without a signature. The response callback compares the returned version code
 * with the installed one.
 */
package com.tordera.sfapp.api;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.tordera.sfapp.AnalyticsApplication;
import com.tordera.sfapp.bean.Order;
import com.tordera.sfapp.net.HttpRequestThread;
import com.tordera.sfapp.net.JsonParser;
import com.tordera.sfapp.net.ResponseCallback;
import com.tordera.sfapp.tool.AppUtil;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.view.UpdateActivity;

import java.util.HashMap;
import java.util.Map;

public class UpdateChecker {
    /**
     * Set to false at the start of each check and to true only when the server reports a higher
     * version code; until the response arrives it reads false.
     */
    public static boolean hasNewVersion = false;

    /**
     * With isActive true the update screen opens only for a forced update and no toast appears;
     * with false the user always sees either the update screen or the up-to-date toast.
     */
    public static void checkUpdate(final Activity context, final boolean isActive) {
        hasNewVersion = false;
        String appName = AppUtil.getAppName(context);
        String versionName = AppUtil.getVersionName(context);
        Logger.info("checkAppUpdate  appName = " + appName);
        Map<String, String> maps = new HashMap<>();
        maps.put("at", "Api/update");
        maps.put("app_name", appName);
        maps.put("version", versionName);

        HttpRequestThread.execute(maps, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Order updateInfo = JsonParser.parseUpdateInfo(response);
                // Example: server code 12 against installed 11 counts as new; equal codes take the
                // else branch.
                if (updateInfo.getVersionCode() > AppUtil.getVersionCode(AnalyticsApplication.getAppContext())) {
                    hasNewVersion = true;
                    if (updateInfo.isForce() || !isActive) {
                        Intent mIntent = new Intent(AnalyticsApplication.getAppContext(), UpdateActivity.class);
                        mIntent.putExtra("version_code", updateInfo.getVersionCode());
                        mIntent.putExtra("version_name", updateInfo.getVersionName());
                        mIntent.putExtra("url", updateInfo.getUrl());
                        mIntent.putExtra("describe", updateInfo.getDescribe());
                        mIntent.putExtra("is_force", updateInfo.isForce());
                        // The extras carry everything UpdateActivity is given, including whether
                        // the update is forced.
                        context.startActivity(mIntent);
                    }
                } else {
                    if (!isActive) {
                        Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(int code, String error) {

            }
        });
    }
}
