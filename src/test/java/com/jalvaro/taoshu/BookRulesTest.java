package com.jalvaro.taoshu;

import static com.jalvaro.taoshu.BookJobsTest.as;
import static com.jalvaro.taoshu.BookJobsTest.certified;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules the book jobs rest on, through the app's own requests: copy status moves, paging, duplicates, praise, not-found. */
public class BookRulesTest extends ServerTestBase {

	@Test
	public void aCopyMovesIdleRequestedAcceptedAndBackOnlyByItsRules() throws Exception {
		People asker = certified(newMobile());
		People me = as(login(newMobile()));
		call(h -> RequestManager.uploadbook(h, 13, 0, "0", 0));
		as(asker);
		assertEquals(13, item(call(h -> RequestManager.searchbook(h, "自卑与超越", 0)), 0).getInt("bkid"));
		assertEquals("" + me.uid, item(call(h -> RequestManager.getrecommbooks(h, 50)), 0).getString("luid"));
		call(h -> RequestManager.reservebook(h, me.uid, 13, "赵六", asker.mobile, "杭州市西湖区", 0, "请用顺丰"));
		as(me);
		assertEquals(10012, code(call(h -> RequestManager.editbook(h, 13, 1, "5"))));
		assertEquals(10007, code(call(h -> RequestManager.delbook(h, 13))));
		assertEquals(10014, code(call(h -> RequestManager.refuselend(h, me.uid, 13, "自卑与超越", ""))));
		JSONObject request = item(call(h -> RequestManager.getUserBooks(h, "" + me.uid, 2, 0)), 0);
		assertEquals("" + asker.uid, request.getString("buid"));
		assertEquals("请用顺丰", request.getString("remarks"));
		assertEquals(0, code(call(h -> RequestManager.setlendmode(h, 13, asker.uid, 0))));
		assertEquals(0, item(call(h -> RequestManager.getUserBooks(h, "" + me.uid, 3, 0)), 0).getInt("face"));
		assertEquals(10007, code(call(h -> RequestManager.setlendmode(h, 13, asker.uid, 1))));
		assertEquals(0, code(call(h -> RequestManager.refuselend(h, asker.uid, 13, "自卑与超越", ""))));
		assertEquals(0, items(call(h -> RequestManager.getUserBooks(h, "" + me.uid, 3, 0))).length());
		assertEquals("0", item(call(h -> RequestManager.getUserBooks(h, "" + me.uid, 1, 0)), 0).getString("buid"));
		assertEquals(10014, code(call(h -> RequestManager.refuselend(h, asker.uid, 13, "自卑与超越", ""))));
		assertEquals(10007, code(call(h -> RequestManager.setlendmode(h, 13, asker.uid, 1))));
		as(asker);
		assertEquals(0, items(call(h -> RequestManager.getorders(h, 0, 0))).length());

		as(me);
		assertEquals(0, code(call(h -> RequestManager.delbook(h, 13))));
		assertEquals(10010, code(call(h -> RequestManager.delbook(h, 13))));
		as(asker);
		assertEquals(0, items(call(h -> RequestManager.getUserBooks(h, "" + me.uid, 0, 0))).length());
		JSONArray found = items(call(h -> RequestManager.searchbook(h, "自卑与超越", 0)));
		for (int i = 0; i < found.length(); i++)
			assertTrue(found.getJSONObject(i).getInt("uid") != me.uid);
		JSONArray recomm = items(call(h -> RequestManager.getrecommbooks(h, 50)));
		for (int i = 0; i < recomm.length(); i++)
			assertTrue(recomm.getJSONObject(i).getInt("luid") != me.uid);
	}

	@Test
	public void listsComeTenAPageAndOneCopyPerUserPerBook() throws Exception {
		People me = as(login(newMobile()));
		for (int bkid = 1; bkid <= 11; bkid++) {
			int b = bkid;
			call(h -> RequestManager.uploadbook(h, b, 1, "8", 0));
		}
		assertEquals(10019, code(call(h -> RequestManager.uploadbook(h, 11, 0, "0", 0))));
		assertEquals(10010, code(call(h -> RequestManager.uploadbook(h, 999, 0, "0", 0))));
		JSONObject first = call(h -> RequestManager.getUserBooks(h, "" + me.uid, 1, 0));
		assertEquals(10, items(first).length());
		assertEquals(11, item(first, 0).getInt("bkid"));
		assertEquals(1, items(call(h -> RequestManager.getUserBooks(h, "" + me.uid, 1, 10))).length());
		assertEquals(0, items(call(h -> RequestManager.getUserBooks(h, "" + me.uid, 0, 11))).length());
		as(login(newMobile()));
		assertEquals(10, items(call(h -> RequestManager.getUserBooks(h, "" + me.uid, 0, 0))).length());
		assertEquals(0, items(call(h -> RequestManager.getbooks(h, 3, 100))).length());
	}

