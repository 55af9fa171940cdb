/*
 * Builds chat message rows for a ListView from a message cursor, choosing a topic, photo or text
 * layout for each row. The constructor and setData look up the column indexes by name. getCount,
 * getItem, getItemId and getView all move the same cursor to the requested position before
 * reading. Sender details come from the friends map, keyed by user id. Photo rows decode the
 * message body from JSON into a FirebaseMessage and open ActivityPhotoView when tapped. getView
 * inflates a new view on every call; convertView is not used.
 */
package com.vellavan.wander2.Adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vellavan.wander2.Activity.ActivityPhotoView;
import com.vellavan.wander2.R;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.FirebaseMessage;
import com.vellavan.wander2.model.fbUser;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * ListView adapter for chat messages. The "type1" column picks the layout: TYPE_TOPIC is a topic
 * line, TYPE_IMAGE is a photo, and anything else is text.
 */
public class AdapterChatDetailNew extends BaseAdapter  {

    private Context mContext;
    Cursor cursor;
    /**
     * The current user, read from StoreData once when the adapter is built.
     */
    fbUser me;
    /**
     * Senders looked up by user id. A row whose sender is not in the map gets no name, photo or
     * time, and a text row also gets no message text.
     */
    HashMap<Integer, fbUser> users;
    /**
     * Column indexes into cursor. The constructor and setData keep them matched to the current
     * cursor.
     */
    int F_TS, F_ID, F_MSG, F_USER_ID, F_TYPE;

    /**
     * The cursor must not be null here, because its column indexes are read straight away.
     */
    public AdapterChatDetailNew(Context c, Cursor cursor, HashMap<Integer, fbUser> friends) {
        mContext = c;
        this.me = StoreData.getMe(c);
        this.cursor = cursor;
        F_USER_ID = cursor.getColumnIndex("user_id");
        F_MSG = cursor.getColumnIndex("msg");
        F_TS = cursor.getColumnIndex("ts");
        F_TYPE = cursor.getColumnIndex("type1");
        F_ID = cursor.getColumnIndex("_id");
        this.users = friends;
    }

    @Override
    public int getCount() {
        // Zero when there is no cursor.
        int output = 0;
        if (cursor != null) {
            output = cursor.getCount();
        }
        return output;
    }

    @Override
    public String getItem(int position) {
        String output = "";
        // A position past the end returns an empty string instead of moving the cursor out of
        // range.
        if (cursor != null && cursor.getCount() > position) {
            cursor.moveToPosition(position);
            output = cursor.getString(F_MSG);
        }
        return output;
    }

    @Override
    public long getItemId(int position) {
        long output = 0;
        // A position past the end returns id 0.
        if (cursor != null && cursor.getCount() > position) {
            cursor.moveToPosition(position);
            output = cursor.getLong(F_ID);
        }
        return output;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the type column decides the layout. A value equal to FirebaseMessage.TYPE_IMAGE
        // inflates the photo layout, and any value other than topic or image is drawn as text.
        cursor.moveToPosition(position);
        int type = cursor.getInt(F_TYPE);
        String response = "";
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view;
        if (type == FirebaseMessage.TYPE_TOPIC){
            view = inflater.inflate(R.layout.adapter_chat_detail_topic,parent,false);
            response = cursor.getString(F_MSG);
            // The topic text is stored as the view's tag.
            view.setTag(response);
            ((TextView) view.findViewById(R.id.msg_msg)).setText(response);
        }else if (type == FirebaseMessage.TYPE_IMAGE){
            view = inflater.inflate(R.layout.adapter_chat_detail_photo,parent,false);
            ImageView imageView = (ImageView)view.findViewById(R.id.image_chat);
            int user_id = cursor.getInt(F_USER_ID);
            fbUser user = users.get(user_id);
            String msg = cursor.getString(F_MSG);
            long ts = cursor.getLong(F_TS);

            Gson gson = new Gson();
            // For image messages the msg column holds JSON. Gson returns null for a null or empty
            // body; then no image is loaded and no tap handler is set, but the sender fields are
            // still filled.
            FirebaseMessage f_msg = gson.fromJson(msg, FirebaseMessage.class);
            if(f_msg != null){
                String url = f_msg.getPreview();
                if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
                Picasso.with(mContext).load(url).into(imageView);
                // The full-size URL, not the preview, is stored on the image view and read back in
                // the tap handler.
                imageView.setTag(f_msg.getUrl());
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = (String)v.getTag();
                        Intent intent = new Intent(mContext, ActivityPhotoView.class);
                        // ActivityPhotoView receives a one-element array under the PHOTOS extra.
                        intent.putExtra("PHOTOS",new String[]{url});
                        // NEW_TASK lets the activity start from mContext even when mContext is not
                        // an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                });
            }

            // The time is relative to now with second resolution, so a ts 90 seconds in the past
            // is shown in minutes.
            CharSequence s_time = DateUtils.getRelativeTimeSpanString(ts, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
            // Sender fields are filled only when the sender is known and the layout has a photo
            // view.
            if (user != null && view.findViewById(R.id.msg_photo) != null) {
                Picasso.with(mContext).load(user.getPhoto_url().getURL()).into(((ImageView)view.findViewById(R.id.msg_photo)));
                ((TextView)view.findViewById(R.id.msg_name)).setText("@" + user.getUsername());
                ((TextView)view.findViewById(R.id.msg_time)).setText(s_time);
            }
            // The raw JSON body is the tag of photo rows.
            view.setTag(msg);
        }else{
            view = inflater.inflate(R.layout.adapter_chat_detail_text,parent,false);
            int user_id = cursor.getInt(F_USER_ID);
            fbUser user = users.get(user_id);
            String msg = cursor.getString(F_MSG);
            long ts = cursor.getLong(F_TS);
            CharSequence s_time = DateUtils.getRelativeTimeSpanString(ts, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
            // The message text sits inside this check too, so a text row from an unknown sender
            // shows no text.
            if (user != null && view.findViewById(R.id.msg_photo) != null) {
                Picasso.with(mContext).load(user.getPhoto_url().getURL()).into(((ImageView)view.findViewById(R.id.msg_photo)));
                ((TextView)view.findViewById(R.id.msg_name)).setText("@" + user.getUsername());
                ((TextView)view.findViewById(R.id.msg_msg)).setText(msg);
                ((TextView)view.findViewById(R.id.msg_time)).setText(s_time);
            }
            view.setTag(msg);
        }
        return view;
    }

    /**
     * A null cursor is ignored and the old one kept. The indexes are updated before the cursor is
     * swapped and the list refreshed, so getView never reads with indexes from the previous
     * cursor.
     */
    public void setData(Cursor cursor) {
        if (cursor != null) {
            this.F_USER_ID = cursor.getColumnIndex("user_id");
            this.F_MSG = cursor.getColumnIndex("msg");
            this.F_TS = cursor.getColumnIndex("ts");
            this.F_TYPE = cursor.getColumnIndex("type1");
            this.F_ID = cursor.getColumnIndex("_id");
            this.cursor = cursor;
            notifyDataSetChanged();
        }
    }

}
