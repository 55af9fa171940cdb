/*
 * Keeps the app's local tables in step with a Firebase realtime database and sends the user's own
 * chat activity back to it. Authentication signs in with a custom token and marks the user online,
 * and start and ChannelListen attach shared child listeners for single chats, channels and channel
 * members. Incoming events are written to lazily created table helpers. Each then either refreshes
 * the visible activity or fragment or posts a system notification. Geo-tree events about nearby
 * users are buffered in three lists and flushed by savePeople, which is guarded by the static
 * isLock flag and a one-second debounce timer. Outgoing posts are pushed with a server timestamp
 * and followed by notification writes or requests through App.
 */
package com.vellavan.wander2.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;

import com.firebase.client.AuthData;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;
import com.vellavan.wander2.Activity.Main;
import com.vellavan.wander2.App;
import com.vellavan.wander2.ConstantValues;
import com.vellavan.wander2.Fragment.FragmentPeople;
import com.vellavan.wander2.Fragment.Templete;
import com.vellavan.wander2.Function;
import com.vellavan.wander2.R;
import com.vellavan.wander2.customs.CustomValueEventListener;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.ChannelMember;
import com.vellavan.wander2.model.FirebaseMemberMessage;
import com.vellavan.wander2.model.FirebaseMessage;
import com.vellavan.wander2.model.FirebaseUserNotification;
import com.vellavan.wander2.model.FirebaseUserStatus;
import com.vellavan.wander2.model.MyChannel;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.table.TableBrowseUser;
import com.vellavan.wander2.table.TableChannelChatDetail;
import com.vellavan.wander2.table.TableChannelMember;
import com.vellavan.wander2.table.TableChatDetail;
import com.vellavan.wander2.table.TableMessage;
import com.vellavan.wander2.table.TableMyChannel;
import com.vellavan.wander2.table.TableStoargeProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.helper.StringUtil;

/**
 * One instance holds every listener and buffer. The instance initializer blocks below build the
 * listeners before the constructor body runs, so they already exist when any query is attached.
 */
public class Firebase {
    public final int FIREBASE_NO_LOAD=15;
    /**
     * sendNotification maps these codes to the strings "message", "typing", "block" and "unblock".
     * Any other code leaves the pushed map empty.
     */
    public static int NOTI_TYPE_MESSAGE = 1;
    public static int NOTI_TYPE_TYPING = 2;
    public static int NOTI_TYPE_BLOCK = 3;
    public static int NOTI_TYPE_UNBLOCK= 4;

    /**
     * Root reference built in the constructor. All paths used here hang below its "2/" child.
     */
    public com.firebase.client.Firebase firebase;

    App app;
    TableMessage table;
    TableChatDetail tableDetail;
    TableBrowseUser tableBrowseUser;
    TableMyChannel tableMyChannel;
    TableChannelMember tableChannelMember;
    TableChannelChatDetail  tableChannelDetail;
    Context context;
    /**
     * Set while authWithCustomToken is pending. isAuthentication reports false during that time.
     */
    boolean isProcess;
    /**
     * Becomes true on a successful token sign-in, so later Authentication calls only swap the
     * stored user. A failure leaves it false, and logout resets it.
     */
    boolean isAuth;
    AuthData authData;
    /**
     * The current geo queries are kept so startListenGeoNames can detach geoNames from them before
     * attaching new ones.
     */
    Query geoMale;
    Query geoFemale;
    fbUser user;
    /**
     * User ids from geo add events, split by flag: wg true goes to the _wg list, sh true to the
     * _sh list, and the rest here. savePeople empties all three into TableBrowseUser.
     */
    ArrayList<Integer> buffer_new_user;
    ArrayList<Integer> buffer_new_user_location_wg;
    ArrayList<Integer> buffer_new_user_location_sh;

    Server server;
    /**
     * Debounce timers. Each event cancels the pending timer and schedules a new one, so the work
     * runs one second after the last event in a burst.
     */
    Timer timerAddUser;
    Timer timerDeleteUser;
    /**
     * Static flag. startListenGeoNames sets it, and savePeople clears it after one fetch of up to
     * 10 profiles. While it is set, a buffer total of 100 forces an early flush.
     */
    static boolean isNeedtoLoadProfile;
    Templete fragmentTemplete;
    /**
     * Plain static boolean that stops a second savePeople call from flushing while one is running.
     * startListenGeoNames resets it.
     */
    static boolean isLock;

