/*
 * Shows discovery channels from a cursor in a RecyclerView. Each card has a cover photo, title,
 * description, living, going and chat counts, and a join or joined button. onBindViewHolder
 * converts the cursor row through TableDiscovery.convert, fills the card through ViewHolder.load,
 * then attaches the five click listeners given to the constructor. Every clickable view is tagged
 * with the Discovery, so a listener can read the tapped card's item from the view. The join state
 * comes from the cursor's FLAG_JOIN column and is applied after load, overriding load's default.
 */
package com.vellavan.wander2.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellavan.wander2.R;
import com.vellavan.wander2.model.Discovery;
import com.vellavan.wander2.table.TableDiscovery;
import com.squareup.picasso.Picasso;

public class AdapterDiscovery extends RecyclerView.Adapter<AdapterDiscovery.ViewHolder> {

    Context context;
    Cursor cursor;
    /**
     * onClickOpen is for the card, onClickJoin and onClickOut are for the two buttons, and
     * onClickLiving and onClickGoing are for the count labels.
     */
    View.OnClickListener onClickOpen, onClickJoin, onClickOut, onClickLiving, onClickGoing;

    public AdapterDiscovery(Context context, Cursor cursor, View.OnClickListener onClickOpen, View.OnClickListener onClickJoin, View.OnClickListener onClickOut, View.OnClickListener onClickLiving, View.OnClickListener onClickGoing) {
        super();
        this.context = context;
        this.cursor = cursor;
        this.onClickOpen = onClickOpen;
        this.onClickJoin = onClickJoin;
        this.onClickOut = onClickOut;

        this.onClickLiving = onClickLiving;
        this.onClickGoing = onClickGoing;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        Context context;
        public View parent;
        public TextView title, detail, living_count, going_count, chat_count;
        public ImageView background;
        public View button_joined, button_join;
        /**
         * Four person avatars. load hides all of them.
         */
        public ImageView[] imageList;

        public ViewHolder(Context context, View itemLayoutView) {
            super(itemLayoutView);
            this.context = context;

            this.parent = itemLayoutView;
            imageList = new ImageView[4];
            background = (ImageView) parent.findViewById(R.id.background_cover);
            title = (TextView) parent.findViewById(R.id.text_title);
            detail = (TextView) parent.findViewById(R.id.text_description);
            living_count = (TextView) parent.findViewById(R.id.text_living_count);
            going_count = (TextView) parent.findViewById(R.id.text_going_count);
            chat_count = (TextView) parent.findViewById(R.id.discovery_chat_count);
            button_joined = parent.findViewById(R.id.button_joined);
            button_join = parent.findViewById(R.id.button_join);
            imageList[0] = (ImageView) parent.findViewById(R.id.image_person1);
            imageList[1] = (ImageView) parent.findViewById(R.id.image_person2);
            imageList[2] = (ImageView) parent.findViewById(R.id.image_person3);
            imageList[3] = (ImageView) parent.findViewById(R.id.image_person4);
        }

        /**
         * Sets the buttons to the not-joined state as a default. onBindViewHolder then corrects
         * them from FLAG_JOIN.
         */
        public void load(Discovery discovery) {
            parent.setTag(discovery);
            Picasso.with(context).load(discovery.getDestination_photo()).into(background);
            title.setText(discovery.getChannel_name());
            detail.setText(discovery.getDescription());
            // The counts are inserted into format string resources, so the wording around each
            // number lives in the string resources.
            living_count.setText(context.getString(R.string.text_count_living, discovery.getLocal_count()));
            living_count.setTag(discovery);

            going_count.setText(context.getString(R.string.text_going_count, discovery.getTraveller_count()));
            going_count.setTag(discovery);

            chat_count.setText(context.getString(R.string.text_count_chat, discovery.getChatter_count()));
            // INVISIBLE hides the avatars but keeps their space in the layout, so the card does
            // not change size.
            imageList[0].setVisibility(View.INVISIBLE);
            imageList[1].setVisibility(View.INVISIBLE);
            imageList[2].setVisibility(View.INVISIBLE);
            imageList[3].setVisibility(View.INVISIBLE);

            button_join.setVisibility(View.VISIBLE);
            button_join.setTag(discovery);
            button_joined.setVisibility(View.GONE);
            button_joined.setTag(discovery);

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_discovery, null);
        ViewHolder viewHolder = new ViewHolder(context, itemLayoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A position outside the cursor leaves the holder unchanged, with no content or listeners
        // set.
        if (position > -1 && position < cursor.getCount()) {
            cursor.moveToPosition(position);
            Discovery discovery = TableDiscovery.convert(cursor);
            holder.load(discovery);

            // Listeners are set on every bind. The views are tagged in load, so the listeners find
            // the current item.
            holder.parent.setOnClickListener(onClickOpen);
            holder.button_join.setOnClickListener(onClickJoin);
            holder.button_joined.setOnClickListener(onClickOut);
            holder.living_count.setOnClickListener(onClickLiving);
            holder.going_count.setOnClickListener(onClickGoing);

            // A FLAG_JOIN of 0 means not joined and shows the join button. Any other value, such
            // as 1, shows joined.
            int flag = cursor.getInt(cursor.getColumnIndex("FLAG_JOIN"));
            if (flag == 0) {
                holder.button_join.setVisibility(View.VISIBLE);
                holder.button_joined.setVisibility(View.GONE);
            } else {
                holder.button_join.setVisibility(View.GONE);
                holder.button_joined.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public int getItemCount() {
        // A null cursor gives zero rows, so onBindViewHolder, which reads the cursor without a
        // null check, is not called then.
        return (cursor != null) ? cursor.getCount() : 0;
    }

    /**
     * Replaces the cursor and rebinds every card. A null cursor empties the list through
     * getItemCount.
     */
    public void setData(Cursor c) {
        cursor = c;
        notifyDataSetChanged();
    }

}
