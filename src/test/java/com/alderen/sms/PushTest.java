/*
 * Sends push broadcasts straight to the application and idles the main looper so the app's
 * receiver runs, then checks what follows. For a notice, the test checks the custom-layout
 * notification, the POST to NotifycationHandler_ClearSendNo and the intent that opens a task list.
 * It also checks the alias kept in the jpush preferences and the device token. LocalServers
 * answers the survey host, so the test can read both the POST's record and its Content-Type.
 */
package com.alderen.sms;

import static com.alderen.sms.SMSActivityTest.appView;
import static com.alderen.sms.SMSActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alderen.sms.activity.SMSActivity;
import com.alderen.sms.common.SMSApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Push broadcasts as the push client sends them to the app's receiver. */
@RunWith(SMSTestRunner.class)
public class PushTest {
	@Rule
	public final LocalServers servers = new LocalServers();
	private final Application app = RuntimeEnvironment.getApplication();

	private void broadcast(Intent intent) {
		// sendBroadcast only queues the delivery; idling the looper is what makes the receiver run
		// before the checks.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View notice, int id) {
		// The ids come from the notification's RemoteViews layout, applied in the test into a
		// view.
		return ((TextView) notice.findViewById(id)).getText().toString();
	}

	@Test
	public void noticeIsShownOpensItsListAndIsCleared() throws Exception {
		app.getSharedPreferences("user_Cookies", 0).edit().putString("Cookies", "SessionId=abc123").commit();
		// The test expects the part of the title after "New task:" to be posted as taskID. It also
		// expects the padded url extra " 2 " to be read as "2", which pushNoticeOpensItsList shows
		// opens all_tasks.html.
		broadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
				.putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "New task:T-0042")
				.putExtra(JPushInterface.EXTRA_ALERT, "Survey at Elm Street")
				.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7)
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"url\":\" 2 \"}"));
		// The stored cookie goes out with the POST, and its body is form-encoded, as the
		// Content-Type check below confirms.
		assertEquals("POST https://survey.fieldapp.example/NotifycationHandler_ClearSendNo SessionId=abc123 taskID=T-0042", servers.next());
		assertEquals("application/x-www-form-urlencoded; charset=utf-8", servers.contentType);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is expected to be posted under the push's own id, 7.
		Notification notice = shadowOf(manager).getNotification(7);
		// Applying the RemoteViews into a throwaway FrameLayout builds real views whose texts can
		// be read.
		View view = notice.contentView.apply(app, new FrameLayout(app));
		assertEquals("New task:T-0042", text(view, R.id.title));
		assertEquals("Survey at Elm Street", text(view, R.id.text));
		// Only the shape is checked, a 12-hour time such as "09:05 PM", since the value depends on
		// the clock.
		assertTrue(text(view, R.id.time).matches("\\d\\d:\\d\\d (AM|PM)"));

		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(SMSActivity.class.getName(), open.getComponent().getClassName());
		SMSActivity activity = launch(open);
		assertEquals("https://app.example/MobileSurvey/all_tasks.html", shadowOf(appView(activity)).getLastLoadedUrl());
		// Launching sends the cancle_notification broadcast seen in SMSActivityTest.launchOnline.
		// After the looper idles, no notification may remain.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}

	@Test
	public void unregisterClearsTheAlias() {
		JPushInterface.setAliasAndTags(app, "user01", null);
		// A registration and a plain message must leave the alias alone. Only ACTION_UNREGISTER
		// clears it, and it becomes an empty string, not null.
		broadcast(new Intent(JPushInterface.ACTION_REGISTRATION_ID).putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "reg-1"));
		broadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, "hello"));
		assertEquals("user01", app.getSharedPreferences("jpush", 0).getString("alias", null));
		broadcast(new Intent(JPushInterface.ACTION_UNREGISTER).putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "reg-1"));
		assertEquals("", app.getSharedPreferences("jpush", 0).getString("alias", null));
	}

	@Test
	public void deviceTokenIsThePushUdid() {
		// The field is typed Application, so the cast is needed to reach getDeviceToken.
		String token = ((SMSApplication) app).getDeviceToken();
		assertFalse(token.isEmpty());
		assertEquals(JPushInterface.getUdid(app), token);
	}
}
