// Stands in for the backend's wallet and buy/sell endpoints: balance, recharge orders (WeChat Pay), recharge
// records, buying a borrowed copy, bought/sold records, coupons and the credit history.
//
// Billing: recharge only records an UNPAID order (the WeChat payment happens outside the server and never here);
// nothing credits a balance but markPaid, which only a test's own Java call makes. Coupons likewise come only
// from giveCoupon (a test's own call); there are no seeded ones. Credit entries always add up to credit_value:
// the first entry ("初始信用") holds whatever the recorded changes don't explain.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class WalletApi {
	public static class Recharge {
		public String order_num = "";
		public int uid, money, type, time;	// money in fen
		public boolean paid;
		public double banl;	// the balance after it (as it stood when unpaid)
	}

	public static class Coupon {
		public int dcid, uid, type, deadline;	// type 1 renew, 2 buy
		public double value;
		public boolean used;
	}

	public static class Sale {
		public int bkid, buid, suid, time;
		public double price;
	}

	public static class Credit {
		public int uid, value, date;
		public String content = "";
	}

	static final Map<Db, WalletApi> ALL = new WeakHashMap<>();

	final List<Recharge> recharges = new ArrayList<>();
	final List<Coupon> coupons = new ArrayList<>();
	final List<Sale> sales = new ArrayList<>();
	final List<Credit> credits = new ArrayList<>();
	int seq, nextCoupon = 1;

	static WalletApi of(Db db) {
		return ALL.computeIfAbsent(db, d -> new WalletApi());
	}

	static void register(Server s) {
		WalletApi w = of(s.db);
		Db db = s.db;
		db.counts.put("bought", u -> (int) w.sales.stream().filter(x -> x.buid == u.uid).count());
		db.counts.put("sold", u -> (int) w.sales.stream().filter(x -> x.suid == u.uid).count());

		s.add("getuserbalance", r -> {
			Db.User u = r.userOrNull();
			if (u == null) return Server.err(10008).put("balance", 0);
			return Server.ok("balance", u.balance);
		});
		s.add("recharge", r -> {
			Db.User u = r.user();
			if (r.num("money") <= 0) return Server.err(10017).put("prepay_id", "");
			Recharge x = new Recharge();
			x.order_num = String.format("R%d%04d", Db.now(), ++w.seq);
			x.uid = u.uid;
			x.money = r.num("money");
			x.type = r.num("type");
			x.time = Db.now();
			x.banl = u.balance;
			w.recharges.add(x);
			String nonce = UUID.randomUUID().toString().replace("-", "");
			// Unlike a real WeChat Pay order, whose sign is computed over these fields with the
			// merchant key, this sign is only the first 16 characters of the nonce, and app_id and
			// partner_id are fixed, so WeChat would not accept these values to start a payment.
			return Server.ok("app_id", "wx0000000000000000", "partner_id", "1900000000", "prepay_id", "wx" + x.order_num,
					"nonce_str", nonce, "time_stamp", String.valueOf(x.time), "package_value", "Sign=WXPay",
					"sign", nonce.substring(0, 16).toUpperCase());
		});
		s.add("getrecharge", r -> {
			Db.User u = r.user();
			List<Recharge> l = new ArrayList<>();
			for (Recharge x : w.recharges)
				if (x.uid == u.uid) l.add(0, x);
			return Server.ok("item", Server.page(l, r.num("start"), x -> new JSONObject().put("order_num", x.order_num)
					.put("recharge_time", x.time).put("recharge_type", x.paid ? "微信支付" : "微信支付(未支付)")
					.put("recharge_mount", x.money / 100.0).put("recharge_banl", x.banl)));
		});
		s.add("buybook", r -> {
			Db.User u = r.user();
			OrderApi o = OrderApi.of(db);
			OrderApi.Borrow b = o.borrowOf(u.uid, r.num("bkid"), r.num("ouid"));
			if (b == null) throw new Server.Fail(-1, "没有这本书的借阅");
			Db.Copy c = db.copy(b.luid, b.bkid);
			if (c == null || c.sell != 1) throw new Server.Fail(-1, "该书未设置可购买");
			Coupon dc = coupon(db, u.uid, r.num("dcid"), 2);
			double cost = cents(Math.max(0, c.price - (dc == null ? 0 : dc.value)));
			if (u.balance < cost) throw new Server.Fail(10005);
			Db.User seller = db.user(c.ouid);
			u.balance = cents(u.balance - cost);
			if (seller != null) seller.balance = cents(seller.balance + cost);
			if (dc != null) dc.used = true;
			b.ended = true;
			b.end_time = Db.now();
			Sale x = new Sale();
			x.bkid = c.bkid;
			x.buid = u.uid;
			x.suid = c.ouid;
			x.price = cost;
			x.time = Db.now();
			w.sales.add(x);
			o.idle(c);
			c.luid = u.uid;
			c.ouid = u.uid;
			c.sell = 0;
			c.price = 0;
			db.notify(x.suid, "sell");
			return Server.ok();
		});
		s.add("getboughtdetails", r -> sales(r, w, true));
		s.add("getsolddetails", r -> sales(r, w, false));
		s.add("getdiscount", r -> {
			Db.User u = r.user();
			int type = r.num("type");
			List<Coupon> l = new ArrayList<>();
			for (Coupon x : w.coupons)	// usable ones; those of the asked type first
				if (x.uid == u.uid && !x.used && x.deadline > Db.now() && (type == 0 || x.type == type)) l.add(x);
			for (Coupon x : w.coupons)
				if (x.uid == u.uid && !x.used && x.deadline > Db.now() && type != 0 && x.type != type) l.add(x);
			return Server.ok("item", Server.page(l, r.num("start"), x -> Db.json(x, "dcid", "type", "value", "deadline").put("imageurl", "")));
		});
		s.add("getcreditdetail", r -> {
			Db.User u = r.user();
			List<JSONObject> l = new ArrayList<>();
			int rest = u.credit_value;
			for (Credit x : w.credits)
				if (x.uid == u.uid) {
					l.add(0, Db.json(x, "value", "content", "date"));
					rest -= x.value;
				}
			l.add(new JSONObject().put("value", rest).put("content", "初始信用").put("date", u.regdate));
			return Server.ok("item", Server.page(l, r.num("start"), x -> x));
		});
	}

	/** Rounds yuan to whole fen. */
	static double cents(double v) {
		return Math.round(v * 100) / 100.0;
	}

	/** The usable coupon dcid of uid for that type; null for dcid 0; otherwise the call fails. */
	static Coupon coupon(Db db, int uid, int dcid, int type) {
		if (dcid == 0) return null;
		for (Coupon x : of(db).coupons)
			if (x.dcid == dcid && x.uid == uid && !x.used && x.deadline > Db.now() && x.type == type) return x;
		throw new Server.Fail(-1, "优惠券不可用");
	}

	/** Changes the user's credit and records why. */
	static void credit(Db db, Db.User u, int value, String content) {
		Credit x = new Credit();
		x.uid = u.uid;
		x.value = value;
		x.content = content;
		x.date = Db.now();
		of(db).credits.add(x);
		u.credit_value += value;
	}

	/** The user's purchases (bought) or sales, newest first, each naming the other party. */
	static JSONObject sales(Req r, WalletApi w, boolean bought) throws Exception {
		Db.User u = r.user();
		List<Sale> l = new ArrayList<>();
		for (Sale x : w.sales)
			if ((bought ? x.buid : x.suid) == u.uid) l.add(0, x);
		return Server.ok("item", Server.page(l, r.num("start"), x -> {
			int other = bought ? x.suid : x.buid;
			return OrderApi.of(r.db).bookJson(x.bkid).put(bought ? "sold_name" : "bought_name", OrderApi.name(r.db, other))
					.put(bought ? "suid" : "buid", other).put("location", OrderApi.loc(r.db, other)).put("price", x.price).put("sell_time", x.time);
		}));
	}

	/**
	 * For tests only, standing in for WeChat Pay's paid notice: marks the recharge paid and credits its amount
	 * to the user's balance. False when there is no such unpaid recharge.
	 */
	public static boolean markPaid(Server s, String orderNum) {
		synchronized (s.db) {
			for (Recharge x : of(s.db).recharges)
				if (x.order_num.equals(orderNum) && !x.paid) {
					Db.User u = s.db.user(x.uid);
					x.paid = true;
					u.balance = cents(u.balance + x.money / 100.0);
					x.banl = u.balance;
					return true;
				}
			return false;
		}
	}

	/** For tests only: hands the user a coupon (type 1 renew, 2 buy) worth value yuan for 30 days; returns its dcid. */
	public static int giveCoupon(Server s, int uid, int type, double value) {
		synchronized (s.db) {
			WalletApi w = of(s.db);
			Coupon x = new Coupon();
			x.dcid = w.nextCoupon++;
			x.uid = uid;
			x.type = type;
			x.value = value;
			x.deadline = Db.now() + 30 * 86400;
			w.coupons.add(x);
			return x.dcid;
		}
	}
}
