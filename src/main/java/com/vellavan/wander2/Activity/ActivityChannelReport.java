/*
 * Lets the user write a text report about a channel or subchannel and send it to the server.
 * onResume reads the channel ids and city code from the launching intent and looks the channel up
 * in the local table. If the extra or the row is missing, the screen closes; otherwise refresh
 * shows the title. submit sends the typed text on a background task, shows a toast and closes the
 * screen.
 */
package com.vellavan.wander2.Activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vellavan.wander2.R;
import com.vellavan.wander2.model.MyChannel;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.table.TableMyChannel;

public class ActivityChannelReport extends Template {

    /**
     * Filled in onResume from the launching intent, together with subchannel_id and cityCode;
     * these three values key the table lookup.
     */
    int channel_id;
    int subchannel_id;
    String cityCode;
    TableMyChannel table;
    Server server;

    EditText edit;

    int user_id;

    int type;
    /**
     * Set only by the lookup in onResume; submit reads the city code from it rather than from the
     * intent.
     */
    MyChannel myChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_report);

        server = new Server(this);

        edit = (EditText) findViewById(R.id.edit_report);

        table = new TableMyChannel(getApplicationContext());

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        type = -1;

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without an ID extra there is nothing to report on, so the screen closes.
        if(getIntent().hasExtra("ID")) {
            channel_id = getIntent().getIntExtra("ID",-1);
            subchannel_id = getIntent().getIntExtra("ID_SUB", 0);
            cityCode = getIntent().getStringExtra("CITYCODE");
            // A missing CITYCODE becomes an empty string, so the table lookup always gets a
            // non-null code.
            if(cityCode == null) {
                cityCode = "";
            }

            myChannel = table.getObject(channel_id, subchannel_id, cityCode);
            // A channel that is not in the local table also closes the screen, so refresh only
            // runs with myChannel set.
            if(myChannel == null) {
                finish();
            }else {
                refresh();
            }

        }else {
            finish();
        }
    }

    void refresh() {

        // Top-level channels (subchannel_id 0 or less) get a '#' prefix: a channel named Paris
        // shows as #Paris, while a subchannel shows its plain name.
        if(subchannel_id <= 0){
            ((TextView) findViewById(R.id.text_title)).setText("#" + myChannel.getName());
        }else {
            ((TextView) findViewById(R.id.text_title)).setText(myChannel.getName());
        }


    }

    public void button_cancel(View view) {
        finish();
    }

    void submit(){
        // The report text is read from the EditText on the UI thread when execute is called, and
        // it reaches doInBackground as strings[0].
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... strings) {
                // A positive subchannel_id sends a subchannel report; otherwise a channel report
                // is sent. The server call's return value is not read, so onPostExecute shows the
                // submitted message and closes the screen in both cases.
                if(subchannel_id > 0) {
                    server.SubchannelReport(channel_id, subchannel_id, strings[0],myChannel.getCity_code());
                }else {
                    server.ChannelReport(channel_id, strings[0],myChannel.getCity_code());
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                showToast(R.string.msg_report_submit);
                finish();

            }

        }.execute(edit.getText().toString());
    }

}
