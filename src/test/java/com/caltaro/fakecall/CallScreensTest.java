/*
 * Exercises the two call screens under Robolectric across the skins chosen by CallConfig.callPage:
 * the caller's name, number and photo, ringtone and vibration, drags on the accept and reject
 * controls, the missed-call timeout, the running call timer, voice volume and the proximity
 * sensor. Each screen starts the way the app starts it, with a CallConfig bundle in the intent.
 * The skins' private hit rects and photo rects are read by reflection, so renaming those fields
 * breaks these tests. Drag distances are given in prototype pixels scaled to the view width, so
 * they hold on any test screen size.
 */
package com.caltaro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltaro.fakecall.callerscreen.AnsweringScreen;
import com.caltaro.fakecall.callerscreen.CallingScreen;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The ringing screen (CallingScreen) and the answered call (AnsweringScreen) in the four skins
 * picked by callPage. AnsweringScreen is instrumented so that its call timer reads Robolectric's
 * clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.caltaro.fakecall.callerscreen.AnsweringScreen")
public class CallScreensTest {

	/** One callPage per skin: samsungS5, samsungS6, android6, samsungS3. */
	private static final int[] SKINS = { 0, 1, 3, 4 };

	private Context app;
	private File photo;
	/**
	 * Collects every MediaPlayer made during a test; the last entry belongs to the screen started
	 * most recently.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A real PNG in app storage; its file name later appears in the canvas description
		// whenever a skin draws it.
		photo = new File(app.getFilesDir(), "photo.png");
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(img, "png", photo);
		// Registered before any screen starts, so the ringtone and voice players are caught
		// without reaching into the screens.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// a phone with its ringer on: Ringtone.play() does nothing at ring volume 0
		audio().setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	private CallConfig config(int page) {
		CallConfig config = new CallConfig();
		config.callPage = (byte) page;
		config.callerName = "Ann Smith";
		config.callerPhone = "555 0101";
		return config;
	}

	/** Starts the screen as BackgroundService and the widget do. */
	private <T extends Activity> ActivityController<T> start(Class<T> screen, CallConfig config) {
		Intent intent = new Intent(app, screen).putExtras(config.toBundle())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// setup runs create through resume, so ringing, vibration and timers are already going
		// when this returns.
		return Robolectric.buildActivity(screen, intent).setup();
	}

