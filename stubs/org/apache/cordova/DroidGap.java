package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for Cordova 2's DroidGap, the host of the app's web pages and plugins; written from this
 * app's calls alone. It shows the pages in {@link #appView} under an optional splash screen, and
 * {@link #exec} carries a page's plugin call to the plugin that res/xml/config.xml registers.
 */
public class DroidGap extends Activity implements CordovaInterface {

	protected WebView appView;

	private ImageView splash;

	private final Handler handler = new Handler();

	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		appView = new WebView(this);
		splash = new ImageView(this);
		splash.setScaleType(ImageView.ScaleType.FIT_XY);
		splash.setVisibility(View.GONE);
		root.addView(appView);
		root.addView(splash);
		setContentView(root);
	}

	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	/** Loads the url, showing the splash screen, if one is set, for at most time ms. */
	public void loadUrl(String url, int time) {
		int splashscreen = getIntent().getIntExtra("splashscreen", 0);
		if (splashscreen != 0) {
			splash.setImageResource(splashscreen);
			splash.setVisibility(View.VISIBLE);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					removeSplashScreen();
				}
			}, time);
		}
		appView.loadUrl(url);
	}

	public void removeSplashScreen() {
		splash.setVisibility(View.GONE);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	/**
	 * The page's plugin call: runs action of the plugin registered as service, with the page's
	 * JSON args and the page's callbackContext. Returns false when no plugin takes the action.
	 */
	public boolean exec(String service, String action, String args, CallbackContext callbackContext) throws Exception {
		XmlResourceParser config = getResources().getXml(getResources().getIdentifier("config", "xml", getPackageName()));
		for (int event = config.getEventType(); event != XmlPullParser.END_DOCUMENT; event = config.next()) {
			if (event == XmlPullParser.START_TAG && "plugin".equals(config.getName())
					&& service.equals(config.getAttributeValue(null, "name"))) {
				CordovaPlugin plugin = (CordovaPlugin) Class.forName(config.getAttributeValue(null, "value")).newInstance();
				plugin.cordova = this;
				return plugin.execute(action, new JSONArray(args), callbackContext);
			}
		}
		return false;
	}
}
