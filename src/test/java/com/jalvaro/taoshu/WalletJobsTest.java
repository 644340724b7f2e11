package com.jalvaro.taoshu;

import static com.jalvaro.taoshu.OrderJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import server.Db;
import server.WalletApi;

/** The buy, sell and wallet jobs from the screens where they start; money only comes from a recharge the test marks paid. */
public class WalletJobsTest extends ServerTestBase {

	/** The main screen on its Me tab, the profile loaded. */
	static MainActivity meTab() {
		MainActivity main = open(MainActivity.class, null).get();
		click(main, R.id.meBtn);
		// The credit text gets its "|" (limit|score, e.g. "5|101") only once the profile reply has
		// arrived.
		waitFor(() -> text(main, R.id.userinfoCreditText).contains("|"));
		return main;
	}

	/** u asks for a recharge of fen; its (unpaid) order number. */
	static String recharge(People u, int fen) throws Exception {
		as(u);
		call(h -> RequestManager.recharge(h, fen, 2));
		// Row 0 is the newest order, as the records test shows with 11.0 first.
		return items(h -> RequestManager.getrecharge(h, 0)).getJSONObject(0).getString("order_num");
	}

	/** l shares a copy of bkid for sale at price; b borrows it and pays yuan in. */
	static void borrowForSale(People b, People l, int bkid, double price, int yuan) throws Exception {
		share(l, bkid, price);
		borrow(b, l, bkid);
		pay(b, yuan);
	}

	/** 1. Me → wallet: the paid balance, read again on each return; "明细" opens the records. */
	@Test
	public void wallet() throws Exception {
		People u = user(false);
		pay(u, 20);
		MainActivity main = meTab();
		click(main, R.id.lowodeqianbao);
		ActivityController<MyWalletActivity> wc = open(MyWalletActivity.class, next(main, MyWalletActivity.class));
		MyWalletActivity w = wc.get();
		waitFor(() -> text(w, R.id.mymoney).equals("20.0"));
		assertTrue(WalletApi.markPaid(sServer, recharge(u, 5000)));
		// Pausing and resuming makes the wallet read the balance again: 20 + 5000 fen = 70.0.
		wc.pause().resume();
		waitFor(() -> text(w, R.id.mymoney).equals("70.0"));
		click(w, R.id.rightTvBtn4);
		next(w, RechargeDetailActivity.class);
	}

	/** 2. Recharge: empty and zero refused; a preset amount makes a WeChat prepay order, unpaid (balance kept) until paid. */
	@Test
	public void recharge() throws Exception {
		People u = user(false);
		ActivityController<MyWalletActivity> wc = open(MyWalletActivity.class, null);
		MyWalletActivity w = wc.get();
		click(w, R.id.chargeBtn);
		RechargeActivity r = follow(w, RechargeActivity.class);
		click(r, R.id.confirmRechargeBtn);
		assertEquals("請按需输入金额，最低1元", toast());
		type(r, R.id.inputMoneyEditText, "0");
		click(r, R.id.confirmRechargeBtn);
		click(r, R.id.reachageFiftyBtn);
		assertEquals("50", text(r, R.id.inputMoneyEditText));
		click(r, R.id.confirmRechargeBtn);
		// The button stays off while the order request is out and comes back on with the reply.
		assertFalse(r.findViewById(R.id.confirmRechargeBtn).isEnabled());
		waitFor(() -> r.findViewById(R.id.confirmRechargeBtn).isEnabled());
		JSONArray a = items(h -> RequestManager.getrecharge(h, 0));
		assertEquals(1, a.length());
		assertEquals("50.0 微信支付(未支付)", a.getJSONObject(0).getDouble("recharge_mount") + " " + a.getJSONObject(0).getString("recharge_type"));
		// An unpaid order leaves the balance at 0 until markPaid.
		assertEquals(0, balance(u), 0);
		wc.pause().resume();
		assertEquals("0.0", text(w, R.id.mymoney));
		assertTrue(WalletApi.markPaid(sServer, a.getJSONObject(0).getString("order_num")));
		wc.pause().resume();
		waitFor(() -> text(w, R.id.mymoney).equals("50.0"));
	}

