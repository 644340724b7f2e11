package com.jalvaro.taoshu;

import java.io.Serializable;

/**
 * One contact entry as held in PersonalContacts.item.
 */
public class PersonalContact implements Serializable
{
	public String contact;
	public String address;
	public String mobile;
	public int areaid;
	public int def;
	public int addrid;
}
