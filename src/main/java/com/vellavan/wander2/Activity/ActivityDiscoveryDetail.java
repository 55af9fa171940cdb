/*
 * Shows one discovery entry loaded from the local discovery table by the ID intent extra. The
 * screen lists its name, description, local, traveller and chat counts, and whether the user has
 * joined. onResume loads the row, collects the views and attaches the click listeners, then calls
 * refresh to put the data on screen and switch between the join and joined buttons. The toolbar's
 * up arrow closes the screen.
 */
package com.vellavan.wander2.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellavan.wander2.R;
import com.vellavan.wander2.model.Discovery;
import com.vellavan.wander2.server.Server;
import com.vellavan.wander2.table.TableDiscovery;

import java.util.ArrayList;

public class ActivityDiscoveryDetail extends Template {

    TableDiscovery tableDiscovery;
    Discovery discovery;

    RecyclerView list;
    /**
     * Holds the seven person avatar views collected in onResume; refresh hides each of them.
     */
    ArrayList<ImageView> imageViews;
    Server server;

    /**
     * True when the row's FLAG_JOIN column is 1; it decides which of the join and joined buttons
     * refresh shows.
     */
    boolean isJoin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enables the toolbar's up arrow, which onOptionsItemSelected handles as the home item.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tableDiscovery = new TableDiscovery(this);
        server = new Server(this);
        isJoin = false;

        imageViews = new ArrayList<>();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        if(intent != null){
            // A missing ID extra falls back to 0, and 0 is looked up like any other id.
            int id = intent.getIntExtra("ID", 0);

            Cursor cursor = tableDiscovery.getID(id);
            // The cursor must be on its first row before convert and the FLAG_JOIN read, since
            // both read the current row.
            cursor.moveToFirst();
            discovery = TableDiscovery.convert(cursor);

            int flag = cursor.getInt(cursor.getColumnIndex("FLAG_JOIN"));
            // Only a flag of exactly 1 counts as joined; 0 or any other value shows the join
            // button.
            isJoin = (flag == 1)? true : false;

        }

        list = (RecyclerView) findViewById(R.id.recyclerView);

        imageViews.add((ImageView) findViewById(R.id.image_person1));
        imageViews.add((ImageView) findViewById(R.id.image_person2));
        imageViews.add((ImageView) findViewById(R.id.image_person3));
        imageViews.add((ImageView) findViewById(R.id.image_person4));
        imageViews.add((ImageView) findViewById(R.id.image_person5));
        imageViews.add((ImageView) findViewById(R.id.image_person6));
        imageViews.add((ImageView) findViewById(R.id.image_person7));

        // Both active-chat buttons share one listener.
        findViewById(R.id.button_active).setOnClickListener(buttonActive);
        findViewById(R.id.button_active1).setOnClickListener(buttonActive);
        findViewById(R.id.button_join).setOnClickListener(buttonJoin);
        findViewById(R.id.text_living_count).setOnClickListener(buttonLiving);
        findViewById(R.id.text_going_count).setOnClickListener(buttonGoing);

        refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here and consumed with true; any other item goes to the
        // superclass, whose answer is returned.
        boolean result = true;
        if(item.getItemId() == android.R.id.home) {
            finish();
        }else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    View.OnClickListener buttonJoin = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };

    View.OnClickListener buttonLiving = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };

    View.OnClickListener buttonGoing = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };

    View.OnClickListener buttonActive = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };

    void refresh(){

        // Exactly one of the two buttons is visible, and GONE also removes the hidden one from the
        // layout.
        if(isJoin) {
            findViewById(R.id.button_join).setVisibility(View.GONE);
            findViewById(R.id.button_joined).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.button_join).setVisibility(View.VISIBLE);
            findViewById(R.id.button_joined).setVisibility(View.GONE);
        }

        // Every avatar view is hidden and none is shown again here. Each count below is formatted
        // into a string resource that takes that count as its single argument.
        for(ImageView imageView : imageViews) {
            imageView.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.title)).setText(discovery.getChannel_name());
        ((TextView) findViewById(R.id.text_description)).setText(discovery.getDescription());
        ((TextView)findViewById(R.id.text_living_count)).setText(getString(R.string.text_count_living, discovery.getLocal_count()));
        ((TextView)findViewById(R.id.text_going_count)).setText(getString(R.string.text_going_count, discovery.getTraveller_count()));
        ((TextView)findViewById(R.id.discovery_chat_count)).setText(getString(R.string.text_active_chat, discovery.getChatter_count()));
    }
}
