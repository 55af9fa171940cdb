package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * A photo uploaded into a chat, as the server returns it; same keys and URLs as Photo.
 */
@JsonObject
public class PhotoChat extends Photo {
}
