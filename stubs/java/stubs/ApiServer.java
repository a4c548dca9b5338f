/*
 * Serves an in-memory JSON copy of the seed data to clients, over HTTPS through proxy tunnels, and
 * mutates that copy on each request. A daemon thread accepts one connection at a time, and serve
 * reads the request line and headers. For CONNECT, serve wraps the same socket in a server-mode
 * TLS socket and calls itself once more. Inside the tunnel, serve returns the version's file for a
 * path ending in .apk; otherwise it decodes the form body into a key-sorted map for the
 * synchronized handle. Codes 201, 210, 211 and 212 need no vkey, but 210 succeeds only after 211
 * or 212 has stored a code for that phone. Every other code must carry a vkey matching the
 * login_md5 that the last successful 210 stored, or it gets -3.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's API server (NetInterface.ServerUrl) and its SMS and voice gateway.
 * It serves on loopback, loads users, areas, managers, locks, lock users, records and the newest
 * version from stubs/seed.json, keeps them in memory and answers each request code from that
 * state. A verification code it "sends" is printed on the console. The app reaches it as an HTTPS
 * proxy (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT): each CONNECT tunnel is answered
 * with TLS under a certificate for the server's host, which keytool makes once in
 * target/api-server.p12; a request outside a tunnel is refused.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ApiServer [-Dexec.args=PORT]
 */
public class ApiServer {
	public final JSONObject data;
	private final ServerSocket server;
	private final Random random = new Random();

