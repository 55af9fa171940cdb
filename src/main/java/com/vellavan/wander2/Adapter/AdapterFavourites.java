/*
 * Binds a cursor of favourite users to RecyclerView cards. onBindViewHolder moves the shared
 * cursor to the row, turns it into an fbUser with TableFavUser.CursorToUser, and hands that user
 * to ViewHolder.load. load fills the name, photo, base, username and flags, then builds a row of
 * interest tags that must fit within a width limit. The cursor, the shared-interest list and the
 * two click listeners are held by the adapter and passed to every holder. setCursor closes the old
 * cursor before the new one is shown.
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
import com.vellavan.wander2.customs.ItemText;
import com.vellavan.wander2.model.Interest;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.table.TableFavUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterFavourites extends RecyclerView.Adapter<AdapterFavourites.ViewHolder> {


    Context context;
    View.OnClickListener listener;
    View.OnClickListener listenerButton;
    Cursor cursor;
    /**
     * Interests that decide which tags come first. The same list reference is handed to every
     * holder, so a change to it shows on the next bind.
     */
    ArrayList<Interest> c_interests;

    public AdapterFavourites(Context context,
                             Cursor c,
                             ArrayList<Interest> c_inters,
                             View.OnClickListener onClickListener,
                             View.OnClickListener onClickListenerButton) {
        this.context = context;
        cursor = c;
        listener = onClickListener;
        listenerButton = onClickListenerButton;
        c_interests = c_inters;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View parent;
        public TextView profile_msg_flag;
        public TextView profile_name;
        public TextView profile_detail;
        public TextView profile_username;
        public ImageView profile_fav_flag;
        public ImageView profile_photo;
        public LinearLayout profile_interest;
        public ImageView buttonChat;
        Context context;
        int limit;
        ArrayList<Interest> c_interests;

        public ViewHolder(Context context, View itemLayoutView, ArrayList<Interest> c_inters) {
            super(itemLayoutView);
            this.context = context;
            parent = itemLayoutView;
            profile_interest = (LinearLayout) parent.findViewById(R.id.profile_interest);
            profile_detail = (TextView) parent.findViewById(R.id.profile_detail);
            profile_name = (TextView) parent.findViewById(R.id.profile_name);
            profile_photo = (ImageView) parent.findViewById(R.id.profile_photo);
            profile_username = (TextView) parent.findViewById(R.id.profile_username);
            profile_fav_flag = (ImageView) parent.findViewById(R.id.profile_flag_favourite);
            profile_msg_flag = (TextView) parent.findViewById(R.id.button_chat_no);
            buttonChat = (ImageView) parent.findViewById(R.id.button_chat);
            c_interests = c_inters;
            // maximum total width of the interest tags shown in one row
            limit = 430;
        }

        public void load(fbUser user) {
            // Both the row and the chat button carry the user, so the click listeners can tell
            // which user was tapped.
            parent.setTag(user);
            buttonChat.setTag(user);

           // Holders are reused across rows, so the block sign is set on both branches; otherwise
           // a recycled view could keep another user's sign.
           if (user.getBlock_status() == fbUser.FAVOURITE_ME) {
                parent.findViewById(R.id.block_sign).setVisibility(View.VISIBLE);
            } else {
                parent.findViewById(R.id.block_sign).setVisibility(View.GONE);
            }
            Picasso.with(context).load(user.getPhoto_url().getURL()).into(profile_photo);
            String name = user.getFirstname();
            // The last name is appended only when non-null: "Ana" and "Lee" give "Ana Lee", while
            // a null last name leaves just "Ana".
            if (user.getLastname() != null) {
                name += (" " + user.getLastname());
            }
            profile_name.setText(name);
            profile_detail.setText( context.getString(R.string.adapter_fav_detail, user.getCurrent_base().getName()) );
            profile_username.setText("@" + user.getUsername());
            if (user.getFavourite_status() == fbUser.FAVOURITE_BOTH) {
                profile_fav_flag.setVisibility(View.VISIBLE);
            } else {
                profile_fav_flag.setVisibility(View.INVISIBLE);
            }

            // Interest tags the user shares with me (c_interests) come first, then the user's
            // others. Tags are added in order while the running width stays below limit.
            ArrayList<Interest> i_s = user.getInterests();
            int w=0;
            ArrayList<Interest> i_c = new ArrayList<Interest>();
            // Recycled holders still hold the previous user's tags, and without this they would
            // pile up.
            profile_interest.removeAllViews();
            boolean isOverflow=false;
            for (int c=0; !isOverflow &&  c<c_interests.size(); c++) {
                Interest i = c_interests.get(c);
                // Matching uses List.contains, so it depends on Interest's equals.
                if (!i_s.contains(i)) continue;

                ItemText item = new ItemText(context, i.getText(), ItemText.STATUS_NORMAL);
                // Width comes from the view ItemText builds, so this relies on that view being
                // measured already; an unmeasured view reports 0.
                int w1 = item.getView().getMeasuredWidth();
                // The test is strict. With w=300 and a 130-wide tag the sum is 430, not below 430,
                // so isOverflow is set and both loops stop; a narrower later tag is not tried.
                if (w + w1 < limit) {
                    w += w1;
                    i_c.add(i);
                    profile_interest.addView(item.getView());
                } else {
                    isOverflow = true;
                }
            }
            for (int c=0; !isOverflow &&  c<i_s.size(); c++) {
                Interest i = i_s.get(c);
                // Skips the shared interests the first loop already showed.
                if (i_c.contains(i)) continue;

                ItemText item = new ItemText(context, i.getText(), ItemText.STATUS_NORMAL);
                int w1 = item.getView().getMeasuredWidth();
                if (w+w1 < limit) {
                    w += w1;
                    i_c.add(i);
                    profile_interest.addView(item.getView());
                } else {
                    isOverflow = true;
                }
            }

            // i_c counts the shown tags, all of them the user's. For example, a user with 5
            // interests and 2 tags shown gets a "3 +" tag. This tag is added without a width check.
            if (i_s.size() > i_c.size()) {
                int c_i = i_s.size()-i_c.size();
                ItemText item = new ItemText(context, String.valueOf(c_i)+" +", ItemText.STATUS_NORMAL);
                profile_interest.addView(item.getView());
            }



        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_favourites, null);
        ViewHolder viewHolder = new ViewHolder(context, itemLayoutView, c_interests);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A position outside the cursor skips load, so the holder keeps its old contents, but the
        // listeners are still attached below.
        if (position>-1 && position<cursor.getCount()) {
            cursor.moveToPosition(position);
            fbUser user = TableFavUser.CursorToUser(cursor);
            holder.load(user);
        }
        if (listener!=null) {
            holder.parent.setOnClickListener(listener);
        }
        if (listenerButton!=null) {
            holder.buttonChat.setOnClickListener(listenerButton);
        }
    }

    @Override
    public int getItemCount() {
        // The cursor is used with no null check, so it must never be null here or after setCursor.
        return cursor.getCount();
    }


    /**
     * Replaces the cursor, closing the previous one, and redraws every row.
     */
    public void setCursor(Cursor c) {
        // The previous cursor is closed here, so callers must not keep using it once they pass a
        // new one in.
        cursor.close();
        cursor = c;
        notifyDataSetChanged();
    }

}
