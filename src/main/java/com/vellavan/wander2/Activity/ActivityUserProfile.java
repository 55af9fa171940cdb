/*
 * Shows another member's travel profile and lets the local user chat with them, favourite or
 * unfavourite them, and unblock them. onResume picks the profile from the launching Intent, either
 * as JSON under USER_DATA or as an id under ID, or else uses the local record; getProfile then
 * reloads it from Server in the background and calls refresh, which fills every section and wires
 * the buttons. The fields user, c_user and firebaseMessage are shared by all of these steps. The
 * chat paths (showChat, the nudge dialog) need refresh to have run first, because they read user
 * and c_user. Managed dialogs keyed by the DIALOG_* ids cover loading, removed and blocked
 * profiles, and the nudge prompt.
 */
package com.vellavan.wander2.Activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bluelinelabs.logansquare.LoganSquare;
import com.vellavan.wander2.R;
import com.vellavan.wander2.customs.ItemText;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.dialog.DialogLoading;
import com.vellavan.wander2.model.ChatSingle;
import com.vellavan.wander2.model.FirebaseMessage;
import com.vellavan.wander2.model.Interest;
import com.vellavan.wander2.model.Language;
import com.vellavan.wander2.model.Location;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Firebase;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.table.TableBrowseUser;
import com.vellavan.wander2.table.TableMessage;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

public class ActivityUserProfile extends Template {
    
    /**
     * Dialog ids passed to showDialog/removeDialog and matched in onCreateDialog. The framework
     * builds each dialog once per id and reuses it until removeDialog is called for that id.
     */
    static int DIALOG_LOADING = 1;
    static int DIALOG_SEND_NUGLE = 3;
    static int DIALOG_USER_REMOVED = 4;
    static int DIALOG_USER_BLOCKED = 5;
    
    /**
     * The profile on screen. It starts as the StoreData.getMe record and is replaced by the
     * Intent's JSON or by the server copy in getProfile or unblock.
     */
    fbUser user;
    TableBrowseUser tableBrowseUser;
    CollapsingToolbarLayout collapsingToolbar;
    /**
     * Id to fetch in getProfile. It is -1 when the ID extra is read but absent, and getProfile is
     * skipped in that case.
     */
    int user_id;
    Dialog dialog;
    String user_data;
    Server server;
    TableMessage tableMessage;
    FirebaseMessage firebaseMessage;
    /**
     * Chat room key built in showChat and read later by that method's background task when it
     * opens the room.
     */
    String room;
    Firebase firebase;
    /**
     * The local user. Its id becomes the sender id of outgoing messages, and its lists decide
     * which chips are drawn as selected.
     */
    fbUser c_user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        tableBrowseUser = new TableBrowseUser(this);
        // user and c_user start from the same getMe call. If the Intent carries neither extra,
        // onResume renders this record as the profile.
        user = StoreData.getMe(this);
        c_user = StoreData.getMe(this);
        server = new Server(this);
        tableMessage = new TableMessage(this);
        firebase = app.getFirebase();

        // Template message reused by every chat action. Sender and type are fixed here, while text
        // and room are filled per send in showChat.
        firebaseMessage = new FirebaseMessage();
        // A null c_user leaves the sender id unset rather than failing here.
        if(c_user != null) {
            firebaseMessage.setSid(c_user.getId());
        }
        firebaseMessage.setTp("tapchat");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every finger release hides the floating discussion button. A tap on a chip still shows
        // it, because the chip's click fires inside super.dispatchTouchEvent, after this hide.
        if(ev.getAction() == MotionEvent.ACTION_UP){
            hideButton(null);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // Clears any topic left from an earlier visit so returning to the screen never re-posts
        // it.
        firebaseMessage.setMs("");
        // USER_DATA wins over ID. The parsed JSON is shown only after getProfile fetches the same
        // id again, and if the server returns nothing the parsed copy is kept.
        if (intent != null && intent.hasExtra("USER_DATA")) {
            user_data = intent.getStringExtra("USER_DATA");
            try {
                user = LoganSquare.parse(user_data, fbUser.class);
                user_id = user.getId();
                getProfile();

            } catch (IOException e) {
                // A bad JSON payload is only logged: nothing is loaded and the previous user stays
                // in place.
                e.printStackTrace();
            }
        } else if (intent != null && intent.hasExtra("ID")) {
            user_id = intent.getIntExtra("ID", -1);
            // Guards the -1 default that getIntExtra returns when the extra has no int value.
            if(user_id >= 0) {
                getProfile();
            }
        } else {
            refresh();
        }
    }

