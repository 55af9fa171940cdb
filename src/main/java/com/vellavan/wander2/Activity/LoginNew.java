/*
 * Runs a three-page onboarding and Facebook sign-in screen. A ViewPager that ignores touches shows
 * the pages, and button_next is the only way forward. Selecting page 1 builds filterable interest
 * chips from a built-in list. Selecting page 2 fetches suggested channels for the chosen interests
 * in the background and fills a nested pager and indicator dots with them. Facebook login passes
 * its access token to authenticateWithFBToken, which logs in to the server, registers the profile
 * with App, loads Parse data and then opens Main. The fields interests_selected and
 * suggestedChannel carry state from one page to the next.
 */
package com.vellavan.wander2.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bluelinelabs.logansquare.LoganSquare;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.vellavan.wander2.App;
import com.vellavan.wander2.R;
import com.vellavan.wander2.customs.ItemText;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.dialog.DialogLoading;
import com.vellavan.wander2.model.Channel;
import com.vellavan.wander2.model.Interest;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Analytic;
import com.vellavan.wander2.server.Parse;
import com.vellavan.wander2.server.Server;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apmem.tools.layouts.FlowLayout;

public class LoginNew extends AppCompatActivity {
    private static final String TAG = "MainFragment";
    ViewPager viewpager;
    /**
     * Drives the outer three-page pager and is also its page-change listener, so page selection
     * triggers each page's setup.
     */
    MyPagerAdapter pageAdapter;
    /**
     * Adapter for the nested channel pager on page 2; preparePage3 builds a fresh instance each
     * time suggestions arrive.
     */
    MyPagerAdapter2 pageAdapter2;
    Server server;
    App app;
    /**
     * Filled by the background task in getSuggestionChannel and null until then;
     * MyPagerAdapter2.getCount reports 0 while it is null.
     */
    ArrayList<Channel> suggestedChannel;
    /**
     * Interests picked on page 1, capped at five by the chip click handler; button_next refuses to
     * leave page 1 while it is empty, and the list is sent to the server to get suggestions.
     */
    ArrayList<Interest> interests_selected;
    /**
     * Parsed in onCreate from the built-in JSON; if parsing fails it stays null and preparePage2
     * adds no chips.
     */
    ArrayList<Interest> interestList;

    /**
     * Receives Facebook results forwarded from onActivityResult; facebookLogin replaces it before
     * each login so the callback registered there sits on the manager that gets the result.
     */
    CallbackManager mcallbackManager;

    /**
     * Shown while either background task runs and dismissed through hideLoading.
     */
    Dialog dialog_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        dialog_loading = new DialogLoading(this);

        // Hide bottom menu bar
        View decorView = getWindow().getDecorView();
        // With the sticky immersive flag, an edge swipe shows the navigation bar only briefly and
        // it hides again, instead of clearing the hide flag for good.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;  // hide nav bar
        decorView.setSystemUiVisibility(uiOptions);

        viewpager = (ViewPager) findViewById(R.id.login_viewpager);

        pageAdapter = new MyPagerAdapter();

        pageAdapter2 = new MyPagerAdapter2();

        viewpager.setAdapter(pageAdapter);
        viewpager.setOnPageChangeListener(pageAdapter);

        server = new Server(this.getApplicationContext());
        app = (App) getApplication();
        mcallbackManager = CallbackManager.Factory.create();


