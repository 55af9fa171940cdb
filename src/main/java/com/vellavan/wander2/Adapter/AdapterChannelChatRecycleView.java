/*
 * RecyclerView adapter that shows every chat message from a cursor with the text-message layout,
 * without looking at the message type. Column indices are read when a cursor is installed; each
 * bind moves the cursor to the position, resolves the sender through a per-id cache over
 * TableChannelMember, formats the timestamp relative to now and hands plain strings to
 * ViewHolder.load.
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
import com.vellavan.wander2.model.ChannelMember;
import com.vellavan.wander2.table.TableChannelMember;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class AdapterChannelChatRecycleView extends RecyclerView.Adapter<AdapterChannelChatRecycleView.ViewHolder> {

    private Context mContext;
    Cursor cursor;
    HashMap<Integer, ChannelMember> users;
    TableChannelMember table;
    int F_USER_ID, F_MSG, F_TS, F_TYPE, F_ID;

    /**
     * The cursor must be non-null because column indices are read from it at once.
     */
    public AdapterChannelChatRecycleView(Context c, Cursor cursor) {
        mContext = c;


            this.cursor = cursor;
            F_USER_ID = cursor.getColumnIndex("user_id");
            F_MSG = cursor.getColumnIndex("msg");
            F_TS = cursor.getColumnIndex("ts");
            F_TYPE = cursor.getColumnIndex("type1");
            F_ID = cursor.getColumnIndex("_id");
            table = new TableChannelMember(mContext);
            users = new HashMap<>();

    }

    // how do we know how many items we have
    public int getItemCount() {
        int output = 0;
        if(cursor != null)output = cursor.getCount();
        return output;
    }


    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the text layout, so viewType is not consulted.
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_chat_detail_text, null);
        ViewHolder viewHolder = new ViewHolder(mContext, itemLayoutView);
        return viewHolder;
    }


    public void onBindViewHolder(ViewHolder holder, int position) {
        // The cursor is shared, so it must be positioned before any column read for this row.
        cursor.moveToPosition(position);
        int user_id = cursor.getInt(F_USER_ID);
        ChannelMember user;
        // Per-user cache. A null member is cached too; its rows show no name or photo.
        if(users.containsKey(new Integer(user_id))) {
            user = users.get(user_id);
        }else{
            user = table.getUser(user_id);
            users.put(new Integer(user_id), user);
        }

        String msg = cursor.getString(F_MSG);
        long ts = cursor.getLong(F_TS);
        // Relative age with second resolution, e.g. "5 minutes ago".
        String s_time = DateUtils.getRelativeTimeSpanString(ts, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();

        String url = (user != null) ? user.getPhoto_url() : null;
        if(url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        holder.load((user != null) ? user.getUsername() : null, url, s_time, msg);

    }

    /**
     * A null cursor leaves the old one in place; the member cache is kept across swaps.
     */
    public void setData(Cursor cursor){
        if(cursor != null){
            F_USER_ID = cursor.getColumnIndex("user_id");
            F_MSG = cursor.getColumnIndex("msg");
            F_TS = cursor.getColumnIndex("ts");
            F_TYPE = cursor.getColumnIndex("type1");
            F_ID = cursor.getColumnIndex("_id");
            this.cursor = cursor;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the four row views once at creation so binds avoid repeated findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View parent;

        public TextView profile_name, profile_date, profile_msg;
        public ImageView profile_photo;

        Context context;

        public ViewHolder(Context context, View itemLayoutView) {
            super(itemLayoutView);
            this.context = context;
            this.parent = itemLayoutView;


                this.profile_date = (TextView) parent.findViewById(R.id.msg_time);
                this.profile_name = (TextView) parent.findViewById(R.id.msg_name);
                this.profile_msg = (TextView) parent.findViewById(R.id.msg_msg);
                this.profile_photo = (ImageView) parent.findViewById(R.id.msg_photo);
        }


        public void load(String username, String photo_url, String date, String msg){

                profile_name.setText((username != null) ? "@"+username : "");
                profile_date.setText(date);
                profile_msg.setText(msg);
                Picasso.with(context).load(photo_url).into(profile_photo);
        }
    }

}
