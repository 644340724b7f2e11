/*
 * JSON reply of a user search: status code, message and user items.
 */
package com.jalvaro.taoshu;

public class SearchUsers {
	public int code;
	public String message;
	public SearchUser[] item;
}
