package com.alderen.sms;

import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.concurrent.CountDownLatch;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;

/** Test helper: the page's side of a plugin call; keeps the plugin's answer, errors as "error: ...". */
public class Answer implements CallbackContext {
	private final CountDownLatch answered = new CountDownLatch(1);
	private volatile String text;

	@Override
	public void success(String message) {
		text = message;
		answered.countDown();
	}

	@Override
	public void success(JSONArray message) {
		success(message.toString());
	}

	@Override
	public void error(String message) {
		success("error: " + message);
	}

	/** The answer, waiting up to 10 s for it. */
	public String get() throws InterruptedException {
		answered.await(10, SECONDS);
		return text;
	}
}
