/*
 * Drives the app's book screens under Robolectric against the server held in sServer. Each test
 * logs in throwaway users and seeds data through RequestManager calls, then starts a screen, taps
 * its views and waits for replies. It then checks both the rendered text and what the server
 * stored. The current user is switched with as, so the order of as and call lines decides who owns
 * each upload or request. Every read of the store goes through db under the store's lock, and the
 * helpers at the end count and address list rows past their header views.
 */
package com.jalvaro.taoshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.nearby.NearbySearch;
import com.amap.api.services.nearby.UploadInfo;
import com.vwap.barcodescanner.BarcodeFormat;
import com.vwap.barcodescanner.Result;
import com.vwap.barcodescanner.ZBarScannerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import me.maxwin.view.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.Db;

/** The book jobs of the app, each run from the screen where it starts, against the replacement server. */
public class BookJobsTest extends ServerTestBase {

	@Test
	public void categoryButtonListsItsBooksTenAPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.findViewById(R.id.ca3_btn) != null);
		main.findViewById(R.id.ca3_btn).performClick();
		BookCategoryActivity a = follow(main, BookCategoryActivity.class);
		XListView l = a.findViewById(R.id.booklist);
		// Adapter position 0 is the list header, so data row 0 sits at position 1 in every
		// performItemClick here.
		waitFor(() -> rows(l) > 0);
		// Assumes the server's store iterates category-3 books in the order the list shows them,
		// so novels.get(0) matches row 0.
		List<Db.Book> novels = db(d -> {
			List<Db.Book> n = new ArrayList<>();
			for (Db.Book b : d.books.values())
				if (b.cid == 3) n.add(b);
			return n;
		});
		assertEquals(10, rows(l));
		Db.Book b = novels.get(0);
		assertTrue(texts(a).startsWith("返回\n小说\n" + b.bk_name + "\n" + b.author + "著\n" + b.publisher + "\n"
				+ String.format("%.1f", b.score) + "\n(" + b.comment + ")评论\n"));
		// Full stars are the score halved and truncated, with the next star half lit: a score of
		// 8.5 gives 4 full stars and a half fifth star.
		int on = (int) (b.score / 2);
		assertEquals(R.drawable.rating_star_small_on, star(row(l, 0), on));
		assertEquals(R.drawable.rating_star_small_half, star(row(l, 0), on + 1));
		// The footer loads the remaining pages until the list holds every book of category 3.
		l.getFooter().performClick();
		waitFor(() -> rows(l) == novels.size());
		l.performItemClick(row(l, 0), 1, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(DetailedBookActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(b.bkid, ((BaseBookData) detail.getParcelableExtra("bdata")).getBkId());
	}

	@Test
	public void searchShowsSharedCopiesWithHolderAndCity() throws Exception {
		People holder = login(newMobile());
		// The holder's city comes from this uploaded position and shows in the result row below.
		call(h -> RequestManager.uploadpos(h, "南京市", "118.79", "32.06"));
		call(h -> RequestManager.uploadbook(h, 25, 0, "0", 0));
		// Ten other users upload a second title, so its search fills exactly one page of ten
		// copies.
		for (int i = 0; i < 10; i++) {
			login(newMobile());
			call(h -> RequestManager.uploadbook(h, 31, 0, "0", 0));
		}
		as(login(newMobile()));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.mainSearchBtn).performClick();
		SearchResultActivity s = follow(main, SearchResultActivity.class);
		XListView l = s.findViewById(R.id.booklist);
		((EditText) s.findViewById(R.id.searchView)).setText("骆驼");
		s.findViewById(R.id.searchBtn).performClick();
		waitFor(() -> rows(l) > 0);
		assertTrue(texts(s).contains("骆驼祥子\n书友:" + holder.username + "\n来自:南京市\n借入\n"));
		l.performItemClick(row(l, 0), 1, 0);
		Intent detail = shadowOf(s).getNextStartedActivity();
		assertEquals(holder.uid, ((BorrowBookData) detail.getParcelableExtra("bdata")).getLuid());
		assertTrue(detail.getBooleanExtra("canReserve", false));
		// The detail extras carry parcelable book data but no file descriptors.
		assertFalse(detail.hasFileDescriptors());
		((EditText) s.findViewById(R.id.searchView)).setText("长恨歌");
		s.findViewById(R.id.searchBtn).performClick();
		waitFor(() -> rows(l) == 10);
		// With all ten copies shown, the footer load finds nothing more: the progress bar hides
		// and the count stays at 10.
		l.getFooter().performClick();
		waitFor(() -> l.getFooter().findViewById(R.id.xlistview_footer_progressbar).getVisibility() == View.GONE);
		assertEquals(10, rows(l));
		assertTrue(l.isShown());
		((EditText) s.findViewById(R.id.searchView)).setText("没有这本书");
		s.findViewById(R.id.searchBtn).performClick();
		waitFor(() -> s.findViewById(R.id.emptycontent).isShown());
	}

	@Test
	public void detailShowsBookCommentsAndTakesPraiseAndComments() throws Exception {
		as(login(newMobile()));
		// One user writes eleven comments on book 29, and a second user then reads and praises
		// them.
		for (int i = 1; i <= 11; i++) {
			String text = "评论" + i;
			call(h -> RequestManager.commentbook(h, 29, text));
		}
		People me = as(login(newMobile()));
		Intent cat = new Intent(RuntimeEnvironment.getApplication(), BookCategoryActivity.class).putExtra("name", "小说").putExtra("id", 3);
		BookCategoryActivity c = Robolectric.buildActivity(BookCategoryActivity.class, cat).setup().get();
		XListView cl = c.findViewById(R.id.booklist);
		waitFor(() -> rows(cl) > 0);
		int at = 0;
		// Finds book 29's position by scanning adapter items from position 1, since the list
		// header holds position 0.
		while (((BaseBookData) cl.getAdapter().getItem(at + 1)).getBkId() != 29)
			at++;
		cl.performItemClick(null, at + 1, 0);
		DetailedBookActivity d = follow(c, DetailedBookActivity.class);
		XListView l = d.findViewById(R.id.detaillist);
		// Row 0 is the book's info and comments start at adapter position 2, newest first. The
		// first page holds ten comments, giving 11 rows.
		waitFor(() -> rows(l) == 11);
		assertTrue(texts(d).contains("呐喊\n人民文学出版社\n鲁迅\n0\n《狂人日记》《孔乙己》《阿Q正传》等十四篇小说。\n精彩书评(11)\n"));
		assertEquals("评论11", ((ReviewBook) l.getAdapter().getItem(2)).content);
		l.getFooter().performClick();
		// The footer brings in the one remaining, oldest comment, at adapter position 12.
		waitFor(() -> rows(l) == 12);
		assertEquals("评论1", ((ReviewBook) l.getAdapter().getItem(12)).content);

		row(l, 0).findViewById(R.id.pariseBookIcon).performClick();
		waitFor(() -> db(x -> x.book(29).praisers.contains(me.uid)));
		// Row 1 is the newest comment, number 11, and its praise adds the uid to that comment's
		// praisers object.
		row(l, 1).findViewById(R.id.praiseBtn).performClick();
		waitFor(() -> db(x -> comment(x, 29, 11).optJSONObject("praisers").has("" + me.uid)));
		// The praise count in the book info goes from 0 to 1.
		assertTrue(texts(d).contains("呐喊\n人民文学出版社\n鲁迅\n1\n"));

		d.findViewById(R.id.locommententry).performClick();
		assertTrue(d.findViewById(R.id.locommentinput).isShown());
		// Tapping the content area folds the input back into the entry button.
		d.findViewById(R.id.contentLayout).performClick();
		assertTrue(d.findViewById(R.id.locommententry).isShown());
		d.findViewById(R.id.locommententry).performClick();
		// Sending with an empty input keeps the input open and reaches no server state.
		d.findViewById(R.id.sendcommentbtn).performClick();
		assertTrue(d.findViewById(R.id.locommentinput).isShown());
		((EditText) d.findViewById(R.id.commentinput)).setText("值得一读");
		d.findViewById(R.id.sendcommentbtn).performClick();
		// The new comment becomes number 12 on the server and is shown first in the list, at
		// adapter position 2.
		waitFor(() -> db(x -> x.book(29).comment) == 12);
		assertEquals("值得一读", comment(sServer.db, 29, 12).getString("content"));
		assertEquals("值得一读", ((ReviewBook) l.getAdapter().getItem(2)).content);
		assertTrue(texts(d).contains("精彩书评(12)"));
	}

	@Test
	public void scanAnIsbnAndUploadTheBook() throws Exception {
		People me = as(login(newMobile()));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.mainAddBtn).performClick();
		BarScanActivity scan = follow(main, BarScanActivity.class);
		UploadBookActivity u = scanned(scan, "9787500002246");
		waitFor(() -> "百年孤独".equals(text(u, R.id.reserveBookName)));
		// The category spinner is shown for this book so the uploader can choose one.
		assertTrue(u.findViewById(R.id.categorySpinner).isShown());
		u.findViewById(R.id.uploadStartBtn).performClick();
		// A missing rating is caught before any request is sent.
		assertEquals("请给书籍评星", toast());
		((RatingBar) u.findViewById(R.id.bookRatingBar)).setRating(4);
		((Spinner) u.findViewById(R.id.categorySpinner)).setSelection(4);
		((EditText) u.findViewById(R.id.priceView)).setText("15");
		u.findViewById(R.id.uploadStartBtn).performClick();
		MyBookshelfActivity shelf = nextAfterReply(u, MyBookshelfActivity.class);
		waitFor(() -> texts(shelf).contains("百年孤独"));
		Db.Copy c = db(x -> x.copy(me.uid, 32));
		assertEquals(1, c.status);
		assertEquals(1, c.sell);
		assertEquals(15, c.price, 0);
		// Spinner position 4 is stored as category id 7, and the rating of 4 is recorded per
		// uploader.
		assertEquals(7, db(x -> x.book(32).cid).intValue());
		// A price of 15 makes the copy for sale (sell 1) at that price, with status 1.
		assertEquals(4, db(x -> x.book(32).scores.get(me.uid)).intValue());

		// Scanning the same ISBN again reaches the shelf too, but the server refuses the duplicate
		// and a toast reports it.
		UploadBookActivity again = scanned(scan, "9787500002246");
		waitFor(() -> "百年孤独".equals(text(again, R.id.reserveBookName)));
		((RatingBar) again.findViewById(R.id.bookRatingBar)).setRating(2);
		again.findViewById(R.id.uploadStartBtn).performClick();
		nextAfterReply(again, MyBookshelfActivity.class);
		assertEquals("不能重复上传相同的书", toast());
		// An ISBN the server lacks leaves the upload screen empty and raises a toast.
		UploadBookActivity unknown = scanned(scan, "9780000000000");
		waitFor(() -> unknown.findViewById(R.id.emptycontent).isShown());
		assertEquals("书籍不存在", toast());
	}

	@Test
	public void typeATitleOnMyShelfAndUploadIt() throws Exception {
		People me = as(login(newMobile()));
		MyBookshelfActivity shelf = Robolectric.buildActivity(MyBookshelfActivity.class).setup().get();
		shelf.findViewById(R.id.rightTvBtn1).performClick();
		SearchResultActivity s = follow(shelf, SearchResultActivity.class);
		assertEquals("请输入书名或ISBN", ((EditText) s.findViewById(R.id.searchView)).getHint().toString());
		((EditText) s.findViewById(R.id.searchView)).setText("挪威的森林");
		s.findViewById(R.id.searchBtn).performClick();
		XListView l = s.findViewById(R.id.booklist);
		waitFor(() -> rows(l) == 1);
		assertEquals("添加", text(row(l, 0), R.id.rightBtn));
		row(l, 0).findViewById(R.id.rightBtn).performClick();
		UploadBookActivity u = follow(s, UploadBookActivity.class);
		waitFor(() -> "挪威的森林".equals(text(u, R.id.reserveBookName)));
		((RatingBar) u.findViewById(R.id.bookRatingBar)).setRating(3);
		((EditText) u.findViewById(R.id.priceView)).setText(".");
		u.findViewById(R.id.uploadStartBtn).performClick();
		assertEquals("输入参数不合法", toast());
		((EditText) u.findViewById(R.id.priceView)).setText("");
		// An empty price means the copy is not for sale: sell 0 and price 0. With no spinner
		// choice the stored category is 3.
		u.findViewById(R.id.uploadStartBtn).performClick();
		nextAfterReply(u, MyBookshelfActivity.class);
		Db.Copy c = db(x -> x.copy(me.uid, 33));
		assertEquals(0, c.sell);
		assertEquals(0, c.price, 0);
		assertEquals(3, db(x -> x.book(33).cid).intValue());
	}

	@Test
	public void reportWrongBookDataFromTheUploadScreen() throws Exception {
		People me = as(login(newMobile()));
		// Opened straight for book 10, not as an edit of an existing copy.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), UploadBookActivity.class).putExtra("bkid", 10).putExtra("isedit", false);
		UploadBookActivity u = Robolectric.buildActivity(UploadBookActivity.class, i).setup().get();
		waitFor(() -> u.findViewById(R.id.correctInfoBtn).isShown());
		assertEquals("管理", text(u, R.id.categoryTv));
		u.findViewById(R.id.correctInfoBtn).performClick();
		EditBookInfoActivity e = follow(u, EditBookInfoActivity.class);
		assertEquals("彼得·德鲁克", text(e, R.id.edit_book_author));
		((EditText) e.findViewById(R.id.edit_book_name)).setText("");
		e.findViewById(R.id.editBookInfoBtn).performClick();
		assertEquals("请填写正确的书籍名称", toast());
		((EditText) e.findViewById(R.id.edit_book_name)).setText("卓有成效的管理者(珍藏版)");
		e.findViewById(R.id.editBookInfoBtn).performClick();
		waitFor(e::isFinishing);
		assertEquals("非常感谢您的反馈,我们会在七天之内进行纠正的", toast());
		// The report is appended to the book's errors list with the new name, the category as its
		// shown text rather than an id, and the reporter's uid.
		JSONObject r = db(x -> last(x.book(10).ext, "errors"));
		assertEquals("卓有成效的管理者(珍藏版)", r.getString("bk_name"));
		assertEquals("管理", r.getString("cid"));
		assertEquals(me.uid, r.getInt("uid"));
	}

	@Test
	public void myBookshelfTabsAndTheirActions() throws Exception {
		People asker = certified(newMobile()), other = certified(newMobile());
		People me = as(login(newMobile()));
		// Three copies for me; the two reservations below take books 1 and 2 out of the idle tab,
		// so it shows only book 3.
		for (int bkid : new int[] { 1, 2, 3 })
			call(h -> RequestManager.uploadbook(h, bkid, 0, "0", 0));
		as(asker);
		call(h -> RequestManager.reservebook(h, me.uid, 1, "张三", asker.mobile, "上海市长宁区", 1, "周末见"));
		as(other);
		call(h -> RequestManager.reservebook(h, me.uid, 2, "李四", other.mobile, "上海市徐汇区", 0, ""));
		as(me);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.meBtn).performClick();
		main.findViewById(R.id.lowodeshujia).performClick();
		MyBookshelfActivity shelf = follow(main, MyBookshelfActivity.class);
		XListView l = shelf.findViewById(R.id.mybookshelflist);
		waitFor(() -> rows(l) == 1);
		assertTrue(texts(shelf).contains("解忧杂货店\n东野圭吾著\n漂流中...\n我的\n编辑\n删除\n"));

		row(l, 0).findViewById(R.id.rightBtn1).performClick();
		UploadBookActivity edit = follow(shelf, UploadBookActivity.class);
		waitFor(() -> "解忧杂货店".equals(text(edit, R.id.reserveBookName)));
		((EditText) edit.findViewById(R.id.priceView)).setText("9.5");
		((RatingBar) edit.findViewById(R.id.bookRatingBar)).setRating(5);
		edit.findViewById(R.id.uploadStartBtn).performClick();
		nextAfterReply(edit, MyBookshelfActivity.class);
		assertEquals(9.5, db(x -> x.copy(me.uid, 3).price), 0);
		row(l, 0).findViewById(R.id.rightBtn2).performClick();
		// Waits until the delete reply is queued on the screen's handler but not yet handled.
		while (!shelf.mNetHandler.hasMessages(MsgManager.id_delbook))
			Thread.sleep(10);
		// Holding the store's lock stalls the server's answer to the idle-tab request. While the
		// pending delete reply and the tab tap are processed, no network-error view may appear.
		synchronized (sServer.db) {
			shelf.findViewById(R.id.bookshelfIdleBtn).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(shelf.findViewById(R.id.networkerror).isShown());
		}
		// Once the lock is released, the reload request's reply arrives and the deleted copy
		// leaves the tab empty.
		while (!shelf.mNetHandler.hasMessages(MsgManager.id_getuserbooks))
			Thread.sleep(10);
		waitFor(() -> shelf.findViewById(R.id.emptycontent).isShown());
		assertNull(db(x -> x.copy(me.uid, 3)));

		shelf.findViewById(R.id.bookshelfcomfirnBtn).performClick();
		waitFor(() -> rows(l) == 2);
		assertTrue(texts(shelf).contains("三体\n" + asker.username + "想借\n碰面取书,快递到付亦可\nps:周末见\n我的\n取消\n同意\n"));
		// Row 0 here is the request for book 2: cancelling it removes that row and sets copy 2
		// back to status 1.
		row(l, 0).findViewById(R.id.rightBtn1).performClick();
		waitFor(() -> rows(l) == 1 && db(x -> x.copy(me.uid, 2).status) == 1);
		row(l, 0).findViewById(R.id.rightBtn2).performClick();
		// Agreeing opens a confirm dialog, and its second button confirms. Copy 1 then moves to
		// status 3, with face 1 from the request.
		ShadowDialog.getLatestDialog().findViewById(R.id.doubleBtn2).performClick();
		waitFor(() -> db(x -> x.copy(me.uid, 1).status) == 3 && rows(l) == 1);
		assertEquals(1, db(x -> x.copy(me.uid, 1).face).intValue());
		assertTrue(texts(shelf).contains("三体\n" + asker.username + "想借\n等待碰面取书\n"));

		shelf.findViewById(R.id.rightTvBtn3).performClick();
		assertTrue(shelf.findViewById(R.id.share_menu_lo).isShown());
		// Picking any share target closes the share menu.
		shelf.findViewById(R.id.share_weixin).performClick();
		assertFalse(shelf.findViewById(R.id.share_menu_lo).isShown());
		shelf.findViewById(R.id.rightTvBtn3).performClick();
		shelf.findViewById(R.id.share_qq_friend).performClick();
		assertFalse(shelf.findViewById(R.id.share_menu_lo).isShown());
	}

	@Test
	public void bookTrackListsTheBorrowersOfALentCopy() throws Exception {
		People borrower = certified(newMobile());
		// Runs as the borrower just logged in, so the city shown on the book's track is the
		// borrower's.
		call(h -> RequestManager.uploadpos(h, "苏州市", "120.58", "31.30"));
		People me = as(login(newMobile()));
		call(h -> RequestManager.uploadbook(h, 4, 0, "0", 0));
		as(borrower);
		call(h -> RequestManager.reservebook(h, me.uid, 4, "王五", borrower.mobile, "苏州市姑苏区", 1, ""));
		as(me);
		// Lend mode, lending confirmation, then the borrower's receipt of the order must come in
		// this order to give the book the track shown below.
		call(h -> RequestManager.setlendmode(h, 4, borrower.uid, 1));
		call(h -> RequestManager.confirmlent(h, 4, borrower.uid, me.uid));
		as(borrower);
		String order = call(h -> RequestManager.getorders(h, 0, 0)).getJSONArray("item").getJSONObject(0).getString("order_num");
		call(h -> RequestManager.confirmconsigned(h, me.uid, 4, order));
		as(me);
		MyBookshelfActivity shelf = Robolectric.buildActivity(MyBookshelfActivity.class).setup().get();
		// The lent copy has left the idle tab, which is empty, and appears under the gone tab.
		waitFor(() -> shelf.findViewById(R.id.emptycontent).isShown());
		shelf.findViewById(R.id.bookshelfGoneBtn).performClick();
		XListView l = shelf.findViewById(R.id.mybookshelflist);
		waitFor(() -> rows(l) == 1);
		assertEquals("轨迹", text(row(l, 0), R.id.rightBtn2));
		row(l, 0).findViewById(R.id.rightBtn2).performClick();
		BookLineActivity line = follow(shelf, BookLineActivity.class);
		XListView ll = line.findViewById(R.id.booklist);
		int praise = db(x -> x.book(4).praisers.size());
		// The track screen shows one borrower row and the book's praise count as read from the
		// store.
		waitFor(() -> rows(ll) == 1 && ("" + praise).equals(text(line, R.id.pariseBookTv)));
		assertTrue(texts(line).contains(borrower.username + "\n" + AppUtils.toTimes("" + Db.now()) + "\n苏州市\n"));
		line.findViewById(R.id.pariseBookBtn).performClick();
		// The shown count rises by one at once, before the server's record of the praise is
		// checked.
		assertEquals("" + (praise + 1), text(line, R.id.pariseBookTv));
		waitFor(() -> db(x -> x.book(4).praisers.contains(me.uid)));
	}

	@Test
	public void friendsBookshelfFromChatListsTheirCopies() throws Exception {
		People friend = login(newMobile());
		for (int bkid : new int[] { 5, 6 })
			call(h -> RequestManager.uploadbook(h, bkid, 0, "0", 0));
		as(login(newMobile()));
		// The friend's uid is passed as a string extra.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("fname", friend.username).putExtra("fuid", "" + friend.uid);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
		chat.findViewById(R.id.friendInfoBtn).performClick();
		FriendBookshelfActivity f = follow(chat, FriendBookshelfActivity.class);
		XListView l = f.findViewById(R.id.friendBookshelflist);
		waitFor(() -> rows(l) == 2);
		assertTrue(texts(f).contains("穆斯林的葬礼\n霍达著\n漂流中...\n借入\n追风筝的人\n"));
		row(l, 0).findViewById(R.id.rightBtn2).performClick();
		Intent reserve = shadowOf(f).getNextStartedActivity();
		assertEquals(ReserveBookActivity.class.getName(), reserve.getComponent().getClassName());
		assertEquals(6, ((BaseBookData) reserve.getParcelableExtra("bdata")).getBkId());
	}

	@Test
	public void nearbyBooksComeFromPeopleNearOrFromRecommendations() throws Exception {
		// The latitude gains a per-run offset from nanoTime, in thousandths of a degree.
		double lat0 = -44 + (System.nanoTime() % 1000) / 1000.0, lng0 = 171.5;
		double[] away = { 0.0001, 0.0002, 0.0003, 0.0014, 0.0027 };	// 11 to 300 metres
		for (int p = 0; p < away.length; p++) {
			People u = login(newMobile());
			// Users 0 to 2 upload nothing, user 3 uploads books 14 to 19 (six copies) and user 4
			// uploads book 14 (one copy).
			for (int bkid = 14; p >= 3 && bkid < (p == 3 ? 20 : 15); bkid++) {
				int b = bkid;
				call(h -> RequestManager.uploadbook(h, b, 0, "0", 0));
			}
			UploadInfo up = new UploadInfo();
			up.setUserID("" + u.uid);
			up.setPoint(new LatLonPoint(lat0 + away[p], lng0));
			NearbySearch.getInstance(RuntimeEnvironment.getApplication()).uploadNearbyInfoAsyn(up);
		}
		as(login(newMobile()));
		fix(lat0, lng0);
		String ip = MainApplication.sIp, domain = MainApplication.sDomain;
		// An address on port 1 makes the first load fail, so the network-error view appears. The
		// real addresses are restored before the retry tap.
		MainApplication.sIp = MainApplication.sDomain = "127.0.0.1:1";
		ActivityController<NearBookActivity> failed = Robolectric.buildActivity(NearBookActivity.class).setup();
		NearBookActivity f = failed.get();
		waitFor(() -> f.findViewById(R.id.networkerror).isShown());
		MainApplication.sIp = ip;
		MainApplication.sDomain = domain;
		f.findViewById(R.id.networkerror).performClick();
		XListView fl = f.findViewById(R.id.booklist);
		// The retry shows the six copies of the nearer user first, and the footer adds the farther
		// user's one copy for 7.
		waitFor(() -> rows(fl) == 6);
		fl.getFooter().performClick();
		waitFor(() -> rows(fl) == 7);
		// The screen is destroyed so it stops before the location is moved.
		failed.pause().stop().destroy();

		double lat = -45 + (System.nanoTime() % 1000) / 1000.0, lng = 170.5;
		People near = login(newMobile());
		call(h -> RequestManager.uploadbook(h, 11, 0, "0", 0));
		fix(lat, lng);
		ActivityController<NearBookActivity> alone = Robolectric.buildActivity(NearBookActivity.class).setup();
		XListView rl = alone.get().findViewById(R.id.booklist);
		waitFor(() -> rows(rl) > 0);
		// Rows appear at this new spot, yet none is a copy lent by near.
		for (int r = 0; r < rows(rl); r++)
			assertTrue(((NearBookData) rl.getAdapter().getItem(r + 1)).getLuid() != near.uid);
		alone.pause().stop().destroy();

		as(login(newMobile()));
		// About 22 metres from where near's screen was opened, so near's book 11 is the only row
		// and is labelled as within 100 metres.
		fix(lat + 0.0002, lng);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.findBtn).performClick();
		main.findViewById(R.id.lonearbook).performClick();
		NearBookActivity n = follow(main, NearBookActivity.class);
		XListView l = n.findViewById(R.id.booklist);
		waitFor(() -> rows(l) == 1);
		assertTrue(texts(n).contains("影响力\n" + near.username + "\n100米以内\n借入\n"));
		n.finish();

		// With GPS off, no fix can be had and the screen reports the failure in a dialog.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Robolectric.buildActivity(NearBookActivity.class).setup();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message) != null);
		assertEquals("定位失败，请重试。", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message)).getText().toString());
	}

	/** The platform location service holds a fresh GPS fix at lat/lng. */
	static void fix(double lat, double lng) {
		Location at = new Location(LocationManager.GPS_PROVIDER);
		at.setLatitude(lat);
		at.setLongitude(lng);
		// Stamped with the current time so the fix counts as fresh. The provider is enabled first,
		// then given this as its last known location.
		at.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at);
	}

	/** The camera stand-in reads isbn; the screen it opens. */
	static UploadBookActivity scanned(BarScanActivity scan, String isbn) {
		// The scanner view is the first child of the screen's content view; scan returns true once
		// it accepts the result.
		ViewGroup content = scan.findViewById(android.R.id.content);
		assertTrue(((ZBarScannerView) content.getChildAt(0)).scan(new Result(isbn, BarcodeFormat.ISBN13)));
		return follow(scan, UploadBookActivity.class);
	}

	/** A new user, logged in, with the real-name certification a reservation needs. */
	static People certified(String mobile) throws Exception {
		People p = login(mobile);
		// Certification is sent as the user just logged in.
		call(h -> RequestManager.certification(h, "110105199003072012", "林小雨"));
		return p;
	}

	/**
	 * Makes p the app's current user for the screens and calls that follow, and returns p so it
	 * can be chained.
	 */
	static People as(People p) {
		DataManager.myinfo = p;
		return p;
	}

	/**
	 * Runs f under the monitor of sServer.db, the same lock the shelf test holds to stall the
	 * server, so a read never interleaves with the server's writes.
	 */
	static <T> T db(Function<Db, T> f) {
		synchronized (sServer.db) {
			return f.apply(sServer.db);
		}
	}

	/**
	 * cid is 1-based, so comment 1 is index 0 of the comments array. A JSON failure becomes an
	 * AssertionError so this can be called inside a Function lambda.
	 */
	static JSONObject comment(Db d, int bkid, int cid) {
		try {
			return d.book(bkid).ext.getJSONArray("comments").getJSONObject(cid - 1);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static JSONObject last(JSONObject ext, String key) {
		try {
			// Returns the last element of the array under key, such as the newest error report.
			return ext.getJSONArray(key).getJSONObject(ext.getJSONArray(key).length() - 1);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Like next, once the screen has started something after a reply. */
	static <T extends Activity> T nextAfterReply(Activity from, Class<T> c) {
		// A one-slot array lets the waiting lambda hand back the started intent, since captured
		// locals must be effectively final.
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(c.getName(), i[0].getComponent().getClassName());
		return Robolectric.buildActivity(c, i[0]).setup().get();
	}

	/** Data rows of a list (its header and footer left out). */
	static int rows(ListView l) {
		// An unset adapter counts as 0 rows. The adapter count includes the header and footer
		// views, so those are subtracted.
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** The view of data row i (laid out). */
	static View row(ListView l, int i) {
		// Maps data row i to its child view past the headers and the first visible position; a row
		// that is not laid out gives null.
		return l.getChildAt(i + l.getHeaderViewsCount() - l.getFirstVisiblePosition());
	}

	/**
	 * n runs from 1 to 5 and picks star n; the result is the drawable resource the star's image
	 * was created from.
	 */
	static int star(View row, int n) {
		int[] ids = { R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5 };
		return shadowOf(((ImageView) row.findViewById(ids[n - 1])).getDrawable()).getCreatedFromResId();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
