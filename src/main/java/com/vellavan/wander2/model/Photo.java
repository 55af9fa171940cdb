package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.io.IOException;

@JsonObject
public class Photo {
    @JsonField int id;
    @JsonField String no;
    @JsonField String ext;
    @JsonField String basename;

    public static String TINY = "tn";
    public static String SMALL = "sm";
    public static String HIGH = "hi";
    public static String MEDIUM = "md";
    public static String LARGE = "lg";
    public static String THUMB = "th";
    public static String ORIGINAL = "or";

    public String getURL() {
        String type = ORIGINAL;
        if(HIGH.equals(no))
            type = MEDIUM;
        else if(MEDIUM.equals(no))
            type = SMALL;
        else if(SMALL.equals(no))
            type = TINY;

        String result = basename + "_" + type + "." + ext;
        if(!result.startsWith("http://") && !result.startsWith("https://")) {
            result = "http://" + result;
        }
        return result;
    }

    /**
     * The size code ty is used as given.
     */
    public String getURL(String ty) {
        String result = basename + "_" + ty + "." + ext;
        if(!result.startsWith("http://") && !result.startsWith("https://")) {
            result = "http://" + result;
        }
        return result;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        String json = "";
        // If serialization fails, the stack trace is printed and an empty string is returned.
        try {
            json = LoganSquare.serialize(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

}
