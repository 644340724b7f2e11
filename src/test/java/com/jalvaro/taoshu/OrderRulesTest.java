/*
 * Checks the rules beneath the order jobs: order state moves and their refusal codes, the lender's
 * courier-or-meeting choice, reservation refusals, default-address and area-table rules,
 * recharges, renewals and purchases. The request and screen helpers come from OrderJobsTest
 * through a static import, so each step again runs as the user last set by as(), and fresh users
 * keep the tests apart. Refusals are read as raw codes through code() instead of failing in ok().
 * Where a case needs particular credit or borrow counts, the test writes them into the server's Db
 * under its lock.
 */
package com.jalvaro.taoshu;

import static com.jalvaro.taoshu.OrderJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.WalletApi;

/** The rules the borrow, lend, buy and wallet jobs rest on: state moves and refusals, addresses, areas, billing, coupons. */
public class OrderRulesTest extends ServerTestBase {

	/**
	 * Returns the reply code without asserting, for steps that are expected to be refused.
	 */
	static int code(Consumer<Handler> send) throws Exception {
		return call(send).getInt("code");
	}

	/** Each move of an order (2 → 3 → 4 → 5) and the moves refused from the wrong state; cancel before and after shipping. */
	@Test
	public void orderStateMoves() throws Exception {
		People l = user(false), b = user(true);
		share(l, 6, 0);
		share(l, 9, 0);
		reserve(b, l, 6);
		String num = order(b).getString("order_num");
		assertEquals(2, order(b).getInt("status"));
		// Before shipping, receipt by the borrower and a handover confirm on a courier order are
		// both refused with -1.
		assertEquals(-1, code(h -> RequestManager.confirmconsigned(h, l.uid, 6, num)));
		as(l);
		assertEquals(-1, code(h -> RequestManager.confirmlent(h, 6, b.uid, l.uid)));
		ok(call(h -> RequestManager.notifyems(h, b.uid, 6, "", "", "", "", "", "", "SF")));
		assertEquals(3, copy(l, 6).status);
		// A second courier notice while the copy is already at 3 is refused with 10015.
		assertEquals(10015, code(h -> RequestManager.notifyems(h, b.uid, 6, "", "", "", "", "", "", "SF")));
		ok(call(h -> RequestManager.confirmdeliver(h, 6, b.uid, l.uid, "SF1", "顺丰", "", "", "", "", "", "")));
		assertEquals(4, order(b).getInt("status"));
		// Once the order is shipped (4), cancelling is refused with 10007 and the copy stays at 4.
		assertEquals(10007, code(h -> RequestManager.cancelbook(h, l.uid, 6)));
		assertEquals(4, copy(l, 6).status);
		ok(call(h -> RequestManager.confirmconsigned(h, l.uid, 6, num)));
		// Receiving twice is refused, and the order stays at 5.
		assertEquals(-1, code(h -> RequestManager.confirmconsigned(h, l.uid, 6, num)));
		assertEquals(5, order(b).getInt("status"));

		reserve(b, l, 9);
		// The detail screen is opened from a hand-built row for book 9 after its order is
		// cancelled. It must toast 订单已经取消 and hide its content.
		OrderBookData d = book(new OrderBookData(), 9);
		d.SetOrderNum(order(b).getString("order_num"));
		d.setLendName(l.username);
		ok(call(h -> RequestManager.cancelbook(h, l.uid, 9)));
		assertEquals(1, copy(l, 9).status);
		OrderDetailActivity od = open(OrderDetailActivity.class, bookIntent(OrderDetailActivity.class, d)).get();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("订单已经取消", toast());
		assertEquals(View.GONE, od.findViewById(R.id.orderdetailcontent).getVisibility());
		as(l);
		// A courier notice on the cancelled, idle copy is refused with 10006.
		assertEquals(10006, code(h -> RequestManager.notifyems(h, b.uid, 9, "", "", "", "", "", "", "SF")));

		reserve(b, l, 9);
		as(l);
		ok(call(h -> RequestManager.refuselend(h, b.uid, 9, "", "")));
		as(b);
		JSONArray a = items(h -> RequestManager.getorders(h, 0, 0));
		// After the refusal b's order list holds one order, and its first item is at status 5.
		assertEquals("1 5", a.length() + " " + a.getJSONObject(0).getInt("status"));
	}

