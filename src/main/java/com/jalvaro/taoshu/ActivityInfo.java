/*
 * Plain serializable record of five public fields, filled directly.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class ActivityInfo implements Serializable
{
	public int aid;
	public String name;
    public String imageurl;
    public String url;
    public int resid;
}
