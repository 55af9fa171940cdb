package com.vellavan.wander2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.vellavan.wander2.Activity.Main;
import com.vellavan.wander2.model.Channel;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.network.BranchRemoteInterface;

/**
 * Branch's link server, the host's part in a run (it can't be had here), answering through the SDK's own remote
 * interface: it keeps the data of each link the app builds, and answers a session opened from a link with that
 * link's parameters.
 */
public class BranchHost extends BranchRemoteInterface {
    JSONObject link = new JSONObject();

    /** This test's Branch (a fresh one where the process's belongs to an earlier test's application), answered by a new host. */
    static BranchHost install() {
        shadowOf(ChannelTest.app()).grantPermissions(Manifest.permission.INTERNET);
        if (ReflectionHelpers.getField(Branch.getInstance(), "context_") != ChannelTest.app()) ChannelTest.freshBranch();
        BranchHost host = new BranchHost();
        Branch.getInstance().setBranchRemoteInterface(host);
        return host;
    }

    /** The invite link that the inviter signed in here builds for the channel on a screen of theirs, kept by this host. */
    void build(Channel channel) {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        com.vellavan.wander2.server.Branch.GenerateLink(channel, screen.get(), (url, error) -> { });
        await(() -> link.has("mainChannelId"));
        screen.pause().stop().destroy();
    }

    /** The link opening the app, as its $android_url names it. */
    Intent opening() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link.optString("$android_url", "wander://channel/0/0")));
    }

    /** Main opened by the link, once its start has gone on. */
    void open(Intent link) {
        Main main = Robolectric.buildActivity(Main.class, link).setup().get();
        await(() -> main.isFinishing() || main.findViewById(R.id.pager) != null);
    }

    /** Waits with the clock running, as the SDK gives the store's install referrer a while before its session. */
    static void await(BooleanSupplier condition) {
        Servers.await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    @Override
    public BranchResponse doRestfulGet(String url) throws BranchRemoteException {
        throw new BranchRemoteException(BranchError.ERR_BRANCH_NO_CONNECTIVITY);
    }

    @Override
    public BranchResponse doRestfulPost(String url, JSONObject payload) throws BranchRemoteException {
        try {
            if (url.endsWith("v1/url")) {
                link = payload.getJSONObject("data");
                return new BranchResponse("{\"url\":\"https://wander.example/l/1\"}", 200);
            }
            JSONObject data = new JSONObject(link.toString()).put("+clicked_branch_link", true);
            return new BranchResponse(new JSONObject().put("session_id", "1").put("identity_id", "1")
                    .put("device_fingerprint_id", "1").put("link", "https://wander.example/i/1").put("data", data.toString()).toString(), 200);
        } catch (JSONException e) {
            throw new BranchRemoteException(BranchError.ERR_BRANCH_INVALID_REQUEST);
        }
    }
}
