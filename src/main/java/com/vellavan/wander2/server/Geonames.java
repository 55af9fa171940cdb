/*
 * Looks up places through the GeoNames web service and area bounds through a geocoding service.
 * Each request is a GET sent through MasterServer with form fields, and the reply is read back as
 * a string and parsed as JSON. The list under the "geonames" key is mapped to GeoNamesLocation
 * objects with LoganSquare. The coordinate hierarchy makes two calls: it first finds the nearest
 * place, then asks for that place's ancestor chain by id. hierarchyLocation converts those results
 * into Location objects. IO and JSON failures are printed, and the method returns null instead of
 * throwing.
 */
package com.vellavan.wander2.server;

import com.bluelinelabs.logansquare.LoganSquare;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.vellavan.wander2.ConstantValues;
import com.vellavan.wander2.model.GeoNamesLocation;
import com.vellavan.wander2.model.Location;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Geonames {
    /**
     * Static, so every instance shares one host. The endpoint fields below are built from it when
     * an instance is created.
     */
    static String host=ConstantValues.GeonamesHost();
    /**
     * Sent as the "username" field with every GeoNames request.
     */
    String userName="YOUR_GEONAMES_USERNAME";

    String hierarchyLocationURL=host+"/findNearbyPlaceNameJSON";
    String hierarchyURL=host+"/hierarchyJSON";
    String searchURL =host+"/search";
    String googleCodeURL =ConstantValues.GeocodeURL();

    public Geonames() {}


    /**
     * Prefix search: it asks for names starting with searchTerm, in English, at most one row,
     * limited to the listed feature codes. It returns null on failure or when the "geonames" text
     * is empty.
     */
    public ArrayList<GeoNamesLocation> search(String searchTerm){
        ArrayList<GeoNamesLocation> result=null;

        try {
            MasterServer server=new MasterServer(searchURL,MasterServer.CON_TYPE_GET);
            server.addFormField("username",userName);
            server.addFormField("name_startsWith", searchTerm);
            server.addFormField("type","json");
            server.addFormField("style","medium");
            server.addFormField("maxRows","1");
            server.addFormField("lang","en");
            server.addFormField("operator","AND");
            // The feature codes are passed as a single array field, and MasterServer handles how
            // it is encoded.
            server.addFormField("featureCode",new String[]{"ADM1","ADM2","ADM3","ADM4","ADM5","PPL","CONT"});
            String r=server.finish_String();
            JSONObject obj=new JSONObject(r);
            // getString returns the array as JSON text for LoganSquare to parse. A missing key
            // throws JSONException, and the method then returns null.
            String j = obj.getString("geonames");
            if (j!=null && j.length()>0){
                result= (ArrayList) LoganSquare.parseList(j,GeoNamesLocation.class);
            }

            //if no result, null is returned. The caller then has to deal with what to do after failed attempt.
        } catch (JSONException e) {
            e.printStackTrace();
            } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }



    /**
     * Same query as search, except the term is sent as "q" instead of "name_startsWith".
     */
    public ArrayList<GeoNamesLocation> searchTest(String searchTerm){
        ArrayList<GeoNamesLocation> result=null;

        try {
            MasterServer server=new MasterServer(searchURL,MasterServer.CON_TYPE_GET);
            server.addFormField("username",userName);
            server.addFormField("q", searchTerm);
            server.addFormField("type","json");
            server.addFormField("style","medium");
            server.addFormField("maxRows","1");
            server.addFormField("lang","en");
            server.addFormField("operator","AND");
            server.addFormField("featureCode",new String[]{"ADM1","ADM2","ADM3","ADM4","ADM5","PPL","CONT"});
            String r=server.finish_String();
            JSONObject obj=new JSONObject(r);
            String j = obj.getString("geonames");
            if (j!=null && j.length()>0){
                result= (ArrayList) LoganSquare.parseList(j,GeoNamesLocation.class);
            }

            //if no result, null is returned. The caller then has to deal with what to do after failed attempt.
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Two requests: the nearest place to the point, then the ancestor chain of that place.
     */
    public ArrayList<GeoNamesLocation> hierarchy(double lat,double lng) {
        ArrayList<GeoNamesLocation> result = null;

        try {
            MasterServer server = new MasterServer(hierarchyLocationURL, MasterServer.CON_TYPE_GET);
            server.addFormField("username", userName);
            server.addFormField("lat", String.valueOf(lat));
            server.addFormField("lng", String.valueOf(lng));
            String r = server.finish_String();
            JSONObject obj = new JSONObject(r);
            String j = obj.getString("geonames");
            // Only the first, nearest entry is used. An empty or null list leaves the result null.
            ArrayList<GeoNamesLocation> r1 = (ArrayList) LoganSquare.parseList(j, GeoNamesLocation.class);
            if (r1 != null && !r1.isEmpty()) {
                // The id overload has already removed its first entry.
                result = hierarchy(r1.get(0).getGeonameId());
            }

            if (result != null && !result.isEmpty()) {
                // A second entry is removed here. A five-entry chain from the id call becomes four
                // there and three here.
                result.remove(0); //remove first entry
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the chain with its first entry removed. An empty parsed list is returned empty, not
     * null.
     */
    public ArrayList<GeoNamesLocation> hierarchy(int geonamesId){
        ArrayList<GeoNamesLocation> result=null;

        try {
            MasterServer server=new MasterServer(hierarchyURL,MasterServer.CON_TYPE_GET);
            server.addFormField("username",userName);
            server.addFormField("geonameId",String.valueOf(geonamesId));
            String r=server.finish_String();
            JSONObject obj=new JSONObject(r);
            String j = obj.getString("geonames");
            result= (ArrayList) LoganSquare.parseList(j,GeoNamesLocation.class);
            if (result!=null && !result.isEmpty()){
                result.remove(0); //remove first entry
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    public ArrayList<Location> hierarchyLocation(int geonamesId){
        ArrayList<Location> result=null;
        // Returns null when the lookup failed or found nothing. convert runs only on a non-empty
        // list.
        ArrayList<GeoNamesLocation> r1=hierarchy(geonamesId);
        if (r1!=null)
        {
            if (!r1.isEmpty())
                result=convert(r1);
        }
        return result;
    }

    /**
     * The float coordinates widen to double for the request.
     */
    public ArrayList<Location> hierarchyLocation(float lat,float lng){
        ArrayList<Location> result=null;
        ArrayList<GeoNamesLocation> r1=hierarchy(lat,lng);
        if (r1 != null) {
            if (!r1.isEmpty())
                result = convert(r1);
        }
        return result;
    }

    /**
     * A null input gives an empty list, never null. Each entry becomes one Location, in the same
     * order.
     */
    public static ArrayList<Location> convert(ArrayList<GeoNamesLocation> data){
        ArrayList<Location> result=new ArrayList<>();
        if (data!=null){
            for (GeoNamesLocation g:data) {
                result.add(new Location(g));
            }
        }
        return result;
    }




    //Using google geocode to get borders
    public LatLngBounds getBorder(String name){
        // Returns null on IO or JSON errors. This includes an empty results array, because
        // getJSONObject(0) then throws.
        LatLngBounds result=null;
        try {
            MasterServer server=new MasterServer(googleCodeURL,MasterServer.CON_TYPE_GET);
            server.addFormField("address",name);
            server.addFormField("sensor","true");
            String r=server.finish_String();
            // Only the first geocoding result is used.
            JSONObject obj=new JSONObject(r).getJSONArray("results").getJSONObject(0).getJSONObject("geometry");
            // If the geometry has neither key, obj stays the geometry itself. The northeast lookup
            // then throws JSONException, and the method returns null.
            if (obj.has("bounds"))
                obj=obj.getJSONObject("bounds"); //first try to get bounds. If not available, use viewport
            else if (obj.has("viewport"))
                obj=obj.getJSONObject("viewport");
            JSONObject ne=obj.getJSONObject("northeast");
            LatLng ne_p=new LatLng(ne.getDouble("lat"),ne.getDouble("lng"));
            JSONObject sw=obj.getJSONObject("southwest");
            LatLng sw_p=new LatLng(sw.getDouble("lat"), sw.getDouble("lng"));

            // LatLngBounds takes the southwest corner first, then the northeast.
            result=new LatLngBounds(sw_p, ne_p);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}
