// Stands in for the backend's book endpoints: catalogue, category and search lists, book detail with
// comments, praise and scores, shelf copies (upload, edit, delete, refuse, lend mode), the book track
// and recommendations. Comments, error reports (Book.ext) and the track of a copy (Copy.ext "line",
// appended through addLine) are kept on the stored books and copies.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookApi {
	static void register(Server s) {
		s.add("getbooks", r -> {
			List<Db.Book> l = new ArrayList<>();
			for (Db.Book b : r.db.books.values())
				if (b.cid == r.num("cid")) l.add(b);
			return Server.ok("item", Server.page(l, r.num("start"), r.db::bookJson));
		});
		s.add("searchbook", r -> {
			String q = r.str("bkn").trim().toLowerCase();
			List<Db.Copy> l = new ArrayList<>();
			for (Db.Copy c : newest(r.db.copies)) {
				Db.Book b = r.db.book(c.bkid);
				if (c.status == 1 && !q.isEmpty() && (b.bk_name.toLowerCase().contains(q) || b.author.toLowerCase().contains(q))) l.add(c);
			}
			return Server.ok("item", Server.page(l, r.num("start"), c -> {
				Db.User h = r.db.user(c.luid);
				return r.db.bookJson(r.db.book(c.bkid)).put("uid", c.luid).put("username", h.username).put("location", h.location);
			}));
		});
		s.add("getbook", r -> {
			Db.Book b = found(r.has("bkid") ? r.db.book(r.num("bkid")) : r.has("isbn") ? r.db.byIsbn(r.str("isbn").trim()) : byTag(r.db, r.str("tag").trim()));
			return r.db.bookJson(b).put("isprasied", praised(r, b));
		});
		s.add("getbookcpcount", r -> {
			Db.Book b = book(r);
			return r.db.bookJson(b).put("ispraised", praised(r, b));
		});
		s.add("praisebook", r -> {
			Db.User u = r.user();
			Db.Book b = book(r);
			if (r.num("praise") == 1) b.praisers.add(u.uid);
			else b.praisers.remove(u.uid);
			return Server.ok();
		});
		s.add("getbookcmnt", r -> {
			Db.User u = r.userOrNull();
			return Server.ok("item", Server.page(newest(list(book(r).ext, "comments")), r.num("start"), c -> {
				Db.User w = r.db.user(c.getInt("uid"));
				JSONObject p = c.getJSONObject("praisers");
				return new JSONObject().put("uid", w.uid).put("cid", c.getInt("cid")).put("date", c.getInt("date")).put("content", c.getString("content"))
						.put("username", w.username).put("headurl", w.headurl).put("praise", p.length()).put("ispraised", u != null && p.has("" + u.uid) ? 1 : 0);
			}));
		});
		s.add("commentbook", r -> {
			Db.User u = r.user();
			Db.Book b = book(r);
			if (r.str("content").trim().isEmpty()) throw new Server.Fail(-1, "评论不能为空");
			JSONArray a = list(b.ext, "comments");
			a.put(new JSONObject().put("cid", a.length() + 1).put("uid", u.uid).put("date", Db.now()).put("content", r.str("content"))
					.put("praisers", new JSONObject()));
			b.comment = a.length();
			return Server.ok();
		});
		s.add("praisecmnt", r -> {
			Db.User u = r.user();
			JSONArray a = list(book(r).ext, "comments");
			int cid = r.num("cid");
			if (cid < 1 || cid > a.length()) throw new Server.Fail(-1, "评论不存在");
			JSONObject p = a.getJSONObject(cid - 1).getJSONObject("praisers");
			if (r.num("praise") == 1) p.put("" + u.uid, 1);
			else p.remove("" + u.uid);
			return Server.ok();
		});
		s.add("scorebook", r -> {
			Db.User u = r.user();
			Db.Book b = book(r);
			if (r.num("score") < 1 || r.num("score") > 5) throw new Server.Fail(-1, "评分无效");
			if (!b.ext.has("seed")) b.ext.put("seed", b.score);
			b.scores.put(u.uid, r.num("score"));
			// the catalogue's own rating counts as one vote beside the users' (2 points a star)
			double seed = b.ext.getDouble("seed"), sum = seed;
			int n = seed > 0 ? 1 : 0;
			for (int v : b.scores.values())
				sum += 2 * v;
			b.score = sum / (n + b.scores.size());
			return Server.ok();
		});
		s.add("uploadbook", r -> {
			Db.User u = r.user();
			Db.Book b = book(r);
			if (r.db.copy(u.uid, b.bkid) != null) throw new Server.Fail(10019);
			Db.Copy c = new Db.Copy();
			c.ouid = c.luid = u.uid;
			c.bkid = b.bkid;
			price(r, c);
			r.db.copies.add(c);
			if (b.cid == 0 && r.num("cid") >= 1 && r.num("cid") <= 8) b.cid = r.num("cid");
			return Server.ok();
		});
		s.add("editbook", r -> {
			Db.Copy c = copy(r);
			if (c.ouid != c.luid || c.status == 2 || c.status == 3) throw new Server.Fail(10012);
			price(r, c);
			return Server.ok();
		});
		s.add("delbook", r -> {
			Db.Copy c = copy(r);
			if (c.ouid != c.luid || c.status != 1) throw new Server.Fail(10007, "只能删除自己漂流中的书");
			r.db.copies.remove(c);
			return Server.ok();
		});
		s.add("errorbook", r -> {
			Db.User u = r.user();
			list(book(r).ext, "errors").put(r.pick("bk_name", "author", "cid").put("uid", u.uid).put("date", Db.now()));
			return Server.ok();
		});
		s.add("getuserbooks", r -> {
			r.user();
			int flag = r.num("flag");
			List<Db.Copy> l = new ArrayList<>();
			for (Db.Copy c : newest(r.db.copiesOf(r.num("fuid"))))
				if (flag == 0 || c.status == flag || (flag == 4 && c.status > 4)) l.add(c);
			return Server.ok("item", Server.page(l, r.num("start"), c -> shelfRow(r.db, c)));
		});
		s.add("refuselend", r -> {
			Db.Copy c = copy(r);
			if ((c.status != 2 && c.status != 3) || c.buid != r.num("buid")) throw new Server.Fail(10014);
			c.status = 1;
			c.buid = c.face = 0;
			c.remarks = "";
			return Server.ok();
		});
		s.add("setlendmode", r -> {
			Db.Copy c = copy(r);
			if (c.status != 2 || c.buid != r.num("buid")) throw new Server.Fail(10007, "该书不在待同意状态");
			c.status = 3;
			c.face = r.num("face");
			return Server.ok();
		});
		s.add("getbookline", r -> Server.ok("item", Server.page(newest(list(copy(r).ext, "line")), r.num("start"), j -> j)));
		s.add("getrecommbooks", r -> {
			Db.User u = r.user();
			JSONArray a = new JSONArray();
			for (Db.Copy c : newest(r.db.copies))
				if (c.status == 1 && c.luid != u.uid && a.length() < r.num("count")) a.put(shelfRow(r.db, c));
			return Server.ok("item", a);
		});
	}

	/** Appends a borrower to the track of a copy (getbookline): the lend flow calls it when the borrower receives the copy. */
	public static void addLine(Db.Copy c, Db.User borrower) throws Exception {
		list(c.ext, "line").put(new JSONObject().put("lend_time", Db.now()).put("borw_name", borrower.username)
				.put("borw_local", borrower.location).put("buid", borrower.uid));
	}

	/** The JSON array under key in ext, made when missing. */
	static JSONArray list(JSONObject ext, String key) throws Exception {
		if (!ext.has(key)) ext.put(key, new JSONArray());
		return ext.getJSONArray(key);
	}

	static <T> List<T> newest(List<T> l) {
		List<T> n = new ArrayList<>(l);
		Collections.reverse(n);
		return n;
	}

	static List<JSONObject> newest(JSONArray a) throws Exception {
		List<JSONObject> n = new ArrayList<>();
		for (int i = a.length() - 1; i >= 0; i--)
			n.add(a.getJSONObject(i));
		return n;
	}

	/** A title by ISBN, else by exact title, else the first title holding the text. */
	static Db.Book byTag(Db db, String tag) {
		Db.Book b = db.byIsbn(tag);
		for (Db.Book t : db.books.values())
			if (b == null && t.bk_name.equals(tag)) b = t;
		for (Db.Book t : db.books.values())
			if (b == null && !tag.isEmpty() && t.bk_name.contains(tag)) b = t;
		return b;
	}

	static Db.Book book(Req r) {
		return found(r.db.book(r.num("bkid")));
	}

	static Db.Book found(Db.Book b) {
		if (b == null) throw new Server.Fail(10010);
		return b;
	}

	/** The caller's shelf copy of bkid (10010 when none). */
	static Db.Copy copy(Req r) {
		Db.Copy c = r.db.copy(r.user().uid, r.num("bkid"));
		if (c == null) throw new Server.Fail(10010);
		return c;
	}

	static void price(Req r, Db.Copy c) {
		c.price = Math.max(0, r.dbl("price"));
		c.sell = c.price > 0 ? 1 : 0;
	}

	static int praised(Req r, Db.Book b) {
		Db.User u = r.userOrNull();
		return u != null && b.praisers.contains(u.uid) ? 1 : 0;
	}

	/** A copy as a MyShelfBook row: ids as numeric text, holder (lend_*) and requester/borrower (borw_*) names and cities. */
	static JSONObject shelfRow(Db db, Db.Copy c) throws Exception {
		Db.User o = db.user(c.ouid), h = db.user(c.luid), w = db.user(c.buid);
		return db.bookJson(db.book(c.bkid)).put("ouid", "" + c.ouid).put("luid", "" + c.luid).put("buid", "" + c.buid)
				.put("status", c.status).put("face", c.face).put("price", c.price).put("remarks", c.remarks).put("lend_time", "" + c.lend_time)
				.put("owner_name", o == null ? "" : o.username).put("lend_name", h == null ? "" : h.username).put("lend_local", h == null ? "" : h.location)
				.put("borw_name", w == null ? "" : w.username).put("borw_local", w == null ? "" : w.location);
	}
}
