/*
 * Holds the device's latest coordinates in static fields that other code reads. Starts and stops
 * the location service with an explicit intent on the base context. Reports the push library's
 * device id.
 */
package com.alderen.sms.common;

import android.app.Application;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.alderen.sms.service.LocationService;

public class SMSApplication extends Application {

	// 589824: no fix yet (see ObtainLocation)
	public static double latitude = 589824;
	public static double longitude = 589824;

	/**
	 * These setters are instance methods but write the static fields, so every reader in the
	 * process sees the new value.
	 */
	public void setLatitude(double latitude) {
		SMSApplication.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		SMSApplication.longitude = longitude;
	}

	public void startGPSService() {
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), LocationService.class);
		startService(intent);
	}

	public void stopGPSService() {
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), LocationService.class);
		stopService(intent);
	}

	public String getDeviceToken() {
		return JPushInterface.getUdid(this);
	}
}
