/*
 * Stand-in for the game's player server, which is not rebuilt here: it answers UserFunctions'
 * four requests on 127.0.0.1, keeping the players in memory while it runs.
 */
package es.privotix.david.library;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PlayerServer implements HttpHandler {

	/** The lowest versionCode the server accepts. */
	private final int minVersion;
	private final Map<String, JSONObject> playersByEmail = new HashMap<String, JSONObject>();
	private int lastId = 0;
	private HttpServer server;

	public PlayerServer(int minVersion) {
		this.minVersion = minVersion;
	}

	/**
	 * Listens on a free port and points UserFunctions at it.
	 */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		UserFunctions.serverURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Stores a new player and returns it, or null when the email is already taken.
	 */
	public synchronized JSONObject addPlayer(String email, String nick, int points) throws JSONException {
		if (playersByEmail.containsKey(email)) {
			return null;
		}
		JSONObject player = new JSONObject();
		player.put("siId", String.valueOf(++lastId));
		player.put("siAlias", nick);
		player.put("siPoints", String.valueOf(points));
		playersByEmail.put(email, player);
		return player;
	}

	public synchronized JSONObject getPlayer(String email) {
		return playersByEmail.get(email);
	}

	private synchronized JSONObject answer(Map<String, String> form) throws JSONException {
		JSONObject reply = new JSONObject();
		String tag = form.get("tag");
		JSONObject player = null;
		if ("minversion".equals(tag)) {
			reply.put("version", String.valueOf(minVersion));
			reply.put("success", "1");
			return reply;
		} else if ("login".equals(tag)) {
			player = playersByEmail.get(form.get("email"));
		} else if ("register".equals(tag)) {
			player = addPlayer(form.get("email"), form.get("nick"), 0);
		} else if ("updatenick".equals(tag)) {
			for (JSONObject each : playersByEmail.values()) {
				if (each.getString("siId").equals(form.get("id"))) {
					player = each;
					player.put("siAlias", form.get("nick"));
				}
			}
		}
		reply.put("success", player == null ? "0" : "1");
		if (player != null) {
			reply.put("user", player);
		}
		return reply;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		byte[] reply;
		try {
			reply = answer(form).toString().getBytes("UTF-8");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}
}