	/** The lender's choice rewrites face: "快递到付" then "ship myself" → confirm by courier number; "碰面取书" → confirm the handover. */
	@Test
	public void faceFollowsTheLendersChoice() throws Exception {
		People l = user(false), b1 = user(true), b2 = user(true);
		share(l, 10, 0);
		share(l, 11, 0);
		for (People b : new People[] { b1, b2 }) {
			as(b);
			ok(call(h -> RequestManager.addaddress(h, 0, 110105, "王五", b.mobile, "建国路1号", 1)));
			// Both borrowers ask to meet (face 1, remark 碰面): b1 on book 10 and b2 on book 11.
			ok(call(h -> RequestManager.reservebook(h, l.uid, b == b1 ? 10 : 11, "王五", b.mobile, "北京市朝阳区建国路1号", 1, "碰面")));
		}
		as(l);
		ActivityController<MyBookshelfActivity> sc = open(MyBookshelfActivity.class, null);
		MyBookshelfActivity shelf = sc.get();
		waitFor(() -> loaded(shelf));
		click(shelf, R.id.bookshelfcomfirnBtn);
		waitFor(() -> count(shelf, R.id.mybookshelflist) == 2 && row(shelf, R.id.mybookshelflist, 1) != null);
		clickRow(shelf, R.id.mybookshelflist, 0, R.id.rightBtn2);	// b2's (newest first)
		// A meeting request asks the lender first. doubleBtn2 accepts it, while doubleBtn1
		// declines and opens the courier form.
		assertEquals("对方建议碰面取书,是否愿意?", dialogText());
		dialog().findViewById(R.id.doubleBtn2).performClick();
		// Accepting moves b2's copy to 3, so the requests tab is left with b1's row at 2.
		waitFor(() -> shelfAt(shelf, 1, 3));	// it moves to the waiting tab
		click(shelf, R.id.bookshelfcomfirnBtn);
		waitFor(() -> shelfAt(shelf, 1, 2));
		clickRow(shelf, R.id.mybookshelflist, 0, R.id.rightBtn2);	// b1's
		dialog().findViewById(R.id.doubleBtn1).performClick();
		ExpressInfoActivity e = follow(shelf, ExpressInfoActivity.class);
		waitFor(() -> e.findViewById(R.id.contentlo).getVisibility() == View.VISIBLE);
		// Shipping it oneself turns b1's face to 0, while b2's stays 1.
		click(e, R.id.expByMySelfBtn);
		waitFor(e::isFinishing);
		assertEquals("0 1", copy(l, 10).face + " " + copy(l, 11).face);
		sc.pause().resume();
		// Both copies now wait at 3 on the waiting tab: b1's by courier and b2's as a meeting.
		waitFor(() -> shelfAt(shelf, 2, 3) && row(shelf, R.id.mybookshelflist, 1) != null);
		clickRow(shelf, R.id.mybookshelflist, 1, R.id.rightBtn2);	// b1's: courier
		ConfirmExpressActivity c1 = follow(shelf, ConfirmExpressActivity.class);
		waitFor(() -> text(c1, R.id.exp_shrxm).equals("王五"));
		clickRow(shelf, R.id.mybookshelflist, 0, R.id.rightBtn2);	// b2's: meeting
		ConfirmExpressActivity c2 = follow(shelf, ConfirmExpressActivity.class);
		// For a meeting the confirm screen shows pmqslo, and one tap confirms, toasts 确认成功 and
		// ships b2's order (4).
		assertEquals(View.VISIBLE, c2.findViewById(R.id.pmqslo).getVisibility());
		click(c2, R.id.confirmExpressBtn);
		waitFor(c2::isFinishing);
		assertEquals("确认成功", toast());
		assertEquals(4, order(b2).getInt("status"));
	}

	/** The shelf shows n rows of copies in that status. */
	static boolean shelfAt(MyBookshelfActivity s, int n, int status) {
		ListView l = s.findViewById(R.id.mybookshelflist);
		// Position 1 is the first data row past the XListView header, and its status stands for
		// the whole tab.
		return loaded(s) && count(s, R.id.mybookshelflist) == n && ((LendBookData) l.getItemAtPosition(1)).getStatus() == status;
	}

