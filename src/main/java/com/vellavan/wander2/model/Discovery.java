/*
 * Holds one destination with its chat name, photo, photo credit, texts and three counts. Its JSON
 * mapper sets the fields directly, and the class offers only getters, so values come from parsed
 * JSON.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * A destination with its group chat, keyed by place_id.
 */
@JsonObject
public class Discovery {
    /**
     * 0 when the JSON has no place_id.
     */
    @JsonField int place_id;
    @JsonField String channel_name;
    /**
     * The photo and its credit are plain strings, unlike the Photo objects in other models.
     */
    @JsonField String destination_photo;
    @JsonField String destination_photo_credit;
    @JsonField String title;
    @JsonField String description;
    /**
     * The three counts stay 0 when the JSON leaves them out and are written back as 0.
     */
    @JsonField int chatter_count;
    @JsonField int local_count;
    @JsonField int traveller_count;

    public int getPlace_id() {
        return place_id;
    }

    public String getChannel_name() {
        return channel_name;
    }

    public String getDestination_photo() {
        return destination_photo;
    }

    public String getDestination_photo_credit() {
        return destination_photo_credit;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getChatter_count() {
        return chatter_count;
    }

    public int getLocal_count() {
        return local_count;
    }

    public int getTraveller_count() {
        return traveller_count;
    }
}
