/*
 * Adapts a product list to ListView rows of 72dp that show the icon, name, maximum amount, rate
 * and a row of colored tags. Each row is recycled with a GiftViewHolder kept in its tag. The list
 * is held by reference, so its owner, such as ProductListActivity, refills it and calls
 * notifyDataSetChanged. Every bind resets what a recycled row could carry over: the icon, the
 * description, the tag views and the bottom divider.
 */
package com.tordera.sfapp.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.tool.DensityUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GiftListAdapter extends BaseAdapter {
    private List<Product> products;
    private Context context;

    public GiftListAdapter(Context context, List<Product> list) {
        this.context = context;
        this.products = list;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so an item click listener must use the position.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GiftViewHolder giftViewHolder;
        Product product = products.get(position);
        // A new row stores its holder in the tag; a recycled row reads it back.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_gift, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(72)));
            giftViewHolder = new GiftViewHolder(convertView);
            convertView.setTag(giftViewHolder);
        } else {
            giftViewHolder = (GiftViewHolder) convertView.getTag();
        }

        // Loads the icon scaled to a 24dp square; no error image is set here.
        if (!TextUtils.isEmpty(product.getIcon())) {
            Picasso.with(context).load(product.getIcon()).resize(DensityUtil.dip2px(24), DensityUtil.dip2px(24))
                    .into(giftViewHolder.icon);
        } else {
            // a recycled row drops the image, or the late load, of its earlier product
            Picasso.with(context).cancelRequest(giftViewHolder.icon);
            giftViewHolder.icon.setImageDrawable(null);
        }
        giftViewHolder.name.setText(product.getName());
        // Prefixing an empty string builds a String, so the text overload of setText runs; only
        // the maximum amount is shown.
        giftViewHolder.money.setText("" + product.getMaxAmount());
        giftViewHolder.rate.setText("" + product.getRate() + "%");

        // Cleared on every bind; the tags go into descLayout instead.
        giftViewHolder.desc.setText("");
        // Removes the previous product's tag views before adding this one's, so recycled rows
        // don't pile them up.
        giftViewHolder.descLayout.removeAllViews();
        // Tags and tagColors are parallel lists, and tag i gets color i. tagColors therefore needs
        // at least as many entries as tags, each one a string Color.parseColor accepts, or the
        // bind throws.
        for (int i = 0; i < product.getTags().size(); i++) {
            TextView textView = new TextView(context);
            textView.setTextColor(Color.parseColor(product.getTagColors().get(i)));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            textView.setText(product.getTags().get(i));
            giftViewHolder.descLayout.addView(textView);
        }

        // Hides the divider on the last row only; with 5 products that is position 4. Other rows
        // show it again, because a recycled last row may have hidden it.
        if (position == products.size() - 1) {
            giftViewHolder.bottomLine.setVisibility(View.GONE);
        } else {
            giftViewHolder.bottomLine.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private class GiftViewHolder {
        TextView name, money, rate, desc;
        ImageView icon;
        View bottomLine;
        LinearLayout descLayout;

        /**
         * Finds the child views once for each inflated row.
         */
        GiftViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.tv_name);
            icon = (ImageView) view.findViewById(R.id.im_icon);
            money = (TextView) view.findViewById(R.id.tv_money);
            rate = (TextView) view.findViewById(R.id.tv_rate);
            desc = (TextView) view.findViewById(R.id.tv_desc);
            descLayout = (LinearLayout) view.findViewById(R.id.ll_desc);
            bottomLine = view.findViewById(R.id.v_bottom_line);
        }
    }
}
