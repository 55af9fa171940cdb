package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * id 0 marks an interest typed by the user that the server has not numbered yet.
 */
@JsonObject
public class Interest extends TempeteObject {
    @JsonField int id;
    @JsonField String text;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Same id when both are numbered; otherwise the same text, ignoring case.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Interest)) return false;
        Interest other = (Interest) o;
        if (id != 0 && other.id != 0) return id == other.id;
        return text != null && text.equalsIgnoreCase(other.text);
    }

    @Override
    public int hashCode() {
        return text != null ? text.toLowerCase().hashCode() : 0;
    }
}
