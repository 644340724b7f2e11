// Stands in for the backend's database: the in-memory state of the replacement server, loaded from seed.json.
// Other domains keep their own records in their own files and read/change users, books and copies here.
// All access happens under synchronized (db) (the Server takes that lock around every request).
package server;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.ToIntFunction;

import org.json.JSONArray;
import org.json.JSONObject;

public class Db {
	public static class User {
		public int uid, credit_value = 100, borrow_cnt = 5, regdate;
		public String mobile = "", username = "", headurl = "", headurlsm = "", realname = "", idnumber = "", invite_code = "";
		public String location = "", lng = "", lat = "";
		public double balance;
		public String token = "";	// the current login token; "" = logged out
		public JSONObject device = new JSONObject();	// last senddeviceinfo
		public final Map<String, Integer> notes = new LinkedHashMap<>();	// pending getnotification counts by kind
		public final JSONObject ext = new JSONObject();	// free slot for other domains
	}

	/** A catalogue title. score is 0..10 (2 points per star); comment = number of comments (kept by the books domain). */
	public static class Book {
		public int bkid, cid, comment;
		public String bk_name = "", author = "", publisher = "", isbn = "", introduce = "";
		public double score;
		public final Set<Integer> praisers = new HashSet<>();
		public final Map<Integer, Integer> scores = new HashMap<>();	// uid -> 1..5
		public final JSONObject ext = new JSONObject();
	}

	/** A shelf copy, keyed by (holder luid, bkid): one per user per book. status 1 idle, 2 requested, 3 accepted, 4/5 lent. */
	public static class Copy {
		public int ouid, luid, bkid, status = 1, sell, face, buid, lend_time;
		public double price;
		public String remarks = "";
		public final JSONObject ext = new JSONObject();
	}

	public static final String[] KINDS = { "book", "msg", "order", "expire", "sell", "cloudpush" };

	public final TreeMap<Integer, User> users = new TreeMap<>();
	public final Map<String, String> sms = new HashMap<>();	// mobile -> pending SMS code
	public final Map<String, Integer> stats = new TreeMap<>();	// statistics action -> count
	public final List<JSONObject> feedback = new ArrayList<>();
	public final Map<Integer, Book> books = new TreeMap<>();
	public final List<Copy> copies = new ArrayList<>();
	/** Per-user record counters shown by register/getprivatecenterinfo ("book", "borrowed", "lent", "bought", "sold", "order", "expire"); missing = 0. */
	public final Map<String, ToIntFunction<User>> counts = new HashMap<>();
	public JSONObject pages;
	public JSONArray banners, couriers;
	public String version, intro;
	public String base = "";	// http://127.0.0.1:<port>
	final Random rnd = new Random();

	public static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	public String url(String path) {
		return base + "/" + path;
	}

	public String cover(int bkid) {
		return url("covers/" + bkid + ".png");
	}

	public User user(int uid) {
		return users.get(uid);
	}

	public User byMobile(String mobile) {
		for (User u : users.values())
			if (u.mobile.equals(mobile)) return u;
		return null;
	}

	public User byToken(String token) {
		if (token == null || token.isEmpty() || token.equals("0")) return null;
		for (User u : users.values())
			if (token.equals(u.token)) return u;
		return null;
	}

	public User addUser(String mobile) {
		User u = new User();
		u.uid = Math.max(10000, users.lastKey()) + 1;
		u.mobile = mobile;
		u.username = "书友" + mobile.substring(Math.max(0, mobile.length() - 4));
		u.regdate = now();
		StringBuilder code = new StringBuilder();
		while (code.length() < 6)
			code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(rnd.nextInt(32)));
		u.invite_code = code.toString();
		users.put(u.uid, u);
		return u;
	}

	/** Issues a new token (the old one stops working). */
	public String login(User u) {
		u.token = UUID.randomUUID().toString().replace("-", "");
		return u.token;
	}

	public void notify(int uid, String kind) {
		User u = user(uid);
		if (u != null) u.notes.merge(kind, 1, Integer::sum);
	}

	public int count(String kind, User u) {
		ToIntFunction<User> f = counts.get(kind);
		return f == null ? 0 : f.applyAsInt(u);
	}

	public Book book(int bkid) {
		return books.get(bkid);
	}

	public Book byIsbn(String isbn) {
		for (Book b : books.values())
			if (b.isbn.equals(isbn)) return b;
		return null;
	}

	public Copy copy(int luid, int bkid) {
		for (Copy c : copies)
			if (c.luid == luid && c.bkid == bkid) return c;
		return null;
	}

	public List<Copy> copiesOf(int luid) {
		List<Copy> l = new ArrayList<>();
		for (Copy c : copies)
			if (c.luid == luid) l.add(c);
		return l;
	}

	public List<Copy> copiesOfBook(int bkid) {
		List<Copy> l = new ArrayList<>();
		for (Copy c : copies)
			if (c.bkid == bkid) l.add(c);
		return l;
	}

	/** The catalogue fields of a book under the client's names (RecommBook/UploadBook/SearchBook...), coverurl absolute. */
	public JSONObject bookJson(Book b) {
		JSONObject j = json(b);
		try {
			j.put("type", b.cid).put("praise", b.praisers.size()).put("coverurl", cover(b.bkid)).put("coverurlsm", cover(b.bkid));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return j;
	}

	/** The named public fields of o (all String/number fields but token when none are named) as a JSONObject; null -> "". */
	public static JSONObject json(Object o, String... keys) {
		JSONObject j = new JSONObject();
		try {
			if (keys.length == 0) {
				for (Field f : o.getClass().getFields())
					if ((f.getType() == String.class || f.getType().isPrimitive()) && !f.getName().equals("token")) j.put(f.getName(), f.get(o) == null ? "" : f.get(o));
			} else {
				for (String k : keys) {
					Object v = o.getClass().getField(k).get(o);
					j.put(k, v == null ? "" : v);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return j;
	}

	/** Sets o's public String/int/double fields from the same-named keys of j. */
	public static <T> T fill(T o, JSONObject j) {
		try {
			for (Field f : o.getClass().getFields()) {
				if (!j.has(f.getName())) continue;
				if (f.getType() == String.class) f.set(o, j.getString(f.getName()));
				else if (f.getType() == int.class) f.setInt(o, j.getInt(f.getName()));
				else if (f.getType() == double.class) f.setDouble(o, j.getDouble(f.getName()));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return o;
	}

	/** Loads stubs/server/seed.json (from the project dir, else from the classpath as server/seed.json). */
	public static Db load() throws Exception {
		File f = new File("stubs/server/seed.json");
		String text;
		if (f.exists()) {
			text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} else {
			try (InputStream in = Db.class.getResourceAsStream("/server/seed.json")) {
				text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		JSONObject s = new JSONObject(text);
		Db db = new Db();
		JSONArray a = s.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			User u = fill(new User(), a.getJSONObject(i));
			db.users.put(u.uid, u);
		}
		a = s.getJSONArray("books");
		for (int i = 0; i < a.length(); i++) {
			Book b = fill(new Book(), a.getJSONObject(i));
			db.books.put(b.bkid, b);
		}
		a = s.getJSONArray("copies");
		for (int i = 0; i < a.length(); i++)
			db.copies.add(fill(new Copy(), a.getJSONObject(i)));
		db.pages = s.getJSONObject("pages");
		db.banners = s.getJSONArray("banners");
		db.couriers = s.getJSONArray("couriers");
		db.version = s.getJSONObject("version").getString("version");
		db.intro = s.getJSONObject("version").getString("intro");
		db.counts.put("book", u -> db.copiesOf(u.uid).size());
		return db;
	}
}
