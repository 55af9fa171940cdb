/*
 * Shows cached travellers one per page in a vertical pager and loads more of them from a server
 * and a Firebase listener. Rows come from a TableBrowseUser cursor; MyPagerAdapter turns each row
 * into a card through loadUsers and adds one footer page after the last card. The cursor, the
 * saved page index and the per-level user counts are shared by the pager callbacks, the click
 * listeners and the background tasks. When the end nears, getOtherWanderers fills empty rows from
 * the server, or steps the location level down and calls callFirebase with a shorter path. refresh
 * and refreshFragment reload the cursor and redraw the pager.
 */
package com.vellavan.wander2.Fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellavan.wander2.Activity.ActivityUserProfile;
import com.vellavan.wander2.Activity.Main;
import com.vellavan.wander2.Activity.Template;
import com.vellavan.wander2.App;
import com.vellavan.wander2.Function;
import com.vellavan.wander2.R;
import com.vellavan.wander2.customs.PagerAdapter;
import com.vellavan.wander2.customs.PicassoCustomCallback;
import com.vellavan.wander2.customs.VerticalViewPager;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.Interest;
import com.vellavan.wander2.model.UserSetting;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Firebase;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.table.TableBrowseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.qiujuer.genius.blur.StackBlur;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentPeople extends Templete {

    /**
     * Created in onCreate, so its posts run on the thread that created the fragment; refresh uses
     * it to move the pager off the timer thread.
     */
    Handler handler;
    fbUser user;
    /**
     * last_pos is the page to restore, read from and written to StoreData; searchLocationID is
     * parsed by initLabel from the last id in the stored browse path.
     */
    int last_pos, searchLocationID;
    /**
     * Stays -1 until initLabel has parsed the stored location names; once it is 0 or more,
     * initLabel stops parsing them.
     */
    public int totalLevel;
    ArrayList<String> titleLocation;
    ArrayList<Interest> selected_interests;
    public VerticalViewPager viewPager;
    TableBrowseUser tableBrowseUser;
    Server server;
    /**
     * Owned by this fragment: every reload closes the old cursor before assigning a new one, and
     * all card, click and count code reads from it.
     */
    Cursor cursor;
    SearchView searchView;
    /**
     * One entry per location level; Integer.MAX_VALUE marks a level whose user count has not yet
     * been recorded.
     */
    ArrayList<Integer> countPeopleLevel;
    Firebase firebase;
    /**
     * When true, reaching the end or a Firebase refresh fetches more users on its own; it is
     * persisted with StoreData.setAutoLoad.
     */
    boolean isAutoLoad = false;

    public FragmentPeople() {
    }

    /**
     * Loads the saved page, selected interests and own user before any view exists, and registers
     * as the Firebase listener so that refreshFragment is called back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        last_pos = 0;
        totalLevel = -1;
        searchLocationID = -1;
        handler = new Handler();
        if(getActivity() != null) {
            tableBrowseUser = new TableBrowseUser(getActivity());
            server = new Server(getActivity());

            // The saved page is read again in refresh, so this value only matters until the first
            // refresh.
            last_pos = StoreData.getBrowsePages(getActivity());
            selected_interests = StoreData.getSelectedInterest(getActivity());
            user = StoreData.getMe(getActivity());

            firebase = ((App)getActivity().getApplication()).getFirebase();
            if(firebase != null){
                firebase.setFragmentListener(this);
            }
        }

        countPeopleLevel = new ArrayList<Integer>();
        titleLocation = new ArrayList<String>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_people, container, false);
    }

    /**
     * Builds the pager when needed, restarts the Firebase listener for the stored level, then
     * reloads the data.
     */
    @Override
    public void onResume() {
        super.onResume();

        final View view = getView();
        Template activity = (Template) getActivity();
        if (activity != null && view != null) {
            // The pager and its adapter are set up for each new view, or after the adapter has
            // been lost. Later resumes of the same view reuse them.
            if(viewPager != view.findViewById(R.id.viewpager) || viewPager.getAdapter() == null) {
                viewPager = (VerticalViewPager) view.findViewById(R.id.viewpager);
                MyPagerAdapter pageAdapter = new MyPagerAdapter();
                viewPager.setAdapter(pageAdapter);
                viewPager.setPageTransformer(false, pageAdapter);
                viewPager.setOnPageChangeListener(pageAdapter);
                // Keeps three pages on each side alive, so the neighbouring cards drawn under the
                // negative margin stay built.
                viewPager.setOffscreenPageLimit(3);
                // Margin
                int d = Math.round(activity.getDisplaySize().x * 0.15f);
                viewPager.setPageMargin(-d);

                isAutoLoad = StoreData.isAutoLoad(getActivity());
            }

            if(getContext() != null) {
                int level = StoreData.getPeopleLevel(getActivity());

                // callFirebase returns at once when the stored level is 0 or less.
                callFirebase(level);
            }
        }

        // refresh needs viewPager to be set, so it must not run before the block above has created
        // the adapter.
        if (searchView == null) {
            refresh();
        }else{
            refresh();
        }
    }

    /**
     * Reloads the labels and the whole table, redraws all pages and scrolls back to the saved
     * page.
     */
    public void refresh(){
        initLabel();
        if(cursor != null) cursor.close();
        cursor = tableBrowseUser.getAll();

        last_pos = StoreData.getBrowsePages(getActivity());

        // The adapter returns POSITION_NONE for every page, so this rebuilds each visible card
        // from the new cursor.
        viewPager.getAdapter().notifyDataSetChanged();
        // Fewer than five cached rows starts a background fetch; its success calls refresh again.
        if(cursor.getCount() < 5){
            getOtherWanderers();
        }
        // The page jump waits 300 ms on a Timer thread and is then posted through handler, so
        // setCurrentItem runs on the thread that created the handler and after the redraw above.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(last_pos, true);
                    }
                });
            }
        };

        Timer timer = new Timer();
        timer.schedule(task, 300);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_people, menu);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit_search) {
            ((Main)getActivity()).startSearchActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the profile of the card currently shown, passing the raw data column of that row.
     */
    View.OnClickListener clickProfile = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        // The footer page has position cursor.getCount(), so this check stops a tap there from
        // reading past the last row.
        if (getActivity() != null && cursor.getCount() > viewPager.getCurrentItem()) {
                cursor.moveToPosition(viewPager.getCurrentItem());
                String user_data = cursor.getString(cursor.getColumnIndex("data"));

                Intent intent = new Intent(getActivity(), ActivityUserProfile.class);
                intent.putExtra("USER_DATA", user_data);
                startActivity(intent);
            }
        }
    };

    /**
     * Toggles the favourite flag of the shown user on the server, then reloads the table so the
     * card redraws.
     */
    View.OnClickListener clickFavourite = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() != null) {
                cursor.moveToPosition(viewPager.getCurrentItem());
                fbUser user = TableBrowseUser.CursorToUser(cursor);
                if (user != null) {
                    final fbUser finalUser = user;
                    new AsyncTask<fbUser, Void, String>() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            showLoading();
                        }

                        @Override
                        protected String doInBackground(fbUser... params) {

                            // Own favourite set (FAVOURITE_ME or FAVOURITE_BOTH) means this tap
                            // removes it; otherwise it adds it. The status the server returns
                            // replaces the local one.
                            fbUser user = params[0];
                            // Favourite procedure
                            if (user.getFavourite_status() == fbUser.FAVOURITE_ME ||
                                    user.getFavourite_status() == fbUser.FAVOURITE_BOTH){
                                int fav = server.unsetFavouriteUser(user.getId());
                                user.setFavourite_status(fav);
                            }else {
                                int fav = server.setFavouriteUser(user.getId());
                                user.setFavourite_status(fav);
                            }
                            // The new status is written to the table before onPostExecute reloads
                            // the cursor, so the redrawn card shows it.
                            tableBrowseUser.update(user);
                            server.getMyFavouriteUser();

                            return "";
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            // The cursor is replaced here, on the main thread that the pager reads
                            // it from, and the adapter is told about the change at once.
                            cursor.close();
                            cursor = tableBrowseUser.getAll();
                            viewPager.getAdapter().notifyDataSetChanged();
                            hideLoading();
                        }
                    }.execute(finalUser);
                }
            }
        }
    };

    /**
     * Builds one user card from the row at position; if the row cannot be turned into a user, the
     * empty inflated layout is returned.
     */
    View loadUsers(int position){
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.adapter_people_big, null);

        cursor.moveToPosition(position);
        fbUser user = TableBrowseUser.CursorToUser(cursor);
        // user, view and the activity are checked before any field is read, so a bad row or a
        // detached fragment yields a blank card.
        if(user == null || view == null
                || getActivity() == null || cursor.isAfterLast()){
            return view;
        }

        // The one-element array carries the background view into the Picasso callback as its
        // output.
        final View[] load = {view.findViewById(R.id.profile_background)};
        if(user != null && user.getPhoto_url() != null) {
            // The callback gets the photo view as source and the background view as output;
            // onSuccess blurs the loaded photo and shows it behind the card.
            Picasso.with(getActivity())
                    .load(user.getPhoto_url().getURL())
                    .into((ImageView) view.findViewById(R.id.profile_photo),
                            new PicassoCustomCallback((ImageView)view.findViewById(R.id.profile_photo),
                                    load) {
                                @Override
                                public void onSuccess() {
                                    // Only called after Picasso has set the image, so the photo
                                    // view's drawable is the loaded bitmap.
                                    Bitmap bitmap = ((BitmapDrawable) source.getDrawable()).getBitmap();

                                    Bitmap blurredBitmap = StackBlur.blurNatively(bitmap, 66, false);

                                    ((ImageView)output[0]).setImageBitmap(blurredBitmap);
                                }
                            });
        }

        // getColumnIndex returns -1 for a missing column, so the badge is then hidden instead of
        // reading a bad index.
        int i_index = cursor.getColumnIndex("status");
        if(i_index >= 0 && cursor.getInt(i_index)  == 2){
            view.findViewById(R.id.profile_changed).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.profile_changed).setVisibility(View.GONE);
        }

        // The location label appears only when the row is marked by f_wannago or f_search;
        // getTitle maps the page position to a level name.
        String wanna_go = "";
        if(cursor.getInt(cursor.getColumnIndex("f_wannago")) == 1
                || cursor.getInt(cursor.getColumnIndex("f_search")) == 1) {
            wanna_go = getTitle(position);
        }

        if(wanna_go.isEmpty()){
            view.findViewById(R.id.profile_wanna_go_container).setVisibility(View.GONE);
        }else{
            view.findViewById(R.id.profile_wanna_go_container).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.profile_wanna_go)).setText(wanna_go);
        }

        ((TextView) view.findViewById(R.id.profile_current_location)).setText(user.getCurrent_base().getName());

        // Builds the shown name; with first name Ana and last name Lee the line reads "Ana Lee,
        // 25" for age 25. A missing first name leaves a leading space.
        String name = "";
        if(user.getFirstname() != null){
            name += user.getFirstname();
        }

        if(user.getLastname() != null){
            name += " " + user.getLastname();
        }

        ((TextView) view.findViewById(R.id.profile_name)).setText(name + ", " + String.valueOf(user.getAge()));
        ((TextView) view.findViewById(R.id.profile_username)).setText("@" + user.getUsername());
        ((TextView) view.findViewById(R.id.profile_about_me)).setText(user.getAbout_me_short());

        // Each of the four favourite states picks the button background and star icon; a status
        // outside them keeps the layout defaults.
        if(user.getFavourite_status() == fbUser.FAVOURITE_ME){
            view.findViewById(R.id.button_favourite).setBackgroundResource(R.drawable.button_rounded_selected_2);
            ((ImageView)view.findViewById(R.id.button_favourite_icon)).setImageResource(R.drawable.favourite);

        }else if(user.getFavourite_status() == fbUser.FAVOURITE_OTHER){
            view.findViewById(R.id.button_favourite).setBackgroundResource(R.drawable.button_rounded);
            ((ImageView)view.findViewById(R.id.button_favourite_icon)).setImageResource(R.drawable.ic_staricon);

        }else if(user.getFavourite_status() == fbUser.FAVOURITE_BOTH){
            view.findViewById(R.id.button_favourite).setBackgroundResource(R.drawable.button_rounded_selected);
            ((ImageView)view.findViewById(R.id.button_favourite_icon)).setImageResource(R.drawable.favourite);

        }else if(user.getFavourite_status() == fbUser.FAVOURITE_NONE){
            view.findViewById(R.id.button_favourite).setBackgroundResource(R.drawable.button_rounded);
            ((ImageView)view.findViewById(R.id.button_favourite_icon)).setImageResource(R.drawable.ic_staricon);
        }

        // The tags hold the user, but both listeners read the user again from the cursor at the
        // current pager item.
        view.findViewById(R.id.button_profile_detail).setTag(user);
        view.findViewById(R.id.button_profile_detail).setOnClickListener(clickProfile);

        view.findViewById(R.id.button_favourite).setTag(user);
        view.findViewById(R.id.button_favourite).setOnClickListener(clickFavourite);

        view.setOnClickListener(clickProfile);

        // Counts interests shared with the selected ones through ArrayList.contains, so a match
        // uses Interest.equals.
        int count = 0;
        for(Interest interest : user.getInterests()){
            if(selected_interests.contains(interest)){
                count++;
            }
        }

        ((TextView) view.findViewById(R.id.profile_interest_count)).setText(String.valueOf(count));
        // The shared-interest row is hidden when nothing is shared; the number is set either way.
        if(count == 0){
            view.findViewById(R.id.profile_common_interest).setVisibility(View.GONE);
        }else{
            view.findViewById(R.id.profile_common_interest).setVisibility(View.VISIBLE);
        }

        view.setTag(user);

        return view;
    }

    /**
     * Serves the cursor rows as pages plus a footer, animates pages as they scroll, and saves the
     * position and triggers loads when a page is picked.
     */
    public class MyPagerAdapter extends PagerAdapter implements VerticalViewPager.PageTransformer,
            VerticalViewPager.OnPageChangeListener {

        @Override
        public int getItemPosition(Object object) {
            // always recreate pages on data change
            return POSITION_NONE;
        }

        /**
         * Smallest scale a page reaches as it leaves through the top.
         */
        private static final float MIN_SCALE = 0.75f;

        /**
         * Builds the footer for the last position and a user card for every other position.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            View view;
            // getCount is the row count plus one, so position getCount() - 1 is the footer, never
            // a user row.
            if(position == getCount() - 1){
                // At people level 1 or less there is no wider area left, so the end layout is
                // shown; otherwise the footer offers to load more.
                if(StoreData.getPeopleLevel(getActivity()) <= 1) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.adapter_people_end, null);
                }else{
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.adapter_people_load, null);
                    // Turns auto load on for good and fetches at once; later selections and
                    // Firebase refreshes then keep fetching.
                    view.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            isAutoLoad = true;
                            StoreData.setAutoLoad(getActivity(), isAutoLoad);
                            getOtherWanderers();
                        }
                    });
                }
            }else{
                view = loadUsers(position);
                // Cards below the current page start with the from colour and the others with the
                // to colour, matching what transformPage sets for those sides.
                if (position > viewPager.getCurrentItem()){
                    view.findViewById(R.id.container).setBackgroundResource(R.color.from_background);
                }else{
                    view.findViewById(R.id.container).setBackgroundResource(R.color.to_background);
                }
            }

            if(view != null) {
                ((VerticalViewPager) container).addView(view, 0);
            }
            return view;
        }

        /**
         * The cursor is null until the first refresh, and then the pager has no pages at all, not
         * even the footer.
         */
        @Override
        public int getCount() {
            if(cursor != null){
                return cursor.getCount() + 1;
            }
            return 0;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((VerticalViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


        /**
         * position is 0 for the centred page, negative above it and positive below; only pages
         * with a container view are changed, so the footer layouts are left as they are.
         */
        @Override
        public void transformPage(View view, float position) {

            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if(view.findViewById(R.id.container) != null) {
                // Pages more than one step above are hidden.
                if (position < -1) { // [-Infinity,-1)
                    view.setAlpha(0);
                    view.findViewById(R.id.container).setBackgroundResource(R.color.to_background);

                } else if (position <= 0) { // [-1,0]
                    // A page leaving upward is shifted back by its own scroll and shrunk. At
                    // position -0.5 the shift is half its height and the scale is 0.75 + 0.25 *
                    // 0.5 = 0.875.
                    view.setAlpha(1);

                    view.setTranslationY(pageHeight * -position);
                    float scaleFactor = MIN_SCALE
                            + (1 - MIN_SCALE) * (1 - Math.abs(position));

                    view.setScaleX(scaleFactor);
                    view.setScaleY(scaleFactor);

                    view.findViewById(R.id.container).setBackgroundResource(R.color.to_background);
                } else if (position <= 1) { // (0,1]
                    // A page coming up from below scrolls normally at full size; its background
                    // colour comes from Function.Transform with the to colour, the from colour and
                    // position.
                    view.setAlpha(1);

                    view.setTranslationY(0);

                    int cfrom = getResources().getColor(R.color.from_background);
                    int cto = getResources().getColor(R.color.to_background);
                    view.findViewById(R.id.container).setBackgroundColor(Function.Transform(cto, cfrom, position));
                    view.setScaleX(1);
                    view.setScaleY(1);

                } else { // (1,+Infinity]
                    // Pages more than one step below stay visible with the from colour.
                    view.setAlpha(1);
                    view.findViewById(R.id.container).setBackgroundResource(R.color.from_background);
                }
            }
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        /**
         * Updates the title, saves the page so a resume returns to it, and near the end starts a
         * fetch.
         */
        @Override
        public void onPageSelected(int i) {
            updateTitle(i);
            last_pos = i;

            StoreData.setBrowsePages(getActivity(), last_pos);

            // Fires on the last two card positions and the footer; with 10 rows that is positions
            // 8, 9 and 10.
            if(i > cursor.getCount() - 3){
                ArrayList<Integer> other = tableBrowseUser.getEmptyData(30);
                if(isAutoLoad || (other != null && other.size() > 0)) {
                    getOtherWanderers();
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }

    /**
     * Runs in the background: first fills empty rows from the server, and only when none are left
     * and auto load is on widens the search by one level.
     */
    void getOtherWanderers(){
                new AsyncTask<String, Void, String>(){
            @Override
            protected String doInBackground(String... params) {
                String r = "";
                // The ids returned for argument 30 are sent to getUserDetail, and the details it
                // returns are inserted into the table.
                ArrayList<Integer> other = tableBrowseUser.getEmptyData(30);
                if(other != null && other.size() > 0) {
                    // Update data user
                    fbUser[] other_user = server.getUserDetail(other);
                    // Only a non-empty answer sets "OK", so refresh runs only when rows were
                    // added.
                    if (other_user != null && other_user.length > 0) {
                        tableBrowseUser.insert(other_user);
                        r = "OK";
                    }
                }else if(isAutoLoad){
                    // Level 0 is the floor; from level 3 this listens on level 2 and stores 2, and
                    // at level 0 nothing happens.
                    int level = StoreData.getPeopleLevel(getActivity());
                    if(level > 0) {
                        level--;
                        callFirebase(level);

                        StoreData.setPeopleLevel(getActivity(), level);
                    }
                }
                return r;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // onPostExecute runs on the main thread, so refresh can touch the pager here.
                if(s.equals("OK")){
                    refresh();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Starts the Firebase geo listener for the stored browse path cut down to level segments,
     * filtered by the age range and gender in the user's settings.
     */
    void callFirebase(int level){
        if(level <= 0 || getContext() == null){
            return;
        }

        // The count is taken from the cursor already loaded, so it reflects the users shown before
        // this level's results arrive.
        if(cursor != null){
            // Records how many users were cached when this level was left, once: a later call for
            // the same level (a resume) keeps it. getTitle later uses these counts to tell which
            // location level a page position belongs to.
            if(countPeopleLevel.size() > level && countPeopleLevel.get(level) == Integer.MAX_VALUE){
                countPeopleLevel.set(level, cursor.getCount());
            }

            if(getContext() != null) {
                StoreData.setBrowseCount(getContext(), countPeopleLevel);
            }
        }
        // The path starts with "/", so split gives an empty first segment; segment i of the path
        // is pathC[i + 1].
        String path = StoreData.getBrowsePath(getContext());

        fbUser u1 = StoreData.getMe(getContext());
        UserSetting setting = u1.getSettings();

        // For "/5/12/40/", split drops the trailing empty part and gives four entries: level 2
        // gives "/5/12/", and level 4 or more keeps the whole stored path.
        String[] pathC = path.split("/");
        path = "/";
        if(level >= pathC.length){
            path = StoreData.getBrowsePath(getContext());
        }else {
            for (int i = 0; i < level; i++) {
                path += pathC[i + 1] + "/";
            }
        }

        // Without settings no listener is started, so the age and gender filters are never left
        // unset.
        if(setting != null) {
            firebase.startListenGeoNames(path, setting.getMin_age(),
                    setting.getMax_age(), setting.getGender());
        }
    }

    /**
     * Called when Firebase data changes; the work is moved onto the UI thread because it replaces
     * the cursor and redraws the pager.
     */
    @Override
    public void refreshFragment(){
        super.refreshFragment();
        if(getActivity() != null && viewPager != null
                && viewPager.getAdapter() != null) {
            // The cursor is closed and replaced on the same thread that the adapter reads it on.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initLabel();
                    int old_count = 0;
                    if (cursor != null) {
                        old_count = cursor.getCount();
                        cursor.close();
                    }
                    cursor = tableBrowseUser.getAll();
                    int new_count = cursor.getCount();

                    // The pager is redrawn only when the row count changed; with auto load on, a
                    // fetch starts in both cases.
                    if (old_count != new_count) {
                        viewPager.getAdapter().notifyDataSetChanged();
                        if(isAutoLoad){
                            getOtherWanderers();
                        }
                    }else{
                        if(isAutoLoad){
                            getOtherWanderers();
                        }
                    }
                }
            });
        }
    }

    /**
     * Parses the stored location names and path once, loads the per-level counts, and then always
     * refreshes the title for the saved page.
     */
    void initLabel(){
        // totalLevel only changes when a non-empty name list is parsed, so with no names this
        // block runs again on each call.
        if(totalLevel < 0 && getContext() != null){
            String namepath = StoreData.getBrowseName(getContext());
            String path = StoreData.getBrowsePath(getContext());

            // The id is the last path segment, or the one before it when the last segment is
            // empty.
            if(path != null && !path.trim().isEmpty()) {
                String[] pathC = path.trim().split("/");
                if(pathC[pathC.length - 1].isEmpty()){
                    searchLocationID = Integer.valueOf(pathC[pathC.length - 2]);
                }else {
                    searchLocationID = Integer.valueOf(pathC[pathC.length - 1]);
                }
            }

            try {
                // The name list is a JSON array of location names; its length sets totalLevel and
                // its last entry is the searched location.
                if(namepath != null && !namepath.isEmpty()) {
                    JSONArray pathlist = new JSONArray(namepath);
                    titleLocation.clear();

                    totalLevel = pathlist.length();
                    for (int i = 0; i < totalLevel; i++) {
                        titleLocation.add(pathlist.getString(i));
                    }

                    // A stored list of another length belongs to another path, so it is replaced
                    // by MAX_VALUE entries, one per level, and saved.
                    countPeopleLevel = StoreData.getBrowseCount(getContext());
                    if(countPeopleLevel.size() != totalLevel){
                        countPeopleLevel.clear();
                        for(int i = 0; i < totalLevel; i++){
                            countPeopleLevel.add(i, new Integer(Integer.MAX_VALUE));
                        }
                        StoreData.setBrowseCount(getContext(), countPeopleLevel);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        updateTitle(last_pos);
    }

    /**
     * Shows the searched location, adding the level name of the page when it differs, as "Lyon +
     * France"; the title is set only while this fragment is the current one.
     */
    public void updateTitle(int position) {
        String title, add_title;
        if (totalLevel > 0) {
            title = titleLocation.get(totalLevel - 1);
            add_title = getTitle(position);
            if(!title.equals(add_title)){
                title += " + " + add_title;
            }

            if (((Main) getActivity()).getCurrentFragment() instanceof FragmentPeople) {
                setTitle(title);
            }
        }
    }

    /**
     * Picks the highest level whose recorded count is greater than position; MAX_VALUE entries
     * always match. With counts [MAX, 25, 8], position 10 gives level 1 and position 5 gives level
     * 2.
     */
    public String getTitle(int position){
        String s;
        if (totalLevel > 0) {
            // Level 0 is the result when no count exceeds the position.
            int select_Level = 0;
            for (int i = 0; i < totalLevel; i++) {
                if (countPeopleLevel.get(i) > position) {
                    select_Level = i;
                }
            }

            s = titleLocation.get(select_Level);
        }else{
            s = "";
        }
        return s;
    }
}
