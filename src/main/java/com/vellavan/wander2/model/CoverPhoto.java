package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * A user's cover photo; same keys and URL rule as Photo.
 */
@JsonObject
public class CoverPhoto extends Photo {
}
