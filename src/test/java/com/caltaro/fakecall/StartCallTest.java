/*
 * Drives the start button on MainActivity through BackgroundService to the opening of
 * CallingScreen, once for each trigger kind, and checks the rating dialog that can take the start
 * button's place. Each test writes settings to the shared preferences with saved and main, clicks
 * start with clickStart, and hands the captured service intent to service, which creates and
 * starts the service and records it for teardown. The service's worker and detectors run on real
 * threads, so results are polled every 20 ms for up to 5 s rather than read once.
 */
package com.caltaro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.caltaro.fakecall.callerscreen.CallingScreen;
import com.caltaro.fakecall.service.BackgroundService;
import com.caltaro.fakecall.service.shake.ShakeDetector;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The start button, BackgroundService and its triggers, the rating dialog. The app's classes are
 * instrumented so that their System.currentTimeMillis is the host's clock (ShadowSystem, moved by
 * ShadowSystemClock); the service's worker and detectors are real threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.caltaro.fakecall")
public class StartCallTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every service built by service is kept here so destroyServices can destroy each one after
	 * the test, whichever assertion failed.
	 */
	private final List<ServiceController<BackgroundService>> services = new ArrayList<>();

	@After
	public void destroyServices() {
		for (ServiceController<BackgroundService> s : services)
			s.destroy();
	}

	// --- 1 and 2: each trigger from the start button through BackgroundService ---

	@Test
	public void timeTrigger_startSavesSettingsClosesMainAndTheServiceCallsAfterTriggerTime() throws Exception {
		CallConfig saved = saved(CallConfig.TRIGGER_TIME, "Ann");
		// This is 1000 ms; the toast states it in whole seconds, hence "1 seconds".
		saved.triggerTime = 1000;
		MainActivity main = main(saved).get();
		EditText name = main.findViewById(R.id.callerNameEditField);
		// Focusing and then typing mirrors a user edit; the asserted preference shows that start
		// saves the field's current text, Bob, over the stored Ann.
		name.requestFocus();
		name.setText("Bob");

		Intent sent = clickStart(main);

		assertEquals("The call will come in 1 seconds.", ShadowToast.getTextOfLatestToast());
		assertEquals("Bob", prefs().getString("fakecall.caller.name", null));
		assertTrue(main.isFinishing());
		BackgroundService service = service(sent).get();
		// No call has come right after the start command: it must come from the worker thread once
		// the trigger time has passed.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertCall("Bob", awaitCall());
		awaitStoppedBySelf(service);
	}

	@Test
	public void dateTrigger_theServiceCallsAtTriggerDate() throws Exception {
		CallConfig saved = saved(CallConfig.TRIGGER_DATE, "Cleo");
		saved.triggerDate = ShadowSystem.currentTimeMillis() + 2000; // opening the screen moves the clock a little

		service(clickStart(main(saved).get()));

		// The toast shows the trigger date in local time, formatted as day.month.year
		// hours:minutes:seconds.
		assertEquals("The call will come on " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(saved.triggerDate)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertCall("Cleo", awaitCall());
	}

	@Test
	public void dateTriggerInThePast_startsNothing() {
		CallConfig saved = saved(CallConfig.TRIGGER_DATE, "Cleo");
		saved.triggerDate = ShadowSystem.currentTimeMillis() - 1000;
		MainActivity main = main(saved).get();

		// A date already 1000 ms past is refused before any service is started, and main stays
		// open for a new date.
		assertNull(clickStart(main));

		assertEquals(main.getString(R.string.toast_date_isfrompast_startCall), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void shakeTrigger_callsWhenTheReadingJumpsPastTheThreshold() throws Exception {
		SensorManager sensors = accelerometer();
		BackgroundService service = service(clickStart(main(saved(CallConfig.TRIGGER_SHAKE, "Dan")).get())).get();
		assertEquals("Shake your phone to get the call.", ShadowToast.getTextOfLatestToast());
		// The detector registers from the service's own thread, so readings sent before its
		// listener appears would be lost.
		awaitShakeListener(sensors);

		shake(sensors, 0, 0, 10);
		shake(sensors, 6, 6, 13); // a jump of exactly 9 is not past the threshold
		assertNull(shadowOf(app).getNextStartedActivity());
		// This reading jumps past the threshold, so the call opens within the send itself; the
		// detector then unregisters and the service stops itself.
		shake(sensors, 6, 6, 22.5f);

		assertCall("Dan", shadowOf(app).getNextStartedActivity());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void whistleTrigger_callsOnThreeWhistleFramesInARow_quietFramesAreMisses() throws Exception {
		// The whistle frames come in runs of 2, 2 and then 3, with a quiet frame breaking each
		// shorter run, so only frame 9 completes the three in a row.
		Microphone mic = new Microphone("WWQWWQWWW");
		ShadowAudioRecord.setSource(mic);

		BackgroundService service = service(clickStart(main(saved(CallConfig.TRIGGER_WHISTLE, "Eve")).get())).get();

		assertEquals("Whistle to get the call.", ShadowToast.getTextOfLatestToast());
		assertCall("Eve", awaitCall());
		awaitStoppedBySelf(service);
		// Any further read during this pause would still raise the count, so nine proves the
		// detector stopped reading once the call opened.
		Thread.sleep(100);
		assertEquals("frames heard before the call, and none after", 9, mic.frames.get());
	}

	@Test
	public void wearableTrigger_startsNoServiceButClosesMain() {
		MainActivity main = main(saved(CallConfig.TRIGGER_WEARABLE, "Finn")).get();

		// The wearable trigger sends nothing to BackgroundService and leaves the call to the watch
		// message.
		assertNull(clickStart(main));

		assertEquals("Press the button on your watch to get the call.", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void startFakeCallExtra_fromTheWatch_callsAtOnceWhateverTheSavedTrigger() throws Exception {
		CallConfig saved = saved(CallConfig.TRIGGER_TIME, "Gus");
		// A minute-long wait would outlast awaitCall's 5 s, so a call within that time shows the
		// watch's start ignores the saved trigger.
		saved.triggerTime = 60000;
		saved.writeToEditor(prefs().edit());
		WearMessageListenerService watch = Robolectric.buildService(WearMessageListenerService.class).create().get();

		// The message is given as a lambda returning its path; the listener answers it by starting
		// a service, which is captured and run.
		watch.onMessageReceived(() -> "/button_pressed");
		service(shadowOf(watch).getNextStartedService());

		assertCall("Gus", awaitCall());
	}

	// --- 2: the rules the triggers rest on ---

	@Test
	public void newStartWhileWaiting_restartsTheWaitWithTheNewSettings_andCallsOnce() throws Exception {
		SensorManager sensors = accelerometer();
		ServiceController<BackgroundService> service = service(clickStart(main(saved(CallConfig.TRIGGER_SHAKE, "Hal")).get()));
		awaitShakeListener(sensors);
		CallConfig next = saved(CallConfig.TRIGGER_TIME, "Ida");
		next.triggerTime = 100;

		// The second intent goes to the same running service with start id 2, as a repeated
		// startService would; it must end the shake wait and arm a 100 ms timer for Ida.
		service.withIntent(clickStart(main(next).get())).startCommand(0, 2);

		assertCall("Ida", awaitCall());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		// This pause is longer than the new trigger time, so a second call from the old shake wait
		// or from a doubled timer would show here.
		Thread.sleep(300);
		assertNull(shadowOf(app).getNextStartedActivity());
		awaitStoppedBySelf(service.get());
	}

	@Test
	public void shakeTriggerWithoutSensors_aLaterStartStillCalls() throws Exception {
		ShadowContextImpl context = Shadow.extract(app.getBaseContext());
		// Without the sensor service, the shake trigger cannot begin listening.
		context.removeSystemService(Context.SENSOR_SERVICE);
		ServiceController<BackgroundService> service = service(clickStart(main(saved(CallConfig.TRIGGER_SHAKE, "Lou")).get()));
		Thread.sleep(300); // the worker cannot start the shake detector and ends
		assertNull(shadowOf(app).getNextStartedActivity());
		CallConfig next = saved(CallConfig.TRIGGER_TIME, "Max");
		next.triggerTime = 100;

		// The same service instance must still accept a new start after its earlier worker has
		// given up.
		service.withIntent(clickStart(main(next).get())).startCommand(0, 2);

		assertCall("Max", awaitCall());
	}

	@Test
	public void whistleTriggerWithAMicrophoneThatCannotRecord_stopsReading() throws Exception {
		AtomicInteger reads = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				reads.incrementAndGet();
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});

		service(clickStart(main(saved(CallConfig.TRIGGER_WHISTLE, "Ned")).get()));
		Thread.sleep(300);

		// Exactly one read in 300 ms shows the detector leaves its loop on the first error instead
		// of retrying.
		assertEquals(1, reads.get());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void shakeDetector_ignoresAllReadingsFor1500msAfterAShake() {
		SensorManager sensors = accelerometer();
		// The detector is driven directly, outside any trigger, with a created but unstarted
		// service as its context.
		ShakeDetector detector = new ShakeDetector(Robolectric.buildService(BackgroundService.class).create().get());
		detector.start();
		shake(sensors, 0, 0, 10);
		shake(sensors, 0, 0, 20);
		assertNotNull(shadowOf(app).getNextStartedActivity());

		// The shadow clock moves only by hand, so 1499 ms puts these readings just inside the 1500
		// ms quiet period and the extra 1 ms puts the next ones just outside it.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1499));
		shake(sensors, 0, 0, 10);
		shake(sensors, 0, 0, 20);
		assertNull(shadowOf(app).getNextStartedActivity());

		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		shake(sensors, 0, 0, 10);
		shake(sensors, 0, 0, 20);
		assertNotNull(shadowOf(app).getNextStartedActivity());
		detector.stop();
	}

	// --- 3: the rating dialog ---

	@Test
	public void ratingDialog_comesInsteadOfTheSecondStart_laterStartsTheCall() {
		CallConfig saved = saved(CallConfig.TRIGGER_SHAKE, "Jo");
		// Unrated, so the dialog can come; the first start still sends the service intent.
		saved.rated = false;
		ActivityController<MainActivity> first = main(saved);
		assertNotNull(clickStart(first.get()));
		first.pause().stop().destroy();
		// This moves past the 20-minute gap the rating dialog waits for.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(21));

		// Built without main, so the screen uses the settings the first start saved.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(clickStart(second));
		AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rating.isShowing());
		assertFalse(second.isFinishing());

		// The negative button dismisses the dialog and carries on with the start it interrupted.
		rating.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(shadowOf(second).getNextStartedService());
		assertTrue(second.isFinishing());
	}

	@Test
	public void ratingDialog_comesAgain20MinutesAfterItShowed_rateOpensTheStoreAndEndsIt() {
		CallConfig saved = saved(CallConfig.TRIGGER_SHAKE, "Kim");
		saved.rated = false;
		// Marks the dialog as just shown, so the 20 minutes count from now.
		saved.ratedLastTime = ShadowSystem.currentTimeMillis();
		saved.writeToEditor(prefs().edit());

		ShadowSystemClock.advanceBy(Duration.ofMinutes(19));
		// At 19 minutes, the start goes straight through.
		assertNotNull(clickStart(Robolectric.buildActivity(MainActivity.class).setup().get()));

		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// At 21 minutes, the dialog replaces the start; its positive button must open the app's
		// store page.
		assertNull(clickStart(main.get()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.caltaro.fakecall"), store.getData());
		main.pause().stop();

		// After rate was chosen, another 21 minutes bring no dialog and the start goes through.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(21));
		assertNotNull(clickStart(Robolectric.buildActivity(MainActivity.class).setup().get()));
	}

	// --- helpers ---

	private SharedPreferences prefs() {
		return app.getSharedPreferences("FakeCall_shared", Context.MODE_PRIVATE);
	}

	/** Settings as a user who has rated the app would have saved them (rating tests clear rated). */
	private static CallConfig saved(byte trigger, String callerName) {
		CallConfig c = new CallConfig();
		c.firstTime = false;
		c.rated = true;
		c.callTrigger = trigger;
		c.callerName = callerName;
		return c;
	}

	private ActivityController<MainActivity> main(CallConfig saved) {
		// The settings are written before the activity is built, so the screen is set up from
		// them.
		saved.writeToEditor(prefs().edit());
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Clicks the start button; returns the intent sent to BackgroundService, or null. */
	private static Intent clickStart(MainActivity main) {
		main.findViewById(R.id.callStartButton).performClick();
		// Idling runs the click's posted work, so toasts, dialogs and the started service are all
		// in place before the next started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedService();
	}

	private ServiceController<BackgroundService> service(Intent sent) {
		assertEquals(BackgroundService.class.getName(), sent.getComponent().getClassName());
		// Start id 1 marks the first start; tests that start the service again use 2.
		ServiceController<BackgroundService> s = Robolectric.buildService(BackgroundService.class, sent).create().startCommand(0, 1);
		services.add(s);
		return s;
	}

	/** Waits up to 5 s for the service's worker or detector thread to open the call. */
	private Intent awaitCall() throws InterruptedException {
		// 250 polls of 20 ms make the 5 s limit.
		for (int i = 0; i < 250; i++) {
			Intent call = shadowOf(app).getNextStartedActivity();
			if (call != null)
				return call;
			Thread.sleep(20);
		}
		fail("no call within 5 s");
		return null;
	}

	/** The worker thread stops the service just after it opens the call. */
	private static void awaitStoppedBySelf(BackgroundService service) throws InterruptedException {
		for (int i = 0; i < 250 && !shadowOf(service).isStoppedBySelf(); i++)
			Thread.sleep(20);
		assertTrue("the service did not stop itself", shadowOf(service).isStoppedBySelf());
	}

	private static void assertCall(String callerName, Intent call) {
		assertEquals(CallingScreen.class.getName(), call.getComponent().getClassName());
		// The extra key is the same one the start button saves the caller name under.
		assertEquals(callerName, call.getStringExtra("fakecall.caller.name"));
	}

	private SensorManager accelerometer() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Robolectric's sensor manager has no accelerometer until one is added; shake and the
		// detector look it up by type.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return sensors;
	}

	private static void awaitShakeListener(SensorManager sensors) throws InterruptedException {
		for (int i = 0; i < 250 && shadowOf(sensors).getListeners().isEmpty(); i++)
			Thread.sleep(20);
		assertFalse("the shake detector never listened", shadowOf(sensors).getListeners().isEmpty());
	}

	private static void shake(SensorManager sensors, float x, float y, float z) {
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The event is sent on the test thread, so listeners run before this call returns.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
	}

	/** The microphone: plays its script (W a loud 2.5 kHz whistle frame, Q a quiet one), then silence. */
	private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		final String script;
		final AtomicInteger frames = new AtomicInteger();

		Microphone(String script) {
			this.script = script;
		}

		@Override
		public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			// getAndIncrement numbers frames from 0, so frame n plays script character n, and
			// frames counts every read, including those after the script ends.
			int n = frames.getAndIncrement();
			boolean whistle = n < script.length() && script.charAt(n) == 'W';
			for (int i = 0; i < size / 2; i++) {
				// A 2500 Hz sine sampled at 44100 Hz has about 17.6 samples per cycle, here at
				// amplitude 8000 of 32767; i restarts at 0, so each frame starts at phase zero.
				short s = whistle ? (short) (8000 * Math.sin(2 * Math.PI * 2500 * i / 44100.0)) : 0;
				// Each 16-bit sample is written little-endian: the low byte, then the high byte.
				data[offset + 2 * i] = (byte) s;
				data[offset + 2 * i + 1] = (byte) (s >> 8);
			}
			try {
				Thread.sleep(2); // a real read blocks until the frame is recorded
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Reports the whole buffer as filled, so the reader never sees a short read.
			return size;
		}
	}
}
