/*
 * Loads book-cover bitmaps by URL through an in-memory map and a file cache, keyed by the MD5 of
 * the URL, or of the URL plus "blur" for blurred copies. Get and GetBlur apply a bitmap already in
 * memory at once and return true; otherwise they queue a command and return false. One background
 * thread started by Init drains the queue. It tries memory, then the cache file, then a blur of a
 * cached source, then a download, and posts the result through the handler so that the view or its
 * adapter is updated on that handler's thread. Init must run before any other call, since it
 * creates the map, the queue and the lock.
 */
package com.jalvaro.taoshu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BookCoverManager{
	private static Handler sHandler;
	/**
	 * Guards mCmdQueue between callers and the worker thread.
	 */
	private static Lock mLock;
	
	private static Map<String, Bitmap> mContainer;
	private static List<CMD> mCmdQueue;
	
	/**
	 * One pending request: the view to fill, or the adapter to refresh instead, and whether the
	 * blurred copy is wanted.
	 */
	private static class CMD{
		public String mUrl;
		public View mView;
		public BaseAdapter mAdapter;
		public boolean mIsBlur;
		public CMD(String url, View view, BaseAdapter adapter){
			mUrl = url;
			mView = view;
			mAdapter = adapter;
			mIsBlur = false;
		}
		@Override
		public boolean equals(Object o){
			CMD cmd = (CMD)o;
			return (cmd.mUrl.equals(mUrl));
		}
	}
	
	public static void Init(Handler handler){
		sHandler = handler;
		// The worker thread fills it while the UI thread reads it.
		mContainer = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		mCmdQueue = new ArrayList<BookCoverManager.CMD>();
		// One lock and one worker for the process, though the Application (so Init) may be created again.
		if(mLock != null) return;
		mLock = new ReentrantLock();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					download();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private static void download() throws InterruptedException, IOException {
		while(true){
			if(mCmdQueue.size() > 0){
				//lock
				mLock.lock();
				// Init may have replaced the queue since the size was read.
				if(mCmdQueue.isEmpty()){
					mLock.unlock();
					continue;
				}
				CMD cmd = mCmdQueue.get(0);
				mCmdQueue.remove(0);
				//unlock
				mLock.unlock();
				
				// A missing URL, or the text "null", is answered with no bitmap; callbackWithLock
				// drops that answer, so the view keeps what it already shows.
				if(cmd.mUrl == null || "null".equals(cmd.mUrl)){
					Debug.LogError("url null");
					callbackWithLock(cmd, null);
					continue;
				}
				
				// Blur requests use their own key, so a plain and a blurred copy of one cover sit
				// side by side in memory and on disk.
				String md5 = AppUtils.md5(cmd.mIsBlur ? cmd.mUrl + "blur" : cmd.mUrl);
				
				//先找mContainer容器
				if(mContainer.containsKey(md5)){
					callbackWithLock(cmd, mContainer.get(md5));
					continue;
				}
				
				//不在mContainer容器，找一下缓存文件夹
				File file = getCacheFile(md5);
				
				//有缓存文件就用
				if(file.exists()){
					//将图片文件转入mContainer
					mContainer.put(md5, BitmapFactory.decodeFile(file.getCanonicalPath()));
					//回调
					callbackWithLock(cmd, mContainer.get(md5));
					continue;
				}else if(cmd.mIsBlur){
					Bitmap srcBtBitmap = null;
					String srcMd5 = AppUtils.md5(cmd.mUrl);
					if(mContainer.containsKey(srcMd5)){
						srcBtBitmap = mContainer.get(srcMd5);
					}else{
						File srcFile = getCacheFile(srcMd5);
						if(srcFile.exists()){
							srcBtBitmap = BitmapFactory.decodeFile(srcFile.getCanonicalPath());
							mContainer.put(srcMd5, srcBtBitmap);
						}
					}
					if(srcBtBitmap != null){
						Bitmap blurMap = FastBlurUtil.toBlur(srcBtBitmap, 5);
						//将图片文件转入mContainer
						mContainer.put(md5, blurMap);
						//保存图片
						saveBlurBitmap(cmd.mUrl, blurMap);
						
						//回调
						callbackWithLock(cmd, mContainer.get(md5));
						continue;
					}
				}
				
				//没有缓存文件，就下载到缓存文件夹
				Bitmap bm = getBitmapByUrlAndSave(cmd);
				if(bm != null){
					mContainer.put(md5, bm);
				}
				callbackWithLock(cmd, bm);
			}
			// The continue paths skip this pause, so cache hits are served back to back; the 30 ms
			// wait follows only a download or a poll of an empty queue.
			Thread.sleep(30);
		}
	}
	
	
	public static Bitmap GetFromCache(String url){
		String md5 = AppUtils.md5(url);
		// Returns null when the cover isn't in memory; this never reads the disk or touches the
		// queue.
		return mContainer.containsKey(md5) ? mContainer.get(md5) : null;
	}
	
	public static Bitmap getBlurBitmapFromCache(String url){
		return null;
	}
	
	public static boolean Get(String url, View view){
		return Get(url, view, null);
	}
	
	public static boolean Get(String url, View view, BaseAdapter adapter){
		boolean ret = false;		
		String md5 = AppUtils.md5(url);
		//如果有就直接设置，没有就讲命令放进队列
		if(mContainer.containsKey(md5)){
			if(view != null){
				// The class must match exactly: a subclass of ImageView gets the bitmap as its
				// background instead of its image.
				if(view.getClass() == ImageView.class) {
					((ImageView)view).setImageBitmap(mContainer.get(md5));
				}else{
					view.setBackground(new BitmapDrawable(MainApplication.scontext.getResources(), mContainer.get(md5)));
				}
			}
			ret = true;
		}else{
			CMD cmd = new CMD(url, view, adapter);
			//lock
			mLock.lock();
			mCmdQueue.add(cmd);
			//unlock
			mLock.unlock();
			ret = false;
		}
		return ret;
	}
	
	public static boolean GetBlur(String url, View view){
		boolean ret = false;
		String md5 = AppUtils.md5(url + "blur");
		//如果有就直接设置，没有就讲命令放进队列
		if(mContainer.containsKey(md5)){
			if(view != null){
				view.setBackground(new BitmapDrawable(MainApplication.scontext.getResources(), mContainer.get(md5)));
			}
			ret = true;
		}else{
			CMD cmd = new CMD(url, view, null);
			cmd.mIsBlur = true;
			
			//lock
			mLock.lock();
			mCmdQueue.add(cmd);
			//unlock
			mLock.unlock();
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Detaches v from its queued commands so the worker posts nothing to it; the commands stay
	 * queued and still fill the caches.
	 */
	public static void RemoveCallback(View v){
		if(v != null){
			//lock
			mLock.lock();
			for(int i=0; i<mCmdQueue.size(); i++){
				CMD cmd = mCmdQueue.get(i);
				if(cmd.mView == v){
					cmd.mView = null;
					cmd.mAdapter = null;
				}
			}
			//unlock
			mLock.unlock();
		}
	}

	/**
	 * Creates the bc folder under the app's external files directory if needed, and returns the
	 * file named by the key whether or not that file exists.
	 */
	private static File getCacheFile(String md5){
		File ParentFile = MainApplication.scontext.getExternalFilesDir(null);
		String dir = ParentFile.getAbsolutePath() + "/bc";
		File file = new File(dir);
		if(!file.exists()) file.mkdir();
		String path = dir + "/" + md5;
		file = new File(path);
		return file;
	}
	
	private static void callbackWithLock(final CMD cmd, final Bitmap bm){
		//lock
		mLock.lock();
		// Nothing is posted without both a view and a bitmap, so failed loads and detached
		// commands leave the view as it is.
		if(cmd != null && cmd.mView != null && bm != null){

			sHandler.post(new Runnable() {
				@Override
				public void run() {
					// With an adapter, the whole list is redrawn and its getView asks for the
					// cover again, now from memory; the view itself is not touched.
					if(cmd.mAdapter != null){
						cmd.mAdapter.notifyDataSetChanged();
					}else{
						if(cmd.mView.getClass() == ImageView.class){
							((ImageView)cmd.mView).setImageBitmap(bm);
						}else{
							cmd.mView.setBackground(new BitmapDrawable(MainApplication.scontext.getResources(), bm));
						}
					}
				}
			});
		}
		//unlock
		mLock.unlock();
	}
	
	private static Bitmap getBitmapByUrlAndSave(CMD cmd){
    	Bitmap bitmap = null;
    	URL myFileUrl = null;          
    	HttpURLConnection conn = null;
    	InputStream is = null;
    	BufferedOutputStream bos = null;
    	File file = null;
        try {  
        	myFileUrl = new URL(cmd.mUrl);  
        	conn = (HttpURLConnection) myFileUrl.openConnection();  
        	conn.setDoInput(true);  
        	conn.connect();  
        	is = conn.getInputStream();  
        	
        	file = getCacheFile(AppUtils.md5(cmd.mUrl));
        	bos = new BufferedOutputStream(new FileOutputStream(file));
        	
        	byte buf[] = new byte[1024];	
        	int len = 0;
        	while((len = is.read(buf)) > 0){
        		bos.write(buf, 0, len);
        	}
        	is.close();
        	bos.close();
        	
        	bitmap = BitmapFactory.decodeFile(file.getCanonicalPath());
        	// What doesn't decode is no cover: it isn't kept, and the next request fetches it again.
        	if(bitmap == null){
        		file.delete();
        		return null;
        	}
        	
        	// Every download also saves a blurred copy, so a later GetBlur finds it on disk; the
        	// blurred bitmap is recycled unless it is the one asked for.
        	Bitmap blurMap = FastBlurUtil.toBlur(bitmap, 5);
        	saveBlurBitmap(cmd.mUrl, blurMap);
        	if(cmd.mIsBlur){
        		bitmap = blurMap;
        	}else{
        		if(blurMap != null){
        			blurMap.recycle();
        		}
        	}
        } catch (IOException e) {  
        	e.printStackTrace();  
        	// A download broken off leaves a partial file, which must not pass for a cached cover.
        	if(file != null) file.delete();
        } finally {
        	try {
        		if(is != null) is.close();
        		if(bos != null) bos.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        	if(conn != null) conn.disconnect();
        }  
        return bitmap;
    }
	
    private static void saveBlurBitmap (String url, Bitmap bitmap) {
        try{
        	File file = getCacheFile(AppUtils.md5(url + "blur"));
			FileOutputStream fos = new FileOutputStream(file);
			// Blurred copies are stored as JPEG at quality 50, under the URL-plus-blur key that
			// download reads back.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
			fos.flush();
			fos.close();
        }catch (IOException e){
        	e.printStackTrace();
        }
    }
}
