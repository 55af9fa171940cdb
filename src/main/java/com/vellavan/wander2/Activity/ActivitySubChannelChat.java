/*
 * Fits the channel chat screen to a sub-channel. After the parent's onCreate it hides the
 * sub-channel button and loads the stored sub-channel by id and id_sub. setSubChannel also builds
 * a Channel from those keys and cityCode for the member list. Each title, subtitle, photo, count
 * and owner override falls back to "", null or 0 while no sub-channel is known. loadDetail swaps
 * in server data only when some comes back, and joinNow reloads my channels only after a join
 * succeeds.
 */
package com.vellavan.wander2.Activity;

import android.os.Bundle;
import android.view.View;

import com.vellavan.wander2.R;
import com.vellavan.wander2.model.Channel;
import com.vellavan.wander2.model.Photo;
import com.vellavan.wander2.model.SubChannel;
import com.vellavan.wander2.table.TableSubChannel;

/**
 * A sub-channel's chat (ActivityChannelChat): joined from an accepted invitation or from its channel's
 * sub-channel panel; no sub-channels of its own. Extras: ID (the channel), ID_SUB, TYPE, CITYCODE and INVITE_ID.
 */
public class ActivitySubChannelChat extends ActivityChannelChat {
    SubChannel subChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.button_sub).setVisibility(View.GONE);
        // id and id_sub are read only after super.onCreate returns; the table lookup may give
        // null, which every accessor below tolerates.
        setSubChannel(new TableSubChannel(this).getIDObject(id, id_sub));
    }

    /**
     * The parent channel, for the member list, comes from the sub-channel's own keys.
     */
    void setSubChannel(SubChannel subChannel) {
        this.subChannel = subChannel;
        // Each call builds a fresh Channel, so a later detail load replaces the name rather than
        // merging it; the name stays unset while subChannel is null.
        channel = new Channel();
        channel.setChannel_id(id);
        channel.setCode(cityCode);
        if (subChannel != null) {
            channel.setName(subChannel.getChannel_name());
        }
    }

    @Override
    String title() {
        return subChannel == null ? "" : subChannel.getName();
    }

    @Override
    String subtitle() {
        return subChannel == null ? "" : "#" + subChannel.getChannel_name();
    }

    @Override
    Photo photo() {
        return subChannel == null ? null : subChannel.getPhoto();
    }

    @Override
    int count() {
        return subChannel == null ? 0 : subChannel.getCount();
    }

    @Override
    int owner() {
        // 0 covers both a sub-channel that is not loaded and one whose owner is missing.
        return subChannel == null || subChannel.getOwner() == null ? 0 : subChannel.getOwner().getId();
    }

    @Override
    void loadDetail() {
        SubChannel detail = server.getSubChannelDetail(id, id_sub, type, cityCode);
        // On a failed fetch (null), the stored sub-channel and its Channel stay as they were.
        if (detail != null) {
            setSubChannel(detail);
        }
    }

    @Override
    boolean joinNow(String invite) {
        // The && short-circuits, so with no sub-channel loaded no server call is made and the join
        // reports false.
        boolean joined = subChannel != null && server.joinSubChannel(subChannel, invite);
        if (joined) {
            // Runs only after a successful join, so my channel list is refetched just when
            // membership changed.
            server.getMyChannel();
        }
        return joined;
    }

    @Override
    boolean leaveNow() {
        return server.quitSubChannel(subChannel);
    }

    @Override
    void ping() {
        server.subchannelActive(subChannel);
    }
}
