/*
 * Cordova plugin that starts or stops push delivery for the JavaScript side. initJpush initialises
 * the push library, sets the device's push id as its alias, resumes delivery and returns that id.
 * stopJpush stops delivery and returns "stop".
 */
package com.alderen.sms.plugin;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 极光推送插件代码
 */
public class AndroidJPushPlugin extends CordovaPlugin {
	private final String INIT_JPUSH = "initJpush";
	private final String STOP_JPUSH = "stopJpush";
	public Context context;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean status = false;
		context = cordova.getActivity().getApplicationContext();
		// Any other action returns false, which Cordova reports to JavaScript as an unknown
		// action.
		if (INIT_JPUSH.equals(action)) {
			String jpush = JPushInterface.getUdid(context);
			JPushInterface.setDebugMode(true);
			JPushInterface.init(context);
			JPushInterface.setAliasAndTags(context, jpush, null);
			JPushInterface.resumePush(context);
			echo(jpush, callbackContext);
			status = true;
		} else if (STOP_JPUSH.equals(action)) {
			JPushInterface.stopPush(context);
			echo("stop", callbackContext);
			status = true;
		}
		return status;

	}

	private void echo(String jpush, CallbackContext callbackContext) {
		// A null or empty id goes back as an error instead of success.
		if (jpush != null && jpush.length() > 0) {
			callbackContext.success(jpush);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}

	}
}
