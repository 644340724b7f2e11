/*
 * Holds one message entry with its id, sender uid, content, dates, send state, avatar URL and row
 * id; toString prints the id, sender and content.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class FMessage implements Serializable {
	public int						msgid;
	public String					fuid;
	public String					content;
	public int						date;
	public int						send_State;
	public int						start_date;
	public String					head_url;	
	public long						rowid;
	
	@Override
	public String toString() {
		return "" + msgid + ", " + fuid + ", " + content;
	}
}
