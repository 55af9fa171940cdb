/*
 * Shows the members of a channel or sub-channel chosen by the ID, ID_SUB and CITYCODE intent
 * extras, read from a local member table that server calls fill page by page. Each resume reads
 * the stored channel for the title, member-count label and owner id, then wipes that channel's
 * rows and fetches the first page; scrolling near the end fetches more using the page token the
 * server last returned. Rows open a profile or a one-to-one chat; when the chat room has no local
 * rows it is first started on the server and the room list reloaded. The invite button hands the
 * same three extras on to ActivityChannelInvite.
 */
package com.vellavan.wander2.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.vellavan.wander2.Adapter.AdapterChannelMember;
import com.vellavan.wander2.R;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.ChannelMember;
import com.vellavan.wander2.model.ChatSingle;
import com.vellavan.wander2.model.MyChannel;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.table.TableChannel;
import com.vellavan.wander2.table.TableChannelMember;
import com.vellavan.wander2.table.TableMessage;
import com.vellavan.wander2.table.TableMyChannel;
import com.vellavan.wander2.table.TableSubChannel;

public class ActivityChannelMember extends Template{
    Server server;
    /**
     * Page token sent to and returned by the member calls; "0" asks for the first page.
     */
    String page="0";
    /**
     * Member-count label built on resume and passed to the adapter with each cursor.
     */
    String count;
    TableChannelMember table;
    TableMessage tableMessage;
    TableMyChannel tableMyChannel;
    Cursor c;
    RecyclerView list;
    SwipeRefreshLayout swipeRefreshLayout;
    AdapterChannelMember adapter;
    /**
     * An id_sub of 0 means a top-level channel; any other value means a sub-channel.
     */
    int id=-1,id_sub=0;
    fbUser user;
    TableChannel tableChannel;
    TableSubChannel tableSubChannel;
    MyChannel myChannel;
    /**
     * Kept in a field so the chat task's onPostExecute can open the room it was started for.
     */
    String single_chat_room;
    String cityCode;
    /**
     * Stays -1 when the channel is not stored; handed to the adapter with the member rows.
     */
    int owner_id=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_member);
        server=new Server(this);
        table=new TableChannelMember(this);
        tableMessage=new TableMessage(this);
        page="0";
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        list=(RecyclerView)findViewById(R.id.recyclerView);
        user= StoreData.getMe(this);
        tableChannel=new TableChannel(getApplicationContext());
        tableMyChannel=new TableMyChannel(getApplicationContext());
        tableSubChannel=new TableSubChannel(getApplicationContext());
        swipeRefreshLayout=(SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        // A pull-to-refresh does the same full reload as a resume.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadChannelMember(true);
            }
        });
        cityCode="";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ID defaults to -1 and ID_SUB to 0, so an intent without ID_SUB is treated as a top-level
        // channel.
        id=getIntent().getIntExtra("ID",-1);
        id_sub=getIntent().getIntExtra("ID_SUB",0);
        cityCode=getIntent().getStringExtra("CITYCODE");
        if(cityCode==null){
            cityCode="";
        }
        // The stored channel supplies the title, the member count and the city code used for
        // server calls.
        myChannel=tableMyChannel.getObject(id,id_sub, cityCode);
        owner_id=-1;
        if(myChannel!=null){
            owner_id=myChannel.getOwner_id();
        }else{
            // Not stored: a blank channel under the intent's keys, so the title shows no name, the
            // count reads 0 and the members are asked for with the intent's city code.
            myChannel=new MyChannel();
            myChannel.setCity_code(cityCode);
            myChannel.setName("");
            myChannel.setChannel_name("");
        }
        // A sub-channel title uses channel_name, a top-level one uses name.
        if(id_sub>0){
            setTitle("#"+myChannel.getChannel_name());
        }else{
            setTitle("#"+myChannel.getName());
        }
        // Only counts above 1 take the plural resource, so 0 and 1 both use the single form; 5
        // members use the plural one.
        if(myChannel.getCount()>1){
            count=getString(R.string.text_channel_member_count,myChannel.getCount());
        }else{
            count=getString(R.string.text_channel_member_count_single,myChannel.getCount());
        }
        // Every resume reloads from the first page, replacing what an earlier visit stored.
        loadChannelMember(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id shadows the channel id field.
        int id = item.getItemId();
        boolean result=false;
        if (id == android.R.id.home) {
            finish();
            result=true;
        }
        if(!result){
            result=super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void buttonInvite(View view){
        // With the default id of -1 the button does nothing.
        if(id>0) {
            Intent intent = new Intent(this, ActivityChannelInvite.class);
            intent.putExtra("ID", id);
            intent.putExtra("CITYCODE",cityCode);
            intent.putExtra("ID_SUB", id_sub);
            startActivity(intent);
        }
    }

    /**
     * Reads the stored members for the current channel; the adapter and scroll listener are set up
     * on the first call, later calls only pass the new cursor and count label.
     */
    void refresh(){
        c=table.getAll(id,id_sub, cityCode);
        if(c.getCount()>0){
            findViewById(R.id.empty_text).setVisibility(View.GONE);
        }else{
            findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
        }
        if(adapter==null) {
            adapter=new AdapterChannelMember(this, c,onClickProfile,onClickMsg,count, owner_id);
            list.setAdapter(adapter);
            list.setLayoutManager(new LinearLayoutManager(this));
            list.setItemAnimator(new DefaultItemAnimator());
            ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition();
            // Fires when the last visible position passes count minus 5: with 20 rows, showing
            // position 16 or later starts a fetch, and each such scroll event starts its own.
            list.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int last=((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    // load the next page when nearing the end of the list
                    if(last>c.getCount()-5){
                        loadChannelMember(false);
                    }
                }
            });
        }else {
            adapter.setCursor(c,count);
        }
    }

    /**
     * true: shows the loading overlay, wipes the stored members for this channel and fetches from
     * the first page. false: fetches the next page quietly into the same table. Both refresh the
     * list and stop the swipe spinner.
     */
    void loadChannelMember(boolean isLoading){
        // On a full load the table is wiped before the server call, so the list then holds the
        // first page only.
        if(isLoading) {
            new AsyncTask<Integer, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoading();
                }
                @Override
                protected String doInBackground(Integer... id) {
                    // The task's parameter named id shadows the field, so the field is reached
                    // through ActivityChannelMember.this.
                    if (id_sub==0) {
                        table.deleteAll(ActivityChannelMember.this.id,0, cityCode);
                        // The returned token is kept in page for the next scroll-triggered fetch.
                        page=server.getChannelMember(ActivityChannelMember.this.id, "0", myChannel.getCity_code());
                    } else {
                        table.deleteAll(ActivityChannelMember.this.id,ActivityChannelMember.this.id_sub, cityCode);
                        page=server.getSubChannelMember(ActivityChannelMember.this.id,ActivityChannelMember.this.id_sub, "0", myChannel.getCity_code());
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(String jsonData) {
                    super.onPostExecute(jsonData);
                    refresh();
                    hideLoading();
                    swipeRefreshLayout.setRefreshing(false);
                }

            }.execute(null, null, null);
        }else{
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... string) {
                    if (id_sub == 0) {
                        // Continues from the token the previous call returned.
                        page = server.getChannelMember(ActivityChannelMember.this.id,page, myChannel.getCity_code());
                    } else {
                        page = server.getSubChannelMember(ActivityChannelMember.this.id, id_sub,page, myChannel.getCity_code());
                    }
                    return "";
                }

                @Override
                protected void onPostExecute(String jsonData) {
                    super.onPostExecute(jsonData);
                    // The list is re-queried after every page, so new rows appear from the table
                    // rather than from the response.
                    refresh();
                    swipeRefreshLayout.setRefreshing(false);
                }

            }.execute(null, null, null);
        }
    }

    View.OnClickListener onClickProfile=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A row whose tag holds no member is ignored; otherwise the profile opens by the
            // member's id under ID.
            ChannelMember channelMember=(ChannelMember)view.getTag();
            if(channelMember!=null) {
                Intent intent = new Intent(getApplicationContext(), ActivityUserProfile.class);
                intent.putExtra("ID", channelMember.getId());
                startActivity(intent);
            }
        }
    };

    View.OnClickListener onClickMsg=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final ChannelMember channelMember=(ChannelMember)view.getTag();
            showChat(channelMember);
        }
    };

    /**
     * The room name is derived from the member's id and the current user's id. With no local rows
     * for that room, the server starts the chat and the room list is fetched in the background
     * before the room opens; otherwise it opens at once.
     */
    public void showChat(ChannelMember channelMember){
        ChatSingle chatSingle=new ChatSingle();
        chatSingle.setId(channelMember.getId());
        single_chat_room=chatSingle.getRoom(user.getId());
        Cursor c=tableMessage.getRoomInternal(single_chat_room);
        if(c.getCount()==0) {
            new AsyncTask<Integer, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoading();
                }
                @Override
                protected String doInBackground(Integer... id) {
                    server.startChat(id[0]);
                    server.getRoom();
                    return null;
                }
                @Override
                protected void onPostExecute(String jsonData) {
                    super.onPostExecute(jsonData);
                    hideLoading();
                    openChatroom(single_chat_room);
                }
            }.execute(channelMember.getId());
        }else{
            openChatroom(single_chat_room);
        }
        // Closed on both paths; the background task works from single_chat_room, not from this
        // cursor.
        c.close();
    }

    void openChatroom(String room){
        Intent intent=new Intent(this,ActivityChatDetail.class);
        intent.putExtra("ROOM",room);
        startActivity(intent);
    }

}
