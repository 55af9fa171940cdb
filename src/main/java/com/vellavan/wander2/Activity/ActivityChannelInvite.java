/*
 * Lets the user invite people to a channel or sub-channel, chosen by the intent's ID, ID_SUB and
 * CITYCODE extras. Each resume rebuilds a buffer table of candidate users from favourites and chat
 * rooms, then lists it through a cursor that the search box filters. Tapping a row's select
 * control toggles that user's id in selected_user, a list read by both the adapter and the invite
 * button. Invites go out either as server invites plus notifications to the selected ids, run in
 * the background, or as a deep link shared through the system share sheet or the Facebook message
 * or share dialog; that link is requested on resume only while deeplink is still unset.
 */
package com.vellavan.wander2.Activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.vellavan.wander2.Adapter.AdapterChannelInvite;
import com.vellavan.wander2.R;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.Channel;
import com.vellavan.wander2.model.ChatSingle;
import com.vellavan.wander2.model.SubChannel;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.table.TableChannel;
import com.vellavan.wander2.table.TableFavUser;
import com.vellavan.wander2.table.TableMessage;
import com.vellavan.wander2.table.TableStoargeProfile;
import com.vellavan.wander2.table.TableSubChannel;
import com.vellavan.wander2.table.TableUserBuffer;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;

public class ActivityChannelInvite extends Template{
    /**
     * Cursor over the buffer table for the current search; each refresh replaces it and hands it
     * to the adapter.
     */
    Cursor c;
    TableMessage tableMessage;
    TableFavUser tableFavUser;
    TableUserBuffer table;
    TableSubChannel tableSubChannel;
    /**
     * An id_sub of 0 means a top-level channel; any other value means a sub-channel of channel id.
     */
    int id,id_sub;
    String cityCode;
    Menu menu;
    SearchView searchView;
    AdapterChannelInvite adapter;
    RecyclerView list;
    /**
     * Ids of the ticked users; the same list instance is given to the adapter, so both see every
     * toggle.
     */
    ArrayList<Integer> selected_user;
    TextView empty_text;
    TextView button_invite;
    Channel channel;
    SubChannel subChannel;
    TableChannel tableChannel;
    Server server;
    fbUser me;
    /**
     * Filled asynchronously by the link listener in onResume; it stays unset until that callback
     * runs.
     */
    String deeplink;