    /**
     * Public with a View parameter so it can serve as a layout onClick handler. dispatchTouchEvent
     * calls it with null.
     */
    public void hideButton(View v){
        findViewById(R.id.button_discussion).setVisibility(View.GONE);
    }

    /**
     * Turns the tapped chip into a "talk about this" button. The chip's text becomes both the
     * label and the tag that showChat later reads as the topic.
     */
    void showPopUp(View v) {
        String text = ((TextView) v.findViewById(R.id.text)).getText().toString();

        findViewById(R.id.button_discussion).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.button_discussion)).setText(getString(R.string.text_talk_about_this, text));
        ((TextView) findViewById(R.id.button_discussion)).setTag(text);

        // Uses the button's size from its last layout pass. It was just set visible, so this pass
        // has not yet been measured.
        int buttonHeight = findViewById(R.id.button_discussion).getHeight();
        int buttonWidth = findViewById(R.id.button_discussion).getWidth();
        int anchorWidth = v.getWidth();

        // Both positions are window coordinates. Subtracting the root layout's position turns them
        // into margins inside the RelativeLayout.
        int anchor_positions[] = new int[2];
        int root_positions[] = new int[2];
        v.getLocationInWindow(anchor_positions);
        findViewById(R.id.relativelayout).getLocationInWindow(root_positions);

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) findViewById(R.id.button_discussion).getLayoutParams();

        // Center the button above the tapped item, keeping it off the left edge
        int x = anchor_positions[0] - root_positions[0] - (buttonWidth - anchorWidth) / 2;
        if(x < DPIConvertPX(14))
            x = DPIConvertPX(14);
        // The bottom of the button lines up with the top of the chip. Example: chip top 500, root
        // top 100, button 60 high gives a top margin of 340.
        int y =  anchor_positions[1] - root_positions[1] - buttonHeight;

        param.setMargins(x, y, 0, 0);
        findViewById(R.id.button_discussion).setLayoutParams(param);
        findViewById(R.id.button_discussion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChat(v);
            }
        });
    }

    /**
     * Opens the one-to-one room with user. If the view carries a tag (the discussion button), the
     * tag text is wrapped in a prompt and posted first. A null view (the message button, or the
     * nudge dialog) sends nothing.
     */
    public void showChat(View view){
        if(view != null && view.getTag() != null) {
            String text = (String) view.getTag();
            text = getString(R.string.text_msg_talk_about_this, text);
            firebaseMessage.setMs(text);
        }
        else{
            firebaseMessage.setMs("");
        }
        
        ChatSingle chat = new ChatSingle();
        chat.setId(user.getId());
        // The room key combines the profile's id with the local user's id, so both sides get the
        // same room.
        room = chat.getRoom(c_user.getId());
        firebaseMessage.setRoom(room);
        // No local messages for this room means the chat may not exist yet. The server is asked to
        // start it and fetch rooms before anything is posted or opened. Otherwise the message goes
        // out directly.
        Cursor cursor = tableMessage.getRoomInternal(room);
        if(cursor.getCount() == 0){
            new AsyncTask<String, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoading();
                }
                @Override
                protected String doInBackground(String... params) {
                    server.startChat(user);
                    server.getRoom();
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    hideLoading();
                    // An empty text means no topic was chosen, so the room is opened without
                    // posting.
                    if(!firebaseMessage.getMessage().isEmpty())
                        firebase.postSingle(firebaseMessage, user);

                    openChatroom(room);
                }
            }.execute(null, null, null);
        }
        else{
            if(!firebaseMessage.getMessage().isEmpty())
                firebase.postSingle(firebaseMessage, user);
            openChatroom(room);
        }
        // The cursor is needed only for the count. The background task does not read it, so
        // closing it here does not affect the task.
        cursor.close();
    }
    
    void openChatroom(String room){
        Intent intent = new Intent(getApplicationContext(), ActivityChatDetail.class);
        intent.putExtra("ROOM", room);
        startActivity(intent);
    }

    /**
     * Renders user into every section and wires the buttons. A removed or blocked profile shows
     * its dialog but is still drawn underneath.
     */
    void refresh() {
        if (user.isRemoved()) {
            showDialog(DIALOG_USER_REMOVED);
        }
        else if (user.getBlock_status() == fbUser.FAVOURITE_ME) {
            showDialog(DIALOG_USER_BLOCKED);
        }
        else if (user.getBlock_status() == fbUser.FAVOURITE_OTHER) {
            showDialog(DIALOG_USER_REMOVED);
        }

        findViewById(R.id.profile_cover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhoto();
            }
        });

        findViewById(R.id.profile_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhoto();
            }
        });

        collapsingToolbar.setTitle(user.getFirstname() + " Profiles");

        Picasso.with(this).load(user.getPhoto_url().getURL()).into((ImageView) findViewById(R.id.profile_photo));
        Picasso.with(this).load(user.getCover_url().getURL()).into((ImageView) findViewById(R.id.profile_cover));

        // A missing first or last name is skipped. Example: "Ana" and "Lee" at age 29 gives "Ana
        // Lee, 29", and a null first name gives " Lee, 29".
        String name = "";
        if (user.getFirstname() != null)
            name += user.getFirstname();
        if (user.getLastname() != null)
            name += " " + user.getLastname();

        ((TextView) findViewById(R.id.profile_name)).setText(name + ", " + String.valueOf(user.getAge()));
        ((TextView) findViewById(R.id.profile_username)).setText("@" + user.getUsername());
        ((TextView) findViewById(R.id.profile_current_location)).setText(user.getCurrent_base().getName());

        // Short and long texts are trimmed and joined by a blank line. If both are empty or null,
        // the whole section is hidden.
        String about_me = "";
        if(user.getAbout_me_short() != null && !user.getAbout_me_short().trim().isEmpty()){
            about_me += user.getAbout_me_short().trim();
        }
        if(user.getAbout_me()!= null && !user.getAbout_me().trim().isEmpty()){
            if(!about_me.isEmpty())
                about_me += "\n \n";

            about_me += user.getAbout_me().trim();
        }

        if(about_me.trim().isEmpty()){
            findViewById(R.id.container_about_me).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.container_about_me).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.profile_about_me)).setText(about_me);
        }


        if(user.getTravel_because() != null && !user.getTravel_because().trim().isEmpty()) {
            findViewById(R.id.container_travel_reason).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.profile_travel_reason)).setText(user.getTravel_because());
        }
        else
            findViewById(R.id.container_travel_reason).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.profile_button_answer_list)).setText(getString(R.string.text_profile_question, user.getFirstname()));

        // Each language becomes a chip. It is drawn selected when the local user's list contains
        // an equal Language, so shared languages stand out.
        if(user.getLanguages() != null && user.getLanguages().size() != 0) {
            findViewById(R.id.container_language).setVisibility(View.VISIBLE);
            ((FlowLayout) findViewById(R.id.profile_language)).removeAllViews();

            ArrayList<Language> c_language = c_user.getLanguages();
            for(Language l : user.getLanguages()){
                ItemText textView;
                if(c_language.contains(l)){
                    textView = new ItemText(ActivityUserProfile.this, l.getName(), ItemText.STATUS_SELECTED);
                }
                else{
                    textView = new ItemText(ActivityUserProfile.this, l.getName(), ItemText.STATUS_NORMAL);
                }
                textView.getView().setOnClickListener(onClickLanguages);
                ((FlowLayout) findViewById(R.id.profile_language)).addView(textView.getView());
            }
        }
        else{
            findViewById(R.id.container_language).setVisibility(View.GONE);
        }

        if(user.getWannagos() != null && user.getWannagos().size() != 0) {
            findViewById(R.id.container_wannago).setVisibility(View.VISIBLE);
            ((FlowLayout) findViewById(R.id.profile_wanna_togo)).removeAllViews();
            ArrayList<Location> c_location = c_user.getWannagos();
            for(Location l : user.getWannagos()){
                ItemText textView;
                if(c_location.contains(l)){
                    textView = new ItemText(ActivityUserProfile.this, l.getName(), ItemText.STATUS_SELECTED);
                }
                else{
                    textView = new ItemText(ActivityUserProfile.this, l.getName(), ItemText.STATUS_NORMAL);
                }
                textView.getView().setOnClickListener(onClickLocation);
                ((FlowLayout) findViewById(R.id.profile_wanna_togo)).addView(textView.getView());
            }
        }
        else{
            findViewById(R.id.container_wannago).setVisibility(View.GONE);
        }

        if(user.getFavourites() != null && user.getFavourites().size() != 0) {
            ((FlowLayout) findViewById(R.id.profile_fav_place)).removeAllViews();
            findViewById(R.id.container_fav_place).setVisibility(View.VISIBLE);
            ArrayList<Location> c_location = c_user.getFavourites();
            for(Location l : user.getFavourites()){
                ItemText textView;
                if(c_location.contains(l)){
                    textView = new ItemText(ActivityUserProfile.this, l.getName(), ItemText.STATUS_SELECTED);
                }
                else{
                    textView = new ItemText(ActivityUserProfile.this, l.getName(), ItemText.STATUS_NORMAL);
                }
                textView.getView().setOnClickListener(onClickFavourite);
                ((FlowLayout) findViewById(R.id.profile_fav_place)).addView(textView.getView());
            }
        }
        else{
            findViewById(R.id.container_fav_place).setVisibility(View.GONE);
        }

        // The section appears if either confirmed or pending interests exist. Pending ones are
        // always drawn unselected and are not compared with the local user's list.
        if((user.getInterests() != null && user.getInterests().size() != 0) || (user.getPending_interests() != null && user.getPending_interests().size() != 0)) {
            findViewById(R.id.container_likes).setVisibility(View.VISIBLE);
            ArrayList<Interest> c_interest = c_user.getInterests();
            ((FlowLayout) findViewById(R.id.profile_interest)).removeAllViews();
            if(user.getInterests() != null) {
                for(Interest l : user.getInterests()){
                    ItemText textView;
                    if(c_interest.contains(l)){
                        textView = new ItemText(ActivityUserProfile.this, l.getText(), ItemText.STATUS_SELECTED);
                    }
                    else{
                        textView = new ItemText(ActivityUserProfile.this, l.getText(), ItemText.STATUS_NORMAL);
                    }
                    textView.getView().setOnClickListener(onClickInterest);
                    ((FlowLayout) findViewById(R.id.profile_interest)).addView(textView.getView());
                }
            }
            if(user.getPending_interests() != null) {
                for(Interest l : user.getPending_interests()){
                    ItemText textView = new ItemText(ActivityUserProfile.this, l.getText(), ItemText.STATUS_NORMAL);
                    textView.getView().setOnClickListener(onClickInterest);
                    ((FlowLayout) findViewById(R.id.profile_interest)).addView(textView.getView());
                }
            }
        }
        else{
            findViewById(R.id.container_likes).setVisibility(View.GONE);
        }
        findViewById(R.id.button_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChat(null);
            }
        });
        findViewById(R.id.button_fav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on the user object captured at execute time. The server call returns the
                // new favourite status, which is written back and saved to the local browse table
                // before the favourites list is refreshed.
                new AsyncTask<fbUser, Void, String>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showDialog(DIALOG_LOADING);
                    }
                    @Override
                    protected String doInBackground(fbUser... params) {
                        fbUser user = params[0];
                        // ME or BOTH means this profile is already favourited, so the tap removes
                        // it. Any other status adds it.
                        if (user.getFavourite_status() != fbUser.FAVOURITE_ME && user.getFavourite_status() != fbUser.FAVOURITE_BOTH) {
                            int fav = server.setFavouriteUser(user.getId());
                            user.setFavourite_status(fav);
                        } else {
                            int fav = server.unsetFavouriteUser(user.getId());
                            user.setFavourite_status(fav);
                        }
                        tableBrowseUser.update(user);
                        server.getMyFavouriteUser();
                        return "";
                    }
                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        // Redraws only the button, not the whole profile, once the new status is
                        // known.
                        refresh_button();
                        removeDialog(DIALOG_LOADING);
                    }
                }.execute(user);
            }
        });


        refresh_button();
    }

    /**
     * Maps favourite status to button style: ME shows the single colour and a filled icon, BOTH
     * shows the mutual colour and a filled icon, OTHER and NONE show transparent with a star
     * outline. Any other value leaves the button as it was.
     */
    void refresh_button() {
        if (user.getFavourite_status() == fbUser.FAVOURITE_ME) {
            ((LinearLayout) findViewById(R.id.button_fav)).setBackgroundColor(getResources().getColor(R.color.single_action));
            ((ImageView) findViewById(R.id.button_fav_icon)).setImageResource(R.drawable.favourite);
        } else if (user.getFavourite_status() == fbUser.FAVOURITE_OTHER) {
            ((LinearLayout) findViewById(R.id.button_fav)).setBackgroundColor(getResources().getColor(android.R.color.transparent));
            ((ImageView) findViewById(R.id.button_fav_icon)).setImageResource(R.drawable.ic_staricon);
        } else if (user.getFavourite_status() == fbUser.FAVOURITE_BOTH) {
            ((LinearLayout) findViewById(R.id.button_fav)).setBackgroundColor(getResources().getColor(R.color.mutual_highlight));
            ((ImageView) findViewById(R.id.button_fav_icon)).setImageResource(R.drawable.favourite);
        }
        else if (user.getFavourite_status() == fbUser.FAVOURITE_NONE) {
            ((LinearLayout) findViewById(R.id.button_fav)).setBackgroundColor(getResources().getColor(android.R.color.transparent));
            ((ImageView) findViewById(R.id.button_fav_icon)).setImageResource(R.drawable.ic_staricon);
        }
    }

    /**
     * The four chip listeners behave the same. Each one shows the discussion button over the
     * tapped chip.
     */
    View.OnClickListener onClickLocation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopUp(v);
        }
    };
    
    View.OnClickListener onClickLanguages = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopUp(v);
        }
    };
    
    View.OnClickListener onClickFavourite = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopUp(v);
        }
    };
    
    View.OnClickListener onClickInterest = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopUp(v);
        }
    };
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_user_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_report) {
            // The report screen gets only the profile id.
            startActivity(new Intent(this, ActivityReport.class).putExtra("USER_ID", user.getId()));
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // The created dialog is kept in the dialog field, which always holds the one built most
        // recently.
        if (id == DIALOG_LOADING) {
            dialog = new DialogLoading(ActivityUserProfile.this);
            return dialog;
        } else if (id == DIALOG_SEND_NUGLE) {
            // Any gender other than "male", case-insensitive, gets the "her" label. A null gender
            // would fail here.
            int nudgeTextRes = user.getGender().equalsIgnoreCase("male") ? R.string.button_nudge_him : R.string.button_nudge_her;
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityUserProfile.this);
            builder.setTitle(R.string.title_dialog_question_of_the_day);
            builder.setMessage(getString(R.string.text_dialog_question_of_the_day_not, user.getFirstname() + " " + user.getLastname()));
            builder.setPositiveButton(nudgeTextRes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Posts the canned question message straight to the room with a fresh
                            // message object. showChat(null) then clears the shared template's
                            // text, so it only opens the room and does not post twice.
                            FirebaseMessage msg = new FirebaseMessage();
                            msg.setSid(c_user.getId());
                            msg.setMs(getString(R.string.text_let_talk_question_of_the_day));
                            msg.setTp("tapchat");
                            msg.setRoom(ChatSingle.getRoom(user.getId(), c_user.getId()));

                            firebase.postSingle(msg, user);

                            showChat(null);
                            // Removing the dialog makes the next showDialog rebuild it with
                            // current names.
                            removeDialog(DIALOG_SEND_NUGLE);
                        }
                    }
            );
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    removeDialog(DIALOG_SEND_NUGLE);
                }
            });
            dialog = builder.create();
            return dialog;
        }
        else if (id == DIALOG_USER_BLOCKED) {
            // Item 0 unblocks and item 1 leaves the screen. This dialog is never removed, so later
            // showDialog calls reuse the first one built.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_action)
                    .setItems(R.array.profile_unblock, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                unblock();
                            } else if (which == 1) {
                                finish();
                            }
                        }
                    });
            return builder.create();
        }
        else if (id == DIALOG_USER_REMOVED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityUserProfile.this);
            builder.setTitle(R.string.title_dialog_sorry);
            builder.setMessage(getString(R.string.text_dialog_user_no_available));
            builder.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Removed before finishing so the cached dialog is not kept for this
                            // id.
                            removeDialog(DIALOG_USER_REMOVED);
                            finish();
                        }
                    }
            );

            dialog = builder.create();
            return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fetches the profile for user_id on a worker thread. If the server returns null or an empty
     * array, the current user is kept. refresh runs on the UI thread once the fetch is done.
     */
    void getProfile() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                showLoading();
            }

            @Override
            protected String doInBackground(String... params) {
                ArrayList<Integer> ids = new ArrayList<>();
                ids.add(user_id);
                fbUser[] us = server.getUserDetail(ids);
                if (us != null && us.length > 0) {
                    user = us[0];
                }
                // Sent only when the user is one I blocked, using whichever id user now holds.
                if (user.getBlock_status() == fbUser.FAVOURITE_ME)
                    app.getFirebase().sendNotification(Firebase.NOTI_TYPE_BLOCK, user.getId());
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                hideLoading();

                refresh();
            }
        }.execute(null, null, null);
    }

    /**
     * Clears the block on the server and reloads the profile. If the reload fails, the old user is
     * kept. The unblock notice is sent either way, and the screen is then redrawn so the blocked
     * dialog is no longer triggered.
     */
    void unblock() {
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(String... params) {
                server.unsetBlock(user);

                fbUser u = server.getUserDetail(user.getId());
                if(u != null) {
                    user = u;
                }
                app.getFirebase().sendNotification(Firebase.NOTI_TYPE_UNBLOCK, user.getId());
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                hideLoading();

                refresh();

            }
        }.execute(null, null, null);
    }
    
    /**
     * Passes the profile as JSON under the same USER_DATA key that onResume reads. If
     * serialization fails, it is only logged and the photo list is not opened.
     */
    void showPhoto(){
        try {
            Intent intent = new Intent(ActivityUserProfile.this, ActivityPhotoList.class);
            intent.putExtra("USER_DATA", LoganSquare.serialize(user));
            startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
