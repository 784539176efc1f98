/*
 * Smoke tests for the app as a whole. The launcher intent must pass through GDPRCheckActivity to
 * MainActivity, whose fields must show the default caller, number, trigger delay and call
 * settings. Every activity in the manifest must also survive create and start. Expected labels are
 * built from resources, so the checks follow the app's own strings rather than one fixed locale.
 */
package com.caltaro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.TextView;

import com.caltaro.fakecall.gdpr.GDPRCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

	@Test
	public void launcherReachesMainActivityShowingTheDefaults() {
		// Uses the real launcher intent, so this also checks which activity the manifest marks as
		// the entry point.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.caltaro.fakecall");
		GDPRCheckActivity splash = Robolectric.buildActivity(GDPRCheckActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// With nothing saved in this fresh environment, the splash must still forward straight to
		// MainActivity once the looper idles.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Resources r = main.getResources();
		assertEquals("Caller name", text(main, R.id.callerNameEditField));
		assertEquals("+48 500 000 0000", text(main, R.id.phoneEditField));
		// Expected text: core label, time label, then " 5 " and the seconds label, which means a
		// 5-second default trigger delay.
		assertEquals(r.getString(R.string.button_calltrigger_core) + " " + r.getString(R.string.button_calltrigger_time)
				+ " 5 " + r.getString(R.string.button_calltrigger_time_seconds), text(main, R.id.callTriggerButton));
		assertEquals(r.getString(R.string.button_callpage_core) + ": " + r.getString(R.string.callpage_2_name),
				text(main, R.id.callPageButton));
		assertEquals(r.getString(R.string.button_callvoice_core) + ": " + r.getString(R.string.button_callvoice_none),
				text(main, R.id.callVoiceButton));
		assertEquals(r.getString(R.string.button_callringtone_core) + ": " + r.getString(R.string.button_callringtone_default),
				text(main, R.id.callRingSoundButton));
		assertEquals(r.getString(R.string.button_callvibration_on), text(main, R.id.callVibrationButton));
	}

	@Test
	public void everyActivityInTheManifestIsCreated() throws Exception {
		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.caltaro.fakecall", PackageManager.GET_ACTIVITIES).activities;
		// Adding or removing an activity in the manifest changes this count, so the number must be
		// updated along with the manifest.
		assertEquals(14, activities.length);
		for (ActivityInfo info : activities) {
			Intent intent = new Intent().setClassName("com.caltaro.fakecall", info.name)
					.putExtras(new CallConfig().toBundle());
			Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
					.create().start().get();
			assertNotNull(info.name, activity.getWindow().getDecorView());
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
