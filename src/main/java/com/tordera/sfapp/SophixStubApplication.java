/*
 * Application class for the hotfix library: @SophixEntry on the stub class names
 * AnalyticsApplication as the application to run. Before any other startup code, attachBaseContext
 * configures the SophixManager singleton and initializes it. The patch-load listener talks to
 * StartPageActivity only through two static flags, which that page polls when its countdown ends.
 */
package com.tordera.sfapp;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.taobao.sophix.SophixApplication;
import com.taobao.sophix.SophixEntry;
import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;

/**
 * 阿里热修复入口
 */

public class SophixStubApplication extends SophixApplication {
    private final String tag = "SophixStubApplication";
    @Keep
    @SophixEntry(AnalyticsApplication.class)
    static class RealApplicationStub {
    }

    private void initSophix() {
        // This default is kept if the package lookup throws, because the exception is swallowed.
        String appVersion = "0.0.0";
        try {
            appVersion = SophixStubApplication.this.getPackageManager()
                    .getPackageInfo(SophixStubApplication.this.getPackageName(), 0).versionName;
        } catch (final Exception e) {
        }
        final SophixManager instance = SophixManager.getInstance();
        instance.setContext(this)
                .setAppVersion(appVersion)
                .setSecretMetaData(null, null, null)
                .setEnableDebug(false)
                .setAesKey("YOUR_SOPHIX_AES_KEY")
                .setEnableFullLog()
                .setPatchLoadStatusStub(new PatchLoadStatusListener() {
                    @Override
                    public void onLoad(final int mode, final int code, final String info, final int handlePatchVersion) {
                        // 补丁加载回调通知
                        Log.e("hotfix", "onLoad = " + code);
                        // Code 12 asks for a restart. Any other code except 9, 100 and 1 lets the
                        // start page continue. Those three codes change neither flag, so the start
                        // page keeps polling.
                        if (code == 12) {
                            Log.e("hotfix", "preload patch success. restart app to make effect.");
                            StartPageActivity.patchNeedsRestart = true;
                        } else if (code != 9 && code != 100 && code != 1) {
                            Log.e("hotfix", "go to main page!");
                            StartPageActivity.readyToEnterMain = true;
                        }
                    }
                }).initialize();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This must run after super.attachBaseContext, because initSophix calls getPackageManager
        // and getPackageName, which need the base context to be attached.
        initSophix();
    }
}
