// Stands in for the backend's request handling: one /app/<name> call of the replacement server, with typed
// access to its parameters (GET query values, or POST JSON body plus ?token=) and to the logged-in user.
package server;

import org.json.JSONObject;

public class Req {
	public final Server srv;
	public final Db db;
	public final String name;
	public final JSONObject p;	// all parameters: query values as text, body values as sent

	Req(Server srv, String name, JSONObject p) {
		this.srv = srv;
		this.db = srv.db;
		this.name = name;
		this.p = p;
	}

	public boolean has(String k) {
		return p.has(k) && !p.isNull(k);
	}

	/** The value as text; "" when absent. */
	public String str(String k) {
		return has(k) ? p.opt(k).toString() : "";
	}

	/** The value as an int; 0 when absent or not a number. */
	public int num(String k) {
		return (int) dbl(k);
	}

	/** The value as a double; 0 when absent or not a number. */
	public double dbl(String k) {
		try {
			return Double.parseDouble(str(k).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The named parameters as text ("" when absent), e.g. to store them. */
	public JSONObject pick(String... keys) {
		JSONObject j = new JSONObject();
		try {
			for (String k : keys)
				j.put(k, str(k));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return j;
	}

	/** The user owning the request's token, or null when the token is unknown or does not match the sent uid. */
	public Db.User userOrNull() {
		Db.User u = db.byToken(str("token"));
		return u == null || (has("uid") && num("uid") != u.uid) ? null : u;
	}

	/** The user owning the request's token; otherwise the call answers 10008 TOKEN_ERROR. */
	public Db.User user() {
		Db.User u = userOrNull();
		if (u == null) throw new Server.Fail(10008);
		return u;
	}
}
