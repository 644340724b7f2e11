/*
 * Sends requests to the app's HTTP API and returns each reply to an Android Handler as a Message.
 * SendGet and SendPost take a JSONObject whose "resmsgid" entry gives the Message.what for the
 * reply. They remove that entry, then build a query string or a JSON body from the rest. Each
 * request runs on its own new thread. The reply body, or the exception thrown, is posted back
 * under the same id, and handlers switch on it as MainMyFragment does with
 * id_getprivatecenterinfo.
 */
package com.jalvaro.taoshu;

import android.os.Handler;
import android.os.Message;

import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgManager {

	/**
	 * These values are used as Message.what for replies, so handlers can only tell replies apart
	 * while all of them differ.
	 */
	public static int id_md5error = 888888;
	public static int id_getsmscode = 100000;
	public static int id_register = 100001;
	public static int id_getrecomm = 100002;
	public static int id_getuserbooks = 100003;
	public static int id_searchbook = 100004;
	public static int id_getbook = 100005;
	public static int id_uploadbook = 100006;
	public static int id_getaddress = 100007;
	public static int id_addaddress = 100008;
	public static int id_reservebook = 100009;
	public static int id_getorders = 100010;
	public static int id_getdcinfo = 100011;// 借阅详情
	public static int id_getlcinfo = 100012;// 出借详情
	public static int id_notifyems = 100013;
	public static int id_deladdress = 100014;
	public static int id_setdefaultaddress = 100015;
	public static int id_refuselend = 100016;
	public static int id_confirmdeliver = 100017;
	public static int id_searchuser = 100018;
	public static int id_getborwdetails = 100019;//借阅详情
	public static int id_getlenddetails = 100020;//出借详情
	public static int id_getboughtdetails = 100021;//购入详情
	public static int id_getsolddetails = 100022;//出售详情
	public static int id_delbook = 100023;//删除图书
	public static int id_getprivatecenterinfo = 100024;
	public static int id_cancelbook = 100025;//取消借阅
	public static int id_confirmconsigned = 100026;//确认图书已寄达
	public static int id_logbook = 100027;//留言
	public static int id_renewbook = 100028;//续借
	public static int id_buybook = 100029;//买书
	public static int id_getuserbalance = 100030;//钱包
	public static int id_getbookline = 100031;//查看书籍流通详情
	public static int id_getcreditdetail = 100032;//信用记录
	public static int id_editbook = 100033;//修改图书有借新借
	public static int id_setuserinfo = 100034;//修改个人信息
	public static int id_certification = 100035;//实名认证
	public static int id_commentbook = 100036;//书评
	public static int id_getbookcmnt = 100037;//查看书评
	public static int id_sendmsg = 100038;//发送私信
	public static int id_getmsg = 100039;//获取私信
	public static int id_setmsgread = 100040;//设置私信已读
	public static int id_getuserinfo = 100041;//我的点评(他的个人中心信息)
	public static int id_delusermsg = 100042;//删除聊天信息
	public static int id_getusermsg = 100043;//获取聊天信息
	public static int id_getnotification = 100044;
	public static int id_sendinput = 100045;
	public static int id_feedback = 100046;
	public static int id_praisebook = 100047;
	public static int id_praisecmnt = 100048;
	public static int id_getversion = 100049;
	public static int id_getbookcpcount = 100050;
	public static int id_getactivity = 100051;
	public static int id_scorebook = 100052;//五星好评
	public static int id_getorderinfo = 100053;//个人物流详情
	public static int id_setnotify = 100054;//接收推送设置
	public static int id_uploadpos = 100055;//上传位置
	public static int id_getpos = 100056;//获取位置
	public static int id_getrecommbooks = 100057;
	public static int id_getbooks = 100058;//获取所有书籍
	public static int id_errorbook = 100059;
	public static int id_getdiscount = 100060;
	public static int id_setlendmode = 100061;
	public static int id_confirmlent = 1000612;
	public static int id_senddeviceinfo = 1000613;
	public static int id_logout = 1000614;
	
	public static int id_statistics = 1000615;
	public static int id_recharge = 1000616;
	public static int id_getstatistics = 1000617;
	public static int id_getrecharge = 1000618;
	
	private static String getUrlPrefix() {
		// The host comes from AppUtils.GetDomain on every call, and every path is placed under
		// "/app/".
		return "http://" + AppUtils.GetDomain() + "/app/";
	}

	public static void SendGet(final Handler handler, String suffixUrl,
			JSONObject data) throws JSONException {
		String param = "";
		// A missing "resmsgid" throws JSONException, and a non-numeric one throws
		// NumberFormatException at parseInt below.
		String resmsgid = data.getString("resmsgid");
		// Removed so it is not sent as a parameter; this changes the caller's object.
		data.remove("resmsgid");
		Iterator<?> itor = data.keys();
		boolean isFirst = true;
		// The first key gets "?" and later keys get "&", e.g. {"uid":"5","page":"2"} gives
		// "?uid=5&page=2", in JSONObject's key order; values are added as they are.
		while (itor.hasNext()) {
			Object key = itor.next();
			String value = data.getString(key.toString());
			String tmp = "";
			if (isFirst) {
				isFirst = false;
				tmp = "?" + key.toString() + "=" + value;
			} else
				tmp = "&" + key.toString() + "=" + value;
			param = param + tmp;
		}
		String url = getUrlPrefix() + suffixUrl + param;
		sendHttpGet(handler, url, Integer.parseInt(resmsgid));

	}

	public static void SendPost(final Handler handler, String suffixUrl,
			JSONObject data) throws JSONException {
		String url = getUrlPrefix() + suffixUrl;
		int resmsgid = Integer.parseInt(data.getString("resmsgid"));
		// Removed before the object is sent as the request body.
		data.remove("resmsgid");
		sendHttpPost(handler, url, resmsgid, data);

	}

	private static void sendHttpGet(final Handler handler, final String url,
			final int resMsgId) {
		Debug.LogError("http get, " + url);
		// Each call starts a new thread, so replies can arrive in any order; the handler gets them
		// on its own looper thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				// Connect and read each wait at most 10000 ms, and a timeout arrives as an
				// exception message.
				httpClient.getParams()
						.setParameter("http.connection.timeout", 10000);
				httpClient.getParams()
						.setParameter("http.socket.timeout", 10000);
				HttpGet httpGet = new HttpGet(url);
				try {
					HttpResponse response = httpClient.execute(httpGet);
					// The body is decoded as UTF-8 and posted as a String.
					String ans = EntityUtils.toString(response.getEntity(),
							"utf-8");
					Debug.Log("get response: " + ans);
					sendMessage(handler, resMsgId, ans);
				} catch (Exception e) {
					// On any failure, the Exception itself is posted under the same id, so msg.obj
					// may be a String or an Exception.
					sendMessage(handler, resMsgId, e);
				} finally {
					// Shut down in finally, so each client's connections are released whether the
					// call succeeds or fails.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	
	private static void sendHttpPost(final Handler handler, final String url,
			final int resMsgId, final JSONObject postobj) {
		Debug.LogError("http post, " + url);
		Debug.LogError("param, " + postobj.toString());
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				try {
					httpClient.getParams().setParameter(
							"http.connection.timeout", 10000);
					httpClient.getParams().setParameter("http.socket.timeout",
							10000);
					HttpPost httpPost = new HttpPost(url);
					StringEntity se = new StringEntity(postobj
							.toString(), "utf-8");
					httpPost.setEntity(se);
					HttpResponse response = httpClient.execute(httpPost);
					String ans = EntityUtils.toString(response.getEntity(),
							"utf-8");
					Debug.LogError("post response: " + ans);
					sendMessage(handler, resMsgId, ans);
				} catch (Exception e) {
					sendMessage(handler, resMsgId, e);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	private static void sendMessage(Handler handler, final int msgId,
			final Object msg) {
		// A null handler drops the result with no message.
		if (handler != null) {
			Message m = new Message();
			m.what = msgId;
			m.obj = msg;
			handler.sendMessage(m);
		}
	}

}
