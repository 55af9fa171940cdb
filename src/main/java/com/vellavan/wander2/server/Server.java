/*
 * Wraps the app's REST calls to its backend and copies many of the results into local tables and
 * preferences. Each public method builds an endpoint from the base URL, the signed-in user's id
 * and path segments, and opens a new MasterServer connection in the shared server field. Most
 * methods then add the bearer token through setInitParam, send the request with finish_String, and
 * parse the reply with LoganSquare, Gson or org.json. Results go to StoreData or to Table helpers.
 * Exceptions are caught, most are passed to checkError, and the method reports false, null or an
 * empty string.
 */
package com.vellavan.wander2.server;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.bluelinelabs.logansquare.LoganSquare;
import com.google.gson.Gson;
import com.vellavan.wander2.Activity.ActivityDialogMessages;
import com.vellavan.wander2.ConstantValues;
import com.vellavan.wander2.Function;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.Channel;
import com.vellavan.wander2.model.ChannelInvite;
import com.vellavan.wander2.model.ChannelMember;
import com.vellavan.wander2.model.ChatSingle;
import com.vellavan.wander2.model.Discovery;
import com.vellavan.wander2.model.GeoNamesLocation;
import com.vellavan.wander2.model.Interest;
import com.vellavan.wander2.model.Language;
import com.vellavan.wander2.model.Location;
import com.vellavan.wander2.model.Location2;
import com.vellavan.wander2.model.MyChannel;
import com.vellavan.wander2.model.Photo;
import com.vellavan.wander2.model.PhotoChat;
import com.vellavan.wander2.model.SubChannel;
import com.vellavan.wander2.model.UserSetting;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.table.TableBrowseUser;
import com.vellavan.wander2.table.TableChannel;
import com.vellavan.wander2.table.TableChannelInvitation;
import com.vellavan.wander2.table.TableChannelMember;
import com.vellavan.wander2.table.TableDiscovery;
import com.vellavan.wander2.table.TableFavUser;
import com.vellavan.wander2.table.TableLanguage;
import com.vellavan.wander2.table.TableLocation3;
import com.vellavan.wander2.table.TableMessage;
import com.vellavan.wander2.table.TableMyChannel;
import com.vellavan.wander2.table.TableStoargeProfile;
import com.vellavan.wander2.table.TableSubChannel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method replaces the server field before using it, so two calls running at the same time on
 * one instance would share that one connection slot.
 */
public class Server {
    /**
     * Holds the connection for the request in progress; setInitParam and the addFormField calls
     * act on whatever connection is stored here at that moment.
     */
    MasterServer server;
    Context context;
    /**
     * Read once when the class loads; every endpoint except download, getCurrentCity and the ones
     * built from ConstantValues elsewhere is this base plus a path.
     */
    private static String URL = ConstantValues.URL();
    private static String CLIENT_ID = ConstantValues.FacebookClientID();
    /**
     * Gson parses the replies that map onto Channel, SubChannel or MyChannel arrays and objects;
     * most other replies go through LoganSquare.
     */
    Gson gson = new Gson();
    TableBrowseUser tableBrowseUser;
    TableFavUser tableFavUser;
    TableMessage tableMessage;
    /**
     * Snapshot of the signed-in profile taken in the constructor. getUserID and every gender
     * initial in the channel URLs come from it, so a profile saved later is not seen until a new
     * Server is built.
     */
    fbUser me;
    TableStoargeProfile tableStoargeProfile;
    /**
     * Turns a place id into its chain of parent places; the place methods call it before they send
     * anything, so a failed lookup stops the request from being sent.
     */
    Geonames geonames;

    /**
     * The four table helpers are built once here and reused by the profile, favourite and block
     * methods; several other methods build their own table objects at the point of use.
     */
    public Server(Context context_) {
        context = context_;
        geonames = new Geonames();
        tableBrowseUser = new TableBrowseUser(context);
        tableFavUser = new TableFavUser(context);
        tableMessage = new TableMessage(context);
        tableStoargeProfile = new TableStoargeProfile(context);
        me = StoreData.getMe(context);
    }

