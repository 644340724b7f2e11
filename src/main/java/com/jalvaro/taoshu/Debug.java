/*
 * Logging that acts only while MainApplication.sIsDevEnv is set. Each call writes to logcat under
 * the "iread" tag and appends a timestamped line to log.txt in the app's external files directory.
 * Init must run before any logging, because Log2file reads sContext; Init also writes a first
 * line. The three log methods catch file errors and print them rather than throwing.
 */
package com.jalvaro.taoshu;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Debug {
	private static String tag = "iread";
	private static Context sContext;
	
	public static void Init(Context context) {
		sContext = context;
		Debug.Log("iread start");
	}
	
	public static void Log(String info) {
		if(MainApplication.sIsDevEnv){
			Log.d(tag, info);
			try {
				Log2file(info);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void LogWarning(String info) {
		if(MainApplication.sIsDevEnv){
			Log.w(tag, info);
			try {
				Log2file(info);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void LogError(String info) {
		if(MainApplication.sIsDevEnv){
			Log.e(tag, info);
			try {
				Log2file(info);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	  
	public static void Log2file(String info) throws IOException {
		
		File rootDir = sContext.getExternalFilesDir(null);
		String filePath = rootDir.getAbsolutePath() + "/log.txt";
		Log.e("external path", filePath);
		File file = new File(filePath);

		if (!file.exists()) {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		// Each entry is the time, five spaces, the text, then CRLF.
		info = getCurTime() + "     " + info + "\r\n";
		// Opens the file in append mode so earlier lines are kept; the finally block closes the
		// stream even when the write throws.
		FileOutputStream fos = new FileOutputStream(file, true);
		try {
			byte[] data = info.getBytes();
			fos.write(data);
		} finally {
			fos.close();
		}
	}
	
	private static  String getCurTime()
	{
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日    HH:mm:ss");
	    Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
	    return str;
	
	}
}