	private AudioManager audio() {
		return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Vibrator vibrator() {
		return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** What the view draws, as Robolectric's canvas records it. */
	private static String drawn(View view) {
		// Sized from the view's laid-out width and height, so call it only on a screen that setup
		// has laid out.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// The shadow canvas records draw calls as text, including resource names and bitmap
		// sources, which the tests search for the photo or a placeholder.
		return shadowOf(canvas).getDescription();
	}

	/** Presses the skin's control (its hit rect field) and lets go dx, dy from its centre. */
	private static void drag(View root, String control, float dx, float dy) {
		// Read from the skin's own view class, so every skin must declare a Rect field with this
		// name.
		Rect r = ReflectionHelpers.getField(root, control);
		drag(root, r.exactCenterX(), r.exactCenterY(), r.exactCenterX() + dx, r.exactCenterY() + dy);
	}

	private static void drag(View root, float x, float y, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		// Down, move and up 100 ms apart, with a single move, so the skin sees one jump from the
		// start point to the release point.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** Prototype pixels, as the skins scale them, on this screen. */
	private static float px(View root, int prototype) {
		// Casting to float before dividing avoids integer truncation; if the prototype width were
		// 720 and the view 1080 wide, 150 would become 225.
		return (float) root.getWidth() * prototype / root.getResources().getInteger(R.integer.prototype_screen_width);
	}

	private void assertMissedCallNotification() {
		List<Notification> posted = shadowOf(notifications()).getAllNotifications();
		// Exactly one, so a screen that posts twice, or also posts after an answer, fails here.
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("Missed call", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Missed call from Ann Smith (555 0101)", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification must open the call log: ACTION_VIEW with the content type of
		// CallLog.Calls.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals(CallLog.Calls.CONTENT_TYPE, tap.getType());
	}

	@Test
	public void ringingScreenShowsTheCallerInTheSkinOfEachCallPage() {
		// Indexed by callPage 0 to 5; pages 2 and 5 reuse the S5 and S3 skins.
		String[] skins = { "samsungS5", "samsungS6", "samsungS5", "android6", "samsungS3", "samsungS3" };
		// the look each skin draws when there is no photo (samsungS6 and android6 leave it out)
		String[] noPhoto = { "samsungs5_nocontact_photo", null, "samsungs5_nocontact_photo", null,
				"samsungs3_no_photo_bck", "samsungs3_no_photo_bck" };
		for (int page = 0; page < 6; page++) {
			CallConfig config = config(page);
			CallingScreen withoutPhoto = start(CallingScreen.class, config).get();
			// The same config is changed after the first start; the first screen keeps no photo
			// because its bundle was taken when it started.
			config.photoSource = CallConfig.PHOTO_GALLERY;
			config.photoUri = photo.getAbsolutePath();
			CallingScreen withPhoto = start(CallingScreen.class, config).get();

			View root = withPhoto.findViewById(R.id.callingScreenRootElement);
			// The class of the root view identifies which skin package handled the page.
			assertEquals("com.caltaro.fakecall.callerscreen." + skins[page] + ".CallingView", root.getClass().getName());
			assertEquals("Ann Smith", text(withPhoto, R.id.callingScreenCallerName));
			// endsWith leaves room for text before the number.
			assertTrue(text(withPhoto, R.id.callingScreenCallerPhone).endsWith("555 0101"));
			assertTrue(skins[page], drawn(root).contains(photo.getName()));

			String plain = drawn(withoutPhoto.findViewById(R.id.callingScreenRootElement));
			assertFalse(plain.contains(photo.getName()));
			// Skins with no placeholder have nothing to look for, so for them only the photo's
			// absence is checked.
			if (noPhoto[page] != null)
				assertTrue(skins[page], plain.contains(noPhoto[page]));
		}
	}

	@Test
	public void callerPhotoKeepsItsAspectRatioAfterLayoutInTheS5AndS3Skins() throws Exception {
		File tall = new File(app.getFilesDir(), "tall.png");
		// 100 by 200, so a kept aspect ratio means the height is twice the width after layout.
		ImageIO.write(new BufferedImage(100, 200, BufferedImage.TYPE_INT_RGB), "png", tall);
		for (int page : new int[] { 0, 4 }) {
			CallConfig config = config(page);
			config.photoSource = CallConfig.PHOTO_GALLERY;
			config.photoUri = tall.getAbsolutePath();
			View ringing = start(CallingScreen.class, config).get().findViewById(R.id.callingScreenRootElement);
			View answered = start(AnsweringScreen.class, config).get().findViewById(R.id.answeringScreenRootElement);
			// photoRect on the ringing view and callerPhotoRect on the answered view must each
			// come out twice as tall as wide.
			for (Rect r : new Rect[] { ReflectionHelpers.getField(ringing, "photoRect"),
					ReflectionHelpers.getField(answered, "callerPhotoRect") })
				assertEquals(page + " " + r, 2 * r.width(), r.height());
		}
	}

	@Test
	public void ringsTheChosenOrDefaultRingtoneAndVibratesUntilPaused() {
		Uri chosen = Uri.parse("content://media/internal/audio/media/7");
		Uri fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		for (Uri uri : new Uri[] { chosen, fallback })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));

		CallConfig config = config(0);
		config.ringtoneUri = chosen.toString();
		ActivityController<CallingScreen> ringing = start(CallingScreen.class, config);
		MediaPlayer ringtone = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(app, chosen), shadowOf(ringtone).getDataSource());
		assertTrue(ringtone.isPlaying());
		assertTrue(shadowOf(vibrator()).isVibrating());
		// A repeat index of 1 means the pattern loops from its second element until it is
		// cancelled.
		assertEquals(1, shadowOf(vibrator()).getRepeat());

		// Pausing alone, without finishing, must stop both the sound and the vibration.
		ringing.pause();
		assertFalse(ringtone.isPlaying());
		assertFalse(shadowOf(vibrator()).isVibrating());

		// no ringtone chosen, vibration off
		config.ringtoneUri = null;
		config.vibration = false;
		// A null ringtoneUri must fall back to the system's default ringtone uri.
		start(CallingScreen.class, config);
		ringtone = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(app, fallback), shadowOf(ringtone).getDataSource());
		assertTrue(ringtone.isPlaying());
		assertFalse(shadowOf(vibrator()).isVibrating());
	}

