/*
 * Drives APGetCampaignListTask end to end under Robolectric: each load starts the task, waits for
 * the result broadcast it sends and checks the downloading flag is clear again. The process-wide
 * SDK instance and DeviceIDManger carry the server URL, the advertising ID and stored pages from
 * test to test, so the tests run in name order. A Binder stub bound in place of Play services
 * answers with AD_ID, and AdServer plays the ad server.
 */
package com.igaworks.adpopcorn.cores.campaign;

import static com.igaworks.adpopcorn.cores.campaign.APAsyncTaskControllerTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.igaworks.adpopcorn.cores.AdPOPcornParameter;
import com.igaworks.adpopcorn.cores.AdPOPcornSDKVer2;
import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;
import stubs.PlayServicesAdIdService;

/**
 * The SDK instance and DeviceIDManger live as long as the JVM, so the ID lookup runs first, before
 * any page-1 load can keep an ID.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class APGetCampaignListTaskTest {

	private static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

	private Application context;
	private AdPOPcornParameter params;
	private HttpServer server;
	private String serverUrl;
	private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		params = AdPOPcornSDKVer2.getAdPOPcornSDKInstance(context).getParameter();
		server = AdServer.start(0);
		serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		// Listens for the four result actions; the receiver strips their shared prefix, so tests
		// compare SUCCESS, FAIL, ALERT or SERVER_ERROR.
		for (String result : new String[] { "SUCCESS", "FAIL", "ALERT", "SERVER_ERROR" })
			filter.addAction("com.IGAWorks.AdPOPcorn." + result);
		context.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent.getAction().substring("com.IGAWorks.AdPOPcorn.".length()));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void registerPlayServices() {
		// A bind with this action and package, as AdvertisingIdClient sends it, now reaches the
		// stub answering AD_ID.
		Intent bind = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
		shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.google.android.gms", "AdvertisingIdService"), new PlayServicesAdIdService(AD_ID));
	}

	/** Starts the task as an app does and gives the one broadcast it sends. */
	private String load(boolean errorPopup, int page_idx, String participated_ckey) throws Exception {
		// Cleared first so the broadcast returned is this load's and not one left from an earlier
		// load.
		broadcasts.clear();
		new APGetCampaignListTask(errorPopup, context, page_idx, participated_ckey).start();
		idleUntil(() -> !broadcasts.isEmpty());
		assertFalse(params.isCampaignListDownloading());
		return broadcasts.get(0);
	}

	@Test
	public void a_deviceIdManagerReadsPlayServicesOnce() throws Exception {
		DeviceIDManger manager = DeviceIDManger.getInstance(context);
		List<AdvertisingIdClient.AdInfo> heard = Collections.synchronizedList(new ArrayList<AdvertisingIdClient.AdInfo>());

		// Without Play services registered the bind fails: null comes back now, the listener later
		// hears null, and no ID is kept.
		assertNull(manager.getAndroidADID(context, heard::add));
		idleUntil(() -> heard.size() == 1);
		assertNull(heard.get(0));

		registerPlayServices();
		// Still null on return because nothing was kept; the new thread now reads AD_ID from the
		// stub.
		assertNull(manager.getAndroidADID(context, heard::add));
		idleUntil(() -> heard.size() == 2);
		assertEquals(AD_ID, heard.get(1).getId());

		// Now kept, the ID comes back directly and the listener has already been called before the
		// method returns.
		assertEquals(AD_ID, manager.getAndroidADID(context, heard::add).getId());
		assertEquals(AD_ID, heard.get(2).getId());
	}

	private void assertCampaigns(int page_idx, String... ckeys) throws Exception {
		List<JSONObject> campaigns = AdPOPcornSDKVer2.getAdPOPcornSDKInstance(context).getCampaignListArray(page_idx);
		assertEquals(ckeys.length, campaigns.size());
		for (int i = 0; i < ckeys.length; i++)
			assertEquals(ckeys[i], campaigns.get(i).getString("ckey"));
	}

	@Test
	public void b_pageOneThenPageTwo() throws Exception {
		registerPlayServices();
		params.setServerUrl(serverUrl);

		// AdServer serves three campaigns a page, so page 1 holds c1 to c3 and page 2 holds c4 and
		// c5; the query the server decoded shows page_idx, participated_ckey and the Play services
		// ID were sent.
		assertEquals("SUCCESS", load(false, 1, "c9"));
		assertCampaigns(1, "c1", "c2", "c3");
		assertEquals("1", AdServer.lastCampaignQuery.get("page_idx"));
		assertEquals("c9", AdServer.lastCampaignQuery.get("participated_ckey"));
		assertEquals(AD_ID, AdServer.lastCampaignQuery.get("google_ad_id"));

		assertEquals("SUCCESS", load(false, 2, "c1"));
		assertCampaigns(2, "c4", "c5");
		assertEquals("2", AdServer.lastCampaignQuery.get("page_idx"));
		assertEquals("c1", AdServer.lastCampaignQuery.get("participated_ckey"));
	}

	@Test
	public void c_failures() throws Exception {
		// Any path but the campaign list's gets an echo, which holds no campaigns.
		params.setServerUrl(serverUrl + "/echo");
		// The echo body has no campaigns key: without the error-popup flag the task reports FAIL,
		// with it SERVER_ERROR.
		assertEquals("FAIL", load(false, 2, ""));
		assertEquals("SERVER_ERROR", load(true, 2, ""));

		int closedPort;
		// Closing the socket at once leaves a port with no listener, so the load's connection is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		params.setServerUrl("http://127.0.0.1:" + closedPort);
		assertEquals("SERVER_ERROR", load(true, 2, ""));

		// The socket is bound but never answers: the connection is made, no reply comes, and the
		// load reports ALERT.
		try (ServerSocket silent = new ServerSocket(0)) {
			params.setServerUrl("http://127.0.0.1:" + silent.getLocalPort());
			assertEquals("ALERT", load(true, 2, ""));
		}
	}

	@Test
	public void d_safeCloseShutsTheClientDown() throws Exception {
		APGetCampaignListTask task = new APGetCampaignListTask(false, context, 2, "");
		// safeClose accepts null without throwing; given a client it shuts it down, so that
		// client's next execute throws IllegalStateException.
		task.safeClose(null);
		HttpClient client = new DefaultHttpClient();
		task.safeClose(client);
		assertThrows(IllegalStateException.class, () -> client.execute(new HttpGet(serverUrl)));
	}
}
