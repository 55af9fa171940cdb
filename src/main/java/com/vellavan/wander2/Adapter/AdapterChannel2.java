/*
 * ListView adapter that packs a cursor of channels, or of channel invitations, two per row. Each
 * getView call moves the shared cursor to position*2, fills the left slot, advances one row, then
 * fills the right slot or hides it when the cursor has run out. The isInvite flag, set together
 * with the cursor in setData, chooses between invitation rows, converted with
 * TableChannelInvitation and showing the inviter, delete buttons and sub-channel titles, and plain
 * channel rows converted with TableChannel. Click targets carry their ChannelInvite or Channel
 * object as a view tag, which is how the supplied listeners learn which item was tapped.
 */
package com.vellavan.wander2.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellavan.wander2.R;
import com.vellavan.wander2.model.Channel;
import com.vellavan.wander2.model.ChannelInvite;
import com.vellavan.wander2.model.Photo;
import com.vellavan.wander2.table.TableChannel;
import com.vellavan.wander2.table.TableChannelInvitation;
import com.squareup.picasso.Picasso;

public class AdapterChannel2 extends BaseAdapter{

    Context context;
    Cursor c;
    int height;
    View.OnClickListener onClickListener;
    View.OnClickListener onClickListenerReject;
    boolean isInvite;
    int count_invite;

    /**
     * The cursor and mode go through setData, so construction and later refreshes share one path;
     * the reject listener may be null, in which case delete containers get no handler.
     */
    public AdapterChannel2(Context context, int size_height, Cursor c, View.OnClickListener onClickListener, View.OnClickListener onClickListenerReject, boolean isInvite){
        this.context = context;
        height = size_height;
        setData(c, isInvite);
        this.onClickListener = onClickListener;
        this.onClickListenerReject = onClickListenerReject;
    }

    @Override
    public int getCount() {
        // Two channels per row, rounded up: a cursor of 5 rows gives ceil(5/2.0) = 3 rows, the
        // last holding only cursor row 4.
        return (int)Math.ceil((double)c.getCount()/(double)2);
    }