	/** 3. Recharge records: number, amount and time, ten a page. */
	@Test
	public void rechargeRecords() throws Exception {
		People u = user(false);
		// Eleven orders of 1.0 to 11.0 yuan: ten on the first page, the eleventh only after
		// onLoadMore.
		for (int i = 1; i <= 11; i++)
			recharge(u, i * 100);
		RechargeDetailActivity d = open(RechargeDetailActivity.class, null).get();
		waitFor(() -> count(d, R.id.rechargeDetaillist) == 10);
		assertTrue(rowText(d, R.id.rechargeDetaillist, 0, R.id.rechargeOrderNum).startsWith("单号：R"));
		assertEquals("11.0", rowText(d, R.id.rechargeDetaillist, 0, R.id.rechargeMount));
		assertTrue(rowText(d, R.id.rechargeDetaillist, 0, R.id.rechargeTime).startsWith("20"));
		d.onLoadMore();
		waitFor(() -> count(d, R.id.rechargeDetaillist) == 11);
	}

	/** 4. "购买" on a borrowing for sale: owner, city, price and balance; the price moves to the owner, the copy to the buyer. */
	@Test
	public void buyBorrowedBook() throws Exception {
		People l = user(false), b = user(true);
		// Pays 20 in for a book priced 15: the buyer ends with 5.0, the owner with 15.0.
		borrowForSale(b, l, 3, 15, 20);
		MyBorrowActivity mb = open(MyBorrowActivity.class, null).get();
		waitFor(() -> count(mb, R.id.myborrowlist) == 1);
		assertEquals("¥15.0", rowText(mb, R.id.myborrowlist, 0, R.id.borrowBookPrice));
		clickRow(mb, R.id.myborrowlist, 0, R.id.rightBtn3);
		BuyBookActivity buy = follow(mb, BuyBookActivity.class);
		waitFor(() -> text(buy, R.id.countMoneyText).equals("20.0(元)") && texts(buy).contains("书友:" + l.username));
		assertEquals("15.0(元)", text(buy, R.id.totalMoneyText));
		click(buy, R.id.buyBookBtn);
		waitFor(buy::isFinishing);
		assertEquals(5.0, balance(b), 0);
		assertEquals(0, items(h -> RequestManager.getborwdetails(h, 0)).length());
		assertEquals(b.uid, copy(b, 3).ouid);
		assertEquals(15.0, balance(l), 0);
	}

	/** 5. My purchases and My sales: price, date and the other party; rows open the book. */
	@Test
	public void buyAndSellRecords() throws Exception {
		People l = user(false), b = user(true);
		borrowForSale(b, l, 9, 8, 10);
		ok(call(h -> RequestManager.buybook(h, 9, l.uid, 8, 0)));
		String day = AppUtils.toTimes(String.valueOf(Db.now()));
		MyBuyActivity mb = open(MyBuyActivity.class, null).get();
		waitFor(() -> count(mb, R.id.mybuylist) == 1);
		assertEquals(l.username + " " + day + " ¥8.0", rowText(mb, R.id.mybuylist, 0, R.id.peopleName) + " "
				+ rowText(mb, R.id.mybuylist, 0, R.id.note) + " " + rowText(mb, R.id.mybuylist, 0, R.id.bookprice));
		tapRow(mb, R.id.mybuylist, 0);
		next(mb, DetailedBookActivity.class);
		as(l);
		MySellActivity ms = open(MySellActivity.class, null).get();
		waitFor(() -> count(ms, R.id.myselllist) == 1);
		reply(ms, MsgManager.id_getsolddetails, "{\"code\":0,\"message\":\"成功\"}");	// a page without item
		// The empty page neither clears the loaded row nor shows the network error.
		assertTrue(noNetError(ms) && count(ms, R.id.myselllist) == 1);
		assertEquals(b.username + " " + day + " ¥8.0", rowText(ms, R.id.myselllist, 0, R.id.peopleName) + " "
				+ rowText(ms, R.id.myselllist, 0, R.id.note) + " " + rowText(ms, R.id.myselllist, 0, R.id.bookprice));
		tapRow(ms, R.id.myselllist, 0);
		next(ms, DetailedBookActivity.class);
		assertEquals(1, ok(call(h -> RequestManager.getprivatecenterinfo(h))).getInt("sold"));
	}

