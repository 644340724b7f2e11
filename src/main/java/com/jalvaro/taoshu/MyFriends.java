/*
 * Serializable holder of a map from string key to MyMsgInfo, empty at first.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;
import java.util.HashMap;

public class MyFriends implements Serializable {
	
	public HashMap<String, MyMsgInfo> mMap = new HashMap<String, MyMsgInfo>();
	
}
