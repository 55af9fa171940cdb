/*
 * Keeps the app's session and screen state as key/value pairs through Store. Each setting has a
 * static getter and setter pair keyed by one of the private constants. Flags are stored as the
 * ints 0 and 1, lists as comma-joined text or LoganSquare JSON, and the user record as raw JSON
 * that is parsed on each read. Several readers fall back to a default when nothing usable is
 * stored, and some of them also write that default back. Clear resets the keys, clears the
 * preferences and then deletes the files in the app's shared_prefs directory.
 */
package com.vellavan.wander2.data;

import android.content.Context;
import android.content.pm.PackageManager;

import com.bluelinelabs.logansquare.LoganSquare;
import com.vellavan.wander2.Activity.Main;
import com.vellavan.wander2.model.Interest;
import com.vellavan.wander2.model.Location;
import com.vellavan.wander2.model.fbUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Only static methods; each one passes its Context straight to Store, and only some of them check
 * that Context for null first.
 */
public class StoreData {

   /**
    * These literals are the names under which values are persisted, so renaming one leaves values
    * saved under the old name unreachable.
    */
   private static String KEY_SHARED_TOKEN = "my_shared_token";
   private static String KEY_SHARED_INT = "int";
   
   private static String KEY_SHARED_ID = "id";
   private static String KEY_SHARED_SEARCH_LOCATIONS = "search_location";
   private static String KEY_SHARED_ME = "me";
   private static String KEY_SHARED_PAGES = "pages";
   private static String KEY_SHARED_USER_ID = "user_id";
   /**
    * The notification keys hold 1 for show and 0 for hide; their readers count only exactly 1 as
    * on.
    */
   private static String KEY_SHARED_NOTIFICATION_MSG = "notfication_msg";
   private static String KEY_SHARED_NOTIFICATION_QUESTION = "notfication_question";
   
   
   private static String KEY_SHARED_NOTIFICATION_INVITE = "notfication_invite";
   private static String KEY_SHARED_NOTIFICATION_MANTION = "notfication_mantion";
   
   /**
    * Holds epoch milliseconds as a long, where 0 means no language refresh has been recorded yet.
    */
   private static String KEY_SHARED_LANGUAGE_TIME = "language_time";
   
   private static String KEY_SHARED_FORCE_LOGOUT = "force_logout";
   
   private static String KEY_SHARED_BROWSE_PAGES = "browse_pages";
   private static String KEY_SHARED_VERSION = "version";
   
   private static String KEY_SHARED_ACTIVITY_COUNT = "activity_count";
   private static String KEY_SHARED_SHOW_ERROR = "show_error";
   private static String KEY_SHARED_NEW_CHAT = "new_chat";
   private static String KEY_SHARED_PEOPLE_LEVEL = "people_level";
   private static String KEY_SHARED_INIT = "init";
   private static String KEY_SHARED_INIT_VERSION = "init_v";
   private static String KEY_SHARED_BROWSE_AUTOLOAD = "browse_autoload";
   
   private static String KEY_SHARED_BROWSE_PATH = "browse_path";
   private static String KEY_SHARED_BROWSE_NAME = "browse_name";
   /**
    * Unlike the other counters, this key holds a string of comma-separated ints rather than an
    * int.
    */
   private static String KEY_SHARED_BROWSE_COUNT = "browse_count";
   
   private static String KEY_SHARED_CHANNEL_MUTE = "channel_mute";
   
   private static String KEY_SHARED_SELECT_INTERESTS = "select_interest";
   
   private static String KEY_SHARED_DEEPLINK_PARAMETER = "deeplink_parameter";
   
