package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for Cordova 2's CordovaPlugin, written from this app's calls alone: a plugin that a page
 * calls by its service name; the host sets {@link #cordova} before each call.
 */
public abstract class CordovaPlugin {

	public CordovaInterface cordova;

	/** Runs action; returns false when this plugin has no such action. */
	public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException;
}
