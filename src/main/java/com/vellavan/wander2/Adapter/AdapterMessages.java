/*
 * Renders conversation-list rows straight from a message cursor. onBindViewHolder moves the shared
 * cursor to the position and ViewHolder.load reads its columns by name. TYPE_SINGLE rows show the
 * other user's name, photo, username, last text, relative time and the blocked and unread marks.
 * Rows of other types have those fields cleared. Every row is tagged with its room string for the
 * click listener.
 */
package com.vellavan.wander2.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellavan.wander2.R;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.table.TableMessage;
import com.squareup.picasso.Picasso;

public class AdapterMessages extends RecyclerView.Adapter<AdapterMessages.ViewHolder> {

    Cursor cursor;
    View.OnClickListener listener;
    Context context;
    public AdapterMessages(Context context, View.OnClickListener onClickListener, Cursor cursor) {
        this.context = context;
        this.cursor=cursor;
        // The constructor uses the cursor directly, so it must not be null here, even though
        // getItemCount allows null.
        this.cursor.moveToFirst();
        listener = onClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View parent;

        Context context;

        public ViewHolder(Context context,View itemLayoutView) {
            super(itemLayoutView);
            parent=itemLayoutView;
            this.context = context;

        }

        public void load(Cursor c) {
            // If the cursor is not on a row, load returns and the recycled view keeps what it
            // showed before.
            if (c.isAfterLast() || c.isBeforeFirst()) {
                return;
            }
            // Columns are looked up by name on every bind, and a missing column gives -1.
            int type = c.getInt(c.getColumnIndex("type1"));
            // Only rows of TYPE_SINGLE fill name, photo, text, time and flags. Other types clear
            // them and get the room tag.
            if (type == TableMessage.TYPE_SINGLE) {
                int block_status = c.getInt( c.getColumnIndex("block_status") );
                if (block_status == fbUser.FAVOURITE_ME) {
                    parent.findViewById(R.id.block_sign).setVisibility(View.VISIBLE);
                } else {
                    parent.findViewById(R.id.block_sign).setVisibility(View.GONE);
                }

                String name = c.getString( c.getColumnIndex("firstname") );
                ((TextView) parent.findViewById(R.id.msg_name)).setText(name);
                Picasso.with(context)
                        .load(c.getString(c.getColumnIndex("photo")))
                        .into((ImageView) parent.findViewById(R.id.msg_photo));
                String username = c.getString( c.getColumnIndex("username") );
                ((TextView) parent.findViewById(R.id.msg_username)).setText( "@" + username );
                String msg = c.getString(c.getColumnIndex("text"));
                ((TextView) parent.findViewById(R.id.msg_msg)).setText(msg);
                long time = c.getLong( c.getColumnIndex("update_time") );
                String s_time = "";
                // A zero or negative update_time leaves the time empty. Otherwise it is shown
                // relative to now at one-second resolution, such as "5 minutes ago".
                if (time>0) {
                    s_time = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
                }

                ((TextView) parent.findViewById(R.id.msg_time)).setText(s_time);

                int isRead = c.getInt(c.getColumnIndex("status"));
                // The unread dot shows only when status equals STATUS_NEW.
                parent.findViewById(R.id.msg_flag).setVisibility((isRead==TableMessage.STATUS_NEW) ? View.VISIBLE : View.GONE);
            } else {
                parent.findViewById(R.id.block_sign).setVisibility(View.GONE);
                ((TextView) parent.findViewById(R.id.msg_name)).setText(null);
                // Loading a null path into the image view stops any pending request for it, so a
                // previous row's photo does not land here later.
                Picasso.with(context).load((String) null).into((ImageView) parent.findViewById(R.id.msg_photo));
                ((TextView) parent.findViewById(R.id.msg_username)).setText(null);
                ((TextView) parent.findViewById(R.id.msg_msg)).setText(null);
                ((TextView) parent.findViewById(R.id.msg_time)).setText(null);
                parent.findViewById(R.id.msg_flag).setVisibility(View.GONE);
            }


            // Set for every row type, so clicks on any conversation row can read the room.
            String room = c.getString( c.getColumnIndex("room") );
            parent.setTag(room);


        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_messages, null);
        ViewHolder viewHolder = new ViewHolder(context, itemLayoutView);
        return viewHolder;
    }



    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions outside the cursor skip load but still get the click listener.
        if (position > -1 && position < cursor.getCount()) {
            cursor.moveToPosition(position);
            holder.load(cursor);
        }

        if (listener!=null) {
            holder.parent.setOnClickListener(listener);
        }


    }


    @Override
    public int getItemCount() {
        return (cursor==null) ? 0 : cursor.getCount();
    }
}
