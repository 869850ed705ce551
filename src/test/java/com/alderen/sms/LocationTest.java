/*
 * Checks that the location service the app starts writes each simulated fix into SMSApplication's
 * static latitude and longitude. It also checks that the ObtainLocation plugin answers an error
 * before a fix and the coordinates after one. startServiceAndFix takes the service intent the app
 * queued, runs that service, feeds one GPS fix through the shadow LocationManager and idles the
 * main looper so the listener runs. The coordinates are static and shared by the process, so
 * tearDown puts back the values captured when the class loaded.
 */
package com.alderen.sms;

import static com.alderen.sms.SMSActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alderen.sms.activity.SMSActivity;
import com.alderen.sms.common.SMSApplication;
import com.alderen.sms.service.LocationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(SMSTestRunner.class)
public class LocationTest {
	// a process with no fix yet: put back after each test
	private static final double NO_LATITUDE = SMSApplication.latitude;
	private static final double NO_LONGITUDE = SMSApplication.longitude;
	private final SMSApplication app = (SMSApplication) RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		SMSApplication.latitude = NO_LATITUDE;
		SMSApplication.longitude = NO_LONGITUDE;
	}

	private void startServiceAndFix() {
		// This consumes the queued intent, so the app must have started the service first. Without
		// that the intent is null and the next line throws.
		Intent started = shadowOf((Application) app).getNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Delivers the fix, which the shadow hands to listeners through the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gpsServiceStoresEachFix() {
		app.startGPSService();
		startServiceAndFix();
		// A delta of 0 demands the exact value, so the fix has to be stored without any rounding.
		assertEquals(31.23, SMSApplication.latitude, 0);
		assertEquals(121.47, SMSApplication.longitude, 0);
		app.stopGPSService();
		// stopGPSService is expected to stop the very service class that startGPSService started.
		assertEquals(LocationService.class.getName(), shadowOf((Application) app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void obtainLocationAnswersTheFixOnceThereIsOne() throws Exception {
		SMSActivity activity = launch();
		Answer before = new Answer();
		// exec returning true means the plugin took the action; its answer arrives later through
		// the Answer.
		assertTrue(activity.exec("ObtainLocation", "location", "[]", before));
		assertEquals("error: Geographic Location Not Acquired !", before.get());
		startServiceAndFix();
		Answer after = new Answer();
		activity.exec("ObtainLocation", "location", "[]", after);
		// The answer is a JSON array of latitude then longitude, taken from the fix fed in
		// startServiceAndFix.
		assertEquals("[31.23,121.47]", after.get());
	}
}
