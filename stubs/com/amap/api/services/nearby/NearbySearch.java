// Stands in for AMap's NearbySearch (com.amap.api.services.nearby), whose cloud can't be had: the
// uploaded positions are kept in process memory and searched here.
package com.amap.api.services.nearby;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads a user's position and searches the users within a radius, nearest first. Replies go to
 * every added listener on the main looper; 1000 is the success code.
 */
public class NearbySearch {
	public static final int CODE_OK = 1000;
	private static final double EARTH_RADIUS = 6371000;

	public interface NearbyListener {
		public void onUserInfoCleared(int resultCode);

		public void onNearbyInfoSearched(NearbySearchResult result, int resultCode);

		public void onNearbyInfoUploaded(int resultCode);
	}

	public static class NearbyQuery {
		private LatLonPoint mCenterPoint;
		/**
		 * The coordinate type and search type are stored but never read, so every search in this
		 * stub measures straight-line distance, while AMap's service can also search by driving
		 * distance.
		 */
		private int mCoordType;
		private int mRadius = 1000;
		private int mTimeRange = 1800;
		private NearbySearchFunctionType mType = NearbySearchFunctionType.DISTANCE_SEARCH;

		public void setCenterPoint(LatLonPoint point) {
			mCenterPoint = point;
		}

		public LatLonPoint getCenterPoint() {
			return mCenterPoint;
		}

		public void setCoordType(int coordType) {
			mCoordType = coordType;
		}

		public void setRadius(int radius) {
			mRadius = radius;
		}

		public int getRadius() {
			return mRadius;
		}

		/** Seconds back from now within which a user must have uploaded. */
		public void setTimeRange(int timeRange) {
			mTimeRange = timeRange;
		}

		public int getTimeRange() {
			return mTimeRange;
		}

		public void setType(NearbySearchFunctionType type) {
			mType = type;
		}
	}

	private static NearbySearch sInstance;
	/** The "cloud": the latest upload of each user id, kept for the whole process. */
	private static final Map<String, NearbyInfo> sUploads = new LinkedHashMap<String, NearbyInfo>();

	private final List<NearbyListener> mListeners = new ArrayList<NearbyListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private NearbySearch() {
	}

	public static synchronized NearbySearch getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NearbySearch();
		}
		return sInstance;
	}

	/** Drops the shared instance and its listeners; the uploaded positions stay. */
	public static synchronized void destroy() {
		if (sInstance != null) {
			sInstance.mListeners.clear();
			sInstance = null;
		}
	}

	public synchronized void addNearbyListener(NearbyListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void uploadNearbyInfoAsyn(UploadInfo info) {
		NearbyInfo stored = new NearbyInfo();
		stored.setUserID(info.getUserID());
		stored.setPoint(info.getPoint());
		stored.setTimeStamp(System.currentTimeMillis());
		synchronized (sUploads) {
			sUploads.put(info.getUserID(), stored);
		}
		final List<NearbyListener> listeners = copyListeners();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (NearbyListener l : listeners) {
					l.onNearbyInfoUploaded(CODE_OK);
				}
			}
		});
	}

	public void searchNearbyInfoAsyn(NearbyQuery query) {
		// Unlike AMap, which answers from its cloud and can report failures, this stub runs the
		// search at once on the calling thread and every reply carries 1000.
		final NearbySearchResult result = new NearbySearchResult(search(query));
		final List<NearbyListener> listeners = copyListeners();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (NearbyListener l : listeners) {
					l.onNearbyInfoSearched(result, CODE_OK);
				}
			}
		});
	}

	private List<NearbyInfo> search(NearbyQuery query) {
		LatLonPoint center = query.getCenterPoint();
		long oldest = System.currentTimeMillis() - query.getTimeRange() * 1000L;
		List<NearbyInfo> found = new ArrayList<NearbyInfo>();
		synchronized (sUploads) {
			for (NearbyInfo stored : sUploads.values()) {
				if (stored.getTimeStamp() < oldest || stored.getPoint() == null) {
					continue;
				}
				double distance = distance(center, stored.getPoint());
				if (distance > query.getRadius()) {
					continue;
				}
				NearbyInfo info = new NearbyInfo();
				info.setUserID(stored.getUserID());
				info.setPoint(stored.getPoint());
				info.setTimeStamp(stored.getTimeStamp());
				info.setDistance((int) Math.round(distance));
				found.add(info);
			}
		}
		Collections.sort(found, new Comparator<NearbyInfo>() {
			@Override
			public int compare(NearbyInfo a, NearbyInfo b) {
				return a.getDistance() - b.getDistance();
			}
		});
		return found;
	}

	/** Great-circle distance in metres. */
	private static double distance(LatLonPoint a, LatLonPoint b) {
		double lat1 = Math.toRadians(a.getLatitude());
		double lat2 = Math.toRadians(b.getLatitude());
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private synchronized List<NearbyListener> copyListeners() {
		return new ArrayList<NearbyListener>(mListeners);
	}
}
