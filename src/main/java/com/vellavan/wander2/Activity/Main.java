/*
 * Decides at launch where the user goes. With no stored login it opens a sign-in screen, the
 * invite one when a deep-link parameter is stored. Without onboarding it opens onboarding, and
 * otherwise it builds a tabbed pager of seven pages. A launch with intent data first waits in
 * onStart for the Branch session, which may store invite parameters, and only then calls start; a
 * plain launch calls start from onCreate. start also runs a worker thread that registers the user
 * and refreshes server data, then redraws the favourites page on the UI thread.
 */
package com.vellavan.wander2.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.vellavan.wander2.Fragment.FragmentChannel;
import com.vellavan.wander2.Fragment.FragmentDiscovery;
import com.vellavan.wander2.Fragment.FragmentFavourites;
import com.vellavan.wander2.Fragment.FragmentMe;
import com.vellavan.wander2.Fragment.FragmentMessages;
import com.vellavan.wander2.Fragment.FragmentPeople;
import com.vellavan.wander2.Fragment.FregmentMyChannel;
import com.vellavan.wander2.Fragment.Templete;
import com.vellavan.wander2.R;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.table.TableLocation3;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import io.branch.referral.BranchError;

/**
 * The launcher: routes to sign-in or onboarding, else hosts the app's pages with a city spinner in the toolbar.
 */
public class Main extends Template {
    /**
     * Page indices; each must match the slot of its fragment in the pages array built in start and
     * the order of R.array.main_pages, since the adapter serves both by position.
     */
    public static int PAGE_PEOPLE = 0;
    public static int PAGE_CHANNEL = 1;
    public static int PAGE_CHANNEL_MESSAGES = 2;
    public static int PAGE_MESSAGES = 3;
    public static int PAGE_FAVOURITES = 4;
    public static int PAGE_DISCOVERY = 5;
    public static int PAGE_ME = 6;
    /**
     * Request code for the people search, matched in onActivityResult.
     */
    static final int REQUEST_SEARCH = 1;

