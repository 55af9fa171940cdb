/*
 * Lists users from a cursor in a RecyclerView so that some can be invited to a channel. Each row
 * shows whether the user is already picked. onBindViewHolder moves the shared cursor to the row
 * and turns it into an fbUser through TableUserBuffer. It then passes the user and its selection
 * state to ViewHolder.load. The selected_user list is stored by reference, so changes the caller
 * makes to it show up the next time a row is bound. The click listeners get the tapped user back
 * from the tag on the row or on the button.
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
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.table.TableUserBuffer;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterChannelInvite extends RecyclerView.Adapter<AdapterChannelInvite.ViewHolder> {

    Context context;
    Cursor cursor;
    /**
     * listener handles taps on the whole row; listenerButton handles both the check button and the
     * add button.
     */
    View.OnClickListener listener, listenerButton;
    TableUserBuffer table;
    /**
     * Ids of users who are already picked. It is only read here, so the caller changes it and
     * rebinds to flip a row's button.
     */
    ArrayList<Integer> selected_user;

    public AdapterChannelInvite(Context context, Cursor c, View.OnClickListener mListener,View.OnClickListener mListenerButton,ArrayList<Integer> selected_user) {
        super();
        this.context = context;
        this.cursor = c;
        this.listener = mListener;
        this.listenerButton = mListenerButton;
        this.selected_user = selected_user;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        Context context;
        public View parent;
        public TextView profile_name, profile_username, profile_location;
        public ImageView profile_photo, flag_fav, flag_admin;
        public ImageView buttonCheck,buttonAdd;

        public ViewHolder(Context context, View itemLayoutView) {
            super(itemLayoutView);
            this.context = context;

            this.parent = itemLayoutView;
            profile_name = (TextView) parent.findViewById(R.id.profile_name);
            profile_photo = (ImageView) parent.findViewById(R.id.profile_photo);
            profile_username = (TextView) parent.findViewById(R.id.profile_username);
            profile_location = (TextView) parent.findViewById(R.id.profile_location);
            flag_fav = (ImageView) parent.findViewById(R.id.flag_fav);
            flag_admin = (ImageView) parent.findViewById(R.id.flag_admin);
            buttonCheck = (ImageView) parent.findViewById(R.id.button_check);
            buttonAdd = (ImageView) parent.findViewById(R.id.button_add);
        }

        /**
         * Tags the row and both buttons with the user, so one shared listener can tell which user
         * was tapped. Both branches set both buttons because holders are reused. Exactly one
         * button is visible: check when selected, add otherwise.
         */
        public void load(fbUser user,boolean selected) {
            parent.setTag(user);
            buttonCheck.setTag(user);
            buttonAdd.setTag(user);

            // The admin and favourite flags are hidden for every row in this list.
            flag_admin.setVisibility(View.GONE);
            Picasso.with(context).load(user.getPhoto().getURL()).into(profile_photo);
            profile_location.setText(user.getCurrent_base().getName());
            profile_name.setText(user.getFirstname() + " " + user.getLastname());
            profile_username.setText("@" + user.getUsername());
            flag_fav.setVisibility(View.GONE);

            if(selected){
                buttonCheck.setVisibility(View.VISIBLE);
                buttonAdd.setVisibility(View.GONE);
            }else{
                buttonCheck.setVisibility(View.GONE);
                buttonAdd.setVisibility(View.VISIBLE);
            }


        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_channel_member_invite, null);
        // The adapter's stored context, not the parent's, is what the holder uses for Picasso.
        ViewHolder viewHolder = new ViewHolder(context, itemLayoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        cursor.moveToPosition(position);
        fbUser user = TableUserBuffer.CursorToUser(cursor);
        // The id is boxed, so contains compares with Integer.equals. For example, a user with id
        // 42 is marked selected when the list holds 42.
        holder.load(user, selected_user.contains(new Integer(user.getId())));

        // Listeners are set again on every bind. When a listener is null, nothing is set on those
        // views.
        if (listener != null) {
            holder.parent.setOnClickListener(listener);
        }
        if (listenerButton != null) {
            holder.buttonCheck.setOnClickListener(listenerButton);
            holder.buttonAdd.setOnClickListener(listenerButton);
        }
    }

    @Override
    public int getItemCount() {
        // One row per cursor row, with no header row.
        return cursor.getCount();
    }

    /**
     * Swaps the data source and rebinds every row. selected_user stays the same list.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        this.notifyDataSetChanged();
    }
}