	@Test
	public void dragOnTheAcceptControlAnswersInEachSkin() {
		for (int page : SKINS) {
			CallingScreen ringing = start(CallingScreen.class, config(page)).get();
			View root = ringing.findViewById(R.id.callingScreenRootElement);
			// A release 150 prototype pixels right of the accept control's centre counts as an
			// answer in every skin.
			drag(root, "acceptRect", px(root, 150), 0);

			Intent answered = shadowOf(ringing).getNextStartedActivity();
			assertEquals(AnsweringScreen.class.getName(), answered.getComponent().getClassName());
			CallConfig passed = new CallConfig();
			// fromBundle must succeed on the forwarded extras, which must carry the same caller
			// and page to the answered screen.
			assertTrue(passed.fromBundle(answered.getExtras()));
			assertEquals("Ann Smith", passed.callerName);
			assertEquals("555 0101", passed.callerPhone);
			assertEquals(page, passed.callPage);
			assertTrue(ringing.isFinishing());
		}
		// an answered call does not time out into a missed call later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void dragOnTheRejectControlPostsTheMissedCallInEachSkin() {
		for (int page : SKINS) {
			CallingScreen ringing = start(CallingScreen.class, config(page)).get();
			View root = ringing.findViewById(R.id.callingScreenRootElement);
			// The mirror of the accept drag: 150 prototype pixels to the left of the reject
			// control's centre.
			drag(root, "rejectRect", -px(root, 150), 0);

			assertMissedCallNotification();
			assertNull(shadowOf(ringing).getNextStartedActivity());
			assertTrue(ringing.isFinishing());
			// Cleared so that the next skin's exactly-one check starts from zero.
			notifications().cancelAll();
		}
	}

	@Test
	public void dragsThatStopShortOrStartOffTheControlsDoNothing() {
		for (int page : SKINS) {
			CallingScreen ringing = start(CallingScreen.class, config(page)).get();
			View root = ringing.findViewById(R.id.callingScreenRootElement);
			// let go on the accept control's own edge, short of the release point
			drag(root, "acceptRect", px(root, 60), 0);
			// far enough right, but above the circle
			drag(root, "acceptRect", px(root, 150), -px(root, 200));
			// let go on the reject control's own edge
			drag(root, "rejectRect", -px(root, 60), 0);
			// far enough left, but below the circle
			drag(root, "rejectRect", -px(root, 150), px(root, 200));
			// start between the controls and end where an accept drag ends
			Rect accept = ReflectionHelpers.getField(root, "acceptRect");
			drag(root, root.getWidth() / 2f, accept.exactCenterY(), accept.exactCenterX() + px(root, 150), accept.exactCenterY());

			// None of the five gestures may start an activity, post a notification or finish the
			// screen; the page in the message tells which skin failed.
			assertNull(String.valueOf(page), shadowOf(ringing).getNextStartedActivity());
			assertEquals(0, shadowOf(notifications()).size());
			assertFalse(ringing.isFinishing());
		}
	}

