/*
 * Drives the app's messaging flows under Robolectric against the running backend and realtime
 * tree: one-to-one rooms, channel feeds, pushes, presence, discovery, the settings service and the
 * forced logout. The helpers at the top make onboarded users through backend requests (call,
 * peer), sign one in through the login screen (signIn), and read or write the realtime tree the
 * way another user's app would (ref, value, say, map, pushes). Each flow test then works real
 * screens and polls with Servers.await until the asynchronous result shows in views, local tables
 * or the tree. The last tests check the rules those flows rest on: room keys, duplicate messages,
 * unread flags and who gets a channel push. The static peers counter is shared by every test in
 * the run.
 */
package com.vellavan.wander2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bluelinelabs.logansquare.LoganSquare;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.vellavan.wander2.Activity.ActivityChatDetail;
import com.vellavan.wander2.Activity.ActivityDialogMessages;
import com.vellavan.wander2.Activity.ActivityDiscoveryDetail;
import com.vellavan.wander2.Activity.LoginNew;
import com.vellavan.wander2.Activity.Main;
import com.vellavan.wander2.Fragment.FragmentMessages;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.Channel;
import com.vellavan.wander2.model.ChatSingle;
import com.vellavan.wander2.model.FirebaseMemberMessage;
import com.vellavan.wander2.model.FirebaseMessage;
import com.vellavan.wander2.model.MyChannel;
import com.vellavan.wander2.model.UserSetting;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Firebase;
import com.vellavan.wander2.server.MasterServer;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.service.ServerService;
import com.vellavan.wander2.table.TableChannelChatDetail;
import com.vellavan.wander2.table.TableChannelMember;
import com.vellavan.wander2.table.TableChatDetail;
import com.vellavan.wander2.table.TableMessage;
import com.vellavan.wander2.table.TableMyChannel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Messages, the realtime layer, discovery, the settings service and the error screen. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Runs before every test, so each test's backend requests and realtime reads go through
     * Servers.backend() and a reset realtime client before the test makes its own peers.
     */
    @Before
    public void servers() {
        Servers.backend();
        com.firebase.client.Firebase.resetStandIn();
    }

    // ---- a second user, made through the backend; the realtime tree as the other apps write it

    static class Peer {
        /**
         * The backend profile id read from 2/profiles/me; it goes into room keys and into realtime
         * paths such as 2/users/<id> and 2/push/<id>.
         */
        int id;
        /**
         * token is the bearer token returned by 2/tokenex, fb the provider token it was exchanged
         * for and later given to the login screen, username the unique handle set in peer.
         */
        String token, fb, name, username;
    }

    /**
     * Counts the peers made in this run and never resets between tests, so usernames stay unique:
     * a test making alice, bob and carol gets alice1, bob2 and carol3, and the next test's alice
     * becomes alice4.
     */
    static int peers;

    /**
     * Sends one JSON-encoded request to ConstantValues.URL() plus path and returns the body as
     * text. fields alternate name and value; an odd count fails on fields[i + 1], and a name that
     * is not a String fails the cast.
     */
    static String call(int type, String path, String token, Object... fields) throws Exception {
        MasterServer s = new MasterServer(ConstantValues.URL() + path, type, MasterServer.ENC_JSON);
        // A null token sends no Authorization header, which is how the tokenex request that
        // obtains the token is made.
        if (token != null) s.addHeaderField("Authorization", "Bearer " + token);
        // Pairs are read two at a time, so ("username", "bob2", "onboarded", true) becomes two
        // form fields.
        for (int i = 0; i < fields.length; i += 2) s.addFormField((String) fields[i], fields[i + 1]);
        return s.finish_String();
    }

    /** An onboarded user named after name: "bob" is Bob Lee, @bob1 (usernames are unique on the backend). */
    static Peer peer(String name) throws Exception {
        // The steps run in a fixed order: the token exchange comes first because both profile
        // requests need its bearer token, and the id from 2/profiles/me is needed for the PATCH
        // path.
        Peer p = new Peer();
        p.name = name;
        p.username = name + (++peers);
        // System.nanoTime makes each provider token new, so the token exchange produces a fresh
        // account even when the same name is used in several tests.
        p.fb = "fb-" + name + "-" + System.nanoTime();
        p.token = new JSONObject(call(MasterServer.CON_TYPE_POST, "2/tokenex", null, "provider_token", p.fb)).getString("access_token");
        p.id = new JSONObject(call(MasterServer.CON_TYPE_GET, "2/profiles/me", p.token)).getInt("id");
        // The first name is name with its first letter upper-cased ("bob" gives "Bob"), so name
        // must not be empty. onboarded true is what lets sign-in go straight to Main.
        call(MasterServer.CON_TYPE_PATCH, "2/profiles/" + p.id, p.token, "username", p.username,
                "firstname", name.substring(0, 1).toUpperCase() + name.substring(1), "lastname", "Lee", "gender", "male", "onboarded", true);
        return p;
    }

    /** Signs in as p from LoginNew (Facebook token, App.Register); returns once the realtime sign-in is done. */
    static App signIn(Peer p) {
        // facebookLogin(null) starts the login from the screen; SignInTest.signIn then finishes it
        // with p.fb and returns the Intent the screen started next.
        LoginNew login = Robolectric.buildActivity(LoginNew.class).setup().get();
        login.facebookLogin(null);
        Intent next = SignInTest.signIn(login, p.fb);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        App app = (App) login.getApplication();
        // Waiting for realtime authentication means any tree write or listener a test starts
        // afterwards runs as the signed-in user.
        Servers.await(() -> app.getFirebase().isAuthentication());
        return app;
    }

    /**
     * path is relative to ConstantValues.FirebaseURL() and takes no leading slash, since a slash
     * is added here.
     */
    static com.firebase.client.Firebase ref(String path) {
        return new com.firebase.client.Firebase(ConstantValues.FirebaseURL() + "/" + path);
    }

    /**
     * Reads path once and blocks through Servers.await until the callback has run. The result is
     * whatever the snapshot holds, null when nothing is stored there, which tests use to check
     * that an entry is gone.
     */
    static Object value(String path) {
        // The listener runs as a callback, so the result and the done flag live in atomic holders
        // the lambda and callback can both reach.
        AtomicReference<Object> v = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot s) {
                v.set(s.getValue());
                done.set(true);
            }

            // A cancelled read leaves done false, so the await can only end through onDataChange.
            @Override
            public void onCancelled(FirebaseError e) {
            }
        });
        Servers.await(done::get);
        return v.get();
    }

    /** from's app posts a text into the room. */
    static void say(Peer from, String room, String text) {
        // The message fields as the other apps write them: ms is the text, sid the sender id, tp
        // the kind and ts the server's own timestamp.
        Map<String, Object> m = new HashMap<>();
        m.put("ms", text);
        m.put("sid", from.id);
        m.put("tp", "text");
        m.put("ts", ServerValue.TIMESTAMP);
        // push() adds a new child with its own key, so repeated calls append messages. The write
        // is not awaited; callers wait on its visible effect instead.
        ref("2/chats/singles/" + room + "/messages").push().setValue(m);
    }

    static Main openMain(int page) {
        // The index1 extra chooses which page Main opens on.
        return Robolectric.buildActivity(Main.class, new Intent().putExtra("index1", page)).setup().get();
    }

    static RecyclerView list(Main main) {
        // Returns the recycler view inside whichever fragment Main currently shows, so it follows
        // page changes.
        return main.getCurrentFragment().getView().findViewById(R.id.recyclerView);
    }

    /** The list laid out, so its rows are bound. */
    static RecyclerView laidOut(RecyclerView rv) {
        // Rows are only bound once the view is measured and laid out; the fixed 480 by 1600 size
        // is tall enough to hold every row these tests expect, so getChildAt finds them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    /**
     * Reads the text of a TextView inside a row; id must name a TextView there or the cast fails.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // ---- flows

    /** Main's messages page lists the rooms from the server, the unread mark and the blocked sign; a tap opens the chat. */
    @Test
    public void messagesPageListsRoomsAndOpensChat() throws Exception {
        Peer alice = peer("alice"), bob = peer("bob"), carol = peer("carol");
        // Bob and Carol each open a room with Alice through the backend, so Alice's messages page
        // has exactly two rooms.
        call(MasterServer.CON_TYPE_POST, "2/chats/" + bob.id + "/new/" + alice.id, bob.token);
        call(MasterServer.CON_TYPE_POST, "2/chats/" + carol.id + "/new/" + alice.id, carol.token);
        // Alice blocks Carol, which is what makes Carol's row show the blocked sign.
        call(MasterServer.CON_TYPE_POST, "2/chats/" + alice.id + "/block/" + carol.id, alice.token);
        String room = ChatSingle.getRoom(alice.id, bob.id);
        // Bob's message is written before Alice signs in, so it must come from the tree's history,
        // not a live update.
        say(bob, room, "hi alice");
        signIn(alice);

        Main main = openMain(Main.PAGE_MESSAGES);
        // Waits for both rooms and for the first row to be bound with Bob's last message; checking
        // the text too keeps the asserts below from reading a row bound before the message
        // arrived.
        Servers.await(() -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() == 2
                && laidOut(list(main)).getChildAt(0) != null && text(list(main).getChildAt(0), R.id.msg_msg).equals("hi alice"));
        View bobRow = list(main).getChildAt(0), carolRow = list(main).getChildAt(1);
        assertEquals("Bob", text(bobRow, R.id.msg_name));
        assertEquals("@" + bob.username, text(bobRow, R.id.msg_username));
        // The unread mark shows because the latest message in Bob's room came from Bob, not from
        // Alice.
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.msg_flag).getVisibility());
        assertEquals(View.GONE, bobRow.findViewById(R.id.block_sign).getVisibility());
        assertEquals("Carol", text(carolRow, R.id.msg_name));
        assertEquals(View.VISIBLE, carolRow.findViewById(R.id.block_sign).getVisibility());

        bobRow.performClick();
        // The tap starts the chat screen, and its ROOM extra must be the same key
        // ChatSingle.getRoom gives for the pair.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityChatDetail.class.getName(), chat.getComponent().getClassName());
        assertEquals(room, chat.getStringExtra("ROOM"));

        ContentValues group = new ContentValues(); // a room of another type, last: its row reuses Bob's
        group.put(TableMessage.ROOM, "g1");
        group.put(TableMessage.TYPE, TableMessage.TYPE_GROUP);
        // An update time of -1 is what places this room last in the list.
        group.put(TableMessage.UPDATE, -1);
        group.put(TableMessage.STATUS, TableMessage.STATUS_NONE);
        new TableMessage(main).insert(group);
        ((FragmentMessages) main.getCurrentFragment()).refreshFragment();
        RecyclerView rv = list(main);
        // With no view cache and a list only 10 pixels tall, one row is on screen at a time and
        // any row scrolled off is handed straight back for reuse.
        rv.setItemViewCacheSize(0);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 10);
        // Two scrolls, each by the height of the row on screen, move past Bob's and Carol's rows
        // to the group room.
        rv.scrollBy(0, rv.getChildAt(0).getHeight());
        rv.scrollBy(0, rv.getChildAt(0).getHeight());
        assertEquals("g1", rv.getChildAt(0).getTag());
        // An empty name shows that binding a room of another type clears the name instead of
        // leaving "Bob" from the reused row.
        assertEquals("", text(rv.getChildAt(0), R.id.msg_name));
    }

    /** The thread shows the room's history, sends a text and a photo (pick, crop, upload), and signals a block and an unblock. */
    @Test
    public void chatThreadSendsTextPhotoAndBlocks() throws Exception {
        Peer alice = peer("alice"), bob = peer("bob");
        call(MasterServer.CON_TYPE_POST, "2/chats/" + bob.id + "/new/" + alice.id, bob.token);
        String room = ChatSingle.getRoom(alice.id, bob.id);
        say(bob, room, "hello");
        App app = signIn(alice);
        new Server(app).getRoom(); // as the screens that open a chat do first

        ActivityChatDetail chat = Robolectric.buildActivity(ActivityChatDetail.class, new Intent().putExtra("ROOM", room)).setup().get();
        ListView thread = chat.findViewById(R.id.listview);
        // The thread starts with Bob's one message, "hello", read from the room's history.
        Servers.await(() -> thread.getAdapter().getCount() == 1);
        ((EditText) chat.findViewById(R.id.edit_chat)).setText("hi bob");
        chat.buttonSend(null);
        Servers.await(() -> thread.getAdapter().getCount() == 2);
        // The thread adapter holds the message texts, so the sent text sits at position 1 after
        // Bob's.
        assertEquals("hi bob", thread.getAdapter().getItem(1));

        ShadowActivity shadow = shadowOf(chat);
        // buttonPhoto starts the picker; the shadow returns that Intent so the test can answer it
        // as the picker would.
        chat.buttonPhoto(null);
        Intent pick = shadow.getNextStartedActivity();
        File picked = new File(chat.getCacheDir(), "picked.jpg");
        // Writes a small file to stand as the picked image; only the upload and its URL are
        // checked, not the picture.
        Files.write(picked.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadow.getNextStartedActivity();
        // The crop request names where the cropped image is to be written; copying the picked file
        // there plays the crop screen's part before its result is returned.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(picked.toPath(), new File(cropped.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        Servers.await(() -> thread.getAdapter().getCount() == 3);
        String url = (String) thread.getAdapter().getView(2, null, thread).findViewById(R.id.image_chat).getTag();
        // The photo message carries the URL of the uploaded file: a path under /files on the local
        // server ending in _or.jpg.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/files/p\\d+-\\d+_or\\.jpg"));

        TableMessage rooms = new TableMessage(app);
        shadow.clickMenuItem(R.id.action_block);
        // Blocking sets the room's block status to FAVOURITE_ME in the local rooms table and
        // unblocking returns it to FAVOURITE_NONE.
        Servers.await(() -> blockStatus(rooms, room) == fbUser.FAVOURITE_ME);
        shadow.clickMenuItem(R.id.action_unblock);
        Servers.await(() -> blockStatus(rooms, room) == fbUser.FAVOURITE_NONE);
        // String.valueOf turns a missing entry into "null", so the await keeps polling until Bob's
        // notifications include the unblock; by then the earlier block notice is there too.
        Servers.await(() -> String.valueOf(value("2/notifications/" + bob.id)).contains("unblock"));
        assertTrue(String.valueOf(value("2/notifications/" + bob.id)).contains("type=block"));

        List<String> asked = new ArrayList<>(); // the URLs the images are loaded from
        // Swaps Picasso's shared instance for one whose request transformer records each requested
        // URI, then passes the request on unchanged.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", new Picasso.Builder(app).requestTransformer(r -> {
            asked.add(r.uri.toString());
            return r;
        }).build());
        // An attachment message from Bob with an image mime type and separate preview and full
        // URLs, as Bob's app would post it.
        ref("2/chats/singles/" + room + "/messages").push().setValue(map("sid", bob.id, "tp", "att", "mime", "image/jpeg",
                "preview", "https://127.0.0.1/b_th.jpg", "url", "https://127.0.0.1/b.jpg", "ts", ServerValue.TIMESTAMP));
        Servers.await(() -> thread.getAdapter().getCount() == 4);
        // Building the row's view starts the image load, which is when the transformer records the
        // URL.
        thread.getAdapter().getView(3, null, thread);
        // Clears the shared instance so the recording one does not outlive this test.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // The row loads the preview URL for an image attachment.
        assertTrue(asked.toString(), asked.contains("https://127.0.0.1/b_th.jpg"));
    }

    static int blockStatus(TableMessage rooms, String room) {
        // The room must already exist in the table: on an empty cursor moveToFirst finds no row
        // and getInt fails.
        Cursor c = rooms.getRoom(room);
        c.moveToFirst();
        int status = c.getInt(c.getColumnIndex(TableMessage.BLOCK_STATUS));
        c.close();
        return status;
    }

    /** A message from another user reaches the thread and marks the room unread; in the background it raises a notification that opens the messages page. */
    @Test
    public void receivedMessageMarksUnreadAndNotifies() throws Exception {
        Peer alice = peer("alice"), bob = peer("bob");
        call(MasterServer.CON_TYPE_POST, "2/chats/" + bob.id + "/new/" + alice.id, bob.token);
        String room = ChatSingle.getRoom(alice.id, bob.id);
        App app = signIn(alice);
        // Alice must hold Bob's profile locally, since the notification text below uses his full
        // name, Bob Lee.
        new Server(app).getUserDetail(bob.id); // Bob's profile, as the people pages keep it
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, new Intent().putExtra("index1", Main.PAGE_MESSAGES)).setup();
        Main main = controller.get();
        // Only one room exists, Bob's, so the list settles at one row.
        Servers.await(() -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() == 1);

        say(bob, room, "ping");
        // A live message from Bob turns on the unread mark of his room while the page is open.
        Servers.await(() -> laidOut(list(main)).getChildAt(0).findViewById(R.id.msg_flag).getVisibility() == View.VISIBLE);
        assertEquals("ping", text(list(main).getChildAt(0), R.id.msg_msg));
        // The message is stored once in the thread table even though both the page and the room
        // listener see it.
        assertEquals(1, new TableChatDetail(app).getAll(room).getCount());

        // Pausing and stopping Main puts the app in the background, which is when a new message
        // raises a notification instead.
        controller.pause().stop();
        say(bob, room, "still there?");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Servers.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob Lee sent you a message", shadowOf(n).getContentText());
        // The saved Intent of the notification's PendingIntent is the one the system would deliver
        // on a tap.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        Main again = Robolectric.buildActivity(Main.class, open).setup().get();
        // Opening Main with that Intent selects the messages page.
        assertEquals(Main.PAGE_MESSAGES, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
    }

    /** The realtime sign-in sets the online flag (keeping the notification settings); a disconnect clears it, a reconnect sets it again. */
    @Test
    public void realtimeSignInKeepsPresence() throws Exception {
        Peer alice = peer("alice");
        App app = signIn(alice);
        String me = "2/users/" + alice.id;
        // The realtime sign-in sets 2/users/<id>/online to true.
        Servers.await(() -> Boolean.TRUE.equals(value(me + "/online")));
        // Writes Alice's notification settings under her user node, which must survive the
        // disconnect and reconnect below.
        app.getFirebase().setSettings(app);

        // goOffline drops the client's connection; the online flag in the tree becomes false
        // without Alice's app writing it.
        com.firebase.client.Firebase.goOffline();
        Servers.await(() -> Boolean.FALSE.equals(value(me + "/online")));
        com.firebase.client.Firebase.goOnline();
        Servers.await(() -> Boolean.TRUE.equals(value(me + "/online")));
        // After the reconnect the settings are still there, so setting the flag again does not
        // replace the whole user node.
        assertEquals(Boolean.TRUE, value(me + "/notifications/overallChannels"));
    }

    /** A city channel's live feed as the channel screen drives it: listen, a member's post, my post notifying the online member I mention, leave. */
    @Test
    public void channelFeedListenPostLeave() throws Exception {
        Peer alice = peer("alice"), bob = peer("bob");
        App app = signIn(alice);
        Server server = new Server(app);
        Channel ch = new Channel();
        ch.setName("night_walk");
        ch.setPlace("Paris");
        ch.setCode("paris");
        ch.setChannel_type(1);
        ch.setDesc("walks");
        // createChannel fills in the channel id on ch, which joinChannel and the paths below then
        // use.
        assertTrue(server.createChannel(ch, null));
        assertTrue(server.joinChannel(ch, ""));
        int cid = ch.getChannel_id();
        // Channel paths use the city code, the channel id and the subchannel: base is the tree
        // path, room the key the local tables use for the same feed.
        String base = "2/channels/paris/" + cid + "/0", room = "paris/" + cid + "/0";
        Firebase firebase = app.getFirebase();
        // The listener must be in place before Bob's writes so both his member entry and his post
        // reach the local tables.
        firebase.ChannelListen("paris", cid, 0, 0);

        // Bob's app: his entry in the feed, his presence and push settings, his post
        ref(base + "/ud/" + bob.id).setValue(map("photo_url", "http://x/b.png", "username", bob.username, "ts", ServerValue.TIMESTAMP));
        // Bob is online with both channel and mention pushes on, so he qualifies for both kinds of
        // push.
        ref("2/users/" + bob.id).setValue(map("online", true, "notifications", map("overallChannels", true, "overallMentions", true)));
        ref(base + "/messages").push().setValue(map("ms", "anyone out?", "sid", bob.id, "tp", "text", "ts", ServerValue.TIMESTAMP));
        TableChannelChatDetail feed = new TableChannelChatDetail(app);
        TableChannelMember members = new TableChannelMember(app);
        // The members table holds Alice and Bob, so two rows; the feed has Bob's one post.
        Servers.await(() -> feed.getAll(room).getCount() == 1 && members.getAll(cid, 0, "paris").getCount() == 2);

        FirebaseMessage mine = new FirebaseMessage();
        mine.setSid(alice.id);
        // Naming @ plus Bob's username is what makes the post a mention of him.
        mine.setMs("me, @" + bob.username);
        mine.setTp(FirebaseMessage.TYPE_TEXT_STRING);
        mine.setRoom(room);
        firebase.postChannel(mine, cid, 0, "paris");
        // Bob gets two pushes for one post: one as a channel member and one as the user mentioned.
        Servers.await(() -> feed.getAll(room).getCount() == 2 && pushes(bob).size() == 2);
        assertTrue(pushes(bob).contains("Alice send Messages on #night_walk"));
        assertTrue(pushes(bob).contains("Alice Mention you on #night_walk"));

        firebase.leaveChannel(cid, 0, "paris");
        // Leaving removes Alice's member entry from the tree and her local member row, leaving
        // only Bob's.
        Servers.await(() -> value(base + "/ud/" + alice.id) == null && members.getAll(cid, 0, "paris").getCount() == 1);
    }

    /**
     * Builds a map from alternating keys and values, read two at a time like call's fields; keys
     * must be Strings.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The texts of the notifications waiting for p. */
    static List<String> pushes(Peer p) {
        List<String> texts = new ArrayList<>();
        // Each child under 2/push/<id> is one push whose text field is collected; a missing path
        // is not a Map and gives an empty list. The order follows the map read back, so callers
        // check with contains or with a single entry.
        Object v = value("2/push/" + p.id);
        if (v instanceof Map) for (Object push : ((Map<?, ?>) v).values()) texts.add((String) ((Map<?, ?>) push).get("text"));
        return texts;
    }

    /** The discovery page lists the places from the server, keeps them across page changes, searches, opens a detail; join says not implemented. */
    @Test
    public void discoveryListSearchAndDetail() throws Exception {
        signIn(peer("alice"));
        Main main = openMain(Main.PAGE_DISCOVERY);
        int places = 13; // the cities of the backend's places file
        Servers.await(() -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() == places);
        ViewPager pager = main.findViewById(R.id.pager);
        android.support.v4.app.Fragment discovery = main.getCurrentFragment();
        // Moving to the people page and waiting for the discovery fragment's view to be destroyed
        // means the list must be rebuilt on return.
        pager.setCurrentItem(Main.PAGE_PEOPLE, false);
        Servers.await(() -> discovery.getView() == null);
        pager.setCurrentItem(Main.PAGE_DISCOVERY, false);
        // Coming back the list shows all the places again.
        Servers.await(() -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() == places);

        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // The spaces around ber do not stop the match: the query finds only Berlin.
        search.setQuery(" ber ", false);
        Servers.await(() -> list(main).getAdapter().getItemCount() == 1);
        View card = laidOut(list(main)).getChildAt(0);
        assertEquals("Berlin", text(card, R.id.text_title));
        // The join button on a card only shows the not-implemented toast.
        card.findViewById(R.id.button_join).performClick();
        assertEquals(main.getString(R.string.not_implement), ShadowToast.getTextOfLatestToast());

        card.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The Intent the card started opens the detail screen, which shows the same place and its
        // own join button.
        ActivityDiscoveryDetail detail = Robolectric.buildActivity(ActivityDiscoveryDetail.class, open).setup().get();
        assertEquals("Berlin", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.button_join).getVisibility());
    }

    /** The settings service sends the search settings, reads my profile again and stops itself. */
    @Test
    public void settingsServiceSyncsAndStops() throws Exception {
        App app = signIn(peer("alice"));
        // The search settings as JSON: gender, age range, a list of places and a position.
        String setting = "{\"gender\":\"female\",\"min_age\":21,\"max_age\":35,\"place\":[{\"id\":2988507,\"name\":\"Paris\"}],\"lat\":\"48.85\",\"lng\":\"2.35\"}";
        Intent intent = new Intent(app, ServerService.class).putExtra(ServerService.PARAM_TASK_TYPE, ServerService.TASK_TYPE_UPDATE_SETTING)
                .putExtra(ServerService.PARAM_DATA_1, setting);
        // startCommand(0, 1) hands the service the Intent with flags 0 and start id 1, as the
        // system would on start.
        ServerService service = Robolectric.buildService(ServerService.class, intent).create().startCommand(0, 1).get();
        // The service stops itself once the update is sent and the profile is read again.
        Servers.await(() -> shadowOf(service).isStoppedBySelf());
        // The settings are read back from the locally stored profile, so they come from the
        // service's re-read, not from the Intent. getPlaceLast is Paris, the only place sent.
        UserSetting saved = StoreData.getMe(app).getSettings();
        assertEquals("female", saved.getGender());
        assertEquals(21, saved.getMin_age());
        assertEquals("Paris", saved.getPlaceLast().getName());
    }

    /** A 404 from the server (a token it no longer knows) signs the user out and shows the error screen, which closes. */
    @Test
    public void notFoundForcesLogoutWithErrorScreen() throws Exception {
        Peer alice = peer("alice"), bob = peer("bob");
        call(MasterServer.CON_TYPE_POST, "2/chats/" + bob.id + "/new/" + alice.id, bob.token);
        App app = signIn(alice);
        new Server(app).getRoom();
        ActivityChatDetail chat = Robolectric.buildActivity(ActivityChatDetail.class,
                new Intent().putExtra("ROOM", ChatSingle.getRoom(alice.id, bob.id))).setup().get();
        // Replacing the stored token makes the next backend request from the chat screen fail.
        StoreData.SaveToken(app, "revoked");
        // The block action is just one backend request from the open chat screen; its failure
        // triggers the forced logout.
        shadowOf(chat).clickMenuItem(R.id.action_block);
        Servers.await(() -> StoreData.isForceLogout(app));
        assertFalse(StoreData.isLogin(app));
        assertTrue(StoreData.isShowError(app));
        // The failure starts the error screen from the chat screen.
        Intent error = shadowOf(chat).getNextStartedActivity();
        assertEquals(ActivityDialogMessages.class.getName(), error.getComponent().getClassName());

        ActivityController<ActivityDialogMessages> dialog = Robolectric.buildActivity(ActivityDialogMessages.class, error).setup();
        dialog.get().close(null);
        assertTrue(dialog.get().isFinishing());
        // The error flag clears only once the screen is paused, not when close is called.
        dialog.pause();
        assertFalse(StoreData.isShowError(app));
    }

    /** A message to an offline user is pushed to them, not to an online one; a push for me shows a notification opening Main on its page. */
    @Test
    public void notificationsTravelAsPushes() throws Exception {
        Peer alice = peer("alice"), bob = peer("bob"), carol = peer("carol");
        App app = signIn(alice);
        // Carol is marked online; Bob has no user node, so he counts as offline.
        ref("2/users/" + carol.id + "/online").setValue(true);
        for (Peer to : new Peer[]{bob, carol}) {
            FirebaseMessage msg = new FirebaseMessage();
            msg.setSid(alice.id);
            msg.setMs("hi " + to.name);
            msg.setTp(FirebaseMessage.TYPE_TEXT_STRING);
            msg.setRoom(ChatSingle.getRoom(alice.id, to.id));
            fbUser dest = new fbUser();
            dest.setId(to.id);
            // Each message goes to one user through postSingle; only the id of the destination is
            // set.
            app.getFirebase().postSingle(msg, dest);
        }
        Servers.await(() -> pushes(bob).size() == 1);
        assertEquals("Alice sent you a message", pushes(bob).get(0));
        // Bob, offline, gets one push with the text naming Alice; Carol, online, gets none.
        assertTrue(pushes(carol).isEmpty());

        app.sendMessageNotificationChannel(alice.id, "Bob send Messages on #night_walk", 7, 0, "paris"); // as Bob's app does
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push is addressed to Alice herself, so her app shows it as a notification.
        Servers.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob send Messages on #night_walk", shadowOf(n).getContentText());
        Main main = Robolectric.buildActivity(Main.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        // The notification for a channel message opens Main on the channel messages page.
        assertEquals(Main.PAGE_CHANNEL_MESSAGES, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        // Nothing is stored under Alice's own push path after the notification is shown.
        assertNull(value("2/push/" + alice.id));
    }

    // ---- rules the flows rest on

    /** Both users get the same room key; a message seen again (a replayed listener, a photo included) is stored once. */
    @Test
    public void roomKeysAndDuplicateMessages() {
        // The room key puts the smaller id first, so either order of the pair gives "12-34".
        assertEquals("12-34", ChatSingle.getRoom(12, 34));
        assertEquals("12-34", ChatSingle.getRoom(34, 12));
        ChatSingle other = new ChatSingle();
        other.setId(12);
        // The instance form uses the ChatSingle's own id as the other half of the key.
        assertEquals("12-34", other.getRoom(34));

        TableChatDetail thread = new TableChatDetail(RuntimeEnvironment.getApplication());
        thread.insert(message("12-34", 12, 1000, "text", "hi"));
        thread.insert(message("12-34", 12, 1400, "text", "hi"));  // within 500 ms: the same message
        thread.insert(message("12-34", 34, 1000, "text", "hi"));  // another sender
        thread.insert(message("12-34", 12, 1600, "text", "hi"));  // later: a new one
        FirebaseMessage photo = message("12-34", 12, 2000, "att", "[Photo]");
        photo.setMime("image/jpeg");
        photo.setUrl("http://h/p_or.jpg");
        photo.setPreview("http://h/p_th.jpg");
        thread.insert(photo);
        thread.insert(photo);
        // Four rows remain: Bob's at 1000, the other sender's at 1000, the one at 1600, and the
        // photo once; the one at 1400 came 400 ms after an identical message.
        assertEquals(4, thread.getAll("12-34").getCount());
        // The reversed key names no stored room, so the key's order matters to lookups.
        assertEquals(0, thread.getAll("34-12").getCount());
        // An attachment counts as an image even with no mime type set.
        assertEquals(FirebaseMessage.TYPE_IMAGE, message("12-34", 12, 3000, "att", "[Photo]").getType()); // no mime
    }

    static FirebaseMessage message(String room, int sid, long ts, String tp, String ms) {
        FirebaseMessage m = new FirebaseMessage();
        m.setRoom(room);
        m.setSid(sid);
        m.setTs(ts);
        m.setTp(tp);
        m.setMs(ms);
        return m;
    }

    /** A newer message from the other user marks the room unread, an older one or my own does not; reading clears it; a room refresh updates the block status. */
    @Test
    public void unreadFlags() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stored profile makes the current user id 34, so Bob at id 12 is the other half of
        // room "12-34".
        StoreData.SaveMe(context, "{\"id\":34}");
        TableMessage rooms = new TableMessage(context);
        rooms.insert(LoganSquare.parse("{\"id\":12,\"username\":\"bob\",\"name\":\"Bob\",\"photo_url\":{\"id\":1,\"no\":\"or\",\"ext\":\"png\",\"basename\":\"h/p1\"}}", ChatSingle.class));
        // The last argument true marks the room unread and sets its last text.
        rooms.setTime("12-34", 1000, "hi", true);
        assertArrayEquals(new Object[]{TableMessage.STATUS_NEW, "hi"}, row(rooms));
        // An older timestamp changes neither the status nor the text.
        rooms.setTime("12-34", 900, "old", false);
        assertArrayEquals(new Object[]{TableMessage.STATUS_NEW, "hi"}, row(rooms));
        rooms.setRead("12-34");
        assertArrayEquals(new Object[]{TableMessage.STATUS_NONE, "hi"}, row(rooms));
        // A newer message with false updates the text but leaves the room read, as for my own
        // message.
        rooms.setTime("12-34", 1100, "mine", false);
        assertArrayEquals(new Object[]{TableMessage.STATUS_NONE, "mine"}, row(rooms));
        // deleteFlag removes the room row; a later setTime adds it again, already unread.
        rooms.deleteFlag("12-34");
        assertEquals(0, rooms.getAll().getCount());
        rooms.setTime("12-34", 1200, "back", true);
        assertArrayEquals(new Object[]{TableMessage.STATUS_NEW, "back"}, row(rooms));

        // Inserting Bob again updates the one existing row: his first name becomes Bobby and
        // block_status 1 is read back as FAVOURITE_ME.
        rooms.insert(LoganSquare.parse("{\"id\":12,\"username\":\"bob\",\"name\":\"Bobby\",\"block_status\":1,\"photo_url\":{\"id\":1,\"no\":\"or\",\"ext\":\"png\",\"basename\":\"h/p1\"}}", ChatSingle.class));
        Cursor c = rooms.getAll();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Bobby", c.getString(c.getColumnIndex(TableMessage.FIRSTNAME)));
        assertEquals(fbUser.FAVOURITE_ME, c.getInt(c.getColumnIndex(TableMessage.BLOCK_STATUS)));
    }

    static Object[] row(TableMessage rooms) {
        // Returns the status and last text of room "12-34"; the row must exist for moveToFirst to
        // land on it.
        Cursor c = rooms.getRoomInternal("12-34");
        c.moveToFirst();
        Object[] r = {c.getInt(c.getColumnIndex(TableMessage.STATUS)), c.getString(c.getColumnIndex(TableMessage.TEXT))};
        c.close();
        return r;
    }

    /** A channel post is pushed to the members online with channel pushes on; a mention to the one named, online with mention pushes on. */
    @Test
    public void whoGetsAChannelNotification() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Ann, id 1, is the sender; her first name begins the push texts.
        StoreData.SaveMe(app, "{\"id\":1,\"username\":\"ann\",\"firstname\":\"Ann\",\"firebase_token\":\"t1\"}");
        Firebase firebase = app.getFirebase();
        firebase.Authentication(StoreData.getMe(app));
        // The local channel record gives channel 7 its name, which the push text shows as #walks.
        new TableMyChannel(app).insert(new Gson().fromJson("{\"channel_id\":7,\"subchannel_id\":0,\"name\":\"walks\",\"city_code\":\"paris\"}", MyChannel.class));
        TableChannelMember members = new TableChannelMember(app);
        // Indexed by user id, so ids 2 to 5 are bo, cy, di and ed; the first two slots are never
        // read.
        String[] names = {"", "", "bo", "cy", "di", "ed"};
        for (int id = 2; id <= 5; id++) {
            FirebaseMemberMessage m = new FirebaseMemberMessage();
            m.setUser_id(id);
            m.setUsername(names[id]);
            members.insert(m, 7, 0, "paris");
        }
        // User 2 is online with channel pushes on and mention pushes off, so he gets only the
        // channel push although he is named.
        ref("2/users/2").setValue(map("online", true, "notifications", map("overallChannels", true, "overallMentions", false)));
        // User 3 is offline, so she gets nothing even though both settings are on.
        ref("2/users/3").setValue(map("online", false, "notifications", map("overallChannels", true, "overallMentions", true)));
        // User 4 is online with channel pushes off and mention pushes on, so being named gives her
        // only the mention push.
        ref("2/users/4").setValue(map("online", true, "notifications", map("overallChannels", false, "overallMentions", true)));
        // User 5 is online with no settings and is not named, so he gets nothing.
        ref("2/users/5").setValue(map("online", true));

        firebase.sendNotificationChannel("hey @bo @cy @di", 7, 0, "paris");
        // Waits for user 4's mention push, then runs the main looper's pending work so the other
        // pushes have been decided before the asserts.
        Servers.await(() -> value("2/push/4") != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Ann send Messages on #walks"), pushes(2));
        assertNull(value("2/push/3"));
        assertEquals(Collections.singletonList("Ann Mention you on #walks"), pushes(4));
        assertNull(value("2/push/5"));
    }

    static List<String> pushes(int id) {
        // pushes only reads the id, so a Peer with just the id set is enough.
        Peer p = new Peer();
        p.id = id;
        return pushes(p);
    }
}
