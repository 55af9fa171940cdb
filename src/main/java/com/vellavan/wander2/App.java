package com.vellavan.wander2;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.FacebookSdk;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.parse.ParseUser;
import com.vellavan.wander2.Activity.Main;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Analytic;
import com.vellavan.wander2.server.Firebase;
import com.vellavan.wander2.server.Parse;
import com.vellavan.wander2.table.TableMyChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: starts the SDKs once per process, holds the shared realtime helper, ties the signed-in
 * user to the services, and carries notifications between users.
 */
public class App extends Application {
    /** Broadcast (extra "kind": 1 single chats, 2 channels) that visible screens refresh on. */
    public static final String ACTION_REFRESH = "com.vellavan.wander2.REFRESH";
    /** Parse keeps its setup for the whole process. */
    static boolean parseReady;
    Firebase firebase;
    com.firebase.client.Firebase pushRef;
    ChildEventListener pushListener;

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        io.branch.referral.Branch.getAutoInstance(this);
        if (!parseReady) {
            com.parse.Parse.initialize(new com.parse.Parse.Configuration.Builder(this)
                    .applicationId(ConstantValues.ParseAppID())
                    .clientKey(ConstantValues.ParseClientKey())
                    .server(ConstantValues.ParseURL())
                    .build());
            parseReady = true;
        }
    }

    public synchronized Firebase getFirebase() {
        if (firebase == null) {
            firebase = new Firebase(this);
        }
        return firebase;
    }

    /** Ties the signed-in user to the per-user services. Runs off the UI thread after login. */
    public void Register(fbUser user) {
        Parse.Authentication(user);
        Analytic.setProfile(user);
        Analytic.setCustomDimensios(user);
        getFirebase().Authentication(user);
        listenNotifications(user.getId());
    }

    public void UnRegisterParse(int userId) {
        if (pushRef != null) {
            pushRef.removeEventListener(pushListener);
            pushRef = null;
        }
        ParseUser.logOut();
    }

    /** Deletes everything under the app's data folder but the native libraries. */
    public void clearApplicationData(String dir) {
        File[] children = new File(dir).listFiles();
        if (children != null) {
            for (File child : children) {
                if (!child.getName().equals("lib")) {
                    delete(child);
                }
            }
        }
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Asks the visible screens to reload: 1 single chats, 2 channels. */
    public void ActivityRefresh(int kind) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_REFRESH).putExtra("kind", kind));
    }

    /** Tells an offline user that I wrote to them; it opens their messages page. */
    public void sendMessageNotification(fbUser destination) {
        Map<String, Object> extras = new HashMap<>();
        extras.put("index1", Main.PAGE_MESSAGES);
        fbUser me = StoreData.getMe(this);
        notify(destination.getId(), getString(R.string.noti_detail_message, me == null ? "" : me.getFirstname()), extras);
    }

    /** A channel post or mention for a member; it opens their channel messages page. */
    public void sendMessageNotificationChannel(int userId, String msg, int channelId, int subchannelId, String cityCode) {
        Map<String, Object> extras = new HashMap<>();
        extras.put("index1", Main.PAGE_CHANNEL_MESSAGES);
        extras.put("ID", channelId);
        extras.put("ID_SUB", subchannelId);
        extras.put("CITYCODE", cityCode);
        notify(userId, msg, extras);
    }

    /** An invitation for a user; it opens their channel page, which shows the invitation. */
    public void sendMessageNotificationChannelInvite(int userId, String msg, int channelId, int subchannelId, String cityCode) {
        Map<String, Object> extras = new HashMap<>();
        extras.put("index1", Main.PAGE_CHANNEL);
        fbUser me = StoreData.getMe(this);
        extras.put("INVITER_ID", me == null ? 0 : me.getId());
        extras.put("ID", channelId);
        extras.put("ID_SUB", subchannelId);
        notify(userId, msg, extras);
    }

    /** Notifications travel through the realtime tree, under 2/push/<user id>. */
    void notify(int userId, String text, Map<String, Object> extras) {
        Map<String, Object> push = new HashMap<>();
        push.put("text", text);
        push.put("extras", extras);
        new com.firebase.client.Firebase(ConstantValues.FirebaseURL() + "/2/push/" + userId).push().setValue(push);
    }

    /** Shows each notification sent to me, opening Main with its extras, and takes it off the tree. */
    void listenNotifications(int userId) {
        if (pushRef != null) {
            pushRef.removeEventListener(pushListener);
        }
        pushRef = new com.firebase.client.Firebase(ConstantValues.FirebaseURL() + "/2/push/" + userId);
        pushListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previous) {
                Intent intent = new Intent(App.this, Main.class);
                Object extras = snapshot.child("extras").getValue();
                if (extras instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) extras).entrySet()) {
                        if (e.getValue() instanceof Number) {
                            intent.putExtra((String) e.getKey(), ((Number) e.getValue()).intValue());
                        } else {
                            intent.putExtra((String) e.getKey(), (String) e.getValue());
                        }
                    }
                }
                // A channel's push stays quiet while that channel is muted on this device.
                if (intent.hasExtra("CITYCODE") && new TableMyChannel(App.this).isMute(intent.getIntExtra("ID", 0),
                        intent.getIntExtra("ID_SUB", 0), intent.getStringExtra("CITYCODE"))) {
                    snapshot.getRef().removeValue();
                    return;
                }
                PendingIntent pending = PendingIntent.getActivity(App.this, 1, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.notify(1, new NotificationCompat.Builder(App.this)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText((String) snapshot.child("text").getValue())
                        .setSmallIcon(R.drawable.w_small)
                        .setContentIntent(pending)
                        .build());
                snapshot.getRef().removeValue();
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previous) {
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previous) {
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        };
        pushRef.addChildEventListener(pushListener);
    }
}
