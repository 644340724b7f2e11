package com.jalvaro.taoshu;

import android.util.Log;

/**
 * Logs an uncaught exception through Debug, then hands it on to the handler that was the default
 * when this one was made.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public CustomExceptionHandler() {
		// Taken at construction, so install this after any handler it should pass exceptions on
		// to.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			Debug.LogError("uncaught exception in " + thread.getName() + ": " + Log.getStackTraceString(ex));
		} finally {
			if (mDefaultHandler != null) {
				mDefaultHandler.uncaughtException(thread, ex);
			}
		}
	}
}
