/*
 * Shows a credit page in a WebView and hands its events to CreditPresenter. onCreateView builds
 * the address from ServerConfig.reqMUrl plus "Credit/index", then calls initView to configure and
 * load the WebView, then creates and initializes the presenter. The url field must be set before
 * initView, because initView loads it. Links tapped inside the page go to presenter.openLink
 * instead of loading in place, and page scripts can call back through a bridge named
 * AndroidWebView.
 */
package com.tordera.sfapp.view.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.api.ActionSender;
import com.tordera.sfapp.presenter.CreditPresenter;
import com.tordera.sfapp.tool.ServerConfig;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.view.contract.BaseView;

public class CreditFragment extends BaseFragment<CreditPresenter> implements BaseView{

    private WebView webView;
    private String url;
    private View loadingView;

    @Override
    protected void initView() {

        ((TextView) rootView.findViewById(R.id.tv_title)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        webView = rootView.findViewById(R.id.web_view);
        loadingView = rootView.findViewById(R.id.loading_web);

        webView.getSettings().setJavaScriptEnabled(true);//支持js
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportZoom(true);//放大缩小控件
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setAppCacheEnabled(true);//缓存
        webView.getSettings().setDomStorageEnabled(true);

        Logger.log("-------loadUrl = " + url);
        webView.loadUrl(url);
        // Exposes JsBridge to page scripts as AndroidWebView, so the page can call
        // AndroidWebView.changeReg(). Only methods marked @JavascriptInterface can be reached this
        // way.
        webView.addJavascriptInterface(new JsBridge(getActivity()), "AndroidWebView");//与js交互
        webView.setWebChromeClient(new WebChromeClient());

        webView.getSettings().setDefaultTextEncodingName("utf-8");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Logger.log("...........onPageFinished...........");
                // The null check keeps this callback from failing if the layout has no loading
                // view. The spinner is hidden once the page finishes, and onPageStarted never
                // shows it again.
                if (null != loadingView)
                    loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.log("...........onPageStarted...........");
            }

            // Returning true stops the WebView from loading the link itself, so each navigation
            // the page triggers goes to presenter.openLink with action "9999". The presenter field
            // is assigned after initView returns, but this callback reads it only when a
            // navigation happens.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.log("...........shouldOverrideUrlLoading..........." + url);

                presenter.openLink("9999", getActivity(), url, "");
                return true;
            }
        });
    }

    /**
     * Registered under the name AndroidWebView; it keeps the activity that was current when
     * initView ran.
     */
    private class JsBridge {
        private Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        /**
         * Page scripts call this to report action "7005" through ActionSender; nothing is returned
         * to the page.
         */
        @JavascriptInterface
        public void changeReg(){

            Logger.log(".........changeReg");
            ActionSender.send("7005");
        }
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The container attaches the view itself, so attachToRoot is false; on devices below API
        // 19 (KitKat) the status bar background view is then hidden.
        rootView = inflater.inflate(R.layout.fragment_home_credit, container, false);

        //状态bar
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            (rootView.findViewById(R.id.v_status_bk)).setVisibility(View.GONE);

        url = ServerConfig.reqMUrl + "Credit/index";
        initView();

        presenter = new CreditPresenter(this);
        presenter.init();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against onDestroy arriving before onCreateView has created the presenter.
        if(null != presenter)
            presenter.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Has no null check and relies on onCreateView having created the presenter, which the
        // fragment lifecycle always runs before onResume.
        presenter.resume();
    }
}
