/*
 * Base type whose toJSON returns a new, empty JSONObject on each call.
 */
package com.vellavan.wander2.model;

import org.json.JSONObject;

public class TempeteObject {

    public JSONObject toJSON() {
        return new JSONObject();
    }
}