   /**
    * The four channel page keys hold ints, and their getters default to 0.
    */
   private static String KEY_SHARED_PAGE_INVITE = "server_page_invite";
   private static String KEY_SHARED_PAGE_EVENT= "server_page_event";
   private static String KEY_SHARED_PAGE_CITY = "server_page_city";
   private static String KEY_SHARED_PAGE_INTEREST = "server_page_interest";
   private static String KEY_SHARED_NEW_MYCHANNEL_CHAT = "new_mychannel_chat";
   private static String KEY_SHARED_CHANNEL_CITY = "channel_city";
   
   /**
    * Resets every listed key to its empty or default value, then wipes the preferences and their
    * backing files, so nothing saved here survives the call.
    */
   public static void Clear(Context c){

      Store.save(c,KEY_SHARED_TOKEN,"");
      Store.save(c,KEY_SHARED_SEARCH_LOCATIONS,"");
      Store.save(c,KEY_SHARED_ME,"");
      Store.save(c,KEY_SHARED_PAGES,Main.PAGE_CHANNEL);
      Store.save(c,KEY_SHARED_USER_ID,"");
      Store.save(c, KEY_SHARED_NOTIFICATION_MSG, 1);
      Store.save(c, KEY_SHARED_NOTIFICATION_QUESTION, 1);
      Store.save(c, KEY_SHARED_NOTIFICATION_INVITE, 1);
      Store.save(c, KEY_SHARED_NOTIFICATION_MANTION, 1);
      Store.save(c,KEY_SHARED_LANGUAGE_TIME,0L);
      Store.save(c,KEY_SHARED_FORCE_LOGOUT,0);
      Store.save(c,KEY_SHARED_BROWSE_PAGES,0);
      Store.save(c,KEY_SHARED_VERSION,"");
      Store.save(c,KEY_SHARED_ACTIVITY_COUNT,0);
      Store.save(c,KEY_SHARED_SHOW_ERROR,0);
      Store.save(c,KEY_SHARED_NEW_CHAT,0);
      Store.save(c,KEY_SHARED_PEOPLE_LEVEL,0);
      Store.save(c,KEY_SHARED_INIT,0);
      Store.save(c,KEY_SHARED_INIT_VERSION,"");
      Store.save(c,KEY_SHARED_BROWSE_AUTOLOAD,0);
      Store.save(c,KEY_SHARED_BROWSE_PATH,"");
      Store.save(c,KEY_SHARED_BROWSE_NAME,"");
      Store.save(c,KEY_SHARED_BROWSE_COUNT,"");
      
      Store.save(c,KEY_SHARED_SELECT_INTERESTS,"");
      
      // The channel mute flag, the my-channel chat flag, the channel city and the deeplink
      // parameter are not reset here; the clear below removes them.
      Store.save(c,KEY_SHARED_PAGE_INVITE,0);
      Store.save(c,KEY_SHARED_PAGE_EVENT,0);
      Store.save(c,KEY_SHARED_PAGE_CITY,0);
      Store.save(c,KEY_SHARED_PAGE_INTEREST,0);
      
      // commit writes the clear synchronously, so it finishes before the files below are deleted.
      Store.getPrefs(c).edit().clear().commit();
      
    
      //clear store
      File sharedPreferenceFile = new File(c.getApplicationInfo().dataDir + "/shared_prefs/");
      File[] listFiles = sharedPreferenceFile.listFiles();
      // listFiles returns null when the directory is missing or unreadable, and the empty array
      // keeps the loop from dereferencing null. Every file in the directory is deleted, not only
      // the one Store writes.
      for (File file : listFiles != null ? listFiles : new File[0]) {
         file.delete();
      }
   }

   public static void setLanguageTime(Context c){
      long time = System.currentTimeMillis();
      Store.save(c,KEY_SHARED_LANGUAGE_TIME,time);
   }
   
   /**
    * Returns the stored time, or a fixed calendar date built here when the stored value is 0 or
    * negative.
    */
   public static Date getLanguageTime(Context c){
      long time = Store.getLong(c,KEY_SHARED_LANGUAGE_TIME,0);
      Calendar calendar= new GregorianCalendar(2013,Calendar.JANUARY,1);
      Date date = calendar.getTime();
      if(time > 0)
         date = new Date(time);
      
      return date;
   }
   
