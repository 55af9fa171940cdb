/*
 * Lets the user edit profile fields through dialogs that open from buttons on the fragment's
 * layout. The fragment keeps working lists of languages, interests, favourite places and
 * destinations next to the user object. onCreate loads the user from the host activity or from
 * StoreData, and also loads a second user from StoreData that cancel buttons rebuild lists from.
 * onResume wires the buttons through refresh. Each list dialog pairs an autocomplete field with a
 * FlowLayout of removable chips, and its add and remove methods check caps and duplicates before
 * redrawing the chips. Place and interest suggestions come from a delayed Timer that starts an
 * AsyncTask against Geonames or Server, and all of these fields share one timer.
 */
package com.vellavan.wander2.Fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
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
import com.vellavan.wander2.Activity.Template;
import com.vellavan.wander2.Adapter.AdapterGeonamesAutocomplete;
import com.vellavan.wander2.Adapter.AdapterInterestAutocomplete;
import com.vellavan.wander2.ConstantValues;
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
import java.util.Timer;
import java.util.TimerTask;

import org.apmem.tools.layouts.FlowLayout;

public class FragmentEditProfileNew extends Templete{
    /**
     * Caps checked before an add: at most 3 favourite places, 10 languages and 5 destinations.
     * Once a list is full, its add method shows a toast instead of adding.
     */
    static int LIMIT_FAV_PLACE = 3;
    static int LIMIT_LANGUAGE = 10;
    static int LIMIT_DESTINATION = 5;
    static int LIMIT_TRAVEL_REASON  = 700;

    /**
     * Keys passed from the button listeners in refresh to showDialog. Each value selects one
     * branch there, and a value that matches no branch shows nothing.
     */
    static int DIALOG_INTEREST = 1;
    static int DIALOG_ABOUT_SHORT = 2;
    static int DIALOG_ABOUT = 3;

    static int DIALOG_LANGUAGE = 4;
    static int DIALOG_WANNA_GO = 5;
    static int DIALOG_FAV = 6;
    static int DIALOG_I_TRAVEL = 7;


    /**
     * Local language table, queried for the autocomplete cursors and to turn a picked name back
     * into a Language.
     */
    TableLanguage tableLanguage;
    /**
     * The dialog widgets below are reassigned each time showDialog builds the matching dialog, so
     * the refresh methods draw into whichever dialog of that kind was built last.
     */
    AutoCompleteTextView language;
    FlowLayout language_container;
    /**
     * Layout of the most recently built dialog, shared by every dialog kind.
     */
    View dialog_view;
    /**
     * Text box of the about, short about or travel-reason dialog built last. Its OK button reads
     * whatever edit holds at the moment it is pressed.
     */
    EditText edit;
    fbUser user; // user being edited
    fbUser user_c; // stored user information, used to restore lists on cancel
    /**
     * Working language list edited by the language dialog. It is written into user on OK and again
     * by save.
     */
    ArrayList<Language> languages_list;

    AutoCompleteTextView interest;
    FlowLayout interest_container;
    AdapterInterestAutocomplete interestAdapter;
    /**
     * Interests with a nonzero id are kept here. Interests built from typed text get id 0 and go
     * to interest_pendding_list instead.
     */
    ArrayList<Interest> interest_list;
    ArrayList<Interest> interest_pendding_list;

    AutoCompleteTextView fav_place;
    FlowLayout fav_place_container;
    AdapterGeonamesAutocomplete favAdapter;
    ArrayList<Location> fav_place_list;

    AutoCompleteTextView destination;
    FlowLayout destination_container;
    AdapterGeonamesAutocomplete destinationAdapter;
    ArrayList<Location> destination_list;

