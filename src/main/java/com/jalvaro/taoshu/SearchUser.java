/*
 * One user entry in a user search: id, location and name.
 */
package com.jalvaro.taoshu;

public class SearchUser {
	public int uid;
	public String location;
	public String username;
}
