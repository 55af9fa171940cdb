package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * short1 is the language code, sent and stored under the key "short".
 */
@JsonObject
public class Language {
    @JsonField String name;
    @JsonField(name = "short") String short1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShort1() {
        return short1;
    }

    public void setShort1(String short1) {
        this.short1 = short1;
    }

    /**
     * Languages are the same when their codes are.
     */
    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof Language && short1 != null && short1.equals(((Language) o).short1));
    }

    @Override
    public int hashCode() {
        return short1 != null ? short1.hashCode() : 0;
    }
}
