package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the JPush push service's Android client, written from this app's calls alone. It keeps
 * this install's push state (stopped or not, alias, tags) and its UDID; no push server is reached, so
 * notices reach the app's receiver only as broadcasts with the actions and extras below.
 */
public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.api.REGISTRATION_ID";
	public static final String ACTION_UNREGISTER = "cn.jpush.android.api.UNREGISTER";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.api.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.api.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.api.NOTIFICATION_OPENED";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.api.EXTRA_REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.api.EXTRA_MESSAGE";
	public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.api.EXTRA_NOTIFICATION_TITLE";
	public static final String EXTRA_ALERT = "cn.jpush.android.api.EXTRA_ALERT";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.api.EXTRA_NOTIFICATION_ID";
	public static final String EXTRA_EXTRA = "cn.jpush.android.api.EXTRA_EXTRA";

	private static final String TAG = "JPushInterface";

	private static boolean debugMode;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		if (debugMode) {
			Log.d(TAG, "init, udid " + getUdid(context));
		}
	}

	public static void stopPush(Context context) {
		prefs(context).edit().putBoolean("stopped", true).commit();
	}

	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean("stopped", false).commit();
	}

	public static boolean isPushStopped(Context context) {
		return prefs(context).getBoolean("stopped", false);
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		SharedPreferences.Editor editor = prefs(context).edit().putString("alias", alias);
		if (tags != null) {
			editor.putStringSet("tags", tags);
		}
		editor.commit();
		if (debugMode) {
			Log.d(TAG, "alias " + alias + ", tags " + tags);
		}
	}

	/** This install's id: the device's ANDROID_ID, else one made once and kept. */
	public static String getUdid(Context context) {
		String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (udid == null) {
			udid = prefs(context).getString("udid", null);
			if (udid == null) {
				udid = UUID.randomUUID().toString();
				prefs(context).edit().putString("udid", udid).commit();
			}
		}
		return udid;
	}
}
