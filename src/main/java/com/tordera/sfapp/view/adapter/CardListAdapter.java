/*
 * Adapts a product list to ListView card rows of a fixed 104dp height, recycling rows through a
 * CardViewHolder kept in the view tag. getView fills each row with the icon, name, amount range,
 * term, daily rate and apply count of the product at that position. The list is held by reference,
 * so its owner changes it and calls notifyDataSetChanged to redraw.
 */
package com.tordera.sfapp.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.customView.FilletImageView;
import com.tordera.sfapp.tool.AppUtil;
import com.tordera.sfapp.tool.DensityUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CardListAdapter extends BaseAdapter {
    private List<Product> products;
    private Context context;

    public CardListAdapter(Context context, List<Product> list) {
        this.context = context;
        this.products = list;
    }

    @Override
    public int getCount() {
        // Reads the shared list on every call, so edits by the owner show after a data change
        // notice.
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are told apart by position only.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CardViewHolder cardViewHolder;
        Product product = products.get(position);
        // A new row stores its holder in the tag; a recycled row reads the holder back instead of
        // repeating the findViewById lookups.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_type2, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(104)));
            cardViewHolder = new CardViewHolder(convertView);
            convertView.setTag(cardViewHolder);
        } else {
            cardViewHolder = (CardViewHolder) convertView.getTag();
        }
        // Height is set again on every bind, for recycled and new rows alike.
        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(104)));

        if (!TextUtils.isEmpty(product.getIcon())) {
            // Loads the icon scaled to a 24dp square and shows AppUtil's error image if the load
            // fails.
            Picasso.with(context).load(product.getIcon()).resize(DensityUtil.dip2px(24), DensityUtil.dip2px(24))
                    .error(AppUtil.getErrorResId(context))
                    .into(cardViewHolder.icon);
        } else {
            // a recycled row drops the image, or the late load, of its earlier product
            Picasso.with(context).cancelRequest(cardViewHolder.icon);
            cardViewHolder.icon.setImageDrawable(null);
        }
        cardViewHolder.name.setText(product.getName());

        // Amount range is the minimum, the line string, then the maximum; for example 1000 and
        // 5000 give 1000, the line text, then 5000.
        String text = product.getMinAmount() + context.getString(R.string.line) + product.getMaxAmount();
        cardViewHolder.money.setText(text);

        text = product.getDays() + context.getString(R.string.pay);
        cardViewHolder.time.setText(text);

        // The daily rate label comes first, then the value and a percent sign; for example rate
        // 0.05 shows as the label followed by 0.05%.
        text = context.getString(R.string.day_rate) + product.getRate() + "%";
        cardViewHolder.rate.setText(text);
        cardViewHolder.applyNum.setText(product.getApplyNum() + context.getString(R.string.apply_num));
        return convertView;
    }


    /**
     * Looks up the row's child views once, when the row is inflated.
     */
    private class CardViewHolder {
        TextView name, time, money, rate, applyNum;
        FilletImageView icon;

        CardViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.tv_name);
            icon = (FilletImageView) view.findViewById(R.id.im_icon);
            time = (TextView) view.findViewById(R.id.tv_time);
            money = (TextView) view.findViewById(R.id.tv_money);
            rate = (TextView) view.findViewById(R.id.tv_rate);
            applyNum = (TextView) view.findViewById(R.id.tv_apply_num);
        }
    }
}
