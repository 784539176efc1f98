/*
 * Shows the in-call screen after a simulated call is answered. It reads the caller settings from
 * the launching intent, picks a skin from callPage, plays the configured sound at a quarter of the
 * music stream's maximum volume and runs an mm:ss call timer that ticks each second. onCreate must
 * run first, because it builds the skin and the player that onContentChanged and setRingtoneActive
 * use. The proximity sensor swaps in a blank layout when something is near and restores the skin
 * when it moves away; the screenOff flag tells onContentChanged which layout is showing. onEndCall
 * or onDestroy stops the sound and puts back the saved volume.
 */
package com.caltaro.fakecall.callerscreen;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.caltaro.fakecall.R;
import com.caltaro.fakecall.CallConfig;

public class AnsweringScreen extends Activity implements SensorEventListener {

	private long startTime;
	private CallConfig config;
	private AnsweringView screen;
	private TextView timerView;
	private MediaPlayer ringPlayer;
	private int savedVolume;

	private Sensor proximitySensor;
	private SensorManager sensorManager;
	/**
	 * True while the screen_off layout is shown; onContentChanged reads it to skip binding,
	 * because that layout has none of the skin's views.
	 */
	boolean screenOff = false;

	/**
	 * Static so getScreenWidth can return it without a reference to this activity; each onCreate
	 * overwrites it.
	 */
	private static int screenWidth;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// save screen width
		AnsweringScreen.screenWidth = getWindowManager().getDefaultDisplay()
				.getWidth();

		// Start point for getElapsedTime, so the timer counts from when this screen was created.
		this.startTime = System.currentTimeMillis();
		// deserialize config
		if (this.config == null)
			this.config = new CallConfig();
		// The extras are the bundle that CallingScreen.onAnswerCall built with toBundle.
		this.config.fromBundle(this.getIntent().getExtras());

		// instantiate handler based on platform
		switch (this.config.callPage) {
		// callPage picks the skin; Classic Android and Material share one, and any unlisted value
		// falls back to the default.
		case CallConfig.PAGE_HIGHWAY_CHROME:
			screen = new com.caltaro.fakecall.callerscreen.android6.AnsweringScreenBinder();
			break;
		case CallConfig.PAGE_CLASSIC_ANDROID:
		case CallConfig.PAGE_MATERIAL:
			screen = new com.caltaro.fakecall.callerscreen.samsungS3.SamsungS3AnsweringScreen();
			break;
		case CallConfig.PAGE_LIQUID:
			screen = new com.caltaro.fakecall.callerscreen.samsungS6.SamsungS6AnsweredLayout();		
			break;
		default:
			screen = new com.caltaro.fakecall.callerscreen.samsungS5.AnsweringScreenPresenter();
			break;
		}

		// setContentView triggers onContentChanged, which binds the skin, so screen must already
		// be assigned before this call.
		this.setContentView(this.screen.getLayoutResId());
		// Lets this screen show over the lock screen and wake the display.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				);

		this.ringPlayer = this.config.loadAlarmPlayer(this,
				this.getContentResolver());

		this.sensorManager = (SensorManager) this
				.getSystemService(Activity.SENSOR_SERVICE);

		// proximitySensor stays null on devices without one; onStart and onResume then register
		// nothing.
		if (this.sensorManager != null)
			proximitySensor = this.sensorManager
					.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	@Override
	public void onContentChanged() {

		// do not bind when overriding layout
		if (this.screenOff)
			return;

		// bind model to view
		screen.bind(this, this.config.loadPhotoBitmap(getContentResolver(),
				screenWidth), this.config.callerName, this.config.callerPhone);

		// A skin may return null here, and then no timer runs.
		this.timerView = screen.getTimerView();

		if (this.timerView != null) {
			this.timerView.setText(getElapsedTime());
			// The runnable posts itself again each second through the timer view, so the text
			// keeps updating without any other scheduling.
			this.timerView.postDelayed(new Runnable() {
				public void run() {
					AnsweringScreen.this.timerView
							.setText(getElapsedTime());
					AnsweringScreen.this.timerView.postDelayed(this, 1000);
				}
			}, 1000);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		setRingtoneActive(true);
		
		// Also registered in onResume; onPause, onEndCall and onDestroy unregister.
		if (this.sensorManager != null && this.proximitySensor != null)
			this.sensorManager.registerListener(this, proximitySensor,
					SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Stops the sound and restores the volume before finishing, so the later onDestroy call finds
	 * nothing left to do.
	 */
	public void onEndCall(View sender) {
		setRingtoneActive(false);

		if (this.sensorManager != null)
			this.sensorManager.unregisterListener(this);

		this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (this.sensorManager != null && this.proximitySensor != null)
			this.sensorManager.registerListener(this, proximitySensor,
					SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After onEndCall this does nothing, because ringPlayer is already null.
		setRingtoneActive(false);

		if (this.sensorManager != null)
			this.sensorManager.unregisterListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.sensorManager != null)
			this.sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void setRingtoneActive(boolean active) {
		if (active) {
			// Returning while the player is already playing keeps savedVolume from being
			// overwritten with the lowered level when onStart runs again.
			if (this.ringPlayer == null || this.ringPlayer.isPlaying())
				return;

			AudioManager audioMgr = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			savedVolume = audioMgr
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Integer division: a maximum of 15 gives a volume of 3.
			audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4,
					0);
			this.ringPlayer.start();
		} else {
			if (this.ringPlayer != null) {
				if (this.ringPlayer.isPlaying())
					this.ringPlayer.stop();

				this.ringPlayer.release();
				// Clearing the field makes later calls to either branch do nothing.
				ringPlayer = null;
				((AudioManager) this
						.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(
						AudioManager.STREAM_MUSIC,
						savedVolume, 0);
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_PROXIMITY)
			return;

		// turn screen off
		if (event.values[0] == 0) {
			if (!this.screenOff) {
				this.screenOff = true;
				this.setContentView(R.layout.screen_off);
			}
		} else {
			if (this.screenOff) {
				// The flag is cleared before setContentView so that the onContentChanged it
				// triggers binds the skin again.
				this.screenOff = false;
				this.setContentView(this.screen.getLayoutResId());
			}
		}
	}

	public static int getScreenWidth() {
		return AnsweringScreen.screenWidth;
	}

	/**
	 * Formats the time since startTime as mm:ss; for example 125000 ms gives min 2, leaves 5000,
	 * so sec is 5 and the result is "02:05". Past 99 minutes the minutes print with three or more
	 * digits.
	 */
	private String getElapsedTime() {
		StringBuffer b = new StringBuffer();

		int diff = (int) (System.currentTimeMillis() - startTime);

		// calculate minutes
		int min = diff / (60 * 1000);
		if (min < 10)
			b.append("0");
		b.append(min);
		b.append(":");

		// substract minutes
		diff -= min * 60 * 1000;

		// calculate seconds
		int sec = diff / 1000;
		if (sec < 10)
			b.append("0");
		b.append(sec);

		return b.toString();
	}
}
