// Stands in for AMap's NearbySearchResult (com.amap.api.services.nearby), which no registry serves.
package com.amap.api.services.nearby;

import java.util.ArrayList;
import java.util.List;

public class NearbySearchResult {
	private List<NearbyInfo> mNearbyInfoList = new ArrayList<NearbyInfo>();

	public NearbySearchResult(List<NearbyInfo> list) {
		mNearbyInfoList = list;
	}

	public List<NearbyInfo> getNearbyInfoList() {
		return mNearbyInfoList;
	}
}
