/*
 * Holds the user's last selected city as a Jackson-mapped settings object, ignoring any other keys
 * present in the source data.
 */
package com.vellavan.wander2.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FirebaseSettings
{
	private String lastSelectedCity;

	public String getLastSelectedCity()
	{
		return lastSelectedCity;
	}

	public void setLastSelectedCity(String lastSelectedCity)
	{
		this.lastSelectedCity = lastSelectedCity;
	}

}
