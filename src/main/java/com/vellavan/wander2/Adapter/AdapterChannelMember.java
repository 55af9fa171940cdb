/*
 * Lists a channel's members in a RecyclerView, with an extra first row that shows a member-count
 * string. getItemCount adds one to the cursor's rows, and onBindViewHolder maps position p to
 * cursor row p - 1, converting it through TableChannelMember.Convert. For each member it queries
 * TableFavUser to set the favourite flag, and it marks the row whose id equals owner_id as admin.
 * setCursor replaces the cursor and the count text together, which keeps the header in step with
 * the list.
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
import com.vellavan.wander2.model.ChannelMember;
import com.vellavan.wander2.table.TableChannelMember;
import com.vellavan.wander2.table.TableFavUser;
import com.squareup.picasso.Picasso;

public class AdapterChannelMember extends RecyclerView.Adapter<AdapterChannelMember.ViewHolder> {

    Context context;
    Cursor cursor;
    /**
     * listener handles row taps; listenerButton handles the chat button.
     */
    View.OnClickListener listener, listenerButton;
    /**
     * Created once per adapter and queried once for each member row that is bound.
     */
    TableFavUser tableFavUser;
    /**
     * Text for the header row, shown unchanged.
     */
    String count;
    /**
     * User id of the channel owner. The member with this id gets the admin flag.
     */
    int owner_id;

    public AdapterChannelMember(Context context, Cursor cursor, View.OnClickListener mListener, View.OnClickListener mListenerButton, String count, int owner_id) {
        super();
        this.context = context;
        this.cursor = cursor;
        this.listener = mListener;
        this.listenerButton = mListenerButton;
        this.tableFavUser = new TableFavUser(context);
        this.count = count;
        this.owner_id = owner_id;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        Context context;
        public View parent;
        public TextView profile_name, profile_username, profile_location, text_member_count;
        public ImageView profile_photo, flag_fav, flag_admin;
        public ImageView buttonChat;
        /**
         * Passed in from the adapter when the holder is created, so every holder compares against
         * the same owner id.
         */
        int owner_id;

        public ViewHolder(Context context, View itemLayoutView, int owner_id) {
            super(itemLayoutView);
            this.context = context;

            this.parent = itemLayoutView;
            profile_name = (TextView) parent.findViewById(R.id.profile_name);
            profile_photo = (ImageView) parent.findViewById(R.id.profile_photo);
            profile_username = (TextView) parent.findViewById(R.id.profile_username);
            profile_location = (TextView) parent.findViewById(R.id.profile_location);
            flag_fav = (ImageView) parent.findViewById(R.id.flag_fav);
            flag_admin = (ImageView) parent.findViewById(R.id.flag_admin);
            buttonChat = (ImageView) parent.findViewById(R.id.button_chat);
            text_member_count = (TextView) parent.findViewById(R.id.text_member_count);
            this.owner_id = owner_id;
        }

        /**
         * Holders are reused between the count row and member rows. Each bind therefore sets the
         * count label, chat button, member fields, admin flag and fav flag explicitly.
         */
        public void load(ChannelMember user, boolean isFav) {
            text_member_count.setVisibility(View.GONE);
            parent.setTag(user);
            buttonChat.setTag(user);
            buttonChat.setVisibility(View.VISIBLE);
            // For example, with owner_id 7, member 7 shows the admin flag and member 8 hides it.
            if (user.getId() == owner_id) {
                flag_admin.setVisibility(View.VISIBLE);
            } else {
                flag_admin.setVisibility(View.GONE);
            }
            String url = user.getPhoto_url();
            if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            Picasso.with(context).load(url).into(profile_photo);
            profile_location.setText(user.getCurrent_base());
            profile_name.setText(user.getFullname());
            profile_username.setText("@" + user.getUsername());

            if (isFav) {
                flag_fav.setVisibility(View.VISIBLE);
            } else {
                flag_fav.setVisibility(View.GONE);
            }

        }

        /**
         * Used for position 0. The count text is shown exactly as given; no member is shown.
         */
        public void loadCount(String text_count) {
            text_member_count.setVisibility(View.VISIBLE);
            text_member_count.setText(text_count);
            parent.setTag(null);
            buttonChat.setVisibility(View.GONE);
            // The null path means no member photo is requested for the count row.
            Picasso.with(context).load((String) null).into(profile_photo);
            profile_location.setText(null);
            profile_name.setText(null);
            profile_username.setText(null);
            flag_admin.setVisibility(View.GONE);
            flag_fav.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_channel_member, null);
        // owner_id is handed to each new holder, because the static holder class cannot reach the
        // adapter's fields.
        ViewHolder viewHolder = new ViewHolder(context, itemLayoutView, owner_id);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Row 0 shows the member count; members follow, shifted by one.
        if (position > 0 && position - 1 < cursor.getCount()) {
            cursor.moveToPosition(position - 1);
            ChannelMember member = TableChannelMember.Convert(cursor);

            // Any row returned for this id marks the member as a favourite. The lookup cursor is
            // closed right after the check, so it is not left open per bind.
            Cursor c = tableFavUser.get(member.getId());
            boolean isFav = false;
            if (c.getCount() > 0) {
                isFav = true;
            }
            c.close();
            holder.load(member, isFav);
        } else {
            holder.loadCount(count);
        }

        // The row listener is also set on the count row, whose tag is null, so the listener
        // receives a null tag there.
        if (listener != null) {
            holder.parent.setOnClickListener(listener);
        }
        if (listenerButton != null) {
            // The chat button also gets the listener on the count row, but it is hidden on that
            // row.
            holder.buttonChat.setOnClickListener(listenerButton);
        }
    }

    @Override
    public int getItemCount() {
        // One more than the cursor rows, to make room for the header. An empty cursor still yields
        // the count row.
        return cursor.getCount() + 1;
    }

    /**
     * Both values are replaced before the redraw, so the header and the member rows come from the
     * same update.
     */
    public void setCursor(Cursor cursor, String count) {
        this.cursor = cursor;
        this.count = count;
        this.notifyDataSetChanged();
    }
}
