/*
 * Lists the user's channels from a local table in a RecyclerView, filtered by the text typed into
 * the options-menu SearchView, and shows an empty-state text instead when nothing matches. Three
 * things reload the list through refresh(): onResume, each change to the search text, and a local
 * refresh broadcast handled through refreshFragment. refresh() builds the adapter once and later
 * only hands it each new cursor. Tapping a row opens either the main channel screen or a
 * subchannel chat, and both get the same four extras.
 */
package com.vellavan.wander2.Fragment;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellavan.wander2.Activity.ActivityChannelMain;
import com.vellavan.wander2.Activity.ActivitySubChannelChat;
import com.vellavan.wander2.Adapter.AdapterMyChannel;
import com.vellavan.wander2.App;
import com.vellavan.wander2.R;
import com.vellavan.wander2.model.MyChannel;
import com.vellavan.wander2.table.TableMyChannel;

public class FregmentMyChannel extends Templete {
    TableMyChannel table;
    RecyclerView list;
    TextView emptyText;
    AdapterMyChannel adapter;
    SearchView searchView;
    String search;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        table = new TableMyChannel(getContext());

        // Starts empty and is replaced on each query change, so every refresh filters by the
        // latest text.
        search = "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up here rather than in onCreateView, so list and emptyText stay null
        // until the first resume.
        if (getView() != null) {
            list = (RecyclerView) getView().findViewById(R.id.recyclerView);
            emptyText = (TextView) getView().findViewById(R.id.empty_text);

            list.setLayoutManager(new LinearLayoutManager(getContext()));
            list.setItemAnimator(new DefaultItemAnimator());
            // A view made anew gets the adapter kept from before (null until some rows came).
            list.setAdapter(adapter);

            refresh();
            // Registered only while resumed; onPause removes it, so broadcasts arriving while
            // paused do not reload the list.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter(App.ACTION_REFRESH));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    /**
     * Channel activity (kind 2) re-sorts the list and its new-message marks.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("kind", 0) == 2) {
                refreshFragment();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_channel, container, false);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_my_channel, menu);
        if (getActivity() != null) {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setSubmitButtonEnabled(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Consumes the submit without acting, because filtering already happens on
                    // every keystroke in onQueryTextChange.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    search = query;
                    refresh();
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing is handled here; the search item works through the SearchView listener set
        // above.
        return super.onOptionsItemSelected(item);
    }

    void refresh() {
        // A fresh cursor is queried on every call, so the list always matches the current search
        // text.
        Cursor c = table.search(search);
        if (c.getCount() == 0) {
            // An empty cursor is closed here and never given to the adapter, which keeps its
            // earlier cursor while the list is hidden.
            c.close();
            emptyText.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);

            // The adapter and its click listener are made on the first non-empty result only;
            // later results just swap the cursor in.
            if (adapter == null) {
                adapter = new AdapterMyChannel(getContext(), c, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Expects the clicked row's view tag to hold the MyChannel for that row.
                        MyChannel channel = (MyChannel) view.getTag();
                        // A subchannel id of 0 marks a top-level channel, which opens
                        // ActivityChannelMain with ID_SUB 0; any other id opens the subchannel
                        // chat.
                        if (channel.getSubchannel_id()==0) {
                            Intent intent = new Intent(getContext(), ActivityChannelMain.class);

                            intent.putExtra("ID", channel.getChannel_id());
                            intent.putExtra("ID_SUB", 0);
                            intent.putExtra("TYPE", channel.getTypeInt());
                            intent.putExtra("CITYCODE", channel.getCity_code());

                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getContext(), ActivitySubChannelChat.class);

                            intent.putExtra("ID", channel.getChannel_id());
                            intent.putExtra("ID_SUB", channel.getSubchannel_id());
                            intent.putExtra("TYPE", channel.getTypeInt());
                            intent.putExtra("CITYCODE", channel.getCity_code());

                            startActivity(intent);
                        }
                    }
                });
                list.setAdapter(adapter);
            } else {
                adapter.setData(c);
            }
        }
    }

    @Override
    public void refreshFragment() {
        super.refreshFragment();
        // Skips the reload when list is still null, because refresh() would touch views that
        // onResume has not looked up yet.
        if (list != null) {
            refresh();
        }
    }
}
