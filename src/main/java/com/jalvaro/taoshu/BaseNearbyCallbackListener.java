/*
 * Callback that receives a state code and a list of untyped results.
 */
package com.jalvaro.taoshu;

import java.util.ArrayList;

public interface BaseNearbyCallbackListener {
	public void onNearbyCallback(int state, ArrayList<Object> resultSet);
}
