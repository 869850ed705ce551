/*
 * Drives SMSActivity through Robolectric. launch builds and sets up the activity from an intent,
 * while appView and splash take the WebView and the splash view out of the activity's content
 * frame. The tests check the start page and its side effects at launch, which list a notice opens,
 * the offline dialog, the splash timing, cookie capture through the page bridge, the back key and
 * logout. The other test classes reuse these static helpers, and the LocalServers rule answers the
 * version check made at launch.
 */
package com.alderen.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.alderen.sms.activity.SMSActivity;
import com.alderen.sms.service.LocationService;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(SMSTestRunner.class)
public class SMSActivityTest {
	/**
	 * The start page of a plain launch. In backKey it is also the page from which back closes the
	 * app.
	 */
	static final String LOGIN = "https://app.example/survey/MobileSurvey/login.html";
	@Rule
	public final LocalServers servers = new LocalServers();
	private final Application app = RuntimeEnvironment.getApplication();

	static SMSActivity launch(Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so the start-up
		// work has run on return.
		return Robolectric.buildActivity(SMSActivity.class, intent).setup().get();
	}

	static SMSActivity launch() {
		// The same action and category a launcher tap sends.
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	static WebView appView(SMSActivity activity) {
		// This relies on the layout: child 0 of the content frame is the root group, whose child 0
		// is the WebView and child 1 the splash. A layout change breaks these casts.
		return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	static View splash(SMSActivity activity) {
		return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
	}

	@Test
	public void launchOnline() throws Exception {
		// Push is stopped beforehand, so the last assertion shows that launching starts it again.
		JPushInterface.stopPush(app);
		SMSActivity activity = launch();
		WebView view = appView(activity);
		assertEquals(LOGIN, shadowOf(view).getLastLoadedUrl());
		assertEquals(View.VISIBLE, splash(activity).getVisibility());
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertNotNull(shadowOf(view).getJavascriptInterface("SMSObject"));
		// Index 0 makes the cancel-notification broadcast the first one the launch sends.
		assertEquals("com.alderen.sms.intent.cancle_notification", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The version check goes to apppackage.example with no Cookie header, recorded as "null".
		assertEquals("GET https://apppackage.example/Survey/version.txt null ", servers.next());
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertFalse(JPushInterface.isPushStopped(app));
	}

	@Test
	public void pushNoticeOpensItsList() {
		// One intent is reused with its data extra overwritten: "1" opens to_do_list.html and "2"
		// opens all_tasks.html.
		Intent notice = new Intent("com.alderen.sms.receiver.notification");
		assertEquals("https://app.example/MobileSurvey/to_do_list.html",
				shadowOf(appView(launch(notice.putExtra("data", "1")))).getLastLoadedUrl());
		assertEquals("https://app.example/MobileSurvey/all_tasks.html",
				shadowOf(appView(launch(notice.putExtra("data", "2")))).getLastLoadedUrl());
	}

	@Test
	public void offlineAsksForNetworkSettings() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app counts as offline: it shows the settings dialog and sends
		// no request, as the last assertion checks.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SMSActivity activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network Settings", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button opens the wireless settings and leaves the activity running; only
		// the negative one finishes it.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(servers.requests.isEmpty());
	}

	@Test
	public void splashGoesOneAndAHalfSecondsAfterThePageLoads() {
		SMSActivity activity = launch();
		WebView view = appView(activity);
		// Progress 100 stands for a finished page. The splash must still show at 1499 ms and be
		// gone at exactly 1500 ms.
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		ShadowLooper.idleMainLooper(1499, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, splash(activity).getVisibility());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, splash(activity).getVisibility());
	}

	@Test
	public void pageCookieIsKept() throws Exception {
		// The cookie is set for the start page, and the bridge's getCookie is expected to copy it
		// into the user_Cookies preferences.
		CookieManager.getInstance().setCookie(LOGIN, "SessionId=abc123");
		SMSActivity activity = launch();
		Object bridge = shadowOf(appView(activity)).getJavascriptInterface("SMSObject");
		// The bridge's class is not visible to this test, so its method is found and called by
		// reflection.
		Method getCookie = bridge.getClass().getMethod("getCookie");
		getCookie.setAccessible(true);
		getCookie.invoke(bridge);
		// Lets any work that getCookie posts to the main looper finish before the preferences are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SessionId=abc123", app.getSharedPreferences("user_Cookies", 0).getString("Cookies", null));
	}

	@Test
	@Config(shadows = PageWebView.class)
	public void backKey() {
		SMSActivity activity = launch();
		WebView view = appView(activity);
		// View exposes no getter for its key listener, so it is read by reflection from View's
		// ListenerInfo.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(view, "getListenerInfo"), "mOnKeyListener");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// Below, a list page is current: back runs SMP.AndroidGoBack, clears history, sends the
		// user home and consumes the key, and the activity keeps running.
		shadowOf(view).pushEntryToHistory("https://app.example/MobileSurvey/to_do_list.html");
		assertTrue(keys.onKey(view, KeyEvent.KEYCODE_BACK, back));
		assertEquals("javascript:SMP.AndroidGoBack();", shadowOf(view).getLastLoadedUrl());
		assertTrue(shadowOf(view).wasClearHistoryCalled());
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(activity.isFinishing());

		// With the login page current, the listener returns false and the activity finishes.
		shadowOf(view).pushEntryToHistory(LOGIN);
		assertFalse(keys.onKey(view, KeyEvent.KEYCODE_BACK, back));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void logoutAsksThenStopsPush() {
		SMSActivity activity = launch();
		// Menu item 0 asks before logging out. The negative button keeps push running and the
		// activity open; the positive one stops push and finishes.
		shadowOf(activity).clickMenuItem(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		assertFalse(JPushInterface.isPushStopped(app));
		shadowOf(activity).clickMenuItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(JPushInterface.isPushStopped(app));
		assertTrue(activity.isFinishing());
	}
}
