/*
 * Boots the app the way its launcher icon does: the launch intent builds GDPRCheckActivity, the
 * main looper is idled so the splash's queued work runs, and the activity the splash then started
 * is built as MainActivity from that same intent. It then prints that hop and the text of seven
 * main-screen views.
 */
package com.caltaro.fakecall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import com.caltaro.fakecall.gdpr.GDPRCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its launcher icon does, under Robolectric, and prints what the main screen
 * shows. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.caltaro.fakecall");
		GDPRCheckActivity splash = Robolectric.buildActivity(GDPRCheckActivity.class, launch).setup().get();
		// Without idling, work the splash posted to the main looper has not run, so next may be
		// null and building MainActivity from it fails.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

		System.out.println("Started " + launch.getComponent().getClassName() + " -> " + next.getComponent().getClassName());
		// Each id must name a TextView or a subclass of it, since the loop casts every view it
		// finds.
		int[] ids = { R.id.callerNameEditField, R.id.phoneEditField, R.id.callTriggerButton, R.id.callPageButton,
				R.id.callVoiceButton, R.id.callRingSoundButton, R.id.callVibrationButton };
		for (int id : ids)
			System.out.println(main.getResources().getResourceEntryName(id) + ": " + ((TextView) main.findViewById(id)).getText());
	}
}
