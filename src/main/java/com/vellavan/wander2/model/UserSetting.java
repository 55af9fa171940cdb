package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.ArrayList;

/**
 * People-search settings. place is a place hierarchy, the searched place last; lat and lng are
 * that place's coordinates.
 */
@JsonObject
public class UserSetting {
    @JsonField String gender = "both";
    @JsonField int min_age = 18;
    @JsonField int max_age = 99;
    @JsonField ArrayList<Location> place = new ArrayList<>();
    @JsonField String lat;
    @JsonField String lng;

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getMin_age() {
        return min_age;
    }

    public void setMin_age(int min_age) {
        this.min_age = min_age;
    }

    public int getMax_age() {
        return max_age;
    }

    public void setMax_age(int max_age) {
        this.max_age = max_age;
    }

    public ArrayList<Location> getPlace() {
        if (place == null) place = new ArrayList<>();
        return place;
    }

    /**
     * The searched place, or null when the list is empty.
     */
    public Location getPlaceLast() {
        return getPlace().isEmpty() ? null : place.get(place.size() - 1);
    }

    /**
     * Replaces the place list with the given GeoNames hierarchy and takes the coordinates of its
     * last entry.
     */
    public void setPlaceGeo(ArrayList<GeoNamesLocation> geos) {
        place = new ArrayList<>();
        for (GeoNamesLocation g : geos) {
            place.add(new Location(g));
        }
        if (!geos.isEmpty()) {
            lat = geos.get(geos.size() - 1).getLat();
            lng = geos.get(geos.size() - 1).getLng();
        }
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }
}
