/*
 * Shows a paged list of entries and opens a web page for the one tapped. The item list is one
 * object shared by the adapter and every loadPage request. The presenter reports back through
 * onPageLoaded, which hides the spinner, refreshes the adapter, scrolls and advances the page
 * number. More pages are requested whenever scrolling comes to rest at the top. onCreate must
 * build the recycler before loading, and load before binding listeners, because the callback and
 * listeners use the adapter, view and presenter made in those steps.
 */
package com.tordera.sfapp.userCenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.userCenter.adapter.MessageAdapter;
import com.tordera.sfapp.userCenter.bean.ListItem;
import com.tordera.sfapp.userCenter.bean.UserCache;
import com.tordera.sfapp.userCenter.callback.ActionListView;
import com.tordera.sfapp.userCenter.callback.ItemClickListener;
import com.tordera.sfapp.userCenter.callback.PageLoadListener;
import com.tordera.sfapp.userCenter.imageupload.PrefsHelper;
import com.tordera.sfapp.userCenter.presenter.ActionListModel;
import com.tordera.sfapp.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：资讯消息界面
 */
public class ActivitysActivity extends BaseActivity implements PageLoadListener {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private View spinKit;

    private ActionListView presenter;    // 数据加载
    private MessageAdapter adapter;

    /**
     * The same list object is passed to the adapter and to every loadPage call.
     */
    public List<ListItem> items = new ArrayList<>();
    /**
     * Next page to request; it starts at 1 and moves on only after a successful load.
     */
    private int page = 1;
    /**
     * Blocks repeated web page launches from quick taps; cleared in onResume when this screen is
     * shown again.
     */
    private boolean itemClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activitys);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.theme_top).setVisibility(View.GONE);
            RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rl_title);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(40));
            rl_title.setLayoutParams(layoutParams);
        }

        initTitle();
        initRecycler();
        loadData();
        bindListeners();
    }

    @Override
    protected void initViews() {

    }

    private void initTitle() {
        ((TextView)findViewById(R.id.theme_txt)).setText(getString(R.string.actionNews));
        LinearLayout theme_back = (LinearLayout)findViewById(R.id.theme_back);
        theme_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivitysActivity.this.finish();
            }
        });
    }


    private void initRecycler() {

        recyclerView = (RecyclerView)findViewById(R.id.ac_recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new MessageAdapter(this, this.items);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }


    private void loadData() {

        spinKit = findViewById(R.id.ac_spin_kit);
        spinKit.setVisibility(View.VISIBLE);

        // Stores the current UserCache.actionCount under "msgAction" each time this screen loads,
        // before the first request.
        PrefsHelper.savePref(this, "msgAction", String.valueOf(UserCache.actionCount));
        // The presenter gets this activity so it can call onPageLoaded; it must exist before
        // bindListeners, whose scroll listener uses it.
        this.presenter = new ActionListModel(this).asListView();
        this.presenter.loadPage(page, items);
    }


    private void bindListeners() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // State 0 is RecyclerView's idle state, and a first position of 0 or -1 (no
                // visible rows) means the list rests at its top, so each such stop requests the
                // current page. Example: after page 1 loads, page is 2, and the next stop at the
                // top requests page 2.
                if (newState == 0 && firstVisibleItem <= 0) {
                    presenter.loadPage(page, items);
                }
            }
        });

        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, ListItem item) {
                // The flag stays set after the first launch, so further taps do nothing until
                // onResume clears it.
                if (!itemClicked) {
                    itemClicked = true;
                    Intent intent = new Intent(ActivitysActivity.this, WebActivity.class);
                    intent.putExtra("webTitle", item.name);
                    intent.putExtra("webUrl", item.url);
                    intent.putExtra("webId", item.id);
                    startActivity(intent);
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != presenter) {
            // Cancels the presenter's work; the null check covers a destroy before loadData
            // assigned it.
            presenter.cancel();
        }
    }


    // 分页请求回调

    @Override
    public void onPageLoaded(boolean success, int nearlyTail) {
        // The spinner is hidden on every result, failures included, but a failed load leaves page
        // unchanged so the next request retries the same page.
        spinKit.setVisibility(View.GONE);
        if (adapter == null || !success) {
            return;
        }

        adapter.notifyDataSetChanged();
        // Scrolls to the position reported by the presenter once the new rows are in place.
        recyclerView.smoothScrollToPosition(nearlyTail);
        page++;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the web page clears the guard so another entry can be opened.
        this.itemClicked = false;
    }
}
