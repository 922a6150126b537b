package es.privotix.david.library;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the game's player server. Each call posts a form with a "tag" naming the request and
 * returns the server's JSON reply, or null when no readable reply comes.
 */
public class UserFunctions {

	/** Address of the player server. */
	public static String serverURL = "http://localhost:8080/";

	public JSONObject getMinVersion() {
		return request("tag", "minversion");
	}

	public JSONObject loginUser(String email) {
		return request("tag", "login", "email", email);
	}

	public JSONObject createUser(String email, String nick) {
		return request("tag", "register", "email", email, "nick", nick);
	}

	public JSONObject updateUserNick(String userId, String nick) {
		return request("tag", "updatenick", "id", userId, "nick", nick);
	}

	/**
	 * params holds names and values in turn.
	 */
	private JSONObject request(String... params) {
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				if (i > 0) {
					form.append('&');
				}
				form.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(serverURL).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				reply.write(buffer, 0, read);
			}
			in.close();
			connection.disconnect();
			return new JSONObject(reply.toString("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
