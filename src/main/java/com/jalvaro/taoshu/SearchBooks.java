/*
 * JSON reply of a book search: status code, message and result items.
 */
package com.jalvaro.taoshu;

public class SearchBooks {
	public int code;
	public String message;
	public SearchBook[] item;
}
