/*
 * Parsed reply holding a code, a message, a status and the message array.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class FMessages implements Serializable{
	public int				code;
	public String			message;
	public int				status;
	public FMessage[]		item;
}
