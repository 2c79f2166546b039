/*
 * Shows one row per group, each with a time header and a nested list driven by its own
 * HomeAdapter. A click on a nested item reaches the single outer listener as the group index and
 * the item index. The groups list is held as given, so changes to it appear only after a notify
 * call on this adapter.
 */
package com.tordera.sfapp.view.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.bean.KeyedList;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.bean.TimeRecord;

import java.util.List;

/**
 * 按上线时间分组的产品: one row a group, its time above its products.
 */
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupHolder> {
    private Context context;
    private List<KeyedList<TimeRecord, Product>> groups;
    private ItemClickListener listener;

    public GroupAdapter(Context context, List<KeyedList<TimeRecord, Product>> groups) {
        this.context = context;
        this.groups = groups;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupHolder(LayoutInflater.from(context).inflate(R.layout.item_group, parent, false));
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, final int position) {
        KeyedList<TimeRecord, Product> group = groups.get(position);
        // type 1 is today's list, 2 tomorrow's
        String time = group.getKey().formatTime();
        // Type 1 gets the plain time label; every other type, not only 2, gets the 明日 prefix.
        holder.time.setText(group.getKey().getType() == 1 ? time + " 上新" : "明日 " + time + " 上新");
        // A new inner adapter on every bind, so the nested list always reflects this group's
        // current values.
        HomeAdapter adapter = new HomeAdapter(context, group.getValues());
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position1, int position2) {
                // listener is read at click time, so a listener set after binding still receives
                // clicks; position2 from the inner adapter is dropped.
                if (listener != null) {
                    listener.onItemClick(view, position, position1);
                }
            }
        });
        holder.list.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        // A null groups list shows as empty.
        return groups == null ? 0 : groups.size();
    }

    class GroupHolder extends RecyclerView.ViewHolder {
        TextView time;
        RecyclerView list;

        GroupHolder(View itemView) {
            super(itemView);
            time = (TextView) itemView.findViewById(R.id.tv_time);
            list = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            // Set once per holder; holders are reused across groups, and only the adapter changes
            // on each bind.
            list.setLayoutManager(new LinearLayoutManager(context));
        }
    }
}
