/*
 * One recommended book as received from the server, identified by bkid.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class RecommBook implements Serializable {

	public int      bkid;
	public String   author;       // 作者
	public String   bk_name;      // 书名
	public String   coverurl;     // 封面图片地址
	public String	coverurlsm;  // 封面小图地址
	public int 		type;         // 分类
	public double   score;        // 总评分
	public String   publisher;    // 出版社
	public int      comment;      // 评论数
	
	/**
	 * Books match when bkid is equal, and null never matches. The parameter type is RecommBook, so
	 * calls made through an Object reference use Object.equals instead.
	 */
	public boolean equals( RecommBook right ) {
		return right != null && right.bkid == this.bkid;
	}

}
