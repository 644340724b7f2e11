/*
 * Keeps an in-memory map of friend chat summaries, keyed by the friend's uid as a string, and
 * mirrors it in a SQLite table for the logged-in user; each friend's chat history goes in its own
 * table. Init must run first, because it stores the Context that every later database call uses
 * and loads the summary table into the map. Add and SaveChatHistory both end in UpdateMsgInfo,
 * which chooses update or insert by looking in the map, so the map and the table must stay in
 * step. Each method opens the database, does its work and closes it.
 */
package com.jalvaro.taoshu;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class FriendManager 
{
	/**
	 * Null until Init runs, and replaced by a new instance on every Init call; Add,
	 * SaveChatHistory and UpdateMsgInfo use it without a null check.
	 */
	public static MyFriends mMyFriends   = null;
	private static Context  sContext     = null;
	
	/**
	 * Table names include DataManager.myinfo.uid, so the current user must be set first; for uid
	 * 42 the summary table is friends_42. If two rows share a fuid, the last one read wins in the
	 * map.
	 */
	public static void Init(Context ctx)
	{
		sContext = ctx;
	
		mMyFriends = new MyFriends();
		SQLiteDatabase db = ctx.openOrCreateDatabase("com.jalvaro.taoshu.db", Context.MODE_PRIVATE, null);
		String tname = "friends_" + DataManager.myinfo.uid;
		String sql = "create table if not exists " + tname + 
				" (id integer primary key autoincrement," + 
				" username text," +
				" headurl text," + 
				" msgcount integer," + 
                " msgid integer," +  
				" fuid integer," + 
				" content text," + 
				" date integer)";
		db.execSQL(sql);
		Cursor c = db.rawQuery("select * from "+  tname, new String [] {});
		while(c.moveToNext())
		{
			MyMsgInfo p = new MyMsgInfo();
			p.username = c.getString(c.getColumnIndex("username"));
			p.headurl = c.getString(c.getColumnIndex("headurl"));
			p.msgcount = c.getInt(c.getColumnIndex("msgcount"));
			p.msgid = c.getInt(c.getColumnIndex("msgid"));
			p.fuid = c.getInt(c.getColumnIndex("fuid"));
			p.content = c.getString(c.getColumnIndex("content"));
			p.date = c.getInt(c.getColumnIndex("date"));
			mMyFriends.mMap.put(String.valueOf(p.fuid), p);
		}
		c.close();
		db.close();
	}
	
	public static void Add(UserInfo ui)
	{
		if(ui == null) return;
		if(mMyFriends.mMap.containsKey(String.valueOf(ui.uid))) return;
		MyMsgInfo info = new MyMsgInfo();
		info.username = ui.username;
		info.headurl = ui.headurl;
		info.fuid = ui.uid;
		info.msgcount = 0;
		info.content = "";
		info.date = (int)(System.currentTimeMillis()/1000);
		info.msgid = 0;
		// The uid was not in the map, so UpdateMsgInfo takes its insert branch and adds the entry
		// to both the map and the table.
		UpdateMsgInfo(info);
	}
    
	public static String GetNameByUid(String fuid){
		if(mMyFriends != null && mMyFriends.mMap != null){
			MyMsgInfo info = mMyFriends.mMap.get(fuid);
			if(info != null){
				return info.username;
			}
		}
		return "未知";
	}
	
	public static void Remove(int uid)
	{
	}
	
	public static void SaveChatHistory(String touid, FMessage fmsg)
	{
		SQLiteDatabase db = sContext.openOrCreateDatabase("com.jalvaro.taoshu.db", Context.MODE_PRIVATE, null);
		// There is one history table per pair of users, created on the first save: user 42
		// chatting with friend 7 uses chathistory_7_42.
		String tname = "chathistory_"+ touid +"_" + DataManager.myinfo.uid;
		String sql = "create table if not exists " + tname +
			    " (id integer primary key autoincrement," +
			    " uid integer," + 
			    " msgid integer," +
				" head_url text," +
				" content text," +
				" date integer," +
				" start_date integer," +
				" send_state integer)";
		db.execSQL(sql);
		ContentValues cv = new ContentValues();
		// Integer.parseInt throws NumberFormatException if fuid is not a decimal integer, and this
		// happens before anything is inserted.
		cv.put("uid", Integer.parseInt(fmsg.fuid));
		cv.put("msgid", fmsg.msgid);
		cv.put("head_url", fmsg.head_url);
		cv.put("content", fmsg.content);
		cv.put("date", fmsg.date);
		cv.put("start_date", fmsg.start_date);
		cv.put("send_state", fmsg.send_State);
		// SQLiteDatabase.insert returns -1 on failure, and that value is still stored as the
		// rowid.
		long rowid = db.insert(tname, null, cv);
		fmsg.rowid = rowid;
		db.close();
		// Only friends already in the map get their summary's content, msgid and date refreshed;
		// msgcount is left as it is.
		MyMsgInfo mmi = mMyFriends.mMap.get(touid);
		if(mmi != null)
		{
			mmi.content = fmsg.content;
			mmi.msgid = fmsg.msgid;
			mmi.date = fmsg.date;
			UpdateMsgInfo(mmi);
		}
	}
	
	public static void UpdateChatHistory(String touid, FMessage fmsg)
	{
		SQLiteDatabase db = sContext.openOrCreateDatabase("com.jalvaro.taoshu.db", Context.MODE_PRIVATE, null);
		String tname = "chathistory_"+ touid +"_" + DataManager.myinfo.uid;
		ContentValues cv = new ContentValues();
		cv.put("send_state", fmsg.send_State);
		// Rows are matched by date rather than id, so every message in this history with the same
		// date value gets the new send state.
		db.update(tname, cv, "date = ?", new String[]{String.valueOf(fmsg.date)});
		db.close();
	}
	
	/*
	 * 更新点对点聊天消息
	 */
	public static void UpdateMsgInfo(MyMsgInfo mmi)
	{
		if(mmi == null) return;
		SQLiteDatabase db = sContext.openOrCreateDatabase("com.jalvaro.taoshu.db", Context.MODE_PRIVATE, null);
		String tname = "friends_" + DataManager.myinfo.uid;
		ContentValues cv = new ContentValues();
		cv.put("username", mmi.username);
		cv.put("headurl", mmi.headurl);
		cv.put("msgcount", mmi.msgcount);
		cv.put("msgid", mmi.msgid);
		cv.put("fuid", mmi.fuid);
		cv.put("content", mmi.content);
		cv.put("date", mmi.date);
		// The map, not the table, decides the branch: a friend present in the table but missing
		// from the map would be inserted again as a second row.
		if(mMyFriends.mMap.containsKey(String.valueOf(mmi.fuid)))
		{
			db.update(tname, cv, "fuid = ?", new String[]{String.valueOf(mmi.fuid)});
		}
		else
		{		
			mMyFriends.mMap.put(String.valueOf(mmi.fuid), mmi);
			db.insert(tname, null, cv);
		}
		db.close();
	}
	
	/*
	 * 获取点对点聊天历史记录
	 */
	public static ArrayList<FMessage> GetChatHistory(String fuid, int offset)
	{
		ArrayList<FMessage> fml = new ArrayList<FMessage>();
		SQLiteDatabase db = sContext.openOrCreateDatabase("com.jalvaro.taoshu.db", Context.MODE_PRIVATE, null);
		String tname = "chathistory_"+ fuid +"_" + DataManager.myinfo.uid;
		String sql = "create table if not exists " + tname +
			    " (id integer primary key autoincrement," +
			    " uid integer," + 
			    " msgid integer," +
				" head_url text," +
				" content text," +
				" date integer," +
				" start_date integer," +
				" send_state integer)";
		// Creating the table here means that an unknown friend's history comes back as an empty
		// list instead of an SQL error.
		db.execSQL(sql);
		// Newest first, ten per page: offset 0 returns the ten highest ids and offset 10 the next
		// ten; the last page may be shorter.
		sql = "select * from "+ tname + " order by id desc limit " + String.valueOf(offset) + ", 10";
		Cursor c = db.rawQuery(sql, new String [] {});
		while(c.moveToNext())
		{
			FMessage fms = new FMessage();
			fms.fuid = String.valueOf(c.getInt(c.getColumnIndex("uid")));
			fms.msgid = c.getInt(c.getColumnIndex("msgid"));
			fms.head_url = c.getString(c.getColumnIndex("head_url"));
			fms.content = c.getString(c.getColumnIndex("content"));
			fms.date = c.getInt(c.getColumnIndex("date"));
			fms.start_date = c.getInt(c.getColumnIndex("start_date"));
			fms.send_State = c.getInt(c.getColumnIndex("send_state"));
			fml.add(fms);
		}
		c.close();
		db.close();
		return fml;
	}

	public static void Clear()
	{
        // Only the map is emptied; the tables keep their rows, and Init loads them again.
        if(mMyFriends != null && mMyFriends.mMap != null) mMyFriends.mMap.clear();
	}
}
