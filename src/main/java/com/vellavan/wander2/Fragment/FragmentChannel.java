/*
 * Shows channels for the city picked in the host activity's spinner, split over three tabs:
 * interest and event channels from a local channel table, and pending invitations from an
 * invitation table. A city change, or scrolling near the end of the list, runs loadChannel; its
 * background task pulls data from the server into those tables and then calls refresh. refresh
 * queries the table for the selected tab and hands the cursor to one shared adapter. An invitation
 * from the launching intent, a stored deeplink or a tapped row opens a join dialog: accepting
 * opens the channel screen, rejecting tells the server and deletes the local row. UI callbacks and
 * background tasks share the fields s_tab, cityCode, isEnd, isLoading and selectedChannelInvite.
 */
package com.vellavan.wander2.Fragment;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellavan.wander2.Activity.ActivityChannelCreate;
import com.vellavan.wander2.Activity.ActivityChannelMain;
import com.vellavan.wander2.Activity.ActivitySubChannelChat;
import com.vellavan.wander2.Activity.Main;
import com.vellavan.wander2.Activity.Template;
import com.vellavan.wander2.Adapter.AdapterChannel2;
import com.vellavan.wander2.R;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.Channel;
import com.vellavan.wander2.model.ChannelInvite;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.table.TableChannel;
import com.vellavan.wander2.table.TableChannelInvitation;
import com.vellavan.wander2.table.TableLocation3;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentChannel extends Templete {

    static int DIALOG_INVITE_ACCEPT = 1, DIALOG_INVITE_REJECT = 2;
    /**
     * Each TAB_ value is an index into tabs_id and tabs, so tabs_id must keep the order interest
     * 0, event 1, invitation 2.
     */
    static int TAB_INVITE = 2, TAB_INTEREST = 0, TAB_EVENT = 1;
    int[] tabs_id = {R.id.tab_interest, R.id.tab_event, R.id.tab_invitation};
    View[] tabs = new View[3];
    /**
     * Index of the selected tab, starting at interest; refresh highlights tabs[s_tab] and picks
     * the query from it, and loadChannel's background task reads it.
     */
    int s_tab = 0;
    View tabs_container;

    AdapterChannel2 adapter;
    TableChannel tableChannel;
    TableChannelInvitation tableChannelInvitation;
    TableLocation3 tableLocation3;
    ListView listView;
    /**
     * isEnd is set when a server call reports nothing more and blocks next-page loads until a
     * reset; isLoading is true from loadChannel's onPreExecute to its onPostExecute; isAnimated is
     * true while a tab-bar slide runs, so scrolling cannot start another.
     */
    boolean isEnd, isLoading, isAnimated;
    Server server;
    View dialog_view;
    /**
     * The invitation the dialogs, acceptInvite and rejectInvite act on; set by row clicks, by
     * notification extras, or by the deeplink task.
     */
    ChannelInvite selectedChannelInvite;
    /**
     * Empty until the spinner reports a selection; passed to the channel table queries and the
     * server calls.
     */
    String cityCode;
    /**
     * Row height handed to the adapter, a third of the display height, rounded.
     */
    int height;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // A 1920 px display gives 1920 / 3.0 = 640.0, so 640; a 1000 px one gives 333.33, so 333.
        height = Math.round(display.getHeight() / 3.0F);

        tableChannel = new TableChannel(getContext());
        tableChannelInvitation = new TableChannelInvitation(getContext());
        tableLocation3 = new TableLocation3(getContext());

        server = new Server(getContext());
        isEnd = false;
        isLoading = false;
        isAnimated = false;
        // The listener below is hung on the Main activity's spinner, so the host activity must be
        // Main or the cast fails.
        cityCode = "";

        ((Main) getActivity()).spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner holds city names; the table maps a name to the code that queries and
                // server calls expect. cityCode is set before loadChannel because the background
                // task reads the field. loadChannel skips the request while another load runs.
                String city = ((ArrayAdapter<String>) ((Main) getActivity()).spinner.getAdapter()).getItem(position);
                cityCode = tableLocation3.getCodeByName(city);
                loadChannel(true);
                // The city name, not the code, is what gets stored.
                StoreData.setChannelCity(getContext(), city);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channel, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_channel, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            startActivity(new Intent(getActivity(), ActivityChannelCreate.class));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up and listeners set on every resume, not once in onCreateView. With no
        // view, nothing is wired and no invitation is checked.
        if (getView() != null) {
            tabs_container = getView().findViewById(R.id.tabs_container);
            listView = (ListView) getView().findViewById(R.id.listview);
            // A view made anew gets the adapter kept from before (null until the first refresh).
            listView.setAdapter(adapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // oldFirstItem is the first visible row at the last scroll callback; lastItem is
                // the number of rows below the visible window.
                int oldFirstItem, lastItem;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Fetches the next page only once scrolling stops, with fewer than 5 rows left
                    // below the screen and no load running.
                    if (scrollState == SCROLL_STATE_IDLE && lastItem < 5 && !isLoading) {
                        loadChannel(false);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // With 30 rows, the first visible at 20 and 8 visible, 30 - 20 - 8 = 2 rows
                    // remain below, so an idle scroll state triggers a load.
                    lastItem = totalItemCount - firstVisibleItem - visibleItemCount;
                    if (firstVisibleItem != oldFirstItem) {
                        // A smaller first visible row means the user scrolled up, so the tab bar
                        // slides back in; a larger one slides it out.
                        if (oldFirstItem > firstVisibleItem) {
                            tabs_show();
                        } else {
                            tabs_hide();
                        }
                        oldFirstItem = firstVisibleItem;
                    }
                }
            });

            // Fills tabs in tabs_id order; refresh colors tabs[s_tab], so this must run before it.
            for (int i = 0; i < tabs_id.length; i++) {
                tabs[i] = getView().findViewById(tabs_id[i]);
            }

            tabs[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing isEnd lets paging resume in the new tab; refresh itself only
                    // re-queries the local tables and makes no server call.
                    isEnd = false;
                    s_tab = TAB_INTEREST;
                    refresh();
                }
            });
            tabs[1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isEnd = false;
                    s_tab = TAB_EVENT;
                    refresh();
                }
            });
            tabs[2].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isEnd = false;
                    s_tab = TAB_INVITE;
                    refresh();
                }
            });
            // Needs listView and tabs from the lines above, since refresh reads both.
            refresh();


            // Check Invitation from Notification
            Intent intent = getActivity().getIntent();
            // Missing id extras read as 0. INVITER_ID is removed from the activity's intent
            // afterwards, so a later resume does not reopen the dialog.
            if (intent.hasExtra("INVITER_ID")) {
                int inviter_id = intent.getIntExtra("INVITER_ID", 0);
                int channel_id = intent.getIntExtra("ID", 0);
                int subchannel_id = intent.getIntExtra("ID_SUB", 0);

                // Looked up in the local invitation table; when no row matches, the result is null
                // and no dialog is shown.
                selectedChannelInvite = tableChannelInvitation.getIDObject(inviter_id, channel_id, subchannel_id);
                if (selectedChannelInvite != null) {
                    showDialogInvite();
                }

                intent.removeExtra("INVITER_ID");
            }


            // Check Invitation from Deeplink
            String p = StoreData.getDeeplinkParameter(getContext());
            // The stored parameter is parsed in the task as a JSON array of inviter, channel and
            // sub-channel ids.
            if (p != null && !p.isEmpty()) {
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showLoading();
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        try {
                            // Needs at least three elements. A JSON error or an id that is not a
                            // number is logged, and selectedChannelInvite keeps its previous
                            // value.
                            JSONArray jsonArray = new JSONArray(p);
                            String inviter_id = jsonArray.getString(0);
                            String channel_id = jsonArray.getString(1);
                            String subchannel_id = jsonArray.getString(2);

                            // Registers the invite with the server, then fetches invitations so
                            // the local table can hold the row before the lookup below.
                            server.registerChannelInvite(inviter_id, channel_id, subchannel_id);
                            server.getChannelInvite(true);

                            selectedChannelInvite = tableChannelInvitation.getIDObject(Integer.parseInt(inviter_id), Integer.parseInt(channel_id), Integer.parseInt(subchannel_id));
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        hideLoading();
                        // refresh runs before the dialog so the invitation tab and its count
                        // include the new entry.
                        refresh();

                        if (selectedChannelInvite != null) {
                            showDialogInvite();
                        }
                    }
                }.execute(null, null, null);

                // Cleared as soon as the task starts, not when it ends, so a resume during the
                // task does not start a second one; the task has already captured p.
                StoreData.setDeeplinkParameter(getContext(), "");
            }
        }
    }

    /**
     * The row's tag decides the action. A Channel opens the channel screen with its id, type and
     * city code, and a ChannelInvite becomes selected and shows the join dialog; any other tag is
     * ignored.
     */
    View.OnClickListener itemOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object o = v.getTag();
            if (o instanceof Channel) {
                Channel c = (Channel) o;
                Intent intent = new Intent(getActivity(), ActivityChannelMain.class);
                intent.putExtra("ID", c.getChannel_id());
                intent.putExtra("TYPE", c.getChannel_type());
                intent.putExtra("CITYCODE", c.getCode());
                startActivity(intent);
            } else if (o instanceof ChannelInvite) {
                ChannelInvite c = (ChannelInvite) o;
                selectedChannelInvite = c;
                showDialogInvite();
            }
        }
    };

    /**
     * Rows whose tag is a ChannelInvite become the selection and show the reject dialog; other
     * tags are ignored.
     */
    View.OnClickListener itemOnClickReject = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object o = v.getTag();
            if (o instanceof ChannelInvite) {
                ChannelInvite c = (ChannelInvite) o;
                selectedChannelInvite = c;
                showDialogReject();
            }
        }
    };

    /**
     * Needs selectedChannelInvite to be set. A sub-channel name is shown as is and a channel name
     * gets a leading '#'; the inviter's photo is loaded into the dialog with Picasso.
     */
    void showDialogInvite() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialog_view = inflater.inflate(R.layout.dialog_invite, null);

        if (selectedChannelInvite.isSubChannel()) {
            ((TextView) dialog_view.findViewById(R.id.channel_name)).setText(selectedChannelInvite.getName());
        } else {
            ((TextView) dialog_view.findViewById(R.id.channel_name)).setText("#" + selectedChannelInvite.getName());
        }
        Picasso.with(getContext()).load(selectedChannelInvite.getInviter_photo().getURL()).into((ImageView) dialog_view.findViewById(R.id.profile_photo));
        ((TextView) dialog_view.findViewById(R.id.profile_name)).setText(selectedChannelInvite.getInviter_name());

        builder.setView(dialog_view)
                .setPositiveButton(R.string.button_join, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // acceptInvite runs before the dialog closes and reads
                        // selectedChannelInvite.
                        acceptInvite();
                        Template activity = (Template) getActivity();
                        Template.hideSoftKeyboard(activity);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Template activity = (Template) getActivity();
                        Template.hideSoftKeyboard(activity);
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Uses the same dialog layout as showDialogInvite, but the positive button rejects and a
     * channel that is not a sub-channel is labeled with getChannel_name instead of getName.
     */
    void showDialogReject() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialog_view = inflater.inflate(R.layout.dialog_invite, null);

        if (selectedChannelInvite.isSubChannel()) {
            ((TextView) dialog_view.findViewById(R.id.channel_name)).setText(selectedChannelInvite.getName());
        } else {
            ((TextView) dialog_view.findViewById(R.id.channel_name)).setText("#" + selectedChannelInvite.getChannel_name());
        }
        Picasso.with(getContext()).load(selectedChannelInvite.getInviter_photo().getURL()).into((ImageView) dialog_view.findViewById(R.id.profile_photo));
        ((TextView) dialog_view.findViewById(R.id.profile_name)).setText(selectedChannelInvite.getInviter_name());

        builder.setView(dialog_view)
                .setPositiveButton(R.string.button_reject, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Template activity = (Template) getActivity();
                        Template.hideSoftKeyboard(activity);
                        dialog.dismiss();
                        // Runs after the dialog closes; rejectInvite skips the work when nothing
                        // is selected.
                        rejectInvite();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Template activity = (Template) getActivity();
                        Template.hideSoftKeyboard(activity);
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * A sub-channel invite opens the sub-channel chat with ID_SUB added; any other opens the
     * channel screen. Both carry the invite id, channel id, type and city code, and the local
     * invitation row is left as it is.
     */
    void acceptInvite() {
        if (selectedChannelInvite.isSubChannel()) {
            Intent intent = new Intent(getActivity(), ActivitySubChannelChat.class);
            intent.putExtra("INVITE_ID", selectedChannelInvite.getId());
            intent.putExtra("ID", selectedChannelInvite.getChannel_id());
            intent.putExtra("ID_SUB", selectedChannelInvite.getSubchannel_id());
            intent.putExtra("TYPE", selectedChannelInvite.getChannelTypeInt());
            intent.putExtra("CITYCODE", selectedChannelInvite.getCity_code());
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), ActivityChannelMain.class);
            intent.putExtra("INVITE_ID", selectedChannelInvite.getId());
            intent.putExtra("ID", selectedChannelInvite.getChannel_id());
            intent.putExtra("TYPE", selectedChannelInvite.getChannelTypeInt());
            intent.putExtra("CITYCODE", selectedChannelInvite.getCity_code());
            startActivity(intent);
        }
    }

    /**
     * The background task sends the rejection to the server with the inviter id, deletes the local
     * row keyed by the invite's own id, channel id and sub-channel id, and clears the selection.
     * The list and badge are refreshed once it finishes.
     */
    void rejectInvite() {
        if (selectedChannelInvite != null) {
            new AsyncTask<String, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoading();
                }

                @Override
                protected String doInBackground(String... params) {
                    server.rejectInviteChannel(selectedChannelInvite.getInviter_id(), selectedChannelInvite.getChannel_id(), selectedChannelInvite.getSubchannel_id());
                    tableChannelInvitation.delete(selectedChannelInvite.getId(), selectedChannelInvite.getChannel_id(), selectedChannelInvite.getSubchannel_id());
                    // Cleared on the background thread, so a dialog opened after this needs a
                    // fresh selection.
                    selectedChannelInvite = null;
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
    }

    /**
     * Needs tabs, listView and the fragment's view, all set in onResume. Highlights the selected
     * tab, refills the one shared adapter from the matching table, then updates the invitation
     * badge.
     */
    void refresh() {
        // Starts as TYPE_INVITE and is replaced for TAB_INTEREST and TAB_EVENT, so any other s_tab
        // reads invitations.
        int tab_type = TableChannel.TYPE_INVITE;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setBackgroundColor(getColor(android.R.color.transparent));
        }
        tabs[s_tab].setBackgroundColor(getColor(R.color.single_action));
        if (s_tab == TAB_INTEREST) {
            tab_type = TableChannel.TYPE_INTEREST;
        } else if (s_tab == TAB_EVENT) {
            tab_type = TableChannel.TYPE_EVENT;
        }

        Cursor cursor;
        // tab_type stays TYPE_INVITE only for the invitations tab.
        if (tab_type != TableChannel.TYPE_INVITE) {
            cursor = tableChannel.getType(tab_type, cityCode);
            if (adapter == null) {
                // The adapter is built on the first refresh with that tab's cursor; later
                // refreshes only swap the cursor. The final flag is true only for the invitations
                // cursor.
                adapter = new AdapterChannel2(getContext(), height, cursor, itemOnClick, itemOnClickReject, false);
                listView.setAdapter(adapter);
            } else {
                adapter.setData(cursor, false);
            }
        } else {
            cursor = tableChannelInvitation.getAll();
            if (adapter == null) {
                adapter = new AdapterChannel2(getContext(), height, cursor, itemOnClick, itemOnClickReject, true);
                listView.setAdapter(adapter);
            } else {
                adapter.setData(cursor, true);
            }
        }

        // A second invitation query, made whatever the tab, only for the badge count; only this
        // cursor is closed here, since the list cursor belongs to the adapter.
        cursor = tableChannelInvitation.getAll();
        String t = "x";
        // Counts under 10 show the number and 10 or more show "x": 3 shows "3", 12 shows "x". Zero
        // hides both the badge and the invitation tab.
        if (cursor.getCount() < 10) {
            t = String.valueOf(cursor.getCount());
        }
        if (cursor.getCount() == 0) {
            getView().findViewById(R.id.tab_invitation_sign).setVisibility(View.GONE);
            getView().findViewById(tabs_id[TAB_INVITE]).setVisibility(View.GONE);
        } else {
            ((TextView) getView().findViewById(R.id.tab_invitation_sign)).setText(t);
            getView().findViewById(R.id.tab_invitation_sign).setVisibility(View.VISIBLE);
            getView().findViewById(tabs_id[TAB_INVITE]).setVisibility(View.VISIBLE);
        }
        cursor.close();
    }

    /**
     * Drops the call while a load runs, and a next-page call after the last page. isLoading is set
     * in onPreExecute, which runs on the calling thread during execute, so a second call right
     * after is already refused.
     */
    void loadChannel(final boolean isReset) {
        if ((isEnd && !isReset) || isLoading)
            return;
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                isLoading = true;
                showLoading();
            }

            @Override
            protected String doInBackground(String... params) {
                // For invitations, isEnd is set when getChannelInvite(false) returns false.
                if (s_tab == TAB_INVITE) {
                    isEnd = !server.getChannelInvite(false);
                } else {
                    // index starts at TYPE_EVENT and is narrowed by s_tab. A reset clears isEnd
                    // and fetches with getChannel for the city; otherwise getChannelPartial
                    // fetches the next page for the tab type, and a false result sets isEnd.
                    int index = TableChannel.TYPE_EVENT;
                    if (s_tab == TAB_INTEREST) index = TableChannel.TYPE_INTEREST;
                    if (s_tab == TAB_EVENT) index = TableChannel.TYPE_EVENT;
                    if (isReset) {
                        isEnd = false;
                        server.getChannel(cityCode);
                    } else {
                        isEnd = !server.getChannelPartial(cityCode, index, isReset);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // refresh runs before isLoading is cleared, so a scroll callback during it cannot
                // start another load.
                refresh();
                isLoading = false;
                hideLoading();
            }
        }.execute(null, null, null);
    }

    /**
     * Slides the tab bar up by its own height over 500 ms. While a slide runs, isAnimated makes
     * this call do nothing; the flag clears on end or cancel.
     */
    void tabs_hide() {
        if (tabs_container != null && !isAnimated) {
            tabs_container.animate()
                    .translationY(-tabs_container.getHeight())
                    .setDuration(500)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            isAnimated = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            isAnimated = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            isAnimated = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        }
    }

    /**
     * Slides the tab bar back to its resting place over 500 ms, under the same isAnimated guard as
     * tabs_hide.
     */
    void tabs_show() {
        if (tabs_container != null && !isAnimated) {
            tabs_container.animate()
                    .translationY(0)
                    .setDuration(500)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            isAnimated = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            isAnimated = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            isAnimated = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        }
    }
}