    /**
     * Only builds views, tables and the server helper; the channel lookup and list filling happen
     * in onResume from the current intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_invite);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        list=(RecyclerView)findViewById(R.id.recyclerView);
        setTitle(R.string.title_activity_channel_invite);
        tableMessage=new TableMessage(this);
        tableFavUser=new TableFavUser(this);
        table=new TableUserBuffer(this);
        selected_user=new ArrayList<>();
        empty_text=(TextView)findViewById(R.id.empty_text);
        button_invite=(TextView)findViewById(R.id.button_invite);
        tableChannel=new TableChannel(getApplicationContext());
        tableSubChannel=new TableSubChannel(getApplicationContext());
        server=new Server(getApplicationContext());
        me= StoreData.getMe(getApplicationContext());
        cityCode="";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ID defaults to -1 and ID_SUB to 0, so an intent without ID_SUB takes the channel branch
        // below.
        id = getIntent().getIntExtra("ID", -1);
        id_sub = getIntent().getIntExtra("ID_SUB", 0);
        cityCode = getIntent().getStringExtra("CITYCODE");
        // A missing extra becomes "" so the channel lookup gets a non-null city code.
        if(cityCode==null){
            cityCode = "";
        }
        if (id_sub == 0) {
            channel = tableChannel.getIDObject(id,cityCode);
            // A link is requested only when none is stored yet; the listener stores the url and
            // hides the overlay shown here.
            if (deeplink == null || deeplink.isEmpty()) {
                showLoading();
                com.vellavan.wander2.server.Branch.GenerateLink(channel, getApplicationContext(), new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        deeplink = url;
                        hideLoading();
                    }
                });
            }
        }else{
            // The sub-channel is looked up by channel id and sub id alone, without the city code.
            subChannel = tableSubChannel.getIDObject(id,id_sub);
            if (deeplink == null || deeplink.isEmpty()) {
                showLoading();
                com.vellavan.wander2.server.Branch.GenerateLink(subChannel, getApplicationContext(), new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        deeplink = url;
                        hideLoading();
                    }
                });
            }
        }
        // The buffer is rebuilt before the first query so the list reflects current favourites and
        // chats; an empty search lists every buffered user.
        copyUser();
        refresh("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_channel_invite, menu);
        this.menu=menu;
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                refresh(query);
                return true;
            }
        });
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the screen; the item is still passed to the superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Matches the search text against first name, last name and username in the buffer. The
     * adapter and its two click listeners are built on the first call only; later calls just swap
     * the cursor, so selected_user carries over between searches.
     */
    void refresh(String search){
        c= table.getSearch(search, new String[]{"firstname", "lastname", "username"});
        if(c.getCount()>0){
            empty_text.setVisibility(View.GONE);
        }else{
            empty_text.setVisibility(View.VISIBLE);
        }
        refresh_button();
        if(adapter==null) {
            list.setLayoutManager(new LinearLayoutManager(this));
            list.setItemAnimator(new DefaultItemAnimator());
            adapter=new AdapterChannelInvite(getApplicationContext(), c, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each row's view carries its fbUser as the tag.
                    fbUser user=(fbUser)view.getTag();
                    openProfile(user);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fbUser user=(fbUser)view.getTag();
                    // A boxed Integer makes remove() drop by value: with the list [7, 3], removing
                    // Integer 3 leaves [7], while remove(3) as an int would be read as an index
                    // past the end.
                    Integer i=new Integer(user.getId());
                    if(selected_user.contains(i)){
                        selected_user.remove(i);
                    }else{
                        selected_user.add(i);
                    }
                    // Every row is redrawn so the ticks follow selected_user, then the button
                    // label is updated.
                    adapter.notifyDataSetChanged();
                    refresh_button();
                }
            }, selected_user);
            list.setAdapter(adapter);
        }else{
            adapter.setCursor(c);
        }
    }

    /**
     * Sends invites on a background thread and closes the screen when done; channel decides the
     * branch because it is assigned only on the ID_SUB == 0 path.
     */
    public void buttonInviteFriend(View view){
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(String... params) {
                if(channel!=null) {
                    // For username ann and channel food the text is "@ann wants you to join
                    // #food"; the sub-channel text has no "#".
                    String msg="@"+me.getUsername()+" wants you to join #"+channel.getName();
                    for (int user_id : selected_user) {
                        server.inviteChannel(channel, user_id);
                        // A top-level invite passes 0 as the sub id and the channel code; the
                        // sub-channel branch passes its own id and city code.
                        app.sendMessageNotificationChannelInvite(user_id,msg,channel.getChannel_id(),0,channel.getCode());
                    }
                }else{
                    String msg="@"+me.getUsername()+" wants you to join "+subChannel.getName();
                    for (int user_id : selected_user) {
                        server.inviteSubChannel(subChannel, user_id);
                        app.sendMessageNotificationChannelInvite(user_id,msg,subChannel.getChannel_id(),subChannel.getId(),subChannel.getCityCode());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String jsonData) {
                super.onPostExecute(jsonData);
                hideLoading();
                showToast(R.string.friend_invited);
                // Runs after every selected id has been sent, then a toast confirms and the
                // activity finishes.
                finish();
            }

        }.execute(null,null,null);
    }

    /**
     * Plain text through the system chooser; the message ends with the current deeplink.
     */
    public void buttonInviteShare(View view){
        final String title="Share Channel";
        final String msg="Saw this and thought of you. I got you an invite here: "+deeplink;
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(sharingIntent, title));
    }

    public void buttonInviteFB(View view){
        String channelName;
        // The sub-channel name is used as is, while a top-level channel name gets a "#" prefix.
        if(subChannel!=null){
            channelName=subChannel.getName();
        }else{
            channelName="#"+channel.getName();
        }
        // The message dialog is preferred when it can show link content; otherwise the share
        // dialog gets identical content.
        if (MessageDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent fbShare = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(deeplink))
                    .setContentTitle("Invitation To Wander Channel")
                    .setImageUrl(Uri.parse("http://app.example/images/share.jpg"))
                    .setContentDescription("You've been invited to join "+channelName+" on Wander. Tap this link to join: "+deeplink).build();
            MessageDialog.show(ActivityChannelInvite.this, fbShare);
        } else {
            ShareLinkContent fbShare = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(deeplink))
                    .setContentTitle("Invitation To Wander Channel")
                    .setImageUrl(Uri.parse("http://app.example/images/share.jpg"))
                    .setContentDescription("You've been invited to join "+channelName+" on Wander. Tap this link to join: "+deeplink).build();
            ShareDialog.show(ActivityChannelInvite.this, fbShare);
        }
    }

    /**
     * Hidden with nothing selected; otherwise the label is formatted with the count, so three
     * ticks pass 3 to the string resource.
     */
    void refresh_button(){
        if(selected_user.isEmpty()){
            button_invite.setVisibility(View.GONE);
        }else{
            button_invite.setVisibility(View.VISIBLE);
            button_invite.setText(getString(R.string.button_invite_friends_number,selected_user.size()));
        }
    }



    void openProfile(fbUser user){
        Intent intent=new Intent(this,ActivityUserProfile.class);
        // The profile screen receives the whole user as its string form under USER_DATA, not as an
        // id.
        intent.putExtra("USER_DATA",user.toString());
        startActivity(intent);
    }

    /**
     * Clears the buffer table, then fills it from favourites (USER_RELATION_FAV) and from unblocked
     * message rooms (USER_RELATION_CHAT). A favourite uses its stored profile when one exists, else
     * the favourite row itself.
     */
    void copyUser(){
        table.deleteAll();
        // A stored profile, when found, takes precedence over the favourite row's own fields.
        TableStoargeProfile tableStoargeProfile=new TableStoargeProfile(getApplicationContext());
        Cursor tmp_c=tableFavUser.getAll();
        fbUser u;
        if(tmp_c!=null && tmp_c.getCount()>0){
            tmp_c.moveToFirst();
            int user_id;
            while(!tmp_c.isAfterLast()){
                // Favourite rows are keyed by their _id column, which is used as the user id.
                user_id=tmp_c.getInt(tmp_c.getColumnIndex("_id"));
                u=tableStoargeProfile.getUser(user_id);
                if(u==null){
                    u= TableFavUser.CursorToUser(tmp_c);
                }
                table.insert(u, TableUserBuffer.USER_RELATION_FAV);
                tmp_c.moveToNext();
            }
        }
        // Chat rooms from blocked users are left out by getAllNoBlock.
        tmp_c=tableMessage.getAllNoBlock();
        if(tmp_c!=null && tmp_c.getCount()>0){
            tmp_c.moveToFirst();
            ChatSingle chatSingle;
            while(!tmp_c.isAfterLast()){
                chatSingle=TableMessage.CursorToUser(tmp_c);
                // Chat users come only from the stored profile table; the room row itself supplies
                // just the id.
                u=tableStoargeProfile.getUser(chatSingle.getId());
                table.insert(u, TableUserBuffer.USER_RELATION_CHAT);
                tmp_c.moveToNext();
            }
        }
    }
}
