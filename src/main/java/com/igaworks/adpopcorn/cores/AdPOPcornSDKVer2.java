package com.igaworks.adpopcorn.cores;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The SDK's state for the whole process: its request parameters and the campaign list loaded for
 * each page.
 */
public class AdPOPcornSDKVer2 {

	private static AdPOPcornSDKVer2 adPOPcornSDKInstance;
	private AdPOPcornParameter parameter = new AdPOPcornParameter();
	private HashMap<Integer, List<JSONObject>> campaignListArray = new HashMap<Integer, List<JSONObject>>();

	public static synchronized AdPOPcornSDKVer2 getAdPOPcornSDKInstance(Context context) {
		if(adPOPcornSDKInstance == null)
			adPOPcornSDKInstance = new AdPOPcornSDKVer2();
		return adPOPcornSDKInstance;
	}

	public AdPOPcornParameter getParameter() {
		return parameter;
	}

	public void setCampaignListArray(List<JSONObject> campaignList, int page_idx) {
		campaignListArray.put(page_idx, campaignList);
	}

	/**
	 * The list stored for page_idx by the last successful load of that page, or null.
	 */
	public List<JSONObject> getCampaignListArray(int page_idx) {
		return campaignListArray.get(page_idx);
	}
}
