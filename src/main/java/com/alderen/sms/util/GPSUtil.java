/*
 * Registers one shared listener with each location provider that is enabled at the moment of the
 * call, and passes every fix it gets to the given LocationSource listener unchanged. Updates are
 * requested at most every MIN_TIME milliseconds, with a minimum distance of zero.
 */
package com.alderen.sms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.LocationSource;

/**
 * Hands each fix of the enabled location providers to a listener.
 */
public class GPSUtil {
	/**
	 * The minimum time between updates in milliseconds, as requestLocationUpdates takes it.
	 */
	private static final long MIN_TIME = 1000;

	public void startLocation(Context context, ContentResolver contentResolver,
			final LocationSource.OnLocationChangedListener listener) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		LocationListener locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		// getProviders(true) lists only the providers enabled now; onProviderEnabled is empty, so
		// a provider switched on later gets no request.
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, MIN_TIME, 0, locationListener);
		}
	}
}
