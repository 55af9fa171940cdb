/*
 * Landing screen for a channel invite: it shows who sent the invite and which channel it is for,
 * then lets the user log in with Facebook. onCreate reads the inviter, channel and subchannel ids
 * from a stored JSON array. onResume fetches the invite details on a background task and fills in
 * the inviter's name and photo and the channel's name and photo. A successful login sends the
 * token to the server, registers the profile with the app, loads data and opens Main. A loading
 * dialog covers each server round trip.
 */
package com.vellavan.wander2.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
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
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.dialog.DialogLoading;
import com.vellavan.wander2.model.Photo;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Parse;
import com.vellavan.wander2.server.Server;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLoginChannelInvite extends AppCompatActivity {

    /**
     * Receives the login result that onActivityResult forwards to it; facebookLogin replaces it
     * with a fresh instance on each attempt.
     */
    CallbackManager mcallbackManager;
    App app;
    fbUser inviter;
    Server server;
    /**
     * The three ids start as empty strings, so the invite request still gets non-null arguments
     * when no parameter is stored or it fails to parse.
     */
    String channel_id, subchannel_id, inviter_id;
    Dialog dialog_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_channel_invite);
        dialog_loading = new DialogLoading(this);
        View decorView = getWindow().getDecorView();
        // Hides the navigation bar in sticky immersive mode, so a swipe shows it only briefly.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
        server = new Server(getApplicationContext());
        app = (App) getApplication();
        mcallbackManager = CallbackManager.Factory.create();
        channel_id = "";
        subchannel_id = "";
        inviter_id = "";
        try {
            String param = StoreData.getDeeplinkParameter(getApplicationContext());
            if(param != null) {
                // The parameter is a JSON array of inviter id, channel id and subchannel id in
                // that order. If the array is too short, getString throws at the missing index,
                // and the fields after it keep their empty values.
                JSONArray jsonArray = new JSONArray(param);
                inviter_id = jsonArray.getString(0);
                channel_id = jsonArray.getString(1);
                subchannel_id = jsonArray.getString(2);
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so returning to the screen fetches the invite details again.
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(String... strings) {

                String reply = server.getChannelInviteDetail(inviter_id, channel_id, subchannel_id);
                return reply;

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // A null or empty reply skips parsing, but hideLoading below still runs.
                if(s != null && !s.isEmpty()) {

                    try {

                        // Each of inviter, name and photo is optional in the reply and is shown
                        // only when present.
                        JSONObject json = new JSONObject(s);
                        if(json.has("inviter")) {
                            // The nested inviter object is taken back out as a string and mapped
                            // to fbUser by LoganSquare; the photo below is handled the same way.
                            inviter = LoganSquare.parse(json.getString("inviter"), fbUser.class);

                            if(inviter != null) {

                                ((TextView) findViewById(R.id.text_inviter_name)).setText(getString(R.string.text_login_invite_name, inviter.getFirstname()));
                                Picasso.with(ActivityLoginChannelInvite.this).load(inviter.getPhoto().getURL()).into((ImageView) findViewById(R.id.image_photo_user));

                            }

                        }

                        if(json.has("name")) {
                            ((TextView) findViewById(R.id.text_channel_name)).setText(json.getString("name"));
                        }

                        if(json.has("photo")) {

                            Photo photo = LoganSquare.parse(json.getString("photo"), Photo.class);
                            if(photo != null) {
                                Picasso.with(ActivityLoginChannelInvite.this).load(photo.getURL()).into((ImageView) findViewById(R.id.channel_photo));
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                // Parse errors are caught above, so the loading dialog is dismissed whether or not
                // the reply was usable.
                hideLoading();

            }

        }.execute(null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result on to the callback manager is what delivers the login outcome to the
        // callback registered in facebookLogin.
        mcallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void facebookLogin(View view) {
        // A new manager is created for each attempt, and the callback below is registered on it
        // right after the login is started.
        mcallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_about_me", "user_birthday", "user_location",
                "user_relationship_details", "user_friends", "user_photos"));
        LoginManager.getInstance().registerCallback(mcallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                AccessToken accessToken = loginResult.getAccessToken();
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

    private void authenticateWithFBToken(String AccessToken) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(String... strings) {

                // A failed server login returns F and leaves the user on this screen. On success
                // the profile is registered only if it was fetched, and Parse.getData runs either
                // way.
                if (server.Login(strings[0])) {
                    fbUser user = server.getMyProfile();

                    if (user != null) {
                        app.Register(user);
                    }

                    Parse.getData(getApplicationContext());

                    return "OK";
                }

                return "F";

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                hideLoading();

                // Only OK moves on: Main is started and this screen is finished, so going back
                // does not return to the invite.
                if (s.equals("OK")) {

                    startActivity(new Intent(ActivityLoginChannelInvite.this, Main.class));
                    finish();

                }
            }
        }.execute(AccessToken);
    }

    public void button_terms(View view) {
        startActivity(new Intent(this, ActivityTermsOfUse.class));
    }

    public void showLoading() {
        dialog_loading.show();
    }

    public void hideLoading() {
        // Checks that the dialog is showing first, so a second call or a call before showLoading
        // does nothing.
        if (dialog_loading != null && dialog_loading.isShowing()) {
            dialog_loading.dismiss();
        }
    }

    public void showToast(int r_id) {
        Toast.makeText(getApplicationContext(), r_id, Toast.LENGTH_SHORT).show();
    }
}
