// Stand-in for the SDK maker's backend and test servers, which can't be reached from tests: a local
// Parse server (REST API under /parse/: classes, installations, users, files, config, cloud functions targetsMulti, getId,
// iamAlive) that keeps what it is sent in memory and answers from it, plus the speed-test endpoints of
// every target type (HTTP download/upload, TCP transfer, TCP ping, UDP ping), each on its own
// loopback port, the transfers paced at about 6 MB/s. The served config is config.json, a class-path resource next to this class.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {

	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	static final String[] QUALITIES = {"240p", "360p", "720p", "1080p"};

	/** Socket handler of one test endpoint. */
	interface Endpoint {
		void serve(InputStream in, OutputStream out) throws IOException;
	}

	private final Map<String, List<JSONObject>> classes = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, List<JSONObject>> calls = new HashMap<>();
	private final Map<String, Deque<JSONObject>> commands = new HashMap<>();
	private final Map<String, String> ids = new HashMap<>(); // installationId -> issued id
	private final Map<String, Integer> ports = new ConcurrentHashMap<>();
	private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
	private final Random random = new Random();
	private volatile boolean running;
	private HttpServer server;
	private JSONObject config;
	private String base;

	/**
	 * Binds the Parse server and the test endpoints on 127.0.0.1 (free ports), stores one Target per
	 * target type pointing at them, and returns the Parse server URL (http://127.0.0.1:port/parse/).
	 */
	public String start() throws IOException, InterruptedException {
		running = true;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/parse/", this::parse);
		server.createContext("/youtube/", this::videoInfo);
		server.setExecutor(this::daemon);
		String port = String.valueOf(server.getAddress().getPort());
		base = "http://127.0.0.1:" + port + "/parse/";
		try (InputStream in = Backend.class.getResourceAsStream("config.json")) {
			config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{port}", port));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		listen("httpDownload", (in, out) -> {
			skipHeaders(in);
			out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			stream(out);
		});
		listen("httpUpload", (in, out) -> {
			skipHeaders(in);
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			drain(in);
		});
		listen("tcpTransfer", (in, out) -> {
			if (!"HI".equals(trim(line(in)))) return;
			out.write("HELLO\n".getBytes(StandardCharsets.US_ASCII));
			String command = trim(line(in));
			if (command == null) return;
			if (command.startsWith("DOWNLOAD ")) stream(out);
			else if (command.startsWith("UPLOAD ")) drain(in);
		});
		listen("tcpPing", this::ping);
		DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		open.add(udp);
		ports.put("udpPing", udp.getLocalPort());
		daemon(() -> echo(udp));
		synchronized (this) {
			target("local UDP", 0, port("udpPing"), port("httpDownload"), port("httpUpload"));
			target("local TCP", 1, port("tcpPing"), port("tcpTransfer"), port("tcpTransfer"));
			target("local UP", 2, port("tcpPing"), port("httpDownload"), port("httpUpload"));
		}
		daemon(server::start).join(); // the dispatcher thread inherits the daemon flag
		return base;
	}

	/** Closes every port and connection; the endpoint loops then end by themselves. */
	public void stop() {
		running = false;
		if (server != null) server.stop(0);
		for (Closeable c : open) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Port of a test endpoint: httpDownload, httpUpload, tcpTransfer, tcpPing or udpPing. */
	public int port(String endpoint) {
		return ports.get(endpoint);
	}

	/** The stored objects of a class, in creation order (the live list; lock on this Backend to edit it while running). */
	public synchronized List<JSONObject> objects(String className) {
		return classes.computeIfAbsent(className, k -> new ArrayList<>());
	}

	/** An uploaded file by the name the server gave it (the "name" of the upload answer), or null. */
	public synchronized byte[] file(String name) {
		return files.get(name);
	}

	/** The parameters of every call of a cloud function, in order. */
	public synchronized List<JSONObject> calls(String function) {
		return calls.computeIfAbsent(function, k -> new ArrayList<>());
	}

	/** The config parameters GET /config answers with (the live object). */
	public JSONObject config() {
		return config;
	}

	/**
	 * Stores a Command (fields as in the SDK's Command class, e.g. action, scheduleInterval, test) and
	 * queues it for the next iamAlive of the device with that id, or of any device with "*".
	 */
	public synchronized void queueCommand(String deviceId, JSONObject command) throws JSONException {
		commands.computeIfAbsent(deviceId, k -> new ArrayDeque<>()).add(create("Command", command));
	}

	/**
	 * Request headers are never read, so no application id, REST key or session token is checked;
	 * Parse Server refuses a request that lacks X-Parse-Application-Id.
	 */
	private void parse(HttpExchange x) throws IOException {
		String[] p = x.getRequestURI().getPath().substring("/parse/".length())
				.replaceFirst("^installations", "classes/_Installation").replaceFirst("^users", "classes/_User").split("/");
		String method = x.getRequestMethod();
		byte[] body = x.getRequestBody().readAllBytes();
		int code = 200;
		Object answer = null;
		try {
			synchronized (this) {
				// Every POST makes a new object, unlike Parse Server, which updates an
				// installation whose installationId is already stored and logs in a user whose
				// authData matches an existing one.
				if (p[0].equals("classes") && p.length == 2 && method.equals("POST")) {
					JSONObject o = create(p[1], new JSONObject(text(body)));
					answer = new JSONObject().put("objectId", o.get("objectId")).put("createdAt", o.get("createdAt"));
					code = 201;
				} else if (p[0].equals("classes") && p.length == 3 && method.equals("PUT")) {
					JSONObject o = find(p[1], p[2]);
					if (o != null) answer = new JSONObject().put("updatedAt", apply(o, new JSONObject(text(body))).get("updatedAt"));
				} else if (p[0].equals("classes") && p.length == 3 && method.equals("GET")) {
					answer = find(p[1], p[2]);
				} else if (p[0].equals("files") && p.length == 2 && method.equals("POST")) {
					String name = id() + "_" + p[1];
					files.put(name, body);
					// The URL has no application id segment, unlike Parse Server's default file
					// URL files/<appId>/<name>.
					answer = new JSONObject().put("name", name).put("url", base + "files/" + name);
					code = 201;
				} else if (p[0].equals("files") && p.length == 2 && method.equals("GET")) {
					byte[] data = files.get(p[1]);
					if (data != null) {
						reply(x, 200, "application/octet-stream", data);
						return;
					}
				} else if (p[0].equals("config") && method.equals("GET")) {
					answer = new JSONObject().put("params", config);
				} else if (p[0].equals("functions") && p.length == 2 && method.equals("POST")) {
					JSONObject params = new JSONObject(body.length == 0 ? "{}" : text(body));
					calls(p[1]).add(params);
					Object result = function(p[1], params);
					if (result != null) {
						answer = new JSONObject().put("result", result);
					} else {
						answer = new JSONObject().put("code", 141).put("error", "Invalid function: " + p[1]);
						code = 400;
					}
				}
			}
			// A GET of a class without an object id, which is a query, also ends in this 404,
			// where Parse Server answers with a results array.
			if (answer == null) {
				answer = new JSONObject().put("code", 101).put("error", "Object not found.");
				code = 404;
			}
		} catch (JSONException e) {
			answer = "{\"code\":107,\"error\":" + JSONObject.quote(e.getMessage()) + "}";
			code = 400;
		}
		reply(x, code, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Answer of a cloud function, or null for an unknown one. */
	private Object function(String name, JSONObject params) throws JSONException {
		switch (name) {
			case "targetsMulti": {
				// one group holding every stored Target
				JSONArray group = new JSONArray();
				for (JSONObject t : objects("Target")) group.put(pointer("Target", t));
				return new JSONArray().put(group);
			}
			case "getId": {
				String installation = params.optString("installationId", null);
				String id = installation == null ? null : ids.get(installation);
				if (id == null && !params.optBoolean("dontCreate")) {
					id = id();
					if (installation != null) ids.put(installation, id);
				}
				return new JSONObject().put("id", id == null ? JSONObject.NULL : id);
			}
			case "iamAlive": {
				Deque<JSONObject> own = commands.get(params.optString("id", "*"));
				JSONObject command = own != null && !own.isEmpty() ? own.poll() : commands.containsKey("*") ? commands.get("*").poll() : null;
				JSONObject result = new JSONObject();
				if (command != null) result.put("command", pointer("Command", command));
				return result;
			}
		}
		return null;
	}

	/** The page a youtube link of the config points at: one stream per quality, served by the HTTP download endpoint. */
	private void videoInfo(HttpExchange x) throws IOException {
		x.getRequestBody().readAllBytes();
		StringBuilder formats = new StringBuilder();
		for (String q : QUALITIES) {
			if (formats.length() > 0) formats.append(',');
			formats.append("quality_label=").append(q).append("&url=")
					.append(URLEncoder.encode("http://127.0.0.1:" + port("httpDownload") + "/video/" + q, StandardCharsets.UTF_8));
		}
		String page = "adaptive_fmts=" + URLEncoder.encode(formats.toString(), StandardCharsets.UTF_8);
		reply(x, 200, "application/x-www-form-urlencoded", page.getBytes(StandardCharsets.UTF_8));
	}

	private void target(String name, int type, int latencyPort, int downloadPort, int uploadPort) {
		try {
			create("Target", new JSONObject().put("name", name).put("address", "127.0.0.1").put("latencyPort", latencyPort)
					.put("downloadPort", downloadPort).put("uploadPort", uploadPort).put("type", type));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject create(String className, JSONObject fields) throws JSONException {
		JSONObject o = new JSONObject().put("objectId", id()).put("createdAt", ISO.format(Instant.now()));
		objects(className).add(o);
		return apply(o, fields);
	}

	/** Writes the fields into the object: a Delete operation removes a key, Increment adds, anything else is stored as sent. */
	private JSONObject apply(JSONObject o, JSONObject fields) throws JSONException {
		// Only Delete and Increment are applied; Parse Server's other operations, such as Add,
		// AddUnique and Remove, are stored here as the operation object itself.
		for (String k : names(fields)) {
			JSONObject op = fields.optJSONObject(k);
			String kind = op == null ? "" : op.optString("__op");
			if (kind.equals("Delete")) o.remove(k);
			else if (kind.equals("Increment")) o.put(k, o.optDouble(k, 0) + op.getDouble("amount"));
			else o.put(k, fields.get(k));
		}
		return o.put("updatedAt", ISO.format(Instant.now()));
	}

	private JSONObject find(String className, String objectId) {
		for (JSONObject o : objects(className)) if (objectId.equals(o.optString("objectId"))) return o;
		return null;
	}

	private static JSONObject pointer(String className, JSONObject o) throws JSONException {
		JSONObject r = new JSONObject().put("__type", "Object").put("className", className);
		for (String k : names(o)) r.put(k, o.get(k));
		return r;
	}

	private static List<String> names(JSONObject o) {
		List<String> r = new ArrayList<>();
		for (Iterator<String> i = o.keys(); i.hasNext(); ) r.add(i.next());
		return r;
	}

	private String id() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 10; i++) b.append(chars.charAt(random.nextInt(chars.length())));
		return b.toString();
	}

	private static String text(byte[] body) {
		return new String(body, StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange x, int code, String type, byte[] data) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, data.length);
		x.getResponseBody().write(data);
		x.close();
	}

	/** TCP ping: "UP" is answered "DOWN", "HI" "HELLO"; a timed "UP <ms>" / "PING <ms>" gets "DOWN <ms>" / "PONG <ms>" with this clock, a few ms late. */
	private void ping(InputStream in, OutputStream out) throws IOException {
		for (String l; running && (l = trim(line(in))) != null; ) {
			String[] w = l.split(" ");
			String answer = w[0].equals("UP") ? "DOWN" : w[0].equals("HI") ? "HELLO" : w[0].equals("PING") ? "PONG" : null;
			if (answer == null) return;
			if (w.length > 1) {
				pause(1);
				answer += " " + System.currentTimeMillis();
				pause(1);
			}
			out.write((answer + "\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
	}

	/** UDP ping: each 16-byte datagram goes back with bytes 12-15 set to the reply type 0x6000. */
	private void echo(DatagramSocket udp) {
		while (running) {
			DatagramPacket p = new DatagramPacket(new byte[64], 64);
			try {
				udp.receive(p);
				if (p.getLength() != 16) continue;
				byte[] d = p.getData();
				d[12] = 0;
				d[13] = 0;
				d[14] = 0x60;
				d[15] = 0;
				udp.send(p);
			} catch (IOException e) {
				if (udp.isClosed()) return;
			}
		}
	}

	private void listen(String name, Endpoint endpoint) throws IOException {
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		open.add(ss);
		ports.put(name, ss.getLocalPort());
		daemon(() -> {
			while (running) {
				try {
					Socket s = ss.accept();
					open.add(s);
					daemon(() -> {
						try (s) {
							s.setTcpNoDelay(true);
							endpoint.serve(s.getInputStream(), s.getOutputStream());
						} catch (IOException ignored) {
							// the client closed or stop() did
						} finally {
							open.remove(s);
						}
					});
				} catch (IOException e) {
					if (ss.isClosed()) return;
				}
			}
		});
	}

	/**
	 * Sends bytes until the client closes or the backend stops, one block per 10 ms (about 6 MB/s) as over a
	 * real link: the SDK ends a download sample on a short read (the odd block size makes its power-of-two
	 * reads end short) and an upload sample on a write blocked for more than 5 ms, which a loopback peer at
	 * full speed never gives.
	 */
	private void stream(OutputStream out) throws IOException {
		byte[] block = new byte[65535];
		while (running) {
			out.write(block);
			pause(10);
		}
	}

	/** Reads and drops bytes until the client closes or the backend stops, paced like stream. */
	private void drain(InputStream in) throws IOException {
		byte[] block = new byte[65536];
		while (running && in.readNBytes(block, 0, block.length) > 0) pause(10);
	}

	/** Skips an HTTP request line and its headers. */
	private static void skipHeaders(InputStream in) throws IOException {
		for (String l = line(in); l != null && !l.isEmpty(); l = line(in)) ;
	}

	/** One line without its \r\n, or null at the end of the stream. */
	private static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) return b.length() == 0 ? null : b.toString();
			if (c != '\r') b.append((char) c);
		}
		return b.toString();
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private Thread daemon(Runnable r) {
		Thread t = new Thread(r, "backend");
		t.setDaemon(true);
		t.start();
		return t;
	}
}