    /**
     * Rows expose no item object or stable id; click handlers read the bound model from view tags
     * instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // each row shows two channels side by side
        c.moveToPosition(position*2);

        // A new view is inflated on every call and convertView is ignored, so any slot the
        // branches below leave untouched keeps the layout's XML defaults.
        View v = inflater.inflate(R.layout.adapter_channel1_invite, parent, false);

        // The row height comes from the constructor's size_height and overrides the layout's own
        // height.
        ViewGroup.LayoutParams param = v.getLayoutParams();
        param.height = height;


        v.setLayoutParams(param);


        ImageView image, invite_image;
        TextView invite_name, title1, title2, number;
        // Invitation mode shows the invite captions on both slots; whether each slot actually has
        // data is decided separately below.
        if(isInvite){
            v.findViewById(R.id.text_invite_channel_1).setVisibility(View.VISIBLE);
            v.findViewById(R.id.text_invite_channel_2).setVisibility(View.VISIBLE);
            // Because getCount rounds up, position*2 is always a valid cursor row, so the left
            // slot is filled whenever getView is called for a counted position.
            if(!c.isAfterLast()) {
                v.findViewById(R.id.button_delete).setVisibility(View.VISIBLE);
                image = (ImageView) v.findViewById(R.id.channel_image1);
                invite_image = (ImageView)v.findViewById(R.id.invite_photo);
                invite_name = (TextView)v.findViewById(R.id.invite_name);
                title1 = (TextView) v.findViewById(R.id.channel_name1);
                title2 = (TextView) v.findViewById(R.id.channel_name12);
                number = (TextView) v.findViewById(R.id.channel_number1);

                com.vellavan.wander2.model.ChannelInvite channelInvite = TableChannelInvitation.convert(c);
                invite_name.setText(channelInvite.getInviter_name());
                // Sub-channels show their own name plainly with the parent channel below as
                // "#parent"; a top-level channel shows "#name" with an empty second line, e.g.
                // sub-channel tips in travel reads tips / #travel.
                if(channelInvite.isSubChannel()){
                    title1.setText(channelInvite.getName());
                    title2.setText("#"+channelInvite.getChannel_name());
                }
                else {
                    title1.setText("#" + channelInvite.getName());
                    title2.setText("");
                }

                // The channel picture uses the thumbnail URL; without a photo the default cover
                // drawable is shown.
                if(channelInvite.getPhoto() != null)Picasso.with(context).load(channelInvite.getPhoto().getURL(Photo.THUMB)).into(image);
                else {
                    image.setImageResource(R.drawable.wandercover);
                }

                // The inviter photo uses the photo's default URL, falling back to the generic
                // avatar drawable.
                if(channelInvite.getInviter_photo() != null)Picasso.with(context).load(channelInvite.getInviter_photo().getURL()).into(invite_image);
                else {
                    invite_image.setImageResource(R.drawable.image_default);
                }
                number.setText(String.valueOf(channelInvite.getCount()));

                // The invite object rides on the clickable overlay as its tag so onClickListener
                // can tell which invite was tapped.
                v.findViewById(R.id.channel_container1_click).setTag(channelInvite);
                v.findViewById(R.id.channel_container1_click).setOnClickListener(onClickListener);

                // The delete button was made visible above; it only gets a reject handler,
                // carrying the same invite tag, when one was supplied.
                if(onClickListenerReject != null) {
                    v.findViewById(R.id.button_delete1_container).setTag(channelInvite);
                    v.findViewById(R.id.button_delete1_container).setOnClickListener(onClickListenerReject);

                }


            }
            // Advance to the row's second item; past the last cursor row isAfterLast becomes true
            // and the right slot is hidden.
            c.moveToNext();
            if(!c.isAfterLast()) {
                v.findViewById(R.id.button_delete2).setVisibility(View.VISIBLE);
                image = (ImageView) v.findViewById(R.id.channel_image2);
                invite_image = (ImageView)v.findViewById(R.id.invite_photo1);
                invite_name = (TextView)v.findViewById(R.id.invite_name1);
                title1 = (TextView) v.findViewById(R.id.channel_name2);
                title2 = (TextView) v.findViewById(R.id.channel_name22);
                number = (TextView) v.findViewById(R.id.channel_number2);

                // Same binding as the left slot, against the second set of view ids.
                com.vellavan.wander2.model.ChannelInvite channelInvite = TableChannelInvitation.convert(c);
                invite_name.setText(channelInvite.getInviter_name());

                if(channelInvite.isSubChannel()){
                    title1.setText(channelInvite.getName());
                    title2.setText("#"+channelInvite.getChannel_name());
                }
                else {
                    title1.setText("#" + channelInvite.getName());
                    title2.setText("");
                }

                if(channelInvite.getPhoto() != null)Picasso.with(context).load(channelInvite.getPhoto().getURL(Photo.THUMB)).into(image);
                else {
                    image.setImageResource(R.drawable.wandercover);
                }

                if(channelInvite.getInviter_photo() != null)Picasso.with(context).load(channelInvite.getInviter_photo().getURL()).into(invite_image);
                else {
                    invite_image.setImageResource(R.drawable.image_default);
                }
                number.setText(String.valueOf(channelInvite.getCount()));

                v.findViewById(R.id.channel_container2_click).setTag(channelInvite);
                v.findViewById(R.id.channel_container2_click).setOnClickListener(onClickListener);

                if(onClickListenerReject != null) {
                    v.findViewById(R.id.button_delete2_container).setTag(channelInvite);
                    v.findViewById(R.id.button_delete2_container).setOnClickListener(onClickListenerReject);

                }
            }
            else {
                // An odd count leaves the final row with a single item, so its right container is
                // removed from layout.
                v.findViewById(R.id.channel_container2).setVisibility(View.GONE);
            }

        }
        else{
            // Plain channel mode hides invite captions, delete buttons and inviter photos and
            // blanks the inviter name.
            v.findViewById(R.id.text_invite_channel_1).setVisibility(View.GONE);
            v.findViewById(R.id.text_invite_channel_2).setVisibility(View.GONE);

            if(!c.isAfterLast()) {
                v.findViewById(R.id.button_delete).setVisibility(View.GONE);
                image = (ImageView) v.findViewById(R.id.channel_image1);
                invite_image = (ImageView)v.findViewById(R.id.invite_photo);
                invite_name = (TextView)v.findViewById(R.id.invite_name);
                title1 = (TextView) v.findViewById(R.id.channel_name1);
                title2 = (TextView) v.findViewById(R.id.channel_name12);
                number = (TextView) v.findViewById(R.id.channel_number1);

                // Channels have no sub-channel split here: the title is always "#name" and the
                // second line is empty.
                Channel channel = TableChannel.convert(c);
                invite_name.setText("");
                title1.setText("#"+channel.getName());
                title2.setText("");
                if(channel.getPhoto() != null)Picasso.with(context).load(channel.getPhoto().getURL(Photo.THUMB)).into(image);
                else {
                    image.setImageResource(R.drawable.wandercover);
                }
                invite_image.setVisibility(View.GONE);
                number.setText(String.valueOf(channel.getCount()));

                // Here the tag and listener go on channel_container1 itself rather than the
                // *_click overlay used for invites.
                v.findViewById(R.id.channel_container1).setTag(channel);
                v.findViewById(R.id.channel_container1).setOnClickListener(onClickListener);
            }
            // Same advance-and-check as in invite mode; a missing second channel hides
            // channel_container2.
            c.moveToNext();
            if(!c.isAfterLast()) {
                v.findViewById(R.id.button_delete2).setVisibility(View.GONE);
                image = (ImageView) v.findViewById(R.id.channel_image2);
                invite_image = (ImageView)v.findViewById(R.id.invite_photo1);
                invite_name = (TextView)v.findViewById(R.id.invite_name1);
                title1 = (TextView) v.findViewById(R.id.channel_name2);
                title2 = (TextView) v.findViewById(R.id.channel_name22);
                number = (TextView) v.findViewById(R.id.channel_number2);

                Channel channel = TableChannel.convert(c);
                invite_name.setText("");
                title1.setText("#"+channel.getName());
                title2.setText("");
                if(channel.getPhoto() != null)Picasso.with(context).load(channel.getPhoto().getURL(Photo.THUMB)).into(image);
                else {
                    image.setImageResource(R.drawable.wandercover);
                }
                invite_image.setVisibility(View.GONE);
                number.setText(String.valueOf(channel.getCount()));

                v.findViewById(R.id.channel_container2).setTag(channel);
                v.findViewById(R.id.channel_container2).setOnClickListener(onClickListener);
            }
            else {
                v.findViewById(R.id.channel_container2).setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Cursor and mode are replaced together because getView picks its converter from isInvite; the
     * previous cursor is dropped without being closed here.
     */
    public void setData(Cursor c_event, boolean isInvite){
        this.c = c_event;
        this.isInvite = isInvite;
        notifyDataSetChanged();
    }
}
