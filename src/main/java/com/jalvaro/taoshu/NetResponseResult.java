/*
 * Parses a JSON reply into its numeric code, an Ok/Error flag (Ok only for code 0) and its
 * message.
 */
package com.jalvaro.taoshu;

import org.json.JSONException;
import org.json.JSONObject;

public class NetResponseResult {
	
	public enum Result_E{
		Ok, Error;
	}
	
	public int icode;
	public String message;
	public Result_E code;
	
	public NetResponseResult(String responsestring){
		try {
			JSONObject json = new JSONObject(responsestring);
			icode = json.getInt("code");			
			code = icode == 0? Result_E.Ok:Result_E.Error;
			message = json.getString("message");
		} catch (JSONException e) {
			// A missing message also lands here after code was set, so Error overrides Ok.
			code = Result_E.Error;
			message = "解析失败";
		}
	}
	
	public String toString(){
		return "code: " + code + " message: " + message;
	}
}
