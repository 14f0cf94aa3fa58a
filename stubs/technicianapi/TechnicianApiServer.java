/*
 * Stand-in of the technician API server (outside code), for runs and tests on this machine. It
 * listens on 127.0.0.1 and serves the two endpoints the app posts to:
 *   POST /api/technician/v1/orders/{orderNo}/trajectory-points  - stores the order's points
 *   POST /api/technician/v1/location/android-reports            - stores a live location report
 * Both check the Bearer token the server was started with (401 AUTH_TOKEN_INVALID otherwise) and
 * the body (400 PARAM_INVALID), and answer {"code":"0"}. answer(orderNo, status, code), or
 * POST /stub/answers/{orderNo} with {"status":409,"code":"STATE_CONFLICT"}, makes it refuse an
 * order's points with that reply. GET /stub/stored, points(orderNo) and reports() read back what it
 * stored. host.AppHost (the README's start) and the tests start it.
 */
package technicianapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TechnicianApiServer implements AutoCloseable {
	private static final String POINTS_PREFIX = "/api/technician/v1/orders/";
	private static final String POINTS_SUFFIX = "/trajectory-points";
	private static final String REPORTS = "/api/technician/v1/location/android-reports";
	private static final String ANSWERS_PREFIX = "/stub/answers/";

	private final HttpServer server;
	private final String token;
	/** Points by order, each order's points by clientPointNo, so a resent point is kept once. */
	private final Map<String, Map<String, JSONObject>> points = new LinkedHashMap<>();
	private final List<JSONObject> reports = new ArrayList<>();
	private final Map<String, JSONObject> answers = new LinkedHashMap<>();

	public TechnicianApiServer(int port, String token) throws IOException {
		this.token = token;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Makes the server refuse points for orderNo with this HTTP status and business code. */
	public synchronized void answer(String orderNo, int status, String code) {
		answers.put(orderNo, new JSONObject(Map.of("status", status, "code", code)));
	}

	public synchronized List<JSONObject> points(String orderNo) {
		Map<String, JSONObject> stored = points.get(orderNo);
		return stored == null ? new ArrayList<>() : new ArrayList<>(stored.values());
	}

	public synchronized List<JSONObject> reports() {
		return new ArrayList<>(reports);
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			String method = exchange.getRequestMethod();
			if ("GET".equals(method) && "/stub/stored".equals(path)) {
				send(exchange, 200, stored());
			} else if ("POST".equals(method) && path.startsWith(ANSWERS_PREFIX)) {
				JSONObject body = body(exchange);
				answer(decode(path.substring(ANSWERS_PREFIX.length())), body.getInt("status"), body.getString("code"));
				send(exchange, 200, code("0"));
			} else if (!"POST".equals(method)) {
				send(exchange, 405, code("METHOD_NOT_ALLOWED"));
			} else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				send(exchange, 401, code("AUTH_TOKEN_INVALID"));
			} else if (path.startsWith(POINTS_PREFIX) && path.endsWith(POINTS_SUFFIX)) {
				String orderNo = decode(path.substring(POINTS_PREFIX.length(), path.length() - POINTS_SUFFIX.length()));
				JSONObject refusal = answerFor(orderNo);
				if (refusal != null) {
					send(exchange, refusal.getInt("status"), code(refusal.getString("code")));
				} else {
					storePoints(orderNo, body(exchange).getJSONArray("points"));
					send(exchange, 200, code("0"));
				}
			} else if (REPORTS.equals(path)) {
				storeReport(body(exchange));
				send(exchange, 200, code("0"));
			} else {
				send(exchange, 404, code("DATA_NOT_FOUND"));
			}
		} catch (JSONException | IllegalArgumentException invalid) {
			send(exchange, 400, new JSONObject(Map.of("code", "PARAM_INVALID", "message", String.valueOf(invalid.getMessage()))));
		} catch (RuntimeException failure) {
			send(exchange, 500, code("SYSTEM_ERROR"));
		}
	}

	private synchronized JSONObject answerFor(String orderNo) {
		return answers.get(orderNo);
	}

	private synchronized void storePoints(String orderNo, JSONArray batch) throws JSONException {
		if (orderNo.isEmpty() || batch.length() == 0 || batch.length() > 100) {
			throw new IllegalArgumentException("1 to 100 points of one order expected");
		}
		List<JSONObject> checked = new ArrayList<>();
		for (int index = 0; index < batch.length(); index++) {
			JSONObject point = batch.getJSONObject(index);
			requireText(point, "clientPointNo");
			checkPosition(point);
			requireText(point, "recordedAt");
			checked.add(point);
		}
		Map<String, JSONObject> stored = points.computeIfAbsent(orderNo, key -> new LinkedHashMap<>());
		for (JSONObject point : checked) stored.put(point.getString("clientPointNo"), point);
	}

	private synchronized void storeReport(JSONObject report) throws JSONException {
		checkPosition(report);
		requireText(report, "triggerMode");
		requireText(report, "recordedAt");
		reports.add(report);
	}

	private static void checkPosition(JSONObject item) throws JSONException {
		double longitude = item.getDouble("longitude");
		double latitude = item.getDouble("latitude");
		if (Math.abs(longitude) > 180 || Math.abs(latitude) > 90) {
			throw new IllegalArgumentException("position out of range");
		}
		if (!"WGS84".equals(item.optString("coordinateSystem"))) {
			throw new IllegalArgumentException("coordinateSystem must be WGS84");
		}
	}

	private static void requireText(JSONObject item, String name) {
		if (item.optString(name).trim().isEmpty()) throw new IllegalArgumentException(name + " missing");
	}

	private synchronized JSONObject stored() throws JSONException {
		JSONObject byOrder = new JSONObject();
		for (Map.Entry<String, Map<String, JSONObject>> order : points.entrySet()) {
			byOrder.put(order.getKey(), new JSONArray(order.getValue().values()));
		}
		return new JSONObject().put("points", byOrder).put("reports", new JSONArray(reports));
	}

	private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
		return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private static JSONObject code(String code) {
		return new JSONObject(Map.of("code", code));
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}
}
