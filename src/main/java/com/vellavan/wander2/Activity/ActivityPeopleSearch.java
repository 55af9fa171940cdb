/*
 * Lets the user set people-search filters (an age range, a gender cycled through a label list,
 * selected interests and a place), uploads them and then closes with RESULT_OK. A place can be
 * picked in three ways: from a debounced GeoNames search in the action bar, by tapping the map, or
 * from a row in the location hierarchy list. Each way runs an AsyncTask that loads the hierarchy
 * into geoList (and, for id lookups, map_borders), stores it in userSetting through setPlaceGeo,
 * and redraws the map. geoList, map_borders, userSetting and interest_list_selected are shared
 * between the UI thread and these background tasks. onResume calls refresh, which restores the
 * saved filters and reopens the last saved place.
 */
package com.vellavan.wander2.Activity;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vellavan.wander2.Adapter.AdapterGeonamesAutocompleteCursor;
import com.vellavan.wander2.Adapter.AdapterInterestAutocomplete;
import com.vellavan.wander2.ConstantValues;
import com.vellavan.wander2.R;
import com.vellavan.wander2.customs.ItemText;
import com.vellavan.wander2.customs.RangeSeekBar;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.dialog.DialogLoading;
import com.vellavan.wander2.model.GeoNamesLocation;
import com.vellavan.wander2.model.Interest;
import com.vellavan.wander2.model.UserSetting;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Firebase;
import com.vellavan.wander2.server.Geonames;
import com.vellavan.wander2.server.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apmem.tools.layouts.FlowLayout;

public class ActivityPeopleSearch extends Template {
    SearchView searchView;
    private GoogleMap mMap;
    Timer timer;


    Server server;
    Geonames geonames;
    AdapterGeonamesAutocompleteCursor locationAdapter;

    ArrayList<GeoNamesLocation> geoList;
    ArrayList<Interest> interest_list;
    ArrayList<Interest> interest_list_selected;
    UserSetting userSetting;
    fbUser user;

    private ArrayList<String> gender;
    AdapterInterestAutocomplete interestAdapter;

    LatLngBounds map_borders;
    FlowLayout interest_container;
    /**
     * Stored gender values, matched by position to the labels in R.array.opt_gender: refresh and
     * save translate between the shown label and the stored value by index, so label 1 maps to
     * "male". Both arrays must keep the same order and length.
     */
    String[] opt_value = {"both","male","female"};

    Firebase firebase;

    /**
     * Id passed to showDialog and removeDialog around every background task; onCreateDialog turns
     * it into a DialogLoading.
     */
    static int DIALOG_LOADING = 1;
    Dialog dialog;

    Menu menu;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.title_activity_people_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        firebase =app.getFirebase();
        user = StoreData.getMe(this);
        interest_list = user.getInterests();

        userSetting = user.getSettings();
        // A user with no saved settings gets fresh defaults, with the current base as the only
        // place, so the place-dependent code always has a userSetting to write into.
        if(userSetting==null){
            userSetting = new UserSetting();
            userSetting.getPlace().add(user.getCurrent_base());
        }

