/*
 * Holds a place as an id and a name, built from a GeoNames entry or from JSON, and compares places
 * by id alone.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place; id is its GeoNames id.
 */
@JsonObject
public class Location extends TempeteObject {
    @JsonField int id;
    @JsonField String name;

    public Location() {
    }

    /**
     * Copies only the GeoNames id and name; the coordinates are not kept.
     */
    public Location(GeoNamesLocation location) {
        this.id = location.getGeonameId();
        this.name = location.getName();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Same keys as the JSON mapper; used by MasterServer for JSON request bodies.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            // Android's JSONObject.put drops the key for a null value, so a null name gives no
            // "name" key.
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        // Names are ignored, so two Locations with the same id are equal; hashCode returns the id
        // to match.
        return o instanceof Location && ((Location) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
