/*
 * Loads the loan page through HomeApi and passes each result to the ListDataView, unless destroy()
 * was called first.
 */
package com.tordera.sfapp.presenter;

import com.tordera.sfapp.api.HomeApi;
import com.tordera.sfapp.api.contract.ApiContract;
import com.tordera.sfapp.view.contract.ListDataView;

import java.util.List;

/**
 * 贷款页: banner, category slots and product list.
 */
public class GiftPresenter extends BasePresenter {
    private ListDataView view;
    private HomeApi homeApi = new HomeApi();

    public GiftPresenter(ListDataView view) {
        this.view = view;
    }

    public void init() {
        // One request reports both the banners and the product lists, through separate callbacks
        // that each check destroyed. The category slots come from a second request, whose result
        // is cast to List.
        homeApi.fetchBanners(new HomeApi.HomeListener() {
            @Override
            public void onBanners(List items) {
                if (!destroyed) view.showBanners(items);
            }

            @Override
            public void onProducts(List items) {
                if (!destroyed) view.showLists(items);
            }
        });
        homeApi.fetchFunctionButtons(new ApiContract.ResultCallback() {
            @Override
            public void onResult(Object result) {
                if (!destroyed) view.showCategories((List) result);
            }
        });
    }

    public void resume() {
    }
}