	public ApiServer(int port) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					serve(socket);
				} catch (Exception e) {
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Points this JVM's HTTPS at the server, trusting its certificate. */
	public ApiServer asProxy() throws Exception {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port()));
		HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
		return this;
	}

	private static SSLContext tls;

	private static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			File store = new File("target/api-server.p12");
			char[] password = "changeit".toCharArray();
			if (!store.exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", store.getPath(), "-storepass", String.valueOf(password), "-alias", "api", "-keyalg", "RSA",
					"-dname", "CN=api.lockservice.example", "-ext", "SAN=dns:api.lockservice.example", "-validity", "3650")
					.inheritIO().start().waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, password);
			}
			KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			km.init(keys, password);
			TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tm.init(keys);
			tls = SSLContext.getInstance("TLS");
			tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
		}
		return tls;
	}

	public void stop() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		ApiServer s = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8008);
		System.out.println("API server on 127.0.0.1:" + s.port());
		Thread.currentThread().join();
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') sb.append((char) c);
		return sb.toString();
	}

	/** A CONNECT tunnel, then inside it one request: a form POST answered as JSON, or a GET of the update's file. */
	private void serve(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		String request = line(in);
		int length = 0;
		for (String header = line(in); !header.isEmpty(); header = line(in)) {
			if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
		}
		if (request.startsWith("CONNECT ")) {
			socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			try (SSLSocket tunnel = (SSLSocket) tls().getSocketFactory().createSocket(socket, null, socket.getPort(), false)) {
				tunnel.setUseClientMode(false);
				serve(tunnel);
			}
			return;
		}
		byte[] out;
		String status = "200 OK";
		try {
			if (!(socket instanceof SSLSocket)) {
				status = "403 Forbidden";
				out = new byte[0];
			} else if (request.split(" ")[1].endsWith(".apk")) {
				out = Files.readAllBytes(Paths.get(data.getJSONObject("version").getString("file")));
			} else {
				Map<String, String> p = new TreeMap<String, String>();
				for (String pair : new String(in.readNBytes(length), StandardCharsets.UTF_8).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
				out = handle(p).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = "500 Internal Server Error";
			out = new byte[0];
		}
		OutputStream os = socket.getOutputStream();
		os.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		os.write(out);
		os.flush();
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	private JSONArray table(String name) throws Exception {
		return data.getJSONArray(name);
	}

	private JSONObject find(String table, String key, Object value) throws Exception {
		for (int i = 0; i < table(table).length(); i++) {
			JSONObject row = table(table).getJSONObject(i);
			if (String.valueOf(value).equals(row.optString(key))) return row;
		}
		return null;
	}

	private JSONArray select(String table, String key, Object value) throws Exception {
		JSONArray rows = new JSONArray();
		for (int i = 0; i < table(table).length(); i++) {
			if (String.valueOf(value).equals(table(table).getJSONObject(i).optString(key))) rows.put(table(table).getJSONObject(i));
		}
		return rows;
	}

	private void delete(String table, String key, Object value) throws Exception {
		for (int i = table(table).length() - 1; i >= 0; i--) {
			if (String.valueOf(value).equals(table(table).getJSONObject(i).optString(key))) table(table).remove(i);
		}
	}

	private int insert(String table, String idKey, JSONObject row) throws Exception {
		int id = 1;
		for (int i = 0; idKey != null && i < table(table).length(); i++) id = Math.max(id, table(table).getJSONObject(i).getInt(idKey) + 1);
		if (idKey != null) row.put(idKey, id);
		table(table).put(row);
		return id;
	}

	/** The user with this phone, made when there is none; name and post are updated. */
	private JSONObject userByPhone(Map<String, String> p) throws Exception {
		JSONObject user = find("users", "phone", p.get("phone"));
		if (user == null) {
			user = new JSONObject().put("phone", p.get("phone"));
			insert("users", "user_id", user);
		}
		return user.put("user_name", p.get("user_name")).put("bei", p.get("bei"));
	}

	/** A user row as the manager lists show it, with the areas that user manages. */
	private JSONObject person(JSONObject user) throws Exception {
		JSONArray areas = new JSONArray();
		JSONArray managed = select("managers", "user_id", user.getInt("user_id"));
		for (int i = 0; i < managed.length(); i++) {
			areas.put(new JSONObject().put("area_name", find("areas", "area_id", managed.getJSONObject(i).getInt("area_id")).getString("area_name")));
		}
		JSONObject row = new JSONObject(user.toString()).put("area", areas);
		row.remove("vercode");
		row.remove("login_md5");
		return row;
	}

	private static JSONObject result(int code) throws Exception {
		return new JSONObject().put("result", code);
	}

	public synchronized JSONObject handle(Map<String, String> p) throws Exception {
		int code = Integer.parseInt(p.get("code"));
		JSONObject user;
		switch (code) {
		case 201: // 最新版本
			return new JSONObject(data.getJSONObject("version").toString()).put("result", 1);
		case 211: // 短信验证码
		case 212: // 语音验证码
			user = find("users", "phone", p.get("phone"));
			if (user == null) return result(-1);
			String sms = String.valueOf(1000 + random.nextInt(9000));
			user.put("vercode", sms);
			System.out.println((code == 211 ? "SMS" : "voice") + " code for " + p.get("phone") + ": " + sms);
			return result(1);
		case 210: // 登录
			user = find("users", "phone", p.get("phone"));
			if (user == null) return result(-1);
			if (!user.has("vercode") || !md5(user.getString("vercode")).equals(p.get("password"))) return result(-2);
			user.put("login_md5", p.get("password"));
			JSONObject managed = find("managers", "user_id", user.getInt("user_id"));
			JSONObject area = managed == null ? null : find("areas", "area_id", managed.getInt("area_id"));
			JSONObject reply = result(1).put("user_id", user.getInt("user_id"));
			if (area != null) {
				reply.put("area_id", area.getInt("area_id")).put("area_type", area.getInt("area_type"))
						.put("area_name", area.getString("area_name")).put("area_num", String.valueOf(select("areas", "parent_id", area.getInt("area_id")).length()));
			}
			return reply;
		}
		// every other request carries vkey: md5 of its sorted fields and md5 of the last login code
		user = find("users", "user_id", p.get("user_id"));
		String vkey = p.remove("vkey");
		StringBuilder fields = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet()) fields.append(fields.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		if (user == null || !user.has("login_md5") || !md5(fields + user.getString("login_md5")).equals(vkey)) return result(-3);
		JSONArray infos = new JSONArray();
		JSONObject lock = find("locks", "lock_id", p.get("lock_id"));
		switch (code) {
		case 220: // 我的锁
			JSONArray mine = select("lock_users", "user_id", user.getInt("user_id"));
			for (int i = 0; i < mine.length(); i++) {
				infos.put(find("locks", "lock_id", mine.getJSONObject(i).getInt("lock_id")));
			}
			break;
		case 231: // 添加锁
			int lockId = insert("locks", "lock_id", new JSONObject().put("lock_name", p.get("lock_name")).put("bei", p.get("bei"))
					.put("area_id", Integer.parseInt(p.get("area_id"))).put("user_id", user.getInt("user_id"))
					.put("lock_address", find("areas", "area_id", p.get("area_id")).getString("address"))
					.put("key", String.format("%016X", random.nextLong())).put("lock_mac", "").put("jihuo", 0).put("type", 1).put("degree", table("locks").length() + 1));
			insert("lock_users", "associate_id", new JSONObject().put("lock_id", lockId).put("user_id", user.getInt("user_id")));
			return result(1);
		case 232: // 删除锁
			if (lock == null) return result(-5);
			delete("locks", "lock_id", p.get("lock_id"));
			delete("lock_users", "lock_id", p.get("lock_id"));
			return result(1);
		case 234: // 绑定
			if (lock == null) return result(-5);
			lock.put("jihuo", 1);
			if (p.containsKey("lock_mac")) lock.put("lock_mac", p.get("lock_mac"));
			return result(1);
		case 235: // 添加锁用户
			if (lock == null) return result(-5);
			insert("lock_users", "associate_id", new JSONObject().put("lock_id", lock.getInt("lock_id")).put("user_id", userByPhone(p).getInt("user_id")));
			return result(1);
		case 236: // 锁用户
			JSONArray associates = select("lock_users", "lock_id", p.get("lock_id"));
			for (int i = 0; i < associates.length(); i++) {
				infos.put(person(find("users", "user_id", associates.getJSONObject(i).getInt("user_id")))
						.put("associate_id", associates.getJSONObject(i).getInt("associate_id")));
			}
			break;
		case 237: // 删除锁用户
			if (find("lock_users", "associate_id", p.get("Associate_id")) == null) return result(-5);
			delete("lock_users", "associate_id", p.get("Associate_id"));
			return result(1);
		case 241: // 开锁记录上传
			if (lock == null) return result(-5);
			insert("records", null, new JSONObject().put("lock_id", lock.getInt("lock_id")).put("user_id", user.getInt("user_id"))
					.put("type", Integer.parseInt(p.get("type"))).put("time", System.currentTimeMillis() / 1000));
			return result(1);
		case 242: // 开锁记录，新的在前
			JSONArray records = select("records", "lock_id", p.get("lock_id"));
			int offset = Integer.parseInt(p.get("offset"));
			for (int i = records.length() - 1 - offset; i >= 0 && infos.length() < Integer.parseInt(p.get("limit")); i--) {
				JSONObject record = records.getJSONObject(i);
				infos.put(new JSONObject(record.toString()).put("phone", find("users", "user_id", record.getInt("user_id")).getString("phone")));
			}
			break;
		case 251: // 添加下级区域
			insert("areas", "area_id", new JSONObject().put("area_name", p.get("area_name")).put("address", p.get("address"))
					.put("area_type", Integer.parseInt(p.get("area_type"))).put("parent_id", Integer.parseInt(p.get("area_id"))));
			return result(1);
		case 253: // 删除区域
			if (find("areas", "area_id", p.get("area_id")) == null) return result(-5);
			delete("areas", "area_id", p.get("area_id"));
			delete("managers", "area_id", p.get("area_id"));
			return result(1);
		case 254: // 下级区域
			JSONArray children = select("areas", "parent_id", p.get("area_id"));
			for (int i = 0; i < children.length(); i++) {
				JSONObject child = children.getJSONObject(i);
				infos.put(new JSONObject(child.toString()).put("user_num", String.valueOf(select("managers", "area_id", child.getInt("area_id")).length())));
			}
			break;
		case 256: // 区域的锁
			JSONArray locks = select("locks", "area_id", p.get("area_id"));
			for (int i = 0; i < locks.length(); i++) {
				infos.put(new JSONObject(locks.getJSONObject(i).toString()).put("user_num", String.valueOf(select("lock_users", "lock_id", locks.getJSONObject(i).getInt("lock_id")).length())));
			}
			break;
		case 261: // 添加区域管理员
			if (find("areas", "area_id", p.get("area_id")) == null) return result(-5);
			insert("managers", null, new JSONObject().put("area_id", Integer.parseInt(p.get("area_id"))).put("user_id", userByPhone(p).getInt("user_id")));
			return result(1);
		case 262: // 区域管理员
			JSONArray managers = select("managers", "area_id", p.get("area_id"));
			for (int i = 0; i < managers.length(); i++) {
				infos.put(person(find("users", "user_id", managers.getJSONObject(i).getInt("user_id"))));
			}
			break;
		default:
			return result(0);
		}
		return result(1).put("infos", infos);
	}
}
