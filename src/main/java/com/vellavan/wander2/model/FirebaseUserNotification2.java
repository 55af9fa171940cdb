/*
 * Holds four numeric values stored under hyphenated keys such as invites-mutable. @JsonProperty
 * maps each key onto an underscore-named Java field so Jackson can read it. Unknown keys are
 * ignored, and a missing key leaves its field at 0.0.
 */
package com.vellavan.wander2.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FirebaseUserNotification2
{
	/**
	 * Java names cannot contain hyphens, so each JSON key is spelled out in its annotation.
	 * Renaming the field does not change the key.
	 */
	@JsonProperty("invites-mutable")
	private double invites_mutable;
	
	@JsonProperty("overallChats-mutable")
	private double overallChats_mutable;
		
	@JsonProperty("overallChannels-mutable")
	private double overallChannels_mutable;
	
	@JsonProperty("overallMentions-mutable")
	private double overallMentions_mutable;
	
	
	public double getInvites_mutable()
	{
		return invites_mutable;
	}
	public void setInvites_mutable(double invites_mutable)
	{
		this.invites_mutable = invites_mutable;
	}
	public double getOverallChannels_mutable()
	{
		return overallChannels_mutable;
	}
	public void setOverallChannels_mutable(double overallChannels_mutable)
	{
		this.overallChannels_mutable = overallChannels_mutable;
	}
	public double getOverallChats_mutable()
	{
		return overallChats_mutable;
	}
	public void setOverallChats_mutable(double overallChats_mutable)
	{
		this.overallChats_mutable = overallChats_mutable;
	}
	public double getOverallMentions_mutable()
	{
		return overallMentions_mutable;
	}
	public void setOverallMentions_mutable(double overallMentions_mutable)
	{
		this.overallMentions_mutable = overallMentions_mutable;
	}

}
