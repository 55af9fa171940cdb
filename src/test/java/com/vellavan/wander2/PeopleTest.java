package com.vellavan.wander2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.bluelinelabs.logansquare.LoganSquare;
import com.firebase.client.*;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseUser;
import com.vellavan.wander2.Activity.*;
import com.vellavan.wander2.Fragment.FragmentFavourites;
import com.vellavan.wander2.Fragment.FragmentPeople;
import com.vellavan.wander2.customs.RangeSeekBar;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.Photo;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.table.TableBrowseUser;
import com.vellavan.wander2.table.TableFavUser;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** People, profiles, settings and logout, from Main with the servers up. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    /** Chains of the backend's places file; each test that browses people has a city of its own. */
    static final String PARIS = chain("6255148 Europe,3017382 France,3012874 Île-de-France,2988507 Paris"),
            ROME = chain("6255148 Europe,3175395 Italy,3174976 Lazio,3169070 Rome"),
            LONDON = chain("6255148 Europe,2635167 United Kingdom,6269131 England,2643743 London"),
            MADRID = chain("6255148 Europe,2510769 Spain,3117732 Madrid,3117735 Madrid"),
            BARCELONA = chain("6255148 Europe,2510769 Spain,3336901 Catalonia,3128760 Barcelona"),
            BERLIN = chain("6255148 Europe,2921044 Germany,2950157 Berlin,2950159 Berlin"),
            AMSTERDAM = chain("6255148 Europe,2750405 Netherlands,2749879 North Holland,2759794 Amsterdam"),
            SYDNEY = chain("6255151 Oceania,2077456 Australia,2155400 New South Wales,2147714 Sydney"),
            LOS_ANGELES = chain("6255149 North America,6252001 United States,5332921 California,5368361 Los Angeles"),
            NEW_YORK = chain("6255149 North America,6252001 United States,5128638 New York,5128581 New York City");

    static String chain(String places) {
        StringBuilder b = new StringBuilder();
        for (String p : places.split(",")) b.append(",{\"id\":").append(p.replaceFirst(" ", ",\"name\":\"")).append("\"}");
        return "[" + b.substring(1) + "]";
    }

    @Before
    public void servers() {
        Servers.backend();
        Firebase.resetStandIn();
    }

    @After
    public void parseOut() {
        ParseUser.logOut(); // Parse keeps its user per process
    }

    // ---- other users, made through the backend as their own apps would
    static class Person {
        int id;
        String fb, access, gender, birth;
    }

    static String send(Person as, String method, String path, String type, byte[] body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(ConstantValues.URL() + path)).header("Content-Type", type)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (as != null) b.header("Authorization", "Bearer " + as.access);
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static JSONObject http(Person as, String method, String path, String json) throws Exception {
        String s = send(as, method, path, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8)).trim();
        return s.startsWith("{") ? new JSONObject(s) : new JSONObject().put("list", new JSONArray(s));
    }

    /** A signed-up, onboarded user with a cover, based at the end of the chain if given. */
    static Person person(String name, String gender, String base) throws Exception {
        return person(name, gender, base, "1990-01-01");
    }

    static Person person(String name, String gender, String base, String birth) throws Exception {
        Person p = new Person();
        p.fb = "fb-" + name + "-" + UUID.randomUUID();
        p.gender = gender;
        p.birth = birth;
        p.access = http(null, "POST", "2/tokenex", "{\"provider_token\":\"" + p.fb + "\"}").optString("access_token");
        p.id = mine(p).optInt("id");
        http(p, "PATCH", "2/profiles/" + p.id, "{\"firstname\":\"" + name + "\",\"lastname\":\"Doe\",\"username\":\"" + name.toLowerCase()
                + p.id + "\",\"email\":\"" + name + "@mail.example\",\"gender\":\"" + gender + "\",\"birthdate\":\"" + birth
                + "\",\"onboarded\":true" + (base == null ? "}" : ",\"current_base\":" + base + "}"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        send(p, "POST", "2/photos/" + p.id + "/cover", "multipart/form-data; boundary=b0", ("--b0\r\nContent-Disposition: form-data; "
                + "name=\"photo\"; filename=\"c.png\"\r\n\r\n" + png.toString("ISO-8859-1") + "\r\n--b0--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return p;
    }

    /** A user's entry in the realtime geo tree at every level of the chain, as the backend publishes it. */
    static void geo(Person p, String flag, String chain) throws Exception {
        Map<String, Object> entry = new HashMap<>();
        entry.put("birthdate", Function.StringToDateMySql(p.birth).getTime());
        if (flag != null) entry.put(flag, true);
        JSONArray c = new JSONArray(chain);
        String path = "/2/geotree/" + p.gender;
        for (int i = 0; i < c.length(); i++) {
            path += "/" + c.getJSONObject(i).getInt("id");
            new Firebase(ConstantValues.FirebaseURL() + path + "/u" + p.id).setValue(entry);
        }
    }

    // ---- the app

    /** The controller of the screen that main() or next() opened last, to pause and resume it. */
    static ActivityController<?> opened;

    /** Signs in through LoginNew and opens Main on the given page. */
    static Main main(Person me, int page) {
        LoginNew login = Robolectric.buildActivity(LoginNew.class).setup().get();
        login.facebookLogin(null);
        Intent next = SignInTest.signIn(login, me.fb);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        return (Main) (opened = Robolectric.buildActivity(Main.class, next.putExtra("index1", page)).setup()).get();
    }

    /** The signed-in state alone, for the rule tests. */
    static Activity as(Person me) throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).get();
        StoreData.SaveToken(app, me.access);
        StoreData.SaveMe(app, mine(me).toString());
        return app;
    }

    static JSONObject mine(Person me) throws Exception {
        return http(me, "GET", "2/profiles/me", null);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return type.cast((opened = Robolectric.buildActivity(type, intent).setup()).get());
    }

    static ActivityUserProfile profile(Activity from, Person p) {
        return Robolectric.buildActivity(ActivityUserProfile.class, new Intent(from, ActivityUserProfile.class).putExtra("ID", p.id)).setup().get();
    }

    /** People tab menu -> search screen -> choices -> OK -> back on the tab. */
    static FragmentPeople search(Main main, Consumer<ActivityPeopleSearch> choose) {
        FragmentPeople people = (FragmentPeople) main.getCurrentFragment();
        people.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_search));
        Intent open = shadowOf(main).peekNextStartedActivity();
        ActivityPeopleSearch search = next(main, ActivityPeopleSearch.class);
        until(() -> !map(search).markers.isEmpty());
        choose.accept(search);
        search.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        until(search::isFinishing);
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
        return people;
    }

    static GoogleMap map(ActivityPeopleSearch search) {
        return ((SupportMapFragment) search.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** The people page whose name starts with the text (the load-more footer for null), or null. */
    static View card(FragmentPeople people, String name) {
        for (int i = 0; i < people.viewPager.getChildCount(); i++) {
            View c = people.viewPager.getChildAt(i);
            if (name == null ? c.findViewById(R.id.button_ok) != null
                    : c.findViewById(R.id.profile_name) != null && text(c, R.id.profile_name).startsWith(name)) return c;
        }
        return null;
    }

    static ActivitySettings settings(Person me) {
        Main main = main(me, Main.PAGE_ME);
        main.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        return next(main, ActivitySettings.class);
    }

    static View accountTab(ActivitySettings settings) {
        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(1);
        until(() -> settings.getSupportFragmentManager().getFragments().size() == 2);
        return settings.getSupportFragmentManager().getFragments().get(1).getView();
    }

    /** Waits, running the main looper and moving the clock on (Picasso and dialogs post with delays). */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String room(Person a, Person b) {
        return Math.min(a.id, b.id) + "-" + Math.max(a.id, b.id);
    }

    static SearchView searchView(Activity a) {
        return (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Object tree(String path) {
        Object[] v = {null, null};
        new Firebase(ConstantValues.FirebaseURL() + path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) {
                v[0] = s.getValue();
                v[1] = true;
            }

            public void onCancelled(FirebaseError e) {
            }
        });
        until(() -> v[1] != null);
        return v[0];
    }

    /** Types into an autocomplete box and picks its first suggestion once the look-up answered. */
    static void pick(AutoCompleteTextView box, String typed) {
        box.setText(typed);
        until(() -> box.getAdapter().getCount() > 0);
        box.getOnItemClickListener().onItemClick(null, box.getAdapter().getView(0, null, new LinearLayout(box.getContext())), 0, 0);
    }

    /** A profile of someone I neither favourited nor blocked: the plain star, and no block notice sent to them. */
    static void plainProfile(Activity profile, Person p) {
        assertEquals(R.drawable.ic_staricon, shadowOf(((ImageView) profile.findViewById(R.id.button_fav_icon)).getDrawable()).getCreatedFromResId());
        assertFalse(String.valueOf(tree("/2/notifications/" + p.id)).contains("=block"));
    }

    /** Presses a dialog's OK and lets its click message run. */
    static void ok(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !dialog.isShowing());
    }

    // ---- flows

    /** A user entering the place's realtime geo feed becomes a card: profile from the server, blurred background; again on return. */
    @Test
    public void geoFeedAddsCards() throws Exception {
        FragmentPeople people = search(main(person("Lena", "female", LONDON), Main.PAGE_PEOPLE), search -> { });
        geo(person("Zoe", "female", BERLIN), "wg", LONDON);
        until(() -> card(people, "Zoe Doe, ") != null);
        assertEquals("Berlin", text(card(people, "Zoe"), R.id.profile_current_location));
        assertEquals("London", text(card(people, "Zoe"), R.id.profile_wanna_go));
        until(() -> ((ImageView) card(people, "Zoe").findViewById(R.id.profile_background)).getDrawable() != null);
        // Back on the page after its view was let go: the new pager shows the cards again.
        ViewPager pager = people.getActivity().findViewById(R.id.pager);
        pager.setCurrentItem(Main.PAGE_ME, false);
        until(() -> people.getView() == null);
        pager.setCurrentItem(Main.PAGE_PEOPLE, false);
        until(() -> ((ViewGroup) people.getView().findViewById(R.id.viewpager)).getChildCount() > 1); // cards, the footer
    }

    /** The footer loads more and, with nothing left here, widens the feed to the parent places. */
    @Test
    public void loadMoreWidensToParentPlace() throws Exception {
        Person me = person("Marta", "female", MADRID);
        geo(person("Ana", "female", BARCELONA), null, BARCELONA);
        Main main = main(me, Main.PAGE_PEOPLE);
        FragmentPeople people = search(main, search -> { });
        widenTwice(main, people);
        until(() -> card(people, "Ana Doe, ") != null);
        // Ana is found once the feed reaches Spain; with few cards it may already widen on by itself.
        assertTrue(main.getSupportActionBar().getTitle().toString().matches("Madrid \\+ (Spain|Europe)"));
    }

    /** Taps the footer's button twice: from the city to the region, then to the country. */
    static void widenTwice(Main main, FragmentPeople people) {
        for (int level = 3; level >= 2; level--) {
            until(() -> card(people, null) != null);
            card(people, null).findViewById(R.id.button_ok).performClick();
            int l = level;
            until(() -> StoreData.getPeopleLevel(main) <= l);
        }
    }

    /** Widened to the country, where more than a batch of profiles waits; back on the screen, the pages keep their places. */
    @Test
    public void widenedTitlesKeptOnResume() throws Exception {
        Person me = person("Nina", "female", LOS_ANGELES);
        for (int i = 0; i < 12; i++) geo(person("Eva" + i, "female", NEW_YORK), null, NEW_YORK);
        Main main = main(me, Main.PAGE_PEOPLE);
        ActivityController<?> screen = opened;
        FragmentPeople people = search(main, search -> { });
        widenTwice(main, people);
        until(() -> card(people, "Eva") != null);
        int last = people.viewPager.getAdapter().getCount() - 2; // the last card, found in the United States
        String place = people.getTitle(last);
        screen.pause().resume();
        assertEquals(place, people.getTitle(last));
    }

    /** The card's favourite button sets the favourite on the server and shows it; the favourites table follows. */
    @Test
    public void cardFavouriteToggles() throws Exception {
        Person me = person("Nora", "female", AMSTERDAM), otto = person("Otto", "male", AMSTERDAM);
        Main main = main(me, Main.PAGE_PEOPLE);
        FragmentPeople people = search(main, search -> { });
        until(() -> card(people, "Otto") != null);
        assertEquals(R.drawable.ic_staricon, shadowOf(((ImageView) card(people, "Otto").findViewById(R.id.button_favourite_icon))
                .getDrawable()).getCreatedFromResId()); // no favourite yet: the plain star
        card(people, "Otto").findViewById(R.id.button_favourite).performClick();
        until(() -> card(people, "Otto") != null && shadowOf(card(people, "Otto").findViewById(R.id.button_favourite)
                .getBackground()).getCreatedFromResId() == R.drawable.button_rounded_selected_2);
        assertEquals("[" + otto.id + "]", http(me, "GET", "2/favourites/" + me.id, null).getJSONArray("list").toString());
        assertNotNull(new TableFavUser(main).getUser(otto.id));
    }

    /** A card opens the profile from its user data, shared interests marked; a removed user gets the sorry dialog. */
    @Test
    public void profileFromCardAndRemovedDialog() throws Exception {
        Person me = person("Paula", "female", PARIS), carl = person("Carl", "male", PARIS);
        for (Person p : new Person[]{me, carl}) http(p, "POST", "2/interests/" + p.id, "{\"id\":341,\"text\":\"Travel\"}");
        Main main = main(me, Main.PAGE_PEOPLE);
        FragmentPeople people = search(main, search -> { });
        until(() -> card(people, "Carl") != null);
        card(people, "Carl").findViewById(R.id.button_profile_detail).performClick();
        ActivityUserProfile profile = next(main, ActivityUserProfile.class);
        until(() -> text(profile.getWindow().getDecorView(), R.id.profile_name).startsWith("Carl Doe, "));
        plainProfile(profile, carl);
        TextView shared = ((FlowLayout) profile.findViewById(R.id.profile_interest)).getChildAt(0).findViewById(R.id.text);
        assertEquals(profile.getResources().getColor(R.color.text_normal), shared.getCurrentTextColor()); // the selected style

        Person gone = person("Gone", "male", null);
        http(gone, "POST", "2/profiles/" + gone.id + "/DELETE", "{\"reason\":\"bye\"}");
        profile(main, gone);
        String sorry = main.getString(R.string.text_dialog_user_no_available);
        until(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && sorry.equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message)));
    }

    /** A /@username link opens that channel member's profile. */
    @Test
    public void profileByUsernameLink() throws Exception {
        Person me = person("Quinn", "female", null), rob = person("Rob", "male", null);
        int cid = http(rob, "POST", "2/channels/" + rob.id + "/Interest/M", "{\"name\":\"Hikes " + rob.id + "\"}").getInt("id");
        http(rob, "POST", "2/channels/" + rob.id + "/join/" + cid + "/0/Interest/M", "{}");
        Main main = main(me, Main.PAGE_ME);
        new Server(main).getChannelMember(cid, "0", ""); // the member list, as the channel's members screen loads it
        ActivityUserProfileSpecial profile = Robolectric.buildActivity(ActivityUserProfileSpecial.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("wanderInternal://username/@rob" + rob.id))).setup().get();
        until(() -> text(profile.getWindow().getDecorView(), R.id.profile_name).startsWith("Rob Doe, "));
        plainProfile(profile, rob);
    }

    /** A chip's "talk about this" starts the chat on the server, posts the topic and opens the thread. */
    @Test
    public void talkAboutThisOpensChat() throws Exception {
        Person me = person("Sara", "female", null), tim = person("Tim", "male", null);
        http(tim, "POST", "2/interests/" + tim.id, "{\"id\":333,\"text\":\"Music\"}");
        ActivityUserProfile profile = profile(main(me, Main.PAGE_ME), tim);
        FlowLayout likes = profile.findViewById(R.id.profile_interest);
        until(() -> likes.getChildCount() == 1);
        likes.getChildAt(0).performClick();
        TextView talk = profile.findViewById(R.id.button_discussion);
        assertEquals("Talk about Music", talk.getText().toString());
        talk.performClick();
        until(() -> shadowOf(profile).peekNextStartedActivity() != null);
        String room = room(me, tim);
        assertEquals(room, shadowOf(profile).getNextStartedActivity().getStringExtra("ROOM"));
        assertTrue(String.valueOf(tree("/2/chats/singles/" + room + "/messages")).contains("talk about Music"));
        assertEquals(1, http(me, "GET", "2/chats/" + me.id + "/singles", null).getJSONArray("list").length());
    }

    /** A user I blocked gets the unblock dialog; unblocking reaches the server and tells them. */
    @Test
    public void unblockFromProfile() throws Exception {
        Person me = person("Uma", "female", null), vic = person("Vic", "male", null);
        http(me, "POST", "2/chats/" + me.id + "/block/" + vic.id, null);
        profile(main(me, Main.PAGE_ME), vic);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until(() -> String.valueOf(tree("/2/notifications/" + vic.id)).contains("unblock"));
        assertEquals(0, http(me, "POST", "2/profiles/GET", "{\"ids\":[" + vic.id + "]}").getJSONArray("list").getJSONObject(0).getInt("block_status"));
    }

    /** My photos from the Me tab, and one of them full size. */
    @Test
    public void photoListAndPhoto() throws Exception {
        Main main = main(person("Wes", "male", null), Main.PAGE_ME);
        main.getCurrentFragment().getView().findViewById(R.id.profile_photo_container).performClick();
        ActivityPhotoList list = next(main, ActivityPhotoList.class);
        GridView grid = list.findViewById(R.id.photo_grid);
        assertEquals(2, grid.getAdapter().getCount()); // main photo and cover
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        ViewPager pager = next(list, ActivityPhotoView.class).findViewById(R.id.pager);
        until(() -> pager.getChildCount() == 1 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        assertEquals("http://h/p_or.jpg", LoganSquare.parse("{\"basename\":\"h/p\",\"ext\":\"jpg\"}", Photo.class).getURL()); // no size code
    }

    /** Gender cycles, ages and an interest are chosen, a place is found by name, then by a map tap and a level. */
    @Test
    public void peopleSearchFilters() throws Exception {
        Person me = person("Ines", "female", BERLIN);
        http(me, "POST", "2/interests/" + me.id, "{\"id\":341,\"text\":\"Travel\"}");
        Main main = main(me, Main.PAGE_PEOPLE);
        search(main, search -> {
            TextView gender = search.findViewById(R.id.setting_gender);
            gender.performClick();
            assertEquals("Men", gender.getText().toString());
            ((RangeSeekBar) search.findViewById(R.id.range_age)).setSelectedMinValue(25);
            ((FlowLayout) search.findViewById(R.id.profile_interest)).getChildAt(0).performClick();

            GoogleMap map = map(search);
            SearchView searchView = searchView(search);
            searchView.setQuery("Barc", false);
            AutoCompleteTextView box = searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
            until(() -> box.getAdapter().getCount() > 0);
            box.getOnItemClickListener().onItemClick(null, null, 0, 0);
            until(() -> map.markers.size() == 1 && map.markers.get(0).options.title.equals("Barcelona") && map.camera != null);

            map.clickListener.onMapClick(new LatLng(40.42, -3.70));
            LinearLayout levels = search.findViewById(R.id.location_list);
            until(() -> levels.getChildCount() > 0);
            assertEquals("Madrid", text(levels.getChildAt(0), R.id.location_name));
            levels.getChildAt(levels.getChildCount() - 1).performClick(); // the widest level, Spain
            until(() -> map.markers.get(0).options.title.equals("Spain") && search.findViewById(R.id.location_list_container).getVisibility() == View.GONE);
        });
        JSONObject settings = mine(me).optJSONObject("settings");
        assertEquals("male", settings.optString("gender"));
        assertEquals(25, settings.optInt("min_age"));
        assertEquals(1, StoreData.getSelectedInterest(main).size());
    }

    /** With no place to show (no base, no saved search), the search screen's loading dialog is still removed. */
    @Test
    public void peopleSearchWithoutPlace() throws Exception {
        ActivityPeopleSearch search = Robolectric.buildActivity(ActivityPeopleSearch.class, new Intent(as(person("Kai", "male", null)), ActivityPeopleSearch.class)).setup().get();
        assertEquals(Integer.valueOf(1), shadowOf(search).getLastShownDialogId()); // its DIALOG_LOADING
        until(() -> shadowOf(search).getDialogById(1) == null);
    }

    /** Saving the search (women, 20-35) loads the matching people of the place into new cards, titled with the place. */
    @Test
    public void savedSearchBuildsCards() throws Exception {
        Person me = person("Rita", "female", ROME);
        person("Bruno", "male", ROME, LocalDate.now().minusYears(30).toString());
        person("Gina", "female", ROME, LocalDate.now().minusYears(30).toString());
        person("Olga", "female", ROME, LocalDate.now().minusYears(60).toString());
        Main main = main(me, Main.PAGE_PEOPLE);
        FragmentPeople people = search(main, search -> {
            search.findViewById(R.id.setting_gender).performClick();
            search.findViewById(R.id.setting_gender).performClick();
            ((RangeSeekBar) search.findViewById(R.id.range_age)).setSelectedMinValue(20);
            ((RangeSeekBar) search.findViewById(R.id.range_age)).setSelectedMaxValue(35);
        });
        until(() -> card(people, "Gina Doe, ") != null);
        assertEquals("Rome", main.getSupportActionBar().getTitle().toString());
        assertNull(card(people, "Bruno"));
        assertNull(card(people, "Olga"));
    }

    /** My favourites on the server are listed right after sign-in; load more on scroll, search, chat; listed again on return. */
    @Test
    public void favouritesListSearchLoadMoreAndChat() throws Exception {
        Person me = person("Xena", "female", null), yan = person("Yan", "male", null);
        for (int i = 0; i < 50; i++) http(me, "POST", "2/favourites/" + me.id + "/fav/" + person("Fan" + i, "male", null).id, null);
        http(me, "POST", "2/favourites/" + me.id + "/fav/" + yan.id, null);
        Main main = main(me, Main.PAGE_FAVOURITES);
        RecyclerView list = main.getCurrentFragment().getView().findViewById(R.id.recyclerView);
        until(() -> list.getAdapter().getItemCount() == 50); // 50 loaded, one left
        assertEquals(1, new TableFavUser(main).getEmptyData(50).size());
        list.scrollToPosition(49);
        until(() -> list.getAdapter().getItemCount() == 51);

        searchView(main).setQuery("yan", false);
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.button_chat).performClick();
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(room(me, yan), shadowOf(main).getNextStartedActivity().getStringExtra("ROOM"));
        // Back on the page after its view was let go: the new list shows the favourites again.
        android.support.v4.app.Fragment page = main.getCurrentFragment();
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(Main.PAGE_ME, false);
        until(() -> page.getView() == null);
        pager.setCurrentItem(Main.PAGE_FAVOURITES, false);
        until(() -> ((RecyclerView) page.getView().findViewById(R.id.recyclerView)).getAdapter() != null);
    }

    /** The Me tab shows my stored profile; its edit item opens the settings. */
    @Test
    public void meTabShowsMyProfileAndOpensSettings() throws Exception {
        Main main = main(person("Mia", "female", SYDNEY), Main.PAGE_ME);
        View page = main.getCurrentFragment().getView();
        assertTrue(text(page, R.id.profile_name).startsWith("Mia Doe, "));
        assertEquals("Sydney", text(page, R.id.profile_current_location));
        main.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        next(main, ActivitySettings.class);
    }

    /** The profile tab's dialogs edit interests (a typed one once), languages, places and texts; saving sends each change. */
    @Test
    public void editProfileAndSave() throws Exception {
        Person me = person("Ada", "female", null);
        http(me, "POST", "2/languages/" + me.id + "/know/fr", "{\"name\":\"French\"}");
        ActivitySettings settings = settings(me);
        new Server(settings).getLanguages(); // the language list the dialog suggests from
        View tab = settings.getSupportFragmentManager().getFragments().get(0).getView();
        tab.findViewById(R.id.edit_interest).performClick();
        pick(ShadowDialog.getLatestDialog().findViewById(R.id.profile_edit), "Trav");
        for (int i = 0; i < 2; i++) ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.profile_edit)).setText("Kites\n");
        assertEquals(2, ((FlowLayout) ShadowDialog.getLatestDialog().findViewById(R.id.layout_flow)).getChildCount()); // Travel, Kites
        ok(ShadowDialog.getLatestDialog());
        tab.findViewById(R.id.edit_language).performClick();
        Dialog languages = ShadowDialog.getLatestDialog();
        ((FlowLayout) languages.findViewById(R.id.layout_flow)).getChildAt(0).performClick(); // French x
        pick(languages.findViewById(R.id.profile_edit), "Germ");
        ok(languages);
        tab.findViewById(R.id.edit_wanna_go).performClick();
        pick(ShadowDialog.getLatestDialog().findViewById(R.id.profile_edit), "Tok");
        ok(ShadowDialog.getLatestDialog());
        tab.findViewById(R.id.edit_about_short).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.profile_edit)).setText("Hello there");
        ok(ShadowDialog.getLatestDialog());

        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        until(settings::isFinishing);
        JSONObject mine = mine(me);
        assertEquals("[{\"id\":341,\"text\":\"Travel\"}]", mine.optJSONArray("interests").toString());
        assertEquals("[{\"name\":\"German\",\"short\":\"de\"}]", mine.optJSONArray("languages").toString());
        assertEquals("Tokyo", mine.optJSONArray("wannagos").optJSONObject(0).optString("name"));
        assertEquals("Hello there", mine.optString("about_me_short"));
    }

    /** The account tab shows my fields; name, city and switches (kept over a pause) reach the server and the realtime settings. */
    @Test
    public void accountSettingsAndSave() throws Exception {
        Person me = person("Bea", "female", SYDNEY);
        ActivitySettings settings = settings(me);
        View tab = accountTab(settings);
        assertEquals("Bea", text(tab, R.id.acc_firstname));
        assertEquals("Bea@mail.example", text(tab, R.id.acc_email));
        assertEquals("Sydney", text(tab, R.id.acc_current_city));
        ((EditText) tab.findViewById(R.id.acc_firstname)).setText("Беатриса");
        ((EditText) tab.findViewById(R.id.acc_lastname)).setText("Smith");
        pick(tab.findViewById(R.id.acc_current_city), "Lond");
        ((Switch) tab.findViewById(R.id.switch_invite_noti)).setChecked(false);
        opened.pause().resume(); // back from another screen (AddPhoto, say): the edits stay

        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        until(settings::isFinishing);
        JSONObject mine = mine(me);
        assertEquals("Беатриса", mine.optString("firstname"));
        assertEquals("Smith", mine.optString("lastname"));
        assertEquals("London", mine.optJSONObject("current_base").optString("name"));
        assertEquals(false, tree("/2/users/" + me.id + "/notifications/invites"));
        assertEquals(true, tree("/2/users/" + me.id + "/notifications/overallChats"));
    }

    /** Another user's profile menu opens the report screen; the report is sent, thanked for, and kept by the backend. */
    @Test
    public void reportUserFromProfile() throws Exception {
        Main main = main(person("Cleo", "female", null), Main.PAGE_ME);
        Person dan = person("Dan", "male", null);
        ActivityUserProfile profile = profile(main, dan);
        until(() -> text(profile.getWindow().getDecorView(), R.id.profile_name).startsWith("Dan"));
        assertTrue(shadowOf(profile).clickMenuItem(R.id.action_report));
        ActivityReport report = next(profile, ActivityReport.class);
        ((EditText) report.findViewById(R.id.edit_report)).setText("spam");
        report.findViewById(R.id.button_submit).performClick();
        until(report::isFinishing);
        assertEquals(report.getString(R.string.msg_report_submit), ShadowToast.getTextOfLatestToast());
        List<?> reports = ReflectionHelpers.getField(Servers.backend, "reports");
        assertTrue(reports.get(reports.size() - 1).toString().contains("user=" + dan.id + ", text=spam"));
    }

    /** Logout from the settings clears Parse, the realtime sign-in and local data, and opens LoginNew. */
    @Test
    public void logoutFromSettings() throws Exception {
        ActivitySettings settings = settings(person("Eva", "female", null));
        until(() -> ParseUser.getCurrentUser() != null);
        accountTab(settings).findViewById(R.id.button_logout).performClick();
        assertEquals(LoginNew.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(StoreData.isLogin(settings));
        assertNull(StoreData.getMe(settings));
        assertNull(ParseUser.getCurrentUser());
        assertFalse(((App) settings.getApplication()).getFirebase().isAuthentication());
        assertFalse(settings.getDatabasePath("browseuser2.db").exists());
    }

    // ---- the rules the flows rest on

    /** Favourite status after set and unset: NONE -> ME -> NONE, OTHER -> BOTH -> OTHER (the DELETE reply is read). */
    @Test
    public void favouriteStatusChanges() throws Exception {
        Person me = person("Fia", "female", null), gil = person("Gil", "male", null);
        Server server = new Server(as(me));
        assertEquals(fbUser.FAVOURITE_ME, server.setFavouriteUser(gil.id));
        assertEquals(fbUser.FAVOURITE_NONE, server.unsetFavouriteUser(gil.id));
        http(gil, "POST", "2/favourites/" + gil.id + "/fav/" + me.id, null);
        assertEquals(fbUser.FAVOURITE_BOTH, server.setFavouriteUser(gil.id));
        assertEquals(fbUser.FAVOURITE_OTHER, server.unsetFavouriteUser(gil.id));
    }

    /** The geo feed keeps to the search's gender and age range; my own entry is skipped. */
    @Test
    public void geoFeedGenderAndAgeFilters() throws Exception {
        Person me = person("Hana", "female", BERLIN);
        Activity app = as(me);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Person in = person("In", "female", BERLIN, (year - 25) + "-01-01"), old = person("Old", "female", BERLIN, (year - 45) + "-01-01"),
                man = person("Man", "male", BERLIN, (year - 25) + "-01-01");
        for (Person p : new Person[]{me, in, old, man}) geo(p, null, BERLIN);
        ((App) app.getApplication()).getFirebase().startListenGeoNames("/6255148/2921044/", 20, 30, "female");
        TableBrowseUser table = new TableBrowseUser(app);
        until(() -> table.isUserAvailable(in.id)); // the feed's ids arrive in one batch
        assertFalse(table.isUserAvailable(old.id));
        assertFalse(table.isUserAvailable(man.id));
        assertFalse(table.isUserAvailable(me.id));
    }

    /** People and favourites tables: an empty id list keeps the others' flags; a row without data yet reads as no user. */
    @Test
    public void peopleTablesListsAndPlaceholders() {
        TableBrowseUser table = new TableBrowseUser(RuntimeEnvironment.getApplication());
        table.insert(new ArrayList<>(Arrays.asList(new ArrayList<Integer>(), new ArrayList<>(Arrays.asList(7)), new ArrayList<Integer>())));
        Cursor c = table.get(7);
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndex(TableBrowseUser.FLAG_WANNAGO)));
        c.close();
        assertNull(table.getUser(7));
        TableFavUser fav = new TableFavUser(RuntimeEnvironment.getApplication());
        fav.insert(new ArrayList<>(Arrays.asList(7)));
        assertNull(fav.getUser(7));
    }

    /** Saving sends the differences from the stored profile: new items are added, dropped ones deleted. */
    @Test
    public void settingsDiffAddsAndDeletes() throws Exception {
        Person me = person("Ivy", "female", null);
        http(me, "POST", "2/interests/" + me.id, "{\"id\":333,\"text\":\"Music\"}");
        http(me, "POST", "2/languages/" + me.id + "/know/fr", "{\"name\":\"French\"}");
        http(me, "POST", "2/places/" + me.id + "/wannago", "{\"place\":" + ROME + "}");
        http(me, "POST", "2/places/" + me.id + "/favourite", "{\"place\":" + LONDON + "}");
        ActivitySettings settings = settings(me);
        fbUser edited = LoganSquare.parse("{\"pending_interests\":[{\"id\":0,\"text\":\"Kites\"}],\"languages\":[{\"name\":\"Italian\","
                + "\"short\":\"it\"}],\"wannagos\":[{\"id\":2643743,\"name\":\"London\"}],\"favourites\":[{\"id\":3169070,\"name\":\"Rome\"}]}", fbUser.class);
        StoreData.setSelectedInterest(settings, StoreData.getMe(settings).getInterests());
        fbUser user = settings.user; // the lists the profile tab edits
        user.getInterests().clear();
        user.getPending_interests().addAll(edited.getPending_interests());
        for (List l : new List[]{user.getLanguages(), user.getWannagos(), user.getFavourites()}) l.clear();
        user.getLanguages().addAll(edited.getLanguages());
        user.getWannagos().addAll(edited.getWannagos());
        user.getFavourites().addAll(edited.getFavourites());
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        until(settings::isFinishing);
        JSONObject mine = mine(me);
        assertEquals("[]", mine.getJSONArray("interests").toString());
        assertEquals("Kites", mine.getJSONArray("pending_interests").getJSONObject(0).getString("text"));
        assertEquals("[{\"name\":\"Italian\",\"short\":\"it\"}]", mine.getJSONArray("languages").toString());
        assertEquals("[{\"id\":2643743,\"name\":\"London\"}]", mine.getJSONArray("wannagos").toString());
        assertEquals("[{\"id\":3169070,\"name\":\"Rome\"}]", mine.getJSONArray("favourites").toString());
        assertTrue(StoreData.getSelectedInterest(settings).isEmpty()); // the searched interests follow mine
    }

    /** Birthdays must be at least 17 years back: the picker refuses a later date, and saving refuses it too. */
    @Test
    public void birthdayAtLeast17Years() throws Exception {
        ActivitySettings settings = settings(person("Jo", "female", null));
        View tab = accountTab(settings);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (int age : new int[]{16, 18}) {
            tab.findViewById(R.id.acc_birthday).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(year - age, 0, 1);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until(() -> !picker.isShowing());
        }
        assertEquals((year - 18) + "-01-01", settings.user.getBirthdate());
        assertEquals(settings.getString(R.string.error_birthday), ShadowToast.getTextOfLatestToast());

        settings.user.setBirthdate((year - 16) + "-12-31");
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.error_birthday), ShadowToast.getTextOfLatestToast());
        settings.user.setBirthdate(" ");
        assertEquals(18, settings.user.getAge()); // blank is unset
    }
}
