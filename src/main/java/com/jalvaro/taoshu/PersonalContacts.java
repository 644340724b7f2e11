package com.jalvaro.taoshu;

import java.io.Serializable;

public class PersonalContacts implements Serializable
{
	public int code;
	public String message;
	/**
	 * The contact list from the response, alongside its code and message.
	 */
	public PersonalContact[] item;
}
