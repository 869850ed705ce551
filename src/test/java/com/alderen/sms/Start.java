package com.alderen.sms;

import static com.alderen.sms.LocalServers.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;

import com.alderen.sms.activity.SMSActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: launches the app under Robolectric as a launcher tap does, on a device with its storage
 * mounted, and prints what the screen holds; -Dnetwork=off launches it with no network. With
 * -Dservice, -Daction and -Dargs it then calls that plugin as a page does and prints the answer.
 * Run by: mvn -q test -Dtest=Start [-D...]
 */
@RunWith(SMSTestRunner.class)
public class Start {
	@Rule
	public final LocalServers servers = new LocalServers();

	@Test
	public void start() throws Exception {
		servers.serve("/Survey/version.txt", "{\"versionCode\":1,\"versionName\":\"1.0\",\"apkUri\":\"\"}");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		boolean offline = "off".equals(System.getProperty("network"));
		if (offline) {
			Context app = RuntimeEnvironment.getApplication();
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		SMSActivity activity = SMSActivityTest.launch();
		if (!offline) {
			waitFor(() -> !servers.requests.isEmpty());
		}
		System.out.println("page: " + shadowOf(SMSActivityTest.appView(activity)).getLastLoadedUrl()
				+ (SMSActivityTest.splash(activity).getVisibility() == View.VISIBLE ? " (splash shown)" : ""));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage()
					+ " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
					+ "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
		}
		String service = System.getProperty("service");
		if (service != null) {
			Answer answer = new Answer();
			boolean taken = activity.exec(service, System.getProperty("action"), System.getProperty("args", "[]"), answer);
			System.out.println("answer: " + (taken ? answer.get() : "no such action"));
		}
	}
}
