/*
 * Shows a list of photo URLs from the launching intent as swipeable full-screen pages. An
 * anonymous PagerAdapter reads the photos field, so that field is filled before setAdapter runs.
 * Each page is an inflated ImageView that Picasso loads by URL, and a tap on it finishes the
 * activity.
 */
package com.vellavan.wander2.Activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.vellavan.wander2.R;

/**
 * Photos full size, one page each, from the extra PHOTOS (an array of photo URLs). A tap on a
 * photo closes the screen.
 */
public class ActivityPhotoView extends Template {
    String[] photos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        // A missing extra becomes an empty array, so getCount returns 0 and the pager stays blank
        // instead of failing on a null length.
        photos = getIntent().getStringArrayExtra("PHOTOS");
        if (photos == null) {
            photos = new String[0];
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return photos.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so a page matches
                // its key only when they are the same object.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The view is inflated with attachToRoot false and added by hand below, so the
                // view returned is the one added, and destroyItem can remove it.
                ImageView view = (ImageView) getLayoutInflater().inflate(R.layout.adapter_photo_view, container, false);
                Picasso.with(ActivityPhotoView.this).load(photos[position]).into(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The object here is the ImageView that instantiateItem returned, so the cast
                // holds.
                container.removeView((View) object);
            }
        });
    }
}
