/*
 * Location lookup runs on the main thread. Start scans the enabled providers once, keeping both
 * the newest cached fix and the first provider other than the passive one. If there is a cached
 * fix it is reported at once; otherwise a single update is requested from that provider. Each fix
 * goes through callback, which adds a reverse-geocoded address before it reaches the inherited
 * mListener.
 */
package com.jalvaro.taoshu;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

/**
 * Gets one fix from the platform LocationManager: the newest last known location of the enabled
 * providers, else a single update. The callback gets state 0, the address, then longitude and
 * latitude; state 1 when no provider is enabled, 2 when location access is refused.
 */
public class AliLocation extends BaseLocation {

	@SuppressWarnings("deprecation")
	@Override
	public void Start() {
		Context context = MainApplication.scontext;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			List<String> providers = lm.getProviders(true);
			Location best = null;
			String updateProvider = null;
			for (String provider : providers) {
				Location l = lm.getLastKnownLocation(provider);
				// Ties keep the earlier provider. For example, a GPS fix at time 1000 loses to a
				// network fix at time 2000.
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
				// The passive provider only relays fixes that others request, so it is never used
				// to ask for an update.
				if (updateProvider == null && !LocationManager.PASSIVE_PROVIDER.equals(provider)) {
					updateProvider = provider;
				}
			}
			if (best != null) {
				callback(best);
			} else if (updateProvider != null) {
				// The listener is bound to the main looper, so callback runs on the main thread
				// whichever thread called Start.
				lm.requestSingleUpdate(updateProvider, new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						callback(location);
					}
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {}
					@Override
					public void onProviderEnabled(String provider) {}
					@Override
					public void onProviderDisabled(String provider) {}
				}, Looper.getMainLooper());
			} else if (mListener != null) {
				mListener.onLocationCallback(1, "", 0, 0);
			}
		} catch (SecurityException e) {
			// Location access is refused, so the caller gets state 2 instead of an exception.
			Debug.LogError(e.toString());
			if (mListener != null) {
				mListener.onLocationCallback(2, "", 0, 0);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void callback(Location location) {
		// Any geocoding failure or empty result leaves the address empty, but the fix is still
		// reported with state 0.
		String address = "";
		try {
			if (Geocoder.isPresent()) {
				List<Address> list = new Geocoder(MainApplication.scontext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (list != null && list.size() > 0 && list.get(0).getAddressLine(0) != null) {
					address = list.get(0).getAddressLine(0);
				}
			}
		} catch (Exception e) {
			Debug.LogError(e.toString());
		}
		if (mListener != null) {
			mListener.onLocationCallback(0, address, location.getLongitude(), location.getLatitude());
		}
	}
}
