package com.vellavan.wander2.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bluelinelabs.logansquare.LoganSquare;
import com.squareup.picasso.Picasso;
import com.vellavan.wander2.R;
import com.vellavan.wander2.model.Photo;
import com.vellavan.wander2.model.fbUser;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A user's photos (extra USER_DATA, an fbUser as JSON): the main photo, the other profile photos,
 * then the cover. A tap shows that photo full size in ActivityPhotoView.
 */
public class ActivityPhotoList extends Template {
    fbUser user;
    ArrayList<Photo> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            user = LoganSquare.parse(getIntent().getStringExtra("USER_DATA"), fbUser.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (user == null) {
            finish();
            return;
        }
        getSupportActionBar().setTitle(getString(R.string.title_activity_photo_list, user.getFirstname()));

        if (user.getPhoto_url() != null) {
            photos.add(user.getPhoto_url());
        }
        if (user.getPhotos() != null) {
            for (Photo p : user.getPhotos()) {
                if (user.getPhoto_url() == null || p.getId() != user.getPhoto_url().getId()) {
                    photos.add(p);
                }
            }
        }
        if (user.getCover_url() != null) {
            photos.add(user.getCover_url());
        }

        GridView grid = (GridView) findViewById(R.id.photo_grid);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public Photo getItem(int position) {
                return photos.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = (ImageView) getLayoutInflater().inflate(R.layout.adapter_photo_list, parent, false);
                }
                Picasso.with(ActivityPhotoList.this).load(getItem(position).getURL(Photo.THUMB)).into(view);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ActivityPhotoList.this, ActivityPhotoView.class);
                intent.putExtra("PHOTOS", new String[]{photos.get(position).getURL(Photo.ORIGINAL)});
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
