/*
 * Stand-in for the offerwall's ad server, for local runs and tests only; it is not the real service.
 * Start it from the project's root: java stubs/AdServer.java PORT
 *
 * POST /offerwall/campaigns takes the form field "querystring" (Base64 of a URL-encoded query) and
 * answers {"campaigns":[...]} with the campaigns of the asked page_idx, PAGE_SIZE a page, read from
 * stubs/campaigns.txt (one campaign JSON object a line). Any other request gets a JSON echo of its
 * method, path, query and posted querystring.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {

	static final String CAMPAIGN_LIST_PATH = "/offerwall/campaigns";
	static final int PAGE_SIZE = 3;

	/** The query of the last campaign-list request, decoded. */
	public static volatile Map<String, String> lastCampaignQuery;

	public static HttpServer start(int port) throws IOException {
		List<String> campaigns = Files.readAllLines(Paths.get("stubs", "campaigns.txt"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String querystring = parseQuery(body).get("querystring");
			String path = exchange.getRequestURI().getPath();
			if (path.equals(CAMPAIGN_LIST_PATH) && querystring != null) {
				Map<String, String> query = parseQuery(new String(Base64.getDecoder().decode(querystring), StandardCharsets.UTF_8));
				lastCampaignQuery = query;
				int from = Math.min((Integer.parseInt(query.get("page_idx")) - 1) * PAGE_SIZE, campaigns.size());
				int to = Math.min(from + PAGE_SIZE, campaigns.size());
				answer(exchange, "{\"campaigns\":[" + String.join(",", campaigns.subList(from, to)) + "]}");
			} else {
				answer(exchange, "{\"method\":" + quote(exchange.getRequestMethod()) + ",\"path\":" + quote(path)
						+ ",\"query\":" + quote(exchange.getRequestURI().getQuery()) + ",\"querystring\":" + quote(querystring) + "}");
			}
		});
		server.start();
		return server;
	}

	static Map<String, String> parseQuery(String query) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	static String quote(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("AdServer listening on 127.0.0.1:" + args[0]);
	}
}
