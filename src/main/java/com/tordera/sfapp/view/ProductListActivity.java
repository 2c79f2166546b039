/*
 * Shows a list of products in a ListView and opens one when it is tapped. onCreate reads the
 * title, type and sta_type extras. It then either takes a ready product list from the "list" extra
 * or asks ProductPresenter to load products for the type; loaded products arrive later through
 * showItemList. initViews must run after that choice so the adapter wraps the final list. A tap
 * maps the type to a code and hands it, with the tapped product, to the presenter's openProduct,
 * and each onResume asks the presenter to refresh.
 */
package com.tordera.sfapp.view;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.presenter.ProductPresenter;
import com.tordera.sfapp.view.adapter.GiftListAdapter;
import com.tordera.sfapp.view.contract.ItemListView;

import java.util.ArrayList;
import java.util.List;

public class ProductListActivity extends BaseActivity implements ItemListView {
    /**
     * The adapter holds this list by reference, so showItemList edits it in place; onCreate may
     * swap the list only before initViews builds the adapter.
     */
    private List<Product> products = new ArrayList<>();
    private GiftListAdapter adapter;
    private ProductPresenter loader;
    private String title;
    /**
     * Comes from the "type" extra with default 0; it picks the load request and the code sent on a
     * tap.
     */
    private int type;
    /**
     * Used as the code only when type is 0.
     */
    private String staType;
    private ListView listView;

    @Override
    protected void initViews() {
        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.tv_title)).setText(title);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new GiftListAdapter(this, products);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setFocusable(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String code = "";
                // Types 1 to 5 each map to a fixed code and type 0 maps to staType; any other type
                // leaves code at its initial value.
                switch (type) {
                    case 0:
                        code = staType;
                        break;
                    case 1:
                        code = "5009";
                        break;
                    case 2:
                        code = "5011";
                        break;
                    case 3:
                        code = "5013";
                        break;
                    case 4:
                        code = "5015";
                        break;
                    case 5:
                        code = "5021";
                        break;
                }

                loader.openProduct(code, ProductListActivity.this, products.get(position));
            }
        });
    }

    @Override
    public void showItemList(List<Product> products) {
        // Hides the loading indicator once the presenter delivers data.
        findViewById(R.id.loading_web).setVisibility(View.GONE);
        // Clears and refills the list instead of reassigning it, because the adapter holds this
        // same object; notifyDataSetChanged then redraws the rows.
        this.products.clear();
        this.products.addAll(products);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.v_status_bk).setVisibility(View.GONE);
        }
        title = getIntent().getStringExtra("title");
        type = getIntent().getIntExtra("type", 0);
        staType = getIntent().getStringExtra("sta_type");

        // When the caller passes a list, no load is requested and the loading view is hidden at
        // once.
        ArrayList<Product> products = getIntent().getParcelableArrayListExtra("list");
        loader = new ProductPresenter(this);
        if (products == null) {
            loader.loadProducts(type);
        } else {
            this.products = products;
            findViewById(R.id.loading_web).setVisibility(View.GONE);
        }
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate has already chosen the list
        // or started a load.
        loader.refresh();
    }
}
