/*
 * Cordova plugin that exposes the push id and registers a user. jpush_imei returns the device's
 * push id, or an error when it is empty. jpush_user initialises push with the trimmed first
 * argument as alias, resumes delivery and reports success when that name is non-empty.
 */
package com.alderen.sms.plugin;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class JpushIMEI extends CordovaPlugin {
	private final String ANDROID_IMEI = "jpush_imei";
	private final String ANDROID_USER = "jpush_user";
	private Context context;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean status = false;
		context = cordova.getActivity().getApplicationContext();
		if (ANDROID_IMEI.equals(action)) {
			String jpush = JPushInterface.getUdid(context);
			echo(jpush, callbackContext);
			status = true;
		} else if (ANDROID_USER.equals(action)) {
			// A missing first argument makes getString throw JSONException, which execute passes
			// on to Cordova.
			String user = args.getString(0).trim();
			// 开启极光推送
			JPushInterface.setDebugMode(true);
			JPushInterface.init(context);
			JPushInterface.setAliasAndTags(context, user, null);
			JPushInterface.resumePush(context);
			echoUser(user, callbackContext);
			status = true;
		}
		return status;

	}

	private void echo(String jpush, CallbackContext callbackContext) {
		if (jpush != null && jpush.length() > 0) {
			callbackContext.success(jpush);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}

	}

	/**
	 * The alias is already set before this check runs, so an empty name still reaches
	 * setAliasAndTags while an error is reported.
	 */
	private void echoUser(String user, CallbackContext callbackContext) {
		if (user != null && user.length() > 0) {
			callbackContext.success("succeee");
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}

	}

}