	/** Reservation refusals show their dialogs; no certification → certify first; out of stock → an arrival notice. */
	@Test
	public void reservationRefusals() throws Exception {
		People l = user(false), l2 = user(false), own = user(true), first = user(true);
		share(l, 17, 0);
		share(l2, 17, 0);
		share(own, 17, 0);
		reserve(first, l, 17);
		// first takes l's copy, so the taken case finds it reserved.
		String[][] cases = { { "own", "不能预订自己的书" }, { "taken", "书籍已被预订" }, { "again", "不能重复预订相同的书" },
				{ "credit", "信用分不足,请提高信用分" }, { "limit", "信用分不足，借书受限" } };
		for (String[] c : cases) {
			// own tries its own copy and again repeats first's reservation; every other case uses
			// a fresh certified user.
			People b = as(c[0].equals("own") ? own : c[0].equals("again") ? first : user(true));
			synchronized (sServer.db) {
				// Credit 50 gives the credit refusal and a borrow count of 0 the limit refusal.
				// The other cases get 100 and 5, so only each case's own cause applies.
				sServer.db.user(b.uid).credit_value = c[0].equals("credit") ? 50 : 100;
				sServer.db.user(b.uid).borrow_cnt = c[0].equals("limit") ? 0 : 5;
			}
			// first already saved an address in reserve().
			if (!c[0].equals("again")) ok(call(h -> RequestManager.addaddress(h, 0, 110105, "王五", b.mobile, "建国路1号", 1)));
			ContactData.Clear();
			// own targets its own copy and taken targets l's; the rest target l2's.
			ReserveBookActivity r = reserveFrom(c[0].equals("own") ? own : c[0].equals("taken") ? l : l2);
			click(r, R.id.rightTvBtn4);
			waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.tv_dialog_message) != null);
			assertEquals(c[0], c[1], dialogText());
		}
		// An uncertified user is sent to certification instead of seeing a dialog.
		as(user(false));
		ReserveBookActivity r = reserveFrom(l2);
		click(r, R.id.rightTvBtn4);
		next(r, RealNameCertActivity.class);

		int bkid = 1;
		synchronized (sServer.db) {
			// The lowest book id with no idle copy (status 1) counts as out of stock, which the
			// reserve screen reports on opening.
			while (sServer.db.copiesOfBook(bkid).stream().anyMatch(x -> x.status == 1))
				bkid++;
		}
		ReserveBookActivity out = open(ReserveBookActivity.class, bookIntent(ReserveBookActivity.class, book(new HotBookData(), bkid))).get();
		waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.tv_dialog_message) != null);
		assertEquals("库存不足，请添加有货通知", dialogText());
		// Accepting adds an arrival notice and closes the screen.
		dialog().findViewById(R.id.doubleBtn2).performClick();
		waitFor(out::isFinishing);
		assertEquals("到货通知添加成功,请留意消息通知", toast());
	}

	/** The reservation of the owner's copy of book 17, opened as a friend's-shelf row does, its form shown. */
	static ReserveBookActivity reserveFrom(People owner) {
		FriendShelfBookData d = book(new FriendShelfBookData(), 17);
		d.setFriendUid(owner.uid);
		d.setFriendName(owner.username);
		ReserveBookActivity r = open(ReserveBookActivity.class, bookIntent(ReserveBookActivity.class, d)).get();
		waitFor(() -> r.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		return r;
	}

	/** One default address whatever is saved or deleted; rows keep their positions; only districts of the area table are taken, each resolving to its province and city. */
	@Test
	public void addressesAndAreas() throws Exception {
		People u = user(false);
		int a = ok(call(h -> RequestManager.addaddress(h, 0, 110101, "甲", u.mobile, "一号", 0))).getInt("addrid");
		// The first address becomes default even though it is saved with 0.
		assertEquals(a, defaultAddress());
		int b = ok(call(h -> RequestManager.addaddress(h, 0, 110102, "乙", u.mobile, "二号", 1))).getInt("addrid");
		int c = ok(call(h -> RequestManager.addaddress(h, 0, 330106, "丙", u.mobile, "三号", 0))).getInt("addrid");
		// Saving b as default takes the flag from a; c saved with 0 leaves it with b.
		assertEquals(b, defaultAddress());
		ok(call(h -> RequestManager.deladdress(h, b)));
		// Deleting the default hands it back to a.
		assertEquals(a, defaultAddress());
		ok(call(h -> RequestManager.setdefaultaddress(h, c)));
		assertEquals(c, defaultAddress());
		// Saving with a's id as the first argument edits a, and default 1 takes the flag back.
		ok(call(h -> RequestManager.addaddress(h, a, 110101, "甲", u.mobile, "一号", 1)));
		assertEquals(a, defaultAddress());
		// None of these ids is a district of the area table. Each is refused with -1 and addrid 0.
		for (int bad : new int[] { 0, 110100, 110000, 999999 }) {
			JSONObject r = call(h -> RequestManager.addaddress(h, 0, bad, "丁", u.mobile, "四号", 0));
			assertEquals("-1 0", r.getInt("code") + " " + r.getInt("addrid"));
		}
		// Seven more addresses bring the list to nine: a, c and streets 3号 to 9号.
		for (int i = 3; i < 10; i++) {
			String street = i + "号";
			ok(call(h -> RequestManager.addaddress(h, 0, 110101, "戊", u.mobile, street, 0)));
		}
		AddressSettingActivity list = open(AddressSettingActivity.class, null).get();	// rows scrolled and recycled keep their positions
		waitFor(() -> count(list, R.id.addrSettinglist) == 9);
		// Scrolling twenty times by 60 px, reading a row after each, makes the list recycle row
		// views before the delete.
		for (int i = 0; i < 20; i++) {
			((ListView) list.findViewById(R.id.addrSettinglist)).scrollListBy(60);
			row(list, R.id.addrSettinglist, 0);
		}
		// Deleting row 8 must remove the last address, 9号, leaving 8号 as the last of eight.
		clickRow(list, R.id.addrSettinglist, 8, R.id.deleteAddressBtn);
		waitFor(() -> count(list, R.id.addrSettinglist) == 8);
		JSONArray left = items(h -> RequestManager.getaddress(h, 0));
		assertEquals("8 8号", left.length() + " " + left.getJSONObject(7).getString("address"));
		assertEquals("", AreaConfig.GetAddrByDistrictId(110100) + AreaConfig.GetAddrByDistrictId(119901));	// no such district, no such city
		JSONArray ps = AreaConfig.GetProvinces();
		for (int i = 0; i < ps.length(); i++) {
			JSONObject p = ps.getJSONObject(i);
			for (int j = 0; j < p.getJSONArray("children").length(); j++) {
				JSONObject ci = p.getJSONArray("children").getJSONObject(j);
				// A city named like its province adds nothing, so the expected text is province,
				// then city when it differs, then district.
				String city = ci.getString("text").equals(p.getString("text")) ? "" : ci.getString("text");
				for (int k = 0; k < ci.getJSONArray("children").length(); k++) {
					JSONObject d = ci.getJSONArray("children").getJSONObject(k);
					assertEquals(p.getString("text") + city + d.getString("text"), AreaConfig.GetAddrByDistrictId(d.getInt("id")));
				}
			}
		}
		// The three screens hosting the area picker must be singleTop for the CLEAR_TOP return in
		// pickArea to reach them.
		for (String name : new String[] { "ReserveBookActivity", "AddContactActivity", "ExpressInfoActivity" }) {
			ActivityInfo ai = RuntimeEnvironment.getApplication().getPackageManager()
					.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), "com.jalvaro.taoshu." + name), 0);
			assertEquals(name, ActivityInfo.LAUNCH_SINGLE_TOP, ai.launchMode);
		}
	}

	static int defaultAddress() throws Exception {
		JSONArray a = items(h -> RequestManager.getaddress(h, 0));
		// Counts the rows flagged default and asserts there is exactly one, returning its addrid.
		int id = 0, n = 0;
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getInt("def") == 1) {
				id = a.getJSONObject(i).getInt("addrid");
				n++;
			}
		assertEquals(1, n);
		return id;
	}

	/** An unpaid recharge leaves the balance; a paid one counts once; a zero one is refused. */
	@Test
	public void unpaidRechargeLeavesTheBalance() throws Exception {
		People u = user(false);
		// An unpaid 10-yuan (1000 fen) recharge is listed but leaves the balance at 0. A zero
		// amount is refused with 10017.
		call(h -> RequestManager.recharge(h, 1000, 2));
		assertEquals(10017, code(h -> RequestManager.recharge(h, 0, 2)));
		JSONArray a = items(h -> RequestManager.getrecharge(h, 0));
		assertEquals(1, a.length());
		assertEquals(0, balance(u), 0);
		String num = a.getJSONObject(0).getString("order_num");
		assertTrue(WalletApi.markPaid(sServer, num));
		assertFalse(WalletApi.markPaid(sServer, num));
		assertEquals(10, balance(u), 0);
		assertEquals("微信支付", items(h -> RequestManager.getrecharge(h, 0)).getJSONObject(0).getString("recharge_type"));
	}

	/** Renewal: too little balance refused by the screen and the server; a coupon of the wrong type or used twice refused; the cost never below zero. */
	@Test
	public void renewRules() throws Exception {
		People l = user(false), b = user(true);
		share(l, 12, 0);
		borrow(b, l, 12);
		int deadline = items(h -> RequestManager.getborwdetails(h, 0)).getJSONObject(0).getInt("lend_deadline");
		MyBorrowActivity mb = open(MyBorrowActivity.class, null).get();
		waitFor(() -> count(mb, R.id.myborrowlist) == 1);
		clickRow(mb, R.id.myborrowlist, 0, R.id.rightBtn2);
		RenewBookActivity r = follow(mb, RenewBookActivity.class);
		// With no balance the screen refuses before any renewal is made.
		click(r, R.id.renewBtn);
		assertEquals("账户余额不足,请充值", toast());
		// The server also refuses a cost above the balance with 10005.
		assertEquals(10005, code(h -> RequestManager.renewbook(h, l.uid, 12, l.uid, 1.0, 0.5, 0)));
		int buy = WalletApi.giveCoupon(sServer, b.uid, 2, 5), renew = WalletApi.giveCoupon(sServer, b.uid, 1, 5);
		// A purchase coupon (type 2) is refused for renewal.
		assertEquals(-1, code(h -> RequestManager.renewbook(h, l.uid, 12, l.uid, 0, 0.5, buy)));
		// A coupon worth 5 against a cost of 1 charges 0, so the balance stays 0. The same coupon
		// is refused a second time.
		ok(call(h -> RequestManager.renewbook(h, l.uid, 12, l.uid, 0, 1, renew)));
		assertEquals(-1, code(h -> RequestManager.renewbook(h, l.uid, 12, l.uid, 0, 1, renew)));
		assertEquals(0, balance(b), 0);
		assertEquals(deadline + 30 * 86400, items(h -> RequestManager.getborwdetails(h, 0)).getJSONObject(0).getInt("lend_deadline"));
	}

	/** Buying: not for sale and too little balance refused; a coupon above the price makes it free, never negative, and is used up. */
	@Test
	public void buyRules() throws Exception {
		People l = user(false), b = user(true);
		share(l, 15, 0);
		// Book 15 is shared with no sale and book 16 is priced 15.
		share(l, 16, 15);
		borrow(b, l, 15);
		borrow(b, l, 16);
		MyBorrowActivity mb = open(MyBorrowActivity.class, null).get();
		waitFor(() -> count(mb, R.id.myborrowlist) == 2);
		clickRow(mb, R.id.myborrowlist, 1, R.id.rightBtn3);	// book 15, not for sale (newest first)
		assertEquals("该书未设置可购买,请联系该书的主人哦", toast());
		// The server also refuses buying the copy that is not for sale, with -1.
		assertEquals(-1, code(h -> RequestManager.buybook(h, 15, l.uid, 0, 0)));
		clickRow(mb, R.id.myborrowlist, 0, R.id.rightBtn3);
		ActivityController<BuyBookActivity> kc = open(BuyBookActivity.class, next(mb, BuyBookActivity.class));
		BuyBookActivity buy = kc.get();
		waitFor(() -> text(buy, R.id.countMoneyText).equals("0.0(元)"));
		click(buy, R.id.buyBookBtn);
		assertEquals("账户余额不足,请充值", toast());
		assertEquals(10005, code(h -> RequestManager.buybook(h, 16, l.uid, 15, 0)));
		int wrong = WalletApi.giveCoupon(sServer, b.uid, 1, 20), dcid = WalletApi.giveCoupon(sServer, b.uid, 2, 20);
		// A renewal coupon is refused for a purchase.
		assertEquals(-1, code(h -> RequestManager.buybook(h, 16, l.uid, 0, wrong)));
		DataManager.selectCouponID = dcid;	// as the coupon screen leaves it
		DataManager.selectCouponValue = 20;
		// Resuming recomputes the total with the selected coupon: 15 minus 20 is held at 0.0
		// rather than going negative.
		kc.pause().resume();
		assertEquals("0.0(元)", text(buy, R.id.totalMoneyText));
		click(buy, R.id.buyBookBtn);
		waitFor(buy::isFinishing);
		// The free purchase moves no money: both balances stay 0, and b becomes owner of copy 16.
		assertEquals("0.0 0.0", balance(b) + " " + balance(l));
		assertEquals(b.uid, copy(b, 16).ouid);
		as(b);
		assertEquals(0.0, items(h -> RequestManager.getboughtdetails(h, 0)).getJSONObject(0).getDouble("price"), 0);
		assertEquals(1, items(h -> RequestManager.getdiscount(h, 2, 0)).length());	// only the renewal one is left
	}
}