    /**
     * The two static client settings are applied before the root reference is created, since the
     * legacy client reads its config on first use.
     */
    public  Firebase(App app){
        com.firebase.client.Firebase.setAndroidContext(app.getApplicationContext());
        com.firebase.client.Firebase.getDefaultConfig().setPersistenceEnabled(true);
        firebase = new com.firebase.client.Firebase(ConstantValues.FirebaseURL());
        this.app = app;
        this.context = app.getApplicationContext();
        isProcess = false;
        isAuth = false;
        buffer_new_user = new ArrayList<>();
        buffer_new_user_location_wg = new ArrayList<>();
        buffer_new_user_location_sh = new ArrayList<>();
        // Used only by savePeople to fetch details for users whose stored rows are still empty.
        server = new Server(app.getApplicationContext());
        isNeedtoLoadProfile=false;
        isLock=false;

    }

    /**
     * Stores authUser every time, but runs token sign-in only when a user is given and no earlier
     * sign-in succeeded. The callbacks then either reset the state or mark the user online.
     */
    public  void Authentication(fbUser authUser){
        this.user = authUser;
        if (user!=null && !isAuth) {
            isProcess = true;
            firebase.authWithCustomToken(user.getFirebase_token(), new com.firebase.client.Firebase.AuthResultHandler() {
                @Override
                public void onAuthenticationError(FirebaseError firebaseError) {
                    // Clearing the geo key forces the next startListenGeoNames to reattach even
                    // with the same arguments.
                    listenDestination_name = "";
                    firebase.unauth();
                    user = null;
                    isProcess = false;
                }

                @Override
                public void onAuthenticated(AuthData authData) {
                    Firebase.this.authData = authData;
                    isProcess = false;
                    isAuth = true;

                    // .info/connected is the client's own connection flag. This listener fires on
                    // every connect and disconnect.
                    com.firebase.client.Firebase connectedRef = new com.firebase.client.Firebase(ConstantValues.FirebaseURL() + "/.info/connected");
                    connectedRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            boolean connected = snapshot.getValue(Boolean.class);

                            // The onDisconnect write runs on the server once when the connection
                            // drops and is then spent. It is registered again on each reconnect
                            // here, so online flips back to false after every drop.
                            if (connected) {
                                Map<String, Object> post = new HashMap<>();
                                post.put("online", true);

                                com.firebase.client.Firebase connectedRef = new com.firebase.client.Firebase(ConstantValues.FirebaseURL() + "/2/users/" + String.valueOf(getUser().getId()));
                                connectedRef.updateChildren(post);
                                connectedRef.child("online").onDisconnect().setValue(false);
                            }

                        }

                        @Override
                        public void onCancelled(FirebaseError error) {

                        }
                    });


                }
            });
        }
    }
    /**
     * True when a user is held and no sign-in is pending. A failed sign-in nulls user, so the
     * result is then false.
     */
    public boolean isAuthentication(){
        return (user!=null && !isProcess );
    }
    /**
     * Resumes a listener for every stored single-chat room. Each starts from that room's
     * update_time so older messages are not fetched again.
     */
    public  void start(){
        // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never runs.
        Cursor c = getTableMessage().getAll();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // Only single-chat rows get a listener. The room column becomes the path segment under
            // 2/chats/singles.
            if (c.getInt(c.getColumnIndex("type1"))==TableMessage.TYPE_SINGLE){
                long ts = c.getLong(c.getColumnIndex("update_time"));
                String room = c.getString(c.getColumnIndex("room"));
                ChatListen(room , ts);
            }
            c.moveToNext();
        }
        c.close();

        // Uses the user field directly, so the notification listener is attached only after
        // Authentication has stored a user. Removing it first keeps repeated start calls from
        // stacking copies.
        if ((firebase!=null) && (user!=null)){
            com.firebase.client.Firebase noti_channel = firebase.child("2/notifications/" + String.valueOf(this.user.getId()));
            noti_channel.removeEventListener(noti);
            noti_channel.addChildEventListener(noti);
        }

    }
    /**
     * Delivers every message whose ts is at or after the given time, so the message stored at
     * exactly ts arrives again. One shared listenerSingle serves all rooms, and it reads the room
     * back from the snapshot path.
     */
    public void ChatListen(String room , long ts) {
        Query q = firebase.child("2/chats/singles/" + room + "/messages").orderByChild("ts").startAt(ts, "ts");
        q.removeEventListener(listenerSingle);
        q.addChildEventListener(listenerSingle);
    }
    /**
     * The two branches differ only in the optional city segment, e.g. 2/channels/5/0/... versus
     * 2/channels/<city>/5/0/.... Each writes the user's own member entry under ud, then listens to
     * messages and members.
     */
    public  void ChannelListen ( String cityCode , final int channel_id, final int subchannel_id , long ts){
        if (cityCode == null || cityCode.isEmpty()){
            com.firebase.client.Firebase m = firebase.child("2/channels/" + String.valueOf(channel_id) + "/" + String.valueOf(subchannel_id) + "/ud/" + String.valueOf(getUser(). getId()));
            m.child("photo_url").setValue(getUser().getPhoto().getURL());
            m.child("username").setValue(getUser().getUsername());
            // ServerValue.TIMESTAMP is replaced by the server's clock in milliseconds when the
            // write lands.
            m.child("ts").setValue(ServerValue.TIMESTAMP);

            // limitToLast(500) caps the first load at the newest 500 messages at or after ts.
            Query q = firebase.child("2/channels/" + String.valueOf(channel_id) + "/" + String.valueOf(subchannel_id) + "/messages").orderByChild("ts").startAt(ts, "ts").limitToLast(500);
            q.removeEventListener(listenerChannel);
            q.addChildEventListener(listenerChannel);

            com.firebase.client.Firebase member = firebase.child("2/channels/" + String.valueOf(channel_id) + "/" + String.valueOf(subchannel_id) + "/ud");
            member.removeEventListener(listenerChannelMember);
            member.addChildEventListener(listenerChannelMember);
        }
        else{
            com.firebase.client.Firebase m = firebase.child("2/channels/" + cityCode +"/" + String.valueOf(channel_id) + "/" + String.valueOf(subchannel_id) + "/ud/" + String.valueOf(getUser(). getId()));
            m.child("photo_url").setValue(getUser().getPhoto().getURL());
            m.child("username").setValue(getUser().getUsername());
            m.child("ts").setValue(ServerValue.TIMESTAMP);

            Query q = firebase.child("2/channels/" + cityCode +"/" + String.valueOf(channel_id) + "/" + String.valueOf(subchannel_id) + "/messages").orderByChild("ts").startAt(ts, "ts").limitToLast(500);
            q.removeEventListener(listenerChannel);
            q.addChildEventListener(listenerChannel);

            com.firebase.client.Firebase member = firebase.child("2/channels/" + cityCode +"/" + String.valueOf(channel_id) + "/" + String.valueOf(subchannel_id) + "/ud");
            member.removeEventListener(listenerChannelMember);
            member.addChildEventListener(listenerChannelMember);
        }
    }

    void readAllChilden(DataSnapshot dataSnapshot){
        if (dataSnapshot.hasChildren()){
            for (DataSnapshot ds : dataSnapshot.getChildren()){
                readAllChilden(ds);
            }
        }
    }

    /**
     * Key of the active geo query. For example, path "/x", ages 18 and 30 and gender "both" give
     * "/x:_:18:_:30:_:both". An equal key leaves the current listeners in place.
     */
    String listenDestination_name="";
    /**
     * Profile loading and the lock are re-armed on every call, even when the key is unchanged.
     * Only a new key rebuilds the queries.
     */
    public void startListenGeoNames(String path, int minAge, int maxAge  , String gender){
        isNeedtoLoadProfile=true;

        // Releasing the lock here lets a savePeople that stopped midway stop blocking the next
        // round of flushes.
        isLock=false;
        String full_path = path +":_:"+ String.valueOf(minAge)+":_:"+String.valueOf(maxAge)+":_:"+gender;

        if (listenDestination_name == null || !full_path.equals(listenDestination_name) ){
            listenDestination_name = full_path;
            // maxAge feeds the start bound and minAge the end bound of the birthdate range.
            long startTime = Function.getBirthdate(maxAge);
            long endTime = Function.getBirthdate(minAge);

            // Both old queries are detached before any new one is attached. Switching from "both"
            // to "male" therefore drops the female listener.
            if (geoMale!=null) geoMale.removeEventListener(geoNames);
            if (geoFemale!=null) geoFemale.removeEventListener(geoNames);

            // Gender is compared case-insensitively. "both" attaches two queries, and any other
            // unmatched value attaches none while still recording the new key.
            if (gender.equalsIgnoreCase("male") || gender.equalsIgnoreCase("both")){
                // path is appended right after "male" or "female", so it has to start with its own
                // slash.
                geoMale  = firebase.child("2/geotree/male" + path).orderByChild("birthdate").startAt(startTime).endAt(endTime);
                geoMale.addChildEventListener(geoNames);
            }

            if (gender.equalsIgnoreCase("female") || gender.equalsIgnoreCase("both")){
                geoFemale  = firebase.child("2/geotree/female" + path).orderByChild("birthdate").startAt(startTime).endAt(endTime);
                geoFemale.addChildEventListener(geoNames);
            }

        }
    }
    /**
     * Listens to user nodes in the geo tree, keyed "u<id>". Adds are buffered, changes update
     * flags in place, and removals delete rows.
     */
    ChildEventListener geoNames;
    {
        geoNames = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // The id is the last URL segment with every "u" removed, e.g. ".../u123" gives
                // 123. A non-numeric remainder makes Integer.valueOf throw.
                String[] paths = dataSnapshot.getRef().toString().split("/");
                String user_id = paths[paths.length-1].replace("u","");
                int i_user_id = Integer.valueOf(user_id);

                // Called for its side effect of loading the stored profile into user when the
                // field is null. The user's own node is then skipped.
                getUser();
                if (user!=null) {
                    if (user.getId()!=i_user_id){
                        boolean isAdded = false;

                        // wg wins over sh: sh is only read when there is no wg child. A node with
                        // wg "false" and sh "true" therefore lands in the plain buffer.
                        if (dataSnapshot.hasChild("wg")){
                            if (dataSnapshot.child("wg").getValue().toString().equalsIgnoreCase("true")) {
                                isAdded=true;
                                buffer_new_user_location_wg.add(i_user_id);

                            }
                        } else if (dataSnapshot.hasChild("sh")){
                            if (dataSnapshot.child("sh").getValue().toString().equalsIgnoreCase("true")){
                                isAdded=true;
                                buffer_new_user_location_sh.add(i_user_id);

                            }
                        }

                        if (!isAdded) buffer_new_user.add(i_user_id);


                        // While profiles still need loading, a buffer total of 100 ids flushes at
                        // once instead of waiting for the timer.
                        if (isNeedtoLoadProfile) {
                            if (buffer_new_user.size() + buffer_new_user_location_wg.size() + buffer_new_user_location_sh.size() >= 100)
                                savePeople(false);
                            else {
                                if (buffer_new_user.size() + buffer_new_user_location_wg.size() + buffer_new_user_location_sh.size() >= 1000) {
                                    savePeople(false);
                                }
                            }
                        }
                        // Every add event restarts the one-second timer, so a burst of adds ends
                        // in a single timer flush.
                        if (timerAddUser != null) timerAddUser.cancel();
                        timerAddUser = new Timer();
                        timerAddUser.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                savePeople(true);
                            }
                        }, 1000);

                    }

                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Recomputes both flags with the same wg-before-sh order and updates the stored
                // row, but only while StoreData reports a login.
                String[] paths = dataSnapshot.getRef().toString().split("/");
                String user_id = paths[paths.length-1].replace("u","");
                int i_user_id = Integer.valueOf(user_id);
                boolean isWannago = false;
                boolean isSearch = false;

                if (dataSnapshot.hasChild("wg")){
                    if (dataSnapshot.child("wg").getValue().toString().equalsIgnoreCase("true")) {
                        isWannago=true;
                    }
                } else if (dataSnapshot.hasChild("sh")){
                    if (dataSnapshot.child("sh").getValue().toString().equalsIgnoreCase("true")) {
                        isSearch=true;
                    }
                }
                if (StoreData.isLogin(context)) {
                    getTableBrowseUser().updateFlag(i_user_id, true, isWannago,isSearch);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Deletes the row for the removed node's id, then debounces the People refresh by
                // one second.
                String[] paths = dataSnapshot.getRef().toString().split("/");
                String status = dataSnapshot.getValue().toString();
                String user_id = paths[paths.length-1].replace("u","");

                getTableBrowseUser().deleteFlag(Integer.valueOf(user_id));

                if (timerDeleteUser != null) timerDeleteUser.cancel();
                timerDeleteUser = new Timer();
                timerDeleteUser.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        refreshPeople();
                    }
                }, 1000);

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
    }


    /**
     * Writes the three buffers with type tags 0, USER_TYPE_WANNAGO and USER_TYPE_SEARCH. It then
     * fetches up to 10 empty profiles once per geo round and refreshes the People fragment. When
     * the lock is held, timer calls reschedule themselves a second later, while threshold calls
     * return and leave the ids for that timer.
     */
    void savePeople(boolean isTimer){
        if (!isLock) {
            isLock=true;
            if (!buffer_new_user.isEmpty()){
                // The second argument tags the batch: 0 for plain users.
                getTableBrowseUser().insert(buffer_new_user,0);
                buffer_new_user.clear();
            }

            if (!buffer_new_user_location_wg.isEmpty()){
                getTableBrowseUser().insert(buffer_new_user_location_wg,TableBrowseUser.USER_TYPE_WANNAGO);
                buffer_new_user_location_wg.clear();
            }

            if (!buffer_new_user_location_sh.isEmpty()){
                getTableBrowseUser().insert(buffer_new_user_location_sh,TableBrowseUser.USER_TYPE_SEARCH);
                buffer_new_user_location_sh.clear();
            }

            // server.getUserDetail runs on whatever thread called savePeople: the listener
            // callback or a timer thread.
            if (isNeedtoLoadProfile){
                ArrayList<Integer> empty = getTableBrowseUser().getEmptyData(10);
                fbUser[] other_user = server.getUserDetail(empty);
                getTableBrowseUser().update(other_user);

                isNeedtoLoadProfile=false;
            }
            refreshPeople();
            // The lock is released only after the refresh. If anything above throws, it stays set
            // until startListenGeoNames clears it.
            isLock=false;
        }else{
            if (isTimer){
                if (timerAddUser != null) timerAddUser.cancel();
                timerAddUser = new Timer();
                timerAddUser.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        savePeople(true);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Shared by every single-chat query. It saves the message and room time, then refreshes the
     * screen or notifies.
     */
    ChildEventListener listenerSingle;
    {
        listenerSingle = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Stripping the singles prefix leaves "/<room>/messages/<key>". For example
                // "/3-7/messages/-K1" splits to ["", "3-7", "messages", "-K1"], and index 1 is the
                // room.
                String room = dataSnapshot.getRef().toString().replace(firebase.child("2/chats/singles/").toString(), "");
                room = room.split("/")[1];
                FirebaseMessage msg = dataSnapshot.getValue(FirebaseMessage.class);
                msg.setTs(msg.getTs());
                msg.setRoom(room);
                // Defaults to now for a room with no row, so old messages in an unknown room do
                // not raise the new-chat flag.
                long last_time = System.currentTimeMillis();

                Cursor c = getTableMessage().getRoomInternal(room);
                if (c.getCount()>0) {
                    c.moveToFirst();
                    last_time = c.getLong(c.getColumnIndex("update_time"));
                }
                c.close();

                // update_time was read above before setTime overwrites it. The new-chat check
                // therefore compares against the previous time, not this message's.
                getTableChatDetail().insert(msg);
                if (msg.getSid()!=getUser().getId()){
                    if (last_time<msg.getTs()) StoreData.setNewChat(context ,true);
                }

                // The last argument marks the room unread only when someone else sent the message.
                getTableMessage().setTime(room , msg.getTs(), msg.getMessage(), (msg.getSid()!= getUser().getId()) );

                // Code 1 refreshes the active screen. Otherwise a notification opens the messages
                // page.
                if (StoreData.isAppActive(context)){
                    app.ActivityRefresh(1);
                }
                else{
                    // Room ids are two user ids joined by "-". For example, with my id 3, "3-7"
                    // gives other_user 7. Any other shape gives no notification.
                    String[]  users_id = room.split("-");
                    if (users_id.length == 2){
                        int other_user = getUser().getId()==Integer.valueOf(users_id[0])?Integer.valueOf(users_id[1]):Integer.valueOf(users_id[0]);
                        if (other_user>0){
                            TableStoargeProfile tableStoargeProfile = new TableStoargeProfile(context);
                            // The name comes from locally stored profiles. With no stored profile,
                            // no notification is shown.
                            fbUser o_user = tableStoargeProfile.getUser(other_user);
                            if (o_user!=null){
                                String name = o_user.getFirstname();
                                if (o_user.getLastname() != null ) name  += " " + o_user.getLastname();
                                String wander_alert = context.getString(R.string.noti_detail_message , name);
                                showNoti(context , "Wander" , wander_alert , "" , Main.PAGE_MESSAGES);
                            }
                        }
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
    }


    ChildEventListener listenerChannel;
    {
        // Shared by every channel message query. It works out the city, channel and subchannel
        // from the path, then mirrors listenerSingle for channel tables.
        listenerChannel = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // A numeric segment 1 means no city. "/5/0/messages/-K1" gives channel 5 and
                // subchannel 0, and "/<city>/5/0/messages/-K1" shifts each index by one.
                String room = dataSnapshot.getRef().toString().replace(firebase.child("2/channels/").toString(), "");
                String[] paths = room.split("/");
                String cityCode = "";
                int channel_id = 0;
                int subchannel_id=0;
                if (StringUtil.isNumeric(paths[1])){
                    channel_id = Integer.parseInt(paths[1]);
                    subchannel_id = Integer.parseInt(paths[2]);
                }
                else{
                    cityCode = paths[1];
                    channel_id = Integer.parseInt(paths[2]);
                    subchannel_id = Integer.parseInt(paths[3]);

                }

                FirebaseMessage msg = dataSnapshot.getValue(FirebaseMessage.class);
                // Rebuilds the room as "5/0" or "<city>/5/0", the same form postChannel appends
                // under 2/channels/.
                if (cityCode.isEmpty()){
                    msg.setRoom(String.valueOf(channel_id)+"/"+String.valueOf(subchannel_id));

                }
                else{
                    msg.setRoom(cityCode+"/"+String.valueOf(channel_id)+"/"+String.valueOf(subchannel_id));

                }
                // As in listenerSingle, defaults to now so history in a channel without a row does
                // not set the new-message flag.
                long last_time = System.currentTimeMillis();

                Cursor c = getTableMyChannel().getRoomInternal(channel_id,subchannel_id,cityCode);
                if (c.getCount()>0) {
                    c.moveToFirst();
                    last_time = c.getLong(c.getColumnIndex("update_time"));
                }
                c.close();

                getTableChannelDetail().insert(msg);
                if (msg.getSid()!=getUser().getId()){
                    if (last_time<msg.getTs())  StoreData.setNewMyChannelChat(context , true);
                }

                getTableMyChannel().setTime(channel_id,subchannel_id,cityCode , msg.getTs(), msg.getMessage(), (msg.getSid()!= getUser().getId()) );

                // Code 2 refreshes the active screen. Otherwise only channels not marked mute post
                // a notification with the channel name.
                if (StoreData.isAppActive(context)){
                    app.ActivityRefresh(2);

                }
                else if (!getTableMyChannel().isMute(channel_id,subchannel_id,cityCode)){
                    MyChannel myChannel = getTableMyChannel().getObject(channel_id,subchannel_id,cityCode);
                    if (myChannel!=null){
                        String name = myChannel.getName();
                        String wander_alert = context.getString(R.string.noti_channel_detail_message , name);
                        showNoti(context , "Wander" , wander_alert , "" , Main.PAGE_CHANNEL_MESSAGES);
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
    }

    ChildEventListener listenerChannelMember;
    {
        // Keeps TableChannelMember in step with a channel's ud node. Added entries are inserted
        // and removed entries deleted.
        listenerChannelMember = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // The user id sits at index 4 without a city ("/5/0/ud/42" gives 42) and at index
                // 5 with one.
                String[] paths = dataSnapshot.getRef().toString().replace(firebase.child("2/channels/").toString(), "").split("/");
                String cityCode = "";
                int channel_id = 0;
                int subchannel_id=0;
                int user_id=0;
                if (StringUtil.isNumeric(paths[1])){
                    channel_id = Integer.parseInt(paths[1]);
                    subchannel_id = Integer.parseInt(paths[2]);
                    user_id = Integer.parseInt(paths[4]);
                }
                else{
                    cityCode = paths[1];
                    channel_id = Integer.parseInt(paths[2]);
                    subchannel_id = Integer.parseInt(paths[3]);
                    user_id = Integer.parseInt(paths[5]);
                }

                FirebaseMemberMessage msg = dataSnapshot.getValue(FirebaseMemberMessage.class);
                msg.setTs(msg.getTs());
                msg.setUser_id(user_id);
                getTableChannelMember().insert(msg,channel_id,subchannel_id,cityCode);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String[] paths = dataSnapshot.getRef().toString().replace(firebase.child("2/channels/").toString(), "").split("/");
                String cityCode = "";
                int channel_id = 0;
                int subchannel_id=0;
                int user_id=0;

                if (StringUtil.isNumeric(paths[1])){
                    channel_id = Integer.parseInt(paths[1]);
                    subchannel_id = Integer.parseInt(paths[2]);
                    user_id = Integer.parseInt(paths[4]);
                }
                else{
                    cityCode = paths[1];
                    channel_id = Integer.parseInt(paths[2]);
                    subchannel_id = Integer.parseInt(paths[3]);
                    user_id = Integer.parseInt(paths[5]);
                }

                // Deletes only the row for that user in that channel, subchannel and city.
                getTableChannelMember().deleteUser(user_id , channel_id , subchannel_id ,cityCode);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
    }

    /**
     * Any child added under the user's notifications node makes clearNoti delete the whole node,
     * so each entry is consumed as soon as it arrives.
     */
    ChildEventListener noti = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            clearNoti();
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    };
    /**
     * Each table helper is built on first use with the application context and reused afterwards.
     */
    public TableMessage getTableMessage(){
        if (table==null) table=new TableMessage(context);
        return table;
    }
    public TableMyChannel getTableMyChannel(){
        if (tableMyChannel==null) tableMyChannel=new TableMyChannel(context);
        return tableMyChannel;
    }
    public TableChatDetail getTableChatDetail(){
        if (tableDetail==null) tableDetail=new TableChatDetail(context);
        return tableDetail;
    }
    public TableChannelChatDetail getTableChannelDetail(){
        if (tableChannelDetail==null) tableChannelDetail=new TableChannelChatDetail(context);
        return tableChannelDetail;
    }

    public TableBrowseUser getTableBrowseUser(){
        if (tableBrowseUser==null) tableBrowseUser=new TableBrowseUser(context);
        return tableBrowseUser;
    }
    public TableChannelMember getTableChannelMember (){
        if (tableChannelMember ==null) tableChannelMember = new TableChannelMember(context);
        return tableChannelMember ;
    }

    /**
     * Falls back to the stored profile when no user is held. It can still return null if nothing
     * is stored.
     */
    public fbUser getUser(){
        if (user==null) user = StoreData.getMe(context);
        return user;
    }

    /**
     * Whitespace-only messages are dropped. Otherwise the message is pushed with a server
     * timestamp, and the recipient's online flag is read once. A notification entry of type
     * message is always pushed to the recipient's node.
     */
    public void postSingle(FirebaseMessage message ,  fbUser destination_user){
        if (!message.getMessage().trim().isEmpty()) {
            com.firebase.client.Firebase chat = firebase.child("2/chats/singles/"+ message.getRoom() +"/messages");
            Map<String, Object> post = new HashMap<String, Object>();

            post.put("ms", message.getMessage());
            post.put("sid", message.getUserId());
            post.put("tp", message.getTypeString());
            post.put("mime", message.getMime());
            post.put("url", message.getUrl());
            post.put("preview", message.getPreview());
            post.put("ts", ServerValue.TIMESTAMP);


            // push() creates a unique key that sorts by creation time under the messages node.
            chat.push().setValue(post);

            com.firebase.client.Firebase online_status = firebase.child("2/users/" + String.valueOf(destination_user.getId()) +"/online");
            online_status.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing flag or any value whose text is not "true" counts as offline, and
                    // App is asked to notify the recipient.
                    if (dataSnapshot!=null && dataSnapshot.getValue()!=null) {

                        if (!dataSnapshot.getValue().toString().equals("true")){
                            app.sendMessageNotification(destination_user);
                        }
                    }
                    else{
                        app.sendMessageNotification(destination_user);
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });



            sendNotification(NOTI_TYPE_MESSAGE ,  destination_user.getId());
        }
    }
    /**
     * The path comes from the message's room, e.g. "5/0" or "<city>/5/0". The separate ids are
     * used only to look up members to notify.
     */
    public void postChannel(FirebaseMessage message , int channel_id , int subchannel_id ,String cityCode){
        if (!message.getMessage().trim().isEmpty()) {
            com.firebase.client.Firebase chat = firebase.child("2/channels/"+ message.getRoom() + "/messages");
            Map<String, Object> post = new HashMap<String, Object>();

            post.put("ms", message.getMessage());
            post.put("sid", message.getUserId());
            post.put("tp", message.getTypeString());
            post.put("mime", message.getMime());
            post.put("url", message.getUrl());
            post.put("preview", message.getPreview());
            post.put("ts", ServerValue.TIMESTAMP);


            chat.push().setValue(post);

            sendNotificationChannel(message.getMessage(),channel_id,subchannel_id,cityCode);
        }
    }
    /**
     * Pushes one entry under 2/notifications/<id>. The recipient's noti listener deletes that node
     * when an entry arrives.
     */
    public void sendNotification(int noti_type , int destination_user_id){
        com.firebase.client.Firebase notification  = firebase.child("2/notifications/" + String.valueOf(destination_user_id));
        Map<String, Object> post = new HashMap<String, Object>();

        if (noti_type == NOTI_TYPE_BLOCK) {
            post.put("type", "block");
        }
        else if (noti_type == NOTI_TYPE_UNBLOCK) {
            post.put("type", "unblock");
        }
        else if (noti_type == NOTI_TYPE_MESSAGE) {
            post.put("type", "message");
        }
        else if (noti_type == NOTI_TYPE_TYPING) {
            post.put("type","typing");
        }


        notification.push().setValue(post);
    }
    /**
     * Reads the user field directly, so nothing is removed when no user is held.
     */
    void clearNoti(){
        if (user!=null){
            com.firebase.client.Firebase noti_channel = firebase.child("2/notifications/" + String.valueOf(this.user.getId()));
            noti_channel.removeValue();
        }
    }
    /**
     * Only a registered fragment that is a FragmentPeople is refreshed. Other fragments are left
     * alone.
     */
    void refreshPeople(){
        if (fragmentTemplete!=null && fragmentTemplete instanceof  FragmentPeople)
        fragmentTemplete.refreshFragment();
    }

    public void setFragmentListener(Templete fragment){
        this.fragmentTemplete =  fragment;
    }
    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its "index1"
     * page extra. Notify id 0 makes each new notification replace the previous one.
     */
    void showNoti(Context context , String title , String content , String username ,int page){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, Main.class);
        intent.putExtra("index1" , page);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification noti  = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.w_small)
                .setContentText(content)
                .setContentIntent(pIntent)
                .build();

        notificationManager.notify(0, noti);
    }

    /**
     * Resets the user, geo key and sign-in flag. The next Authentication then signs in again, and
     * the next geo listen reattaches.
     */
    public void logout(){
        this.user=null;
        listenDestination_name="";
        isAuth=false;
    }

    public  void leaveChannel (int channel_id , int subchannel_id ,String cityCode){
        // The same path as ChannelListen wrote our entry under, with the city segment when there is one.
        String city = (cityCode == null || cityCode.isEmpty()) ? "" : cityCode + "/";
        com.firebase.client.Firebase m = firebase.child("2/channels/" + city + String.valueOf(channel_id) + "/" + String.valueOf(subchannel_id) + "/ud/" + String.valueOf(getUser(). getId()));
        m.removeValue();
    }

    /**
     * Writes four flags under 2/users/<id>/notifications. overallChannels is the inverse of the
     * channel mute setting, and sendNotificationChannel reads these flags from other users' nodes.
     */
    public void setSettings(Context context){
        com.firebase.client.Firebase connectedRef = new com.firebase.client.Firebase(ConstantValues.FirebaseURL() + "/2/users/" + String.valueOf(getUser(). getId() +"/notifications"));
        connectedRef.child("invites").setValue(StoreData.isNotificationInvite(context));
        connectedRef.child("overallChannels").setValue(!StoreData.isChannelMute(context));
        connectedRef.child("overallMentions").setValue(StoreData.isNotificationMantion(context));
        connectedRef.child("overallChats").setValue(StoreData.isNotificationMsg(context));
    }

    public void sendNotificationChannel(String msg, int channel_id , int subchannel_id ,String cityCode){
        MyChannel myChannel = getTableMyChannel().getObject(channel_id,subchannel_id,cityCode);

        String channel_name ;
        if (myChannel.getSubchannel_id()==0){
            channel_name = "#"+ myChannel.getName();
        }
        else
        {
            channel_name =  myChannel.getName();
        }

        // This listener takes the city code stored on the channel row. The mention listener below
        // takes the cityCode argument.
        CustomValueEventListener memberStatusListener = new CustomValueEventListener(channel_name,channel_id,subchannel_id,myChannel.getCity_code()) {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                FirebaseUserStatus user_settings = dataSnapshot.getValue(FirebaseUserStatus.class);
                FirebaseUserNotification notification =  dataSnapshot.child("notifications").getValue(FirebaseUserNotification.class);

                if (user_settings!=null && user_settings.isOnline() && notification!=null && notification.isOverallChannels()){
                    // The id is the users URL with its prefix and every slash removed, e.g.
                    // ".../2/users/42" gives 42.
                    String user_id_s = dataSnapshot.getRef().toString().replace( firebase.child("2/users/").toString() , "").replaceAll("/","");
                    int user_id = Integer.parseInt(user_id_s);

                    app.sendMessageNotificationChannel(user_id , user.getFirstname() + " send Messages on " + getText(),getChannel_id(),getSubchannel_id(),getCityCode());
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };

        // One listener instance is attached to a single-value read for each member row. Each reply
        // is handled separately by its own snapshot.
        Cursor c = getTableChannelMember().getAll(channel_id , subchannel_id ,cityCode);
        if (c!=null) {
            c.moveToFirst();

            while (c.isAfterLast() == false) {

                ChannelMember member = TableChannelMember.Convert(c);
                if (member != null) {
                    com.firebase.client.Firebase member_status = firebase.child("2/users/" + String.valueOf(member.getId()));
                    member_status.addListenerForSingleValueEvent(memberStatusListener);
                }

                c.moveToNext();
            }
        }
        c.close();


        // A mentioned member who also meets the channel check can receive two requests, one from
        // each listener.
        CustomValueEventListener memberStatusListenerMansion = new CustomValueEventListener(channel_name,channel_id,subchannel_id,cityCode) {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                FirebaseUserStatus user_settings = dataSnapshot.getValue(FirebaseUserStatus.class);
                FirebaseUserNotification notification =  dataSnapshot.child("notifications").getValue(FirebaseUserNotification.class);

                if (user_settings!=null && user_settings.isOnline() && notification!=null && notification.isOverallMentions()){
                    String user_id_s = dataSnapshot.getRef().toString().replace( firebase.child("2/users/").toString() , "").replaceAll("/","");
                    int user_id = Integer.parseInt(user_id_s);

                    app.sendMessageNotificationChannel(user_id , user.getFirstname() + " Mention you on " + getText(),getChannel_id(),getSubchannel_id(),getCityCode());
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };

        // \B before @ requires a non-word character or string start in front. "hi @bob" matches
        // "@bob", but "a@bob" does not.
        Pattern MY_PATTERN = Pattern.compile("\\B\\@\\w+");
        Matcher m = MY_PATTERN.matcher(msg);
        while (m.find()) {
            String s = m.group(0);

            // The leading "@" is dropped, and only the first member row matching the username is
            // notified.
            if (s.startsWith("@")) s = s.substring(1);
            Cursor c1 = getTableChannelMember().getUsernameOnChannelComplete(channel_id , subchannel_id , cityCode , s);
            if (c1.getCount()>0){
                c1.moveToFirst();
                ChannelMember member = TableChannelMember.Convert(c1);
                if (member != null) {
                    com.firebase.client.Firebase member_status = firebase.child("2/users/" + String.valueOf(member.getId()));
                    member_status.addListenerForSingleValueEvent(memberStatusListenerMansion);
                }
            }

            c1.close();
        }


    }
}
