/*
 * Stand-in for the clinic's server, which can't be had: the API (/api/m.php and /api/msg.php with
 * ?action=...), the chat long-poll (/activity), doctor pictures (/client/image.php), the crash
 * report (/webservices/android/report_crash.php) and the plain HTML pages that the app's browser
 * shows (hospitals, doctors, bookings, news), on one port of 127.0.0.1. It keeps its state in
 * memory and computes every answer from that state and the request; its fixed data (offices,
 * cities, hospitals, doctors, news, the home ad) is clinic-data.json beside it.
 * The app reaches it through the JVM's proxy settings, whatever host its URLs name; requests are
 * dispatched by path. Plain HTTP comes to the first port; HTTPS comes as a CONNECT to the second,
 * which ends TLS with a self-signed certificate for the app's hosts (made once per run with the
 * JDK's keytool) and hands the requests on to the first. The doctor's side, which no app screen
 * calls, is the action doctor_reply.
 *
 * On its own:  mvn -q compile exec:java -Dexec.args="8080"   (ports 8080 and 8081; prints each
 * action, SMS code and crash report). In-process (tests, the launcher): ClinicServer.startInProcess(),
 * which also makes this JVM trust the certificate.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * All mutable state below is guarded by this instance's monitor. handle calls api inside
 * synchronized (this), page and poll are synchronized methods, and poll's wait releases the
 * monitor so that other requests can run meanwhile; doctor_reply's notifyAll wakes waiting polls.
 */
public class ClinicServer {

	/** Messages a chat screen gets at once: the first one, then the latest PAGE. */
	static final int PAGE = 10;
	/** How long a long-poll is held open with nothing new. */
	static final long POLL_MS = 20000;

	final Gson gson = new Gson();
	/**
	 * Loaded by Gson in the constructor; the shown code only reads it afterwards, so the offices,
	 * cities, hospitals and doctors lists are fixed for the life of the server.
	 */
	final Data data;
	final HttpServer http;
	final ServerSocket tlsProxy;
	final SSLContext tls;

	/** The hosts that the app's URLs name, which the certificate is made for. */
	static final String[] HOSTS = {"app.clinic-service.example", "n.app.clinic-service.example",
			"www.clinic-service.example", "api-host.example"};
	/**
	 * Used as keytool's -storepass and again as the key password in the KeyManagerFactory, so the
	 * store and its key must share this one password.
	 */
	static final char[] STORE_PASSWORD = "clinic-server".toCharArray();
	/**
	 * Static, so every server started in one JVM shares a single certificate, and startInProcess's
	 * trust store matches whichever server is running.
	 */
	static KeyStore certificate;

	/**
	 * One counter shared by devices, questions, replies, chats and bookings, so ids never repeat
	 * across these kinds. For example, a jihuo that gets 1 is followed by a question that gets 2.
	 */
	int nextId = 1;
	/**
	 * User ids come from a separate counter starting at 10001; they can equal no id from nextId
	 * only while nextId stays below that.
	 */
	int nextUserId = 10001;
	/**
	 * The last value nextTime returned, in Unix seconds; 0 until the first call.
	 */
	long lastTime;
	/**
	 * Insertion order is kept, so userNamed finds the earliest user with a name.
	 */
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	/**
	 * Device id to its last addrdetail; the value is null from jihuo until updaddrdetail sets it.
	 */
	final Map<Integer, String> devices = new HashMap<Integer, String>();
	/**
	 * Kept in insertion order, which is also id order, so questionlist and userchatlist walk it
	 * backwards to list the newest first.
	 */
	final Map<Integer, Question> questions = new LinkedHashMap<Integer, Question>();
	final Map<Integer, Chat> chats = new LinkedHashMap<Integer, Chat>();
	/**
	 * Phone to the latest code only; each sendMobilemsg for that phone overwrites the earlier
	 * code.
	 */
	final Map<String, String> smsCodes = new HashMap<String, String>();
	/**
	 * Each booking stores a copy of its whole request form, action and userid included, and page
	 * reads fields from it by name.
	 */
	final Map<Integer, Map<String, String>> bookings = new LinkedHashMap<Integer, Map<String, String>>();
	final List<Map<String, String>> crashReports = new ArrayList<Map<String, String>>();
	/** Per user, the ids of chats with news the user's long-poll has not yet been told of. */
	final Map<Integer, List<Integer>> pendingPolls = new HashMap<Integer, List<Integer>>();
	/** Per user, the number of the latest long-poll; an older one still waiting ends. */
	final Map<Integer, Integer> latestPolls = new HashMap<Integer, Integer>();

	/**
	 * Gson fills these fields by name from clinic-data.json, so a renamed field silently stays
	 * null.
	 */
	static class Data {
		/**
		 * Keyed both by qtypelastupdtime's datatype and by the action names remenkeshi and
		 * getallqtypebyappid, which read it as lastactivetime.
		 */
		Map<String, Integer> versions;
		/**
		 * Ids of top-level offices; remenkeshi lists those offices in data order, at most nine.
		 */
		List<Integer> hotOffices;
		/**
		 * Two levels: parents with their childs. Doctor.office and a question's typechild hold
		 * child ids, and type holds the parent id.
		 */
		List<Office> offices;
		List<City> cities;
		List<Hospital> hospitals;
		List<Doctor> doctors;
		List<Category> newsCategories;
		List<News> news;
		/**
		 * Sent whole by appnews_adinfo; its "pic" entry is also the image key on ad.php pages.
		 */
		Map<String, String> ad;
	}

	static class News {
		int id, qtypeid;
		String title, text;
	}

	static class Office {
		int id;
		String name;
		List<Office> childs;
	}

	static class Category {
		int id;
		String name;
	}

	static class City {
		int id;
		String name;
		String province;
		/**
		 * Districts reuse Office for their id and name only; getUserGpsCityID and districtName
		 * match them.
		 */
		List<Office> districts;
	}

	static class Hospital {
		int id;
		String name;
		int cityid;
	}

	static class Doctor {
		int id;
		String name;
		String title;
		String pic;
		/**
		 * hid must name a hospital in the data, because questionJson, chatJson, chatListItem and
		 * mingyizuozen dereference hospital(d.hid) without a null check.
		 */
		int hid;
		int office;
		boolean online;
	}