	/** 6. Me → coupons lists them; from Buy only a buy coupon is taken, its value comes off the price and it is used up. */
	@Test
	public void coupons() throws Exception {
		People l = user(false), b = user(true);
		borrowForSale(b, l, 13, 12, 10);
		// Type 1 worth 3 and type 2 worth 5; the Buy screen takes only type 2, which is row 0 of
		// the list.
		WalletApi.giveCoupon(sServer, b.uid, 1, 3);
		WalletApi.giveCoupon(sServer, b.uid, 2, 5);
		MainActivity main = meTab();
		click(main, R.id.loyouhuiquan);
		MyCouponActivity all = follow(main, MyCouponActivity.class);
		waitFor(() -> count(all, R.id.mycouponlist) == 2);
		assertTrue(texts(all).contains("¥3.0") && texts(all).contains("¥5.0"));
		reply(all, MsgManager.id_getdiscount, "{\"code\":0,\"message\":\"成功\"}");	// a page without item
		assertTrue(noNetError(all) && count(all, R.id.mycouponlist) == 2);
		MyBorrowActivity mb = open(MyBorrowActivity.class, null).get();
		waitFor(() -> count(mb, R.id.myborrowlist) == 1);
		clickRow(mb, R.id.myborrowlist, 0, R.id.rightBtn3);
		ActivityController<BuyBookActivity> bc = open(BuyBookActivity.class, next(mb, BuyBookActivity.class));
		BuyBookActivity buy = bc.get();
		click(buy, R.id.selectCouponLo);
		MyCouponActivity pick = follow(buy, MyCouponActivity.class);
		waitFor(() -> count(pick, R.id.mycouponlist) == 2);
		tapRow(pick, R.id.mycouponlist, 1);
		assertEquals("请选择正确的优惠券类型", toast());
		tapRow(pick, R.id.mycouponlist, 0);
		click(pick, R.id.rightTvBtn4);
		// The pick comes back through resume: 12 - 5 = 7.0 left to pay.
		bc.pause().resume();
		assertEquals("-5.0(元) 7.0(元)", text(buy, R.id.selectCoupon) + " " + text(buy, R.id.totalMoneyText));
		click(buy, R.id.gotoRechargeBtn);
		next(buy, RechargeActivity.class);
		bc.pause().resume();	// back from the recharge screen, the coupon kept
		assertEquals("-5.0(元) 7.0(元)", text(buy, R.id.selectCoupon) + " " + text(buy, R.id.totalMoneyText));
		// A balance of 10 covers the 7, leaving 3.0 after the buy.
		waitFor(() -> text(buy, R.id.countMoneyText).equals("10.0(元)"));
		click(buy, R.id.buyBookBtn);
		waitFor(buy::isFinishing);
		assertEquals(3.0, balance(b), 0);
		JSONArray left = items(h -> RequestManager.getdiscount(h, 0, 0));
		// Only the unused type-1 coupon is left.
		assertEquals("1 1", left.length() + " " + left.getJSONObject(0).getInt("type"));
	}

	/** 7. Me → credit: score and limit, a history adding up to the score; "规则" opens the credit page. */
	@Test
	public void credit() throws Exception {
		People l = user(false), b = user(true);
		share(l, 19, 0);
		borrow(b, l, 19);
		ok(call(h -> RequestManager.logbook(h, l.uid, 19, l.uid)));
		MainActivity main = meTab();
		// Limit|score: five books at a score of 101.
		assertEquals("5|101", text(main, R.id.userinfoCreditText));
		click(main, R.id.userinfoCreditBtn);
		MyCreditActivity c = follow(main, MyCreditActivity.class);
		assertEquals("101 目前信用最多可借5本", text(c, R.id.mycredit) + " " + text(c, R.id.maxborrow));
		waitFor(() -> count(c, R.id.creditlist) == 2);
		int sum = 0;
		for (int i = 0; i < 2; i++)
			sum += Integer.parseInt(rowText(c, R.id.creditlist, i, R.id.creditValue));
		// The history rows must add up to the score shown above.
		assertEquals(101, sum);
		assertEquals("按时还书", rowText(c, R.id.creditlist, 0, R.id.creditContent));
		click(c, R.id.rightTvBtn4);
		assertTrue(next(c, WebViewActivity.class).getStringExtra("url").endsWith("/credit.html"));
	}
}
