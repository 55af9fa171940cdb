/*
 * Fills the profile screen from the user record that StoreData.getMe returns, and does so again on
 * every resume. refresh loads the photo and cover with Picasso and sets the name, age, username
 * and current base. It then treats each optional section (about-me, travel reason, languages,
 * places to go, favourite places, interests) the same way: the section's container shows only when
 * there is data, and its chips are rebuilt. The edit menu item opens settings. Tapping the photo
 * opens the photo list, which receives the same user as JSON.
 */
package com.vellavan.wander2.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bluelinelabs.logansquare.LoganSquare;
import com.vellavan.wander2.Activity.ActivityPhotoList;
import com.vellavan.wander2.Activity.ActivitySettings;
import com.vellavan.wander2.R;
import com.vellavan.wander2.customs.ItemText;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.Interest;
import com.vellavan.wander2.model.Language;
import com.vellavan.wander2.model.Location;
import com.vellavan.wander2.model.fbUser;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.apmem.tools.layouts.FlowLayout;

public class FragmentMe extends Templete{

    /**
     * Reloaded on each refresh and read later by showPhoto, so the photo list gets the record as
     * of the last refresh.
     */
    fbUser user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me,container,false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume picks up whatever StoreData holds when the user returns, for
        // instance from the settings screen opened by the edit item.
        refresh();
    }

    void refresh(){
        View view=getView();
        // Picasso and getMe need the activity and findViewById needs the view, so without either
        // the screen is left unchanged.
        if(getActivity()!=null&&view!=null){
            user= StoreData.getMe(getActivity());
            // With no stored user, the layout stays as inflated.
            if(user!=null){
                Picasso.with(getActivity()).load(user.getPhoto_url().getURL()).into(((ImageView)view.findViewById(R.id.profile_photo)));
                Picasso.with(getActivity()).load(user.getCover_url().getURL()).into(((ImageView)view.findViewById(R.id.profile_cover)));

                // First name "Ana" with no last name gives "Ana, 25"; a missing first name with
                // last name "Lee" gives " Lee, 25" with a leading space.
                String name="";
                if(user.getFirstname()!=null){
                    name+=user.getFirstname();
                }
                if(user.getLastname()!=null){
                    name+=" "+user.getLastname();
                }
                ((TextView)view.findViewById(R.id.profile_name)).setText(name+", "+String.valueOf(user.getAge()));
                ((TextView)view.findViewById(R.id.profile_username)).setText("@"+user.getUsername());
                ((TextView)view.findViewById(R.id.profile_current_location)).setText(user.getCurrent_base().getName());

                String about_me="";
                if(user!=null&&user.getAbout_me_short()!=null&&!user.getAbout_me_short().trim().isEmpty()){
                    String short_me=user.getAbout_me_short().trim();
                    about_me+=short_me;
                }
                if(user!=null&&user.getAbout_me()!=null&&!user.getAbout_me().trim().isEmpty()){
                    if(!about_me.isEmpty()){
                        about_me+="\n \n";
                    }
                    String long_me=user.getAbout_me().trim();
                    about_me+=long_me;
                }
                if(about_me.isEmpty()){
                    view.findViewById(R.id.container_about_me).setVisibility(View.GONE);
                }else{
                    view.findViewById(R.id.container_about_me).setVisibility(View.VISIBLE);
                    ((TextView)view.findViewById(R.id.profile_about_me)).setText(about_me);
                }

                // Whitespace-only text counts as absent, but a non-blank reason is shown
                // untrimmed.
                if(user.getTravel_because()!=null&&!user.getTravel_because().trim().isEmpty()){
                    view.findViewById(R.id.container_travel_reason).setVisibility(View.VISIBLE);
                    ((TextView)view.findViewById(R.id.profile_travel_reason)).setText(user.getTravel_because());
                }else{
                    view.findViewById(R.id.container_travel_reason).setVisibility(View.GONE);
                }

                if(user.getLanguages()!=null&&user.getLanguages().size()!=0){
                    view.findViewById(R.id.container_language).setVisibility(View.VISIBLE);
                    ((FlowLayout)view.findViewById(R.id.profile_languages)).removeAllViews();
                    for(Language l:user.getLanguages()){
                        ItemText textView=new ItemText(getActivity(),l.getName(),ItemText.STATUS_NORMAL);
                        // Each chip carries its model object as a tag.
                        textView.getView().setTag(l);
                        ((FlowLayout)view.findViewById(R.id.profile_languages)).addView(textView.getView());
                    }
                }else{
                    view.findViewById(R.id.container_language).setVisibility(View.GONE);
                }


                if(user.getWannagos()!=null&&user.getWannagos().size()!=0){
                    view.findViewById(R.id.container_wannago).setVisibility(View.VISIBLE);
                    ((FlowLayout)view.findViewById(R.id.profile_wanna_togo)).removeAllViews();
                    for(Location l:user.getWannagos()){
                        ItemText textView=new ItemText(getActivity(),l.getName(),ItemText.STATUS_NORMAL);
                        textView.getView().setTag(l);
                        ((FlowLayout)view.findViewById(R.id.profile_wanna_togo)).addView(textView.getView());
                    }
                }else{
                    view.findViewById(R.id.container_wannago).setVisibility(View.GONE);
                }

                if(user.getFavourites()!=null&&user.getFavourites().size()!=0){
                    view.findViewById(R.id.container_fav_place).setVisibility(View.VISIBLE);
                    ((FlowLayout)view.findViewById(R.id.profile_fav_place)).removeAllViews();
                    for(Location l:user.getFavourites()){
                        ItemText textView=new ItemText(getActivity(),l.getName(),ItemText.STATUS_NORMAL);
                        textView.getView().setTag(l);
                        ((FlowLayout)view.findViewById(R.id.profile_fav_place)).addView(textView.getView());
                    }
                }else{
                    view.findViewById(R.id.container_fav_place).setVisibility(View.GONE);
                }

                // The section shows if either confirmed or pending interests exist. Both are drawn
                // in one flow layout, confirmed first, with the same STATUS_NORMAL style.
                if((user.getInterests()!=null&&user.getInterests().size()!=0)||
                        (user.getPending_interests()!=null&&user.getPending_interests().size()!=0)){
                    view.findViewById(R.id.container_likes).setVisibility(View.VISIBLE);
                    ((FlowLayout)view.findViewById(R.id.profile_interest)).removeAllViews();
                    // Each list is null-checked again because only one of them needs to exist to
                    // reach here.
                    if(user.getInterests()!=null){
                        for(Interest l:user.getInterests()){
                            ItemText textView=new ItemText(getActivity(),l.getText(),ItemText.STATUS_NORMAL);
                            textView.getView().setTag(l);
                            ((FlowLayout)view.findViewById(R.id.profile_interest)).addView(textView.getView());
                        }
                    }
                    if(user.getPending_interests()!=null){
                        for(Interest l:user.getPending_interests()){
                            ItemText textView=new ItemText(getActivity(),l.getText(),ItemText.STATUS_NORMAL);
                            textView.getView().setTag(l);
                            ((FlowLayout)view.findViewById(R.id.profile_interest)).addView(textView.getView());
                        }
                    }
                }else{
                    view.findViewById(R.id.container_likes).setVisibility(View.GONE);
                }

                // Set on every refresh, replacing the previous listener rather than stacking
                // another.
                view.findViewById(R.id.profile_photo_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPhoto();
                    }
                });

            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_me,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the edit item is handled here; any other item goes to the superclass.
        if(item.getItemId()==R.id.action_edit){
            startActivity(new Intent(getActivity(),ActivitySettings.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void showPhoto(){
        try {
            Intent intent=new Intent(getActivity(),ActivityPhotoList.class);
            // Serializes the user field as last loaded by refresh; if serializing throws, the
            // photo list does not open.
            intent.putExtra("USER_DATA",LoganSquare.serialize(user));
            startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
