/*
 * Rebuilds the room list from a fresh TableMessage cursor every time refresh runs. On resume it
 * draws the stored rows at once, registers for refresh broadcasts and asks the server for rooms in
 * the background. When that succeeds it starts the realtime helper and draws again. Broadcasts
 * reach the page only between resume and pause, and a tap passes the row's tag to the chat detail
 * screen as "ROOM".
 */
package com.vellavan.wander2.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellavan.wander2.Activity.ActivityChatDetail;
import com.vellavan.wander2.Adapter.AdapterMessages;
import com.vellavan.wander2.App;
import com.vellavan.wander2.R;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.table.TableMessage;

/**
 * Main's messages page: the one-to-one rooms from the local table, newest first, with the unread
 * flag and the blocked sign. Each resume fetches the rooms from the server and listens to them; a
 * tap opens the room's thread.
 */
public class FragmentMessages extends Templete {

    RecyclerView recyclerView;
    AdapterMessages adapter;
    TableMessage tableMessage;
    Server server;
    App app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is attached in onCreate, so getActivity is available; the App supplies the
        // shared realtime helper.
        app = (App) getActivity().getApplication();
        tableMessage = new TableMessage(getActivity());
        server = new Server(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the two calls stay paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter(App.ACTION_REFRESH));
        // The stored rows are shown before the server answers and shown again after it.
        refresh();
        loadRooms();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    /** Kind 1 is a change in the single chats. */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other kinds, such as 2 for channels, are ignored here.
            if (intent.getIntExtra("kind", 0) == 1) {
                refresh();
            }
        }
    };

    View.OnClickListener onClickRoom = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ActivityChatDetail.class);
            // The row's tag must be the room key as a String, or the cast throws.
            intent.putExtra("ROOM", (String) v.getTag());
            startActivity(intent);
        }
    };

    /** Rooms from the server, then a listener on each stored room. */
    void loadRooms() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return server.getRoom();
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // The fragment may be detached when the task ends, and a null getActivity skips
                // the UI work; a false result leaves the list as it was.
                if (ok && getActivity() != null) {
                    app.getFirebase().start();
                    refresh();
                }
            }
        }.execute();
    }

    @Override
    public void refreshFragment() {
        refresh();
    }

    void refresh() {
        // Before onCreateView there is no list to fill, so a refresh from the receiver or the
        // server task does nothing.
        if (recyclerView == null) return;
        Cursor cursor = tableMessage.getAll();
        // A new adapter with a new cursor is built each time, so the list matches the table as it
        // is at this moment.
        adapter = new AdapterMessages(getActivity(), onClickRoom, cursor);
        recyclerView.setAdapter(adapter);
    }
}
