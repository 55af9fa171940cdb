/*
 * Syncs per-user data with the Parse backend. Authentication logs into, or first creates, a Parse
 * account whose username and password are built from the app user's id. The other methods work on
 * Preferences rows whose Id equals the locally stored user's id and whose Key is user_flags:
 * getDataBackground and setData query through callbacks, while getData queries on the calling
 * thread. Each data method does nothing when StoreData.getMe returns null.
 */
package com.vellavan.wander2.server;

import android.content.Context;

import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.fbUser;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Parse {

	// Logs in; if the user does not exist yet, signs up and then logs in.
	public static void Authentication(final fbUser user) {
		// A failed login is detected by a null user, not by the exception; the same username and
		// password strings are rebuilt for the signup and the second login, so all three must
		// match.
		ParseUser.logInInBackground("$version-1.2-" + String.valueOf(user.getId()),"password-" + String.valueOf(user.getId()),new LogInCallback() {
			  public void done(ParseUser user2, ParseException e) {
				  if (user2 == null) {
				    ParseUser u = new ParseUser();
				    u.setUsername("$version-1.2-" + String.valueOf(user.getId()));
		            u.setPassword("password-" + String.valueOf(user.getId()));
		            u.signUpInBackground(new SignUpCallback() {
		                    public void done(ParseException e) {
		                        // Only a successful signup leads to the second login, whose
		                        // callback ignores the result.
		                        if (e == null) {
		                            ParseUser.logInInBackground("$version-1.2-" + String.valueOf(user.getId()),"password-" + String.valueOf(user.getId()),new LogInCallback() {
		        					  public void done(ParseUser user, ParseException e) {
		        					  }});
		                        }
		                    }
		            });
				  }
				}

		});
	}
	/**
	 * The callback runs after this method has returned, reading the Value map of each user_flags
	 * row.
	 */
	public static void getDataBackground(Context contexto){
		fbUser user = StoreData.getMe(contexto);
		if(user != null){
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Preferences");
			query.whereEqualTo("Id", user.getId());
			query.findInBackground(new FindCallback<ParseObject>() {
				  @Override
				  public void done(List<ParseObject> results, ParseException e) {
					  if(e == null){
						  for(ParseObject obj : results){
							  if(obj.getString("Key").equals("user_flags")){
								  Map<String,Object> value = obj.getMap("Value");
							  }
						  }
					  }
				  }
				});
		}
	}	
	public static void getData(Context contexto){
		fbUser user = StoreData.getMe(contexto);
		if(user != null){
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Preferences");
			query.whereEqualTo("Id", user.getId());
			List<ParseObject> results;
			try {
				// find blocks the calling thread until the query returns.
				results = query.find();
				for(ParseObject obj : results){
					  if(obj.getString("Key").equals("user_flags")){
						  Map<String,Object> value = obj.getMap("Value");
					  }
				  }
			} catch (ParseException e) {
				// A query failure is printed and the method returns normally.
				e.printStackTrace();
			}
		}
	}
	/**
	 * Overwrites Value with an empty map in every matching user_flags row and saves each in the
	 * background; if none match, creates one Preferences row with this user's Id, Key user_flags
	 * and an empty Value.
	 */
	public static void setData(Context contexto){
		if(contexto != null){
			final fbUser user = StoreData.getMe(contexto);
			if(user != null){
				ParseQuery<ParseObject> query = ParseQuery.getQuery("Preferences");
				query.whereEqualTo("Id", user.getId());
				query.findInBackground(new FindCallback<ParseObject>() {
					  @Override
					  public void done(List<ParseObject> results, ParseException e) {
						  // On a query error nothing is written.
						  if(e == null){
							  // Records whether an existing row was updated, so a new row is
							  // created only when none matched.
							  boolean isWrite = false;
							  for(ParseObject obj : results){
								  if(obj.getString("Key").equals("user_flags")){
									  Map<String,Object> value = new HashMap<>();
									  obj.put("Value", value);
									  isWrite = true;
									  obj.saveInBackground();
								  }
							  }
							  if(!isWrite){
								  Map<String,Object> value = new HashMap<>();
								  ParseObject obj = new ParseObject("Preferences");
								  obj.put("Id", user.getId());
								  obj.put("Key", "user_flags");
								  obj.put("Value", value);
								  obj.saveInBackground();
							  }
						  }
					  }
					});
			}
		}
	}
}
