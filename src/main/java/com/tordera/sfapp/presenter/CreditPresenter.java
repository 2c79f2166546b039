/*
 * Holds its CreditFragment. init and resume do nothing, so only the inherited opening methods and
 * the destroyed flag are used.
 */
package com.tordera.sfapp.presenter;

import com.tordera.sfapp.view.fragment.CreditFragment;

/**
 * 信用页: the page itself is a web page, so only its links go through here.
 */
public class CreditPresenter extends BasePresenter {
    private CreditFragment view;

    public CreditPresenter(CreditFragment view) {
        this.view = view;
    }

    public void init() {
    }

    public void resume() {
    }
}
