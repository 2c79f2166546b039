/*
 * Hosts a WebView page chosen by the launching intent and lets that page's JavaScript call into
 * the app through the JsBridge object registered as AndroidWebView. Besides closing the screen,
 * showing the channel and a server-driven jump to MainActivity, the bridge starts an image flow:
 * startCamera saves the page's callback id and, after a short delay, shows the PhotoPicker popup.
 * An album or camera image ends up at imagePicker.imagePath and is cropped. The cropped image goes
 * back to the page as a base64 data URL through the getAppImg JavaScript function, with the saved
 * id. Permission and activity results feed into this flow.
 */
package com.tordera.sfapp.userCenter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.sfapp.R;
import com.tordera.sfapp.net.HttpRequestThread;
import com.tordera.sfapp.net.JsonParser;
import com.tordera.sfapp.net.ResponseCallback;
import com.tordera.sfapp.tool.ServerConfig;
import com.tordera.sfapp.tool.AppUtil;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.login.LoginView;
import com.tordera.sfapp.userCenter.login.PhotoPicker;
import com.tordera.sfapp.userCenter.login.PhotoPickerListener;
import com.tordera.sfapp.view.BaseActivity;
import com.tordera.sfapp.view.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WebActivity extends BaseActivity {
    private String title;
    private String url;
    private String webId;
    private WebView webView;
    private View loadingView;

    /**
     * Only the first grant result is checked. Storage permission opens the album, camera
     * permission opens the camera, and a denial does nothing.
     */
    private void onPermissionResult(int requestCode, int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        }
        if (requestCode == ApiConstants.requestStoragePermission) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imagePicker.openAlbum();
            }

        } else if (requestCode ==  ApiConstants.requestCameraPermission) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imagePicker.openCamera();
            }
        }

    }

    /**
     * Copies src to dst in 1 KB chunks and then starts the crop on the copy. A missing, non-file
     * or unreadable source returns without cropping. The parent folders of dst are created first,
     * and with isReplace an existing dst is deleted before writing.
     */
    private void copyFile(File src, File dst, Boolean isReplace) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        if (!src.exists()) {
            return;
        }
        if (!src.isFile()) {
            return ;
        }
        if (!src.canRead()) {
            return ;
        }
        if (!dst.getParentFile().exists()) {
            dst.getParentFile().mkdirs();
        }
        if (dst.exists()  && isReplace) {
            dst.delete();
        }


        try {
            inputStream = new FileInputStream(src);
            outputStream = new FileOutputStream(dst);
            byte[] buffer = new byte[1024];

            int i = 0;
            while((i = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, i);
            }

            inputStream.close();
            outputStream.close();

            // The crop starts only after the copy is written and both streams are closed. An IO
            // exception skips it.
            launchCrop();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void initTitle() {
        ((TextView)findViewById(R.id.theme_txt)).setText(title);
        ((LinearLayout)findViewById(R.id.theme_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.this.finish();
            }
        });
    }
    private void parseIntent() {
        Intent data = getIntent();
        title = data.getStringExtra("webTitle");//标题名
        url = data.getStringExtra("webUrl");//加载链接网址
        webId = data.getStringExtra("webId");//文章id

        // With no explicit URL, the page is the article-detail API for webId. The base comes from
        // ServerConfig.reqMUrl, which is filled from the req_m_url resource the first time it is
        // empty. For example, webId 42 appends api/articleDetail?id=42 to that base.
        if (TextUtils.isEmpty(url)) {
            if (TextUtils.isEmpty(ServerConfig.reqMUrl)) {
                ServerConfig.reqMUrl = getResources().getString(R.string.req_m_url);
            }
            url = ServerConfig.reqMUrl + "api/articleDetail?id=" + webId;
        }
        Logger.log("webTitle = " + title);
        Logger.log("webUrl = " + url);
    }

    //设置交互
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {
        loadingView = findViewById(R.id.web_spin_kit);
        loadingView.setVisibility(View.VISIBLE);

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        //h5调用安卓接口
        webView.addJavascriptInterface(new JsBridge(), "AndroidWebView");
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // On every page finish, including later navigations, the spinner is hidden and the WebView
        // is shown.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns the default decision, so links load inside this WebView instead of
                // another app.
                return super.shouldOverrideUrlLoading(view, url);
            }

        });
    }

    /**
     * Only the methods marked JavascriptInterface can be called by the page, and the WebView runs
     * them on a background thread rather than the UI thread.
     */
    private class JsBridge {

        JsBridge() {}

        /**
         * Calls made while a request is pending are ignored. Otherwise callbackId is kept for the
         * crop result and resetCameraRunnable is posted 200 ms later to clear the busy flag and
         * open the picker popup. For example, two calls 50 ms apart open one popup and keep the
         * first id.
         */
        @JavascriptInterface
        public void startCamera(int callbackId) {
            Logger.log("startCamera = " + callbackId);
            if (!cameraBusy) {
                pendingCallbackId = callbackId;

                cameraBusy = true;
                handler.postDelayed(resetCameraRunnable,200);//延期发送一个Runnable，并将它添加到消息队列中。在经过特定的时间长度后，这个Runnable会被运行。
            }
        }

        // 请求Home/showSwitch，结果不成功时跳转到主界面
        @JavascriptInterface
        public void changePage() {
            // Asks the server for Home/showSwitch with the channel and app name. A response that
            // JsonParser does not judge successful sends the user to MainActivity and closes this
            // screen. A successful response or a transport error leaves the page as it is.
            Map<String, String> param = new HashMap<>();
            param.put("at", "Home/showSwitch");
            param.put("chan", com.tordera.sfapp.AppConfig.channel);
            param.put("appName", AppUtil.getAppName(WebActivity.this));
            HttpRequestThread.execute(param, new ResponseCallback() {
                @Override
                public void onError(int code, String msg) {

                }

                @Override
                public void onSuccess(String content) {
                    if (!JsonParser.isSuccess(content)) {
                        Intent intent = new Intent(WebActivity.this, MainActivity.class);
                        startActivity(intent);
                        WebActivity.this.finish();
                    }
                }
            });
        }

        //h5调用的方法，点击关闭原生关闭此界面
        @JavascriptInterface
        public void closeWindow() {
            WebActivity.this.finish();
        }

        //h5调用的方法，
        @JavascriptInterface
        public void showChannel() {
            Toast.makeText(WebActivity.this, com.tordera.sfapp.AppConfig.channel,Toast.LENGTH_LONG).show();
        }
    }


    private PhotoPicker imagePicker;
    /**
     * Callback id from the latest accepted startCamera call. It is passed back to getAppImg so the
     * page can match the image to its request.
     */
    private int pendingCallbackId;
    private void launchCrop() {
        Logger.log("-------------0", imagePicker.imagePath);
        // From API 23 the crop goes through startCropForN. On API 24 and above the file is wrapped
        // as a content URI from the fileProvider authority, because plain file URIs can't be
        // handed to other apps there; API 23 still gets a file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            File photo = new File(imagePicker.imagePath);
            Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                    FileProvider.getUriForFile(this,
                            "com.tordera.sfapp.fileProvider", photo)
                    : Uri.fromFile(photo);

            imagePicker.startCropForN(uri);
        }
        else {
            Uri uri = Uri.fromFile(new File(imagePicker.imagePath));
            imagePicker.startCrop(uri);
        }
    }

    @Override
    protected void initViews() {

    }
    /**
     * Handles successful picker results. An album pick is resolved through MediaStore to a file
     * path and copied to imagePicker.imagePath, which then starts the crop. A camera result crops
     * directly, and a crop result is sent to the page.
     */
    public void handleImageResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ApiConstants.requestAlbum && data != null) {
            Uri uri = data.getData();
            String[] featuredProjection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(
                    uri, featuredProjection, null, null, null);
            // No cursor, no row or no path: there is no file to copy, and nothing is cropped.
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(
                        cursor.getColumnIndex(featuredProjection[0]));
                if (path != null)
                    copyFile(new File(path), new File(imagePicker.imagePath), true);
            }
            if (cursor != null)
                cursor.close();
        }else if (requestCode == ApiConstants.requestCamera) {
            launchCrop();
        }
        else if (requestCode == ApiConstants.requestCrop) {

            String imgbase64 = imagePicker.getBase64FromIntent(data);
            // Single quotes make the data URL a JavaScript string literal, giving a call such as
            // getAppImg('data:image/png;base64,...', 7).
            String json = "'data:image/png;base64," + imgbase64 + "'";

            webView.loadUrl("javascript:getAppImg("+json +"," + pendingCallbackId + ")");
            if (imagePicker != null) {
                imagePicker.dismissPopup();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results stop here, so handleImageResult only sees RESULT_OK.
        if (RESULT_OK != resultCode) {
            return;
        }
        handleImageResult(requestCode,resultCode, data);
    }


    /**
     * True from an accepted startCamera call until resetCameraRunnable runs 200 ms later.
     */
    private boolean cameraBusy = false;
    /**
     * Built while the activity is constructed on the main thread, so posted runnables run on the
     * main thread.
     */
    private Handler handler = new Handler();
    Runnable resetCameraRunnable = new Runnable() {
        @Override
        public void run() {
            cameraBusy = false;
            if (imagePicker != null) {
                imagePicker.showPopupWindow(1,"");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("WebActivity onCreate()");
        Logger.log("test1","WebActivity onCreate");
        setContentView(R.layout.activity_web);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.theme_top).setVisibility(View.GONE);
            RelativeLayout rl = (RelativeLayout)findViewById(R.id.rl_title);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(40.0F));
            rl.setLayoutParams(lp);
        }

        parseIntent();
        // The titles check_update and show_page act as modes. check_update shows the status-bar
        // background, hides the title bar and runs a login check inside login_parent. show_page
        // keeps the title bar but empties its text.
        if ("check_update".equals(title)) {
            findViewById(R.id.v_status_bk).setVisibility(View.VISIBLE);
            findViewById(R.id.web_theme).setVisibility(View.GONE);

            RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.login_parent);
            loginHelper = new LoginView(this, mainLayout);
            loginHelper.checkLogin(new PhotoPickerListener() {
                @Override
                public void onLoginSuccess() {
                    Logger.log("loginSuccess..");
                }

                @Override
                public void onAlreadyLoggedIn() {
                    Logger.log("notNeedLogin..");
                }
            });
        }
        else if ("show_page".equals(title)) {
            title = "";
        }

        initTitle();
        initWebView();

        // Created last, after the page has started loading; the permission, result and camera
        // paths all use it.
        imagePicker = new PhotoPicker(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //安卓接收网页返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the web history first. When there is none, the activity finishes and
        // false is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                finish();
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onPermissionResult(requestCode, grantResults);
    }

    /**
     * Assigned only in check_update mode.
     */
    private LoginView loginHelper = null;
}
