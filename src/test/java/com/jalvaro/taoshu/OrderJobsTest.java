/*
 * Drives each borrow-and-lend job through the app's real screens under Robolectric against the
 * test server, with each test creating fresh users so tests share no lender, borrower or copy. The
 * static helpers fall into two groups. Request steps make a user the app's user with as() and send
 * one RequestManager call, requiring code 0 through ok(). Screen helpers open activities, follow
 * the intents they start, click views and read drawn list rows. Each test builds server state with
 * the request steps, walks the screens, then checks both the screens and the server through
 * replies and Db copies. Because as() swaps the single DataManager.myinfo, each request goes out
 * as whichever user as() set last.
 */
package com.jalvaro.taoshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.Db;
import server.WalletApi;

/** The borrow-and-lend jobs, each from the screen where it starts, with a fresh lender and borrower. */
public class OrderJobsTest extends ServerTestBase {
	/**
	 * Counter that feeds the last three digits of each certified user's number. It is static and
	 * only ever incremented, so numbers stay distinct across the tests of one run until the modulo
	 * wraps after 999.
	 */
	static int sIds;

	// ---- users and steps, sent through the app's RequestManager as the app's user ----

	/** A fresh user, now the app's user; real-name certified when asked. */
	static People user(boolean certified) throws Exception {
		// The new login is made the app's user at once, so the certification below is sent as this
		// user.
		People p = as(login(newMobile()));
		if (certified) {
			// Seventeen digits: a fixed fourteen-digit prefix plus the counter padded to three, so
			// sIds becoming 1 gives 11010519900307001.
			String s = String.format("11010519900307%03d", ++sIds % 1000);
			int[] w = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
			int sum = 0;
			// The check character is the weighted digit sum mod 11, used as an index into the
			// check string. For 11010519900307001 the sum is 170, and 170 % 11 = 5. Index 5 of the
			// string is 7, so the result is 110105199003070017.
			for (int i = 0; i < 17; i++)
				sum += (s.charAt(i) - '0') * w[i];
			String id = s + "10X98765432".charAt(sum % 11);
			ok(call(h -> RequestManager.certification(h, id, "张三")));
			// Only the reply code is checked, so the name is also recorded on the local People for
			// later comparisons.
			p.realname = "张三";
		}
		return p;
	}

	/** Makes p the app's user, its address cache empty as after a login. */
	static People as(People p) {
		// Every later RequestManager call and screen takes this as the current user, which is why
		// each step calls as() before sending anything.
		DataManager.myinfo = p;
		// Clearing the contact cache keeps one user's saved addresses from appearing on the next
		// user's screens.
		ContactData.Clear();
		return p;
	}

	static JSONObject ok(JSONObject r) throws Exception {
		// The whole reply is used as the failure message, so a non-zero code shows what the server
		// said.
		assertEquals(r.toString(), 0, r.getInt("code"));
		return r;
	}

	/** The reply's list (code 0). */
	static JSONArray items(Consumer<Handler> send) throws Exception {
		return ok(call(send)).getJSONArray("item");
	}

	static void share(People l, int bkid, double price) throws Exception {
		as(l);
		// A positive price shares the copy for sale, with flag 1 and the price sent as text. Price
		// 0 shares it without a sale; buyRules relies on this for book 15 versus book 16.
		ok(call(h -> RequestManager.uploadbook(h, bkid, price > 0 ? 1 : 0, String.valueOf(price), 1)));
	}

	/** b saves an address (Beijing Chaoyang) and reserves l's copy by courier. */
	static void reserve(People b, People l, int bkid) throws Exception {
		as(b);
		// An address is saved first, as area 110105 with the default flag 1. The reservation then
		// carries the recipient and the full address as text. The 0 before the empty remark picks
		// the courier way, in contrast to the 1 used with a meeting remark in
		// faceFollowsTheLendersChoice.
		ok(call(h -> RequestManager.addaddress(h, 0, 110105, "王五", b.mobile, "建国路1号", 1)));
		ok(call(h -> RequestManager.reservebook(h, l.uid, bkid, "王五", b.mobile, "北京市朝阳区建国路1号", 0, "")));
	}

	/** l agrees to meet and confirms the handover: shipped (4). */
	static void handOver(People l, People b, int bkid) throws Exception {
		as(l);
		// setlendmode with 1 turns the order into an in-person handover. confirmlent is refused
		// with -1 on a courier reservation left as it is, which orderStateMoves checks, so the
		// order of these two calls matters.
		ok(call(h -> RequestManager.setlendmode(h, bkid, b.uid, 1)));
		ok(call(h -> RequestManager.confirmlent(h, bkid, b.uid, l.uid)));
	}

