/*
 * Downloads one page of the offerwall campaign list and reports the outcome through broadcast
 * intents. For page 1 with parameters not yet initialized, it first fetches the advertising ID
 * through DeviceIDManger. Whichever comes first, the ID callback or a 3-second timer using an
 * empty ID, sets the request signature and sends. sendRequest POSTs the encoded parameter string,
 * and sendResult moves to the main thread to store the parsed page in the SDK instance. It then
 * broadcasts success or one of three failure actions, chosen by ErrorPopup and serverTimeout.
 */
package com.igaworks.adpopcorn.cores.campaign;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.igaworks.adpopcorn.cores.AdPOPcornParameter;
import com.igaworks.adpopcorn.cores.AdPOPcornSDKVer2;
import com.igaworks.adpopcorn.cores.common.APLog;
import com.igaworks.adpopcorn.cores.jsonparser.APOfferwallCampaignJsonParser;
import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class APGetCampaignListTask extends Thread {

	/**
	 * Static main-looper handler, so the result handling in sendResult runs on the main thread.
	 */
	private static Handler threadHandler = new Handler(Looper.getMainLooper());
	private final String TAG = "APGetCampaignListTask";
	private APLog apLog = new APLog();
	
	/**
	 * When false, every failure broadcasts FAIL. When true, failures broadcast ALERT for a timeout
	 * with no body, or SERVER_ERROR otherwise.
	 */
	private boolean ErrorPopup = false;
	private boolean serverTimeout = false;
	private Context context;
	private AdPOPcornParameter params;
	/**
	 * Each broadcast Intent carries only one of these actions and no extras.
	 */
	private String SUCCESS_TO_GET_CAMPAIGN = "com.IGAWorks.AdPOPcorn.SUCCESS";
	private String FAIL_TO_GET_CAMPAIGN = "com.IGAWorks.AdPOPcorn.FAIL";
	private String SHOW_ERROR_DIALOG = "com.IGAWorks.AdPOPcorn.ALERT";	
	private String SERVER_RESPONSE_ERROR = "com.IGAWorks.AdPOPcorn.SERVER_ERROR";
	private int page_idx;
	private String participated_ckey;

	/**
	 * Stays true until the ID callback or the timer claims the send. Both set it false, and the
	 * timer sends only while it is still true.
	 */
	private boolean adInfoListenerTimeout = true;
	/**
	 * Raised by the timer before it sends. A late ADID callback then sees a non-zero count and
	 * does not send a second request.
	 */
	private int requestCount = 0;

	public APGetCampaignListTask(boolean ErrorPopup, Context context, int page_idx, String participated_ckey) {
		this.ErrorPopup = ErrorPopup;
		this.context = context;
		this.params = AdPOPcornSDKVer2.getAdPOPcornSDKInstance(this.context).getParameter();
		this.serverTimeout = false;
		this.page_idx = page_idx;
		this.participated_ckey = participated_ckey; 
		this.requestCount = 0;
		this.adInfoListenerTimeout = true;
	}

	public void run() {

		super.run();

		try {
			// Set before any branch and cleared inside sendResult's Runnable, once the outcome is
			// handled on the main thread.
			params.setCampaignListDownloading(true);

			// Only page 1 sets up the signature. Later pages reuse whatever signature the
			// parameters already hold.
			if(page_idx == 1)
			{
				if(params.isInitComplete()){
					apLog.logging(TAG, "AdPOPcornParameter already initialized", Log.VERBOSE);
					params.setSignature(context, params.getGoogleId());
					sendRequest();
				}
				else{
					apLog.logging(TAG, "AdPOPcornParameter creating...", Log.VERBOSE);

					DeviceIDManger didManager = DeviceIDManger.getInstance(context);
					// A non-null return value skips the timer and leaves the send to this
					// callback.
					AdvertisingIdClient.AdInfo adInfo = didManager.getAndroidADID(context, new AdvertisingIdClient.ADIDCallbackListener() {
						@Override
						public void onResult(AdvertisingIdClient.AdInfo adInfo) {
							apLog.logging(TAG, "onResult, adInfo : "+adInfo, Log.VERBOSE);
							// If the timer has already sent, requestCount is 1, so a late callback
							// does nothing and the page is requested only once.
							if(requestCount == 0)
							{
								adInfoListenerTimeout = false;
								if(adInfo != null)
									params.setSignature(context, adInfo.getId());
								else
									params.setSignature(context, "");

								sendRequest();
							}
						}
					});

					// Fall back to an empty ADID if the callback does not arrive in time
					if(adInfo == null)
					{
						try{
							Timer mTimer = new Timer();
							
							// Fires once after 3000 ms on the Timer's own thread, so the fallback
							// request also runs off the main thread.
							mTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									// This is the timer's only task: let its thread end after it.
									mTimer.cancel();
									// False here means the callback already set the signature and
									// sent the request.
									if(adInfoListenerTimeout) {
										apLog.logging(TAG, "AdInfo timeout", Log.VERBOSE);
										adInfoListenerTimeout = false;
										requestCount++;
										params.setSignature(context, "");
										sendRequest();
									}
								}
							}, 3000);
						}
						catch (Exception e) {
						}
					}

				}
			}
			else {
				apLog.logging(TAG, "page index > 1 && already initialized", Log.VERBOSE);
				sendRequest();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Calls sendResult with the body, or with null after any exception or for an answer with no
	 * body. serverTimeout marks which nulls came from a timeout.
	 */
	private void sendRequest() {
		try {
			// A new client per call, with 10-second connect and read limits.
			HttpClient httpClient = new DefaultHttpClient();

			HttpParams httpParams = httpClient.getParams(); 
			HttpConnectionParams.setConnectionTimeout(httpParams, 10*1000);
			HttpConnectionParams.setSoTimeout(httpParams, 10*1000);
			
			// Sends the platform's http.agent system property as the User-Agent header.
			httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
			String postURL = params.getGetCampaignJsonListUrlForPost();
	
			HttpPost post = new HttpPost(postURL);
			// page_idx and participated_ckey are encoded into the string by AdPOPcornParameter.
			String ParamString = params.getPostBase64HttpParam(context ,page_idx, participated_ckey);
	
			List<NameValuePair> paramValuePair = new ArrayList<NameValuePair>();
			
			paramValuePair.add(new BasicNameValuePair("querystring", ParamString));
			apLog.logging("IGAW_QA", "ApGetCampaignListTask: querystring : "+ParamString, Log.VERBOSE);
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(paramValuePair, "UTF-8");
	
			post.setEntity(ent);
	
			HttpResponse responsePOST = httpClient.execute(post);
			HttpEntity httpEntity = responsePOST.getEntity();
			if (httpEntity != null) {
				try {
					String httpResponseString = EntityUtils.toString(httpEntity);
					// sendResult runs before consumeContent. It only posts to the handler, so the
					// connection is still released right after.
					sendResult(httpResponseString);
				} finally {
					httpEntity.consumeContent();
				}
			}
			else
				sendResult(null);
		}
		catch (ConnectTimeoutException | SocketTimeoutException e) {
			// Lets sendResult tell a timeout apart from a bad response when both arrive as null.
			serverTimeout = true;
			sendResult(null);
		}
		catch (Exception e) {
			e.printStackTrace();
			sendResult(null);
		}
	}
	
	/**
	 * For example, with ErrorPopup true, a null body after a timeout broadcasts ALERT, while a
	 * null body for any other reason broadcasts SERVER_ERROR. A body that fails JSON parsing
	 * broadcasts SERVER_ERROR, or FAIL when ErrorPopup is false.
	 */
	private void sendResult(final String httpResponseString) {
		if (threadHandler == null)
			threadHandler = new Handler(Looper.getMainLooper());

		threadHandler.post(new Runnable() {
			
			public void run() {
				
				// Cleared before branching, so it is reset on success and on every failure path.
				params.setCampaignListDownloading(false);
				
				if (httpResponseString != null) {
					apLog.logging("IGAW_QA", "ApGetCampaignListTask: httpResponseString : " + httpResponseString, Log.VERBOSE);
					try {
						// The parsed list is stored under page_idx before SUCCESS is broadcast, so
						// receivers of the broadcast can already read the new page.
						AdPOPcornSDKVer2.getAdPOPcornSDKInstance(context).setCampaignListArray(APOfferwallCampaignJsonParser.convertCampaignList(context ,httpResponseString), page_idx);
						Intent successIntent = new Intent();
						successIntent.setAction(SUCCESS_TO_GET_CAMPAIGN);
						context.sendBroadcast(successIntent);
						
					} catch (JSONException e) {
						// JSONObject Parsing Error
						// Fail to get campaign list
						e.printStackTrace();
	
						if (!APGetCampaignListTask.this.ErrorPopup) {
							Intent failIntent = new Intent();
							failIntent.setAction(FAIL_TO_GET_CAMPAIGN);
							context.sendBroadcast(failIntent);
						} else {
							Intent showAlertDialogIntent = new Intent();
							showAlertDialogIntent.setAction(SERVER_RESPONSE_ERROR);
							context.sendBroadcast(showAlertDialogIntent);
						}
					}
				}
				else { 
					// Offerwall ERROR
					// Socket TimeOut, etc
					if (!APGetCampaignListTask.this.ErrorPopup) {
						Intent failIntent = new Intent();
						failIntent.setAction(FAIL_TO_GET_CAMPAIGN);
						context.sendBroadcast(failIntent);
					} else {
						if(serverTimeout){
							Intent showAlertDialogIntent = new Intent();
							showAlertDialogIntent.setAction(SHOW_ERROR_DIALOG);
							context.sendBroadcast(showAlertDialogIntent);
						}else{
							Intent showAlertDialogIntent = new Intent();
							showAlertDialogIntent.setAction(SERVER_RESPONSE_ERROR);
							context.sendBroadcast(showAlertDialogIntent);
						}
					}
				}
				
			}
		});
	}

    /**
     * Does nothing for a null client or a client with no connection manager. Otherwise it shuts
     * down that client's connection manager.
     */
    public void safeClose(HttpClient _connection) {
        if (_connection == null || _connection.getConnectionManager() == null) {
            return;
        }

        _connection.getConnectionManager().shutdown();
    }

}
