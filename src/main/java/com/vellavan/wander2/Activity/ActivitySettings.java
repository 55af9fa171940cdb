/*
 * Shows a two-tab settings screen, a profile-edit fragment and an account-settings fragment, in a
 * ViewPager kept in step with a TabLayout, and edits the stored user loaded in onCreate. The save
 * menu action asks each created fragment to save, then checks the birth date and the required
 * username and email on the user field. It then syncs that user with the server on a background
 * thread, adding and deleting list entries by comparing them with the stored copy. Once the sync
 * returns, it rebuilds the selected-interest list and closes the screen. The remove-account dialog
 * deactivates the account with a typed reason and then logs out.
 */
package com.vellavan.wander2.Activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.vellavan.wander2.Fragment.FragmentAccountSettings;
import com.vellavan.wander2.Fragment.FragmentEditProfileNew;
import com.vellavan.wander2.Function;
import com.vellavan.wander2.R;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.dialog.DialogLoading;
import com.vellavan.wander2.model.Interest;
import com.vellavan.wander2.model.Language;
import com.vellavan.wander2.model.Location;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Server;

import java.util.ArrayList;

public class ActivitySettings extends Template {
    public static int DIALOG_LOADING = 1;
    public static int DIALOG_REMOVE_ACCOUNT = 3;

    /**
     * Loaded in onCreate. The checks and the upload in save() read only this object, so whatever
     * the fragments' save calls leave here is what gets sent.
     */
    public fbUser user = null;

    Server server = null;

    /**
     * The adapter caches the fragments here so save() can reach them; each stays null until the
     * pager first asks for its position.
     */
    FragmentEditProfileNew tab1 = null;
    FragmentAccountSettings tab2 = null;

    ViewPager viewPager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.title_activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        tabLayout.addTab(tabLayout.newTab().setText("PROFILE"));
        tabLayout.addTab(tabLayout.newTab().setText("SETTINGS"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (ViewPager) findViewById(R.id.pager);
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment tab = null;
                switch (position) {
                    case 0:
                        // Creating a fragment only on first request means later calls hand back
                        // the same instance, the one save() will call.
                        if (tab1 == null) {
                            tab1 = new FragmentEditProfileNew();
                        }
                        tab = tab1;
                        break;
                    case 1:
                        if (tab2 == null) {
                            tab2 = new FragmentAccountSettings();
                        }
                        tab = tab2;
                        break;
                }
                return tab;
            }

            @Override
            public int getCount() {
                return 2;
            }
        };
        viewPager.setAdapter(adapter);
        // This listener moves the tab indicator when the user swipes; the tab listener below moves
        // the pager when a tab is tapped, so the two stay in step both ways.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });


