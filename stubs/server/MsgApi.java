// Stands in for the backend's private-message endpoints: chat messages between users (and from the system
// channel, uid 0), the per-recipient conversation summaries of the Messages tab, typing flags, and the
// "msg" counter of getnotification.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgApi {
	/** One message; read once the recipient's setmsgread covers it. */
	static class Msg {
		int msgid, from, to, date;
		String content;
		boolean read;
	}

	/** The recipient's conversation row for one sender, until delusermsg drops it (served = handed out by getusermsg). */
	static class Summary {
		int to, from, date, msgid;
		String content;
		boolean served;
	}

	static final Map<Db, MsgApi> ALL = Collections.synchronizedMap(new WeakHashMap<>());	// each server's own state
	final List<Msg> msgs = new ArrayList<>();
	final List<Summary> summaries = new ArrayList<>();
	final Map<String, Integer> typing = new HashMap<>();	// "from>to" -> status
	int lastId;

	static MsgApi of(Db db) {
		return ALL.computeIfAbsent(db, d -> new MsgApi());
	}

	static void register(Server s) {
		s.add("sendmsg", r -> {
			Db.User u = r.user();
			Db.User f = r.db.user(r.num("fuid"));
			if (f == null && r.num("fuid") != 0) throw new Server.Fail(10002);	// no such user (any more)
			if (f == null || f.uid == u.uid) throw new Server.Fail(-1, "用户不存在");
			if (r.str("content").isEmpty()) throw new Server.Fail(-1, "消息不能为空");
			return Server.ok("msgid", send(r.db, u.uid, f.uid, r.str("content")));
		});
		s.add("getmsg", r -> {
			Db.User u = r.user();
			MsgApi m = of(r.db);
			JSONArray item = new JSONArray();
			for (Msg g : m.msgs)
				if (g.from == r.num("fuid") && g.to == u.uid && !g.read)
					item.put(new JSONObject().put("msgid", g.msgid).put("fuid", String.valueOf(g.from)).put("content", g.content)
							.put("date", g.date).put("head_url", head(r.db, g.from)));
			return Server.ok("status", m.typing.getOrDefault(r.num("fuid") + ">" + u.uid, 0), "item", item);
		});
		s.add("setmsgread", r -> {
			Db.User u = r.user();
			int n = 0;
			for (Msg g : of(r.db).msgs)
				if (g.from == r.num("fuid") && g.to == u.uid && !g.read && g.msgid >= r.num("msgid1") && g.msgid <= r.num("msgid2")) {
					g.read = true;
					n++;
				}
			// messages read before getnotification reported them no longer count as new
			int left = u.notes.getOrDefault("msg", 0) - n;
			if (left > 0) u.notes.put("msg", left);
			else u.notes.remove("msg");
			return Server.ok();
		});
		s.add("sendinput", r -> {
			Db.User u = r.user();
			of(r.db).typing.put(u.uid + ">" + r.num("fuid"), r.num("status") == 1 ? 1 : 0);
			return Server.ok();
		});
		s.add("getusermsg", r -> {
			Db.User u = r.user();
			MsgApi m = of(r.db);
			List<Summary> l = m.window(u.uid, r.num("begin"), r.num("end"));
			JSONArray item = Server.page(l, r.num("start"), c -> {
				c.served = true;
				Db.User f = r.db.user(c.from);
				int unread = 0;
				for (Msg g : m.msgs)
					if (g.from == c.from && g.to == c.to && !g.read) unread++;
				return new JSONObject().put("fuid", c.from).put("username", c.from == 0 ? "系统消息" : f == null ? "" : f.username)
						.put("headurl", head(r.db, c.from)).put("msgcount", unread).put("date", c.date).put("msgid", c.msgid)
						.put("content", c.content);
			});
			return Server.ok("item", item);
		});
		s.add("delusermsg", r -> {
			Db.User u = r.user();
			MsgApi m = of(r.db);
			for (Summary c : m.window(u.uid, r.num("begin"), r.num("end")))
				if (c.served) m.summaries.remove(c);
			return Server.ok();
		});
	}

	/** The recipient's summaries dated begin..end, oldest change first. */
	List<Summary> window(int uid, int begin, int end) {
		List<Summary> l = new ArrayList<>();
		for (Summary c : summaries)
			if (c.to == uid && c.date >= begin && c.date <= end) l.add(c);
		return l;
	}

	static String head(Db db, int uid) {
		Db.User u = db.user(uid);
		return u == null ? "" : u.headurl;
	}

	/** Stores a message from -> to (unread), moves the recipient's summary for the sender to it, counts it for getnotification. */
	static int send(Db db, int from, int to, String content) {
		MsgApi m = of(db);
		Msg g = new Msg();
		g.msgid = ++m.lastId;
		g.from = from;
		g.to = to;
		g.content = content;
		g.date = Db.now();
		m.msgs.add(g);
		Summary c = null;
		for (Summary x : m.summaries)
			if (x.to == to && x.from == from) c = x;
		if (c != null) m.summaries.remove(c);
		else c = new Summary();
		c.to = to;
		c.from = from;
		c.date = g.date;
		c.msgid = g.msgid;
		c.content = content;
		c.served = false;
		m.summaries.add(c);
		db.notify(to, "msg");
		return g.msgid;
	}

	/** A system-channel message (from uid 0) to the user, as the backend sends them; returns its msgid. */
	public static int system(Server s, int to, String content) {
		synchronized (s.db) {
			return send(s.db, 0, to, content);
		}
	}
}
