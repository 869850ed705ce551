package com.alderen.sms;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test shadow: as in a real WebView, a javascript: url runs in the page and leaves the page's url. */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

	@Implementation
	@Override
	protected void loadUrl(String url) {
		String page = getUrl();
		super.loadUrl(url);
		if (url.startsWith("javascript:")) {
			pushEntryToHistory(page);
		}
	}
}
