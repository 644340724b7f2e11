/*
 * Finds nearby users through the AMap nearby service and reports them to mListener. The first
 * Query registers this object for callbacks and uploads the current position under the user's uid.
 * Every Query then searches around the given point at the current radius. Each search callback
 * doubles the radius for the next Query and stamps the results with the radius searched. It passes
 * on only users not seen before, leaving out uid "0" and the user's own uid.
 */
package com.jalvaro.taoshu;

import android.text.format.Time;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.nearby.NearbyInfo;
import com.amap.api.services.nearby.NearbySearch;
import com.amap.api.services.nearby.NearbySearchFunctionType;
import com.amap.api.services.nearby.NearbySearchResult;
import com.amap.api.services.nearby.UploadInfo;

import java.util.ArrayList;
import java.util.List;

/*
 *  该类主要是为实现个人身边暴露信息所用。 
 *  */
public class AliNearby extends BaseNearby implements NearbySearch.NearbyListener {
	//计算距离相关的
	private double mLatitude;
	private double mLongitude;
	

	
	//记录当前身边的人
	private ArrayList<NearbyInfo> mNearbyPeople = new ArrayList<NearbyInfo>();
	
	
	/**
	 * Guards initNearby so that the listener is registered and the position uploaded only once,
	 * using the coordinates of the first Query.
	 */
	private boolean mHadInitNearbyUpload = false;
	/**
	 * Search radius for the next query; it starts at 100 and doubles on every search callback.
	 */
	private int mQueryDistance = 100;
	
	public AliNearby () {
	}
	
	@Override
	public void Query(double longitude, double latitude) {
		mLongitude = longitude;
		mLatitude = latitude;
		initNearby();
		queryNearby();
	}

	@Override
	public void Destroy() {
		NearbySearch.destroy();
	}
	
	private void initNearby() {
		if(mHadInitNearbyUpload)
			return;		
		mHadInitNearbyUpload = true;
		NearbySearch nearbySearch = NearbySearch.getInstance(MainApplication.scontext);
		nearbySearch.addNearbyListener(this);//注册监听
		 
		UploadInfo uInfo = new UploadInfo();
		uInfo.setCoordType(1);
		LatLonPoint latLonPoint = new LatLonPoint(mLatitude, mLongitude);//位置点
		uInfo.setPoint(latLonPoint);
		int uid = 0;
		if(DataManager.myinfo != null)
			uid = DataManager.myinfo.uid;
		uInfo.setUserID(String.valueOf(uid));//唯一ID
		nearbySearch.uploadNearbyInfoAsyn(uInfo);
	}
	
	private String getTime(){
		String time = "";
		Time t = new Time();
		t.setToNow(); // 取得系统时间。
		time += t.year + "年 ";
		// Time.month counts from zero, so one is added.
		time += t.month + 1 + "月 ";
		time += t.monthDay + "日 ";
		time += t.hour + "h ";
		time += t.minute + "m ";
		time += t.second;
		return time;
	}

	@Override
	public void onNearbyInfoUploaded(int result) {
		Log.e("aa", "onNearbyInfoUploaded " + result + getTime() );
	}

	@Override
	public void onNearbyInfoSearched(NearbySearchResult nearbySearchResult, int result) {
		Debug.Log("result code, " + result);
		// The check runs before the doubling. With radii 100, 200, 400 and so on, code 3 is first
		// sent in the callback for the 12800 search, and that result is still processed below.
		if(mQueryDistance > 1000*10 && mListener != null)
			mListener.onNearbyCallback(3, null);
		// Keeps the radius of the search being answered before it is doubled.
		int searchRadius = mQueryDistance;
		mQueryDistance *= 2;
		if(result != 1000){
			Debug.Log("result code, " + result);
			if(mListener != null)
				mListener.onNearbyCallback(1, null);
			return;
		}
		
		if (nearbySearchResult == null || nearbySearchResult.getNearbyInfoList() == null
				|| nearbySearchResult.getNearbyInfoList().size() <= 0) {
			if(mListener != null)
				mListener.onNearbyCallback(2, null);
			return;
		}
		String myUid = String.valueOf(DataManager.TryGetMyUid(0));
		ArrayList<Object> realPeoples = new ArrayList<Object>();
		List<NearbyInfo> list = nearbySearchResult.getNearbyInfoList();
		for (int i = 0; i < list.size(); i++) {
			NearbyInfo info = list.get(i);
			// Overwrites each result's distance with the search radius, so the reported distance
			// is the radius of the search that found the person.
			info.setDistance(searchRadius);
			Debug.Log("find people, id: " + info.getUserID() + ", dis: " + info.getDistance());
			// Skips uid "0", which initNearby uploads when no user info exists, and skips the
			// user's own uid.
			if(info.getUserID().equals("0") || myUid.equals(info.getUserID()))
				continue;
			// mNearbyPeople persists across searches, so a person found again at a wider radius is
			// not reported twice and keeps the smaller radius.
			if(!isContain(info)){
				mNearbyPeople.add(info);
				realPeoples.add(info);
			}
		}
		if(mListener != null)
			mListener.onNearbyCallback(0, realPeoples);
	}

	@Override
	public void onUserInfoCleared(int arg0) {
		
	}

	private void queryNearby(){
		NearbySearch.NearbyQuery query = new NearbySearch.NearbyQuery();
		query.setCenterPoint(new LatLonPoint(mLatitude, mLongitude));
		query.setCoordType(1);
		query.setRadius(mQueryDistance);
		query.setTimeRange(86400 );//只查询最近86400秒内上传过位置的用户
		query.setType(NearbySearchFunctionType.DISTANCE_SEARCH);
		NearbySearch.getInstance(MainApplication.scontext).searchNearbyInfoAsyn(query);
		Debug.Log("nearby query, dis: " + mQueryDistance);
	}
	
	/**
	 * Returns true when a user with the same id is already recorded.
	 */
	private boolean isContain(NearbyInfo info){
		boolean found = false;
		for(int i = 0; i < mNearbyPeople.size(); i++){
			NearbyInfo known = mNearbyPeople.get(i);
			if(known.getUserID().equals(info.getUserID())){
				found = true;
				break;
			}
		}
		return found;
	}
}
