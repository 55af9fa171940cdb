/*
 * Runs server calls in the background when the service is started with an Intent that names a
 * task. onStartCommand reads the task name from the PARAM_TASK_TYPE extra and a LoganSquare JSON
 * payload from PARAM_DATA_1, then parses the payload into a model object. A parsed setting goes to
 * updateSetting, whose AsyncTask uses the Server built in onCreate. stopSelf runs at once when no
 * known task with a parsable payload arrives; on the setting path it runs after the background
 * work ends.
 */
package com.vellavan.wander2.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.bluelinelabs.logansquare.LoganSquare;
import com.vellavan.wander2.model.UserSetting;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Server;

import java.io.IOException;

public class ServerService extends Service {
    /**
     * Built in onCreate with the application context, so it exists before any onStartCommand; it
     * is used from the AsyncTask's worker thread.
     */
    private Server server;

    public static String PARAM_TASK_TYPE = "TASK";
    public static String PARAM_DATA_1 = "DATA1";
    public static String PARAM_DATA_2 = "DATA2";

    public static String TASK_TYPE_UPDATE_USER = "updateUser";
    public static String TASK_TYPE_UPDATE_SETTING = "updateSetting";

    @Override
    public void onCreate() {
        super.onCreate();

        server = new Server(getApplicationContext());
    }

    /**
     * Binding throws, so clients reach this service by starting it with an Intent that carries the
     * extras above.
     */
    @Override
    public IBinder onBind(Intent intent) {

        throw new UnsupportedOperationException("Not yet implemented");
    }

    /*
    ** This function must receive a specific argument about what to do
    ** Then if nothing to do just stop service by using order stopSelf();
    */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent skips this whole block, so stopSelf is not called for it.
        if(intent != null) {

            String task_type;
            String data1;
            // Set only once a payload has parsed into a model object. It stays false for a
            // missing, empty or unknown task name and for unparsable JSON, and that leads to the
            // immediate stopSelf below.
            boolean isCall = false;

            task_type = intent.getStringExtra(PARAM_TASK_TYPE);

            if(task_type != null && task_type.isEmpty() == false) {

                if (task_type.equals(TASK_TYPE_UPDATE_USER))
                {
                    data1 = intent.getStringExtra(PARAM_DATA_1);

                    fbUser user = null;

                    if (data1 != null && data1.length() > 0) {
                        try {
                            // Malformed JSON throws IOException, which is swallowed here, so user
                            // stays null and isCall stays false.
                            user = LoganSquare.parse(data1, fbUser.class);
                        } catch (IOException e) {
                        }
                    }

                    if (user != null) {
                        isCall = true;
                    }
                } else if(task_type.equals(TASK_TYPE_UPDATE_SETTING)) {
                    data1 = intent.getStringExtra(PARAM_DATA_1);

                    if (data1 != null && data1.length() > 0) {
                        UserSetting setting = null;

                        try {
                            setting = LoganSquare.parse(data1, UserSetting.class);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (setting != null) {
                            isCall = true;

                            // isCall is true here, so the check below does not stop the service;
                            // the AsyncTask's onPostExecute stops it instead.
                            updateSetting(setting);
                        }
                    }
                }
            }

            if(isCall == false) {
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs setSetting and then getMyProfile, in that order, on an AsyncTask worker thread, which
     * keeps network work off the main thread. onPostExecute runs on the main thread after both
     * calls return and calls stopSelf.
     */
    private void updateSetting(UserSetting setting) {

        (new AsyncTask<UserSetting, Void, String>() {

            @Override
            protected String doInBackground(UserSetting... params) {

                server.setSetting(params[0]);

                server.getMyProfile();

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                stopSelf();
            }
        }).execute(setting);
    }
}
