/*
 * JSON reply for the shelf, holding the result code, message and shelf books.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class MyShelfBooks implements Serializable{
	public int code;
	public String message;
	public MyShelfBook[] item;
}
