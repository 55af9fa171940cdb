/*
 * ListView adapter that renders chat messages from a cursor in one of three layouts chosen by the
 * type1 column: topic lines, images and plain text. Column indices are looked up once when a
 * cursor is installed and reused for every row; member details for names and avatars come from
 * TableChannelMember and are cached per user id for the adapter's lifetime. Image rows decode the
 * message as a JSON FirebaseMessage and open a full-size viewer on tap, while text rows are
 * HTML-escaped and then rewritten so @mentions become highlighted or clickable. Posts whose sender
 * is owner_id carry an admin flag.
 */
package com.vellavan.wander2.Adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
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
import com.vellavan.wander2.model.ChannelMember;
import com.vellavan.wander2.model.FirebaseMessage;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.table.TableChannelMember;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class AdapterChannelChat extends BaseAdapter {

    private Context mContext;
    Cursor cursor;
    /**
     * Caches member lookups by sender id, including null results, and is never cleared, not even
     * when setData swaps cursors.
     */
    HashMap<Integer, ChannelMember> users;
    TableChannelMember table;
    fbUser me;
    int F_USER_ID, F_MSG, F_TS, F_TYPE, F_ID;
    int owner_id;

    View.OnClickListener photoProfileOnClick;

    /**
     * The cursor must be non-null here because its column indices are read immediately;
     * getColumnIndex yields -1 for any column the query lacks. The current user is loaded once for
     * mention highlighting.
     */
    public AdapterChannelChat(Context c, Cursor cursor, int owner_id, View.OnClickListener photoProfileOnClick) {
        mContext = c;
        me = StoreData.getMe(c);

            this.cursor = cursor;
            F_USER_ID = cursor.getColumnIndex("user_id");
            F_MSG = cursor.getColumnIndex("msg");
            F_TS = cursor.getColumnIndex("ts");
            F_TYPE = cursor.getColumnIndex("type1");
            F_ID = cursor.getColumnIndex("_id");
            table = new TableChannelMember(mContext);
            users = new HashMap<>();

        this.owner_id = owner_id;
        this.photoProfileOnClick = photoProfileOnClick;
    }

    // how do we know how many items we have
    public int getCount() {
        int output = 0;
        if(cursor != null)output = cursor.getCount();
        return output;
    }

    // the raw message text at the given position
    public String getItem(int position) {
        String output = "";
            // Out-of-range positions or a missing cursor return an empty string without moving the
            // cursor.
            if(cursor != null && cursor.getCount() > position) {
                cursor.moveToPosition(position);
                output = cursor.getString(F_MSG);
            }

        return output;
    }

    public long getItemId(int position) {
        long output = 0;
            // Returns the row's _id, or 0 when the position is past the end or no cursor is set.
            if(cursor != null && cursor.getCount() > position) {
                cursor.moveToPosition(position);
                output = cursor.getLong(F_ID);
            }

        return output;
    }

    // view represents each row of data,
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh view is inflated for every row, and the shared cursor is repositioned first so
        // all column reads below refer to this message.
        View view;
        cursor.moveToPosition(position);
        TextView textView;
        int type = cursor.getInt(F_TYPE);

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if(type == FirebaseMessage.TYPE_TOPIC) {
            view = inflater.inflate(R.layout.adapter_chat_detail_topic, parent, false);

            String msg = cursor.getString(F_MSG);
            // Topic rows carry the raw topic text as their tag.
            view.setTag(msg);

            textView = (TextView)view.findViewById(R.id.msg_msg);
            textView.setText(msg);
        }else if(type == FirebaseMessage.TYPE_IMAGE) {
            view = inflater.inflate(R.layout.adapter_chat_detail_photo, parent, false);
            int user_id = cursor.getInt(F_USER_ID);
            // Only messages whose sender equals owner_id show the admin badge; the flag is set
            // explicitly both ways.
            if(user_id == owner_id){
                view.findViewById(R.id.flag_admin).setVisibility(View.VISIBLE);
            }else{
                view.findViewById(R.id.flag_admin).setVisibility(View.GONE);
            }
            ChannelMember user;
            if(users.containsKey(new Integer(user_id))) {
                user = users.get(user_id);
            }else{
                user = table.getUser(user_id);
                users.put(new Integer(user_id), user);
            }

                ImageView imageView = (ImageView)view.findViewById(R.id.image_chat);
                String msg = cursor.getString(F_MSG);
                Gson gson = new Gson();
                // Image messages store JSON; the preview URL fills the bubble, while the full URL
                // goes into the tag for the tap handler.
                FirebaseMessage f_msg = gson.fromJson(msg, FirebaseMessage.class);
                if(f_msg != null) {
                    String url = f_msg.getPreview();
                    if(!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    Picasso.with(mContext).load(url).into(imageView);

                    imageView.setTag(f_msg.getUrl());
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = (String)v.getTag();
                            Intent photoPreview = new Intent(mContext, ActivityPhotoView.class);
                            photoPreview.putExtra("PHOTOS", new String[]{url});
                            // NEW_TASK is needed because mContext may be a non-Activity context,
                            // from which startActivity requires a new task.
                            photoPreview.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(photoPreview);


                        }
                    });
                }

                long ts = cursor.getLong(F_TS);
                // Relative time at one-second resolution, e.g. a message sent 90 seconds ago reads
                // "1 minute ago".
                String s_time = DateUtils.getRelativeTimeSpanString(ts, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();

                if(photoProfileOnClick != null) {
                    // The profile tap listener receives the sender id as an Integer tag.
                    view.findViewById(R.id.msg_photo).setTag(new Integer(user_id));
                    view.findViewById(R.id.msg_photo).setOnClickListener(photoProfileOnClick);
                }
                if(user != null && view.findViewById(R.id.msg_photo) != null) {
                    String url = user.getPhoto_url();
                    if(!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    Picasso.with(mContext).load(url).into(((ImageView)view.findViewById(R.id.msg_photo)));
                    ((TextView)view.findViewById(R.id.msg_name)).setText("@"+user.getUsername());
                }
                textView = (TextView)view.findViewById(R.id.msg_time);
                textView.setText(s_time);

                // Image rows are tagged with the raw JSON message.
                view.setTag(msg);

        }else {
            view = inflater.inflate(R.layout.adapter_chat_detail_text, parent, false);
            int user_id = cursor.getInt(F_USER_ID);
            if(user_id == owner_id){
                view.findViewById(R.id.flag_admin).setVisibility(View.VISIBLE);
            }else{
                view.findViewById(R.id.flag_admin).setVisibility(View.GONE);
            }
            ChannelMember user;
            if(users.containsKey(new Integer(user_id))) {
                user = users.get(user_id);
            }else{
                user = table.getUser(user_id);
                users.put(new Integer(user_id), user);
            }
                // escape user text before it is rendered as HTML
                String msg = TextUtils.htmlEncode(cursor.getString(F_MSG));
                // Colors become #RRGGBB strings by masking off alpha: 0xFF3366CC & 0xFFFFFF
                // formats as #3366CC.
                int highlight = mContext.getResources().getColor(R.color.single_action);
                String s_hightlight = String.format("#%06X", (0xFFFFFF & highlight));

                int normal_color = mContext.getResources().getColor(R.color.white);
                String s_normal_color = String.format("#%06X", (0xFFFFFF & normal_color));

                // highlight mentions of the current user, turn other mentions into links
                msg = msg.replaceAll("\\B\\@\\b"+me.getUsername()+"\\b", "<b><font color='"+s_hightlight+"'>@" + me.getUsername()+"</font></b>");
                msg = msg.replaceAll("(?<!>)\\B\\@\\w+", "<u><font color='"+s_normal_color+"'><a href='wanderInternal://username/$0'>$0</a></font></u>");

                long ts = cursor.getLong(F_TS);
                String s_time = DateUtils.getRelativeTimeSpanString(ts, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();

                // Avatar and @username appear only when the sender was found and the layout has a
                // msg_photo view.
                if(user != null && view.findViewById(R.id.msg_photo) != null) {
                    String url = user.getPhoto_url();
                    if(!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    Picasso.with(mContext).load(url).into(((ImageView)view.findViewById(R.id.msg_photo)));
                    ((TextView)view.findViewById(R.id.msg_name)).setText("@"+user.getUsername());
                }
                textView = (TextView)view.findViewById(R.id.msg_msg);
                // LinkMovementMethod lets taps on the mention anchors in the HTML reach their
                // links.
                textView.setClickable(true);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setText(Html.fromHtml(msg));


                textView = (TextView)view.findViewById(R.id.msg_time);
                textView.setText(s_time);

                if(photoProfileOnClick != null) {
                    view.findViewById(R.id.msg_photo).setTag(new Integer(user_id));
                    view.findViewById(R.id.msg_photo).setOnClickListener(photoProfileOnClick);
                }

                // Text rows are tagged with the escaped, mention-rewritten HTML rather than the
                // raw message.
                view.setTag(msg);

        }

        return view;
    }

    /**
     * A null cursor is ignored and the previous one stays in place; otherwise indices are
     * recomputed before the swap and refresh.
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
}
