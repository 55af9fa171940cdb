package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * One entry of a GeoNames "geonames" array; field names are the GeoNames JSON keys.
 */
@JsonObject
public class GeoNamesLocation {
    @JsonField int geonameId;
    @JsonField String name;
    @JsonField String lat;
    @JsonField String lng;
    @JsonField String fcodeName;
    @JsonField String adminName1;
    @JsonField String countryName;

    public int getGeonameId() {
        return geonameId;
    }

    public String getName() {
        return name;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getFcodeName() {
        return fcodeName;
    }

    /**
     * Name with region and country, e.g. "Lyon, Auvergne-Rhone-Alpes, France".
     */
    public String placeDescription() {
        String s = placeShortDescription();
        return s.isEmpty() ? name : name + ", " + s;
    }

    /**
     * Region and country, leaving out empty parts and parts equal to the name.
     */
    public String placeShortDescription() {
        String s = "";
        if (adminName1 != null && !adminName1.isEmpty() && !adminName1.equals(name))
            s = adminName1;
        if (countryName != null && !countryName.isEmpty() && !countryName.equals(name))
            s = s.isEmpty() ? countryName : s + ", " + countryName;
        return s;
    }
}
