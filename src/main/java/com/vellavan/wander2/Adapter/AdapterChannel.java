/*
 * RecyclerView adapter that inflates the channel item layout for a fixed five rows and, on each
 * bind, only forces the row to the height given at construction. The cursor from the constructor
 * or from setCursor is kept on the adapter, and replacing it triggers a full refresh of all rows.
 */
package com.vellavan.wander2.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavan.wander2.R;
import com.vellavan.wander2.model.Channel;
import com.vellavan.wander2.model.Interest;

import java.util.ArrayList;

public class AdapterChannel extends RecyclerView.Adapter<AdapterChannel.ViewHolder> {

    Context context;
    Cursor cursor;
    View.OnClickListener listener;
    int height;
    ArrayList<com.vellavan.wander2.model.Interest> c_interests;

    /**
     * Of the three cursors passed in, only c_event is kept as the adapter's cursor; the click
     * listener and row height are stored for later binds.
     */
    public AdapterChannel(Context context, Cursor c_event, Cursor c_city, Cursor c_interest, View.OnClickListener onClickListener, int height){
        this.context = context;
        this.cursor = c_event;
        this.listener = onClickListener;
        this.height = height;
        this.c_interests = c_interests;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView itself attaches the holder's view.
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_channel, parent, false);
        ViewHolder viewHolder = new ViewHolder(context, itemLayoutView, c_interests);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Setting the height on every bind keeps recycled rows at the configured height instead of
        // the height the inflated XML declared.
        ViewGroup.LayoutParams param = holder.itemView.getLayoutParams();
        param.height = height;
        holder.itemView.setLayoutParams(param);

    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }
    @Override
    public int getItemCount() {
        // The count is a constant five, regardless of how many rows the cursor holds.
        return 5;
    }

    /**
     * The previous cursor is dropped without being closed here, and every row is redrawn.
     */
    public void setCursor(Cursor cursor){
        this.cursor = cursor;
        notifyDataSetChanged();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View parent;

        public TextView profile_name, profile_detail, profile_username, profile_msg_flag;
        public ImageView profile_photo, buttonChat, profile_fav_flag;
        public LinearLayout profile_interest;


        ArrayList<Interest> c_interests;
        Context context;
        int limit;

        public ViewHolder(Context context, View itemLayoutView, ArrayList<Interest> c_interests) {
            super(itemLayoutView);
            this.context = context;
        }

        public void load(Channel channel){
        }

    }
}
