/*
 * Calls each plugin through SMSActivity.exec with a JSON argument string, the way a page would,
 * and compares the answer that Answer collects. Error answers carry the prefix "error: ". Each
 * test starts from a launched activity whose start-up version check is served versionCode 1. setUp
 * takes that request off the queue, so next() in a test sees only the plugin's own requests.
 */
package com.alderen.sms;

import static com.alderen.sms.SMSActivityTest.launch;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import cn.jpush.android.api.JPushInterface;

import com.alderen.sms.activity.SMSActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The plugins, called through the host's bridge as a page calls them. */
@RunWith(SMSTestRunner.class)
public class PluginTest {
	/**
	 * Only the path /files/report.txt matters to LocalServers; the host is resolved to this
	 * machine.
	 */
	private static final String FILE_URL = "http://app.example/files/report.txt";
	@Rule
	public final LocalServers servers = new LocalServers();
	private final Application app = RuntimeEnvironment.getApplication();
	private SMSActivity activity;

	@Before
	public void setUp() throws Exception {
		// versionCode 1 is what upVersionAnswersTheVersionOrThatItIsTheLatest relies on to get the
		// "latest version" answer.
		servers.serve("/Survey/version.txt", "{\"versionCode\":1,\"versionName\":\"1.0\",\"apkUri\":\"http://app.example/SMS.apk\"}");
		activity = launch();
		// Discards the version.txt request made at launch. Without this line, downFile's request
		// check would read that request instead.
		servers.next();
	}

	/**
	 * The assertTrue makes an unknown service or action fail at once, instead of waiting 10 s for
	 * an answer that never comes.
	 */
	private String call(String service, String action, String args) throws Exception {
		Answer answer = new Answer();
		assertTrue(activity.exec(service, action, args, answer));
		return answer.get();
	}

	@Test
	public void downFileSavesUnderExternalStorageWithTheCookie() throws Exception {
		// The download needs mounted storage; downFileErrors shows that without it the answer is
		// "SD card does not exist".
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The cookie stored under user_Cookies/Cookies is expected to go out with the download,
		// which the request record on the last line shows.
		app.getSharedPreferences("user_Cookies", 0).edit().putString("Cookies", "SessionId=abc123").commit();
		servers.serve("/files/report.txt", "survey report");
		assertEquals("normal download", call("DownFile", "down", "[\"" + FILE_URL + "\",\"Survey\",\"report.txt\"]"));
		File saved = new File(Environment.getExternalStorageDirectory(), "Survey/report.txt");
		assertEquals("survey report", new String(Files.readAllBytes(saved.toPath()), UTF_8));
		// The trailing space is the empty body of the GET.
		assertEquals("GET http://app.example/files/report.txt SessionId=abc123 ", servers.next());
	}

	@Test
	public void downFileErrors() throws Exception {
		servers.serve("/files/report.txt", "survey report");
		String args = "[\"" + FILE_URL + "\",\"Survey\",\"report.txt\"]";
		// Storage is not set to mounted yet, so this first call fails on the storage check.
		assertEquals("error: SD card does not exist", call("DownFile", "down", args));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A "../.." folder is expected to be refused before any request is made; the empty queue
		// on the next line proves no request reached the server.
		assertEquals("error:  download file error", call("DownFile", "down", "[\"" + FILE_URL + "\",\"../..\",\"report.txt\"]"));
		assertTrue(servers.requests.isEmpty());
		// LocalServers answers 404 for this unserved path; afterwards no file may be left behind
		// under that name.
		assertEquals("error:  download file error", call("DownFile", "down", "[\"http://app.example/files/none.txt\",\"Survey\",\"none.txt\"]"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Survey/none.txt").exists());
	}

	@Test
	public void jpushImeiAnswersTheUdidAndStartsPushUnderTheUser() throws Exception {
		assertEquals(JPushInterface.getUdid(app), call("JpushIMEI", "jpush_imei", "[]"));
		// Push is stopped first, so the assertFalse at the end shows that jpush_user starts it
		// again.
		JPushInterface.stopPush(app);
		// The padded " user01 " is expected to be stored trimmed, as "user01", as the alias.
		assertEquals("succeee", call("JpushIMEI", "jpush_user", "[\" user01 \"]"));
		assertEquals("user01", app.getSharedPreferences("jpush", 0).getString("alias", null));
		assertFalse(JPushInterface.isPushStopped(app));
	}

	@Test
	public void androidJPushPluginStartsAndStopsPush() throws Exception {
		// initJpush is expected to answer the push udid and also store it as the alias.
		String udid = call("AndroidJPushPlugin", "initJpush", "[]");
		assertEquals(JPushInterface.getUdid(app), udid);
		assertEquals(udid, app.getSharedPreferences("jpush", 0).getString("alias", null));
		assertEquals("stop", call("AndroidJPushPlugin", "stopJpush", "[]"));
		assertTrue(JPushInterface.isPushStopped(app));
	}

	@Test
	public void upVersionAnswersTheVersionOrThatItIsTheLatest() throws Exception {
		assertEquals("1.0", call("UpVersion", "currentVersion", "[]"));
		assertEquals("error: This is the latest version", call("UpVersion", "upVersion", "[]"));
		// For an action it does not know, exec returns false and no answer is awaited.
		assertFalse(activity.exec("UpVersion", "none", "[]", new Answer()));
	}
}
