package com.alderen.sms.common;

import android.app.Application;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.alderen.sms.service.LocationService;

public class SMSApplication extends Application {

	public static double latitude;
	public static double longitude;

	public void setLatitude(double latitude) {
		SMSApplication.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		SMSApplication.longitude = longitude;
	}

	public void startGPSService() {
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), (LocationService.class));
		startService(intent);
	}

	public void stopGPSService() {
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), (LocationService.class));
		stopService(intent);
	}

	public String getDeviceToken() {
		String deviceToken = JPushInterface.getUdid(this);
		return deviceToken;
	}
}
