/*
 * Passes an ItemListView's requests to LoanApi: loadProducts forwards the type and shows whatever
 * list the callback delivers. deleteApply forwards the id with no callback, so the view is not
 * told when the deletion finishes.
 */
package com.tordera.sfapp.presenter;

import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.api.LoanApi;
import com.tordera.sfapp.api.contract.ApiContract;
import com.tordera.sfapp.view.contract.ItemListView;

import java.util.List;

/**
 * 产品列表, browse records and application records.
 */
public class ProductPresenter extends BasePresenter {
    private ItemListView view;
    private LoanApi loanApi = new LoanApi();

    public ProductPresenter(ItemListView view) {
        this.view = view;
    }

    public void loadProducts(int type) {
        loanApi.loadCutList(type, new ApiContract.ResultCallback<List<Product>>() {
            @Override
            public void onResult(List<Product> result) {
                view.showItemList(result);
            }
        });
    }

    // 删除申请记录
    public void deleteApply(String id) {
        // Nothing here reloads the list afterwards.
        loanApi.deleteApply(id);
    }

    /**
     * Called on every resume. The lists are loaded when the screen opens and the records are kept
     * on the phone, so there is nothing to fetch again.
     */
    public void refresh() {
    }
}