        user = StoreData.getMe(this);
        server = new Server(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        // Up navigation finishes without calling save(), so unsaved edits are dropped.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_save) {
            save();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    /**
     * Holds the most recently created dialog. The remove-account button reads its EditText through
     * this field, because the listener's own parameter shadows the name.
     */
    Dialog dialog;

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_LOADING) {
            dialog = new DialogLoading(this);
            return dialog;
        } else if (id == DIALOG_REMOVE_ACCOUNT) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b = b.setView(R.layout.dialog_remove_account);
            b = b.setIcon(android.R.drawable.ic_dialog_alert);
            b = b.setPositiveButton(R.string.btn_confirmation_deactived, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // At click time the field holds the alert returned by b.show() below, whose
                    // custom layout contains the reason field.
                    EditText edit = (EditText)ActivitySettings.this.dialog.findViewById(R.id.profile_edit);
                    remove_account(edit.getText().toString());
                }
            });
            b = b.setNegativeButton(R.string.btn_confirmation_cancel, null);
            // The builder shows the alert here as well as returning it.
            dialog = b.show();
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    void save() {
        boolean isPass = true;

        // A tab the pager never created is still null and is skipped.
        if ( tab1 != null ) tab1.save();
        if ( tab2 != null ) tab2.save();

        if ( isPass ) {
            // The returned value is an upper bound: a birth timestamp later than it fails. Equal
            // to it passes.
            long max_bday = Function.getBirthdateTimestamp(17);
            if ( user.getBirthdateDate().getTime() > max_bday ) {
                isPass = false;

                showToast(R.string.error_birthday);
            }
        }

        // Null is checked before trim, so a missing value never reaches trim(). Whitespace-only
        // values also fail.
        if ( isPass
                && (user.getUsername() == null
                || user.getEmail() == null
                || user.getUsername().trim().isEmpty()
                || user.getEmail().trim().isEmpty()) ) {
            showToast(R.string.error_fill);
            isPass = false;
        }

        if ( isPass ) {
            new AsyncTask<String, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    showLoading();
                }

                @Override
                protected String doInBackground(String... params) {
                    server.setEditProfile(user);

                    // The stored copy is the baseline for each diff below. An item only in user is
                    // added; an item only in me is deleted. For example, user interests {A,B}
                    // against stored {B,C} adds A and deletes C. Membership uses contains, so it
                    // relies on the model classes' equals.
                    fbUser me = StoreData.getMe(ActivitySettings.this);

                    // interest
                    for ( Interest i : user.getInterests() ) {
                        if ( me.getInterests().contains(i) == false ) {
                            server.addInterest(i);
                        }
                    }
                    for ( Interest i : me.getInterests() ) {
                        if ( user.getInterests().contains(i) == false ) {
                            server.deleteInterest(i.getId());
                        }
                    }

                    // pending interest
                    for ( Interest i : user.getPending_interests() ) {
                        if ( me.getPending_interests().contains(i) == false ) {
                            server.addInterest(i);
                        }
                    }
                    for ( Interest i : me.getPending_interests() ) {
                        if ( user.getPending_interests().contains(i) == false ) {
                            server.deleteInterest(i.getId());
                        }
                    }

                    // language
                    for ( Language l : user.getLanguages() ) {
                        if ( me.getLanguages().contains(l) == false ) {
                            server.addLanguage(l);
                        }
                    }
                    for ( Language l : me.getLanguages() ) {
                        if ( user.getLanguages().contains(l) == false ) {
                            server.deleteLanguage(l);
                        }
                    }

                    // wannago
                    for ( Location l : user.getWannagos() ) {
                        if ( me.getWannagos().contains(l) == false ) {
                            server.addWannago(l);
                        }
                    }
                    for ( Location l : me.getWannagos() ) {
                        if ( user.getWannagos().contains(l) == false ) {
                            server.deleteWannago(l);
                        }
                    }

                    // favourite
                    for ( Location l : user.getFavourites() ) {
                        if ( me.getFavourites().contains(l) == false ) {
                            server.addFavouritePlace(l);
                        }
                    }
                    for ( Location l : me.getFavourites() ) {
                        if ( user.getFavourites().contains(l) == false ) {
                            server.deleteFavouritePlace(l);
                        }
                    }

                    // reget my data
                    server.getMyProfile();

                    ArrayList<Interest> list_selected = StoreData.getSelectedInterest(getApplicationContext());

                    ArrayList<Interest> list = StoreData.getMe(getApplicationContext()).getInterests();
                    // First pass: append any profile interest not yet selected.
                    for ( Interest i : list ) {
                        if ( list_selected.contains(i) == false ) {
                            list_selected.add(i);
                        }
                    }

                    // Second pass, run backwards so removals don't shift entries not yet visited:
                    // drop any selected interest no longer in the profile. For example, selected
                    // {A,X} with profile {A,B} becomes {A,X,B} and then {A,B}.
                    for ( int i=list_selected.size()-1; i>=0; i-- ) {
                        Interest i_o = list_selected.get(i);
                        if ( list.contains(i_o) == false ) {
                            list_selected.remove(i_o);
                        }
                    }

                    StoreData.setSelectedInterest(getApplicationContext(), list_selected);

                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    hideLoading();

                    // The screen closes only after the whole sync has returned on the background
                    // thread.
                    finish();
                }
            }.execute(null, null, null);
        }
    }

    public void logout() {
        // Unregisters with the id from the user field before StoreData.Clear wipes the stored
        // data.
        app.UnRegisterParse(this.user.getId());
        app.getFirebase().logout();

        StoreData.Clear(getApplicationContext());

        app.clearApplicationData(getCacheDir().getParent());

        // A fresh LoginNew is started before this activity finishes.
        startActivity(new Intent(this, LoginNew.class));
        finish();
    }
    /**
     * The reason travels to the background as params[0].
     */
    public void remove_account(final String reason) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String	doInBackground(String... params) {
                server.Deactivate(params[0]);

                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Runs on the UI thread before the background call. It discards the cached
                // confirmation dialog so a later showDialog rebuilds it, then shows the loading
                // dialog.
                removeDialog(DIALOG_REMOVE_ACCOUNT);
                showDialog(DIALOG_LOADING);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                removeDialog(DIALOG_LOADING);
                // Logout follows as soon as the background Deactivate call returns.
                logout();
            }
        }.execute(reason);
    }

}
