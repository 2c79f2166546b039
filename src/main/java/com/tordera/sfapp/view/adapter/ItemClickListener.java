/*
 * Callback a list adapter calls when a row, or an item inside a group, is tapped.
 */
package com.tordera.sfapp.view.adapter;

import android.view.View;

/**
 * 列表点击, position1 is the row or group, position2 the item inside a group.
 */
public interface ItemClickListener {
    void onItemClick(View view, int position1, int position2);
}
