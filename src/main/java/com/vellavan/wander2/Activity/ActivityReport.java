/*
 * Sends a free-text report about a user and then closes. onResume picks the report type from the
 * intent extras. USER_ID makes a user report, and an id of 0 closes at once. ID, with an optional
 * ID_SUB, makes a channel report. With neither extra the screen closes. submit sends only user
 * reports, on a background thread, then shows a toast and finishes.
 */
package com.vellavan.wander2.Activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.vellavan.wander2.R;
import com.vellavan.wander2.server.Server;

public class ActivityReport extends Template {
    Server server;

    int user_id;
    int channel_id;int subchannel_id;
    /**
     * Report kinds. type stays -1 from onCreate until onResume chooses one.
     */
    int type;           int TYPE_USER_REPORT    = 1;
                        int TYPE_CHANNEL_REPORT = 2;

    EditText edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        server = new Server(this);

        edit =(EditText) findViewById(R.id.edit_report);
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        type=-1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(getIntent().hasExtra("USER_ID") ){
            type = TYPE_USER_REPORT;
            user_id = getIntent().getIntExtra("USER_ID",0);
            if(user_id==0) finish();
        }else if(getIntent().hasExtra("ID")){
            type = TYPE_CHANNEL_REPORT;
            channel_id = getIntent().getIntExtra("ID",-1);
            subchannel_id = getIntent().getIntExtra("ID_SUB",-1);
        }else {
            finish();
        }
    }

    public void button_cancel(View view) {
        finish();
    }

    void submit(){
        if(type==TYPE_USER_REPORT){
            new AsyncTask<String, Void, String>(){
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected String doInBackground(String... strings) {
                    // The report text typed by the user arrives as the single task parameter.
                    server.ReportUser(String.valueOf(user_id), strings[0]);
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    showToast(R.string.msg_report_submit);
                    finish();
                }
            }.execute(edit.getText().toString());
        }else if(type==TYPE_CHANNEL_REPORT){

        }
    }
}
