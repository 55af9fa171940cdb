/*
 * Wraps Localytics analytics calls and holds the screen and event names used with them as static
 * strings. A user's age and gender can be turned into attribute maps, sent as profile attributes,
 * or set as custom dimensions. reportScreen tags a screen. reportAnalyticsEvent tags an event with
 * a caller-supplied map, after optionally adding one extra key/value pair to it.
 */
package com.vellavan.wander2.server;

import com.vellavan.wander2.model.fbUser;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Map;

public class Analytic {

    /**
     * Screen names passed to reportScreen. These fields are public, static and not final, so any
     * code can reassign them.
     */
    public static String OnBoarding="Onboarding_Screen";
    public static String Login="Login_Screen";
    public static String Destination="Destination_Screen";
    public static String Sidebar="Sidebar_Screen";
    public static String Browse="Browse_Screen";
    public static String Browse_Empty="Browse_Empty_Screen";
    public static String Browse_Detailed="Browse_Detailed_Screen";
    public static String Match="Match_Screen";
    public static String Messages="Messages_Screen";
    public static String WanderList="WanderList_Screen";
    public static String Profile="Profile_Screen";
    public static String EditProfile="Profile_Edit_Screen";
    public static String EditPhoto="Profile_Photo_Edit_Screen";
    public static String Settings="Settings_Screen";
    public static String Locations="Locations_Screen";

    /**
     * Event names meant for reportAnalyticsEvent.
     */
    public static String EventOnBoarding="Complete On Boarding";
    public static String EventTutorial="Complete Tutorial";
    public static String EventDestinationChange="Change Destination";
    public static String EventWanderList="WanderList Profile";
    public static String EventChatBalloon="Chat Icon Tapped";
    public static String EventMatch="Exit Bon Voyage";


    /**
     * Age becomes text, so age 27 is stored as "27". The user must not be null.
     */
    public static Map<String,String> getAttribute(fbUser user){
        Map<String, String> reply=new HashMap<String, String>();
        reply.put("Age", String.valueOf(user.getAge()));
        reply.put("Gender",user.getGender());

        return reply;
    }

    /**
     * Uses the same keys as getAttribute but keeps age as an Integer object instead of text.
     */
    public static Map<String,Object> getDimension(fbUser user){
        Map<String, Object> reply=new HashMap<String, Object>();
        reply.put("Age",new Integer(user.getAge()));
        reply.put("Gender",user.getGender());

        return reply;
    }




    public static void setProfile(fbUser user){

        // A null user sends nothing.
        if (user!=null) {
            Localytics.setProfileAttribute("Age",user.getAge());
            Localytics.setProfileAttribute("Gender",user.getGender());
        }
    }

    /**
     * Dimension 0 always gets the gender. Dimension 1 gets the age as text only when the age is
     * above zero, so an age of 0 sends nothing for it.
     */
    public static void setCustomDimensios(fbUser user){

        Localytics.setCustomDimension(0, user.getGender());

        if (user.getAge()>0)
            Localytics.setCustomDimension(1, String.valueOf(user.getAge()));
    }

    public static void reportScreen(String screen){
        Localytics.tagScreen(screen);
    }

    public static void reportAnalyticsEvent(String eventName, Map<String, String> attribute, String key, String value){

        // The pair is added only when both key and value are non-null and non-empty. The map is
        // changed in place, so the caller's map keeps the added entry afterwards.
        if (key!=null && !key.isEmpty() && value!=null && !value.isEmpty())
            attribute.put(key,value);

        Localytics.tagEvent(eventName, attribute);
    }
}
