/*
 * A serializable book record with a server status code and message; its toString joins the name,
 * cover URL and category id.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class UploadBook implements Serializable {
	public String	author;
	public String	bk_name;
	public int		bkid;
	public int		cid;
	public String	publisher;
	public String	coverurl;
	public String	coverurlsm;
	public String	introduce;
	public int		code;
	public String	message;
	public int      praise;
	public int      comment;
	public int      isprasied;

	@Override
	public String toString() {
		// The labels have no separator before them: name "A", cover "u" and cid 3 give "Aurl,
		// ucid, 3".
		return bk_name + "url, " + coverurl + "cid, " + cid;
	}
}
