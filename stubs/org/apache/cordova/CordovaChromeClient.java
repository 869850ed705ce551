package org.apache.cordova;

import android.webkit.WebChromeClient;

import org.apache.cordova.api.CordovaInterface;

/**
 * Stand-in for Cordova 2's CordovaChromeClient, written from this app's calls alone: the WebView's
 * chrome client of a Cordova host.
 */
public class CordovaChromeClient extends WebChromeClient {

	public CordovaChromeClient(CordovaInterface cordova) {
	}
}
