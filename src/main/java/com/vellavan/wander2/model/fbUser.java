/*
 * Holds one user profile as LoganSquare-annotated fields, with getters and setters that the
 * generated mapper in this package uses for all reading and writing. Several accessors are not
 * plain: some setters ignore null, and some getters substitute placeholders or build and store
 * default objects. getAge derives an age from the stored birthdate string. toString goes through
 * LoganSquare serialization, so it shows the same JSON as that mapper, placeholders included.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.vellavan.wander2.Function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@JsonObject
public class fbUser {

    /**
     * favourite_status and block_status both start at FAVOURITE_NONE, which is 0.
     */
    public static int FAVOURITE_NONE      = 0;
    public static int FAVOURITE_ME        = 1;
    public static int FAVOURITE_OTHER     = 2;
    public static int FAVOURITE_BOTH      = 3;

    @JsonField int id;
    @JsonField String uid;
    @JsonField String email;
    @JsonField String firstname;
    @JsonField String lastname;
    @JsonField String gender;
    @JsonField String username;
    @JsonField String about_me;
    @JsonField String about_me_short;
    @JsonField Location current_base;
    @JsonField String birthdate;
    @JsonField String travel_because;
    /**
     * List fields start as empty lists rather than null. Parsing a non-array value or calling a
     * setter with null can still make them null, so code reading these getters must allow for
     * both.
     */
    @JsonField ArrayList<Language> languages = new ArrayList<>();
    @JsonField ArrayList<Photo> photos = new ArrayList<>();
    @JsonField CoverPhoto cover_url;
    @JsonField ArrayList<Location> wannagos = new ArrayList<>();
    @JsonField ArrayList<Location> favourites = new ArrayList<>();
    @JsonField ArrayList<Interest> interests = new ArrayList<>();
    @JsonField ArrayList<Interest> pending_interests = new ArrayList<>();
    @JsonField int favourite_status = FAVOURITE_NONE;
    @JsonField int block_status = FAVOURITE_NONE;

    @JsonField String firebase_token;
    @JsonField Photo photo_url;
    @JsonField UserSetting settings;
    @JsonField UserFlags can_change;
    @JsonField boolean removed;
    @JsonField boolean onboarded;
    @JsonField Photo photo;

    public fbUser() {
    }

    public ArrayList<Location> getWannagos() {
        return wannagos;
    }

    public void setWannagos(ArrayList<Location> wannagos) {
        this.wannagos = wannagos;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFirebase_token() {
        return firebase_token;
    }

    public void setFirebase_token(String firebase_token) {
        this.firebase_token = firebase_token;
    }

    public String getUsername() {
        // Returns an empty string for both null and empty, so callers never receive null.
        return username != null && !username.isEmpty()? username : "";
    }

    public void setUsername(String username) {
        // A null argument leaves the current value in place, so a JSON null never clears username.
        // An empty string is stored as given.
        if(username != null) {
            this.username = username;
        }
    }

    public String getFirstname() {
        // A null or empty first name reads as the literal placeholder text, which is also what
        // serialization and toString write.
        return (firstname != null && !firstname.isEmpty()? firstname : "Name is not set");
    }

    public void setFirstname(String firstname) {
        if(firstname != null) {
            this.firstname = firstname;
        }
    }

    public String getLastname() {
        return (lastname != null? lastname : "");
    }

    public void setLastname(String lastname) {
        if(lastname != null) {
            this.lastname = lastname;
        }
    }


    public String getGender() {
        return gender;
    }

    public String getGenderInitial() {
        // Maps any value equal to male, ignoring case, to M and every other value, including an
        // empty string, to F.
        return gender.equalsIgnoreCase("male")? "M" : "F";
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Location getCurrent_base() {
        // Lazily creates and stores an empty Location, so this getter never returns null and
        // calling it changes the object's state.
        if(current_base == null)current_base = new Location();
        return current_base;
    }

    public void setCurrent_base(Location current_base) {
        this.current_base = current_base;
    }

    public String getAbout_me_short() {
        return about_me_short;
    }

    public void setAbout_me_short(String about_me_short) {
        this.about_me_short = about_me_short;
    }

    public String getAbout_me() {
        return about_me;
    }

    public void setAbout_me(String about_me) {
        this.about_me = about_me;
    }

    public String getBirthdate() {
        // A blank or missing birthdate reads as the current date formatted by
        // Function.DateToStringMySql. getAge and getBirthdateDate use the raw field and do not see
        // this fallback.
        if(birthdate == null || birthdate.trim().isEmpty()) {
            Calendar c = Calendar.getInstance();
            return Function.DateToStringMySql(c.getTime());
        }
        return birthdate;
    }


    public Date getBirthdateDate() {
        // Reads the raw field rather than getBirthdate, so no current-date substitution happens
        // here.
        return Function.StringToDateMySql(birthdate);
    }

    public void setBirthdate(String birthdate) {
        // Null keeps the previous birthdate. An empty string is stored and then treated as missing
        // by getBirthdate and getAge.
        if(birthdate != null) {
            this.birthdate = birthdate;
        }
    }

    public void setBirthdateDate(Date date) {
        this.birthdate = Function.DateToStringMySql(date);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public ArrayList<Language> getLanguages() {
        return languages;
    }

    public void setLanguages(ArrayList<Language> languages) {
        this.languages = languages;
    }

    public CoverPhoto getCover_url() {
        return cover_url;
    }

    public void setCover_url(CoverPhoto cover_url) {
        this.cover_url = cover_url;
    }

    public Photo getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(Photo photo_url) {
        this.photo_url = photo_url;
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }

    public ArrayList<Location> getFavourites() {
        return favourites;
    }

    public void setFavourites(ArrayList<Location> favourites) {
        this.favourites = favourites;
    }

    public int getFavourite_status() {
        return favourite_status;
    }

    public void setFavourite_status(int favourite_status) {
        this.favourite_status = favourite_status;
    }

    public ArrayList<Interest> getPending_interests() {
        return pending_interests;
    }

    public void setPending_interests(ArrayList<Interest> pending_interests) {
        this.pending_interests = pending_interests;
    }

    public int getAge() {
        // 18 is returned when no birthdate is stored.
        int age = 18;
        if(birthdate!=null && !birthdate.trim().isEmpty()) {
            // The string needs three numeric parts. Integer.valueOf throws NumberFormatException
            // for a non-numeric part, and fewer than three parts throws
            // ArrayIndexOutOfBoundsException.
            String[] date = birthdate.split("-");
            Calendar dob = Calendar.getInstance();
            Calendar today = Calendar.getInstance();
            // Calendar months are zero-based, the stored date is "yyyy-MM-dd"
            dob.set(Integer.valueOf(date[0]), Integer.valueOf(date[1]) - 1, Integer.valueOf(date[2]));
            age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
            // Subtracts one when this year's birthday has not yet come. Born on day 15 of month 6
            // and checked on day 10 of month 3, the month test holds and the year difference drops
            // by one. On day 15 of month 6 itself neither test holds, and the full difference
            // stands.
            if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
        }
        return age;
    }

    public String getTravel_because() {
        return travel_because;
    }

    public void setTravel_because(String travel_because) {
        this.travel_because = travel_because;
    }

    public ArrayList<Interest> getInterests() {
        return interests;
    }

    public void setInterests(ArrayList<Interest> interest) {
        this.interests = interest;
    }

    /**
     * Has the same effect as setSettings; the mapper calls setSettings.
     */
    public void setSetting(UserSetting setting){
        this.settings = setting;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean isOnboarded() {
        return onboarded;
    }

    public void setOnboarded(boolean onboarded) {
        this.onboarded = onboarded;
    }

    public int getBlock_status() {
        return block_status;
    }

    public void setBlock_status(int block_status) {
        this.block_status = block_status;
    }

    public UserSetting getSettings() {
        return settings;
    }

    public void setSettings(UserSetting settings) {
        this.settings = settings;
    }

    public UserFlags getCan_change() {
        return can_change;
    }

    public void setCan_change(UserFlags can_change) {
        this.can_change = can_change;
    }

    public Photo getPhoto() {
        // Falls back to photo_url when photo is null, and returns null only when both are null.
        return photo != null? photo : (photo_url != null? photo_url : null);
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    @Override
    public String toString() {
        String result = "";
        try {
            // LoganSquare.serialize writes through the getters via the generated mapper. It can
            // therefore store a new current_base Location and shows the placeholder first name and
            // birthdate.
            result = LoganSquare.serialize(this);
        } catch (IOException e) {
            // On an IOException the stack trace is printed and the empty string set above is
            // returned instead of throwing.
            e.printStackTrace();
        }
        return result;
    }
}
