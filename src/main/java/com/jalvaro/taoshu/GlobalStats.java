/*
 * Names the user actions reported to statistics. Stats passes the constant's name, from the enum's
 * default toString, to RequestManager.statistics along with the caller's Handler. Renaming a
 * constant therefore changes the event string that is reported, and the grouping comments mark
 * which screen each group of constants belongs to.
 */
package com.jalvaro.taoshu;

import android.os.Handler;

public class GlobalStats {
	public enum EventType {
		// MAIN HOT
		MainHot,
		// MAIN MSG
		MainMsg,
		// MAIN FIND
		MainFind,
		// MAIN MY
		MainMy,

		// SEARCH_ACTIVITY
		MainSearch, MainScanUpload, MainSearchUpload, 
		// BANNER
		Banner1, Banner2, Banner3,
		// CATEGORY
		Category1, Category2, Category3, Category4, Category5, Category6, Category7, Category8 
		// FRIENDS_FRAG
		, Chat,
		// NEARBY_FRAG
		Nearby,
		// SHOP_FRAG
		Shop,
		// MY_SETTING_ACTVITY
		Portrait, NickName, Credit, BorrowRecord, LendRecord, BuyRecord, SellRecord, Bookshlf, Order, Wallet, Coupon, Permission1, Permission2, Permission3, Invite1, Invite2, Invite3, Invite4, Invite5, Invite6,
		// USER_RECHARGE_ACTVITY
		Recharge, ConfirmRecharge,
		// BOOK_DETAILACTIVITY
		Djhs, Renew, Buy, Borrow, ConfirmBorrow, Comment, Yhtz, Praise, PraiseComment, Pmqs,
		// WEL_ACTVITY
		Login, Quit,
		// SETTINGS_ACTVITY
		UpdateStart, UpdateFail, UpdateSuccess
	}

	public static void Stats(Handler handler, EventType et) {
		RequestManager.statistics(handler, et.toString());
	}
}
