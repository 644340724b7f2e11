/*
 * Static helpers shared by the app's screens: they build server URLs from the domain-or-IP state
 * in MainApplication, launch activities with Bundle extras, format Unix-second timestamps, map
 * portrait codes to drawables, compare four-part version strings, and build dialogs and toasts.
 * ParseJsonObject fills objects by reflection over their public fields. SaveObj and ReadObj keep
 * serialized objects in the app's files directory. handleGetBook chains these: it parses a
 * response into an UploadBook and caches it under "/bi/<bkid>", and GetBookInfoFromLocal reads
 * that file back later. Many methods use the static MainApplication.scontext, so it must be set
 * before they run.
 */
package com.jalvaro.taoshu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.maxwin.view.XListView;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
	/**
	 * The flag is read on every call, so URLs built later follow whatever
	 * MainApplication.sDomainIsOk holds at that moment.
	 */
	public static String GetDomain(){
		if(MainApplication.sDomainIsOk){
			return MainApplication.sDomain;
		}else{
			return MainApplication.sIp;
		}
	}
	
	public static String GetFullUrl(String url){
		return "http://"+AppUtils.GetDomain()+"/"+url;
	}
	
	public static String GetModel(){
		// Brand and model are concatenated with no separator between them.
		return new StringBuilder(String.valueOf(Build.BRAND)).append(android.os.Build.MODEL).toString();
	}
	
	public static String GetSystemInfo(){
		// Fields are joined with " : " in the order ABI, second ABI, release name, SDK level.
		String str = new StringBuilder(String.valueOf(Build.CPU_ABI)).append(" : ")
				.append(Build.CPU_ABI2).append(" : ")
				.append(Build.VERSION.RELEASE).append(" : ")
				.append(Build.VERSION.SDK)
				.toString();
		return str;
	}
	
	public static String GetDeviceId(){
		return Build.SERIAL;
	}
	
	/**
	 * Returns true only when the system gives a ConnectivityManager and the active network is
	 * non-null, connected and in state CONNECTED; each missing piece gives false.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.scontext
				  .getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null){
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if ((activeNetInfo != null) 
					&& activeNetInfo.isConnected() 
					&& activeNetInfo.getState() == NetworkInfo.State.CONNECTED){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * MyCouponActivity reads these three extras under the keys "canSelect", "type" and "dcid".
	 */
	public static void GotoCouponActivity(Activity activity,boolean canSelect,int type,int dcid){
  		Bundle bundle = new Bundle();
		bundle.putBoolean("canSelect", canSelect);
		bundle.putInt("type", type);
		bundle.putInt("dcid", dcid);
  		Intent intent = new Intent(activity,MyCouponActivity.class);
  		intent.putExtras(bundle);
  		activity.startActivity(intent);
	}
	
  	/**
  	 * Only the book id is passed, and "isedit" is always false on this path.
  	 */
  	public static void GotoUploadBookActivity(Activity activity,BaseBookData data){
  		Bundle bundle = new Bundle();
		bundle.putInt("bkid", data.getBkId());
		bundle.putBoolean("isedit", false);
		Intent intent = new Intent(activity, UploadBookActivity.class);
		// With NO_HISTORY the upload screen is not kept on the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtras(bundle); 
		activity.startActivity(intent); 
  	}
	
  	/**
  	 * This overload has no Activity, so it starts from the application context; NEW_TASK is needed
  	 * for that, and CLEAR_TASK drops the existing task so the login screen stands alone.
  	 */
  	public static void GotoLoginActivity(){
  		Intent intent = new Intent(
				MainApplication.scontext,
				LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
  		MainApplication.scontext.startActivity(intent);
  	}
  	
	/**
	 * Unlike the no-argument overload, this keeps the caller on the back stack.
	 */
	public static void GotoLoginActivity(Activity activity){
  		Intent intent = new Intent(activity,LoginActivity.class);
  		activity.startActivity(intent);
  	}
  	
  	/**
  	 * Null or empty input gives the unknown-city text; otherwise the input is prefixed with "来自:".
  	 */
  	public static String GetLocationDesc(String l){
  		String right = "城市:未知";
  		if(l!=null && !l.isEmpty()){
  			right = "来自:"+l;
  		}
  		return right;
  	}
	
	/**
	 * Both icons get the activity as their click listener, so the activity must implement
	 * View.OnClickListener or the cast throws. The praise icon takes res_icon2 and its label is
	 * hidden; the comment icon is shown with res_icon1 only when isActiveCommentBtn is true. Views
	 * missing from the layout are skipped.
	 */
	public static void ChangePraiseBtn(Activity activity,int res_icon1,
            int res_icon2,boolean isActiveCommentBtn){  
        ImageView v = (ImageView)activity.findViewById(R.id.pariseBookIcon);  
        if (v!=null){  
            v.setImageResource(res_icon2);  
            v.setOnClickListener((View.OnClickListener)activity);  
        } 
        
        View pv = activity.findViewById(R.id.pariseBookTv);  
        if (pv!=null){
        	pv.setVisibility(View.GONE);
        }
        
        if(isActiveCommentBtn){
	        // The variable v is reused here for the comment icon.
	        v = (ImageView)activity.findViewById(R.id.commentBookIcon);
	        if (v!=null){
	            v.setImageResource(res_icon1);
	            v.setVisibility(View.VISIBLE);
	            v.setOnClickListener((View.OnClickListener)activity);  
	        } 
        }
	}  
	
	public static void ChangePraiseBtn2ChatAndComment(Activity activity,boolean isActiveCommentBtn){
		ChangePraiseBtn(activity,R.drawable.ic_comment_entry,R.drawable.ic_main_msg_normal,isActiveCommentBtn);  
	}
	
	public static String GetLocalVersion(){
		InputStream fs = MainApplication.scontext.getResources().openRawResource(R.raw.version);
		String res="";
		try {
			// The buffer is sized from available() and filled with a single read, so the whole raw
			// resource is taken to be available at once.
			int length = fs.available();
			byte  [] buffer = new byte[length];
			fs.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");        
	    } catch (IOException e) {
	        e.printStackTrace();   
	        res = "0.0.0.0";
	    } finally {
	        try {
	            fs.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
		return res;
	}

	/**
	 * Returns true only when n1 is strictly newer than o2. Null, empty, or anything other than
	 * exactly four dot-separated parts gives false. A non-numeric part makes parseInt throw, and
	 * the catch also gives false. Equal versions fall through the loop and give false.
	 */
	public static boolean CompareVersion(String n1,String o2){
		try{
			if(n1==null || o2==null){
				Debug.LogError("null, "+n1+","+o2);
				return false;
			}
			if(n1.isEmpty() || o2.isEmpty()){
				Debug.LogError("empty, "+n1+","+o2);
				return false;
			}
			
			String[] n1arr = n1.split("\\.");
			String[] o2arr = o2.split("\\.");
			if(n1arr.length!=4 || o2arr.length!=4){
				Debug.LogError("length error, "+n1arr.length+","+o2arr.length);
				return false;
			}
			
			for(int i = 0;i<4;i++){
				int n = Integer.parseInt(n1arr[i]);
				int o = Integer.parseInt(o2arr[i]);
				if(n>o)
					return true;
				if(n<o)
					return false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	public static void HideKeyboard(View v){
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
        // Hides the keyboard only when the input method reports itself active, using the view's
        // application window token.
        if (imm.isActive()){  
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);  
        }  
	}
	
	public static void ShowKeyboard(View v){
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, for example by
		// HideKeyboard.
		imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * date is in Unix seconds, and 0 gives "". A date on the same calendar day as now, in the
	 * default time zone, gives "HH:mm"; any other day gives "MM月dd日".
	 */
	public static String GetSuitDateOrTime(int date){
		String s;
		if(date == 0){
			s = "";
		}else{
			long curTime = System.currentTimeMillis()/1000;
			// Days are compared through formatted strings that include the year, so the same month
			// and day a year apart does not count as today.
			SimpleDateFormat sdr = new SimpleDateFormat("yyyy年MM月dd日");
			String sCurTime = sdr.format(new Date(curTime*1000L));
			// The long literal 1000L widens date before the multiply, so seconds up to int range
			// do not overflow.
			String sDateTime = sdr.format(new Date(date*1000L));
			if(sCurTime.equals(sDateTime)){
				sdr = new SimpleDateFormat("HH:mm");
				s = sdr.format(new Date(date*1000L));
			}else{
				sdr = new SimpleDateFormat("MM月dd日");
				s = sdr.format(new Date(date*1000L));
			}
		}
		return s;
	}
	
	/**
	 * Same day test as GetSuitDateOrTime, but other days keep the time as well. For example,
	 * yesterday at 09:05 gives "MM月dd日 09:05", while today at 09:05 gives just "09:05".
	 */
	public static String GetSuitTime(int date){
		String s;
		if(date == 0){
			s = "";
		}else{
			long curTime = System.currentTimeMillis()/1000;
			SimpleDateFormat sdr = new SimpleDateFormat("yyyy年MM月dd日");
			String sCurTime = sdr.format(new Date(curTime*1000L));
			String sDateTime = sdr.format(new Date(date*1000L));
			if(sCurTime.equals(sDateTime)){
				sdr = new SimpleDateFormat("HH:mm");
				s = sdr.format(new Date(date*1000L));
			}else{
				sdr = new SimpleDateFormat("MM月dd日 HH:mm");
				s = sdr.format(new Date(date*1000L));
			}
		}
		return s;
	}
	
	/**
	 * A null or empty name only logs an error and starts nothing. fuid travels as a String extra,
	 * so the receiver must read it with getString.
	 */
	public static void gotoChatActivity(Activity activity,String fname,int fuid){
		if(fname == null || fname.isEmpty()){
			Debug.LogError("fname == null or empty");
		}else{
			Bundle bundle = new Bundle();
			bundle.putString("fname", fname);
			bundle.putString("fuid",String.valueOf(fuid));
			Intent intent = new Intent(activity,ChatActivity.class);
			intent.putExtras(bundle);
			activity.startActivity(intent);
		}
	}
	
	/**
	 * Only the exact strings "1" to "52" pick their own drawable. Null, empty, "0", "53" or "05"
	 * all fall back to portrait_9.
	 */
	public static int GetPortraitId(String headUrl){
		int id = R.drawable.portrait_9;
		if(headUrl == null || headUrl.isEmpty()){
			id = R.drawable.portrait_9;
		}else if(headUrl.equals("1")){
			id = R.drawable.portrait_1;
		}else if(headUrl.equals("2")){
			id = R.drawable.portrait_2;
		}else if(headUrl.equals("3")){
			id = R.drawable.portrait_3;
		}else if(headUrl.equals("4")){
			id = R.drawable.portrait_4;
		}else if(headUrl.equals("5")){
			id = R.drawable.portrait_5;
		}else if(headUrl.equals("6")){
			id = R.drawable.portrait_6;
		}else if(headUrl.equals("7")){
			id = R.drawable.portrait_7;
		}else if(headUrl.equals("8")){
			id = R.drawable.portrait_8;
		}else if(headUrl.equals("9")){
			id = R.drawable.portrait_9;
		}else if(headUrl.equals("10")){
			id = R.drawable.portrait_10;
		}else if(headUrl.equals("11")){
			id = R.drawable.portrait_11;
		}else if(headUrl.equals("12")){
			id = R.drawable.portrait_12;
		}else if(headUrl.equals("13")){
			id = R.drawable.portrait_13;
		}else if(headUrl.equals("14")){
			id = R.drawable.portrait_14;
		}else if(headUrl.equals("15")){
			id = R.drawable.portrait_15;
		}else if(headUrl.equals("16")){
			id = R.drawable.portrait_16;
		}else if(headUrl.equals("17")){
			id = R.drawable.portrait_17;
		}else if(headUrl.equals("18")){
			id = R.drawable.portrait_18;
		}else if(headUrl.equals("19")){
			id = R.drawable.portrait_19;
		}else if(headUrl.equals("20")){
			id = R.drawable.portrait_20;
		}else if(headUrl.equals("21")){
			id = R.drawable.portrait_21;
		}else if(headUrl.equals("22")){
			id = R.drawable.portrait_22;
		}else if(headUrl.equals("23")){
			id = R.drawable.portrait_23;
		}else if(headUrl.equals("24")){
			id = R.drawable.portrait_24;
		}else if(headUrl.equals("25")){
			id = R.drawable.portrait_25;
		}else if(headUrl.equals("26")){
			id = R.drawable.portrait_26;
		}else if(headUrl.equals("27")){
			id = R.drawable.portrait_27;
		}else if(headUrl.equals("28")){
			id = R.drawable.portrait_28;
		}else if(headUrl.equals("29")){
			id = R.drawable.portrait_29;
		}else if(headUrl.equals("30")){
			id = R.drawable.portrait_30;
		}else if(headUrl.equals("31")){
			id = R.drawable.portrait_31;
		}else if(headUrl.equals("32")){
			id = R.drawable.portrait_32;
		}else if(headUrl.equals("33")){
			id = R.drawable.portrait_33;
		}else if(headUrl.equals("34")){
			id = R.drawable.portrait_34;
		}else if(headUrl.equals("35")){
			id = R.drawable.portrait_35;
		}else if(headUrl.equals("36")){
			id = R.drawable.portrait_36;
		}else if(headUrl.equals("37")){
			id = R.drawable.portrait_37;
		}else if(headUrl.equals("38")){
			id = R.drawable.portrait_38;
		}else if(headUrl.equals("39")){
			id = R.drawable.portrait_39;
		}else if(headUrl.equals("40")){
			id = R.drawable.portrait_40;
		}else if(headUrl.equals("41")){
			id = R.drawable.portrait_41;
		}else if(headUrl.equals("42")){
			id = R.drawable.portrait_42;
		}else if(headUrl.equals("43")){
			id = R.drawable.portrait_43;
		}else if(headUrl.equals("44")){
			id = R.drawable.portrait_44;
		}else if(headUrl.equals("45")){
			id = R.drawable.portrait_45;
		}else if(headUrl.equals("46")){
			id = R.drawable.portrait_46;
		}else if(headUrl.equals("47")){
			id = R.drawable.portrait_47;
		}else if(headUrl.equals("48")){
			id = R.drawable.portrait_48;
		}else if(headUrl.equals("49")){
			id = R.drawable.portrait_49;
		}else if(headUrl.equals("50")){
			id = R.drawable.portrait_50;
		}else if(headUrl.equals("51")){
			id = R.drawable.portrait_51;
		}else if(headUrl.equals("52")){
			id = R.drawable.portrait_52;
		}
		return id;
	}
	
	/**
	 * Decodes a fresh Bitmap from resources on every call; nothing is cached here.
	 */
	public static Bitmap GetPortrait(String headUrl){
		Resources res = MainApplication.scontext.getResources();
		return BitmapFactory.decodeResource(res,GetPortraitId(headUrl));
	}
	
	/**
	 * time is in Unix seconds and is formatted in the default time zone, so 0 gives the epoch in
	 * local time.
	 */
	public static String toFullTimes(int time){
		SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		String times=sdr.format(new Date(time * 1000L));
		return times;
	}
	
	/**
	 * time is a string of Unix seconds; null or "0" gives "永久". Long.valueOf throws
	 * NumberFormatException for non-numeric input, and this method does not catch it.
	 */
	public static String toTimes( String time){
		String times="永久";
		if(time == null || time.equals("0"))
			return times;
	    
		SimpleDateFormat sdr = new SimpleDateFormat("yyyy年");
		long curTime = System.currentTimeMillis()/1000;
		String sCurTime = sdr.format(new Date(curTime*1000L));
		SimpleDateFormat sdrr;
		long lcc=Long.valueOf(time);
		times = sdr.format(new Date(lcc*1000L));
		// Only the years are compared: a date in the current year drops the year ("MM月dd日"), and
		// any other year keeps it.
		if(sCurTime.equals(times)){
			sdrr = new SimpleDateFormat("MM月dd日");
		}else{
			sdrr = new SimpleDateFormat("yyyy年MM月dd日");
		}
		times=sdrr.format(new Date(lcc*1000L));
		return times;
	}
	
	public static void GotoReserveBookActivity(BaseBookData data,Context context){
    	Intent intent = new Intent(context, ReserveBookActivity.class);
		// putExtra only compiles here if BaseBookData is Serializable or Parcelable;
		// ReserveBookActivity reads it under "bdata".
		intent.putExtra("bdata", data);
		context.startActivity(intent);
	}
	
	/**
	 * msg.obj must be the String response; another type makes the cast throw, and that is not
	 * caught. Null gives null, and a parse failure is printed and gives null or a partly used
	 * object. The parsed book is returned for every code, but it is cached only when the code is
	 * 0.
	 */
	public static UploadBook handleGetBook(Activity activity, Message msg){
		UploadBook bd = null;
    	String response = (String)msg.obj;
    	if(response!=null){
    		try {
	    		JSONObject jsonObj = new JSONObject(response);
	        	bd = (UploadBook) AppUtils.ParseJsonObject("com.jalvaro.taoshu.UploadBook", jsonObj);
	        	
	        	// The numeric code is turned into an ErrorCodeManager type so that the
	        	// book-not-found case can show its message as a toast.
	        	ErrorCodeManager.Type_E tc = ErrorCodeManager.Type_E.valueOf(bd.code);
	        	if(tc==ErrorCodeManager.Type_E.BOOK_NOT_EXIST){
	        		AppUtils.CreateToast(activity,ErrorCodeManager.GetErrorMessage(tc));
	        	}else if(bd.code == 0){
	        		File ParentFile=MainApplication.scontext.getFilesDir();
					String dir=ParentFile.getAbsolutePath() +"/bi";
					File file=new File(dir);
					// The "bi" folder must exist before SaveObj runs, because createNewFile does
					// not create parent directories.
					if (!file.exists()) {
						file.mkdir();
					}
					String name = "/bi/"+bd.bkid;
					AppUtils.SaveObj(MainApplication.scontext, name, bd);
		        }
	        } catch (JSONException e1) {
				e1.printStackTrace();
	        } catch (InstantiationException e2) {
				e2.printStackTrace();
			} catch (IllegalAccessException e3) {
				e3.printStackTrace();
			} catch (ClassNotFoundException e4) {
				e4.printStackTrace();
			}
    	}
    	return bd;
	} 
	
	/**
	 * Reads back the cache written by handleGetBook. It returns null when no file exists for that
	 * id, or when ReadObj fails.
	 */
	public static UploadBook GetBookInfoFromLocal(int bkid){
	 	UploadBook vb = null;
    	File ParentFile=MainApplication.scontext.getFilesDir();
		String path=ParentFile.getAbsolutePath() + "/bi/"+bkid;
		File file=new File(path);
		if (file.exists()) {
			String name = "/bi/"+bkid;
			vb = (UploadBook) AppUtils.ReadObj(MainApplication.scontext, name);
		}
		return vb;
	}
	
    /**
     * Returns 32 lowercase hex digits for the MD5 digest of the UTF-8 bytes; a null string throws.
     */
    public static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // toHexString drops leading zeros, so a byte such as 0x0A would give only "a"; the
            // padding makes it "0a" and keeps two digits per byte.
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }
    
    /**
     * This overload only checks that size is a multiple of the page size of 10, and it does not
     * touch the list. Size 0 also gives true.
     */
    public static boolean SetLoadMoreState(Activity activity,BListView listView,int size){
		boolean canLoadMore = false;
    	if(size % 10 == 0){
    		canLoadMore = true;
    	}	
    	return canLoadMore;
    }
    
    public static boolean SetLoadMoreState(Activity activity,XListView listView,int size){
		boolean canLoadMore = false;
    	// A count that is not a multiple of 10 means the last page came back short, so
    	// pull-to-load is turned off. Full pages are then judged by screen height.
    	if(size % 10 != 0){
    		listView.setPullLoadEnable(false);
    	}else{
    		canLoadMore = SetLoadMoreStateByDisplay(activity,listView,size);
    	}	
    	return canLoadMore;
    }
    
    /**
     * The result is both returned and applied to the list's pull-to-load setting.
     */
    public static boolean SetLoadMoreStateByDisplay(Activity activity,XListView listView,int size){
    	DisplayMetrics dm = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			
		// The estimate is 82 dp per item plus 50 dp, converted to pixels. At density 2.0 with 10
		// items: (820+50)*2 = 1740 px, less than a 1920 px screen, so false. With 20 items:
		// (1640+50)*2 = 3380 px, so true.
		int clientHeight = (int)((size*82 + 50)*dm.density);
		
		// loading more only makes sense once the items fill the screen
		boolean canLoadMore = false;
		if(clientHeight >= dm.heightPixels){
			canLoadMore = true;
	    }
		
		listView.setPullLoadEnable(canLoadMore);
		
	    return canLoadMore;
    }
    
    /**
     * The book goes in as a separate "bdata" extra beside the Bundle flags. "isUpload" is always
     * false here, and NO_HISTORY keeps the detail screen off the back stack.
     */
    public static void GotoDetailedBookActivity(Activity act,BaseBookData data,boolean canReserve,boolean canChat){
    	Bundle bundle = new Bundle();
  		bundle.putBoolean("canReserve", canReserve);
  		bundle.putBoolean("canChat", canChat);
  		bundle.putBoolean("isUpload",false);
		Intent intent = new Intent(act,DetailedBookActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("bdata",data);
		intent.putExtras(bundle);
		act.startActivity(intent);
	}
    
    public static void GotoWebViewActivity(Activity activity, String title, String url){
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("url", url);
		Intent intent = new Intent(activity,WebViewActivity.class);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
    
    public static void GotoActivity(Activity activity, Class<?> cla){
		Intent intent = new Intent(activity,cla);
		activity.startActivity(intent);
	}
    
    /**
     * The layout must contain undoBtn and viewTitle, or findViewById returns null and the next
     * call throws. The activity must also implement View.OnClickListener.
     */
    public static void SetTitle(Activity activity, String title){
    	View btn = activity.findViewById(R.id.undoBtn); 
        btn.setOnClickListener((View.OnClickListener) activity);  
        
        TextView view = (TextView)activity.findViewById(R.id.viewTitle);
		view.setText(title);
    }
    
    /**
     * The class needs a public no-argument constructor, and only public fields, inherited ones
     * included, are filled, each from the JSON key of the same name. Missing keys leave the field
     * at its default. String, int, double and boolean use the matching getter. Arrays go through
     * ParseJsonArray, and any other type is parsed recursively as a nested object.
     */
    public static Object ParseJsonObject(String className, JSONObject jsonObj) 
    		throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		Class<?> cla = Class.forName(className);
		Object ret = cla.newInstance();
		Field[] fields = cla.getFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			String fieldName = field.getName();
			if (!jsonObj.has(fieldName)) {
				continue;
			}
			// For non-array, non-JSONObject fields, an empty or "null" value (any case) sets
			// String to "", int to 0, double to 0.0 and boolean to false. Other field types are
			// left unset, so a nested object stays null.
			if(!field.getType().isArray() && field.getType() != JSONObject.class)
			{
				String t = jsonObj.getString(fieldName);
				if(t == null || t.isEmpty() || "null".equals(t.toLowerCase())){
					if(field.getType() == String.class){
						field.set(ret, "");
					}else if(field.getType() == int.class){
						field.set(ret, 0);
					}else if(field.getType() == double.class){
						field.set(ret, 0.0);
					}else if(field.getType() == boolean.class){
						field.set(ret, false);
					}
					continue;
				}
			}
			if (field.getType().isArray()) {
				JSONArray array = jsonObj.getJSONArray(fieldName);
				field.set(ret, ParseJsonArray(field.getType().getComponentType(), array));
			} else {
				if (field.getType() == String.class) {
					field.set(ret, jsonObj.getString(fieldName));
				} else if (field.getType() == int.class) {
					field.set(ret, jsonObj.getInt(fieldName));
				} else if (field.getType() == double.class) {
					field.set(ret, jsonObj.getDouble(fieldName));
				} else if (field.getType() == boolean.class) {
					field.set(ret, jsonObj.getBoolean(fieldName));
				} else {
					// Recursion uses the field's declared type, so nested classes must meet the
					// same constructor and public-field rules.
					field.set(ret, ParseJsonObject(field.getType().getName(), jsonObj.getJSONObject(fieldName)));
				}
			}

		}
		return ret;
	}

	/**
	 * Each element must be a JSON object; a string or number element makes getJSONObject throw
	 * JSONException. The result is a typed array of the component class with one entry per
	 * element.
	 */
	private static Object ParseJsonArray(Class<?> cla, JSONArray jsonArray) 
			throws NegativeArraySizeException, ClassNotFoundException, JSONException, ArrayIndexOutOfBoundsException, 
			IllegalArgumentException, InstantiationException, IllegalAccessException {
		Object array = Array.newInstance(cla, jsonArray.length());
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject obj = jsonArray.getJSONObject(i);
			Array.set(array, i, ParseJsonObject(cla.getName(), obj));
		}
		return array;
	}
	
	/**
	 * The name is taken relative to the files directory. A missing file is a no-op, and the result
	 * of delete is ignored.
	 */
	public static void ClearCache(Context context,String fileName){
		File ParentFile=context.getFilesDir();
		String path=ParentFile.getAbsolutePath() + "/"+fileName;
		
		File file=new File(path);
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * obj must be Serializable; otherwise writeObject throws, and that is caught as an
	 * IOException. Failures are only printed, so the caller gets no signal. The parent folder of
	 * fileName must already exist.
	 */
	public static void SaveObj(Context context,String fileName,Object obj){
	      ObjectOutputStream writer = null;
	      try {
	    	  File ParentFile=context.getFilesDir();
			  String path=ParentFile.getAbsolutePath() + "/"+fileName;

			  File file=new File(path);
			  // Any old file is removed first, so each save replaces the earlier object.
			  if (file.exists()) 
				file.delete();			
			  file.createNewFile();
			  
			  FileOutputStream out = new FileOutputStream(file.toString());
			  writer = new ObjectOutputStream(out);
			  
	          writer.writeObject(obj);
	          Log.e("external path",path);
	      } catch (IOException e) {
	          e.printStackTrace();          
	      } finally {
	          try {
	        	  if (writer != null) {
	        		  writer.close();
	        	  }
	          } catch (Exception e) {
	              e.printStackTrace();
	          }
	      }
	  }
	
	/**
	 * Returns null when the file is missing or when opening or deserializing fails. The caller
	 * casts the result, so the stored type must match.
	 */
	public static Object ReadObj(Context context,String fileName){
		ObjectInputStream reader = null;
		FileInputStream in = null;
		Object obj = null;
		try {
			File parentFile=context.getFilesDir();
		    String path=parentFile.getAbsolutePath() + "/"+fileName;

		    Log.e("external path",path);			
		    File file=new File(path);
		    if (file.exists()) {
		    	  in = new FileInputStream(file.toString());
	              reader = new ObjectInputStream(in);
	              obj = reader.readObject();
		     }
		 } catch (Exception e) {
		     e.printStackTrace();      
		 } finally {
		     try {
		    	  // Closing the ObjectInputStream also closes the file stream under it, so the
		    	  // file stream is closed directly only when the reader was never built.
		    	  if (reader != null) {
		    		  reader.close();
		    	  } else if (in != null) {
		    		  in.close();
		    	  }
		      } catch (Exception e) {
		          e.printStackTrace();
		      }
		 }
		return obj;
	}
	
	public static AlertDialog CreateDialog(Context context,String text,String leftBtnText,String rightBtnText,
			View.OnClickListener listener,DialogInterface.OnKeyListener keyListener) 
	{  
		// The dialog is shown before its window content is set, because showing is what installs
		// AlertDialog's own layout; content set earlier would be replaced.
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		
		Window window = dialog.getWindow();
		window.setContentView(R.layout.custom_dialog);
		
		TextView tv_message = (TextView) window.findViewById(R.id.tv_dialog_message);  
        tv_message.setText(text);
        
        window.findViewById(R.id.doubleBtnContain);
        TextView leftBtn = (TextView) window.findViewById(R.id.doubleBtn1);
        TextView rightBtn = (TextView) window.findViewById(R.id.doubleBtn2);
        
        // Both buttons start invisible and appear only when given non-empty text, so an unused
        // button still keeps its space in the layout.
        leftBtn.setVisibility(View.INVISIBLE);
        rightBtn.setVisibility(View.INVISIBLE);
        
        if(leftBtnText!=null && !leftBtnText.isEmpty()){
        	leftBtn.setVisibility(View.VISIBLE);
        	leftBtn.setText(leftBtnText);
        	// Both buttons share one listener, so the listener must tell them apart by view id.
        	leftBtn.setOnClickListener(listener);
        }
        
        if(rightBtnText!=null && !rightBtnText.isEmpty()){
        	rightBtn.setVisibility(View.VISIBLE);
        	rightBtn.setText(rightBtnText);
			rightBtn.setOnClickListener(listener);
        }
        
		if(keyListener != null)
		{
			dialog.setOnKeyListener(keyListener);
		}
		
		return dialog;
	} 
	
	/**
	 * context must be an Activity, because of the cast below. The dialog can be dismissed with
	 * Back but not by touching outside it.
	 */
	public static ProgressDialog CreateLoading(Context context,String text){
		ProgressDialog loadingDialog = ProgressDialog.show(context,"",text); 
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(true);
		
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Size is 300 by 80 dp in pixels; at density 3.0 that is 900 by 240 px.
		loadingDialog.getWindow().setLayout((int)(300*dm.density),
											(int)(80*dm.density));
		
		setDialogText(loadingDialog.getWindow().getDecorView(),14);
		
		return loadingDialog;
	}  
	
	/** 
     * 使dialog中的字体大小得到改变 
     */  
	private static void setDialogText(View v, int textSize) {  
        // Walks the view tree depth first and sets every TextView it reaches to the given size in
        // sp.
        if (v instanceof ViewGroup) {  
            ViewGroup parent = (ViewGroup) v;  
            int count = parent.getChildCount();  
            for (int i = 0; i < count; i++) {  
                View child = parent.getChildAt(i);  
                setDialogText(child, textSize);  
            }  
        } else if (v instanceof TextView) {  
            ((TextView) v).setTextSize(textSize);  
        }  
    }
	
	/**
	 * Looks up the string resource and hands it to the String overload.
	 */
	public static Toast CreateToast(Context context,int resid) 
	{  
		Resources res = context.getResources();
		
		return CreateToast(context,res.getString(resid));
	}  
	
	/**
	 * context must be an Activity, because the custom_toast_container lookup casts it. The toast
	 * is shown here and also returned, so the caller can cancel it.
	 */
	public static Toast CreateToast(Context context,String text) 
	{  
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(R.layout.custom_toast,(ViewGroup)((Activity)context).findViewById(R.id.custom_toast_container));
		
        TextView textView = (TextView) layout.findViewById(R.id.toastText);
        textView.setText(text);
		
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);  
		toast.setView(layout); 
		toast.show();
		
		return toast;
	}  
}
