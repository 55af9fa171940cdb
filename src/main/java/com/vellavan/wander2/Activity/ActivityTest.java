/*
 * Each time the activity resumes, shows a loading dialog and, on a background thread, walks every
 * row of the TableLocation cursor, looking up each city and country pair in TableLocationNew. It
 * then hides the dialog.
 */
package com.vellavan.wander2.Activity;

import android.app.Dialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.vellavan.wander2.dialog.DialogLoading;
import com.vellavan.wander2.server.Geonames;
import com.vellavan.wander2.table.TableLocation;
import com.vellavan.wander2.table.TableLocationNew;

public class ActivityTest extends AppCompatActivity {
    Dialog dialog_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialog_loading = new DialogLoading(this);
        // The location database is a data file of the assets; it is copied in before the walk.
        TableLocation.create_database(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        new Geonames();
        // Both tables are built on the UI thread and are final so the background task can use
        // them.
        final TableLocation tableLocation = new TableLocation(getApplicationContext());
        final TableLocationNew tableLocationNew = new TableLocationNew(getApplicationContext());

        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                showLoading();
            }

            @Override
            protected String doInBackground(String... params) {
                Cursor c = tableLocation.getAll();
                // An empty cursor skips the walk but is still closed below.
                if ( c.getCount() > 0 ) {
                    c.moveToFirst();

                    int i = 0;
                    c.move(i);
                    String.valueOf(c.getCount());
                    while ( !c.isAfterLast() ) {
                        String city = c.getString(c.getColumnIndex("city"));
                        String country = c.getString(c.getColumnIndex("country"));

                        // One lookup per row. Each lookup cursor is closed before moving on, so
                        // only one is open at a time.
                        Cursor c1 = tableLocationNew.get(city, country);
                        if ( c1.getCount() == 0 ) {
                        }
                        c1.close();

                        i++;

                        c.moveToNext();
                    }
                }
                c.close();

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                hideLoading();
            }
        }.execute(null, null, null);
    }

    public void showLoading() {
        dialog_loading.show();
    }
    public void hideLoading() {
        // Exceptions from dismiss are caught and ignored, so a failed hide never reaches the
        // caller.
        try {
            if ( dialog_loading != null && dialog_loading.isShowing() ) dialog_loading.dismiss();
        } catch ( IllegalArgumentException e ) {
        } catch ( Exception e ) {}
    }
}
