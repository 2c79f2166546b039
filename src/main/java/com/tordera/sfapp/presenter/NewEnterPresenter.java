/*
 * Connects a ResultView to CutListApi: loadData issues two independent requests whose results go
 * straight to the view, and refresh issues one request whose listener feeds two view slots. No
 * callback checks the view's state or the result for null, so the view must still be usable
 * whenever a result arrives.
 */
package com.tordera.sfapp.presenter;

import com.tordera.sfapp.bean.Progress;
import com.tordera.sfapp.api.CutListApi;
import com.tordera.sfapp.api.contract.ApiContract;
import com.tordera.sfapp.view.contract.ResultView;

/**
 * 新口子: recently online, today's new arrivals and tomorrow's preview.
 */
public class NewEnterPresenter extends BasePresenter {
    private ResultView view;
    private CutListApi cutListApi = new CutListApi();

    public NewEnterPresenter(ResultView view) {
        this.view = view;
    }

    /**
     * Loads the recent list and tomorrow's preview. Today's list, whose places left change, is
     * loaded by refresh, which the screen calls on every resume.
     */
    public void loadData() {
        cutListApi.fetchNewCuts(new ApiContract.ResultCallback() {
            @Override
            public void onResult(Object result) {
                view.setHistoryData(result);
            }
        });
        // Started without waiting for the first request, so the two results may reach the view in
        // either order.
        cutListApi.fetchCutHistory(new ApiContract.ResultCallback() {
            @Override
            public void onResult(Object result) {
                view.setFutureData(result);
            }
        });
    }

    public void refresh() {
        cutListApi.fetchCutOverview(new CutListApi.CutListListener() {
            @Override
            public void onItems(Object items) {
                view.setTodayData(items);
            }

            @Override
            public void onSummary(Progress summary) {
                view.setNewEnterInfo(summary);
            }
        });
    }
}