	static class User {
		int id;
		/**
		 * username and password stay null for users made by createuserdata; name, age and mobile
		 * start as "" so that getuserinfo sends text until upduserinfo replaces them.
		 */
		String username, password, name = "", age = "", mobile = "", addrdetail;
		/**
		 * city is a City id, city2 a district id within that city; 0 when not given or not a
		 * number.
		 */
		int city, city2;
	}

	static class Question {
		/**
		 * doctorid is 0 for a question to no particular doctor; type and typechild are the parent
		 * and child office ids.
		 */
		int id, userid, type, typechild, doctorid;
		String text, addrdetail, phone;
		long dateadd;
		/**
		 * Filled only by doctor_reply; questionlist lists only questions that have at least one
		 * reply.
		 */
		List<Reply> replies = new ArrayList<Reply>();
	}

	static class Reply {
		int id, did;
		String reply;
		long dateadd;
	}

	static class Chat {
		/**
		 * One chat per question and doctor pair, as chatOf finds it; userid is the asking user,
		 * copied from the question.
		 */
		int id, questionid, userid, doctorid;
		/**
		 * Never empty for chats in the map, because doctor_reply adds a message right after it
		 * makes a chat. gethistorymessage's subList(1, ...) and chatJson rely on this.
		 */
		List<Message> messages = new ArrayList<Message>();
	}

	static class Message {
		/**
		 * from and to each hold a user id or a doctor id, depending on who wrote.
		 */
		int from, to;
		String data;
		long time;
		/**
		 * Only messages to the chat's user are counted or marked: chatinfo and chat_pull2 set it,
		 * and unread counts those still false.
		 */
		boolean read;
	}

