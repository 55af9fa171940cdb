/*
 * Lists discovery places from a local table in a RecyclerView, filtered through a search box in
 * the options menu. onCreate starts a server fetch into the table. onResume binds the list and
 * fills it, and the fetch's completion fills it again once the list exists. Each change of the
 * search text re-queries the table with the trimmed text. Tapping a row opens a detail screen with
 * the place id; the other row buttons only pass the not_implement string to showToast.
 */
package com.vellavan.wander2.Fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellavan.wander2.Activity.ActivityDiscoveryDetail;
import com.vellavan.wander2.Adapter.AdapterDiscovery;
import com.vellavan.wander2.R;
import com.vellavan.wander2.model.Discovery;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.table.TableDiscovery;

public class FragmentDiscovery extends Templete {

    AdapterDiscovery adapter;
    RecyclerView recyclerView;
    TableDiscovery tableDiscovery;
    SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Built before loadDiscovery starts, since its completion may call refresh, which queries
        // this table.
        tableDiscovery = new TableDiscovery(getActivity());
        loadDiscovery();
    }

    /** The places from the server into the local table, then the list again. */
    void loadDiscovery() {
        final Server server = new Server(getActivity());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The boolean result is not checked; the list is refreshed either way.
                return server.getDiscovery();
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // recyclerView is null until the first onResume; in that case onResume's own
                // refresh reads the table.
                if (recyclerView != null) refresh("");
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discovery, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is looked up again on every resume, since the fragment's view may have been
        // made anew.
        recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        refresh("");
    }

    View.OnClickListener onClickOpen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row's tag must be a Discovery, or this cast fails.
            Discovery discovery = (Discovery) v.getTag();
            Intent intent = new Intent(getActivity(), ActivityDiscoveryDetail.class);
            intent.putExtra("ID", discovery.getPlace_id());
            startActivity(intent);
        }
    };

    View.OnClickListener onClickJoin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showToast(R.string.not_implement);
        }
    };

    View.OnClickListener onClickOut = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showToast(R.string.not_implement);
        }
    };

    View.OnClickListener onClickLiving = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showToast(R.string.not_implement);
        }
    };

    View.OnClickListener onClickGoing = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showToast(R.string.not_implement);
        }
    };

    /**
     * The adapter is built once; later calls only swap in the new cursor, which is not closed
     * here. It is set on the list each time, as the page's view may have been made anew.
     */
    void refresh(String key) {
        Cursor cursor = tableDiscovery.getName(key);
        if (adapter == null) {
            adapter = new AdapterDiscovery(getActivity(), cursor, onClickOpen, onClickJoin, onClickOut, onClickLiving, onClickGoing);
        } else {
            adapter.setData(cursor);
        }
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_discovery, menu);

        // With no activity attached, the search view is not set up and no filtering takes place.
        if (getActivity() != null) {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting does nothing further because the list is already filtered on
                    // every keystroke.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String key) {
                    // Surrounding spaces are trimmed before the query, so "  cafe " searches for
                    // "cafe".
                    refresh(key.trim());
                    return true;
                }
            });
        }
    }
}
