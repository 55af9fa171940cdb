/*
 * Shows another member's profile for a link whose path has the form "/@name", and lets the viewer
 * chat with that member, toggle a favourite, unblock them or open their photos. onCreate takes the
 * name from the intent data. Each onResume looks up its numeric id in the local channel-member
 * table and starts getProfile, whose result replaces the shared user field before refresh renders
 * every section and wires the buttons. The user and c_user fields and the reused firebaseMessage
 * draft are shared by the rendering, chat and dialog code. Background work runs in AsyncTasks
 * whose onPostExecute updates the screen.
 */
package com.vellavan.wander2.Activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import com.vellavan.wander2.table.TableChannelMember;
import com.vellavan.wander2.table.TableMessage;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

public class ActivityUserProfileSpecial extends Template {

    TableBrowseUser tableBrowseUser;
    /**
     * Profile being shown; it starts as the StoreData.getMe value and is replaced by getProfile
     * and unblock, and refresh, refresh_button, showChat and the dialogs all read it at call time.
     */
    fbUser user;
    /**
     * Also loaded from StoreData.getMe and not reassigned here; it supplies the sender id for
     * messages and the lists used to mark chips the two users share.
     */
    fbUser c_user;
    Server server;
    Firebase firebase;
    TableMessage tableMessage;
    String user_data;
    CollapsingToolbarLayout collapsingToolbar;
    /**
     * Draft reused for every chat post from this screen: onResume clears its text, showChat sets
     * its text and room.
     */
    FirebaseMessage firebaseMessage;
    /**
     * Set by showChat before its AsyncTask starts, so onPostExecute opens the room that was
     * computed on the click.
     */
    String room;

    /**
     * Filled in onResume from the "id" column of the first matching row and read by getProfile.
     */
    int user_id;
    /**
     * Text after "/@" in the intent path, or empty when the path has another form, which makes
     * onResume show the not-found dialog.
     */
    String username;

    /**
     * Dialog ids passed to showDialog and matched by equality in onCreateDialog, so they must stay
     * distinct.
     */
    static int DIALOG_LOADING = 1;

    static int DIALOG_SEND_NUGLE = 3;
    static int DIALOG_USER_REMOVED = 4;
    static int DIALOG_USER_BLOCKED = 5;
    static int DIALOG_USER_NOT_FOUND = 6;

    /**
     * Holds the most recently built dialog for every id except DIALOG_USER_BLOCKED, which is
     * returned without being stored here.
     */
    Dialog dialog;

    /**
     * Each of the four listeners passes the tapped chip to showPopUp, which reads that chip's
     * R.id.text child, so only chips built by ItemText should use them.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        tableBrowseUser = new TableBrowseUser(this);
        // Both fields start from the same stored user; user is later replaced by the fetched
        // profile, and refresh runs only after that fetch.
        user = StoreData.getMe(this);
        c_user = StoreData.getMe(this);
        server = new Server(this);
        tableMessage = new TableMessage(this);

        firebase = app.getFirebase();
        firebaseMessage = new FirebaseMessage();
        // The sender id is set only when a stored user exists; the type below is set for every
        // draft.
        if (c_user != null) {
            firebaseMessage.setSid(c_user.getId());
        }
        firebaseMessage.setTp("tapchat");

        Intent intent = getIntent();
        intent.getAction();
        // Path handling example: "/@anna" gives "anna", while "/anna" or "/profile" gives "".
        Uri data = intent.getData();
        username = data.getPath();
        if (username.startsWith("/@")) {
            username = username.substring(2);
        } else {
            username = "";
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every finger lift anywhere hides the discussion button before the event reaches the
        // views, so a tap on a chip hides it and then re-shows it at the new chip through
        // showPopUp, while a tap elsewhere leaves it hidden.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            hideButton(null);
        }
        return super.dispatchTouchEvent(ev);

    }

    @Override
    protected void onResume() {
        // The lookup and the profile fetch run on every resume, so returning to this screen
        // reloads the profile and rebuilds the sections.
        super.onResume();

        getIntent();
        // Clears any topic text left from an earlier showChat so it is not posted again.
        firebaseMessage.setMs("");


        if (!username.isEmpty()) {
            TableChannelMember table = new TableChannelMember(getApplicationContext());
            Cursor c = table.getUsername(username);

            // No matching row means the name is unknown locally, so the not-found dialog is shown;
            // otherwise the first row's id is used.
            if (c.getCount() == 0) {
                showDialog(ActivityUserProfileSpecial.DIALOG_USER_NOT_FOUND);
            } else {
                c.moveToFirst();
                user_id = c.getInt(c.getColumnIndex("id"));
                getProfile();
            }
            // The cursor is closed on both branches after the id has been read.
            c.close();
        } else {
            showDialog(ActivityUserProfileSpecial.DIALOG_USER_NOT_FOUND);
        }


    }

    /**
     * The parameter is ignored; dispatchTouchEvent passes null.
     */
    public void hideButton(View v) {
        findViewById(R.id.button_discussion).setVisibility(View.GONE);
    }

