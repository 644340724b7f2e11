// Stands in for the backend's borrow-and-lend endpoints: address book, holders of a title, reservations (the
// borrower's orders, the lender's shelf requests), shipping and handover, receipt, borrow and lend records,
// return registration and renewal.
//
// One copy is Db.Copy (holder luid, bkid). A reservation puts the copy to status 2 with buid = the borrower and
// ext "order_num" = its order; the lender's steps (notifyems here, setlendmode/refuselend in BookApi) move the
// copy, and a live order reads its status (2..4) and face from that copy, so both sides always agree. Receipt
// ends the order (5), puts the copy to 5 and makes a Borrow (the borrower's borrow record and the lender's lend
// record) and a track entry (BookApi.addLine, read by getbookline).
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class OrderApi {
	static final double RENEW_PRICE = 2.0;	// yuan per month of renewal
	static final int DAY = 86400, LOAN_DAYS = 30;	// the first lending period
	static final int MIN_CREDIT = 60;	// below this credit reservebook answers 10016

	public static class Address {
		public int addrid, uid, areaid, def;
		public String contact = "", mobile = "", address = "";
	}

	public static class Order {
		public String order_num = "";
		public int buid, luid, ouid, bkid, face, create_time, sign_time;
		public boolean done, cancelled;
		public String contact = "", mobile = "", address = "", remarks = "", expcode = "", express_num = "", express_com = "";
		public String fcontact = "", fmobile = "", faddress = "", tcontact = "", tmobile = "", taddress = "";
	}

	/** One lending: the borrower's borrow record (while not ended) and the lender's lend record. */
	public static class Borrow {
		public int buid, luid, ouid, bkid, lend_time, deadline, end_time;
		public boolean ended;
	}

	static final Map<Db, OrderApi> ALL = new WeakHashMap<>();
	static JSONArray sArea;

	final Db db;
	final List<Address> addresses = new ArrayList<>();
	final List<Order> orders = new ArrayList<>();
	final List<Borrow> borrows = new ArrayList<>();
	final List<int[]> notices = new ArrayList<>();	// setnotify {uid, bkid}
	int nextAddr = 1, seq;

	OrderApi(Db db) {
		this.db = db;
	}

	static OrderApi of(Db db) {
		return ALL.computeIfAbsent(db, OrderApi::new);
	}

	static void register(Server s) {
		OrderApi o = of(s.db);
		Db db = s.db;
		db.counts.put("borrowed", u -> o.active(u.uid).size());
		db.counts.put("lent", u -> o.lends(u.uid).size());
		db.counts.put("order", u -> (int) o.orders.stream().filter(x -> x.buid == u.uid && o.status(x) >= 2 && o.status(x) <= 4).count());
		db.counts.put("expire", u -> (int) o.active(u.uid).stream().filter(b -> b.deadline <= Db.now()).count());

		s.add("getaddress", r -> {
			Db.User u = r.user();
			JSONArray item = new JSONArray();
			for (Address a : o.addressesOf(u.uid))
				item.put(Db.json(a, "contact", "address", "mobile", "areaid", "def", "addrid"));
			return Server.ok("item", item);
		});
		s.add("addaddress", r -> {
			Db.User u = r.user();
			Address a = r.num("addrid") == 0 ? new Address() : o.address(u.uid, r.num("addrid"));
			if (a == null) return Server.err(-1, "地址不存在").put("addrid", 0);
			if (r.str("contact").trim().isEmpty() || r.str("mobile").trim().isEmpty() || r.str("address").trim().isEmpty()
					|| areaName(r.num("areaid")) == null)
				return Server.err(-1, "地址信息不完整").put("addrid", a.addrid);
			a.contact = r.str("contact").trim();
			a.mobile = r.str("mobile").trim();
			a.address = r.str("address").trim();
			a.areaid = r.num("areaid");
			if (a.addrid == 0) {
				a.addrid = o.nextAddr++;
				a.uid = u.uid;
				o.addresses.add(a);
			}
			if (r.num("def") == 1) o.setDefault(u.uid, a.addrid);
			else if (a.def == 1 || o.defaultOf(u.uid) == null) o.setDefault(u.uid, o.addressesOf(u.uid).get(0).addrid);
			return Server.ok("addrid", a.addrid);
		});
		s.add("deladdress", r -> {
			Db.User u = r.user();
			Address a = o.address(u.uid, r.num("addrid"));
			if (a == null) throw new Server.Fail(-1, "地址不存在");
			o.addresses.remove(a);
			if (a.def == 1 && !o.addressesOf(u.uid).isEmpty()) o.setDefault(u.uid, o.addressesOf(u.uid).get(0).addrid);
			return Server.ok();
		});
		s.add("setdefaultaddress", r -> {
			Db.User u = r.user();
			if (o.address(u.uid, r.num("addrid")) == null) throw new Server.Fail(-1, "地址不存在");
			o.setDefault(u.uid, r.num("addrid"));
			return Server.ok();
		});

		s.add("searchuser", r -> {
			r.user();
			List<Db.Copy> idle = new ArrayList<>();	// the newest shared first
			for (Db.Copy c : db.copiesOfBook(r.num("bkid")))
				if (c.status == 1 && db.user(c.luid) != null) idle.add(0, c);
			return Server.ok("item", Server.page(idle, r.num("start"), c -> Db.json(db.user(c.luid), "uid", "location", "username")));
		});
		s.add("reservebook", r -> {
			Db.User u = r.user();
			int luid = r.num("luid"), bkid = r.num("bkid");
			Db.Copy c = db.copy(luid, bkid);
			if (u.realname.isEmpty()) throw new Server.Fail(10021);
			if (c == null || db.book(bkid) == null) throw new Server.Fail(10010);
			if (luid == u.uid || db.copy(u.uid, bkid) != null) throw new Server.Fail(10013);
			for (Order x : o.orders)
				if (x.buid == u.uid && x.bkid == bkid && o.status(x) >= 2 && o.status(x) <= 4) throw new Server.Fail(10020);
			for (Borrow b : o.active(u.uid))
				if (b.bkid == bkid) throw new Server.Fail(10020);
			if (c.status != 1) throw new Server.Fail(10009);
			if (u.credit_value < MIN_CREDIT) throw new Server.Fail(10016);
			if (o.engaged(u.uid) >= u.borrow_cnt) throw new Server.Fail(10023);
			if (r.str("contact").trim().isEmpty() || r.str("mobile").trim().isEmpty() || r.str("address").trim().isEmpty())
				throw new Server.Fail(-1, "收货信息不完整");
			Order x = new Order();
			x.order_num = String.format("%d%04d", Db.now(), ++o.seq);
			x.buid = u.uid;
			x.luid = luid;
			x.ouid = c.ouid;
			x.bkid = bkid;
			x.face = r.num("face") == 1 ? 1 : 0;
			x.create_time = Db.now();
			x.contact = r.str("contact").trim();
			x.mobile = r.str("mobile").trim();
			x.address = r.str("address").trim();
			x.remarks = r.str("remarks");
			o.orders.add(x);
			c.status = 2;
			c.buid = u.uid;
			c.face = x.face;
			c.remarks = x.remarks;
			c.ext.put("order_num", x.order_num);
			db.notify(luid, "book");
			return Server.ok();
		});
		s.add("setnotify", r -> {
			Db.User u = r.user();
			if (db.book(r.num("bkid")) == null) throw new Server.Fail(10010);
			for (int[] n : o.notices)
				if (n[0] == u.uid && n[1] == r.num("bkid")) return Server.ok();
			o.notices.add(new int[] { u.uid, r.num("bkid") });
			return Server.ok();
		});
		s.add("getorders", r -> {
			Db.User u = r.user();
			List<Order> mine = new ArrayList<>();
			for (Order x : o.orders)
				if (x.buid == u.uid && o.status(x) >= 2) mine.add(0, x);
			return Server.ok("item", Server.page(mine, r.num("start"), x -> o.bookJson(x.bkid).put("luid", x.luid)
					.put("status", o.status(x)).put("order_num", x.order_num).put("location", loc(db, x.luid)).put("lend_name", name(db, x.luid))));
		});
		s.add("cancelbook", r -> {
			Db.User u = r.user();
			Order x = o.live(u.uid, r.num("luid"), r.num("bkid"));
			if (x == null) throw new Server.Fail(10011);
			if (o.status(x) > 3) throw new Server.Fail(10007);
			x.cancelled = true;
			o.idle(db.copy(x.luid, x.bkid));
			return Server.ok();
		});
		s.add("getorderinfo", r -> {
			Db.User u = r.user();
			Order x = null;
			for (Order y : o.orders)
				if (y.order_num.equals(r.str("order_num")) && (y.buid == u.uid || y.luid == u.uid)) x = y;
			if (x == null) throw new Server.Fail(-1, "订单不存在");
			if (o.status(x) == 0) throw new Server.Fail(10011);
			return Server.ok("address", x.address, "contact", x.contact, "mobile", x.mobile, "express_com", x.express_com,
					"express_num", x.express_num, "face", x.face, "status", o.status(x), "order_num", x.order_num,
					"sign_time", x.sign_time, "create_time", x.create_time);
		});
		s.add("getlcinfo", r -> {
			r.user();
			return Server.ok("item", db.couriers);
		});
		s.add("getdcinfo", r -> {
			Db.User u = r.user();
			Order x = o.live(r.num("buid"), u.uid, r.num("bkid"));
			if (x == null) throw new Server.Fail(10006);
			Address f = o.defaultOf(u.uid);
			boolean sent = !x.fcontact.isEmpty();
			return Server.ok("buid", x.buid, "luid", x.luid, "bkid", x.bkid,
					"fcontact", sent ? x.fcontact : f == null ? "" : f.contact,
					"fmobile", sent ? x.fmobile : f == null ? "" : f.mobile,
					"faddress", sent ? x.faddress : f == null ? "" : areaName(f.areaid) + f.address,
					"tcontact", x.tcontact.isEmpty() ? x.contact : x.tcontact,
					"tmobile", x.tmobile.isEmpty() ? x.mobile : x.tmobile,
					"taddress", x.taddress.isEmpty() ? x.address : x.taddress);
		});
		s.add("notifyems", r -> {
			Db.User u = r.user();
			Order x = o.live(r.num("buid"), u.uid, r.num("bkid"));
			if (x == null) throw new Server.Fail(10006);
			if (o.status(x) != 2) throw new Server.Fail(10015);
			x.expcode = r.str("expcode");
			o.sender(x, r);
			Db.Copy c = db.copy(u.uid, x.bkid);
			c.status = 3;
			c.face = 0;
			return Server.ok();
		});
		s.add("confirmdeliver", r -> {
			Db.User u = r.user();
			Order x = o.step(u.uid, r, 3);
			if (r.str("expnum").trim().isEmpty() || r.str("expcom").trim().isEmpty()) throw new Server.Fail(-1, "请填写快递单号和公司");
			x.express_num = r.str("expnum").trim();
			x.express_com = r.str("expcom").trim();
			o.sender(x, r);
			db.copy(u.uid, x.bkid).status = 4;
			db.notify(x.buid, "order");
			return Server.ok();
		});
		s.add("confirmlent", r -> {
			Db.User u = r.user();
			Order x = o.step(u.uid, r, 3);
			db.copy(u.uid, x.bkid).status = 4;
			db.notify(x.buid, "order");
			return Server.ok();
		});
		s.add("confirmconsigned", r -> {
			Db.User u = r.user();
			Order x = null;
			for (Order y : o.orders)
				if (y.order_num.equals(r.str("order_num")) && y.buid == u.uid) x = y;
			if (x == null) throw new Server.Fail(-1, "订单不存在");
			if (o.status(x) == 0) throw new Server.Fail(10011);
			if (o.status(x) != 4) throw new Server.Fail(-1, "书籍尚未寄出");
			Db.Copy c = db.copy(x.luid, x.bkid);
			x.done = true;
			x.sign_time = Db.now();
			c.status = 5;
			c.lend_time = x.sign_time;
			Borrow b = new Borrow();
			b.buid = u.uid;
			b.luid = x.luid;
			b.ouid = c.ouid;
			b.bkid = x.bkid;
			b.lend_time = x.sign_time;
			b.deadline = x.sign_time + LOAN_DAYS * DAY;
			o.borrows.add(b);
			BookApi.addLine(c, u);
			return Server.ok();
		});
		s.add("getborwdetails", r -> {
			Db.User u = r.user();
			List<Borrow> l = o.active(u.uid);
			Collections.reverse(l);
			return Server.ok("item", Server.page(l, r.num("start"), b -> {
				Db.Copy c = db.copy(b.luid, b.bkid);
				return o.bookJson(b.bkid).put("lend_name", name(db, b.luid)).put("location", loc(db, b.luid))
						.put("lend_time", String.valueOf(b.lend_time)).put("lend_deadline", String.valueOf(b.deadline))
						.put("sell", c == null ? 0 : c.sell).put("price", c == null ? 0 : c.price).put("renew_price", RENEW_PRICE)
						.put("ouid", b.ouid).put("luid", b.luid);
			}));
		});
		s.add("getlenddetails", r -> {
			Db.User u = r.user();
			List<Borrow> l = o.lends(u.uid);
			Collections.reverse(l);
			return Server.ok("item", Server.page(l, r.num("start"), b -> o.bookJson(b.bkid).put("buid", b.buid)
					.put("borw_name", name(db, b.buid)).put("location", loc(db, b.buid)).put("lend_time", String.valueOf(b.lend_time))));
		});
		s.add("logbook", r -> {
			Db.User u = r.user();
			Borrow b = o.borrow(u.uid, r.num("luid"), r.num("bkid"));
			if (b == null) throw new Server.Fail(-1, "没有这本书的借阅");
			b.ended = true;
			b.end_time = Db.now();
			Db.Copy c = db.copy(b.luid, b.bkid);
			if (c != null) {
				o.idle(c);
				c.luid = u.uid;	// the borrower now holds the copy, to lend it on
			}
			if (b.end_time <= b.deadline) WalletApi.credit(db, u, 1, "按时还书");
			else WalletApi.credit(db, u, -5, "逾期还书");
			return Server.ok();
		});
		s.add("renewbook", r -> {
			Db.User u = r.user();
			Borrow b = o.borrow(u.uid, r.num("luid"), r.num("bkid"));
			if (b == null) throw new Server.Fail(-1, "没有这本书的借阅");
			double months = r.dbl("months");
			if (months != 0.5 && months != 1 && months != 2 && months != 3 && months != 6 && months != 12)
				throw new Server.Fail(-1, "续借时长错误");
			WalletApi.Coupon dc = WalletApi.coupon(db, u.uid, r.num("dcid"), 1);
			double cost = WalletApi.cents(Math.max(0, RENEW_PRICE * months - (dc == null ? 0 : dc.value)));
			if (u.balance < cost) throw new Server.Fail(10005);
			u.balance = WalletApi.cents(u.balance - cost);
			if (dc != null) dc.used = true;
			b.deadline += (int) Math.round(months * LOAN_DAYS * DAY);
			return Server.ok();
		});
	}

	// ---- state helpers ----

	List<Address> addressesOf(int uid) {
		List<Address> l = new ArrayList<>();
		for (Address a : addresses)
			if (a.uid == uid) l.add(a);
		return l;
	}

	Address address(int uid, int addrid) {
		for (Address a : addressesOf(uid))
			if (a.addrid == addrid) return a;
		return null;
	}

	Address defaultOf(int uid) {
		for (Address a : addressesOf(uid))
			if (a.def == 1) return a;
		return null;
	}

	/** Exactly one default per user. */
	void setDefault(int uid, int addrid) {
		for (Address a : addressesOf(uid))
			a.def = a.addrid == addrid ? 1 : 0;
	}

	/** 0 = cancelled (by the borrower, or the lender refused), 2..4 = the copy's status while live, 5 = received. */
	int status(Order x) {
		if (x.done) return 5;
		if (x.cancelled) return 0;
		Db.Copy c = db.copy(x.luid, x.bkid);
		if (c == null || c.buid != x.buid || !x.order_num.equals(c.ext.optString("order_num")) || c.status < 2 || c.status > 4) {
			x.cancelled = true;
			return 0;
		}
		x.face = c.face;
		return c.status;
	}

	/** The live (2..4) order of borrower buid on holder luid's copy bkid, or null. */
	Order live(int buid, int luid, int bkid) {
		for (Order x : orders)
			if (x.buid == buid && x.luid == luid && x.bkid == bkid && status(x) >= 2 && status(x) <= 4) return x;
		return null;
	}

	/** The lender's live order for (buid, bkid), which must be at status `from`. */
	Order step(int luid, Req r, int from) {
		Order x = live(r.num("buid"), luid, r.num("bkid"));
		if (x == null) throw new Server.Fail(10006);
		if (status(x) != from) throw new Server.Fail(-1, "订单状态不符");
		return x;
	}

	void sender(Order x, Req r) {
		for (String k : new String[] { "fcontact", "fmobile", "faddress", "tcontact", "tmobile", "taddress" })
			if (!r.str(k).trim().isEmpty()) {
				try {
					Order.class.getField(k).set(x, r.str(k).trim());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
	}

	/** Back to the holder's idle shelf. */
	void idle(Db.Copy c) {
		if (c == null) return;
		c.status = 1;
		c.buid = 0;
		c.face = 0;
		c.remarks = "";
		c.lend_time = 0;
		c.ext.remove("order_num");
	}

	/** Live orders plus running borrows: what the borrow limit counts. */
	int engaged(int uid) {
		int n = active(uid).size();
		for (Order x : orders)
			if (x.buid == uid && status(x) >= 2 && status(x) <= 4) n++;
		return n;
	}

	List<Borrow> active(int buid) {
		List<Borrow> l = new ArrayList<>();
		for (Borrow b : borrows)
			if (b.buid == buid && !b.ended) l.add(b);
		return l;
	}

	List<Borrow> lends(int luid) {
		List<Borrow> l = new ArrayList<>();
		for (Borrow b : borrows)
			if (b.luid == luid) l.add(b);
		return l;
	}

	Borrow borrow(int buid, int luid, int bkid) {
		for (Borrow b : active(buid))
			if (b.luid == luid && b.bkid == bkid) return b;
		return null;
	}

	/** Borrower buid's running borrow of a copy of bkid owned by ouid, or null. */
	Borrow borrowOf(int buid, int bkid, int ouid) {
		for (Borrow b : active(buid))
			if (b.bkid == bkid && b.ouid == ouid) return b;
		return null;
	}

	JSONObject bookJson(int bkid) throws Exception {
		Db.Book b = db.book(bkid);
		return new JSONObject().put("bkid", bkid).put("bk_name", b == null ? "" : b.bk_name).put("author", b == null ? "" : b.author)
				.put("coverurl", db.cover(bkid)).put("coverurlsm", db.cover(bkid));
	}

	static String name(Db db, int uid) {
		return db.user(uid) == null ? "" : db.user(uid).username;
	}

	static String loc(Db db, int uid) {
		return db.user(uid) == null ? "" : db.user(uid).location;
	}

	/**
	 * The province+city+district text of a district id (the city left out when it repeats the province), from the
	 * same GB/T 2260 table the app ships (src/main/res/raw/area.json); null when the id is no district of it.
	 * Without that file (run elsewhere) any district-shaped id is taken, its text left "".
	 */
	static String areaName(int id) {
		try {
			if (sArea == null) {
				File f = new File("src/main/res/raw/area.json");
				sArea = f.exists() ? new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
			}
			for (int i = 0; i < sArea.length(); i++) {
				JSONObject p = sArea.getJSONObject(i);
				if (p.getInt("id") != id / 10000 * 10000) continue;
				JSONArray cs = p.getJSONArray("children");
				for (int j = 0; j < cs.length(); j++) {
					JSONObject c = cs.getJSONObject(j);
					if (c.getInt("id") != id / 100 * 100) continue;
					JSONArray ds = c.getJSONArray("children");
					for (int k = 0; k < ds.length(); k++)
						if (ds.getJSONObject(k).getInt("id") == id) {
							String city = c.getString("text").equals(p.getString("text")) ? "" : c.getString("text");
							return p.getString("text") + city + ds.getJSONObject(k).getString("text");
						}
				}
			}
			return sArea.length() == 0 && id > 0 && id % 100 != 0 ? "" : null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