	@Test
	public void praiseTogglesForThatUserOnlyAndScoresMoveTheStars() throws Exception {
		People a = login(newMobile()), b = login(newMobile());
		as(a);
		int before = call(h -> RequestManager.getbookcpcount(h, 15)).getInt("praise");
		call(h -> RequestManager.praisebook(h, 15, 1));
		call(h -> RequestManager.commentbook(h, 16, "适合大人读"));
		assertEquals(1, call(h -> RequestManager.getbook(h, 15)).getInt("isprasied"));
		as(b);
		JSONObject other = call(h -> RequestManager.getbookcpcount(h, 15));
		assertEquals(before + 1, other.getInt("praise"));
		assertEquals(0, other.getInt("ispraised"));
		assertEquals(0, call(h -> RequestManager.getbook(h, 15)).getInt("isprasied"));
		int cid = item(call(h -> RequestManager.getbookcmnt(h, 16, 0)), 0).getInt("cid");
		call(h -> RequestManager.praisecmnt(h, 16, cid, 1));
		assertEquals(1, item(call(h -> RequestManager.getbookcmnt(h, 16, 0)), 0).getInt("ispraised"));
		as(a);
		JSONObject mine = item(call(h -> RequestManager.getbookcmnt(h, 16, 0)), 0);
		assertEquals(1, mine.getInt("praise"));
		assertEquals(0, mine.getInt("ispraised"));
		call(h -> RequestManager.praisebook(h, 15, 0));
		assertEquals(before, call(h -> RequestManager.getbookcpcount(h, 15)).getInt("praise"));

		call(h -> RequestManager.scorebook(h, 31, 1));
		assertEquals((8.2 + 2) / 2, score(31), 1e-9);
		as(b);
		call(h -> RequestManager.scorebook(h, 31, 5));
		assertEquals((8.2 + 2 + 10) / 3, score(31), 1e-9);
	}

	@Test
	public void unknownBooksAndCopiesAnswerNotFound() throws Exception {
		as(login(newMobile()));
		assertEquals(10010, code(call(h -> RequestManager.getbookByISBN(h, "9780000000000"))));
		assertEquals(10010, code(call(h -> RequestManager.getbookByTag(h, "没有这本书"))));
		assertEquals(22, call(h -> RequestManager.getbookByTag(h, "9787500001546")).getInt("bkid"));
		assertEquals(21, call(h -> RequestManager.getbookByTag(h, "万历")).getInt("bkid"));
		assertEquals(10010, code(call(h -> RequestManager.getbookcpcount(h, 999))));
		assertEquals(10010, code(call(h -> RequestManager.getbookline(h, 7, 0))));
		assertEquals(10010, code(call(h -> RequestManager.editbook(h, 7, 0, "0"))));
		BorrowBookData missing = new BorrowBookData();
		missing.setBkId(999);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailedBookActivity.class).putExtra("bdata", missing);
		Robolectric.buildActivity(DetailedBookActivity.class, i).setup();
		waitFor(() -> toast().equals("获取书籍详细信息失败"));
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		assertEquals("书籍不存在", ((TextView) shown.get(shown.size() - 2).getView().findViewById(R.id.toastText)).getText().toString());
	}

	static double score(int bkid) throws Exception {
		for (int p = 0; p < 3; p++) {
			int start = p * 10;
			JSONArray page = items(call(h -> RequestManager.getbooks(h, 3, start)));
			for (int i = 0; i < page.length(); i++)
				if (page.getJSONObject(i).getInt("bkid") == bkid) return page.getJSONObject(i).getDouble("score");
		}
		throw new AssertionError("book " + bkid + " not listed");
	}

	static int code(JSONObject reply) throws Exception {
		return reply.getInt("code");
	}

	static JSONArray items(JSONObject reply) throws Exception {
		return reply.getJSONArray("item");
	}

	static JSONObject item(JSONObject reply, int i) throws Exception {
		return items(reply).getJSONObject(i);
	}
}