	public ClinicServer(int port) throws IOException {
		// The data file must be on the classpath next to this class; if it is missing,
		// getResourceAsStream gives null and the reader fails at once.
		InputStream in = ClinicServer.class.getResourceAsStream("/server/clinic-data.json");
		data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
		in.close();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Any exception from handle becomes a 500 whose body is the exception's text, so a bad
		// request fails alone without stopping the server.
		http.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		// long-polls wait on their own threads, so they hold up no other request
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			// Daemon threads let the JVM exit while long-polls are still waiting.
			Thread t = new Thread(r, "clinic-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		try {
			// The server side of TLS: the key manager presents the keytool certificate; with no
			// trust managers given, client certificates are not asked for.
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(certificate(), STORE_PASSWORD);
			tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), null, null);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		// Given port 8080, TLS listens on 8081. Given 0, each socket gets its own free port, and
		// getTlsPort reports the one chosen.
		tlsProxy = new ServerSocket(port == 0 ? 0 : port + 1, 50, InetAddress.getLoopbackAddress());
		// stop closes tlsProxy, so accept throws and this loop returns; isClosed also ends it if
		// the close happens between accepts.
		daemon(() -> {
			while (!tlsProxy.isClosed()) {
				try {
					Socket client = tlsProxy.accept();
					// Each client gets its own thread, because tunnel blocks for the whole life of
					// the connection.
					daemon(() -> tunnel(client));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public int getTlsPort() {
		return tlsProxy.getLocalPort();
	}

	/**
	 * http.stop(0) does not wait for open exchanges; tunnels already running end when their
	 * sockets do.
	 */
	public void stop() throws IOException {
		http.stop(0);
		tlsProxy.close();
	}

	/** Starts the server on free ports and sends every http and https request of this JVM to it. */
	public static ClinicServer startInProcess() throws IOException {
		ClinicServer server = new ClinicServer(0);
		// Only URL connections opened after these properties are set use the proxies, so call this
		// before the app's first request.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getTlsPort()));
		try {
			// The trust store holds only this self-signed certificate, so HTTPS connections that
			// use the default factory accept this server. A real host's certificate would have to
			// chain to it.
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(certificate());
			SSLContext client = SSLContext.getInstance("TLS");
			client.init(null, trust.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		return server;
	}

	public static void main(String[] args) throws IOException {
		// The first argument is the plain HTTP port, defaulting to 8080; a non-number throws
		// NumberFormatException before anything starts.
		ClinicServer server = new ClinicServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("clinic server on http://127.0.0.1:" + server.getPort() + " and, for https, 127.0.0.1:"
				+ server.getTlsPort() + " (use them as the app's proxies: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
				+ server.getPort() + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + server.getTlsPort()
				+ "; the certificate is self-signed, e.g. curl -k)");
	}

	// ---- HTTPS ----

	/** The self-signed certificate for HOSTS and its key, made on first use; its store is also the trust store. */
	static synchronized KeyStore certificate() throws IOException, GeneralSecurityException {
		if (certificate == null) {
			// The temp file is deleted before keytool runs, because keytool refuses a keystore
			// file that exists but is empty. deleteOnExit still removes the store keytool writes
			// there.
			File file = File.createTempFile("clinic-server", ".p12");
			file.delete();
			file.deleteOnExit();
			// Needs keytool in java.home/bin, so a JRE without it fails here. The SAN becomes
			// "dns:" before each host, joined by commas, so the certificate covers every name in
			// HOSTS.
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "clinic-server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=clinic-server", "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
					"-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(STORE_PASSWORD))
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			try {
				// keytool's output is discarded, so its exit code is the only sign of failure.
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool could not make the certificate");
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// The loaded store is cached only after keytool succeeded, so a failed attempt is
			// retried on the next call.
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(file)) {
				store.load(in, STORE_PASSWORD);
			}
			certificate = store;
		}
		return certificate;
	}

	/** One proxy client: answers its CONNECT, ends TLS and passes the bytes to and from the HTTP port. */
	void tunnel(Socket client) {
		try {
			InputStream in = client.getInputStream();
			// The request head is read one byte at a time, so no TLS handshake bytes sent right
			// after the blank line are taken into a buffer before the SSLSocket wraps the raw
			// stream.
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					throw new IOException("closed before its request");
				}
				head.append((char) b);
			}
			// Anything that is not a CONNECT gets a 405 and is closed by the catch below; the
			// target host named in the CONNECT is ignored.
			if (!head.toString().startsWith("CONNECT ")) {
				client.getOutputStream().write("HTTP/1.1 405 Only CONNECT\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				throw new IOException("not a CONNECT");
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			// TLS over the open socket, with this side as the server
			SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, "localhost", client.getPort(), true);
			// Makes this end the TLS server; the handshake runs on the first read, inside pipe, so
			// its failures close both sockets there instead of reaching the catch below.
			secure.setUseClientMode(false);
			// Each tunnel opens its own plain connection to the HTTP port, and the decrypted
			// request goes to handle unchanged, Host header included.
			Socket plain = new Socket(InetAddress.getLoopbackAddress(), getPort());
			// Client-to-server runs on a new thread and server-to-client on this one; when either
			// direction ends, pipe closes both sockets, which ends the other direction's read too.
			daemon(() -> pipe(secure, plain));
			pipe(plain, secure);
		} catch (IOException e) {
			close(client);
		}
	}

	/** Copies from one socket to the other until either ends, then closes both. */
	static void pipe(Socket from, Socket to) {
		byte[] buffer = new byte[8192];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			// Each chunk is flushed at once, so a long-poll answer or a short response is not held
			// in a buffer.
			for (int n; (n = in.read(buffer)) >= 0;) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// one side went away
		} finally {
			close(from);
			close(to);
		}
	}

	static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already gone
		}
	}

	/**
	 * Daemon, so open tunnels and the accept loop never keep the JVM alive.
	 */
	static void daemon(Runnable work) {
		Thread t = new Thread(work, "clinic-server-tls");
		t.setDaemon(true);
		t.start();
	}

	// ---- what tests and the operator read ----

	/** The last SMS code sent to that phone, as the operator reads it on the console. */
	public synchronized String smsCode(String phone) {
		// Null when no code was sent to that phone.
		return smsCodes.get(phone);
	}

	public synchronized List<Map<String, String>> crashReports() {
		// A snapshot copy, so the caller can iterate it while new reports arrive.
		return new ArrayList<Map<String, String>>(crashReports);
	}

	public synchronized Map<String, String> booking(int id) {
		// Returns the stored form map itself, or null for an unknown id.
		return bookings.get(id);
	}

	// ---- HTTP ----

	void handle(HttpExchange exchange) throws IOException {
		// Query and body are merged, and body fields overwrite query fields of the same name. The
		// body is parsed as a form whatever its content type.
		String path = exchange.getRequestURI().getPath();
		Map<String, String> p = parseForm(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		p.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
		String html;
		if (path.endsWith("/api/m.php") || path.endsWith("/api/msg.php")) {
			System.out.println("[clinic-server] action=" + p.get("action"));
			Map<String, Object> answer;
			// Only api runs under the lock here; poll takes the lock itself and gives it up while
			// it waits, so a held long-poll does not block API calls.
			synchronized (this) {
				answer = api(p.get("action"), p);
			}
			// On a refusal, the reason text is logged and msg is replaced by failMsg's value for
			// the action. For example, a refused chatinfo answers {"result":false,"msg":{}}.
			if (Boolean.FALSE.equals(answer.get("result"))) {
				System.out.println("[clinic-server] refused: " + answer.get("msg"));
				answer.put("msg", failMsg(p.get("action"), answer.get("msg")));
			}
			send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("/activity")) {
			// A missing or bad id polls as user 0.
			send(exchange, 200, "text/plain; charset=utf-8", poll(toInt(p.get("id"))).getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("/client/image.php")) {
			send(exchange, 200, "image/png", image(p.get("key")));
		} else if (path.endsWith("/report_crash.php")) {
			synchronized (this) {
				crashReports.add(p);
			}
			System.out.println("[clinic-server] crash report from " + p.get("appname") + " " + p.get("appversion")
					+ " on " + p.get("device") + ":\n" + p.get("exception"));
			send(exchange, 200, "application/json; charset=utf-8", gson.toJson(ok("received")).getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith(".php") && (html = page(path, p)) != null) {
			send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		// The exact body length is sent as Content-Length, and closing the stream ends the
		// exchange.
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static Map<String, String> parseForm(String form) {
		Map<String, String> map = new HashMap<String, String>();
		// A null or empty form gives an empty, mutable map, which handle then fills from the body.
		if (form == null || form.isEmpty()) {
			return map;
		}
		// The last of any repeated key wins. A pair with no '=' maps its key to "", and the empty
		// piece between "&&" adds the key "".
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			// URLDecoder turns '+' into a space; a broken %-escape throws
			// IllegalArgumentException, which reaches handle's catch as a 500.
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	/** A one-colour PNG, its colour taken from the key. */
	static byte[] image(String key) throws IOException {
		BufferedImage img = new BufferedImage(90, 90, BufferedImage.TYPE_INT_RGB);
		// The key's hash is multiplied, masked with 0xBFBFBF and ORed with 0x404040, so each
		// channel keeps bit 6 set and stays between 0x40 and 0xFF. A null key hashes as the text
		// "null", and the same key always gives the same colour.
		int rgb = 0x404040 | ((String.valueOf(key).hashCode() * 0x9E3779B1) & 0xBFBFBF);
		for (int y = 0; y < 90; y++) {
			for (int x = 0; x < 90; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * Held until one of the user's chats has news, then answers chat_id="<id>"; empty after POLL_MS,
	 * or at once when a newer poll of the same user comes (the screen that held it has gone).
	 */
	synchronized String poll(int userid) {
		// The deadline is fixed once, so wake-ups caused by other users' news do not extend the
		// 20-second wait.
		long deadline = System.currentTimeMillis() + POLL_MS;
		List<Integer> pending = pendingPolls.computeIfAbsent(userid, k -> new ArrayList<Integer>());
		// Numbers this user's polls 1, 2, 3 and so on; a waiting poll whose number is no longer
		// the latest has been replaced.
		int mine = latestPolls.merge(userid, 1, Integer::sum);
		// Wakes an older waiting poll of this user so that it sees the new number and returns ""
		// at once.
		notifyAll();
		long left;
		// The conditions are re-checked after every wake-up, because notifyAll also wakes polls of
		// other users and the wait may return early.
		while (pending.isEmpty() && latestPolls.get(userid) == mine && (left = deadline - System.currentTimeMillis()) > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				return "";
			}
		}
		// One chat id per poll, oldest first. If news arrives for chats 5 and 7, this poll answers
		// 5 and the next returns 7 at once. News that comes while no poll is open waits in the
		// list for the next one.
		return pending.isEmpty() || latestPolls.get(userid) != mine ? "" : "chat_id=\"" + pending.remove(0) + "\"";
	}

	// ---- the web pages that the app's browser shows ----

	/** The page at that path, built from the data and state; null for a page or id it doesn't know. */
	synchronized String page(String path, Map<String, String> p) {
		StringBuilder body = new StringBuilder();
		// Only the last path segment selects the page, so any directory before it works.
		String name = path.substring(path.lastIndexOf('/') + 1);
		switch (name) {
		case "hospitallist.php":
		case "index_guahao.php": {
			City city = city(toInt(p.get("citycode")));
			// hospitallist.php needs a citycode that names a city; index_guahao.php with none
			// lists every hospital and an empty city part in its title.
			if (city == null && name.equals("hospitallist.php")) {
				return null;
			}
			for (Hospital h : data.hospitals) {
				if (city == null || h.cityid == city.id) {
					body.append("<p><a href=\"/MobileWeb_APP/view_hospital/hospitaldetail.php?hid=").append(h.id).append("\">")
							.append(esc(h.name)).append("</a> ").append(bookingLink(h.id)).append("</p>");
				}
			}
			return html((city == null ? "" : city.name) + "预约挂号", body);
		}
		case "hospitaldetail.php": {
			Hospital h = hospital(toInt(p.get("hid")));
			if (h == null) {
				return null;
			}
			// Each hospital's cityid must name a city in the data, or this throws and the request
			// answers 500.
			body.append("<p>").append(esc(city(h.cityid).name)).append("</p>");
			for (Doctor d : data.doctors) {
				if (d.hid == h.id) {
					body.append("<p><a href=\"/MobileWeb_APP/view_hospital/hospital_doctordetail.php?did=").append(d.id)
							.append("&hid=").append(h.id).append("\">").append(esc(d.name)).append("</a> ")
							.append(esc(d.title)).append(" ").append(esc(officeName(d.office))).append("</p>");
				}
			}
			return html(h.name, body.append(bookingLink(h.id)));
		}
		case "hospital_doctordetail.php": {
			Doctor d = doctor(toInt(p.get("did")));
			if (d == null) {
				return null;
			}
			body.append("<p>").append(esc(d.title)).append(" ").append(esc(officeName(d.office))).append("</p><p>")
					.append(esc(hospital(d.hid).name)).append("</p>");
			return html(d.name, body.append(bookingLink(d.hid)));
		}
		case "bookingdetail.php": {
			Map<String, String> b = bookings.get(toInt(p.get("bookingid")));
			if (b == null) {
				return null;
			}
			// bookingday is read as milliseconds since the epoch and shown in the default time
			// zone; a non-number gives Long.MAX_VALUE from toLong.
			String day = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(toLong(b.get("bookingday"))));
			body.append("<p>").append(esc(hospital(toInt(b.get("hospitalid"))).name)).append("</p><p>").append(day)
					.append("</p><p>").append(esc(b.get("truename"))).append(" ").append(esc(b.get("age"))).append(" ")
					.append(esc(b.get("tel"))).append("</p><p>").append(esc(b.get("memo"))).append("</p>");
			return html("预约详情", body);
		}
		case "qtypelist.php": {
			for (Category c : data.newsCategories) {
				// A qtypeid that matches no category gives null, which becomes a 404.
				if (c.id == toInt(p.get("qtypeid"))) {
					for (News n : data.news) {
						if (n.qtypeid == c.id) {
							body.append("<h2>").append(esc(n.title)).append("</h2><p>").append(esc(n.text)).append("</p>");
						}
					}
					return html(c.name, body);
				}
			}
			return null;
		}
		case "ad.php":
			for (News n : data.news) {
				// ad.php looks the id up among the news items and shows the ad's picture above
				// that item's text.
				if (n.id == toInt(p.get("id"))) {
					body.append("<img src=\"/client/image.php?key=").append(data.ad.get("pic")).append("\"><p>")
							.append(esc(n.text)).append("</p>");
					return html(n.title, body);
				}
			}
			return null;
		default:
			return null;
		}
	}

	/** The link that MyBrowserActivity intercepts to book at that hospital. */
	static String bookingLink(int hid) {
		return "<a href=\"app://webview/booking/" + hid + "/\">预约挂号</a>";
	}

	static String html(String title, CharSequence body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}

	static String esc(String text) {
		// The ampersand is replaced first, so the entities added afterwards are not escaped again.
		// null becomes the text "null".
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- the API ----

	Map<String, Object> api(String action, Map<String, String> p) {
		// Runs with the monitor held. Every branch returns an ok or fail map, and the type of msg
		// differs by action.
		if (action == null) {
			return fail("no action");
		}
		switch (action) {
		case "jihuo": {
			// Device activation: each call registers a new device id with no address yet and
			// answers the id as text.
			int id = nextId++;
			devices.put(id, null);
			return ok(String.valueOf(id));
		}
		case "updaddrdetail": {
			// Only ids that jihuo handed out are accepted; the address replaces any earlier one.
			int device = toInt(p.get("deviceid"));
			if (!devices.containsKey(device)) {
				return fail("unknown device");
			}
			devices.put(device, p.get("addrdetail"));
			return ok("updated");
		}
		case "qtypelastupdtime": {
			// An unknown datatype is refused, and failMsg turns its msg into 0.
			Integer version = data.versions.get(p.get("datatype"));
			return version == null ? fail("unknown data type") : ok(version);
		}
		case "remenkeshi":
		case "getallqtypebyappid": {
			boolean hot = action.equals("remenkeshi");
			List<Office> offices = new ArrayList<Office>();
			for (Office office : data.offices) {
				if (!hot || data.hotOffices.contains(office.id)) {
					offices.add(office);
				}
			}
			// The hot list is cut to nine offices; the full list keeps every office with its
			// childs, as Gson serialises them.
			Map<String, Object> answer = ok(offices.subList(0, hot ? Math.min(9, offices.size()) : offices.size()));
			answer.put("lastactivetime", data.versions.get(action));
			return answer;
		}
		case "mingyizuozen": {
			City city = cityOf(p.get("addrdetail"));
			List<Map<String, Object>> doctors = new ArrayList<Map<String, Object>>();
			// Pass 0 adds doctors whose hospital is in the addrdetail city, pass 1 adds the rest,
			// so local doctors come first and each doctor appears once. With no known city, all
			// doctors come in pass 1 in data order.
			for (int pass = 0; pass < 2; pass++) {
				for (Doctor d : data.doctors) {
					boolean local = city != null && hospital(d.hid).cityid == city.id;
					if ((pass == 0) == local) {
						Map<String, Object> doctor = new LinkedHashMap<String, Object>();
						doctor.put("id", String.valueOf(d.id));
						doctor.put("name", d.name);
						doctor.put("keshi", officeName(d.office));
						doctor.put("pic", d.pic);
						doctors.add(doctor);
					}
				}
			}
			return ok(doctors);
		}
		case "appnews_adinfo":
			return ok(data.ad);
		case "appnews_qtypelist":
			return ok(data.newsCategories);
		case "getUserGpsCityID": {
			// The limit -1 keeps empty fields, so field indexes stay fixed. For
			// "lng,lat,12,Street,DistrictA,CityB,ProvinceC", cityOf matches CityB and parts[4] is
			// DistrictA.
			String[] parts = String.valueOf(p.get("addrdetail")).split(",", -1);
			City city = cityOf(p.get("addrdetail"));
			if (city == null) {
				return fail("unknown city");
			}
			Map<String, Object> ids = new LinkedHashMap<String, Object>();
			ids.put("cityid", city.id);
			ids.put("city2id", 0);
			// city2id stays 0 unless a district of the city has exactly the name in field 4.
			for (Office district : city.districts) {
				if (parts.length > 4 && district.name.equals(parts[4])) {
					ids.put("city2id", district.id);
				}
			}
			return ok(ids);
		}
		case "createuserdata": {
			// An anonymous user: no username, so userNamed never finds it, and no password, so
			// login and changepwd2 refuse it.
			User user = newUser();
			user.addrdetail = p.get("addrdetail");
			return ok(String.valueOf(user.id));
		}
		case "register": {
			String username = p.get("username"), password = p.get("password");
			// city2 is optional and becomes 0 when absent; only city must be non-empty.
			if (isEmpty(username) || isEmpty(password) || isEmpty(p.get("city"))) {
				return fail("user name, password and city are needed");
			}
			if (userNamed(username) != null) {
				return fail("the user name " + username + " is taken");
			}
			User user = newUser();
			user.username = username;
			user.password = password;
			user.city = toInt(p.get("city"));
			user.city2 = toInt(p.get("city2"));
			user.addrdetail = p.get("addrdetail");
			return ok("registered");
		}
		case "login": {
			User user = userNamed(p.get("username"));
			if (user == null || !user.password.equals(p.get("password"))) {
				return fail("wrong user name or password");
			}
			// The token is the user id, a dot and a random non-negative hex number. It is not
			// stored; later actions name the user only by userid.
			return ok(user.id + "." + Long.toHexString(new Random().nextLong() & Long.MAX_VALUE));
		}
		case "changepwd2": {
			User user = users.get(toInt(p.get("userid")));
			// A null stored password, as for anonymous users, always refuses.
			if (user == null || user.password == null || !user.password.equals(p.get("oldpassword"))) {
				return fail("the old password is wrong");
			}
			if (isEmpty(p.get("password"))) {
				return fail("the new password is empty");
			}
			user.password = p.get("password");
			return ok("changed");
		}
		case "getuserinfo": {
			User user = users.get(toInt(p.get("userid")));
			if (user == null) {
				return fail("unknown user");
			}
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("username", user.username);
			info.put("name", user.name);
			info.put("age", user.age);
			info.put("mobile", user.mobile);
			City city = city(user.city);
			info.put("cityname", city == null ? "" : city.name);
			info.put("city2name", city == null ? "" : districtName(city, user.city2));
			return ok(info);
		}
		case "upduserinfo": {
			User user = users.get(toInt(p.get("userid")));
			if (user == null) {
				return fail("unknown user");
			}
			// These fields are overwritten even when the request leaves them out, so an absent
			// field becomes null; city and city2 change only when city is given.
			user.username = p.get("username");
			user.name = p.get("name");
			user.age = p.get("age");
			user.mobile = p.get("mobile");
			if (!isEmpty(p.get("city"))) {
				user.city = toInt(p.get("city"));
				user.city2 = toInt(p.get("city2"));
			}
			return ok("updated");
		}
		case "sendMobilemsg": {
			String phone = p.get("phonenumber");
			if (users.get(toInt(p.get("userid"))) == null || isEmpty(phone)) {
				return fail("unknown user or no phone number");
			}
			// Always six digits: 42 is sent as "000042".
			String code = String.format("%06d", new Random().nextInt(1000000));
			smsCodes.put(phone, code);
			System.out.println("[clinic-server] SMS to " + phone + ": your code is " + code);
			return ok("sent");
		}
		case "postquestion":
		case "postquestiontodoctor": {
			User user = users.get(toInt(p.get("userid")));
			if (user == null) {
				return fail("unknown user");
			}
			String phone = p.get("phonenumber");
			// When phonenumber is sent, the code must equal the last code sent to that phone; a
			// phone with no code on record is always refused. Without phonenumber, no code is
			// checked.
			if (phone != null && !p.getOrDefault("phoneverificationcode", "").equals(smsCodes.get(phone))) {
				return fail("wrong SMS code");
			}
			if (isEmpty(p.get("question"))) {
				return fail("the question is empty");
			}
			Question q = new Question();
			q.id = nextId++;
			q.userid = user.id;
			q.text = p.get("question");
			q.type = toInt(p.get("type"));
			q.typechild = toInt(p.get("typechild"));
			q.doctorid = toInt(p.get("doctorid"));
			q.addrdetail = p.get("addrdetail");
			q.phone = phone;
			q.dateadd = nextTime();
			// For a question to a doctor, the office comes from the doctor's child office and its
			// parent, whatever type and typechild were sent.
			if (q.doctorid != 0) {
				Doctor d = doctor(q.doctorid);
				if (d == null) {
					return fail("unknown doctor");
				}
				q.typechild = d.office;
				q.type = parentOf(d.office);
			}
			questions.put(q.id, q);
			return ok(String.valueOf(q.id));
		}
		case "questionlist": {
			// The cursor excludes questions at or after that second; no cursor, or one that cannot
			// be parsed, starts from the newest.
			long before = isEmpty(p.get("lasttime")) ? Long.MAX_VALUE : parseTime(p.get("lasttime"));
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<Question> all = new ArrayList<Question>(questions.values());
			// Newest first, at most 21 questions, and only answered ones in that child office.
			for (int i = all.size() - 1; i >= 0 && list.size() < 21; i--) {
				Question q = all.get(i);
				if (q.typechild == toInt(p.get("typechild")) && !q.replies.isEmpty() && q.dateadd < before) {
					list.add(questionJson(q));
				}
			}
			return ok(list);
		}
		case "initchatlist": {
			Reply reply = null;
			Question question = null;
			// sourceid is a reply id; the chat is the one between the reply's question and the
			// reply's doctor, which doctor_reply made with that reply.
			for (Question q : questions.values()) {
				for (Reply r : q.replies) {
					if (r.id == toInt(p.get("sourceid"))) {
						reply = r;
						question = q;
					}
				}
			}
			if (reply == null) {
				return fail("unknown reply");
			}
			// With page Integer.MAX_VALUE, chatJson's start index max(1, size - page) is 1, so
			// every message is sent.
			return chatJson(chatOf(question.id, reply.did), Integer.MAX_VALUE);
		}
		case "chatinfo": {
			Chat chat = chats.get(toInt(p.get("chatid")));
			if (chat == null || chat.userid != toInt(p.get("userid"))) {
				return fail("unknown chat");
			}
			// Marked read before the answer is built, so unread counts for this chat drop to 0.
			for (Message m : chat.messages) {
				if (m.to == chat.userid) {
					m.read = true;
				}
			}
			return chatJson(chat, PAGE);
		}
		case "gethistorymessage": {
			Chat chat = chats.get(toInt(p.get("chatid")));
			if (chat == null) {
				return fail("unknown chat");
			}
			long before = toLong(p.get("totime"));
			List<Message> older = new ArrayList<Message>();
			// The first message is skipped because chatJson always sends it. The list is never
			// empty for a stored chat, so subList(1, size) is valid.
			for (Message m : chat.messages.subList(1, chat.messages.size())) {
				if (m.time < before) {
					older.add(m);
				}
			}
			// The latest PAGE messages older than totime; a missing totime means no limit.
			Map<String, Object> answer = ok(messagesJson(chat, older.subList(Math.max(0, older.size() - PAGE), older.size())));
			// True only when nothing older remains. With 3 older messages this returns those 3
			// with false, and the next call returns none with true.
			answer.put("isLastPage", older.isEmpty());
			return answer;
		}
		case "myquestionlist_newreply": {
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			// A comma-separated list; blank entries are skipped, and a missing list is the text
			// "null", which gives an entry with questionid 0.
			for (String id : String.valueOf(p.get("questionids")).split(",")) {
				if (isEmpty(id.trim())) {
					continue;
				}
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("questionid", toInt(id.trim()));
				List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
				for (Chat chat : chats.values()) {
					// Only chats of the asking user are listed, each with its unread count.
					if (chat.questionid == toInt(id.trim()) && chat.userid == toInt(p.get("userid"))) {
						Map<String, Object> c = new LinkedHashMap<String, Object>();
						c.put("doctorid", chat.doctorid);
						c.put("chatid", chat.id);
						c.put("unread", unread(chat));
						found.add(c);
					}
				}
				item.put("chats", found);
				items.add(item);
			}
			Map<String, Object> model = new LinkedHashMap<String, Object>();
			model.put("questionids", items);
			return ok(model);
		}
		case "userchatlist": {
			int userid = toInt(p.get("userid"));
			int only = toInt(p.get("chatid"));
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			List<Question> all = new ArrayList<Question>(questions.values());
			// Newest question first; a question's first stored chat stands for it.
			for (int i = all.size() - 1; i >= 0; i--) {
				Question q = all.get(i);
				if (q.userid != userid) {
					continue;
				}
				Chat chat = null;
				for (Chat c : chats.values()) {
					if (c.questionid == q.id && chat == null) {
						chat = c;
					}
				}
				// With a chatid filter, only the question whose first chat has that id is kept,
				// and questions with no chat are dropped.
				if (only != 0 && (chat == null || chat.id != only)) {
					continue;
				}
				items.add(chatListItem(q, chat));
			}
			return ok(items);
		}
		case "unreadcount": {
			int count = 0;
			for (Chat chat : chats.values()) {
				if (chat.userid == toInt(p.get("userid"))) {
					count += unread(chat);
				}
			}
			return ok(count);
		}
		case "hospitalinfo": {
			Hospital h = hospital(toInt(p.get("hospitalid")));
			if (h == null) {
				return fail("unknown hospital");
			}
			Map<String, Object> hospital = new LinkedHashMap<String, Object>();
			hospital.put("id", h.id);
			hospital.put("name", h.name);
			List<Object> list = new ArrayList<Object>();
			list.add(hospital);
			return ok(list);
		}
		case "booking": {
			// The form is checked for known user and hospital ids and non-empty name, phone and
			// day; the stored copy keeps every field as sent.
			if (users.get(toInt(p.get("userid"))) == null || hospital(toInt(p.get("hospitalid"))) == null) {
				return fail("unknown user or hospital");
			}
			if (isEmpty(p.get("truename")) || isEmpty(p.get("tel")) || isEmpty(p.get("bookingday"))) {
				return fail("name, phone and day are needed");
			}
			int id = nextId++;
			bookings.put(id, new HashMap<String, String>(p));
			return ok(id);
		}
		case "chat_post2": {
			Chat chat = chats.get(toInt(p.get("chatid")));
			// Only the chat's own user may post; fromid must equal chat.userid.
			if (chat == null || chat.userid != toInt(p.get("fromid"))) {
				return fail("unknown chat");
			}
			JsonObject chatData = new JsonObject();
			chatData.addProperty("text", p.get("msg"));
			chatData.addProperty("image", p.getOrDefault("img", ""));
			// The text and image are stored as JSON text in the message data. No poll is woken,
			// because polls report only doctor messages.
			Message m = addMessage(chat, chat.userid, chat.doctorid, chatData.toString());
			// The answer is the message's Unix-second time as text.
			return ok(String.valueOf(m.time));
		}
		case "chat_pull2": {
			Chat chat = chats.get(toInt(p.get("chatid")));
			int owner = toInt(p.get("owner"));
			if (chat == null || chat.userid != owner) {
				return fail("unknown chat");
			}
			List<Message> fresh = new ArrayList<Message>();
			for (Message m : chat.messages) {
				// Returns each unread message to the owner once, marking it read; a second pull
				// without news returns an empty list.
				if (m.to == owner && !m.read) {
					m.read = true;
					fresh.add(m);
				}
			}
			return ok(messagesJson(chat, fresh));
		}
		case "doctor_reply": {
			// the doctor's side: answers a question (its chat and first reply) or writes into a chat
			Doctor d = doctor(toInt(p.get("doctorid")));
			if (d == null || isEmpty(p.get("msg"))) {
				return fail("unknown doctor or empty message");
			}
			// A known chatid writes straight into that chat without adding a Reply; otherwise
			// questionid adds a Reply and finds or makes the chat for that question and doctor.
			Chat chat = chats.get(toInt(p.get("chatid")));
			if (chat == null) {
				Question q = questions.get(toInt(p.get("questionid")));
				if (q == null) {
					return fail("unknown question or chat");
				}
				Reply r = new Reply();
				r.id = nextId++;
				r.did = d.id;
				r.reply = p.get("msg");
				r.dateadd = nextTime();
				q.replies.add(r);
				chat = chatOf(q.id, d.id);
				if (chat == null) {
					chat = new Chat();
					chat.id = nextId++;
					chat.questionid = q.id;
					chat.userid = q.userid;
					chat.doctorid = d.id;
					chats.put(chat.id, chat);
				}
			}
			JsonObject chatData = new JsonObject();
			chatData.addProperty("text", p.get("msg"));
			chatData.addProperty("image", "");
			addMessage(chat, d.id, chat.userid, chatData.toString());
			// The chat id is queued for the user's next poll on every reply, so two replies in
			// chat 5 give two polls answering 5.
			pendingPolls.computeIfAbsent(chat.userid, k -> new ArrayList<Integer>()).add(chat.id);
			// Wakes this user's waiting poll; polls of other users wake too but find their lists
			// still empty.
			notifyAll();
			return ok(String.valueOf(chat.id));
		}
		default:
			return fail("unknown action " + action);
		}
	}

	// ---- answers built from the state ----

	static Map<String, Object> ok(Object msg) {
		// Insertion order puts result before msg in the JSON.
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("result", true);
		answer.put("msg", msg);
		return answer;
	}

	static Map<String, Object> fail(String reason) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("result", false);
		answer.put("msg", reason);
		return answer;
	}

	/** A refused answer's msg in the type that the app's model of that action reads; the reason where it reads text. */
	static Object failMsg(String action, Object reason) {
		// An unknown action such as "xyz" keeps its text reason. String.valueOf makes a null
		// action "null", which matches no case.
		switch (String.valueOf(action)) {
		case "getUserGpsCityID":
		case "getuserinfo":
		case "initchatlist":
		case "chatinfo":
			return new LinkedHashMap<String, Object>();
		case "hospitalinfo":
		case "gethistorymessage":
		case "chat_pull2":
			return new ArrayList<Object>();
		case "qtypelastupdtime":
		case "booking":
			return 0;
		default:
			return reason;
		}
	}

	Map<String, Object> questionJson(Question q) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("title", q.text);
		// Ids and times go out as strings here, while reply ids and doctor ids stay numbers.
		json.put("userid", String.valueOf(q.userid));
		json.put("dateadd", String.valueOf(q.dateadd));
		List<Map<String, Object>> replys = new ArrayList<Map<String, Object>>();
		for (Reply r : q.replies) {
			Doctor d = doctor(r.did);
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("id", r.id);
			reply.put("did", r.did);
			reply.put("dname", d.name);
			reply.put("dtitle", d.title);
			reply.put("hname", hospital(d.hid).name);
			reply.put("oname", officeName(d.office));
			reply.put("reply", r.reply);
			reply.put("dateadd", String.valueOf(r.dateadd));
			reply.put("dpic", d.pic);
			replys.add(reply);
		}
		json.put("replys", replys);
		return json;
	}

	/** A Chat: the doctor, the question as its info item, and the first message with the latest page. */
	Map<String, Object> chatJson(Chat chat, int page) {
		// The question and its doctor must both exist, which holds for chats made by doctor_reply.
		Question q = questions.get(chat.questionid);
		Doctor d = doctor(chat.doctorid);
		Map<String, Object> doctor = new LinkedHashMap<String, Object>();
		doctor.put("id", d.id);
		doctor.put("name", d.name);
		doctor.put("title", d.title);
		doctor.put("pic", d.pic);
		doctor.put("hid", d.hid);
		doctor.put("hname", hospital(d.hid).name);
		doctor.put("oname", officeName(d.office));
		doctor.put("online", d.online);
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		// The question itself is sent as an info item written from the user to the doctor at the
		// question's time.
		info.put("from", String.valueOf(q.userid));
		info.put("to", String.valueOf(chat.doctorid));
		info.put("data", q.text);
		info.put("time", q.dateadd);
		List<Object> infos = new ArrayList<Object>();
		infos.add(info);
		List<Message> shown = new ArrayList<Message>();
		int size = chat.messages.size();
		if (size > 0) {
			shown.add(chat.messages.get(0));
			// The first message, then the latest page, starting no lower than index 1 so nothing
			// repeats. With 15 messages and page 10: index 0 and 5 to 14, 11 in all; with 5
			// messages, all 5.
			shown.addAll(chat.messages.subList(Math.max(1, size - page), size));
		}
		Map<String, Object> history = new LinkedHashMap<String, Object>();
		history.put("msg", messagesJson(chat, shown));
		Map<String, Object> details = new LinkedHashMap<String, Object>();
		details.put("chatid", chat.id);
		details.put("doctorinfo", doctor);
		details.put("info", infos);
		details.put("history", history);
		return ok(details);
	}

	static List<Map<String, Object>> messagesJson(Chat chat, List<Message> messages) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Message m : messages) {
			Map<String, Object> json = new LinkedHashMap<String, Object>();
			// Every value is sent as a string, the time included.
			json.put("chat_id", String.valueOf(chat.id));
			json.put("from", String.valueOf(m.from));
			json.put("to", String.valueOf(m.to));
			json.put("data", m.data);
			json.put("time", String.valueOf(m.time));
			list.add(json);
		}
		return list;
	}

	Map<String, Object> chatListItem(Question q, Chat chat) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("questionid", q.id);
		// With no chat, or no messages, the question text stands in as the user's last message,
		// with chatid 0 and nothing unread.
		if (chat == null || chat.messages.isEmpty()) {
			JsonObject chatData = new JsonObject();
			chatData.addProperty("text", q.text);
			item.put("chatid", 0);
			item.put("lastmsg", chatData.toString());
			item.put("lasttime", q.dateadd);
			item.put("type", "user");
			item.put("unreadnum", 0);
			return item;
		}
		Message last = chat.messages.get(chat.messages.size() - 1);
		Doctor d = doctor(chat.doctorid);
		Map<String, Object> doctor = new LinkedHashMap<String, Object>();
		doctor.put("dname", d.name);
		doctor.put("dtitle", d.title);
		doctor.put("hname", hospital(d.hid).name);
		doctor.put("dpic", d.pic);
		item.put("chatid", chat.id);
		item.put("lastmsg", last.data);
		item.put("lasttime", last.time);
		// The last message is the doctor's when its sender id equals the chat's doctor id.
		item.put("type", last.from == chat.doctorid ? "doctor" : "user");
		item.put("doctorid", chat.doctorid);
		item.put("doctorinfo", doctor);
		item.put("unreadnum", unread(chat));
		return item;
	}

	// ---- state helpers ----

	/** Unix seconds, strictly increasing, so that every "older than" cursor is exact. */
	long nextTime() {
		// Within one clock second the value still rises by one: two calls at second T give T and
		// T+1, so stored times can run ahead of the clock.
		lastTime = Math.max(System.currentTimeMillis() / 1000, lastTime + 1);
		return lastTime;
	}

	Message addMessage(Chat chat, int from, int to, String chatData) {
		Message m = new Message();
		m.from = from;
		m.to = to;
		m.data = chatData;
		m.time = nextTime();
		chat.messages.add(m);
		return m;
	}

	static int unread(Chat chat) {
		int count = 0;
		for (Message m : chat.messages) {
			// Only messages to the user count; the user's own messages to the doctor never do.
			if (m.to == chat.userid && !m.read) {
				count++;
			}
		}
		return count;
	}

	User newUser() {
		User user = new User();
		// Also stores the user, so every caller gets a registered user.
		user.id = nextUserId++;
		users.put(user.id, user);
		return user;
	}

	User userNamed(String username) {
		for (User user : users.values()) {
			// A null stored name never matches, and a null username argument matches no user.
			if (user.username != null && user.username.equals(username)) {
				return user;
			}
		}
		return null;
	}

	Chat chatOf(int questionid, int doctorid) {
		for (Chat chat : chats.values()) {
			// The first match in insertion order; null when the doctor has not answered that
			// question.
			if (chat.questionid == questionid && chat.doctorid == doctorid) {
				return chat;
			}
		}
		return null;
	}

	/** The city named in an addrdetail "lng,lat,streetNumber,street,district,city,province". */
	City cityOf(String addrdetail) {
		String[] parts = String.valueOf(addrdetail).split(",", -1);
		for (City city : data.cities) {
			// The city name is field 5 and must match exactly; fewer than six fields, or a null
			// addrdetail read as "null", gives null.
			if (parts.length > 5 && city.name.equals(parts[5])) {
				return city;
			}
		}
		return null;
	}

	City city(int id) {
		for (City city : data.cities) {
			if (city.id == id) {
				return city;
			}
		}
		return null;
	}

	static String districtName(City city, int id) {
		// "" when the city has no district with that id.
		for (Office district : city.districts) {
			if (district.id == id) {
				return district.name;
			}
		}
		return "";
	}

	Hospital hospital(int id) {
		for (Hospital h : data.hospitals) {
			if (h.id == id) {
				return h;
			}
		}
		return null;
	}

	Doctor doctor(int id) {
		for (Doctor d : data.doctors) {
			if (d.id == id) {
				return d;
			}
		}
		return null;
	}

	String officeName(int childId) {
		for (Office parent : data.offices) {
			// Only child offices are searched, so a parent office id gives "".
			for (Office child : parent.childs) {
				if (child.id == childId) {
					return child.name;
				}
			}
		}
		return "";
	}

	int parentOf(int childId) {
		// 0 when the id is not a child office.
		for (Office parent : data.offices) {
			for (Office child : parent.childs) {
				if (child.id == childId) {
					return parent.id;
				}
			}
		}
		return 0;
	}

	/** The app's lasttime cursor is MyTimeUtil's text "yyyy-MM-dd HH:mm:ss". */
	static long parseTime(String text) {
		try {
			// Read in the default time zone and cut to whole seconds, the unit of
			// Question.dateadd.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime() / 1000;
		} catch (ParseException e) {
			// Long.MAX_VALUE means no cursor, so questionlist starts from the newest.
			return Long.MAX_VALUE;
		}
	}

	static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	static int toInt(String s) {
		try {
			// null fails on trim and non-numbers fail to parse; both give 0. Surrounding spaces
			// are allowed: " 12 " gives 12.
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static long toLong(String s) {
		try {
			// Missing or bad values give Long.MAX_VALUE, which as a "before" cursor sets no limit.
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return Long.MAX_VALUE;
		}
	}
}
