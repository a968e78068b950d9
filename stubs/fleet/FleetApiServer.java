// Stand-in for the fleet API server (not the real one): receives the driver's location uploads
// on 127.0.0.1, checks the access token it was started with and keeps each JSON it receives.
package fleet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FleetApiServer {

	private static final String PATH = "/driver/v1/driver/location";

	public final List<JSONObject> received = new CopyOnWriteArrayList<>();
	private final String accessToken;
	private final HttpServer server;

	/** Starts on a free port. */
	public FleetApiServer(String accessToken) throws IOException {
		this.accessToken = accessToken;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status;
		String answer;
		if (!("access_token=" + accessToken).equals(exchange.getRequestURI().getQuery())) {
			status = 401;
			answer = "{\"error\":\"invalid access token\"}";
		} else {
			try {
				JSONObject json = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				received.add(json);
				System.out.println("[FLEET API] received " + json.toString(2));
				status = 200;
				answer = "{\"status\":\"ok\"}";
			} catch (JSONException exception) {
				status = 400;
				answer = "{\"error\":\"body is not a JSON object\"}";
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
