/*
 * Shows a paged list of system notifications and opens a tapped one in WebActivity. onCreate sets
 * up the title bar and a recycler view whose adapter wraps the shared notifications list. loadData
 * then saves the cached notification count to prefs and asks the presenter for page 1, and only
 * after that are the listeners that use the presenter wired up. The presenter reports back through
 * onPageLoaded, which refreshes the adapter and advances page. A click lock lets a tap start only
 * one detail screen until the activity resumes.
 */
package com.tordera.sfapp.userCenter;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.userCenter.adapter.MessageAdapter;
import com.tordera.sfapp.userCenter.bean.ListItem;
import com.tordera.sfapp.userCenter.bean.UserCache;
import com.tordera.sfapp.userCenter.callback.ItemClickListener;
import com.tordera.sfapp.userCenter.callback.NoticeListView;
import com.tordera.sfapp.userCenter.callback.PageLoadListener;
import com.tordera.sfapp.userCenter.imageupload.PrefsHelper;
import com.tordera.sfapp.userCenter.presenter.NoticeListModel;
import com.tordera.sfapp.view.BaseActivity;

import java.util.ArrayList;

public class NotificationActivity extends BaseActivity implements PageLoadListener{
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * The same list object goes to both the adapter and the presenter, so items the presenter adds
     * show up once notifyDataSetChanged runs.
     */
    public ArrayList notifications = new ArrayList();
    /**
     * Next page number to request. It starts at 1 and grows only after a successful load, so a
     * failed page is requested again with the same number.
     */
    private int page = 1;
    private View loadingView;
    /**
     * Set on the first item tap, so repeated taps before the detail screen appears start only one
     * WebActivity; onResume clears it.
     */
    private boolean clickLocked = false;

    private void initTitle() {
        ((TextView)findViewById(R.id.theme_txt)).setText(getString(R.string.notificationSystem));
        ((LinearLayout)findViewById(R.id.theme_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationActivity.this.finish();
            }
        });
    }
    private void initRecyclerView() {
        recyclerView = (RecyclerView)findViewById(R.id.notification_recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new MessageAdapter(this, notifications);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private NoticeListView presenter;

    private void initListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Another page is requested whenever scrolling stops with the first visible
                // position at 0 or below (the top of the list, or -1 when the list is empty).
                // Every such stop sends a request with the current page number.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findFirstVisibleItemPosition() <= 0) {
                    presenter.loadPage(page, notifications);
                }
            }
        });
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, ListItem listItem) {
                if (!clickLocked) {
                    Intent intent = new Intent(NotificationActivity.this, WebActivity.class);
                    intent.putExtra("webTitle", listItem.name);
                    intent.putExtra("webUrl", listItem.url);
                    intent.putExtra("webId", listItem.id);
                    startActivity(intent);
                    clickLocked = true;
                }
            }
        });
    }

    private void loadData() {
        loadingView = findViewById(R.id.notifi_spin_kit);
        loadingView.setVisibility(View.VISIBLE);

        // Saves the cached notification count, as a string under msgNotification, each time the
        // screen opens.
        PrefsHelper.savePref(this, "msgNotification", String.valueOf(UserCache.notificationCount));

        presenter = (new NoticeListModel(this)).asListView();
        presenter.loadPage(page, notifications);
    }

    @Override
    protected void initViews() {

    }

    @Override
    public void onPageLoaded(boolean success, int enterPos) {
        // The spinner is hidden on both outcomes, but the refresh, the scroll to enterPos and the
        // page increment happen only on success.
        loadingView.setVisibility(View.GONE);
        if (adapter != null && success) {
            adapter.notifyDataSetChanged();
            recyclerView.smoothScrollToPosition(enterPos);
            ++page;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        // Below API 19 (KITKAT) the top theme bar is hidden and the title row is fixed at 40 dp
        // high.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.theme_top).setVisibility(View.GONE);
            RelativeLayout rl = (RelativeLayout)findViewById(R.id.rl_title);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(40.0F));
            rl.setLayoutParams(lp);
        }

        initTitle();
        initRecyclerView();
        // loadData must run before initListeners because it assigns presenter, which the scroll
        // listener calls, and loadingView, which onPageLoaded uses.
        loadData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from WebActivity enables item taps again.
        clickLocked = false;
    }
}
