/*
 * Turns the ad server's campaign-list response body into a list of the campaign JSON objects it
 * holds, which the SDK then stores per page.
 */
package com.igaworks.adpopcorn.cores.jsonparser;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APOfferwallCampaignJsonParser {

	/**
	 * Reads {"campaigns":[{...},...]} into its campaign objects, in order. Any other body throws
	 * JSONException.
	 */
	public static ArrayList<JSONObject> convertCampaignList(Context context, String httpResponseString) throws JSONException {
		JSONArray campaigns = new JSONObject(httpResponseString).getJSONArray("campaigns");
		ArrayList<JSONObject> campaignList = new ArrayList<JSONObject>();
		// An empty campaigns array gives an empty list, not null; an entry that is not a JSON
		// object makes getJSONObject throw.
		for(int i = 0; i < campaigns.length(); i++)
			campaignList.add(campaigns.getJSONObject(i));
		return campaignList;
	}
}
