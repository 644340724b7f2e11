package com.jalvaro.taoshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.MsgApi;

/** The message jobs with two (or more) users talking through the one server: list, chat, emoji, system channel, friends, unread counts. */
public class MessageJobsTest extends ServerTestBase {

	/** Makes p the app's user, as if p had logged in on this device (the saved user and p's friends table). */
	static People as(People p) {
		DataManager.myinfo = p;
		AppUtils.SaveObj(RuntimeEnvironment.getApplication(), "people", p);
		FriendManager.Init(RuntimeEnvironment.getApplication());
		return p;
	}

	/** Sends a message from -> to through the app's RequestManager, as from; returns the reply. */
	static JSONObject send(People from, People to, String text) throws Exception {
		as(from);
		return call(h -> RequestManager.sendmsg(h, to.uid, text));
	}

	/** Opens the chat as AppUtils.gotoChatActivity starts it. */
	static ChatActivity chat(String name, int fuid) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		i.putExtra("fname", name).putExtra("fuid", String.valueOf(fuid));
		return Robolectric.buildActivity(ChatActivity.class, i).setup().get();
	}

	/** The main screen on its Messages tab. */
	static MainActivity messagesTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.msgBtn).performClick();
		return main;
	}

	/** Waits while the screens' 5-second polls run (the clock moves 5 s every 200 ms). */
	static void poll(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		for (int i = 1; !done.getAsBoolean(); i++) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			if (i % 20 == 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			waitFor(() -> true);
			sleep(10);
		}
		layout();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the screens draw their lists. */
	static void layout() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The data rows of an XListView (without its header and footer). */
	static List<Object> items(ListView l) {
		List<Object> r = new ArrayList<>();
		if (l.getAdapter() == null) return r;
		android.widget.ListAdapter a = ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < a.getCount(); i++)
			r.add(a.getItem(i));
		return r;
	}

	static List<Object> rows(Activity a, int listId) {
		return items((ListView) a.findViewById(listId));
	}

	/** The shown views with the id inside the list's rows, top to bottom. */
	static List<TextView> shown(Activity a, int listId, int id) {
		layout();
		ListView l = (ListView) a.findViewById(listId);
		List<TextView> r = new ArrayList<>();
		for (int i = 0; i < l.getChildCount(); i++) {
			View v = l.getChildAt(i).findViewById(id);
			if (v != null && v.isShown()) r.add((TextView) v);
		}
		return r;
	}

	static List<String> strings(List<TextView> views) {
		List<String> r = new ArrayList<>();
		for (TextView v : views)
			r.add(v.getText().toString());
		return r;
	}

	static int images(TextView v) {
		CharSequence t = v.getText();
		return t instanceof Spanned ? ((Spanned) t).getSpans(0, t.length(), ImageSpan.class).length : 0;
	}

	static String title(ChatActivity c) {
		return ((TextView) c.findViewById(R.id.friendName)).getText().toString();
	}

	static FMessage last(ChatActivity c) {
		List<Object> l = rows(c, R.id.myChatlist);
		return (FMessage) l.get(l.size() - 1);
	}

	static JSONObject getmsg(People me, int fuid) throws Exception {
		as(me);
		return call(h -> RequestManager.getmsg(h, fuid));
	}

	/** The number of messages from fuid that me has not read yet (getmsg's items). */
	static int unread(People me, int fuid) {
		try {
			return getmsg(me, fuid).getJSONArray("item").length();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// ---- the jobs ----

	@Test
	public void conversationListShowsNewestFirstWithPortraitEmojiDateAndBadge() throws Exception {
		People a = login(newMobile()), b = login(newMobile()), c = login(newMobile());
		call(h -> RequestManager.setuserinfo(h, c.uid, c.username, "5", "5"));
		as(a);
		MainActivity main = messagesTab();
		layout();
		assertEquals(View.VISIBLE, main.findViewById(R.id.msgEmptyLayout).getVisibility());
		assertTrue(texts(main).contains("当前消息为空\n去右上角邀请好友,一起读书吧!"));

		send(b, a, "早");
		sleep(1100);
		send(c, a, "你好emoji_ok");
		send(c, a, "在吗emoji_ok");
		as(a);
		MainActivity m = main;
		poll(() -> rows(m, R.id.mymessagelist).size() == 2);
		assertEquals(View.GONE, main.findViewById(R.id.msgEmptyLayout).getVisibility());
		assertEquals(List.of(c.username, b.username), strings(shown(main, R.id.mymessagelist, R.id.myMsgFriendName)));
		List<TextView> lastMsg = shown(main, R.id.mymessagelist, R.id.myMsgLastMsg);
		assertEquals("在吗\uFFFC", lastMsg.get(0).getText().toString());
		assertEquals(1, images(lastMsg.get(0)));
		assertEquals("早", lastMsg.get(1).getText().toString());
		assertEquals(List.of("2", "1"), strings(shown(main, R.id.mymessagelist, R.id.friendMsgRedPoint)));
		assertTrue(strings(shown(main, R.id.mymessagelist, R.id.myMsgDate)).get(0).matches("\\d\\d:\\d\\d"));
		List<Object> list = rows(main, R.id.mymessagelist);
		assertEquals("5", ((MyMsgInfo) list.get(0)).headurl);
		ListView lv = (ListView) main.findViewById(R.id.mymessagelist);
		assertEquals(R.drawable.portrait_5, shadowOf(lv.getChildAt(1).findViewById(R.id.myMsgPortrait).getBackground()).getCreatedFromResId());

		main.findViewById(R.id.mainAddBtn).performClick();
		InviteFriendActivity invite = follow(main, InviteFriendActivity.class);
		assertEquals(a.invite_code, ((TextView) invite.findViewById(R.id.invite_code)).getText().toString());
	}

	@Test
	public void chatCarriesMessagesBothWaysWithTypingShownInTheTitle() throws Exception {
		People a = login(newMobile()), b = login(newMobile());
		send(b, a, "有空吗");
		as(a);
		MainActivity main = messagesTab();
		poll(() -> rows(main, R.id.mymessagelist).size() == 1);
		ListView list = (ListView) main.findViewById(R.id.mymessagelist);
		list.performItemClick(list.getChildAt(1), 1, 1);
		ChatActivity ca = follow(main, ChatActivity.class);
		assertEquals(b.username, title(ca));
		poll(() -> strings(shown(ca, R.id.myChatlist, R.id.fromMsg)).equals(List.of("有空吗")));
		poll(() -> FriendManager.mMyFriends.mMap.containsKey(String.valueOf(b.uid)));

		EditText in = (EditText) ca.findViewById(R.id.chatInput);
		ca.findViewById(R.id.sendMsgBtn).performClick();	// nothing typed: nothing sent
		assertEquals(1, rows(ca, R.id.myChatlist).size());
		in.setText("有的");	// typing starts
		as(b);
		ChatActivity cb = chat(a.username, a.uid);
		poll(() -> title(cb).equals("对方正在输入..."));
		poll(() -> FriendManager.mMyFriends.mMap.containsKey(String.valueOf(a.uid)));

		as(a);
		ca.findViewById(R.id.sendMsgBtn).performClick();
		assertEquals("", in.getText().toString());
		poll(() -> last(ca).msgid != 0);
		assertEquals(List.of("有的"), strings(shown(ca, R.id.myChatlist, R.id.toMsg)));
		as(b);
		poll(() -> strings(shown(cb, R.id.myChatlist, R.id.fromMsg)).contains("有的") && title(cb).equals(a.username));
		assertEquals(last(ca).msgid, last(cb).msgid);

		((EditText) cb.findViewById(R.id.chatInput)).setText("那明天见");
		cb.findViewById(R.id.sendMsgBtn).performClick();
		poll(() -> last(cb).msgid != 0);
		as(a);
		poll(() -> strings(shown(ca, R.id.myChatlist, R.id.fromMsg)).equals(List.of("有空吗", "那明天见")));
		poll(() -> unread(a, b.uid) == 0);	// read once
		assertEquals(0, unread(b, a.uid));

		send(b, a, "<b>1</b> < 2 & 3\n再见emoji_ok");	// plain text: shown as typed, the emoji as an image
		as(a);
		poll(() -> shown(ca, R.id.myChatlist, R.id.fromMsg).size() == 3);
		TextView t = shown(ca, R.id.myChatlist, R.id.fromMsg).get(2);
		assertEquals("<b>1</b> < 2 & 3\n再见\uFFFC", t.getText().toString());
		assertEquals(1, images(t));
	}

	@Test
	public void aChatClosedOtherThanByBackStopsPolling() throws Exception {
		People a = login(newMobile()), b = login(newMobile());
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		i.putExtra("fname", b.username).putExtra("fuid", String.valueOf(b.uid));
		ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, i).setup();
		c.pause().stop().destroy();	// e.g. turned, or finished by the system
		send(b, a, "还在吗");
		as(a);
		for (int n = 0; n < 6; n++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			waitFor(() -> true);
			sleep(100);
		}
		assertEquals(1, unread(a, b.uid));	// nobody read it
	}

	@Test
	public void aSendTheServerRefusesIsKeptAsFailedWithResend() throws Exception {
		login(newMobile());
		ChatActivity c = chat("旧友", 99999999);	// an account that no longer exists
		((EditText) c.findViewById(R.id.chatInput)).setText("你还好吗");
		c.findViewById(R.id.sendMsgBtn).performClick();
		waitFor(() -> last(c).send_State == 1);
		assertEquals("用户不存在", toast());
		assertEquals(1, shown(c, R.id.myChatlist, R.id.resendBtn).size());
		FMessage kept = last(chat("旧友", 99999999));	// kept in the history as failed
		assertEquals("你还好吗", kept.content);
		assertEquals(1, kept.send_State);
	}

	@Test
	public void aNewConversationShowsAtOnceThoughItsDeleteFails() throws Exception {
		People a = login(newMobile()), b = login(newMobile()), c = login(newMobile());
		send(b, a, "早");
		as(a);
		MainActivity main = messagesTab();
		poll(() -> rows(main, R.id.mymessagelist).size() == 1);
		send(c, a, "你好");
		as(a);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));	// the next poll asks
		String ip = MainApplication.sIp;
		MainApplication.sIp = "127.0.0.1:1";	// the network drops before the delete
		try {
			waitFor(() -> FriendManager.mMyFriends.mMap.containsKey(String.valueOf(c.uid)));
			sleep(200);
			waitFor(() -> true);
		} finally {
			MainApplication.sIp = ip;
		}
		assertEquals(List.of(b.username, c.username), strings(shown(main, R.id.mymessagelist, R.id.myMsgFriendName)));
	}

	@Test
	public void emojiPanelInsertsAndDeletesAndSentEmojiShowAsImagesOnBothSidesAndInTheList() throws Exception {
		People a = login(newMobile()), b = login(newMobile());
		as(a);
		ChatActivity ca = chat(b.username, b.uid);
		poll(() -> FriendManager.mMyFriends.mMap.containsKey(String.valueOf(b.uid)));
		EditText in = (EditText) ca.findViewById(R.id.chatInput);
		View panel = ca.findViewById(R.id.emojiLayout);
		assertEquals(View.GONE, panel.getVisibility());
		ca.findViewById(R.id.emojiBtn).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		in.setText("好");
		in.setSelection(1);
		ca.findViewById(R.id.emoji_delete_emoji).performClick();	// no emoji yet: plain text stays
		assertEquals("好", in.getText().toString());
		ca.findViewById(R.id.emoji_ok).performClick();
		ca.findViewById(R.id.emoji_smile01).performClick();
		assertEquals("好emoji_okemoji_smile01", in.getText().toString());
		assertEquals(2, images(in));
		ca.findViewById(R.id.emoji_delete_emoji).performClick();
		assertEquals("好emoji_ok", in.getText().toString());
		assertEquals(1, images(in));
		ca.findViewById(R.id.sendMsgBtn).performClick();
		poll(() -> last(ca).msgid != 0);
		TextView mine = shown(ca, R.id.myChatlist, R.id.toMsg).get(0);
		assertEquals("好\uFFFC", mine.getText().toString());
		assertEquals(1, images(mine));

		as(b);
		MainActivity main = messagesTab();
		poll(() -> rows(main, R.id.mymessagelist).size() == 1);
		TextView lastMsg = shown(main, R.id.mymessagelist, R.id.myMsgLastMsg).get(0);
		assertEquals("好\uFFFC", lastMsg.getText().toString());
		assertEquals(1, images(lastMsg));
		ListView list = (ListView) main.findViewById(R.id.mymessagelist);
		list.performItemClick(list.getChildAt(1), 1, 1);
		ChatActivity cb = follow(main, ChatActivity.class);
		poll(() -> shown(cb, R.id.myChatlist, R.id.fromMsg).size() == 1);
		TextView theirs = shown(cb, R.id.myChatlist, R.id.fromMsg).get(0);
		assertEquals("好\uFFFC", theirs.getText().toString());
		assertEquals(1, images(theirs));
	}

	@Test
	public void systemChannelOpensReadOnlyNewestFirst() throws Exception {
		People a = login(newMobile());
		MsgApi.system(sServer, a.uid, "欢迎来到淘书");
		MsgApi.system(sServer, a.uid, "您的书已被预订");
		as(a);
		MainActivity main = messagesTab();
		poll(() -> rows(main, R.id.mymessagelist).size() == 1);
		assertEquals(List.of("系统消息"), strings(shown(main, R.id.mymessagelist, R.id.myMsgFriendName)));
		ListView list = (ListView) main.findViewById(R.id.mymessagelist);
		assertEquals(R.drawable.ic_launcher, shadowOf(list.getChildAt(1).findViewById(R.id.myMsgPortrait).getBackground()).getCreatedFromResId());
		list.performItemClick(list.getChildAt(1), 1, 1);
		ChatActivity sys = follow(main, ChatActivity.class);
		assertEquals("系统消息", title(sys));
		assertEquals(View.GONE, sys.findViewById(R.id.chatInputLo).getVisibility());
		assertEquals(View.GONE, sys.findViewById(R.id.friendInfoBtn).getVisibility());
		poll(() -> shown(sys, R.id.myChatlist, R.id.fromMsg).size() == 2);
		assertEquals(List.of("您的书已被预订", "欢迎来到淘书"), strings(shown(sys, R.id.myChatlist, R.id.fromMsg)));
		assertEquals(2, shown(sys, R.id.myChatlist, R.id.getMsgTime).size());
		poll(() -> unread(a, 0) == 0);
		assertFalse(FriendManager.mMyFriends.mMap.get("0").username.isEmpty());
	}

	@Test
	public void newChatPartnerJoinsTheFriendsTableKeepsAfterRestartAndOpensTheirShelf() throws Exception {
		People a = login(newMobile()), b = login(newMobile());
		call(h -> RequestManager.setuserinfo(h, b.uid, b.username, "12", "12"));
		as(a);
		ChatActivity ca = chat(b.username, b.uid);
		poll(() -> FriendManager.mMyFriends.mMap.containsKey(String.valueOf(b.uid)));
		MyMsgInfo f = FriendManager.mMyFriends.mMap.get(String.valueOf(b.uid));
		assertEquals(b.username, f.username);
		assertEquals("12", f.headurl);
		ca.findViewById(R.id.friendInfoBtn).performClick();
		Intent shelf = shadowOf(ca).getNextStartedActivity();
		assertEquals(FriendBookshelfActivity.class.getName(), shelf.getComponent().getClassName());
		assertEquals(b.username, shelf.getStringExtra("fname"));
		assertEquals(String.valueOf(b.uid), shelf.getStringExtra("fuid"));
		assertTrue(texts(Robolectric.buildActivity(FriendBookshelfActivity.class, shelf).setup().get()).contains(b.username + "的书架"));

		// the app starts again: the saved user and the friends table are read back
		DataManager.myinfo = null;
		FriendManager.mMyFriends = null;
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(a.uid, DataManager.myinfo.uid);
		MainActivity main = messagesTab();
		layout();
		assertEquals(List.of(b.username), strings(shown(main, R.id.mymessagelist, R.id.myMsgFriendName)));
		ListView list = (ListView) main.findViewById(R.id.mymessagelist);
		assertEquals(R.drawable.portrait_12, shadowOf(list.getChildAt(1).findViewById(R.id.myMsgPortrait).getBackground()).getCreatedFromResId());
		assertEquals(List.of("没有谁是一座孤岛"), strings(shown(main, R.id.mymessagelist, R.id.myMsgLastMsg)));
	}

	@Test
	public void messageToAnAwayUserRaisesTheMessagesRedPointAndReadingClearsIt() throws Exception {
		People a = login(newMobile()), b = login(newMobile());
		as(a);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();	// on the Hot tab
		TextView red = (TextView) main.findViewById(R.id.msgRedPoint);
		assertFalse(red.isShown());
		send(b, a, "在吗");
		as(a);
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
		TimeZone zone = TimeZone.getDefault();
		int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));	// the service sleeps before 8 o'clock
		try {
			Robolectric.buildService(NotificationService.class, service).create();
			poll(() -> red.isShown());
		} finally {
			TimeZone.setDefault(zone);
			for (Thread t : Thread.getAllStackTraces().keySet())
				for (StackTraceElement e : t.getStackTrace())
					if (e.getClassName().equals(NotificationService.class.getName())) t.interrupt();
		}
		assertEquals(1, DataManager.myinfo.mNotificationMsg.msg);

		main.findViewById(R.id.msgBtn).performClick();
		poll(() -> rows(main, R.id.mymessagelist).size() == 1);
		assertEquals(List.of("1"), strings(shown(main, R.id.mymessagelist, R.id.friendMsgRedPoint)));
		ListView list = (ListView) main.findViewById(R.id.mymessagelist);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertFalse(red.isShown());
		assertEquals(0, DataManager.myinfo.mNotificationMsg.msg);
		assertEquals(0, ((MyMsgInfo) rows(main, R.id.mymessagelist).get(0)).msgcount);
		ChatActivity ca = follow(main, ChatActivity.class);
		poll(() -> shown(ca, R.id.myChatlist, R.id.fromMsg).size() == 1);
		poll(() -> unread(a, b.uid) == 0);
		assertEquals(0, call(h -> RequestManager.getnotification(h)).getInt("msg"));
	}

	// ---- the rules the jobs rest on ----

	static JSONObject usermsg(int begin, int end, int start) throws Exception {
		return call(h -> RequestManager.getusermsg(h, begin, end, start));
	}

	@Test
	public void aMessageIsReadOnceAndUnreadCountsFollowTheReads() throws Exception {
		People a = login(newMobile()), b = login(newMobile());
		int[] id = new int[3];
		for (int i = 0; i < 3; i++) {
			JSONObject r = send(b, a, "第" + i + "条");
			assertEquals(0, r.getInt("code"));
			id[i] = r.getInt("msgid");
		}
		assertTrue(id[0] < id[1] && id[1] < id[2]);
		JSONObject g = getmsg(a, b.uid);
		assertEquals(3, g.getJSONArray("item").length());
		for (int i = 0; i < 3; i++) {
			assertEquals(id[i], g.getJSONArray("item").getJSONObject(i).getInt("msgid"));
			assertEquals("第" + i + "条", g.getJSONArray("item").getJSONObject(i).getString("content"));
			assertFalse(g.getJSONArray("item").getJSONObject(i).has("rowid"));
		}
		int now = (int) (System.currentTimeMillis() / 1000);
		JSONObject row = usermsg(0, now + 1, 0).getJSONArray("item").getJSONObject(0);
		assertEquals(b.uid, row.getInt("fuid"));
		assertEquals(b.username, row.getString("username"));
		assertEquals(3, row.getInt("msgcount"));
		assertEquals("第2条", row.getString("content"));
		assertEquals(id[2], row.getInt("msgid"));

		assertEquals(0, call(h -> RequestManager.setmsgread(h, b.uid, id[0], id[1])).getInt("code"));
		g = getmsg(a, b.uid);
		assertEquals(1, g.getJSONArray("item").length());
		assertEquals(id[2], g.getJSONArray("item").getJSONObject(0).getInt("msgid"));
		assertEquals(1, usermsg(0, now + 1, 0).getJSONArray("item").getJSONObject(0).getInt("msgcount"));
		assertEquals(1, call(h -> RequestManager.getnotification(h)).getInt("msg"));	// the two read ones are no longer new
		call(h -> RequestManager.setmsgread(h, b.uid, id[2], id[2]));
		assertEquals(0, unread(a, b.uid));
		assertEquals(0, call(h -> RequestManager.getnotification(h)).getInt("msg"));

		as(b);
		call(h -> RequestManager.sendinput(h, a.uid, 1));
		assertEquals(1, getmsg(a, b.uid).getInt("status"));
		as(b);
		call(h -> RequestManager.sendinput(h, a.uid, 0));
		assertEquals(0, getmsg(a, b.uid).getInt("status"));

		JSONObject info = call(h -> RequestManager.getuserinfo(h, String.valueOf(b.uid)));
		assertEquals(b.uid, info.getInt("uid"));
		JSONObject bad = send(a, a, "自言自语");
		assertEquals(-1, bad.getInt("code"));
		assertFalse(bad.has("msgid"));
		assertEquals(-1, send(a, new People(), "没人").getInt("code"));
	}

	@Test
	public void conversationListPagesByTenAndDelusermsgDropsOnlyTheFetchedWindow() throws Exception {
		People a = login(newMobile());
		for (int i = 0; i < 11; i++)
			send(login(newMobile()), a, "来信" + i);
		as(a);
		int now = (int) (System.currentTimeMillis() / 1000);
		assertEquals(10, usermsg(0, now, 0).getJSONArray("item").length());
		assertEquals(1, usermsg(0, now, 10).getJSONArray("item").length());
		MainActivity main = messagesTab();
		poll(() -> rows(main, R.id.mymessagelist).size() == 11);
		assertTrue(a.startGetUserMsg > 0);	// the window moved on after delusermsg
		assertEquals(0, usermsg(0, a.startGetUserMsg + 100, 0).getJSONArray("item").length());

		People b = login(newMobile()), c = login(newMobile());
		send(b, a, "晚到的信");
		as(a);
		int begin = a.startGetUserMsg, end = (int) (System.currentTimeMillis() / 1000) + 1;
		assertEquals(0, usermsg(end + 1, end + 100, 0).getJSONArray("item").length());	// dated outside the window
		assertEquals(1, usermsg(begin, end, 0).getJSONArray("item").length());
		send(c, a, "更晚的信");	// not fetched yet, though dated inside the window
		as(a);
		assertEquals(0, call(h -> RequestManager.delusermsg(h, begin, end)).getInt("code"));
		JSONObject left = usermsg(begin, end + 100, 0);
		assertEquals(1, left.getJSONArray("item").length());
		assertEquals(c.uid, left.getJSONArray("item").getJSONObject(0).getInt("fuid"));
	}

	@Test
	public void pullDownShowsOlderLocalHistoryAndAFailedSendCanBeResent() throws Exception {
		People a = login(newMobile()), b = login(newMobile());
		for (int i = 1; i <= 11; i++)
			send(b, a, "m" + i);
		as(a);
		ChatActivity first = chat(b.username, b.uid);
		poll(() -> rows(first, R.id.myChatlist).size() == 11);
		first.findViewById(R.id.undoBtn).performClick();
		assertTrue(first.isFinishing());

		ChatActivity ca = chat(b.username, b.uid);
		layout();
		assertEquals(10, rows(ca, R.id.myChatlist).size());
		assertEquals("m2", ((FMessage) rows(ca, R.id.myChatlist).get(0)).content);
		pullDown(ca);
		assertEquals(11, rows(ca, R.id.myChatlist).size());
		assertEquals("m1", ((FMessage) rows(ca, R.id.myChatlist).get(0)).content);
		pullDown(ca);
		assertEquals(11, rows(ca, R.id.myChatlist).size());
		assertEquals("没有更早的消息", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());

		String ip = MainApplication.sIp;
		MainApplication.sIp = "127.0.0.1:1";	// the network is down
		try {
			((EditText) ca.findViewById(R.id.chatInput)).setText("收到了吗");
			ca.findViewById(R.id.sendMsgBtn).performClick();
			waitFor(() -> last(ca).send_State == 1);
		} finally {
			MainApplication.sIp = ip;
		}
		List<TextView> resend = shown(ca, R.id.myChatlist, R.id.resendBtn);
		assertEquals(1, resend.size());
		resend.get(0).performClick();
		waitFor(() -> last(ca).send_State == 0 && last(ca).msgid != 0);
		assertEquals(0, shown(ca, R.id.myChatlist, R.id.resendBtn).size());
		JSONObject got = getmsg(b, a.uid);
		assertEquals(1, got.getJSONArray("item").length());
		assertEquals("收到了吗", got.getJSONArray("item").getJSONObject(0).getString("content"));
		as(a);
		ChatActivity again = chat(b.username, b.uid);	// stored as sent
		assertEquals("收到了吗", last(again).content);
		assertEquals(0, shown(again, R.id.myChatlist, R.id.resendBtn).size());
	}

	/** Pulls the chat list down past its refresh threshold, as a finger does. */
	static void pullDown(ChatActivity c) {
		ListView l = (ListView) c.findViewById(R.id.myChatlist);
		l.setSelection(0);	// scrolled to the top first
		layout();
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y <= 500; y += 50)
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 500, 0));
		layout();
	}
}