	@Test
	public void unansweredCallBecomesAMissedCallAfterTheTimeoutInEachSkin() {
		int timeout = app.getResources().getInteger(R.integer.missed_call_timeout);
		for (int page : SKINS) {
			CallingScreen ringing = start(CallingScreen.class, config(page)).get();
			// Checks half a second on each side of the timeout: if it were 30000 ms, nothing may
			// be posted at 29500 ms and the missed call must be there at 30500 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timeout - 500));
			assertEquals(0, shadowOf(notifications()).size());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertMissedCallNotification();
			assertTrue(ringing.isFinishing());
			notifications().cancelAll();
		}
	}

	@Test
	public void answeredCallShowsTheCallerAndTimeAndEndsInEachSkin() {
		for (int page : SKINS) {
			CallConfig config = config(page);
			config.photoSource = CallConfig.PHOTO_GALLERY;
			config.photoUri = photo.getAbsolutePath();
			AnsweringScreen call = start(AnsweringScreen.class, config).get();

			assertEquals("Ann Smith", text(call, R.id.answeringScreenCallerName));
			assertTrue(text(call, R.id.answeringScreenCallerPhone).endsWith("555 0101"));
			assertTrue(String.valueOf(page), drawn(call.findViewById(R.id.answeringScreenRootElement)).contains(photo.getName()));
			assertEquals("00:00", text(call, R.id.answeringScreenCallTime));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			// The instrumented screen reads Robolectric's clock, so 1.5 s of idle time moves the
			// display from 00:00 to 00:01.
			assertEquals("00:01", text(call, R.id.answeringScreenCallTime));

			call.findViewById(R.id.answeringScreenEndCallButton).performClick();
			assertTrue(call.isFinishing());
		}
	}

	@Test
	public void callTimeShowsMinutesAndSecondsWithTwoDigits() {
		AnsweringScreen call = start(AnsweringScreen.class, config(0)).get();
		// frames then wait for the clock instead of moving it on, so the timer ticks each second
		ShadowChoreographer.setPaused(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61_500));
		// 61.5 s reads 01:01; another 609 s brings the total to 670.5 s, which reads 11:10, with
		// seconds rounded down.
		assertEquals("01:01", text(call, R.id.answeringScreenCallTime));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10 * 60 + 9));
		assertEquals("11:10", text(call, R.id.answeringScreenCallTime));
	}

	@Test
	public void voicePlaysAtAQuarterOfMusicVolumeWhichComesBackAtTheEnd() {
		File recorded = new File(app.getFilesDir(), "voice.3gp");
		String voice = Uri.fromFile(recorded).toString();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(voice)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
		// Starts at 10 so that the restored level can be told apart from the quarter level.
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);

		CallConfig config = config(0);
		config.voiceType = CallConfig.VOICE_RECORD;
		config.voiceUri = voice;
		AnsweringScreen call = start(AnsweringScreen.class, config).get();
		MediaPlayer player = players.get(players.size() - 1);
		assertTrue(player.isPlaying());
		// Integer quarter of the maximum: a maximum of 15 would give 3.
		assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

		call.findViewById(R.id.answeringScreenEndCallButton).performClick();
		// Ending the call must release the player into END and restore the music volume to 10.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(10, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void coveredProximitySensorBlanksTheScreenUntilUncovered() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Added before the screen starts, so the sensor is there when the screen registers its
		// listener.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).addSensor(proximity);
		AnsweringScreen call = start(AnsweringScreen.class, config(1)).get();

		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0 }).build());
		// A reading of 0 counts as covered: the skin's root is replaced by a single child of the
		// content view.
		assertNull(call.findViewById(R.id.answeringScreenRootElement));
		ViewGroup content = call.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());

		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 5 }).build());
		// A reading of 5 counts as uncovered and brings back the call view, caller name included.
		assertNotNull(call.findViewById(R.id.answeringScreenRootElement));
		assertEquals("Ann Smith", text(call, R.id.answeringScreenCallerName));
	}
}
