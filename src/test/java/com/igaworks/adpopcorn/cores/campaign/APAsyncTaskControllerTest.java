/*
 * Exercises APAsyncTaskController.sendRequest under Robolectric: HTTP requests to a local AdServer
 * or to a socket that never answers, package checks against the shadow package manager, and which
 * registered listeners hear a result. Results reach listeners through the main looper, so every
 * test waits with idleUntil, which polls the listener's records and runs queued main-thread posts
 * between polls.
 */
package com.igaworks.adpopcorn.cores.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.igaworks.adpopcorn.interfaces.IAPNetEventListener;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class APAsyncTaskControllerTest {

	/** Records each result it hears, as the library's caller would. */
	static class Recorder implements IAPNetEventListener {
		final List<Integer> types = new ArrayList<Integer>();
		final List<APCampaignResultModel> results = new ArrayList<APCampaignResultModel>();

		public void onNetResponseListener(int requestType, APCampaignResultModel result) {
			types.add(requestType);
			results.add(result);
		}
	}

	/** Runs the main looper's posts until the condition holds, for at most 20 s. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// 1000 rounds of a 20 ms sleep bound the wait at about 20 s; idling the main looper each
		// round delivers any result posted there since the last round.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop, so a condition that never held fails with "timed out"
		// rather than passing silently.
		assertTrue("timed out", condition.getAsBoolean());
	}

	private Context context;
	private APAsyncTaskController controller;
	private HttpServer server;
	private String serverUrl;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		controller = new APAsyncTaskController(context);
		server = AdServer.start(0);
		serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// The shadow package manager then lists the package, so the installed checks below see it.
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	/**
	 * Uses a fresh listener, waits for its first result and requires exactly one callback, tagged
	 * with the same request type.
	 */
	private APCampaignResultModel request(int requestType, String param1, String param2) throws InterruptedException {
		Recorder listener = new Recorder();
		controller.sendRequest(requestType, param1, param2, listener);
		idleUntil(() -> !listener.results.isEmpty());
		assertEquals(List.of(requestType), listener.types);
		return listener.results.get(0);
	}

	@Test
	public void getRequestHandsBackBodyOrTimeout() throws Exception {
		// The socket is bound but never answers, so the GET sent to it connects and then waits for
		// a reply that never comes.
		try (ServerSocket silent = new ServerSocket(0)) {
			// Another type's GET, sent while this one waits on a silent server, gets its own answer.
			Recorder slow = new Recorder();
			controller.sendRequest(APAsyncTaskController.GET_VIDEO_AD_INFO, "http://127.0.0.1:" + silent.getLocalPort(), "/video", slow);
			// Holding the accepted socket open until this block ends leaves the slow request no
			// way to finish but by timing out.
			try (Socket held = silent.accept()) {
				APCampaignResultModel answered = request(APAsyncTaskController.PARTICIPATE_INFO, serverUrl, "/participate?ckey=c1");
				assertFalse(answered.isTimeout());
				// The echo shows param1 and param2 joined into one URL: a GET with path
				// /participate and query ckey=c1, and no posted querystring.
				assertEquals("{\"method\":\"GET\",\"path\":\"/participate\",\"query\":\"ckey=c1\",\"querystring\":null}", answered.getResponseString());

				idleUntil(() -> !slow.results.isEmpty());
				assertTrue(slow.results.get(0).isTimeout());
				assertEquals("", slow.results.get(0).getResponseString());
			}
		}

		// With the server stopped the connection is refused: the response is empty but the timeout
		// flag stays false, which tells a refused connection from a slow one.
		server.stop(0);
		APCampaignResultModel refused = request(APAsyncTaskController.GET_COUPON_INFO, serverUrl, "/coupon");
		assertFalse(refused.isTimeout());
		assertEquals("", refused.getResponseString());
	}

	@Test
	public void socialCampaignPostsQuerystring() throws Exception {
		// Here param1 is the whole URL and param2 is posted as the form field querystring, so the
		// echo reports a POST with a null URL query.
		APCampaignResultModel result = request(APAsyncTaskController.GET_SOCIAL_CAMPAIGN, serverUrl + "/social", "usn=7&page=2");
		assertFalse(result.isTimeout());
		assertTrue(result.getResponseString(), result.getResponseString().contains("\"method\":\"POST\",\"path\":\"/social\",\"query\":null,\"querystring\":\"usn=7&page=2\""));
	}

	@Test
	public void checkPackageName() throws Exception {
		install("com.example.game");
		// The second argument PRE sets the pre-check flag on the result; an uninstalled name with
		// POST, below, leaves both flags false.
		APCampaignResultModel pre = request(APAsyncTaskController.CHECK_PACKAGE_NAME, "com.example.game", "PRE");
		assertTrue(pre.isInstalled());
		assertTrue(pre.isPrePackageCheck());

		APCampaignResultModel schema = request(APAsyncTaskController.CHECK_PACKAGE_NAME, "default_schema", "POST");
		assertFalse(schema.isInstalled());
		assertFalse(schema.isPrePackageCheck());
	}

	@Test
	public void checkTstorePackage() throws Exception {
		assertFalse(request(APAsyncTaskController.CHECK_TSTORE_PACKAGE, null, null).isInstalled());
		install("com.skt.skaf.A000Z00040");
		assertTrue(request(APAsyncTaskController.CHECK_TSTORE_PACKAGE, null, null).isInstalled());
	}

	@Test
	public void listenerRules() throws Exception {
		// Types 100 to 116 start no request: they only register a listener each.
		Recorder[] registered = new Recorder[17];
		// Sent in order 100 to 116, so registered[i] holds type 100 + i and index order is age
		// order.
		for (int i = 0; i < registered.length; i++) {
			registered[i] = new Recorder();
			controller.sendRequest(100 + i, null, null, registered[i]);
		}
		// The 17th type dropped type 100; each T store request drops the next oldest, 101 and 102.
		Recorder tstore = new Recorder();
		controller.sendRequest(APAsyncTaskController.CHECK_TSTORE_PACKAGE, null, null, tstore);
		controller.sendRequest(APAsyncTaskController.CHECK_TSTORE_PACKAGE, null, null, tstore);

		// The first result goes to its listener, which is then removed; the second finds none of its
		// type and goes to every listener still registered.
		idleUntil(() -> registered[16].results.size() == 1);
		assertEquals(List.of(APAsyncTaskController.CHECK_TSTORE_PACKAGE), tstore.types);
		for (int i = 0; i < registered.length; i++)
			assertEquals("type " + (100 + i), i < 3 ? List.of() : List.of(APAsyncTaskController.CHECK_TSTORE_PACKAGE), registered[i].types);
	}

	@Test
	public void listenersMaySendFromTheirCallbacks() throws Exception {
		// A listener that sends again for its own type: the new listener hears the new result.
		Recorder again = new Recorder();
		// This callback sends a new request of the same type; the wait below passes only if that
		// newly registered listener gets its own result.
		controller.sendRequest(APAsyncTaskController.CHECK_TSTORE_PACKAGE, null, null,
				(type, result) -> controller.sendRequest(APAsyncTaskController.CHECK_TSTORE_PACKAGE, null, null, again));
		idleUntil(() -> again.results.size() == 1);

		// A listener reached by another type's result registers a new type while all are notified.
		Recorder other = new Recorder();
		// Type 100's listener registers type 101 from inside its callback, while an unmatched
		// result is being handed to every listener; other, of type 102, must still hear it.
		controller.sendRequest(100, null, null, (type, result) -> controller.sendRequest(101, null, null, new Recorder()));
		controller.sendRequest(102, null, null, other);
		Recorder tstore = new Recorder();
		controller.sendRequest(APAsyncTaskController.CHECK_TSTORE_PACKAGE, null, null, tstore);
		controller.sendRequest(APAsyncTaskController.CHECK_TSTORE_PACKAGE, null, null, tstore);
		idleUntil(() -> other.results.size() == 1);
		assertEquals(List.of(APAsyncTaskController.CHECK_TSTORE_PACKAGE), tstore.types);
	}
}
