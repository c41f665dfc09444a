package com.igaworks.adpopcorn.cores;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The values that go with each campaign-list request, and the ad server they go to.
 */
public class AdPOPcornParameter {

	private static final String CAMPAIGN_LIST_PATH = "/offerwall/campaigns";

	private volatile boolean campaignListDownloading = false;
	private volatile boolean initComplete = false;
	private String googleId = "";
	private String signature = "";
	private String serverUrl;

	public boolean isCampaignListDownloading() {
		return campaignListDownloading;
	}

	public void setCampaignListDownloading(boolean campaignListDownloading) {
		this.campaignListDownloading = campaignListDownloading;
	}

	public boolean isInitComplete() {
		return initComplete;
	}

	public String getGoogleId() {
		return googleId;
	}

	/**
	 * Keeps id as the Google ID and signs requests with the SHA-256 hex digest of the app's package
	 * name followed by that id. The parameters count as initialized from then on.
	 */
	public void setSignature(Context context, String id) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((context.getPackageName() + id).getBytes(StandardCharsets.UTF_8));
			this.signature = String.format("%064x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		this.googleId = id;
		this.initComplete = true;
	}

	/**
	 * The ad server's address, such as http://127.0.0.1:8080, with no trailing slash.
	 */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getGetCampaignJsonListUrlForPost() {
		return serverUrl + CAMPAIGN_LIST_PATH;
	}

	/**
	 * The campaign-list query, URL-encoded and then Base64 encoded on one line.
	 */
	public String getPostBase64HttpParam(Context context, int page_idx, String participated_ckey) throws UnsupportedEncodingException {
		String query = "package_name=" + URLEncoder.encode(context.getPackageName(), "UTF-8")
				+ "&google_ad_id=" + URLEncoder.encode(googleId, "UTF-8")
				+ "&signature=" + signature
				+ "&page_idx=" + page_idx
				+ "&participated_ckey=" + URLEncoder.encode(participated_ckey, "UTF-8");
		return Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
