/*
 * Offers an app update and drives the download and install of the new package. onCreate reads the
 * version, description, url and force flag from the intent, builds the views and then creates the
 * UpdateHandler. One action button serves as start, pause, resume and install, choosing its action
 * from the state field. Download callbacks post Messages to the handler, which runs on the main
 * thread and updates the button, size, speed and progress bar. The handler also writes each
 * message code back into state, so the next tap acts on the latest status.
 */
package com.tordera.sfapp.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.tool.AppUtil;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.tool.ReflectUtils;
import com.tordera.sfapp.tool.RoundBackgroundDrawable;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.tool.download.Category;
import com.tordera.sfapp.tool.download.DownloadListener2;
import com.taobao.sophix.SophixManager;

public class UpdateActivity extends Activity {
    private int versionCode;
    private String versionName;
    private String describe;
    private String url;
    private boolean isForce;
    private ProgressBar progressBar;
    private TextView sizeText, speedText;
    private Button actionButton;
    private RelativeLayout progressLayout;
    /**
     * The running download; a tap while downloading calls its stop().
     */
    private Category downloadTask;
    // last handled message: 0 idle, 1 progress, 2 finished, 3 paused, 5 started
    private int state = 0;
    /**
     * Created after initViews in onCreate; the button reads it only when tapped, so it is always
     * set by then.
     */
    private UpdateHandler handler;
    /**
     * Set when the finish message arrives and used by later install taps.
     */
    private String apkPath;

