/*
 * Firebase ValueEventListener that holds a text, a channel id, a subchannel id and a city code
 * given at construction, and exposes them through getters. Both callbacks are empty here, so any
 * reaction to data must come from an overriding subclass, which can read these values.
 */
package com.vellavan.wander2.customs;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

public class CustomValueEventListener implements ValueEventListener {
    String text;
    int channel_id, subchannel_id;
    String cityCode;

    public CustomValueEventListener(String text, int channel_id, int subchannel_id, String cityCode) {
        this.text = text;
        this.channel_id = channel_id;
        this.subchannel_id = subchannel_id;
        this.cityCode = cityCode;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {}

    @Override
    public void onCancelled(FirebaseError firebaseError) {}

    public String getText() {
        return text;
    }

    public int getChannel_id() {
        return channel_id;
    }

    public int getSubchannel_id() {
        return subchannel_id;
    }

    public String getCityCode() {
        return cityCode;
    }
}
