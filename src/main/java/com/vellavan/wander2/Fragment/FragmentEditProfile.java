/*
 * Lets the user edit a profile on a settings screen: spoken languages, interests, favourite
 * places, wanted destinations and three free-text fields. onCreate takes the user from the hosting
 * ActivitySettings, or from StoreData when that is null, and keeps the user's lists in fields.
 * onResume calls refresh, which binds listeners to the inflated views and redraws four chip
 * containers; onPause calls save, which writes the lists and texts back into the same user object.
 * Each add or remove method changes one list and then rebuilds that list's container, where
 * tapping a chip removes its item. Interest and place suggestions are fetched on AsyncTask
 * background threads, while language suggestions come from a local table through a cursor.
 */
package com.vellavan.wander2.Fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.vellavan.wander2.Activity.ActivitySettings;
import com.vellavan.wander2.Activity.AddCover;
import com.vellavan.wander2.Activity.AddPhoto;
import com.vellavan.wander2.Adapter.AdapterGeonamesAutocomplete;
import com.vellavan.wander2.Adapter.AdapterInterestAutocomplete;
import com.vellavan.wander2.R;
import com.vellavan.wander2.customs.ItemText;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.GeoNamesLocation;
import com.vellavan.wander2.model.Interest;
import com.vellavan.wander2.model.Language;
import com.vellavan.wander2.model.Location;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Geonames;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.table.TableLanguage;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class FragmentEditProfile extends Templete{

    /**
     * These start as empty lists, but once an activity is attached onCreate replaces them with
     * whatever the user's getters return, so later edits act on those lists.
     */
    ArrayList<Language> languages_list;
    ArrayList<Interest> interest_list;
    ArrayList<Interest> interest_pendding_list;
    ArrayList<Location> fav_place_list;
    ArrayList<Location> destination_list;

    FlowLayout language_container, interest_container, fav_place_container, destination_container;

    AutoCompleteTextView language, interest, fav_place, destination;
    AdapterGeonamesAutocomplete destinationAdapter,favAdapter;
    AdapterInterestAutocomplete interestAdapter;


    /**
     * The add methods check these caps before adding; once a list has reached its cap, a toast is
     * shown and nothing is added. Interests have no cap.
     */
    static int LIMIT_FAV_PLACE = 3;
    static int LIMIT_LANGUAGE = 10;
    static int LIMIT_DESTINATION = 5;
    static int LIMIT_TRAVEL_REASON = 700;

    Geonames geonames;
    Server server;
    TableLanguage tableLanguage;
    fbUser user;


    public FragmentEditProfile(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tableLanguage = new TableLanguage(getActivity());

        languages_list = new ArrayList<Language>();
        interest_list  = new ArrayList<Interest>();
        interest_pendding_list = new ArrayList<Interest>();
        fav_place_list = new ArrayList<Location>();
        destination_list = new ArrayList<Location>();

        // With no activity, user, adapters, geonames and server all stay null; refresh and save
        // then do nothing because they first check that user is not null.
        if( getActivity() !=null){
            // The cast requires the host to be ActivitySettings; its user field is read first so
            // edits go to the object that activity already holds.
            user = ((ActivitySettings)getActivity()).user;

            if( user == null){
                user = StoreData.getMe(getActivity());
            }

            languages_list = user.getLanguages();
            interest_list = user.getInterests();
            interest_pendding_list = user.getPending_interests();
            fav_place_list = user.getFavourites();
            destination_list = user.getWannagos();

            favAdapter = new AdapterGeonamesAutocomplete(getActivity());
            destinationAdapter = new AdapterGeonamesAutocomplete(getActivity());
            interestAdapter = new AdapterInterestAutocomplete(getActivity());
            geonames = new Geonames();
            server = new Server(getActivity());

        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_profile, container, false);

    }



    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The typed texts go into the user before the screen is left, so the refresh on return
        // shows them again instead of the old ones.
        save();
    }

    /**
     * Runs on every resume, so the text fields are reset from the user each time, and the views
     * and containers are looked up again before the chips are redrawn at the end.
     */
    void refresh(){
        View view = getView();
        if( user !=null && view!=null){
            view.findViewById(R.id.button_profile_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( getActivity() !=null){
                        startActivity(new Intent(getActivity(), AddPhoto.class));
                    }
                }
            });

            view.findViewById(R.id.button_change_cover).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( getActivity() !=null){
                        startActivity(new Intent(getActivity(), AddCover.class));
                    }
                }
            });

            ((EditText)view.findViewById(R.id.profile_about_me)).setText( user.getAbout_me() );
            ((EditText)view.findViewById(R.id.profile_about_me_short)).setText( user.getAbout_me_short() );
            ((EditText)view.findViewById(R.id.profile_because)).setText(user.getTravel_because());


            // Unlike the other three fields, this one gets its adapter inside refresh_language,
            // which is called from refresh_auto_complete below.
            language = (AutoCompleteTextView) view.findViewById(R.id.profile_language_edit);
            language.setThreshold(1);
            language_container = (FlowLayout) view.findViewById(R.id.profile_language);

            // The clicked row's view is cast straight to TextView, and its text is used to look
            // the language up again in the table; only the first row of that cursor is converted.
            language.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    String l = ((TextView)view).getText().toString();
                    Cursor c = tableLanguage.getName(l);
                    c.moveToFirst();
                    Language lang = tableLanguage.convert(c);
                    c.close();

                    addLanguage(lang);
                    language.setText("");
                }
            });

            // Keyboard or trackball selection of a row does the same as a click: add the language
            // and clear the field.
            language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    String l = ((TextView)view).getText().toString();
                    Cursor c = tableLanguage.getName(l);
                    c.moveToFirst();
                    Language lang = tableLanguage.convert(c);
                    c.close();

                    addLanguage(lang);
                    language.setText("");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });




            // With threshold 1 nothing would show until a letter is typed, so a tap opens the list
            // at once from the cursor adapter set in refresh_language.
            language.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(  !language.isPopupShowing()  ){
                        language.showDropDown();
                    }

                }
            });


            interest = (AutoCompleteTextView) view.findViewById(R.id.profile_interest_edit);
            // Suggestions start at three characters, which matches the trimmed length check in
            // afterTextChanged.
            interest.setThreshold(3);
            interest.setAdapter(interestAdapter);
            interest.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Leading and trailing spaces are not counted here: "ab " skips the server,
                    // while " abc" starts a fetch with "abc".
                    if( s.toString().trim().length() > 2 ){
                        String query = s.toString();

                        AsyncTask<String, Void, List<Interest>> task = new AsyncTask<String, Void, List<Interest>>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected List<Interest> doInBackground(String... params) {
                                return server.getInterestList(params[0]);
                            }

                            @Override
                            protected void onPostExecute(List<Interest> s) {
                                super.onPostExecute(s);
                                // Results replace the adapter data whenever they arrive, even if
                                // the text has changed since the request was sent.
                                interestAdapter.setData(s);
                            }
                        };
                        task.execute(query.trim());

                        // A newline at the end of the raw text means Enter was pressed; the typed
                        // word becomes a new interest with id 0. For "hiking\n", the trimmed fetch
                        // for "hiking" has already started, then "hiking" is added as a pending
                        // interest and the field is cleared.
                        if( query.substring(query.length() - 1).equals("\n")  ){
                            String text = query.trim().replace("\n","");
                            Interest i = new Interest();
                            i.setText(text);
                            i.setId(0);
                            addInterest(i);
                            interest.setText("");
                        }
                    }else{
                        // For text too short to add, a newline at either end is trimmed away
                        // instead. "ab\n" becomes "ab". That setText runs this watcher again, and
                        // the new text no longer has a newline.
                        String query = s.toString();
                        if( query.length() > 0 ){
                            if( query.substring(query.length() - 1).equals("\n")  ){
                                interest.setText( query.trim() );
                            }

                            if( query.substring(0,1).equals("\n")  ){
                                interest.setText( query.trim() );
                            }
                        }
                    }
                }
            });

            interest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The interest adapter stores the Interest in each row's tag, so a suggestion
                    // keeps its server id and addInterest files it as confirmed.
                    Interest i = (Interest)view.getTag();
                    addInterest(i);
                    interest.setText("");
                }
            });

            interest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Interest i = (Interest)view.getTag();
                    addInterest(i);
                    interest.setText("");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            interest_container = (FlowLayout) view.findViewById(R.id.profile_interest);




            destination = (AutoCompleteTextView) view.findViewById(R.id.profile_destination_edit);
            destination.setThreshold(3);
            destination.setAdapter(destinationAdapter);
            destination.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Here the raw length is checked, not the trimmed length, so three spaces
                    // already start a geonames search.
                    if( s.length() > 2 ){
                        String query = s.toString();

                        AsyncTask<String, Void, List<GeoNamesLocation>> task = new AsyncTask<String, Void, List<GeoNamesLocation>>() {
                            // The request text is saved in the background step and compared in
                            // onPostExecute; a stale reply is dropped. Typing "lon" then "lond":
                            // if the "lon" reply comes last, the field reads "lond", so it is
                            // ignored.
                            String query;
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected List<GeoNamesLocation> doInBackground(String... params) {
                                query = params[0];
                                return geonames.search(params[0]);
                            }

                            @Override
                            protected void onPostExecute(List<GeoNamesLocation> s) {
                                super.onPostExecute(s);
                                if(  destination.getText().toString().equals(query) ){
                                    destinationAdapter.setData(s);
                                }

                            }
                        };
                        task.execute(query);

                    }
                }
            });

            destination.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Place rows carry a GeoNamesLocation in their tag, which is wrapped in a
                    // Location before it goes into the list.
                    GeoNamesLocation location = (GeoNamesLocation) view.getTag();
                    Location loc = new Location(location);
                    addDestination(loc);
                    destination.setText("");
                }
            });

            destination.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    GeoNamesLocation location = (GeoNamesLocation) view.getTag();
                    Location loc = new Location(location);
                    addDestination(loc);
                    destination.setText("");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            destination_container = (FlowLayout) view.findViewById(R.id.profile_destination);




            // Wired the same way as the destination field, but with its own adapter and list, and
            // a lower cap of three entries.
            fav_place = (AutoCompleteTextView) view.findViewById(R.id.profile_fav_place_edit);
            fav_place.setThreshold(3);
            fav_place.setAdapter(favAdapter);
            fav_place.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if( s.length() > 2 ){
                        String query = s.toString();

                        AsyncTask<String, Void, List<GeoNamesLocation>> task = new AsyncTask<String, Void, List<GeoNamesLocation>>() {
                            String query;
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected List<GeoNamesLocation> doInBackground(String... params) {
                                query = params[0];
                                return geonames.search(params[0]);
                            }

                            @Override
                            protected void onPostExecute(List<GeoNamesLocation> s) {
                                super.onPostExecute(s);
                                // The same stale-reply check as for destinations, against this
                                // field's current text.
                                if(  fav_place.getText().toString().equals(query) ){
                                    favAdapter.setData(s);
                                }
                            }
                        };
                        task.execute(query);

                    }
                }
            });


            fav_place.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    GeoNamesLocation location = (GeoNamesLocation) view.getTag();
                    Location loc = new Location(location);
                    addFavPlace(loc);
                    fav_place.setText("");
                }
            });
            fav_place.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    GeoNamesLocation location = (GeoNamesLocation) view.getTag();
                    Location loc = new Location(location);
                    addFavPlace(loc);
                    fav_place.setText("");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            fav_place_container = (FlowLayout) view.findViewById(R.id.profile_fav_place);

            // Runs last because each redraw uses the views and containers found above.
            refresh_auto_complete();
        }
    }

    /**
     * All four methods need the fields assigned in refresh, so they must not run before it has
     * found the views.
     */
    void refresh_auto_complete(){
        refresh_language();
        refresh_fav_place();
        refresh_destination();
        refresh_interest();
    }


    /**
     * The cap is checked before the duplicate test, so at ten languages even a language already
     * chosen shows the limit toast. Duplicates are detected with the list's contains, so Language
     * equality decides.
     */
    void addLanguage(Language lang){

        if( languages_list.size() < LIMIT_LANGUAGE ){
            if( !languages_list.contains(lang)){
                languages_list.add(lang);
                refresh_language();
            }
        }else{
            showToast( R.string.text_limit_language);
        }


    }

    /**
     * A chip's tag holds the same object as the list entry, so contains and remove find it.
     */
    void removeLanguage(Language lang){
        if( languages_list.contains(lang)){
            languages_list.remove(lang);
            refresh_language();
        }
    }

   /**
    * A new cursor and adapter are built on each call, so the dropdown is built from the current
    * list; the column "name" fills R.id.tv in each row.
    */
   void refresh_language(){
       Language[] langs = languages_list.toArray(new Language[languages_list.size()]);
       Cursor c = tableLanguage.getWithout(langs,"");

       SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(getActivity(),
               R.layout.adapter_autocomplete, c, new String[]{ "name"   }, new int[] { R.id.tv }, 0);

       language.setAdapter(mAdapter);

       // Each filter pass builds a fresh array from languages_list, so languages added after this
       // adapter was made are still passed to the table query.
       mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
           @Override
           public Cursor runQuery(CharSequence str) {
               // If languages_list is null, a null array is passed on.
               Language[] langs = null;
               if( languages_list !=null){
                   langs = languages_list.toArray(new Language[languages_list.size()]);
               }
               return tableLanguage.getWithout(langs,str.toString());
           }
       });

       language_container.removeAllViews();

       View.OnClickListener onClickListener = new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Language l = (Language) v.getTag();

               removeLanguage(l);
           }
       };

       // The chips are built from the snapshot taken at the top, which equals the list at this
       // point; the tag carries each Language so the shared listener knows which one to remove.
       for(int i=0;i<langs.length;i++) {
           ItemText item = new ItemText(getActivity(), langs[i].getName() + " x", ItemText.STATUS_NORMAL);
           item.getView().setTag(langs[i]);
           item.getView().setOnClickListener(onClickListener);

           language_container.addView(item.getView());
       }

   }


    /**
     * Confirmed interests are drawn first and pending ones after them, with the same label format
     * and one shared remove listener, since removeInterest checks both lists.
     */
    void refresh_interest(){

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Interest l = (Interest) v.getTag();

                removeInterest(l);
            }
        };

        interest_container.removeAllViews();
        for(int i=0;i<interest_list.size();i++) {
            ItemText item = new ItemText(getActivity(), interest_list.get(i).getText() + " x", ItemText.STATUS_NORMAL);
            item.getView().setTag(interest_list.get(i));
            item.getView().setOnClickListener(onClickListener);

            interest_container.addView(item.getView());
        }

       for(int i=0;i<interest_pendding_list.size();i++) {
            ItemText item = new ItemText(getActivity(), interest_pendding_list.get(i).getText() + " x", ItemText.STATUS_NORMAL);
            item.getView().setTag(interest_pendding_list.get(i));
            item.getView().setOnClickListener(onClickListener);

            interest_container.addView(item.getView());
        }

    }


    /**
     * Id 0 marks a typed interest with no server entry, which goes to the pending list; any other
     * id goes to the confirmed list. A suggestion with id 12 lands in interest_list, a typed
     * "hiking" in interest_pendding_list. A duplicate in the matching list is ignored without a
     * message.
     */
    void addInterest(Interest interest){
        if( interest.getId() == 0 && !interest_pendding_list.contains( interest ) ){
            interest_pendding_list.add(interest);
            refresh_interest();
        }else if( interest.getId() != 0 && !interest_list.contains( interest ) ){
            interest_list.add(interest);
            refresh_interest();
        }

    }


    /**
     * An interest found in both lists is removed from each, and the container is redrawn once per
     * removal.
     */
    void removeInterest(Interest interest){
        if( interest_list.contains( interest ) ){
            interest_list.remove(interest);
            refresh_interest();
        }

        if( interest_pendding_list.contains( interest ) ){
            interest_pendding_list.remove(interest);
            refresh_interest();
        }
    }



    /**
     * Rebuilds the container from the list each time; the tag on each chip holds its Location for
     * removal.
     */
    void refresh_fav_place(){
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location l = (Location) v.getTag();

                removeFavPlace(l);
            }
        };

        fav_place_container.removeAllViews();
        for(int i=0;i<fav_place_list.size();i++) {
            ItemText item = new ItemText(getActivity(), fav_place_list.get(i).getName() + " x", ItemText.STATUS_NORMAL);
            item.getView().setTag(fav_place_list.get(i));
            item.getView().setOnClickListener(onClickListener);

            fav_place_container.addView(item.getView());
        }
    }

    /**
     * As with languages, the cap of three is checked first, so a duplicate at the cap still shows
     * the toast.
     */
    void addFavPlace(Location loc){

        if( fav_place_list.size() < LIMIT_FAV_PLACE ){
            if( !fav_place_list.contains(loc)){
                fav_place_list.add(loc);
                refresh_fav_place();
            }
        }else{
            showToast( R.string.text_limit_favourite_location );
        }

    }

    /**
     * indexOf and remove by index take out only the first equal entry, and nothing is redrawn when
     * the place is absent.
     */
    void removeFavPlace(Location loc){
        int index = fav_place_list.indexOf(loc);
        if( index >=0 ){
            fav_place_list.remove(index);
            refresh_fav_place();
        }
    }






    /**
     * Same redraw as for favourite places, for the destination list and its container.
     */
    void refresh_destination(){
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location l = (Location) v.getTag();

                removeDestination(l);
            }
        };

        destination_container.removeAllViews();
        for(int i=0;i<destination_list.size();i++) {
            ItemText item = new ItemText(getActivity(), destination_list.get(i).getName() + " x", ItemText.STATUS_NORMAL);
            item.getView().setTag(destination_list.get(i));
            item.getView().setOnClickListener(onClickListener);

            destination_container.addView(item.getView());
        }
    }

    /**
     * The cap of five is checked before the duplicate test; a new place is added only below the
     * cap.
     */
    void addDestination(Location loc){

        if( destination_list.size() < LIMIT_DESTINATION ){
            if( !destination_list.contains(loc)){
                destination_list.add(loc);
                refresh_destination();
            }
        }else{
            showToast(R.string.text_limit_destination);
        }

    }

    /**
     * Removes the first entry equal to loc and redraws; an absent location is ignored.
     */
    void removeDestination(Location loc){
        int index = destination_list.indexOf(loc);
        if( index >=0 ){
            destination_list.remove(index);
            refresh_destination();
        }
    }

    /**
     * Puts the current lists back on the user and copies the three texts from the views. When
     * there is no view or no user nothing is written, and the user is returned as it stands, which
     * may be null.
     */
    public fbUser save(){


        View view = getView();
        if( user !=null && view !=null){
            user.setLanguages(languages_list);
            user.setFavourites( fav_place_list );
            user.setWannagos( destination_list );
            user.setInterests( interest_list );
            user.setPending_interests(interest_pendding_list);

            user.setAbout_me(  ((EditText)view.findViewById(R.id.profile_about_me)).getText().toString() );
            user.setAbout_me_short( ((EditText)view.findViewById(R.id.profile_about_me_short)).getText().toString() );
            user.setTravel_because( ((EditText)view.findViewById(R.id.profile_because)).getText().toString() );

        }

        return user;
    }

}
