/*
 * Holds the 我的 page's click lock and forwards its open requests unchanged to the BasePresenter
 * helpers openProductGroup and openLink.
 */
package com.tordera.sfapp.presenter;

import android.app.Activity;

import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.view.contract.EmptyView;

import java.util.List;

/**
 * 我的
 */
public class UserPresenter extends BasePresenter {
    // 防连点, set by the page when it opens a screen and cleared when the page shows again
    public boolean clickLocked = false;
    private EmptyView view;

    public UserPresenter(EmptyView view) {
        this.view = view;
    }

    public void onCreate() {
        // Both onCreate and onResume only release the lock, so a lock set before opening a screen
        // is lifted when the page comes back.
        clickLocked = false;
    }

    public void onResume() {
        clickLocked = false;
    }

    public void openPage(String code, Activity activity, int type, String title, List<Product> products) {
        openProductGroup(code, activity, type, title, products);
    }

    public void openWeb(String code, Activity activity, String url, String title) {
        openLink(code, activity, url, title);
    }
}