   public static boolean isLanguageUpdate(Context c){
      boolean result = false;
      long c_time = System.currentTimeMillis();
      long time = Store.getLong(c,KEY_SHARED_LANGUAGE_TIME,0);
      // The limit is 604,800,000 ms, which fits in an int. With no stored time (0) the difference
      // is the whole current epoch time, so the result is true until setLanguageTime has run.
      if((c_time - time) > (60*60*24*1000*7))  //every 7 days
         result = true;
      
      return result;
   }
   
  // KEY_SHARED_BROWSE_PAGES
   public static int getBrowsePages(Context c){
      int pages = 0;
      // Defaults to 0 when nothing is stored.
      pages = Store.getInt(c,KEY_SHARED_BROWSE_PAGES,0);
      return pages;
   }

   public static void setBrowsePages(Context c, int pages){
      if(c != null)
         Store.save(c, KEY_SHARED_BROWSE_PAGES, pages);
   }
   
   public static String getBrowsePath(Context c){
      String path = Store.getString(c,KEY_SHARED_BROWSE_PATH);
      return path;
   }
   
   public static void setBrowsePath(Context c,String path){
      if(c !=null)
         Store.save(c, KEY_SHARED_BROWSE_PATH, path);
   }
   
   public static String getBrowseName(Context c){
      String path = Store.getString(c,KEY_SHARED_BROWSE_NAME);
      return path;
   }
   
   public static void setBrowseName(Context c,String name){
      if(c !=null)
         Store.save(c, KEY_SHARED_BROWSE_NAME, name);
   }
   
   /**
    * Parses the string written by setBrowseCount back into a list, for example "3,5,7" gives [3,
    * 5, 7]. A null or empty value gives an empty list, not null.
    */
   public static ArrayList<Integer> getBrowseCount(Context c){
      ArrayList<Integer> count = new ArrayList<Integer>();
      String s_count =  Store.getString(c,KEY_SHARED_BROWSE_COUNT);
      if(s_count != null && !s_count.isEmpty()){
         // split drops trailing empty strings, and the check below skips empty middle entries, so
         // "3,,5" gives [3, 5].
         String[] a_count = s_count.split(",");
         for(int i=0;i<a_count.length;i++){
            if(a_count[i] != null && ! a_count[i].isEmpty())
               count.add(Integer.valueOf(a_count[i]));
         }
      }
      return count;
   }
   
   /**
    * Joins the list with commas, so [3, 5, 7] becomes "3,5,7". A null or empty list stores "",
    * which getBrowseCount reads back as an empty list.
    */
   public static void setBrowseCount(Context c,ArrayList<Integer> count){
      String value = "";
      if(count != null && !count.isEmpty()){
         for(int i=0;i<count.size();i++ ){
            value += String.valueOf(count.get(i))+",";
         }
         // Only reached for a non-empty list, so value ends with a comma and has at least two
         // characters to cut from.
         value = value.substring(0, value.length()-1);  // remove last "," character
      }
      Store.save(c, KEY_SHARED_BROWSE_COUNT, value);
   }
   
   /**
    * Keeps a running count of active activities: true adds one, false takes one away. The count is
    * stored back after each call.
    */
   public static void ActivityCount(Context c,boolean isAdded){
      int count = Store.getInt(c, KEY_SHARED_ACTIVITY_COUNT, 0);
      if(isAdded){
         count++;
         // Covers a stored negative count and int overflow. For example, a count of
         // Integer.MAX_VALUE wraps to MIN_VALUE on increment and is reset to 1.
         if(count <= 0)
            count = 1;
      }
      else{
         count--;
         // Clamps at zero, so an extra decrement cannot make isAppActive read a negative count.
         if(count < 0)
            count = 0;
      }
      Store.save(c, KEY_SHARED_ACTIVITY_COUNT, count);  
   }
   
