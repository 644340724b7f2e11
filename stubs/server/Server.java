// Stands in for the app's backend server, which can't be had: a small working replacement on the JDK's
// HttpServer, bound to 127.0.0.1, state in memory (Db, seeded from seed.json), JSON replies in the app's format.
//
// How a domain file adds its endpoints: write XxxApi.java in this package with
//	static void register(Server s) {
//		s.add("getfoo", r -> {					// r is a Req: r.str/num/dbl("key"), r.db, r.srv
//			Db.User u = r.user();				// token (and uid, if sent) checked; otherwise the reply is 10008
//			Db.Book b = r.db.book(r.num("bkid"));
//			if (b == null) throw new Server.Fail(10010);	// any ErrorCodeManager code; its text becomes "message"
//			return Server.ok("item", Server.page(list, r.num("start"), c -> Db.json(c, "bkid", "status")));
//		});
//	}
// and add `XxxApi.register(this);` at the marked line in the constructor. Handlers run one at a time under
// synchronized (db) (Java calls from tests must take the same lock); a reply without "code"/"message" gets
// code 0 and a message; an unknown name answers -1, an uncaught exception -1 (printed).
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Server {
	/** One endpoint: the request in, the reply out. */
	public interface Api {
		JSONObject call(Req r) throws Exception;
	}

	/** Maps a list entry to its JSON row. */
	public interface Row<T> {
		Object of(T t) throws Exception;
	}

	/** Thrown by a handler to answer with an error code (and the client's text for it unless a message is given). */
	public static class Fail extends RuntimeException {
		public final int code;

		public Fail(int code) {
			this(code, MSG.getOrDefault(code, "错误"));
		}

		public Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final Map<Integer, String> MSG = new HashMap<>();
	static {
		String[] m = ("-1 请求无效|0 成功|1 数据库访问错误|10000 手机号码错误|10001 验证码错误|10002 用户不存在|10003 实名认证错误|"
				+ "10004 邀请码错误|10005 余额不足|10006 用户取消了预订|10007 无法取消|10008 token无效|10009 书籍已被预订|10010 书籍不存在|"
				+ "10011 订单已经取消|10012 无法编辑价格|10013 不能预订自己的书|10014 请不要拒绝|10015 在线寄件失败,请重试|"
				+ "10016 信用分不足,请提高信用分|10017 充值失败,请重试|10018 押金缴纳失败|10019 不能重复上传相同的书|"
				+ "10020 不能重复预订相同的书|10021 请先进行实名认证|10022 该手机号码已注册|10023 信用分不足，借书受限").split("\\|");
		for (String s : m)
			MSG.put(Integer.parseInt(s.substring(0, s.indexOf(' '))), s.substring(s.indexOf(' ') + 1));
	}

	public static final String APK = "taoshu.apk";
	public final Db db;
	final byte[] apk;
	final Map<String, Api> apis = new HashMap<>();
	final HttpServer http;
	final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	});

	Server(int port) throws Exception {
		db = Db.load();
		StringBuilder b = new StringBuilder();
		for (int i = 0; b.length() < 40000; i++)
			b.append("taoshu update package, block ").append(i).append('\n');
		apk = b.toString().getBytes(StandardCharsets.UTF_8);
		AccountApi.register(this);
		// DOMAIN APIS: each domain adds its `XxxApi.register(this);` line here.
		BookApi.register(this);
		MsgApi.register(this);
		OrderApi.register(this);
		WalletApi.register(this);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/app/", this::app);
		http.createContext("/", this::file);
		http.setExecutor(pool);
		http.start();
		db.base = "http://127.0.0.1:" + port();
	}

	/** Starts a server on the port (0 = a free one). */
	public static Server start(int port) throws Exception {
		return new Server(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** http://127.0.0.1:<port> */
	public String base() {
		return db.base;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public void add(String name, Api api) {
		apis.put(name, api);
	}

	/** The SMS code pending for the mobile (null if none, or once register used it): the test's way to read the "SMS". */
	public String smsCode(String mobile) {
		synchronized (db) {
			return db.sms.get(mobile);
		}
	}

	/** Sets the version getversion offers (4 dot-separated numbers); above the app's raw/version it offers an update. */
	public void setVersion(String version) {
		synchronized (db) {
			db.version = version;
		}
	}

	/** The MD5 of the update package as Downloader.getFileMD5 writes it. */
	public String apkMd5() throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
	}

	/** {code:0, message:"成功", k1:v1, ...} */
	public static JSONObject ok(Object... kv) {
		JSONObject j = err(0);
		try {
			for (int i = 0; i + 1 < kv.length; i += 2)
				j.put((String) kv[i], kv[i + 1]);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return j;
	}

	/** {code, message: the client's text for the code} */
	public static JSONObject err(int code) {
		return err(code, MSG.getOrDefault(code, "错误"));
	}

	public static JSONObject err(int code, String message) {
		try {
			return new JSONObject().put("code", code).put("message", message);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Up to 10 rows of the list from offset start (the client's page), mapped by f. */
	public static <T> JSONArray page(List<T> rows, int start, Row<T> f) throws Exception {
		JSONArray a = new JSONArray();
		int s = Math.max(0, start);
		for (int i = s; i < rows.size() && i < s + 10; i++)
			a.put(f.of(rows.get(i)));
		return a;
	}

	private void app(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getRawPath().substring("/app/".length());
		JSONObject reply;
		try {
			JSONObject p = query(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			if (body.startsWith("{")) {
				JSONObject j = new JSONObject(body);
				for (java.util.Iterator<String> it = j.keys(); it.hasNext();) {
					String k = it.next();
					p.put(k, j.get(k));
				}
			}
			Api api = apis.get(name);
			synchronized (db) {
				reply = api == null ? err(-1) : api.call(new Req(this, name, p));
			}
			if (!reply.has("code")) reply.put("code", 0);
			if (!reply.has("message")) reply.put("message", MSG.getOrDefault(reply.getInt("code"), ""));
		} catch (Fail f) {
			reply = err(f.code, f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = err(-1);
		}
		send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Raw query (values not URL-encoded by the app) -> text values; %XX escapes and raw UTF-8 bytes both decode. */
	static JSONObject query(String raw) throws Exception {
		JSONObject p = new JSONObject();
		if (raw == null) return p;
		for (String part : raw.split("&")) {
			if (part.isEmpty()) continue;
			int i = part.indexOf('=');
			p.put(decode(i < 0 ? part : part.substring(0, i)), decode(i < 0 ? "" : part.substring(i + 1)));
		}
		return p;
	}

	static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c < 0x100) {
				b.write(c);
			} else {
				b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
			}
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Pages, covers, the launcher icon and the update package, outside /app/. */
	private void file(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		String title;
		synchronized (db) {
			title = db.pages.optString(path, null);
		}
		if (title != null) {
			String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
					+ title + "</h1><p>淘书 · " + title + "</p></body></html>";
			send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		} else if (path.matches("covers/\\d+\\.png")) {
			int bkid = Integer.parseInt(path.replaceAll("\\D", ""));
			int[] colours = { 0x2e8b57, 0x4682b4, 0xcd853f, 0x8b4513, 0x6a5acd, 0xb22222, 0x20b2aa, 0x708090 };
			send(ex, 200, "image/png", png(120, 160, colours[bkid % colours.length]));
		} else if (path.equals("images/ic_launcher.png")) {
			send(ex, 200, "image/png", png(96, 96, 0x2e8b57));
		} else if (path.equals(APK)) {
			send(ex, 200, "application/vnd.android.package-archive", apk);
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	/** A solid-colour RGB PNG. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw.toByteArray());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	public static void main(String[] args) throws Exception {
		Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("127.0.0.1:" + s.port());
	}
}
