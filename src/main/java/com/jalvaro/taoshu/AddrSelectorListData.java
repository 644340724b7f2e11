package com.jalvaro.taoshu;

/**
 * One row of the province, city or district selector: the area's name and its id.
 */
public class AddrSelectorListData {
	/**
	 * Defaults are an empty name and id 0 until the setters run.
	 */
	private String mName = "";
	private int mId = 0;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}
}
