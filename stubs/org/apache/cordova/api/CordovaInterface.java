package org.apache.cordova.api;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in for Cordova 2's CordovaInterface, written from this app's calls alone: what a plugin
 * gets of its host.
 */
public interface CordovaInterface {

	Activity getActivity();

	ExecutorService getThreadPool();
}
