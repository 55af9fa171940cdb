/*
 * Builds shareable invitation links through the Branch SDK, with one overload for a main channel
 * and one for a sub-channel. Each overload fills a BranchUniversalObject with a canonical path, a
 * title, a description, an image and metadata about the channel. It also adds metadata about the
 * current user read from StoreData. It then sets link properties whose app URLs use the same
 * channel path, and asks generateShortUrl to build the link. The finished link reaches the caller
 * through the given listener, not as a return value. The two overloads differ only in how they
 * fill the sub-channel id, the place and the parent name.
 */
package com.vellavan.wander2.server;

import android.content.Context;

import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.Channel;
import com.vellavan.wander2.model.SubChannel;
import com.vellavan.wander2.model.fbUser;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.LinkProperties;

public class Branch {

    /**
     * Main-channel link. The path is "channel/<channel id>/0", so channel 42 gives "channel/42/0",
     * with 0 standing for the channel itself.
     */
    public static void GenerateLink(Channel channel, Context activity, io.branch.referral.Branch.BranchLinkCreateListener listener){

        // May be null when no user is stored. The inviter fields are then left out.
        fbUser user= StoreData.getMe(activity);

        BranchUniversalObject buo = new BranchUniversalObject();
        buo.setCanonicalIdentifier("channel/" + String.valueOf(channel.getChannel_id())  +"/0"); //(type)/(id of type)/(subChannelId = 0 for ceneralChannel)
        // Without a name the title falls back to a generic invitation.
        if (channel.getName()!=null)
            buo.setTitle("Join #"+channel.getName()+" on Wander!");
        else
            buo.setTitle("Join us on Wander!");

        buo.setContentDescription("Saw this and thought of you. I got you an invite here. Just tap the link on your phone!");
        buo.setContentImageUrl("http://media.example/images/invite.jpg");

        // These keys are what the receiving app reads to open the right channel. The destination
        // value marks the invite as a channel invitation.
        buo.addContentMetadata("destination", "Channel"); // type of invitation
        buo.addContentMetadata("mainChannelId", String.valueOf(channel.getChannel_id()));
        buo.addContentMetadata("subChannelId", "0");
        buo.addContentMetadata("channelName", channel.getName());
        buo.addContentMetadata("channelPlace", channel.getPlace());
        buo.addContentMetadata("channelType", channel.getChannelTypeString());
        // Creator and photo are added only when present, so reading the id or URL never happens on
        // a null owner or photo.
        if (channel.getOwner()!=null)
            buo.addContentMetadata("creatorId", String.valueOf(channel.getOwner().getId()));
        if (channel.getPhoto()!=null)
            buo.addContentMetadata("photo", channel.getPhoto().getURL());

        // Left empty because a main channel has no parent.
        buo.addContentMetadata("parentChannelName", "");
        // Integer division turns milliseconds into whole seconds and drops the remainder, so 5,999
        // ms gives 5.
        buo.addContentMetadata("creationTimeStamp", String.valueOf(System.currentTimeMillis()/1000));

        if (user!=null) {
            buo.addContentMetadata("inviterUserName", user.getUsername());
            buo.addContentMetadata("inviterFullName", user.getFirstname() + " " + user.getLastname());
            buo.addContentMetadata("inviterUserId", String.valueOf(user.getId()));
            if (user.getPhoto()!=null)
                buo.addContentMetadata("inviterProfileUrl", user.getPhoto().getURL());
        }

        // Both platform URLs repeat the canonical path, so a tap on either platform opens the same
        // channel.
        LinkProperties lp = new LinkProperties()
                .setChannel("Android")
                .setFeature("Share Anywhere")
                .addControlParameter("$ios_url","wander://channel/"+String.valueOf(channel.getChannel_id())+"/0")
                .addControlParameter("$android_url","wander://channel/"+String.valueOf(channel.getChannel_id())+"/0");

        // Runs with the given Context. The short URL, or an error, comes back through the
        // listener's callback.
        buo.generateShortUrl(activity, lp, listener);
    }

    /**
     * Sub-channel link. The path puts the parent channel id before the sub-channel id, so channel
     * 42 with sub-channel 7 gives "channel/42/7".
     */
    public static void GenerateLink(SubChannel channel, Context activity, io.branch.referral.Branch.BranchLinkCreateListener listener){

        fbUser user= StoreData.getMe(activity);

        BranchUniversalObject buo = new BranchUniversalObject();
        buo.setCanonicalIdentifier("channel/" + String.valueOf(channel.getChannel_id())  +"/"+String.valueOf(channel.getId())); //(type)/(id of type)/(subChannelId)
        if (channel.getName()!=null)
            buo.setTitle("Join #"+channel.getName()+" on Wander!");
        else
            buo.setTitle("Join us on Wander!");

        buo.setContentDescription("Saw this and thought of you. I got you an invite here. Just tap the link on your phone!");
        buo.setContentImageUrl("http://media.example/images/invite.jpg");

        buo.addContentMetadata("destination", "Channel"); // type of invitation
        buo.addContentMetadata("mainChannelId", String.valueOf(channel.getChannel_id()));
        buo.addContentMetadata("subChannelId", String.valueOf(channel.getId()));
        buo.addContentMetadata("channelName", channel.getName());
        // Place is sent empty for sub-channels. The parent's name goes into parentChannelName
        // instead.
        buo.addContentMetadata("channelPlace", "");
        buo.addContentMetadata("channelType", channel.getChannelTypeString());
        if (channel.getOwner()!=null)
            buo.addContentMetadata("creatorId", String.valueOf(channel.getOwner().getId()));
        if (channel.getPhoto()!=null)
            buo.addContentMetadata("photo", channel.getPhoto().getURL());
        buo.addContentMetadata("parentChannelName", channel.getChannel_name());
        buo.addContentMetadata("creationTimeStamp", String.valueOf(System.currentTimeMillis()/1000));

        if (user!=null) {
            buo.addContentMetadata("inviterUserName", user.getUsername());
            buo.addContentMetadata("inviterFullName", user.getFirstname() + " " + user.getLastname());
            buo.addContentMetadata("inviterUserId", String.valueOf(user.getId()));
            if (user.getPhoto()!=null)
                buo.addContentMetadata("inviterProfileUrl", user.getPhoto().getURL());
        }

        // The app URLs carry the real sub-channel id, matching the canonical path.
        LinkProperties lp = new LinkProperties()
                .setChannel("Android")
                .setFeature("Share Anywhere")
                .addControlParameter("$ios_url","wander://channel/"+String.valueOf(channel.getChannel_id())+"/"+String.valueOf(channel.getId()))
                .addControlParameter("$android_url","wander://channel/"+String.valueOf(channel.getChannel_id())+"/"+String.valueOf(channel.getId()));

        buo.generateShortUrl(activity, lp, listener);
    }

}