        gender = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.opt_gender)));
        interest_list = user.getInterests();
        interestAdapter = new AdapterInterestAutocomplete(this);

        server = new Server(this);
        geonames = new Geonames();
        locationAdapter = new AdapterGeonamesAutocompleteCursor(this);
        // The stored selection is the starting point; refresh_interest toggles it in place and
        // save writes it back.
        interest_list_selected = StoreData.getSelectedInterest(this);

        // getMap can give null, so the map-click listener is only attached when a map exists, and
        // showMap returns early without one.
        mMap = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();
        if (mMap != null) {
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    OpenMap(latLng);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_people_search, menu);
        this.menu  =menu;

        SearchManager searchManager =  (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                // Only queries of three or more characters search. Each change cancels the pending
                // timer, so a lookup runs only after typing pauses for AUTOCOMPLETE_TIMER, and it
                // reads the query from searchView at that moment rather than using s.
                if (s.length() > 2) {
                    if (timer != null) timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            String query = searchView.getQuery().toString();
                            new AsyncTask<String, Void, List<GeoNamesLocation>>() {
                                @Override
                                protected List<GeoNamesLocation> doInBackground(String... params) {
                                    ArrayList<GeoNamesLocation> locs = geonames.search(params[0]);
                                    return locs;
                                }

                                @Override
                                protected void onPostExecute(List<GeoNamesLocation> geoNamesLocations) {
                                    super.onPostExecute(geoNamesLocations);
                                    locationAdapter.setData(geoNamesLocations);
                                }
                            }.execute(query);
                        }
                    }, ConstantValues.AUTOCOMPLETE_TIMER);
                }
                // Returns true for every change, short ones included.
                return true;
            }
        });
        searchView.setSuggestionsAdapter(locationAdapter);
        // Select and click do the same thing: hide the keyboard, show the place name, collapse the
        // search view, then load the hierarchy by geonameId so the borders are fetched too.
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                ActivityPeopleSearch.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                Template.hideSoftKeyboard(ActivityPeopleSearch.this);
                GeoNamesLocation loc = locationAdapter.getItem_location(position);
                searchView.setQuery(loc.getName(), false);
                searchView.onActionViewCollapsed();
                OpenMap(loc.getGeonameId());
                return false;
            }
            @Override
            public boolean onSuggestionClick(int position) {
                ActivityPeopleSearch.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                Template.hideSoftKeyboard(ActivityPeopleSearch.this);
                GeoNamesLocation loc = locationAdapter.getItem_location(position);
                searchView.setQuery(loc.getName(), false);
                searchView.onActionViewCollapsed();
                OpenMap(loc.getGeonameId());
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // save finishes the activity itself once its upload completes, so action_ok does not call
        // finish here.
        if (id == R.id.action_ok) {
            save();
        } else if(id == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_LOADING) {
            dialog = new DialogLoading(this);
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * Moves to the next gender label and wraps at the end. With three labels, index 2 goes to 0,
     * and an unknown label (index -1) becomes 0.
     */
    public void button_gender(View v){
        int i = gender.indexOf(((TextView) findViewById(R.id.setting_gender)).getText().toString());
        i++;
        if( i >= gender.size()) i = 0;
        ((TextView) findViewById(R.id.setting_gender)).setText(gender.get(i));
    }

    void refresh(){
        if(userSetting !=null){
            ((RangeSeekBar)findViewById(R.id.range_age)).setSelectedMinValue(userSetting.getMin_age());
            ((RangeSeekBar)findViewById(R.id.range_age)).setSelectedMaxValue(userSetting.getMax_age());

            // Shows the label whose position matches the stored gender value; if nothing matches,
            // the text is left as it is.
            for(int i=0;i<opt_value.length;i++){
                if(userSetting.getGender().equals(opt_value[i])){
                    ((TextView) findViewById(R.id.setting_gender)).setText(gender.get(i));
                }
            }
            // Reopens the last saved place by id on every resume, so the hierarchy and borders are
            // fetched again rather than kept.
            if(userSetting.getPlaceLast()!=null){
                OpenMap(userSetting.getPlaceLast().getId());
            }
        }
        interest_container = (FlowLayout) findViewById(R.id.profile_interest);
        refresh_interest();
    }

    void refresh_interest(){
        // One listener serves every chip. The Interest is read from the view tag, and membership
        // depends on contains, so it relies on Interest equality.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Interest l = (Interest) v.getTag();
                if(interest_list_selected.contains(l)){
                    interest_list_selected.remove(l);
                    v.findViewById(R.id.container).setBackgroundResource(R.drawable.button_rounded);
                }else{
                    interest_list_selected.add(l);
                    v.findViewById(R.id.container).setBackgroundResource(R.drawable.button_rounded_selected);
                }
            }
        };

        // The chips are rebuilt from scratch on each refresh. Unselected chips get the plain
        // rounded background set explicitly, and selected ones rely on ItemText.STATUS_SELECTED.
        interest_container.removeAllViews();
        for(int i=0;i<interest_list.size();i++){
            Interest i_o = interest_list.get(i);
            if(interest_list_selected.contains(i_o)){
                ItemText item = new ItemText(this, i_o.getText(), ItemText.STATUS_SELECTED);
                item.getView().setTag(i_o);
                ((TextView)item.getView().findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.white));
                item.getView().setOnClickListener(onClickListener);
                interest_container.addView(item.getView());
            }else{
                ItemText item = new ItemText(this, i_o.getText(), ItemText.STATUS_NORMAL);
                item.getView().setTag(i_o);
                item.getView().findViewById(R.id.container).setBackgroundResource(R.drawable.button_rounded);
                ((TextView)item.getView().findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.white));
                item.getView().setOnClickListener(onClickListener);
                interest_container.addView(item.getView());
            }
        }
    }

    //STORE DATA
    void save(){
        // The shown gender label is mapped back to its stored value by its position in the label
        // list.
        if(userSetting ==null) userSetting = new UserSetting();
          int i = gender.indexOf(((TextView) findViewById(R.id.setting_gender)).getText().toString());
          userSetting.setGender(opt_value[i]);
          userSetting.setMin_age( ((RangeSeekBar)findViewById(R.id.range_age)).getSelectedMinValue().intValue());
          userSetting.setMax_age( ((RangeSeekBar)findViewById(R.id.range_age)).getSelectedMaxValue().intValue());

      //Store Search
        StoreData.setAutoLoad(getApplicationContext(), false);

        // The background steps run in order: store the selected interests, reset the browse count,
        // upload the settings, record the people level, fetch the profile, and load wanders only
        // when a place hierarchy exists. After that the UI thread starts the Firebase listener and
        // closes the activity.
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showDialog(DIALOG_LOADING);
            }

            @Override
            protected String doInBackground(String... params) {
                //SET INTERESTS
                StoreData.setSelectedInterest(getApplicationContext(),interest_list_selected);

                StoreData.setBrowseCount(getApplicationContext(),null);

                server.setSetting(userSetting);
                if(geoList!=null) {
                    // The level is the index of the most specific hierarchy entry; a three-level
                    // hierarchy gives 2.
                    StoreData.setPeopleLevel(getApplicationContext(), geoList.size() - 1);
                }

                //GET PROFILE
                server.getMyProfile();

                //LOAD WANDERS
                if(geoList!=null) server.getWanders();

                return null;
            }
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                removeDialog(DIALOG_LOADING);

                // The listener filters are read back from the stored profile rather than taken
                // from userSetting.
                if(getApplicationContext()!=null) {
                    String path = StoreData.getBrowsePath(getApplicationContext());
                    fbUser u1 = StoreData.getMe(getApplicationContext());
                    UserSetting setting = u1.getSettings();
                    if(setting!=null){
                        firebase.startListenGeoNames(path, setting.getMin_age(), setting.getMax_age(), setting.getGender());
                    }
                }

                setResult(RESULT_OK);
                finish();
            }
        }.execute(null, null, null);
    }

    void OpenMap(int geoID){
        new AsyncTask<Integer, Void, ArrayList<GeoNamesLocation>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showDialog(DIALOG_LOADING);
            }

            @Override
            protected ArrayList<GeoNamesLocation> doInBackground(Integer... integers) {
                // On success geoList is replaced, and the borders are looked up by the description
                // of its last, most specific, entry. A null result leaves geoList and map_borders
                // as they were and skips the map update.
                ArrayList<GeoNamesLocation> geoNamesLocations = geonames.hierarchy(integers[0].intValue());
                if(geoNamesLocations!=null) {
                    geoList = geoNamesLocations;
                    String name  = geoList.get(geoList.size()-1).placeDescription();
                    map_borders = geonames.getBorder(name);
                }
                return geoNamesLocations;
            }

            @Override
            protected void onPostExecute(ArrayList<GeoNamesLocation> geoNamesLocations) {
                super.onPostExecute(geoNamesLocations);
                if(geoNamesLocations!=null){
                    // Passing true makes showMap zoom to the borders and hide the hierarchy list.
                    userSetting.setPlaceGeo(geoList);
                    showMap(true);
                }
                removeDialog(DIALOG_LOADING);
            }
        }.execute(geoID);
    }

    void OpenMap(LatLng latLng){
        new AsyncTask<LatLng, Void, ArrayList<GeoNamesLocation>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showDialog(DIALOG_LOADING);
            }

            @Override
            protected ArrayList<GeoNamesLocation> doInBackground(LatLng... latLngs) {
                // geoList is assigned even when the lookup returns null. map_borders is not
                // recomputed here, so the marker shown by showMap(false) sits at the centre of the
                // borders from the latest id lookup.
                geoList = geonames.hierarchy(latLngs[0].latitude, latLngs[0].longitude);
                return geoList;
            }

            @Override
            protected void onPostExecute(ArrayList<GeoNamesLocation> geoNamesLocations) {
                super.onPostExecute(geoNamesLocations);

                if(geoNamesLocations!=null){
                    userSetting.setPlaceGeo(geoList);
                    // Lists the hierarchy levels so the user can pick how broad the place should
                    // be.
                    showOption();
                    showMap(false);
                }
                removeDialog(DIALOG_LOADING);
            }
        }.execute(latLng);

    }

    /**
     * Nothing is drawn until some id lookup has produced map_borders.
     */
    void showMap(boolean isBorder){
        if(map_borders!=null){
            if(userSetting!=null && userSetting.getPlaceLast()!=null){
                this.setTitle(userSetting.getPlaceLast().getName());
            }

            // The marker title comes from the most specific entry in geoList. Without a map (onCreate
            // allows none) only the title is set.
            GeoNamesLocation loc = geoList.get(geoList.size()-1);
            if(mMap==null) return;
            mMap.clear();

            LatLng latLng = map_borders.getCenter();
            mMap.addMarker(new MarkerOptions().position(latLng).title(loc.getName()));

            if(isBorder && map_borders!=null){
                // Fits the camera to the border box with 10 pixels of padding.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(map_borders, 10));
                findViewById(R.id.location_list_container).setVisibility(View.GONE);
            }
        }
    }

    void showOption(){
        findViewById(R.id.location_list_container).setVisibility(View.VISIBLE);
        hideSoftKeyboard(this);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeoNamesLocation geo = (GeoNamesLocation) v.getTag();
                mMap.clear();

                // Coordinates arrive as strings and are parsed to show a marker straight away,
                // before OpenMap fetches the borders.
                LatLng latLng = new LatLng(Float.parseFloat(geo.getLat()), Float.parseFloat(geo.getLng()));
                mMap.addMarker(new MarkerOptions().position(latLng).title(geo.getName() ));

                // Keeps the hierarchy up to the tapped level. With four levels and index 1 picked,
                // t_geo holds entries 0 and 1, so getPlaceLast becomes the picked place.
                int index = geoList.indexOf(geo);
                ArrayList<GeoNamesLocation> t_geo = new ArrayList<>();
                for(int i=0;i<=index;i++){
                    t_geo.add(geoList.get(i));
                }
                userSetting.setPlaceGeo(t_geo);
                setTitle(userSetting.getPlaceLast().getName());

                findViewById(R.id.location_list_container).setVisibility(View.GONE);

                // Reloads by id, which replaces geoList and map_borders and then zooms to the
                // borders.
                OpenMap(geo.getGeonameId());
            }
        };

        LinearLayout layout = (LinearLayout) findViewById(R.id.location_list);
        layout.removeAllViews();
        // Rows run from the most specific level down to the broadest, and the first row, the most
        // specific one, is highlighted.
        for(int i=geoList.size()-1;i>=0;i--){
            GeoNamesLocation geo = geoList.get(i);
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.adapter_location_search, null);
            view.setTag(geo);
            view.setOnClickListener(onClickListener);
            ((TextView)view.findViewById(R.id.location_name)).setText(geo.getName());
            ((TextView)view.findViewById(R.id.location_detail)).setText(geo.getFcodeName());
            ((TextView)view.findViewById(R.id.location_popular)).setText("");

            if(i==geoList.size()-1){
                view.setBackgroundColor(getResources().getColor(R.color.location_list_selected));
            }else view.setBackgroundColor(getResources().getColor(R.color.location_list_unselected));
            layout.addView(view);
        }
    }


}
