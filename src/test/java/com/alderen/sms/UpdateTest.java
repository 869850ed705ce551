/*
 * Covers the version check at launch and the DownAPK service it can start. serveVersion publishes
 * version.txt with a given code, the name "N.0" and the APK URL padded with spaces. With
 * versionCode 2 the launch offers an update that starts DownAPK. With versionCode 1 it only
 * deletes an old SMS/SMS.apk and shows no dialog. The DownAPK tests run the service directly, then
 * use LocalServers.waitFor until its background work shows as a notification, a toast or a stop.
 */
package com.alderen.sms;

import static com.alderen.sms.LocalServers.waitFor;
import static com.alderen.sms.SMSActivityTest.launch;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.alderen.sms.upversion.DownAPK;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The update check at start, and the APK download that it leads to. */
@RunWith(SMSTestRunner.class)
public class UpdateTest {
	/**
	 * Plain http, so LocalServers answers it on port 80.
	 */
	private static final String APK_URL = "http://app.example/download/SMS.apk";
	@Rule
	public final LocalServers servers = new LocalServers();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Where the downloaded APK is expected to be saved; the same file is the stale copy that
	 * notNewerDeletesAStaleDownload plants.
	 */
	private final File apk = new File(Environment.getExternalStorageDirectory(), "SMS/SMS.apk");

	private void serveVersion(int versionCode) {
		servers.serve("/Survey/version.txt", "{\"versionCode\":" + versionCode
				+ ",\"versionName\":\"" + versionCode + ".0\",\"apkUri\":\" " + APK_URL + " \"}");
	}

	@Test
	public void newerVersionOffersTheUpdate() throws Exception {
		serveVersion(2);
		launch();
		// The dialog appears only after the background check returns, so the test waits for it
		// instead of asserting right away.
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update Available", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Started services come off the queue in order, and the launch started LocationService
		// before the update's DownAPK.
		shadowOf(app).getNextStartedService(); // LocationService, started first
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownAPK.class.getName(), download.getComponent().getClassName());
		assertEquals(APK_URL, download.getStringExtra("apkUrl"));
	}

	@Test
	public void notNewerDeletesAStaleDownload() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The stale file is written before launch; a version that is not newer is expected to
		// remove it.
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), "old".getBytes(UTF_8));
		serveVersion(1);
		launch();
		assertTrue(waitFor(() -> !apk.exists()));
		// A version equal to the installed one must not bring up the update dialog.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void downApkWritesTheApkAndOffersToInstallIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This cookie is expected on the APK request, as the request record checked below shows.
		app.getSharedPreferences("user_Cookies", 0).edit().putString("Cookies", "SessionId=abc123").commit();
		servers.serve("/download/SMS.apk", "apk bytes");
		Robolectric.buildService(DownAPK.class, new Intent(app, DownAPK.class).putExtra("apkUrl", APK_URL))
				.create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until notification 0 carries the completion text, which shows the download has
		// finished writing the file.
		assertTrue(waitFor(() -> "completed download, click install.".equals(
				String.valueOf(shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT)))));
		assertEquals("apk bytes", new String(Files.readAllBytes(apk.toPath()), UTF_8));
		assertEquals("GET http://app.example/download/SMS.apk SessionId=abc123 ", servers.next());
		Intent install = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk, install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void downApkWithoutSdCardSaysSo() throws Exception {
		// Storage is not set to mounted in this test, so the service is expected to toast, write
		// nothing and stop itself.
		DownAPK service = Robolectric.buildService(DownAPK.class, new Intent(app, DownAPK.class).putExtra("apkUrl", APK_URL))
				.create().startCommand(0, 1).get();
		assertTrue(waitFor(() -> "sdcard is not available".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(apk.exists());
		assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf()));
	}

	@Test
	public void downApkFailingDropsItsNoticeAndStops() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DownAPK service = Robolectric.buildService(DownAPK.class,
				new Intent(app, DownAPK.class).putExtra("apkUrl", "http://app.example:1/download/SMS.apk"))
				.create().startCommand(0, 1).get();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf()));
		// After a failure the progress notification is expected to be cancelled, not left showing.
		assertEquals(null, shadowOf(manager).getNotification(0));
	}
}
