/*
 * Fetches an APK through the system DownloadManager into the public Downloads folder, checks it
 * and starts installation. The constructor registers a download-complete receiver on the
 * application context. Start records the expected MD5 and the reply handler and enqueues the
 * request. On the first completion broadcast it receives, the receiver unregisters itself and
 * checks this download's status. On success it verifies the file and either opens the installer or
 * posts id_md5error. Each instance therefore serves one Start.
 */
package com.jalvaro.taoshu;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class Downloader 
{
	/**
	 * When null, the file is accepted without a hash check.
	 */
	private String        mMD5;
	private Handler       mMainHandler;
	private DownloadManager mDM;
	private long            mDownloadID;
	public Downloader()
	{
		MainApplication.scontext.registerReceiver(mReceiver, new  IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	/**
	 * Reads the file in 1024-byte chunks and returns null for a non-file or on a read error.
	 * "%032x" pads with leading zeros, so a digest beginning 0x0f prints as "0f…", always 32
	 * lowercase hex digits.
	 */
	public static String getFileMD5(File file) 
	{    
        String s = null;
        if (file.isFile()) 
        {
            byte[] buffer = new byte[1024];  
            int len; 
            MessageDigest digest = null;  
            try
            {
            	digest = MessageDigest.getInstance("MD5");  
                FileInputStream in = new FileInputStream(file);  
                while ((len = in.read(buffer, 0, 1024)) != -1) 
                {  
                     digest.update(buffer, 0, len);  
                }  
                in.close(); 
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            	return s;
            }
            BigInteger bigInt = new BigInteger(1, digest.digest());  
            s = String.format("%032x", bigInt);  
        }  
        return s;  
    }  
 
    /**
     * The comparison is case-sensitive, so the expected hash must be lowercase hex to match
     * getFileMD5.
     */
    private boolean isFileIntact(File file)
    {
    	boolean yes = false ;
    	if(!file.exists())
    	{
    		Debug.LogError("下载文件不存在.");
    	}
    	else if(mMD5 == null)
    	{
    		yes = true ;
    	}
    	else
    	{
    		String md5 = getFileMD5(file);
    		if(mMD5.equals(md5))
    		{
    			yes = true ;
    		}
    	}
    	return yes;
    }
    private void install()
    {
		File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Same path as the download destination set in Start.
		String filePath = file.getAbsolutePath() + "/dudutushu.apk";
		File   apkFile = new File(filePath);
		if(!isFileIntact(apkFile))
		{
			Message msg = new Message();
			msg.what = MsgManager.id_md5error ;
			mMainHandler.sendMessage(msg);
			// No handler: MainActivity would close this failure dialog on the reply.
			GlobalStats.Stats(null, GlobalStats.EventType.UpdateFail);
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is needed because the activity is started from the application context, not
			// from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			MainApplication.scontext.startActivity(intent);
			GlobalStats.Stats(mMainHandler, GlobalStats.EventType.UpdateSuccess);
		}
    }
    private boolean makeDir(File folder)
    {
    	// True when the folder already exists as a directory or mkdirs creates it.
    	return ((folder.exists() && folder.isDirectory()) ? true : folder.mkdirs());
    }

	public void Start(final String url,final String md5,final Handler handler)
	{
		
		mMD5 = md5 ;
		mMainHandler = handler ;
		GlobalStats.Stats(mMainHandler, GlobalStats.EventType.UpdateStart);
		File saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// A failure is only logged; the download is still enqueued.
		if(!makeDir(saveDir))
		{
			Debug.LogError("下载路径创建失败.");
		}
		String filePath = saveDir.getAbsolutePath() + "/dudutushu.apk";
		File   apkFile = new File(filePath);
		// Clearing the old copy lets the new download take the fixed name that install later
		// opens, rather than being saved beside it.
		if(apkFile.exists())
		{
			apkFile.delete();
		}
		mDM = (DownloadManager) MainApplication.scontext.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request=new DownloadManager.Request(Uri.parse(url));
		request.setTitle("嘟嘟图书");
		request.setDescription("共享的不止是图书");
		// A standard public directory: from Android 10, without legacy storage, DownloadManager refuses any other.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "dudutushu.apk");
		request.setMimeType("application/vnd.android.package-archive");
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		
		// Kept so that the receiver queries only this download's row.
		mDownloadID = mDM.enqueue(request);
	}
	
	//此方法接收下载完成的广播，调用install安装应用。
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
			{
				// Unregistered straight away so that the receiver acts once; a second Start on the
				// same instance would get no install.
				MainApplication.scontext.unregisterReceiver(mReceiver);
				intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				DownloadManager.Query query=new DownloadManager.Query();
				query.setFilterById(mDownloadID);
				Cursor c = mDM.query(query);
				// If the row is gone or its status is not successful, nothing is installed and the
				// handler gets no message.
				if(c.moveToFirst())
				{
					int columnIndex=c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				    if(DownloadManager.STATUS_SUCCESSFUL==c.getInt(columnIndex))
				    {
				    	Debug.LogError("下载完成...");
				    	install();
					}
				}
				c.close();
			}
		}
	};
}
