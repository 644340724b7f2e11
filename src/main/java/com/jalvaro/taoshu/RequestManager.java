/*
 * Builds one JSON request per server action and hands it to MsgManager, with one static method per
 * action and no shared state of its own. Each method fills a fresh JSONObject with the caller's
 * arguments, usually the current uid from DataManager.TryGetMyUid, and a resmsgid constant from
 * MsgManager naming the action, then calls MsgManager.SendPost or MsgManager.SendGet with the
 * caller's Handler. POST calls carry the token from DataManager.TryGetMyToken in the path as a
 * "?token=" query, while GET calls put it in the JSON body under a "token" key. A JSONException
 * thrown while the object is filled is caught and printed, so in that case no request is sent and
 * the method returns normally.
 */
package com.jalvaro.taoshu;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and only static methods, and each method stands alone. The path string and the
 * resmsgid constant in a method must name the same action by hand, because nothing here checks
 * that they match.
 */
public class RequestManager {
	/**
	 * Posts the current uid and the caller's start value to the getrecharge path. The token goes
	 * in the query string, not the body.
	 */
	public static void getrecharge(Handler mHandler, int start){
		JSONObject jreq = new JSONObject();
		try {
			// Every method that reads DataManager passes 0 to TryGetMyUid and "0" to
			// TryGetMyToken. The values that come back are decided in DataManager, not here.
			jreq.put("uid", DataManager.TryGetMyUid(0));
			jreq.put("start", start);
			// Every method in this class sets resmsgid from a MsgManager constant. Each uses its
			// own constant, except the four getbook lookups, which share id_getbook.
			jreq.put("resmsgid", MsgManager.id_getrecharge);
			// The path is the action name, then "?token=", then the raw token string, joined with
			// no URL encoding here. For a token t the path becomes "getrecharge?token=" + t.
			MsgManager.SendPost(mHandler, "getrecharge?token=" + DataManager.TryGetMyToken("0"), jreq);
		} catch (JSONException e) {
			// Only JSONException is caught, and printing the stack trace is all the handling. If a
			// put call throws, SendPost is never reached, so the handler gets nothing from this
			// call.
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends only the uid and resmsgid. No value comes from the caller, so every call builds the
	 * same body for the same uid.
	 */
	public static void getstatistics(Handler mHandler){
		JSONObject jreq = new JSONObject();
		try {
			jreq.put("uid", DataManager.TryGetMyUid(0));
			jreq.put("resmsgid", MsgManager.id_getstatistics);
			MsgManager.SendPost(mHandler, "getstatistics?token=" + DataManager.TryGetMyToken("0"), jreq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * money and type are sent as the ints given, with no range check here, so a zero or negative
	 * money reaches MsgManager unchanged.
	 */
	public static void recharge(Handler mHandler, int money, int type){
		JSONObject jreq = new JSONObject();
		try {
			jreq.put("uid", DataManager.TryGetMyUid(0));
			jreq.put("money", money);
			jreq.put("type", type);
			jreq.put("resmsgid", MsgManager.id_recharge);
			MsgManager.SendPost(mHandler, "recharge?token=" + DataManager.TryGetMyToken("0"), jreq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * action is the only value chosen by the caller. A null action is left out of the body,
	 * because Android's JSONObject.put removes the key when given null.
	 */
	public static void statistics(Handler mHandler, String action){
		JSONObject jreq = new JSONObject();
		try {
			jreq.put("action", action);
			jreq.put("uid", DataManager.TryGetMyUid(0));
			jreq.put("resmsgid", MsgManager.id_statistics);
			MsgManager.SendPost(mHandler, "statistics?token=" + DataManager.TryGetMyToken("0"), jreq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only sends the request with the uid and current token. This method changes nothing held in
	 * DataManager.
	 */
	public static void logout(Handler mHandler){
		JSONObject jreq = new JSONObject();
		try {
			jreq.put("uid", DataManager.TryGetMyUid(0));
			jreq.put("resmsgid", MsgManager.id_logout);
			MsgManager.SendPost(mHandler, "logout?token=" + DataManager.TryGetMyToken("0"), jreq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The four version and id strings are sent as given. Any of them that is null is left out of
	 * the body, because JSONObject.put removes the key for a null value.
	 */
	public static void senddeviceinfo(Handler mHandler, String app_ver, String sys_ver, String dev_ver, String dev_id){
		JSONObject jreq = new JSONObject();
		try {
			jreq.put("uid", DataManager.TryGetMyUid(0));
			jreq.put("resmsgid", MsgManager.id_senddeviceinfo);
			jreq.put("app_ver", app_ver);
			jreq.put("sys_ver", sys_ver);
			jreq.put("dev_ver", dev_ver);
			jreq.put("dev_id", dev_id);
			MsgManager.SendPost(mHandler, "senddeviceinfo?token=" + DataManager.TryGetMyToken("0"), jreq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts the current uid plus the caller's bkid, buid and ouid, each under a key of the same
	 * name.
	 */
	public static void confirmlent(Handler mHandler, int bkid, int buid, int ouid){
		JSONObject jreq = new JSONObject();
		try {
			jreq.put("uid", DataManager.TryGetMyUid(0));
			jreq.put("resmsgid", MsgManager.id_confirmlent);
			jreq.put("bkid", bkid);
			jreq.put("buid", buid);
			jreq.put("ouid", ouid);
			MsgManager.SendPost(mHandler, "confirmlent?token=" + DataManager.TryGetMyToken("0"), jreq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same shape as confirmlent, except that face replaces ouid. face is an int passed through
	 * unchanged.
	 */
	public static void setlendmode(Handler mHandler, int bkid, int buid, int face){
		JSONObject jreq = new JSONObject();
		try {
			jreq.put("uid", DataManager.TryGetMyUid(0));
			jreq.put("resmsgid", MsgManager.id_setlendmode);
			jreq.put("bkid", bkid);
			jreq.put("buid", buid);
			jreq.put("face", face);
			MsgManager.SendPost(mHandler, "setlendmode?token=" + DataManager.TryGetMyToken("0"), jreq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A GET, so unlike the POST methods the token goes into the body as a "token" key, and the
	 * path is the bare action name with no query string.
	 */
	public static void getdiscount(Handler mHandler, int type, int start){
		JSONObject jreq = new JSONObject();
		try {
			jreq.put("uid", DataManager.TryGetMyUid(0));
			// For GET requests the token has to be in jreq itself, because the path passed to
			// SendGet has no query. How SendGet turns the body into a request is decided in
			// MsgManager.
			jreq.put("token", DataManager.TryGetMyToken("0"));
			jreq.put("resmsgid", MsgManager.id_getdiscount);
			jreq.put("type", type);
			jreq.put("start", start);
			MsgManager.SendGet(mHandler, "getdiscount", jreq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * cid is a String here, while getbooks and uploadbook take cid as an int. Callers holding an
	 * int must convert it, and the JSON then carries it as a string rather than a number.
	 */
	public static void errorbook(Handler mHandler, String bk_name, int bkid, String author, String cid){
		JSONObject jreq = new JSONObject();
		try {
			jreq.put("uid", DataManager.TryGetMyUid(0));
			jreq.put("resmsgid", MsgManager.id_errorbook);
			jreq.put("bk_name", bk_name);
			jreq.put("bkid", bkid);
			jreq.put("author", author);
			jreq.put("cid", cid);
			MsgManager.SendPost(mHandler, "errorbook?token=" + DataManager.TryGetMyToken("0"), jreq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * GET with cid and start as ints. The token sits in the body, as in getdiscount.
	 */
	public static void getbooks(Handler mHandler, int cid, int start){
		JSONObject jreq = new JSONObject();
		try {
			jreq.put("uid", DataManager.TryGetMyUid(0));
			jreq.put("token", DataManager.TryGetMyToken("0"));
			jreq.put("resmsgid", MsgManager.id_getbooks);
			jreq.put("cid", cid);
			jreq.put("start", start);
			MsgManager.SendGet(mHandler, "getbooks", jreq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * count is sent unchanged, and zero or negative values are not rejected here.
	 */
	public static void getrecommbooks(Handler mHandler, int count){
		JSONObject jreq = new JSONObject();
		try {
			jreq.put("uid", DataManager.TryGetMyUid(0));
			jreq.put("token", DataManager.TryGetMyToken("0"));
			jreq.put("resmsgid", MsgManager.id_getrecommbooks);
			jreq.put("count", count);
			MsgManager.SendGet(mHandler, "getrecommbooks", jreq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * fuid is a String in this method, while sendinput, getmsg and setmsgread take fuid as an int.
	 * The same key can therefore reach MsgManager as a JSON string or as a number, depending on
	 * which method sent it.
	 */
	public static void getpos(Handler mHandler, String fuid){
		JSONObject jreq = new JSONObject();
		try {
			jreq.put("uid", DataManager.TryGetMyUid(0));
			jreq.put("token", DataManager.TryGetMyToken("0"));
			jreq.put("resmsgid", MsgManager.id_getpos);
			jreq.put("fuid", fuid);
			MsgManager.SendGet(mHandler, "getpos", jreq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The reply comes back as id_uploadpos, the id MainActivity waits for.
	 */
	public static void uploadpos(Handler mHandler, String location, String lng, String lat){
		// lng and lat are Strings and are put as strings, so the body carries them quoted rather
		// than as JSON numbers. For example, a lng of "116.4" is sent as the string "116.4", not
		// the number 116.4.
		JSONObject jreq = new JSONObject();
		try {
			jreq.put("uid", DataManager.TryGetMyUid(0));
			jreq.put("resmsgid", MsgManager.id_uploadpos);
			jreq.put("location", location);
			jreq.put("lng", lng);
			jreq.put("lat", lat);
			MsgManager.SendPost(mHandler, "uploadpos?token=" + DataManager.TryGetMyToken("0"), jreq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts one bkid for the current user, with the token in the query.
	 */
	public static void setnotify(Handler mHandler, int bkid){
		JSONObject jreq = new JSONObject();
		try {
			jreq.put("uid", DataManager.TryGetMyUid(0));
			jreq.put("resmsgid", MsgManager.id_setnotify);
			jreq.put("bkid", bkid);
			
			MsgManager.SendPost(mHandler, "setnotify?token=" + DataManager.TryGetMyToken("0"), jreq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads nothing from DataManager, so it needs no stored uid or token, and its path has no
	 * "?token=" query.
	 */
	public static void register(Handler mHandler, String mobileNumberStr,String keyStr){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("resmsgid", MsgManager.id_register);
			// mobile and key go into the POST body as given. Nothing here trims them or checks
			// their format, and a null value is left out of the body.
			jReq.put("mobile", mobileNumberStr);
			jReq.put("key", keyStr);
			MsgManager.SendPost(mHandler, "register", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also reads nothing from DataManager. The mobile number goes in the GET body, and no token
	 * key is added.
	 */
	public static void getsmscode(Handler mHandler, String mobileNumberStr){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("resmsgid", MsgManager.id_getsmscode);
			jReq.put("mobile", mobileNumberStr);
			MsgManager.SendGet(mHandler, "getsmscode", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * order_num is a String passed through unchanged, and a null order_num is dropped from the
	 * body by JSONObject.put.
	 */
	public static void getorderinfo(Handler reHandler, String order_num){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("order_num", order_num);
			jReq.put("resmsgid", MsgManager.id_getorderinfo);
			jReq.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(reHandler, "getorderinfo", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * score is sent as given, with no range enforced here. Its key is "score" and it sits beside
	 * the current uid and bkid.
	 */
	public static void scorebook(Handler mHandler, int bkid, int score){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("bkid", bkid);
			jReq.put("score", score);
			jReq.put("resmsgid", MsgManager.id_scorebook);
			MsgManager.SendPost(mHandler, "scorebook?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The body holds only resmsgid, so every call sends the same request whoever is signed in.
	 */
	public static void getactivity(Handler mHandler){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("resmsgid", MsgManager.id_getactivity);
			MsgManager.SendGet(mHandler, "getactivity", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * GET with uid, bkid and token in the body.
	 */
	public static void getbookcpcount(Handler mHandler, int bkid){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("bkid", bkid);
			jReq.put("resmsgid", MsgManager.id_getbookcpcount);
			jReq.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getbookcpcount", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Like getactivity, it reads nothing from DataManager and sends only resmsgid.
	 */
	public static void getversion(Handler mHandler){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("resmsgid", MsgManager.id_getversion);
			MsgManager.SendGet(mHandler, "getversion", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * praise is sent as the int given. cid is an int here, unlike the String cid in errorbook.
	 */
	public static void praisecmnt(Handler mHandler, int bkid, int cid, int praise){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("bkid", bkid);
			jReq.put("cid", cid);
			jReq.put("praise", praise);
			jReq.put("resmsgid", MsgManager.id_praisecmnt);
			MsgManager.SendPost(mHandler, "praisecmnt?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same body as praisecmnt without cid.
	 */
	public static void praisebook(Handler mHandler, int bkid, int praise){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("bkid", bkid);
			jReq.put("praise", praise);
			jReq.put("resmsgid", MsgManager.id_praisebook);
			MsgManager.SendPost(mHandler, "praisebook?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The three image arguments go under imageurl1 to imageurl3, not under their parameter names.
	 * Any image left null is omitted, so a report with one image passed as image1 and two nulls
	 * sends only imageurl1.
	 */
	public static void feedback(Handler mHandler, int flag, String content, String contact, String image1, String image2, String image3){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("flag", flag);
			jReq.put("content", content);
			jReq.put("contact", contact);
			jReq.put("imageurl1", image1);
			jReq.put("imageurl2", image2);
			jReq.put("imageurl3", image3);
			jReq.put("resmsgid", MsgManager.id_feedback);
			MsgManager.SendPost(mHandler, "feedback?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * fuid and status are ints, sent in a POST with the token in the query.
	 */
	public static void sendinput(Handler mHandler, int fuid, int status){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("fuid", fuid);
			jReq.put("status", status);
			jReq.put("resmsgid", MsgManager.id_sendinput);
			MsgManager.SendPost(mHandler, "sendinput?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * GET with only uid, resmsgid and token.
	 */
	public static void getnotification(Handler mHandler){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("resmsgid", MsgManager.id_getnotification);
			jReq.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getnotification", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * begin and end are sent unchanged, and nothing here requires begin to be at most end. A pair
	 * such as begin 9, end 3 reaches MsgManager exactly as given.
	 */
	public static void delusermsg(Handler mHandler, int begin, int end){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("begin", begin);
			jReq.put("end", end);
			jReq.put("resmsgid", MsgManager.id_delusermsg);
			MsgManager.SendPost(mHandler, "delusermsg?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the same begin and end pair as delusermsg plus start, sent as a GET with the token in
	 * the body.
	 */
	public static void getusermsg(Handler mHandler, int begin, int end, int start){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("begin", begin);
			jReq.put("end", end);
			jReq.put("start", start);
			jReq.put("resmsgid", MsgManager.id_getusermsg);
			jReq.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getusermsg", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * fuid is a String here, as in getpos and getUserBooks.
	 */
	public static void getuserinfo(Handler mHandler, String fuid){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("fuid", fuid);
			jReq.put("resmsgid", MsgManager.id_getuserinfo);
			jReq.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getuserinfo", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * msgid1 and msgid2 are two ints sent as given, with no order check between them.
	 */
	public static void setmsgread(Handler mHandler, int fuid, int msgid1, int msgid2){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("fuid", fuid);
			jReq.put("msgid1", msgid1);
			jReq.put("msgid2", msgid2);
			jReq.put("resmsgid", MsgManager.id_setmsgread);
			MsgManager.SendPost(mHandler, "setmsgread?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * GET with an int fuid and the token in the body.
	 */
	public static void getmsg(Handler mHandler, int fuid){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("fuid", fuid);
			jReq.put("resmsgid", MsgManager.id_getmsg);
			jReq.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getmsg", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * content is sent as given, so an empty string goes out as an empty string, while a null
	 * content is dropped from the body.
	 */
	public static void sendmsg(Handler mHandler, int fuid, String content){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("fuid", fuid);
			jReq.put("content", content);
			jReq.put("resmsgid", MsgManager.id_sendmsg);
			MsgManager.SendPost(mHandler, "sendmsg?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * GET with bkid and start.
	 */
	public static void getbookcmnt(Handler mHandler, int bkid, int start){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("bkid", bkid);
			jReq.put("start", start);
			jReq.put("resmsgid", MsgManager.id_getbookcmnt);
			jReq.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getbookcmnt", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * POST with bkid and the comment content. A null content is omitted from the body.
	 */
	public static void commentbook(Handler mHandler, int bkid, String content){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("bkid", bkid);
			jReq.put("content", content);
			jReq.put("resmsgid", MsgManager.id_commentbook);
			MsgManager.SendPost(mHandler, "commentbook?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parameters come in the order id, name, but the keys are put name first. Key order means
	 * nothing in a JSON object, so only the parameter order matters at call sites: swapping the
	 * two arguments there sends each value under the wrong key.
	 */
	public static void certification(Handler mHandler, String id, String name){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("name", name);
			jReq.put("id", id);
			jReq.put("resmsgid", MsgManager.id_certification);
			MsgManager.SendPost(mHandler, "certification?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The only method that takes uid from its caller instead of DataManager.TryGetMyUid, so the
	 * body carries whatever uid is passed. The token in the query still comes from DataManager.
	 */
	public static void setuserinfo(Handler mHandler, int uid, String username, String headurl, String headurlsm){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", uid);
			jReq.put("username", username);
			jReq.put("headurl", headurl);
			jReq.put("headurlsm", headurlsm);
			jReq.put("resmsgid", MsgManager.id_setuserinfo);
			MsgManager.SendPost(mHandler, "setuserinfo?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * price is a String here, while buybook takes price as a double. editbook therefore sends
	 * price as a JSON string, and buybook sends it as a number.
	 */
	public static void editbook(Handler mHandler, int bkid, int sell, String price){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("bkid", bkid);
			jReq.put("sell", sell);
			jReq.put("price", price);
			jReq.put("resmsgid", MsgManager.id_editbook);
			MsgManager.SendPost(mHandler, "editbook?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * getbookByTag, getbookByBkid, getbookByISBN and getbook all send to the getbook path with
	 * id_getbook, each with a different lookup key, and none of them sends uid. Replies reach the
	 * handler under the same id whichever lookup was used.
	 */
	public static void getbookByTag(Handler reHandler, String tag){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("resmsgid", MsgManager.id_getbook);
			jReq.put("tag", tag);
			jReq.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(reHandler, "getbook", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the same body as getbook: resmsgid, bkid and token.
	 */
	public static void getbookByBkid(Handler reHandler, int bkid){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("resmsgid", MsgManager.id_getbook);
			jReq.put("bkid", bkid);
			jReq.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(reHandler, "getbook", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * isbn is a String passed unchanged. Nothing here strips separators or checks its length.
	 */
	public static void getbookByISBN(Handler reHandler, String isbn){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("resmsgid", MsgManager.id_getbook);
			jReq.put("isbn", isbn);
			jReq.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(reHandler, "getbook", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * GET with uid, start and token.
	 */
	public static void getcreditdetail(Handler reHandler, int start){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("start", start);
			jReq.put("resmsgid", MsgManager.id_getcreditdetail);
			jReq.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(reHandler, "getcreditdetail", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * GET with uid, bkid, start and token.
	 */
	public static void getbookline(Handler reHandler, int bkid, int start){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("bkid", bkid);
			jReq.put("start", start);
			jReq.put("resmsgid", MsgManager.id_getbookline);
			jReq.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(reHandler, "getbookline", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * GET with only uid and token.
	 */
	public static void getuserbalance(Handler reHandler){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("resmsgid", MsgManager.id_getuserbalance);
			jReq.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(reHandler, "getuserbalance", jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * price is a double, and JSONObject.put(String, double) throws JSONException for NaN or
	 * infinity. A NaN price is therefore caught below and no request is sent, while a price of
	 * 12.5 goes out as the number 12.5.
	 */
	public static void buybook(Handler mHandler, int bkid, int ouid, double price, int dcid){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("bkid", bkid);
			jReq.put("ouid", ouid);
			jReq.put("price", price);
			jReq.put("dcid", dcid);
			jReq.put("resmsgid", MsgManager.id_buybook);
			MsgManager.SendPost(mHandler, "buybook?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parameters come as luid, bkid, ouid, but the keys are put bkid first. cost and months are
	 * doubles: a months value of 1.5 is sent as 1.5, and a NaN or infinite value in either makes
	 * put throw, which skips the request.
	 */
	public static void renewbook(Handler mHandler, int luid, int bkid, int ouid, double cost, double months, int dcid){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("bkid", bkid);
			jReq.put("luid", luid);
			jReq.put("ouid", ouid);
			jReq.put("cost", cost);
			jReq.put("months", months);
			jReq.put("dcid", dcid);
			jReq.put("resmsgid", MsgManager.id_renewbook);
			MsgManager.SendPost(mHandler, "renewbook?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same three ids as renewbook, without cost, months or dcid.
	 */
	public static void logbook(Handler mHandler, int luid, int bkid, int ouid){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("bkid", bkid);
			jReq.put("luid", luid);
			jReq.put("ouid", ouid);
			jReq.put("resmsgid", MsgManager.id_logbook);
			MsgManager.SendPost(mHandler, "logbook?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * order_num is a String, as in getorderinfo, and goes out beside luid and bkid.
	 */
	public static void confirmconsigned(Handler mHandler, int luid, int bkid, String order_num){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("bkid", bkid);
			jReq.put("luid", luid);
			jReq.put("order_num", order_num);
			jReq.put("resmsgid", MsgManager.id_confirmconsigned);
			MsgManager.SendPost(mHandler, "confirmconsigned?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * POST with luid and bkid for the current user.
	 */
	public static void cancelbook(Handler mHandler, int luid, int bkid){
		JSONObject jReq = new JSONObject();
		try {
			jReq.put("uid", DataManager.TryGetMyUid(0));
			jReq.put("bkid", bkid);
			jReq.put("luid", luid);
			jReq.put("resmsgid", MsgManager.id_cancelbook);
			MsgManager.SendPost(mHandler, "cancelbook?token=" + DataManager.TryGetMyToken("0"), jReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * GET with only uid and token.
	 */
	public static void getprivatecenterinfo(Handler mHandler){
		JSONObject jre = new JSONObject();
		try {
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("resmsgid", MsgManager.id_getprivatecenterinfo);
			jre.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getprivatecenterinfo", jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same keys as editbook plus cid, which is an int here, so price is again sent as a string.
	 */
	public static void uploadbook(Handler mHandler, int bkid, int sell, String price, int cid){
		JSONObject jre = new JSONObject();
		try {
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("bkid", bkid);
			jre.put("sell", sell);
			jre.put("price", price);
			jre.put("cid", cid);
			jre.put("resmsgid", MsgManager.id_uploadbook);
			MsgManager.SendPost(mHandler, "uploadbook?token=" + DataManager.TryGetMyToken("0"), jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * POST with one bkid. Here resmsgid is put before uid, which has no effect on the JSON.
	 */
	public static void delbook(Handler mHandler, int bkid){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_delbook);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("bkid", bkid);
			MsgManager.SendPost(mHandler, "delbook?token=" + DataManager.TryGetMyToken("0"), jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * getborwdetails, getlenddetails, getboughtdetails and getsolddetails build the same body
	 * (resmsgid, uid, start and token) and differ only in the resmsgid constant and the path.
	 */
	public static void getborwdetails(Handler mHandler, int start){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_getborwdetails);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("start", start);
			jre.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getborwdetails", jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Same body as getborwdetails, with its own path and resmsgid.
	 */
	public static void getlenddetails(Handler mHandler, int start){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_getlenddetails);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("start", start);
			jre.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getlenddetails", jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Same body as getborwdetails, with its own path and resmsgid.
	 */
	public static void getboughtdetails(Handler mHandler, int start){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_getboughtdetails);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("start", start);
			jre.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getboughtdetails", jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Same body as getborwdetails, with its own path and resmsgid.
	 */
	public static void getsolddetails(Handler mHandler, int start){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_getsolddetails);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("start", start);
			jre.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getsolddetails", jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Sends a bkid and start with the uid and token. No text to match is sent.
	 */
	public static void searchuser(Handler reHandler, int bkid, int start){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_searchuser);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("bkid", bkid);
			jre.put("start", start);
			jre.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(reHandler, "searchuser", jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * bkname goes under bk_name, the same key errorbook uses, and reson goes under a key spelled
	 * like the parameter.
	 */
	public static void refuselend(Handler mHandler, int buid, int bkid, String bkname, String reson){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_refuselend);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("buid", buid);
			jre.put("bkid", bkid);
			jre.put("bk_name", bkname);
			jre.put("reson", reson);
			MsgManager.SendPost(mHandler, "refuselend?token=" + DataManager.TryGetMyToken("0"), jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * POST with the addrid to mark.
	 */
	public static void setdefaultaddress(Handler reHandler, int addrid){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_setdefaultaddress);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("addrid", addrid);
			MsgManager.SendPost(reHandler, "setdefaultaddress?token=" + DataManager.TryGetMyToken("0"), jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	
	/**
	 * Builds exactly the same request as getbookByBkid, so either can be used for a lookup by book
	 * id.
	 */
	public static void getbook(Handler reHandler, int bkid){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_getbook);
			jre.put("bkid", bkid);
			jre.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(reHandler, "getbook", jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * The parameter addrId is put under the lowercase key addrid, the same key setdefaultaddress
	 * and addaddress use.
	 */
	public static void deladdress(Handler mHandler, int addrId){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_deladdress);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("addrid", addrId);
			MsgManager.SendPost(mHandler, "deladdress?token=" + DataManager.TryGetMyToken("0"), jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * GET with start. It differs from getrecommbooks, which sends count instead and uses a
	 * different path.
	 */
	public static void getrecomm(Handler mHandler, int start){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_getrecomm);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("start", start);
			jre.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getrecomm", jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * fuid is a String, while flag and start are ints sent as given.
	 */
	public static void getUserBooks(Handler mHandler, String fuid, int flag, int start){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_getuserbooks);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("fuid", fuid);
			jre.put("flag", flag);
			jre.put("start", start);
			jre.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getuserbooks", jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The six contact strings are positional and go under keys matching their parameter names.
	 * Mixing up two of them at a call site sends each value under the other's key without any
	 * error. The parameter order puts buid before bkid.
	 */
	public static void notifyems(Handler mHandler, int buid, int bkid,
								String fmobile, String fcontact, String faddress,
								String tmobile, String tcontact, String taddress, String expcode){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_notifyems);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("bkid", bkid);
			jre.put("buid", buid);
			jre.put("expcode", expcode);
			jre.put("fmobile", fmobile);
			jre.put("fcontact", fcontact);
			jre.put("faddress", faddress);
			jre.put("tmobile", tmobile);
			jre.put("tcontact", tcontact);
			jre.put("taddress", taddress);
			MsgManager.SendPost(mHandler, "notifyems?token=" + DataManager.TryGetMyToken("0"), jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * GET with only uid and token.
	 */
	public static void getlcinfo(Handler mHandler){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_getlcinfo);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getlcinfo", jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * GET with buid and bkid beside the uid and token.
	 */
	public static void getdcinfo(Handler mHandler, int buid, int bkid){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_getdcinfo);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("buid", buid);
			jre.put("bkid", bkid);
			jre.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getdcinfo", jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same six contact keys as notifyems, plus ouid, expnum and expcom. notifyems sends
	 * expcode instead of expnum and expcom.
	 */
	public static void confirmdeliver(Handler mHandler, int bkid, int buid, int ouid,String expnum, String expcom,
			String fmobile, String fcontact, String faddress, 
			String tmobile, String tcontact, String taddress){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_confirmdeliver);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("bkid", bkid);
			jre.put("buid", buid);
			jre.put("ouid", ouid);
			jre.put("expnum", expnum);
			jre.put("expcom", expcom);
			jre.put("fmobile", fmobile);
			jre.put("fcontact", fcontact);
			jre.put("faddress", faddress);
			jre.put("tmobile", tmobile);
			jre.put("tcontact", tcontact);
			jre.put("taddress", taddress);
			MsgManager.SendPost(mHandler, "confirmdeliver?token=" + DataManager.TryGetMyToken("0"), jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * GET with flag and start.
	 */
	public static void getorders(Handler mHandler, int flag, int start){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_getorders);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("flag", flag);
			jre.put("start", start);
			jre.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getorders", jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parameters come in the order contact, mobile, but the keys are put mobile first, so only the
	 * call-site order matters. A null remarks is dropped from the body, while an empty string is
	 * sent, so those two inputs produce different bodies.
	 */
	public static void reservebook(Handler mHandler, int luid, int bkid, String contact, String mobile, String address, int face, String remarks){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_reservebook);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("luid", luid);
			jre.put("bkid", bkid);
			jre.put("mobile", mobile);
			jre.put("contact", contact);
			jre.put("address", address);
			jre.put("face", face);
			jre.put("remarks", remarks);
			MsgManager.SendPost(mHandler, "reservebook?token=" + DataManager.TryGetMyToken("0"), jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * addrid, areaid and def are ints sent as given, beside the three address strings.
	 */
	public static void addaddress(Handler mHandler, int addrid, int areaid, String contact, String mobile, String address, int def){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_addaddress);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("addrid", addrid);
			jre.put("areaid", areaid);
			jre.put("address", address);
			jre.put("contact", contact);
			jre.put("mobile", mobile);
			jre.put("def", def);
			MsgManager.SendPost(mHandler, "addaddress?token=" + DataManager.TryGetMyToken("0"), jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void searchbook(Handler mHandler, String bkn, int start){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_searchbook);
			jre.put("uid", DataManager.TryGetMyUid(0));
			// Every space in bkn becomes %20 before it is put, so "red sea" is sent as
			// "red%20sea", and no other character is changed here. A null bkn throws
			// NullPointerException on this line; the JSONException catch does not handle it, so it
			// reaches the caller.
			jre.put("bkn", bkn.replaceAll(" ", "%20"));
			jre.put("start", start);
			jre.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "searchbook", jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * GET with start, the uid and the token.
	 */
	public static void getaddress(Handler mHandler, int start){
		JSONObject jre = new JSONObject();
		try {
			jre.put("resmsgid", MsgManager.id_getaddress);
			jre.put("uid", DataManager.TryGetMyUid(0));
			jre.put("start", start);
			jre.put("token", DataManager.TryGetMyToken("0"));
			MsgManager.SendGet(mHandler, "getaddress", jre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
