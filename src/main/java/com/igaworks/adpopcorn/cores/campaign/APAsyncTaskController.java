/*
 * Runs network and package checks for numbered request types on one-off worker threads, then
 * delivers each result to a listener on the main thread. sendRequest first registers the caller's
 * listener under the request type, then starts a thread chosen by that type. Most types GET the
 * URL param1 + param2 through the shared pooled client, GET_SOCIAL_CAMPAIGN POSTs to param1 with a
 * client of its own, and two types only ask PackageManager whether a package is installed. Every
 * thread wraps its outcome in an APCampaignResultModel and hands it to httpRequestCallback, which
 * posts to the main looper and looks up the listener by request type.
 */
package com.igaworks.adpopcorn.cores.campaign;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.igaworks.adpopcorn.cores.common.APLog;
import com.igaworks.adpopcorn.interfaces.IAPNetEventListener;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class APAsyncTaskController {

	/**
	 * Static and bound to the main looper, so every listener callback runs on the main thread
	 * whichever worker produced the result.
	 */
	private static Handler threadHandler = new Handler(Looper.getMainLooper());
	private Context context;
	private HttpClient httpClient;
	private HttpParams params;
	private APLog apLog = new APLog();

	/**
	 * Created lazily on the first registration. Insertion order is what setCallbackListener evicts
	 * by, and put on a key already present keeps that key's old position.
	 */
	private LinkedHashMap<Integer, IAPNetEventListener> iAPNetEventListeners;

	/**
	 * Request type codes 0 to 15. sendRequest switches on them, and each one is passed back as the
	 * first argument of onNetResponseListener.
	 */
	public final static int PARTICIPATE_INFO 				= 0;
	public final static int PARTICIPATE_CAMPAIGN 			= 1;
	public final static int CHECK_PACKAGE_NAME 				= 2;
	public final static int REWARD_SCHEME_EVENT 			= 3;

	public final static int GET_SNS_INFO 					= 4;
	public final static int CHECK_FB_FAVORITE 				= 5;
	public final static int REWARD_FB_EVENT 				= 6;

	public final static int CHECK_TSTORE_PACKAGE 			= 7;
	public final static int CHECK_TSTORE_PURCHASE 			= 8;

	public final static int GET_COUPON_INFO 				= 9;
	public final static int GET_REWARD_ITEM 				= 10;

	public final static int GET_CAMPAIGN_HISTORY 			= 11;

	public final static int GET_SOCIAL_CAMPAIGN 			= 12;
	public final static int GET_SOCIAL_CAMPAIGN_DETAIL 		= 13;
	public final static int GET_SOCIAL_MY_RANKING 			= 14;

	public final static int GET_VIDEO_AD_INFO 				= 15;

	public APAsyncTaskController(Context context) {
		super();
		this.context = context;
		// A pooling manager lets GET threads of different types use this client at once.
		this.httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		this.params = this.httpClient.getParams();
		// Both connect and read limits are 3000 ms. Hitting either ends in GetHttpRequestThread's
		// timeout catch.
		HttpConnectionParams.setConnectionTimeout(params, 3000);
		HttpConnectionParams.setSoTimeout(params, 3000);
	}

	/**
	 * Holds one listener per request type, so a new registration for a type replaces the one
	 * waiting there.
	 */
	private void setCallbackListener(int requestType, IAPNetEventListener iApNetEventListener) {
		if(iAPNetEventListeners == null)
			iAPNetEventListeners = new LinkedHashMap<Integer, IAPNetEventListener>();

		// Keep the listener map bounded by dropping the oldest entry
		if(iAPNetEventListeners.size() > 15)
		{
			// The check runs before the put. With all 16 types present, size is 16 > 15, so the
			// oldest key is dropped. For example, registering type 5 when type 0 is oldest removes
			// 0 and then replaces 5's listener.
			int firstKey = iAPNetEventListeners.keySet().iterator().next();
			iAPNetEventListeners.remove(firstKey);
		}

		// A re-registration of the same listener object is skipped. A different one overwrites the
		// value without moving the key in the eviction order.
		if(iAPNetEventListeners.get(requestType) == null || iAPNetEventListeners.get(requestType) != iApNetEventListener)
			iAPNetEventListeners.put(requestType, iApNetEventListener);


	}

	/**
	 * For GET types, param1 and param2 are joined into the URL. CHECK_PACKAGE_NAME takes a package
	 * name and a "PRE" flag, CHECK_TSTORE_PACKAGE ignores both, and GET_SOCIAL_CAMPAIGN takes a
	 * URL and a form value. A type outside 0 to 15 registers its listener but starts no thread, so
	 * it never gets a callback.
	 */
	public void sendRequest(int requestType, String param1, String param2, IAPNetEventListener eventListener) {

		// Registered before the thread starts, so even a result that arrives quickly finds its
		// listener.
		setCallbackListener(requestType, eventListener);

		switch (requestType) {
		case PARTICIPATE_INFO:
			// String concatenation turns a null param into the text "null" inside the URL.
			new GetHttpRequestThread(PARTICIPATE_INFO, param1 + param2).start();
			break;
		case PARTICIPATE_CAMPAIGN:
			new GetHttpRequestThread(PARTICIPATE_CAMPAIGN, param1 + param2).start();
			break;
		case CHECK_PACKAGE_NAME:
			// param2 must be non-null, because the thread's constructor calls equals on it here on
			// the caller's thread.
			new CheckPackageNameThread(context, CHECK_PACKAGE_NAME, param1, param2).start();
			break;
		case REWARD_SCHEME_EVENT:
			new GetHttpRequestThread(REWARD_SCHEME_EVENT, param1 + param2).start();
			break;
		case GET_SNS_INFO:
			new GetHttpRequestThread(GET_SNS_INFO, param1 + param2).start();
			break;
		case CHECK_FB_FAVORITE:
			new GetHttpRequestThread(CHECK_FB_FAVORITE, param1 + param2).start();
			break;
		case REWARD_FB_EVENT:
			new GetHttpRequestThread(REWARD_FB_EVENT, param1 + param2).start();
			break;
		case CHECK_TSTORE_PACKAGE:
			new CheckTstorePackageThread(context, CHECK_TSTORE_PACKAGE).start();
			break;
		case CHECK_TSTORE_PURCHASE:
			new GetHttpRequestThread(CHECK_TSTORE_PURCHASE, param1 + param2).start();
			break;
		case GET_COUPON_INFO:
			new GetHttpRequestThread(GET_COUPON_INFO, param1 + param2).start();
			break;
		case GET_REWARD_ITEM:
			new GetHttpRequestThread(GET_REWARD_ITEM, param1 + param2).start();
			break;
		case GET_CAMPAIGN_HISTORY:
			new GetHttpRequestThread(GET_CAMPAIGN_HISTORY, param1 + param2).start();
			break;
		case GET_SOCIAL_CAMPAIGN:
			new postSocialCampaignThread(GET_SOCIAL_CAMPAIGN, param1, param2).start();
			break;
		case GET_SOCIAL_CAMPAIGN_DETAIL:
			new GetHttpRequestThread(GET_SOCIAL_CAMPAIGN_DETAIL, param1 + param2).start();
			break;
		case GET_SOCIAL_MY_RANKING:
			new GetHttpRequestThread(GET_SOCIAL_MY_RANKING, param1 + param2).start();
			break;
		case GET_VIDEO_AD_INFO:
			new GetHttpRequestThread(GET_VIDEO_AD_INFO, param1 + param2).start();
			break;
		}
	}
	
	/**
	 * Called on a worker thread. Only the posted Runnable touches the listener map, on the main
	 * thread.
	 */
	private void httpRequestCallback(final int requestType, final APCampaignResultModel cm) {

		if (threadHandler == null)
			threadHandler = new Handler(Looper.getMainLooper());

		threadHandler.post(new Runnable() {

			public void run() {
				if(iAPNetEventListeners != null)
				{
					IAPNetEventListener iApNetEventListener = iAPNetEventListeners.get(requestType);
					
					// No listener for this type: notify every registered listener
					if(iApNetEventListener == null)
					{
						// Entries notified this way stay registered, so the same listeners can
						// receive several unrelated results. A copy is iterated, so a listener may
						// send a request, and so register, from its callback.
						Iterator<IAPNetEventListener> iter = new ArrayList<IAPNetEventListener>(iAPNetEventListeners.values()).iterator();
						while(iter.hasNext()) {
							iter.next().onNetResponseListener(requestType, cm);
						}
						return;
					}

					// Each listener is one-shot. Once it is removed, a later result of this type
					// with no fresh registration falls through to the notify-all branch above.
					// Removed before the call, so a listener may register again from it.
					iAPNetEventListeners.remove(requestType);

					iApNetEventListener.onNetResponseListener(requestType, cm);
				}
			}
		});
	}

	/**
	 * Always delivers a result, even after an exception. A timeout gives an empty body with the
	 * timeout flag set, any other failure gives an empty body with the flag clear, and success
	 * gives the response body.
	 */
	private class GetHttpRequestThread extends Thread {

		private final String TAG = "GetHttpRequestThread";
		private String httpResponseString = "";
		private int requestType;
		private String httpurl = "";
		private boolean serverTimeout;

		private GetHttpRequestThread(int requestType, String httpurl) {
			super();
			this.requestType = requestType;
			this.httpurl = httpurl;
			this.serverTimeout = false;
		}

		public void run() {
			super.run();
			try {
				apLog.logging(TAG, "requestType = "+requestType, Log.VERBOSE);
				apLog.logging(TAG, "url = "+httpurl, Log.VERBOSE);
				HttpGet httpGet = new HttpGet(httpurl);
				// Uses the controller's shared pooled client and its 3-second limits, not a client
				// of its own.
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				try {
					httpResponseString = EntityUtils.toString(httpEntity);
				} finally {
					// Releases the connection held by the shared client, even when reading fails,
					// so later requests on it can proceed.
					httpEntity.consumeContent();
				}
			} catch (SocketTimeoutException | ConnectTimeoutException e) {
				// Both a read timeout and a connect timeout set the flag that listeners can test
				// on the result model.
				serverTimeout = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Built after the try, whatever happened inside it, so the listener is always called.
			APCampaignResultModel rm = new APCampaignResultModel();
			rm.setTimeout(this.serverTimeout);
			rm.setResponseString(httpResponseString);

			httpRequestCallback(requestType, rm);
		}
	}

	/**
	 * Creates a fresh DefaultHttpClient for each request with 10-second limits. The body is a
	 * UTF-8 URL-encoded form with one field, "querystring", holding param2.
	 */
	private class postSocialCampaignThread extends Thread {

		private final String TAG = "postSocialCampaignThread";
		private String httpResponseString = "";
		private int requestType;
		private String httpurl = "";
		private String parameter;
		private boolean serverTimeout;

		public postSocialCampaignThread(int requestType, String httpurl, String parameter) {
			super();
			this.requestType = requestType;
			this.httpurl = httpurl;
			this.serverTimeout = false;
			this.parameter = parameter;
		}

		public void run() {
			super.run();
			try {
				apLog.logging(TAG, "url = "+httpurl, Log.VERBOSE);
				apLog.logging(TAG, "querystring = "+parameter, Log.VERBOSE);
				HttpClient httpClient = new DefaultHttpClient();
				HttpParams httpParams = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 10*1000);
				HttpConnectionParams.setSoTimeout(httpParams, 10*1000);
				
				HttpPost post = new HttpPost(httpurl);
				List<NameValuePair> paramValuePair = new ArrayList<NameValuePair>();
				paramValuePair.add(new BasicNameValuePair("querystring", parameter));
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(paramValuePair, "UTF-8");
				post.setEntity(ent);

				HttpResponse responsePOST = httpClient.execute(post);
				HttpEntity httpEntity = responsePOST.getEntity();
				// A response with no entity leaves httpResponseString as "", the same as a failure
				// that is not a timeout.
				if (httpEntity != null) {
					try {
						httpResponseString = EntityUtils.toString(httpEntity);
					} finally {
						httpEntity.consumeContent();
					}
				}

			} catch (SocketTimeoutException e) {
				serverTimeout = true;
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				serverTimeout = true;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			APCampaignResultModel rm = new APCampaignResultModel();
			rm.setTimeout(serverTimeout);
			rm.setResponseString(httpResponseString);

			httpRequestCallback(requestType, rm);
		}
	}
	
	/**
	 * Reports installed only when getApplicationInfo returns without throwing. A null name or
	 * "default_schema" skips the lookup and reports not installed. The result also echoes whether
	 * the caller passed "PRE".
	 */
	private class CheckPackageNameThread extends Thread {

		private Context context;
		private int requestType;
		private String packageName = "";

		private boolean isInstalled;

		private boolean isPrePackageCheck;

		public CheckPackageNameThread(Context context, int requestType, String packageName, String isPreCheck) {
			super();
			this.context = context;
			this.requestType = requestType;
			this.packageName = packageName;
			this.isInstalled = false;
			// Case-sensitive, so only the exact text "PRE" marks a pre-check. Any other value,
			// such as "pre", counts as false.
			if(isPreCheck.equals("PRE"))
				this.isPrePackageCheck = true;
			else
				this.isPrePackageCheck = false;
		}

		public void run() {
			super.run();
            if(packageName != null && !packageName.equals("default_schema")){
                try {
					PackageManager pm=context.getPackageManager();
					pm.getApplicationInfo(packageName, 0);
                    isInstalled=true;
                } catch (Exception e) {
					isInstalled=false;
                }
            }

			APCampaignResultModel rm = new APCampaignResultModel();
			rm.setInstalled(isInstalled);
			rm.setPrePackageCheck(isPrePackageCheck);
			httpRequestCallback(requestType, rm);
		}
	}

	/**
	 * Runs the same PackageManager lookup against the fixed name in TSTORE_PKG_NAME. It sets only
	 * the installed flag and leaves the model's pre-check flag at its default.
	 */
	private class CheckTstorePackageThread extends Thread {

		private String TAG = "CheckTstorePackageThread";
		private Context context;
		private int requestType;

		private boolean isInstalled;
		private String TSTORE_PKG_NAME = "com.skt.skaf.A000Z00040";

		public CheckTstorePackageThread(Context context, int requestType) {
			super();
			this.context = context;
			this.requestType = requestType;
			this.isInstalled = false;
		}

		public void run() {
			super.run();
			try {
				PackageManager pm=context.getPackageManager();
				pm.getApplicationInfo(TSTORE_PKG_NAME, 0);
				isInstalled=true;
			} catch (Exception e) {
				isInstalled=false;
			}
			APCampaignResultModel rm = new APCampaignResultModel();
			rm.setInstalled(isInstalled);
			httpRequestCallback(requestType, rm);
		}
	}
}
