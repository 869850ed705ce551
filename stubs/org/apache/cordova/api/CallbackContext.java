package org.apache.cordova.api;

import org.json.JSONArray;

/**
 * Stand-in for Cordova 2's CallbackContext, written from this app's calls alone: the page's side of a
 * plugin call, which the page hands in and the plugin answers once.
 */
public interface CallbackContext {

	void success(String message);

	void success(JSONArray message);

	void error(String message);
}
