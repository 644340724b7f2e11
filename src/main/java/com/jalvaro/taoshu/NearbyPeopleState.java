/*
 * Empty class whose constructor accepts a uid and stores nothing.
 */
package com.jalvaro.taoshu;

public class NearbyPeopleState {
	public NearbyPeopleState(int uid){
		
	}
}
