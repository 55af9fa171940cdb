/*
 * Holds three boolean flags for username, full name and birth date, which
 * UserFlags$$JsonObjectMapper reads and writes through the getters and setters.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class UserFlags {
    /**
     * Every flag starts as true, so a flag missing from parsed JSON stays true.
     */
    @JsonField
    boolean username = true;
    @JsonField
    boolean fullname = true;
    @JsonField
    boolean birthdate = true;

    public boolean isUsername() {
        return username;
    }

    public void setUsername(boolean username) {
        this.username = username;
    }

    public boolean isFullname() {
        return fullname;
    }

    public void setFullname(boolean fullname) {
        this.fullname = fullname;
    }

    public boolean isBirthdate() {
        return birthdate;
    }

    public void setBirthdate(boolean birthdate) {
        this.birthdate = birthdate;
    }

}
