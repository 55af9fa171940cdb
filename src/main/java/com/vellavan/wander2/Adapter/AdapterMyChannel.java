/*
 * Shows the user's channels and subchannels as RecyclerView cards from a cursor. The constructor
 * reads the current user's id once from StoreData.getMe, and every holder uses it to decide
 * whether to show the owner crown. onBindViewHolder moves the cursor, turns the row into a
 * MyChannel with TableMyChannel.convert, and calls ViewHolder.load. setData closes the old cursor
 * and redraws every row.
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
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.MyChannel;
import com.vellavan.wander2.model.Photo;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.table.TableMyChannel;
import com.squareup.picasso.Picasso;

public class AdapterMyChannel extends RecyclerView.Adapter<AdapterMyChannel.ViewHolder> {

    Context context;
    Cursor cursor;
    View.OnClickListener onClickOpen;
    /**
     * Fixed when the adapter is built, so a change of user needs a new adapter. getMe must return
     * a user, or the constructor fails when it reads the id.
     */
    int myUserID;


    public AdapterMyChannel(Context context, Cursor c, View.OnClickListener onOpen) {
        super();
        cursor = c;
        this.context = context;
        onClickOpen = onOpen;

        fbUser user = StoreData.getMe(context);
        myUserID = user.getId();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View parent;
        public ImageView background;
        public ImageView star;
        public TextView title;
        public TextView sub_title;
        public TextView count;
        public View alert;
        public ImageView isOwner;


        Context context;
        int myUserID;

        public ViewHolder(Context context, View itemLayoutView, int myUserID) {
            super(itemLayoutView);
            parent = itemLayoutView;
            this.myUserID = myUserID;
            this.context = context;
            background = (ImageView) itemLayoutView.findViewById(R.id.background_cover);
            star = (ImageView) itemLayoutView.findViewById(R.id.image_star);
            title = (TextView) itemLayoutView.findViewById(R.id.text_title);
            count = (TextView) itemLayoutView.findViewById(R.id.text_count);

            sub_title = (TextView) itemLayoutView.findViewById(R.id.text_title_sub);

            alert = itemLayoutView.findViewById(R.id.image_dot);
            isOwner = (ImageView) itemLayoutView.findViewById(R.id.image_crown);
        }

        public void load(MyChannel myChannel) {
            parent.setTag(myChannel);
            // With no photo, the background goes back to the default cover.
            if (myChannel.getPhoto() != null) {
                // Loads the thumbnail size of the channel photo.
                Picasso.with(context).load(myChannel.getPhoto().getURL(Photo.THUMB)).into(background);
            } else {
                // Cancelling first stops an earlier row's photo request from overwriting the
                // default cover in this recycled view.
                Picasso.with(context).cancelRequest(background);
                background.setImageResource(R.drawable.wandercover);
            }
            star.setVisibility(View.GONE);
            // A subchannel id of 0 marks a top-level channel: "hiking" shows as "#hiking" with no
            // subtitle. A subchannel shows its own name as the title and "#" plus the parent
            // channel name below it.
            if (myChannel.getSubchannel_id() == 0) {
                title.setText("#" + myChannel.getName());
                sub_title.setVisibility(View.GONE);
            } else {
                title.setText(myChannel.getName());
                sub_title.setText("#" + myChannel.getChannel_name());
                sub_title.setVisibility(View.VISIBLE);
            }
            count.setText(String.valueOf(myChannel.getCount()));
            // The crown shows only for channels whose owner id equals the current user's id.
            if (myChannel.getOwner_id() == myUserID) {
                isOwner.setVisibility(View.VISIBLE);
            } else {
                isOwner.setVisibility(View.GONE);
            }

            // The dot marks channels whose isActivity is true.
            if (myChannel.isActivity()) {
                alert.setVisibility(View.VISIBLE);
            } else {
                alert.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_mychannel, null);
        ViewHolder viewHolder = new ViewHolder(context, itemLayoutView, myUserID);
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position>-1 && position<=cursor.getCount()) {
            cursor.moveToPosition(position);
            // The listener is attached only when a row is loaded.
            MyChannel c = TableMyChannel.convert(cursor);
            holder.load(c);
            if (onClickOpen != null)
                holder.parent.setOnClickListener(onClickOpen);
        }
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as an empty list.
        return (cursor!=null) ? cursor.getCount() : 0;
    }

    public void setData(Cursor c) {
        // Replaces the cursor, closing the previous one, and redraws every row.
        cursor.close();
        cursor = c;
        notifyDataSetChanged();
    }
}
