// Stand-in for the hot-fix SDK of this package, which no package registry serves.
// Holds the configuration the app sets; there is no patch service, so a patch query answers
// the listener with queryResultCode, and killProcessSafely finishes the open activities instead
// of ending the process.
package com.taobao.sophix;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.taobao.sophix.listener.PatchLoadStatusListener;

public class SophixManager {

    /** Code given to the listener by queryAndLoadNewPatch: 6 = no new patch, 12 = patch loaded, restart. */
    public static int queryResultCode = 6;
    /** Set by killProcessSafely. */
    public static boolean processKilled = false;

    private static final SophixManager INSTANCE = new SophixManager();

    private Application context;
    private String appVersion;
    private PatchLoadStatusListener listener;

    private SophixManager() {
    }

    public static SophixManager getInstance() {
        return INSTANCE;
    }

    public SophixManager setContext(Application application) {
        context = application;
        return this;
    }

    public SophixManager setAppVersion(String version) {
        appVersion = version;
        return this;
    }

    /**
     * Ignores all three secrets, while the SDK uses them to authenticate its patch queries.
     */
    public SophixManager setSecretMetaData(String idSecret, String appSecret, String rsaSecret) {
        return this;
    }

    public SophixManager setEnableDebug(boolean enable) {
        return this;
    }

    public SophixManager setAesKey(String aesKey) {
        return this;
    }

    public SophixManager setEnableFullLog() {
        return this;
    }

    public SophixManager setPatchLoadStatusStub(PatchLoadStatusListener statusListener) {
        listener = statusListener;
        return this;
    }

    /** No local patch is ever present, so there is nothing to load or report. */
    public void initialize() {
    }

    /**
     * Mode and patch version reach the listener as fixed zeros, unlike the SDK, which reports the
     * real load mode and patch version.
     */
    public void queryAndLoadNewPatch() {
        final int code = queryResultCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    String info = code == 12 ? "patch loaded, restart to apply" : "no new patch for " + appVersion;
                    listener.onLoad(0, code, info, 0);
                }
            }
        });
    }

    public void killProcessSafely() {
        if (context instanceof SophixApplication) {
            ((SophixApplication) context).finishOpenActivities();
        }
        processKilled = true;
    }
}
