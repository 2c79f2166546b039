/*
 * Holds a fragment's inflated root view and its presenter of type P.
 */
package com.tordera.sfapp.view.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment<P> extends Fragment {
    protected View rootView;
    protected P presenter;

    protected abstract void initView();
}