        // Swiping is disabled; pages advance only through button_next
        viewpager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every touch, so the pager never sees a drag and cannot
                // be swiped between pages.
                return true;
            }
        });

        interests_selected = new ArrayList<>();

        // Each entry becomes one Interest with an id and display text; these are the only
        // interests offered on page 1.
        String data = "[{\"id\":317,\"text\":\"Animals\"}\n" +
                ",{\"id\":318,\"text\":\"Art\"}\n" +
                ",{\"id\":319,\"text\":\"Automotive\"}\n" +
                ",{\"id\":320,\"text\":\"Bacon\"}\n" +
                ",{\"id\":321,\"text\":\"Beauty\"}\n" +
                ",{\"id\":322,\"text\":\"Business\"}\n" +
                ",{\"id\":323,\"text\":\"Celebrity\"}\n" +
                ",{\"id\":324,\"text\":\"Design\"}\n" +
                ",{\"id\":66,\"text\":\"Electronics\"}\n" +
                ",{\"id\":325,\"text\":\"Environment\"}\n" +
                ",{\"id\":326,\"text\":\"Events\"}\n" +
                ",{\"id\":327,\"text\":\"Film\"}\n" +
                ",{\"id\":328,\"text\":\"Finance\"}\n" +
                ",{\"id\":329,\"text\":\"Fitness\"}\n" +
                ",{\"id\":330,\"text\":\"Games\"}\n" +
                ",{\"id\":331,\"text\":\"Gastronomy\"}\n" +
                ",{\"id\":332,\"text\":\"Home\"}\n" +
                ",{\"id\":333,\"text\":\"Music\"}\n" +
                ",{\"id\":334,\"text\":\"Nature\"}\n" +
                ",{\"id\":335,\"text\":\"News\"}\n" +
                ",{\"id\":170,\"text\":\"Photography\"}\n" +
                ",{\"id\":336,\"text\":\"Politics\"}\n" +
                ",{\"id\":337,\"text\":\"Science\"}\n" +
                ",{\"id\":18,\"text\":\"Shopping\"}\n" +
                ",{\"id\":107,\"text\":\"Sports\"}\n" +
                ",{\"id\":338,\"text\":\"Startups\"}\n" +
                ",{\"id\":339,\"text\":\"Style\"}\n" +
                ",{\"id\":340,\"text\":\"Technology\"}\n" +
                ",{\"id\":341,\"text\":\"Travel\"}\n" +
                ",{\"id\":342,\"text\":\"TV\"}]";
        try {
            interestList = (ArrayList<Interest>) LoganSquare.parseList(data, Interest.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the login screen view is reported each time,
        // not just on creation.
        Analytic.reportScreen(Analytic.Login);
        // A pending forced-logout flag is shown once as a toast and then cleared so the message
        // does not repeat on the next resume.
        if (StoreData.isForceLogout(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.text_force_logout, Toast.LENGTH_SHORT).show();
            StoreData.setForceLogout(getApplicationContext(), false);
        }
    }

    public void button_terms(View view) {
        startActivity(new Intent(this, ActivityTermsOfUse.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook SDK never delivers the login outcome, and none of
        // the callbacks registered in facebookLogin would run.
        mcallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes a View so it can be bound as a click handler. The callback is registered after the
     * login request starts, which still works because the result only comes back later through
     * onActivityResult.
     */
    public void facebookLogin(View view) {
        mcallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logInWithReadPermissions(LoginNew.this, Arrays.asList("public_profile",
                "email", "user_about_me", "user_birthday", "user_location", "user_relationship_details", "user_friends", "user_photos"));

        LoginManager.getInstance().registerCallback(mcallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                // Only the token string goes on; the server session is set up from it in
                // authenticateWithFBToken.
                authenticateWithFBToken(accessToken.getToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                showToast(R.string.fb_error);
            }
        });
    }

    private void authenticateWithFBToken(String token) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(String... params) {
                // Stays "F" whenever server.Login returns false, so onPostExecute leaves the user
                // on this screen with no message.
                String result = "F";

                if (server.Login(params[0])) {
                    fbUser user = server.getMyProfile();
                    // A missing profile does not fail the login; only the App registration is
                    // skipped.
                    if (user != null) {
                        app.Register(user);
                    }
                    //call getparse channel
                    Parse.getData(getApplicationContext());

                    result = "OK";
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The dialog is hidden before checking the result, so it also goes away when login
                // fails.
                hideLoading();
                if (result.equals("OK")) {
                    startActivity(new Intent(LoginNew.this, Main.class));
                    // finish removes this screen, so pressing back in Main does not return to the
                    // login pages.
                    finish();
                }
            }
        }.execute(token);

    }

    /**
     * Each page view is tagged "view " plus its position, so later code can find the last page
     * with findViewWithTag("view 2").
     */
    public class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        int layout[] = {R.layout.login_page_1, R.layout.login_page_2, R.layout.login_page_3};

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes a data-set change rebuild every page instead of keeping existing
            // views.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            LayoutInflater inflater = LayoutInflater.from(LoginNew.this);
            // Inflated without a parent; the pager supplies layout params when the view is added
            // to it.
            View view = inflater.inflate(layout[position], null);
            view.setTag("view " + String.valueOf(position));

            ((ViewPager) collection).addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView((View) arg2);

        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The instantiated view itself is the page key, so an identity check is enough.
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return layout.length;
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            // Setup is tied to selection rather than instantiation, so page 1 chips and page 2
            // suggestions are built only when the user actually reaches those pages.
            if (i == 1) {
                preparePage2();
            } else if (i == 2) {
                getSuggestionChannel();
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    /**
     * One page per suggested channel. Selecting a page refreshes the channel photo and dots on the
     * outer last page through refresh_display_point.
     */
    public class MyPagerAdapter2 extends PagerAdapter implements ViewPager.OnPageChangeListener {
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            LayoutInflater inflater = LayoutInflater.from(LoginNew.this);
            View view = inflater.inflate(R.layout.adapter_login_channel, null);
            // position is below getCount, which is the list size, so this lookup stays in range
            // while the list is unchanged.
            Channel channel = suggestedChannel.get(position);
            if (channel != null) {
                ((TextView) view.findViewById(R.id.text_channel_name)).setText("#" + channel.getName());
                fbUser owner = channel.getOwner();
                // There are five avatar slots, filled in order: owner first, then members, as many
                // as fit. index counts the slots used.
                int img_id[] = {R.id.image_member_1_chat, R.id.image_member_2_chat, R.id.image_member_3_chat, R.id.image_member_4_chat, R.id.image_member_5_chat};
                // All five slots are hidden first, so any slot the owner and members don't fill
                // stays hidden.
                for (int i = 0; i < 5; i++) {
                    view.findViewById(img_id[i]).setVisibility(View.GONE);
                }
                int index = 0;
                if (owner != null) {
                    Picasso.with(LoginNew.this).load(owner.getPhoto().getURL()).into((ImageView) view.findViewById(img_id[index]));
                    view.findViewById(img_id[index]).setVisibility(View.VISIBLE);
                    index++;
                }
                ArrayList<fbUser> users = channel.getUsers();
                if (users != null) {
                    for (fbUser user : users) {
                        // Stops once all five slots are used. Example: an owner plus six members
                        // puts the owner in slot 1 and members one to four in slots 2–5, and the
                        // loop breaks on the fifth member when index reaches 5.
                        if (index == img_id.length) break;
                        Picasso.with(LoginNew.this).load(user.getPhoto().getURL()).into((ImageView) view.findViewById(img_id[index]));
                        view.findViewById(img_id[index]).setVisibility(View.VISIBLE);
                        index++;
                    }
                }
            }
            ((ViewPager) collection).addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView((View) arg2);

        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            // Reports no pages until suggestions have been fetched.
            return suggestedChannel == null ? 0 : suggestedChannel.size();
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            // Keeps the photo and dots in step with the channel now showing in the nested pager.
            refresh_display_point();
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    /**
     * Finds the outer last page by its tag and its nested pager, then shows the current channel's
     * photo and one dot per channel, up to five. Example: three channels with item 1 current make
     * dots 1–3 visible with the second one selected, and hide dots 4 and 5.
     */
    void refresh_display_point() {
        View v = viewpager.findViewWithTag("view 2");
        int dot_id[] = {R.id.dot_1, R.id.dot_2, R.id.dot_3, R.id.dot_4, R.id.dot_5};
        if (v != null) {
            ViewPager viewpager2 = (ViewPager) v.findViewById(R.id.login_viewpager_last);
            // Skips the update if the current index is past the list, for example when the list is
            // empty.
            if (suggestedChannel.size() > viewpager2.getCurrentItem()) {
                Channel channel = suggestedChannel.get(viewpager2.getCurrentItem());
                if (channel != null && channel.getPhoto() != null) {
                    Picasso.with(this).load(channel.getPhoto().getURL()).into((ImageView) v.findViewById(R.id.channel_photo));
                }
                for (int i = 0; i < dot_id.length; i++) {
                    if (i < suggestedChannel.size()) {
                        v.findViewById(dot_id[i]).setVisibility(View.VISIBLE);
                        int id = i == viewpager2.getCurrentItem() ? R.drawable.dot_selected : R.drawable.dot_unselected;
                        // setBackground only exists from Jelly Bean on, so older devices use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            v.findViewById(dot_id[i]).setBackgroundDrawable(getResources().getDrawable(id));
                        } else {
                            v.findViewById(dot_id[i]).setBackground(getResources().getDrawable(id));
                        }
                    } else {
                        v.findViewById(dot_id[i]).setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * On page 1 at least one interest must be chosen. On the last page the requested index is past
     * the count, and ViewPager clamps it, so the pager stays where it is.
     */
    public void button_next(View v) {
        boolean pass = true;
        if (viewpager.getCurrentItem() == 1 && interests_selected.isEmpty()) {
            showToast(R.string.err_no_select_interest);
            pass =false;
        }
        if (pass) {
            viewpager.setCurrentItem(viewpager.getCurrentItem() + 1);
        }
    }

    public void showLoading() {
        dialog_loading.show();
    }

    /**
     * Dismisses only a showing dialog; any exception from dismiss, such as
     * IllegalArgumentException when the dialog's window is no longer attached, is ignored.
     */
    public void hideLoading() {
        try {
            if (dialog_loading != null && dialog_loading.isShowing()) {
                dialog_loading.dismiss();
            }
        } catch (IllegalArgumentException e) {
        } catch (Exception e) {

        }
    }

    public void showToast(int r_id) {
        // Uses the application context, so the toast does not hold a reference to this activity.
        Toast.makeText(getApplicationContext(), r_id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the FlowLayout in the pager's child at index 1 with one chip per interest, then wires
     * the search box to filter those chips.
     */
    void preparePage2() {

        View v = viewpager.getChildAt(1);
        FlowLayout container = (FlowLayout) v.findViewById(R.id.container);

        // Tapping a chip in normal mode selects it only if fewer than five are chosen. Tapping a
        // chip in any other mode deselects it. Example: with five chosen, a sixth tap shows the
        // limit toast and leaves the chip unchanged, while tapping a selected chip drops the count
        // to four.
        View.OnClickListener onclick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemText item = (ItemText) view.getTag();
                Interest object = (Interest) item.getObject();
                if (item.getMode() == ItemText.STATUS_NORMAL) {
                    if (interests_selected.size() < 5) {
                        item.setMode(ItemText.STATUS_SELECTED_2);
                        interests_selected.add(object);
                    } else {
                        showToast(R.string.error_interest_max_5);
                    }
                } else {
                    item.setMode(ItemText.STATUS_NORMAL);
                    // The same Interest object from interestList was added on selection, so remove
                    // finds it.
                    interests_selected.remove(object);
                }
            }

        };

        if (interestList != null && interestList.size() > 0) {
            for (Interest i : interestList) {
                ItemText item = new ItemText(this, i.getText(), ItemText.STATUS_NORMAL);
                item.setObject(i);
                // The tag holds the ItemText so the click handler and the search filter can get it
                // back from the view.
                item.getView().setTag(item);
                // Lowercased so it matches the lowercased search text without regard to case.
                item.setText(i.getText().toLowerCase());
                item.getView().setOnClickListener(onclick);
                container.addView(item.getView());
            }
        }

        EditText edt_search = (EditText) v.findViewById(R.id.search);
        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String search = editable.toString().toLowerCase();
                // The container is looked up again on every change instead of using the one
                // captured above.
                FlowLayout mContainer = (FlowLayout) viewpager.getChildAt(1).findViewById(R.id.container);
                // Clearing the search shows every chip again.
                if (search.length() > 0) {

                    for (int i = 0; i < mContainer.getChildCount(); i++) {
                        View view = mContainer.getChildAt(i);
                        ItemText item = (ItemText) view.getTag();
                        // Matches any substring. Example: typing "Art" becomes "art", which keeps
                        // the "art" and "startups" chips and hides the rest.
                        if (!item.getText().contains(search)) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    for (int i = 0; i < mContainer.getChildCount(); i++) {
                        View view = mContainer.getChildAt(i);
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * A new adapter is set each time, so the nested pager reflects the freshly fetched list.
     * refresh_display_point is called directly because setting an adapter does not fire
     * onPageSelected for the first item.
     */
    void preparePage3() {
        View v = viewpager.findViewWithTag("view 2");
        if (v != null) {
            ViewPager viewpager2 = (ViewPager) v.findViewById(R.id.login_viewpager_last);
            pageAdapter2 = new MyPagerAdapter2();
            viewpager2.setAdapter(pageAdapter2);
            viewpager2.setOnPageChangeListener(pageAdapter2);
            refresh_display_point();
        }
    }

    /**
     * Asks the server for channels matching the current interests_selected off the main thread and
     * stores them in suggestedChannel.
     */
    void getSuggestionChannel() {
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(String... params) {
                suggestedChannel = server.getChannelSuggested(interests_selected);
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // A null result skips building the last page, but the loading dialog is still
                // dismissed after this check.
                if (suggestedChannel != null) {
                    preparePage3();
                }
                // Hidden after preparePage3, so the dialog stays up while the nested pager is
                // built.
                hideLoading();
            }
        }.execute(null, null, null);
    }
}
