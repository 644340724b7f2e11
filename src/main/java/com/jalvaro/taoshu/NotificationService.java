package com.jalvaro.taoshu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls for notifications on its own thread. It adds the returned counts to the stored profile,
 * then updates the system notification, the app badge and the listeners.
 */
public class NotificationService extends Service
{
	private static ArrayList<NotificationListener> sListeners;
	private static NotificationMsg sMsg;
	
	private static Notification sNotification;
	private static boolean sRunning = true;
	private static boolean sIsScreenLock = false;
	
	private enum IgnoreState_E
	{
		None,
		Yes,
		No
	};
	/**
	 * Stays None until SetIgnoreFirstNotification is called. Yes suppresses showing the next
	 * non-empty result and then becomes No, so at most one result is skipped.
	 */
	private static IgnoreState_E sIgnoreState = IgnoreState_E.None;
	/**
	 * Minimum gap in ms between polls. It resets to 10 s after new items and grows by 10 s per
	 * empty poll, up to 100 s (10000, 20000 ... 100000).
	 */
	private static int mSleepTime = 10000;
	private static long mLastExtTime = 0; 
	private Thread mThread;
	
	public static void SetIgnoreFirstNotification()
	{
		if( sIgnoreState == IgnoreState_E.None )
		{
			sIgnoreState = IgnoreState_E.Yes;
			// A zero gap makes the next loop pass poll at once.
			mSleepTime = 0;
		}
	}
	
	public static void SetListener(NotificationListener listener)
	{
		if(sListeners == null) sListeners = new ArrayList<NotificationListener>();
		sListeners.add(listener);
	}
	
	public static void RemoveListener(NotificationListener listener)
	{
		if(sListeners != null) sListeners.remove(listener);
	}
	
	public static void SetScreenLockState(boolean state)
	{
		sIsScreenLock = state;
	}
	
	public static void Pause()
	{
		sRunning = false;
	}
	
	public static void Start()
	{
		sRunning = true;
	}
	
	private static Handler sHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(msg.obj != null && msg != null)
			{
				try 
				{
					if(msg.what == MsgManager.id_getnotification)
					{
						String response = (String)msg.obj;
						// Each poll's counts are added to the stored totals rather than replacing
						// them.
						sMsg = (NotificationMsg)AppUtils.ParseJsonObject("com.jalvaro.taoshu.NotificationMsg", new JSONObject(response));
						
						if( DataManager.myinfo != null )
						{
							int count = 0;
							if( sMsg != null )
							{
								count = sMsg.Count();
								
								DataManager.myinfo.mNotificationMsg.book += sMsg.book;
								DataManager.myinfo.mNotificationMsg.expire += sMsg.expire;
								DataManager.myinfo.mNotificationMsg.msg += sMsg.msg;
								DataManager.myinfo.mNotificationMsg.order += sMsg.order;
								DataManager.myinfo.mNotificationMsg.sell += sMsg.sell;
								DataManager.myinfo.mNotificationMsg.cloudpush += sMsg.cloudpush;
								
								// Saved after every parsed result, even when all counts are zero.
								AppUtils.SaveObj(MainApplication.scontext, "people", DataManager.myinfo);
							}
							
							if(count > 0)
							{
								mSleepTime = 10000;
								
								// The notification and badge show the running total, not just this
								// poll's new items.
								count = DataManager.myinfo.mNotificationMsg.Count();
								// A skipped first result still updates the badge.
								if( sIgnoreState != IgnoreState_E.Yes ) showNotification(count);
								else sIgnoreState = IgnoreState_E.No;
								
								ShortcutBadger.applyCount(MainApplication.scontext,count);
							}
							else
							{
								// No new items, so the next poll waits longer.
								dynamicAdjustSleepTime();
							}
							
							if(sListeners != null)
							{
								for(int i = 0; i < sListeners.size(); i++)
								{
									NotificationListener listener = sListeners.get(i);
									if(listener != null) listener.onGetMsg(DataManager.myinfo.mNotificationMsg);
								}
							}
						}
					}
				} 
				catch (InstantiationException e) 
				{
					e.printStackTrace();
				} 
				catch (IllegalAccessException e) 
				{
					e.printStackTrace();
				} 
				catch (ClassNotFoundException e) 
				{
					e.printStackTrace();
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	@SuppressWarnings("deprecation")
	private static void showNotification(int count)
	{
		if(count > 0)
		{
			NotificationManager nm = (NotificationManager) MainApplication.scontext.getSystemService(Context.NOTIFICATION_SERVICE);
			
			if(sNotification != null)
			{
				// Id 2 is cancelled and reposted, so at most one of these notifications is shown.
				nm.cancel(2);
				sNotification = null;
			}
			
			Intent intent = new Intent(MainApplication.scontext, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for every
			// post.
			PendingIntent pi = PendingIntent.getActivity(MainApplication.scontext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			String alert = "您有" + count + "条未读消息";
			NotificationCompat.Builder compat = new NotificationCompat.Builder(MainApplication.scontext);
			compat.setContentTitle(MainApplication.scontext.getString(R.string.app_name))
			.setTicker(alert)
			.setContentIntent(pi)
			.setSmallIcon(R.drawable.ic_noti)
			.setContentText(alert)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true);
			
			sNotification = compat.getNotification();
			nm.notify(2, sNotification);
		}
	}
	
	@Override
	public void onCreate() 
	{
		// getMsg loops forever. The thread ends only when it is interrupted or an IOException
		// escapes.
		mThread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					getMsg();
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		});
		mThread.start();
	}
	
	@Override
	public void onDestroy() 
	{
		// The polling thread sleeps between polls, so the interrupt ends it.
		mThread.interrupt();
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	// No polling before 8 o'clock in the morning
	private static boolean isTimeout()
	{
		long time = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		boolean timeout = (hour < 8);

		return timeout;
	}
	private static void getMsg() throws InterruptedException, IOException
	{
		while (true) 
		{
			boolean timeout = isTimeout();
			// Logged out, screen locked or before 8:00: the loop waits 10 s and checks again
			// without polling.
			if (!(DataManager.Islogined()) || sIsScreenLock || timeout) 
			{
				Thread.sleep(10000);
				continue;
			}
			long curTime = System.currentTimeMillis();
			// The loop ticks every 10 ms but polls only after mSleepTime has passed. With 30000, a
			// poll at t means the next comes at about t + 30 s.
			if(curTime - mLastExtTime > mSleepTime)
			{
				// The timestamp advances even while paused, so Start waits for the next window
				// instead of polling at once.
				mLastExtTime = curTime;
				
				// Pause only skips requests; the loop and its timing keep running.
				if(sRunning) RequestManager.getnotification(sHandler);
			}
			Thread.sleep(10);
		}
	}
	
	private static void dynamicAdjustSleepTime()
	{
		if(mSleepTime < 100000)
		{
			mSleepTime += 10000;
		}
	}
}
