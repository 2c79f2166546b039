/*
 * Lists the product records held in the static records list, loading them from saved preferences
 * when the list is still null. A header shows the count and a footer row follows the records.
 * Tapping a record opens it through ProductPresenter; tapping the footer finishes with result code
 * 101.
 */
package com.tordera.sfapp.view;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.net.JsonParser;
import com.tordera.sfapp.presenter.ProductPresenter;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.imageupload.PrefsHelper;
import com.tordera.sfapp.view.adapter.HistoryAdapter;
import com.tordera.sfapp.view.contract.ItemListView;

import java.util.List;

public class Pre1Activity extends BaseActivity implements ItemListView {

    /**
     * Static, so the list survives between launches in the same process and is read from
     * preferences only while it is null.
     */
    public static List<Product> records;


    private ListView listView;
    private HistoryAdapter adapter;


    private ProductPresenter presenter;

    @Override
    protected void initViews() {
        // Requires records to be set; onCreate loads it before calling initViews.
        if (records.size() == 0) {
            View tvEmpty = findViewById(R.id.tv_no_record);
            tvEmpty.setVisibility(View.VISIBLE);
        }

        ImageView imBack = (ImageView) findViewById(R.id.im_back);
        imBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("浏览记录");

        View footer;
        View header;
        LayoutInflater inflater = LayoutInflater.from(this);
        header = inflater.inflate(R.layout.view_header2, null);

        footer = inflater.inflate(R.layout.view_footer2, null);
        TextView tvRecord = (TextView) header.findViewById(R.id.tv_record);
        SpannableStringBuilder builder = new SpannableStringBuilder("最近" + records.size() + "条浏览记录");
        // Colors the count that follows the two leading characters: one digit spans index 2 to 3
        // and two digits span 2 to 4. For example, 12 records color indices 2 and 3.
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orangeWord)),
                2, records.size() > 9 ? 4 : 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tvRecord.setText(builder);

        listView = (ListView) findViewById(R.id.listView);
        listView.addHeaderView(header);
        listView.addFooterView(footer);
        adapter = new HistoryAdapter(this, records);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setFocusable(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // ListView positions include the header at 0, so record i sits at position i+1,
                // and the footer comes after the last record at position records.size()+1.
                int offset = 1;
                int finalPosition = position - offset;
                // the header row has no record behind it
                if (finalPosition < 0) {
                    return;
                }
                // A finalPosition equal to records.size() is the footer row.
                if (finalPosition == records.size()) {
                    Logger.debug("more");
                    //code for more info
                    Intent intent = new Intent();
                    Pre1Activity.this.setResult(101, intent);
                    Pre1Activity.this.finish();
                } else {
                    presenter.openProduct("5023", Pre1Activity.this, records.get(finalPosition));
                }
            }
        });

    }

    @Override
    public void showItemList(List<Product> list) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre1);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View statusBk = findViewById(R.id.v_status_bk);
            statusBk.setVisibility(View.GONE);
        }
        if (records == null){
            // The key joins "recordList" with the stored account value, so each account has its
            // own saved list.
            records = JsonParser.parseProductList(PrefsHelper.getPref(this, "recordList" + PrefsHelper.getPref(this, "account")));
        }
        // Created before initViews because the item click listener calls it.
        presenter = new ProductPresenter(this);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.refresh();
        // Redraws the list so that changes made to records while the activity was away show up.
        adapter.notifyDataSetChanged();
    }
}
