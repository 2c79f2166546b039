/*
 * A ListView that adds a pull-to-refresh header and a load-more footer. The scroll callbacks
 * record how far the list has scrolled. When scrolling stops with the last row visible, it shows
 * the footer and calls onLoadMore, and the caller must then call finishLoadMore or noMoreData to
 * clear isLoading. Touch events move the header through the IDLE, READY and LOADING states, and
 * releasing in READY calls onRefresh. The caller then calls finishRefresh to hide the header.
 * setInterface is expected to be called before the user can reach the end of the list.
 */
package com.tordera.sfapp.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.tool.Logger;

public class LoadListView extends ListView implements AbsListView.OnScrollListener {

    View footerView;
    int visibleEndIndex;//最后一个可见条目之后的位置
    int totalItemCount;
    int firstVisibleItem;

    boolean isLoading;//是否正在加载
    boolean isLoadEnable = true;//是否允许加载

    LoadListener listener;

    View headerView;
    ProgressBar progressBar;
    LinearLayout headLayout;
    /**
     * Header height in pixels (50dp). The header is hidden by giving it a negative top padding of
     * this size.
     */
    private int headerHeight;


    private static final int STATE_IDLE = 0;//下拉刷新
    private static final int STATE_READY = 1;//释放更新
    private static final int STATE_LOADING = 2;//正在更新
    private static final int STATE_END = 3;//刷新完成,刷新动画恢复

    /**
     * Starts at END, so the first downward drag below the threshold switches the state to IDLE.
     */
    private int refreshState = STATE_END;
    private float touchDownY;
    private TextView tipText;


    public LoadListView(Context context) {
        super(context);
        initView(context);
    }

    public LoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoadListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * @EFFECTS 初始化顶部和底部
     */
    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        footerView = inflater.inflate(R.layout.view_footer, null);
        headerView = inflater.inflate(R.layout.view_header, null);

        headLayout = headerView.findViewById(R.id.ll_head);
        progressBar = headerView.findViewById(R.id.progressBar);

        headerHeight = DensityUtil.dip2px(50.0F);
        Logger.log("initView headerViewHeight = " + headerHeight);

        // Hides the header before it is added, so it takes no visible space at start.
        resetHeader();
        addHeaderView(headerView);

        tipText = headerView.findViewById(R.id.tv_content);

        setOnScrollListener(this);
    }

    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 顶部
     */
    private void resetHeader() {
        // A padding of -headerHeight pushes the header content above the top edge.
        setHeaderViewPaddingTop(-headerHeight);
        headLayout.setVisibility(View.INVISIBLE);
    }

    private void showHeader() {
        setHeaderViewPaddingTop(0);
    }

    /**
     * This always makes headLayout visible, so resetHeader must set INVISIBLE after calling it.
     */
    private void setHeaderViewPaddingTop(int height) {
        Logger.log("setHeaderViewPaddingTop = " + height);
        headLayout.setVisibility(View.VISIBLE);
        headerView.setPadding(0, height, 0, 0);
    }

    /**
     * 刷新成功，修复初始状态
     */
    public void finishRefresh() {
        resetHeader();
        refreshState = STATE_END;
    }

    /**
     * @EFFECTS 加载完毕,移除底部
     */
    public void finishLoadMore() {
        this.isLoading = false;
        // The footer is attached only while a load is running.
        this.removeFooterView(footerView);
    }

    /**
     * @EFFECTS 没有数据了
     */
    public void noMoreData() {
        this.isLoadEnable = false;
        this.isLoading = false;
        this.removeFooterView(footerView);

    }

    public void enableLoadMore() {
        this.isLoadEnable = true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index one past the last visible row, counting header and footer. For example, first 10,
        // visible 8, total 18 gives 18, which equals totalItemCount, so the list is at its end.
        this.visibleEndIndex = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
        this.firstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only fires when scrolling has settled with the last row on screen.
        if (totalItemCount == visibleEndIndex && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {


            Logger.log("onScrollStateChanged isLoading = " + isLoading + ", isLoadEnable = " + isLoadEnable);
            if (!isLoading && isLoadEnable) {
                // Setting the flag first stops later idle events from starting a second load.
                isLoading = true;
                addFooterView(footerView);
                listener.onLoadMore();
            }

        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = ev.getY();
                break;

            case MotionEvent.ACTION_UP:
                // Releasing past the threshold starts the refresh and consumes the UP event.
                if (refreshState == STATE_READY) {
                    refreshState = STATE_LOADING;
                    tipText.setText("正在刷新");
                    showProgress(true);
                    showHeader();

                    if (listener != null) {
                        listener.onRefresh();
                    }
                    return true;
                } else if (refreshState == STATE_IDLE) {
                    // Releasing before the threshold hides the header again. In END or LOADING it
                    // is left as is.
                    resetHeader();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // While refreshing, moves only scroll the list.
                if (refreshState == STATE_LOADING) {
                    return super.onTouchEvent(ev);
                }

                // Drag distance measured from the last ACTION_DOWN.
                int offset = (int) (ev.getY() - touchDownY);
                if (offset > 0) {
                    if (getFirstVisiblePosition() == 0) {//下拉
                        // With headerHeight 150, an offset of 100 gives -50 (IDLE, header partly
                        // shown). An offset of 160 gives 10 (READY).
                        int paddingTop = -headerHeight + offset;
                        if (paddingTop < 0 && refreshState != STATE_IDLE) {
                            refreshState = STATE_IDLE;
                            tipText.setText("下拉刷新");
                            showProgress(false);
                        } else if (paddingTop >= 0 && refreshState != STATE_READY) {
                            refreshState = STATE_READY;
                            tipText.setText("松开刷新");
                        }

                        // Once READY, the padding is no longer updated, so the header stops
                        // following the finger.
                        if (refreshState != STATE_READY) {
                            setHeaderViewPaddingTop(paddingTop);
                        }
                    }

                }

                break;

        }

        return super.onTouchEvent(ev);
    }

    public void setInterface(LoadListener listener) {

        this.listener = listener;
    }


    public interface LoadListener {
        void onRefresh();

        void onLoadMore();
    }


}
