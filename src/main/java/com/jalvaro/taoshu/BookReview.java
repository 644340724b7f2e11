package com.jalvaro.taoshu;

import java.io.Serializable;

/**
 * Book detail parsed from JSON; it is Serializable so it can be passed inside an Intent.
 */
public class BookReview implements Serializable{
	public int code;            //错误码
	public String message;      //错误提示
	public int bkid;        //书id
	public String bk_name;		//书名
	public String coverurl;     //书封面url
	public String coverurlsm; 	//书略缩图url
	public String introduce;    //书简介
	public String author;       //作者
	public String publisher;	//出版社
}
