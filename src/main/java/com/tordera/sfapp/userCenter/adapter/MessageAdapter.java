/*
 * Shows a list of message items in a RecyclerView, one row layout per item. onCreateViewHolder
 * inflates the row and attaches a single click listener. onBindViewHolder fills the title, brief,
 * formatted time and optional picture from the ListItem at that position, and it stores the
 * position as the row's tag. The click listener reads that tag back, looks up the item in the
 * shared messages list and passes it to the listener given to setOnItemClickListener, so a row
 * must have been bound before a click can find its item.
 */
package com.tordera.sfapp.userCenter.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.tool.AppUtil;
import com.tordera.sfapp.userCenter.bean.ListItem;
import com.tordera.sfapp.userCenter.callback.ItemClickListener;
import com.tordera.sfapp.userCenter.imageupload.DesiredWidthTransformation;
import com.tordera.sfapp.userCenter.imageupload.RequestUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 消息适配器
 */

public class MessageAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Stays null until setOnItemClickListener is called; until then, clicks on rows do nothing.
     */
    private ItemClickListener itemClickListener = null;
    /**
     * Held by reference to the caller's list, so changes the caller makes show up here once the
     * adapter is notified.
     */
    private List<ListItem> messages;

    public MessageAdapter(Context context, List list) {
        this.context = context;
        this.messages = list;
        inflater = LayoutInflater.from(this.context);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same view type, so onCreateViewHolder always receives 1 and does not
        // look at it.
        return 1;
    }

    //重新绑定视图的时候，依次获取对应的数据，然后设置相应的视图控件。
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ListItem message = messages.get(position);
        // The cast holds because onCreateViewHolder only ever returns MessageViewHolder.
        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
        //messageViewHolder和onCreateViewHolder里面的某个对应，直接提取存储在holder里面的控件

        String timeStr = RequestUtils.formatTimestamp("MM.dd HH:mm", message.timestamp);
        messageViewHolder.timeView.setText(timeStr);
        // the brief goes to the body view and the name to the title view
        messageViewHolder.contentView.setText(message.brief);
        messageViewHolder.titleView.setText(message.name);

        // Both branches set the visibility because recycled
        // holders keep the state of their previous row.
        if (TextUtils.isEmpty(message.image)) {
            messageViewHolder.imageView.setVisibility(View.GONE);
        } else {
            messageViewHolder.imageView.setVisibility(View.VISIBLE);

            //Picasso加载,按屏幕宽度计算宽高
            int screenWidth = RequestUtils.getScreenWidth(context) - 20;
            DesiredWidthTransformation pt = new DesiredWidthTransformation(screenWidth);
            // If loading fails, the image view shows the resource returned by
            // AppUtil.getErrorResId.
            Picasso.with(context).
                    load(message.image).resize(pt.desiredWidth, pt.scaledHeight).
                    error(AppUtil.getErrorResId(context)).
                    into(messageViewHolder.imageView);
        }

        // Read back by the click listener made in onCreateViewHolder; because every bind rewrites
        // the tag, a recycled holder reports its current row.
        messageViewHolder.itemLayout.setTag(position);
    }

    /*
创建ViewHolder，关联具体的视图。
在视图加载时，给Item项视图注册点击事件，并关联上面定义的具体的ViewHolder。
最终该方法返回的是ViewHolder对象。
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //定义要返回的View对象
        View view;
        RecyclerView.ViewHolder viewHolder;

        view = inflater.inflate(R.layout.view_item_msg, parent, false);
        viewHolder = new MessageViewHolder(view);//需要map相应的视图控件
        ((MessageViewHolder) viewHolder).itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The tag is the boxed int set in onBindViewHolder, and the item is looked up
                    // at click time rather than captured when the holder is created.
                    itemClickListener.onItemClick(v, messages.get((Integer) v.getTag()));
                }
            }
        });

        return viewHolder; /*返回ViewHolder对象*/
    }

    /*下面的ViewHolder用于定义除RecycleView本身，每一个Item需要包含的模块，*/
    class MessageViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;

        TextView titleView;
        TextView contentView;
        TextView timeView;

        ImageView imageView;

        /**
         * Looks up the row's child views in view_item_msg once per holder, so binding does not
         * repeat findViewById.
         */
        MessageViewHolder(View view) {
            super(view);
            itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);

            titleView = (TextView) view.findViewById(R.id.item_msg_title);
            contentView = (TextView) view.findViewById(R.id.item_msg_content);
            timeView = (TextView) view.findViewById(R.id.item_msg_time);
            imageView = (ImageView) view.findViewById(R.id.item_msg_img);
        }
    }
}