    /**
     * Geonames search client shared by both place dialogs. server supplies the interest
     * suggestions.
     */
    Geonames geonames;
    /**
     * One debounce timer shared by the interest, destination and favourite-place fields. A
     * keystroke in any of them cancels whatever search is still waiting.
     */
    Timer timerDestination;
    Server server;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tableLanguage = new TableLanguage(getActivity());
        // The lists start empty so they are not null when no activity is attached and the block
        // below is skipped.
        languages_list = new ArrayList<>();
        interest_list = new ArrayList<>();
        interest_pendding_list = new ArrayList<>();
        fav_place_list = new ArrayList<>();
        destination_list = new ArrayList<>();
        // Everything below needs a host activity. Without one, user stays null, refresh does
        // nothing and save returns null.
        if ( getActivity() != null){
            //get user
            user = ((ActivitySettings) getActivity()).user;
            // The cast means the host must be ActivitySettings. When the host has no user, the one
            // returned by StoreData.getMe is edited instead.
            if ( user == null ){
                user = StoreData.getMe(getActivity());
            }
            // A second StoreData.getMe result, fetched even when user came from the activity.
            // Cancel buttons build new working lists from its getters.
            user_c = StoreData.getMe(getActivity());

            // The working lists become the lists returned by user's getters and replace the empty
            // ones made above.
            languages_list = user.getLanguages();
            interest_list = user.getInterests();
            interest_pendding_list = user.getPending_interests();
            fav_place_list = user.getFavourites();
            destination_list = user.getWannagos();

            //init auto complete adapter
            favAdapter = new AdapterGeonamesAutocomplete(getActivity());
            // Each place field has its own adapter, so a search finishing for one dialog fills
            // only that dialog's suggestions.
            destinationAdapter = new AdapterGeonamesAutocomplete(getActivity());

            // Filled with results each time a delayed interest search finishes.
            interestAdapter = new AdapterInterestAutocomplete(getActivity());

            geonames = new Geonames();
            server = new Server(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout holds the buttons that refresh attaches click handlers to.
        View v = inflater.inflate(R.layout.fragment_edit_profile_new, container, false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rewires every button each time the fragment returns to the foreground.
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The last search still pending is not needed once the screen is gone.
        if ( timerDestination != null ){
            timerDestination.cancel();
        }
    }

    /**
     * Attaches click handlers to the profile buttons. Nothing happens until both user and the view
     * exist, so a call before onCreateView, or with no user, is skipped.
     */
    void refresh(){
        View view = getView();
        if ( user != null && view != null ){
            //profile
            view.findViewById(R.id.button_profile_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips the tap if the fragment has been detached by then, since the Intent
                    // needs an activity as its context.
                    if ( getActivity() != null) {
                        startActivity(new Intent(getActivity(), AddPhoto.class));
                    }
                }
            });
            view.findViewById(R.id.button_change_cover).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( getActivity() != null) {
                        startActivity(new Intent(getActivity(), AddCover.class));
                    }
                }
            });
            // Each remaining button opens one dialog kind by passing its key to showDialog.
            view.findViewById(R.id.edit_interest).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(DIALOG_INTEREST);
                }
            });
            view.findViewById(R.id.edit_about).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(DIALOG_ABOUT);
                }
            });
            view.findViewById(R.id.edit_about_short).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(DIALOG_ABOUT_SHORT);
                }
            });
            view.findViewById(R.id.edit_language).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(DIALOG_LANGUAGE);
                }
            });
            view.findViewById(R.id.edit_wanna_go).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(DIALOG_WANNA_GO);
                }
            });
            view.findViewById(R.id.edit_favourite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(DIALOG_FAV);
                }
            });
            view.findViewById(R.id.edit_t_travel_because).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(DIALOG_I_TRAVEL);
                }
            });
        }
    }

    /**
     * Redraws all four chip lists. Each refresh uses widgets that showDialog assigns, so all four
     * list dialogs must have been built once before this runs.
     */
    void refresh_auto_complete(){
        refresh_language();
        refresh_fav_place();
        refresh_destination();
        refresh_interest();
    }

    /**
     * Appends lang unless the list already holds LIMIT_LANGUAGE entries. For example, with 9
     * languages the tenth is added and redrawn, but with 10 a toast shows. A language already in
     * the list (by equals) is ignored with no toast.
     */
    void addLanguage( Language lang ){
        if(languages_list.size() < LIMIT_LANGUAGE ){
            if ( !languages_list.contains(lang) ){
                languages_list.add(lang);
                refresh_language();
            }
        }else{
            showToast(R.string.text_limit_language);
        }
    }

    /**
     * Removes by equals and redraws only when an entry was actually removed.
     */
    void removeLanguage( Language lang ){
        if ( languages_list.contains(lang) ){
            languages_list.remove(lang);
            refresh_language();
        }
    }

    /**
     * Rebuilds the language suggestions and chips. The chosen languages are passed to
     * tableLanguage.getWithout with an empty filter to get the first cursor.
     */
    void refresh_language(){
        Language[] langs = languages_list.toArray(new Language[languages_list.size()]);
        Cursor c = tableLanguage.getWithout(langs, "");
        // Maps the cursor's name column into the tv view of each dropdown row. Flag 0 turns off
        // automatic requery, so new results come only through the filter provider below.
        SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.adapter_autocomplete,
                c,
                new String[] {"name"},
                new int[] {R.id.tv},
                0);
        language.setAdapter(mAdapter);
        // Each typed filter runs a fresh query. languages_list is read when the query runs, so
        // languages added after this adapter was built are still passed to getWithout.
        mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence str) {
                Language[] langs = null;
                if ( languages_list != null )
                    langs = languages_list.toArray(new Language[languages_list.size()]);
                return tableLanguage.getWithout(langs, str.toString());
            }
        });

        // Chips are rebuilt from the array snapshot taken above. Each chip is tagged with its
        // Language, so one shared listener knows which entry to remove.
        language_container.removeAllViews();
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Language l = (Language)v.getTag();
                removeLanguage(l);
            }
        };
        for ( int i = 0; i < langs.length; i++ ){
            // Tapping a chip calls removeLanguage, which redraws through this method again. The
            // label is the name with " x" appended.
            ItemText item = new ItemText(getActivity(), langs[i].getName() + " x", ItemText.STATUS_NORMAL);
            item.getView().setTag( langs[i] );
            item.getView().setOnClickListener(onClickListener);
            language_container.addView(item.getView());
        }
    }

    /**
     * Redraws the interest chips: confirmed interests first, then pending ones. They all share one
     * listener, which removes the tapped entry from whichever list holds it.
     */
    void refresh_interest(){
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Interest l = (Interest)v.getTag();
                removeInterest(l);
            }
        };
        interest_container.removeAllViews();
        for ( int i = 0; i < interest_list.size(); i++ ){
            ItemText item = new ItemText(getActivity(), interest_list.get(i).getText() + " x", ItemText.STATUS_NORMAL);
            item.getView().setTag(interest_list.get(i));
            item.getView().setOnClickListener(onClickListener);
            interest_container.addView(item.getView());
        }
        for ( int i = 0; i < interest_pendding_list.size(); i++ ){
            ItemText item = new ItemText(getActivity(), interest_pendding_list.get(i).getText() + " x", ItemText.STATUS_NORMAL);
            item.getView().setTag(interest_pendding_list.get(i));
            item.getView().setOnClickListener(onClickListener);
            interest_container.addView(item.getView());
        }
    }

    /**
     * Routes by id. Id 0 goes to the pending list and any other id goes to interest_list, each
     * only if not already present. No size cap is checked here, unlike the other lists.
     */
    void addInterest( Interest interest ){
        if ( interest.getId() == 0 && !interest_pendding_list.contains(interest)) {
            interest_pendding_list.add(interest);
            refresh_interest();
        }else if ( interest.getId() != 0 && !interest_list.contains(interest)){
            interest_list.add(interest);
            refresh_interest();
        }
    }

    /**
     * Checks both lists, so an entry found in each is removed from both, with a redraw after each
     * removal.
     */
    void removeInterest( Interest interest ){
        if ( interest_list.contains(interest) ){
            interest_list.remove(interest);
            refresh_interest();
        }
        if ( interest_pendding_list.contains(interest)){
            interest_pendding_list.remove(interest);
            refresh_interest();
        }
    }

    /**
     * Same chip scheme as the other lists: each chip is tagged with its Location, and tapping it
     * calls removeFavPlace.
     */
    void refresh_fav_place(){
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location l = (Location)v.getTag();
                removeFavPlace(l);
            }
        };
        fav_place_container.removeAllViews();
        for ( int i = 0; i < fav_place_list.size(); i++ ){
            ItemText item = new ItemText(getActivity(), fav_place_list.get(i).getName() + " x", ItemText.STATUS_NORMAL);
            item.getView().setTag(fav_place_list.get(i));
            item.getView().setOnClickListener(onClickListener);
            fav_place_container.addView(item.getView());
        }
    }

    /**
     * With LIMIT_FAV_PLACE at 3, a fourth distinct place shows text_limit_favourite_location. A
     * duplicate (by equals) is dropped without a toast.
     */
    void addFavPlace( Location loc ){
        if ( fav_place_list.size() < LIMIT_FAV_PLACE ) {
            if ( !fav_place_list.contains(loc)) {
                fav_place_list.add(loc);
                refresh_fav_place();
            }
        }else{
            showToast(R.string.text_limit_favourite_location);
        }
    }

    /**
     * indexOf and remove(int) both rely on Location.equals. If the location is not found, the list
     * and the chips are left as they are.
     */
    void removeFavPlace( Location loc ){
        int index = fav_place_list.indexOf(loc);
        if ( index >= 0) {
            fav_place_list.remove(index);
            refresh_fav_place();
        }
    }

    /**
     * Redraws the destination chips from destination_list. Each chip is tagged with its Location
     * for removal.
     */
    void refresh_destination(){
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location l = (Location)v.getTag();
                removeDestination(l);
            }
        };

        destination_container.removeAllViews();
        for ( int i = 0; i < destination_list.size(); i++ ){
            ItemText item = new ItemText(getActivity(), destination_list.get(i).getName() + " x", ItemText.STATUS_NORMAL);
            item.getView().setTag(destination_list.get(i));
            item.getView().setOnClickListener(onClickListener);
            destination_container.addView(item.getView());
        }
    }

    /**
     * At most five destinations. For example, a sixth distinct place shows text_limit_destination
     * and the list keeps its five entries.
     */
    void addDestination( Location loc ){
        if ( destination_list.size() < LIMIT_DESTINATION){
            if ( !destination_list.contains(loc) ){
                destination_list.add(loc);
                refresh_destination();
            }
        }else{
            showToast(R.string.text_limit_destination);
        }
    }

    /**
     * Removal by index found through equals, followed by a redraw only on success.
     */
    void removeDestination( Location loc ){
        int index = destination_list.indexOf(loc);
        if( index >= 0 ){
            destination_list.remove(index);
            refresh_destination();
        }
    }

    /**
     * Copies the five working lists into user only while the view exists. The text fields were
     * already set by the dialogs' OK buttons and are not touched here. Returns user in every case,
     * which is null if no activity was attached in onCreate.
     */
    public fbUser save(){
        View v = getView();
        if ( user != null && v != null ){
            user.setLanguages(languages_list);
            user.setFavourites(fav_place_list);
            user.setWannagos(destination_list);
            user.setInterests(interest_list);
            user.setPending_interests(interest_pendding_list);
        }
        return user;
    }

    /**
     * Builds and shows one AlertDialog per call for the given key, and needs an attached activity.
     * List dialogs put their list into user on OK and rebuild it from user_c on cancel. Text
     * dialogs write the edited text on OK and change nothing on cancel.
     */
    void showDialog( int dialog_id ){
        if ( dialog_id == DIALOG_INTEREST ){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.hint_interest);

            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // The interest field and its chip container both come from this layout.
            dialog_view = inflater.inflate(R.layout.dialog_flow_layout, null);
            interest = (AutoCompleteTextView) dialog_view.findViewById(R.id.profile_edit);
            // Suggestions drop down from 3 characters, which matches the length check in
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
                    // Only trimmed text longer than 2 characters starts a search. For example, "
                    // ab " trims to 2 characters and goes to the else branch.
                    if ( s.toString().trim().length() > 2 ){
                        // Cancelling the earlier timer means only the last keystroke within
                        // AUTOCOMPLETE_TIMER milliseconds triggers a request.
                        if ( timerDestination != null ){
                            timerDestination.cancel();
                        }
                        timerDestination = new Timer();
                        timerDestination.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's thread and reads the field at that moment,
                                // so the newest text is searched, not the text that scheduled the
                                // task.
                                final String query = interest.getText().toString();
                                new AsyncTask<String, Void, List<Interest>>(){
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                    }

                                    @Override
                                    protected List<Interest> doInBackground(String... params) {
                                        // The lookup runs off the main thread. onPostExecute then
                                        // hands the list to the adapter on the main thread.
                                        return server.getInterestList(params[0]);
                                    }

                                    @Override
                                    protected void onPostExecute(List<Interest> s) {
                                        super.onPostExecute(s);
                                        interestAdapter.setData(s);
                                    }
                                }.execute(query.trim());
                            }
                        }, ConstantValues.AUTOCOMPLETE_TIMER);

                        // A trailing newline commits the typed text as a new interest. For
                        // example, "hiking\n" becomes an Interest with text "hiking" and id 0,
                        // addInterest puts it on the pending list, and the field is cleared.
                        String query = s.toString();
                        if ( query.substring(query.length() - 1).equals("\n") ){
                            String text = query.trim().replace("\n", "");
                            Interest i = new Interest();
                            i.setText(text);
                            i.setId(0);
                            addInterest(i);
                            interest.setText("");
                        }
                    }else{
                        // Text of 2 or fewer trimmed characters that starts or ends with a newline
                        // is only trimmed back into the field, so Enter cannot add an entry that
                        // short. setText fires this watcher again with the trimmed text.
                        String query = s.toString();
                        if ( query.length() > 0 ) {
                            if (query.substring(query.length() - 1).equals("\n")) {
                                interest.setText(query.trim());
                            }
                            if (query.substring(0, 1).equals("\n")) {
                                interest.setText(query.trim());
                            }
                        }
                    }
                }
            });
            interest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Dropdown rows carry their Interest as the view tag. Picking a row adds it
                    // and clears the field.
                    Interest i = (Interest)view.getTag();
                    addInterest(i);
                    interest.setText("");
                }
            });
            interest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selecting a row adds it just as a click does.
                    Interest i = (Interest)view.getTag();
                    addInterest(i);
                    interest.setText("");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // The container must be assigned before refresh_interest, which draws into it.
            interest_container = (FlowLayout)dialog_view.findViewById(R.id.layout_flow);
            refresh_interest();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(dialog_view)
                    // Add action buttons
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Stores both working interest lists into user before the dialog
                            // closes.
                            user.setInterests(interest_list);
                            user.setPending_interests(interest_pendding_list);
                            Template.hideSoftKeyboard(FragmentEditProfileNew.this.getActivity());
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel builds new interest lists from user_c's getters, so the
                            // additions and removals made through the dialog no longer appear in
                            // the working lists.
                            interest_list = new ArrayList<>(user_c.getInterests());
                            interest_pendding_list = new ArrayList<>(user_c.getPending_interests());
                            Template.hideSoftKeyboard(FragmentEditProfileNew.this.getActivity());
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }else if( dialog_id == DIALOG_LANGUAGE ){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.hint_language);

            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            dialog_view = inflater.inflate(R.layout.dialog_flow_layout, null);
            // The language field and its chip container are assigned before refresh_language
            // below, which uses both.
            language = (AutoCompleteTextView) dialog_view.findViewById(R.id.profile_edit);
            language_container = (FlowLayout)dialog_view.findViewById(R.id.layout_flow);

            // Threshold 1 shows suggestions after one character. The click handler below also
            // opens the list when the field is tapped.
            language.setThreshold(1);
            language.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row is a TextView holding the language name. The name is looked up in
                    // the table to rebuild the Language, and the cursor is closed before the add.
                    String l = ((TextView)view).getText().toString();
                    Cursor c = tableLanguage.getName(l);
                    c.moveToFirst();
                    Language lang = tableLanguage.convert(c);
                    c.close();
                    addLanguage(lang);
                    language.setText("");
                }
            });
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
            language.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the dropdown only if it is not already showing.
                    if ( !language.isPopupShowing() ){
                        language.showDropDown();
                    }
                }
            });
            // Sets the cursor adapter on language and draws the chips into language_container,
            // both assigned above.
            refresh_language();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(dialog_view)
                    // Add action buttons
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Stores the working language list into user.
                            user.setLanguages(languages_list);
                            Template.hideSoftKeyboard(FragmentEditProfileNew.this.getActivity());
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel builds a new language list from user_c.getLanguages().
                            languages_list = new ArrayList<>(user_c.getLanguages());
                            Template.hideSoftKeyboard(FragmentEditProfileNew.this.getActivity());
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }else if( dialog_id == DIALOG_WANNA_GO ){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.hint_i_want_to_go);

            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            dialog_view = inflater.inflate(R.layout.dialog_flow_layout, null);
            destination = (AutoCompleteTextView) dialog_view.findViewById(R.id.profile_edit);
            destination_container = (FlowLayout)dialog_view.findViewById(R.id.layout_flow);
            // Suggestions drop down from 3 characters, matching the s.length() > 2 check below.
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
                    // Unlike the interest field, the raw length is checked, so surrounding spaces
                    // count toward the 3 characters.
                    if ( s.length() > 2 ){
                        if ( timerDestination != null ){
                            timerDestination.cancel();
                        }
                        timerDestination = new Timer();
                        timerDestination.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The untrimmed text is sent to geonames.search on the background
                                // thread.
                                final String query = destination.getText().toString();
                                new AsyncTask<String, Void, List<GeoNamesLocation>>(){
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                    }

                                    @Override
                                    protected List<GeoNamesLocation> doInBackground(String... params) {
                                        return geonames.search(params[0]);
                                    }

                                    @Override
                                    protected void onPostExecute(List<GeoNamesLocation> s) {
                                        super.onPostExecute(s);
                                        // Results only fill destinationAdapter. The
                                        // favourite-place adapter is not touched.
                                        destinationAdapter.setData(s);
                                    }
                                }.execute(query);
                            }
                        }, ConstantValues.AUTOCOMPLETE_TIMER);
                    }
                }
            });
            destination.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Suggestion rows carry a GeoNamesLocation tag, which is wrapped in a Location
                    // so it can go into destination_list.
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
            // Draws the current destination chips into the container assigned above.
            refresh_destination();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(dialog_view)
                    // Add action buttons
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Stores the working destination list into user.
                            user.setWannagos(destination_list);
                            Template.hideSoftKeyboard(FragmentEditProfileNew.this.getActivity());
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel builds a new destination list from user_c.getWannagos().
                            destination_list = new ArrayList<>(user_c.getWannagos());
                            Template.hideSoftKeyboard(FragmentEditProfileNew.this.getActivity());
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }else if( dialog_id == DIALOG_FAV){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.hint_favorite_place);

            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            dialog_view = inflater.inflate(R.layout.dialog_flow_layout, null);
            fav_place = (AutoCompleteTextView) dialog_view.findViewById(R.id.profile_edit);
            fav_place_container = (FlowLayout)dialog_view.findViewById(R.id.layout_flow);
            // Same 3-character threshold and delayed geonames search as the destination dialog,
            // but results go to favAdapter.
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
                    if ( s.length() > 2 ){
                        if ( timerDestination != null ){
                            timerDestination.cancel();
                        }
                        timerDestination = new Timer();
                        timerDestination.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                final String query = fav_place.getText().toString();
                                new AsyncTask<String, Void, List<GeoNamesLocation>>(){
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                    }

                                    @Override
                                    protected List<GeoNamesLocation> doInBackground(String... params) {
                                        return geonames.search(params[0]);
                                    }

                                    @Override
                                    protected void onPostExecute(List<GeoNamesLocation> s) {
                                        super.onPostExecute(s);
                                        // Results only fill favAdapter.
                                        favAdapter.setData(s);
                                    }
                                }.execute(query);
                            }
                        }, ConstantValues.AUTOCOMPLETE_TIMER);
                    }
                }
            });
            fav_place.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a suggestion wraps its GeoNamesLocation in a Location and adds it
                    // under the three-place cap.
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
            // Draws the current favourite chips into the container assigned above.
            refresh_fav_place();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(dialog_view)
                    // Add action buttons
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Stores the working favourite list into user.
                            user.setFavourites(fav_place_list);
                            Template.        hideSoftKeyboard(FragmentEditProfileNew.this.getActivity());
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel builds a new favourite list from user_c.getFavourites().
                            fav_place_list = new ArrayList<>(user_c.getFavourites());
                            Template.        hideSoftKeyboard(FragmentEditProfileNew.this.getActivity());
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }else if( dialog_id == DIALOG_ABOUT ){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.hint_about_me);

            // The three text dialogs share the dialog_edit layout and the edit field. Each one
            // prefills edit from its own user property.
            dialog_view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit, null);
            edit = (EditText)dialog_view.findViewById(R.id.profile_edit);
            edit.setText(user.getAbout_me());
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(dialog_view)
                    // Add action buttons
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Writes the text straight into user. save does not copy text fields,
                            // so this is the only place the about text changes.
                            user.setAbout_me(edit.getText().toString());
                            Template.        hideSoftKeyboard(FragmentEditProfileNew.this.getActivity());
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel only dismisses the dialog. user keeps its previous text
                            // because nothing was written.
                            Template.        hideSoftKeyboard(FragmentEditProfileNew.this.getActivity());
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }else if( dialog_id == DIALOG_ABOUT_SHORT ){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.hint_about_me_short);

            dialog_view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit, null);
            edit = (EditText)dialog_view.findViewById(R.id.profile_edit);
            // Prefilled from the short about text.
            edit.setText(user.getAbout_me_short());
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(dialog_view)
                    // Add action buttons
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Stores the short about text into user as typed.
                            user.setAbout_me_short(edit.getText().toString());
                            Template.        hideSoftKeyboard(FragmentEditProfileNew.this.getActivity());
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Template.        hideSoftKeyboard(FragmentEditProfileNew.this.getActivity());
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }else if( dialog_id == DIALOG_I_TRAVEL ){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.hint_i_travel_because);

            dialog_view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit, null);
            edit = (EditText)dialog_view.findViewById(R.id.profile_edit);
            // Prefilled from the travel-reason text.
            edit.setText(user.getTravel_because());
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(dialog_view)
                    // Add action buttons
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Stores the travel-reason text into user as typed.
                            user.setTravel_because(edit.getText().toString());
                            Template.        hideSoftKeyboard(FragmentEditProfileNew.this.getActivity());
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel leaves the travel-reason text unchanged.
                            Template.        hideSoftKeyboard(FragmentEditProfileNew.this.getActivity());
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
