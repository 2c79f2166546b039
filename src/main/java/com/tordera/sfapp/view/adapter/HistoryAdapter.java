/*
 * Reuses GiftListAdapter unchanged for a list of products, passing the context and list straight
 * through.
 */
package com.tordera.sfapp.view.adapter;

import android.content.Context;

import com.tordera.sfapp.bean.Product;

import java.util.List;

/**
 * 浏览记录, shown with the rows of the loan list.
 */
public class HistoryAdapter extends GiftListAdapter {

    public HistoryAdapter(Context context, List<Product> list) {
        super(context, list);
    }
}
