/*
 * These tests run the app's screens under Robolectric against a server whose database every test
 * shares. Each test reads what the screens started through next(), which drains the queue of
 * started activities, so every call discards the starts before it. Replies arrive on background
 * threads, so results are polled with waitFor and database reads hold the db lock. Since counters
 * and rows carry over between tests, the tests log in fresh mobiles and compare statistics against
 * values read beforehand rather than against fixed numbers.
 */
package com.jalvaro.taoshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import me.maxwin.view.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import com.tencent.tauth.Tencent;

import server.Db;

/** The start, hot tab and account jobs, each run from its screen against the replacement server. */
public class AccountJobsTest extends ServerTestBase {

	// ---- jobs ----

	@Test
	public void updateOfferDownloadsThePackageChecksItsMd5AndInstalls() throws Exception {
		sServer.setVersion("1.0.0.9");
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			waitFor(() -> field(splash, "mVi") != null);
			// Runs the splash's delayed work that falls within three seconds, so it starts the
			// next screen and that intent can be captured.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			Intent start = next();
			JSONObject v = call(h -> RequestManager.getversion(h));
			// The three counters are read before the downloads, because the shared database may
			// already hold counts from other tests.
			int started = stat("UpdateStart"), done = stat("UpdateSuccess"), failed = stat("UpdateFail");

			// The intact download must end in an install intent that opens the written file with
			// the package-archive MIME type.
			File apk = offerAndDownload(start, v, true);
			Intent install = next();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(apk.getAbsolutePath(), install.getData().getPath());
			waitFor(() -> stat("UpdateSuccess") > done && stat("UpdateStart") > started);

			offerAndDownload(start, v, false);	// a damaged download
			// A file cut to half its length must not be installed, so no activity start follows
			// it.
			assertNull(next());
			waitFor(() -> stat("UpdateFail") > failed);
			settle();
			AlertDialog fail = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(fail.isShowing());
			assertEquals("更新失败，请到应用宝重新下载", text(fail.getWindow().findViewById(R.id.tv_dialog_message)));
			// The second button of the failure dialog closes it.
			fail.getWindow().findViewById(R.id.doubleBtn2).performClick();
			assertFalse(fail.isShowing());
		} finally {
			sServer.setVersion("1.0.0.0");
		}
	}

	@Test
	public void hotTabListsPagesOfBooksTurnsBannersAndOpensItsButtons() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		XListView list = (XListView) main.findViewById(R.id.booklist);
		// Position 1 of the header-wrapped adapter is the banner row, and the wrapped adapter
		// counts it along with the books. That gives 11 rows for the first page of 10 books, then
		// 21 after one footer tap.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitFor(() -> rows.getCount() == 11);
		settle();	// the banners too
		View book = list.getAdapter().getView(2, null, list);
		int total;
		double score;
		// The server's threads write the database, so it is read under the same lock they take.
		synchronized (sServer.db) {
			Db.Book b = sServer.db.book(1);
			score = b.score;
			assertEquals(b.bk_name + "\n" + b.author + "著\n" + b.publisher + "\n(" + b.comment + ")评论\n" + String.format("%.1f", b.score),
					texts(book, R.id.bookName, R.id.peopleName, R.id.mainPublisher, R.id.maincomment, R.id.note));
			total = sServer.db.books.size();
		}
		assertEquals(R.drawable.rating_star_small_on, resId(book.findViewById(R.id.star1)));
		// The fifth star is on for a score of 10, half for a score above 8 and off otherwise. A
		// score of 9.0 therefore expects the half star.
		assertEquals(score == 10 ? R.drawable.rating_star_small_on : score > 8 ? R.drawable.rating_star_small_half : R.drawable.rating_star_small_off,
				resId(book.findViewById(R.id.star5)));
		list.getFooter().performClick();
		waitFor(() -> rows.getCount() == 21);
		list.getFooter().performClick();
		// The third page may be short, so the count is capped at one more than the number of books
		// the server holds.
		waitFor(() -> rows.getCount() == Math.min(31, total + 1));

		// Item 2 is the first book, the one with id 1, so its detail intent must carry a book id
		// of 1.
		list.performItemClick(book, 2, 2);
		Intent detail = next();
		assertEquals(DetailedBookActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, ((BaseBookData) detail.getParcelableExtra("bdata")).getBkId());
		// The row's right button needs a login, and nobody is logged in yet.
		book.findViewById(R.id.rightBtn).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

		View banner = list.getAdapter().getView(1, null, list);
		int b1 = stat("Banner1"), b2 = stat("Banner2"), b3 = stat("Banner3");
		assertPage(tapBanner(banner, 0), "关于我们", "aboutus.html");
		View flipper = banner.findViewById(R.id.viewflipper);
		// A press followed by a cancel, as when the list takes the gesture for a vertical scroll,
		// must not open a page.
		flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 100, 60, 0));	// the list took a vertical scroll
		assertNull(next());
		assertPage(tapBanner(banner, 90), "优惠活动", "activity.html");	// swiped left
		// Seven seconds of main-looper time let the banner's own timer turn it from the second
		// page to the third.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));	// turns by itself
		assertPage(tapBanner(banner, 0), "用户指南", "guide.html");
		waitFor(() -> stat("Banner1") > b1 && stat("Banner2") > b2 && stat("Banner3") > b3);

		banner.findViewById(R.id.ca3_btn).performClick();
		Intent category = next();
		assertEquals(BookCategoryActivity.class.getName(), category.getComponent().getClassName());
		assertEquals("小说", category.getStringExtra("name"));
		assertEquals(3, category.getIntExtra("id", 0));
		banner.findViewById(R.id.ca8_btn).performClick();
		assertEquals(8, next().getIntExtra("id", 0));
		main.findViewById(R.id.mainSearchBtn).performClick();
		assertEquals(SearchResultActivity.class.getName(), next().getComponent().getClassName());
		main.findViewById(R.id.mainAddBtn).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		// The same add button that asked for a login now opens the scanner, flagged not to stay in
		// the back stack.
		login(newMobile());
		main.findViewById(R.id.mainAddBtn).performClick();
		Intent scan = next();
		assertEquals(BarScanActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, scan.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
	}

	@Test
	public void loginWithThePrintedSmsCodeSavesTheUserAndOpensTheMainScreen() throws Exception {
		String mobile = newMobile();
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(a, R.id.loginStartBtn);
		// The empty phone number is reported before the empty code, so the phone check comes
		// first.
		assertEquals("用户名不能为空", toast());
		type(a, R.id.loginPhoneNumInput, mobile);
		click(a, R.id.loginStartBtn);
		assertEquals("验证码不能为空", toast());
		click(a, R.id.loginGetSMSCodeBtn);
		waitFor(() -> "验证码已发送，请注意保密".equals(toast()));
		// The countdown shows 59 seconds right after the code is sent.
		assertEquals("重新发送(59s)", text(a.findViewById(R.id.loginGetSMSCodeBtn)));
		// The server exposes the code it generated for this mobile, so the test can type it.
		type(a, R.id.loginSMSCodeInput, sServer.smsCode(mobile));
		click(a, R.id.loginStartBtn);
		waitFor(() -> DataManager.Islogined());
		Intent main = next();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		People saved = (People) AppUtils.ReadObj(app(), "people");
		assertEquals(mobile, saved.mobile);
		assertEquals(DataManager.myinfo.token, saved.token);
		Db.User u = user(saved.uid);
		// New users get uids above 10000, unlike the seed developer with uid 1000.
		assertTrue(u.uid > 10000);
		// The device details reach the server after the login reply, so the test polls for the
		// field before reading it.
		waitFor(() -> user(u.uid).device.has("app_ver"));
		assertEquals("1.0.0.0", u.device.optString("app_ver"));
	}

	@Test
	public void logoutKillsTheTokenClearsTheUserAndShowsLogin() throws Exception {
		People p = login(newMobile());
		// A saved user-centre object is planted here so that its removal on logout can be checked.
		AppUtils.SaveObj(app(), "userinfo", new UserCenterInfo());
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(s, R.id.QuitBtn);
		waitFor(() -> DataManager.myinfo == null);
		Intent login = next();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// After logout the stored user stays on the phone with its token set to "0", while the
		// server blanks its copy.
		assertEquals("0", ((People) AppUtils.ReadObj(app(), "people")).token);
		assertNull(AppUtils.ReadObj(app(), "userinfo"));
		assertEquals("", user(p.uid).token);
		DataManager.myinfo = p;	// a copy still holding the old token
		// A request made with the old token is refused with code 10008.
		assertEquals(10008, call(h -> RequestManager.getprivatecenterinfo(h)).getInt("code"));
	}

	@Test
	public void meTabShowsTheUserAndItsCountersAndEachRowOpensItsScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.meBtn);
		assertEquals("我的", text(main.findViewById(R.id.mainTitle)));
		click(main, R.id.lowodeqianbao);
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

		People p = login(newMobile());
		// Leaving the me tab and coming back shows it again with the user now logged in.
		click(main, R.id.tuijianBtn);
		click(main, R.id.meBtn);
		// The credit row reads borrow count and credit value joined by "|", taken from the
		// server's record.
		String credit = user(p.uid).borrow_cnt + "|" + user(p.uid).credit_value;
		waitFor(() -> credit.equals(text(main.findViewById(R.id.userinfoCreditText))));
		assertEquals(p.username + "\n嘟嘟号:" + p.uid + "\n0\n0\n0\n0",
				texts(main.getWindow().getDecorView(), R.id.userinfoName, R.id.userinfoID, R.id.myborrow, R.id.mylend, R.id.mybuy, R.id.mysell));
		assertEquals(R.drawable.portrait_9, resBg(main.findViewById(R.id.userinfoHeadIcon)));
		assertEquals(p.uid, ((UserCenterInfo) AppUtils.ReadObj(app(), "userinfo")).uid);
		int[] ids = { R.id.userinfo1, R.id.lomyborrow, R.id.lomylend, R.id.lomybuy, R.id.lomysell, R.id.lowodeshujia,
				R.id.lowodedingdan, R.id.lowodeqianbao, R.id.loyouhuiquan, R.id.loxitongshezhi, R.id.mainAddBtn, R.id.userinfoCreditBtn };
		Class<?>[] screens = { UserInfoActivity.class, MyBorrowActivity.class, MyLendActivity.class, MyBuyActivity.class,
				MySellActivity.class, MyBookshelfActivity.class, MyOrderActivity.class, MyWalletActivity.class, MyCouponActivity.class,
				SettingActivity.class, InviteFriendActivity.class, MyCreditActivity.class };
		Intent last = null;
		// next() is read after each click, so each row is matched only against the screen its own
		// click started.
		for (int i = 0; i < ids.length; i++) {
			click(main, ids[i]);
			last = next();
			assertEquals(screens[i].getName(), last.getComponent().getClassName());
		}
		// The last row opens the credit screen, which receives both counters as extras.
		assertEquals(credit, last.getIntExtra("borrow_cnt", 0) + "|" + last.getIntExtra("credit", 0));
	}

	@Test
	public void profileChangesNicknameAndPortraitAndCertifiesTheRealName() throws Exception {
		People p = login(newMobile());
		ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class).setup();
		UserInfoActivity info = c.get();
		assertEquals(p.mobile + "\n" + p.username + "\n未认证\n未认证",
				texts(info.getWindow().getDecorView(), R.id.shoujihaoma, R.id.nicheng, R.id.xingming, R.id.shimingrenzheng));
		assertEquals(R.drawable.portrait_9, resBg(info.findViewById(R.id.userInfoPortrait)));

		click(info, R.id.lonicheng);
		Activity nick = open(next());
		// An empty nickname is refused before any request is sent.
		click(nick, R.id.rightTvBtn4);
		assertEquals("请输入昵称", toast());
		type(nick, R.id.NickNameEdt, "夜读人");
		click(nick, R.id.rightTvBtn4);
		waitFor(nick::isFinishing);
		assertEquals("夜读人", user(p.uid).username);

		click(info, R.id.lotouxiang);
		Activity portrait = open(next());
		click(portrait, R.id.portrait_17);
		click(portrait, R.id.rightTvBtn4);
		waitFor(portrait::isFinishing);
		// Choosing portrait 17 stores its number as the head url, and resuming the profile then
		// shows the portrait_17 drawable.
		assertEquals("17", user(p.uid).headurl);

		click(info, R.id.loshimingrenzheng);
		Activity cert = open(next());
		type(cert, R.id.realNameEdt, "王小书");
		type(cert, R.id.peoplenumberEdt, "320102198805152319");
		click(cert, R.id.rightTvBtn4);
		waitFor(cert::isFinishing);
		assertEquals("身份验证通过,可以愉快玩耍啦", toast());
		assertEquals("王小书", user(p.uid).realname);
		assertEquals("320102198805152319", user(p.uid).idnumber);

		// Pausing and resuming the profile makes it show the values saved by the three
		// sub-screens.
		c.pause().resume();
		assertEquals("夜读人\n王小书\n已认证", texts(info.getWindow().getDecorView(), R.id.nicheng, R.id.xingming, R.id.shimingrenzheng));
		assertEquals(R.drawable.portrait_17, resBg(info.findViewById(R.id.userInfoPortrait)));
		assertEquals(View.INVISIBLE, info.findViewById(R.id.name2_right_arrow).getVisibility());
		JSONObject center = call(h -> RequestManager.getprivatecenterinfo(h));
		assertEquals("夜读人|17|王小书", center.getString("username") + "|" + center.getString("headurl") + "|" + center.getString("realname"));
	}

	@Test
	public void feedbackOfTenToTwoHundredCharactersIsStored() throws Exception {
		People p = login(newMobile());
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(s, R.id.lojianyifankui);
		Activity f = open(next());
		// Nine characters fall short of the minimum of ten.
		type(f, R.id.feedbackContent, "太短了，九个字而已");
		click(f, R.id.rightTvBtn4);
		assertEquals("字数不足，请按规定填写", toast());
		// 201 characters, one over the maximum of 200.
		char[] many = new char[201];
		Arrays.fill(many, '书');
		type(f, R.id.feedbackContent, new String(many));
		click(f, R.id.rightTvBtn4);
		assertEquals("最多支持200个字", toast());
		// The uid is appended so the text is unique in the shared feedback list, whose last entry
		// must be this one.
		String text = "希望能按作者搜索书籍，谢谢！" + p.uid;
		type(f, R.id.feedbackContent, text);
		click(f, R.id.rightTvBtn4);
		waitFor(f::isFinishing);
		synchronized (sServer.db) {
			JSONObject last = sServer.db.feedback.get(sServer.db.feedback.size() - 1);
			assertEquals(text + "|2|" + p.uid, last.getString("content") + "|" + last.getString("flag") + "|" + last.getInt("uid"));
		}
	}

	@Test
	public void settingsLinksOpenTheServersPagesAndPermissionRowsShowTheirNotice() throws Exception {
		login(newMobile());
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		int[] rows = { R.id.loguanyuwomen, R.id.loyonghuxieyi, R.id.lochongzhixieyi, R.id.loyajinxieyi };
		// Each row at index i must open the page with the title and file at the same index.
		String[][] pages = { { "关于我们", "aboutus.html" }, { "用户协议", "protocol.html" }, { "充值说明", "recharge.html" }, { "押金协议", "deposit.html" } };
		for (int i = 0; i < rows.length; i++) {
			click(s, rows[i]);
			assertPage(next(), pages[i][0], pages[i][1]);
		}
		click(s, R.id.loquanxianshezhi);
		Activity perm = open(next());
		int before = stat("Permission2");
		click(perm, R.id.permissions2);
		// The permission row only shows a notice, but it still reports its statistic.
		assertEquals("暂未开放,敬请期待", toast());
		waitFor(() -> stat("Permission2") > before);
	}

	@Test
	public void inviteFriendsShowsTheCodeAndSharesThroughQqButNotAbsentWeChat() throws Exception {
		People p = login(newMobile());
		InviteFriendActivity a = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
		assertEquals(user(p.uid).invite_code, text(a.findViewById(R.id.invite_code)));
		int wx = stat("Invite1"), qq = stat("Invite3");
		// The recorded share target is cleared, so a button that shares nothing leaves it null.
		Tencent.sLastShareTarget = null;
		click(a, R.id.share_weixin);
		assertNull(next());
		assertNull(Tencent.sLastShareTarget);
		click(a, R.id.share_qq_friend);
		assertEquals("qq", Tencent.sLastShareTarget);
		assertEquals(sServer.base() + "/share.html?uid=" + p.uid, Tencent.sLastShareParams.getString("targetUrl"));
		assertEquals(sServer.base() + "/images/ic_launcher.png", Tencent.sLastShareParams.getString("imageUrl"));
		click(a, R.id.share_q_zone);
		assertEquals("qzone", Tencent.sLastShareTarget);
		// Qzone gets its image as a list of urls, while a QQ share gets a single string.
		assertEquals(Arrays.asList(sServer.base() + "/images/ic_launcher.png"), Tencent.sLastShareParams.getStringArrayList("imageUrl"));
		click(a, R.id.share_weibo);
		assertEquals("攻城狮正在马不停蹄开发中", toast());
		waitFor(() -> stat("Invite1") > wx && stat("Invite3") > qq);
	}

	@Test
	public void tenTapsOnThePhoneRowOfADeveloperOpenTheStatistics() throws Exception {
		login(newMobile());
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// Ten taps by a user with a uid of 10000 or more must not turn on dev mode.
		for (int i = 0; i < 10; i++)
			click(info, R.id.loshoujihaoma);
		assertFalse(MainApplication.sIsDevEnv);	// uid >= 10000

		login("13800000000");	// the seed developer, uid 1000
		int logins = stat("Login");
		// Building the login screen reports a Login event, so the statistics shown later must
		// count above logins.
		Robolectric.buildActivity(LoginActivity.class).setup();	// reports Login
		waitFor(() -> stat("Login") > logins);
		info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		assertEquals(View.GONE, info.findViewById(R.id.devBtn).getVisibility());
		// Nine taps by the developer are not enough; the tenth turns on dev mode and shows the
		// notice.
		for (int i = 0; i < 9; i++)
			click(info, R.id.loshoujihaoma);
		assertFalse(MainApplication.sIsDevEnv);
		click(info, R.id.loshoujihaoma);
		assertEquals("进入开发模式", toast());
		// A fresh profile screen is built so that it shows the dev button, which the earlier one
		// hid.
		info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		click(info, R.id.devBtn);
		Activity stats = open(next());
		XListView list = (XListView) stats.findViewById(R.id.statslist);
		waitFor(() -> list.getAdapter() != null);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) != null) shown.append(list.getAdapter().getItem(i)).append('\n');
		// Null items are skipped, and what is left must be one line for each event type.
		assertEquals(GlobalStats.EventType.values().length, shown.toString().split("\n").length);
		// The prefix "Login   :   " is 12 characters long, so the count starts right after it and
		// runs to the line's end.
		String login = shown.substring(shown.indexOf("Login   :   ") + 12);
		assertTrue(Integer.parseInt(login.substring(0, login.indexOf('\n'))) > logins);
		assertTrue(shown.toString().startsWith("Banner1   :   "));
	}

	@Test
	public void notificationServiceAddsNewCountsPostsTheNotificationAndSetsBadges() throws Exception {
		People p = login(newMobile());
		// A count from an earlier session, to which the new order count is added.
		p.mNotificationMsg.order = 1;	// counted in an earlier session
		synchronized (sServer.db) {
			// Queues two msg, one order and one sell notice for this user.
			for (String kind : new String[] { "msg", "msg", "order", "sell" })
				sServer.db.notify(p.uid, kind);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
		TimeZone zone = TimeZone.getDefault();
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset is chosen so that the local hour is 12. For example, at UTC hour 5 the zone
		// becomes GMT+07:00, and at hour 20 it becomes GMT-08:00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)));	// daytime: it polls from 8 o'clock
		try {
			// The service keeps its timer in static fields that survive between tests, so they are
			// reset before it is created.
			resetPollTimer();
			Robolectric.buildService(NotificationService.class, service).create();
			waitFor(() -> p.mNotificationMsg.msg == 2);
		} finally {
			// The polling thread and the changed default zone would otherwise outlive this test.
			stopPolling();
			TimeZone.setDefault(zone);
		}
		// Order is the earlier 1 plus the new 1, msg is 2 and sell is 1.
		assertEquals("2 2 1", p.mNotificationMsg.order + " " + p.mNotificationMsg.msg + " " + p.mNotificationMsg.sell);
		assertEquals(2, ((People) AppUtils.ReadObj(app(), "people")).mNotificationMsg.order);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(2);
		// The ticker counts 2 + 2 + 1 = 5 unread items.
		assertEquals("您有5条未读消息", n.tickerText.toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.msgRedPoint).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.myRedPoint).getVisibility());
		click(main, R.id.meBtn);
		// Opening the me tab clears the posted notification.
		assertEquals(0, shadowOf(nm).size());
		assertEquals("2\n1", texts(main.getWindow().getDecorView(), R.id.myOrdersRedPoint, R.id.mysellRedPoint));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.borrowRedPoint).getVisibility());
	}

	@Test
	public void startUpWhenLoggedInUploadsTheLocationFix() throws Exception {
		People p = login(newMobile());
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// An enabled GPS provider with a cached fix lets AliLocation report it without asking for
		// an update.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.2304, 121.4737, 1000));
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> !user(p.uid).lng.isEmpty());
		// The server stores longitude and latitude as the strings it was sent.
		assertEquals("121.4737,31.2304", user(p.uid).lng + "," + user(p.uid).lat);
		// The later time makes this fix the newest one, and a new main screen uploads it again.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.2741, 120.1551, 2000));	// moved
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> user(p.uid).lng.equals("120.1551"));
		assertEquals("30.2741", user(p.uid).lat);
	}

	@Test
	public void findTabShopAndNearbyAskForLoginThenOpen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.findBtn);
		assertEquals("发现", text(main.findViewById(R.id.mainTitle)));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.mainAddBtn).getVisibility());
		click(main, R.id.loshop);
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		click(main, R.id.lonearbook);
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		login(newMobile());
		int shop = stat("Shop");
		click(main, R.id.loshop);
		assertPage(next(), "商店", "shop.html");
		waitFor(() -> stat("Shop") > shop);
		click(main, R.id.lonearbook);
		Intent near = next();
		assertEquals(NearBookActivity.class.getName(), near.getComponent().getClassName());
		// The nearby screen is brought to the front rather than stacked again.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, near.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	@Test
	public void closingTheMainScreenStopsTheBannerTimer() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The banner adapter's timer fields are reached by reflection, through the hot fragment's
		// mMainAdapter.
		Object banner = field(c.get().getFragmentManager().findFragmentById(R.id.hotFragment), "mMainAdapter");
		Handler timer = (Handler) field(banner, "mHandler");
		Runnable turn = (Runnable) field(banner, "mRunnable");
		assertTrue(timer.hasCallbacks(turn));
		c.pause().stop().destroy();
		assertFalse(timer.hasCallbacks(turn));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void coversThatBreakOffOrAreNoImageAreNotKeptAndLaterCoversLoad() throws Exception {
		byte[] png;
		try (InputStream in = new URL(sServer.db.cover(1)).openStream()) {
			png = in.readAllBytes();
		}
		// Port 0 gives a free port on the loopback address, and the thread below serves exactly
		// two connections.
		ServerSocket net = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			for (int i = 0; i < 2; i++) {
				try (Socket s = net.accept()) {
					s.getInputStream().read(new byte[4096]);
					// The response is a single chunk whose declared size is the whole PNG.
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(png.length) + "\r\n").getBytes());
					// On the first connection only half of the chunk is written before
					// try-with-resources closes the socket.
					s.getOutputStream().write(png, 0, i == 0 ? png.length / 2 : png.length);	// the first time the network drops
					if (i > 0) s.getOutputStream().write("\r\n0\r\n\r\n".getBytes());
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			String url = "http://127.0.0.1:" + net.getLocalPort() + "/cover.png";
			ImageView dropped = new ImageView(app()), again = new ImageView(app()), page = new ImageView(app()), next = new ImageView(app());
			// Both views ask for the same url. The test expects one to stay empty and the other to
			// get the full image.
			BookCoverManager.Get(url, dropped);
			BookCoverManager.Get(url, again);
			// An HTML page that decodes to no image must leave its view empty.
			BookCoverManager.Get(sServer.base() + "/aboutus.html", page);	// a page, no image
			BookCoverManager.Get(sServer.db.cover(2), next);
			// The test waits only for the last request, then checks the other three views.
			waitFor(() -> next.getDrawable() != null);
			assertNull(dropped.getDrawable());
			assertNull(page.getDrawable());
			Bitmap b = ((BitmapDrawable) again.getDrawable()).getBitmap();
			assertEquals(b.getPixel(0, 0), b.getPixel(b.getWidth() - 1, b.getHeight() - 1));	// all of it, not a half
		} finally {
			net.close();
		}
	}

	// ---- rules these jobs rest on ----

	@Test
	public void tokensAreCheckedAndAStaleOneLandsOnTheLoginScreen() throws Exception {
		String mobile = newMobile();
		People p = login(mobile);
		People other = login(newMobile());
		DataManager.myinfo = p;
		// The token belongs to p but the uid is other's, so the server refuses it and other's name
		// stays unchanged.
		JSONObject r = call(h -> RequestManager.setuserinfo(h, other.uid, "冒名", "1", ""));	// the uid of another user
		assertEquals(10008, r.getInt("code"));
		assertEquals(other.username, user(other.uid).username);

		call(h -> RequestManager.getsmscode(h, mobile));	// the same user logs in on another phone
		// Registering again issues a new token, which makes p's token stale.
		call(h -> RequestManager.register(h, mobile, sServer.smsCode(mobile)));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.meBtn);
		// A stale-token reply makes the app set the token to "0" and send the user to login.
		waitFor(() -> "0".equals(p.token));
		Intent login = next();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// Reads that need no login succeed with the stale token, while notifications still return
		// 10008.
		assertEquals(0, call(h -> RequestManager.getrecomm(h, 0)).getInt("code"));	// public reads need no login
		assertEquals(0, call(h -> RequestManager.getactivity(h)).getInt("code"));
		assertEquals(0, call(h -> RequestManager.statistics(h, "Login")).getInt("code"));
		assertEquals(10008, call(h -> RequestManager.getnotification(h)).getInt("code"));
	}

	@Test
	public void aWrongSmsCodeIsRefusedAndACodeWorksOnce() throws Exception {
		String mobile = newMobile();
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.loginPhoneNumInput, mobile);
		click(a, R.id.loginGetSMSCodeBtn);
		waitFor(() -> sServer.smsCode(mobile) != null);
		String code = sServer.smsCode(mobile);
		// Adding a digit makes the code wrong.
		type(a, R.id.loginSMSCodeInput, code + "1");
		click(a, R.id.loginStartBtn);
		waitFor(() -> "验证码错误".equals(toast()));
		// A refused code resets the button to its first label, and no user is created on the
		// server.
		assertEquals("获取验证码", text(a.findViewById(R.id.loginGetSMSCodeBtn)));
		assertNull(next());
		assertFalse(DataManager.Islogined());
		synchronized (sServer.db) {
			assertNull(sServer.db.byMobile(mobile));
		}

		type(a, R.id.loginSMSCodeInput, code);
		click(a, R.id.loginStartBtn);
		waitFor(() -> DataManager.Islogined());
		// The code was used by the successful login, so registering with it again returns 10001.
		assertEquals(10001, call(h -> RequestManager.register(h, mobile, code)).getInt("code"));
	}

	@Test
	public void idNumbersAreCheckedOnThePhoneAndOnTheServer() throws Exception {
		People p = login(newMobile());
		// The phone's check must refuse each of these, among them one that differs from the number
		// accepted in the profile test only in its last digit and one that has 17 digits.
		String[] bad = { "320102198805152318", "110101199002301236", "110101203001011236", "11010519491231002x", "32010219880515231" };
		for (String id : bad) {
			Activity cert = Robolectric.buildActivity(RealNameCertActivity.class).setup().get();
			type(cert, R.id.realNameEdt, "王小书");
			type(cert, R.id.peoplenumberEdt, id);
			click(cert, R.id.rightTvBtn4);
			assertEquals(id, "请填写正确的身份证信息", toast());
			assertFalse(cert.isFinishing());
		}
		// The server refuses the same number on its own with 10003 and stores no name.
		assertEquals(10003, call(h -> RequestManager.certification(h, "320102198805152318", "王小书")).getInt("code"));
		assertEquals("", user(p.uid).realname);

		Activity cert = Robolectric.buildActivity(RealNameCertActivity.class).setup().get();
		type(cert, R.id.realNameEdt, "李旧证");
		type(cert, R.id.peoplenumberEdt, "310115760921432");	// an old 15-digit number
		click(cert, R.id.rightTvBtn4);
		waitFor(cert::isFinishing);
		// The 15-digit number is stored as 18 digits, with "19" inserted before the year and a
		// check character added.
		assertEquals("31011519760921432X", user(p.uid).idnumber);
		assertTrue(DataManager.myinfo.isRealNameCert());
	}

	@Test
	public void notificationCountsAreDeliveredOnce() throws Exception {
		People p = login(newMobile());
		synchronized (sServer.db) {
			sServer.db.notify(p.uid, "order");
			sServer.db.notify(p.uid, "expire");
		}
		JSONObject first = call(h -> RequestManager.getnotification(h));
		// Each count is delivered once and then reset to zero, so a later notice starts again from
		// 1.
		assertEquals("1 1 0", first.getInt("order") + " " + first.getInt("expire") + " " + first.getInt("msg"));
		JSONObject again = call(h -> RequestManager.getnotification(h));
		assertEquals("0 0", again.getInt("order") + " " + again.getInt("expire"));
		synchronized (sServer.db) {
			sServer.db.notify(p.uid, "book");
		}
		JSONObject later = call(h -> RequestManager.getnotification(h));
		assertEquals("1 0", later.getInt("book") + " " + later.getInt("order"));
	}

	// ---- helpers ----

	/** Shows the update offer on a main screen started with the splash's intent, taps "更新" and completes the download. */
	private static File offerAndDownload(Intent start, JSONObject v, boolean intact) throws Exception {
		// The main screen is started with the splash's intent, which is what makes it show the
		// update offer.
		Robolectric.buildActivity(MainActivity.class, start).setup();
		settle();	// the list loads
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		String t = text(offer.getWindow().findViewById(R.id.tv_dialog_message));
		assertTrue(t, t.contains(v.getString("size")) && t.contains(v.getString("intro")));
		offer.getWindow().findViewById(R.id.doubleBtn2).performClick();
		settle();	// the download takes a while
		DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager sdm = shadowOf(dm);
		// The newest request is the update, and its index is the count minus one.
		DownloadManager.Request req = sdm.getRequest(sdm.getRequestCount() - 1);	// ids count from 0
		ShadowDownloadManager.ShadowRequest sr = Shadow.extract(req);
		assertEquals(sServer.base() + "/taoshu.apk", sr.getUri().toString());
		byte[] bytes;
		try (InputStream in = new URL(sr.getUri().toString()).openStream()) {	// the platform downloads it
			bytes = in.readAllBytes();
		}
		File apk = new File(sr.getDestination().getPath());
		// Writing half the bytes gives a damaged package that the md5 check must refuse.
		Files.write(apk.toPath(), intact ? bytes : Arrays.copyOf(bytes, bytes.length / 2));
		sr.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The completion broadcast carries the request's id. Its status is set first so that a
		// query made by the receiver finds it successful.
		app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, sr.getId()));
		// Runs the receiver, so any install intent has started before the method returns.
		shadowOf(Looper.getMainLooper()).idle();
		return apk;
	}

	/** Opens the WebViewActivity the intent names and checks its title, the page it loads and that the server serves it. */
	private static void assertPage(Intent i, String title, String page) throws Exception {
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		Activity web = open(i);
		assertEquals(title, text(web.findViewById(R.id.viewTitle)));
		String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals(sServer.base() + "/" + page, url);
		try (InputStream in = new URL(url).openStream()) {
			// The server must serve a page whose own title matches the screen's title.
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<title>" + title + "</title>"));
		}
	}

	/** Touches the banner: a tap when the finger doesn't move, a swipe to the left by dx. Returns the page it opened, if any. */
	private static Intent tapBanner(View row, int dx) {
		View flipper = row.findViewById(R.id.viewflipper);
		flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100 - dx, 10, 0));
		// After a swipe the banner is tapped again without movement, so that the newly shown page
		// opens.
		if (dx != 0) return tapBanner(row, 0);
		return next();
	}

	private static Location fix(double lat, double lng, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(time);
		return l;
	}

	/** Waits until every request the app has sent is answered and its reply handled. */
	private static void settle() {
		// A request counts as in flight while any thread has a MsgManager frame on its stack.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(e -> e.getClassName().startsWith(MsgManager.class.getName()))));
	}

	/** Sets the service's poll timer as a fresh process has it (its statics outlive a Robolectric test). */
	private static void resetPollTimer() throws Exception {
		Field last = NotificationService.class.getDeclaredField("mLastExtTime"), sleep = NotificationService.class.getDeclaredField("mSleepTime");
		last.setAccessible(true);
		sleep.setAccessible(true);
		// Zero and 10000 are the timer values the test treats as a fresh process's.
		last.setLong(null, 0);
		sleep.setInt(null, 10000);
	}

	/** Ends the NotificationService polling thread (it runs until interrupted). */
	private static void stopPolling() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals(NotificationService.class.getName())) t.interrupt();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The activity started last since the previous call (null if none). */
	private static Intent next() {
		Intent i, last = null;
		// Drains the whole queue and returns only the last start, so earlier starts are lost.
		while ((i = shadowOf(app()).getNextStartedActivity()) != null)
			last = i;
		return last;
	}

	private static Activity open(Intent i) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		// The intent is passed in so the activity sees its extras.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling the main looper runs any work the click posted before the test checks its
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static String texts(View root, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(b.length() > 0 ? "\n" : "").append(text(root.findViewById(id)));
		return b.toString();
	}

	private static int resId(View image) {
		return shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static int resBg(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static int stat(String action) {
		synchronized (sServer.db) {
			// An event never reported counts as 0.
			return sServer.db.stats.getOrDefault(action, 0);
		}
	}

	private static Db.User user(int uid) {
		synchronized (sServer.db) {
			return sServer.db.user(uid);
		}
	}

	private static Object field(Object o, String name) {
		try {
			// getDeclaredField looks only at the object's own class, not its superclasses, and any
			// failure becomes an AssertionError.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