   public static void setActivityCount(Context c,int count){
      Store.save(c, KEY_SHARED_ACTIVITY_COUNT, count);
   }
   
   public static boolean isAppActive(Context c ){
      boolean active = false;
      int count = Store.getInt(c, KEY_SHARED_ACTIVITY_COUNT, 0);
      // Any count above zero counts as active.
      active = (count>0);
      return active;
   }
   
   public static int getActivityCount(Context c ){
      // Unlike the other reads of this key, it passes no explicit default and returns whatever
      // Store.getInt gives for a missing key.
      int count = Store.getInt(c, KEY_SHARED_ACTIVITY_COUNT);
      return count;
   }
   
   
   
   public static boolean isLogin(Context c){
      boolean result = false;
      String data = Store.getString(c,KEY_SHARED_TOKEN);
      // A token made only of whitespace counts as logged out.
      if(data != null && data.trim().length() > 0)
         result = true;
      return result;
   }
   
   public static String getServerVersion(Context c ){
      String data = Store.getString(c,KEY_SHARED_VERSION);
      // A missing or empty stored version falls back to the installed package's versionName.
      if(data == null || data.length() == 0 ){
         try {
            data = c.getPackageManager()
                  .getPackageInfo(c.getPackageName(), 0).versionName;
         } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            data = "";
         }
         // Caches the fallback. When the package lookup fails, "" is stored, and since that is
         // still empty the next call tries the lookup again.
         Store.save(c, KEY_SHARED_VERSION, data);
      } 
      return data;
   }

   public static void setServerVersion(Context c  , String v){
      Store.save(c, KEY_SHARED_VERSION, v);
   }
   
   //notificationMesssage
   public static void setNotificationMessages(Context c,boolean isShow){
      if(isShow)
         Store.save(c, KEY_SHARED_NOTIFICATION_MSG, 1);
      else
         Store.save(c, KEY_SHARED_NOTIFICATION_MSG, 0);
   }
   
   public static boolean isNotificationMsg(Context c ){
      boolean result = false;
      int v = 1;
      try {
         // Reads with a default of 1, so a missing key means notifications are shown.
         v = Store.getInt(c, KEY_SHARED_NOTIFICATION_MSG,1);
      } catch (Exception e) {
         // If the read throws, the key is rewritten as 1, and v stays at its initial 1, so the
         // method reports true.
         Store.save(c, KEY_SHARED_NOTIFICATION_MSG,1);  //true
      } 
      if(v == 1)
         result = true;
      return result;
   }
   
   //notification invite
   public static void setNotificationInvite(Context c,boolean isShow){
      if(isShow)
         Store.save(c, KEY_SHARED_NOTIFICATION_INVITE, 1);
      else
         Store.save(c, KEY_SHARED_NOTIFICATION_INVITE, 0);
   }
   
   public static boolean isNotificationInvite(Context c ){
      boolean result = false;
      int v = 1;
      try {
         // Same pattern as the message flag: a default of 1, a rewrite of 1 on a failed read, and
         // only exactly 1 counts as true.
         v = Store.getInt(c, KEY_SHARED_NOTIFICATION_INVITE,1);
      } catch (Exception e) {
         Store.save(c,  KEY_SHARED_NOTIFICATION_INVITE,1);  //true
      } 
      if(v == 1)
         result = true;
      return result;
   }
   //notificationMantion
   public static void setNotificationMantion(Context c,boolean isShow){
      if(isShow)
         Store.save(c, KEY_SHARED_NOTIFICATION_MANTION, 1);
      else
         Store.save(c, KEY_SHARED_NOTIFICATION_MANTION, 0);
   }
   
   public static boolean isNotificationMantion(Context c ){
      boolean result = false;
      int v = 1;
      try {
         // Same default-on pattern for the mention flag.
         v = Store.getInt(c, KEY_SHARED_NOTIFICATION_MANTION,1);
      } catch (Exception e) {
         Store.save(c, KEY_SHARED_NOTIFICATION_MANTION,1);  //true
      } 
      if(v == 1)
         result = true;
      return result;
   }
   
   //new_chat
   public static boolean isNewChat(Context c ){
      boolean result = false;
      int v = 0;
      try {
         // Defaults to 0, and a failed read rewrites 0, so an unreadable flag reports no new chat.
         v = Store.getInt(c, KEY_SHARED_NEW_CHAT,0);
      } catch (Exception e) {
         Store.save(c, KEY_SHARED_NEW_CHAT,0);
      } 
      // Any positive value counts as new, not only the 1 that setNewChat writes.
      if(v > 0)
         result = true;
      return result;
   }
   
   public static void setNewChat(Context c,boolean isNew){
      if(isNew)
         Store.save(c, KEY_SHARED_NEW_CHAT, 1);
      else
         Store.save(c, KEY_SHARED_NEW_CHAT, 0);
   }
   
   //new_chat in my channel
   public static boolean isNewMyChannelChat(Context c ){
      boolean result = false;
      int v = 0;
      try {
         // Same pattern as isNewChat, applied to the my-channel key.
         v = Store.getInt(c, KEY_SHARED_NEW_MYCHANNEL_CHAT,0);
      } catch (Exception e) {
         Store.save(c, KEY_SHARED_NEW_MYCHANNEL_CHAT,0);
      } 
      if(v > 0)
         result = true;
      return result;
   }
   
   public static void setNewMyChannelChat(Context c,boolean isNew){
      if(isNew)
         Store.save(c, KEY_SHARED_NEW_MYCHANNEL_CHAT, 1);
      else
         Store.save(c, KEY_SHARED_NEW_MYCHANNEL_CHAT, 0);
   }
   
   //auto browse loading
   public static boolean isAutoLoad(Context c ){
      boolean result = false;
      int v = 0;
      try {
         // Auto-load is off unless a positive value is stored; a failed read resets the key to 0.
         v = Store.getInt(c, KEY_SHARED_BROWSE_AUTOLOAD,0);
      } catch (Exception e) {
         Store.save(c, KEY_SHARED_BROWSE_AUTOLOAD,0);
      } 
      if(v > 0)
         result = true;
      return result;
   }

   public static void setAutoLoad(Context c,boolean isAutoLoad){
      if(isAutoLoad)
         Store.save(c, KEY_SHARED_BROWSE_AUTOLOAD, 1);
      else
         Store.save(c, KEY_SHARED_BROWSE_AUTOLOAD, 0);
   }
   
   //Show in app error
   public static void setShowError(Context c,boolean isShowError){
      if(isShowError)
         Store.save(c, KEY_SHARED_SHOW_ERROR, 1);
      else
         Store.save(c, KEY_SHARED_SHOW_ERROR, 0);
   }
   
   public static boolean isShowError(Context c ){
      boolean result = false;
      int v = 0;
      try {
         v = Store.getInt(c, KEY_SHARED_SHOW_ERROR,0);
      } catch (Exception e) {
         Store.save(c, KEY_SHARED_SHOW_ERROR,0);
      } 
      // Only exactly 1 turns the error display on, while the chat flags above accept any positive
      // value.
      if(v == 1)
         result = true;
      return result;
   }
   
   //Logout
   public static void setForceLogout(Context c,boolean isForce){
      if(isForce)
         Store.save(c, KEY_SHARED_FORCE_LOGOUT, 1);
      else
         Store.save(c, KEY_SHARED_FORCE_LOGOUT, 0);
   }
   
   public static boolean isForceLogout(Context c ){
      boolean result = false;
      int v = 0;
      try {
         // A failed read resets the flag to 0, so an unreadable value never forces a logout.
         v = Store.getInt(c, KEY_SHARED_FORCE_LOGOUT,0);
      } catch (Exception e) {
         Store.save(c, KEY_SHARED_FORCE_LOGOUT,0);
      } 
      if(v == 1)
         result = true; 
      return result;
   }
   
   /**
    * Parses the stored JSON into an fbUser on every call. Returns null when nothing is stored, the
    * text is blank, or LoganSquare throws IOException.
    */
   public static fbUser getMe(Context c){
      fbUser user = null;
      
      String data = Store.getString(c,KEY_SHARED_ME);
      if(data != null && data.trim().length() > 0){
         try {
            user = LoganSquare.parse(data, fbUser.class);
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      return user;
   }

   /**
    * Stores the JSON text as given, without parsing it; text that cannot be parsed makes getMe
    * return null later.
    */
   public static void SaveMe(Context c,String me){
      Store.save(c, KEY_SHARED_ME, me);
   }

   
   public static int  getPages(Context c){
      // Main.PAGE_CHANNEL is the default both for a missing key and for a failed read, and Clear
      // also resets the key to this value.
      int pages = Main.PAGE_CHANNEL;
      try {
         pages = Store.getInt(c, KEY_SHARED_PAGES,Main.PAGE_CHANNEL);
      } catch (Exception e) {
         Store.save(c, KEY_SHARED_PAGES, pages);
      } 
      return pages;
   }

   public static void setPages(Context c, int pages){
      Store.save(c, KEY_SHARED_PAGES, pages);
   }
   
   public static void SaveSearchLocation(Context c, ArrayList<Location> locations){
      try {
         // On an IOException nothing is saved, so the previously stored locations stay in place.
         String l_string = LoganSquare.serialize(locations, Location.class);
         if(l_string != null)
            Store.save(c, KEY_SHARED_SEARCH_LOCATIONS,l_string);
      } catch (IOException e) {
         e.printStackTrace();
      }
      
   }

   /**
    * Returns null, not an empty list, when nothing is stored or parsing fails, so callers must
    * check for null.
    */
   public static ArrayList<Location> getSearchLocation(Context c){
      ArrayList<Location> locations = null;
      String l_string = Store.getString(c,KEY_SHARED_SEARCH_LOCATIONS);
      if(l_string != null && !l_string.isEmpty()){
         try {
            locations = (ArrayList<Location>) LoganSquare.parseList(l_string, Location.class);
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      
      return locations;
   }
   
   public static void SaveToken(Context c, String token){
      Store.save(c, KEY_SHARED_TOKEN, token);
   }
   
   public static String getToken(Context c ){
      String data = Store.getString(c,KEY_SHARED_TOKEN);
      return data;
   }
   
   //People level
   public static void setPeopleLevel(Context c ,int level){
      Store.save(c, KEY_SHARED_PEOPLE_LEVEL, level);
   }
   
   public static int getPeopleLevel(Context c){
      int level=0;
      
      // A null Context returns level 0 instead of reaching Store.
      if(c != null)
         level = Store.getInt(c, KEY_SHARED_PEOPLE_LEVEL,0);
      return level;
   }
   
   //KEY_SHARED_INIT_VERSION
   public static String getInitVersion(Context c){
      String data = Store.getString(c,KEY_SHARED_INIT_VERSION);
      // Only null triggers the write-back; an empty stored string is returned as it is.
      if(data == null ){
         Store.save(c, KEY_SHARED_INIT_VERSION, "");
         data =""; 
      } 
      return data;
   }
   
   public static void setInitVersion(Context c,String version){
      Store.save(c, KEY_SHARED_INIT_VERSION, version);
   }
   
   /**
    * Never returns null: a missing value or a parse failure leaves result null, and the check
    * below turns that into an empty list.
    */
   public static ArrayList<Interest> getSelectedInterest(Context c){
      ArrayList<Interest> result = null;
      //get from store
      String data = Store.getString(c, KEY_SHARED_SELECT_INTERESTS);
      //parse
      try {
         if(data != null)
            result = (ArrayList<Interest>) LoganSquare.parseList(data, Interest.class);
      } catch (IOException e) {
         e.printStackTrace();
      }
      if(result == null)
         result  = new ArrayList<Interest>();
      return result;
   }
   
   public static void setSelectedInterest(Context c,ArrayList<Interest> data){
      String data_s = "";
      //parse object to json
      try{
         if(data != null){
            // An empty list stores "" instead of the JSON text "[]".
            if(data.size() > 0 )
               data_s = LoganSquare.serialize(data, Interest.class);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
      Store.save(c, KEY_SHARED_SELECT_INTERESTS, data_s);
   }
     
   
   public static void setChannelPageInvite(Context c,int page){
      Store.save(c, KEY_SHARED_PAGE_INVITE, page);
   }
   
   public static int getChannelPageInvite(Context c){
      int page=0;
      
      // A null Context returns page 0; the event, city and interest getters below follow the same
      // rule.
      if(c != null)
         page = Store.getInt(c, KEY_SHARED_PAGE_INVITE,0);
      return page;
   }
   
   public static void setChannelPageEvent(Context c,int page){
      Store.save(c, KEY_SHARED_PAGE_EVENT, page);
   }
   
   public static int getChannelPageEvent(Context c){
      int page=0;
      
      if(c != null)
         page = Store.getInt(c, KEY_SHARED_PAGE_EVENT,0);
      return page;
   }
   
   public static void setChannelPageCity(Context c,int page){
      Store.save(c, KEY_SHARED_PAGE_CITY, page);
   }
   
   public static int getChannelPageCity(Context c){
      int page=0;
      
      if(c != null)
         page = Store.getInt(c, KEY_SHARED_PAGE_CITY,0);
      return page;
   }
   
   public static void setChannelPageInterest(Context c,int page){
      Store.save(c, KEY_SHARED_PAGE_INTEREST, page);
   }
   
   public static int getChannelPageInterest(Context c){
      int page=0;
      
      if(c != null)
         page = Store.getInt(c, KEY_SHARED_PAGE_INTEREST,0);
      return page;
   }
   
   //Channel mute
   public static void setChannelMute(Context c,boolean isMute){
      if(isMute)
         Store.save(c, KEY_SHARED_CHANNEL_MUTE, 1);
      else
         Store.save(c, KEY_SHARED_CHANNEL_MUTE, 0);
   }
   
   public static boolean isChannelMute(Context c ){
      boolean result = false;
      // Any positive stored value counts as muted.
      int count = Store.getInt(c, KEY_SHARED_CHANNEL_MUTE, 0);
      result = (count>0);
      return result;
   }
   
//KEY_SHARED_CHANNEL_CITY
   public static void setChannelCity(Context c,String cityCode){
      Store.save(c, KEY_SHARED_CHANNEL_CITY, cityCode);
   }
   
   public static String getChannelCity(Context c ){
      String cityCode = "";
      // A null Context returns "" without touching Store.
      if(c != null)
         cityCode = Store.getString(c, KEY_SHARED_CHANNEL_CITY);
      return cityCode;
   }
   
   public static void setDeeplinkParameter(Context c , String parameter){
      Store.save(c, KEY_SHARED_DEEPLINK_PARAMETER, parameter);
   }
   
   public static String getDeeplinkParameter(Context c){
      String data = Store.getString(c,KEY_SHARED_DEEPLINK_PARAMETER);
      return data;
   }
   
   public static void cleanDeeplinkParameter(Context c){
      // Stores "" rather than removing the key, so callers should treat an empty parameter as
      // none.
      Store.save(c, KEY_SHARED_DEEPLINK_PARAMETER, "");
   }
   
}
