/*
 * Robolectric tests that drive the app's channel screens end to end against the backend started by
 * Servers.backend() before each test. Other users are created and act through the HTTP helpers
 * (user, channel, join, invite) and through direct Firebase writes (post). The signed-in user acts
 * only through the real activities and Server calls. Each test instance takes the next value of
 * the static seq, so its city, place and user names differ from every other test's, and city lists
 * hold only that test's channels. Screens are opened with Robolectric, Servers.await polls until
 * asynchronous loads land, and navigation is followed by consuming the next started Intent. signIn
 * must run before a screen is built, and setChannelCity before Main is set up.
 */
package com.vellavan.wander2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.*;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;
import com.vellavan.wander2.Activity.*;
import com.vellavan.wander2.Adapter.*;
import com.vellavan.wander2.Fragment.FragmentChannel;
import com.vellavan.wander2.Fragment.FregmentMyChannel;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.dialog.DialogLoading;
import com.vellavan.wander2.model.Channel;
import com.vellavan.wander2.model.MyChannel;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.table.TableChannelChatDetail;
import com.vellavan.wander2.table.TableMyChannel;
import com.vellavan.wander2.table.TableSubChannel;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.*;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.branch.referral.Branch;

/** Channels, from Main or the screen a flow starts at; other users act over HTTP; each test has its city. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    /**
     * Starts at nanoTime modulo 100000, a value from 0 to 99999, and grows by one per test
     * instance because JUnit builds a new instance for each test; user names read its current
     * value, so all users of one test share the suffix.
     */
    static int seq = (int) (System.nanoTime() % 100000);
    /**
     * The pre-increment runs before place is initialised, so both fields get the same number: with
     * seq at 4120, city is "t4121" and place is "Town4121".
     */
    String city = "t" + ++seq, place = "Town" + seq;

    @Before
    public void servers() {
        // Each test gets a backend from Servers.backend(), and Firebase.resetStandIn() is called
        // on the client before any screen or helper uses it.
        Servers.backend();
        com.firebase.client.Firebase.resetStandIn();
        // Grants INTERNET on the shadowed application, so code that checks that permission sees it
        // as held.
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
    }

    /**
     * GET maps to HttpGet and PATCH to HttpPatch; any other method string is sent as POST. json
     * must be null for GET, because the body branch casts the request to
     * HttpEntityEnclosingRequestBase, which HttpGet is not.
     */
    static String http(String method, String path, String token, String json) throws Exception {
        String url = ConstantValues.URL() + path;
        HttpRequestBase rq = method.equals("GET") ? new HttpGet(url) : method.equals("PATCH") ? new HttpPatch(url) : new HttpPost(url);
        // A null token sends no Authorization header; only the token exchange in user() calls this
        // way.
        if (token != null) rq.setHeader("Authorization", "Bearer " + token);
        if (json != null) {
            rq.setHeader("Content-Type", "application/json");
            ((HttpEntityEnclosingRequestBase) rq).setEntity(new StringEntity(json, "UTF-8"));
        }
        HttpResponse r = new DefaultHttpClient().execute(rq);
        // Any status but exactly 200 fails the test, and the path is the assertion message, so a
        // failure names the endpoint that refused.
        assertEquals(path, 200, r.getStatusLine().getStatusCode());
        return EntityUtils.toString(r.getEntity());
    }

    /** {token, id, profile JSON} of a new onboarded user. */
    static String[] user(String name) throws Exception {
        // The provider token is the name plus seq, so "own" with seq 4121 exchanges "own4121" and
        // each test gets new accounts; the access_token from the reply authorises every later
        // call.
        String token = new JSONObject(http("POST", "2/tokenex", null, "{\"provider_token\":\"" + name + seq + "\"}")).getString("access_token");
        // The numeric id is kept as a string because every helper splices it into URL paths.
        String id = String.valueOf(new JSONObject(http("GET", "2/profiles/me", token, null)).getInt("id"));
        // Onboards the profile with username name+seq (e.g. "own4121"), first name name and
        // onboarded true. The JSON is built by concatenation, so names must not hold quotes.
        http("PATCH", "2/profiles/" + id, token, "{\"username\":\"" + name + seq + "\",\"firstname\":\"" + name
                + "\",\"lastname\":\"T\",\"gender\":\"male\",\"onboarded\":true}");
        // The profile is fetched again after the PATCH, so index 2 carries the onboarded username.
        // Callers rely on the layout {token, id, profile}: u[0] authorises, u[1] goes into paths
        // and u[2] is what SaveMe stores.
        return new String[]{token, id, http("GET", "2/profiles/me", token, null)};
    }

    /** A new user signed in on this device: token and profile stored as sign-in stores them. */
    static String[] signIn(String name) throws Exception {
        String[] u = user(name);
        // Token first, then profile, stored with the same StoreData calls sign-in uses, so screens
        // built afterwards find a signed-in user.
        StoreData.SaveToken(app(), u[0]);
        StoreData.SaveMe(app(), u[2]);
        return u;
    }

    /** A channel in this test's city, made and joined by its owner. */
    int channel(String[] owner, String type, String name) throws Exception {
        // Creates the channel under the owner's id and type ("Interest" or "Event" in these
        // tests), with this test's place and city, so it lists only under this test's city.
        int id = new JSONObject(http("POST", "2/channels/" + owner[1] + "/" + type + "/M", owner[0], "{\"name\":\"" + name
                + "\",\"place\":\"" + place + "\",\"city\":\"" + city + "\",\"desc\":\"d\"}")).getInt("id");
        // Creating does not make the owner a member: the explicit join with sub 0 does, as for
        // top-level channels everywhere in this class.
        join(owner, id, 0, type);
        return id;
    }

    /**
     * Posts type "Sub" with the parent's channel_id, then joins the owner with both the parent id
     * and the new sub id, the form join takes for sub-channels.
     */
    int subChannel(String[] owner, int ch, String name) throws Exception {
        int id = new JSONObject(http("POST", "2/channels/" + owner[1] + "/Sub/M", owner[0],
                "{\"name\":\"" + name + "\",\"channel_id\":" + ch + "}")).getInt("id");
        join(owner, ch, id, "Sub");
        return id;
    }

    void join(String[] u, int ch, int sub, String type) throws Exception {
        // Every join carries this test's city in its body; ch and sub are both in the path, with
        // sub 0 for the channel itself.
        http("POST", "2/channels/" + u[1] + "/join/" + ch + "/" + sub + "/" + type + "/M", u[0], "{\"city\":\"" + city + "\"}");
    }

    void invite(String[] from, String[] to, int ch, int sub) throws Exception {
        // The inviter's id comes first and the invitee's after "to". sub 0 invites to the channel;
        // a sub id invites to that sub-channel.
        http("POST", "2/channels/" + from[1] + "/invite/" + to[1] + "/to/" + ch + "/" + sub, from[0], "{\"city\":\"" + city + "\"}");
    }

    static int invitations(String[] u) throws Exception {
        // Counts the entries of the "list" array the server returns from offset 0. Tests compare
        // it against small counts only, up to 9.
        return new JSONObject(http("GET", "2/channels/" + u[1] + "/Invite/from/0", u[0], null)).getJSONArray("list").length();
    }

    static String myChannels(String[] u) throws Exception {
        // Returns the raw JSON text, which callers search with contains, e.g. for
        // "\"name\":\"Sun__Set\"".
        return http("GET", "2/channels/" + u[1] + "/mychannels/from/0/+", u[0], null);
    }

    /** Another member's message, as their app posts it to the channel's live feed. */
    void post(String[] u, int ch, String text) {
        // The room path ends in sub 0, the channel's own feed under this test's city.
        String room = ConstantValues.FirebaseURL() + "/2/channels/" + city + "/" + ch + "/0";
        Map<String, Object> m = new HashMap<>();
        m.put("photo_url", "http://127.0.0.1/p.png");
        m.put("username", "u" + u[1]);
        // The poster's details go under ud/{id} before the message, keyed by the same id the
        // message's sid carries.
        new com.firebase.client.Firebase(room + "/ud/" + u[1]).setValue(m);
        m = new HashMap<>();
        m.put("ms", text);
        // sid is an int, not the string id, so it matches the type a member's app writes.
        m.put("sid", Integer.parseInt(u[1]));
        m.put("tp", "text");
        // ServerValue.TIMESTAMP asks Firebase to fill in its own time, so the message's ts is the
        // server's clock.
        m.put("ts", ServerValue.TIMESTAMP);
        // push() creates a new unique child under messages, so repeated posts add messages and
        // never overwrite one.
        new com.firebase.client.Firebase(room + "/messages").push().setValue(m);
    }

    /** A favourite of mine, as the app keeps them. */
    static void favourite(String[] u) {
        // Sets the favourite first and then fetches the list, so the fetched list already holds
        // the new favourite when a screen reads it.
        new Server(app()).setFavouriteUser(Integer.parseInt(u[1]));
        new Server(app()).getMyFavouriteUser();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs every task already queued on the main looper, without moving the clock past them.
        shadowOf(getMainLooper()).idle();
    }

    /** The next screen the app started. */
    static Intent next() {
        // getNextStartedActivity consumes the intent, so two calls return two different starts;
        // null fails the test.
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    static Intent next(Class<?> screen) {
        // Polls with peek, which leaves the intent queued, then consumes it through next and
        // checks the target class by name.
        Servers.await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent i = next();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and first
        // loads exist on return.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(View v, int id) {
        // id 0 reads v itself as a TextView, as the dialog assertions do with a view already
        // found.
        return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
    }

    static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    static boolean shown(Activity a, int id) {
        // isShown is true only when the view and all of its ancestors are visible and it is
        // attached, so a hidden panel parent also counts as not shown.
        return a.findViewById(id).isShown();
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Main on the Channel page with this test's city picked in its spinner, as a stored choice picks it. */
    Main mainOnCity() {
        // Stores place, not city, as the chosen channel city; Main's spinner selects by that
        // stored value when it is built right after.
        StoreData.setChannelCity(app(), place);
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    static String firstRow(ListView list, int id) {
        // Builds row 0 anew with a null convertView, so the check does not depend on what the
        // ListView has laid out.
        return text(list.getAdapter().getView(0, null, list), id);
    }

    static View channelPage(Main main) {
        // Finds the FragmentChannel among Main's fragments; get() throws if no such page is
        // attached.
        return main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FragmentChannel)
                .findFirst().get().getView();
    }

    static ListView channelList(Main main) {
        ListView list = channelPage(main).findViewById(R.id.listview);
        // The adapter is set only after the page's first load, so tests wait here before reading
        // counts.
        Servers.await(() -> list.getAdapter() != null);
        return list;
    }

    static RecyclerView myChannelsPage() {
        // The "index1" extra makes Main start on the my-channels page; its FregmentMyChannel holds
        // the RecyclerView.
        Main main = Robolectric.buildActivity(Main.class, new Intent().putExtra("index1", Main.PAGE_CHANNEL_MESSAGES)).setup().get();
        Fragment page = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FregmentMyChannel).findFirst().get();
        return page.getView().findViewById(R.id.recyclerView);
    }

    /** The channel's screen as the channel list opens it, once its detail has loaded. */
    ActivityChannelMain openChannel(int ch) {
        // Passes the same ID, TYPE 3 and CITYCODE extras the channel list sends.
        ActivityChannelMain s = open(ActivityChannelMain.class, new Intent(app(), ActivityChannelMain.class)
                .putExtra("ID", ch).putExtra("TYPE", 3).putExtra("CITYCODE", city));
        // The action bar title stays empty until the channel detail has loaded, so a non-empty
        // title marks the load as done.
        Servers.await(() -> s.getSupportActionBar().getTitle().length() > 0);
        return s;
    }

    /** The invite dialog (invite or reject) on screen. */
    static AlertDialog inviteDialog() {
        // Matches only a showing dialog that has a channel_name view, so a loading dialog is
        // skipped. It returns null when none is up, which lets callers await it, but confirm()
        // then throws.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.channel_name) != null) return (AlertDialog) d;
        return null;
    }

    static void confirm() {
        // The positive button accepts or rejects, whichever the dialog was opened for; idle() lets
        // its click handler's queued work run.
        inviteDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static boolean loading() {
        // True while any DialogLoading is showing, so awaiting !loading() waits for a page request
        // to finish.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof DialogLoading && d.isShowing()) return true;
        return false;
    }

    /** A fling, run to its end. */
    static void fling(ListView list, int velocity) {
        // A fling animates over time: advancing the looper clock 5 seconds runs it to its end and
        // fires the scroll callbacks that trigger paging.
        list.fling(velocity);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    static File jpeg(String name) throws Exception {
        // Written to the cache dir under the given name, so a second call with the same name
        // replaces the file.
        File f = new File(app().getCacheDir(), name);
        // An 8×8 bitmap compressed as JPEG at quality 80 is enough for code that decodes picked or
        // cropped images.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, new FileOutputStream(f));
        return f;
    }

    static void pick(Spinner where, String name) {
        for (int i = 0; i < where.getCount(); i++) {
            // Spinner items are cursor rows with a "name" column.
            Cursor row = (Cursor) where.getItemAtPosition(i);
            // Every matching position is selected in turn, so the last match wins; no match leaves
            // the selection as it was.
            if (name.equals(row.getString(row.getColumnIndex("name")))) where.setSelection(i);
        }
    }

    /** Branch keeps one instance per process: this test's application gets a fresh one, as a new process would. */
    static void freshBranch() {
        // Clears the Branch singleton and its callback-registration flag, so the next
        // getAutoInstance builds and registers a new instance.
        ReflectionHelpers.setStaticField(Branch.class, "branchReferral_", null);
        ReflectionHelpers.setStaticField(Branch.class, "isActivityLifeCycleCallbackRegistered_", false);
        // Each entry is "Class.field" in io.branch.referral: "ServerRequestQueue.SharedInstance"
        // splits at the dot into class ServerRequestQueue and field SharedInstance, which is set
        // to null.
        for (String c : new String[]{"ServerRequestQueue.SharedInstance", "PrefHelper.prefHelper_", "DeviceInfo.thisInstance_"}) {
            String[] f = c.split("\\.");
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Branch.class.getClassLoader(), "io.branch.referral." + f[0]), f[1], null);
        }
        // Rebuilds the instance on this test's application, after all cached parts are cleared.
        Branch.getAutoInstance(app());
    }

    /** The invite screen of a new channel of mine, from the channel's menu. */
    ActivityChannelInvite inviteScreen(String name, String[]... favourites) throws Exception {
        int ch = channel(signIn("me"), "Interest", name);
        for (String[] f : favourites) favourite(f);
        new Server(app()).getMyChannel();
        ActivityChannelMain s = openChannel(ch);
        // clickMenuItem returns true only when the item was handled.
        assertTrue(shadowOf(s).clickMenuItem(R.id.action_invite));
        // Branch is reset between the menu click and opening the invite screen, so the invite
        // screen is the first user of the new instance.
        freshBranch();
        // next() consumes the intent the menu click started, which is then opened as the invite
        // screen.
        return open(ActivityChannelInvite.class, next());
    }

    /** The city picked in Main's spinner lists its Interest channels, two to a row; the Event tab its events; again on return. */
    @Test
    public void browseByCityAndType() throws Exception {
        String[] owner = user("own");
        channel(owner, "Interest", "Hiking");
        channel(owner, "Interest", "Chess");
        channel(owner, "Event", "Fair");
        signIn("me");
        Main main = mainOnCity();
        // Both Interest channels share row 0, one in each half; the Event channel is created the
        // same way but must not appear on this tab.
        ListView list = channelList(main);
        // The city's load may still be running when a tab is picked: its refresh then shows the picked tab.
        Servers.await(() -> list.getCount() == 1 && "#Hiking #Chess".equals(firstRow(list, R.id.channel_name1) + " " + firstRow(list, R.id.channel_name2)));
        // Switches to the Event tab; only "#Fair" remains.
        channelPage(main).findViewById(R.id.tab_event).performClick();
        Servers.await(() -> list.getCount() == 1 && "#Fair".equals(firstRow(list, R.id.channel_name1)));
        View row = list.getAdapter().getView(0, null, list);
        // A row with a single channel hides its second half.
        assertFalse(row.findViewById(R.id.channel_container2).getVisibility() == View.VISIBLE);
        // Back on the page after its view was let go: the new list shows the channels again.
        ViewPager pager = main.findViewById(R.id.pager);
        // Setting the page without smooth scroll makes the Channel page current, so
        // getCurrentFragment returns it.
        pager.setCurrentItem(Main.PAGE_CHANNEL, false);
        Fragment page = main.getCurrentFragment();
        pager.setCurrentItem(Main.PAGE_ME, false);
        // Moving to the Me page lets the pager release the Channel page's view; waiting for a null
        // view proves the view was really destroyed.
        Servers.await(() -> page.getView() == null);
        pager.setCurrentItem(Main.PAGE_CHANNEL, false);
        // The same fragment must build a new list and fill it again, one row for the two Interest
        // channels.
        Servers.await(() -> ((ListView) page.getView().findViewById(R.id.listview)).getCount() == 1);
    }

    /** The end of a page loads the next; at the last page, another city still loads. */
    @Test
    public void loadMoreOnScroll() throws Exception {
        String[] owner = user("own");
        // 22 channels give a worked count: 10 rows of two hold the first 20, and the remaining 2
        // make an eleventh row.
        for (int i = 0; i < 22; i++) channel(owner, "Interest", "c" + i);
        signIn("me");
        Main main = mainOnCity();
        ListView list = channelList(main);
        Servers.await(() -> list.getCount() == 10);
        // Flinging to the end loads the next page, and the list grows to 11 rows.
        fling(list, 20000);
        Servers.await(() -> list.getCount() == 11);
        // Up and down again reaches the end once more; with no further page, the wait below only
        // passes once no load is still running.
        fling(list, -20000);
        fling(list, 20000);
        Servers.await(() -> !loading());
        // Picks "Paris" by its position in the spinner's adapter; this test has no channels there,
        // so the reload empties the list instead of staying on the last page.
        main.spinner.setSelection(((ArrayAdapter<String>) main.spinner.getAdapter()).getPosition("Paris"));
        Servers.await(() -> list.getCount() == 0);
    }

    /** The invitations tab and its badge; an accepted invitation joins the channel. */
    @Test
    public void invitationBadgeAndAccept() throws Exception {
        String[] owner = user("own");
        int ch = channel(owner, "Interest", "Jazz");
        String[] me = signIn("me");
        // The invitation exists before Main is built, so the first load of the Channel page counts
        // it.
        invite(owner, me, ch, 0);
        View page = channelPage(mainOnCity());
        Servers.await(() -> page.findViewById(R.id.tab_invitation_sign).isShown());
        // The badge shows the count, 1 here.
        assertEquals("1", text(page, R.id.tab_invitation_sign));
        page.findViewById(R.id.tab_invitation).performClick();
        ListView list = page.findViewById(R.id.listview);
        // The click target in half 1 of the invitation row opens the accept dialog.
        list.getAdapter().getView(0, null, list).findViewById(R.id.channel_container1_click).performClick();
        assertEquals("#Jazz", text(inviteDialog().findViewById(R.id.channel_name), 0));
        // Accepting starts the channel's screen, which opens already joined (chat bar shown).
        confirm();
        ActivityChannelMain s = open(ActivityChannelMain.class, next(ActivityChannelMain.class));
        Servers.await(() -> shown(s, R.id.chat_bar));
        // The accepted invitation is gone on the server, and the channel is among my channels
        // there.
        assertEquals(0, invitations(me));
        assertTrue(myChannels(me).contains("Jazz"));
    }

    /** A channel's screen from the list: join, the live feed, post text and a photo, leave. */
    @Test
    public void channelScreen() throws Exception {
        String[] owner = user("own");
        int ch = channel(owner, "Interest", "Surf");
        String[] me = signIn("me");
        ListView list = channelList(mainOnCity());
        Servers.await(() -> list.getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.channel_container1).performClick();
        ActivityChannelMain s = open(ActivityChannelMain.class, next(ActivityChannelMain.class));
        // A non-member sees the join button first; the chat bar only appears after joining.
        Servers.await(() -> shown(s, R.id.button_join));
        assertEquals("#Surf", s.getSupportActionBar().getTitle());
        s.findViewById(R.id.button_join).performClick();
        Servers.await(() -> shown(s, R.id.chat_bar));
        ListView feed = s.findViewById(R.id.listview);
        // One mention names my real username; "@own" matches no username, since every username
        // carries seq.
        post(owner, ch, "hello @" + new JSONObject(me[2]).getString("username") + " and @own");
        Servers.await(() -> feed.getCount() == 1);
        Spanned text = (Spanned) ((TextView) feed.getAdapter().getView(0, null, feed).findViewById(R.id.msg_msg)).getText();
        // The rendered text must carry exactly one URLSpan and exactly one StyleSpan.
        assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
        assertEquals(1, text.getSpans(0, text.length(), StyleSpan.class).length);
        type(root(s), R.id.edit_chat, "hi all");
        // The send handler is called directly with a null View, after the text is typed into
        // edit_chat.
        s.button_send(null);
        Servers.await(() -> feed.getCount() == 2);
        assertEquals("hi all", text(feed.getAdapter().getView(1, null, feed), R.id.msg_msg));
        s.button_photo(null);
        // The photo button starts a picker; returning a file URI to it posts the picture as the
        // third feed row.
        shadowOf(s).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("pick.jpg"))));
        Servers.await(() -> feed.getCount() == 3);
        assertNotNull(feed.getAdapter().getView(2, null, feed).findViewById(R.id.image_chat));
        assertTrue(shadowOf(s).clickMenuItem(R.id.action_leave));
        // Leaving from the menu finishes the screen, and the server drops the channel from my
        // channels.
        Servers.await(s::isFinishing);
        assertFalse(myChannels(me).contains("Surf"));
    }

    /** Muted from its screen's menu, a channel raises no notification here for a member's post or push; unmuted, it does. */
    @Test
    public void muteSilencesChannelNotifications() throws Exception {
        String[] owner = user("own");
        int ch = channel(owner, "Interest", "Quiet");
        String[] me = signIn("me");
        join(me, ch, 0, "Interest");
        // Stores my channels locally, including Quiet, before Main and the screen are built.
        new Server(app()).getMyChannel();
        App app = (App) app();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // App.pushRef is set once Main has started listening to my push node, so pushes sent later
        // are received.
        Servers.await(() -> app.pushRef != null);
        ActivityController<ActivityChannelMain> screen = Robolectric.buildActivity(ActivityChannelMain.class,
                new Intent(app, ActivityChannelMain.class).putExtra("ID", ch).putExtra("TYPE", 3).putExtra("CITYCODE", city)).setup();
        Servers.await(() -> shown(screen.get(), R.id.chat_bar));
        // Main is paused and stopped, so only the channel screen stays in the foreground.
        main.pause().stop();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TableChannelChatDetail feed = new TableChannelChatDetail(app);
        // Round 1 turns mute on and round 2 turns it off again, since each menu click toggles it.
        for (int round = 1; round <= 2; round++) {
            assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.action_mute));
            // The screen is stopped before the post, so an open chat does not absorb the message.
            screen.pause().stop();
            post(owner, ch, "post " + round);
            // Sends the push the owner's app sends for a post, addressed to my id.
            app.sendMessageNotificationChannel(Integer.parseInt(me[1]), "own send Messages on #Quiet", ch, 0, city); // as the owner's app does
            // posts is copied out of round because the lambda needs an effectively final value.
            int posts = round;
            // Waits until round messages are stored locally for this feed (key city/ch/0) and the
            // push node has been read and cleared (MessagesTest.value returns null), so both
            // events were handled.
            Servers.await(() -> feed.getAll(city + "/" + ch + "/0").getCount() == posts && MessagesTest.value("2/push/" + me[1]) == null);
            // Muted in round 1 gives 0 notifications; unmuted in round 2, the post and the push
            // give 2 in total.
            assertEquals(round == 1 ? 0 : 2, shadowOf(manager).getAllNotifications().size());
            // The screen comes back to the foreground before the next menu click, since
            // clickMenuItem needs it resumed.
            screen.start().resume();
        }
    }

    /** A sub-channel's chat from its channel's sub-channel panel: join, invite a favourite, post, leave. */
    @Test
    public void subChannelChat() throws Exception {
        String[] owner = user("own");
        int ch = channel(owner, "Interest", "Film");
        int sub = subChannel(owner, ch, "Noir");
        String[] bob = user("bob");
        String[] me = signIn("me");
        // bob is set as a favourite before the invite screen is opened, so he is offered there.
        favourite(bob);
        ActivityChannelMain s = openChannel(ch);
        // Opens the sub-channel panel, whose list loads the channel's sub-channels from the
        // server.
        s.findViewById(R.id.button_sub).performClick();
        ListView subs = s.findViewById(R.id.listview_sub);
        Servers.await(() -> subs.getCount() == 1);
        // Clicking position 0 with a null view starts the sub-channel chat.
        subs.performItemClick(null, 0, 0);
        ActivitySubChannelChat chat = open(ActivitySubChannelChat.class, next(ActivitySubChannelChat.class));
        Servers.await(() -> shown(chat, R.id.button_join));
        assertEquals("Noir", chat.getSupportActionBar().getTitle());
        chat.findViewById(R.id.button_join).performClick();
        Servers.await(() -> shown(chat, R.id.chat_bar));
        assertTrue(myChannels(me).contains("Noir"));
        TableMyChannel mine = new TableMyChannel(app());
        // Calls the join again with the stored sub-channel object, to check the row a join writes
        // locally.
        assertTrue(new Server(app()).joinSubChannel(new TableSubChannel(app()).getIDObject(ch, sub), "")); // the row a join stores
        // The stored row carries its parent channel's name, "Film", not the sub-channel's own
        // name.
        assertEquals("Film", mine.getObject(ch, sub, city).getChannel_name()); // names its channel
        // updateSubChannel takes a file name in the files dir, so the picture is copied there
        // first.
        Files.copy(jpeg("noir.jpg").toPath(), new File(app().getFilesDir(), "noir.jpg").toPath());
        new Server(app()).updateSubChannel(ch, sub, "noir.jpg", city);
        // After the update, the stored row for (ch, sub, city) has a photo.
        assertNotNull(mine.getObject(ch, sub, city).getPhoto()); // a new photo reaches its own row
        assertTrue(shadowOf(chat).clickMenuItem(R.id.action_invite));
        ActivityChannelInvite inv = open(ActivityChannelInvite.class, next());
        RecyclerView rows = inv.findViewById(R.id.recyclerView);
        // One row: bob, the only favourite.
        Servers.await(() -> rows.getChildCount() == 1);
        // Selecting the row and pressing invite sends it; the screen finishes once sent.
        rows.getChildAt(0).findViewById(R.id.button_add).performClick();
        inv.findViewById(R.id.button_invite).performClick();
        Servers.await(inv::isFinishing);
        assertEquals(1, invitations(bob));
        type(root(chat), R.id.edit_chat, "yo");
        chat.button_send(null);
        ListView feed = chat.findViewById(R.id.listview);
        // The sent message is the first in this sub-channel's feed.
        Servers.await(() -> feed.getCount() == 1);
        assertTrue(shadowOf(chat).clickMenuItem(R.id.action_leave));
        Servers.await(chat::isFinishing);
        assertFalse(myChannels(me).contains("Noir"));
    }

    /** An invite link opening Main, signed in: the Channel page offers its invitation; accepting joins and opens the channel. */
    @Test
    public void inviteFromDeepLink() throws Exception {
        String[] owner = user("own");
        int ch = channel(owner, "Interest", "Salsa");
        // The link is built with the owner's profile stored, so it is the owner's invitation;
        // signIn then replaces the profile with mine.
        BranchHost branch = BranchHost.install();
        StoreData.SaveMe(app(), owner[2]);
        Channel channel = new Channel();
        channel.setChannel_id(ch);
        channel.setName("Salsa");
        // The link only carries the channel's id and name, the two fields set on this object.
        branch.build(channel);
        String[] me = signIn("me");
        StoreData.setChannelCity(app(), place);
        // Main's stored page is Me when the link opens it.
        StoreData.setPages(app(), Main.PAGE_ME);
        branch.open(branch.opening());
        Servers.await(() -> inviteDialog() != null);
        assertEquals("#Salsa", text(inviteDialog().findViewById(R.id.channel_name), 0));
        // Once the dialog is up, the stored deep-link parameter has been cleared.
        assertEquals("", StoreData.getDeeplinkParameter(app()));
        confirm();
        // Accepting starts the channel screen, which opens already joined.
        ActivityChannelMain s = open(ActivityChannelMain.class, next(ActivityChannelMain.class));
        Servers.await(() -> shown(s, R.id.chat_bar));
        assertTrue(myChannels(me).contains("Salsa"));
    }

    /** A rejected invitation leaves the list, the badge and the server. */
    @Test
    public void rejectInvitation() throws Exception {
        String[] owner = user("own");
        int ch = channel(owner, "Event", "Gig");
        String[] me = signIn("me");
        invite(owner, me, ch, 0);
        View page = channelPage(mainOnCity());
        Servers.await(() -> page.findViewById(R.id.tab_invitation_sign).isShown());
        page.findViewById(R.id.tab_invitation).performClick();
        ListView list = page.findViewById(R.id.listview);
        // The reject button in half 1 opens the same dialog; confirming rejects the invitation.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_delete1_container).performClick();
        confirm();
        // With no invitations left, the invitation tab itself is hidden.
        Servers.await(() -> !page.findViewById(R.id.tab_invitation).isShown());
        assertEquals(0, list.getCount());
        assertEquals(0, invitations(me));
    }

    /** A new channel from the Channel page: city, cropped photo, create, join, my channels, invite, its screen. */
    @Test
    public void createChannel() throws Exception {
        // Seed gives this test's city a channel, so its place can be picked in the create screen's
        // location spinner.
        channel(user("own"), "Event", "Seed");
        String[] me = signIn("me");
        Main main = mainOnCity();
        channelList(main);
        // The add menu item on Main opens the create screen.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_add));
        ActivityChannelCreate c = open(ActivityChannelCreate.class, next(ActivityChannelCreate.class));
        pick(c.findViewById(R.id.channel_location), place);
        // The first upload starts the picker; its result starts a crop, whose output URI the test
        // fills with a JPEG before answering.
        c.buttonUpload(null);
        shadowOf(c).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("pick.jpg"))));
        Intent crop = next();
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(jpeg("crop.jpg").toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(c).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        // The cropped picture is shown in the photo view.
        assertNotNull(((ImageView) c.findViewById(R.id.channel_photo_all)).getDrawable());
        c.buttonUpload(null); // the camera answers with an empty intent: its picture is in the file it was given
        Intent chooser = next();
        // The camera's output URI sits in the chooser's first initial intent.
        Uri shot = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(c).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        // An empty result makes the screen crop the camera file itself: the next intent's data is
        // that same URI.
        assertEquals(shot, next().getData());
        type(root(c), R.id.channel_input, "Night Walk #1");
        ((RadioGroup) c.findViewById(R.id.radioGroup)).check(R.id.radioInterest);
        // Creating opens the invite screen for the new channel in this city.
        c.buttonCreate(null);
        Intent invite = next(ActivityChannelInvite.class);
        assertEquals(city, invite.getStringExtra("CITYCODE"));
        // Cancelling the invite screen opens the new channel's screen with the same ID and
        // finishes the create screen.
        shadowOf(c).receiveResult(invite, Activity.RESULT_CANCELED, null);
        assertEquals(invite.getIntExtra("ID", 0), next(ActivityChannelMain.class).getIntExtra("ID", -1));
        assertTrue(c.isFinishing());
        // "Night Walk #1" is stored as "Night_Walk_1": the space becomes "_" and "#" is dropped.
        assertTrue(myChannels(me).contains("\"name\":\"Night_Walk_1\""));
    }

    /** Favourites are offered; the selected get the invitation and a notification. */
    @Test
    public void inviteAppUsers() throws Exception {
        String[] bob = user("bob");
        ActivityChannelInvite inv = inviteScreen("Books", bob);
        RecyclerView rows = inv.findViewById(R.id.recyclerView);
        Servers.await(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.button_add).performClick();
        // The invite button's label counts the selected users, here 1.
        assertEquals("Invite 1 selected", text(root(inv), R.id.button_invite));
        inv.findViewById(R.id.button_invite).performClick();
        Servers.await(inv::isFinishing);
        assertEquals(1, invitations(bob));
        Object[] push = new Object[1];
        // Reads bob's push node once; its value holds the invitation notification the invite sent.
        new com.firebase.client.Firebase(ConstantValues.FirebaseURL() + "/2/push/" + bob[1]).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot d) { push[0] = d.getValue(); }
            public void onCancelled(FirebaseError e) { }
        });
        Servers.await(() -> push[0] != null);
        // The notification text names the channel as #Books.
        assertTrue(push[0].toString().contains("wants you to join #Books"));
    }

    /** The Branch invite link goes into the share sheet and into a Facebook share (Messenger's, where installed). */
    @Test
    public void shareInviteLink() throws Exception {
        ActivityChannelInvite inv = inviteScreen("Art");
        String[] text = new String[1];
        // The link is made asynchronously. Each try advances the clock 500 ms, presses share and
        // consumes the chooser intent, and repeats while the shared text still ends in "null".
        Servers.await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            inv.buttonInviteShare(null);
            text[0] = next().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
            return !text[0].endsWith("null");
        });
        String link = text[0].substring(text[0].indexOf("https://"));
        assertTrue(link, link.startsWith("https://bnc.lt/a/key_live_placeholder?"));
        // The Facebook SDK remembers Messengers it has seen in this JVM, so the host's Messenger is installed here too.
        OnboardingTest.MessengerHost.install();
        // With Messenger installed, the Facebook share goes to Messenger's package and carries the
        // same link.
        inv.buttonInviteFB(null);
        Intent share = next();
        assertEquals("com.facebook.orca", share.getPackage());
        assertTrue(share.getExtras().toString().contains("LINK=" + link));
    }

    /** My channels (as the app keeps them from the server), searched by name; a row opens its channel; listed again on return. */
    @Test
    public void myChannelsWithSearch() throws Exception {
        String[] owner = user("own");
        int hike = channel(owner, "Interest", "Hiking");
        int chess = channel(owner, "Event", "Chess");
        String[] me = signIn("me");
        join(me, hike, 0, "Interest");
        join(me, chess, 0, "Event");
        // createChannel reads its photo by file name from the files dir; REPLACE_EXISTING lets an
        // earlier run's file be overwritten.
        Files.copy(jpeg("k.jpg").toPath(), new File(app().getFilesDir(), "k.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Channel kayak = new Channel();
        kayak.setName("Kayak");
        kayak.setCode(city);
        kayak.setChannel_type(3);
        // After a successful create, the kayak object carries the new channel id, which the join
        // below uses.
        assertTrue(new Server(app()).createChannel(kayak, "k.jpg"));
        join(me, kayak.getChannel_id(), 0, "Interest");
        // Stores the three joined channels locally; the page lists what is stored.
        new Server(app()).getMyChannel();
        RecyclerView rows = myChannelsPage();
        Servers.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
        MenuItem search = ((Toolbar) ((Activity) rows.getContext()).findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("kay", false);
        Servers.await(() -> rows.getChildCount() == 1);
        ((SearchView) search.getActionView()).setQuery("hik", false);
        // Changing the query must refilter from all rows, not from the "kay" result, so "hik"
        // still finds one row.
        idle();
        Servers.await(() -> rows.getChildCount() == 1);
        assertEquals("#Hiking", text(rows.getChildAt(0), R.id.text_title));
        ImageView cover = rows.getChildAt(0).findViewById(R.id.background_cover);
        // Hiking has no photo, so its cover is the wandercover drawable.
        assertEquals(R.drawable.wandercover, shadowOf(cover.getDrawable()).getCreatedFromResId());
        rows.getChildAt(0).performClick();
        Intent open = next(ActivityChannelMain.class);
        assertEquals(hike, open.getIntExtra("ID", 0));
        // A row opens its channel with its ID and this test's city.
        assertEquals(city, open.getStringExtra("CITYCODE"));
        TableMyChannel mine = new TableMyChannel(app()); // by type, in one city
        // Of my channels, only Chess is an Event in this city; a city that differs by one
        // character matches none.
        assertEquals(1, mine.getType(MyChannel.TYPE_EVENT, city).getCount());
        assertEquals(0, mine.getType(MyChannel.TYPE_EVENT, city + "x").getCount());
        // Back on the page after its view was let go: the new list shows the rows again.
        Main main = (Main) rows.getContext();
        Fragment page = main.getCurrentFragment();
        ViewPager pager = main.findViewById(R.id.pager);
        // As in browseByCityAndType, leaving for Me lets the page's view go, and returning must
        // rebuild it with rows.
        pager.setCurrentItem(Main.PAGE_ME, false);
        Servers.await(() -> page.getView() == null);
        pager.setCurrentItem(Main.PAGE_CHANNEL_MESSAGES, false);
        Servers.await(() -> ((RecyclerView) page.getView().findViewById(R.id.recyclerView)).getChildCount() > 0);
    }

    /** A channel's members: a page, the next on scroll, a member's profile, a 1:1 message; back on top, the count row shows no member. */
    @Test
    public void channelMembers() throws Exception {
        String[] owner = user("own");
        int ch = channel(owner, "Interest", "Run");
        // 20 extra members plus the owner and me make 22.
        for (int i = 0; i < 20; i++) join(user("m" + i), ch, 0, "Interest");
        String[] me = signIn("me");
        join(me, ch, 0, "Interest");
        new Server(app()).getMyChannel();
        openChannel(ch).findViewById(R.id.button_members).performClick();
        RecyclerView rows = open(ActivityChannelMember.class, next()).findViewById(R.id.recyclerView);
        // The first page is 20 members plus the count row at position 0, so 21 items.
        Servers.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 21);
        assertEquals("22 members", text(rows.getChildAt(0), R.id.text_member_count));
        View owners = rows.getChildAt(1);
        // Row 1 is the owner: clicking it opens their profile.
        owners.performClick();
        assertEquals(Integer.parseInt(owner[1]), next(ActivityUserProfile.class).getIntExtra("ID", 0));
        owners.findViewById(R.id.button_chat).performClick();
        // The 1:1 room is named "ownerId-myId", with the owner's id first.
        assertEquals(owner[1] + "-" + me[1], next(ActivityChatDetail.class).getStringExtra("ROOM"));
        rows.scrollBy(0, 100000);
        // Scrolling to the end loads the other 2 members: 23 items, the count row plus all 22.
        Servers.await(() -> rows.getAdapter().getItemCount() == 23);
        rows.scrollBy(0, -100000);
        idle();
        // Back on top, the count row shows no member name and no chat button.
        assertEquals("", text(rows.getChildAt(0), R.id.profile_name));
        assertFalse(rows.getChildAt(0).findViewById(R.id.button_chat).isShown());
    }

    /** A channel report reaches the server with its text. */
    @Test
    public void reportChannel() throws Exception {
        String[] owner = user("own");
        int ch = channel(owner, "Interest", "Spam");
        join(signIn("me"), ch, 0, "Interest");
        new Server(app()).getMyChannel();
        assertTrue(shadowOf(openChannel(ch)).clickMenuItem(R.id.action_report));
        ActivityChannelReport report = open(ActivityChannelReport.class, next());
        assertEquals("#Spam", text(root(report), R.id.text_title));
        type(root(report), R.id.edit_report, "ads only");
        report.findViewById(R.id.button_submit).performClick();
        Servers.await(report::isFinishing);
        assertEquals(app().getString(R.string.msg_report_submit), ShadowToast.getTextOfLatestToast());
        // Reads the backend's reports list by reflection; the newest entry must carry the typed
        // text.
        List<?> reports = ReflectionHelpers.getField(Servers.backend, "reports");
        assertTrue(reports.get(reports.size() - 1).toString().contains("text=ads only"));
    }

    /** ActivityChannelChat's two panels (a sub-channel made from the second) and its members button. */
    @Test
    public void panelsAndMembersButton() throws Exception {
        int ch = channel(user("own"), "Interest", "Yoga");
        signIn("me");
        ActivityChannelMain s = openChannel(ch);
        s.findViewById(R.id.button_join).performClick();
        Servers.await(() -> shown(s, R.id.button_members));
        assertEquals("2 members", text(root(s), R.id.button_members));
        s.findViewById(R.id.button_sub).performClick();
        // The sub-channel panel replaces the channel panel.
        assertFalse(shown(s, R.id.channel_container1));
        type(root(s), R.id.channel_sub_input, "Quiet room");
        // Creating from the panel opens the new sub-channel's chat with a positive ID_SUB.
        s.button_create_sub(null);
        assertTrue(next(ActivitySubChannelChat.class).getIntExtra("ID_SUB", 0) > 0);
        // button_switch_2 shows the channel panel again and hides the sub-channel panel.
        s.button_switch_2(null);
        assertTrue(shown(s, R.id.channel_container1));
        assertFalse(shown(s, R.id.channel_container2));
        s.findViewById(R.id.button_members).performClick();
        Intent members = next(ActivityChannelMember.class);
        assertEquals(ch, members.getIntExtra("ID", -1));
        assertEquals(city, members.getStringExtra("CITYCODE"));
        RecyclerView rows = open(ActivityChannelMember.class, members).findViewById(R.id.recyclerView);
        // Members list: the count row plus the owner and me, 3 items.
        Servers.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
        // The bare chat screen has no channel detail of its own: its members button goes by its keys.
        open(ActivityChannelChat.class, new Intent(app(), ActivityChannelChat.class).putExtra("ID", ch).putExtra("CITYCODE", city)).button_member(null);
        assertEquals(city, next(ActivityChannelMember.class).getStringExtra("CITYCODE"));
    }

    /** Create: a name empty once "#" is dropped, or no type, is refused with its message; spaces become "_". */
    @Test
    public void createNameRules() throws Exception {
        channel(user("own"), "Event", "Seed");
        String[] me = signIn("me");
        // Loads the city list directly, since this screen is opened without Main.
        new Server(app()).getChannelCityList();
        ActivityChannelCreate c = open(ActivityChannelCreate.class, new Intent());
        pick(c.findViewById(R.id.channel_location), place);
        RadioGroup kind = c.findViewById(R.id.radioGroup);
        // Each case is {name, "1" = Event checked / "0" = no type}. Empty and "##" with a type
        // show the empty-name error; with no type, even an empty name shows the type error, so the
        // type is checked first.
        String[][] refused = {{"", "1"}, {"##", "1"}, {"Sea", "0"}, {"", "0"}};
        for (String[] r : refused) {
            type(root(c), R.id.channel_input, r[0]);
            if (r[1].equals("1")) kind.check(R.id.radioEvent); else kind.clearCheck();
            c.buttonCreate(null);
            assertEquals(app().getString(r[1].equals("1") ? R.string.err_empty_channel_name : R.string.err_empty_channel_type),
                    ShadowToast.getTextOfLatestToast());
        }
        // "#Sun  Set#" drops both "#" and turns each of the two spaces into "_", giving
        // "Sun__Set".
        type(root(c), R.id.channel_input, "#Sun  Set#");
        kind.check(R.id.radioEvent);
        c.buttonCreate(null);
        next(ActivityChannelInvite.class);
        assertTrue(myChannels(me).contains("\"name\":\"Sun__Set\""));
    }

    /** Invitations: 10 or more read "x"; a rejection goes by inviter; a sub-channel's opens its chat, which joins it. */
    @Test
    public void invitationRules() throws Exception {
        String[] owner = user("own");
        String[] me = signIn("me");
        int ch = channel(owner, "Interest", "Base");
        int sub = subChannel(owner, ch, "Corner");
        // Nine channel invitations plus one sub-channel invitation make 10.
        for (int i = 0; i < 9; i++) invite(owner, me, channel(owner, "Interest", "i" + i), 0);
        invite(owner, me, ch, sub);
        View page = channelPage(mainOnCity());
        Servers.await(() -> page.findViewById(R.id.tab_invitation_sign).isShown());
        // At 10 the badge reads "x" instead of a number.
        assertEquals("x", text(page, R.id.tab_invitation_sign));
        page.findViewById(R.id.tab_invitation).performClick();
        ListView list = page.findViewById(R.id.listview);
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 holds the sub-channel invitation in half 1, Corner under its channel #Base, and i8
        // in half 2.
        assertEquals("Corner #Base #i8", text(row, R.id.channel_name1) + " " + text(row, R.id.channel_name12) + " " + text(row, R.id.channel_name2));
        // Rejecting half 2 removes only i8's invitation: the badge and the server both drop to 9.
        row.findViewById(R.id.button_delete2_container).performClick();
        confirm();
        Servers.await(() -> "9".equals(text(page, R.id.tab_invitation_sign)));
        assertEquals(9, invitations(me));
        // The row view built earlier still points at Corner's invitation, so accepting it works
        // after the reject.
        row.findViewById(R.id.channel_container1_click).performClick();
        confirm();
        Intent accept = next(ActivitySubChannelChat.class);
        assertEquals(sub, accept.getIntExtra("ID_SUB", 0));
        // A sub-channel invitation opens ActivitySubChannelChat with its ID_SUB and TYPE 4.
        assertEquals(4, accept.getIntExtra("TYPE", 0));
        ActivitySubChannelChat chat = open(ActivitySubChannelChat.class, accept);
        Servers.await(() -> shown(chat, R.id.chat_bar));
        // Opening the chat joins the sub-channel: 8 invitations remain and Corner is among my
        // channels.
        assertEquals(8, invitations(me));
        assertTrue(myChannels(me).contains("Corner"));
    }

    /** Adapters no screen uses yet: a new AdapterChannel row takes its height; a chat row of a member no longer stored
     *  shows the message; a new autocomplete cursor closes the one it replaces. */
    @Test
    public void unusedAdapters() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rows = new RecyclerView(a);
        rows.setLayoutManager(new LinearLayoutManager(a));
        a.setContentView(rows);
        // The last constructor argument, 60, becomes each row's layout height.
        rows.setAdapter(new AdapterChannel(a, null, null, null, null, 60));
        Servers.await(() -> rows.getChildCount() > 0);
        assertEquals(60, rows.getChildAt(0).getLayoutParams().height);
        MatrixCursor feed = new MatrixCursor(new String[]{"_id", "user_id", "msg", "ts", "type1"});
        // User 999999 is stored nowhere, so the row has no member to show, but must still show the
        // message.
        feed.addRow(new Object[]{1, 999999, "bye", 0, 1});
        rows.setAdapter(new AdapterChannelChatRecycleView(a, feed));
        Servers.await(() -> rows.getChildCount() > 0);
        assertEquals("bye", text(rows.getChildAt(0), R.id.msg_msg));
        MatrixCursor old = new MatrixCursor(new String[]{"_id", "city", "country"});
        // setData with a new cursor must close the old one.
        new AdapterLocationAutocompleteCursor(a, old).setData(new MatrixCursor(new String[]{"_id", "city", "country"}));
        assertTrue(old.isClosed());
    }

    /** Member paging: 20 a page (also before my channels are stored here), the next from the server's cursor; a fresh
     *  load (back on the screen) starts again from the first page; past the last page nothing repeats. */
    @Test
    public void memberPagingRules() throws Exception {
        int ch = channel(user("own"), "Interest", "Crowd");
        // 23 extra members plus the owner and me make 25.
        for (int i = 0; i < 23; i++) join(user("m" + i), ch, 0, "Interest");
        join(signIn("me"), ch, 0, "Interest");
        Intent intent = new Intent(app(), ActivityChannelMember.class).putExtra("ID", ch).putExtra("CITYCODE", city);
        // Opened before my channels are stored locally, the screen must still load a page of 20
        // plus the count row.
        RecyclerView fresh = open(ActivityChannelMember.class, intent).findViewById(R.id.recyclerView); // my channels not stored yet
        Servers.await(() -> fresh.getAdapter() != null && fresh.getAdapter().getItemCount() == 21);
        new Server(app()).getMyChannel();
        ActivityController<ActivityChannelMember> screen = Robolectric.buildActivity(ActivityChannelMember.class, intent).setup();
        RecyclerView rows = screen.get().findViewById(R.id.recyclerView);
        Servers.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 21);
        // pause and resume trigger a fresh load from the first page, which must give 21 items
        // again, not 41.
        screen.pause().resume();
        Servers.await(() -> !loading());
        assertEquals(21, rows.getAdapter().getItemCount());
        rows.scrollBy(0, 100000);
        // The next page, fetched from the server's cursor, adds the last 5: 26 items, the count
        // row plus all 25.
        Servers.await(() -> rows.getAdapter().getItemCount() == 26);
        rows.scrollBy(0, 100000);
        // A second scroll past the last page must add nothing, and the count stays 26.
        idle();
        Servers.await(() -> !loading());
        assertEquals(26, rows.getAdapter().getItemCount());
    }

    /** The crown marks my own channels; the admin flag marks the owner's messages and member row. */
    @Test
    public void ownerAndAdminMarks() throws Exception {
        String[] owner = user("own");
        int theirs = channel(owner, "Interest", "Theirs");
        String[] me = signIn("me");
        channel(me, "Interest", "Mine");
        join(me, theirs, 0, "Interest");
        new Server(app()).getMyChannel();
        RecyclerView rows = myChannelsPage();
        Servers.await(() -> rows.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            View row = rows.getChildAt(i);
            assertEquals(text(row, R.id.text_title).equals("#Mine"), row.findViewById(R.id.image_crown).isShown());
        }
        ActivityChannelMain s = openChannel(theirs);
        post(owner, theirs, "rules");
        type(root(s), R.id.edit_chat, "ok");
        s.button_send(null);
        ListView feed = s.findViewById(R.id.listview);
        // The owner's post is row 0 and my "ok" is row 1.
        Servers.await(() -> feed.getCount() == 2);
        // Only the owner's message carries the admin flag.
        assertEquals(View.VISIBLE, feed.getAdapter().getView(0, null, feed).findViewById(R.id.flag_admin).getVisibility());
        assertEquals(View.GONE, feed.getAdapter().getView(1, null, feed).findViewById(R.id.flag_admin).getVisibility());
        s.findViewById(R.id.button_members).performClick();
        RecyclerView members = open(ActivityChannelMember.class, next()).findViewById(R.id.recyclerView);
        // The count row plus the owner and me make 3 children.
        Servers.await(() -> members.getChildCount() == 3);
        for (int i = 1; i < 3; i++) {
            View row = members.getChildAt(i);
            // The admin flag is visible on a member row exactly when its username is the owner's.
            boolean admin = text(row, R.id.profile_username).equals("@" + new JSONObject(owner[2]).getString("username"));
            assertEquals(admin, row.findViewById(R.id.flag_admin).getVisibility() == View.VISIBLE);
        }
    }
}
