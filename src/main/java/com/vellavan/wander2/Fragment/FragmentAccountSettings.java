/*
 * Account settings screen hosted by ActivitySettings. onCreate takes the activity's user object
 * and the stored notification flags, and refresh copies them into the layout's fields and switches
 * and wires the listeners. save later reads the switches back into StoreData, calls
 * firebase.setSettings, copies the text fields and the chosen city into that same user object, and
 * returns it. The current city field runs a debounced GeoNames search and keeps the picked
 * Location as the field's tag. Birthday edits go through a date picker that refuses dates past a
 * cutoff and writes straight into user.
 */
package com.vellavan.wander2.Fragment;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.vellavan.wander2.Activity.ActivitySettings;
import com.vellavan.wander2.Activity.Template;
import com.vellavan.wander2.Adapter.AdapterGeonamesAutocomplete;
import com.vellavan.wander2.App;
import com.vellavan.wander2.ConstantValues;
import com.vellavan.wander2.Function;
import com.vellavan.wander2.R;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.GeoNamesLocation;
import com.vellavan.wander2.model.Location;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Firebase;
import com.vellavan.wander2.server.Geonames;
import com.vellavan.wander2.server.Server;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentAccountSettings extends Templete {
    /**
     * Assigned from ActivitySettings.user in onCreate, so save and setBirthday change the object
     * that field referred to at that moment rather than a copy.
     */
    fbUser user;

    Firebase firebase;
    Server server;

    /**
     * Seeded from StoreData in onCreate and shown by refresh. save reads the switches directly and
     * never updates these flags. isNotiChannel is stored the other way round, as a channel mute.
     */
    boolean isNotiM, isNotiChannel, isNotiInvite, isNotiMantion;

    /**
     * Debounce timer for the city search; each qualifying edit cancels it and replaces it, and
     * onDestroy cancels the last one.
     */
    Timer timerCurrentCity;
    /**
     * Bound to the current view's field by refresh. Its tag carries the selected Location, which
     * save reads back.
     */
    AutoCompleteTextView current_city;
    AdapterGeonamesAutocomplete currentCityAdapter;
    Geonames geonames;
    /**
     * The view that refresh() last filled. A resume with the same view (back from AddPhoto, say)
     * keeps what the user typed and switched in it.
     */
    View filled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebase = ((App) getActivity().getApplication()).getFirebase();
        isNotiM = true;
        isNotiChannel = true;
        isNotiInvite = true;
        isNotiMantion = true;
        if (getActivity() != null) {
            user = ((ActivitySettings) getActivity()).user;
            isNotiM = StoreData.isNotificationMsg(getActivity());
            // The switch means "channel notifications on", so it shows the inverse of the stored
            // mute flag; save inverts it again.
            isNotiChannel = !StoreData.isChannelMute(getActivity());
            isNotiInvite = StoreData.isNotificationInvite(getActivity());
            isNotiMantion = StoreData.isNotificationMantion(getActivity());
            currentCityAdapter = new AdapterGeonamesAutocomplete(getActivity());
            geonames = new Geonames();
            server = new Server(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_new, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Reference comparison: a new view from onCreateView differs from filled, so it gets
        // filled once, while later resumes of the same view skip refresh.
        if (getView() != filled) {
            filled = getView();
            refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The last city search still pending is not needed once the screen is gone.
        if (timerCurrentCity != null)
            timerCurrentCity.cancel();
    }

    /**
     * Fills every field from user and the stored switch states, and sets which profile fields can
     * be edited. Does nothing until both user and the view exist. Runs on the first resume of each
     * view.
     */
    void refresh() {
        String hint;

        View view = getView();
        if (user != null && view != null) {

            // The remove-account button is hidden even though its click listener is still wired
            // below.
            view.findViewById(R.id.button_remove_acc).setVisibility(View.GONE);

            ((EditText) view.findViewById(R.id.acc_username)).setText(user.getUsername());
            // A null first or last name becomes an empty field, so stale text is not left behind.
            if (user.getFirstname() != null) {
                ((EditText) view.findViewById(R.id.acc_firstname)).setText(user.getFirstname());
            } else {
                ((EditText) view.findViewById(R.id.acc_firstname)).setText("");
            }
            if (user.getLastname() != null) {
                ((EditText) view.findViewById(R.id.acc_lastname)).setText(user.getLastname());
            } else {
                ((EditText) view.findViewById(R.id.acc_lastname)).setText("");
            }
            ((EditText) view.findViewById(R.id.acc_email)).setText(user.getEmail());
            ((EditText) view.findViewById(R.id.acc_birthday)).setText(Function.DateToString(user.getBirthdateDate()));
            ((EditText) view.findViewById(R.id.acc_birthday)).setFocusable(false);

            ((Switch) view.findViewById(R.id.switch_msg_noti)).setChecked(isNotiM);
            ((Switch) view.findViewById(R.id.switch_invite_noti)).setChecked(isNotiInvite);
            ((Switch) view.findViewById(R.id.switch_channel_noti)).setChecked(isNotiChannel);
            ((Switch) view.findViewById(R.id.switch_mentions_noti)).setChecked(isNotiMantion);

            // A null can_change leaves every field editable. Only an explicit false locks a field,
            // and the hint becomes the label followed by the "not able to change" text in
            // brackets.
            if (user.getCan_change()!=null && !user.getCan_change().isUsername()) {
                ((EditText) view.findViewById(R.id.acc_username)).setEnabled(false);

                hint = getString(R.string.hint_username) + " (" + getString(R.string.hint_not_able_to_change) + ")";
                ((TextView) view.findViewById(R.id.acc_username_hint)).setText(hint);
            } else {
                hint = getString(R.string.hint_username) + " (" + getString(R.string.hint_able_to_change) + ")";
                ((TextView) view.findViewById(R.id.acc_username_hint)).setText(hint);
                ((EditText) view.findViewById(R.id.acc_username)).setEnabled(true);
            }

            if (user.getCan_change()!=null && !user.getCan_change().isFullname()) {
                ((EditText) view.findViewById(R.id.acc_firstname)).setEnabled(false);
                ((EditText) view.findViewById(R.id.acc_lastname)).setEnabled(false);

                hint = getString(R.string.hint_firstname) + " (" + getString(R.string.hint_not_able_to_change) + ")";
                ((TextView) view.findViewById(R.id.acc_firstname_hint)).setText(hint);
                hint = getString(R.string.hint_lastname) + " (" + getString(R.string.hint_not_able_to_change) + ")";
                ((TextView) view.findViewById(R.id.acc_lastname_hint)).setText(hint);
            } else {
                ((EditText) view.findViewById(R.id.acc_firstname)).setEnabled(true);
                ((EditText) view.findViewById(R.id.acc_lastname)).setEnabled(true);

                hint = getString(R.string.hint_firstname) + " (" + getString(R.string.hint_able_to_change) + ")";
                ((TextView) view.findViewById(R.id.acc_firstname_hint)).setText(hint);
                hint = getString(R.string.hint_lastname) + " (" + getString(R.string.hint_able_to_change) + ")";
                ((TextView) view.findViewById(R.id.acc_lastname_hint)).setText(hint);
            }

            // When the birthday is locked no click listener is set, so the date picker is
            // reachable only in the editable branch.
            if (user.getCan_change()!=null && !user.getCan_change().isBirthdate()) {
                ((EditText) view.findViewById(R.id.acc_birthday)).setEnabled(false);

                hint = getString(R.string.hint_birthday) + " (" + getString(R.string.hint_not_able_to_change) + ")";
                ((TextView) view.findViewById(R.id.acc_birthday_hint)).setText(hint);
            } else {
                hint = getString(R.string.hint_birthday) + " (" + getString(R.string.hint_able_to_change) + ")";
                ((TextView) view.findViewById(R.id.acc_birthday_hint)).setText(hint);
                ((EditText) view.findViewById(R.id.acc_birthday)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentAccountSettings.this.setBirthday();
                    }
                });
                ((EditText) view.findViewById(R.id.acc_birthday)).setEnabled(true);
            }

            // Reassigned on each refresh so the watcher, listeners and save all use the field of
            // the current view. The tag starts as the user's existing current base.
            current_city = (AutoCompleteTextView) view.findViewById(R.id.acc_current_city);
            if (user.getCurrent_base() != null) {
                current_city.setTag(user.getCurrent_base());
                current_city.setText(user.getCurrent_base().getName());
            }
            // Three characters matches the length > 2 check in afterTextChanged, so suggestions
            // appear only once a search has been run.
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
                    // Debounce example: typing "Par" and then "Pari" within AUTOCOMPLETE_TIMER
                    // cancels the first timer, so only one search runs, for "Pari". Text of two or
                    // fewer characters cancels nothing and schedules nothing.
                    if (s.length() > 2) {
                        if (timerCurrentCity != null)
                            timerCurrentCity.cancel();
                        timerCurrentCity = new Timer();
                        timerCurrentCity.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                // Reads the field when the timer fires rather than capturing s, so
                                // the search uses the latest text.
                                final String query = current_city.getText().toString();
                                new AsyncTask<String, Void, List<GeoNamesLocation>>() {
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                    }

                                    @Override
                                    protected List<GeoNamesLocation> doInBackground(String... params) {
                                        // The network search runs on the AsyncTask's background
                                        // thread, and its result reaches onPostExecute on the UI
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
                        }, ConstantValues.AUTOCOMPLETE_TIMER);
                    }
                }
            });
            current_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Expects each suggestion row's view tag to hold its GeoNamesLocation. Setting
                    // the text fires afterTextChanged again, which schedules one more search for
                    // the chosen name.
                    GeoNamesLocation location = (GeoNamesLocation) view.getTag();
                    Location loc = new Location(location);
                    current_city.setText(loc.getName());
                    current_city.setTag(loc);
                }
            });
            // Selection by keyboard or trackball takes the same path as a tap, converting the
            // GeoNamesLocation and storing the Location as the tag.
            current_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    GeoNamesLocation location = (GeoNamesLocation) view.getTag();
                    Location loc = new Location(location);
                    current_city.setText(loc.getName());
                    current_city.setTag(loc);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Logout and account removal are handed to ActivitySettings; the fragment only
            // forwards the click.
            view.findViewById(R.id.button_logout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivitySettings) getActivity()).logout();
                }
            });

            view.findViewById(R.id.button_remove_acc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivitySettings) getActivity()).showDialog(ActivitySettings.DIALOG_REMOVE_ACCOUNT);
                }
            });
        }
    }

    /**
     * Writes nothing and returns user unchanged (possibly null) unless user, the view and the
     * activity all exist. Disabled fields still hold the text refresh put there, so locked values
     * are written back as they were. The birthdate is not read here because setBirthday already
     * stores it on user.
     */
    public fbUser save() {
        View view = getView();
        if (user != null && view != null && getActivity() != null) {

            StoreData.setNotificationMessages(getActivity(), ((Switch) view.findViewById(R.id.switch_msg_noti)).isChecked());
            StoreData.setNotificationInvite(getActivity(), ((Switch) view.findViewById(R.id.switch_invite_noti)).isChecked());
            StoreData.setNotificationMantion(getActivity(), ((Switch) view.findViewById(R.id.switch_mentions_noti)).isChecked());
            // Inverted back, since a checked channel switch means not muted.
            StoreData.setChannelMute(getActivity(), !((Switch) view.findViewById(R.id.switch_channel_noti)).isChecked());
            firebase.setSettings(getActivity());


            user.setUsername(((EditText) view.findViewById(R.id.acc_username)).getText().toString());
            user.setFirstname(((EditText) view.findViewById(R.id.acc_firstname)).getText().toString());
            user.setLastname(((EditText) view.findViewById(R.id.acc_lastname)).getText().toString());
            user.setEmail(((EditText) view.findViewById(R.id.acc_email)).getText().toString());

            // Holds either the base that refresh set or a picked suggestion. Text typed without
            // picking leaves the earlier tag, and a null tag leaves the current base untouched.
            Location loc = (Location) current_city.getTag();
            if (loc != null)
                user.setCurrent_base(loc);
        }
        return user;
    }

    /**
     * Requires user's birthdate as "year-month-day" numbers split on "-"; a non-numeric or missing
     * part makes Integer.valueOf throw. Example: "1990-05-14" opens the picker at 1990, month
     * index 4, day 14, because DatePicker months start at zero.
     */
    void setBirthday() {
        String[] d = user.getBirthdate().split("-");
        DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                boolean isPass = true;
                // Adds the month back to one-based without zero padding. Year 2001, monthOfYear 0
                // and day 9 give "2001-1-9" for StringToDateMySql.
                Date date = Function.StringToDateMySql(String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth));
                // A picked date whose time is later than Function.getBirthdateTimestamp(17) is
                // refused with a toast, and user keeps its old birthdate.
                long max_bday = Function.getBirthdateTimestamp(17);
                if (date.getTime() > max_bday) {
                    isPass = false;
                    ((Template) getActivity()).showToast(R.string.error_birthday);
                }
                if (isPass) {
                    FragmentAccountSettings.this.user.setBirthdateDate(date);
                    View view1 = getView();
                    // The dialog can outlive the view; user is still updated, and the field is
                    // refreshed only if a view exists.
                    if (view1 != null) {

                        ((EditText) view1.findViewById(R.id.acc_birthday)).setText(Function.DateToString(FragmentAccountSettings.this.user.getBirthdateDate()));
                    }
                }
            }
        }, Integer.valueOf(d[0]), Integer.valueOf(d[1]) - 1, Integer.valueOf(d[2]));
        dpd.show();
    }
}