    protected void initViews() {
        ((TextView) findViewById(R.id.update_content)).setText(describe);
        ((TextView) findViewById(R.id.tv_version_name)).setText(versionName);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        sizeText = (TextView) findViewById(R.id.tv_size);
        speedText = (TextView) findViewById(R.id.tv_speed);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Clears ProgressBar's private only-indeterminate flag by reflection first; while that
        // flag is set, the setIndeterminate(false) call on the next line is ignored.
        ReflectUtils.setFieldValue(progressBar, "mOnlyIndeterminate", false);
        progressBar.setIndeterminate(false);

        // Eight radii, an x and y pair for each of the four corners, all 7dp, so the fill and the
        // track share the same rounded shape.
        float[] outerR = new float[]{
                DensityUtil.dip2px(7), DensityUtil.dip2px(7),
                DensityUtil.dip2px(7), DensityUtil.dip2px(7),
                DensityUtil.dip2px(7), DensityUtil.dip2px(7),
                DensityUtil.dip2px(7), DensityUtil.dip2px(7)};

        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        drawable.getPaint().setColor(getResources().getColor(R.color.orangeWord));
        // Clips the orange shape from the left by the drawable level, which ProgressBar derives
        // from progress over max; with max 1000, a progress of 250 shows the left quarter.
        ClipDrawable clipDrawable = new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(clipDrawable);

        ShapeDrawable drawable2 = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        drawable2.getPaint().setColor(Color.parseColor("#e5e5e5"));
        // Gray rounded track behind the clipped fill.
        progressBar.setBackgroundDrawable(drawable2);

        progressBar.setIndeterminateDrawable(getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
        // Progress values from the listener are read against 1000; the finish message sets the bar
        // to 1000 so it is full.
        progressBar.setMax(1000);

        TextView cancel = (TextView) findViewById(R.id.update_cancel);
        // A forced update offers no cancel; Back then also ends the process.
        if (isForce) {
            cancel.setVisibility(View.GONE);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                // Returns result code 100 to the caller before closing.
                setResult(100, it);
                finish();
            }
        });
        actionButton = (Button) findViewById(R.id.update_enter);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // States 0 (idle) and 3 (paused or failed) start a fresh download task. States 1
                // and 5 stop the current task and post 3 so the button offers resume. State 2
                // installs the file that was already downloaded.
                switch (state) {
                    case 0:
                    case 3:
                        Logger.info("start click");
                        downloadTask = startDownload(url, new DownloadListener2() {

                            @Override
                            public void onProgressUpdate(String size, String speed, int progress, int state, String extra) {
                                Logger.info("progressUpdate size = " + size
                                        + ",speed = " + speed + ",progress = " + progress + ",status = " + state);
                                // Only packs the values into a Message, so the view changes run in
                                // handleMessage on the main thread and not in this callback.
                                Message msg = Message.obtain();
                                // the task's state: 1 downloading, 3 stopped by a failure
                                msg.what = state;
                                msg.arg1 = state;
                                // Carries size, speed and progress in msg.obj for the handler's
                                // code 1 branch.
                                ProgressUpdate progressUpdate = new ProgressUpdate();
                                progressUpdate.size = size;
                                progressUpdate.speed = speed;
                                progressUpdate.progress = progress;
                                msg.obj = progressUpdate;
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void onDownloadComplete(String size, String filePath) {
                                Logger.info("startInstall size = " + size + ",filePath = " + filePath);
                                // Code 2 carries the size and file path; the handler stores the
                                // path and starts the install.
                                Message msg = Message.obtain();
                                msg.what = 2;
                                DownloadResult result = new DownloadResult();
                                result.size = size;
                                result.filePath = filePath;
                                msg.obj = result;
                                handler.sendMessage(msg);
                            }
                        });
                        break;
                    case 1:
                    case 5:
                        Logger.info("stop click");
                        // States 1 and 5 only follow a start tap, which has set downloadTask.
                        downloadTask.stop();
                        // State becomes 3 through this message, so the next tap starts a new task.
                        handler.sendEmptyMessage(3);
                        break;
                    case 2:
                        //直接点击安装
                        AppUtil.installApk(UpdateActivity.this, apkPath);
                        break;
                }
            }
        });
    }

    /**
     * Starts the task and then posts 5 so the button turns gray with a wait label; it returns the
     * task so a later tap can stop it.
     */
    private Category startDownload(String url, DownloadListener2 downloadListener) {
        Logger.debug("....startDownload..... url = " + url);
        Category downloadAsyncTask = new Category(UpdateActivity.this,
                "update", url, getDownloadDir(UpdateActivity.this), downloadListener, true);
        downloadAsyncTask.execute();
        handler.sendEmptyMessage(5);
        return downloadAsyncTask;
    }

    public static String getDownloadDir(Context context) {
        // The download target is AppUtil.getAppDir with the fixed name appended directly; being
        // static, it needs no activity instance.
        return AppUtil.getAppDir(context) + "Update.download";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        versionCode = getIntent().getIntExtra("version_code", 0);
        versionName = getIntent().getStringExtra("version_name");
        describe = getIntent().getStringExtra("describe");
        url = getIntent().getStringExtra("url");
        isForce = getIntent().getBooleanExtra("is_force", false);

        Logger.info(versionCode + "," + versionName + "," + describe + "," + url
                + "," + isForce + ",");

        initViews();
        handler = new UpdateHandler(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always closes this screen and returns true so default handling is skipped; a forced
        // update also ends the process through SophixManager.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            if (isForce) {
                SophixManager.getInstance().killProcessSafely();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A static nested class, so it reaches the activity only through instance; every branch relies
     * on initViews having set the views.
     */
    private static final class UpdateHandler extends Handler {
        private UpdateActivity instance;

        private UpdateHandler(UpdateActivity activity) {
            instance = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (instance == null) {
                Logger.debug("instance == null");
                return;
            }
            // Stores the code before handling it, so the button's next tap follows this message,
            // including a 3 posted by a failed download.
            instance.state = msg.what;
            int what = msg.what;

            switch (what) {
                // Code 5, download begun: grays the button and shows a wait label.
                case 5: {
                    Logger.info("MSG_DOWNLOAD_START");
                    instance.progressBar.setVisibility(View.VISIBLE);
                    instance.actionButton.setText("请稍候");
                    instance.actionButton.setTextColor(instance.getResources().getColor(R.color.grayWord4));
                    instance.actionButton.setBackgroundDrawable(new RoundBackgroundDrawable(instance, 3, R.color.grayBk));
                }
                break;
                // Code 2, finished: shows the final size, or hides the size text when there is
                // none. It also fills the bar, switches the button to install, keeps the path and
                // starts the install at once.
                case 2: {
                    Logger.info("MSG_DOWNLOAD_FINISH");
                    DownloadResult downloadResult = (DownloadResult) msg.obj;
                    if (downloadResult.size != null) {
                        instance.sizeText.setText(downloadResult.size);
                    } else {
                        instance.sizeText.setVisibility(View.GONE);
                    }
                    instance.speedText.setVisibility(View.GONE);
                    instance.progressBar.setProgress(1000);
                    instance.actionButton.setText("开始安装");
                    instance.actionButton.setTextColor(instance.getResources().getColor(R.color.white));
                    instance.actionButton.setBackgroundDrawable(new RoundBackgroundDrawable(instance, 3, R.color.red));
                    instance.apkPath = downloadResult.filePath;
                    AppUtil.installApk(instance, downloadResult.filePath);
                }
                break;
                // Code 1, progress: sets the pause label and reveals the progress row only on the
                // first tick, then updates size, speed and bar on every tick.
                case 1: {
                    Logger.info("MSG_PROGRESS_UPDATE");
                    ProgressUpdate progressUpdate = (ProgressUpdate) msg.obj;
                    if (!instance.actionButton.getText().toString().equals("暂停下载")) {
                        instance.actionButton.setText("暂停下载");
                        instance.progressLayout.setVisibility(View.VISIBLE);
                    }
                    if (instance.speedText.getVisibility() == View.GONE) {
                        instance.speedText.setVisibility(View.VISIBLE);
                    }
                    instance.sizeText.setText(progressUpdate.size);
                    instance.speedText.setText(progressUpdate.speed);
                    instance.progressBar.setProgress(progressUpdate.progress);
                }
                break;
                // Code 3, paused or failed: offers resume and hides the speed.
                case 3: {
                    Logger.info("MSG_DOWNLOAD_PAUSE");
                    instance.actionButton.setText("继续下载");
                    instance.speedText.setVisibility(View.GONE);
                    instance.actionButton.setTextColor(instance.getResources().getColor(R.color.white));
                    instance.actionButton.setBackgroundDrawable(new RoundBackgroundDrawable(instance, 3, R.color.red));
                }
                break;
            }
            // only progress messages are stale once one is shown; a queued finish or pause stays
            instance.handler.removeMessages(1);
        }
    }

    /**
     * Values for a progress message, sent in msg.obj with code 1.
     */
    private class ProgressUpdate {
        public String size;
        public String speed;
        public int progress;
    }

    /**
     * Values for a finish message, sent in msg.obj with code 2; size may be null.
     */
    private class DownloadResult {
        public String size;
        public String filePath;
    }
}
