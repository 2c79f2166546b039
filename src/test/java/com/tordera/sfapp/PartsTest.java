/*
 * Tests for LoadListView pull-to-refresh and load-more, CardListAdapter rows, and class a.
 * showCards fetches page 1 through ProductListApi and shows the products as cards in a
 * LoadListView inside a bare Activity. The listener counts refresh and load-more calls in calls.
 * drag sends a whole touch gesture and advances the clock so any scroll-back finishes before the
 * assertions.
 */
package com.tordera.sfapp;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.a.b.g.a;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.api.ProductListApi;
import com.tordera.sfapp.customView.LoadListView;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.view.adapter.CardListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The parts no screen uses: LoadListView, the signer and CardListAdapter rows.
 */
public class PartsTest extends AppTestBase {

    /**
     * Index 0 counts refreshes and index 1 counts load-more calls.
     */
    private final int[] calls = {0, 0};
    private LoadListView list;

    /** A list of the first page of products from the server, in cards, on a screen of its own. */
    private void showCards() {
        // Twelve products per page give a list that a 30-pixel pull upward does not scroll to its
        // end, while a 1000-pixel pull does.
        server.settings().setProperty("pageSize", "12");
        startMain(true);
        List<Product> products = new ArrayList<>();
        // Only the product callback fills the list; cards are ignored.
        new ProductListApi().fetchList(1, new ProductListApi.ProductListListener() {
            @Override
            public void onProducts(List items) {
                products.addAll(items);
            }

            @Override
            public void onCards(List items) {
            }
        });
        waitFor("products", () -> !products.isEmpty());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new LoadListView(activity);
        list.setAdapter(new CardListAdapter(activity, products));
        list.setInterface(new LoadListView.LoadListener() {
            @Override
            public void onRefresh() {
                calls[0]++;
            }

            @Override
            public void onLoadMore() {
                calls[1]++;
            }
        });
        activity.setContentView(list);
        // Lets layout and posted work run before the tests read views.
        advance(100);
    }

    /** A finger put down at y 300, moved by dy in steps and lifted. */
    private void drag(int dy) {
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // Each step moves at most about 20 pixels, 100 ms apart. For dy -30, steps is 2, so the
        // finger goes to y 285 and then 270 and lifts at 270 after 700 ms.
        int steps = Math.abs(dy) / 20 + 1;
        for (int i = 1; i <= steps; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 100, MotionEvent.ACTION_MOVE, 100, 300 + dy * i / steps, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + steps * 100 + 500, MotionEvent.ACTION_UP, 100, 300 + dy, 0));
        advance(1000);
    }

    @Test
    public void cardRowsShowTheProducts() {
        showCards();
        // Child 0 is the refresh header, so the first card is child 1; its height is 104dp.
        View row = list.getChildAt(1);
        assertEquals("极速贷", text(row, R.id.tv_name));
        assertEquals("1000~20000", text(row, R.id.tv_money));
        assertEquals("1天放款", text(row, R.id.tv_time));
        assertEquals("日利率0.05%", text(row, R.id.tv_rate));
        assertEquals("12345人申请", text(row, R.id.tv_apply_num));
        assertEquals(DensityUtil.dip2px(104), row.getHeight());
    }

    @Test
    public void pullingPastTheHeaderRefreshesAndAShortPullSnapsBack() {
        showCards();
        // The header is hidden by a top padding of minus its 50dp height. A pull of half that
        // snaps back without a refresh, while a pull 10 pixels past it refreshes and shows the
        // header at padding 0 until finishRefresh.
        int header = DensityUtil.dip2px(50);
        View head = list.findViewById(R.id.ll_head);
        View headerView = (View) head.getParent();
        drag(header / 2);
        assertEquals(0, calls[0]);
        assertEquals(-header, headerView.getPaddingTop());
        assertEquals(View.INVISIBLE, head.getVisibility());

        drag(header + 10);
        assertEquals(1, calls[0]);
        assertEquals("正在刷新", text(list, R.id.tv_content));
        assertEquals(0, headerView.getPaddingTop());
        list.finishRefresh();
        assertEquals(-header, headerView.getPaddingTop());
    }

    @Test
    public void reachingTheEndLoadsMoreOnceUntilFinishedAndNotAfterNoMoreData() {
        showCards();
        drag(-30);
        assertEquals(0, calls[1]);
        // Reaching the end calls load-more once. Further drags are ignored until finishLoadMore,
        // and after noMoreData they are ignored for good. None of these drags triggers a refresh.
        drag(-1000);
        assertEquals(1, calls[1]);
        drag(-100);
        assertEquals(1, calls[1]);
        list.finishLoadMore();
        drag(-100);
        assertEquals(2, calls[1]);
        list.noMoreData();
        drag(-100);
        assertEquals(2, calls[1]);
        assertEquals(0, calls[0]);
    }

    @Test
    public void theSignerSignsContentWithItsSecretAndNeedsKeyAndSecret() {
        String content = "actId=1001&timeStr=1700000000";
        // The test expects this exact output for the content, and null when either the first or
        // the second constructor argument is null.
        assertEquals("f9806b0d61a1c89cc587d8c8c0ca5a6309fe2dae", new a("KEY", "YOUR_SECRET", true).a(content));
        assertNull(new a(null, "YOUR_SECRET", true).a(content));
        assertNull(new a("KEY", null, true).a(content));
    }
}
