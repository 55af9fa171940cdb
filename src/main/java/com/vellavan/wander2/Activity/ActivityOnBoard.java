/*
 * Runs a profile onboarding wizard over a three-page ViewPager: profile details (photo, username,
 * gender, birthday, current city, plus an email dialog), a page for choosing at least five
 * interests, and an invite-and-finish page. The Next button drives it. collect copies the current
 * page's fields into the shared fbUser, button_next validates them according to the step counter,
 * and nextLevel advances step and the pager together. Step 0 only advances after a background
 * profile save confirms the username. Pages are built by getPage through MyPagerAdapter and found
 * again by their step-number tag. A photo tap runs a choose, crop, rotate and 640-pixel resize
 * pipeline into one app file that is then uploaded, and finishing sends the profile, places,
 * interests and settings before opening Main.
 */
package com.vellavan.wander2.Activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bluelinelabs.logansquare.LoganSquare;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.MessageDialog;
import com.vellavan.wander2.Adapter.AdapterGeonamesAutocomplete;
import com.vellavan.wander2.ConstantValues;
import com.vellavan.wander2.Function;
import com.vellavan.wander2.R;
import com.vellavan.wander2.customs.ItemText;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.GeoNamesLocation;
import com.vellavan.wander2.model.Interest;
import com.vellavan.wander2.model.Location;
import com.vellavan.wander2.model.Photo;
import com.vellavan.wander2.model.UserSetting;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Geonames;
import com.vellavan.wander2.server.Server;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apmem.tools.layouts.FlowLayout;

public class ActivityOnBoard extends Template {
    /**
     * Request code for the image chooser. onActivityResult compares it, while the crop result
     * comes back under Crop.REQUEST_CROP instead.
     */
    static int ACTIVITY_PICTURE_CHOOSE = 1;

