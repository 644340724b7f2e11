/*
 * Routes each network Message to subclass hooks. onBeforeHandle always runs first. If
 * ErrorCodeManager.Handler returns false, onHandleMsg processes the reply; otherwise the reply is
 * logged and onHandleExp runs. Any exception from that check or from onHandleMsg also ends in
 * onHandleExp, so a subclass may throw to reject a reply.
 */
package com.jalvaro.taoshu;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import org.json.JSONException;

public class NetMsgHandler extends Handler {
	
	private Activity mParentActivity;
	
	public NetMsgHandler(Activity activity) {
		mParentActivity = activity;
	}

	@Override
	public void handleMessage(Message msg) {

		onBeforeHandle(msg);
		
		try {
			
			if( !ErrorCodeManager.Handler(msg.obj, mParentActivity) ) 
				//没有错误或者没被ErrorCodeManager dialog
				onHandleMsg(msg);
			else{
				Debug.LogError(msg.obj.toString());
				onHandleExp(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onHandleExp(msg);
		} catch (InstantiationException e) {
			e.printStackTrace();
			onHandleExp(msg);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			onHandleExp(msg);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			onHandleExp(msg);
		}catch( Exception e){
			e.printStackTrace();
			onHandleExp(msg);
		}
	}

	
	protected void onBeforeHandle(Message msg){
		
	}
	
	protected void onHandleMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException{
		
	}
	
	protected void onHandleExp(Message msg){
		
	}
	
}
