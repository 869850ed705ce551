/*
 * Handles push-library broadcasts and one app-defined cancel action. For a received notification
 * it loads the saved session cookie and posts the task id taken from the title to the server on a
 * background thread. It then shows its own custom-layout notification, whose tap opens SMSActivity
 * with the url from the extras. Registration and custom-message broadcasts are only logged, and
 * unregister also resets the alias. The cancel action clears every notification.
 */
package com.alderen.sms.jpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import cn.jpush.android.api.JPushInterface;

import com.alderen.sms.R;
import com.alderen.sms.activity.SMSActivity;
import com.alderen.sms.finalutil.FinalUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MessageReceiver extends BroadcastReceiver {
	private static final String TAG = "MyReceiver";
	public static final String PUSH_RECEIVER_ACTION = "com.alderen.sms.receiver.notification";
	public static final String CANCEL_NOTIFICATION = "com.alderen.sms.intent.cancle_notification";

	private DefaultHttpClient client;

	private HttpResponse httpResponse;

	private HttpPost request;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收Registration Id : " + regId);
		} else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收UnRegistration Id : " + regId);
			// Resets the push alias to an empty string and passes null tags after unregistering.
			JPushInterface.setAliasAndTags(context, "", null);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			// An empty stored cookie leads httpPost to send no Cookie header.
			SharedPreferences sp = context.getSharedPreferences("user_Cookies", Context.MODE_PRIVATE);
			final String cookies = sp.getString("Cookies", "");
			// The manager, notification, layout and tap intent are created on first use and reused
			// by this receiver instance for later notifications. showNotification relies on them
			// being set here.
			if (manager == null) {
				manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			if (notification == null) {
				notification = new Notification();
			}
			
			if (contentView == null) {
				contentView = new RemoteViews(context.getPackageName(), R.layout.customer_notitfication_layout);
			}
			
			if (notificationIntent == null) {
				notificationIntent = new Intent(context, SMSActivity.class);
			}
			Log.d(TAG, "接收到推送下来的通知");
			final String contentTitle = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
			String contentText = bundle.getString(JPushInterface.EXTRA_ALERT);
			int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "接收到推送下来的通知的ID: " + notificationId);
			String jsonString = bundle.getString(JPushInterface.EXTRA_EXTRA);
			// data stays "1" when the extras cannot be parsed or have no url key. Otherwise it
			// holds the trimmed url that goes into the tap intent.
			String data = "1";
			try {
				JSONObject json = new JSONObject(jsonString);
				data = json.getString("url").trim();
				Log.d(TAG, data);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// The post runs off the main thread and sends the title from index 9 on as the task
			// id. A title of nine or fewer characters makes substring throw, and the catch-all
			// below prints that and drops it.
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						httpPost(contentTitle.substring(9), cookies);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			// The notification is shown without waiting for the post to finish.
			try {
				showNotification(context, notificationId, contentTitle, contentText, data);
			} catch (JSONException e1) {
				Log.d(TAG, "json数据错误");
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
		} else {
			// An action here is either the cancel action, which removes every notification this
			// app has posted, or it is only logged.
			if (CANCEL_NOTIFICATION.equals(intent.getAction())) {
				if (manager == null) {
					manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				}
				manager.cancelAll();
				Log.d(TAG, "-----取消通知");
			} else {
				Log.d(TAG, "Unhandled intent - " + intent.getAction());
			}
		}
	}

	private Notification notification;

	private RemoteViews contentView;

	private Intent notificationIntent;

	private PendingIntent contentIntent;

	private NotificationManager manager;

	@SuppressWarnings("deprecation")
	private void showNotification(Context context, int notificationId, String contentTitle,
			String contentText, String data) throws JSONException {
		// Builds a 12-hour time label. Calendar.HOUR is 0 at noon and midnight and is shown as 12,
		// and hour and minute get a leading zero, so 13:05 shows as "01:05 PM" and 00:07 as "12:07
		// AM".
		Calendar cal = Calendar.getInstance();
		notification.when = System.currentTimeMillis();
		notification.tickerText = contentText;
		notification.icon = R.drawable.ic_launcher;
		// DEFAULT_ALL turns on the default sound, vibration and lights, and FLAG_AUTO_CANCEL
		// removes the notification once it is tapped.
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		String halfdayStr;
		if (cal.get(Calendar.AM_PM) == Calendar.AM) {
			halfdayStr = "AM";
		} else {
			halfdayStr = "PM";
		}
		String hourStr;
		int hour = cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR);
		if (hour < 10) {
			hourStr = String.format("0%s", hour);
		} else {
			hourStr = String.valueOf(hour);
		}

		String minStr;
		if (cal.get(Calendar.MINUTE) < 10) {
			minStr = String.format("0%s", cal.get(Calendar.MINUTE));
		} else {
			minStr = String.valueOf(cal.get(Calendar.MINUTE));
		}

		contentView.setTextViewText(R.id.title, contentTitle);
		contentView.setTextViewText(R.id.text, contentText);
		contentView.setTextViewText(R.id.time, hourStr + ":" + minStr + " " + halfdayStr);
		notification.contentView = contentView;
		notificationIntent.putExtra("data", data);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.setAction(PUSH_RECEIVER_ACTION);
		// Using the notification id as the request code keeps one PendingIntent per id.
		// FLAG_UPDATE_CURRENT replaces the extras of an existing one, so a repeated id opens with
		// the newest data.
		contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		manager.notify(notificationId, notification);
	}
	
	/**
	 * Sends a url-encoded form with the single field taskID, adding the Cookie header only when
	 * the cookie is non-empty. The connection manager is shut down in finally even when execute
	 * throws, and exceptions reach the calling thread.
	 */
	private void httpPost(String taskID, String cookies) throws ClientProtocolException,
			IOException {
		Map<String, String> params = new HashMap<String, String>();

		params.put("taskID", taskID);
		List<BasicNameValuePair> p_params = new ArrayList<BasicNameValuePair>();
		if (params != null) {
			Set<String> keySet = params.keySet();
			Iterator<String> it = keySet.iterator();
			while (it.hasNext()) {
				String key = it.next();
				p_params.add(new BasicNameValuePair(key, params.get(key)));
			}
		}

		request = new HttpPost(FinalUtil.POST_NOTIFICATION_URL);
		request.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		if (cookies != null && cookies.length() > 0 && !cookies.equals("")) {
			request.addHeader("Cookie", cookies);
		}
		UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(p_params, "utf-8");
		request.setEntity(p_entity);
		client = new DefaultHttpClient();
		try {
			httpResponse = client.execute(request);
			httpResponse.getStatusLine().getStatusCode();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