    /**
     * Bitmap last shown in page 0's profile photo, captured by collect at step 0 when the
     * ImageView holds a BitmapDrawable.
     */
    Bitmap bitmap_bg;
    /**
     * Index of the wizard page being filled in. button_next and collect branch on it, nextLevel
     * increments it and moves the pager to match, and pages are looked up with
     * findViewWithTag(String.valueOf(step)).
     */
    int step;
    Server server;
    Geonames geonames;
    ViewPager viewPager;
    MyPagerAdapter pageAdapter;
    AdapterGeonamesAutocomplete currentCityAdapter,destinationCityAdapter;
    AutoCompleteTextView current_city,destination;
    fbUser user;
    /**
     * Gender labels from resources. Index 0 is the placeholder shown first, index 1 maps to "male"
     * and index 2 to "female" in collect, so the array needs at least three entries.
     */
    ArrayList<String> gender;
    /**
     * Camera output location set when the chooser opens. onActivityResult rebuilds the same path
     * when the result carries no data URI.
     */
    Uri imageUri;
    /**
     * Set false in onCreate and true when the picture chooser is opened.
     */
    boolean isLock;
    /**
     * Single file name inside the app files directory. The cropped copy, the EXIF read, both
     * saveBitmap calls, the reload and the upload all use it, so each step overwrites or reads the
     * previous one's output.
     */
    String photo_filename;
    /**
     * interestList is the full catalogue shown on page 1. interests_selected holds the Interest
     * instances toggled on there, and submit sends each of them to the server.
     */
    ArrayList<Interest> interestList,interests_selected;
    /**
     * Debounce timers for the two autocomplete fields. Every qualifying keystroke cancels the
     * pending search and schedules a new one.
     */
    Timer timerCurrentCity,timerDestination;
    /**
     * Holds a photo id, not a list position: the id of the user's main photo, or 0 when none
     * matched. addPhoto replaces 0 with the id of the newly uploaded photo.
     */
    int main_photo_index;
    /**
     * Kept as a field so the positive-button listener can read the EditText of the dialog it
     * belongs to.
     */
    View dialog_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Copied into an ArrayList so the gender click handler can use indexOf on the labels.
        gender = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.opt_gender_input)));
        setContentView(R.layout.activity_onboard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Later code dereferences user without null checks (button_next, getPage, submit), so a
        // stored profile must exist before this activity starts.
        user = StoreData.getMe(this);

        /// View Pager
        viewPager = (ViewPager) findViewById(R.id.onboard_data);
        // The adapter is also registered as the page-change listener, so selecting a page updates
        // the progress indicators in onPageSelected.
        pageAdapter = new MyPagerAdapter();
        viewPager.setAdapter(pageAdapter);
        viewPager.setOnPageChangeListener(pageAdapter);
        viewPager.setCurrentItem(0);
        // With a limit of 4 and only three pages, no page is ever destroyed. This keeps entered
        // values alive and keeps findViewWithTag able to find every page.
        viewPager.setOffscreenPageLimit(4);

        step = 0;
        server = new Server(this);
        geonames = new Geonames();
        currentCityAdapter = new AdapterGeonamesAutocomplete(this);
        destinationCityAdapter = new AdapterGeonamesAutocomplete(this);
        isLock = false;

        photo_filename = "photo.jpg";

        main_photo_index = 0;
        // Matches each photo's id against the main photo's id and records the id on a match.
        // Example: main photo id 42 among photos 40 and 42 gives 42. With no match the value stays
        // 0, which makes addPhoto look up the new photo's id.
        if(user!= null && user.getPhotos() != null){
            for(Photo photo:user.getPhotos())
                if(user.getPhoto_url().getId() == photo.getId())
                    main_photo_index = photo.getId();
        }

        interests_selected = new ArrayList<Interest>();

        // Fixed interest catalogue as a JSON array of id/text pairs, parsed into Interest objects
        // below.
        String json_interest = "[{\"id\":317,\"text\":\"Animals\"}\n" +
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
            // If parsing fails, interestList stays null and page 1 shows no chips, because getPage
            // checks for null before building them.
            interestList = (ArrayList<Interest>) LoganSquare.parseList(json_interest,Interest.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume. The listener simply replaces the previous one, so repeated
        // resumes do not stack handlers.
        findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button_next();
            }
        });
    }

    /**
     * Validates the current step and advances only when its rules hold. collect runs first so the
     * step 0 fields are in user before they are checked. For step 0 the advance happens later, in
     * submit_page1's callback, not here.
     */
    void button_next(){
        collect();
        if(step == 0){
            // The checks are chained through isPass, so only the first failing rule shows a toast:
            // gender, then birthdate, then username and email.
            boolean isPass = true;
            /// Check the form; on error show a message and set isPass to false
            if(user.getGender().trim().isEmpty()) {
                isPass = false;
                showToast(R.string.error_fill_gender);
            }
            if(isPass){
                // Any birthdate later than the cutoff from Function.getBirthdateTimestamp(17) is
                // rejected. setBirthday applies the same rule when a date is picked.
                long max_bday = Function.getBirthdateTimestamp(17);
                if(user.getBirthdateDate().getTime() > max_bday){
                    isPass = false;
                    showToast(R.string.error_birthday);
                }
            }
            if(isPass && (user.getUsername() == null || user.getEmail() == null || user.getUsername().trim().isEmpty() || user.getEmail().trim().isEmpty())){
                showToast(R.string.error_fill);
                isPass = false;
            }
            if(isPass){
                /// Submit the profile data, then show the next form
                submit_page1();
            }
        }else if(step ==1){
            // Step 1 needs at least five selected interests. For example, four selections show the
            // error, and five advance.
            if(interests_selected.size() < 5) showToast(R.string.error_select_5_interests);
            else nextLevel();
        }else if(step == 2){
            // Step 2 needs a non-empty wannagos list and a current base with a non-zero id and a
            // non-empty name.
            if(user.getWannagos() == null || user.getWannagos().size() == 0 || user.getCurrent_base() == null || user.getCurrent_base().getId() == 0 || user.getCurrent_base().getName().isEmpty()) showToast(R.string.error_fill);
            else nextLevel();
        }
    }

    /**
     * Increments step and moves the pager to that same index, so the two always agree. The
     * keyboard is hidden first so it does not stay over the next page.
     */
    void nextLevel(){
        hideSoftKeyboard(this);

        step++;
        viewPager.setCurrentItem(step);
        // Once step reaches 3 the Next button is hidden.
        if(step ==3 ) findViewById(R.id.button_next).setVisibility(View.GONE);
    }

    /**
     * Copies values from the page tagged with the current step into user. Only step 0 has fields
     * to copy; the interest and place pages update their state directly from their own listeners.
     */
    void collect(){
        View view = viewPager.findViewWithTag(String.valueOf(step));
        if(step == 0){
            user.setUsername(((TextView) view.findViewById(R.id.profile_username)).getText().toString());
            // The bitmap is only taken when the ImageView exists and its drawable holds a bitmap,
            // for example after Picasso or handleCrop has filled it.
            if(((ImageView) view.findViewById(R.id.profile_photo)) != null && ((ImageView) view.findViewById(R.id.profile_photo)).getDrawable() != null && ((BitmapDrawable) ((ImageView) view.findViewById(R.id.profile_photo)).getDrawable()).getBitmap() != null)
                bitmap_bg = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.profile_photo)).getDrawable()).getBitmap();

            String g = ((TextView) view.findViewById(R.id.profile_gender)).getText().toString();
            // Gender is read only when the picker is visible, which getPage arranges only when the
            // profile had no gender. Otherwise the existing value is kept.
            if(view.findViewById(R.id.profile_gender_container).getVisibility() == View.VISIBLE) {
                // Maps the displayed label to the stored value. The placeholder at index 0 maps to
                // "", which then fails the gender check in button_next and shows
                // error_fill_gender.
                String g1 = "";
                if (g.equalsIgnoreCase(gender.get(1)))
                    g1 = "male";
                if (g.equalsIgnoreCase(gender.get(2)))
                    g1 = "female";
                user.setGender(g1);
            }
        }else if(step == 1){

        }else if(step == 2){
        }
    }

    /**
     * Asks for an email in a dialog pre-filled with user's current email. The dialog cannot be
     * cancelled, so the only way out is a valid address.
     */
    void showEmailDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hint_email);

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        dialog_view = inflater.inflate(R.layout.dialog_edit, null);
        EditText edit = (EditText)dialog_view.findViewById(R.id.profile_edit);
        edit.setText(user.getEmail());

        // Set the layout for the dialog
        builder.setView(dialog_view)
                // Add action buttons
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        EditText edit = (EditText)dialog_view.findViewById(R.id.profile_edit);
                        String email = edit.getText().toString();
                        // Example: typing "abc" is non-empty but invalid, so error_invalid_email
                        // shows and a new dialog opens. Because setEmail was not called, that
                        // dialog is pre-filled with the previously stored email, not the typed
                        // text.
                        if(email == null || email.isEmpty() || !Function.isEmailValid(email)) {
                            if(!email.isEmpty()) showToast(R.string.error_invalid_email);
                            else showToast(R.string.error_email);
                            // The button has closed the dialog, so it is opened again.
                            showEmailDialog();
                        }else {
                            // This only updates the in-memory user. The address reaches the server
                            // when submit_page1 saves the profile.
                            user.setEmail(edit.getText().toString());
                            hideSoftKeyboard(ActivityOnBoard.this);
                            dialog.dismiss();
                        }
                    }
                });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Saves the step 0 profile on a background thread and shows the loading indicator meanwhile.
     * The save and the profile refetch run in that order on the same thread.
     */
    void submit_page1() {
        new AsyncTask<String, Void, String>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(String... params) {
                server.setEditProfile(user);
                server.getMyProfile();
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                hideLoading();

                // Success is judged by comparing the username in StoreData's profile after the
                // refetch with the one sent. If they are equal the wizard advances; otherwise the
                // user is told the username is unavailable.
                fbUser u1 = StoreData.getMe(getApplicationContext());
                if(user.getUsername()!= null && !user.getUsername().trim().isEmpty() && u1.getUsername().equals(user.getUsername()))
                    nextLevel();
                else {
                    showToast(R.string.error_username_unavailable);
                }
            }
        }.execute(null,null,null);
    }

    /**
     * Final submission, started by the Finish button on page 2. All server calls run in sequence
     * on one background thread, so the profile edit lands before the wannagos, interests and
     * settings that follow it.
     */
    void submit(){
        new AsyncTask<String, Void, String>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(String... params) {
                // Marks the profile as onboarded before the edit is sent, so setEditProfile
                // carries that flag.
                user.setOnboarded(true);
                // With no wannagos (a null list included), the current base becomes one: the loop
                // below registers it on the server and puts it in the search setting.
                if(user.getWannagos() == null) user.setWannagos(new ArrayList<Location>());
                if(user.getWannagos().isEmpty())
                    user.getWannagos().add(user.getCurrent_base());
                server.setEditProfile(user);

                // A profile without settings gets a fresh UserSetting, and Firebase settings are
                // set up for this context.
                UserSetting userSetting = user.getSettings();
                if(userSetting == null){
                    userSetting = new UserSetting();
                    app.getFirebase().setSettings(getApplicationContext());
                }
                // Each wannago is both registered on the server and added to the settings' place
                // list, so the settings sent below list the same places.
                for(Location l:user.getWannagos()) {
                    server.addWannago(l);
                    userSetting.getPlace().add(l);
                }
                for(Interest i:interests_selected)
                    server.addInterest(i);
                server.setSetting(userSetting);
                server.getMyProfile();
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                hideLoading();
                // Main is started and this activity is finished, so Back from Main does not return
                // to the wizard.
                startActivity(new Intent(ActivityOnBoard.this, Main.class));
                finish();
            }
        }.execute(null,null,null);
    }

    /**
     * Inflates the layout for one pager position and wires its listeners. Each view is tagged
     * String.valueOf(page), which collect, setBirthday, handleCrop and the interest search use to
     * find it again. Positions with no branch return null.
     */
    View getPage(int page){
        View view = null;
        if(page == 0){
            view = LayoutInflater.from(this).inflate(R.layout.layout_onboard_page1, null);
            view.setTag(String.valueOf(page));
            // Shows the existing main photo from its URL. handleCrop later replaces it with the
            // cropped local bitmap.
            Picasso.with(this)
                    .load(user.getPhoto_url().getURL())
                    .into((ImageView) view.findViewById(R.id.profile_photo));
            current_city = (AutoCompleteTextView)view.findViewById(R.id.profile_current_location);
            current_city.setText(user.getCurrent_base().getName());
            ((TextView)view.findViewById(R.id.profile_birthday)).setText(Function.DateToString(user.getBirthdateDate()));
            ((TextView)view.findViewById(R.id.profile_birthday)).setFocusable(false);
            ((TextView)view.findViewById(R.id.profile_username)).setText(user.getUsername());
            current_city.setAdapter(currentCityAdapter);
            current_city.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Searches only once there are three or more characters. Each change cancels
                    // the pending timer and schedules a new one after AUTOCOMPLETE_TIMER. The task
                    // reads the field text when it fires, so typing "Par", "Pari", "Paris" within
                    // the delay triggers one search, for "Paris".
                    if(s.length() > 2) {
                        if(timerCurrentCity != null)
                            timerCurrentCity.cancel();
                        timerCurrentCity = new Timer();
                        timerCurrentCity.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                final String query = current_city.getText().toString();
                                new AsyncTask<String, Void, List<GeoNamesLocation>>(){
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                    }

                                    @Override
                                    protected List<GeoNamesLocation> doInBackground(String... params) {
                                        // Geonames lookup runs off the UI thread. onPostExecute
                                        // then hands the result list to the adapter on the UI
                                        // thread.
                                        return geonames.search(params[0]);
                                    }

                                    @Override
                                    protected void onPostExecute(List<GeoNamesLocation> s) {
                                        super.onPostExecute(s);
                                        currentCityAdapter.setData(s);
                                    }
                                }.execute(query);
                            }
                        },ConstantValues.AUTOCOMPLETE_TIMER);
                    }
                }
            });
            // The adapter's row views must carry a GeoNamesLocation as their tag. Only picking a
            // row sets current_base; text typed without picking leaves it unchanged.
            current_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    GeoNamesLocation location = (GeoNamesLocation) view.getTag();
                    Location loc = new Location(location);
                    current_city.setText(loc.getName());
                    current_city.setTag(loc);
                    user.setCurrent_base(loc);
                    hideSoftKeyboard(ActivityOnBoard.this);
                }
            });
            // Keyboard or trackball selection does the same as a tap, so both paths set
            // current_base.
            current_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    GeoNamesLocation location = (GeoNamesLocation) view.getTag();
                    Location loc = new Location(location);
                    current_city.setText(loc.getName());
                    current_city.setTag(loc);
                    user.setCurrent_base(loc);
                    hideSoftKeyboard(ActivityOnBoard.this);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // The gender picker appears only when the profile has no gender. It starts at the
            // placeholder label, and collect reads it only while it is visible.
            if(user.getGender() == null || user.getGender().trim().isEmpty()) {
                view.findViewById(R.id.profile_gender_container).setVisibility(View.VISIBLE);
                view.findViewById(R.id.profile_gender_line).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.profile_gender)).setText(gender.get(0));
                view.findViewById(R.id.profile_gender_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cycles to the next label and wraps around. With three labels, tapping
                        // while showing index 2 gives index 3, which wraps to 0, the placeholder.
                        // v is the container, so the lookup finds the label inside it.
                        int i = gender.indexOf(((TextView) v.findViewById(R.id.profile_gender)).getText().toString());
                        i++;
                        if (i >= gender.size()) i = 0;
                        ((TextView) v.findViewById(R.id.profile_gender)).setText(gender.get(i));
                    }
                });
            }else{
                view.findViewById(R.id.profile_gender_container).setVisibility(View.GONE);
                view.findViewById(R.id.profile_gender_line).setVisibility(View.GONE);
            }
            view.findViewById(R.id.profile_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showActivity(ACTIVITY_PICTURE_CHOOSE);
                }
            });
            view.findViewById(R.id.profile_birthday).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBirthday();
                }
            });
            // Opens the email dialog whenever page 0 is instantiated, which the offscreen limit
            // keeps to once per activity instance.
            showEmailDialog();
        }else if(page == 1){
            view = LayoutInflater.from(this).inflate(R.layout.layout_onboard_page2, null);
            view.setTag(String.valueOf(page));
            FlowLayout layout = (FlowLayout) view.findViewById(R.id.container);
            // Toggles a chip between STATUS_NORMAL and STATUS_SELECTED_2 and adds or removes the
            // same Interest instance. The five-interest rule in button_next counts this list.
            View.OnClickListener itemClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemText item = (ItemText) v.getTag();
                    Interest interest = (Interest) item.getObject();
                    if (item.getMode() == ItemText.STATUS_NORMAL) {
                        item.setMode(ItemText.STATUS_SELECTED_2);
                        interests_selected.add(interest);
                    } else {
                        item.setMode(ItemText.STATUS_NORMAL);
                        interests_selected.remove(interest);
                    }
                }
            };
            if (interestList != null && interestList.size() > 0) {
                for (Interest i : interestList) {
                    ItemText item = new ItemText(this, i.getText(), ItemText.STATUS_NORMAL);
                    item.setObject(i);
                    item.getView().setTag(item);
                    // Labels are set lowercased; the search below lowercases the query before
                    // comparing with contains.
                    item.setText(i.getText().toLowerCase());
                    item.getView().setOnClickListener(itemClick);
                    layout.addView(item.getView());
                }
            }

            ((EditText) view.findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Filtering is a case-insensitive substring match. For example, "Art" leaves
                    // "art" and "startups" visible and hides the rest. An empty query shows every
                    // chip again.
                    String search = s.toString().toLowerCase();
                    FlowLayout layout = (FlowLayout) viewPager.findViewWithTag(String.valueOf(1)).findViewById(R.id.container);
                    View v;
                    if(search.length() > 0) {
                        for (int i = 0; i < layout.getChildCount(); i++) {
                            v = layout.getChildAt(i);
                            ItemText item = (ItemText) v.getTag();
                            if (!item.getText().contains(search))
                                v.setVisibility(View.GONE);
                            else
                                v.setVisibility(View.VISIBLE);
                        }
                    }else{
                        for (int i = 0; i < layout.getChildCount(); i++) {
                            v = layout.getChildAt(i);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }else if(page == 5){
            // Builds a places layout with a current-city field and a destination field, both
            // driven by Geonames autocomplete.
            view = LayoutInflater.from(this).inflate(R.layout.layout_onboard_page3, null);
            view.setTag(String.valueOf(page));
            current_city = (AutoCompleteTextView) view.findViewById(R.id.profile_current_location);
            if(user.getCurrent_base()!= null) {
                current_city.setTag(user.getCurrent_base());
                current_city.setText(user.getCurrent_base().getName());
            }else
                current_city.setText("");
            // A threshold of 3 makes the dropdown wait for three characters, matching the length
            // check in the text watcher below.
            current_city.setThreshold(3);
            current_city.setAdapter(currentCityAdapter);
            current_city.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(s.length() > 2) {
                        if(timerCurrentCity != null)
                            timerCurrentCity.cancel();
                        timerCurrentCity = new Timer();
                        timerCurrentCity.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                final String query = current_city.getText().toString();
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
                                        currentCityAdapter.setData(s);
                                    }
                                }.execute(query);
                            }
                        },ConstantValues.AUTOCOMPLETE_TIMER);
                    }
                }
            });
            // Same as page 0: picking a row converts its GeoNamesLocation tag into a Location and
            // stores it as current_base.
            current_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    GeoNamesLocation location = (GeoNamesLocation) view.getTag();
                    Location loc = new Location(location);
                    current_city.setText(loc.getName());
                    current_city.setTag(loc);
                    user.setCurrent_base(loc);
                    hideSoftKeyboard(ActivityOnBoard.this);
                }
            });
            current_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    GeoNamesLocation location = (GeoNamesLocation) view.getTag();
                    Location loc = new Location(location);
                    current_city.setText(loc.getName());
                    current_city.setTag(loc);
                    user.setCurrent_base(loc);
                    hideSoftKeyboard(ActivityOnBoard.this);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Pre-fills the destination with the first wannago's name, or leaves it empty when the
            // list is null or empty.
            String destination_string = "";
            if(user.getWannagos() != null && !user.getWannagos().isEmpty())
                destination_string = user.getWannagos().get(0).getName();

            destination = (AutoCompleteTextView) view.findViewById(R.id.profile_destination);
            destination.setText(destination_string);
            destination.setThreshold(3);
            destination.setAdapter(destinationCityAdapter);
            // Uses its own timer and adapter, so destination searches never cancel or overwrite
            // current-city searches.
            destination.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(s.length() > 2) {
                        if(timerDestination != null)
                            timerDestination.cancel();
                        timerDestination = new Timer();
                        timerDestination.schedule(new TimerTask() {
                            @Override
                            public void run() {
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
                                        destinationCityAdapter.setData(s);
                                    }
                                }.execute(query);
                            }
                        },ConstantValues.AUTOCOMPLETE_TIMER);
                    }
                }
            });
            // Picking a destination replaces the whole wannagos list with a one-element list, so
            // only the latest pick is kept.
            destination.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    GeoNamesLocation location = (GeoNamesLocation) view.getTag();
                    Location loc = new Location(location);
                    destination.setText(loc.getName());
                    destination.setTag(loc);
                    ArrayList<Location> wannago = new ArrayList<Location>();
                    wannago.add(loc);
                    user.setWannagos(wannago);
                    hideSoftKeyboard(ActivityOnBoard.this);
                }
            });
            destination.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    GeoNamesLocation location = (GeoNamesLocation) view.getTag();
                    Location loc = new Location(location);
                    destination.setText(loc.getName());
                    destination.setTag(loc);
                    ArrayList<Location> wannago = new ArrayList<Location>();
                    wannago.add(loc);
                    user.setWannagos(wannago);
                    hideSoftKeyboard(ActivityOnBoard.this);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }else if(page == 2){
            // The last page shows the profile photo, an invite button and a Finish button that
            // calls submit.
            view = LayoutInflater.from(this).inflate(R.layout.layout_onboard_page4, null);
            view.setTag(String.valueOf(page));
            Picasso.with(this)
                    .load(user.getPhoto_url().getURL())
                    .into((ImageView) view.findViewById(R.id.profile_photo));

            view.findViewById(R.id.button_invite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invite(v);
                }
            });
            view.findViewById(R.id.button_finish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });
        }
        return  view;
    }

    /**
     * Opens a date picker initialised from the stored birthdate. A profile with no birthdate gets
     * a default one first, so there is always a year-month-day string to split.
     */
    void setBirthday() {
        if(user.getBirthdateDate() == null) user.setBirthdate("1987-11-16");
        // Expects "year-month-day". d[1] is 1-based, so one is subtracted because DatePickerDialog
        // counts months from 0.
        String[] d = user.getBirthdate().split("-");
        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Adds the month offset back. Picking 5 March 2000 gives monthOfYear 2, which
                // builds "2000-3-5" for StringToDateMySql.
                Date date = Function.StringToDateMySql(String.valueOf(year) + "-" + String.valueOf(monthOfYear+1) + "-" + String.valueOf(dayOfMonth));
                boolean isPass = true;
                long max_bday = Function.getBirthdateTimestamp(17);
                // A date past the cutoff is rejected with a toast, leaving both user's birthdate
                // and the page 0 label unchanged.
                if(date.getTime() > max_bday){
                    isPass = false;
                    showToast(R.string.error_birthday);
                }
                if(isPass) {
                    user.setBirthdateDate(date);
                    ((TextView)viewPager.findViewWithTag(String.valueOf(0)).findViewById(R.id.profile_birthday)).setText(Function.DateToString(user.getBirthdateDate()));
                }
            }
        }, Integer.valueOf(d[0]), Integer.valueOf(d[1]) - 1, Integer.valueOf(d[2]));
        dpd.show();
    }

    /**
     * Opens a chooser whose main option is any openable image and whose extra option is camera
     * capture. The camera writes to a fixed temp file in the public Pictures/Wander folder, which
     * is created if missing.
     */
    void showActivity(int activityId){
        if(activityId == ACTIVITY_PICTURE_CHOOSE){
            isLock = true;
            File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wander");
            if (!imageStorageDir.exists()) imageStorageDir.mkdirs();
            File file = new File(imageStorageDir + File.separator + "IMG_CAMERA_TEMP.jpg");
            imageUri = Uri.fromFile(file);
            Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri);
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            photoPickerIntent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(photoPickerIntent, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
            startActivityForResult(chooserIntent, ACTIVITY_PICTURE_CHOOSE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // Gallery picks return their URI in data. Camera capture with EXTRA_OUTPUT may return
        // none, so the same temp file path is rebuilt and used as the source. Either way the image
        // goes to cropping.
        if (requestCode == ACTIVITY_PICTURE_CHOOSE && resultCode == RESULT_OK) {
            Uri chosenImageUri;

            if(data!= null && data.getData() != null)
                chosenImageUri = data.getData();
            else{
                // Create save path if it does not exist
                File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wander");
                if (!imageStorageDir.exists()) imageStorageDir.mkdirs();
                File file = new File(imageStorageDir + File.separator + "IMG_CAMERA_TEMP.jpg");
                chosenImageUri = Uri.fromFile(file);
            }
            beginCrop(chosenImageUri);
        }
        // The crop screen reports back under its own request code. Its result, whether OK or not,
        // is passed on to handleCrop.
        if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, data);
        }
    }

    /**
     * Writes the square crop into the cache directory under a fixed name, overwriting any earlier
     * crop.
     */
    private void beginCrop(Uri source) {
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        new Crop(source).output(outputUri).asSquare().start(this);
    }

    /**
     * Copies the crop into the app file and reads its EXIF rotation before any re-encoding,
     * because a re-encoded bitmap written by saveBitmap carries no orientation tag. It then
     * decodes a downsampled bitmap, scales it, crops it to 640x640, rotates it, saves it, shows it
     * on page 0 and uploads it. An IO failure stops the pipeline before the upload.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Uri chosenImageUri = Crop.getOutput(result);
            try {
                /// Copy the cropped image into the app files
                savePhotoContact(photo_filename,chosenImageUri);

                int rotation = 0;

                /// Check rotate data
                File imageFile = new File(getFilesDir(),photo_filename);
                ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                // Only the 90, 180 and 270 rotations are handled. Every other EXIF value, such as
                // a mirrored orientation, leaves rotation at 0.
                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;

                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                }

                /// File to Bitmap
                Bitmap mBitmap = decodeUri(chosenImageUri);
                /// Save Bitmap to File
                saveBitmap(mBitmap, photo_filename);

                ///Resize Bitmap
                int w = mBitmap.getWidth();
                int h = mBitmap.getHeight();
                if(w< h){
                    h = h * 640 / w;
                    w = 640;
                }else{
                    w = w * 640 / h;
                    h = 640;
                }

                JniBitmapHolder jni = new JniBitmapHolder(mBitmap);
                jni.scaleBitmap(w,h, JniBitmapHolder.ScaleMethod.NearestNeighbour);
                // Keeps the top-left 640x640, so for a non-square image the extra length on the
                // longer side is cut off.
                jni.cropBitmap(0, 0, 640, 640);
                if(rotation == 270) jni.rotateBitmapCcw90();
                if(rotation == 90) jni.rotateBitmapCw90();
                if(rotation == 180) jni.rotateBitmap180();
                // Returns the processed bitmap and frees the native copy, so jni must not be used
                // after this call.
                Bitmap new_bitmap = jni.getBitmapAndFree();

                /// Save Bitmap to File
                saveBitmap(new_bitmap, photo_filename);


                /// Load File Bitmap to ImageView
                mBitmap = LoadBitmap(photo_filename);
                View view = viewPager.findViewWithTag(String.valueOf(0));
                if (view != null && view.findViewById(R.id.profile_photo)!= null)
                    ((ImageView) view.findViewById(R.id.profile_photo)).setImageBitmap(mBitmap);

                /// Save Bitmap to server
                addPhoto();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the stream at uri into a file of that name in the app files directory, 1 KB at a
     * time. Returns true only if the whole copy finished. Both streams are closed in finally, and
     * close errors are ignored.
     */
    public boolean savePhotoContact(String filename, Uri uri){
        boolean result = false;
        InputStream input = null;
        BufferedOutputStream output = null;
        try {
            input = new BufferedInputStream(getApplicationContext().getContentResolver().openInputStream(uri));
            File file = new File(getApplicationContext().getFilesDir(), filename);
            output = new BufferedOutputStream(new FileOutputStream(file));

            byte[] buffer = new byte[1024];
            int length;
            // Write only the bytes actually read in each pass
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if(input != null)
                    input.close();
                if(output != null)
                    output.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Re-encodes the bitmap as JPEG at quality 80, overwriting the file of that name. Any
     * exception is printed and reported as false.
     */
    boolean saveBitmap(Bitmap bitmap, String filename) {
        boolean result = false;
        try {
            File file = new File(getApplicationContext().getFilesDir(), filename);
            FileOutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            outputStream.close();
            result = true;
        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null when the file does not exist or cannot be decoded.
     */
    Bitmap LoadBitmap(String filename){
        Bitmap myBitmap = null;
        try {
            File directory = getApplicationContext().getFilesDir();
            File imgFile = new File(directory, filename);
            if(imgFile.exists()) {
                FileInputStream inputStream = new FileInputStream(imgFile);
                myBitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return myBitmap;
    }

    /**
     * Decodes in two passes: a bounds-only pass to read the size, then a decode with a
     * power-of-two inSampleSize. The stream is opened twice because the first decode consumes it.
     */
    private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
        int maxWidth = 640;

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o);

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // Halves while both halved sides would still be at least 640. Example: 3000x2000 halves
        // once to 1500x1000, then stops because 1000/2 = 500 is below 640, so scale is 2.
        while (true) {
            if (width_tmp / 2 < maxWidth || height_tmp / 2 < maxWidth) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o2);
    }

    void addPhoto(){
        // Fire-and-forget: no loading indicator is shown and no result reaches the UI; both
        // callbacks only call super.
        new AsyncTask<String, Void, String>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                // addPhoto and setMainPhoto run in order on the same background thread. A 0 index
                // is replaced by the id of the photo just added, the last of the refetched profile.
                server.addPhoto(main_photo_index,photo_filename);
                if(main_photo_index == 0) {
                    ArrayList<Photo> photos = server.getMyProfile().getPhotos();
                    main_photo_index = photos.get(photos.size() - 1).getId();
                }
                server.setMainPhoto(main_photo_index);
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
            }
        }.execute(null,null,null);
    }

    /**
     * Shares a link through the Facebook MessageDialog when it can show link content, and falls
     * back to the Facebook app invite dialog otherwise.
     */
    public void invite(View view) {
        if (MessageDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("http://travelapp.example"))
                    .build();
            MessageDialog.show(this, content);
        }else{
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
                    .build();
            AppInviteDialog.show(this, content);
        }
    }

    /**
     * Serves the wizard pages by delegating to getPage, and updates the step progress indicators
     * as pages are selected.
     */
    public class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private float scale;

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager rebuild pages whenever the adapter's data set is
            // reported as changed, instead of keeping cached views.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            // A null view from getPage is returned without being added to the pager.
            final View view = getPage(position);
            if(view!= null)
                ((ViewPager) collection).addView(view, 0);
            return view;
        }


        @Override
        public void destroyItem(View collection, int position, Object object) {
            ((ViewPager) collection).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so identity is the match.
            return view == object;
        }

        @Override
        public int getCount() {
            // Three pages, so the pager offers positions 0, 1 and 2.
            return 3;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Indicators fill cumulatively: position p shows progress_1 through progress_(p+1).
            // For example, position 1 shows 1 and 2 and hides 3 and 4.
            if(position>= 0) findViewById(R.id.progress_1).setVisibility(View.VISIBLE);
            else findViewById(R.id.progress_1).setVisibility(View.INVISIBLE);

            if(position>= 1) findViewById(R.id.progress_2).setVisibility(View.VISIBLE);
            else findViewById(R.id.progress_2).setVisibility(View.INVISIBLE);

            if(position>= 2) findViewById(R.id.progress_3).setVisibility(View.VISIBLE);
            else findViewById(R.id.progress_3).setVisibility(View.INVISIBLE);

            if(position>= 3)findViewById(R.id.progress_4).setVisibility(View.VISIBLE);
            else findViewById(R.id.progress_4).setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