    /**
     * Exchanges a sign-in provider token for the app's own access token. Returns true only when
     * the reply is non-blank JSON that holds access_token; that token is saved, and setInitParam
     * sends it on later calls.
     */
    public boolean Login(String token) {
        String url = URL + "2/tokenex";
        boolean result = false;

        try {
            // No Authorization header is added, because this call is the one that obtains the
            // token.
            server = new MasterServer(url, MasterServer.CON_TYPE_POST, MasterServer.ENC_JSON);

            // The device serial number is sent as client_id.
            server.addFormField("client_id", Build.SERIAL);
            server.addFormField("provider_token", token);
            server.addFormField("provider", "facebook");
            server.addFormField("grant_type", "password");

            // The time is formatted in UTC with Locale.US, so neither the device's time zone nor
            // its language changes the text. The pattern uses underscores and an unpadded day; the
            // ninth of a month is written as "_9 ".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_d HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            server.addFormField("time", sdf.format(new Date()));

            String r = server.finish_String();
            // A blank reply, or a JSON reply without access_token, leaves result false without
            // raising an exception; a reply that is not JSON goes to the catch.
            if (r.trim().length() > 0) {
                JSONObject reader = new JSONObject(r.trim());
                if (reader.has("access_token")) {
                    StoreData.SaveToken(context, reader.getString("access_token"));
                    result = true;
                }
            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Fetches the signed-in profile. When the reply parses to a non-null fbUser, the raw JSON is
     * stored with SaveMe, so later StoreData.getMe calls return it. Returns the parsed user, or
     * null. The me field of this instance keeps its older snapshot.
     */
    public fbUser getMyProfile() {
        int internet_times;
        String url = URL + "2/profiles/me";
        fbUser result = null;

        internet_times = 0;
        try {
            server = new MasterServer(url, MasterServer.CON_TYPE_GET);
            setInitParam();
            while (true) {
                if ((internet_times != 0) || (internet_times >= 10)) break;//break while

                String r = server.finish_String();
                if (r.trim().length() > 0) {
                    // The raw reply string is parsed here and also stored unchanged below, so the
                    // stored profile and the returned object come from the same text.
                    result = LoganSquare.parse(r, fbUser.class);

                    if (result != null) {
                        StoreData.SaveMe(context, r);
                        internet_times = 0;
                        break;
                    }
                }
                internet_times++;
            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Sends one PATCH for each field whose new value is non-null and differs, by equals, from the
     * profile held in StoreData. The requests run in the order listed below. An exception stops
     * the rest, while the fields already sent stay applied on the server, and the result is false.
     * The stored profile is not rewritten here.
     */
    public boolean setEditProfile(fbUser profile) {
        boolean result = false;

        String url, r;
        JSONObject jAllocated;

        try {
            // The comparison baseline is the stored profile read now, not the me snapshot taken
            // when this instance was built.
            fbUser user = StoreData.getMe(context);
            ArrayList<Location> list = null;
            // The current base is expanded to its full place hierarchy before any request, so a
            // failed lookup aborts the whole edit before anything is sent.
            if (profile.getCurrent_base() != null)
                list = geonames.hierarchyLocation(profile.getCurrent_base().getId());

            String user_id = getUserID();
            url = URL + "2/profiles/" + user_id;

            // Starts as success; only a username the server does not allocate, or an exception,
            // turns it to false.
            result = true;

            // Example: stored username null and new value "x" means the field is sent; stored "x"
            // and new "x" means it is skipped; a null new value is always skipped. Every field
            // below follows the same rule.
            if (profile.getUsername() != null && (user.getUsername()==null || !user.getUsername().equals(profile.getUsername()))) {
                server = new MasterServer(url, MasterServer.CON_TYPE_PATCH, MasterServer.ENC_JSON);
                setInitParam();
                server.addFormField("username", profile.getUsername());
                r = server.finish_String();

                // The username reply must carry a boolean "allocated". A missing key throws
                // JSONException, which lands in the catch and skips every field after this one.
                jAllocated = new JSONObject(r);
                if (!jAllocated.getBoolean("allocated")) {
                    result = false;
                }
            }

            if (profile.getFirstname()!=null && (user.getFirstname()==null || !user.getFirstname().equals(profile.getFirstname()))) {
                server = new MasterServer(url, MasterServer.CON_TYPE_PATCH, MasterServer.ENC_JSON);
                setInitParam();
                server.addFormField("firstname", profile.getFirstname());
                r = server.finish_String();
            }

            if (profile.getLastname()!=null && (user.getLastname()==null || !user.getLastname().equals(profile.getLastname()))) {
                server = new MasterServer(url, MasterServer.CON_TYPE_PATCH, MasterServer.ENC_JSON);
                setInitParam();
                server.addFormField("lastname", profile.getLastname());
                r = server.finish_String();
            }

            if (profile.getEmail()!=null && (user.getEmail()==null || !user.getEmail().equals(profile.getEmail()))) {
                server = new MasterServer(url, MasterServer.CON_TYPE_PATCH, MasterServer.ENC_JSON);
                setInitParam();
                server.addFormField("email", profile.getEmail());
                r = server.finish_String();
            }

            if (profile.getBirthdate()!=null && (user.getBirthdate()==null || !user.getBirthdate().equals(profile.getBirthdate()))) {
                server = new MasterServer(url, MasterServer.CON_TYPE_PATCH, MasterServer.ENC_JSON);
                setInitParam();
                server.addFormField("birthdate", profile.getBirthdate());
                r = server.finish_String();
            }

            if (profile.getGender()!=null && (user.getGender()==null || !user.getGender().equals(profile.getGender()))) {
                server = new MasterServer(url, MasterServer.CON_TYPE_PATCH, MasterServer.ENC_JSON);
                setInitParam();
                server.addFormField("gender", profile.getGender());
                r = server.finish_String();
            }

            if (profile.getAbout_me()!=null && (user.getAbout_me()==null || !user.getAbout_me().equals(profile.getAbout_me()))) {
                server = new MasterServer(url, MasterServer.CON_TYPE_PATCH, MasterServer.ENC_JSON);
                setInitParam();
                server.addFormField("about_me", profile.getAbout_me());
                r = server.finish_String();
            }

            if (profile.getAbout_me_short()!=null && (user.getAbout_me_short()==null || !user.getAbout_me_short().equals(profile.getAbout_me_short()))) {
                server = new MasterServer(url, MasterServer.CON_TYPE_PATCH, MasterServer.ENC_JSON);
                setInitParam();
                server.addFormField("about_me_short", profile.getAbout_me_short());
                r = server.finish_String();
            }

            if (profile.getTravel_because()!=null && (user.getTravel_because()==null || !user.getTravel_because().equals(profile.getTravel_because()))) {
                server = new MasterServer(url, MasterServer.CON_TYPE_PATCH, MasterServer.ENC_JSON);
                setInitParam();
                server.addFormField("travel_because", profile.getTravel_because());
                r = server.finish_String();
            }

            // The whole hierarchy list is sent as current_base, not only the chosen id. A null or
            // empty lookup result sends nothing for the base.
            if (list != null && !list.isEmpty()) {
                server = new MasterServer(url, MasterServer.CON_TYPE_PATCH, MasterServer.ENC_JSON);
                setInitParam();
                server.addFormField("current_base", list);
                r = server.finish_String();
            }

            // onboarded is sent only when it is true, so this method can set the flag but never
            // clear it.
            if (profile.isOnboarded()) {
                server = new MasterServer(url, MasterServer.CON_TYPE_PATCH, MasterServer.ENC_JSON);
                setInitParam();
                server.addFormField("onboarded", profile.isOnboarded());
                r = server.finish_String();
            }
        } catch (Exception e) {
            result = false;
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * An id of zero or less posts a new profile photo to .../profile; a positive id replaces that
     * photo with a PUT on .../profile/{id}. The file path is resolved inside the app's private
     * files directory. True means the request finished without an exception; the reply body is not
     * read.
     */
    public boolean addPhoto(int id, String file_path) {
        boolean result = false;
        try {
            String user_id = getUserID();
            String url;
            if (id <= 0) { //Add
                url = URL + "2/photos/" + user_id + "/profile";
                server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            } else { //Edit
                url = URL + "2/photos/" + user_id + "/profile/"+String.valueOf(id);
                server = new MasterServer(url, MasterServer.CON_TYPE_PUT);
            }

            setInitParam();
            // A relative path such as "a.jpg" becomes getFilesDir()/a.jpg; a file outside that
            // directory cannot be named this way unless the path walks out of it.
            File f = new File(context.getFilesDir(), file_path);
            server.addFilePart("photo", f);

            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Same upload as a new profile photo, but to the cover endpoint; it always posts and always
     * sends a single photo part.
     */
    public boolean addCover(String file_path) {
        boolean result = false;
        try {
            String user_id = getUserID();
            String url;
            url = URL + "2/photos/" + user_id + "/cover";
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);

            setInitParam();
            File f = new File(context.getFilesDir(), file_path);
            server.addFilePart("photo", f);

            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Marks an uploaded photo as the one in use by posting to .../use/{id}. The only thing sent
     * besides the path is the auth header.
     */
    public boolean setMainPhoto(int id) {
        boolean result = false;
        try {
            String user_id = getUserID();
            String url = URL + "2/photos/" + user_id + "/use/"+String.valueOf(id);
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);

            setInitParam();
            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * The photo id is placed in the path as given, so it must already be a valid path segment.
     */
    public boolean deletePhoto(String photo_id) {
        boolean result = false;
        try {
            String user_id = getUserID();
            String url = URL + "2/photos/" + user_id + "/" + photo_id;
            server = new MasterServer(url, MasterServer.CON_TYPE_DELETE);

            setInitParam();
            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Looks up several profiles with one POST and refreshes the local copies. A null or empty id
     * list returns null without sending a request. An empty reply list or a failure also returns
     * null. On success the same array updates the favourite and browse tables and is inserted into
     * the storage profile table.
     */
    public fbUser[] getUserDetail(ArrayList<Integer> user_ids) {
        fbUser[] result=null;

        if (user_ids==null || user_ids.isEmpty())
            return result;

        try {
            // The lookup is a POST to a path that ends in GET, with the ids sent as a JSON body.
            String url = URL + "2/profiles/GET";
            server = new MasterServer(url, MasterServer.CON_TYPE_POST, MasterServer.ENC_JSON);
            setInitParam();
            
            server.addFormField("ids",user_ids);
            
            String r = server.finish_String();
            
            List<fbUser> list = LoganSquare.parseList(r, fbUser.class);

            if (list != null && !list.isEmpty()) {
                // The returned array keeps the server's order, which need not match the order of
                // user_ids.
                result = list.toArray(new fbUser[list.size()]);

                tableFavUser.update(result);
                tableBrowseUser.update(result);
                tableStoargeProfile.insert(result);
            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }
		
        return result;
    }

    /**
     * Single-id form of the batch lookup. The id is wrapped in a one-element list, the first
     * returned profile is taken, and the same three tables are refreshed. Returns null when
     * nothing comes back.
     */
    public fbUser getUserDetail(int user_id) {
        fbUser result=null;

        try {
            String url = URL + "2/profiles/GET";
            server = new MasterServer(url, MasterServer.CON_TYPE_POST, MasterServer.ENC_JSON);
            setInitParam();
            
            ArrayList<Integer> ids = new ArrayList<Integer>();
            ids.add(Integer.valueOf(user_id));
            server.addFormField("ids",ids);
            
            String r = server.finish_String();
            
            List<fbUser> list = LoganSquare.parseList(r, fbUser.class);

            if (list != null && !list.isEmpty()) {
                result = list.get(0);

                tableFavUser.update(result);
                tableBrowseUser.update(result);
                tableStoargeProfile.insert(result);
            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }
		
        return result;
    }

   /**
    * Brings the local favourites table in line with the server's list of favourite user ids and
    * returns those ids. Returns null both when the server list is empty and when the call fails.
    */
   public ArrayList<Integer> getMyFavouriteUser() {
        ArrayList<Integer> result=null;

        try {
            String url = URL + "2/favourites/" + getUserID();
            server = new MasterServer(url, MasterServer.CON_TYPE_GET);
            setInitParam();

            String r = server.finish_String();
            // This local table object hides the field of the same name for the rest of the method.
            TableFavUser tableFavUser = new TableFavUser(context);

            // The reply is a bare JSON array of user ids; any other shape throws and leaves the
            // table untouched.
            JSONArray json = new JSONArray(r);
            if (json.length()> 0) {
                result = new ArrayList<Integer>();

                for (int i = 0; i < json.length(); i++) {
                    result.add(json.getInt(i));
                }

                //Remove UnFav user
                Cursor c = tableFavUser.getAll();
                // Local rows whose _id is missing from the server list are deleted. Example:
                // server [3, 7] with local rows 3 and 5 deletes row 5 and keeps row 3; the ids
                // list is then inserted, which adds 7.
                if (c!=null) {
                    c.moveToFirst();
                    int col = c.getColumnIndex("_id");
                    while (!c.isAfterLast()) {
                        int id = c.getInt(col);
                        if (result.indexOf(id)==-1) {
                            tableFavUser.delete(id);
                        }
                        c.moveToNext();
                    }
                    c.close();
                }

                //Add temp
                tableFavUser.insert(result);

                //Get Missing users
                ArrayList<Integer> l_user = tableFavUser.getEmptyData(50);
                // Ids whose rows still lack profile data, such as a newly added 7, are fetched in
                // one batch through getUserDetail, which also refreshes the browse and storage
                // tables, and are inserted again with their details.
                if (l_user!=null && !l_user.isEmpty()) {
	                fbUser[] fbuser_l = getUserDetail(l_user);
	                
                    //Add All
	                tableFavUser.insert(fbuser_l);
                }
            } else {
                // An empty server list wipes every local favourite.
                tableFavUser.deleteAll();
            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }
   
    /**
     * Returns favourite_status from the reply, or 0 when the request or parsing fails. The target
     * id is sent both in the path and as recipient_id.
     */
    public int setFavouriteUser(int user_id) {
        int result=0;

        try {
            String url = URL + "2/favourites/" + getUserID() + "/fav/" + String.valueOf(user_id);
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            setInitParam();

            server.addFormField("recipient_id",user_id);

            String r = server.finish_String();
            JSONObject json = new JSONObject(r);
            result = json.getInt("favourite_status");
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }
   
    /**
     * A DELETE on the same path that setFavouriteUser posts to, with the same return rule:
     * favourite_status on success, 0 on any failure.
     */
    public int unsetFavouriteUser(int user_id) {
        int result=0;

        try {
            String url = URL + "2/favourites/" + getUserID() + "/fav/" + String.valueOf(user_id);
            server = new MasterServer(url, MasterServer.CON_TYPE_DELETE);
            setInitParam();

            String r = server.finish_String();
            JSONObject json = new JSONObject(r);
            result = json.getInt("favourite_status");
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Incremental language sync: sends the time of the last sync, inserts the returned languages,
     * then moves the sync time forward. Exceptions are dropped without checkError, so an
     * unreachable host here never opens the dialog or logs the user out. Returns null on failure;
     * an empty list gives an empty array and still moves the time.
     */
    public Language[] getLanguages() {
        Language[] result=null;

        try {
            String url = URL + "2/languages";
            server = new MasterServer(url, MasterServer.CON_TYPE_GET);
            setInitParam();

            // The last sync time is sent in the MySQL date format that Function.DateToStringMySql
            // produces.
            server.addFormField("date", Function.DateToStringMySql(StoreData.getLanguageTime(context)));

            String r = server.finish_String();
            List<Language> list = LoganSquare.parseList(r, Language.class);

            if (list != null) {
                result = list.toArray(new Language[list.size()]);

                TableLanguage table = new TableLanguage(context);
                table.insert(result);

                // Moved only after the insert succeeds; after a failure the next call asks again
                // from the older time.
                StoreData.setLanguageTime(context);
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * The language is named in the path by getShort1, with its display name in the body;
     * deleteLanguage uses the same path.
     */
    public boolean addLanguage(Language language) {
        boolean result = false;
        try {
            String url = URL + "2/languages/"+getUserID()+"/know/"+language.getShort1();
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            setInitParam();

            server.addFormField("name", language.getName());


            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Removes a known language by its short code; no body is sent.
     */
    public boolean deleteLanguage(Language language) {
        boolean result = false;
        try {
            String url = URL + "2/languages/"+getUserID()+"/know/"+language.getShort1();
            server = new MasterServer(url, MasterServer.CON_TYPE_DELETE);
            setInitParam();

            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }


    /**
     * Autocomplete lookup that posts the typed text and returns the matching interests. Errors are
     * dropped without checkError, so a failure returns null.
     */
    public List<Interest> getInterestList(String search) {
        List<Interest> result = null;

        try {
        	String url = URL + "2/interests/auto/GET";
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            setInitParam();

            server.addFormField("text",search);

            String r = server.finish_String();

            result = LoganSquare.parseList(r, Interest.class);

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Sends the interest's id and text as JSON; true means the request finished, and the reply is
     * not read.
     */
    public boolean addInterest(Interest interest){
        boolean result = false;

        try {
            String url = URL + "2/interests/" + getUserID();
            server = new MasterServer(url, MasterServer.CON_TYPE_POST, MasterServer.ENC_JSON);
            setInitParam();

            server.addFormField("id", interest.getId());
            server.addFormField("text", interest.getText());
            
            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }
		
        return result;
    }
    
    /**
     * Removes an interest by numeric id; the id goes in the path only.
     */
    public boolean deleteInterest(int interest_id) {
        boolean result = false;
        try {
            String url = URL + "2/interests/"+getUserID()+"/"+String.valueOf(interest_id);
            server = new MasterServer(url, MasterServer.CON_TYPE_DELETE);
            setInitParam();

            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Expands the place to its hierarchy and posts the whole list as "place". Removal through
     * deleteWannago needs only the place id.
     */
    public boolean addWannago (Location location) {
        boolean result = false;
        try {
        	ArrayList<Location> l = geonames.hierarchyLocation(location.getId());
        	
            String url = URL + "2/places/"+getUserID()+"/wannago";
            server = new MasterServer(url, MasterServer.CON_TYPE_POST, MasterServer.ENC_JSON);
            setInitParam();

            server.addFormField("place", l);

            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Deletes a wannago place by the id of the place passed in, with no hierarchy lookup.
     */
    public boolean deleteWannago (Location location) {
        boolean result = false;
        try {
            String url = URL + "2/places/"+getUserID()+"/wannago/"+String.valueOf(location.getId());
            server = new MasterServer(url, MasterServer.CON_TYPE_DELETE);
            setInitParam();

            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Same request shape as addWannago but for the favourite places list: the place hierarchy is
     * posted under "place".
     */
    public boolean addFavouritePlace (Location location) {
        boolean result = false;
        try {
        	ArrayList<Location> l = geonames.hierarchyLocation(location.getId());
            String url = URL + "2/places/"+getUserID()+"/favourite";
            
            server = new MasterServer(url, MasterServer.CON_TYPE_POST, MasterServer.ENC_JSON);
            setInitParam();

            server.addFormField("place", l);

            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Deletes a favourite place by its id, mirroring deleteWannago.
     */
    public boolean deleteFavouritePlace (Location location) {
        boolean result = false;
        try {
            String url = URL + "2/places/"+getUserID()+"/favourite/"+String.valueOf(location.getId());
            server = new MasterServer(url, MasterServer.CON_TYPE_DELETE);
            setInitParam();

            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Saves the people-search settings with one PATCH. When a place is set, the hierarchy of its
     * last entry is resolved and converted to Location objects, and lat and lng are sent together
     * with it. Afterwards the hierarchy, or null when there is no place, is stored with
     * SaveSearchLocation for getWanders and getWanders1.
     */
    public boolean setSetting(UserSetting setting) {
        boolean result = false;
        
        ArrayList<Location> locs = null;
        try {
            if (setting.getPlace() != null) {
	            // The guard checks getPlace but the lookup uses getPlaceLast, so a non-null place
	            // is expected to have a last entry.
	            ArrayList<GeoNamesLocation> geos = geonames.hierarchy(setting.getPlaceLast().getId());
	            locs = Geonames.convert(geos);
            }
        	
        	String user_id = getUserID();
            String url = URL + "2/profiles/"+user_id+"/people_search_settings";

            server = new MasterServer(url, MasterServer.CON_TYPE_PATCH, MasterServer.ENC_JSON);
            setInitParam();

            server.addFormField("gender", setting.getGender());
            // Ages go out as strings, not JSON numbers.
            server.addFormField("min_age", String.valueOf(setting.getMin_age()));
            server.addFormField("max_age", String.valueOf(setting.getMax_age()));

            if (locs != null) {
	            server.addFormField("place", locs);
	            server.addFormField("lat", setting.getLat());
	            server.addFormField("lng", setting.getLng());
            }
            server.finish_String();
            
            // Stored only after the PATCH completes, so a failed request keeps the previous search
            // location.
            StoreData.SaveSearchLocation(context, locs);
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Loads the browse tree for the chosen place. It clears the browse table and page counter,
     * then stores the tree path, the level derived from it, the name path, the profiles, and the
     * wannago and search id lists. Returns the raw reply; a failed request returns an empty
     * string.
     */
    public String getWanders() {
        String r="";

        try {
            fbUser user = StoreData.getMe(context);
            // The place is chosen in up to three steps, each overriding the one before: the
            // current base, then the settings' last place, then the last entry of the saved search
            // hierarchy. Example: a saved hierarchy of three places uses locs.get(2).
            int geo_id = user.getCurrent_base().getId();

            UserSetting setting = user.getSettings();
            if (setting != null) {
	            geo_id = setting.getPlaceLast().getId();
	            
	            ArrayList<Location> locs = StoreData.getSearchLocation(context);
	            if (locs!=null) {
	            	geo_id = locs.get(locs.size() - 1).getId();
	            }
            }

            String url = URL + "2/profiles/"+getUserID()+"/people_search_treepath/"+String.valueOf(geo_id);

            server = new MasterServer(url, MasterServer.CON_TYPE_GET);
            setInitParam();

            r = server.finish_String();

            // A blank reply returns before the table is cleared, so the previous browse list
            // survives.
            if (r==null || r.trim().length()<=0)
                return r;

            TableBrowseUser table = new TableBrowseUser(context);
            table.deleteAll();
            StoreData.setBrowsePages(context,0);

            JSONObject json = new JSONObject(r);
            if (json.has("treepath")) {
                String path = json.getString("treepath");
                StoreData.setBrowsePath(context, path);
                
                String[] paths = path.split("/");
                // The level is the number of path segments minus one; "1/2/3" splits into three
                // parts and gives level 2.
                StoreData.setPeopleLevel(context,  paths.length-1);
            }

            if (json.has("namepath")) {
                String names = json.getString("namepath");
                StoreData.setBrowseName(context, names);
            }

            if (json.has("profiles")) {
                // The profiles array is taken back out as a string and parsed by LoganSquare.
                List<fbUser> list = LoganSquare.parseList(json.getString("profiles"), fbUser.class);
                if (list!=null && !list.isEmpty()) {
                    table.insert(list.toArray(new fbUser[list.size()]));
                }
            }

            //Wannago
            if (json.has("wg")) {
                ArrayList<Integer> wg = new ArrayList<Integer>();
                JSONArray arr = json.getJSONArray("wg");
                if (arr!=null && arr.length()>0) {
                	for (int i=0; i < arr.length(); i++) {
                		wg.add(new Integer(arr.getInt(i)));
                	}
                }
                
                if (!wg.isEmpty()) {
                    // Wannago ids are stored as bare ids tagged USER_TYPE_WANNAGO, without profile
                    // details.
                    table.insert(wg, TableBrowseUser.USER_TYPE_WANNAGO);
                }
            }
            
            if (json.has("sh")) {
                ArrayList<Integer> sh = new ArrayList<Integer>();
                JSONArray arr = json.getJSONArray("sh");
                if (arr!=null && arr.length()>0) {
	                for (int i=0; i < arr.length(); i++) {
	                	sh.add(new Integer(arr.getInt(i)));
	                }
                }
                
                if (!sh.isEmpty()) {
	                // Search ids get the USER_TYPE_SEARCH tag in the same table.
	                table.insert(sh, TableBrowseUser.USER_TYPE_SEARCH);
                }
            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return r;
    }

    /**
     * Fetches the id lists for one level of the saved search hierarchy, between an upper place and
     * the next lower place. It stores them, then fills in details for users that lack them.
     * isClear wipes the browse table and page counter first. Returns true only if every step
     * completes.
     */
    public boolean getWanders1(int level, boolean isClear) {
        boolean result = false;

        try {
            fbUser user = StoreData.getMe(context);
            // Defaults: the upper place is the current base and the lower place is 0.
            int lower=0, upper = user.getCurrent_base().getId();

            UserSetting setting = user.getSettings();
            if (setting != null) {
                upper = setting.getPlaceLast().getId();
                
                ArrayList<Location> locs = StoreData.getSearchLocation(context);
                // Example with saved places [A, B, C]: level 1 gives upper B and lower C, level 2
                // gives upper C and lower 0, and level 3 is past the end, so upper stays the
                // settings' last place and lower stays 0.
                if (locs != null && locs.size() > level) {
                	upper = locs.get(level).getId();
                    
                    if (level < locs.size()-1) {
                    	lower = locs.get(level+1).getId();
                    }
                }
            }

            // The id in this URL comes from the profile just loaded from StoreData, not from the
            // me snapshot that getUserID uses.
            String url = URL + "2/profiles/"+String.valueOf(user.getId())+"/people_search_ids/"+String.valueOf(lower)+"/expand/"+String.valueOf(upper);

            server = new MasterServer(url, MasterServer.CON_TYPE_GET);
            setInitParam();

            String r = server.finish_String();

            TableBrowseUser table = new TableBrowseUser(context);
            // Clearing happens after the reply arrives but before it is parsed, so a reply that
            // cannot be parsed leaves the table empty.
            if (isClear) {
            	table.deleteAll();
                StoreData.setBrowsePages(context, 0);
            }
            
            JSONObject json = new JSONObject(r);
            // The three lists are added in a fixed order: current_base, wannago, search. A missing
            // key throws, and then nothing is inserted.
            ArrayList<ArrayList<Integer>> a_list = new ArrayList<ArrayList<Integer>>();

            //CurrentBase
            ArrayList<Integer> list = new ArrayList<Integer>();
            JSONArray jsonArray = json.getJSONArray("current_base");
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getInt(i));
            }
            a_list.add(list);

            //Wannago
            ArrayList<Integer> list1 = new ArrayList<Integer>();
            jsonArray = json.getJSONArray("wannago");
            for (int i = 0; i < jsonArray.length(); i++) {
                list1.add(jsonArray.getInt(i));
            }
            a_list.add(list1);

            //Search
            ArrayList<Integer> list2 = new ArrayList<Integer>();
            jsonArray = json.getJSONArray("search");
            for (int i = 0; i < jsonArray.length(); i++) {
                list2.add(jsonArray.getInt(i));
            }
            a_list.add(list2);

            table.insert(a_list);

            //Get User Detail
            ArrayList<Integer> t_list = table.getEmptyData(30);

            // Ids still lacking profile data are fetched in one batch; getUserDetail returns null
            // for an empty list without a request.
            fbUser[] userList = getUserDetail(t_list);

            table.insert(userList);
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Convenience form that starts a chat by the user's id.
     */
    public ChatSingle startChat(fbUser user_destiation) {
        return startChat(user_destiation.getId());
    }

    /**
     * Opens or creates a one-to-one chat by posting to /new/{id}; returns the reply parsed as
     * ChatSingle, or null on failure.
     */
    public ChatSingle startChat(int user_destiation) {
        ChatSingle result = null;
        try {
            String url = URL + "2/chats/" + getUserID() + "/new/"+String.valueOf(user_destiation);
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            setInitParam();

            String r = server.finish_String();

            result = LoganSquare.parse(r, ChatSingle.class);

        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Blocks on the server first and then in the local messages. If the request fails, local data
     * is left unchanged and the result is false.
     */
    public boolean setBlock(fbUser user_destiation) {
        boolean result = false;
        try {
            String url = URL + "2/chats/" + getUserID() + "/block/"+String.valueOf(user_destiation.getId());
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            setInitParam();

            server.finish_String();
            result = true;

            // Local messages are keyed by username here, while the server path uses the numeric
            // id.
            tableMessage.block(user_destiation.getUsername());
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }
    
    /**
     * Reverse of setBlock: a DELETE on the same path, then the local unblock by username.
     */
    public boolean unsetBlock(fbUser user_destiation) {
        boolean result = false;
        try {
            String url = URL + "2/chats/" + getUserID() + "/block/"+String.valueOf(user_destiation.getId());
            server = new MasterServer(url, MasterServer.CON_TYPE_DELETE);
            setInitParam();
            
            server.finish_String();
            result = true;

            tableMessage.unblock(user_destiation.getUsername());
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * The current time in milliseconds is sent as the "from" point of the chat clear.
     */
    public boolean clearChatRoom(fbUser user_destiation) {
        boolean result = false;
        try {
            String url = URL + "2/chats/" + getUserID() + "/with/"+String.valueOf(user_destiation.getId())+"/from/"+String.valueOf(System.currentTimeMillis());
            server = new MasterServer(url, MasterServer.CON_TYPE_DELETE);
            setInitParam();

            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Downloads the list of one-to-one chats and inserts it into the message table.
     */
    public boolean getRoom() {
        boolean result = false;
        try {
            String url = URL + "2/chats/" + getUserID() + "/singles";
            server = new MasterServer(url, MasterServer.CON_TYPE_GET);
            setInitParam();
            String r = server.finish_String();

            List<ChatSingle> chatSingles = LoganSquare.parseList(r, ChatSingle.class);
            TableMessage table = new TableMessage(context);

            table.insert(chatSingles);

            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * The Discovery's place id serves as the group id; joinGroup posts to the path and quitGroup
     * sends a DELETE to the same path.
     */
    public boolean joinGroup(Discovery is) {
        boolean result = false;
        try {
            String url = URL + "2/chats/" + getUserID() + "/join/"+String.valueOf(is.getPlace_id());
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            setInitParam();

            server.finish_String();
            result = true;

        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Leaves the group that joinGroup joined, using the same place-id path.
     */
    public boolean quitGroup(Discovery is) {
        boolean result = false;
        try {
            String url = URL + "2/chats/" + getUserID() + "/join/"+String.valueOf(is.getPlace_id());
            server = new MasterServer(url, MasterServer.CON_TYPE_DELETE);
            setInitParam();

            server.finish_String();
            result = true;

        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Sends the request for the joined groups and returns true once it finishes; the reply is not
     * read.
     */
    public boolean getJoinedGroup() {
        boolean result = false;
        try {
            String url = URL + "2/chats/" + getUserID() + "/groups";
            server = new MasterServer(url, MasterServer.CON_TYPE_GET);
            setInitParam();
            server.finish_String();

            result = true;

        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Uploads a photo into a one-to-one chat and returns the PhotoChat parsed from the reply. With
     * a null or empty path no file part is added, but the request is still sent.
     */
    public PhotoChat ChatPhoto(String photo_url, int dest_user_id) {
        PhotoChat result = null;

        try {
            String url = URL + "2/photos/" + getUserID() + "/chat/with/" + String.valueOf(dest_user_id);
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);

            setInitParam();

            if (photo_url!=null && !photo_url.isEmpty()) {
                File f = new File(context.getFilesDir(), photo_url);
                server.addFilePart("photo", f);
            }

            String r = server.finish_String();
            if (r!=null && !r.isEmpty()) {
                result = LoganSquare.parse(r, PhotoChat.class);
            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    ///////////////////////////////////////Discovery////////////////


    public boolean getDiscovery() {
        // Replaces the discovery table with the downloaded destinations. A null or empty list
        // leaves the old rows in place, and the result is still true.
        boolean result = false;
        try {
            String url = URL + "2/chats/" + getUserID() + "/destinations";
            server = new MasterServer(url, MasterServer.CON_TYPE_GET);
            setInitParam();

            String r = server.finish_String();
            ArrayList<Discovery> discoveries = (ArrayList) LoganSquare.parseList(r, Discovery.class);

            if (discoveries != null && discoveries.size() > 0) {
                TableDiscovery tableDiscovery = new TableDiscovery(context);
                tableDiscovery.deleteAll();
                tableDiscovery.insert(discoveries);
            }
            result = true;

        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /////////////////////////////////////Channel Chat//////////////

    public PhotoChat ChatPhotoChannel(String photo_url, int Channel_id) {
        // A channel-level photo is sent as a subchannel photo with subchannel id 0.
        return ChatPhotoSubChannel(photo_url, Channel_id, 0);
    }

    /**
     * Uploads a photo into a channel or subchannel chat; the path carries both ids, and the reply
     * is parsed as PhotoChat when it is non-empty.
     */
    public PhotoChat ChatPhotoSubChannel(String photo_url, int Channel_id, int subChannel_id) {
        PhotoChat result = null;

        try {
            String url = URL + "2/photos/" + getUserID() + "/chat/in/" + String.valueOf(Channel_id) + "/" + String.valueOf(subChannel_id);
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);

            setInitParam();

            if (photo_url!=null && !photo_url.isEmpty()) {
                File f = new File(context.getFilesDir(), photo_url);
                server.addFilePart("photo", f);
            }

            String r = server.finish_String();
            if (r!=null && !r.isEmpty()) {
                result = LoganSquare.parse(r, PhotoChat.class);
            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    ////////////////////////////////////Channel///////////////////

    public boolean getChannel(String fcode){
        // Resets the channel lists and reloads the first page of invites, events and interests.
        // All three loads run even when one fails; the result is false if any of them fails.
        boolean result = true;

        // The channel table is emptied before any request, so a network failure leaves it empty.
        TableChannel tableChannel = new TableChannel(context);

        // Reset Pages
        tableChannel.deleteAll();

        if (!getChannelInvite(true))
            result = false;
        
        if (!getChannelPartial(fcode, TableChannel.TYPE_EVENT, true))
            result = false;

        if (!getChannelPartial(fcode, TableChannel.TYPE_INTEREST, true))
            result = false;
        
        return result;
    }

    /**
     * Paging rule: reset fetches page 0 and replaces the invitation table. Otherwise the stored
     * next page is used; a stored 0 means there are no more pages, so no request is made and the
     * result is false. Each reply's "next" becomes the stored page.
     */
    public boolean getChannelInvite(boolean reset){
        boolean result = false;

        try {
            String user_id = getUserID();

            ArrayList<ChannelInvite> channels=null;
            int page=0;

            if (!reset) {
                page = StoreData.getChannelPageInvite(context);
            }

            // Equivalent to reset || page != 0.
            if ((!reset && page != 0) || reset) {
                TableChannelInvitation tableChannel = new TableChannelInvitation(context);

                String url = URL + "2/channels/" + user_id + "/Invite/from/"+String.valueOf(page);
                server = new MasterServer(url, MasterServer.CON_TYPE_GET);
                setInitParam();

                String r = server.finish_String();
                if (r!=null && r.length()>0) {
                    JSONObject json = new JSONObject(r);

                    int next = json.getInt("next");
                    // The next page is saved before the list is parsed, so a list that fails to
                    // parse still moves the cursor.
                    StoreData.setChannelPageInvite(context, next);

                    //Delete All
                    if (reset)
                        tableChannel.deleteAll();

                    channels = (ArrayList) LoganSquare.parseList(json.getString("list"), ChannelInvite.class);

                    if (channels != null && channels.size() > 0) {
                        tableChannel.insert(channels);
                    }

                    result = true;
                }
            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return  result;
    }

    /**
     * Same paging rule as getChannelInvite, applied to one channel type within the city code
     * fcode. The type selects both the path segment and which stored page counter is read and
     * written.
     */
    public boolean getChannelPartial(String fcode, int channelType, boolean reset){
        boolean result = false;
        
        try {
            int page=0;

            ArrayList<Channel> channels=null;

            String channel_type="";

            String user_id = getUserID();

            if (channelType==TableChannel.TYPE_INVITE) {
                channel_type = "Invite";
                if (!reset)
                    page = StoreData.getChannelPageInvite(context);
            } else if (channelType==TableChannel.TYPE_EVENT) {
                channel_type = "Event";
                if (!reset)
                    page= StoreData.getChannelPageEvent(context);
            } else if (channelType==TableChannel.TYPE_INTEREST) {
                channel_type = "Interest";
                if (!reset)
                    page= StoreData.getChannelPageInterest(context);
            }

            if ((!reset && page != 0) || reset) {
                TableChannel tableChannel = new TableChannel(context);
                String url = URL + "2/channels/" + user_id + "/" + channel_type + "/from/"+String.valueOf(page);
                server = new MasterServer(url, MasterServer.CON_TYPE_GET);
                setInitParam();

                // The optional city code filters the server list, and rows are stored with it, so
                // the same type in different cities is kept apart.
                if (fcode!=null && !fcode.isEmpty())
                    server.addFormField("city", fcode);

                String r = server.finish_String();
                if (r != null && r.length() > 0) {

                    JSONObject json = new JSONObject(r);

                    int next = json.getInt("next");

                    if (channelType==TableChannel.TYPE_INVITE) {
                        StoreData.setChannelPageInvite(context, next);
                    } else if (channelType==TableChannel.TYPE_EVENT){
                        StoreData.setChannelPageEvent(context, next);
                    } else if (channelType==TableChannel.TYPE_CITY){
                        StoreData.setChannelPageCity(context, next);
                    } else if (channelType==TableChannel.TYPE_INTEREST){
                        StoreData.setChannelPageInterest(context, next);
                    }

                    // Only the rows of this type and city are deleted, and only after a reply has
                    // arrived.
                    if (reset)
                        tableChannel.deleteChannelType(channelType, fcode);

                    Channel[] channels1 = gson.fromJson(json.getString("list"), Channel[].class);
                    channels = new ArrayList<Channel>(Arrays.asList(channels1));

                    if (channels != null && channels.size() > 0){
                        tableChannel.insert(channels, channelType, fcode);
                    }

                    result = true;
                }
            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Creates a channel. The URL carries the type string and the gender initial from me, and the
     * body carries the name, description and optional place, photo and city code. Success requires
     * an "id" in the reply; the reply's photo, if any, is attached before the channel is inserted
     * locally. The result equals isSaved.
     */
    public boolean createChannel(Channel channel, String p_url){

        boolean result = false;

        try {
            String url = URL + "2/channels/" + getUserID() + "/" + channel.getChannelTypeString() + "/" + me.getGenderInitial();
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            setInitParam();

            server.addFormField("name", channel.getName());

            if (channel.getPlace()!=null && !channel.getPlace().isEmpty())
                server.addFormField("place", channel.getPlace());

            server.addFormField("desc", channel.getDesc());
            
            if (p_url!=null && !p_url.isEmpty()) {
                File f = new File(context.getFilesDir(), p_url);
	            // The photo part is added only when the file exists, so a stale path creates the
	            // channel without a photo.
	            if (f.exists())
	                server.addFilePart("photo", f);
            }

            if (channel.getCode()!=null && !channel.getCode().isEmpty())
                server.addFormField("city", channel.getCode());

            boolean isSaved = false;
            String r = server.finish_String();
            if (r != null && !r.isEmpty()) {
                JSONObject json = new JSONObject(r);

                if (json.has("id")) {
                    channel.setChannel_id(json.getInt("id"));
                    isSaved = true;
                }

                if (json.has("photo")) {
                    channel.setPhoto(LoganSquare.parse(json.getString("photo"), Photo.class));
                }

                if (isSaved) {
                    TableChannel tableChannel = new TableChannel(context);
                    tableChannel.insert(channel);
                }
            }
            result = isSaved;
        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Creates a subchannel with the same steps as createChannel. The parent is given by channel_id
     * in the body, and a photo part is added whenever a path is given.
     */
    public boolean createSubchannel(SubChannel subchannel, String photo_url) {
        boolean result = false;
        try {
            String url = URL + "2/channels/" + getUserID() + "/" + subchannel.getChannelTypeString() + "/" + me.getGenderInitial();
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            setInitParam();

            server.addFormField("name", subchannel.getName());

            server.addFormField("channel_id",subchannel.getChannel_id());

            if (subchannel.getCityCode()!=null && !subchannel.getCityCode().isEmpty())
                server.addFormField("city", subchannel.getCityCode());

            if (photo_url!=null && !photo_url.isEmpty()) {
                File f = new File(context.getFilesDir(), photo_url);
                server.addFilePart("photo", f);
            }

            boolean isSaved = false;
            String r = server.finish_String();
            if (r != null && !r.isEmpty()) {
                JSONObject json = new JSONObject(r);

                if (json.has("id")) {
                    subchannel.setId(json.getInt("id"));
                    isSaved = true;
                }

                if (json.has("photo")) {
                	subchannel.setPhoto(LoganSquare.parse(json.getString("photo"), Photo.class));
                }

                if (isSaved){
                    TableSubChannel table = new TableSubChannel(context);
                    table.insert(subchannel);
                }
            }
            result = isSaved;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Sends up to two PATCH requests, the description and then the photo, each with the city code;
     * r keeps the last reply. With neither given, nothing is sent and null is returned. The
     * channel row is updated when either changed, and the MyChannel row is saved with the new
     * photo.
     */
    public Channel updateChannel(int channel_id, String desc, String photo_url, String fcode){
        Channel result=null;

        try {

            String url = URL + "2/channels/" + getUserID() + "/" + String.valueOf(channel_id) + "/0"; //subchannel_id = 0 - it's channel

            String r = "";

            if (desc != null && !desc.trim().isEmpty()) {
                server = new MasterServer(url, MasterServer.CON_TYPE_PATCH);
                setInitParam();

                if (fcode != null && !fcode.isEmpty())
                    server.addFormField("city", fcode);

                server.addFormField("desc", desc);

                r = server.finish_String();
            }

            if (photo_url!=null && !photo_url.isEmpty()) {

                server = new MasterServer(url, MasterServer.CON_TYPE_PATCH);
                setInitParam();

                if (fcode != null && !fcode.isEmpty())
                    server.addFormField("city", fcode);

                File f = new File(context.getFilesDir(), photo_url);
                server.addFilePart("photo", f);

                r = server.finish_String();
            }

            // The reply is read only for the photo; the description is taken from the argument.
            if (r!=null && !r.isEmpty()){
                JSONObject json = new JSONObject(r);

                Photo photo = null;
                if (json.has("photo")) {
                	photo = LoganSquare.parse(json.getString("photo"), Photo.class);
                }

                TableChannel tableChannel = new TableChannel(context);
                Channel channel = tableChannel.getIDObject(channel_id, fcode);

                boolean isTable = false;

                if(photo != null){
                    isTable = true;
                    channel.setPhoto(photo);
                }

                if (desc != null && !desc.trim().isEmpty()) {
                    isTable = true;
                    channel.setDesc(desc);
                }

                if(isTable)
                    tableChannel.update(channel);

                result = channel;

                TableMyChannel tableMyChannel = new TableMyChannel(context);
                MyChannel myChannel = tableMyChannel.getObject(channel_id, 0, fcode);

                if(photo != null){
                    myChannel.setPhoto(photo);
                }
                tableMyChannel.update(myChannel);

            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Sends a single PATCH even when neither a photo nor a city code is given, then applies any
     * returned photo to the cached subchannel and to the MyChannel row.
     */
    public SubChannel updateSubChannel(int channel_id, int subchannel_id, String photo_url, String fcode){
        SubChannel result = null;

        try {
            String url = URL + "2/channels/" + getUserID() + "/" + String.valueOf(channel_id) + "/" + String.valueOf(subchannel_id);

            server = new MasterServer(url, MasterServer.CON_TYPE_PATCH);
            setInitParam();

            if (photo_url!=null && !photo_url.isEmpty()) {
                File f = new File(context.getFilesDir(), photo_url);
                server.addFilePart("photo", f);
            }

            if (fcode!=null && !fcode.isEmpty())
                server.addFormField("city", fcode);

            String r = server.finish_String();

            if (r!=null && !r.isEmpty()){
                JSONObject json = new JSONObject(r);

                Photo photo = null;
                if (json.has("photo")) {
                	photo = LoganSquare.parse(json.getString("photo"), Photo.class);
                }

                TableSubChannel tableSubChannel = new TableSubChannel(context);
                SubChannel channel = tableSubChannel.getIDObject(channel_id, subchannel_id);

                boolean isTable = false;

                if(photo != null){
                    isTable = true;
                    channel.setPhoto(photo);
                }

                if(isTable)
                    tableSubChannel.update(channel);

                result = channel;

                TableMyChannel tableMyChannel = new TableMyChannel(context);
                MyChannel myChannel = tableMyChannel.getObject(channel_id, subchannel_id, fcode);

                if(photo != null){
                    myChannel.setPhoto(photo);
                }
                tableMyChannel.update(myChannel);

            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Downloads the channel city list and replaces the contents of TableLocation3. Returns the
     * list, or null on failure or an empty reply.
     */
    public ArrayList<Location2> getChannelCityList(){
        ArrayList<Location2> result = null;
        try {
        	String url = URL + "2/channels/"+getUserID()+"/citylist";
            
        	server = new MasterServer(url, MasterServer.CON_TYPE_GET);
            setInitParam();

            String r = server.finish_String();
            if (r != null && !r.isEmpty()) {
                result = (ArrayList) LoganSquare.parseList(r, Location2.class);

	            //Save
	            TableLocation3 table = new TableLocation3(context);
	            table.deleteAll();
	            table.insert(result);
            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    //------------------------

    public boolean joinSubChannel(SubChannel subchannel, String invite_id){
        // Joins a subchannel. The path carries the channel id, subchannel id, type string and
        // gender initial; the body carries the name, an optional invite id and the city.
        // Afterwards the subchannel is copied into a new MyChannel and inserted locally; the reply
        // is not read.
        boolean result = false;

        try {
        	String url = URL+"2/channels/"+getUserID()+"/join/"+String.valueOf(subchannel.getChannel_id())+"/"+String.valueOf(subchannel.getId())+"/"+subchannel.getChannelTypeString()+"/"+me.getGenderInitial();

            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            setInitParam();

            server.addFormField("name", subchannel.getName());

            if (invite_id!=null && !invite_id.isEmpty())
            	server.addFormField("invite_id", invite_id);

            if (subchannel.getCityCode()!=null && !subchannel.getCityCode().isEmpty())
            	server.addFormField("city", subchannel.getCityCode());
                       
            server.finish_String();
            
            MyChannel myChannel= new MyChannel();
            myChannel.copy(subchannel);
            TableMyChannel table = new TableMyChannel(context);
            table.insert(myChannel);

            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * A channel join is the subchannel join path with subchannel id 0, without the name field.
     */
    public boolean joinChannel(Channel channel, String invite_id){
        boolean result = false;

        try {
            String url = URL+"2/channels/"+getUserID()+"/join/"+String.valueOf(channel.getChannel_id())+"/0"+"/"+channel.getChannelTypeString()+"/"+me.getGenderInitial();

            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            setInitParam();

            if (invite_id!=null && !invite_id.isEmpty())
	             server.addFormField("invite_id", invite_id);

            if (channel.getCode()!=null && !channel.getCode().isEmpty())
                server.addFormField("city", channel.getCode());

            server.finish_String();

            MyChannel myChannel= new MyChannel();
            myChannel.copy(channel);
            TableMyChannel table = new TableMyChannel(context);
            table.insert(myChannel);

            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Leaves a subchannel, then deletes the local MyChannel row keyed by channel id, subchannel id
     * and city code.
     */
    public boolean quitSubChannel(SubChannel subchannel){
        boolean result = false;
        try {
            String url = URL + "2/channels/" + getUserID() + "/leave/" + String.valueOf(subchannel.getChannel_id()) + "/" + String.valueOf(subchannel.getId()) + "/"+subchannel.getChannelTypeString()+"/"+me.getGenderInitial();
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            setInitParam();

            if (subchannel.getCityCode()!=null && !subchannel.getCityCode().isEmpty())
                server.addFormField("city", subchannel.getCityCode());

            server.finish_String();

            TableMyChannel table = new TableMyChannel(context);
            table.delete(subchannel.getChannel_id(), subchannel.getId(), subchannel.getCityCode());

            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Leaves a channel through the leave path with subchannel id 0, and deletes the matching local
     * row.
     */
    public boolean quitChannel(Channel channel){
        boolean result = false;
        try {
            String url = URL + "2/channels/" + getUserID() + "/leave/"+ String.valueOf(channel.getChannel_id()) + "/" + 0 + "/"+channel.getChannelTypeString()+"/"+me.getGenderInitial();
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            setInitParam();

            if (channel.getCode()!=null && !channel.getCode().isEmpty())
                server.addFormField("city", channel.getCode());

            server.finish_String();

            TableMyChannel table = new TableMyChannel(context);
            table.delete(channel.getChannel_id(), 0, channel.getCode());

            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Invites a user to a channel; the target is the channel id with subchannel 0, plus the
     * optional city.
     */
    public boolean inviteChannel(Channel channel, int user_id){
        boolean result = false;

        try {
            String url = URL + "2/channels/" + getUserID() + "/invite/" + String.valueOf(user_id) + "/to/" + channel.getChannel_id() + "/" + 0;
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            setInitParam();

            if (channel.getCode()!=null && !channel.getCode().isEmpty())
                server.addFormField("city", channel.getCode());

            server.finish_String();
            result = true;

        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Invites a user to a subchannel; same path as inviteChannel with the real subchannel id.
     */
    public boolean inviteSubChannel(SubChannel channel, int user_id){
        boolean result = false;

        try {
            String url = URL + "2/channels/" + getUserID() + "/invite/" + String.valueOf(user_id) + "/to/" + channel.getChannel_id() + "/" + String.valueOf(channel.getId());
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            setInitParam();

            if (channel.getCityCode()!=null && !channel.getCityCode().isEmpty())
                server.addFormField("city", channel.getCityCode());

            server.finish_String();
            result = true;

        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Loads one page of channel members starting at cursor p. The members are stored under the
     * channel with subchannel 0 and the city code, and the member count is updated in the cached
     * channel. Returns the reply's "next" cursor, or an empty string on failure.
     */
    public String getChannelMember(int channelId, String p, String fcode){
        String next="";

        try {
            String url=URL+"2/channels/"+getUserID()+"/view/"+String.valueOf(channelId)+"/0/members/from/"+p+"/+";
            server = new MasterServer(url, MasterServer.CON_TYPE_GET);
            setInitParam();

            if (fcode!=null && !fcode.isEmpty())
                server.addFormField("city", fcode);

            String r = server.finish_String();
            if (r != null && !r.isEmpty()) {
            
	            JSONObject json = new JSONObject(r);
	
	            next = json.getString("next");
	            int count = json.getInt("count");
	
	            String members = json.getString("members");
	            //Table save
	            ArrayList<ChannelMember> member = (ArrayList) LoganSquare.parseList(members, ChannelMember.class);
	            
	            TableChannelMember table = new TableChannelMember(context);
	            table.insert(member, channelId, 0, fcode);
	            
	            //Update Count
	            TableChannel tableChannel = new TableChannel(context);
	            Channel channel=tableChannel.getIDObject(channelId, fcode);
	            // The count is written only when the channel already exists locally; otherwise the
	            // members are stored and the count is dropped.
	            if (channel!=null){
	                channel.setCount(count);
	                tableChannel.update(channel);
	            }
            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return next;
    }

    /**
     * Fetches the subchannels of p with their counts. Each one is given p through setChannel
     * before all are inserted. Returns true only when the reply is non-empty and parses.
     */
    public boolean getSubChannelList(Channel p){
        boolean result = false;

        try {
            String url = URL + "2/channels/"+getUserID()+"/snap/"+String.valueOf(p.getChannel_id())+"/subchannel_counts";
            server = new MasterServer(url, MasterServer.CON_TYPE_GET);
            setInitParam();

            if (p.getCode()!=null && !p.getCode().isEmpty())
                server.addFormField("city", p.getCode());

            String r = server.finish_String();
            if (r!=null && !r.isEmpty()) {
	            SubChannel[] subchannels = gson.fromJson(r, SubChannel[].class);
	            for (SubChannel subChannel : subchannels)
	                subChannel.setChannel(p);
	            
	            TableSubChannel table = new TableSubChannel(context);
	            table.insert(new ArrayList<SubChannel>(Arrays.asList(subchannels)));

	            result = true;
            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Same as getChannelMember but for a subchannel. On failure or an empty reply it returns "-1",
     * while getChannelMember returns an empty string.
     */
    public String getSubChannelMember(int channelId, int subChannel_id, String p, String fcode){
        String next="-1";
        try {
            String url=URL+"2/channels/"+getUserID()+"/view/"+String.valueOf(channelId)+"/" +
                    String.valueOf(subChannel_id) + "/members/from/" + p + "/+";

            server = new MasterServer(url, MasterServer.CON_TYPE_GET);

            if (fcode!=null && !fcode.isEmpty())
                server.addFormField("city", fcode);

            setInitParam();
            String r = server.finish_String();
            if (r != null && !r.isEmpty()) {

	            JSONObject json = new JSONObject(r);
	
	            next = json.getString("next");
	            int count = json.getInt("count");
	
	            String members = json.getString("members");
	            //Table save
	            ArrayList<ChannelMember> member = (ArrayList) LoganSquare.parseList(members, ChannelMember.class);
	            
	            TableChannelMember table = new TableChannelMember(context);
	            table.insert(member, channelId, subChannel_id, fcode);
	            
	            //Update Count
	            TableSubChannel tableSubChannel = new TableSubChannel(context);
	            SubChannel subChannel = tableSubChannel.getIDObject(channelId, subChannel_id);
	            if (subChannel!=null){
	                subChannel.setCount(count);
	                tableSubChannel.update(subChannel);
	            }
            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return next;
    }

    /**
     * Maps the type to its path name and loads the channel's main-screen data. The id, type and
     * city come from the arguments and are set on the parsed channel before it is inserted, so the
     * cached row always carries the values the caller asked for.
     */
    public Channel getChannelDetail(int channelId, int channelType, String fcode){
        Channel result=null;
        try{
            String channel_type="";
            if(channelType == TableChannel.TYPE_INVITE)
                channel_type = "Invite";
            else if (channelType == TableChannel.TYPE_EVENT)
                channel_type = "Event";
            else if (channelType == TableChannel.TYPE_CITY)
                channel_type = "Place";
            else if (channelType == TableChannel.TYPE_INTEREST)
                channel_type = "Interest";
            else if (channelType == TableChannel.TYPE_SUBCHANNEL)
                channel_type = "Sub";

            String url = URL+"2/channels/"+getUserID()+"/mainscreen/"+String.valueOf(channelId)+"/0/"+channel_type;
            server = new MasterServer(url, MasterServer.CON_TYPE_GET);
            setInitParam();

            if (fcode!=null && !fcode.isEmpty())
                server.addFormField("city", fcode);

            String r = server.finish_String();
            if (r!=null && !r.isEmpty()) {

	            result = gson.fromJson(r, Channel.class);
	
	            if (result!=null) {
	                result.setChannel_id(channelId);
	                result.setChannel_type(channelType);
	                result.setCode(fcode);
	                
	                TableChannel table = new TableChannel(context);
	                table.insert(result);
	            }

            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Subchannel form of getChannelDetail. The type names come from TableSubChannel's constants,
     * and the subchannel id, channel id, type and city are set from the arguments before the
     * insert.
     */
    public SubChannel getSubChannelDetail(int channelId, int subchannelId, int channelType, String fcode){

        SubChannel result=null;
        try{
            String channel_type="";
            if(channelType == TableSubChannel.TYPE_INVITE)
                channel_type = "Invite";
            else if (channelType == TableSubChannel.TYPE_EVENT)
                channel_type = "Event";
            else if (channelType == TableSubChannel.TYPE_CITY)
                channel_type = "Place";
            else if (channelType == TableSubChannel.TYPE_INTEREST)
                channel_type = "Interest";
            else if (channelType == TableSubChannel.TYPE_SUBCHANNEL)
                channel_type = "Sub";

            String url = URL+"2/channels/"+getUserID()+"/mainscreen/"+String.valueOf(channelId) + "/"+String.valueOf(subchannelId)+"/"+channel_type;
            server = new MasterServer(url, MasterServer.CON_TYPE_GET);

            setInitParam();

            if (fcode!=null && !fcode.isEmpty())
                server.addFormField("city", fcode);

            String r = server.finish_String();
            if (r!=null && !r.isEmpty()) {
            
	            result = gson.fromJson(r, SubChannel.class);
	            
	            if (result!=null) {
	                result.setId(subchannelId);
	                result.setChannel_id(channelId);
	                result.setChannel_type(channelType);
	                result.setCityCode(fcode);
	                
	                TableSubChannel tableSubChannel = new TableSubChannel(context);
	                tableSubChannel.insert(result);
	            }
            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Walks every page of the user's channels from cursor 0 and inserts each page into
     * TableMyChannel, which is not cleared first. It stops when "next" is 0, the reply is empty,
     * or an exception occurs. Always returns true. Example: replies with next 20 and then next 0
     * make two requests.
     */
    public boolean getMyChannel(){
        int next=0;
        String channels;
        boolean run;

        run=true;

        TableMyChannel table = new TableMyChannel(context);

        while (run) {
            try {
                String url = URL + "2/channels/" + getUserID() + "/mychannels/from/"+String.valueOf(next)+"/+";
                server = new MasterServer(url, MasterServer.CON_TYPE_GET);
                setInitParam();

                String r = server.finish_String();
                if (r!=null && !r.isEmpty()) {

	                JSONObject json = new JSONObject(r);
	
	                next = json.getInt("next");
	                if (next==0) {
	                	run = false;
	                }
	
	                channels = json.getString("channels");
	                
	                MyChannel[] channel = gson.fromJson(channels, MyChannel[].class);
	                table.insert(new ArrayList<MyChannel>(Arrays.asList(channel)));
                }
                else {
                	run = false;
                }
            } catch (Exception e) {
                checkError(e.getMessage());
                break;
            }
        }
        return true;
    }

    /**
     * Reports a channel, with subchannel 0 in the path, the report text in "text" and the optional
     * city.
     */
    public boolean ChannelReport(int channel_id, String com_report, String fcode){
        boolean result = false;

        try {
            String url = URL + "2/channels/" + getUserID() + "/report/" + String.valueOf(channel_id) + "/0";
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            server.addFormField("text", com_report);
            setInitParam();

            if (fcode!=null && !fcode.isEmpty())
                server.addFormField("city", fcode);

            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Reports a subchannel through the same endpoint as ChannelReport, with the real subchannel
     * id.
     */
    public boolean SubchannelReport(int channel_id, int subChannel_id, String com_report, String fcode){
        boolean result = false;

        try {
            String url = URL + "2/channels/" + getUserID() + "/report/" + String.valueOf(channel_id) +"/" + String.valueOf(subChannel_id);
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            server.addFormField("text", com_report);
            setInitParam();

            if (fcode!=null && !fcode.isEmpty())
                server.addFormField("city", fcode);

            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Pings presence in a channel; the path carries subchannel 0 and the gender initial, and no
     * body is sent.
     */
    public boolean channelActive(Channel channel){
        boolean result = false;
        try {
            String url = URL + "2/ping/" + getUserID() + "/in/" + String.valueOf(channel.getChannel_id()) + "/0/" + me.getGenderInitial();
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            setInitParam();

            server.finish_String();

            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Presence ping for a subchannel, with the same path shape as channelActive.
     */
    public boolean subchannelActive(SubChannel subchannel){
        boolean result = false;
        try {
            String url = URL + "2/ping/" + getUserID() + "/in/" + String.valueOf(subchannel.getChannel_id()) + "/" + String.valueOf(subchannel.getId()) + "/" + me.getGenderInitial();
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            setInitParam();

            server.finish_String();

            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Looks up suggested channels for a set of interest ids without an auth header. The reply
     * array is parsed twice: Gson fills the plain fields, then org.json walks the same array by
     * position to fill owner and users through LoganSquare, so element i of the reply matches
     * result.get(i). A null interest_list throws and returns null.
     */
    public ArrayList<Channel> getChannelSuggested(ArrayList<Interest> interest_list){
        ArrayList<Channel> result=null;

        try {
            String url = URL + "2/un/tease/channels/GET";
            server = new MasterServer(url, MasterServer.CON_TYPE_POST);
            ArrayList<Integer> arrayList = new ArrayList<Integer>();
            for (Interest i:interest_list) {
                arrayList.add(i.getId());   
            }
            server.addFormField("interest_ids", arrayList);

            String r = server.finish_String();

            Channel[] channels = gson.fromJson(r, Channel[].class);
            result = new ArrayList<Channel>(Arrays.asList(channels));

            JSONArray jsonArray = new JSONArray(r);
            if(result != null && result.size() > 0){
                int c_array = 0;
                for (Channel c : result){
                    JSONObject object = jsonArray.getJSONObject(c_array);
                    
                    c.setOwner(LoganSquare.parse(object.getString("owner"), fbUser.class));
                    c.setUsers((ArrayList) LoganSquare.parseList(object.getString("users"), fbUser.class));
                    
                    c_array++;
                }
            }

        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Fetches invite details without an auth header and returns the raw reply, or an empty string
     * on failure.
     */
    public String getChannelInviteDetail(String inviterId, String channelId, String subchannelId){

        String result="";

        try {
            String url = URL + "2/un/tease/invite/by/"+inviterId+"/to/"+channelId+"/"+subchannelId;
            server = new MasterServer(url, MasterServer.CON_TYPE_GET);

            result = server.finish_String();

        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Registers an invite for the signed-in user; the time is in seconds since the epoch, while
     * clearChatRoom sends milliseconds.
     */
    public String registerChannelInvite(String inviterId, String channelId, String subchannelId){

        String result="";

        try {
            long time = System.currentTimeMillis()/1000L;
            String url = URL + "2/channels/"+getUserID()+"/register_invite/at/"+String.valueOf(time)+"/by/"+inviterId+"/to/"+channelId+"/"+subchannelId;
            server = new MasterServer(url, MasterServer.CON_TYPE_GET);

            setInitParam();

            result = server.finish_String();

        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Declines an invite by sending a DELETE on the inviter/channel/subchannel path.
     */
    public boolean rejectInviteChannel(int user_id, int channelId, int subchannelId){
        boolean result = false;

        try {
          String url = URL + "2/channels/"+getUserID()+"/invite/by/"+String.valueOf(user_id)+"/to/"+String.valueOf(channelId)+"/"+ String.valueOf(subchannelId);          
            server = new MasterServer(url, MasterServer.CON_TYPE_DELETE);
            setInitParam();

            server.finish_String();
            result = true;
        } catch (Exception e) {
        	e.printStackTrace();
            checkError(e.getMessage());
        }

        return result;
    }


    // Setting

    public boolean Deactivate(String reason){
        // Deactivates the account by posting the reason to a path that ends in DELETE.
        boolean result = false;

        try {
            String user_id = getUserID();
            String url = URL + "2/profiles/"+user_id+"/DELETE";
            server = new MasterServer(url, MasterServer.CON_TYPE_POST, MasterServer.ENC_JSON);
            setInitParam();

            server.addFormField("reason",reason);

            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    /**
     * Returns true only when the reply holds "available" set to true; a missing key, bad JSON or a
     * failed request gives false.
     */
    public boolean TestUsername(String username){
        boolean result = false;

        try {
            String user_id = getUserID();

            String url = URL + "2/profiles/"+user_id+"/test_availability/"+username;
            server = new MasterServer(url, MasterServer.CON_TYPE_GET);
            setInitParam();

            String r = server.finish_String();
            JSONObject json = new JSONObject(r);

            if (json.has("available"))
                result = json.getBoolean("available"); //false: Username is already Registered

        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }

    /**
     * Reports another user, with the message sent as "text" in a JSON body.
     */
    public boolean ReportUser(String user_id, String report_message){
        boolean result = false;

        try {
            String my_user_id = getUserID();

            String url = URL + "2/profiles/"+my_user_id+"/report/"+user_id;
            server = new MasterServer(url, MasterServer.CON_TYPE_POST, MasterServer.ENC_JSON);
            setInitParam();

            server.addFormField("text", report_message);

            server.finish_String();
            result = true;
        } catch (Exception e) {
            checkError(e.getMessage());
        }
        return result;
    }
    
    //===========
    
    public boolean download(String url, File file) {
    	// Saves the contents of a URL to a file without an auth header. Only IOException is caught
    	// and checkError is not called, so other runtime exceptions reach the caller.
    	boolean result = false;
        try {    	
        	server = new MasterServer(url, MasterServer.CON_TYPE_GET);
        	server.finish_save_file(file);
        	result = true;
        } catch (IOException e) {
		}
    	return result;
    }

    /**
     * Asks the IP-to-city service named in ConstantValues, without an auth header. Returns its
     * "city" value, or an empty string when the key is missing or the call fails.
     */
    public String getCurrentCity() {
        String result = "";

        try {
            String url = ConstantValues.IpCityURL();

            server = new MasterServer(url, MasterServer.CON_TYPE_GET);

            String r = server.finish_String();

            JSONObject json = new JSONObject(r);
            if (json.has("city")) {
                result = json.getString("city");
            }
        } catch (Exception e) {
            checkError(e.getMessage());
        }

        return result;
    }

    //================

    private void forceLogout() {
        // Clears the saved token, so later setInitParam calls send a bearer header without a
        // token, and raises the force-logout flag in StoreData.
        StoreData.SaveToken(context, "");
        StoreData.setForceLogout(context, true);
    }
    
    /**
     * Acts only on messages containing "Unable to resolve host" or "404"; other messages and null
     * are ignored, and the method returns false. For a matching message, the dialog opens only
     * while the show-error flag is unset, and the user is logged out every time. Returns true when
     * it acts; the callers here ignore the result.
     */
    private boolean checkError(String error) {
    	boolean result = false;
        if (error != null && (error.contains("Unable to resolve host") || error.contains("404"))) {
            if (!StoreData.isShowError(context)) {    
            	Intent intent=new Intent(context, ActivityDialogMessages.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the stored context need not be an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	context.startActivity(intent);
                StoreData.setShowError(context, true);
            }
            forceLogout();
            result = true;
        }
        return result;
    }
    
    /**
     * Uses the me snapshot from the constructor; a null snapshot makes every call that needs it
     * throw, and that exception goes to the caller's catch.
     */
    private String getUserID() {
        return String.valueOf(me.getId());
    }
    
    private boolean CheckConnection() {
        return false;
    }

    /**
     * Must run after server has been assigned the new connection, since it adds the header to
     * whatever connection the field holds at that moment.
     */
    private void setInitParam() throws JSONException {
        server.addHeaderField("Authorization", "Bearer " + StoreData.getToken(context));
    }
}
