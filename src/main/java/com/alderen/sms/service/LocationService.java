/*
 * Keeps the latest device position in the shared SMSApplication object while the service runs. On
 * each start command, GPSUtil is asked to begin location updates, and the listener copies each
 * reported latitude and longitude into the application object for other code to read.
 */
package com.alderen.sms.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.maps.LocationSource;
import com.alderen.sms.common.SMSApplication;
import com.alderen.sms.util.CommonHelper;
import com.alderen.sms.util.GPSUtil;

/**
 * This class provides GPS location data.
 * 
 *
 */
public class LocationService extends Service {
	private GPSUtil gpsUtil;
	private SMSApplication application;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service runs only when started with startService.
        return null;
    }        
    
    @Override
    public void onCreate() {
    	// These fields must be set here, because Android calls onCreate before any onStartCommand,
    	// and the listener reads application.
    	gpsUtil = new GPSUtil();
    	application = (SMSApplication) getApplication();
    	super.onCreate();
    }
    
    /**
     * Start getting GPS location data
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Each start command calls startLocation again with the same listener.
    	gpsUtil.startLocation(getBaseContext(), getContentResolver(), onLocationChangedListener);
    	CommonHelper.log("Start gps service");
    	Log.i(getClass().getName(), "Start gps service");
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    /**
     * When it's GPS location changed save it in SMSApplication 
     */
    private LocationSource.OnLocationChangedListener onLocationChangedListener = new LocationSource.OnLocationChangedListener() {
	
		@Override
		public void onLocationChanged(Location location) {			
			// Latitude and longitude are stored by separate calls, so a reader between them can
			// see one new and one old value.
			application.setLatitude(location.getLatitude());
			application.setLongitude(location.getLongitude());
		}
	};
}