    public Spinner spinner;
    ViewPager pager;
    /**
     * Null until start builds the UI; onStart relies on that to open the Branch session only
     * before the pages exist.
     */
    Fragment[] pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launches with intent data are left to onStart, which calls start once the Branch session
        // answers.
        if (getIntent().getData() == null) {
            start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // An invite link: the Branch session started with it hands over the link's parameters, stored as
        // [inviter id, channel id, sub-channel id]; then the start goes on.
        if (getIntent().getData() != null && pages == null && !isFinishing()) {
            io.branch.referral.Branch.getInstance().initSession(new io.branch.referral.Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject params, BranchError error) {
                    if (error == null && params.has("inviterUserId") && params.has("mainChannelId")) {
                        StoreData.setDeeplinkParameter(Main.this, new JSONArray().put(params.optString("inviterUserId"))
                                .put(params.optString("mainChannelId")).put(params.optString("subChannelId", "0")).toString());
                    }
                    // start runs whether or not the session failed, so an error only loses the
                    // invite, not the launch.
                    start();
                }
            }, getIntent().getData(), this);
        }
    }

    void start() {
        fbUser me = StoreData.getMe(this);
        String invite = StoreData.getDeeplinkParameter(this);
        // An empty stored string counts as no invite, the same as null.
        boolean invited = invite != null && !invite.isEmpty();
        // Both the login flag and a stored profile are needed; if either is missing the user is
        // sent to sign in and this activity closes, so nothing below runs.
        if (!StoreData.isLogin(this) || me == null) {
            startActivity(new Intent(this, invited ? ActivityLoginChannelInvite.class : LoginNew.class));
            finish();
            return;
        }
        if (!me.isOnboarded()) {
            startActivity(new Intent(this, ActivityOnBoard.class));
            finish();
            return;
        }
        // After a restart the signed-in user is tied to the realtime services again; the language list and my
        // channels are brought up to date.
        final fbUser user = me;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Registration is skipped when the realtime helper already reports an
                // authenticated session.
                if (!app.getFirebase().isAuthentication()) {
                    app.Register(user);
                }
                Server server = new Server(Main.this);
                // Languages are fetched only when the stored flag asks for it, while channels and
                // favourite users are fetched every time.
                if (StoreData.isLanguageUpdate(Main.this)) {
                    server.getLanguages();
                }
                server.getMyChannel();
                server.getMyFavouriteUser();
                // Kind 2 asks listening screens to reload their channel data.
                app.ActivityRefresh(2);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The favourites fragment may not have created its view yet; only a page
                        // with a view is redrawn.
                        if (pages[PAGE_FAVOURITES].getView() != null) {
                            ((Templete) pages[PAGE_FAVOURITES]).refreshFragment();
                        }
                    }
                });
            }
        }).start();
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        spinner = (Spinner) findViewById(R.id.spinner);
        // The adapter starts empty so the spinner works at once; loadCities fills it later on the
        // UI thread.
        spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>()));
        loadCities();

        pages = new Fragment[]{new FragmentPeople(), new FragmentChannel(), new FregmentMyChannel(), new FragmentMessages(),
                new FragmentFavourites(), new FragmentDiscovery(), new FragmentMe()};
        // Titles are indexed by page position, so the array needs an entry for each page.
        final String[] titles = getResources().getStringArray(R.array.main_pages);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every selected page is saved, and getPages returns it as the start page on the
                // next launch.
                StoreData.setPages(Main.this, position);
                spinner.setVisibility(position == PAGE_CHANNEL ? View.VISIBLE : View.GONE);
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(pager);
        // An invite always opens the channel page. Otherwise an "index1" extra wins, and without
        // one the saved page is used; for example, no invite, no extra and saved 3 gives the
        // messages page.
        int page = invited ? PAGE_CHANNEL : getIntent().getIntExtra("index1", StoreData.getPages(this));
        pager.setCurrentItem(page, false);
        // When the page is 0 the pager is already there and reports no selection, so the spinner
        // visibility is set here as well.
        spinner.setVisibility(page == PAGE_CHANNEL ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one, so later getIntent calls see its data and extras.
        setIntent(intent);
        // pager is null while start has not built the UI, for example while the Branch session is
        // pending; start then reads the extra from the stored intent.
        if (pager != null && intent.hasExtra("index1")) {
            pager.setCurrentItem(intent.getIntExtra("index1", PAGE_CHANNEL), false);
        }
    }

    /** The spinner lists the channel cities; the list is fetched once when the table is empty. */
    void loadCities() {
        new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                TableLocation3 table = new TableLocation3(Main.this);
                Cursor c = table.getAll();
                // An empty table triggers the city list fetch, and the table is queried again
                // afterwards; the first cursor is closed before it is replaced.
                if (c.getCount() == 0) {
                    c.close();
                    new Server(Main.this).getChannelCityList();
                    c = table.getAll();
                }
                ArrayList<String> names = new ArrayList<>();
                while (c.moveToNext()) {
                    names.add(c.getString(c.getColumnIndex(TableLocation3.NAME)));
                }
                c.close();
                return names;
            }

            @Override
            protected void onPostExecute(ArrayList<String> names) {
                // This runs on the UI thread, so the spinner's adapter can be changed here.
                ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
                adapter.addAll(names);
                int selected = names.indexOf(StoreData.getChannelCity(Main.this));
                // Only indices above 0 are set: -1 means the saved city is not listed, and 0 is
                // already the default selection. For example, a saved city at index 2 is selected,
                // and an unlisted city leaves the first entry.
                if (selected > 0) {
                    spinner.setSelection(selected);
                }
            }
        }.execute();
    }

    public Fragment getCurrentFragment() {
        // Valid only after start has built the pager.
        return pages[pager.getCurrentItem()];
    }

    public void startSearchActivity() {
        startActivityForResult(new Intent(this, ActivityPeopleSearch.class), REQUEST_SEARCH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK) {
            // A new search starts the place titles over.
            ((FragmentPeople) pages[PAGE_PEOPLE]).totalLevel = -1;
            ((FragmentPeople) pages[PAGE_PEOPLE]).refresh();
        }
    }

    public void OpenPlayStore() {
        // Opens the store listing for this app's own package name through a market: URI.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }
}
