package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * A city that has channels: id, city code and display name.
 */
@JsonObject
public class Location2 {
    @JsonField int id;
    @JsonField String code;
    @JsonField String name;

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