    /**
     * Shows the discussion button above the tapped chip with the chip's text in its label and tag.
     * Offsets are measured relative to R.id.relativelayout: with the chip at window x 300, the
     * layout at x 0, the button 200 wide and the chip 100 wide, x = 300 - 0 - (200 - 100) / 2 =
     * 250, so the button is centred over the chip.
     */
    void showPopUp(View v) {
        String text = ((TextView) v.findViewById(R.id.text)).getText().toString();
        findViewById(R.id.button_discussion).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.button_discussion)).setText(getString(R.string.text_talk_about_this, text));
        ((TextView) findViewById(R.id.button_discussion)).setTag(text);

        // Height and width are read right after the button is made visible and before a new layout
        // pass, so they are the sizes from its last measurement.
        int h = findViewById(R.id.button_discussion).getHeight();
        int w = findViewById(R.id.button_discussion).getWidth();
        int w1 = v.getWidth();
        int[] loc = new int[2];
        int[] loc1 = new int[2];
        v.getLocationInWindow(loc);
        findViewById(R.id.relativelayout).getLocationInWindow(loc1);

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) findViewById(R.id.button_discussion).getLayoutParams();
        int x = loc[0] - loc1[0] - (w - w1) / 2;

        // Keeps the button at least 14 dp from the layout's left edge when centring would push it
        // further left.
        if (x < DPIConvertPX(14)) x = DPIConvertPX(14);


        // The top margin puts the button's bottom edge at the chip's top edge.
        int y = loc[1] - loc1[1] - h;
        param.setMargins(x, y, 0, 0);

        findViewById(R.id.button_discussion).setLayoutParams(param);

        // The listener is replaced on every call; the tag set above carries the chip text to
        // showChat.
        findViewById(R.id.button_discussion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChat(v);
            }
        });
    }

    /**
     * Opens the one-to-one chat with the shown user, posting a topic message first when the view
     * has a tag. A null view or missing tag (message button, nudge dialog) sets empty text, and
     * then nothing is posted.
     */
    public void showChat(View view) {
        if (view != null && view.getTag() != null) {
            String text = (String) view.getTag();
            // The chip text is wrapped in a format string, so a chip "Paris" becomes that template
            // with "Paris" filled in.
            text = getString(R.string.text_msg_talk_about_this, text);
            firebaseMessage.setMs(text);
        } else {
            firebaseMessage.setMs("");
        }
        ChatSingle chat = new ChatSingle();
        chat.setId(user.getId());

        // The room name comes from a ChatSingle built with the shown user's id combined with
        // c_user's id.
        room = chat.getRoom(c_user.getId());
        firebaseMessage.setRoom(room);

        Cursor c = tableMessage.getRoomInternal(room);
        // An empty local result for the room sends startChat and getRoom to the server in the
        // background before posting and opening; otherwise the post and the open happen at once.
        if (c.getCount() == 0) {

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

                    // Posts only when the draft text is non-empty, so the plain message button
                    // opens the room without sending anything.
                    if (!firebaseMessage.getMessage().isEmpty()) {
                        firebase.postSingle(firebaseMessage, user);
                    }
                    openChatroom(room);
                }
            }.execute(null, null, null);

        } else {
            if (!firebaseMessage.getMessage().isEmpty()) {
                firebase.postSingle(firebaseMessage, user);
            }
            openChatroom(room);
        }
        // The cursor is only needed for the count, so it is closed right after the task is
        // started.
        c.close();
    }

    /**
     * The chat screen receives the room name under the "ROOM" extra.
     */
    void openChatroom(String room) {
        Intent intent = new Intent(getApplicationContext(), ActivityChatDetail.class);
        intent.putExtra("ROOM", room);
        startActivity(intent);
    }

    /**
     * Renders the user field into the views and wires the buttons; getProfile and unblock call it
     * again after each fetch. The dialog checks run first, but rendering continues while the
     * dialog is open.
     */
    void refresh() {

        if (user.isRemoved()) {
            showDialog(ActivityUserProfileSpecial.DIALOG_USER_REMOVED);
        } else if (user.getBlock_status() == fbUser.FAVOURITE_ME) {
            showDialog(ActivityUserProfileSpecial.DIALOG_USER_BLOCKED);
        } else if (user.getBlock_status() == fbUser.FAVOURITE_OTHER) {
            showDialog(ActivityUserProfileSpecial.DIALOG_USER_REMOVED);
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
        Picasso.with(this).load(user.getPhoto_url().getURL()).into(((ImageView) findViewById(R.id.profile_photo)));
        Picasso.with(this).load(user.getCover_url().getURL()).into(((ImageView) findViewById(R.id.profile_cover)));

        // Null name parts are skipped: first "Ana" with a null last name shows "Ana, 30"; both
        // null show ", 30".
        String name = "";
        if (user.getFirstname() != null) name += user.getFirstname();
        if (user.getLastname() != null) name += " " + user.getLastname();
        ((TextView) findViewById(R.id.profile_name)).setText(name + ", " + String.valueOf(user.getAge()));

        ((TextView) findViewById(R.id.profile_username)).setText("@" + user.getUsername());
        ((TextView) findViewById(R.id.profile_current_location)).setText(user.getCurrent_base().getName());

        // The short and long texts are trimmed and joined by a blank line; whitespace-only or null
        // parts are skipped, and the section hides when both are empty.
        String about_me = "";
        if (user.getAbout_me_short() != null && !user.getAbout_me_short().trim().isEmpty()) {
            about_me += user.getAbout_me_short().trim();
        }
        if (user.getAbout_me() != null && !user.getAbout_me().trim().isEmpty()) {
            if (!about_me.isEmpty()) {
                about_me += "\n \n";
            }
            about_me += user.getAbout_me().trim();
        }
        if (about_me.trim().isEmpty()) {
            findViewById(R.id.container_about_me).setVisibility(View.GONE);

        } else {
            findViewById(R.id.container_about_me).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.profile_about_me)).setText(about_me);
        }
        // The reason is checked after trimming but shown as stored.
        if (user.getTravel_because() != null && !user.getTravel_because().trim().isEmpty()) {
            findViewById(R.id.container_travel_reason).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.profile_travel_reason)).setText(user.getTravel_because());
        } else {
            findViewById(R.id.container_travel_reason).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.profile_button_answer_list)).setText(getString(R.string.text_profile_question, user.getFirstname()));

        // A language chip is drawn selected when c_user's list contains an equal Language object,
        // so the result depends on Language's equals; other chips are drawn normal.
        if (user.getLanguages() != null && user.getLanguages().size() != 0) {
            findViewById(R.id.container_language).setVisibility(View.VISIBLE);
            ((FlowLayout) findViewById(R.id.profile_language)).removeAllViews();

            ArrayList<Language> c_language = c_user.getLanguages();
            for (Language l : user.getLanguages()) {
                ItemText textView;
                if (c_language.contains(l)) {
                    textView = new ItemText(this, l.getName(), ItemText.STATUS_SELECTED);
                } else {
                    textView = new ItemText(this, l.getName(), ItemText.STATUS_NORMAL);
                }
                textView.getView().setOnClickListener(onClickLanguages);
                ((FlowLayout) findViewById(R.id.profile_language)).addView(textView.getView());
            }
        } else {
            findViewById(R.id.container_language).setVisibility(View.GONE);
        }

        // Places to visit use the same rule as languages, compared against c_user's list of the
        // same kind.
        if (user.getWannagos() != null && user.getWannagos().size() != 0) {
            findViewById(R.id.container_wannago).setVisibility(View.VISIBLE);
            ((FlowLayout) findViewById(R.id.profile_wanna_togo)).removeAllViews();

            ArrayList<Location> c_location = c_user.getWannagos();
            for (Location l : user.getWannagos()) {
                ItemText textView;
                if (c_location.contains(l)) {
                    textView = new ItemText(this, l.getName(), ItemText.STATUS_SELECTED);
                } else {
                    textView = new ItemText(this, l.getName(), ItemText.STATUS_NORMAL);
                }
                textView.getView().setOnClickListener(onClickLocation);
                ((FlowLayout) findViewById(R.id.profile_wanna_togo)).addView(textView.getView());
            }
        } else {
            findViewById(R.id.container_wannago).setVisibility(View.GONE);
        }

        // Favourite places use the same rule, compared against c_user's favourites.
        if (user.getFavourites() != null && user.getFavourites().size() != 0) {
            ((FlowLayout) findViewById(R.id.profile_fav_place)).removeAllViews();
            findViewById(R.id.container_fav_place).setVisibility(View.VISIBLE);

            ArrayList<Location> c_location = c_user.getFavourites();
            for (Location l : user.getFavourites()) {
                ItemText textView;
                if (c_location.contains(l)) {
                    textView = new ItemText(this, l.getName(), ItemText.STATUS_SELECTED);
                } else {
                    textView = new ItemText(this, l.getName(), ItemText.STATUS_NORMAL);
                }
                textView.getView().setOnClickListener(onClickFavourite);
                ((FlowLayout) findViewById(R.id.profile_fav_place)).addView(textView.getView());
            }
        } else {
            findViewById(R.id.container_fav_place).setVisibility(View.GONE);
        }

        // The section shows when either list has items; a null list is swapped for an empty one so
        // both loops can run.
        if (
                (user.getInterests() != null && user.getInterests().size() != 0) ||
                        (user.getPending_interests() != null && user.getPending_interests().size() != 0)
                ) {
            findViewById(R.id.container_likes).setVisibility(View.VISIBLE);

            ArrayList<Interest> c_interest = c_user.getInterests();
            ((FlowLayout) findViewById(R.id.profile_interest)).removeAllViews();
            for (Interest l : user.getInterests() != null ? user.getInterests() : new ArrayList<Interest>()) {
                ItemText textView;
                if (c_interest.contains(l)) {
                    textView = new ItemText(this, l.getText(), ItemText.STATUS_SELECTED);
                } else {
                    textView = new ItemText(this, l.getText(), ItemText.STATUS_NORMAL);
                }
                textView.getView().setOnClickListener(onClickInterest);
                ((FlowLayout) findViewById(R.id.profile_interest)).addView(textView.getView());
            }
            // Pending interests are added after the confirmed ones and are drawn normal whether or
            // not c_user shares them.
            for (Interest l : user.getPending_interests() != null ? user.getPending_interests() : new ArrayList<Interest>()) {
                ItemText textView;
                textView = new ItemText(this, l.getText(), ItemText.STATUS_NORMAL);
                textView.getView().setOnClickListener(onClickInterest);
                ((FlowLayout) findViewById(R.id.profile_interest)).addView(textView.getView());
            }
        } else {
            findViewById(R.id.container_likes).setVisibility(View.GONE);
        }

        // Passing null makes showChat open the room without posting a topic.
        findViewById(R.id.button_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChat(null);
            }
        });

        findViewById(R.id.button_fav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the favourite off the UI thread: status FAVOURITE_ME or FAVOURITE_BOTH
                // calls unsetFavouriteUser, any other status calls setFavouriteUser, and the
                // returned status is stored on the passed user. The local browse table and the
                // server favourite list are then refreshed.
                new AsyncTask<fbUser, Void, String>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showDialog(ActivityUserProfileSpecial.DIALOG_LOADING);
                    }

                    @Override
                    protected String doInBackground(fbUser... params) {
                        fbUser user = params[0];
                        if (user.getFavourite_status() == fbUser.FAVOURITE_ME
                                || user.getFavourite_status() == fbUser.FAVOURITE_BOTH) {
                            int fav = server.unsetFavouriteUser(user.getId());
                            user.setFavourite_status(fav);
                        } else {
                            int fav = server.setFavouriteUser(user.getId());
                            user.setFavourite_status(fav);
                        }
                        tableBrowseUser.update(user);
                        server.getMyFavouriteUser();
                        return "";
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        // refresh_button reads the user field, which is the same object that was
                        // passed in unless a fetch has replaced it since.
                        refresh_button();
                        removeDialog(ActivityUserProfileSpecial.DIALOG_LOADING);
                    }
                }.execute(user);
            }
        });
        // Sets the button style once for the freshly loaded status.
        refresh_button();
    }

    /**
     * Maps favourite status to button style. BOTH uses the mutual highlight, ME the single-action
     * colour, and OTHER and NONE the plain star icon. Any other value leaves the button unchanged.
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
        } else if (user.getFavourite_status() == fbUser.FAVOURITE_NONE) {
            ((LinearLayout) findViewById(R.id.button_fav)).setBackgroundColor(getResources().getColor(android.R.color.transparent));
            ((ImageView) findViewById(R.id.button_fav_icon)).setImageResource(R.drawable.ic_staricon);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_user_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Up navigation closes the screen; report opens ActivityReport with the shown user's id
        // under "USER_ID".
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else if (item.getItemId() == R.id.action_report) {
            startActivity(new Intent(this, ActivityReport.class).putExtra("USER_ID", user.getId()));
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        if (id == ActivityUserProfileSpecial.DIALOG_LOADING) {
            dialog = new DialogLoading(this);
            result = dialog;
        } else if (id == ActivityUserProfileSpecial.DIALOG_SEND_NUGLE) {
            int positiveText = R.string.button_nudge_her;
            // A gender of "male" in any letter case selects the "him" label; any other value keeps
            // "her".
            if (user.getGender().equalsIgnoreCase("male")) {
                positiveText = R.string.button_nudge_him;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_dialog_question_of_the_day);
            builder.setMessage(getString(R.string.text_dialog_question_of_the_day_not, user.getFirstname() + " " + user.getLastname()));
            builder.setPositiveButton(positiveText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The nudge builds its own message with the room from the static
                            // ChatSingle.getRoom, posts it, then calls showChat(null), which opens
                            // the room without posting a second message.
                            FirebaseMessage msg = new FirebaseMessage();
                            msg.setSid(c_user.getId());
                            msg.setMs(getString(R.string.text_let_talk_question_of_the_day));
                            msg.setTp("tapchat");
                            msg.setRoom(ChatSingle.getRoom(user.getId(), c_user.getId()));
                            firebase.postSingle(msg, user);
                            showChat(null);
                            removeDialog(DIALOG_SEND_NUGLE);
                        }
                    }
            );
            builder.setNegativeButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            removeDialog(DIALOG_SEND_NUGLE);
                        }
                    }
            );
            dialog = builder.create();
            result = dialog;
        } else if (id == ActivityUserProfileSpecial.DIALOG_USER_BLOCKED) {
            // Uses the platform AlertDialog with a list from R.array.profile_unblock: index 0
            // unblocks, index 1 closes the screen, and any other index does nothing.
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
            result = builder.create();
        } else if (id == ActivityUserProfileSpecial.DIALOG_USER_REMOVED) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.title_dialog_sorry);
            dialogBuilder.setMessage(getString(R.string.text_dialog_user_no_available));
            // Confirming closes this screen as well as the dialog, since there is no profile to
            // show.
            dialogBuilder.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            removeDialog(ActivityUserProfileSpecial.DIALOG_USER_REMOVED);
                            finish();
                        }
                    });
            dialog = dialogBuilder.create();
            result = dialog;
        } else if (id == ActivityUserProfileSpecial.DIALOG_USER_NOT_FOUND) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.title_dialog_sorry);
            dialogBuilder.setMessage(getString(R.string.text_dialog_user_not_found));
            // Same flow for a name with no local match.
            dialogBuilder.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            removeDialog(ActivityUserProfileSpecial.DIALOG_USER_NOT_FOUND);
                            finish();
                        }
                    });
            dialog = dialogBuilder.create();
            result = dialog;
        } else {
            result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Fetches the profile for user_id off the UI thread and calls refresh when done.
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

                // The server call takes a list of ids; here it holds one.
                ArrayList<Integer> ids = new ArrayList<Integer>();
                ids.add(Integer.valueOf(user_id));

                fbUser[] us = server.getUserDetail(ids);
                // Only the first result is used; a null or empty result keeps the previous user,
                // which on first load is the stored user from onCreate.
                if (us != null && us.length > 0) {
                    user = us[0];
                }

                // Sends a block-type notification to the viewed user's id after a profile fetch,
                // only when the user is one I blocked.
                if (user.getBlock_status() == fbUser.FAVOURITE_ME)
                    app.getFirebase().sendNotification(Firebase.NOTI_TYPE_BLOCK, user.getId());
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                hideLoading();
                // Runs on the UI thread after the loading indicator is hidden, so views may be
                // touched.
                refresh();
            }
        }.execute(null, null, null);
    }


    /**
     * Clears the block on the server, refetches the user by id, and sends an unblock notification.
     * The new block status then goes through refresh's dialog checks again.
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
                // A null result keeps the current user object, so the screen still refreshes with
                // the old data.
                if (u != null) {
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
     * Passes the whole user to ActivityPhotoList as LoganSquare JSON under "USER_DATA"; if
     * serialization throws, the trace is printed and no activity starts.
     */
    void showPhoto() {
        try {
            Intent intent = new Intent(this, ActivityPhotoList.class);
            intent.putExtra("USER_DATA", LoganSquare.serialize(user));
            startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
