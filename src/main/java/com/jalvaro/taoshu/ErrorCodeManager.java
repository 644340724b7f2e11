/*
 * Translates the integer status codes in server replies into enum constants and user-facing
 * Chinese messages, and reacts to a few of them centrally. Handler is the entry point: a String
 * reply is parsed as JSON, its "code" field goes through Type_E.valueOf(int), and
 * handleNormalError shows a toast for request or database errors or, on a token error, clears the
 * stored token, pauses NotificationService and opens the login screen. GetErrorMessage only looks
 * up text and has no side effects. The Handler return value tells the caller whether the reply was
 * treated as an error here.
 */
package com.jalvaro.taoshu;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodeManager 
{
	public enum Type_E 
	{
		REQUEST_INVALID(-1),     	  // 请求无效
		SUCCESS(0),				 	  // 成功
		DATABASE_ERROR(1),            // 数据库访问错误
		PHONE_ERROR(10000),     	  // 手机号码错误
		SMS_CODE_ERROR(10001),     	  // 验证码错误
		USER_NOT_EXIST(10002),     	  // 用户不存在
		REAL_NAME_ERROR(10003),     	  // 实名认证错误
		INVITE_CODE_ERROR(10004),     	  // 邀请码错误
		BALANCE_NOT_ENOUGH(10005),    	  // 余额不足
		USER_CANCEL_RESERVE(10006),       // 取消了预订
		CAN_NOT_CANCEL(10007),       	  // 无法取消
		TOKEN_ERROR(10008),       		  // token无效
		CAN_NOT_RESERVE(10009),           // 无法预定
		BOOK_NOT_EXIST(10010),      	  // 书籍不存在
		ORDER_HAD_CANCEL(10011),          // 订单已经取消
		CAN_NOT_EDIT_PRICE(10012),        // 无法编辑价格
		CAN_NOT_RESERVE_SELF_BOOK(10013), // 不能预订自己的书
		CAN_NOT_REFUSE(10014), 			  // 请不要拒绝
		RESERVE_ON_LINE_ERROR(10015),	  // 在线寄件失败,请重试
		CREDIT_NOT_ENOUGH(10016),		  // 信用分不足,请提高信用分
		RECHARGE_ERROR(10017),			  // 充值失败,请重试
		DEPOSIT_ERROR(10018),			  // 押金缴纳失败
		BOOK_ALREADY_UPLOAD(10019),		  // 不能重复上传相同的书
		RESERVE_DUPLICATE(10020),		  // 不能重复预订相同的书
		NOT_REAL_NAME(10021),			  // 请先进行实名认证
		PHONE_HAD_REGISTER(10022),		  // 该手机号码已注册
		MAX_RESERVE(10023);				  // 信用分不足，借书受限
		
		/**
		 * Numeric code sent by the server; set once by the constructor and read through value().
		 */
		private int value = 0;

	    private Type_E(int value) {
	        this.value = value;
	    }
	    
	    /**
	     * Overloads the compiler-generated valueOf(String), so valueOf(10005) gives
	     * BALANCE_NOT_ENOUGH. Any code not listed, such as 10024 or 2, returns null rather than
	     * throwing, so callers must check for null.
	     */
	    public static Type_E valueOf(int value) {    //    手写的从int到enum的转换函数
	        switch (value) {
	        case -1:
	            return REQUEST_INVALID;
	        case 0:
	            return SUCCESS;
	        case 1:
	            return DATABASE_ERROR;
	        case 10000:
	            return PHONE_ERROR;
	        case 10001:
				return SMS_CODE_ERROR;
	        case 10002:
	            return USER_NOT_EXIST;
	        case 10003:
	            return REAL_NAME_ERROR;
	        case 10004:
	            return INVITE_CODE_ERROR;
	        case 10005:
	            return BALANCE_NOT_ENOUGH;
	        case 10006:
	            return USER_CANCEL_RESERVE;
	        case 10007:
	        	return CAN_NOT_CANCEL;           // 无法取消
	        case 10008:
	        	return TOKEN_ERROR;       		 // token无效
	            case 10009:
	                return CAN_NOT_RESERVE;          // 无法预定
	        case 10010:
	            return BOOK_NOT_EXIST;           // 书籍不存在
	        case 10011:
	            return ORDER_HAD_CANCEL;         // 订单已经取消
	        case 10012:
	            return CAN_NOT_EDIT_PRICE;       // 无法编辑价格
	        case 10013:
	        	return CAN_NOT_RESERVE_SELF_BOOK;// 不能预订自己的书
	        case 10014: 
	        	return CAN_NOT_REFUSE;		  	 // 请不要拒绝
	        case 10015:
	        	return RESERVE_ON_LINE_ERROR;	// 在线寄件失败,请重试
	        case 10016:
	        	return CREDIT_NOT_ENOUGH;		// 信用分不足,请提高信用分
	        case 10017:
	        	return RECHARGE_ERROR;			// 充值失败,请重试
	        case 10018:
	        	return DEPOSIT_ERROR;			// 押金缴纳失败
	        case 10019:
	        	return BOOK_ALREADY_UPLOAD;		// 不能重复上传相同的书
	        case 10020:
	        	return RESERVE_DUPLICATE;		// 不能重复预订相同的书
	        case 10021:
	        	return NOT_REAL_NAME;			// 请先进行实名认证
	        case 10022:
	        	return PHONE_HAD_REGISTER;		// 该手机号码已注册
	        case 10023:
				return MAX_RESERVE;				// 借书受限
	        default:
	            return null;
	        }
	    }
		
		/**
		 * Inverse of valueOf(int): for every constant, valueOf(c.value()) returns c.
		 */
		public int value()
		{
			return value;
		}
	};
	
	/**
	 * 根据ErrorCode类型，返回相应的错误信息
	 * @param type
	 * @return
	 */
	public static String GetErrorMessage(Type_E type)
	{
		// Kept for any constant without a case below. SUCCESS has no case, so it also gets this
		// text.
		String message = "未知错误";
		// type must not be null: switching on a null enum throws NullPointerException, so a null
		// from valueOf(int) has to be filtered first, as handleNormalError does.
		switch (type) 
		{
			case REQUEST_INVALID:
				message = "请求无效";
				break;
	
			case DATABASE_ERROR:
				message = "数据库访问错误";
				break;
				
			case PHONE_ERROR:
				message = "手机号码错误";
				break;
				
			case SMS_CODE_ERROR:
				message = "验证码错误";
				break;
				
			case USER_NOT_EXIST:
				message = "用户不存在";
				break;
				
			case REAL_NAME_ERROR:
				message = "实名认证错误";
				break;
				
			case INVITE_CODE_ERROR:
				message = "邀请码错误";
				break;
			case BALANCE_NOT_ENOUGH:
				message = "余额不足";
				break;
			
			case USER_CANCEL_RESERVE:
				message = "用户取消了预订";
				break;
			
			case CAN_NOT_CANCEL:
				message = "无法取消";
				break;
			
			case TOKEN_ERROR:
				message = "token无效";
				break;
			
			case CAN_NOT_RESERVE:
				message = "书籍已被预订";
				break;
				
			case BOOK_NOT_EXIST:
				message = "书籍不存在";
				break;
				
			case ORDER_HAD_CANCEL:
				message = "订单已经取消";
				break;
				
			case CAN_NOT_EDIT_PRICE:
				message = "无法编辑价格";
				break;
			
			case CAN_NOT_RESERVE_SELF_BOOK:
				message = "不能预订自己的书";
				break;	
			case CAN_NOT_REFUSE:
				message = "请不要拒绝";
				break;	
				
			case RESERVE_ON_LINE_ERROR:
		        message = "在线寄件失败,请重试";
				break;
					
			case CREDIT_NOT_ENOUGH:
			    message = "信用分不足,请提高信用分";
				break;
					
			case RECHARGE_ERROR:
		        message = "充值失败,请重试";
				break;
				
			case DEPOSIT_ERROR:
			    message = "押金缴纳失败";
				break;
				
			case BOOK_ALREADY_UPLOAD:
				message = "不能重复上传相同的书";
				break;	
				
			case RESERVE_DUPLICATE:
				message = "不能重复预订相同的书";
				break;	
			
			case NOT_REAL_NAME:
		        message = "请先进行实名认证";
				break;
					
			case PHONE_HAD_REGISTER:
				message = "该手机号码已注册";
				break;
				
			case MAX_RESERVE:
				message = "信用分不足，借书受限";
				break;
				
			default:
				break;
		}
		
		return message;
	}

	/**
	 * Returns true only when obj is a JSON string whose code handleNormalError acts on, or when
	 * obj's class name contains "exception". A null obj, JSON without "code", malformed JSON or a
	 * non-integer code (getInt throws JSONException) all give false. When the code is present,
	 * context must be an Activity, or the cast throws ClassCastException.
	 */
	public static boolean Handler(Object obj, Context context)
	{
		boolean ret = false;
		if (obj == null)
			return ret;
		
		Class<?> cls = obj.getClass();
		// The lowercase form of Class.toString(). For example, a java.net.SocketTimeoutException
		// becomes "class java.net.sockettimeoutexception", which matches the "exception" test
		// below.
		String cname = cls.toString().toLowerCase();
		
		if (cls == String.class) {
			try {
				JSONObject jobj = new JSONObject((String)obj);
				if (jobj.has("code")) {
					int code = jobj.getInt("code");
					ret = handleNormalError(code, (Activity)context);
				} else {
					ret = false;
				}
				
			} catch (JSONException e) {
				// The parse failure is only logged, so ret stays false.
				e.printStackTrace();
			}
			
		} else if (cname.contains("exception")) {
			ret = true;
		}
		
		return ret;
	}
	
	
	//private
	private static boolean handleNormalError(int intcode, Activity context)
	{
		boolean ret = false;
		
		Type_E code = Type_E.valueOf(intcode);
		// 未知的错误码不做处理
		if (code == null)
			return ret;
		switch (code) {
		// Success is not an error, so it returns false and the caller carries on.
		case SUCCESS:
			break;
		
		case REQUEST_INVALID:
			AppUtils.CreateToast(context,GetErrorMessage(code));
			ret = true;
			break;
			
		case DATABASE_ERROR:
			AppUtils.CreateToast(context,GetErrorMessage(code));
			ret = true;
			break;
			
		// The steps run in order: reset the saved token to "0" only if a user record exists, pause
		// notifications, then go to login. It returns true even when no user record exists.
		case TOKEN_ERROR:
			if(null != DataManager.myinfo){
				DataManager.myinfo.SetToken("0");
			}
			NotificationService.Pause();
			AppUtils.GotoLoginActivity();
			ret = true;
			break;
			
		// Business codes such as BALANCE_NOT_ENOUGH or CAN_NOT_RESERVE return false here, so the
		// caller must handle them, for example with GetErrorMessage.
		default:
			break;
		}
		
		return ret;
	}
}
