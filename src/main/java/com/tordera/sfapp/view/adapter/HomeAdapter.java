/*
 * Feeds products to a RecyclerView as 72dp rows showing the icon, name, amount range, term,
 * colored tags and description. onCreateViewHolder and onBindViewHolder delegate to the public
 * createHolder and bindHolder, which inflate item_home and fill a row from the product at that
 * position. Taps go to the ItemClickListener given through setOnItemClickListener. That listener
 * must be set before any row is tapped, since the click handler calls it without a check.
 */
package com.tordera.sfapp.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.tool.DensityUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter {
    private List<Product> products;
    private Context context;
    private ItemClickListener listener;

    public HomeAdapter(Context context, List<Product> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not used; every row uses item_home.
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createHolder.
        bindHolder((HomeViewHolder) holder, position);
    }

    public HomeViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent without attaching; RecyclerView adds the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_home, parent, false);
        return new HomeViewHolder(view);
    }

    public void bindHolder(@NonNull final HomeViewHolder holder, final int position) {
        Product product = products.get(position);
        holder.name.setText(product.getName());

        if (!TextUtils.isEmpty(product.getIcon())) {
            // Loads the icon scaled to a 24dp square.
            Picasso.with(context).load(product.getIcon()).resize(DensityUtil.dip2px(24), DensityUtil.dip2px(24))
                    .into(holder.icon);
        } else {
            // a recycled row drops the image, or the late load, of its earlier product
            Picasso.with(context).cancelRequest(holder.icon);
            holder.icon.setImageDrawable(null);
        }

        // Each bind replaces the click handler, which reports the position it was bound with and 0
        // as the third argument.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(holder.itemView, position, 0);
            }
        });

        // Amount range is the minimum, the line string, then the maximum; for example 500 and 3000
        // give 500, the line text, then 3000.
        String text = product.getMinAmount() + context.getString(R.string.line) + product.getMaxAmount();
        holder.money.setText(text);

        // A null term leaves the time text empty instead of appending the pay string, and clearing
        // it also drops a recycled row's old text.
        if (product.getDays() == null) {
            holder.time.setText("");
        } else {
            text = product.getDays() + context.getString(R.string.pay);

            holder.time.setText(text);
        }

        // Removes the earlier product's tag views so recycled rows don't accumulate them.
        holder.descLayout.removeAllViews();
        // Tag i takes color i, so tagColors needs at least as many entries as tags, each one
        // parseable by Color.parseColor, or the bind throws.
        for (int i = 0; i < product.getTags().size(); i++) {
            TextView textView = new TextView(context);
            textView.setTextColor(Color.parseColor(product.getTagColors().get(i)));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            textView.setText(product.getTags().get(i));
            holder.descLayout.addView(textView);
        }

        holder.desc.setText(product.getDesc());
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.listener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is ever bound from it.
        return products == null ? 0 : products.size();
    }

    class HomeViewHolder extends RecyclerView.ViewHolder {
        TextView name, money, time, desc;
        ImageView icon;
        LinearLayout descLayout;

        HomeViewHolder(View itemView) {
            super(itemView);
            // Each row is full width and 72dp high.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DensityUtil.dip2px(72));
            itemView.setLayoutParams(layoutParams);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            money = (TextView) itemView.findViewById(R.id.tv_money);
            icon = (ImageView) itemView.findViewById(R.id.im_icon);
            time = (TextView) itemView.findViewById(R.id.tv_time);
            desc = (TextView) itemView.findViewById(R.id.tv_desc);
            descLayout = (LinearLayout) itemView.findViewById(R.id.ll_desc);
        }
    }
}
