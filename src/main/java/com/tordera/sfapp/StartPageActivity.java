/*
 * Launch screen that shows a skippable countdown while it asks the server whether a hotfix patch
 * should be loaded. countdownTask runs on the main-thread handler from onResume until onPause.
 * When the count reaches zero, it checks static flags set by requestUpdate and by the patch
 * listener. Then it restarts the app, opens a launch target or the main page, or keeps polling
 * every 200 ms until one flag is set.
 */
package com.tordera.sfapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tordera.sfapp.bean.Banner;
import com.tordera.sfapp.api.ActionSender;
import com.tordera.sfapp.net.HttpRequestThread;
import com.tordera.sfapp.net.JsonParser;
import com.tordera.sfapp.net.ResponseCallback;
import com.tordera.sfapp.tool.AppUtil;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.tool.RoundBackgroundDrawable;
import com.tordera.sfapp.tool.ServerConfig;
import com.tordera.sfapp.view.BaseActivity;
import com.tordera.sfapp.view.MainActivity;
import com.taobao.sophix.SophixManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 启动页
 */
public class StartPageActivity extends BaseActivity {

    /**
     * countdownTask lowers this once a second, and the skip button sets it to 0.
     */
    private int countdownSeconds = 5; // 倒计时时长

    private Handler handler = new Handler();

    /**
     * These flags are static so the patch listener in the application class can set them without a
     * reference to this activity.
     */
    public static boolean patchNeedsRestart = false;  // 阿里热修复重启标记, 如果补丁有变化需要在启动之前重启
    public static boolean readyToEnterMain = false;  // 阿里热修复标记, 可以进入首页时置为true

    /**
     * When this is non-null at the end of the countdown, openLaunchTarget runs instead of
     * goToMainPage.
     */
    private Banner launchTarget;

    /**
     * Trace: starting from 5, the runs show 5s, 4s, 3s, 2s and 1s at one-second intervals,
     * dropping the value each time. The run after the one that brings it to 0 takes the decision
     * branch.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdownSeconds > 0) {
                findViewById(R.id.tv_count).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_count)).setText("跳过(" + countdownSeconds + "s)");
            }
            if (countdownSeconds == 0) {
                // A pending restart is checked first, so it wins even if readyToEnterMain is also
                // true.
                if(patchNeedsRestart){
                    // 需要重启后才要进入引导页面
                    patchNeedsRestart = false;
                    restartApp();
                }
                else if(readyToEnterMain) {
                    // 判断有没有需要打开的信息,点击启动广告进来的
                    if (launchTarget != null) {
                        openLaunchTarget(launchTarget);
                    } else {// 直接打开首页
                        readyToEnterMain = false;
                        goToMainPage();
                    }
                }else {
                    // 热更新没准备好, 去判断
                    handler.postDelayed(this, 200);
                }
            } else {
                countdownSeconds--;
                // This check always holds after a decrement from a positive value, so each tick
                // schedules the next one.
                if (countdownSeconds >= 0) {
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * A product takes priority over a link. If the banner has neither, no activity is started, but
     * the page still finishes.
     */
    private void openLaunchTarget(Banner banner) {
        Intent intent;
        if (banner.product != null) {
            // 如果传了产品进来
            Logger.info("test1", "MainActivity");
            intent = new Intent(this, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("product_info", banner.product);
            intent.putExtras(bundle);
            startActivity(intent);  // 此处打开首页
        } else if (!TextUtils.isEmpty(banner.getLink())) {
            // 如果传了链接进来
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("web_url", banner.getLink());
            startActivity(intent);  // 此处打开首页
        }
        finish();
    }

    /**
     * Sends device and app details to the server. If a patch is needed, readyToEnterMain is left
     * for the patch listener to set. A "no update" reply or any error sets it at once, so a failed
     * request never blocks the start page.
     */
    private void requestUpdate() {
        Logger.info("============requestAliUpdate=============== ");
        Logger.info("version = " + AppUtil.getVersionName(this));
        Logger.info("packageName = " + AppUtil.getPackageName(this));
        Logger.info("channel = " + AppConfig.channel);
        Logger.info("appName = " + AppUtil.getAppName(this));
        Logger.info("deviceId = " + AppUtil.getDeviceId(this));
        Logger.info("appSign = " + AppUtil.getAppSign(this));
        Logger.info("=========================== ");
        Map<String, String> params = new HashMap<>();
        params.put("at", "Api/aliUpdate");
        params.put("version", AppUtil.getVersionName(this));
        params.put("packageName", AppUtil.getPackageName(this));
        params.put("channel", AppConfig.channel);
        params.put("appName", AppUtil.getAppName(this));
        params.put("deviceId", AppUtil.getDeviceId(this));
        params.put("appSign", AppUtil.getAppSign(this));
        HttpRequestThread.execute(params, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                if (JsonParser.needsUpdate(response)) {
                    Logger.info("need update");
                    SophixManager.getInstance().queryAndLoadNewPatch();  // 此处执行热更新
                } else {
                    Logger.info("not need update");
                    readyToEnterMain = true;
                }
            }

            @Override
            public void onError(int statusCode, String error_msg) {
                readyToEnterMain = true;
            }
        });
    }

    private void goToMainPage() {
        Logger.info("test1", "goToMainPage");
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    // 重启APP
    private void restartApp() {
        // The launch intent is started first and then the process is killed; the listener's log
        // says a restart is needed for a preloaded patch to take effect.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        SophixManager.getInstance().killProcessSafely();
    }

    @Override
    protected void initViews() {
        // Registering a click listener makes the mask clickable, so taps on it are handled here.
        findViewById(R.id.v_mask).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info("v_mask onClick");
            }
        });

        final TextView tvCount = findViewById(R.id.tv_count);
        tvCount.setBackgroundDrawable(new RoundBackgroundDrawable(this, 13, R.color.blackTrance));

        tvCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping only moves the countdown to its decision branch, so it still waits for
                // the patch flags before leaving.
                countdownSeconds = 0;
                ActionSender.send("8002");
                tvCount.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second launch on top of an existing task closes itself, so no extra start page runs.
        if (!this.isTaskRoot()) {
            Logger.debug("!isTaskRoot()");
            finish();
            return;
        }
        setContentView(R.layout.activity_start_page);


        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 获取唯一标识符
        AppConfig.uniqueId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The ANDROID_ID is stored in AppConfig.uniqueId before it is sent with the startup event.
        Logger.debug("Constant.unique = " + AppConfig.uniqueId);
        ActionSender.send("1001", AppConfig.uniqueId);  // 发送启动信息

        // 未配置时从资源中读取地址
        if (TextUtils.isEmpty(ServerConfig.reqUrl)) {
            ServerConfig.reqUrl = getResources().getString(R.string.req_url);
            Logger.debug("REQ_URL = " + ServerConfig.reqUrl);
        }
        if (TextUtils.isEmpty(ServerConfig.imgHead)) {
            ServerConfig.imgHead = getResources().getString(R.string.img_head);
        }
        if (TextUtils.isEmpty(ServerConfig.reqMUrl)) {
            ServerConfig.reqMUrl = getResources().getString(R.string.req_m_url);
        }

        // 阿里热更新
        requestUpdate();
        // Views are wired after the update request starts; the countdown itself begins in
        // onResume.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause removes pending runs, so each resume starts only one countdown chain.
        handler.postDelayed(countdownTask, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // the countdown goes on from where it was when the page resumes
        handler.removeCallbacks(countdownTask);
    }

}