	/** b's newest order. */
	static JSONObject order(People b) throws Exception {
		as(b);
		// Item 0 is taken as the newest order. getJSONObject throws when b has no orders.
		return items(h -> RequestManager.getorders(h, 0, 0)).getJSONObject(0);
	}

	/** Reserved, handed over and received: b borrows l's copy. */
	static void borrow(People b, People l, int bkid) throws Exception {
		reserve(b, l, bkid);
		handOver(l, b, bkid);
		// order() has switched the app's user to b, so confirmconsigned is sent as b. It marks the
		// order received, which is status 5 in orderStateMoves.
		String num = order(b).getString("order_num");
		ok(call(h -> RequestManager.confirmconsigned(h, l.uid, bkid, num)));
	}

	/** u recharges through WeChat Pay, and the test (standing in for WeChat's paid notice) marks it paid. */
	static void pay(People u, int yuan) throws Exception {
		as(u);
		// The amount is in fen (10 yuan is 1000) with pay type 2. The reply is not checked; the
		// balance does not change until the recharge is marked paid.
		call(h -> RequestManager.recharge(h, yuan * 100, 2));
		// The newest recharge's number is marked paid directly on the server. markPaid is true
		// only the first time for a number, as unpaidRechargeLeavesTheBalance checks.
		assertTrue(WalletApi.markPaid(sServer, items(h -> RequestManager.getrecharge(h, 0)).getJSONObject(0).getString("order_num")));
	}

	static double balance(People u) throws Exception {
		as(u);
		return ok(call(h -> RequestManager.getuserbalance(h))).getDouble("balance");
	}

	static Db.Copy copy(People holder, int bkid) {
		// Direct Db reads and writes in these tests are all made inside a synchronized block on
		// the Db. The result is null once holder no longer has a copy of bkid, as returnBook
		// checks.
		synchronized (sServer.db) {
			return sServer.db.copy(holder.uid, bkid);
		}
	}

	// ---- screens ----

	static <T extends Activity> ActivityController<T> open(Class<T> c, Intent i) {
		// setup() takes the activity through create, start, postCreate, resume and visible, so the
		// screen is fully shown when returned.
		return Robolectric.buildActivity(c, i).setup();
	}

