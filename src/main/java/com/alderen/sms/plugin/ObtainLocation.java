/*
 * Cordova plugin that returns the coordinates held in SMSApplication's static fields as a JSON
 * array of latitude, then longitude. It reports an error while both values still hold their start
 * value.
 */
package com.alderen.sms.plugin;

import com.alderen.sms.common.SMSApplication;
import com.alderen.sms.util.CommonHelper;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 获得经纬度插件代码
 */
public class ObtainLocation extends CordovaPlugin {

	private double lat = 589824;
	private double lng = 589824;
	private JSONArray jsonArray;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if ("location".equals(action)) {
			int num = getLocation();
			if (num == 0) {
				callbackContext.success(jsonArray);
			} else {
				callbackContext.error("Geographic Location Not Acquired !");
			}
			return true;
		}
		return false;

	}

	/**
	 * 获得经纬度
	 * 
	 * @return 是0成功
	 */
	private int getLocation() {
		lat = SMSApplication.latitude;
		lng = SMSApplication.longitude;
		try {
			// Failure needs both values to equal the start value. Otherwise, for example with 31.2
			// and 121.5, the text "[31.2,121.5]" is parsed into the array.
			if (lat == 589824 && lng == 589824) {
				return 1;
			} else {
				jsonArray = new JSONArray("[" + lat + "," + lng + "]");
				return 0;
			}
		} catch (JSONException e) {
			CommonHelper.log(getClass().getName(),
					"getLocation:" + e.getMessage());
			return 1;
		}
	}
}
