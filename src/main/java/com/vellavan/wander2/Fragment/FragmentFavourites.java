/*
 * Shows the favourite users stored in a local table as a searchable list, read through a cursor
 * that an adapter displays. refresh runs the search over username, first name and last name, shows
 * or hides the empty-state text, and either builds the adapter once or hands it the new cursor.
 * onResume wires the RecyclerView with a scroll listener: near the end of the list it fetches
 * server details for favourites still lacking data, stores them, and refreshes with the current
 * query. Row taps open the user's profile with the user serialized as JSON. Chat taps go through
 * showChat, which opens the room directly if local messages exist, and otherwise first starts the
 * chat on the server.
 */
package com.vellavan.wander2.Fragment;

import android.app.SearchManager;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.logansquare.LoganSquare;
import com.vellavan.wander2.Activity.ActivityChatDetail;
import com.vellavan.wander2.Activity.ActivityUserProfile;
import com.vellavan.wander2.Adapter.AdapterFavourites;
import com.vellavan.wander2.R;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.ChatSingle;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.table.TableFavUser;
import com.vellavan.wander2.table.TableMessage;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Builds on Templete, from which refreshFragment is overridden below and showLoading and
 * hideLoading are inherited for showChat.
 */
public class FragmentFavourites extends Templete{

    RecyclerView recyclerView;
    AdapterFavourites adapter;
    TableFavUser tableFavUser;
    Server server;
    fbUser user;
    TableMessage tableMessage;

    /**
     * Result of the latest refresh; the scroll listener reads its row count, and each new one
     * replaces the adapter's cursor.
     */
    Cursor cursor;

    /**
     * Both listeners are made once in onCreate and passed to the adapter when it is first built;
     * each reads the fbUser from the clicked view's tag.
     */
    View.OnClickListener onClickListener;
    View.OnClickListener onClickChatListener;

    SearchView searchView;
    /**
     * Set by showChat before its AsyncTask starts, so onPostExecute opens the room computed for
     * that tap.
     */
    String room;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The tables, server client and current user all need a Context; with no attached activity
        // they stay null.
        if(getActivity()!=null){
            tableFavUser=new TableFavUser(getActivity());
            server=new Server(getActivity());
            user= StoreData.getMe(getActivity());
            tableMessage=new TableMessage(getActivity());
        }
        onClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getActivity(),ActivityUserProfile.class);
                fbUser user=(fbUser)v.getTag();
                // A view whose tag holds no user does nothing on tap.
                if(user!=null){
                    try {
                        // The profile screen receives the user as a JSON string under USER_DATA;
                        // if serializing fails, nothing opens.
                        String user_data=LoganSquare.serialize(user);
                        intent.putExtra("USER_DATA",user_data);
                        startActivity(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        onClickChatListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChat(v);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favourites,container,false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fav,menu);
        if(getActivity()!=null){
            SearchManager searchManager = (SearchManager)getActivity().getSystemService(getActivity().SEARCH_SERVICE);
            searchView =
                    (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setSubmitButtonEnabled(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submit is consumed and ignored, because filtering already happens as the
                    // text changes.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every keystroke re-runs the query; trimming makes " ann " and "ann" search
                    // the same.
                    refresh(newText.trim());
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, so no selection here reaches the activity's own
        // handler.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getView()!=null){
            // Wiring happens in onResume, not onCreateView, so each resume installs a fresh layout
            // manager and scroll listener.
            recyclerView=(RecyclerView)getView().findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int lastVisibleItemPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                    // Near the end of the list: fetch details for favourites not loaded yet
                    if (lastVisibleItemPosition > cursor.getCount()-5) {
                        new AsyncTask<String,Void,String>() {
                            @Override
                            protected String doInBackground(String... params) {
                                String result="";
                                // Takes up to 50 ids of favourites without details; with none, the
                                // result stays empty and onPostExecute skips the refresh.
                                ArrayList<Integer>ids=tableFavUser.getEmptyData(50);
                                if(ids.size()>0){
                                    fbUser[]users=server.getUserDetail(ids);
                                    tableFavUser.insert(users);
                                    result="OK";
                                }


                                return result;
                            }

                            @Override
                            protected void onPostExecute(String s) {
                                super.onPostExecute(s);
                                if(s!=null&&s.equals("OK")){
                                    if(searchView!=null){
                                        // Refreshes with the text still in the search box, so the
                                        // list keeps its current filter after new details arrive.
                                        refresh(searchView.getQuery().toString());
                                    }else{
                                        refresh("");
                                    }

                                }
                            }
                        }.execute(null, null, null);
                    }
                }
            });
            // A view made anew gets the adapter kept from before (null before the first load).
            recyclerView.setAdapter(adapter);
            refresh("");
        }
    }
    void refresh(String search){
        if(getActivity()!=null){
            cursor=tableFavUser.getSearch(search,new String[]{"username","firstname","lastname"});
            if(getView()!=null){
                if(getView().findViewById(R.id.empty_text)!=null){
                    // The empty text shows whenever the query returns no rows, whether the table
                    // is empty or the search matched nothing.
                    if(cursor.getCount()>0){
                        getView().findViewById(R.id.empty_text).setVisibility(View.GONE);
                    }else{
                        getView().findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
                    }
                }
            }

            // The adapter is built only once, with the user's interests. Later calls swap in the
            // new cursor instead of building a new adapter.
            if(adapter==null){
                // The user is loaded again here in case it was unavailable when onCreate ran.
                if(user==null){
                    user= StoreData.getMe(getActivity());
                }
                adapter=new AdapterFavourites(getActivity(),cursor,user.getInterests(),onClickListener,onClickChatListener);
                if(recyclerView!=null){
                    recyclerView.setAdapter(adapter);
                }
            }else{
                adapter.setCursor(cursor);
            }
        }
    }
    public void showChat(View v){
        fbUser u=(fbUser) v.getTag();
        ChatSingle chat=new ChatSingle();
        chat.setId(u.getId());
        // The room key comes from the other user's id set on the ChatSingle, combined with the
        // current user's id by getRoom.
        room=chat.getRoom(user.getId());
        Cursor c=tableMessage.getRoomInternal(room);
        // No local messages for this room means the chat may not exist on the server yet.
        if(c.getCount()==0){
            // No local room yet: start the chat on the server before opening it
            new AsyncTask<fbUser,Void,String>(){
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoading();
                }

                @Override
                protected String doInBackground(fbUser... params) {
                    // startChat runs before getRoom. Their results are not checked, so
                    // onPostExecute opens the room either way.
                    server.startChat(params[0]);
                    server.getRoom();
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    hideLoading();
                    openChatroom(room);
                }
            }.execute(u);

        }else{
            openChatroom(room);
        }
        // The cursor only supplies the message count, so it is closed right after the check; the
        // async path does not use it.
        c.close();
    }
    void openChatroom(String room){
        Intent intent=new Intent(getActivity(), ActivityChatDetail.class);
        intent.putExtra("ROOM",room);
        startActivity(intent);
    }

    @Override
    public void refreshFragment() {
        // Reloads with an empty search, clearing the filter even if the search box still shows
        // text.
        refresh("");
    }
}