	/** What a started next, which must be a c. */
	static Intent next(Activity a, Class<?> c) {
		// getNextStartedActivity consumes the intent, so each started screen can be taken only
		// once. Comparing the class name catches a click that opened a different screen.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started from " + a, i);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** The list reply arrived (the loading panel is gone). */
	static boolean loaded(Activity a) {
		// The screens hide the loadinghint panel once their list request is answered, so this
		// serves as a wait condition.
		return a.findViewById(R.id.loadinghint).getVisibility() != View.VISIBLE;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The data rows of an XListView (or a plain ListView). */
	static int count(Activity a, int listId) {
		ListAdapter ad = ((ListView) a.findViewById(listId)).getAdapter();
		// An XListView wraps its adapter in a HeaderViewListAdapter whose count includes the
		// header and footer rows, so the inner adapter is counted instead. A list with no adapter
		// yet counts as 0.
		if (ad instanceof HeaderViewListAdapter) ad = ((HeaderViewListAdapter) ad).getWrappedAdapter();
		return ad == null ? 0 : ad.getCount();
	}

	/** The drawn view of data row i (an XListView's header is position 0). */
	static View row(Activity a, int listId, int i) {
		// Idling the main looper for 50 ms lets the list lay out newly arrived data before a child
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		ListView l = a.findViewById(listId);
		// getChildAt takes a position among the drawn children, so the data index is shifted past
		// the headers and back by the first visible position. For example, data row 2 with one
		// header while position 1 is at the top is child 2+1-1 = 2. A row scrolled off gives null.
		return l.getChildAt(i + l.getHeaderViewsCount() - l.getFirstVisiblePosition());
	}

	static String rowText(Activity a, int listId, int i, int id) {
		return ((TextView) row(a, listId, i).findViewById(id)).getText().toString();
	}

	static void clickRow(Activity a, int listId, int i, int id) {
		row(a, listId, i).findViewById(id).performClick();
	}

	static void tapRow(Activity a, int listId, int i) {
		ListView l = a.findViewById(listId);
		// The position passed includes the headers, while the id argument is the plain data index.
		l.performItemClick(row(a, listId, i), i + l.getHeaderViewsCount(), i);
	}

	/** Hands the screen a server reply as its handler gets one. */
	static void reply(BaseActivity a, int what, String json) {
		// The reply is posted to the screen's own network handler, with what as the request id.
		// The looper is then drained so the screen has handled it before the next check. This lets
		// a test feed replies the server would not send in that state, such as a refusal or a page
		// with no item list.
		a.mNetHandler.obtainMessage(what, json).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The network-error panel is not shown. */
	static boolean noNetError(Activity a) {
		return a.findViewById(R.id.networkerror).getVisibility() != View.VISIBLE;
	}

	static Dialog dialog() {
		// This is the dialog created most recently anywhere, so callers check isShowing or wait
		// for the one they expect.
		return ShadowDialog.getLatestDialog();
	}

	static String dialogText() {
		return ((TextView) dialog().findViewById(R.id.tv_dialog_message)).getText().toString();
	}

	/** "所在地区" → province, city and district rows → "确定", which goes back to the form (CLEAR_TOP on a singleTop screen). */
	static void pickArea(ActivityController<?> form, int p, int c, int d) {
		click(form.get(), R.id.loxuanzeshengfen);
		Activity a = follow(form.get(), ProvinceSelectorActivity.class);
		int[] lists = { R.id.provinceSelectorList, R.id.citySelectorList, R.id.districtSelectorList }, at = { p, c, d };
		Class<?>[] nexts = { CitySelectorActivity.class, DistrictSelectorActivity.class, form.get().getClass() };
		// Each level taps row at[i], confirms with the title button and checks which screen
		// follows. The city and district screens are opened fresh; the last confirm leads back to
		// the form. For example, (0, 0, 2) in reserveBook gives 北京市朝阳区.
		for (int i = 0; i < 3; i++) {
			tapRow(a, lists[i], at[i]);
			click(a, R.id.rightTvBtn4);
			Intent n = next(a, nexts[i]);
			if (i < 2) a = (Activity) open(nexts[i].asSubclass(Activity.class), n).get();
			else {
				// The return must carry CLEAR_TOP. Because the forms are singleTop, which
				// addressesAndAreas checks, the existing form gets the pick through onNewIntent,
				// replayed here as pause, newIntent, resume on the same form.
				assertTrue((n.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
				form.pause().newIntent(n).resume();
			}
		}
	}

	/** The book fields a list row carries. */
	static <T extends BaseBookData> T book(T d, int bkid) {
		Db.Book b = sServer.db.book(bkid);
		d.setBkId(bkid);
		d.setBookName(b.bk_name);
		d.setAuthorName(b.author);
		// Both cover sizes get the same Db cover URL, so a row has a cover whichever size a screen
		// reads.
		d.setCoverUrl(sServer.db.cover(bkid));
		d.setCoverUrlsm(sServer.db.cover(bkid));
		d.setPublisher(b.publisher);
		return d;
	}

	static Intent bookIntent(Class<?> c, BaseBookData d) {
		// Screens opened this way take their book from the bdata extra. borrowAndLendRecords reads
		// the same extra back from the intent the list rows start.
		return new Intent(RuntimeEnvironment.getApplication(), c).putExtra("bdata", d);
	}

	// ---- jobs ----

	/** 1. Detail screen "借入": the holder found, the address typed with the area picker, meet in person with a remark → My orders. */
	@Test
	public void reserveBook() throws Exception {
		// Only the borrower is certified; reservationRefusals shows that an uncertified user is
		// sent to certification instead.
		People l = user(false);
		share(l, 5, 0);
		People b = user(true);
		Intent di = bookIntent(DetailedBookActivity.class, book(new HotBookData(), 5)).putExtra("canReserve", true);
		DetailedBookActivity det = open(DetailedBookActivity.class, di).get();
		// The test waits for the reserve button to become visible before clicking it.
		waitFor(() -> det.findViewById(R.id.rightTvBtn4).getVisibility() == View.VISIBLE);
		click(det, R.id.rightTvBtn4);
		ActivityController<ReserveBookActivity> rc = open(ReserveBookActivity.class, next(det, ReserveBookActivity.class));
		ReserveBookActivity r = rc.get();
		waitFor(() -> r.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		// The holder is checked by name, so the reservation is known to target l's copy.
		assertTrue(texts(r).contains("书友:" + l.username));
		type(r, R.id.addContactName, "王五");
		type(r, R.id.addContactPhone, "13912345678");
		type(r, R.id.addDetialAddr, "建国路1号");
		pickArea(rc, 0, 0, 2);
		assertEquals("所在地区(北京市朝阳区)", text(r, R.id.suozaidiqu));
		// The meet-in-person radio yields face 1, checked in the Db below together with the
		// remark.
		click(r, R.id.shangmenqushuRadioBtn);
		type(r, R.id.reserveps, "周末碰面");
		click(r, R.id.rightTvBtn4);
		// doubleBtn2 on the confirm dialog sends the reservation; the screen then starts My
		// orders.
		dialog().findViewById(R.id.doubleBtn2).performClick();
		waitFor(() -> shadowOf(r).peekNextStartedActivity() != null);
		MyOrderActivity o = follow(r, MyOrderActivity.class);
		waitFor(() -> count(o, R.id.myorderlist) == 1);
		assertEquals("待发货", rowText(o, R.id.myorderlist, 0, R.id.note));
		Db.Copy c = copy(l, 5);
		// Status 2, buid b and face 1 show the reservation landed on l's copy. Joining the fields
		// gives one readable failure message.
		assertEquals(2 + " " + b.uid + " 1 周末碰面", c.status + " " + c.buid + " " + c.face + " " + c.remarks);
		String num = order(b).getString("order_num");
		// The stored address is the picked area text followed by the typed street.
		assertEquals("北京市朝阳区建国路1号", ok(call(h -> RequestManager.getorderinfo(h, num))).getString("address"));
		as(l);
		// Read as l, the copy's row names b as its borrower.
		assertEquals(b.username, items(h -> RequestManager.getUserBooks(h, "" + l.uid, 2, 0)).getJSONObject(0).getString("borw_name"));
	}

	/** 2. Settings → address book: add (an empty field refused, area picked), edit, delete, a default chosen before an edit or a delete is sent on leaving. */
	@Test
	public void addressBook() throws Exception {
		People u = user(false);
		// The first address is saved as default (last argument 1) and the second not, so the list
		// opens with two rows.
		ok(call(h -> RequestManager.addaddress(h, 0, 110101, "甲", u.mobile, "东长安街1号", 1)));
		ok(call(h -> RequestManager.addaddress(h, 0, 110102, "乙", u.mobile, "西单2号", 0)));
		SettingActivity set = open(SettingActivity.class, null).get();
		click(set, R.id.loshouhuodizhi);
		ActivityController<AddressSettingActivity> sc = open(AddressSettingActivity.class, next(set, AddressSettingActivity.class));
		AddressSettingActivity list = sc.get();
		waitFor(() -> count(list, R.id.addrSettinglist) == 2);
		// A refused delete reply with code 10002 is fed in with no request behind it. The list
		// must keep both rows and toast the server's message.
		reply(list, MsgManager.id_deladdress, "{\"code\":10002,\"message\":\"用户不存在\"}");	// a refused delete keeps the row
		assertEquals("2 用户不存在", count(list, R.id.addrSettinglist) + " " + toast());
		click(list, R.id.rightTvBtn4);
		ActivityController<AddContactActivity> cc = open(AddContactActivity.class, next(list, AddContactActivity.class));
		AddContactActivity add = cc.get();
		type(add, R.id.addContactName, "丙");
		type(add, R.id.addContactPhone, "13900001111");
		type(add, R.id.addDetialAddr, "文三路3号");
		// Saving before an area is picked is refused with a toast.
		click(add, R.id.rightTvBtn4);
		assertEquals("请完善地址信息的填写", toast());
		// Rows (1, 0, 2) pick 浙江省杭州市西湖区. Its district id 330106 is what the final server check
		// expects on 丙's address.
		pickArea(cc, 1, 0, 2);
		assertEquals("所在地区(浙江省杭州市西湖区)", text(add, R.id.suozaidiqu));
		click(add, R.id.rightTvBtn4);
		waitFor(add::isFinishing);
		// Pausing and resuming stands in for coming back from the form; the list then shows three
		// rows again.
		sc.pause().resume();
		waitFor(() -> count(list, R.id.addrSettinglist) == 3);
		assertEquals("浙江省杭州市西湖区文三路3号", rowText(list, R.id.addrSettinglist, 2, R.id.shouhuodizhi));
		clickRow(list, R.id.addrSettinglist, 0, R.id.editAddressBtn);
		AddContactActivity edit = follow(list, AddContactActivity.class);
		assertEquals("东长安街1号", text(edit, R.id.addDetialAddr));
		type(edit, R.id.addDetialAddr, "东长安街9号");
		click(edit, R.id.rightTvBtn4);
		waitFor(edit::isFinishing);
		sc.pause().resume();
		waitFor(() -> count(list, R.id.addrSettinglist) == 3);
		// Choosing 丙 as default is held by the screen; the later edit and delete must not lose it.
		// The final def values show it reaches the server only once the screen is left.
		clickRow(list, R.id.addrSettinglist, 2, R.id.defaultAddressBtn);
		clickRow(list, R.id.addrSettinglist, 1, R.id.editAddressBtn);
		// Leaving the edit form through its back button saves nothing, so 乙 is unchanged when it
		// is deleted next.
		click(follow(list, AddContactActivity.class), R.id.undoBtn);
		sc.pause().resume();
		clickRow(list, R.id.addrSettinglist, 1, R.id.deleteAddressBtn);
		waitFor(() -> count(list, R.id.addrSettinglist) == 2);
		click(list, R.id.undoBtn);
		waitFor(list::isFinishing);
		JSONArray a = items(h -> RequestManager.getaddress(h, 0));
		assertEquals(2, a.length());
		// 甲 keeps its edited street and has lost the default, while 丙 (area 330106) holds it.
		assertEquals("东长安街9号 0", a.getJSONObject(0).getString("address") + " " + a.getJSONObject(0).getInt("def"));
		assertEquals("330106 1", a.getJSONObject(1).getInt("areaid") + " " + a.getJSONObject(1).getInt("def"));
	}

	/** 3. My orders: statuses; a pending row opens a chat with the lender; cancelling it frees the copy; a shipped one offers receipt. */
	@Test
	public void myOrders() throws Exception {
		// Two lenders make the two orders differ: l1's stays pending and l2's is handed over.
		People l1 = user(false), l2 = user(false);
		share(l1, 6, 0);
		share(l2, 9, 0);
		People b = user(true);
		reserve(b, l1, 6);
		reserve(b, l2, 9);
		handOver(l2, b, 9);
		as(b);
		MyOrderActivity o = open(MyOrderActivity.class, null).get();
		waitFor(() -> count(o, R.id.myorderlist) == 2);
		// Row 0 is the later, shipped order, which offers receipt; row 1 is the pending one, which
		// offers cancelling.
		assertEquals("待收货 确认收货", rowText(o, R.id.myorderlist, 0, R.id.note) + " " + rowText(o, R.id.myorderlist, 0, R.id.rightBtn));
		assertEquals("待发货 取消预订", rowText(o, R.id.myorderlist, 1, R.id.note) + " " + rowText(o, R.id.myorderlist, 1, R.id.rightBtn));
		// The name field of a pending row holds the Db author of book 6.
		assertEquals(sServer.db.book(6).author, rowText(o, R.id.myorderlist, 1, R.id.peopleName));
		tapRow(o, R.id.myorderlist, 1);
		// Tapping a pending row opens a chat whose fuid extra is the lender's uid as a string.
		assertEquals(String.valueOf(l1.uid), next(o, ChatActivity.class).getStringExtra("fuid"));
		clickRow(o, R.id.myorderlist, 1, R.id.rightBtn);
		waitFor(() -> count(o, R.id.myorderlist) == 1);
		// Cancelling returns l1's copy to status 1 and leaves only the shipped order in the list.
		assertEquals(1, copy(l1, 6).status);
		clickRow(o, R.id.myorderlist, 0, R.id.rightBtn);
		next(o, PraiseActivity.class);
		// A hand-made order with status 1 is fed in as a further page and lands at row 1. Its
		// button reads 查看详情 and opens the order detail.
		JSONObject x = new JSONObject().put("bkid", 7).put("luid", l1.uid).put("status", 1).put("bk_name", "书").put("coverurl", sServer.db.cover(7));
		reply(o, MsgManager.id_getorders, new JSONObject().put("code", 0).put("message", "").put("item", new JSONArray().put(x)).toString());	// an order in another status
		assertEquals("查看详情", rowText(o, R.id.myorderlist, 1, R.id.rightBtn));
		clickRow(o, R.id.myorderlist, 1, R.id.rightBtn);
		next(o, OrderDetailActivity.class);
	}

	/** 4. A shipped courier order's row opens its detail: number, time, courier number and company, recipient, phone, address. */
	@Test
	public void orderDetail() throws Exception {
		People l = user(false);
		share(l, 11, 0);
		People b = user(true);
		reserve(b, l, 11);
		as(l);
		// notifyems moves the copy to 3 and confirmdeliver moves it to 4, carrying courier number
		// SF1234567 and the company the detail must show.
		ok(call(h -> RequestManager.notifyems(h, b.uid, 11, "139", "李四", "杭州", "", "", "", "SF")));
		ok(call(h -> RequestManager.confirmdeliver(h, 11, b.uid, l.uid, "SF1234567", "顺丰速运", "", "", "", "", "", "")));
		String num = order(b).getString("order_num");
		MyOrderActivity o = open(MyOrderActivity.class, null).get();
		waitFor(() -> count(o, R.id.myorderlist) == 1);
		tapRow(o, R.id.myorderlist, 0);
		OrderDetailActivity d = follow(o, OrderDetailActivity.class);
		waitFor(() -> d.findViewById(R.id.expressDetailInfo2).getVisibility() == View.VISIBLE);
		// Each of these texts begins with a colon, so joined they give the expected
		// colon-separated line.
		int[] ids = { R.id.orderNum, R.id.expressnum, R.id.expresscompany, R.id.shouhuoren, R.id.lianxidianhua, R.id.shouhuodizhi };
		String shown = "";
		for (int id : ids)
			shown += text(d, id);
		assertEquals(":" + num + ":SF1234567:顺丰速运:王五:" + b.mobile + ":北京市朝阳区建国路1号", shown);
		// Only the colon and the start of a year are checked, because the creation second is not
		// known to the test.
		assertTrue(text(d, R.id.orderCreateDate).startsWith(":20"));
	}

	/** 5. Requests tab → ship by courier: couriers, recipient and sender filled in; "call courier" moves the copy on. */
	@Test
	public void shipByCourier() throws Exception {
		People l = user(false);
		share(l, 13, 0);
		People b = user(true);
		reserve(b, l, 13);
		as(l);
		MyBookshelfActivity shelf = open(MyBookshelfActivity.class, null).get();
		waitFor(() -> loaded(shelf));
		// This shows the requests tab, where l's reserved copy is the only row.
		click(shelf, R.id.bookshelfcomfirnBtn);
		// The test also waits for the row to be drawn, since clickRow reads a child view.
		waitFor(() -> count(shelf, R.id.mybookshelflist) == 1 && row(shelf, R.id.mybookshelflist, 0) != null);
		clickRow(shelf, R.id.mybookshelflist, 0, R.id.rightBtn2);
		ActivityController<ExpressInfoActivity> ec = open(ExpressInfoActivity.class, next(shelf, ExpressInfoActivity.class));
		ExpressInfoActivity e = ec.get();
		waitFor(() -> e.findViewById(R.id.contentlo).getVisibility() == View.VISIBLE);
		assertEquals("王五 北京市朝阳区建国路1号", text(e, R.id.expToContact) + " " + text(e, R.id.expToAddress));
		assertEquals("顺丰速运", ((Spinner) e.findViewById(R.id.lcSpinner)).getSelectedItem());
		type(e, R.id.addContactName, "李四");
		type(e, R.id.addContactPhone, "13711112222");
		type(e, R.id.addDetialAddr, "文三路8号");
		// The sender address is typed and picked here. The server's faddress later is that area
		// text plus the street, 浙江省杭州市上城区文三路8号.
		pickArea(ec, 1, 0, 0);
		click(e, R.id.callExpBtn);
		waitFor(e::isFinishing);
		// Calling the courier moves the copy to 3 and keeps face 0; b's order shows 3 as well.
		assertEquals("3 0", copy(l, 13).status + " " + copy(l, 13).face);
		assertEquals("浙江省杭州市上城区文三路8号", ok(call(h -> RequestManager.getdcinfo(h, b.uid, 13))).getString("faddress"));
		assertEquals(3, order(b).getInt("status"));
	}

	/** 6. Waiting tab → confirm: by courier with number and company, in person with one tap; both orders turn shipped. */
	@Test
	public void confirmDispatch() throws Exception {
		People l = user(false);
		share(l, 14, 0);
		share(l, 16, 0);
		People b1 = user(true), b2 = user(true);
		reserve(b1, l, 14);
		reserve(b2, l, 16);
		as(l);
		// b1's copy takes the courier way to status 3, while b2's is switched to a meeting, so the
		// waiting tab lists both.
		ok(call(h -> RequestManager.notifyems(h, b1.uid, 14, "137", "李四", "杭州", "", "", "", "EMS")));
		ok(call(h -> RequestManager.setlendmode(h, 16, b2.uid, 1)));
		MyBookshelfActivity shelf = open(MyBookshelfActivity.class, null).get();
		waitFor(() -> loaded(shelf));
		click(shelf, R.id.bookshelfExpressBtn);
		waitFor(() -> count(shelf, R.id.mybookshelflist) == 2 && row(shelf, R.id.mybookshelflist, 1) != null);
		for (int i = 0; i < 2; i++) {
			clickRow(shelf, R.id.mybookshelflist, i, R.id.rightBtn2);
			ConfirmExpressActivity c = follow(shelf, ConfirmExpressActivity.class);
			// Only the courier form hides the meeting panel pmqslo. There, an empty number and
			// company is refused first and then filled in.
			if (c.findViewById(R.id.pmqslo).getVisibility() != View.VISIBLE) {
				waitFor(() -> text(c, R.id.exp_shrxm).equals("王五"));
				click(c, R.id.confirmExpressBtn);
				assertEquals("请填写正确的快递单号和公司名称", toast());
				type(c, R.id.expNumEditText, "EMS0001");
				type(c, R.id.expComEditText, "EMS");
			}
			click(c, R.id.confirmExpressBtn);
			waitFor(c::isFinishing);
		}
		// Both copies reach 4, whichever way they left.
		assertEquals("4 4", copy(l, 14).status + " " + copy(l, 16).status);
		assertEquals(4, order(b2).getInt("status"));
		String num = order(b1).getString("order_num");
		assertEquals("EMS0001", ok(call(h -> RequestManager.getorderinfo(h, num))).getString("express_num"));
	}

	/** 7. My orders "确认收货" → confirm: the order is done; the borrow, the lend and the book's track show it. */
	@Test
	public void confirmReceipt() throws Exception {
		People l = user(false);
		share(l, 21, 0);
		People b = user(true);
		reserve(b, l, 21);
		handOver(l, b, 21);
		as(b);
		ActivityController<MyOrderActivity> oc = open(MyOrderActivity.class, null);
		MyOrderActivity o = oc.get();
		waitFor(() -> count(o, R.id.myorderlist) == 1);
		clickRow(o, R.id.myorderlist, 0, R.id.rightBtn);
		PraiseActivity p = follow(o, PraiseActivity.class);
		// The praise screen's button confirms receipt and closes the screen.
		click(p, R.id.praiseBtn);
		waitFor(p::isFinishing);
		// Resuming My orders reloads it, and the row must then read 已完成.
		oc.pause().resume();
		waitFor(() -> loaded(o) && rowText(o, R.id.myorderlist, 0, R.id.note).equals("已完成"));
		// The finished loan appears in b's borrow records and count, in l's lend records and
		// count, and on the book's track, each naming b.
		assertEquals(21, items(h -> RequestManager.getborwdetails(h, 0)).getJSONObject(0).getInt("bkid"));
		assertEquals(1, ok(call(h -> RequestManager.getprivatecenterinfo(h))).getInt("borrowed"));
		as(l);
		assertEquals(b.uid, items(h -> RequestManager.getlenddetails(h, 0)).getJSONObject(0).getInt("buid"));
		assertEquals(b.uid, items(h -> RequestManager.getbookline(h, 21, 0)).getJSONObject(0).getInt("buid"));
		assertEquals(1, ok(call(h -> RequestManager.getprivatecenterinfo(h))).getInt("lent"));
		// The lender's copy ends at status 5.
		assertEquals(5, copy(l, 21).status);
	}

	/** 8. My borrowings and My lendings: dates, deadline and the other party; rows open the book. */
	@Test
	public void borrowAndLendRecords() throws Exception {
		People l = user(false);
		share(l, 22, 0);
		People b = user(true);
		borrow(b, l, 22);
		MyBorrowActivity mb = open(MyBorrowActivity.class, null).get();
		waitFor(() -> count(mb, R.id.myborrowlist) == 1);
		assertEquals(l.username, rowText(mb, R.id.myborrowlist, 0, R.id.peopleName));
		// The expected deadline is Db.now() plus 30 days (30 * 86400 seconds), formatted by
		// AppUtils.toTimes. Borrowing must therefore set it 30 days from receipt.
		assertEquals(AppUtils.toTimes(String.valueOf(Db.now() + 30 * 86400)) + "到期", rowText(mb, R.id.myborrowlist, 0, R.id.note));
		tapRow(mb, R.id.myborrowlist, 0);
		assertEquals(22, ((BaseBookData) next(mb, DetailedBookActivity.class).getParcelableExtra("bdata")).getBkId());
		as(l);
		MyLendActivity ml = open(MyLendActivity.class, null).get();
		waitFor(() -> count(ml, R.id.mylendlist) == 1);
		// A success page with no item list must leave the existing row in place and must not show
		// the network-error panel.
		reply(ml, MsgManager.id_getlenddetails, "{\"code\":0,\"message\":\"成功\"}");	// a page without item
		assertTrue(noNetError(ml) && count(ml, R.id.mylendlist) == 1);
		// The lend row shows the borrower's name and the date of the loan, formatted like the Db's
		// current time.
		assertTrue(texts(ml).contains(b.username) && texts(ml).contains(AppUtils.toTimes(String.valueOf(Db.now()))));
		tapRow(ml, R.id.mylendlist, 0);
		assertEquals(22, ((BaseBookData) next(ml, DetailedBookActivity.class).getParcelableExtra("bdata")).getBkId());
	}

	/** 9. "还书登记" with a comment: the borrowing ends; the borrower holds the copy, idle, to lend it on; on time earns credit. */
	@Test
	public void returnBook() throws Exception {
		People l = user(false);
		share(l, 4, 0);
		People b = user(true);
		borrow(b, l, 4);
		ActivityController<MyBorrowActivity> bc = open(MyBorrowActivity.class, null);
		MyBorrowActivity mb = bc.get();
		waitFor(() -> count(mb, R.id.myborrowlist) == 1);
		// A review-only screen is tried first with nothing typed. Pressing its button must leave
		// no dialog showing.
		BookReviewActivity only = open(BookReviewActivity.class, bookIntent(BookReviewActivity.class, book(new BorrowBookData(), 4)).putExtra("onlyreview", true)).get();
		click(only, R.id.bookReviewBtn);	// review only, nothing typed: nothing sent, no loading left
		assertFalse(dialog().isShowing());
		// rightBtn1 on a borrow row opens return registration.
		clickRow(mb, R.id.myborrowlist, 0, R.id.rightBtn1);
		BookReviewActivity rv = follow(mb, BookReviewActivity.class);
		type(rv, R.id.detailedBookIntroContent, "很好看");
		click(rv, R.id.bookReviewBtn);
		waitFor(rv::isFinishing);
		bc.pause().resume();
		waitFor(() -> loaded(mb) && count(mb, R.id.myborrowlist) == 0);
		// After the return l holds no copy of book 4. b holds one at status 1 with ouid l, so b
		// can lend it on.
		assertEquals(null, copy(l, 4));
		assertEquals("1 " + l.uid, copy(b, 4).status + " " + copy(b, 4).ouid);
		// Credit reads 101 after the on-time return.
		assertEquals(101, ok(call(h -> RequestManager.getprivatecenterinfo(h))).getInt("credit_value"));
		assertEquals("很好看", items(h -> RequestManager.getbookcmnt(h, 4, 0)).getJSONObject(0).getString("content"));
		as(l);
		// l's lend record stays listed after the return.
		assertEquals(1, items(h -> RequestManager.getlenddetails(h, 0)).length());
	}

	/** 10. "续借" with a paid balance: a month and a renewal coupon; the cost leaves the balance and the deadline moves a month. */
	@Test
	public void renewBook() throws Exception {
		People l = user(false);
		share(l, 3, 0);
		People b = user(true);
		borrow(b, l, 3);
		// 10 yuan is paid and a renewal coupon (type 1) worth 0.5 is given. A month costs 2.0,
		// minus 0.5 is 1.5, leaving 8.5.
		pay(b, 10);
		WalletApi.giveCoupon(sServer, b.uid, 1, 0.5);
		int deadline = items(h -> RequestManager.getborwdetails(h, 0)).getJSONObject(0).getInt("lend_deadline");
		MyBorrowActivity mb = open(MyBorrowActivity.class, null).get();
		waitFor(() -> count(mb, R.id.myborrowlist) == 1);
		clickRow(mb, R.id.myborrowlist, 0, R.id.rightBtn2);
		ActivityController<RenewBookActivity> rc = open(RenewBookActivity.class, next(mb, RenewBookActivity.class));
		RenewBookActivity r = rc.get();
		// The renew screen first shows the whole balance, 10.0 yuan.
		waitFor(() -> text(r, R.id.countMoneyText).equals("10.0(元)"));
		click(r, R.id.oneMouthBtn);
		assertEquals("2.0(元)", text(r, R.id.renewMoneyText));
		click(r, R.id.selectCouponLo);
		MyCouponActivity cp = follow(r, MyCouponActivity.class);
		waitFor(() -> count(cp, R.id.mycouponlist) == 1);
		tapRow(cp, R.id.mycouponlist, 0);
		click(cp, R.id.rightTvBtn4);
		// Confirming the coupon returns to the renew screen, which pause and resume replay so the
		// coupon and total are recomputed.
		rc.pause().resume();
		assertEquals("-0.5(元) 1.5(元)", text(r, R.id.selectCoupon) + " " + text(r, R.id.totalMoneyText));
		click(r, R.id.renewBtn);
		waitFor(r::isFinishing);
		assertEquals(8.5, balance(b), 0);
		// The deadline moves exactly 30 days and the only renewal coupon is used up.
		assertEquals(deadline + 30 * 86400, items(h -> RequestManager.getborwdetails(h, 0)).getJSONObject(0).getInt("lend_deadline"));
		assertEquals(0, items(h -> RequestManager.getdiscount(h, 1, 0)).length());
	}
}
