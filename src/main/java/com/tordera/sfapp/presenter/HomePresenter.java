/*
 * Fills the home page through ProductApi. init starts five requests whose callbacks pass the
 * results to the MainDataView; each callback is skipped once release() has set destroyed. reload
 * and the end of the countdown simply run init again, so every section is requested anew. Openings
 * go through the inherited BasePresenter methods.
 */
package com.tordera.sfapp.presenter;

import android.app.Activity;

import com.tordera.sfapp.bean.AboutInfo;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.api.ProductApi;
import com.tordera.sfapp.api.contract.ApiContract;
import com.tordera.sfapp.view.contract.MainDataView;

import java.util.List;

/**
 * 首页: banner, ticker, hot list, function tiles, recommendations, online count and countdown.
 */
public class HomePresenter extends BasePresenter {
    private MainDataView view;
    private ProductApi productApi = new ProductApi();

    public HomePresenter(MainDataView view) {
        this.view = view;
    }

    public void init() {
        // fetchHome reports the banners, the order broadcast and the hot list through separate
        // callbacks.
        productApi.fetchHome(new ProductApi.ProductListener() {
            @Override
            public void onBanners(List items) {
                if (!destroyed) view.showBanners(items);
            }

            @Override
            public void onBroadcasts(List items) {
                if (!destroyed) view.showBroadcasts(items);
            }

            @Override
            public void onCuts(List items) {
                if (!destroyed) view.showHotList(items);
            }
        });
        productApi.fetchFunctionButtonsType1(new ApiContract.ResultCallback() {
            @Override
            public void onResult(Object result) {
                if (!destroyed) view.showFunctions((List) result);
            }
        });
        productApi.fetchRecommend(new ApiContract.ResultCallback() {
            @Override
            public void onResult(Object result) {
                if (!destroyed) view.showRecommends((List) result);
            }
        });
        productApi.fetchAbout(new ApiContract.ResultCallback() {
            @Override
            public void onResult(Object result) {
                if (!destroyed) view.setCooperationData((AboutInfo) result);
            }
        });
        productApi.fetchHomeStart(new ApiContract.ResultCallback() {
            @Override
            public void onResult(Object result) {
                // the online count is kept as maxAmount and the seconds to the new arrivals as regTime
                Product start = (Product) result;
                // A null result is skipped, which leaves the online count and the countdown as
                // they were.
                if (!destroyed && start != null) {
                    view.setOnlineCount(start.getMaxAmount());
                    // regTime is a long narrowed to int for the countdown; for example, 3600 stays
                    // 3600.
                    view.startCountDown((int) start.getRegTime());
                }
            }
        });
    }

    /**
     * Runs every request again without first clearing the view.
     */
    public void reload() {
        init();
    }

    /**
     * Called when the countdown reaches zero, so a new online count and countdown are fetched
     * along with every other section.
     */
    public void onCountdownEnd() {
        reload();
    }

    // 换一批
    public void changeRecommends() {
        // Shows productApi.getProductList() directly, with no new request made here.
        view.showRecommends(productApi.getProductList());
    }

    public void openItem(String code, Activity activity, Product product) {
        openProduct(code, activity, product);
    }

    public void openProducts(String code, Activity activity, int type, String title, List<Product> products) {
        openProductGroup(code, activity, type, title, products);
    }

    public void openUrl(String code, Activity activity, String url, String title) {
        openLink(code, activity, url, title);
    }

    public void start() {
    }

    public void resume() {
    }

    /**
     * Marks the presenter destroyed, so answers still on their way are dropped.
     */
    public void release() {
        destroy();
    }
}
