// Stands in for the backend's start and account endpoints: version, hot list, banners, SMS login, profile,
// certification, feedback, usage statistics, unread counters and position upload.
package server;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountApi {
	/** Record counters sent with the profile; other domains fill them through Db.counts. */
	static final String[] COUNTS = { "book", "borrowed", "lent", "bought", "sold", "order", "expire" };
	/** The event names StatsInfo shows (GlobalStats.EventType), answered "0" until counted. */
	static final String EVENTS = "Banner1 Banner2 Banner3 Bookshlf Borrow BorrowRecord Buy BuyRecord Category1 Category2 Category3 "
			+ "Category4 Category5 Category6 Category7 Category8 Chat Comment ConfirmBorrow ConfirmRecharge Coupon Credit Djhs Invite1 "
			+ "Invite2 Invite3 Invite4 Invite5 Invite6 LendRecord Login MainFind MainHot MainMsg MainMy MainScanUpload MainSearch "
			+ "MainSearchUpload Nearby NickName Order Permission1 Permission2 Permission3 Pmqs Portrait Praise PraiseComment Quit "
			+ "Recharge Renew SellRecord Shop UpdateFail UpdateStart UpdateSuccess Wallet Yhtz";

	static void register(Server s) {
		s.add("getversion", r -> Server.ok("version", r.db.version, "force", 0, "url", r.db.url(Server.APK),
				"size", (s.apk.length / 1024) + "KB", "intro", r.db.intro, "md5", s.apkMd5()));
		s.add("getrecomm", r -> Server.ok("item", Server.page(new ArrayList<>(r.db.books.values()), r.num("start"), r.db::bookJson)));
		s.add("getactivity", r -> {
			JSONArray item = new JSONArray();
			for (int i = 0; i < r.db.banners.length(); i++) {
				JSONObject b = new JSONObject(r.db.banners.getJSONObject(i).toString());
				item.put(b.put("url", r.db.url(b.getString("url"))));
			}
			return Server.ok("item", item);
		});
		s.add("getsmscode", r -> {
			String mobile = r.str("mobile").trim();
			if (mobile.isEmpty()) throw new Server.Fail(10000);
			int low = (int) Math.pow(10, 3 + r.db.rnd.nextInt(3));
			String code = String.valueOf(low + r.db.rnd.nextInt(9 * low));
			r.db.sms.put(mobile, code);
			// The code is only printed to standard output; no SMS is sent.
			System.out.println("[sms] " + mobile + ": " + code);
			return Server.ok();
		});
		s.add("register", r -> {
			String mobile = r.str("mobile").trim();
			if (mobile.isEmpty()) throw new Server.Fail(10000);
			if (!r.str("key").trim().equals(r.db.sms.get(mobile))) throw new Server.Fail(10001);
			r.db.sms.remove(mobile);
			Db.User u = r.db.byMobile(mobile);
			if (u == null) u = r.db.addUser(mobile);
			r.db.login(u);
			return center(r.db, u).put("token", u.token).put("balance", u.balance).put("shareCount", 0).put("startGetUserMsg", 0);
		});
		s.add("senddeviceinfo", r -> {
			r.user().device = r.pick("app_ver", "sys_ver", "dev_ver", "dev_id");
			return Server.ok();
		});
		s.add("logout", r -> {
			r.user().token = "";
			return Server.ok();
		});
		s.add("getprivatecenterinfo", r -> center(r.db, r.user()));
		s.add("getuserinfo", r -> {
			r.user();
			Db.User f = r.db.user(r.num("fuid"));
			if (f == null) throw new Server.Fail(-1, "用户不存在");
			return Db.json(f, "uid", "username", "realname", "credit_value", "headurl", "headurlsm", "location", "mobile");
		});
		s.add("setuserinfo", r -> {
			Db.User u = r.user();
			if (r.str("username").trim().isEmpty()) throw new Server.Fail(-1, "昵称不能为空");
			u.username = r.str("username").trim();
			if (r.has("headurl")) u.headurl = r.str("headurl");
			if (r.has("headurlsm")) u.headurlsm = r.str("headurlsm");
			return Server.ok();
		});
		s.add("certification", r -> {
			Db.User u = r.user();
			String name = r.str("name").trim(), id = id18(r.str("id").trim().toUpperCase());
			if (name.isEmpty() || !idOk(id)) throw new Server.Fail(10003, "姓名或身份证号码有误");
			u.realname = name;
			u.idnumber = id;
			return Server.ok();
		});
		s.add("feedback", r -> {
			Db.User u = r.user();
			if (r.str("content").trim().isEmpty()) throw new Server.Fail(-1, "反馈内容不能为空");
			r.db.feedback.add(r.pick("flag", "content", "contact", "imageurl1", "imageurl2", "imageurl3").put("uid", u.uid).put("date", Db.now()));
			return Server.ok();
		});
		s.add("statistics", r -> {
			if (!r.str("action").isEmpty()) r.db.stats.merge(r.str("action"), 1, Integer::sum);
			return Server.ok();
		});
		s.add("getstatistics", r -> {
			r.user();
			JSONObject j = Server.ok();
			for (String e : EVENTS.split(" "))
				j.put(e, "0");
			for (String e : r.db.stats.keySet())
				j.put(e, String.valueOf(r.db.stats.get(e)));
			return j;
		});
		s.add("getnotification", r -> {
			Db.User u = r.user();
			JSONObject j = Server.ok();
			for (String k : Db.KINDS)
				j.put(k, u.notes.getOrDefault(k, 0));
			u.notes.clear();
			return j;
		});
		s.add("uploadpos", r -> {
			Db.User u = r.user();
			u.location = r.str("location");
			u.lng = r.str("lng");
			u.lat = r.str("lat");
			return Server.ok();
		});
	}

	/** The user-centre fields (UserCenterInfo, also the profile part of People) with the record counters. */
	static JSONObject center(Db db, Db.User u) throws Exception {
		JSONObject j = Db.json(u, "uid", "mobile", "username", "headurl", "headurlsm", "realname", "invite_code", "credit_value",
				"borrow_cnt", "regdate");
		for (String k : COUNTS)
			j.put(k, db.count(k, u));
		return j.put("code", 0).put("message", Server.MSG.get(0));
	}

	/** An 18-character ID number: 17 digits and the ISO 7064 check character. */
	static boolean idOk(String id) {
		return id.matches("\\d{17}[0-9X]") && check(id) == id.charAt(17);
	}

	/** The 18-character form: the phone accepts an old 15-digit number ("19" goes before its year, the check character after). */
	static String id18(String id) {
		if (!id.matches("\\d{15}")) return id;
		String s = id.substring(0, 6) + "19" + id.substring(6);
		return s + check(s);
	}

	/** The check character of the first 17 digits. */
	static char check(String id) {
		int[] w = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++)
			sum += (id.charAt(i) - '0') * w[i];
		return "10X98765432".charAt(sum % 11);
	}
}
